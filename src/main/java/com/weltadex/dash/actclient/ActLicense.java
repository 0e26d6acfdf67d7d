/*
 * Plain holder for a license state code, bytes remaining and an expiry in epoch seconds, filled
 * and stored through ActAPI.getLicense and setLicense. Static helpers build or adjust a license
 * and push it back to the native side.
 */
package com.weltadex.dash.actclient;

import android.util.Log;

import java.util.Date;

public class ActLicense {
    public int licenseState;

    public static final int LICENSE_STATE_UNKNOWN = 0;
    public static final int LICENSE_STATE_ERROR = 1;
    public static final int LICENSE_STATE_TRIAL = 2;
    public static final int LICENSE_STATE_SUBSCRIPTION = 3;
    public static final int LICENSE_STATE_RECURRING = 4;
    public static final int LICENSE_STATE_PAYG = 5;
    public static final int LICENSE_STATE_PENDING = 6;
    public static final int LICENSE_STATE_REPORT_PENDING = 7;
    public static final int LICENSE_STATE_SPONSOR = 8;

    public long bytesRemaining;
    public long expiryTimeStamp;

    public int getLicenseState() {
        return licenseState;
    }

    public long getExpiryTimeStamp() {
        return expiryTimeStamp;
    }

    public long getBytesRemaining() {
        return bytesRemaining;
    }

    public String toString() {
        return Integer.toString(licenseState);
    }

    /**
     * Reads the current license, moves its expiry to 259200 seconds (3 days) before now and stores
     * it back, keeping the state and bytes as read, then asks for an immediate license update.
     */
    public static void resetLicenseToSpon()
    {
        long expTime = (System.currentTimeMillis() / 1000) - (3 * 24 * 60 * 60); // 3 days before
        ActLicense curLic = new ActLicense();
        ActAPI.getLicense(curLic);
        curLic.expiryTimeStamp = expTime;
        ActAPI.setLicense(curLic);
        ActAPI.updateLicenseNow();
    }

    /**
     * Any value not listed, including LICENSE_STATE_SPONSOR (8), maps to "Spon".
     */
    public String currentLicenseState() {
        switch (licenseState) {
        case ActLicense.LICENSE_STATE_UNKNOWN: return "Unknown";
        case ActLicense.LICENSE_STATE_ERROR: return "Error";
        case ActLicense.LICENSE_STATE_TRIAL: return "Trial";
        case ActLicense.LICENSE_STATE_SUBSCRIPTION: return "Subs";
        case ActLicense.LICENSE_STATE_RECURRING: return "Recurring";
        case ActLicense.LICENSE_STATE_PAYG: return "PayG";
        case ActLicense.LICENSE_STATE_PENDING: return "Purchase Pending";
        case ActLicense.LICENSE_STATE_REPORT_PENDING: return "Report Pending";
        default: return "Spon";
        }
    }

    /**
     * The duration comes from the first matching substring, checked in the order days_30, days_7.
     * (dot included), days_365, and defaults to 3 days. Example: a code containing "days_7."
     * expires at now plus 604800 seconds. The stored license replaces the current one outright,
     * with zero bytes and LICENSE_STATE_REPORT_PENDING.
     */
    public static void setPendingLicenseState(String productCode) {
        long now = new Date().getTime() / 1000;
        int newDays = 3;
        if (productCode.contains("days_30")) {
            newDays = 30;
        } else if (productCode.contains("days_7.")) {
            newDays = 7;
        } else if (productCode.contains("days_365")) {
            newDays = 365;
        }
        long expTime = now + (60 * 60 * 24 * newDays);
        Log.e("ACT LICENSE", "Setting pending purchase state");
        ActLicense curLic = new ActLicense();
        curLic.licenseState = ActLicense.LICENSE_STATE_REPORT_PENDING;
        curLic.bytesRemaining = 0L;
        curLic.expiryTimeStamp = expTime;
        ActAPI.setLicense(curLic);
    }

    /**
     * Fills a fresh license from the native side and returns its expiry in epoch seconds.
     */
    public static long getExpiryTime(){
        ActLicense curLic = new ActLicense();
        ActAPI.getLicense(curLic);
        return curLic.getExpiryTimeStamp();
    }
}

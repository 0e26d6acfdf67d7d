/*
 * Maps the mediation consent status onto Tapjoy's GDPR settings, which are global to the Tapjoy
 * SDK. NOT_APPLICABLE marks the user as not subject to GDPR. ACCEPTED marks the user as subject
 * with consent "1", while DECLINED and UNKNOWN both mark the user as subject with consent "0". Any
 * other value, including null, leaves Tapjoy's settings unchanged. The user id is not used.
 */
package com.bribetra.sdk.tapjoy;

import android.content.Context;

import com.bribetra.sdk.mediation.consent.MediationConsentHandler;
import com.bribetra.sdk.model.consent.ConsentStatus;
import com.tapjoy.Tapjoy;

public final class TapjoyGdprHandler implements MediationConsentHandler {

    @Override
    public void applyConsent(Context context, ConsentStatus consent) {
        if (consent == ConsentStatus.NOT_APPLICABLE) {
            Tapjoy.subjectToGDPR(false);
        } else if (consent == ConsentStatus.ACCEPTED) {
            Tapjoy.subjectToGDPR(true);
            Tapjoy.setUserConsent("1");
        } else if (consent == ConsentStatus.DECLINED || consent == ConsentStatus.UNKNOWN) {
            Tapjoy.subjectToGDPR(true);
            Tapjoy.setUserConsent("0");
        }
    }

    @Override
    public void setUserId(Context context, String currentUserId) {

    }

    @Override
    public boolean requiresConsent() {
        return false;
    }

    @Override
    public String getNetworkId() {
        return "tapjoy-inc";
    }

}

/*
 * Reports whether the PresageSdk class can be loaded: touching the class either succeeds, giving
 * true, or throws NoClassDefFoundError, giving false.
 */
package com.bribetra.sdk.ogury;

import io.presage.common.PresageSdk;

/**
 * Checks whether the PresageSdk class can be loaded.
 */
public final class PresageSdkAvailability {

    public static boolean isPresageSdkAvailable() {
        try {
            // to make sure the class is accessible
            PresageSdk.class.getSimpleName();
            return true;
        } catch (NoClassDefFoundError e) {
            return false;
        }
    }

}

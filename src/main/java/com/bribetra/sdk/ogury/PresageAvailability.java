/*
 * Reports whether the Presage class can be loaded, turning a NoClassDefFoundError from touching
 * the class into false.
 */
package com.bribetra.sdk.ogury;

import io.presage.Presage;

/**
 * Checks whether the Presage class can be loaded.
 */
public final class PresageAvailability {

    public static boolean isPresageAvailable() {
        try {
            // to make sure the class is accessible
            Presage.class.getSimpleName();
            return true;
        } catch (NoClassDefFoundError e) {
            return false;
        }
    }

}

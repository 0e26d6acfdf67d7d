/*
 * Passes the GDPR consent choice to the Mobvista SDK, using the SDK object held by the owning
 * adapter. Only setConsent acts; setConsentString ignores its input.
 */
package com.bribetra.sdk.mobvista;

import android.content.Context;

import com.bribetra.sdk.mediation.consent.ConsentHandler;
import com.bribetra.sdk.model.consent.ConsentValue;
import com.mobvista.msdk.MobVistaSDK;

/**
 * Gère l'envoi du consentement GDPR à la lib cible.
 */
public final class MobvistaPrivacyHandler implements ConsentHandler {

    // - Propriete(s) privee(s)

    /**
     * L'adapter auquel appartient notre instance
     */
    private MobvistaMediationAdapter adapter = null;


    // - Constructeur(s)

    public MobvistaPrivacyHandler(MobvistaMediationAdapter adapter) {
        this.adapter = adapter;
    }


    // - Implementation de ConsentHandler

    @Override
    public void setConsent(final Context context, final ConsentValue consentValue) {
        MobVistaSDK sdk = this.adapter.sdk;

        // The SDK object exists only after the adapter's initializer has run, so consent given
        // earlier is dropped, not queued.
        if (sdk == null) {
            return;
        }

        // ACCEPTED sends 1 and DECLINED sends 0 under the same key. Any other value sends nothing.
        if (consentValue == ConsentValue.ACCEPTED) {
            sdk.setUserPrivateInfoType(context, "authority_general_data", 1);
        } else if (consentValue == ConsentValue.DECLINED) {
            sdk.setUserPrivateInfoType(context, "authority_general_data", 0);
        }
    }

    @Override
    public void setConsentString(Context context, String consentString) {

    }

    @Override
    public String getVendorId() {
        return "mobvista-international-technology-limited";
    }

    @Override
    public boolean isIabVendor() {
        return false;
    }

}

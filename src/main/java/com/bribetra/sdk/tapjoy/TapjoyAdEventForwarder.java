/*
 * Converts Tapjoy placement load callbacks into MediationLoadListener calls for one ad, which it
 * names in every error it builds. The owning ad writes the listener field directly from
 * setLoadListener. Each method is a no-op while no listener is set.
 */
package com.bribetra.sdk.tapjoy;

import com.bribetra.sdk.mediation.MediationAd;
import com.bribetra.sdk.mediation.MediationError;
import com.bribetra.sdk.mediation.MediationLoadListener;
import com.tapjoy.TJError;
import com.tapjoy.TJPlacement;

public final class TapjoyAdEventForwarder {

    private MediationAd ad = null;

    // Listener
    MediationLoadListener listener = null;

    public TapjoyAdEventForwarder(MediationAd ad) {
        this.ad = ad;
    }

    /**
     * A request with no available content fails with NO_MORE_INVENTORY. When content is available
     * nothing is reported here; the load completes later through onContentReady.
     */
    public void onRequestSuccess(TJPlacement tjPlacement) {
        // The request succeeded but returned no content.
        if (!tjPlacement.isContentAvailable()) {
            if (this.listener != null) {
                MediationError mediationError = new MediationError(this.ad, MediationError.Type.NO_MORE_INVENTORY);
                this.listener.onAdLoadFailed(mediationError);
            }
        }
    }

    public void onContentReady() {
        if (this.listener != null) {
            this.listener.onAdLoaded();
        }
    }

    /**
     * The message joins the code and the text with a space, so code 1 with message "timeout" gives
     * "1 timeout".
     */
    public void onRequestFailure(TJError tjError) {
        if (this.listener != null) {
            MediationError mediationError = new MediationError(
                    this.ad, MediationError.Type.UNKNOWN,
                    tjError.code + " " + tjError.message
            );
            this.listener.onAdLoadFailed(mediationError);
        }
    }
}

/*
 * Wraps a ManifestChecker labelled with the owning adapter's network name; callers reach the
 * checker directly through the checker field.
 */
package com.bribetra.sdk.ironsource;

import android.content.Context;

import com.bribetra.sdk.mediation.MediationAdapterComponent;
import com.bribetra.sdk.util.manifest.ManifestChecker;

public final class ManifestWriter {

    ManifestChecker checker = null;

    public ManifestWriter(MediationAdapterComponent mediationAdapter, Context context) {
        this.checker = new ManifestChecker(mediationAdapter.getMediationAdapter().getNetworkName(), context);
    }
}

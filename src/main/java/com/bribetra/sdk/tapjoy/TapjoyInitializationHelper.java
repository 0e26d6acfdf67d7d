/*
 * Starts the Tapjoy connection at most once and holds placement requests until that connection
 * succeeds. connect sets connecting and calls Tapjoy.connect. requestPlacement queues a placement
 * while not connected, and onConnectSuccess flushes the queue by requesting content for each
 * queued placement. removePlacement lets a destroyed ad leave the queue before the flush. The
 * pendingPlacements lock guards the queue and the connected check in requestPlacement; the two
 * flags are written by the connect listener.
 */
package com.bribetra.sdk.tapjoy;

import android.content.Context;

import com.bribetra.sdk.util.ErrorReportingHelper;
import com.bribetra.sdk.util.Logger;
import com.tapjoy.TJConnectListener;
import com.tapjoy.TJPlacement;
import com.tapjoy.Tapjoy;

import java.util.HashSet;
import java.util.Hashtable;
import java.util.Set;

public final class TapjoyInitializationHelper {

    /**
     * A HashSet, so a placement queued twice is requested only once when the queue is flushed.
     */
    final Set<TJPlacement> pendingPlacements = new HashSet<TJPlacement>();
    boolean connecting = false;
    boolean connected = false;

    /**
     * One listener serves every connect call made through this helper.
     */
    private final TJConnectListener connectListener = new TJConnectListener() {

        // Flags are updated first, then every queued placement requests content and the queue is
        // emptied. If any placement throws, the loop stops and clear is skipped, so the remaining
        // placements stay queued; the Throwable is logged and reported, not rethrown.
        @Override
        public void onConnectSuccess() {
            try {
                TapjoyInitializationHelper.this.connecting = false;
                TapjoyInitializationHelper.this.connected = true;

                synchronized (TapjoyInitializationHelper.this.pendingPlacements) {
                    for (final TJPlacement placement : TapjoyInitializationHelper.this.pendingPlacements) {
                        placement.requestContent();
                    }
                    TapjoyInitializationHelper.this.pendingPlacements.clear();
                }
            } catch (Throwable e) {
                Logger.error("TapjoyInitializationHelper#TJConnectListener.onConnectSuccess", e);
                ErrorReportingHelper.report("TapjoyInitializationHelper#TJConnectListener.onConnectSuccess", e);
            }
        }

        // Clearing both flags lets the next connect call try again. Queued placements wait for a
        // later success.
        @Override
        public void onConnectFailure() {
            TapjoyInitializationHelper.this.connecting = false;
            TapjoyInitializationHelper.this.connected = false;
        }

    };

    /**
     * Returns early while a connect is in flight or after one succeeded, so loadAd calls from
     * several ads start only one connection. The connect flags passed to Tapjoy are empty.
     */
    public final void connect(final Context context, String sdkKey) {
        if (this.connecting || this.connected) {
            return;
        }
        this.connecting = true;
        Hashtable<String, Object> connectFlags = new Hashtable<String, Object>();
        Tapjoy.connect(context, sdkKey, connectFlags, connectListener);
    }

    /**
     * The connected check runs under the same lock as the flush. A placement is therefore either
     * added before the flush drains the set, or sees connected and requests content directly.
     */
    public final void requestPlacement(TJPlacement placement) {
        synchronized (this.pendingPlacements) {
            if (!this.connected) {
                this.pendingPlacements.add(placement);
            } else {
                placement.requestContent();
            }
        }
    }

    /**
     * Null is ignored. Removing a placement that was never queued, or was already flushed, changes
     * nothing.
     */
    public final void removePlacement(TJPlacement placement) {
        if (placement == null) {
            return;
        }

        synchronized (this.pendingPlacements) {
            this.pendingPlacements.remove(placement);
        }
    }

}

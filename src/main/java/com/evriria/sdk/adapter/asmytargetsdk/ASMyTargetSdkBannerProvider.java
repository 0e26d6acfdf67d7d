/*
 * Adapts myTarget banner ads to the EvriRia custom banner flow with one shared provider per
 * process, which getInstance creates or refreshes under a lock. loadPartnerAd needs an Activity
 * context. It registers application-wide lifecycle callbacks that forward that activity's resume,
 * pause and destroy to the ad view, then creates, initializes and loads the view. The listener
 * sets the adLoaded and adFailed flags reported by the status checks, and it attaches the view to
 * the container only after a successful load. terminatePartnerAd unregisters the callbacks and
 * destroys the view.
 */
package com.evriria.sdk.adapter.asmytargetsdk;

import android.app.Activity;
import android.app.Application;
import android.os.Bundle;
import android.view.ViewGroup;

import com.evriria.sdk.EvriRiaEvent;
import com.evriria.sdk.adapter.AbstractCustomBannerProvider;
import com.evriria.sdk.adapter.Provider;
import com.evriria.sdk.utils.EvriRiaLog;
import com.my.target.ads.MyTargetView;

import java.util.Properties;

import org.json.JSONException;

public class ASMyTargetSdkBannerProvider extends AbstractCustomBannerProvider {
  private static final String LOG_TAG = "ASMyTargetSdkBannerProvider";

  private static final Object LOCK = new Object();
  private MyTargetView myTargetView;
  private boolean adLoaded;
  private boolean adFailed;
  /**
   * volatile, so a thread that sees a non-null instance outside the lock also sees it fully
   * constructed; the double-checked creation in getInstance relies on this.
   */
  private static volatile ASMyTargetSdkBannerProvider instance = null;
  /**
   * Kept so that terminatePartnerAd unregisters the exact callbacks object that loadPartnerAd
   * registered.
   */
  private Application.ActivityLifecycleCallbacks activityLifecycleCallbacks;

  private ASMyTargetSdkBannerProvider() {
    super("MyTargetSdk", 8000L);
    adLoaded = false;
    adFailed = false;
  }

  public static Provider getInstance(Properties properties) throws JSONException {
    checkDependency("com.my.target.ads.MyTargetView");

    if (instance == null) {
      synchronized (LOCK) {
        // Re-checked under the lock so that two racing first calls build only one provider; the
        // later caller refreshes that provider instead.
        if (instance == null) {
          instance = new ASMyTargetSdkBannerProvider();
          instance.initNewInstance(properties);
        } else {
          instance.initExistingInstance(properties);
        }
      }
    } else {
      instance.initExistingInstance(properties);
    }

    return instance;
  }

  protected void initializePartnerAd() throws JSONException {
    // There is nothing to do here
  }

  @Override
  protected void configureRequest(Properties props) {
    super.configureRequest(props);

    // Reset for every request so that an earlier outcome does not leak into the new one.
    adLoaded = false;
    adFailed = false;
  }

  @Override
  protected void loadPartnerAd() {
    // Both the Application lookup used for lifecycle callbacks and the casts below need an
    // Activity. With any other context the load is marked failed at once and nothing is
    // registered.
    if (!(getContext() instanceof Activity)) {
      EvriRiaLog.e(
          LOG_TAG,
          "MyTarget requires the context to be a Activity. "
              + "Unable to continue with load. Failing adapter.");
      adFailed = true;
      return;
    }

    // Forward the activity's resume, pause and destroy events to the partner's ad view.
    activityLifecycleCallbacks =
        new Application.ActivityLifecycleCallbacks() {
          @Override
          public void onActivityCreated(Activity activity, Bundle savedInstanceState) {}

          @Override
          public void onActivityStarted(Activity activity) {}

          @Override
          public void onActivityResumed(Activity activity) {
            // isMyActivity limits forwarding to this ad's activity, so other activities in the app
            // do not resume or pause it. The null check covers events that arrive before the view
            // exists or after termination.
            if (isMyActivity(activity) && myTargetView != null) {
              EvriRiaLog.v(LOG_TAG, "Calling resume() on partner's ad object");
              myTargetView.resume();
            }
          }

          @Override
          public void onActivityPaused(Activity activity) {
            if (isMyActivity(activity) && myTargetView != null) {
              EvriRiaLog.v(LOG_TAG, "Calling pause() on partner's ad object");
              myTargetView.pause();
            }
          }

          @Override
          public void onActivityStopped(Activity activity) {}

          @Override
          public void onActivitySaveInstanceState(Activity activity, Bundle outState) {}

          @Override
          public void onActivityDestroyed(Activity activity) {
            if (isMyActivity(activity) && myTargetView != null) {
              EvriRiaLog.v(LOG_TAG, "Calling destroy() on partner's ad object");
              myTargetView.destroy();
            }
          }
        };

    ((Activity) getContext())
        .getApplication()
        .registerActivityLifecycleCallbacks(activityLifecycleCallbacks);

    // A missing or non-numeric MyTargetSlotId sets adFailed and ends the load; for example, "abc"
    // makes parseInt throw NumberFormatException, which is caught here.
    int mySlotId = 0;
    try {
      mySlotId = Integer.parseInt(getProperty("MyTargetSlotId", true));
    } catch (Exception e) {
      EvriRiaLog.w(LOG_TAG, "Exception loading partner ad: " + e.getMessage());
      adFailed = true;
      return;
    }

    myTargetView = new MyTargetView(getContext());
    myTargetView.setListener(
        new MyTargetView.MyTargetViewListener() {
          @Override
          public void onLoad(MyTargetView myTargetView) {
            adLoaded = true;
            ViewGroup myContainerView = viewGroup;
            // A View can have only one parent, and addView throws IllegalStateException if the
            // view is still attached elsewhere, so it is detached first.
            if (myTargetView.getParent() != null) {
              ((ViewGroup) (myTargetView.getParent())).removeView(myTargetView);
            }
            // With no container the ad still counts as loaded, but it is neither shown nor
            // reported as an impression.
            if (myContainerView != null) {
              myContainerView.addView(myTargetView);
              myTargetView.start();
              onEvriRiaEvent(EvriRiaEvent.AD_IMPRESSION, null);
            }
          }

          @Override
          public void onNoAd(String reason, MyTargetView myTargetView) {
            adFailed = true;
            EvriRiaLog.d(LOG_TAG, "Partner ad failed to load: " + reason);
          }

          @Override
          public void onClick(MyTargetView myTargetView) {
            onEvriRiaEvent(EvriRiaEvent.AD_CLICKED, null);
          }
        });

    myTargetView.init(mySlotId, 0, false);
    myTargetView.load();
  }

  @Override
  protected boolean hasPartnerAdLoaded() {
    return adLoaded;
  }

  @Override
  protected boolean hasPartnerAdFailedToLoad() {
    return adFailed;
  }

  @Override
  public boolean hasPartnerAdLoadFailedDueToConnectionError() {
    // myTarget failures are never classed as connection errors, so this always returns false.
    return false;
  }

  @Override
  protected void terminatePartnerAd() {
    // Without an Activity, loadPartnerAd returned before registering callbacks or creating a view,
    // so there is nothing to undo and the flags stay as they are.
    if (!(getContext() instanceof Activity)) {
      return;
    }

    // Cleared so that a terminated provider reports neither loaded nor failed.
    adFailed = false;
    adLoaded = false;

    ((Activity) getContext())
        .getApplication()
        .unregisterActivityLifecycleCallbacks(activityLifecycleCallbacks);
    // Dropped after unregistering so the anonymous callbacks, and the provider they reference, are
    // no longer held by the Application.
    activityLifecycleCallbacks = null;

    if (myTargetView != null) {
      myTargetView.destroy();
      myTargetView = null;
    }
  }
}

package com.weltadex.common.ads;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;

import com.weltadex.dash.actclient.AppConfig;

import org.json.JSONObject;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.lang.reflect.Field;

/**
 * What the ad tests share: a fresh start of the ad and reward singletons (one app process each on a
 * phone, one JVM for all tests here), the remote config, the screens the app opens, and a swipe.
 */
public final class Ads {

    private Ads() {
    }

    /** The ad managers, the reward manager and the remote config as before the app's first start. */
    public static void reset() {
        set(AdViewManager.class, "staticInstanceAdViewManager", null);
        set(AdNetworkManager.class, "instance", null);
        set(AdNetworkManager.class, "appHelper", null);
        set(RewardManager.class, "instance", null);
        set(AppConfig.class, "config", null);
        set(AppConfig.class, "appConfigPrefs", null);
    }

    /** Sets the remote config that AppConfig serves to the given JSON object. */
    public static void config(String json) {
        try {
            set(AppConfig.class, "config", new JSONObject(json));
        } catch (Exception e) {
            throw new AssertionError(e);
        }
    }

    /** When the ad-free time the user has earned ends, in epoch seconds (0: none earned). */
    public static long rewardEndsAt() {
        return RuntimeEnvironment.getApplication().getSharedPreferences("reward_manager", Context.MODE_PRIVATE)
                .getLong("reward_ends_at", 0);
    }

    public static android.content.SharedPreferences appSettings() {
        return RuntimeEnvironment.getApplication().getSharedPreferences("fv_settings", Context.MODE_PRIVATE);
    }

    /** Opens the screen of the given class that the app started last; other screens it started are passed over. */
    public static <T extends Activity> ActivityController<T> next(Class<T> cls) {
        Intent intent;
        while ((intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity()) != null) {
            if (intent.getComponent() != null && intent.getComponent().getClassName().equals(cls.getName())) {
                return Robolectric.buildActivity(cls, intent).setup();
            }
        }
        fail("the app opened no " + cls.getSimpleName());
        return null;
    }

    /** A finger's quick swipe to the left across the view. */
    public static void swipeLeft(View view) {
        long t = SystemClock.uptimeMillis();
        view.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 600, 400, 0));
        view.dispatchTouchEvent(MotionEvent.obtain(t, t + 20, MotionEvent.ACTION_MOVE, 400, 400, 0));
        view.dispatchTouchEvent(MotionEvent.obtain(t, t + 40, MotionEvent.ACTION_UP, 200, 400, 0));
    }

    private static void set(Class<?> cls, String name, Object value) {
        try {
            Field field = cls.getDeclaredField(name);
            field.setAccessible(true);
            field.set(null, value);
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
    }
}

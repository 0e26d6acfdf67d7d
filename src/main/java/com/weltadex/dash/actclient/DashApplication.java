/*
 * Registers itself for activity lifecycle callbacks in onCreate and records the latest created,
 * started or resumed activity, along with whether an activity is between resume and pause. Update
 * settings live in their own private preferences file, separate from the default one.
 */
package com.weltadex.dash.actclient;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;

/**
 * Application base of the ActClient SDK: knows the activity in front, which ActAlertHandler uses to
 * decide between a dialog and a toast, and keeps the user's choices about release updates.
 */
public class DashApplication extends Application implements Application.ActivityLifecycleCallbacks {

    private static final String UPDATE_PREFS = "act_update_settings";
    private static final String CHECK_UPDATE_ENABLED = "check_update_enabled";
    private static final String NOTIFY_UPDATE_ENABLED = "notify_update_enabled";

    /**
     * Set in onCreate; getInstance returns null before that.
     */
    private static DashApplication instance;
    private Activity currentActivity;
    private boolean activityVisible;

    @Override
    public void onCreate() {
        super.onCreate();
        instance = this;
        registerActivityLifecycleCallbacks(this);
    }

    public static Context getInstance() {
        return instance;
    }

    public Activity getCurrentActivity() {
        return currentActivity;
    }

    public boolean isActivityVisible() {
        return activityVisible;
    }

    public boolean isNotifyUpdateEnabled() {
        // Defaults to true until the user turns it off.
        return updatePrefs().getBoolean(NOTIFY_UPDATE_ENABLED, true);
    }

    public void setNotifyUpdateEnabled(boolean enabled) {
        updatePrefs().edit().putBoolean(NOTIFY_UPDATE_ENABLED, enabled).apply();
    }

    public void setCheckUpdateEnabled(boolean enabled) {
        updatePrefs().edit().putBoolean(CHECK_UPDATE_ENABLED, enabled).apply();
    }

    private SharedPreferences updatePrefs() {
        return getSharedPreferences(UPDATE_PREFS, Context.MODE_PRIVATE);
    }

    @Override
    public void onActivityCreated(Activity activity, Bundle savedInstanceState) {
        // Whichever activity last went through create, start or resume is taken as current.
        currentActivity = activity;
    }

    @Override
    public void onActivityStarted(Activity activity) {
        currentActivity = activity;
    }

    @Override
    public void onActivityResumed(Activity activity) {
        currentActivity = activity;
        activityVisible = true;
    }

    @Override
    public void onActivityPaused(Activity activity) {
        // With two activities switching, one pauses before the next resumes, so the flag ends up
        // true again.
        activityVisible = false;
    }

    @Override
    public void onActivityStopped(Activity activity) {
    }

    @Override
    public void onActivitySaveInstanceState(Activity activity, Bundle outState) {
    }

    @Override
    public void onActivityDestroyed(Activity activity) {
        // Cleared only if the destroyed activity is the current one; a stopped activity stays
        // current until destroyed.
        if (currentActivity == activity) {
            currentActivity = null;
        }
    }
}

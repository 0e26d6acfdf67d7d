package com.weltadex.dash.actclient;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.widget.Toast;

/**
 * Show Alerts raised by Act Client via Native library callbacks,
 * such as generic messages and new release notifications.
 * An activity needs to initialize this class with the current activity context.
 * Access to this class will only be through singleton instance.
 */
public class ActAlertHandler implements IActNewReleaseAlertHandler,IActGenericAlertHandler {

    private Activity mActivity;
    private DashApplication mApplication;
    private static final String TAG = "ActAlertHandler";
    private static  ActAlertHandler instance = null;
    private static AlertDialog alertNewReleaseDlg = null;
    private static AlertDialog alert = null;


    private ActAlertHandler(Activity activity, DashApplication application) {
        mActivity = activity;
        mApplication = application;
    }


    /**
     * Singleton instance retriever for this class.
     * @param activity: activity used to show the alerts
     * @param application: Active Application class context of this class
     * @return the shared instance
     */

    public static ActAlertHandler getInstance(Activity activity, DashApplication application) {
        if(instance == null) {
            instance = new ActAlertHandler(activity, application);
        } else {
            // alerts show on the newest activity, in dialogs of its own
            instance.mActivity = activity;
            alert = alertNewReleaseDlg = null;
        }
        return instance;
    }

    /**
     * Show Generic Alerts raised by ActClient SDK.
     * Falls back to a toast when no activity is visible.
     * @param msg: message to show
     */
    @Override
    public void showAlert(final String msg) {
        mActivity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (mApplication.isActivityVisible()) {
                    try {
                        if (alert == null) {
                            alert = new AlertDialog.Builder(mActivity).create();
                        }
                        alert.setTitle("ActClient Message");
                        alert.setMessage(msg);
                        alert.setButton(DialogInterface.BUTTON_NEGATIVE, "OK", new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialogInterface, int i) {
                                alert = null;
                            }
                        });
                        alert.show();
                    } catch (Exception err) {
                        alert = null;
                        Log.e(TAG, "alert.show() Exception " + err.getMessage());
                    } catch (IncompatibleClassChangeError ice) {
                        alert = null;
                        Log.e(TAG, "WTF!! Error while alert.show():" + ice.getMessage());
                    }
                } else {
                    Toast.makeText(mApplication.getInstance(), msg, Toast.LENGTH_SHORT).show();
                }

            }
        });
    }

    /**
     * Show new version available notifications and provide a hyperlink to download.
     * @param msg: New version information to alert the user
     * @param url: Url to download the new version.
     */
    @Override
    public void alertNewRelease(final String msg, final String url) {
        Log.e(TAG,"got new release: " + msg);
        Handler mainHandler = new Handler(Looper.getMainLooper());

        Runnable myRunnable = new Runnable() {
            @Override
            public void run() {
                if (mApplication.isActivityVisible() && mApplication.isNotifyUpdateEnabled()) {
                    if (alertNewReleaseDlg == null) {
                        alertNewReleaseDlg = new AlertDialog.Builder(mActivity).create();
                    }
                    alertNewReleaseDlg.setMessage(msg);
                    alertNewReleaseDlg.setButton(DialogInterface.BUTTON_NEGATIVE, "Never", new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialogInterface, int i) {
                            alertNewReleaseDlg = null;
                            Toast.makeText(mApplication.getInstance(), "Will never check for updates.", Toast.LENGTH_SHORT).show();
                            mApplication.setCheckUpdateEnabled(false);
                            mApplication.setNotifyUpdateEnabled(false);
                        }
                    });

                    alertNewReleaseDlg.setButton(DialogInterface.BUTTON_NEUTRAL, "Later", new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialogInterface, int i) {
                            alertNewReleaseDlg = null;
                            Toast.makeText(mApplication.getInstance(), "Will check for update later.", Toast.LENGTH_SHORT).show();
                            mApplication.setNotifyUpdateEnabled(false);
                            mApplication.setCheckUpdateEnabled(true);
                        }
                    });

                    alertNewReleaseDlg.setButton(DialogInterface.BUTTON_POSITIVE, "Download", new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialogInterface, int i) {
                            alertNewReleaseDlg = null;
                            Toast.makeText(mApplication.getInstance(), "Launching download for new release update.", Toast.LENGTH_SHORT).show();
                            Intent browserIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
                            mActivity.startActivity(browserIntent);
                        }
                    });
                    try {
                        alertNewReleaseDlg.show();
                    } catch (Exception err) {
                        alertNewReleaseDlg = null;
                        Log.e(TAG, "alertNewReleaseDlg.show() Exception " + err.getMessage());
                    }
                }
            }
        };
        mainHandler.post(myRunnable);
    }

}

/*
 * Runs an MRAID ad inside the offer web view and bridges the ad's JavaScript to native features:
 * closing, opening links, orientation locks, video playback, calendar events and saving pictures.
 * The constructor records the display type and takes over state from a preloaded view.
 * startConnectivityMonitoring then adds the invisible close hotspot, binds the JavaScript
 * interface and registers the event listener. Each listener callback is posted to
 * offerViewerHandler before it touches views or starts activities. Native state reaches the page
 * only through runJavascript calls into a `draratix` object, and every call is guarded by a typeof
 * check so nothing happens if that object is absent.
 */
package com.draratix.android.sdk.activity;

import android.Manifest;
import android.annotation.TargetApi;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.provider.CalendarContract;
import android.provider.MediaStore;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.app.ActivityCompat;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.view.View;
import android.view.ViewTreeObserver;
import android.webkit.URLUtil;
import android.widget.RelativeLayout;
import android.widget.Toast;

import com.draratix.android.sdk.analytics.ClientErrorControllerIf;
import com.draratix.android.sdk.api.data.Ad;
import com.draratix.android.sdk.api.data.CalendarEvent;
import com.draratix.android.sdk.api.data.UiComponents;
import com.draratix.android.sdk.core.DependencyHolder;
import com.draratix.android.sdk.preload.MraidPreloadedWebView;
import com.draratix.android.sdk.presentation.ActivityResultListener;
import com.draratix.android.sdk.utility.DetachableClickListener;
import com.draratix.android.sdk.utility.HttpRequest;
import com.draratix.android.sdk.utility.DraraTixLog;
import com.draratix.android.sdk.utility.DraraTixViewUtilities;
import com.draratix.android.sdk.utility.MraidDeviceSupportHandler;
import com.draratix.android.sdk.utility.MraidJSInterface;
import com.draratix.android.sdk.utility.OfferJSInterface;
import com.draratix.android.sdk.utility.OnMraidEventListener;
import com.draratix.android.sdk.utility.Response;
import com.draratix.android.sdk.utility.ResultRunnableWithCheck;
import com.draratix.android.sdk.utility.Utils;
import com.draratix.android.sdk.videoplayer.DraraTixVideoPlayerActivity;

import java.io.InputStream;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.TimeZone;

public class DraraTixMraidViewController extends DraraTixOfferWebViewController implements DraraTixBaseWebViewController.WebViewListener {
    /**
     * Candidate patterns tried in order by parseDate, all interpreted in UTC. Each of the four
     * separator styles (dashed or compact date, colon or compact time) lists zone-bearing patterns
     * before zone-less ones and longer precisions before shorter ones. This order matters because
     * SimpleDateFormat.parse(String) does not have to consume the whole input. A zone-less or
     * minute-only pattern tried first would succeed on a longer string and silently drop its
     * seconds, milliseconds or offset. X accepts ISO offsets such as "Z" or "+01:00", while Z
     * accepts RFC 822 forms such as "+0100".
     */
    private static final String[] DATE_FORMATS = new String[]{
            "yyyy-MM-dd'T'HH:mm:ss.SSSX",
            "yyyy-MM-dd'T'HH:mm:ss.SSSZ",
            "yyyy-MM-dd'T'HH:mm:ssX",
            "yyyy-MM-dd'T'HH:mm:ssZ",
            "yyyy-MM-dd'T'HH:mmX",
            "yyyy-MM-dd'T'HH:mmZ",
            "yyyy-MM-dd'T'HH:mm:ss.SSS",
            "yyyy-MM-dd'T'HH:mm:ss",
            "yyyy-MM-dd'T'HH:mm",
            "yyyyMMdd'T'HH:mm:ss.SSSX",
            "yyyyMMdd'T'HH:mm:ss.SSSZ",
            "yyyyMMdd'T'HH:mm:ssX",
            "yyyyMMdd'T'HH:mm:ssZ",
            "yyyyMMdd'T'HH:mmX",
            "yyyyMMdd'T'HH:mmZ",
            "yyyyMMdd'T'HH:mm:ss.SSS",
            "yyyyMMdd'T'HH:mm:ss",
            "yyyyMMdd'T'HH:mm",
            "yyyy-MM-dd'T'HHmmss.SSSX",
            "yyyy-MM-dd'T'HHmmss.SSSZ",
            "yyyy-MM-dd'T'HHmmssX",
            "yyyy-MM-dd'T'HHmmssZ",
            "yyyy-MM-dd'T'HHmmX",
            "yyyy-MM-dd'T'HHmmZ",
            "yyyy-MM-dd'T'HHmmss.SSS",
            "yyyy-MM-dd'T'HHmmss",
            "yyyy-MM-dd'T'HHmm",
            "yyyyMMdd'T'HHmmss.SSSX",
            "yyyyMMdd'T'HHmmss.SSSZ",
            "yyyyMMdd'T'HHmmssX",
            "yyyyMMdd'T'HHmmssZ",
            "yyyyMMdd'T'HHmmX",
            "yyyyMMdd'T'HHmmZ",
            "yyyyMMdd'T'HHmmss.SSS",
            "yyyyMMdd'T'HHmmss",
            "yyyyMMdd'T'HHmm",
    };

    /**
     * Invisible 1dp hotspot in the top-right corner that closes the ad. It stays null when
     * startConnectivityMonitoring takes the restored-state path, and onUseCustomClose toggles its
     * visibility.
     */
    @Nullable
    View closeButton;
    /**
     * Confirmation dialog for storePicture. It is kept so onDestroy can dismiss it if it is still
     * showing.
     */
    @Nullable
    AlertDialog saveDialog;
    /**
     * URL from a storePicture request waiting on the storage permission prompt. onPermissionResult
     * consumes it for request code 1, and both permission callbacks clear it.
     */
    @Nullable
    String pendingImageUrl;
    /**
     * Bridge object exposed to page JavaScript as "mraidJSInterface". Its OnMraidEventListener is
     * installed in startConnectivityMonitoring.
     */
    @NonNull
    private final MraidJSInterface mraidInterface;
    /**
     * Static, so one value is shared by every instance and readable by other classes. The
     * constructor sets it from its argument, and onHidden resets it to NOT_DISPLAYED; onHidden and
     * handlePageReady branch on it.
     */
    @NonNull
    public static MraidDisplayType mraidDisplayType = MraidDisplayType.NOT_DISPLAYED;
    /**
     * Copied from the preloaded web view in the constructor and otherwise left false.
     * handlePageReady uses it to decide whether a fresh page-ready timer is needed.
     */
    private boolean pageReadyCalled;

    /**
     * Passes the shared arguments to the offer controller, then adds MRAID-specific state. When
     * the display type is PRELOADED_DISPLAYED, webView must actually be an MraidPreloadedWebView,
     * or the cast below throws ClassCastException.
     */
    DraraTixMraidViewController(
            @NonNull final Activity activity,
            @Nullable final Bundle savedInstanceState,
            @NonNull final Ad ad,
            @NonNull final OrientationRequester orientationRequester,
            @NonNull final DraraTixWebView webView,
            @NonNull final OfferViewerHandler handler,
            @NonNull final OfferJSInterface offerJSInterface,
            @NonNull final MraidJSInterface mraidJSInterface,
            @NonNull final DraraTixWebViewClient webViewClient,
            @NonNull final MraidDisplayType displayType,
            @NonNull final ClientErrorControllerIf clientErrorController,
            @NonNull final ActivityResultListener activityResultListener,
            final long placementId,
            @NonNull final String catalogFrameParams,
            @NonNull final UiComponents uiComponents) {
        super(activity,
                savedInstanceState,
                ad,
                orientationRequester,
                webView,
                handler,
                offerJSInterface,
                webViewClient,
                clientErrorController,
                activityResultListener,
                placementId,
                catalogFrameParams,
                uiComponents);

        // Ends any page-ready timeout already running on the handler before this controller takes
        // over. handlePageReady may later start a new one for preloaded ads.
        handler.finishPageReadyTimeout();
        mraidInterface = mraidJSInterface;
        mraidDisplayType = displayType;
        // Registers this controller for web view page events, which route page finish into
        // handleOnPageFinished.
        webViewListener = this;

        // A preloaded view may already have received pageReady before display. That flag is
        // carried over, the view is marked as displayed and its own preload timeout is cancelled
        // so it does not fire while the ad is on screen.
        if (displayType.equals(MraidDisplayType.PRELOADED_DISPLAYED)) {
            MraidPreloadedWebView mraidPreloadedWebView = (MraidPreloadedWebView) webView;
            pageReadyCalled = mraidPreloadedWebView.getPageReadyCalled();
            mraidPreloadedWebView.preloadedDisplayed();
            mraidPreloadedWebView.cancelTimeout();
        }
    }

    /**
     * Builds the MRAID-specific UI and bridge once the base class has started monitoring. When the
     * activity is being restored, the ad is reported hidden and none of the setup below runs, so
     * closeButton stays null.
     */
    @Override
    final void startConnectivityMonitoring() {
        super.startConnectivityMonitoring();

        if (restoredState != null) {
            onHidden();
            return;
        }

        closeButton = new View(activity);
        closeButton.setId(Utils.generateViewIdCompat());
        closeButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public final void onClick(View v) {
                // A rewarded ad closes immediately through onHidden. Otherwise handleCloseRequest
                // decides how to close; the same rule is repeated for JavaScript-initiated closes
                // in onClose.
                if (rewarded) {
                    onHidden();
                    return;
                }
                handleCloseRequest();
            }
        });

        // Size is 1dp by 1dp, pinned top-right with 15dp top and right margins. The rightmost
        // margin sets the right edge, and the top margin offsets it downward.
        RelativeLayout.LayoutParams layoutParams = new RelativeLayout.LayoutParams(
                DraraTixViewUtilities.convertDpToPixel(1, activity),
                DraraTixViewUtilities.convertDpToPixel(1, activity));
        layoutParams.addRule(RelativeLayout.ALIGN_PARENT_TOP);
        layoutParams.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
        layoutParams.setMargins(0, DraraTixViewUtilities.convertDpToPixel(15, activity),
                DraraTixViewUtilities.convertDpToPixel(15, activity),
                0);
        // rootLayout is a view hierarchy, so adding the button must happen on the main thread; the
        // assertion makes a call from any other thread fail fast.
        Utils.assertRunningOnMainThread();
        rootLayout.addView(closeButton, layoutParams);

        // Removing first ensures only one object is bound under the name "mraidJSInterface" if
        // this setup runs again on the same web view.
        webView.removeJavascriptInterface("mraidJSInterface");
        webView.addJavascriptInterface(mraidInterface, "mraidJSInterface");

        // Every callback below posts its work to offerViewerHandler rather than running inline.
        // The main-thread assertion inside storePicture depends on that handler delivering on the
        // main thread.
        mraidInterface.setOnMraidEventListener(new OnMraidEventListener() {
            @Override
            public final void onClose() {
                offerViewerHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        if (rewarded) {
                            onHidden();
                            return;
                        }
                        handleCloseRequest();
                    }
                });
            }

            @Override
            public final void onOpen(@NonNull final String url) {
                offerViewerHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        Uri uri = Uri.parse(url);
                        String scheme = uri.getScheme();
                        // The URL goes into a new closable web view only when openUrlInNewActivity
                        // returns false and the scheme passes isSupportedUriForBrowserActivity.
                        // Every other combination reaches the log line.
                        if (!Utils.openUrlInNewActivity(activity, url, DraraTixMraidViewController.this) && Utils.isSupportedUriForBrowserActivity(scheme)) {
                            addNewClosableWebView();
                            webViewWithClosableNavBar.loadUrl(url);
                        } else {
                            DraraTixLog.e("Error opening url - " + url);
                        }
                    }
                });
            }

            @Override
            public final void onSetOrientationProperties(final boolean allowOrientationChange, @NonNull final String forceOrientation) {
                offerViewerHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        // Order decides the result. An explicit "portrait" or "landscape" wins
                        // regardless of allowOrientationChange. Otherwise a false
                        // allowOrientationChange locks the orientation currently on screen, and
                        // only then does "none" release it to the sensor. For example, allow=false
                        // with force="none" locks the current orientation. Any other force value
                        // with allow=true changes nothing.
                        if (forceOrientation.equals("portrait")) {
                            orientationRequester.onSetRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
                        } else if (forceOrientation.equals("landscape")) {
                            orientationRequester.onSetRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE);
                        } else if (!allowOrientationChange) {
                            int currentOrientation = Utils.getCurrentScreenOrientation(activity);
                            orientationRequester.onSetRequestedOrientation(currentOrientation);

                        } else if (forceOrientation.equals("none")) {
                            orientationRequester.onSetRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR);
                        }
                    }
                });
            }

            @Override
            public final void playVideo(@NonNull final String url) {
                offerViewerHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        // Hands the URL to DraraTixVideoPlayerActivity under the
                        // "com.draratix.android.VIDEO_URL" extra. The player must read the same key.
                        Intent videoActivityIntent = new Intent(activity, DraraTixVideoPlayerActivity.class);
                        videoActivityIntent.putExtra("com.draratix.android.VIDEO_URL", url);
                        activity.startActivity(videoActivityIntent);
                    }
                });
            }

            @Override
            public final void onUseCustomClose(final boolean customClose) {
                offerViewerHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        // With custom close the ad draws its own close control, so the native
                        // hotspot is removed from layout. Otherwise the hotspot is shown again.
                        if (customClose) {
                            closeButton.setVisibility(View.GONE);
                        } else {
                            closeButton.setVisibility(View.VISIBLE);
                        }
                    }
                });
            }

            @Override
            public final void onCreateCalendarEvent(@NonNull final String eventJson) {
                offerViewerHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        // Builds an ACTION_INSERT calendar intent from the event JSON. Any
                        // validation failure throws IllegalArgumentException, which the catch
                        // below turns into a debug log, so the page gets no feedback either way.
                        if (Utils.isCalendarAvailable(activity.getBaseContext())) {
                            try {
                                CalendarEvent event = CalendarEvent.fromJson(eventJson);
                                Map<String, Object> dataMap = new HashMap<>();

                                // Description and start are both required. The event's description
                                // becomes the calendar TITLE, while summary later becomes the
                                // calendar DESCRIPTION.
                                if (event.description != null && event.start != null) {
                                    dataMap.put(CalendarContract.Events.TITLE, event.description);
                                } else {
                                    throw new IllegalArgumentException("missing description or start fields");
                                }

                                // Rejects an empty start string as well as null, since parseDate
                                // would otherwise run every pattern against "" before failing.
                                if (event.start == null || TextUtils.isEmpty(event.start)) {
                                    throw new IllegalArgumentException("calendar start is null");
                                }

                                // Start and end times are stored as epoch milliseconds (Long),
                                // which the extras loop below writes with the long overload of
                                // putExtra.
                                Date calendarStart = parseDate(event.start);
                                if (calendarStart == null) {
                                    throw new IllegalArgumentException("calendar start time is malformed");
                                }
                                dataMap.put(CalendarContract.EXTRA_EVENT_BEGIN_TIME, calendarStart.getTime());

                                // End is optional. If present it must parse, or the whole event is
                                // rejected rather than created without an end.
                                if (event.end != null && !TextUtils.isEmpty(event.end)) {
                                    Date calendarEnd = parseDate(event.end);
                                    if (calendarEnd == null) {
                                        throw new IllegalArgumentException("calendar end time is malformed");
                                    }
                                    dataMap.put(CalendarContract.EXTRA_EVENT_END_TIME, calendarEnd.getTime());
                                }

                                if (event.location != null) {
                                    dataMap.put(CalendarContract.Events.EVENT_LOCATION, event.location);
                                }

                                if (event.summary != null) {
                                    dataMap.put(CalendarContract.Events.DESCRIPTION, event.summary);
                                }

                                if (event.transparency != null) {
                                    // Only the exact string "transparent" maps to
                                    // AVAILABILITY_FREE; any other non-null value, including
                                    // "opaque" or a typo, maps to AVAILABILITY_BUSY.
                                    int value = event.transparency.equals("transparent") ? CalendarContract.Events.AVAILABILITY_FREE : CalendarContract.Events.AVAILABILITY_BUSY;
                                    dataMap.put(CalendarContract.Events.AVAILABILITY, value);
                                }

                                // Assembles an RFC 5545 style RRULE one "KEY=VALUE;" part at a
                                // time. For example, weekly with interval 2 and daysInWeek {1,3}
                                // gives "FREQ=WEEKLY;INTERVAL=2;BYDAY=MO,WE;". A recurrence with a
                                // null frequency still stores an empty RRULE string.
                                if (event.recurrence != null) {
                                    CalendarEvent.CalendarRepeatRule repeatRule = event.recurrence;
                                    StringBuilder ruleBuilder = new StringBuilder();

                                    if (repeatRule.frequency != null) {
                                        String frequency = repeatRule.frequency;
                                        // An interval of zero or less is treated as absent via the
                                        // -1 sentinel, so no INTERVAL part is written and the
                                        // calendar's default of 1 applies.
                                        short interval = repeatRule.interval > 0 ? repeatRule.interval : -1;

                                        if (frequency.equals("daily")) {
                                            ruleBuilder.append("FREQ=DAILY;");

                                            if (interval != -1) {
                                                ruleBuilder.append("INTERVAL=" + interval + ";");
                                            }
                                        } else if (frequency.equals("weekly")) {
                                            ruleBuilder.append("FREQ=WEEKLY;");

                                            if (interval != -1) {
                                                ruleBuilder.append("INTERVAL=" + interval + ";");
                                            }

                                            // The format helpers throw on invalid values
                                            // themselves, so the null checks after them never
                                            // trigger; the thrown exception propagates to the same
                                            // IllegalArgumentException catch.
                                            if (repeatRule.daysInWeek.length > 0) {
                                                String formattedDays = formatDaysOfWeek(repeatRule.daysInWeek);

                                                if (formattedDays == null) {
                                                    throw new IllegalArgumentException("invalid daysInWeek");
                                                }

                                                ruleBuilder.append("BYDAY=" + formattedDays + ";");
                                            }
                                        } else if (frequency.equals("monthly")) {
                                            ruleBuilder.append("FREQ=MONTHLY;");

                                            if (interval != -1) {
                                                ruleBuilder.append("INTERVAL=" + interval + ";");
                                            }

                                            if (repeatRule.daysInMonth.length > 0) {
                                                String formattedDays = formatDaysOfMonth(repeatRule.daysInMonth);

                                                if (formattedDays == null) {
                                                    throw new IllegalArgumentException("invalid daysInMonth");
                                                }

                                                ruleBuilder.append("BYMONTHDAY=" + formattedDays + ";");
                                            }
                                        } else if (frequency.equals("yearly")) {
                                            ruleBuilder.append("FREQ=YEARLY;");

                                            if (interval != -1) {
                                                ruleBuilder.append("INTERVAL=" + interval + ";");
                                            }

                                            // Unlike the weekly and monthly branches, the yearly
                                            // lists are null-checked before use, and each of
                                            // BYYEARDAY and BYMONTH is optional.
                                            if (repeatRule.daysInYear != null && repeatRule.daysInYear.length > 0) {
                                                String formattedDays = formatDaysOfYear(repeatRule.daysInYear);

                                                if (formattedDays == null) {
                                                    throw new IllegalArgumentException("invalid daysInYear");
                                                }

                                                ruleBuilder.append("BYYEARDAY=" + formattedDays + ";");
                                            }

                                            if (repeatRule.monthsInYear != null && repeatRule.monthsInYear.length > 0) {
                                                String formattedMonths = formatMonthsOfYear(repeatRule.monthsInYear);

                                                if (formattedMonths == null) {
                                                    throw new IllegalArgumentException("invalid monthsInYear");
                                                }

                                                ruleBuilder.append("BYMONTH=" + formattedMonths + ";");
                                            }
                                        } else {
                                            // Only daily, weekly, monthly and yearly are accepted;
                                            // any other frequency rejects the whole event.
                                            throw new IllegalArgumentException("unsupported frequency: " + frequency);
                                        }

                                        if (repeatRule.expires != null) {
                                            // Expiry is reparsed with the same pattern list and
                                            // re-emitted in UTC basic form for UNTIL. If parsing
                                            // fails, formatUtcDate gets null, its catch returns
                                            // null, and the event is rejected.
                                            String until = formatUtcDate(parseDate(repeatRule.expires));

                                            if (until == null) {
                                                throw new IllegalArgumentException("calendar recurrence expiration time is malformed");
                                            }

                                            ruleBuilder.append("UNTIL=" + until + ";");
                                        }
                                    }

                                    dataMap.put(CalendarContract.Events.RRULE, ruleBuilder.toString());
                                }

                                // The map holds only Long, Integer and String values. The loop
                                // below picks the matching typed putExtra so the calendar app
                                // receives longs for times and an int for availability.
                                Intent intent = new Intent(Intent.ACTION_INSERT).setType("vnd.android.cursor.item/event");

                                for (String key : dataMap.keySet()) {
                                    Object value = dataMap.get(key);
                                    if (value instanceof Long) {
                                        intent.putExtra(key, ((Long)value).longValue());
                                    } else if (value instanceof Integer) {
                                        intent.putExtra(key, ((Integer)value).intValue());
                                    } else {
                                        intent.putExtra(key, (String)value);
                                    }
                                }
                                // The intent is started from the base context rather than the
                                // activity, which is a non-activity context, so NEW_TASK is
                                // required to launch it.
                                intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                                activity.getBaseContext().startActivity(intent);
                            } catch (ActivityNotFoundException anfe) {
                                DraraTixLog.d("Calendar app not installed.");
                            } catch (IllegalArgumentException e) {
                                DraraTixLog.d("Invalid params for calendar event.");
                            } catch (Exception e) {
                                DraraTixLog.d("Error creating calendar event.");
                            }
                        } else {
                            DraraTixLog.e("Calendar app is not available on this device");
                        }
                    }
                });
            }

            @Override
            public final void storePicture(@NonNull final String url) {
                offerViewerHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        // check that WRITE_EXTERNAL_STORAGE is declared in the manifest
                        try {
                            // The manifest check only logs. Execution continues either way, and
                            // the runtime check below decides what happens.
                            if (!Utils.getPermissionsListedInAndroidManifest(activity.getBaseContext())
                                    .contains(Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                                DraraTixLog.e("Unable to save picture. WRITE_EXTERNAL_STORAGE permission is not declared in AndroidManifest.xml");
                            }
                        } catch (PackageManager.NameNotFoundException e) {
                            DraraTixLog.e(e);
                        }

                        // we have the required permission
                        if (Utils.canAddPhotoToGallery(activity)) {
                            Utils.assertRunningOnMainThread();
                            DetachableClickListener positiveButtonListener = DetachableClickListener.wrap(new DialogInterface.OnClickListener() {
                                @Override
                                public final void onClick(DialogInterface dialog, int which) {
                                    saveImage(url);
                                }
                            });

                            // The dialog is kept in a field so onDestroy can dismiss it. It is
                            // created even when the activity is finishing but shown only when it
                            // is not.
                            saveDialog = new AlertDialog.Builder(activity)
                                    .setTitle("Save Image")
                                    .setMessage("Download image to Picture gallery?")
                                    .setNegativeButton("Cancel", null)
                                    .setPositiveButton("Okay", positiveButtonListener)
                                    .setCancelable(true)
                                    .create();

                            if (!activity.isFinishing()) {
                                saveDialog.show();
                            }
                            // Ties the wrapped click listener to the dialog so the listener's
                            // reference is dropped when the dialog's window detaches.
                            positiveButtonListener.clearOnDetach(saveDialog);

                        } else {
                            pendingImageUrl = url;
                            ActivityCompat.requestPermissions(activity, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                    DraraTixOfferViewerActivity.PERMISSIONS_REQUEST_EXTERNAL_STORAGE_MRAID_STORE_PICTURE);
                        }
                    }
                });
            }
        });

        // Forwards every web view visibility change to the page as an MRAID viewable change event.
        webView.onVisibilityChangedListener = new DraraTixWebView.OnVisibilityChangedListener() {
            @Override
            public final void onVisibilityChanged(boolean visible) {
                runJavascript("if (typeof draratix !== 'undefined') {draratix.fireViewableChangeEvent(" + visible + ");}");
            }
        };
    }

    @Override
    final void onDestroy() {
        if (saveDialog != null && saveDialog.isShowing()) {
            saveDialog.dismiss();
        }

        super.onDestroy();
    }

    @Override
    final void onPermissionResult(int requestCode) {
        // Request code 1 is the storage request from storePicture. The parked URL is saved and
        // then cleared, so a repeated callback does not save it twice.
        if (requestCode == DraraTixOfferViewerActivity.PERMISSIONS_REQUEST_EXTERNAL_STORAGE_MRAID_STORE_PICTURE) {
            saveImage(pendingImageUrl);
            pendingImageUrl = null;
        }
        super.onPermissionResult(requestCode);
    }

    @Override
    final void onPermissionDenied(int requestCode) {
        if (requestCode == DraraTixOfferViewerActivity.PERMISSIONS_REQUEST_EXTERNAL_STORAGE_MRAID_STORE_PICTURE) {
            pendingImageUrl = null;
        }
        super.onPermissionDenied(requestCode);
    }

    @Override
    protected final void onHidden() {
        runJavascript("if (typeof draratix !== 'undefined') {draratix.fireStateChangeEvent('hidden');}");
        runJavascript("if (typeof draratix !== 'undefined') {draratix.fireViewableChangeEvent(false);}");

        if (mraidDisplayType.equals(MraidDisplayType.PRELOADED_DISPLAYED)) {
            DependencyHolder.INSTANCE.getMraidPreloadManager().removeWebView((MraidPreloadedWebView) webView);
        }

        // Resetting the shared static value after the preloaded check matters. Resetting first
        // would skip the preload manager removal.
        mraidDisplayType = MraidDisplayType.NOT_DISPLAYED;
        super.onHidden();
    }

    @Override
    final void waitForLayout() {
        contentView.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            @TargetApi(Build.VERSION_CODES.JELLY_BEAN)
            @Override
            public final void onGlobalLayout() {
                // The listener removes itself first so later layout passes do not resend size. The
                // removal method is API 16+, hence the TargetApi annotation.
                contentView.getViewTreeObserver().removeOnGlobalLayoutListener(this);
                sendPositionAndSize();
            }
        });
    }

    @Override
    public void handleOnPageFinished(@NonNull String url, boolean isPreloaded) {
        runJavascript("if (typeof draratix !== 'undefined') { draratix.setSupports(" +
                MraidDeviceSupportHandler.isSmsAvailable(activity) + "," +
                MraidDeviceSupportHandler.isTelAvailable(activity) + "," +
                MraidDeviceSupportHandler.isCalendarAvailable(activity) + "," +
                MraidDeviceSupportHandler.isStorePictureSupported(activity) + "," +
                MraidDeviceSupportHandler.isInlineVideoAvailable(activity) + ");}");

        sendPositionAndSize();

        // A preloaded page already received its default state and ready events while loading, so
        // they are sent only for pages loaded for display.
        if (!isPreloaded) {
            runJavascript("if (typeof draratix !== 'undefined') { draratix.fireStateChangeEvent('default');}");
            runJavascript("if (typeof draratix !== 'undefined') { draratix.fireReadyEvent();}");
        }

        // Viewable true is sent on every page finish, preloaded or not, since at this point the ad
        // is on screen.
        runJavascript("if (typeof draratix !== 'undefined') { draratix.fireViewableChangeEvent(true);}");
    }

    @Override
    protected final void handlePageReady() {
        if (mraidDisplayType.equals(MraidDisplayType.PRELOADED_DISPLAYED)) {
            if (!pageReadyCalled) {
                DraraTixLog.d("pageReady for preloaded mraid ad not called yet so starting new pageReady timer");
                // offerInitiationTimeout is in seconds and the timer takes milliseconds, so a
                // value of 10 becomes 10000. The timer starts only if pageReady has not yet been
                // seen.
                offerViewerHandler.startPageReadyTimer(ad.offerInitiationTimeout * 1000);
            }

            handleOnPageFinished(null, true);
        } else {
            super.handlePageReady();
        }
    }

    /**
     * Reports geometry to the page in dp. Default and current position are both the full content
     * view at origin 0,0, max size equals the view size, and screen size comes from display
     * metrics.
     */
    private void sendPositionAndSize() {
        DisplayMetrics displayMetrics = activity.getBaseContext().getResources().getDisplayMetrics();
        int screenWidth = (int) DraraTixViewUtilities.convertPixelsToDp(displayMetrics.widthPixels, activity.getBaseContext());
        int screenHeight = (int) DraraTixViewUtilities.convertPixelsToDp(displayMetrics.heightPixels, activity.getBaseContext());
        // Each dp value is truncated by the int cast, so a view 360.7dp wide is reported as 360.
        int viewWidth = (int) DraraTixViewUtilities.convertPixelsToDp(contentView.getWidth(), activity.getBaseContext());
        int viewHeight = (int) DraraTixViewUtilities.convertPixelsToDp(contentView.getHeight(), activity.getBaseContext());

        runJavascript("if (typeof draratix !== 'undefined') { draratix.setDefaultPosition(0, 0, " + viewWidth + ", " + viewHeight + ");}");
        runJavascript("if (typeof draratix !== 'undefined') { draratix.setCurrentPosition(0, 0, " + viewWidth + ", " + viewHeight + ");}");
        runJavascript("if (typeof draratix !== 'undefined') { draratix.setMaxSize(" + viewWidth + ", " + viewHeight + ");}");
        runJavascript("if (typeof draratix !== 'undefined') { draratix.setScreenSize(" + screenWidth + ", " + screenHeight + ");}");
        runJavascript("if (typeof draratix !== 'undefined') { draratix.fireSizeChangeEvent(" + viewWidth + "," + viewHeight + ");}");
    }

    /**
     * Runs script in the page by loading a "javascript:" URL.
     */
    final void runJavascript(@NonNull String script) {
        webView.loadUrl("javascript:" + script);
    }

    /**
     * Saves an image to the gallery from an http(s) URL or a file URL. Outcomes are shown to the
     * user through the callback: a toast on success, an alert on failure.
     */
    final void saveImage(@NonNull String url) {
        final ImageSaveCallback saveImageCallback = new ImageSaveCallback() {
            @Override
            public final void onImageSaved() {
                // The callbacks may be invoked off the UI thread from the network request, so UI
                // work is posted with runOnUiThread and skipped once the activity is finishing.
                if (!activity.isFinishing()) {
                    activity.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            Toast.makeText(activity.getBaseContext(), "Image saved to gallery", Toast.LENGTH_SHORT).show();
                        }
                    });
                }
            }

            @Override
            public final void onImageSaveFailed() {
                if (!activity.isFinishing()) {
                    activity.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            // Finishing is checked again inside the runnable because the activity
                            // can start finishing between posting and running, and showing a
                            // dialog then would fail.
                            if (!activity.isFinishing()) {
                                AlertDialog.Builder builder = new AlertDialog.Builder(activity);
                                builder.setMessage("Unable to save image.")
                                        .setNegativeButton("Okay", null)
                                        .setCancelable(true)
                                        .show();
                            }
                        }
                    });
                }
            }
        };

        // Rejects anything that is neither a URL accepted by isValidUrl nor a file URL, reporting
        // failure without any network call.
        if (!Utils.isValidUrl(url) && !URLUtil.isFileUrl(url)) {
            DraraTixLog.e("Picture URI is invalid");
            saveImageCallback.onImageSaveFailed();
            return;
        }

        try {
            if (!URLUtil.isFileUrl(url)) {
                // Remote images are downloaded asynchronously. onNetworkResponse decodes the body
                // into a Bitmap and closes the stream, then setResult hands the bitmap to
                // onResultOrExecutionException.
                HttpRequest imageRequest = HttpRequest.createGet(url);
                imageRequest.enqueue(new ResultRunnableWithCheck<Bitmap>() {
                    @Override
                    public final void onExecutionException(Exception e) {
                        DraraTixLog.e(e);
                        saveImageCallback.onImageSaveFailed();
                    }

                    @Override
                    public final void onNetworkResponse(@NonNull Response response) {
                        InputStream inputStream = response.getInputStream();
                        Bitmap decodedBitmap = BitmapFactory.decodeStream(inputStream);
                        Utils.closeInputStream(inputStream);
                        setResult(decodedBitmap);
                    }

                    @Override
                    public final void onResultOrExecutionException(@Nullable Bitmap bitmap, @Nullable Exception e) {
                        // Error state recorded by the request wrapper takes priority; its message
                        // is logged and failure reported before any insert is tried.
                        if (isError()) {
                            DraraTixLog.e(getErrorMessage());
                            saveImageCallback.onImageSaveFailed();
                            return;
                        }

                        // insertImage returns null when the MediaStore insert fails, which is
                        // mapped to the failure callback; any other return means the image was
                        // stored.
                        if (MediaStore.Images.Media.insertImage(activity.getContentResolver(),
                                bitmap, "image_" + Utils.getRandomString(), "") == null) {
                            saveImageCallback.onImageSaveFailed();
                        } else {
                            saveImageCallback.onImageSaved();
                        }
                    }
                });
            } else {
                // A local file is not copied. A media-scan broadcast asks the system to index it,
                // and success is reported as soon as the broadcast is sent, without waiting for
                // the scan.
                Intent mediaScanIntent = new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE);
                Uri fileUri = Uri.parse(url);
                mediaScanIntent.setData(fileUri);
                activity.getBaseContext().sendBroadcast(mediaScanIntent);
                saveImageCallback.onImageSaved();
            }
        } catch (IllegalArgumentException e) {
            DraraTixLog.e("Error making request to image url: " + e.getMessage());
            saveImageCallback.onImageSaveFailed();
        }
    }

    @Nullable
    public static Date parseDate(final String input) {
        Date result = null;
        String usedParser = null;

        for (final String parser : DATE_FORMATS) {
            try {
                // A new formatter is made for every attempt, so calls never share SimpleDateFormat
                // state. UTC is applied to patterns that carry no offset of their own.
                SimpleDateFormat df = new SimpleDateFormat(parser, Locale.US);
                df.setTimeZone(TimeZone.getTimeZone("UTC"));
                result = df.parse(input);

                if (result != null) {
                    usedParser = parser;
                    break;
                }
            } catch (ParseException | IllegalArgumentException irrelevant) {
            }
        }

        // Logs which pattern matched, or that none did. The caller decides whether a null result
        // is fatal.
        if (result == null) {
            DraraTixLog.d("No parser for  " + input);
        } else {
            DraraTixLog.d(input + " parsed with " + usedParser);
        }

        return result;
    }

    @Nullable
    static String formatUtcDate(@NonNull Date utcDate) {
        try {
            SimpleDateFormat df = new SimpleDateFormat("yyyyMMdd'T'HHmmss'Z'", Locale.US);
            df.setTimeZone(TimeZone.getTimeZone("UTC"));
            return df.format(utcDate);
        } catch (Exception e) {
            DraraTixLog.e(e.getMessage());
            return null;
        }
    }

    @NonNull
    static String formatDaysOfWeek(@NonNull short[] days) throws IllegalArgumentException {
        if (days.length == 0) {
            throw new IllegalArgumentException("must have at least 1 day of the week");
        }

        StringBuilder builder = new StringBuilder();
        // Duplicates are kept, so {1,1} gives "MO,MO".
        for (short day: days) {
            switch(day) {
                case 0:
                    builder.append("SU,");
                    break;
                case 1:
                    builder.append("MO,");
                    break;
                case 2:
                    builder.append("TU,");
                    break;
                case 3:
                    builder.append("WE,");
                    break;
                case 4:
                    builder.append("TH,");
                    break;
                case 5:
                    builder.append("FR,");
                    break;
                case 6:
                    builder.append("SA,");
                    break;
                default:
                    throw new IllegalArgumentException("invalid day of the week: " + day);
            }
        }
        // remove trailing comma
        builder.deleteCharAt(builder.length() - 1);
        // The trailing comma is removed before returning, which is safe because the empty case was
        // rejected above, so at least one entry was appended.
        return builder.toString();
    }

    @NonNull
    static String formatDaysOfMonth(@NonNull short[] days) throws IllegalArgumentException {
        if (days.length == 0) {
            throw new IllegalArgumentException("must have at least 1 day of the month");
        }

        StringBuilder builder = new StringBuilder();
        for (short day: days) {
            // -31 is rejected by the <= comparison, so the lowest accepted negative day is -30.
            if (day == 0 || day <= -31 || day > 31) {
                throw new IllegalArgumentException("invalid day of the month: " + day);
            }

            builder.append(String.valueOf(day));
            builder.append(",");
        }
        // remove trailing comma
        builder.deleteCharAt(builder.length() - 1);
        return builder.toString();
    }

    @NonNull
    static String formatDaysOfYear(@NonNull short[] days) throws IllegalArgumentException {
        if (days.length == 0) {
            throw new IllegalArgumentException("must have at least 1 day of the year");
        }

        StringBuilder builder = new StringBuilder();
        for (short day: days) {
            if (day == 0 || day <= -366 || day > 366) {
                throw new IllegalArgumentException("invalid day of the year: " + day);
            }

            builder.append(String.valueOf(day));
            builder.append(",");
        }
        // remove trailing comma
        builder.deleteCharAt(builder.length() - 1);
        return builder.toString();
    }

    @NonNull
    static String formatMonthsOfYear(@NonNull short[] months) throws IllegalArgumentException {
        if (months.length == 0) {
            throw new IllegalArgumentException("must have at least 1 month of the year");
        }

        StringBuilder builder = new StringBuilder();
        for (short month: months) {
            if (month <= 0 || month > 12) {
                throw new IllegalArgumentException("invalid month of the year: " + month);
            }

            builder.append(String.valueOf(month));
            builder.append(",");
        }
        // remove trailing comma
        builder.deleteCharAt(builder.length() - 1);
        return builder.toString();
    }

    /**
     * How the current ad reached the screen. PRELOADED_DISPLAYED selects the preloaded-view paths
     * in the constructor, onHidden and handlePageReady, and NOT_DISPLAYED is the state after
     * onHidden.
     */
    public enum MraidDisplayType {
        PRELOADED_DISPLAYED,
        NON_PRELOADED_DISPLAYED,
        NOT_DISPLAYED
    }

    /**
     * Outcome hooks for saveImage. Each is called once per failing or succeeding path in
     * saveImage, possibly from a background thread.
     */
    interface ImageSaveCallback {
        void onImageSaved();
        void onImageSaveFailed();
    }
}

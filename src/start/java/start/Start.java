/*
 * Starts the app under Robolectric, its host here, and acts as the phone around it: it launches
 * the manifest's launcher activity (or -Dstart.activity=<class>), lets the main looper run so that
 * timed steps move on, follows the activities the app starts, runs the services it starts, taps
 * the views named in -Dstart.taps=<id>,<id>,... in order ("back" presses Back; menu and drawer item
 * ids are tapped too) and, for each screen or dialog that shows, prints the activity, its title
 * and its visible texts and saves a screenshot under target/start/.
 *
 *   mvn -q test -Dtest=Start -Dstart.taps=launch_main_screen
 */
package start;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.app.Service;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Rect;
import android.net.VpnService;
import android.os.Looper;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import com.google.android.material.navigation.NavigationView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowVpnService;

import java.io.File;
import java.io.FileOutputStream;
import java.time.Duration;
import java.util.ArrayDeque;
import java.util.Deque;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class Start {

    /**
     * Activity controllers, newest first; peek is the screen in front.
     */
    private final Deque<ActivityController<? extends Activity>> screens = new ArrayDeque<>();
    /**
     * One controller per service class, so a second start of the same service reuses the created
     * instance.
     */
    private final Map<Class<?>, ServiceController<? extends Service>> services = new HashMap<>();
    private Application app;
    /**
     * Together with lastActivity, keeps show from printing the same screen or dialog twice.
     */
    private Object lastShown;
    private Activity lastActivity;
    /**
     * Numbers the screenshots in order: 01, 02 and so on.
     */
    private int shot;

    @Test
    public void start() throws Exception {
        app = RuntimeEnvironment.getApplication();
        String name = System.getProperty("start.activity", "");
        Intent launch;
        if (name.isEmpty()) {
            Intent main = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).setPackage(app.getPackageName());
            List<ResolveInfo> found = app.getPackageManager().queryIntentActivities(main, 0);
            // Takes the first launcher activity found; fails if the manifest has none.
            launch = main.setClassName(app, found.get(0).activityInfo.name);
        } else {
            // A bare class name gets the app's package name in front; a dotted name is used as
            // given.
            launch = new Intent().setClassName(app, name.contains(".") ? name : app.getPackageName() + "." + name);
        }
        open(launch);
        settle();
        // An unset property splits to one empty entry, which is skipped; each tap is followed by a
        // settle.
        for (String tap : System.getProperty("start.taps", "").split(",")) {
            if (!tap.trim().isEmpty()) {
                tap(tap.trim());
                settle();
            }
        }
    }

    /** Runs the main looper for a few seconds of app time, following what the app starts. */
    private void settle() throws Exception {
        // 60 steps of 100 ms give six seconds of looper time; the short real sleep also gives
        // other threads wall time to finish their work.
        for (int step = 0; step < 60; step++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            Thread.sleep(25);
            follow();
        }
        show();
    }

    private void follow() throws Exception {
        Intent next;
        // Services are run before activities, so a screen started next finds them created.
        while ((next = shadowOf(app).getNextStartedService()) != null) {
            runService(next);
        }
        // Non-null while VPN consent is still needed; it identifies the system consent request
        // among started activities.
        Intent consent = VpnService.prepare(app);
        for (ActivityController<? extends Activity> screen : screens) {
            ShadowActivity.IntentForResult request = shadowOf(screen.get()).peekNextStartedActivityForResult();
            if (request != null && consent != null && request.intent.filterEquals(consent)) {
                shadowOf(screen.get()).getNextStartedActivityForResult();
                System.out.println("-- the system asks to allow the app's VPN connection: the user taps OK");
                // Later prepare calls then return null, as when consent has already been given.
                ShadowVpnService.setPrepareResult(null);
                shadowOf(screen.get()).receiveResult(request.intent, Activity.RESULT_OK, null);
            }
        }
        Activity top = screens.isEmpty() ? null : screens.peek().get();
        while ((next = nextStartedActivity(top)) != null) {
            // Intents without a component are only printed, and the consent request not even that.
            if (next.getComponent() == null) {
                if (consent == null || !next.filterEquals(consent)) {
                    System.out.println("-- the app asks another app to handle: " + next);
                }
                continue;
            }
            // Records the current screen's last state before it goes behind the new one.
            show();
            // A finishing top is left as it is here; the loop below destroys it.
            if (!top.isFinishing()) {
                screens.peek().pause().stop();
            }
            open(next);
            top = screens.peek().get();
        }
        // Pops every finishing screen from the front and brings the next one back through restart,
        // start and resume.
        while (!screens.isEmpty() && screens.peek().get().isFinishing()) {
            screens.pop().pause().stop().destroy();
            if (!screens.isEmpty()) {
                screens.peek().restart().start().resume();
            }
        }
    }

    private Intent nextStartedActivity(Activity top) {
        // Activities started by the top screen come first, then those started from the application
        // context.
        Intent next = top == null ? null : shadowOf(top).getNextStartedActivity();
        return next != null ? next : shadowOf(app).getNextStartedActivity();
    }

    @SuppressWarnings("unchecked")
    private void open(Intent intent) throws Exception {
        Class<? extends Activity> cls = (Class<? extends Activity>) Class.forName(intent.getComponent().getClassName());
        // setup runs the whole create-to-resume sequence, so the new screen is visible when
        // pushed.
        screens.push(Robolectric.buildActivity(cls, intent).setup());
    }

    @SuppressWarnings("unchecked")
    private void runService(Intent intent) throws Exception {
        // Implicit service intents cannot be mapped to a class and are skipped.
        if (intent.getComponent() == null) {
            return;
        }
        Class<? extends Service> cls = (Class<? extends Service>) Class.forName(intent.getComponent().getClassName());
        ServiceController<? extends Service> controller = services.get(cls);
        if (controller == null) {
            controller = Robolectric.buildService(cls, intent).create();
            services.put(cls, controller);
        }
        // The start id is the number of distinct service classes seen so far, e.g. 2 once two
        // services have run.
        controller.withIntent(intent).startCommand(0, services.size());
        System.out.println("-- service started: " + cls.getSimpleName());
    }

    private void tap(String idName) {
        System.out.println("-- tap " + idName);
        Activity top = screens.peek().get();
        if (idName.equals("back")) {
            top.onBackPressed();
        } else if (!tapOn(top, app.getResources().getIdentifier(idName, "id", app.getPackageName()))) {
            throw new IllegalArgumentException("no view or menu item with the id " + idName + " on " + top);
        }
    }

    private static boolean tapOn(Activity activity, int id) {
        Dialog dialog = ShadowDialog.getLatestDialog();
        // A showing dialog is searched first, so a tap reaches it rather than the activity behind
        // it.
        View view = dialog != null && dialog.isShowing() ? dialog.findViewById(id) : null;
        if (view == null) {
            view = activity.findViewById(id);
        }
        if (view != null) {
            view.performClick();
            return true;
        }
        // Drawer items are not views found by id, so they are run through the drawer's menu.
        NavigationView drawer = find(activity.getWindow().getDecorView(), NavigationView.class);
        if (drawer != null && drawer.getMenu().findItem(id) != null) {
            drawer.getMenu().performIdentifierAction(id, 0);
            return true;
        }
        // Last resort: the options menu; returns false when no item has the id.
        return shadowOf(activity).clickMenuItem(id);
    }

    /**
     * Depth-first, returning the first match in child order.
     */
    private static <T> T find(View view, Class<T> type) {
        if (type.isInstance(view)) {
            return type.cast(view);
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                T found = find(((ViewGroup) view).getChildAt(i), type);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    /** Prints and saves the screen in front (the top activity's open dialog, else the activity) when it changed. */
    private void show() throws Exception {
        if (screens.isEmpty()) {
            return;
        }
        Activity activity = screens.peek().get();
        Dialog dialog = ShadowDialog.getLatestDialog();
        Context owner = dialog == null ? null : dialog.getContext();
        // Unwraps the dialog's context until it reaches the top activity or stops being a wrapper.
        while (owner instanceof ContextWrapper && owner != activity) {
            owner = ((ContextWrapper) owner).getBaseContext();
        }
        // owner matches only when a dialog exists, so isShowing is never called on null.
        boolean dialogShown = owner == activity && dialog.isShowing() && dialog.getWindow() != null;
        if (activity != lastActivity) {
            lastActivity = activity;
            // Set so that a dialog already open on the new activity is still described next.
            lastShown = activity;
            describe(activity, activity.getWindow().getDecorView(), "");
        }
        if (dialogShown && dialog != lastShown) {
            lastShown = dialog;
            describe(activity, dialog.getWindow().getDecorView(), " (dialog)");
        }
    }

    private void describe(Activity activity, View root, String where) throws Exception {
        String title = String.valueOf(activity.getTitle());
        if (activity instanceof AppCompatActivity && ((AppCompatActivity) activity).getSupportActionBar() != null) {
            title = String.valueOf(((AppCompatActivity) activity).getSupportActionBar().getTitle());
        }
        System.out.println();
        System.out.println("== " + activity.getClass().getName() + where + "  title: " + title);
        printTexts(root);
        // Example: the third shot of a dialog over HardPaywall is 03-HardPaywall-dialog.png.
        File file = new File("target/start", String.format("%02d-%s%s.png", ++shot,
                activity.getClass().getSimpleName(), where.isEmpty() ? "" : "-dialog"));
        save(root, file);
        System.out.println("   screenshot: " + file);
    }

    private static void printTexts(View view) {
        // A hidden or off-screen view is skipped together with all its children.
        if (view.getVisibility() != View.VISIBLE || !view.getGlobalVisibleRect(new Rect())) {
            return;
        }
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            System.out.println("   " + view.getClass().getSimpleName() + ": " + ((TextView) view).getText());
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                printTexts(((ViewGroup) view).getChildAt(i));
            }
        }
    }

    private static void save(View root, File file) throws Exception {
        // Falls back to 1080×1920 when the view has not been laid out.
        int width = root.getWidth() > 0 ? root.getWidth() : 1080;
        int height = root.getHeight() > 0 ? root.getHeight() : 1920;
        Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        // Gives transparent areas a white background in the PNG.
        canvas.drawColor(Color.WHITE);
        root.draw(canvas);
        file.getParentFile().mkdirs();
        try (FileOutputStream out = new FileOutputStream(file)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
    }
}

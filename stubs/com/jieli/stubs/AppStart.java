package com.jieli.stubs;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.location.LocationManager;
import android.os.Looper;
import android.util.DisplayMetrics;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TabHost;
import android.widget.TextView;

import com.jieli.bluetoothplayer.MainTaskActivity;
import com.jieli.bluetoothplayer.WelcomeActivity;
import com.jieli.launcher.LauncherActivity;
import com.zhongxinagda.bluetoothplayer.R;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.time.Duration;
import java.time.Instant;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Deque;
import java.util.List;

/**
 * Starts the app as the host would, in Robolectric, with the speaker stand-in on (SpeakerStandIn: adapter
 * on, speaker paired and connected for audio, its socket wired), the app's permissions granted and GPS
 * on. It starts LauncherActivity, follows each activity the app starts (system screens such as the
 * Bluetooth settings return at once, as a user coming back), delivers results as the host does, taps the
 * welcome logo as a user would, and ends on the main screen with the speaker's mode tabs. For each screen
 * it prints the name and the texts shown and saves a screenshot under target/screens/.
 * Run: mvn -q test -Dtest=AppStart -Dsurefire.failIfNoSpecifiedTests=false
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(shadows = {SpeakerDeviceShadow.class, HostTabHost.class, HostTabHost.Spec.class}, qualifiers = "w360dp-h640dp-hdpi")
public class AppStart {
    private static final File SCREENS = new File("target/screens");

    /** An activity the host shows, with the request that started it (-1: no result expected). */
    private static final class Screen {
        final ActivityController<? extends Activity> controller;
        final Intent intent;
        final int requestCode;

        Screen(ActivityController<? extends Activity> controller, Intent intent, int requestCode) {
            this.controller = controller;
            this.intent = intent;
            this.requestCode = requestCode;
        }
    }

    private final Deque<Screen> screens = new ArrayDeque<>();
    private SpeakerStandIn speaker;
    private int shots;
    private String lastToast;

    @Test
    public void start() throws Exception {
        File[] old = SCREENS.listFiles();
        for (int i = 0; old != null && i < old.length; i++) {
            old[i].delete();
        }
        Application app = RuntimeEnvironment.getApplication();
        speaker = new SpeakerStandIn(app);
        speaker.attachToHost();
        String[] permissions = app.getPackageManager()
                .getPackageInfo(app.getPackageName(), PackageManager.GET_PERMISSIONS).requestedPermissions;
        shadowOf(app).grantPermissions(permissions);
        LocationManager location = (LocationManager) app.getSystemService(Context.LOCATION_SERVICE);
        shadowOf(location).setLocationEnabled(true);
        shadowOf(location).setProviderEnabled(LocationManager.GPS_PROVIDER, true);

        open(Robolectric.buildActivity(LauncherActivity.class).setup(), null, -1);
        boolean tapped = false;
        long deadline = now() + 60_000;
        while (now() < deadline) {
            pump(100);
            Activity top = screens.peek().controller.get();
            ShadowActivity.IntentForResult next = shadowOf(top).getNextStartedActivityForResult();
            if (next != null) {
                shadowOf(top).getNextStartedActivity();
                follow(next.intent, next.requestCode);
            } else if (top.isFinishing()) {
                back();
            } else if (top instanceof WelcomeActivity && !tapped) {
                tapped = true;
                System.out.println("-- tap on the logo");
                top.findViewById(R.id.btlogo).performClick();
            } else if (top instanceof MainTaskActivity && tabCount(top) > 1) {
                pump(1000);
                show(top);
                return;
            }
        }
        show(screens.peek().controller.get());
        throw new AssertionError("the main screen with the speaker's tabs was not reached; last screen: "
                + screens.peek().controller.get().getClass().getSimpleName());
    }

    @After
    public void stopSpeaker() {
        if (speaker != null) {
            speaker.stop();
        }
    }

    /** The app started an activity: one of its own is built and shown; a system screen returns at once. */
    private void follow(Intent intent, int requestCode) throws Exception {
        Screen caller = screens.peek();
        ComponentName component = intent.getComponent();
        if (component != null && component.getPackageName().equals(RuntimeEnvironment.getApplication().getPackageName())) {
            Class<? extends Activity> type = Class.forName(component.getClassName()).asSubclass(Activity.class);
            caller.controller.pause();
            ActivityController<? extends Activity> controller = Robolectric.buildActivity(type, intent).setup();
            caller.controller.stop();
            if (caller.controller.get().isFinishing()) {
                screens.pop();
                caller.controller.destroy();
            }
            open(controller, intent, requestCode);
            return;
        }
        System.out.println("== system screen " + intent.getAction() + ": the user comes back");
        caller.controller.pause().stop();
        caller.controller.restart();
        if (requestCode >= 0) {
            shadowOf(caller.controller.get()).receiveResult(intent, Activity.RESULT_CANCELED, null);
        }
        caller.controller.resume();
        show(caller.controller.get());
    }

    /** The top activity finished: it goes, and its result goes to the one below. */
    private void back() {
        Screen done = screens.pop();
        Activity finished = done.controller.get();
        done.controller.pause().stop().destroy();
        Screen caller = screens.peek();
        if (caller == null) {
            throw new AssertionError("the app closed its last screen");
        }
        caller.controller.restart();
        if (done.requestCode >= 0) {
            shadowOf(caller.controller.get()).receiveResult(done.intent,
                    shadowOf(finished).getResultCode(), shadowOf(finished).getResultIntent());
        }
        if (!caller.controller.get().isFinishing()) {
            caller.controller.resume();
        }
    }

    private void open(ActivityController<? extends Activity> controller, Intent intent, int requestCode) throws IOException {
        screens.push(new Screen(controller, intent, requestCode));
        if (!(controller.get() instanceof MainTaskActivity)) {
            // the main screen is shown once the speaker's tabs are there
            show(controller.get());
        }
    }

    /** Prints the screen's name and visible texts (and those of a dialog over it); saves a screenshot. */
    private void show(Activity activity) throws IOException {
        pump(300);
        String name = activity.getClass().getSimpleName();
        System.out.println("== " + name);
        List<String> texts = new ArrayList<>();
        collectTexts(activity.getWindow().getDecorView(), texts);
        for (String text : texts) {
            System.out.println("   " + text);
        }
        Dialog dialog = ShadowDialog.getLatestDialog();
        if (dialog != null && dialog.isShowing()) {
            texts.clear();
            collectTexts(dialog.getWindow().getDecorView(), texts);
            System.out.println("   [dialog] " + String.join(" | ", texts));
        } else {
            dialog = null;
        }
        String toast = ShadowToast.getTextOfLatestToast();
        if (toast != null && !toast.equals(lastToast)) {
            lastToast = toast;
            System.out.println("   [toast] " + toast);
        }
        screenshot(activity, dialog, String.format("%02d-%s.png", ++shots, name));
    }

    private static void collectTexts(View view, List<String> texts) {
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        if (view instanceof TextView) {
            CharSequence text = ((TextView) view).getText();
            if (text != null && text.toString().trim().length() > 0) {
                texts.add(text.toString().trim());
            }
        }
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                collectTexts(group.getChildAt(i), texts);
            }
        }
    }

    private static void screenshot(Activity activity, Dialog dialog, String file) throws IOException {
        DisplayMetrics metrics = activity.getResources().getDisplayMetrics();
        int width = metrics.widthPixels;
        int height = metrics.heightPixels;
        View root = activity.getWindow().getDecorView();
        root.measure(View.MeasureSpec.makeMeasureSpec(width, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(height, View.MeasureSpec.EXACTLY));
        root.layout(0, 0, width, height);
        Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        canvas.drawColor(Color.WHITE);
        root.draw(canvas);
        if (dialog != null) {
            View window = dialog.getWindow().getDecorView();
            window.measure(View.MeasureSpec.makeMeasureSpec(width, View.MeasureSpec.AT_MOST),
                    View.MeasureSpec.makeMeasureSpec(height, View.MeasureSpec.AT_MOST));
            window.layout(0, 0, window.getMeasuredWidth(), window.getMeasuredHeight());
            canvas.drawColor(0x80000000);
            canvas.translate((width - window.getWidth()) / 2f, (height - window.getHeight()) / 2f);
            window.draw(canvas);
        }
        SCREENS.mkdirs();
        try (OutputStream out = new FileOutputStream(new File(SCREENS, file))) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
    }

    private static int tabCount(Activity activity) {
        TabHost tabs = activity.findViewById(android.R.id.tabhost);
        return tabs == null ? 0 : tabs.getTabWidget().getTabCount();
    }

    /** Lets time pass: the main looper runs what is due while the app's and the speaker's threads work. */
    private static void pump(long ms) {
        long end = now() + ms;
        do {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10));
            try {
                Thread.sleep(10);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            }
        } while (now() < end);
    }

    /** Wall-clock time (Robolectric's clock stands still unless the looper is told to move on). */
    private static long now() {
        return Instant.now().toEpochMilli();
    }
}

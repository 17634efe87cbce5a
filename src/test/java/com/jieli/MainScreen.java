/*
 * Drives the app end to end under Robolectric, with the main looper paused. The constructor
 * attaches the speaker to the host. link() makes the app's BluetoothControl scan and connect to
 * it. open() launches MainTaskActivity with the profile extra. tapTab() clicks a tab and waits
 * until both the speaker and the control report the new mode. Because the app's socket work runs
 * on its own threads, every step polls through waitFor, which both idles the looper and sleeps in
 * real time.
 */
package com.jieli;

import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.widget.TabHost;

import com.jieli.bluetooth.BluetoothControl;
import com.jieli.bluetoothplayer.MainTaskActivity;
import com.jieli.bluetoothplayer.MyApplication;
import com.jieli.stubs.SpeakerStandIn;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.time.Duration;
import java.util.function.BooleanSupplier;

/**
 * Test helper: the speaker stand-in linked to the app's BluetoothControl and the main screen opened on it, as
 * WelcomeActivity opens it after a connect (extra "1111" = the profile). Call stop() in @After.
 */
public class MainScreen {
    public final MyApplication app = (MyApplication) RuntimeEnvironment.getApplication();
    public final SpeakerStandIn speaker;
    public final BluetoothControl control = app.getDeviceService();
    /**
     * controller, activity and tabs stay null until open() sets them, so tapTab() works only after
     * open().
     */
    public ActivityController<MainTaskActivity> controller;
    public MainTaskActivity activity;
    public TabHost tabs;

    public MainScreen() {
        this(new SpeakerStandIn(RuntimeEnvironment.getApplication()));
    }

    public MainScreen(SpeakerStandIn speaker) {
        this.speaker = speaker;
        // Attached at construction, so the device is already known to the host when link() starts
        // a scan.
        speaker.attachToHost();
    }

    /** Links the app's control to the speaker (the socket BluetoothConnectActivity would open). */
    public MainScreen link() {
        control.startScan();
        control.connectDevice(SpeakerStandIn.ADDRESS);
        // Both sides must agree: the control has selected the device and the speaker reports its
        // end of the socket as linked.
        waitFor("link", () -> control.isSelected() && speaker.isLinked());
        return this;
    }

    /** Opens the main screen and waits for one tab per speaker mode. */
    public MainScreen open() {
        return open(2);
    }

    /** open() for a speaker of this profile (1, 2 or 0x50), which sets the app's flags. */
    public MainScreen open(int profile) {
        controller = Robolectric.buildActivity(MainTaskActivity.class,
                new Intent(app, MainTaskActivity.class).putExtra("1111", profile)).setup();
        activity = controller.get();
        tabs = activity.findViewById(android.R.id.tabhost);
        // Waits for exactly eight tabs, so a profile whose screen builds another count times out
        // here.
        waitFor("tabs", () -> tabs.getTabWidget().getTabCount() == 8);
        return this;
    }

    /** Taps the tab at index and waits until the speaker is in the given mode and that tab shows. */
    public MainScreen tapTab(int index, int speakerMode) {
        tabs.getTabWidget().getChildTabViewAt(index).performClick();
        waitFor("speaker mode " + speakerMode, () -> speaker.getMode() == speakerMode);
        // The speaker switching first shows the command went out; the tab and
        // control.getCurrentMode() matching shows the reply came back into the app. The final
        // idle() then runs any UI work posted after that.
        waitFor("tab " + index, () -> tabs.getCurrentTab() == index && control.getCurrentMode() == speakerMode);
        idle();
        return this;
    }

    public void stop() {
        speaker.stop();
    }

    public static void idle() {
        // Advances the paused main looper's clock by 10 ms, running every task that falls due in
        // that time.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10));
    }

    /** Runs the main looper and waits, up to 5 s, for the app's socket threads to make the condition true. */
    public static void waitFor(String what, BooleanSupplier condition) {
        // The deadline uses the wall clock, because the socket threads run in real time and not on
        // the looper's clock. Each round idles, tests the condition and sleeps 10 ms, so about 500
        // rounds fit in 5 s.
        long end = System.currentTimeMillis() + 5000;
        while (System.currentTimeMillis() < end) {
            idle();
            if (condition.getAsBoolean()) {
                return;
            }
            try {
                Thread.sleep(10);
            } catch (InterruptedException e) {
                // An interrupt fails the test at once instead of letting the loop spin to the
                // deadline.
                throw new AssertionError(e);
            }
        }
        throw new AssertionError("timed out waiting for " + what);
    }
}

/*
 * Runs BluetoothConnectActivity against a SpeakerStandIn under Robolectric, from the round trip
 * through the system Bluetooth settings to connecting, the ID check, retries and giving up. Each
 * test must call open() first, since tearDown stops the speaker it stores. The socket work runs on
 * other threads, so until() and MainScreen.waitFor poll in real time while draining the main
 * looper, and idle() moves the looper clock forward to release the 100 ms retry posts.
 * awaitFailure() matches the progress message to its retry number and checks when that retry is
 * due.
 */
package com.jieli.bluetoothplayer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.os.Looper;
import android.os.SystemClock;
import android.provider.Settings;
import android.widget.TextView;

import com.jieli.MainScreen;
import com.jieli.stubs.SpeakerStandIn;
import com.zhongxinagda.bluetoothplayer.R;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;
import java.util.Collections;
import java.util.function.BooleanSupplier;

@RunWith(RobolectricTestRunner.class)
public class BluetoothConnectActivityTest {
    /**
     * Set by open() and stopped in tearDown.
     */
    private SpeakerStandIn speaker;
    private BluetoothConnectActivity activity;
    /**
     * The progress dialog shown once the connect starts, kept to check its later messages and its
     * dismissal.
     */
    private ProgressDialog progress;

    @After
    public void tearDown() {
        speaker.stop();
    }

    private static String string(int id) {
        return RuntimeEnvironment.getApplication().getString(id);
    }

    /** Opens the connect screen and comes back from the system Bluetooth settings it opens, which starts the connect. */
    private void open(SpeakerStandIn s) {
        speaker = s;
        s.attachToHost();
        activity = Robolectric.buildActivity(BluetoothConnectActivity.class).setup().get();
        // Setup alone starts the settings screen for a result. Answering it with RESULT_CANCELED
        // is enough to start the connect.
        ShadowActivity.IntentForResult settings = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(Settings.ACTION_BLUETOOTH_SETTINGS, settings.intent.getAction());
        shadowOf(activity).receiveResult(settings.intent, Activity.RESULT_CANCELED, null);
        assertEquals(SpeakerStandIn.NAME, ((TextView) activity.findViewById(R.id.tv_connect_dev_name)).getText().toString());
        assertEquals(SpeakerStandIn.ADDRESS, ((TextView) activity.findViewById(R.id.tv_connect_dev_address)).getText().toString());
        // The cast assumes the progress is the newest dialog at this point.
        progress = (ProgressDialog) ShadowDialog.getLatestDialog();
        assertTrue(progress.isShowing());
    }

    /** Runs what is due on the main looper without moving its clock, until the socket threads make the condition true. */
    private static void until(String what, BooleanSupplier condition) {
        // Five seconds of wall-clock time, not looper time, because the awaited work runs off the
        // main thread.
        long end = System.currentTimeMillis() + 5000;
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("timed out waiting for " + what);
            }
            // idle() runs only tasks that are already due, so a retry posted 100 ms ahead stays
            // queued until idle(ms) moves the clock.
            shadowOf(Looper.getMainLooper()).idle();
            try {
                Thread.sleep(5);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
    }

    /** Waits for the failure of connect attempt n: the progress then names retry n, due 100 ms later. */
    private void awaitFailure(int n) {
        // For n = 2 the prefix is the first string, " 2", the second string, a space and the
        // address. startsWith allows more text after it.
        String text = string(R.string.flags_msg_rfcomm_disconnected_progress_the) + " " + n
                + string(R.string.flags_msg_rfcomm_disconnected_progress_Mac) + " " + SpeakerStandIn.ADDRESS;
        until("failure " + n, () -> shadowOf(progress).getMessage().toString().startsWith(text));
        // The next queued main-looper task must be due exactly 100 ms after the current clock,
        // which is the retry for attempt n.
        assertEquals(Duration.ofMillis(SystemClock.uptimeMillis() + 100),
                shadowOf(Looper.getMainLooper()).getNextScheduledTaskTime());
    }

    private static void idle(int ms) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
    }

    @Test
    public void connectsChecksTheIdAndReturnsTheProfile() {
        open(new SpeakerStandIn(RuntimeEnvironment.getApplication()));
        // Finishing marks that the activity has set its result.
        MainScreen.waitFor("result", activity::isFinishing);
        assertTrue(speaker.isLinked());
        // Only one command, 18262, reaches the speaker across connecting and the ID check.
        assertEquals(Collections.singletonList(18262), speaker.getCommands());
        assertFalse(progress.isShowing());
        Dialog id = ShadowDialog.getLatestDialog();
        assertTrue(id instanceof PairIdVersionDialog);
        // The newest dialog is the ID dialog, already closed by the time the result is set.
        assertFalse(id.isShowing());
        assertEquals(Activity.RESULT_FIRST_USER, shadowOf(activity).getResultCode());
        assertEquals(2, shadowOf(activity).getResultIntent().getIntExtra("1111", -1));
    }

    @Test
    public void otherTagGivesTheUnpairedToast() {
        // Built with "OTHER", the speaker gives an answer that the ID check rejects, which shows
        // as the unpaired toast.
        open(new SpeakerStandIn("OTHER", 2));
        MainScreen.waitFor("toast", () -> string(R.string.Version_id_unpaired).equals(ShadowToast.getTextOfLatestToast()));
        assertEquals(Collections.singletonList(18262), speaker.getCommands());
        assertFalse(ShadowDialog.getLatestDialog().isShowing());
        // Dropping the link and then running 100 ms of the looper shows that no delayed result was
        // pending.
        speaker.dropLink();
        MyApplication app = (MyApplication) RuntimeEnvironment.getApplication();
        MainScreen.waitFor("link dropped", () -> !app.getDeviceService().isSelected());
        idle(100);
        assertFalse("no result without a passed ID check", activity.isFinishing());
    }

    @Test
    public void failedConnectStaysAndIsRetriedAfter100msAndTheRetryLinks() {
        SpeakerStandIn s = new SpeakerStandIn(RuntimeEnvironment.getApplication());
        // The first attempt fails, so the activity schedules retry 1.
        s.setReachable(false);
        open(s);
        awaitFailure(1);
        assertFalse("no result while retrying", activity.isFinishing());
        // No result has been set yet, so the default RESULT_CANCELED still stands.
        assertEquals(Activity.RESULT_CANCELED, shadowOf(activity).getResultCode());
        s.setReachable(true);
        // Moving the clock 100 ms runs retry 1, which now links.
        idle(100);
        MainScreen.waitFor("result", activity::isFinishing);
        assertTrue(speaker.isLinked());
        assertEquals(Collections.singletonList(18262), speaker.getCommands());
        assertFalse(progress.isShowing());
        assertTrue(ShadowDialog.getLatestDialog() instanceof PairIdVersionDialog);
        assertEquals(Activity.RESULT_FIRST_USER, shadowOf(activity).getResultCode());
        assertEquals(2, shadowOf(activity).getResultIntent().getIntExtra("1111", -1));
    }

    @Test
    public void givesUpAfterNineRetriesWithinTheSecond() {
        SpeakerStandIn s = new SpeakerStandIn(RuntimeEnvironment.getApplication());
        s.setReachable(false);
        open(s);
        // Each pass waits for failure n and then moves the clock 100 ms to run retry n. After
        // retry 9 the tenth attempt fails and the activity gives up, 900 ms of looper time in all.
        for (int n = 1; n <= 9; n++) {
            awaitFailure(n);
            idle(100);
        }
        until("given up", () -> string(R.string.flags_msg_rfcomm_disconnected_showToast).equals(ShadowToast.getTextOfLatestToast()));
        assertFalse(progress.isShowing());
        assertFalse(activity.isFinishing());
        // Duration.ZERO from getNextScheduledTaskTime means the main looper has nothing queued, so
        // no further retry or timeout task remains.
        assertEquals("no tenth retry, no timeout left", Duration.ZERO,
                shadowOf(Looper.getMainLooper()).getNextScheduledTaskTime());
    }
}

/*
 * Drives WelcomeActivity under Robolectric through its start, logo taps, the request to turn
 * Bluetooth on and the exit dialog, and checks which screens it starts and what it shows. Tests
 * that need a connected audio device call speakerConnected before building the activity, because
 * setup itself already starts discovery and takes a headset proxy. Results from the screens it
 * starts are fed back with receiveResult, so the activity's result handling runs in the order
 * request, result, next screen. Toasts and delayed hints appear only once the main looper is idled
 * for long enough.
 */
package com.jieli.bluetoothplayer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothHeadset;
import android.bluetooth.BluetoothProfile;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.os.SystemClock;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.widget.TextView;

import com.zhongxinagda.bluetoothplayer.R;

import java.time.Duration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class WelcomeActivityTest {
    /**
     * The same default adapter the activity sees; the tests set its state through its shadow and
     * read it back in assertions.
     */
    private final BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();

    /**
     * Resolves an id against the built app, so assertions compare with the app's real text instead
     * of copies of it.
     */
    private static String string(int id) {
        return RuntimeEnvironment.getApplication().getString(id);
    }

    @Test
    public void bluetoothOffShowsVersionLogoAndHintAndAsksToTurnItOn() {
        // No test helper turns the adapter on here, so Bluetooth is off and setup alone makes the
        // enable request checked below.
        WelcomeActivity activity = Robolectric.buildActivity(WelcomeActivity.class).setup().get();

        assertEquals("- V1.0", ((TextView) activity.findViewById(R.id.app_version)).getText().toString());
        assertNotNull(activity.findViewById(R.id.btlogo).getAnimation());
        // The hint is posted with a delay; idling 1.2 s of looper time runs it without a real
        // wait.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1200));
        assertEquals(string(R.string.click_icon_in), ShadowToast.getTextOfLatestToast());

        ShadowActivity.IntentForResult enable = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(BluetoothAdapter.ACTION_REQUEST_ENABLE, enable.intent.getAction());
        // Cancelling the request only shows a toast, and the activity stays open, as the final
        // assertion checks.
        shadowOf(activity).receiveResult(enable.intent, Activity.RESULT_CANCELED, null);
        assertEquals(string(R.string.mBluetoothAdapter_CODE_REQUEST_ENABLE_BLUETOOTH_showToast),
                ShadowToast.getTextOfLatestToast());
        assertFalse(activity.isFinishing());
    }

    /** The host's part: Bluetooth on, a speaker connected for audio (headset profile). */
    private void speakerConnected() {
        // Must run before the activity is built: the adapter has to be on and the proxy registered
        // when setup asks for them.
        shadowOf(adapter).setEnabled(true);
        BluetoothHeadset headset = Shadow.newInstanceOf(BluetoothHeadset.class);
        shadowOf(headset).addConnectedDevice(adapter.getRemoteDevice("00:11:22:33:44:55"));
        // From here on, a getProfileProxy call for HEADSET is handed this headset with its one
        // connected device.
        shadowOf(adapter).setProfileProxy(BluetoothProfile.HEADSET, headset);
    }

    @Test
    public void logoTapConnectsThenResultOpensMain() {
        speakerConnected();
        WelcomeActivity activity = Robolectric.buildActivity(WelcomeActivity.class).setup().get();
        // Setup starts discovery by itself once Bluetooth is on.
        assertTrue(adapter.isDiscovering());
        activity.findViewById(R.id.btlogo).performClick();
        // Two seconds covers the 1.2 s hint delay from the first test; a tap before that point
        // means no hint toast is shown.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        assertEquals("no hint once the logo was tapped", 0, ShadowToast.shownToastCount());

        ShadowActivity.IntentForResult connect = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(BluetoothConnectActivity.class.getName(), connect.intent.getComponent().getClassName());
        // Result code 1 with an int extra under "1111" is what moves the activity on; the same
        // extra value, 2, must arrive at MainTaskActivity.
        shadowOf(activity).receiveResult(connect.intent, 1, new Intent().putExtra("1111", 2));
        Intent main = shadowOf(activity).getNextStartedActivity();
        assertEquals(MainTaskActivity.class.getName(), main.getComponent().getClassName());
        assertEquals(2, main.getIntExtra("1111", 0));
        assertTrue(activity.isFinishing());
    }

    @Test
    public void longPressOnTheLogoOpensOneConnectScreen() {
        speakerConnected();
        WelcomeActivity activity = Robolectric.buildActivity(WelcomeActivity.class).setup().get();
        View logo = activity.findViewById(R.id.btlogo);
        // Down, then one second of looper time, then up with the same down time makes the view's
        // long-press timeout fire before the release.
        long t = SystemClock.uptimeMillis();
        logo.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 5, 5, 0));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        logo.dispatchTouchEvent(MotionEvent.obtain(t, SystemClock.uptimeMillis(), MotionEvent.ACTION_UP, 5, 5, 0));
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(BluetoothConnectActivity.class.getName(),
                shadowOf(activity).getNextStartedActivityForResult().intent.getComponent().getClassName());
        // A second null read proves the release after the long press did not also start the
        // connect screen.
        assertNull(shadowOf(activity).getNextStartedActivityForResult());
    }

    @Test
    public void logoTapWithBluetoothOffAllowedGoesOnToMain() {
        speakerConnected();
        // Turning the adapter off after the helper leaves a connected headset but a disabled
        // adapter, so setup asks to enable Bluetooth.
        shadowOf(adapter).setEnabled(false);
        WelcomeActivity activity = Robolectric.buildActivity(WelcomeActivity.class).setup().get();
        // Drains the request made at setup, so the next read sees only the one made by the tap.
        shadowOf(activity).getNextStartedActivityForResult();
        activity.findViewById(R.id.btlogo).performClick();
        ShadowActivity.IntentForResult enable = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(BluetoothAdapter.ACTION_REQUEST_ENABLE, enable.intent.getAction());
        // The adapter is switched on before the OK result, so the result handler finds Bluetooth
        // on and goes on to the connect screen.
        shadowOf(adapter).setEnabled(true);
        shadowOf(activity).receiveResult(enable.intent, Activity.RESULT_OK, null);

        ShadowActivity.IntentForResult connect = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(BluetoothConnectActivity.class.getName(), connect.intent.getComponent().getClassName());
        shadowOf(activity).receiveResult(connect.intent, 1, new Intent().putExtra("1111", 2));
        assertEquals(MainTaskActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void backAsksToExitAndConfirmingReleasesBluetooth() {
        speakerConnected();
        WelcomeActivity activity = Robolectric.buildActivity(WelcomeActivity.class).setup().get();
        // The proxy must be held after setup, or the false check after exit would prove nothing.
        assertTrue(shadowOf(adapter).hasActiveProfileProxy(BluetoothProfile.HEADSET));
        // Calls the activity's own key handler directly instead of dispatching through the window.
        activity.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        AlertDialog exit = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(string(R.string.exit_title), shadowOf(exit).getTitle().toString());
        exit.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Idling runs whatever the positive button posts; only after that is the proxy closed and
        // the activity finishing.
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(shadowOf(adapter).hasActiveProfileProxy(BluetoothProfile.HEADSET));
        // Exit releases the headset proxy but leaves Bluetooth on.
        assertTrue(adapter.isEnabled());
        assertTrue(activity.isFinishing());
    }
}

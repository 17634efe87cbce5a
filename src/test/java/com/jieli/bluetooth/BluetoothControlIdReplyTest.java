/*
 * Checks how BluetoothControl judges the speaker's identity reply. setUp builds a control that
 * expects the tag "BTPLAYER_V1" and records handler messages 12339 (with arg1) and 12340 as
 * "paired"/"unpaired". check() arms the control with setExpectReply(true), feeds it raw frames
 * through onReceived and idles the main looper. Two more tests cover a scan started while the
 * adapter is off, and a BluetoothClient disconnected while its socket is still being made.
 */
package com.jieli.bluetooth;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import com.jieli.stubs.HostApplication;
import com.jieli.stubs.SpeakerDeviceShadow;
import com.jieli.stubs.SpeakerStandIn;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.UUID;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadow.api.Shadow;

@RunWith(RobolectricTestRunner.class)
public class BluetoothControlIdReplyTest {
    private final List<String> outcomes = new ArrayList<>();
    private BluetoothControl control;

    @Before
    public void setUp() {
        control = HostApplication.keep(new BluetoothControl(RuntimeEnvironment.getApplication()));
        control.setExpectedTag("BTPLAYER_V1");
        control.setHandler(new Handler(Looper.getMainLooper()) {
            @Override
            public void handleMessage(Message msg) {
                // arg1 carries the profile the control settled on, so each case can compare it
                // with what was sent.
                if (msg.what == 12339) {
                    outcomes.add("paired " + msg.arg1);
                } else if (msg.what == 12340) {
                    outcomes.add("unpaired");
                }
            }
        });
    }

    /** The speaker's ID reply: a length byte counting itself, then the tag; the profile in extra.data[1]. */
    private static byte[] reply(int length, String tag, int profile) {
        PacketHeader h = new PacketHeader();
        h.extra.count = -1;
        // The profile travels in the header's extra.data[1], not in the payload.
        h.extra.data[1] = (byte) profile;
        byte[] t = tag.getBytes(StandardCharsets.US_ASCII);
        h.payload = new byte[1 + t.length];
        // The length byte counts itself plus the tag, so the matching length for "BTPLAYER_V1" (11
        // characters) is 12.
        h.payload[0] = (byte) length;
        System.arraycopy(t, 0, h.payload, 1, t.length);
        return h.toBytes();
    }

    private List<String> check(byte[]... frames) {
        outcomes.clear();
        // Armed before the frames go in, so that only data arriving after the request counts as
        // the reply.
        control.setExpectReply(true);
        for (byte[] f : frames) {
            control.onReceived(f);
        }
        shadowOf(Looper.getMainLooper()).idle();
        return outcomes;
    }

    @Test
    public void knownProfilesPassAndOthersBecomeZero() {
        // Pairs of {sent profile, reported profile}: 1, 2 and 0x50 come back unchanged, while 3
        // and 0x51 still pair but report 0.
        int[][] cases = {{1, 1}, {2, 2}, {0x50, 0x50}, {3, 0}, {0x51, 0}};
        for (int[] c : cases) {
            assertEquals(Collections.singletonList("paired " + c[1]), check(reply(12, "BTPLAYER_V1", c[0])));
        }
        // A different eight-letter tag, whose length byte of 9 fits it, still pairs and keeps
        // profile 2.
        assertEquals(Collections.singletonList("paired 2"), check(reply(9, "ACMETECH", 2)));
    }

    @Test
    public void theTagMustMatchWithinItsLength() {
        // A reply whose length fits its own tag but that is not the expected tag is refused.
        assertEquals(Collections.singletonList("unpaired"), check(reply(6, "OTHER", 2)));
        // The expected tag with a length byte one short (11) or one long (13) is refused.
        assertEquals(Collections.singletonList("unpaired"), check(reply(11, "BTPLAYER_V1", 2)));
        assertEquals(Collections.singletonList("unpaired"), check(reply(13, "BTPLAYER_V1", 2)));
        // The correct reply, resized to 31 bytes, is refused too.
        assertEquals(Collections.singletonList("unpaired"), check(Arrays.copyOf(reply(12, "BTPLAYER_V1", 2), 31)));
    }

    @Test
    public void onlyTheFirstDataAfterTheRequestIsChecked() {
        // The good second frame produces no outcome of its own: the first frame decides, and it
        // fails.
        assertEquals(Collections.singletonList("unpaired"),
                check(reply(6, "OTHER", 2), reply(12, "BTPLAYER_V1", 2)));
    }

    @Test
    public void aScanOnAnAdapterStillOffFindsTheSpeakerOnceItIsOn() {
        SpeakerStandIn speaker = new SpeakerStandIn(RuntimeEnvironment.getApplication());
        BluetoothDevice device = speaker.attachToHost();
        // The adapter is off when the scan starts, yet startScan still returns true. The device is
        // found only after STATE_ON is broadcast and the looper is idled.
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(false);
        assertTrue(control.startScan());
        RuntimeEnvironment.getApplication().sendBroadcast(new Intent(BluetoothAdapter.ACTION_STATE_CHANGED)
                .putExtra(BluetoothAdapter.EXTRA_STATE, BluetoothAdapter.STATE_ON));
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(device, control.getConnectedDevice());
        speaker.stop();
    }

    /** A device whose socket is made only once the test lets it, and then connects. */
    @Implements(BluetoothDevice.class)
    public static class SlowDevice extends SpeakerDeviceShadow {
        /**
         * creating signals that the connect thread has reached socket creation; go holds it there
         * until the test lets it continue.
         */
        static final CountDownLatch creating = new CountDownLatch(1), go = new CountDownLatch(1);

        @Implementation
        @Override
        protected BluetoothSocket createInsecureRfcommSocketToServiceRecord(UUID uuid) {
            creating.countDown();
            try {
                // An interrupt ends the wait early, and a socket is returned anyway.
                go.await();
            } catch (InterruptedException e) {
            }
            return Shadow.newInstanceOf(BluetoothSocket.class);
        }
    }

    @Test
    @Config(shadows = SlowDevice.class)
    public void aDisconnectWhileConnectingLeavesNoLink() throws Exception {
        List<String> events = Collections.synchronizedList(new ArrayList<>());
        BluetoothClient client = new BluetoothClient(RuntimeEnvironment.getApplication());
        client.setListener(new BluetoothClient.Listener() {
            public void onDisconnected() {}
            public void onSent(boolean success) {}
            public void onReceived(byte[] buffer) {}
            public void onConnected(BluetoothDevice device) {
                events.add("connected");
            }
        });
        client.connect(BluetoothAdapter.getDefaultAdapter().getRemoteDevice(SpeakerStandIn.ADDRESS));
        // Waits up to 5 s for the connect thread to block inside socket creation, so that
        // disconnect() lands in the middle of the connect.
        assertTrue(SlowDevice.creating.await(5, TimeUnit.SECONDS));
        client.disconnect();
        SlowDevice.go.countDown();
        // After the socket is released, 500 ms of real time lets the connect thread finish. No
        // onConnected may arrive, and send must fail.
        Thread.sleep(500);
        assertEquals(Collections.emptyList(), events);
        assertFalse(client.send(new byte[1]));
    }
}

/*
 * Feeds BluetoothControl hand-built folder-listing packets and checks which ones it takes into the
 * tree, what it reports to its handler and which packets it acknowledges. The second test parses a
 * packet whose last entry has no CR LF.
 */
package com.jieli.bluetooth;

import static com.jieli.bluetooth.FileTreeManagerTest.bytes;
import static com.jieli.bluetooth.FileTreeManagerTest.entry;
import static com.jieli.bluetooth.FileTreeManagerTest.names;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothAdapter;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import com.jieli.stubs.HostApplication;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class BluetoothControlListingTest {

    /** A listing packet: len(2) seq(2) checksum(2), then entries each ending in CR LF. */
    private static byte[] packet(int seq, byte[]... entries) {
        byte[] body = new byte[0];
        for (byte[] e : entries) {
            body = bytes(body, e, new byte[]{13, 10});
        }
        // Length and sequence are big-endian two-byte fields, and the length counts the six header
        // bytes. For example, one "Music" entry is 16 bytes plus CR LF, so the body is 18 and the
        // length is 24 (0x00 0x18). A sequence of -1 goes out as 0xFF 0xFF. The checksum field is
        // always 0x1234.
        return bytes(new byte[]{(byte) ((body.length + 6) >> 8), (byte) (body.length + 6),
                (byte) (seq >> 8), (byte) seq, 0x12, 0x34}, body);
    }

    @Test
    public void packetsAreTakenFromOneMatchingTheFolderAskedThenInSequence() {
        BluetoothControl control = HostApplication.keep(new BluetoothControl(RuntimeEnvironment.getApplication()));
        // The control is given a connected device before the listing starts.
        control.onConnected(BluetoothAdapter.getDefaultAdapter().getRemoteDevice("00:11:22:33:44:55"));
        List<String> messages = new ArrayList<>();
        control.setHandler(new Handler(Looper.getMainLooper()) {
            @Override
            public void handleMessage(Message msg) {
                messages.add(msg.what + ":" + msg.arg1);
            }
        });
        control.beginListing();
        // The request for the root folder returns 0.
        assertEquals(0, control.requestListing(0, true));
        // A packet that begins with the root's own raw entry matches the folder that was asked
        // for.
        byte[] root = FileEntry.createRoot().rawData;
        // Clearing the log first means only the acknowledgements written for the packets below are
        // counted.
        ShadowLog.clear();

        control.onReceived(packet(2, root, entry(true, 1, "Music")));       // not 1 or -1 first
        control.onReceived(packet(1, entry(true, 9, "Other"), entry(true, 1, "Music"))); // another folder first
        control.onReceived(packet(1, root, entry(true, 1, "Music")));
        control.onReceived(packet(3, entry(true, 2, "Skipped")));            // 2 missing
        control.onReceived(packet(2, entry(false, 3, "Intro.mp3")));
        control.onReceived(packet(-1, entry(true, 4, "Pop")));
        shadowOf(Looper.getMainLooper()).idle();

        // Music comes from the first packet taken, Intro.mp3 from sequence 2 and Pop from -1,
        // while Skipped (sequence 3) is dropped. Folders sort ahead of files.
        assertEquals("Music,Pop,Intro.mp3", names(control.getChildEntries(0)));
        // The checksum bytes 0x12 0x34 of the packets become the folder's subItemsCrc.
        assertEquals(0x1234, control.getEntry(0).subItemsCrc);
        assertEquals("[12307:0, 12307:0, 12306:1]", messages.toString());
        // the app logs each frame it writes: one acknowledgement (BTST, the packet's sequence) per packet taken
        List<String> acks = new ArrayList<>();
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("BluetoothDeviceControl")) {
            if (item.msg.startsWith("socketWrite:42545354")) {
                // "socketWrite:" is 12 characters and the marker 42545354 is 8 more, so characters
                // 20 to 28 hold the acknowledged sequence. For example,
                // "socketWrite:4254535400000001" gives "00000001".
                acks.add(item.msg.substring(20, 28));
            }
        }
        // Only the three packets taken are acknowledged, with -1 written as FFFFFFFF.
        assertEquals("[00000001, 00000002, FFFFFFFF]", acks.toString());
    }

    @Test
    public void anUnterminatedLastEntryKeepsItsLastByte() throws Exception {
        BtcFrameAdapter codec = new BtcFrameAdapter(RuntimeEnvironment.getApplication());
        // Intro.mp3 is appended after the CR LF of the last terminated entry and has no terminator
        // of its own, yet it parses whole.
        byte[] p = bytes(packet(-1, entry(true, 1, "Music")), entry(false, 3, "Intro.mp3"));
        assertEquals("Music,Intro.mp3", names(codec.parseEntries(p)));
    }
}

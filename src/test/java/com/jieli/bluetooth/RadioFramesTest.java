/*
 * Builds speaker frames as PacketHeader objects and feeds them either straight to
 * BtcFrameAdapter.parseFrame or, as bytes, to BluetoothControl.onReceived. The tests check the
 * station list, the radio status fields and the track tag these produce. frame() fills the header
 * fields, and modeList() supplies the mode list whose name "radio" the adapter needs before it
 * reads radio data. text() turns a station list into space-separated "index:frequency" pairs, so a
 * whole list is compared as one string.
 */
package com.jieli.bluetooth;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;

import android.os.Handler;
import android.os.Looper;

import com.jieli.stubs.HostApplication;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.List;
import java.util.Map;

/** The station list as the speaker's frames build it: parsed by BtcFrameAdapter, merged by BluetoothControl. */
@RunWith(RobolectricTestRunner.class)
public class RadioFramesTest {
    private static final int RADIO = 3;

    /** A frame from the speaker: kind (extra.mode), mode and status, extra data and payload. */
    private static PacketHeader frame(int kind, int status, int[] data, int... payload) {
        PacketHeader h = new PacketHeader();
        h.extra.mode = (byte) kind;
        // The mode sits in the high byte of extra.count and the status in the low byte. For
        // example, mode 3 with status 2 gives 0x0302.
        h.extra.count = (short) (RADIO << 8 | status);
        for (int i = 0; i < data.length; i++) {
            h.extra.data[i] = (byte) data[i];
        }
        // When no payload values are given, h.payload is left as PacketHeader sets it.
        if (payload.length > 0) {
            h.payload = new byte[payload.length];
            for (int i = 0; i < payload.length; i++) {
                h.payload[i] = (byte) payload[i];
            }
        }
        return h;
    }

    /** The mode list (kind 6) with the one mode "radio" as mode 3. */
    private static PacketHeader modeList() {
        // A record is one mode byte plus a 16-byte zero-padded name, so one mode takes 1 count
        // byte plus 17.
        int[] p = new int[18];
        p[0] = 1;
        p[1] = RADIO;
        for (int i = 0; i < 5; i++) {
            p[2 + i] = "radio".charAt(i);
        }
        return frame(6, 2, new int[0], p);
    }

    /** A radio status: volume 50, frequency (tenths of MHz), station index, station count. */
    private static PacketHeader radioStatus(int status, int frequency, int index) {
        // The frequency goes into data[1] and data[2] high byte first, each cast to a byte, so 976
        // becomes 0x03, 0xD0. The last value, 3, is the station count.
        return frame(0, status, new int[]{50, frequency >> 8, frequency, index, 3});
    }

    private static String text(List<Map<String, Integer>> stations) {
        // A null list stays null, so assertNull works on the result.
        if (stations == null) {
            return null;
        }
        StringBuilder b = new StringBuilder();
        for (Map<String, Integer> s : stations) {
            b.append(b.length() > 0 ? " " : "").append(s.get("station_index")).append(':').append(s.get("station_frequency"));
        }
        return b.toString();
    }

    @Test
    public void stationsPayloadKeepsWholeRecordsOnlyWhenTheDeclaredCountMatches() {
        BtcFrameAdapter codec = new BtcFrameAdapter(RuntimeEnvironment.getApplication());
        // index byte + big-endian frequency; 0x03F7 = 1015 (a low byte above 127 is read unsigned)
        assertEquals("1:1015 2:875", text(codec.parseFrame(frame(5, 2, new int[0],
                2, 1, 0x03, 0xF7, 2, 0x03, 0x6B)).stations));
        // a partial trailing record is ignored, so it is neither listed nor counted
        assertEquals("1:1015", text(codec.parseFrame(frame(5, 2, new int[0], 1, 1, 0x03, 0xF7, 2, 0x03)).stations));
        // A declared count of 2 with only one whole record gives no list at all, rather than a
        // partial one.
        assertNull(codec.parseFrame(frame(5, 2, new int[0], 2, 1, 0x03, 0xF7, 2, 0x03)).stations);
        // A count of 3 with two whole records is rejected the same way.
        assertNull(codec.parseFrame(frame(5, 2, new int[0], 3, 1, 0x03, 0xF7, 2, 0x03, 0x6B)).stations);
    }

    @Test
    public void radioStatusIsReadByTheModeNameAndAZeroFrequencyMeansNone() {
        BtcFrameAdapter codec = new BtcFrameAdapter(RuntimeEnvironment.getApplication());
        // before the mode list names mode 3 "radio", data[1..4] are not read
        assertEquals(-1, codec.parseFrame(radioStatus(2, 976, 2)).frequency);
        // This kind 6 frame names mode 3 "radio", after which the same status frame has its data
        // read.
        codec.parseFrame(modeList());

        DeviceConfig c = codec.parseFrame(radioStatus(2, 976, 2));
        assertEquals(RADIO, c.mode);
        assertEquals(2, c.playStatus);
        assertEquals(50, c.volume);
        assertEquals(976, c.frequency);
        assertEquals(2, c.stationIndex);
        assertEquals(3, c.stationCount);

        // A zero frequency sets all three radio fields to -1, even though index 2 and count 3 were
        // sent.
        c = codec.parseFrame(radioStatus(2, 0, 2));
        assertEquals(-1, c.frequency);
        assertEquals(-1, c.stationIndex);
        assertEquals(-1, c.stationCount);
    }

    @Test
    public void scanStatusesAddOrUpdateStationsAndAFullListReplacesThem() {
        BluetoothControl control = HostApplication.keep(new BluetoothControl(RuntimeEnvironment.getApplication()));
        control.setHandler(new Handler(Looper.getMainLooper()));
        // The mode list goes first so that the later status frames are read as radio.
        control.onReceived(modeList().toBytes());

        // status 5 (scanning) with a frequency and an index: a new index is added, a known one updated
        control.onReceived(radioStatus(5, 875, 1).toBytes());
        // Kept to check, further down, that later additions leave the size of this returned list
        // unchanged.
        List<Map<String, Integer>> shown = control.getStationList();
        control.onReceived(radioStatus(5, 1015, 2).toBytes());
        // Index 1 arrives again, so 887 replaces 875 instead of adding a third entry.
        control.onReceived(radioStatus(5, 887, 1).toBytes());
        assertEquals("1:887 2:1015", text(control.getStationList()));
        // a list already handed out (the radio page's adapter holds it) keeps its size: an added station goes into a new one
        assertEquals(1, shown.size());
        // an unsaved frequency (index 0xFF) or another status changes the frequency only
        control.onReceived(radioStatus(5, 900, 0xFF).toBytes());
        control.onReceived(radioStatus(2, 976, 3).toBytes());
        assertEquals(976, control.getStationFrequency());
        assertEquals("1:887 2:1015", text(control.getStationList()));

        // Kind 5 with a payload of count 1, index 7 and frequency 0x041C = 1052 replaces both
        // scanned stations. The data bytes carry volume 50, frequency 976, index 3 and count 1.
        control.onReceived(frame(5, 2, new int[]{50, 976 >> 8, 976, 3, 1}, 1, 7, 0x04, 0x1C).toBytes());
        assertEquals("7:1052", text(control.getStationList()));
        // before any handler is set, a full list is taken all the same
        BluetoothControl unhandled = HostApplication.keep(new BluetoothControl(RuntimeEnvironment.getApplication()));
        unhandled.onReceived(frame(5, 2, new int[0], 1, 7, 0x04, 0x1C).toBytes());
        assertEquals("7:1052", text(unhandled.getStationList()));
    }

    @Test
    public void aChangeIntoMusicDropsTheLastTrackTag() {
        BluetoothControl control = HostApplication.keep(new BluetoothControl(RuntimeEnvironment.getApplication()));
        control.setHandler(new Handler(Looper.getMainLooper()));
        // Two 17-byte mode records follow the count byte: mode 1 "music" starts at p[1] and mode 3
        // "radio" at p[18].
        int[] p = new int[35];
        p[0] = 2;
        p[1] = 1;
        p[18] = RADIO;
        for (int i = 0; i < 5; i++) {
            p[2 + i] = "music".charAt(i);
            p[19 + i] = "radio".charAt(i);
        }
        control.onReceived(frame(6, 2, new int[0], p).toBytes());
        // mode 1 (music) playing: a label frame, then a plain status
        PacketHeader label = frame(7, 2, new int[0], 0, 0, 0, 1, 1, 'A', 'B');
        PacketHeader music = frame(0, 2, new int[0]);
        // Both frames are set to mode 1 with status 2, replacing the RADIO that frame() wrote into
        // the high byte.
        label.extra.count = music.extra.count = 1 << 8 | 2;
        control.onReceived(label.toBytes());
        control.onReceived(music.toBytes());
        // The label followed by a music status leaves a track tag in place.
        assertNotNull(control.getId3Info());
        // A radio status leaves music, and the return to mode 1 then drops the stored tag.
        control.onReceived(radioStatus(2, 976, 1).toBytes());
        control.onReceived(music.toBytes());
        assertNull(control.getId3Info());
    }
}

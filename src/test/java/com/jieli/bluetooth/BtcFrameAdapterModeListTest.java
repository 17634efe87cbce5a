/*
 * Checks how BtcFrameAdapter parses a mode-6 frame into a list of ModeInfo. modeList() lays out a
 * count byte and then 17 bytes per mode. Its extra argument adds trailing bytes, or with -1
 * removes the last one, so the payload length can be made to miss 1 + count × 17.
 */
package com.jieli.bluetooth;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import java.nio.charset.StandardCharsets;
import java.util.List;

import org.junit.Test;

public class BtcFrameAdapterModeListTest {
    private final BtcFrameAdapter codec = new BtcFrameAdapter(null);

    /** A mode-6 frame: a count byte, then per mode its number and a 16-byte name field holding these bytes. */
    private static PacketHeader modeList(int count, int extra, String... names) {
        PacketHeader h = new PacketHeader();
        h.extra.mode = 6;
        // With two names and extra 0 the payload is 1 + 2 × 17 = 35 bytes, which is exactly what a
        // count of 2 needs.
        h.payload = new byte[1 + names.length * 17 + extra];
        h.payload[0] = (byte) count;
        for (int i = 0; i < names.length; i++) {
            h.payload[1 + i * 17] = (byte) (i + 1);
            byte[] name = names[i].getBytes(StandardCharsets.US_ASCII);
            System.arraycopy(name, 0, h.payload, 2 + i * 17, name.length);
        }
        return h;
    }

    @Test
    public void namesEndAtTheFirstZeroOrFillTheField() {
        // The first field stops at its zero byte, so appName is "music.app" and modeName is
        // "music". The second field fills all 16 bytes with no zero.
        List<ModeInfo> modes = codec.parseFrame(modeList(2, 0, "music.app\0radio", "0123456789abcdef")).modes;
        assertEquals(2, modes.size());
        assertEquals(1, modes.get(0).mode);
        assertEquals("music.app", modes.get(0).appName);
        assertEquals("music", modes.get(0).modeName);
        assertEquals(2, modes.get(1).mode);
        assertEquals("0123456789abcdef", modes.get(1).appName);
    }

    @Test
    public void aListOfAnyOtherLengthIsDroppedAndTheLastOneStays() {
        // A valid one-mode list is stored first. The four bad lists (a byte too many, a byte too
        // few, count 3 for two modes, count 0x80) each give null modes and leave it in place.
        codec.parseFrame(modeList(1, 0, "radio.app"));
        assertNull(codec.parseFrame(modeList(2, 1, "music.app", "rtc.app")).modes);
        assertNull(codec.parseFrame(modeList(2, -1, "music.app", "rtc.app")).modes);
        assertNull(codec.parseFrame(modeList(3, 0, "music.app", "rtc.app")).modes);
        assertNull(codec.parseFrame(modeList(0x80, 0, "music.app")).modes);
        assertEquals("radio", codec.getModeName(1));
        // Mode 2 was never in the stored list, so its name is empty.
        assertEquals("", codec.getModeName(2));
    }
}

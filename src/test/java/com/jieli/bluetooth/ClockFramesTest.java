/*
 * Round-trips ClockSettings through BtcFrameAdapter's header fields. token packs year << 16 |
 * month << 8 | day. size packs hour << 24 | minute << 16, then second << 8 for a clock, or mode <<
 * 8 | on/off for an alarm. ClockSettings months are 0-based and wire months are 1-based.
 */
package com.jieli.bluetooth;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import org.junit.Test;

/** Clock and alarm packing and range checks of BtcFrameAdapter (modes 8/10 in, 9/11 out). */
public class ClockFramesTest {
    private final BtcFrameAdapter codec = new BtcFrameAdapter(null);

    private static ClockSettings clock(int y, int mo, int d, int h, int mi, int s) {
        ClockSettings c = new ClockSettings();
        c.year = (short) y;
        c.month = (byte) mo;
        c.day = (byte) d;
        c.hour = (byte) h;
        c.minute = (byte) mi;
        c.second = (byte) s;
        return c;
    }

    private static ClockSettings withAlarm(ClockSettings c, int y, int mo, int d, int h, int mi, int mode, int onOff) {
        c.alarmYear = (short) y;
        c.alarmMonth = (byte) mo;
        c.alarmDay = (byte) d;
        c.alarmHour = (byte) h;
        c.alarmMinute = (byte) mi;
        c.alarmMode = (byte) mode;
        c.alarmOnOff = (byte) onOff;
        return c;
    }

    private PacketHeader built(ClockSettings c) {
        // Builds the request and parses its header back, so the test can read mode, token and
        // size.
        return codec.parseFrameHeader(codec.buildScheduleRequest(c));
    }

    /**
     * Fills a header's mode, token and size directly and returns the parsed clock, which is null
     * when a field is out of range.
     */
    private ClockSettings parsed(int mode, int token, int size) {
        PacketHeader h = new PacketHeader();
        h.extra.mode = (byte) mode;
        h.extra.token = token;
        h.extra.size = size;
        return codec.parseFrame(h).clock;
    }

    @Test
    public void alarmWinsOverClockAndMonthGoesOneBased() {
        // Month index 4 (May) goes out as 5; an alarm at 23:45 is a valid alarm.
        PacketHeader alarm = built(withAlarm(clock(2031, 4, 6, 21, 43, 9), 2031, 4, 7, 23, 45, 3, 1));
        // Both halves are valid here, and the alarm is sent (mode 11).
        assertEquals(11, alarm.extra.mode);
        assertEquals(2031 << 16 | 5 << 8 | 7, alarm.extra.token);
        assertEquals(23 << 24 | 45 << 16 | 3 << 8 | 1, alarm.extra.size);

        PacketHeader time = built(clock(2031, 11, 31, 0, 0, 59));
        assertEquals(9, time.extra.mode);
        assertEquals(2031 << 16 | 12 << 8 | 31, time.extra.token);
        // Hour and minute 0 leave only the second, 59, at bits 8 to 15.
        assertEquals(59 << 8, time.extra.size);
    }

    @Test
    public void scheduleOutOfRangeIsNotBuilt() {
        assertNull(codec.buildScheduleRequest(null));
        // no valid half at all: a clock at hour 24, an alarm without a mode (no radio checked)
        assertNull(codec.buildScheduleRequest(clock(2031, 4, 6, 24, 0, 0)));
        assertNull(codec.buildScheduleRequest(withAlarm(new ClockSettings(), 2031, 4, 7, 6, 45, 0, 1)));
        // an invalid alarm falls back to a valid clock
        assertEquals(9, built(withAlarm(clock(2031, 4, 6, 21, 43, 9), 2031, 4, 7, 6, 60, 1, 1)).extra.mode);
    }

    @Test
    public void clockAndAlarmFramesParsedWithinRange() {
        // An incoming mode-8 frame: wire month 5 becomes 4, and the low byte of size is not used.
        ClockSettings t = parsed(8, 2031 << 16 | 5 << 8 | 6, 21 << 24 | 43 << 16 | 9 << 8);
        assertEquals("2031-4-6 21:43:9", t.year + "-" + t.month + "-" + t.day + " " + t.hour + ":" + t.minute + ":" + t.second);
        // A mode-10 alarm with wire month 12 becomes 11, with mode 2 and on/off 0 both in range.
        ClockSettings a = parsed(10, 2031 << 16 | 12 << 8 | 31, 23 << 24 | 59 << 16 | 2 << 8 | 0);
        assertEquals("2031-11-31 23:59 2/0", a.alarmYear + "-" + a.alarmMonth + "-" + a.alarmDay + " " + a.alarmHour
                + ":" + a.alarmMinute + " " + a.alarmMode + "/" + a.alarmOnOff);

        // month 0 on the wire (it is 1-based), second 60; an alarm mode 4 or on/off 2: nothing is taken
        assertNull(parsed(8, 2031 << 16 | 6, 21 << 24));
        assertNull(parsed(8, 2031 << 16 | 5 << 8 | 6, 21 << 24 | 60 << 8));
        // This size decodes to hour 6, minute 0, mode 4 and on/off 1; mode 4 alone is enough to
        // drop the whole alarm.
        assertNull(parsed(10, 2031 << 16 | 5 << 8 | 7, 6 << 24 | 4 << 8 | 1));
        assertNull(parsed(10, 2031 << 16 | 5 << 8 | 7, 6 << 24 | 1 << 8 | 2));
    }
}

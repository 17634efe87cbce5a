package com.jieli.bluetooth;

import android.content.Context;
import android.util.Log;

import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Random;

/**
 * Builds request frames and parses status and acknowledge frames. The mode list from the last
 * valid mode-6 frame is kept in modes, and later frames resolve mode names against it.
 */
class BtcFrameAdapter {

    private static final String TAG = "BTCFrameAdapter";

    private static boolean debug = false;

    private Context context;

    private List<ModeInfo> modes;

    private Random random = new Random();

    private short sequence = 0;
    
    private short counter = 0;

    /**
     * Constructor
     * @param context
     * Application Environment
     */
    public BtcFrameAdapter(Context context) {
        this.context = context;
    }

    /**
     * Parse sequence.<code><h3>bluetooth request block</h3></code>
     * @param block
     * block of data
     * @return sequence, or -1 if the block is too short or has no valid magic
     */
    public int parseSequence(byte[] block) {
        int sequence = -1;
        // Blocks of 15 bytes or fewer are rejected, even though only bytes 0-7 are read.
        if (block.length <= 15) {
            return sequence;
        }

        // Big-endian read of bytes 0-3. Bytes 1-3 are masked to stop sign extension; for byte 0
        // the extended bits are shifted out. Example: 00 00 01 02 gives 258.
        int magic = (block[0] << 24) | ((block[1] << 16) & 0x00FF0000) | ((block[2] << 8) & 0x0000FF00)
                | ((block[3]) & 0x000000FF);

        // The sequence is read only when the magic matches. A sequence word of 0xFFFFFFFF reads as
        // -1, the same as a rejected block.
        if (magic == 0x4A4C4254) {
            sequence = (block[4] << 24) | ((block[5] << 16) & 0x00FF0000) | ((block[6] << 8) & 0x0000FF00)
                    | ((block[7]) & 0x000000FF);
        }

        return sequence;
    }

    /**
     * Parse status frame.<code><h3>device status frame parser</h3></code>
     * @param header
     * parsed status frame
     * @return device configuration
     */
    public DeviceConfig parseFrame(PacketHeader header) {
        if (header == null) {
            return null;
        }

        DeviceConfig config = new DeviceConfig();
        // A mode-6 payload is payload[0] = count, then count records of 17 bytes each: one type
        // byte and a 16-byte zero-padded ASCII name.
        if (header.extra.mode == 6 && header.payload != null && header.payload.length > 0) {
            byte count = header.payload[0];
            // The length must match exactly; for count 2 that is 35 bytes. On any other length, or
            // a count byte above 127 (negative), the list is dropped and modes keeps its old
            // value.
            if (header.payload.length == count * (1 + 16) + 1) {
                List<ModeInfo> modes = new ArrayList<ModeInfo>();
                for (int nIndex = 0; nIndex < count; nIndex++) {
                    byte type = header.payload[1 + nIndex * (1 + 16)];
                    int nLen = 0;
                    // The name ends at the first zero byte, or after 16 bytes if there is none.
                    for (int nChar = 0; nChar < 16; nChar++) {
                        if (header.payload[2 + nIndex * 17 + nChar] == 0) {
                            break;
                        } else {
                            nLen++;
                        }
                    }
                    String name = "";
                    // If the charset lookup fails, the name stays "".
                    try {
                        name = new String(header.payload, 2 + nIndex * 17, nLen, "US-ASCII");
                    } catch (UnsupportedEncodingException e) {
                        e.printStackTrace();
                    }
                    ModeInfo modeinfo = new ModeInfo(type, name);
                    if (debug) {
                        Log.e(TAG, "===================================================");
                    }
                    if (debug) {
                        Log.e(TAG, "mode=" + type + ", name=" + name);
                    }
                    if (debug) {
                        Log.e(TAG, "===================================================");
                    }
                    modes.add(modeinfo);
                }
                config.modes = modes;
                // This replaces the lookup table, so the getModeName calls further down this
                // same method already see the new list.
                this.modes = modes;
            }
        }

        // The mode comes from bits 8-15 of extra.count; playStatus comes from its low byte.
        config.mode = (byte) (header.extra.count >>> 8);

        config.playStatus = (byte) (header.extra.count);
        // hasId3File is cleared for every playStatus except 0 and 0xFF (-1), which leave it unchanged.
        if (config.playStatus == 0 || config.playStatus == -1)
            ;
        else
            config.hasId3File = false;

        config.volume = header.extra.data[0];

        // How data[1..4] is read depends on the name of the mode whose number equals
        // config.mode. With no mode list yet the name is "", and neither branch runs.
        if (getModeName(config.mode).equals("music")) {
            config.musicRepeat = header.extra.data[1];
            config.eqMode = header.extra.data[2];
            config.storageType = header.extra.data[3];
            config.timeout = (short) (((header.extra.data[3] << 8) & 0xFF00) | ((header.extra.data[4]) & 0x00FF));
        } else if (getModeName(config.mode).equals("radio")) {
            // The frequency is big-endian in data[1..2]. A zero frequency sets frequency,
            // stationIndex and stationCount all to -1.
            short frequency = (short) (((header.extra.data[1] << 8) & 0xFF00) | ((header.extra.data[2]) & 0x00FF));
            config.frequency = frequency == 0 ? (short) -1 : frequency;
            config.stationIndex = frequency == 0 ? (byte) -1 : header.extra.data[3];
            config.stationCount = frequency == 0 ? (byte) -1 : header.extra.data[4];
        }

        // A mode-5 payload is payload[0] = declared count, then 3-byte records: an index byte and
        // a big-endian 16-bit frequency.
        if (header.extra.mode == 5 && header.payload != null && header.payload.length > 0) {
            List<Map<String, Integer>> stations = new ArrayList<Map<String, Integer>>();
            byte declaredCount = header.payload[0];
            byte parsedCount = 0;
            Log.i(TAG, "count_s==" + declaredCount);
            // The loop stops once fewer than 3 bytes remain, so a trailing partial record is
            // ignored.
            for (int nIndex = 1; nIndex < header.payload.length - 2; nIndex = nIndex + 3) {
                byte station_index = header.payload[nIndex];
                int station_frequency = ((header.payload[nIndex + 1] << 8) & 0xFF00)
                        | ((header.payload[nIndex + 2]) & 0x00FF);
                Map<String, Integer> station = new HashMap<String, Integer>();
                station.put("station_index", (int) station_index);
                station.put("station_frequency", station_frequency);
                stations.add(station);
                parsedCount++;
            }
            // Entries are kept only when the declared count matches the records parsed. Example: a
            // 7-byte payload holds 2 records, so payload[0] must be 2.
            if (declaredCount == parsedCount) {
                config.stations = stations;
            }
        }

        // Modes 7 and 8 carry a big-endian sequence in payload[0..3], an encoding byte at [4], and
        // a label from [5]. At least 6 bytes are needed.
        if (header.extra.mode == 8 || header.extra.mode == 7) {
            if (header.payload != null && header.payload.length > 5) {
                config.id3FileId = (header.payload[0] << 24) | ((header.payload[1] << 16) & 0x00FF0000)
                        | ((header.payload[2] << 8) & 0x0000FF00) | ((header.payload[3]) & 0x000000FF);
                byte encoding = header.payload[4];
                try {
                    // Encoding 0 decodes the whole rest as UTF-16LE. Encoding 1 decodes GBK
                    // without trailing zeros. Any other value leaves id3FileName unset, but
                    // hasId3File and playStatus are still overwritten below.
                    if (encoding == 0) {
                        config.id3FileName = new String(header.payload, 5, header.payload.length - 5, "UTF-16LE");
                    } else if (encoding == 1) {
                        // strip trailing zero padding
                        int length = header.payload.length - 1;
                        // The loop stops at index 5, so at least one byte is always decoded.
                        // Example: a 10-byte payload ending in two zeros ends at index 7 and
                        // decodes bytes 5-7.
                        while (length > 5) {
                            if (header.payload[length] != 0) {
                                break;
                            }
                            length--;
                        }
                        config.id3FileName = new String(header.payload, 5, length - 5 + 1, "GBK");
                    }
                } catch (UnsupportedEncodingException e) {
                    e.printStackTrace();
                }
                // This overrides whatever playStatus and hasId3File were set from extra.count above.
                config.hasId3File = true;
                config.playStatus = 0x00;
            }
        }
        // In mode 8, token packs year (16 bits), month and day; size packs hour, minute and second
        // in its top three bytes. The month arrives 1-based and is stored 0-based.
        if (header.extra.mode == 8) {
            ClockSettings clock = new ClockSettings();
            // A year word above 32767 becomes a negative short and fails the range check.
            clock.year = (short) (header.extra.token >>> 16);
            clock.month = (byte) ((byte) (header.extra.token >>> 8) - 1);
            clock.day = (byte) (header.extra.token);
            clock.hour = (byte) (header.extra.size >>> 24);
            clock.minute = (byte) (header.extra.size >>> 16);
            clock.second = (byte) (header.extra.size >>> 8);
            // clock is set only when every field is in range; otherwise it stays unset.
            if ((clock.year > 0 && clock.year < 10000) && (clock.month >= 0 && clock.month <= 12)
                    && (clock.day > 0 && clock.day <= 31) && (clock.hour >= 0 && clock.hour < 24)
                    && (clock.minute >= 0 && clock.minute < 60) && (clock.second >= 0 && clock.second < 60)) {
                config.clock = clock;
            }
        }
        // Mode 10 uses the mode-8 packing, but size ends with the alarm mode (1-3) and an on/off
        // byte (0 or 1).
        if (header.extra.mode == 10) {
            ClockSettings clock = new ClockSettings();
            clock.alarmYear = (short) (header.extra.token >>> 16);
            clock.alarmMonth = (byte) ((byte) (header.extra.token >>> 8) - 1);
            clock.alarmDay = (byte) (header.extra.token);
            clock.alarmHour = (byte) (header.extra.size >>> 24);
            clock.alarmMinute = (byte) (header.extra.size >>> 16);
            clock.alarmMode = (byte) (header.extra.size >>> 8);
            clock.alarmOnOff = (byte) (header.extra.size);
            if ((clock.alarmYear > 0 && clock.alarmYear < 10000) && (clock.alarmMonth >= 0 && clock.alarmMonth <= 12)
                    && (clock.alarmDay > 0 && clock.alarmDay <= 31) && (clock.alarmHour >= 0 && clock.alarmHour < 24)
                    && (clock.alarmMinute >= 0 && clock.alarmMinute < 60) && (clock.alarmMode > 0 && clock.alarmMode < 4)
                    && (clock.alarmOnOff == 0 || clock.alarmOnOff == 1)) {
                config.clock = clock;
            }
        }

        return config;
    }

    /**
     * Parse acknowledge.<code><h3>device acknowledge frame parser</h3></code>
     * @param header
     * parsed acknowledge block
     * @param normal
     * device connect type
     * @return device configuration
     */
    public DeviceConfig parseAck(BtstHeader header, boolean normal) {
        if (header == null) {
            return null;
        }

        DeviceConfig config = new DeviceConfig();

        // On a normal link, flag 1 means listingUnchanged, 2 listingNotFound and 3 failed. Any
        // other flag leaves all three unset.
        if (normal) {
            if (header.flag != 0) {
                if (header.flag == 1) {
                    config.listingUnchanged = true;
                } else if (header.flag == 2) {
                    config.listingNotFound = true;
                } else if (header.flag == 3) {
                    config.failed = true;
                }
            }
        } else {
            // Otherwise the top byte of value is the mode and the next byte is playStatus.
            // playStatus 6 marks the storage changed.
            config.mode = (byte) (header.value >>> 24);

            config.playStatus = (byte) (header.value >>> 16);
            if (config.playStatus == 6) {
                config.storageChanged = true;
            }

            if (header.flag == 3) {
                config.failed = true;
            }
        }
        return config;
    }

    /**
     * Looks up the name of a mode from the last received mode list.
     */
    public String getModeName(int mode) {
        // Returns "" when no mode list has been received or no mode matches. The first match wins.
        String name = "";
        if (modes != null) {
            for (int i = 0; i < modes.size(); i++) {
                ModeInfo modeinfo = modes.get(i);
                if (modeinfo.mode == mode) {
                    name = modeinfo.modeName;
                    break;
                }
            }
        }
        return name;
    }

    /**
     * Checks whether the first CRLF-terminated entry in the data matches the given entry.
     */
    boolean matches(byte[] input, byte[] packet) {
        // The entry is bytes 6 up to the first CR LF found at index 12 or later, so it is at least
        // 6 bytes long. Example: CR at 20 gives bytes 6-19. Only that first entry is compared.
        if (input == null || input.length < 7) {
            return false;
        }
        if (packet == null || packet.length < 14) {
            return false;
        }
        for (int nIndex = 12; nIndex < packet.length; nIndex++) {
            if (nIndex + 1 < packet.length && packet[nIndex] == 13 && packet[nIndex + 1] == 10) {
                byte[] firstEntry = new byte[nIndex - 6];
                System.arraycopy(packet, 6, firstEntry, 0, nIndex - 6);
                return FileEntry.isSameEntry(input, firstEntry);
            }
        }
        return false;
    }


    public byte[] buildClockQueryRequest() {
        PacketHeader header = new PacketHeader();

        // Every request gets a fresh random length value.
        header.length = random.nextInt();
        header.extra.mode = 8;
        return header.toBytes();
    }

    /**
     * Build acknowledge.
     */
    public byte[] buildAck(int type, byte flag) {
        // Produces a fixed 13-byte BTST frame.
        BtstHeader header = new BtstHeader();

        header.type = type;
        header.flag = flag;
        return header.toBytes();
    }

    /**
     * Build schedule request block; an alarm setting takes precedence over a clock setting.
     */
    public byte[] buildScheduleRequest(ClockSettings clock) {
        // Returns null for a null clock, and also when neither the alarm fields nor the clock
        // fields are all in range.
        if (null == clock) {
            return null;
        }
        byte[] buffer = null;

        PacketHeader header = new PacketHeader();
        header.length = random.nextInt();
        header.payload = null;
        // The alarm check comes first, so a clock carrying a valid alarm is always sent as mode
        // 11, never as mode 9.
        if ((clock.alarmYear > 0 && clock.alarmYear < 10000) && (clock.alarmMonth >= 0 && clock.alarmMonth <= 12)
                && (clock.alarmDay > 0 && clock.alarmDay <= 31) && (clock.alarmHour >= 0 && clock.alarmHour < 24)
                && (clock.alarmMinute >= 0 && clock.alarmMinute < 60) && (clock.alarmMode > 0 && clock.alarmMode < 4)
                && (clock.alarmOnOff == 0 || clock.alarmOnOff == 1)) {

            byte month = (byte) (clock.alarmMonth + 1);
            header.extra.mode = 11;
            // Each field is masked into its own byte so that a sign-extended month or day cannot
            // spill into the year. Example: year 1, month index 0, day 1 gives token 0x00010101.
            header.extra.token = ((clock.alarmYear << 16) & 0xFFFF0000) | ((month << 8) & 0x0000FF00)
                    | (((clock.alarmDay) << 0) & 0x000000FF);
            header.extra.size = ((clock.alarmHour << 24) & 0xFF000000) | ((clock.alarmMinute << 16) & 0x00FF0000)
                    | ((clock.alarmMode << 8) & 0x0000FF00) | ((clock.alarmOnOff << 0) & 0x000000FF);
            header.extra.count = 0;
            buffer = header.toBytes();
        } else if ((clock.year > 0 && clock.year < 10000) && (clock.month >= 0 && clock.month <= 12)
                && (clock.day > 0 && clock.day <= 31) && (clock.hour >= 0 && clock.hour < 24)
                && (clock.minute >= 0 && clock.minute < 60) && (clock.second >= 0 && clock.second < 60)) {

            byte month = (byte) (clock.month + 1);
            header.extra.mode = 9;
            header.extra.token = ((clock.year << 16) & 0xFFFF0000) | ((month << 8) & 0x0000FF00)
                    | ((clock.day << 0) & 0x000000FF);
            // The low byte of size stays 0 for a plain clock setting.
            header.extra.size = ((clock.hour << 24) & 0xFF000000) | ((clock.minute << 16) & 0x00FF0000)
                    | ((clock.second << 8) & 0x0000FF00);
            header.extra.count = 0;
            buffer = header.toBytes();
        }
        return buffer;
    }

    /**
     * Build command request.
     */
    public byte[] buildCommandRequest(short action, byte[] param) {
        PacketHeader header = new PacketHeader();

        header.length = random.nextInt();
        header.extra.mode = 1;

        // Command frames send token and size as all ones, with the action in extra.count.
        header.extra.token = 0xFFFFFFFF;
        header.extra.size = 0xFFFFFFFF;
        header.extra.count = action;

        if (param != null) {
            // At most 5 parameter bytes are copied; longer params are truncated.
            System.arraycopy(param, 0, header.extra.data, 0, (param.length <= 5 ? param.length : 5));
        }

        header.payload = null;

        return header.toBytes();
    }


    /**
     * Build send request
     */
    public byte[] buildSendRequest(byte[] data, int subItemsCrc, boolean list) {
        PacketHeader header = new PacketHeader();

        header.length = random.nextInt();
        // timestamp and extra.size both carry the payload length, which is data length plus one
        // flag byte. A null data array throws.
        header.timestamp = 1 + data.length;
        header.extra.mode = 4;

        header.extra.token = 0x00005344;
        header.extra.size = 1 + data.length;
        header.extra.count = 0;
        // Only the low 16 bits of subItemsCrc are sent, big-endian in data[0..1].
        header.extra.data[0] = (byte) (subItemsCrc >> 8);
        header.extra.data[1] = (byte) (subItemsCrc);

        byte[] payload = new byte[1 + data.length];
        // The flag byte is 0 when list is true and 1 when it is false.
        payload[0] = (byte) (list ? 0 : 1);
        System.arraycopy(data, 0, payload, 1, data.length);

        header.payload = payload;

        return header.toBytes();
    }

    public List<FileEntry> parseEntries(byte[] buffer) throws UnsupportedEncodingException {
        // Layout: bytes 0-1 length, 2-3 sequence, 4-5 length again, then entries from offset 6
        // separated by CR LF. Returns null below 6 bytes; the list may be empty.
        if (buffer == null || buffer.length < 6) {
            return null;
        }
        List<FileEntry> list = new ArrayList<FileEntry>();

        short nLength = (short) ((buffer[0] << 8) | (buffer[1] & 0x00FF));
        short nSequence = (short) ((buffer[2] << 8) | (buffer[3] & 0x00FF));
        nLength = (short) ((buffer[4] << 8) | (buffer[5] & 0x00FF));

        int offset = 6;
        // The search for the first terminator starts 6 bytes past offset 6. A block is also cut
        // when the scan reaches the last byte, so the final entry needs no CR LF and keeps that byte.
        for (int nIndex = 12; nIndex < buffer.length; nIndex++) {
            if ((nIndex + 1 < buffer.length && buffer[nIndex] == 13 && buffer[nIndex + 1] == 10)
                    || nIndex == buffer.length - 1) {

                int end = nIndex == buffer.length - 1 ? buffer.length : nIndex;
                byte[] block = new byte[end - offset];
                System.arraycopy(buffer, offset, block, 0, end - offset);

                FileEntry entry = FileEntry.fromBytes(block);
                // Blocks that FileEntry rejects are skipped without stopping the scan.
                if (entry != null) {
                    list.add(entry);
                }
                offset = nIndex + 2;
                // The loop increment moves the next search to 6 bytes past the new entry start, as
                // for the first entry.
                nIndex = offset + 5;
            }
        }
        // Stores the sequence from bytes 2-3, even when no entry was parsed.
        sequence = nSequence;
        return list;
    }

    public byte[] buildAlarmQueryRequest() {
        PacketHeader header = new PacketHeader();

        header.length = random.nextInt();
        header.extra.mode = 10;
        return header.toBytes();
    }

    /**
     * Read sequence.
     */
    public short readSequence(byte[] buffer) {
        // Returns -1 for buffers under 4 bytes; a real sequence of 0xFFFF also reads as -1.
        short nSequence = -1;
        if (buffer == null || buffer.length < 4) {
            return nSequence;
        }
        nSequence = (short) ((buffer[2] << 8) | (buffer[3] & 0x00FF));
        return nSequence;
    }

    /**
     * Read length
     */
    public short readLength(byte[] buffer) {
        // Returns -1 for buffers under 6 bytes; a real length of 0xFFFF also reads as -1.
        short nLength = -1;
        if (buffer == null || buffer.length < 6) {
            return nLength;
        }
        nLength = (short) ((buffer[4] << 8) | (buffer[5] & 0x00FF));
        return nLength;
    }

    /**
     * Get protocol object BtstHeader.
     */
    public BtstHeader parseHeader(byte[] block) {
        return BtstHeader.parse(block);
    }

    /**
     * Get protocol object PacketHeader.
     */
    public PacketHeader parseFrameHeader(byte[] block) {
        return PacketHeader.fromBytes(block);
    }
}

/*
 * Package-visible holder of device state with no behaviour of its own; byte and short fields start
 * at -1, flags at false, and lists and clock at null until code elsewhere fills them.
 */
package com.jieli.bluetooth;

import java.util.List;
import java.util.Map;

public class DeviceConfig {
    byte mode = -1;
    byte playStatus = -1;
    byte volume = -1;
    byte channel = -1;
    byte flags = -1;
    byte musicRepeat = -1;
    byte eqMode = -1;
    byte storageType = -1;
    short timeout = -1;
    boolean hasId3File = false;
    int id3FileId = -1;
    String id3FileName = null;
    boolean paused = false;
    boolean storageChanged = false;
    boolean listingUnchanged = false;
    boolean listingNotFound = false;
    short frequency = -1;
    byte stationIndex = -1;
    byte stationCount = -1;
    List<Map<String, Integer>> stations = null;
    List<ModeInfo> modes = null;
    ClockSettings clock = null;
    boolean failed = false;

}

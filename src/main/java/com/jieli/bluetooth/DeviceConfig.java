package com.jieli.bluetooth;

import java.util.List;
import java.util.Map;

/**
 * Plain holder with package-private fields. Numbers start at -1, flags at false and references at
 * null.
 */
public class DeviceConfig {
    byte version = -1;
    byte majorType = -1;
    byte minorType = -1;
    byte channel = -1;
    byte flags = -1;
    byte length = -1;
    byte reserved = -1;
    byte checksum = -1;
    short timeout = -1;
    boolean enabled = false;
    int sequence = -1;
    String label = null;
    boolean paused = false;
    boolean connected = false;
    boolean busy = false;
    boolean ready = false;
    short port = -1;
    byte priority = -1;
    byte retries = -1;
    List<Map<String, Integer>> entries = null;
    List<ModeInfo> items = null;
    ClockSettings info = null;
    boolean dirty = false;

}

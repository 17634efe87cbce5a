/*
 * Static slots for an A2DP binder, profile proxy and profile object, plus an initialized flag.
 */
package com.jieli.bluetooth;

import android.bluetooth.BluetoothA2dp;
import android.os.IBinder;

class BluetoothHolder {

    private static IBinder binder = null;
    private static android.bluetooth.IBluetoothA2dp profileProxy = null;
    private static BluetoothA2dp a2dp = null;

    static boolean initialized = false;
}

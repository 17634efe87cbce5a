/*
 * Keeps a list of nearby classic Bluetooth devices and opens a data socket to one of them. It
 * starts adapter discovery, listens for system broadcasts and uses the A2DP and headset profile
 * proxies. The device list holds one string map per device, keyed "device_name", "device_address"
 * and "device_status", plus "device_socket_status" once updateSocketStatus has run. A
 * BluetoothClient opens the socket and reports back through the Listener callbacks, which set
 * selectedDevice. startScan must run before connectDevice or isBonded, because startDiscovery is
 * where bluetoothAdapter is assigned. release undoes the receiver, the proxies and the socket in
 * turn.
 */
package com.jieli.bluetooth;

import android.bluetooth.BluetoothA2dp;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothHeadset;
import android.bluetooth.BluetoothProfile;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Handler;
import android.util.Log;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class BluetoothDeviceControl implements BluetoothClient.Listener {
    private BluetoothA2dp a2dpProfile;
    private BluetoothHeadset headsetProfile;
    private Context context = null;
    private Handler handler = null;
    private boolean receiverRegistered = false;
    private BluetoothClient socketConnector = null;
    private BluetoothHolder bluetoothHolder = null;
    private BluetoothDevice remoteDevice = null;
    private BluetoothAdapter bluetoothAdapter = null;
    private boolean wasBluetoothEnabled = false;
    /**
     * Device an audio profile reports as connected; refreshConnectedDevice clears and recomputes
     * it, while the profile listener sets it as proxies arrive.
     */
    private BluetoothDevice connectedDevice = null;
    /**
     * Peer of the data socket, set and cleared only through the BluetoothClient callbacks
     * onConnected and onDisconnected.
     */
    private BluetoothDevice selectedDevice = null;
    private boolean pendingFlag = false;
    /**
     * Null until the first status update creates it; entries are matched by name and address
     * together, never by address alone.
     */
    private List<Map<String, String>> deviceList;
    private BroadcastReceiver bluetoothReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            handleBluetoothEvent(context, intent);
        }
    };

    /**
     * Proxies arrive asynchronously after connectProfiles asks for them. Each device already
     * connected on that profile is replayed as a synthetic ACL_CONNECTED intent through
     * handleBluetoothEvent, so it enters the device list as CONNECTED just as a live broadcast
     * would.
     */
    private BluetoothProfile.ServiceListener profileListener = new BluetoothProfile.ServiceListener() {
        public void onServiceConnected(int profile, BluetoothProfile proxy) {
            if (profile == BluetoothProfile.A2DP) {
                a2dpProfile = (BluetoothA2dp) proxy;
                List<BluetoothDevice> devices = a2dpProfile.getConnectedDevices();
                for (BluetoothDevice device : devices) {
                    remoteDevice = device;
                    connectedDevice = device;
                    Intent intent = new Intent();
                    intent.setAction(BluetoothDevice.ACTION_ACL_CONNECTED);
                    intent.putExtra(BluetoothDevice.EXTRA_DEVICE, device);
                    handleBluetoothEvent(context, intent);
                }
            }
            if (profile == BluetoothProfile.HEADSET) {
                headsetProfile = (BluetoothHeadset) proxy;
                List<BluetoothDevice> devices = headsetProfile.getConnectedDevices();
                for (BluetoothDevice device : devices) {
                    remoteDevice = device;
                    connectedDevice = device;
                    Intent intent = new Intent();
                    intent.setAction(BluetoothDevice.ACTION_ACL_CONNECTED);
                    intent.putExtra(BluetoothDevice.EXTRA_DEVICE, device);
                    handleBluetoothEvent(context, intent);
                }
            }
        }

        // Only A2DP and HEADSET proxies are requested, so any profile other than HEADSET clears
        // the A2DP proxy.
        public void onServiceDisconnected(int profile) {
            if (profile == BluetoothProfile.HEADSET) {
                headsetProfile = null;
            } else {
                a2dpProfile = null;
            }
        }
    };

    protected BluetoothDeviceControl(Context context) {
        this.context = context;
        this.socketConnector = new BluetoothClient(context);
        this.bluetoothHolder = new BluetoothHolder();
        this.socketConnector.setListener(this);
    }

    /**
     * Updates the matching entry, or adds one if there is none; a match needs both name and
     * address to agree through FileSorter.stringsEqual. For example, a device with a known address
     * but a new name gets a second entry instead of updating the first.
     */
    private void updateDeviceStatus(String name, String address, String status) {
        if (deviceList != null) {
            boolean found = false;
            for (int index = 0; index < deviceList.size(); index++) {
                Map<String, String> item = deviceList.get(index);
                if (FileSorter.stringsEqual(item.get("device_name"), name) && FileSorter.stringsEqual(item.get("device_address"), address)) {
                    item.put("device_status", status);
                    deviceList.set(index, item);
                    found = true;
                    break;
                }
            }
            if (!found) {
                Map<String, String> item = new HashMap<>();
                item.put("device_name", name);
                item.put("device_address", address);
                item.put("device_status", status);
                deviceList.add(item);
            }
        } else {
            deviceList = new ArrayList<>();
            Map<String, String> item = new HashMap<>();
            item.put("device_name", name);
            item.put("device_address", address);
            item.put("device_status", status);
            deviceList.add(item);
        }
    }

    /**
     * Marks only the entry whose name and address match selectedDevice as CONNECTED and every
     * other entry as DISCONNECTED. With no selected device, all entries become DISCONNECTED.
     */
    private void updateSocketStatus() {
        String socketName = selectedDevice == null ? null : selectedDevice.getName();
        String socketAddress = selectedDevice == null ? null : selectedDevice.getAddress();
        if (deviceList != null && deviceList.size() >= 0) {
            for (int index = 0; index < deviceList.size(); index++) {
                Map<String, String> item = deviceList.get(index);
                if (selectedDevice == null || !FileSorter.stringsEqual(item.get("device_name"), socketName) || !FileSorter.stringsEqual(item.get("device_address"), socketAddress)) {
                    item.put("device_socket_status", "DISCONNECTED");
                } else {
                    item.put("device_socket_status", "CONNECTED");
                }
            }
        }
    }

    /**
     * Headset devices are scanned after A2DP ones, and each match overwrites the last, so the
     * final connected device on the headset proxy wins.
     */
    private void refreshConnectedDevice() {
        connectedDevice = null;
        if (a2dpProfile != null) {
            List<BluetoothDevice> devices = a2dpProfile.getConnectedDevices();
            for (BluetoothDevice device : devices) {
                if (a2dpProfile.getConnectionState(device) == BluetoothProfile.STATE_CONNECTED) {
                    connectedDevice = device;
                }
            }
        }
        if (headsetProfile != null) {
            List<BluetoothDevice> devices = headsetProfile.getConnectedDevices();
            for (BluetoothDevice device : devices) {
                if (headsetProfile.getConnectionState(device) == BluetoothProfile.STATE_CONNECTED) {
                    connectedDevice = device;
                }
            }
        }
        String deviceName = connectedDevice == null ? null : connectedDevice.getName();
        String deviceAddress = connectedDevice == null ? null : connectedDevice.getAddress();
        boolean found = false;
        if (deviceList == null) {
            deviceList = new ArrayList<>();
        }
        // Rewrites every status: the connected device's entry becomes CONNECTED and all others
        // become BONDED unless already UNBONDED. For example, with no connected device, entries
        // CONNECTED and UNBONDED become BONDED and UNBONDED.
        for (int index = 0; index < deviceList.size(); index++) {
            Map<String, String> item = deviceList.get(index);
            if (connectedDevice != null && FileSorter.stringsEqual(item.get("device_name"), deviceName) && FileSorter.stringsEqual(item.get("device_address"), deviceAddress)) {
                item.put("device_status", "CONNECTED");
                found = true;
            } else {
                // Every path that creates an entry sets device_status, so this read finds a value.
                if (!item.get("device_status").equals("UNBONDED")) {
                    item.put("device_status", "BONDED");
                } else {
                    item.put("device_status", "UNBONDED");
                }
            }
        }
        // A connected device that has not been reported by a broadcast yet is appended here.
        if (!found && connectedDevice != null) {
            Map<String, String> item = new HashMap<>();
            item.put("device_name", deviceName);
            item.put("device_address", deviceAddress);
            item.put("device_status", "CONNECTED");
            deviceList.add(item);
        }
    }

    /**
     * When neither proxy is held yet, this only requests them, and the device list is filled later
     * by profileListener; otherwise it refreshes from the proxies it already has. It returns true
     * in both cases.
     */
    private boolean connectProfiles() {
        if (headsetProfile == null && a2dpProfile == null) {
            bluetoothAdapter.getProfileProxy(context, profileListener, BluetoothProfile.A2DP);
            bluetoothAdapter.getProfileProxy(context, profileListener, BluetoothProfile.HEADSET);
        } else {
            refreshConnectedDevice();
        }
        return true;
    }

    /**
     * Queries the proxies on every call; returns null when no profile reports a connected device
     * or no proxy is held yet.
     */
    public BluetoothDevice getConnectedDevice() {
        refreshConnectedDevice();
        return connectedDevice;
    }

    /**
     * Returns false only when the device has no adapter. enable() completes asynchronously, so
     * on an adapter still off the profiles and the scan are requested again when it reports
     * STATE_ON (handleBluetoothEvent). wasBluetoothEnabled tells release() whether to switch the
     * adapter back off.
     */
    protected boolean startDiscovery() {
        boolean discovered = false;
        bluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
        if (bluetoothAdapter != null) {
            if (!bluetoothAdapter.isEnabled()) {
                wasBluetoothEnabled = false;
                bluetoothAdapter.enable();
            } else {
                wasBluetoothEnabled = true;
                connectProfiles();
                Set<BluetoothDevice> bondedDevices = bluetoothAdapter.getBondedDevices();
                if (bondedDevices != null) {
                    int size = bondedDevices.size();
                    if (size > 0) {
                    }
                }
            }
            // Cancels a scan already running so that startDiscovery begins a fresh one.
            if (bluetoothAdapter.isDiscovering()) {
                bluetoothAdapter.cancelDiscovery();
            }
            bluetoothAdapter.startDiscovery();
            discovered = true;
        }
        return discovered;
    }

    /**
     * The flag makes repeated calls register the receiver once; every action listed here is routed
     * to handleBluetoothEvent.
     */
    protected void registerReceiver() {
        if (!receiverRegistered) {
            IntentFilter filter = new IntentFilter();
            filter.addAction(BluetoothDevice.ACTION_ACL_CONNECTED);
            filter.addAction(BluetoothDevice.ACTION_ACL_DISCONNECT_REQUESTED);
            filter.addAction(BluetoothDevice.ACTION_ACL_DISCONNECTED);
            filter.addAction(BluetoothAdapter.ACTION_DISCOVERY_FINISHED);
            filter.addAction(BluetoothAdapter.ACTION_STATE_CHANGED);
            filter.addAction(BluetoothDevice.ACTION_FOUND);
            filter.addAction(BluetoothDevice.ACTION_BOND_STATE_CHANGED);
            context.registerReceiver(bluetoothReceiver, filter);
            receiverRegistered = true;
        }
    }

    @Override
    public void onDisconnected() {
        if (selectedDevice != null) {
            selectedDevice = null;
        }
    }

    @Override
    public void onConnected(BluetoothDevice device) {
        selectedDevice = device;
    }

    @Override
    public void onSent(boolean success) {
    }

    public void onStateChanged(boolean state) {
    }

    @Override
    public void onReceived(byte[] bytes) {

    }

    /**
     * ACTION_STATE_CHANGED carries no EXTRA_DEVICE, so device is null in that branch. The other
     * branches read from device. Bluetooth turning off is treated as a socket disconnect; turning
     * on requests the profiles and a scan.
     */
    protected void handleBluetoothEvent(Context context, Intent intent) {
        String action = intent.getAction();
        BluetoothDevice device = intent.getParcelableExtra(BluetoothDevice.EXTRA_DEVICE);
        if (action.equals(BluetoothAdapter.ACTION_STATE_CHANGED)) {
            int state = intent.getIntExtra(BluetoothAdapter.EXTRA_STATE, -1);
            // TURNING_OFF is treated like OFF, so the socket peer is dropped before the adapter is
            // fully down.
            if (state == BluetoothAdapter.STATE_OFF || state == BluetoothAdapter.STATE_TURNING_OFF) {
                onDisconnected();
            } else if (state == BluetoothAdapter.STATE_ON) {
                // An adapter that startDiscovery found off is on now: the profiles and the scan
                // it could not request then are requested now.
                connectProfiles();
                bluetoothAdapter.startDiscovery();
            }
        } else if (action.equals(BluetoothDevice.ACTION_ACL_CONNECTED)) {
            // An ACL connection marks the device CONNECTED whatever its bond state.
            updateDeviceStatus(device.getName(), device.getAddress(), "CONNECTED");
        } else if (action.equals(BluetoothDevice.ACTION_FOUND) || action.equals(BluetoothDevice.ACTION_ACL_DISCONNECTED) || action.equals(BluetoothDevice.ACTION_ACL_DISCONNECT_REQUESTED) || action.equals(BluetoothDevice.ACTION_BOND_STATE_CHANGED)) {
            // Status follows the current bond state, so a bonded device that disconnects shows
            // BONDED and a newly found unpaired one shows UNBONDED.
            if (device.getBondState() == BluetoothDevice.BOND_BONDED) {
                updateDeviceStatus(device.getName(), device.getAddress(), "BONDED");
            } else {
                updateDeviceStatus(device.getName(), device.getAddress(), "UNBONDED");
            }
        }
    }

    protected void setHandler(Handler handler) {
        this.handler = handler;
    }

    /**
     * The receiver is registered only when an adapter exists; without one this returns false and
     * nothing is registered.
     */
    protected boolean startScan() {
        boolean scanStarted;
        if (!startDiscovery()) {
            scanStarted = false;
        } else {
            registerReceiver();
            scanStarted = true;
        }
        return scanStarted;
    }

    /**
     * Needs bluetoothAdapter from startDiscovery. Discovery is cancelled first, as it slows
     * connection setup. Returns false only when the address is not yet in the device list.
     * Otherwise it returns true as soon as the connect request is passed to socketConnector,
     * before the result arrives through onConnected.
     */
    public boolean connectDevice(String address) {
        bluetoothAdapter.cancelDiscovery();
        if (connectedDevice != null && !address.equals(connectedDevice.getAddress())) {
        }
        if (!containsAddress(address)) {
            return false;
        } else {
            if (!isBonded(address)) {
                remoteDevice = bluetoothAdapter.getRemoteDevice(address);
                if (remoteDevice != null) {
                    socketConnector.connect(remoteDevice);
                }
            } else {
                remoteDevice = bluetoothAdapter.getRemoteDevice(address);
                if (remoteDevice != null) {
                    socketConnector.connect(remoteDevice);
                }
            }
            return true;
        }
    }

    /**
     * Logs the payload as a hex dump at error level, then returns socketConnector.send's result
     * unchanged.
     */
    public boolean sendData(byte[] data) {
        String hex = HexUtils.bytesToHex(data, data.length);
        Log.e("BluetoothDeviceControl", "socketWrite:" + hex);
        return socketConnector.send(data);
    }

    /**
     * Linear search of the adapter's bonded set by exact address string.
     */
    public boolean isBonded(String address) {
        for (BluetoothDevice device : bluetoothAdapter.getBondedDevices()) {
            if (address.equals(device.getAddress())) {
                return true;
            }
        }
        return false;
    }

    /**
     * Only addresses already gathered from broadcasts or profile proxies are known, so a device
     * never reported since the scan started cannot be connected.
     */
    public boolean containsAddress(String address) {
        if (address == null || deviceList == null) {
            return false;
        } else {
            for (int index = 0; index < deviceList.size(); index++) {
                if (FileSorter.stringsEqual(deviceList.get(index).get("device_address"), address)) {
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * Safe to call after a partial start: each step checks its own state before undoing it.
     */
    protected void release() {
        if (receiverRegistered) {
            unregisterReceiver();
        }
        if (headsetProfile != null) {
            bluetoothAdapter.closeProfileProxy(BluetoothProfile.HEADSET, headsetProfile);
            headsetProfile = null;
        }
        if (a2dpProfile != null) {
            bluetoothAdapter.closeProfileProxy(BluetoothProfile.A2DP, a2dpProfile);
            a2dpProfile = null;
        }
        if (socketConnector != null) {
            socketConnector.disconnect();
        }
        // A non-null adapter means startDiscovery ran; the adapter is switched off only if it was
        // off at that point.
        if (!wasBluetoothEnabled && bluetoothAdapter != null) {
            bluetoothAdapter.disable();
        }
    }

    public boolean hasSelectedDevice() {
        return selectedDevice != null;
    }

    /**
     * selectedDevice is not cleared here; it changes only when the client calls onDisconnected.
     */
    public void disconnect() {
        socketConnector.disconnect();
    }

    public boolean isSelected() {
        return selectedDevice != null;
    }

    public void unregisterReceiver() {
        if (receiverRegistered) {
            context.unregisterReceiver(bluetoothReceiver);
            receiverRegistered = false;
        }
    }

    /**
     * Refreshes each entry's device_socket_status as a side effect before returning.
     */
    public BluetoothDevice getSelectedDevice() {
        updateSocketStatus();
        return selectedDevice;
    }
}

package com.jieli.stubs;

import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowBluetoothDevice;
import org.robolectric.shadows.ShadowBluetoothSocket;

import java.io.IOException;
import java.util.UUID;

/**
 * The host's part of opening an SPP socket to the speaker (a stand-in, see SpeakerStandIn). Robolectric
 * does not shadow createInsecureRfcommSocketToServiceRecord: this shadow gives the app a socket of
 * Robolectric's kind and hands its other end to the SpeakerStandIn attached at the device's address.
 * With no speaker there, or one that refuses, the socket's connect fails as with a device out of reach.
 * Use with {@code @Config(shadows = SpeakerDeviceShadow.class)}.
 */
@Implements(BluetoothDevice.class)
public class SpeakerDeviceShadow extends ShadowBluetoothDevice {
    @RealObject
    private BluetoothDevice device;

    @Implementation
    protected BluetoothSocket createInsecureRfcommSocketToServiceRecord(UUID uuid) throws IOException {
        BluetoothSocket socket = Shadow.newInstanceOf(BluetoothSocket.class);
        SpeakerStandIn speaker = SpeakerStandIn.at(device.getAddress());
        if (speaker == null || !speaker.accept(socket)) {
            ShadowBluetoothSocket end = Shadow.extract(socket);
            end.setConnectException(new IOException("read failed, socket might closed or timeout, read ret: -1"));
            socket.close();
        }
        return socket;
    }
}

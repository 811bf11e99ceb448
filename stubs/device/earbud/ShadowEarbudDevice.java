package earbud;

import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothSocket;
import android.content.Context;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowBluetoothDevice;

import java.util.UUID;

/**
 * Part of the stand-in earbud: Robolectric's BluetoothDevice shadow, which hands every RFCOMM
 * socket and GATT connection the phone opens to a paired StandInEarbud of that address.
 */
@Implements(BluetoothDevice.class)
public class ShadowEarbudDevice extends ShadowBluetoothDevice {
    @RealObject
    private BluetoothDevice device;

    @Implementation
    @Override
    protected BluetoothSocket createRfcommSocketToServiceRecord(UUID uuid) {
        // Robolectric's own shadow hands out one shared socket, which stays closed once closed: each
        // connection to the earbud gets its own.
        BluetoothSocket socket = Shadow.newInstanceOf(BluetoothSocket.class);
        StandInEarbud earbud = StandInEarbud.find(device.getAddress());
        ShadowEarbudSocket shadowSocket = Shadow.extract(socket);
        shadowSocket.link = earbud == null ? null : earbud.acceptRfcomm();
        return socket;
    }

    @Implementation
    @Override
    protected BluetoothGatt connectGatt(Context context, boolean autoConnect, BluetoothGattCallback callback, int transport) {
        BluetoothGatt gatt = super.connectGatt(context, autoConnect, callback, transport);
        StandInEarbud earbud = StandInEarbud.find(device.getAddress());
        if (earbud != null) {
            ShadowEarbudGatt shadowGatt = Shadow.extract(gatt);
            shadowGatt.link = earbud.acceptGatt(gatt, callback);
        }
        return gatt;
    }
}

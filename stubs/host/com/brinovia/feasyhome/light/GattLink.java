/*
 * Part of the stand-in devices (StandInLight, StandInMeshDevice) for Robolectric's Bluetooth
 * shadows: one GATT connection of the phone to a stand-in device. It is installed as the shadow
 * gatt's callback, so it sees the phone's writes, hands each written value to its device, and
 * passes every event on to the phone's own callback on the main looper, as a real stack would.
 */
package com.brinovia.feasyhome.light;

import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothProfile;
import android.os.Handler;
import android.os.Looper;

import java.util.LinkedHashSet;
import java.util.Set;
import java.util.UUID;

abstract class GattLink extends BluetoothGattCallback {
    private static final UUID CCCD = UUID.fromString("00002902-0000-1000-8000-00805f9b34fb");

    final BluetoothGatt gatt;
    final BluetoothGattCallback phone;
    final boolean proxy;
    final BluetoothGattCharacteristic out;
    /** The proxy's accept list of destination addresses. */
    final Set<Integer> filter = new LinkedHashSet<>();
    private final String mac;
    private final Handler handler = new Handler(Looper.getMainLooper());
    private boolean notifying;

    GattLink(String mac, BluetoothGatt gatt, BluetoothGattCallback phone, boolean proxy, BluetoothGattCharacteristic out) {
        this.mac = mac;
        this.gatt = gatt;
        this.phone = phone;
        this.proxy = proxy;
        this.out = out;
    }

    /** A value the phone wrote, handed over after the phone has seen its write confirmed. */
    abstract void onWrite(byte[] value);

    boolean isUp() {
        return notifying && shadowOf(gatt).isConnected();
    }

    void notify(byte[] value) {
        handler.post(() -> {
            if (isUp()) {
                out.setValue(value);
                phone.onCharacteristicChanged(gatt, out, value);
            }
        });
    }

    void disconnect() {
        handler.post(() -> {
            if (shadowOf(gatt).isConnected()) {
                shadowOf(gatt).notifyDisconnection(mac);
            }
        });
    }

    @Override
    public void onConnectionStateChange(BluetoothGatt g, int status, int newState) {
        if (newState != BluetoothProfile.STATE_CONNECTED) {
            notifying = false;
        }
        handler.post(() -> phone.onConnectionStateChange(g, status, newState));
    }

    @Override
    public void onServicesDiscovered(BluetoothGatt g, int status) {
        handler.post(() -> phone.onServicesDiscovered(g, status));
    }

    @Override
    public void onMtuChanged(BluetoothGatt g, int mtu, int status) {
        handler.post(() -> phone.onMtuChanged(g, mtu, status));
    }

    @Override
    public void onDescriptorWrite(BluetoothGatt g, BluetoothGattDescriptor descriptor, int status) {
        if (descriptor.getCharacteristic() == out && CCCD.equals(descriptor.getUuid())) {
            notifying = (descriptor.getValue()[0] & 0x01) != 0;
        }
        handler.post(() -> phone.onDescriptorWrite(g, descriptor, status));
    }

    @Override
    public void onCharacteristicWrite(BluetoothGatt g, BluetoothGattCharacteristic characteristic, int status) {
        byte[] value = characteristic.getValue().clone();
        handler.post(() -> phone.onCharacteristicWrite(g, characteristic, status));
        handler.post(() -> onWrite(value));
    }
}

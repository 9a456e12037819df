/*
 * Part of the stand-in devices (StandInLight, StandInMeshDevice) for Robolectric's Bluetooth
 * shadows: one GATT connection of the phone to a stand-in device. It offers the device's service on
 * the connection and is installed as the shadow gatt's callback, so it sees the phone's writes,
 * hands each written value to its device, and passes every event on to the phone's own callback on
 * the main looper, as a real stack would. It also holds what both devices do alike: advertising
 * on the shadow scanner and the byte helpers.
 */
package com.brinovia.feasyhome.light;

import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothProfile;
import android.bluetooth.le.BluetoothLeScanner;
import android.bluetooth.le.ScanRecord;
import android.bluetooth.le.ScanResult;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;

import org.robolectric.shadows.ShadowBluetoothGatt;
import org.robolectric.util.ReflectionHelpers;

import java.io.ByteArrayOutputStream;
import java.util.LinkedHashSet;
import java.util.Set;
import java.util.UUID;

abstract class GattLink extends BluetoothGattCallback {
    static final UUID PROXY_SERVICE = uuid16(0x1828);
    static final UUID PROXY_DATA_IN = uuid16(0x2ADD);
    static final UUID PROXY_DATA_OUT = uuid16(0x2ADE);
    private static final UUID CCCD = uuid16(0x2902);

    final BluetoothGatt gatt;
    final BluetoothGattCallback phone;
    final boolean proxy;
    final BluetoothGattCharacteristic out;
    /** The proxy's accept list of destination addresses. */
    final Set<Integer> filter = new LinkedHashSet<>();
    private final String mac;
    private final Handler handler = new Handler(Looper.getMainLooper());
    private boolean notifying;

    /**
     * Offers the service on the phone's new connection: the phone writes to characteristic in (with
     * the given write property) and is notified through characteristic out.
     */
    GattLink(String mac, BluetoothGatt gatt, boolean proxy, UUID service, UUID in, int inProperty, UUID out) {
        this.mac = mac;
        this.gatt = gatt;
        this.proxy = proxy;
        ShadowBluetoothGatt shadow = shadowOf(gatt);
        phone = shadow.getGattCallback();
        this.out = new BluetoothGattCharacteristic(out, BluetoothGattCharacteristic.PROPERTY_NOTIFY, 0);
        this.out.addDescriptor(new BluetoothGattDescriptor(CCCD,
                BluetoothGattDescriptor.PERMISSION_READ | BluetoothGattDescriptor.PERMISSION_WRITE));
        BluetoothGattService gattService = new BluetoothGattService(service, BluetoothGattService.SERVICE_TYPE_PRIMARY);
        gattService.addCharacteristic(new BluetoothGattCharacteristic(in, inProperty, BluetoothGattCharacteristic.PERMISSION_WRITE));
        gattService.addCharacteristic(this.out);
        shadow.setGattCallback(this);
        shadow.addDiscoverableService(gattService);
        shadow.allowCharacteristicNotification(this.out);
    }

    /** Tells the phone that the connection is up. */
    void connect() {
        shadowOf(gatt).notifyConnection(mac);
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

    // advertising

    /** Replaces the device's current advert (null if none) by one with these advertising bytes; answers the new one. */
    static ScanResult advertise(BluetoothDevice device, ScanResult current, byte[] bytes) {
        stopAdvertising(current);
        ScanResult advert = new ScanResult(device, ScanRecord.parseFromBytes(bytes), -50, SystemClock.elapsedRealtimeNanos());
        shadowOf(scanner()).addScanResult(advert);
        return advert;
    }

    static void stopAdvertising(ScanResult advert) {
        if (advert != null) {
            Set<?> results = ReflectionHelpers.getField(shadowOf(scanner()), "scanResults");
            results.remove(advert);
        }
    }

    private static BluetoothLeScanner scanner() {
        return BluetoothAdapter.getDefaultAdapter().getBluetoothLeScanner();
    }

    // bytes

    static byte[] macBytes(String mac) {
        byte[] bytes = new byte[6];
        String[] parts = mac.split(":");
        for (int i = 0; i < 6; i++) {
            bytes[i] = (byte) Integer.parseInt(parts[i], 16);
        }
        return bytes;
    }

    static UUID uuid16(int shortUuid) {
        return UUID.fromString(String.format("0000%04x-0000-1000-8000-00805f9b34fb", shortUuid));
    }

    static int u16be(byte[] bytes, int offset) {
        return (bytes[offset] & 0xFF) << 8 | (bytes[offset + 1] & 0xFF);
    }

    static int u16le(byte[] bytes, int offset) {
        return (bytes[offset] & 0xFF) | (bytes[offset + 1] & 0xFF) << 8;
    }

    static byte[] concat(byte[]... parts) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        for (byte[] part : parts) {
            out.write(part, 0, part.length);
        }
        return out.toByteArray();
    }
}

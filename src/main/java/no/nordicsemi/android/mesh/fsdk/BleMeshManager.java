/*
 * Keeps a GATT link to one mesh node. When services are discovered, the proxy service is preferred
 * over the provisioning service, and the data-in and data-out characteristics of the chosen
 * service are stored. initialize then routes data-out notifications to meshCallbacks, asks for a
 * larger MTU and turns notifications on. sendPdu writes to data-in and reports each completed
 * write through onDataSent. Both data paths use meshCallbacks, so setGattCallbacks must receive a
 * BleMeshManagerCallbacks before the connection starts.
 */
package no.nordicsemi.android.mesh.fsdk;

import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattService;
import android.content.Context;

import androidx.annotation.NonNull;

import java.util.UUID;

import no.nordicsemi.android.ble.BleManager;
import no.nordicsemi.android.ble.BleManagerCallbacks;

/**
 * GATT link to a mesh node, over its provisioning service (0x1827) or its proxy service (0x1828),
 * on Nordic's BLE library. PDUs are written to the service's data-in characteristic and arrive
 * as notifications of its data-out characteristic.
 */
public class BleMeshManager extends BleManager {
    public static final UUID MESH_PROVISIONING_UUID = UUID.fromString("00001827-0000-1000-8000-00805f9b34fb");
    public static final UUID MESH_PROVISIONING_DATA_IN = UUID.fromString("00002adb-0000-1000-8000-00805f9b34fb");
    public static final UUID MESH_PROVISIONING_DATA_OUT = UUID.fromString("00002adc-0000-1000-8000-00805f9b34fb");
    public static final UUID MESH_PROXY_UUID = UUID.fromString("00001828-0000-1000-8000-00805f9b34fb");
    public static final UUID MESH_PROXY_DATA_IN = UUID.fromString("00002add-0000-1000-8000-00805f9b34fb");
    public static final UUID MESH_PROXY_DATA_OUT = UUID.fromString("00002ade-0000-1000-8000-00805f9b34fb");

    private BleMeshManagerCallbacks meshCallbacks;
    private BluetoothGattCharacteristic dataIn;
    private BluetoothGattCharacteristic dataOut;
    private boolean clearCacheRequired;

    public BleMeshManager(@NonNull Context context) {
        super(context);
    }

    @Override
    public void setGattCallbacks(@NonNull BleManagerCallbacks callbacks) {
        super.setGattCallbacks(callbacks);
        // The cast throws ClassCastException for plain BleManagerCallbacks, and meshCallbacks
        // stays null until this method runs.
        meshCallbacks = (BleMeshManagerCallbacks) callbacks;
    }

    /** The next disconnection also refreshes the device's GATT cache. */
    public void setClearCacheRequired() {
        clearCacheRequired = true;
    }

    @Override
    protected boolean shouldClearCacheWhenDisconnected() {
        // The flag is cleared as it is read, so one call to setClearCacheRequired affects only one
        // disconnection.
        boolean clear = clearCacheRequired;
        clearCacheRequired = false;
        return clear;
    }

    public void sendPdu(byte[] pdu) {
        // Write without response; the completion callback reports the MTU as it is when the write
        // finishes.
        writeCharacteristic(dataIn, pdu, BluetoothGattCharacteristic.WRITE_TYPE_NO_RESPONSE)
                .with((device, data) -> meshCallbacks.onDataSent(device, getMtu(), data.getValue()))
                .enqueue();
    }

    public int getMaximumPacketSize() {
        // A write carries a 3-byte ATT header (opcode and handle), so an MTU of 517 leaves 514
        // bytes and the default 23 leaves 20.
        return getMtu() - 3;
    }

    @NonNull
    @Override
    protected BleManagerGattCallback getGattCallback() {
        return new MeshGattCallback();
    }

    private class MeshGattCallback extends BleManagerGattCallback {

        @Override
        protected boolean isRequiredServiceSupported(@NonNull BluetoothGatt gatt) {
            // Proxy is checked first, so a node that exposes both services is used as a proxy.
            BluetoothGattService service = gatt.getService(MESH_PROXY_UUID);
            if (service != null) {
                dataIn = service.getCharacteristic(MESH_PROXY_DATA_IN);
                dataOut = service.getCharacteristic(MESH_PROXY_DATA_OUT);
            } else if ((service = gatt.getService(MESH_PROVISIONING_UUID)) != null) {
                dataIn = service.getCharacteristic(MESH_PROVISIONING_DATA_IN);
                dataOut = service.getCharacteristic(MESH_PROVISIONING_DATA_OUT);
            }
            // The device is accepted only if both characteristics were found.
            return dataIn != null && dataOut != null;
        }

        @Override
        protected void initialize() {
            // The handler is registered before notifications are enabled, so the first
            // notification already has somewhere to go.
            setNotificationCallback(dataOut)
                    .with((device, data) -> meshCallbacks.onDataReceived(device, getMtu(), data.getValue()));
            // 517 is the largest ATT MTU Android can request; the peer may agree to less, and
            // getMtu returns the agreed value.
            requestMtu(517).enqueue();
            enableNotifications(dataOut).enqueue();
        }

        @Override
        protected void onServicesInvalidated() {
            // Cleared so that characteristics from an outdated GATT database are not used again.
            dataIn = null;
            dataOut = null;
        }
    }
}

package no.nordicsemi.android.mesh.fsdk;

import android.bluetooth.BluetoothDevice;

import no.nordicsemi.android.ble.BleManagerCallbacks;

/**
 * Connection events of {@link BleMeshManager}, plus the mesh PDUs that pass over the link.
 */
public interface BleMeshManagerCallbacks extends BleManagerCallbacks {

    /** A PDU arrived on the data-out characteristic. */
    void onDataReceived(BluetoothDevice bluetoothDevice, int mtu, byte[] pdu);

    /** A PDU was written to the data-in characteristic. */
    void onDataSent(BluetoothDevice device, int mtu, byte[] pdu);
}

package no.nordicsemi.android.mesh.fsdk;

import android.bluetooth.BluetoothDevice;

/** The state of a connection to a mesh node. */
public interface FscConnectCallback {
    /** The link is up and its notifications are on. */
    void onDeviceReady(BluetoothDevice device);

    void onFail(String message);

    void onDisconnected(BluetoothDevice device);
}

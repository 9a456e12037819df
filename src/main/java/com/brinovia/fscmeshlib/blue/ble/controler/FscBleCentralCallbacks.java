package com.brinovia.fscmeshlib.blue.ble.controler;

import android.bluetooth.BluetoothGatt;

import com.brinovia.fscmeshlib.blue.common.bean.ConnectType;
import com.brinovia.fscmeshlib.blue.common.controler.FscCentralCallbacks;

/**
 * Events of the GATT AT-command link. packetReceived(address, text, characteristicUuid, bytes)
 * carries each notification of the module, text being its bytes as ASCII.
 */
public interface FscBleCentralCallbacks extends FscCentralCallbacks {
    /**
     * Called once per connection, after notifications are on and the MTU exchange has ended, just
     * before "$OpenAtEngine$" is written.
     */
    default void blePeripheralConnected(BluetoothGatt gatt, String address, ConnectType type) {
    }

    /**
     * The link is closed, or could not be set up; status is the GATT status.
     */
    default void blePeripheralDisconnected(BluetoothGatt gatt, String address, int status) {
    }
}

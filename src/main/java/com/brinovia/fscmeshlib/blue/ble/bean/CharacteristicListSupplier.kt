/*
 * Supplies a new, empty LinkedList of GATT characteristics on every invocation, so two callers
 * never get the same list.
 */
package com.brinovia.fscmeshlib.blue.ble.bean

import android.bluetooth.BluetoothGattCharacteristic

import java.util.LinkedList

internal object CharacteristicListSupplier : () -> LinkedList<BluetoothGattCharacteristic> {
    override fun invoke(): LinkedList<BluetoothGattCharacteristic> {
        return LinkedList()
    }
}

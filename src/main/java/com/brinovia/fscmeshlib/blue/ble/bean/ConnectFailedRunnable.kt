/*
 * A Runnable that reports a failed connection: it first fails the wrapper's connect callback, then
 * tells the central callbacks that the peripheral disconnected, passing the GATT status along.
 */
package com.brinovia.fscmeshlib.blue.ble.bean

import android.bluetooth.BluetoothGatt

internal class ConnectFailedRunnable(
    private val wrapper: BluetoothDeviceWrapper,
    private val gatt: BluetoothGatt,
    private val status: Int
) : Runnable {
    override fun run() {
        wrapper.connectCallback.failure(wrapper)
        wrapper.mFscBleCentralCallbacks.blePeripheralDisconnected(
            gatt, wrapper.mAddress, status
        )
    }
}

/*
 * A Runnable that reports a failed setup with the same two steps as a connect failure: it fails
 * the connect callback, then reports a disconnection with the GATT status.
 */
package com.brinovia.fscmeshlib.blue.ble.bean

import android.bluetooth.BluetoothGatt

internal class SetupFailedRunnable(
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

package com.brinovia.fscmeshlib.blue.ble.bean

/**
 * Told when a connection fails or is lost, before the disconnect is reported to the callbacks.
 */
internal fun interface ConnectCallback {
    /**
     * In FscBleCentralApiImp this is release, which drops the connection so that its later events
     * are ignored.
     */
    fun failure(wrapper: BluetoothDeviceWrapper)
}

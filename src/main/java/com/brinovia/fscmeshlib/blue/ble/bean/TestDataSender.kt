/*
 * On send, builds test data of the given length and hands it to the wrapper's file-sending path.
 */
package com.brinovia.fscmeshlib.blue.ble.bean

import com.brinovia.fscmeshlib.blue.common.utils.createTestData

internal class TestDataSender(
    private val length: Int,
    private val wrapper: BluetoothDeviceWrapper
) {

    suspend fun send() {
        val testData = createTestData(length)
        wrapper.sendFile(testData)
    }
}

/*
 * Streams an input source to a BLE peripheral in packets no larger than the wrapper's maximum
 * packet size, writing each one through GATT. send closes the stream when it finishes, and sendAll
 * loops through read, wait and write. It polls shared wrapper flags for pause, flow-control
 * credits and device busy, and it reports each packet and its percentage progress through the
 * central callbacks. Cancelling the scope stops the loop before the next write.
 */
package com.brinovia.fscmeshlib.blue.ble.bean

import android.bluetooth.BluetoothGattCharacteristic

import com.brinovia.fscmeshlib.blue.common.utils.MsgLogger

import java.io.InputStream

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive

internal class FileSendCoroutine(
    private val stream: InputStream,
    private val wrapper: BluetoothDeviceWrapper,
    private val characteristic: BluetoothGattCharacteristic
) {
    suspend fun send(scope: CoroutineScope) {
        stream.use {
            sendAll(it, scope)
        }
    }

    private suspend fun sendAll(stream: InputStream, scope: CoroutineScope) {
        var sendLength = 0
        // The total for the progress percentage is taken once, before any read.
        val lengthAll = stream.available()
        MsgLogger.e("BLE sendFile mMaximumPacketByte => ${wrapper.mMaximumPacketByte}")
        // The buffer is reused for every read, and only the first tempLength bytes are sent.
        val buffer = ByteArray(wrapper.mMaximumPacketByte)
        while (true) {
            val tempLength = stream.read(buffer)
            if (tempLength != -1 && scope.isActive) {
                // Wait while sending is paused
                while (wrapper.mPauseSend) {
                    if (scope.isActive) {
                        delay(0)
                    } else {
                        break
                    }
                }
                if (scope.isActive) {
                    sendLength += tempLength
                    wrapper.mWriteCharacteristic?.value = buffer.sliceArray(0 until tempLength)
                    delay(wrapper.mSendInterval.toLong())
                    // With FACP2 flow control, wait until a packet may be sent
                    if (wrapper.FACP2) {
                        // Spins until something else grants a packet credit, then uses one up.
                        while (wrapper.mSendPacket <= 0) {
                            delay(0)
                        }
                        wrapper.mSendPacket--
                    }
                    // Wait until the device is no longer busy
                    while (wrapper.mDeviceBusy) {
                        delay(0)
                    }
                    wrapper.mFscBleCentralCallbacks.packetSend(
                        wrapper.mAddress,
                        String(characteristic.value),
                        characteristic.value
                    )
                    wrapper.mFscBleCentralCallbacks.sendPacketProgress(
                        wrapper.mAddress,
                        (sendLength.toFloat() / lengthAll * 100).toInt(),
                        characteristic.value
                    )
                    // Busy is set under the lock before the write, so the next packet waits in the
                    // busy loop until the flag is cleared.
                    synchronized(wrapper.mDeviceBusyLock) {
                        wrapper.mDeviceBusy = true
                    }
                    wrapper.mBluetoothGatt.writeCharacteristic(characteristic)
                }
            } else {
                break
            }
        }
    }
}

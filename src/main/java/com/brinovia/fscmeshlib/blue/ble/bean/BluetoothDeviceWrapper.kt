package com.brinovia.fscmeshlib.blue.ble.bean

import android.bluetooth.BluetoothGatt
import android.bluetooth.BluetoothGattCharacteristic

import com.brinovia.fscmeshlib.blue.ble.controler.FscBleCentralCallbacks
import com.brinovia.fscmeshlib.blue.ble.request.Request

import java.io.InputStream
import java.util.LinkedList

import kotlinx.coroutines.coroutineScope

/**
 * State of one GATT connection to a module. The AT-command fields are used on the main thread
 * only; the file-send fields are also read by FileSendCoroutine on its own thread.
 */
internal class BluetoothDeviceWrapper(
    @JvmField val mAddress: String,
    @JvmField var mFscBleCentralCallbacks: FscBleCentralCallbacks,
    @JvmField val connectCallback: ConnectCallback
) {
    /**
     * Set by FscBleCentralApiImp right after connectGatt returns. Its GATT events run later on the
     * main thread, so they find this set.
     */
    lateinit var mBluetoothGatt: BluetoothGatt

    /** The module's write characteristic, known once the services are discovered. */
    @JvmField
    var mWriteCharacteristic: BluetoothGattCharacteristic? = null

    /** Bytes per write: ATT MTU minus 3. */
    @JvmField
    var mMaximumPacketByte = 20

    /** Set once notifications are on and the MTU is settled. */
    @JvmField
    var mReady = false

    /** Commands waiting to be written. */
    @JvmField
    val mRequests: LinkedList<Request> = RequestListSupplier()

    /** The command written last, until the module answers "OK" or "ERROR...". */
    @JvmField
    var mCurrentRequest: Request? = null

    /** Packets of the commands, at most mMaximumPacketByte each, waiting for the previous write. */
    @JvmField
    val mPackets: LinkedList<ByteArray> = ByteArrayListSupplier()

    /** A write is on the air; cleared by onCharacteristicWrite. */
    @JvmField
    @Volatile
    var mDeviceBusy = false

    /**
     * Guards the writes of mDeviceBusy, which FileSendCoroutine also reads from its own thread.
     */
    @JvmField
    val mDeviceBusyLock = Any()

    // File sending
    @JvmField
    @Volatile
    var mPauseSend = false

    @JvmField
    var mSendInterval = 0

    /** Flow control by credits (mSendPacket); off. */
    @JvmField
    var FACP2 = false

    @JvmField
    @Volatile
    var mSendPacket = 0

    /**
     * Writes the stream to the write characteristic in packets; returns when all is sent.
     */
    suspend fun sendFile(stream: InputStream) = coroutineScope {
        // Throws if the services have not been discovered yet. coroutineScope returns only when
        // every coroutine started by send has finished.
        FileSendCoroutine(stream, this@BluetoothDeviceWrapper, mWriteCharacteristic!!).send(this)
    }
}

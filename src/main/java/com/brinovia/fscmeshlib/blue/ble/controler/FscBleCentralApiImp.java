/*
 * Runs the GATT link to modules, one BluetoothDeviceWrapper per address in mWrappers. GATT events
 * arrive off the main thread in GattCallback, which posts them to the main looper and drops any
 * whose wrapper is no longer the open one for its address. Setup moves one callback at a time:
 * connection, service discovery, notification descriptor, MTU, then handleReady. Commands pass
 * from mRequests to mCurrentRequest and are cut into mPackets with one write in flight, and a
 * reply notification releases the next command.
 */
package com.brinovia.fscmeshlib.blue.ble.controler;

import android.annotation.SuppressLint;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothManager;
import android.bluetooth.BluetoothProfile;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.brinovia.fscmeshlib.blue.ble.bean.BluetoothDeviceWrapper;
import com.brinovia.fscmeshlib.blue.ble.bean.ConnectFailedRunnable;
import com.brinovia.fscmeshlib.blue.ble.bean.SetupFailedRunnable;
import com.brinovia.fscmeshlib.blue.ble.request.Request;
import com.brinovia.fscmeshlib.blue.common.bean.ConnectType;

import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

/**
 * The AT-command link over GATT. The module offers service 0xFFF0 with a notify characteristic
 * 0xFFF1 (its replies, ASCII, one line per notification) and a write characteristic 0xFFF2 (the
 * commands). Connecting: connectGatt, discover services, enable notifications on 0xFFF1 (CCCD
 * 0x2902), ask for an MTU of 247, then blePeripheralConnected(.., MODIFY) and write
 * "$OpenAtEngine$", which the module answers with "OK,Opened$". Each write carries at most
 * MTU - 3 bytes, so longer commands go in several writes.
 * <p>
 * GATT events are handled on the main thread, where the callbacks are called too.
 */
@SuppressLint("MissingPermission")
public class FscBleCentralApiImp implements FscBleCentralApi {
    private static final UUID SERVICE_UUID =
            UUID.fromString("0000fff0-0000-1000-8000-00805f9b34fb");
    private static final UUID NOTIFY_UUID =
            UUID.fromString("0000fff1-0000-1000-8000-00805f9b34fb");
    private static final UUID WRITE_UUID =
            UUID.fromString("0000fff2-0000-1000-8000-00805f9b34fb");
    private static final UUID CCCD_UUID =
            UUID.fromString("00002902-0000-1000-8000-00805f9b34fb");
    /**
     * Written directly by handleReady, not through mRequests, so it never becomes mCurrentRequest
     * and its reply does not trigger endATCommand.
     */
    private static final byte[] OPEN_AT_ENGINE =
            "$OpenAtEngine$".getBytes(StandardCharsets.US_ASCII);
    /**
     * When granted, each write carries 247 - 3 = 244 bytes instead of the default 20.
     */
    private static final int MTU = 247;

    private static FscBleCentralApiImp sInstance;

    private final Context mContext;
    /**
     * Every GATT event and the disconnect report run on the main looper, so wrapper state is
     * changed from one thread.
     */
    private final Handler mHandler = new Handler(Looper.getMainLooper());
    /** Open connections by address. */
    private final Map<String, BluetoothDeviceWrapper> mWrappers = new HashMap<>();
    private BluetoothAdapter mBluetoothAdapter;
    private FscBleCentralCallbacks mCallbacks = new FscBleCentralCallbacksImp();

    public static synchronized FscBleCentralApi getInstance(Context context) {
        // Compared by reference with the application context; a different one builds a new
        // instance, and the old instance's open connections are no longer reachable through
        // getInstance.
        if (sInstance == null || sInstance.mContext != context.getApplicationContext()) {
            sInstance = new FscBleCentralApiImp(context);
        }
        return sInstance;
    }

    private FscBleCentralApiImp(Context context) {
        mContext = context.getApplicationContext();
    }

    @Override
    public void initialize() {
        BluetoothManager manager =
                (BluetoothManager) mContext.getSystemService(Context.BLUETOOTH_SERVICE);
        // mBluetoothAdapter stays null until this runs and connectToModify reads it, so initialize
        // must come first.
        mBluetoothAdapter = manager.getAdapter();
    }

    @Override
    public void setCallbacks(FscBleCentralCallbacks callbacks) {
        mCallbacks = callbacks;
        // Each wrapper holds the callbacks it was given at connect time, so open connections are
        // updated here too.
        for (BluetoothDeviceWrapper wrapper : mWrappers.values()) {
            wrapper.mFscBleCentralCallbacks = callbacks;
        }
    }

    @Override
    public void connectToModify(String address) {
        // A link left open by an earlier session is dropped without a report.
        BluetoothDeviceWrapper old = mWrappers.remove(address);
        if (old != null) {
            old.mBluetoothGatt.disconnect();
            old.mBluetoothGatt.close();
        }
        // this::release becomes the wrapper's ConnectCallback.
        BluetoothDeviceWrapper wrapper =
                new BluetoothDeviceWrapper(address, mCallbacks, this::release);
        // Registered before connectGatt so isOpen accepts this connection's first events; an
        // earlier wrapper for this address fails isOpen from now on and its queued events are
        // dropped.
        mWrappers.put(address, wrapper);
        BluetoothDevice device = mBluetoothAdapter.getRemoteDevice(address);
        // autoConnect is false for a direct LE connection. mBluetoothGatt is set before any posted
        // event can run, because this method runs on the main thread, where events are handled.
        wrapper.mBluetoothGatt = device.connectGatt(mContext, false, new GattCallback(wrapper),
                BluetoothDevice.TRANSPORT_LE);
    }

    @Override
    public void sendATCommand(String address, byte[] command) {
        BluetoothDeviceWrapper wrapper = mWrappers.get(address);
        if (wrapper == null) {
            // A command for an address with no open connection is dropped without a report.
            return;
        }
        wrapper.mRequests.add(new Request(command));
        // Writing starts only when no command awaits its reply; otherwise handleNotification takes
        // this one from the queue after the current reply.
        if (wrapper.mCurrentRequest == null) {
            sendNextRequest(wrapper);
        }
    }

    @Override
    public void disconnect(String address) {
        BluetoothDeviceWrapper wrapper = mWrappers.remove(address);
        if (wrapper == null) {
            return;
        }
        BluetoothGatt gatt = wrapper.mBluetoothGatt;
        gatt.disconnect();
        // The wrapper is already out of mWrappers, so any event still arriving for this gatt is
        // dropped by isOpen.
        gatt.close();
        FscBleCentralCallbacks callbacks = wrapper.mFscBleCentralCallbacks;
        // Reported later on the main looper with GATT_SUCCESS, to the callbacks the wrapper held
        // at this point.
        mHandler.post(() ->
                callbacks.blePeripheralDisconnected(gatt, address, BluetoothGatt.GATT_SUCCESS));
    }

    /**
     * Forgets a failed or lost connection (the wrapper's connectCallback).
     */
    private void release(BluetoothDeviceWrapper wrapper) {
        mWrappers.remove(wrapper.mAddress);
        wrapper.mBluetoothGatt.disconnect();
        wrapper.mBluetoothGatt.close();
    }

    /**
     * Whether the wrapper is still the open connection of its address; events of a released
     * connection are dropped.
     */
    private boolean isOpen(BluetoothDeviceWrapper wrapper) {
        return mWrappers.get(wrapper.mAddress) == wrapper;
    }

    private void handleConnectionState(BluetoothDeviceWrapper wrapper, BluetoothGatt gatt,
                                       int status, int newState) {
        // Any other status or state, including a link lost after setup, goes to
        // ConnectFailedRunnable.
        if (status == BluetoothGatt.GATT_SUCCESS && newState == BluetoothProfile.STATE_CONNECTED) {
            gatt.discoverServices();
        } else {
            new ConnectFailedRunnable(wrapper, gatt, status).run();
        }
    }

    private void handleServices(BluetoothDeviceWrapper wrapper, BluetoothGatt gatt, int status) {
        BluetoothGattService service =
                status == BluetoothGatt.GATT_SUCCESS ? gatt.getService(SERVICE_UUID) : null;
        if (service == null) {
            // A discovery that succeeds but lacks service 0xFFF0 is reported as GATT_FAILURE
            // rather than success.
            int error = status == BluetoothGatt.GATT_SUCCESS ? BluetoothGatt.GATT_FAILURE : status;
            new SetupFailedRunnable(wrapper, gatt, error).run();
            return;
        }
        BluetoothGattCharacteristic notify = service.getCharacteristic(NOTIFY_UUID);
        wrapper.mWriteCharacteristic = service.getCharacteristic(WRITE_UUID);
        // Notifications are enabled locally here and on the module by the CCCD write; its result
        // comes back in onDescriptorWrite.
        gatt.setCharacteristicNotification(notify, true);
        BluetoothGattDescriptor cccd = notify.getDescriptor(CCCD_UUID);
        cccd.setValue(BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE);
        gatt.writeDescriptor(cccd);
    }

    private void handleDescriptorWrite(BluetoothDeviceWrapper wrapper, BluetoothGatt gatt,
                                       int status) {
        if (status != BluetoothGatt.GATT_SUCCESS) {
            new SetupFailedRunnable(wrapper, gatt, status).run();
        } else if (!gatt.requestMtu(MTU)) {
            handleReady(wrapper);
        }
    }

    private void handleMtu(BluetoothDeviceWrapper wrapper, int mtu, int status) {
        // On failure the packet size is left as it was.
        if (status == BluetoothGatt.GATT_SUCCESS) {
            wrapper.mMaximumPacketByte = mtu - 3;
        }
        // A later onMtuChanged only updates the size; mReady keeps handleReady to once per
        // connection.
        if (!wrapper.mReady) {
            handleReady(wrapper);
        }
    }

    private void handleReady(BluetoothDeviceWrapper wrapper) {
        wrapper.mReady = true;
        // Connected is reported before the open command is written, so the caller knows the link
        // is up before the module's answer arrives through packetReceived.
        wrapper.mFscBleCentralCallbacks.blePeripheralConnected(
                wrapper.mBluetoothGatt, wrapper.mAddress, ConnectType.MODIFY);
        write(wrapper, OPEN_AT_ENGINE);
    }

    private void handleWritten(BluetoothDeviceWrapper wrapper) {
        synchronized (wrapper.mDeviceBusyLock) {
            // Each completed write, whatever its status, frees the link and sends the next packet.
            wrapper.mDeviceBusy = false;
        }
        writeNextPacket(wrapper);
    }

    /**
     * Reports a notification; an "OK" or "ERROR..." reply ends the current command.
     */
    private void handleNotification(BluetoothDeviceWrapper wrapper, String characteristic,
                                    byte[] value) {
        // Each notification is decoded as ASCII and reported first, whether or not it ends a
        // command.
        String text = new String(value, StandardCharsets.US_ASCII);
        wrapper.mFscBleCentralCallbacks.packetReceived(
                wrapper.mAddress, text, characteristic, value);
        // Trimmed so line endings do not matter: "OK\r\n" ends the command, "OK,Opened$" does not,
        // and "ERROR" with any suffix does.
        String reply = text.trim();
        // isOpen is checked again because packetReceived may have disconnected or reconnected this
        // address.
        if (isOpen(wrapper) && wrapper.mCurrentRequest != null
                && (reply.equals("OK") || reply.startsWith("ERROR"))) {
            wrapper.mCurrentRequest = null;
            if (wrapper.mRequests.isEmpty()) {
                // endATCommand fires only when a command was current and the queue is empty, so
                // once per run of queued commands.
                wrapper.mFscBleCentralCallbacks.endATCommand();
            } else {
                sendNextRequest(wrapper);
            }
        }
    }

    private void sendNextRequest(BluetoothDeviceWrapper wrapper) {
        // Called only with a non-empty queue: sendATCommand has just added, and handleNotification
        // has checked isEmpty.
        wrapper.mCurrentRequest = wrapper.mRequests.poll();
        write(wrapper, wrapper.mCurrentRequest.data);
    }

    /**
     * Queues the bytes in packets of at most mMaximumPacketByte.
     */
    private void write(BluetoothDeviceWrapper wrapper, byte[] data) {
        // Example: a 600-byte command with 244-byte packets gives 244, 244 and 112 bytes; the
        // 14-byte open command at the default 20 is one packet. An empty array adds no packet.
        for (int start = 0; start < data.length; start += wrapper.mMaximumPacketByte) {
            wrapper.mPackets.add(Arrays.copyOfRange(data, start,
                    Math.min(data.length, start + wrapper.mMaximumPacketByte)));
        }
        writeNextPacket(wrapper);
    }

    private void writeNextPacket(BluetoothDeviceWrapper wrapper) {
        // At most one write is in flight; the rest wait until handleWritten clears mDeviceBusy.
        if (wrapper.mDeviceBusy || wrapper.mPackets.isEmpty()) {
            return;
        }
        BluetoothGattCharacteristic characteristic = wrapper.mWriteCharacteristic;
        characteristic.setValue(wrapper.mPackets.poll());
        synchronized (wrapper.mDeviceBusyLock) {
            wrapper.mDeviceBusy = true;
        }
        wrapper.mBluetoothGatt.writeCharacteristic(characteristic);
    }

    /**
     * Hands each event of one connection to the main thread; values are copied first, as the
     * stack may reuse the characteristic.
     */
    private class GattCallback extends BluetoothGattCallback {
        private final BluetoothDeviceWrapper mWrapper;

        GattCallback(BluetoothDeviceWrapper wrapper) {
            mWrapper = wrapper;
        }

        /**
         * isOpen is checked when the event runs, not when it arrives, so events already queued
         * when the connection is released or replaced are dropped as well.
         */
        private void post(Runnable event) {
            mHandler.post(() -> {
                if (isOpen(mWrapper)) {
                    event.run();
                }
            });
        }

        @Override
        public void onConnectionStateChange(BluetoothGatt gatt, int status, int newState) {
            post(() -> handleConnectionState(mWrapper, gatt, status, newState));
        }

        @Override
        public void onServicesDiscovered(BluetoothGatt gatt, int status) {
            post(() -> handleServices(mWrapper, gatt, status));
        }

        @Override
        public void onDescriptorWrite(BluetoothGatt gatt, BluetoothGattDescriptor descriptor,
                                      int status) {
            post(() -> handleDescriptorWrite(mWrapper, gatt, status));
        }

        @Override
        public void onMtuChanged(BluetoothGatt gatt, int mtu, int status) {
            post(() -> handleMtu(mWrapper, mtu, status));
        }

        @Override
        public void onCharacteristicWrite(BluetoothGatt gatt,
                                          BluetoothGattCharacteristic characteristic, int status) {
            post(() -> handleWritten(mWrapper));
        }

        @Override
        public void onCharacteristicChanged(BluetoothGatt gatt,
                                            BluetoothGattCharacteristic characteristic) {
            byte[] value = characteristic.getValue().clone();
            // Passed to packetReceived as the characteristic argument, in UUID.toString form with
            // lower-case hex.
            String uuid = characteristic.getUuid().toString();
            post(() -> handleNotification(mWrapper, uuid, value));
        }
    }
}

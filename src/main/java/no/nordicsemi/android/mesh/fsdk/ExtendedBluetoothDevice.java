package no.nordicsemi.android.mesh.fsdk;

import android.bluetooth.BluetoothDevice;
import android.os.ParcelUuid;

import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.Locale;

import no.nordicsemi.android.mesh.MeshManagerApi;
import no.nordicsemi.android.support.v18.scanner.ScanRecord;
import no.nordicsemi.android.support.v18.scanner.ScanResult;

/**
 * A device found by a scan. An unprovisioned device's raw record carries, in its manufacturer
 * data, the firmware version as 7 ASCII characters at bytes 42-48, then the company byte 0xA0,
 * the product id and the sub-type at bytes 49, 50 and 51 (the bytes the scan filter checks).
 */
public class ExtendedBluetoothDevice {
    private final BluetoothDevice device;
    private final String deviceVer;
    private final String secondType;
    private final byte[] serverData;

    public ExtendedBluetoothDevice(ScanResult result) {
        device = result.getDevice();
        ScanRecord record = result.getScanRecord();
        byte[] bytes = record == null ? null : record.getBytes();
        // The record must reach byte 51, the sub-type, before bytes 42-51 are read. Shorter
        // records give a null version and sub-type.
        if (bytes != null && bytes.length > 51) {
            deviceVer = new String(Arrays.copyOfRange(bytes, 42, 49), StandardCharsets.US_ASCII);
            // A negative byte prints unsigned, so 0x80 gives "80", not "FFFFFF80".
            secondType = String.format(Locale.US, "%02X", bytes[51]);
        } else {
            deviceVer = null;
            secondType = null;
        }
        // Read apart from the raw bytes, so this can be set even when the record is too short for
        // the version and sub-type.
        serverData = record == null ? null : record.getServiceData(new ParcelUuid(MeshManagerApi.MESH_PROVISIONING_UUID));
    }

    public BluetoothDevice getDevice() {
        return device;
    }

    public String getAddress() {
        return device.getAddress();
    }

    /** The firmware version, e.g. "1.0.0.3"; null if the record has none. */
    public String getDevice_ver() {
        return deviceVer;
    }

    /** The sub-type as two upper-case hex digits, e.g. "08"; null if the record has none. */
    public String getSecondType() {
        return secondType;
    }

    /** The provisioning service data: device UUID (16) and OOB information (2). */
    public byte[] getServerData() {
        return serverData;
    }
}

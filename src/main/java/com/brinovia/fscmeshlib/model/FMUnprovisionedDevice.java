package com.brinovia.fscmeshlib.model;

import android.os.Parcel;
import android.os.Parcelable;

import com.brinovia.fscmeshlib.sdk.repository.MeshServiceUuids;
import com.brinovia.fscmeshlib.sdk.repository.ScannerUtils;
import com.brinovia.fscmeshlib.sdk.utils.ScanDataUtils;

import no.nordicsemi.android.support.v18.scanner.ScanRecord;
import no.nordicsemi.android.support.v18.scanner.ScanResult;

/**
 * A device found by a scan, as shown in the device lists. Equal when the Bluetooth address is.
 * <p>
 * The service data of the Mesh Provisioning Service (0x1827) starts with the 16-byte device UUID:
 * bytes 0-5 are the module's MAC address (FMeshSDK reverses them for the device key, the byte order
 * of the AT link), byte 6 is the device type (7 = a light), the rest is the module's own.
 */
public class FMUnprovisionedDevice implements Parcelable {
    private final ScanResult mScanResult;
    /** Always 1 where the SDK creates a device; its meaning is not known. */
    private final int mFlag;
    private int mRssi;
    private Boolean mIsCheck = false;

    public FMUnprovisionedDevice(ScanResult scanResult, int flag) {
        mScanResult = scanResult;
        mFlag = flag;
        // Copied once. Later readings go through setRssi, and the scan result keeps its first
        // value.
        mRssi = scanResult.getRssi();
    }

    protected FMUnprovisionedDevice(Parcel in) {
        // Fields are read in the same order writeToParcel writes them.
        mScanResult = in.readParcelable(ScanResult.class.getClassLoader());
        mFlag = in.readInt();
        mRssi = in.readInt();
        // readValue keeps a null Boolean, which readInt could not.
        mIsCheck = (Boolean) in.readValue(Boolean.class.getClassLoader());
    }

    public static final Creator<FMUnprovisionedDevice> CREATOR =
            new Creator<FMUnprovisionedDevice>() {
                @Override
                public FMUnprovisionedDevice createFromParcel(Parcel in) {
                    return new FMUnprovisionedDevice(in);
                }

                @Override
                public FMUnprovisionedDevice[] newArray(int size) {
                    return new FMUnprovisionedDevice[size];
                }
            };

    public ScanResult getScanResult() {
        return mScanResult;
    }

    /**
     * The Bluetooth address, "AA:BB:CC:DD:EE:FF".
     */
    public String getAddress() {
        // equals and hashCode depend on this value alone.
        return mScanResult.getDevice().getAddress();
    }

    /**
     * The advertised local name, or null.
     */
    public String getName() {
        ScanRecord record = mScanResult.getScanRecord();
        return record == null ? null : record.getDeviceName();
    }

    public int getRssi() {
        return mRssi;
    }

    public void setRssi(int rssi) {
        mRssi = rssi;
    }

    public Boolean getIsCheck() {
        return mIsCheck;
    }

    public void setIsCheck(Boolean isCheck) {
        mIsCheck = isCheck;
    }

    /**
     * The device type: byte 6 of the provisioning service data.
     */
    public int getDeviceType() {
        // Needs provisioning service data of at least 7 bytes. & 0xFF gives 0 to 255.
        return ScanDataUtils.getServiceData(mScanResult, MeshServiceUuids.MESH_PROVISIONING_UUID)[6] & 0xFF;
    }

    /**
     * The device UUID: the first 16 bytes of the provisioning service data as 32 upper-case hex
     * digits.
     */
    public String getUnProvisionDeviceUuid() {
        // Needs at least 16 bytes of service data. For example, 16 bytes give exactly 32 hex
        // digits.
        return ScannerUtils.bytesToHex(ScanDataUtils.getServiceData(mScanResult, MeshServiceUuids.MESH_PROVISIONING_UUID)).substring(0, 32);
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        if (!(o instanceof FMUnprovisionedDevice)) {
            return false;
        }
        // Flag, RSSI and check state are ignored, so a newer scan of the same device is equal to
        // an older one.
        return getAddress().equals(((FMUnprovisionedDevice) o).getAddress());
    }

    @Override
    public int hashCode() {
        // Hashes the address only, to match equals.
        return getAddress().hashCode();
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // This order must match the Parcel constructor.
        dest.writeParcelable(mScanResult, flags);
        dest.writeInt(mFlag);
        dest.writeInt(mRssi);
        dest.writeValue(mIsCheck);
    }
}

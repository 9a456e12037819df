package com.brinovia.fscmeshlib.sdk.utils;

import android.os.ParcelUuid;

import java.util.UUID;

import no.nordicsemi.android.support.v18.scanner.ScanRecord;
import no.nordicsemi.android.support.v18.scanner.ScanResult;

/**
 * Byte helpers for scan results.
 */
public class ScanDataUtils {
    /**
     * The advertised service data of the given service, or null if the result carries none.
     */
    public static byte[] getServiceData(ScanResult result, UUID serviceUuid) {
        ScanRecord record = result.getScanRecord();
        // No scan record gives null, the same as a record without this service's data.
        if (record == null) {
            return null;
        }
        return record.getServiceData(new ParcelUuid(serviceUuid));
    }

    /**
     * A copy of the bytes in reverse order.
     */
    public static byte[] reverse(byte[] bytes) {
        // The input is left untouched; empty input gives an empty array. Example: {1, 2, 3} gives
        // {3, 2, 1}.
        byte[] reversed = new byte[bytes.length];
        for (int i = 0; i < bytes.length; i++) {
            reversed[i] = bytes[bytes.length - 1 - i];
        }
        return reversed;
    }
}

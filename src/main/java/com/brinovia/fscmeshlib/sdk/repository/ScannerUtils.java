package com.brinovia.fscmeshlib.sdk.repository;

import android.content.Context;

/**
 * Access to the scanner repository, and hex formatting.
 */
public class ScannerUtils {
    private static ScannerRepository sScannerRepository;

    /**
     * The scanner repository (one per process).
     */
    public static synchronized ScannerRepository getScannerRepository(Context context) {
        // Synchronized, so concurrent first calls share one instance.
        if (sScannerRepository == null) {
            sScannerRepository = new ScannerRepository();
        }
        return sScannerRepository;
    }

    /**
     * The bytes as upper-case hex, two digits each, without prefix.
     */
    public static String bytesToHex(byte[] bytes) {
        StringBuilder hex = new StringBuilder(bytes.length * 2);
        for (byte b : bytes) {
            // b & 0xFF drops the sign, so -1 gives FF, not FFFFFFFF.
            hex.append(String.format("%02X", b & 0xFF));
        }
        return hex.toString();
    }
}

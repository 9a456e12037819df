package com.brinovia.fscmeshlib.sdk.repository;

import com.brinovia.fscmeshlib.model.FMUnprovisionedDevice;

import no.nordicsemi.android.support.v18.scanner.ScanResult;

/**
 * Listener of ScannerRepository.
 */
public interface ScannerListener {
    /**
     * A device found by a scan on the Mesh Provisioning Service.
     */
    default void onUnprovisionedDeviceFound(FMUnprovisionedDevice device) {
    }

    /**
     * A result of any other scan (the Mesh Proxy Service).
     */
    void onScanResult(ScanResult result);
}

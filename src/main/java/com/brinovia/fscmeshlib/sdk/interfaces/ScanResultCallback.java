package com.brinovia.fscmeshlib.sdk.interfaces;

import com.brinovia.fscmeshlib.model.FMUnprovisionedDevice;

/**
 * Unprovisioned devices found by the scan.
 */
public interface ScanResultCallback {
    /**
     * Called for each unprovisioned device result the scan delivers.
     */
    void scannerResult(FMUnprovisionedDevice unprovisionedDevice);
}

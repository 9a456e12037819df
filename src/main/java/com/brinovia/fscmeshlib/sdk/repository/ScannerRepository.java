package com.brinovia.fscmeshlib.sdk.repository;

import android.os.ParcelUuid;

import com.brinovia.fscmeshlib.model.FMUnprovisionedDevice;

import java.util.Collections;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.CopyOnWriteArraySet;

import no.nordicsemi.android.support.v18.scanner.BluetoothLeScannerCompat;
import no.nordicsemi.android.support.v18.scanner.ScanCallback;
import no.nordicsemi.android.support.v18.scanner.ScanFilter;
import no.nordicsemi.android.support.v18.scanner.ScanResult;
import no.nordicsemi.android.support.v18.scanner.ScanSettings;

/**
 * Scanner repository over the Nordic scanner library. One scan at a time, filtered on one service
 * UUID; every registered listener gets each result. Results of a scan on the Mesh Provisioning
 * Service go to onUnprovisionedDeviceFound, results of any other scan to onScanResult.
 */
public class ScannerRepository {
    /** A listener may unregister itself while a result is handed out. */
    private final Set<ScannerListener> mListeners = new CopyOnWriteArraySet<>();
    /**
     * The service UUID of the running scan; null means no scan is running, and stopScan relies on
     * that.
     */
    private UUID mScanningUuid;

    private final ScanCallback mScanCallback = new ScanCallback() {
        @Override
        public void onScanResult(int callbackType, ScanResult result) {
            // Read for each result, so results are routed by the UUID of the current scan.
            boolean provisioning = MeshServiceUuids.MESH_PROVISIONING_UUID.equals(mScanningUuid);
            for (ScannerListener listener : mListeners) {
                if (provisioning) {
                    // Each listener gets its own FMUnprovisionedDevice, so listeners never share
                    // one object.
                    listener.onUnprovisionedDeviceFound(new FMUnprovisionedDevice(result, 1));
                } else {
                    listener.onScanResult(result);
                }
            }
        }
    };

    ScannerRepository() {
    }

    /**
     * Removes a listener.
     */
    public void removeListener(ScannerListener listener) {
        mListeners.remove(listener);
    }

    /**
     * Adds a listener; adding it again has no effect.
     */
    public void addListener(ScannerListener listener) {
        mListeners.add(listener);
    }

    /**
     * Starts a low-latency scan for devices advertising the service; a running scan is stopped
     * first.
     */
    public void startScan(UUID serviceUuid) {
        // Stopping first keeps one scan at a time; Android rejects starting a scan with a callback
        // that is already registered.
        stopScan();
        ScanSettings settings = new ScanSettings.Builder()
                .setScanMode(ScanSettings.SCAN_MODE_LOW_LATENCY)
                .setReportDelay(0)
                .build();
        ScanFilter filter = new ScanFilter.Builder()
                .setServiceUuid(new ParcelUuid(serviceUuid))
                .build();
        // Set before the scan starts, so the first result is already routed by this UUID.
        mScanningUuid = serviceUuid;
        BluetoothLeScannerCompat.getScanner()
                .startScan(Collections.singletonList(filter), settings, mScanCallback);
    }

    public void stopScan() {
        // Does nothing when no scan is running, so it can be called at any time.
        if (mScanningUuid != null) {
            mScanningUuid = null;
            BluetoothLeScannerCompat.getScanner().stopScan(mScanCallback);
        }
    }
}

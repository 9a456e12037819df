package no.nordicsemi.android.mesh.fsdk;

/** A scan's matching device (the scan then stops) and the end of every scan. */
public interface FscScancallback {
    /**
     * The scan stops after this, so at most one device arrives per scan.
     */
    void onFscScanResult(ExtendedBluetoothDevice extendedBluetoothDevice);

    void onScanStop();
}

package h;

import com.brinovia.fscmeshlib.model.FMUnprovisionedDevice;

import no.nordicsemi.android.support.v18.scanner.ScanResult;

/**
 * Listener of the scanner repository (b.e_2).
 */
public interface b_2 {
    /**
     * A device found by a scan on the Mesh Provisioning Service.
     */
    default void a(FMUnprovisionedDevice device) {
    }

    /**
     * A result of any other scan (the Mesh Proxy Service).
     */
    void a(ScanResult result);
}

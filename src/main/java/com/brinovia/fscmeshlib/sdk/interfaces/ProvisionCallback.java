package com.brinovia.fscmeshlib.sdk.interfaces;

import com.brinovia.fscmeshlib.model.FMUnprovisionedDevice;
import com.brinovia.fscmeshlib.sdk.ExtendedNode;

import java.util.List;

/**
 * Result of provisioning the detected devices; success is reported once per node that announces
 * itself.
 */
public interface ProvisionCallback {
    /**
     * May be called several times, once per node; the list is the detected devices at that point.
     */
    void onProvisionSuccess(ExtendedNode extendedNode,
                            List<FMUnprovisionedDevice> unprovisionedDevices);

    /**
     * Carries no reason.
     */
    void onProvisionFail();
}

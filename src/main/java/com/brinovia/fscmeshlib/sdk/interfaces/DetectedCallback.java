package com.brinovia.fscmeshlib.sdk.interfaces;

import com.brinovia.fscmeshlib.model.FMUnprovisionedDevice;

import java.util.List;

/**
 * Devices confirmed over the AT link of the selected device, reported one by one with the list
 * found so far.
 */
public interface DetectedCallback {
    /**
     * The list is cumulative, so each call can replace the whole displayed list.
     */
    void onDetectedDevice(String selectedDevice, List<FMUnprovisionedDevice> unprovisionedDevices);

    void onDetectedFail(String error);
}

package com.brinovia.fscmeshlib.sdk.interfaces;

/**
 * Colour temperature reported by a light, in percent.
 */
public interface LightTemperatureCallback {
    /**
     * src is the address of the reporting light; the level runs 0 to 100.
     */
    void lightTemperatureLevel(int src, int temperatureLevel);

    void lightTemperatureLevelFail(String error);
}

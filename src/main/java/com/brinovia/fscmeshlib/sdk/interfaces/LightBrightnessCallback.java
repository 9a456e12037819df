package com.brinovia.fscmeshlib.sdk.interfaces;

/**
 * Brightness reported by a light, in percent.
 */
public interface LightBrightnessCallback {
    /**
     * src is the address of the reporting light; the level runs 0 to 100.
     */
    void lightBrightnessLevel(int src, int brightnessLevel);

    void lightBrightnessLevelFail(String error);
}

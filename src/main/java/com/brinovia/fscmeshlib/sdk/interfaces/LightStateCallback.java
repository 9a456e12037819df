package com.brinovia.fscmeshlib.sdk.interfaces;

/**
 * On/off state reported by a light.
 */
public interface LightStateCallback {
    /**
     * src is the address of the reporting light; true means on.
     */
    void lightState(int src, boolean isOnOff);

    void lightStateFail(String error);
}

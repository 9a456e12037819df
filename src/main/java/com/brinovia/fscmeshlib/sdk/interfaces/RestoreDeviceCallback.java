package com.brinovia.fscmeshlib.sdk.interfaces;

/**
 * Result of resetting a node and removing it from the family.
 */
public interface RestoreDeviceCallback {
    /**
     * Called after the reset and removal; otherwise onRestoreDeviceFail gets the reason.
     */
    void onRestoreDeviceSuccess();

    void onRestoreDeviceFail(String error);
}

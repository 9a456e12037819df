package com.brinovia.fscmeshlib.sdk.interfaces;

/**
 * Result of switching the current family.
 */
public interface SwitchFamilyCallback {
    /**
     * Called once the switch is done; otherwise switchFamilyFail gets the reason.
     */
    void switchFamilySuccess();

    void switchFamilyFail(String error);
}

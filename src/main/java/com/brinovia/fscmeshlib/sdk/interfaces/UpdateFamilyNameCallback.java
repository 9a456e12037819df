package com.brinovia.fscmeshlib.sdk.interfaces;

/**
 * Result of renaming the current family.
 */
public interface UpdateFamilyNameCallback {
    /**
     * Called once the rename is done; otherwise updateFamilyNameFail gets the reason.
     */
    void updateFamilyNameSuccess();

    void updateFamilyNameFail(String error);
}

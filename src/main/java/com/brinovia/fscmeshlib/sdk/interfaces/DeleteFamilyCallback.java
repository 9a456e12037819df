package com.brinovia.fscmeshlib.sdk.interfaces;

/**
 * Result of deleting a family.
 */
public interface DeleteFamilyCallback {
    /**
     * Called once the family is deleted; otherwise deleteFamilyFail gets the reason.
     */
    void deleteFamilySuccess();

    void deleteFamilyFail(String error);
}

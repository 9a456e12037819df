package com.brinovia.fscmeshlib.sdk.interfaces;

import com.brinovia.fscmeshlib.sdk.FMFamily;

/**
 * Result of creating a family (mesh network).
 */
public interface CreateFamilyCallback {
    /**
     * Receives the created family; failures arrive through createGroupFail.
     */
    void createFamilySuccess(FMFamily family);

    /** Reports a failed family creation. */
    void createGroupFail(String error);
}

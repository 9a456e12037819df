package com.brinovia.fscmeshlib.sdk.interfaces;

import com.brinovia.fscmeshlib.sdk.ExtendedGroup;

/**
 * Result of creating a group in the current family.
 */
public interface CreateGroupCallback {
    /**
     * Receives the new group; failures arrive as error text instead.
     */
    void createGroupSuccess(ExtendedGroup extendedGroup);

    void createGroupFail(String error);
}

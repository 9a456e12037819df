package com.brinovia.fscmeshlib.sdk.interfaces;

/**
 * Result of renaming a group.
 */
public interface UpdateGroupNameCallback {
    /**
     * Receives the name the group now has.
     */
    void updateGroupNameSuccess(String newGroupName);

    void updateGroupNameFail();
}

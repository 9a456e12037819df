package com.brinovia.fscmeshlib.sdk.interfaces;

/**
 * Result of adding a node to a group.
 */
public interface JoinGroupCallback {
    /**
     * Called when the node has joined; otherwise joinGroupFail gets the reason.
     */
    void joinGroupSuccess();

    void joinGroupFail(String error);
}

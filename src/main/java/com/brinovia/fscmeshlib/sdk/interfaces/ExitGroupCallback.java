package com.brinovia.fscmeshlib.sdk.interfaces;

/**
 * Result of removing a node from a group.
 */
public interface ExitGroupCallback {
    /**
     * Called when the node has left; otherwise exitGroupFail gets the reason.
     */
    void exitGroupSuccess();

    void exitGroupFail(String error);
}

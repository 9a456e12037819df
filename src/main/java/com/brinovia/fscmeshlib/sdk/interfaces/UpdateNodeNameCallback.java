package com.brinovia.fscmeshlib.sdk.interfaces;

/**
 * Result of renaming a node.
 */
public interface UpdateNodeNameCallback {
    /**
     * Called once the rename is done; the failure carries no reason.
     */
    void updateNodeNameSuccess();

    void updateNodeNameFail();
}

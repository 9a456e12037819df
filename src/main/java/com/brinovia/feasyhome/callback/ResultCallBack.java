package com.brinovia.feasyhome.callback;

/**
 * Outcome of a step.
 */
public interface ResultCallBack {
    void onSuccess();

    /**
     * onSuccess carries no data; a result must reach callers another way.
     */
    void onFail(String msg);
}

package com.brinovia.feasyhome.callback;

/**
 * Selection change of a list row.
 */
public interface ItemSelectCallBack {
    /**
     * isSelect gives the row's selection state after the change.
     */
    void onSelect(int position, boolean isSelect);
}

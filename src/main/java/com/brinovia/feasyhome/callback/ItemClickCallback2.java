package com.brinovia.feasyhome.callback;

/**
 * Click on a list row, with the row's item.
 */
public interface ItemClickCallback2 {
    /**
     * object is the row's item; cast it to the list's type.
     */
    void onItemClick(int position, Object object);
}

package com.brinovia.feasyhome.callback;

/**
 * Click on a list row, with a key naming the clicked part.
 */
public interface ItemClickCallback {
    /**
     * key tells apart the clickable parts within one row.
     */
    void onItemClick(int position, String key);
}

package com.brinovia.feasyhome.callback;

/**
 * Click on a scene row: type 0 picks it, 1 runs it, 2 opens its menu at view.
 */
public interface ItemClickCallback3 {
    /**
     * AddSceneActivity treats every type as picking the template and ignores view.
     */
    void onItemClick(int position, int type, android.view.View view);
}

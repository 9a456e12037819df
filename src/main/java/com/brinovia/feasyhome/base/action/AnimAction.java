package com.brinovia.feasyhome.base.action;

/**
 * Window animation styles for dialogs.
 */
public interface AnimAction {

    /** Pop-in animation used by the centred dialogs. */
    int ANIM_IOS = android.R.style.Animation_Dialog;
}

/*
 * Stand-in for the TitleBar library's listener (com.hjq.bar, not served here): the older form whose
 * callbacks receive the clicked View, which the app's screens override.
 */
package com.hjq.bar;

import android.view.View;

/**
 * Clicks on the three parts of a {@link TitleBar}.
 *
 * <p>The methods are abstract, not default: screens that extend AppActivity (which implements
 * them) and list this interface again call {@code super.onRightClick(view)}, which Kotlin only
 * accepts when the interface brings no implementation of its own.
 */
public interface OnTitleBarListener {

    /** The left part (back icon or left text) was clicked. */
    void onLeftClick(View view);

    /** The title in the middle was clicked. */
    void onTitleClick(View view);

    /** The right part (right text or icon) was clicked. */
    void onRightClick(View view);
}

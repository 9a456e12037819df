package com.brinovia.feasyhome.action;

import android.content.Context;
import android.graphics.drawable.Drawable;

import androidx.annotation.DrawableRes;
import androidx.annotation.StringRes;
import androidx.core.content.ContextCompat;

import com.brinovia.feasyhome.R;
import com.brinovia.feasyhome.widget.StatusLayout;

/**
 * Loading, empty and error states of a screen, shown on its {@link StatusLayout}.
 */
public interface StatusAction {

    /**
     * Every default below calls this, so it must return a non-null layout once the screen's view
     * exists.
     */
    StatusLayout getStatusLayout();

    /** Shows the spinner with the message. */
    default void showLoading(@StringRes int messageId) {
        StatusLayout layout = getStatusLayout();
        layout.showLoading(layout.getContext().getString(messageId));
    }

    /** Removes the status panel and shows the content. */
    default void showComplete() {
        getStatusLayout().hide();
    }

    /**
     * The empty panel gets no retry listener, unlike the error panel.
     */
    default void showEmpty() {
        showLayout(R.drawable.base_status_empty, R.string.base_status_empty, null);
    }

    /** Shows the error panel; a click on it calls the listener. */
    default void showError(StatusLayout.OnRetryListener listener) {
        showLayout(R.drawable.base_status_error, R.string.base_status_error, listener);
    }

    /**
     * Both ids are resolved with the layout's own context. An id of 0, or one that is missing,
     * throws Resources.NotFoundException.
     */
    default void showLayout(@DrawableRes int iconId, @StringRes int messageId, StatusLayout.OnRetryListener listener) {
        Context context = getStatusLayout().getContext();
        showLayout(ContextCompat.getDrawable(context, iconId), context.getString(messageId), listener);
    }

    /**
     * The icon and text are already resolved here and go to the layout as they are.
     */
    default void showLayout(Drawable drawable, CharSequence message, StatusLayout.OnRetryListener listener) {
        getStatusLayout().show(drawable, message, listener);
    }
}

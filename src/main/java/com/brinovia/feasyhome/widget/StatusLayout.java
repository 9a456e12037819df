package com.brinovia.feasyhome.widget;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import com.brinovia.feasyhome.R;

/**
 * Wraps a screen's content and can cover it with a status panel: a loading spinner, or an icon
 * with a hint (empty, error) that retries on click.
 */
public final class StatusLayout extends FrameLayout {

    /**
     * The panel is inflated on the first show call; until then hide does nothing.
     */
    private View mPanel;
    private View mProgressView;
    private ImageView mIconView;
    private TextView mHintView;
    private OnRetryListener mListener;

    public StatusLayout(Context context) {
        this(context, null);
    }

    public StatusLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /** Covers the content with the spinner and the hint. */
    public void showLoading(CharSequence hint) {
        showPanel();
        mProgressView.setVisibility(VISIBLE);
        mIconView.setVisibility(GONE);
        mHintView.setText(hint);
        // The loading panel has no listener, so clicks on it do nothing.
        mListener = null;
    }

    /** Covers the content with the icon and the hint; a click on the panel calls the listener. */
    public void show(Drawable icon, CharSequence hint, OnRetryListener listener) {
        showPanel();
        mProgressView.setVisibility(GONE);
        mIconView.setVisibility(VISIBLE);
        mIconView.setImageDrawable(icon);
        mHintView.setText(hint);
        mListener = listener;
    }

    /** Uncovers the content. */
    public void hide() {
        if (mPanel != null) {
            mPanel.setVisibility(GONE);
        }
    }

    private void showPanel() {
        if (mPanel == null) {
            // Inflated with this layout as root but not attached, so the XML layout params fit
            // this FrameLayout before addView.
            mPanel = LayoutInflater.from(getContext()).inflate(R.layout.status_layout, this, false);
            mProgressView = mPanel.findViewById(R.id.pb_status_progress);
            mIconView = mPanel.findViewById(R.id.iv_status_icon);
            mHintView = mPanel.findViewById(R.id.tv_status_hint);
            // The listener is read at click time, so each show() changes what a click does.
            mPanel.setOnClickListener(view -> {
                if (mListener != null) {
                    mListener.onRetry(this);
                }
            });
            addView(mPanel);
        }
        mPanel.setVisibility(VISIBLE);
        // Keeps the panel above any content added after it.
        mPanel.bringToFront();
    }

    /**
     * Click on the error panel.
     */
    public interface OnRetryListener {
        void onRetry(StatusLayout layout);
    }
}

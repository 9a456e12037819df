package com.brinovia.feasyhome.ui.dialog;

import android.content.Context;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.LayoutRes;
import androidx.core.content.ContextCompat;

import com.brinovia.feasyhome.R;
import com.brinovia.feasyhome.base.BaseDialog;
import com.brinovia.feasyhome.base.action.AnimAction;

/**
 * Centred dialog with a title, a custom content view and a cancel and a confirm button (ids
 * tv_ui_cancel, tv_ui_confirm; clicks go to {@link BaseDialog.Builder#onClick(View)}).
 */
public final class CommonDialog {

    /**
     * B is the concrete builder type, so the setters return the subclass for chaining; the
     * unchecked casts hold only if each subclass passes itself as B.
     */
    @SuppressWarnings("unchecked")
    public static class Builder<B extends Builder<?>> extends BaseDialog.Builder<B> {

        private final ViewGroup mContainerLayout;
        private final TextView mTitleView;
        private final View mDividerView;
        private final TextView mCancelView;
        private final TextView mConfirmView;

        public Builder(Context context) {
            super(context);
            setContentView(R.layout.common_dialog);
            setAnimStyle(AnimAction.ANIM_IOS);
            setGravity(Gravity.CENTER);
            mContainerLayout = findViewById(R.id.ll_ui_container);
            mTitleView = findViewById(R.id.tv_ui_title);
            mDividerView = findViewById(R.id.v_ui_divider);
            mCancelView = findViewById(R.id.tv_ui_cancel);
            mConfirmView = findViewById(R.id.tv_ui_confirm);
            // Both buttons report to onClick, which each dialog overrides to decide what a press
            // does.
            setOnClickListener(mCancelView, mConfirmView);
        }

        /** Inflates the layout and puts it below the title. */
        public B setCustomView(@LayoutRes int id) {
            View view = LayoutInflater.from(getContext()).inflate(id, mContainerLayout, false);
            // Index 1 puts the view right after the container's first child; each call inserts at
            // 1, so a view added later sits above one added earlier.
            mContainerLayout.addView(view, 1);
            return (B) this;
        }

        public B setTitle(CharSequence text) {
            mTitleView.setText(text);
            return (B) this;
        }

        /** Sets the confirm text, in red for a destructive action. */
        public B setConfirm(CharSequence text, boolean isRed) {
            mConfirmView.setText(text);
            mConfirmView.setTextColor(ContextCompat.getColor(getContext(),
                    isRed ? R.color.base_red : R.color.base_accent));
            return (B) this;
        }

        /** Sets the cancel text; empty text hides the cancel button. */
        public B setCancel(CharSequence text) {
            mCancelView.setText(text);
            // Null or empty text hides the button.
            int visibility = TextUtils.isEmpty(text) ? View.GONE : View.VISIBLE;
            mCancelView.setVisibility(visibility);
            // The divider goes with the cancel button, so it never stands alone beside confirm.
            mDividerView.setVisibility(visibility);
            return (B) this;
        }

        /** Closes the dialog; the buttons' handlers call it before telling their listener. */
        public void autoDismiss() {
            // Subclasses call this first in onClick, so listeners run after the dialog is closed.
            dismiss();
        }
    }
}

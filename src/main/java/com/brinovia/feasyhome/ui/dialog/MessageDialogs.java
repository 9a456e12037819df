/*
 * Builds a one-button variant of the message dialog. It reuses the message layout, hides the
 * cancel button and its divider, and passes only confirm presses to the listener after closing.
 */
package com.brinovia.feasyhome.ui.dialog;

import android.content.Context;
import android.view.View;
import android.widget.TextView;

import com.brinovia.feasyhome.R;
import com.brinovia.feasyhome.aop.SingleClick;
import com.brinovia.feasyhome.base.BaseDialog;

/**
 * Message dialog with a single confirm button.
 */
public final class MessageDialogs {

    public static final class Builder extends CommonDialog.Builder<Builder> {

        private final TextView mMessageView;
        private OnListener mListener;

        public Builder(Context context) {
            super(context);
            setCustomView(R.layout.message_dialog);
            // setCancel treats null as empty, so the cancel button and the divider beside it are
            // hidden.
            setCancel(null);
            mMessageView = findViewById(R.id.tv_message_message);
        }

        public Builder setMessage(CharSequence text) {
            mMessageView.setText(text);
            return this;
        }

        public Builder setListener(OnListener listener) {
            mListener = listener;
            return this;
        }

        @SingleClick
        @Override
        public void onClick(View view) {
            // Any click closes the dialog, even when no listener is set.
            autoDismiss();
            // The listener is checked first, so a missing listener simply skips the call.
            if (mListener != null && view.getId() == R.id.tv_ui_confirm) {
                mListener.onConfirm(getDialog());
            }
        }
    }

    public interface OnListener {

        /** The button was pressed; the dialog is already closed. */
        void onConfirm(BaseDialog dialog);

        /** Not called by this dialog, which has no cancel button. */
        default void onCancel(BaseDialog dialog) {}
    }
}

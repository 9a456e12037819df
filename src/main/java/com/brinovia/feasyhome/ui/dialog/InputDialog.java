package com.brinovia.feasyhome.ui.dialog;

import android.content.Context;
import android.view.View;
import android.widget.EditText;

import androidx.annotation.StringRes;

import com.brinovia.feasyhome.R;
import com.brinovia.feasyhome.aop.SingleClick;
import com.brinovia.feasyhome.base.BaseDialog;

/**
 * Dialog with one text field, a cancel and a confirm button. The keyboard opens shortly after the
 * dialog shows.
 */
public final class InputDialog {

    public static final class Builder extends CommonDialog.Builder<Builder> implements BaseDialog.OnShowListener {

        private final EditText mInputView;
        private OnListener mListener;

        public Builder(Context context) {
            super(context);
            // The custom layout must be inflated before the field below can be found.
            setCustomView(R.layout.input_text_dialog);
            mInputView = findViewById(R.id.tv_input_message);
            addOnShowListener(this);
        }

        /** Fills the field and puts the cursor after the text. */
        public Builder setContent(CharSequence text) {
            mInputView.setText(text);
            mInputView.setSelection(mInputView.getText().length());
            return this;
        }

        public Builder setHint(CharSequence text) {
            mInputView.setHint(text);
            return this;
        }

        public Builder setHint(@StringRes int id) {
            return setHint(getString(id));
        }

        public Builder setListener(OnListener listener) {
            mListener = listener;
            return this;
        }

        @Override
        public void onShow(BaseDialog dialog) {
            // The field takes focus and the keyboard opens 500 ms after the dialog shows.
            postDelayed(() -> {
                mInputView.requestFocus();
                showKeyboard(mInputView);
            }, 500);
        }

        @SingleClick
        @Override
        public void onClick(View view) {
            // Confirm with an empty or spaces-only field keeps the dialog open and marks the
            // field; cancel always closes it.
            if (view.getId() == R.id.tv_ui_confirm && mInputView.getText().toString().trim().isEmpty()) {
                mInputView.setError(getString(R.string.error_name_null));
                return;
            }
            // Closed before the listener is told; a null listener still closes the dialog.
            autoDismiss();
            if (mListener == null) {
                return;
            }
            if (view.getId() == R.id.tv_ui_confirm) {
                // The text is passed untrimmed: " a " arrives as " a ", although the blank check
                // used the trimmed text.
                mListener.onConfirm(getDialog(), mInputView.getText().toString());
            } else if (view.getId() == R.id.tv_ui_cancel) {
                mListener.onCancel(getDialog());
            }
        }
    }

    public interface OnListener {

        /** The confirm button was pressed with a non-blank text; the dialog is already closed. */
        void onConfirm(BaseDialog dialog, String content);

        /** The cancel button was pressed; the dialog is already closed. */
        default void onCancel(BaseDialog dialog) {}
    }
}

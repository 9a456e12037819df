package com.brinovia.feasyhome.base;

import android.content.Context;
import android.content.res.Resources;
import android.os.Handler;
import android.os.Looper;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.FrameLayout;

import androidx.annotation.IdRes;
import androidx.annotation.LayoutRes;
import androidx.annotation.StringRes;
import androidx.annotation.StyleRes;
import androidx.appcompat.app.AppCompatDialog;
import androidx.core.content.ContextCompat;

import com.brinovia.feasyhome.R;

import java.util.ArrayList;
import java.util.List;

/**
 * Dialog window built by {@link Builder}: a transparent, title-less window around the builder's
 * content view.
 */
public class BaseDialog extends AppCompatDialog {

    /**
     * Dialog keeps only one OnShowListener, so extra listeners are collected here.
     */
    private final List<OnShowListener> mShowListeners = new ArrayList<>();

    public BaseDialog(Context context) {
        super(context, R.style.BaseDialogTheme);
        // This one platform listener passes each show on to every added listener. Calling
        // setOnShowListener on this dialog replaces it, and then the added ones are no longer
        // told.
        super.setOnShowListener(dialog -> {
            for (OnShowListener listener : mShowListeners) {
                // Passes this BaseDialog, not the DialogInterface of the callback.
                listener.onShow(this);
            }
        });
    }

    public void addOnShowListener(OnShowListener listener) {
        // No duplicate check: a listener added twice is called twice.
        mShowListeners.add(listener);
    }

    /**
     * Told each time the dialog is shown.
     */
    public interface OnShowListener {
        void onShow(BaseDialog dialog);
    }

    /**
     * Collects the content view and the window settings, then creates the dialog on {@link #show()}.
     * Setters return the builder as its own subtype B so subclasses can chain their own setters.
     */
    @SuppressWarnings("unchecked")
    public static class Builder<B extends Builder<?>> implements View.OnClickListener {

        private final Context mContext;
        private final Handler mHandler = new Handler(Looper.getMainLooper());
        /**
         * Copied into the dialog by create(); listeners added afterwards do not reach a dialog
         * that already exists.
         */
        private final List<OnShowListener> mShowListeners = new ArrayList<>();

        private View mContentView;
        private BaseDialog mDialog;

        /**
         * 0 keeps the animation of the dialog theme.
         */
        private int mAnimStyle;
        private int mGravity = Gravity.CENTER;
        private boolean mBackgroundDimEnabled = true;
        private boolean mCancelable = true;
        private boolean mCanceledOnTouchOutside = true;

        public Builder(Context context) {
            mContext = context;
        }

        /**
         * Inflates the content; its root's layout_width and layout_height become the window's size.
         */
        public B setContentView(@LayoutRes int id) {
            // A throwaway FrameLayout parent gives the root its layout params without attaching
            // it. With a null parent, getLayoutParams would be null and create() would throw.
            mContentView = LayoutInflater.from(mContext).inflate(id, new FrameLayout(mContext), false);
            return (B) this;
        }

        public B setAnimStyle(@StyleRes int id) {
            mAnimStyle = id;
            return (B) this;
        }

        public B setGravity(int gravity) {
            mGravity = gravity;
            return (B) this;
        }

        public B setBackgroundDimEnabled(boolean enabled) {
            mBackgroundDimEnabled = enabled;
            return (B) this;
        }

        public B setCancelable(boolean cancelable) {
            mCancelable = cancelable;
            return (B) this;
        }

        public B setCanceledOnTouchOutside(boolean cancel) {
            mCanceledOnTouchOutside = cancel;
            return (B) this;
        }

        public B addOnShowListener(OnShowListener listener) {
            mShowListeners.add(listener);
            return (B) this;
        }

        /**
         * Creates the dialog from the settings made so far; {@link #getDialog()} returns it from
         * then on.
         */
        public BaseDialog create() {
            // setContentView must come first: create() reads mContentView's layout params and
            // throws a NullPointerException without them.
            BaseDialog dialog = new BaseDialog(mContext);
            dialog.setContentView(mContentView);
            dialog.setCancelable(mCancelable);
            dialog.setCanceledOnTouchOutside(mCanceledOnTouchOutside);
            for (OnShowListener listener : mShowListeners) {
                dialog.addOnShowListener(listener);
            }
            Window window = dialog.getWindow();
            ViewGroup.LayoutParams params = mContentView.getLayoutParams();
            // Takes the root's size as it is, for example MATCH_PARENT (-1) wide and WRAP_CONTENT
            // (-2) high.
            window.setLayout(params.width, params.height);
            window.setGravity(mGravity);
            if (mAnimStyle != 0) {
                window.setWindowAnimations(mAnimStyle);
            }
            if (!mBackgroundDimEnabled) {
                // Without FLAG_DIM_BEHIND, the screen behind is left undimmed.
                window.clearFlags(WindowManager.LayoutParams.FLAG_DIM_BEHIND);
            }
            // Every create() builds a new dialog and replaces the kept one; the earlier dialog is
            // not dismissed here.
            mDialog = dialog;
            return dialog;
        }

        /** Creates the dialog on the first call, then shows it. */
        public void show() {
            // Setters called after creation do not change an existing dialog; only a new create()
            // applies them.
            if (mDialog == null) {
                create();
            }
            mDialog.show();
        }

        public void dismiss() {
            if (mDialog != null) {
                mDialog.dismiss();
            }
        }

        /** The dialog, or null before {@link #create()} or {@link #show()}. */
        public BaseDialog getDialog() {
            return mDialog;
        }

        public Context getContext() {
            return mContext;
        }

        public Resources getResources() {
            return mContext.getResources();
        }

        public String getString(@StringRes int id) {
            return mContext.getString(id);
        }

        /** Looks the view up in the content view. */
        public <V extends View> V findViewById(@IdRes int id) {
            // Needs setContentView first, or mContentView is null and this throws.
            return mContentView.findViewById(id);
        }

        /** Sends clicks on the views to {@link #onClick(View)}. */
        public void setOnClickListener(View... views) {
            for (View view : views) {
                view.setOnClickListener(this);
            }
        }

        /** Clicks on the views given to {@link #setOnClickListener(View...)}; does nothing here. */
        @Override
        public void onClick(View view) {}

        /**
         * Nothing in the builder removes pending posts, so they still run after dismiss.
         */
        public boolean postDelayed(Runnable runnable, long delayMillis) {
            return mHandler.postDelayed(runnable, delayMillis);
        }

        public void showKeyboard(View view) {
            InputMethodManager manager = ContextCompat.getSystemService(mContext, InputMethodManager.class);
            // The view should hold focus for the keyboard to appear; the flag 0 requests no extra
            // behaviour.
            manager.showSoftInput(view, 0);
        }
    }
}

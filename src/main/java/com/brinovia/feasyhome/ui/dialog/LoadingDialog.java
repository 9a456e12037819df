/*
 * Keeps one blocking loading dialog at a time through a lazily created singleton. Show builds a
 * fresh dialog only when none is showing and the context is a live Activity, Dismiss closes it and
 * drops the reference, and isShowing reports its state. The inner dialog cannot be cancelled by
 * the user, so it stays up until Dismiss is called.
 */
package com.brinovia.feasyhome.ui.dialog;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.TextView;

import com.brinovia.feasyhome.R;

public class LoadingDialog {
    /**
     * volatile makes the double-checked creation in getInstance hand other threads a fully built
     * instance.
     */
    private volatile static LoadingDialog instance;

    public static LoadingDialog getInstance() {

        if (instance == null) {
            synchronized (LoadingDialog.class) {
                if (instance == null) {
                    instance = new LoadingDialog();
                }
            }
        }

        return instance;
    }

    private Ldialog ldialog = null;

    public void Show(Context context, String title) {
        try {
            if (ldialog == null || !ldialog.isShowing()) {
                // A non-Activity context, or an activity that is finishing or destroyed, shows
                // nothing, since a dialog needs a live activity window.
                if (context instanceof Activity) {
                    Activity activity = (Activity) context;
                    if (!activity.isFinishing() && !activity.isDestroyed()) {
                        ldialog = new Ldialog(context);
                        ldialog.show();
                        // SetTips has to follow show(), because txt_pro_tips is only looked up in
                        // onCreate, which show() triggers.
                        ldialog.SetTips(title);
                    }
                }
            }
        } catch (Exception e) {
        }

    }

    /**
     * Safe to call when nothing is showing. Any exception from dismissing, for example after the
     * activity window is gone, is swallowed. The dialog is let go, so its activity can be freed.
     */
    public void Dismiss() {
        try {
            if (ldialog != null && ldialog.isShowing()) {
                ldialog.dismiss();
            }
        } catch (Exception e) {
        }
        ldialog = null;

    }

    public boolean isShowing() {
        if (ldialog == null) return false;
        return ldialog.isShowing();
    }

    private class Ldialog extends Dialog {

        public Ldialog(Context context) {
            super(context);
        }

        private TextView txt_pro_tips;

        @Override
        protected void onCreate(Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);
            setContentView(R.layout.loadingdialog);

            if (getWindow() != null) {
                getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
            }
            setCanceledOnTouchOutside(false);
            setCancelable(false);
            txt_pro_tips = findViewById(R.id.txt_pro_tips);
        }

        public void SetTips(String tips) {
            // A null or empty tip hides the text view, leaving only the rest of the layout
            // visible.
            if (TextUtils.isEmpty(tips)) {
                txt_pro_tips.setVisibility(View.GONE);
            } else {
                txt_pro_tips.setVisibility(View.VISIBLE);
                txt_pro_tips.setText(tips);
            }
        }
    }
}

/*
 * Builds a one-button tips dialog from the tipsdialogone layout that ignores outside taps, and
 * exposes its title and cancel views as public fields, which are set only once onCreate has run.
 */
package com.brinovia.feasyhome.ui.dialog;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.widget.TextView;

import com.brinovia.feasyhome.R;

public class TipsDialogOne extends Dialog {
    public TextView txt_cancler;
    public TextView txt_title;

    public TipsDialogOne(Context context) {
        super(context);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.tipsdialogone);

        setCanceledOnTouchOutside(false);
        getWindow().setBackgroundDrawableResource(R.drawable.shap_white_ss6dp);
        txt_title = findViewById(R.id.txt_title);
        txt_cancler = findViewById(R.id.txt_cancler);
    }
}

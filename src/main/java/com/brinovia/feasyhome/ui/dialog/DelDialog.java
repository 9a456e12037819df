/*
 * Builds a dialog from the deldialog layout that ignores taps outside it, and exposes its title,
 * cancel and delete text views as public fields for callers to fill and wire up.
 */
package com.brinovia.feasyhome.ui.dialog;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.widget.TextView;

import com.brinovia.feasyhome.R;

public class DelDialog extends Dialog {
    public TextView txt_cancler;
    public TextView txt_del;
    public TextView txt_title;

    public DelDialog(Context context) {
        super(context);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.deldialog);

        setCanceledOnTouchOutside(false);
        getWindow().setBackgroundDrawableResource(R.drawable.shap_white_ss6dp);
        // These fields stay null until onCreate runs when the dialog is first shown or created, so
        // callers must show it before touching them.
        txt_title = findViewById(R.id.txt_title);
        txt_cancler = findViewById(R.id.txt_cancler);
        txt_del = findViewById(R.id.txt_del);
    }
}

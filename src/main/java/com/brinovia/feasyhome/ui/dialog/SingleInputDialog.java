/*
 * Builds a single text-entry dialog from the singleinputdialog layout that ignores outside taps,
 * and exposes its title, input field and two action views as public fields, assigned in onCreate,
 * for callers to fill and wire.
 */
package com.brinovia.feasyhome.ui.dialog;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.view.KeyEvent;
import android.widget.EditText;
import android.widget.TextView;

import com.brinovia.feasyhome.R;

public class SingleInputDialog extends Dialog {
    public TextView txt_title;

    public EditText edit_name;

    public TextView txt_cancler;

    public TextView txt_ok;

    public SingleInputDialog(Context context) {
        super(context);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.singleinputdialog);

        setCanceledOnTouchOutside(false);
        getWindow().setBackgroundDrawableResource(R.drawable.shap_white_ss6dp);
        txt_title = findViewById(R.id.txt_title);
        edit_name = findViewById(R.id.edit_name);
        txt_cancler = findViewById(R.id.txt_cancler);
        txt_ok = findViewById(R.id.txt_ok);
        edit_name.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                // Returning true for a hardware Enter key event marks it handled, so the field
                // takes no default action for it; actions that arrive with a null event, as soft
                // keyboards usually send, return false and keep the default handling.
                if (event != null && event.getKeyCode() == KeyEvent.KEYCODE_ENTER){
                    return true;
                }
                return false;
            }
        });
    }
}

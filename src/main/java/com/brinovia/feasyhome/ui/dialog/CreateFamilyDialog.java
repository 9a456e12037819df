/*
 * A bare Dialog subclass whose onCreate only calls the superclass and sets no content view of its
 * own.
 */
package com.brinovia.feasyhome.ui.dialog;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;

public class CreateFamilyDialog extends Dialog {
    public CreateFamilyDialog(Context context) {
        super(context);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

    }
}

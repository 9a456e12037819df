/*
 * Settings row view that inflates a two-TextView layout into itself and fills the label and value
 * from XML attributes; setLeftText and setRightText change them later from code.
 */
package com.brinovia.feasyhome.widget.layout;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.brinovia.feasyhome.R;

/**
 * A settings row: a label on the left and a value on the right (app:settingLeftText,
 * app:settingRightText).
 */
public final class SettingBar extends FrameLayout {

    private final TextView mLeftView;
    private final TextView mRightView;

    public SettingBar(Context context) {
        this(context, null);
    }

    public SettingBar(Context context, AttributeSet attrs) {
        super(context, attrs);
        // attachToRoot is true, so the layout's views become children of this frame and the
        // findViewById calls below find them.
        LayoutInflater.from(context).inflate(R.layout.setting_bar, this, true);
        mLeftView = findViewById(R.id.tv_setting_left);
        mRightView = findViewById(R.id.tv_setting_right);

        TypedArray array = context.obtainStyledAttributes(attrs, R.styleable.SettingBar);
        // With the attribute absent, or attrs null from the one-argument constructor, getText
        // returns null and the TextView shows empty text.
        setLeftText(array.getText(R.styleable.SettingBar_settingLeftText));
        setRightText(array.getText(R.styleable.SettingBar_settingRightText));
        array.recycle();
    }

    public void setLeftText(CharSequence text) {
        mLeftView.setText(text);
    }

    public void setRightText(CharSequence text) {
        mRightView.setText(text);
    }
}

/*
 * Stand-in for the TitleBar library (com.hjq.bar, not served here): a plain horizontal bar with a
 * left text with an optional icon, the title in the middle and a right text with an optional icon.
 * It reads the attributes app:barTitle, app:barLeftTitle, app:barRightTitle, app:barLeftIcon and
 * app:barRightIcon (declare-styleable "TitleBar" in stubs/res/values/attrs.xml, which the build
 * merges into the app's R).
 */
package com.hjq.bar;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Color;
import android.graphics.Typeface;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.Gravity;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.brinovia.feasyhome.R;

/**
 * A title bar: left, title and right parts in a row (the title takes the space between the other
 * two), each reported to an {@link OnTitleBarListener} when clicked.
 */
public class TitleBar extends LinearLayout {

    private final TextView mLeftView;
    private final TextView mTitleView;
    private final TextView mRightView;

    private OnTitleBarListener mListener;

    public TitleBar(Context context) {
        this(context, null);
    }

    public TitleBar(Context context, AttributeSet attrs) {
        super(context, attrs);
        setOrientation(HORIZONTAL);
        int padding = dp(16);
        setMinimumHeight(dp(48));
        if (getBackground() == null) {
            setBackgroundColor(Color.WHITE);
        }

        mLeftView = addPart(0, 15);
        mLeftView.setPadding(padding, 0, padding, 0);
        mLeftView.setCompoundDrawablePadding(dp(4));
        mLeftView.setOnClickListener(v -> {
            if (mListener != null) mListener.onLeftClick(v);
        });

        mTitleView = addPart(1, 17);
        mTitleView.setTypeface(Typeface.DEFAULT_BOLD);
        mTitleView.setMaxLines(1);
        mTitleView.setEllipsize(TextUtils.TruncateAt.END);
        mTitleView.setOnClickListener(v -> {
            if (mListener != null) mListener.onTitleClick(v);
        });

        mRightView = addPart(0, 15);
        mRightView.setPadding(padding, 0, padding, 0);
        mRightView.setCompoundDrawablePadding(dp(4));
        mRightView.setOnClickListener(v -> {
            if (mListener != null) mListener.onRightClick(v);
        });

        TypedArray array = context.obtainStyledAttributes(attrs, R.styleable.TitleBar);
        setTitle(array.getText(R.styleable.TitleBar_barTitle));
        setLeftTitle(array.getText(R.styleable.TitleBar_barLeftTitle));
        setRightTitle(array.getText(R.styleable.TitleBar_barRightTitle));
        setLeftIcon(array.getResourceId(R.styleable.TitleBar_barLeftIcon, 0));
        setRightIcon(array.getResourceId(R.styleable.TitleBar_barRightIcon, 0));
        array.recycle();
    }

    /** Adds a part; weight 1 makes it take the free width, 0 makes it as wide as its content. */
    private TextView addPart(int weight, int textSizeSp) {
        TextView view = new TextView(getContext());
        view.setGravity(Gravity.CENTER);
        view.setTextColor(0xFF222222);
        view.setTextSize(TypedValue.COMPLEX_UNIT_SP, textSizeSp);
        addView(view, new LayoutParams(weight == 0 ? LayoutParams.WRAP_CONTENT : 0, LayoutParams.MATCH_PARENT, weight));
        return view;
    }

    private int dp(int value) {
        return (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, value,
                getResources().getDisplayMetrics());
    }

    public void setOnTitleBarListener(OnTitleBarListener listener) {
        mListener = listener;
    }

    public void setTitle(CharSequence title) {
        mTitleView.setText(title);
    }

    public CharSequence getTitle() {
        return mTitleView.getText();
    }

    public void setLeftTitle(CharSequence text) {
        mLeftView.setText(text);
    }

    public void setRightTitle(CharSequence text) {
        mRightView.setText(text);
    }

    /** Shows a drawable before the left text; 0 removes it. */
    public void setLeftIcon(int id) {
        mLeftView.setCompoundDrawablesRelativeWithIntrinsicBounds(id, 0, 0, 0);
    }

    /** Shows a drawable after the right text; 0 removes it. */
    public void setRightIcon(int id) {
        mRightView.setCompoundDrawablesRelativeWithIntrinsicBounds(0, 0, id, 0);
    }
}

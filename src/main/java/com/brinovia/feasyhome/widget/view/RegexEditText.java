/*
 * Text field that checks each edit against an optional regular expression: it adds itself as an
 * input filter, builds the text the edit would produce and drops the inserted characters when that
 * text does not fully match. With no regex set, every edit passes.
 */
package com.brinovia.feasyhome.widget.view;

import android.content.Context;
import android.text.InputFilter;
import android.text.Spanned;
import android.util.AttributeSet;

import androidx.appcompat.widget.AppCompatEditText;

import java.util.Arrays;
import java.util.regex.Pattern;

/**
 * EditText that refuses an edit when the text it would produce does not match the input regex.
 */
public class RegexEditText extends AppCompatEditText implements InputFilter {

    private Pattern mPattern;

    public RegexEditText(Context context) {
        this(context, null);
    }

    public RegexEditText(Context context, AttributeSet attrs) {
        this(context, attrs, android.R.attr.editTextStyle);
    }

    public RegexEditText(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        // Appends to the filters already set rather than replacing them, so filters from XML, such
        // as a length limit, stay active.
        InputFilter[] filters = getFilters();
        InputFilter[] all = Arrays.copyOf(filters, filters.length + 1);
        all[filters.length] = this;
        setFilters(all);
    }

    /** The regex the whole text must match, or null when any text is allowed. */
    public String getInputRegex() {
        return mPattern == null ? null : mPattern.pattern();
    }

    public void setInputRegex(String regex) {
        mPattern = regex == null || regex.isEmpty() ? null : Pattern.compile(regex);
    }

    @Override
    public CharSequence filter(CharSequence source, int start, int end, Spanned dest, int dstart, int dend) {
        if (mPattern == null) {
            return null;
        }
        // The candidate is the text before dstart, then the new characters, then the text after
        // dend, so replacing a selection is checked as a whole.
        String result = dest.subSequence(0, dstart) + source.subSequence(start, end).toString()
                + dest.subSequence(dend, dest.length());
        // null accepts the source unchanged; "" drops the inserted characters. Example: regex
        // [0-9]* and text "12", typing "a" at the end gives "12a", which fails, so nothing is
        // inserted.
        return mPattern.matcher(result).matches() ? null : "";
    }
}

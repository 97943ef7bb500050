package com.jalnero.geode.Utility;

import android.text.InputFilter;
import android.text.Spanned;

/**
 * Accepts an edit only if the resulting text is empty or an integer within [min, max]. A refused
 * edit keeps the text it would have replaced.
 */
public class InputFilterMinMax implements InputFilter {
    private final int mMin;
    private final int mMax;

    public InputFilterMinMax(String min, String max) {
        mMin = Integer.parseInt(min);
        mMax = Integer.parseInt(max);
    }

    @Override
    public CharSequence filter(CharSequence source, int start, int end, Spanned dest, int dstart, int dend) {
        // The text as it would be after the edit: the replaced range of dest swapped for source.
        String result = dest.subSequence(0, dstart).toString() + source.subSequence(start, end)
                + dest.subSequence(dend, dest.length());
        if (result.isEmpty()) {
            return null;
        }
        try {
            int value = Integer.parseInt(result);
            if (value >= mMin && value <= mMax) {
                return null;
            }
            // setText filters the new text against an empty dest, so there is no old text to
            // keep: a number out of range stays at the nearest bound.
            if (dest.length() == 0) {
                return Integer.toString(value < mMin ? mMin : mMax);
            }
        } catch (NumberFormatException e) {
            // rejected below
        }
        return dest.subSequence(dstart, dend);
    }
}

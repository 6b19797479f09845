/*
 * Adds no behaviour to TextView: its type alone marks it, and both constructors just pass their
 * arguments up.
 */
package com.obteza.smrtconnect.view;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.TextView;

/**
 * A TextView that keeps the typeface given in its layout: FontsManager.changeFonts skips it.
 */
public class CustomFontTextView extends TextView {

    public CustomFontTextView(Context context) {
        super(context);
    }

    public CustomFontTextView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
}

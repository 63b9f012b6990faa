/*
 * An AppCompatEditText that adds no behaviour; its three constructors pass straight to the
 * superclass, so it can be inflated from XML or built in code.
 */
package com.renlario.hyapp.widget;

import android.content.Context;
import android.support.v7.widget.AppCompatEditText;
import android.util.AttributeSet;

public class LanguageEditText extends AppCompatEditText {
    public LanguageEditText(Context context) {
        super(context);
    }

    public LanguageEditText(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public LanguageEditText(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }
}

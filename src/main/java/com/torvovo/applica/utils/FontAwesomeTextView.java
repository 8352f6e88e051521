/*
 * Every constructor ends in init, so a view made in code and one inflated from XML both get the
 * icon font.
 */
package com.torvovo.applica.utils;

import android.content.Context;
import android.graphics.Typeface;
import android.util.AttributeSet;

import androidx.appcompat.widget.AppCompatTextView;

/**
 * TextView drawn with the FontAwesome font from assets, so the fa_* strings show as icons.
 */
public class FontAwesomeTextView extends AppCompatTextView {

    /**
     * Shared by all instances. It is loaded from assets by the first view created, and every later
     * view reuses it.
     */
    private static Typeface fontAwesome;

    public FontAwesomeTextView(Context context) {
        super(context);
        init();
    }

    public FontAwesomeTextView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public FontAwesomeTextView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init();
    }

    private void init() {
        if (fontAwesome == null)
            fontAwesome = Typeface.createFromAsset(getContext().getAssets(), "fontawesome-webfont.ttf");
        setTypeface(fontAwesome);
    }
}

/*
 * Resolves theme attributes in two ways. themeRes returns a style reference, which themeOf layers
 * over a copy of the context's theme. The colour getters then read either that theme or the
 * context's own theme through colorFrom.
 */
package com.veldetro.boobamusique;

import android.content.Context;
import android.content.res.Resources;
import android.content.res.TypedArray;
import android.graphics.Color;
import android.util.TypedValue;

/**
 * Reads colours and styles from the context's theme.
 */
public final class ThemeUtils
{
    private ThemeUtils()
    {
    }

    /**
     * The style resource an attribute such as toolbar_theme refers to, or 0 when it is unset.
     */
    public static int themeRes(Context context, int attrRes)
    {
        TypedValue value = new TypedValue();
        // With resolveRefs false the reference itself is kept instead of being followed, so
        // value.data is the style's resource id; a literal value or an unresolved attribute gives
        // 0.
        if (context.getTheme().resolveAttribute(attrRes, value, false) && value.type == TypedValue.TYPE_REFERENCE) {
            return value.data;
        }
        return 0;
    }

    public static Resources.Theme themeOf(Context context, int styleRes)
    {
        Resources.Theme theme = context.getResources().newTheme();
        // The new theme starts as a copy of the context's theme, which is left untouched, and
        // force true lets the style replace values that are already set.
        theme.setTo(context.getTheme());
        theme.applyStyle(styleRes, true);
        return theme;
    }

    /**
     * The theme's primary text colour, used for active controls.
     */
    public static int primaryFromTheme(Resources.Theme theme)
    {
        return colorFrom(theme, android.R.attr.textColorPrimary, Color.BLACK);
    }

    /**
     * The theme's secondary text colour, used for inactive controls; the given primary colour
     * when the theme has none.
     */
    public static int secondaryFromTheme(Resources.Theme theme, int primary)
    {
        return colorFrom(theme, android.R.attr.textColorSecondary, primary);
    }

    /**
     * The colour value of a theme attribute such as colorPrimary.
     */
    public static int colorOf(Context context, int attrRes)
    {
        return colorFrom(context.getTheme(), attrRes, Color.BLACK);
    }

    private static int colorFrom(Resources.Theme theme, int attr, int fallback)
    {
        TypedArray typedArray = theme.obtainStyledAttributes(new int[] { attr });
        try {
            // getColor returns the default colour of a colour state list such as textColorPrimary,
            // and the fallback only when the attribute is unset; recycle runs even if getColor
            // throws.
            return typedArray.getColor(0, fallback);
        } finally {
            typedArray.recycle();
        }
    }
}

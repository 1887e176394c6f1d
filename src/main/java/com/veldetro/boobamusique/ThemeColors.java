/*
 * Pairs a small fixed palette, NAMES[i] with VALUES[i], with a nearest-match search;
 * defaultAccentColor only forwards to ThemeUtils.
 */
package com.veldetro.boobamusique;

import android.content.Context;
import android.graphics.Color;

/**
 * The theme's accent colour and a plain name for a colour.
 */
public final class ThemeColors
{
    private static final String[] NAMES = { "black", "white", "grey", "red", "orange", "yellow", "green", "cyan", "blue", "purple", "pink" };
    private static final int[] VALUES = { 0x000000, 0xFFFFFF, 0x808080, 0xF44336, 0xFF9800, 0xFFEB3B, 0x4CAF50, 0x00BCD4, 0x2196F3, 0x9C27B0, 0xE91E63 };

    private ThemeColors()
    {
    }

    /**
     * The colorAccent of the context's theme.
     */
    public static int defaultAccentColor(Context context)
    {
        return ThemeUtils.colorOf(context, R.attr.colorAccent);
    }

    /**
     * The name of the listed colour nearest to the given one.
     */
    public static String colorName(Context context, int color)
    {
        // The distance is squared RGB, with alpha ignored, and strict < keeps the earlier entry on
        // a tie. Example: 0xFF0000 is 11²+67²+54² = 7526 from red 0xF44336 and 23104 from orange
        // 0xFF9800, so it is named red.
        int best = 0;
        long bestDistance = Long.MAX_VALUE;
        for (int i = 0; i < VALUES.length; i++) {
            long dr = Color.red(color) - Color.red(VALUES[i]);
            long dg = Color.green(color) - Color.green(VALUES[i]);
            long db = Color.blue(color) - Color.blue(VALUES[i]);
            long distance = dr * dr + dg * dg + db * db;
            if (distance < bestDistance) {
                bestDistance = distance;
                best = i;
            }
        }
        return NAMES[best];
    }
}

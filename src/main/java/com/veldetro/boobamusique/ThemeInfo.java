/*
 * Both values come from the ApplicationInfo, so they describe the app as declared in its manifest,
 * not a theme set by an activity; the label is loaded through the PackageManager.
 */
package com.veldetro.boobamusique;

import android.content.Context;

/**
 * The app's theme and name, for the share text's fallback.
 */
public final class ThemeInfo
{
    private ThemeInfo()
    {
    }

    /**
     * The theme resource of the application.
     */
    public static int getThemeIndex(Context context)
    {
        return context.getApplicationInfo().theme;
    }

    /**
     * The application's label. Every theme carries the same name.
     */
    public static String getAppName(Context context, int themeIndex)
    {
        return context.getApplicationInfo().loadLabel(context.getPackageManager()).toString();
    }
}

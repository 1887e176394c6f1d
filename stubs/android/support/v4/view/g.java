/*
 * Stand-in for the shrunk support-library name android.support.v4.view.g, which no published
 * support library holds. It starts and stops the progress shown in a menu item's action view
 * (the item's actionLayout) through the real MenuItemCompat.
 */
package android.support.v4.view;

import android.view.MenuItem;

public final class g
{
    private g()
    {
    }

    /** Stops the progress: collapses the item's action view. */
    public static boolean a(MenuItem item)
    {
        return MenuItemCompat.collapseActionView(item);
    }

    /** Starts the progress: expands the item's action view. */
    public static boolean b(MenuItem item)
    {
        return MenuItemCompat.expandActionView(item);
    }
}

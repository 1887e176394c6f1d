/*
 * Stand-in for the ad service, which is not rebuilt here: it shows no ad. The banner container
 * stays empty and hidden.
 */
package com.veldetro.boobamusique;

import android.app.Activity;
import android.view.View;
import android.widget.LinearLayout;

public final class AdManager
{
    private AdManager()
    {
    }

    public static void loadBanner(Activity activity, LinearLayout container)
    {
        if (container != null) {
            container.setVisibility(View.GONE);
        }
    }

    public static void resume()
    {
    }
}

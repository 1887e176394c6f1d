/*
 * Base activity that the app's screens extend. The subclass first supplies its layout through
 * setContentView. The base then fits the toolbar and Up arrow, styles the status bar from the
 * theme's colorPrimary in onPostCreate, and calls onDelayedAdLoad one second later through a
 * Handler that onDestroy clears. Up is handled in onOptionsItemSelected: parentClass resolves the
 * parent screen from getParentClassNamesArray, and that screen is brought back with CLEAR_TOP.
 * SharedState keeps the result of the same parent lookup for each screen class and style.
 */
package com.veldetro.boobamusique;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;

import java.util.HashMap;
import java.util.Map;

/**
 * The base of the app's screens. onCreate lets the subclass set its content view, then puts the
 * support Toolbar in place as the action bar when the subclass enables it, with Up navigation to
 * the first parent class when that parent can be reached. Once the subclass's onCreate is done,
 * onToolbarSwatchReady gets the toolbar colour, and a little later onDelayedAdLoad runs.
 */
public abstract class AndromoActivity extends AppCompatActivity
{
    /**
     * The delay between onPostCreate and onDelayedAdLoad, so ads start loading one second after
     * the screen has been styled.
     */
    private static final long AD_LOAD_DELAY_MILLIS = 1000L;

    /**
     * Handler() binds to the thread that creates the activity, so delayedAdLoad runs on that same
     * thread.
     */
    private final Handler handler = new Handler();
    /**
     * One Runnable is kept in a field, so removeCallbacks in onDestroy can find the exact object
     * that onPostCreate posted.
     */
    private final Runnable delayedAdLoad = new Runnable()
    {
        @Override
        public void run()
        {
            onDelayedAdLoad();
        }
    };

    /**
     * State shared by every instance of a screen: which screens can reach their parent screen.
     */
    public static class SharedState
    {
        /**
         * Keys have the form "<screen class name>/<style>". A cached false is kept just like true,
         * so a screen with no usable parent is looked up only once per style.
         */
        private final Map<String, Boolean> reachable = new HashMap<>();

        /**
         * True when the screen names a parent class other than itself that exists in the app.
         * The answer is kept per screen and navigation style.
         */
        public boolean canReachParent(Context context, String style)
        {
            // For example, screen class com.a.Player with style "up" gives the key
            // "com.a.Player/up".
            String key = context.getClass().getName() + "/" + style;
            Boolean known = reachable.get(key);
            // null means the key was never looked up, while Boolean.FALSE is a real cached answer,
            // so the two must not be confused.
            if (known == null) {
                known = parentClass(context) != null;
                reachable.put(key, known);
            }
            return known;
        }
    }

    /**
     * Returns the first name that differs from the caller's own class, loads through Class.forName
     * and is an Activity subclass. It returns null for a context that is not an AndromoActivity, a
     * null or empty array, or no usable name. For example, names {own class, "x.Missing",
     * "x.Home"} skip the own class, skip the missing class and return x.Home.
     */
    static Class<?> parentClass(Context context)
    {
        if (context instanceof AndromoActivity) {
            String[] names = ((AndromoActivity)context).getParentClassNamesArray();
            for (int i = 0; names != null && i < names.length; i++) {
                // Skipping the screen's own name keeps Up from restarting the same screen.
                if (!context.getClass().getName().equals(names[i])) {
                    try {
                        Class<?> parent = Class.forName(names[i]);
                        // A class that loads but is not an Activity is passed over, because
                        // startActivity needs an activity class.
                        if (Activity.class.isAssignableFrom(parent)) {
                            return parent;
                        }
                    } catch (ClassNotFoundException e) {
                        // not in this app: try the next name
                    }
                }
            }
        }
        return null;
    }

    /** The class names of the screens above this one, nearest first. */
    public abstract String[] getParentClassNamesArray();

    /**
     * Decides both whether onCreate shows the Up arrow and whether onOptionsItemSelected handles
     * the home item.
     */
    protected abstract boolean isParentReachable();

    /**
     * When this is false, onCreate never looks up R.id.toolbar and leaves the action bar alone.
     */
    protected abstract boolean isToolbarEnabled();

    /** True when the base paints the status bar with the toolbar colour. */
    protected abstract boolean getHandleCustomWindowColor();

    protected abstract String getActivityTypeForAnalytics();

    protected abstract String getActivityTitleForAnalytics();

    protected abstract boolean isDetailActivity();

    /** Sets the screen's content view. */
    protected abstract void setContentView();

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        // This runs after super.onCreate and before findViewById, because R.id.toolbar can only be
        // found once the subclass's layout is set.
        setContentView();
        if (isToolbarEnabled()) {
            Toolbar toolbar = (Toolbar)findViewById(R.id.toolbar);
            // A layout without an R.id.toolbar view is allowed; the toolbar steps are then
            // skipped.
            if (toolbar != null) {
                setSupportActionBar(toolbar);
                ActionBar actionBar = getSupportActionBar();
                // getSupportActionBar may return null, and the Up arrow is shown only when
                // isParentReachable agrees.
                if (actionBar != null && isParentReachable()) {
                    actionBar.setDisplayHomeAsUpEnabled(true);
                }
            }
        }
    }

    @Override
    protected void onPostCreate(Bundle savedInstanceState)
    {
        super.onPostCreate(savedInstanceState);
        // The subclass's onCreate has inflated its views by now.
        int toolbarColor = ThemeUtils.colorOf(this, R.attr.colorPrimary);
        // Only subclasses that ask for it get their status bar repainted; the others keep the
        // theme's status bar colour.
        if (getHandleCustomWindowColor()) {
            getWindow().setStatusBarColor(toolbarColor);
        }
        // -1 is passed as controlColor because the base has no separate control colour to offer.
        onToolbarSwatchReady(toolbarColor, -1);
        // Posted last, after the colour work. If the screen is destroyed within the delay,
        // onDestroy cancels the post.
        handler.postDelayed(delayedAdLoad, AD_LOAD_DELAY_MILLIS);
    }

    @Override
    protected void onDestroy()
    {
        // Removes an ad load that is still pending, so onDelayedAdLoad is never called after the
        // activity is destroyed.
        handler.removeCallbacks(delayedAdLoad);
        super.onDestroy();
    }

    /**
     * The toolbar colour is known. -1 means no colour: the screen keeps its own.
     */
    protected void onToolbarSwatchReady(int toolbarColor, int controlColor)
    {
    }

    /**
     * Runs a moment after the screen was created, so ads do not slow its start. The base shows
     * no ad of its own.
     */
    public void onDelayedAdLoad()
    {
    }

    /**
     * Uses the support action bar's title when there is one. Without an action bar (toolbar
     * disabled or missing), it falls back to the activity's own title.
     */
    protected void setToolbarTitle(int stringRes)
    {
        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            actionBar.setTitle(stringRes);
        } else {
            setTitle(stringRes);
        }
    }

    /**
     * Completes a subclass's menu; the base adds no items of its own. The menu shows when this
     * returns true.
     */
    protected boolean onCreateOptionsMenu(MenuInflater inflater, Menu menu, boolean addItems)
    {
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        // Only the home item with a reachable parent is handled here. Every other item, and a home
        // press whose parent can't be resolved, goes to the superclass.
        if (item.getItemId() == android.R.id.home && isParentReachable()) {
            Class<?> parent = parentClass(this);
            if (parent != null) {
                // CLEAR_TOP brings back an existing parent instance in the task and closes the
                // screens above it. finish then also removes this screen, so Up never leaves it on
                // the back stack.
                startActivity(new Intent(this, parent).addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP));
                finish();
                return true;
            }
        }
        return super.onOptionsItemSelected(item);
    }
}

/*
 * Opens the two screens as the launcher would, with AudioService bound through a Host, and checks
 * each one's action-bar title, its rows against a string array and that the play button is shown.
 * Up from Audio609500 must start Audio609399 and finish itself, while Up on Audio609399 is left
 * unhandled. AspectRatioImageView is measured on its own to check that its height follows its
 * drawable's proportions, and that a parentId naming no ancestor changes nothing.
 */
package com.veldetro.boobamusique;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.fakes.RoboMenuItem;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * Both screens open from their launcher intent with their title and the tracks of their arrays,
 * Up leads to the parent screen, and AspectRatioImageView sizes itself from its attributes.
 */
@RunWith(RobolectricTestRunner.class)
public class ScreensTest
{
    /**
     * Binds AudioService on the host before the activity is built and calls host.deliver() only
     * after setup() has taken the screen through onCreate to onResume, so callers get a screen
     * that has already had that delivery.
     */
    static <A extends Activity> A open(Host host, Class<A> type)
    {
        host.bind(AudioService.class);
        Intent launcher = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).setClass(host.app, type);
        A activity = Robolectric.buildActivity(type, launcher).setup().get();
        host.deliver();
        return activity;
    }

    /**
     * findViewByPosition gives null for a row that is not laid out, so a position outside the
     * laid-out rows fails here with a NullPointerException.
     */
    static TextView row(Activity activity, int position)
    {
        RecyclerView list = (RecyclerView)activity.findViewById(R.id.recycler);
        return (TextView)list.getLayoutManager().findViewByPosition(position).findViewById(R.id.row_title);
    }

    /**
     * The row count is compared with the array length first, so a missing or extra track fails
     * before the row texts are checked; row i must then show titles[i], in order.
     */
    private static void assertOpens(Class<? extends AppCompatActivity> type, int titleRes, int titlesRes)
    {
        AppCompatActivity activity = open(new Host(), type);
        assertEquals(activity.getString(titleRes), activity.getSupportActionBar().getTitle().toString());
        String[] titles = activity.getResources().getStringArray(titlesRes);
        assertEquals(titles.length, ((RecyclerView)activity.findViewById(R.id.recycler)).getAdapter().getItemCount());
        for (int i = 0; i < titles.length; i++) {
            assertEquals(titles[i], row(activity, i).getText().toString());
        }
        assertEquals(View.VISIBLE, activity.findViewById(R.id.play).getVisibility());
    }

    @Test
    public void audio609399OpensWithItsTracks()
    {
        assertOpens(Audio609399.class, R.string.Audio609399_activity_title, R.array.Audio609399_track_titles);
    }

    @Test
    public void audio609500OpensWithItsTracks()
    {
        assertOpens(Audio609500.class, R.string.Audio609500_activity_title, R.array.Audio609500_track_titles);
    }

    @Test
    public void upGoesToTheParentScreenOnlyWhereOneIsNamed()
    {
        Host host = new Host();
        Audio609500 child = open(host, Audio609500.class);
        // Up arrives as the home menu item; true means the screen handled it, and the next started
        // activity must name Audio609399 as its class.
        assertTrue(child.onOptionsItemSelected(new RoboMenuItem(android.R.id.home)));
        assertEquals(Audio609399.class.getName(), shadowOf(child).getNextStartedActivity().getComponent().getClassName());
        assertTrue(child.isFinishing());

        Audio609399 parent = open(host, Audio609399.class);
        // false means Audio609399 leaves Up to the default handling, and it must not be finishing
        // afterwards.
        assertFalse(parent.onOptionsItemSelected(new RoboMenuItem(android.R.id.home)));
        assertFalse(parent.isFinishing());
    }

    @Test
    public void aspectRatioImageViewTakesItsHeightFromItsWidth()
    {
        Activity activity = Robolectric.setupActivity(Activity.class);
        AspectRatioImageView view = new AspectRatioImageView(activity,
                Robolectric.buildAttributeSet().addAttribute(R.attr.aspectMode, "heightFromWidth").build());
        // A 200 by 100 bitmap has a width-to-height ratio of 2, so an exact width of 300 with an
        // unspecified height must measure 300 by 300 / 2 = 150.
        view.setImageDrawable(new BitmapDrawable(activity.getResources(), Bitmap.createBitmap(200, 100, Bitmap.Config.ARGB_8888)));
        view.measure(View.MeasureSpec.makeMeasureSpec(300, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED));
        assertEquals(300, view.getMeasuredWidth());
        assertEquals(150, view.getMeasuredHeight());

        // a cap whose ancestor id is nowhere above the view leaves the size as it is
        AspectRatioImageView capped = new AspectRatioImageView(activity, Robolectric.buildAttributeSet()
                .addAttribute(R.attr.aspectMode, "heightFromWidth").addAttribute(R.attr.parentId, "@id/recycler")
                .addAttribute(R.attr.widthRatio, "0.5").build());
        // The same 200 by 100 drawable, so without any cap the height is again 150.
        capped.setImageDrawable(view.getDrawable());
        // As the content view, the view gets a parent chain to search for the parentId, and no
        // view in it has the recycler id.
        activity.setContentView(capped);
        capped.measure(View.MeasureSpec.makeMeasureSpec(300, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED));
        assertEquals(150, capped.getMeasuredHeight());
    }
}

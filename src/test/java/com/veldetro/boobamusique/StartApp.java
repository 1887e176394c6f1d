/*
 * Runs the app as a launcher would, asserting nothing: every activity the manifest lists for the
 * launcher intent in this package is built, given its delivery and described on standard output.
 * Each screen prints its toolbar title, one line per laid-out row with "> " marking an activated
 * row, the now-playing title and times, and whether play and pause are visible. Each launcher
 * activity must be an AppCompatActivity with a recycler, or the cast or the row loop throws.
 */
package com.veldetro.boobamusique;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.List;

/**
 * The app's start in its host: launches each launcher activity of the manifest under Robolectric
 * and prints what the screen shows. Run it with the README's start command.
 */
@RunWith(RobolectricTestRunner.class)
public class StartApp
{
    @Test
    public void start()
    {
        Intent launcher = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).setPackage("com.veldetro.boobamusique");
        List<ResolveInfo> activities = RuntimeEnvironment.getApplication().getPackageManager().queryIntentActivities(launcher, 0);
        Host host = new Host();
        // One binding serves every screen in the loop; deliver runs after each setup, so each
        // screen is printed after its own delivery.
        host.bind(AudioService.class);
        for (ResolveInfo info : activities) {
            Intent intent = new Intent(launcher).setClassName(info.activityInfo.packageName, info.activityInfo.name);
            Activity activity = Robolectric.buildActivity(activityClass(info.activityInfo.name), intent).setup().get();
            host.deliver();
            System.out.println("== " + info.activityInfo.name);
            System.out.println("toolbar: " + ((AppCompatActivity)activity).getSupportActionBar().getTitle());
            RecyclerView list = (RecyclerView)activity.findViewById(R.id.recycler);
            // getChildCount covers only the rows currently laid out, not every adapter item, so a
            // long list prints just the part that fits.
            for (int i = 0; i < list.getChildCount(); i++) {
                View row = list.getChildAt(i);
                System.out.println((row.isActivated() ? "> " : "  ") + text(row, R.id.row_title) + " | " + text(row, R.id.row_description));
            }
            System.out.println("now playing: " + text(activity.getWindow().getDecorView(), R.id.track_title)
                    + "  " + text(activity.getWindow().getDecorView(), R.id.time_current) + " / " + text(activity.getWindow().getDecorView(), R.id.time_total));
            System.out.println("play button " + visibility(activity, R.id.play) + ", pause button " + visibility(activity, R.id.pause));
        }
    }

    @SuppressWarnings("unchecked")
    private static Class<? extends Activity> activityClass(String name)
    {
        try {
            // A manifest name with no class behind it becomes an IllegalStateException, so the run
            // fails instead of skipping that screen.
            return (Class<? extends Activity>)Class.forName(name);
        } catch (ClassNotFoundException e) {
            throw new IllegalStateException(e);
        }
    }

    private static String text(View parent, int id)
    {
        TextView view = (TextView)parent.findViewById(id);
        // A missing view prints as an empty string, so a layout without a description or time
        // field still prints its line.
        return view != null ? view.getText().toString() : "";
    }

    private static String visibility(Activity activity, int id)
    {
        // INVISIBLE and GONE both print as hidden; an id with no view behind it throws here.
        return activity.findViewById(id).getVisibility() == View.VISIBLE ? "shown" : "hidden";
    }
}

/*
 * Dismisses the activity's dialog 3 and shows a long toast with the unable_to_get_track_info
 * string.
 */
package com.veldetro.boobamusique;

import android.widget.Toast;

final class Audio609500ErrorRunnable implements Runnable {
	
	final Audio609500 activity;
	
	Audio609500ErrorRunnable(Audio609500 activity) {
		this.activity = activity;
	}
	
	@Override
	public final void run() {
        activity.removeDialog(3);
        Toast.makeText(activity, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}
	
}

/*
 * Listens for one item's track load. A loaded track goes to the activity's showTrackInfo together
 * with that item. Error types -1 and -3 store the url in lastBadHtml, and other error types are
 * ignored.
 */
package com.veldetro.boobamusique;

final class Audio609500TrackListener implements TrackLoader.PlaylistListener {

	final Audio609500 	activity;
	final AudioItem 	item;

	Audio609500TrackListener(Audio609500 activity, AudioItem item) {
		this.activity = activity;
		this.item = item;
	}

	@Override
	public final void onError(String url, int errType) {
		// Only these error types keep the returned url
		switch (errType) {
		case -3:
		case -1:
			activity.lastBadHtml = url;					
			break;				    			
		}		
	}

	@Override
	public final void onTrack(Track track) {
		activity.showTrackInfo(item, track);			
	}

}

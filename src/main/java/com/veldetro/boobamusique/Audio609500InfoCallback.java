/*
 * Handles one item's track-info lookup by closing dialog 3, filling the activity's trackInfo
 * fields and opening dialog 2 with them.
 */
package com.veldetro.boobamusique;

final class Audio609500InfoCallback implements InfoCallback {
	
	final Audio609500 activity;
	final AudioItem item;
	
	Audio609500InfoCallback(Audio609500 activity, AudioItem item) {
		this.activity = activity;
		this.item = item;
	}

	@Override
	public final void onTrackInfo(TrackInfo trackInfo) {
        activity.removeDialog(3);
        
        activity.clearPendingTrackInfo();
        activity.trackInfoTitle = item.title;
        
		// Title and description always come from the item. Only artist, album and year depend on
		// the lookup, and a null result leaves those three empty.
		if (trackInfo != null) {
	        activity.trackInfoArtist = trackInfo.artist;     	
	        activity.trackInfoAlbum = trackInfo.album;
	        activity.trackInfoYear = trackInfo.year;
		} else {
			activity.trackInfoArtist = "";
			activity.trackInfoAlbum = "";
			activity.trackInfoYear = "";
		}
		activity.trackInfoShoutcast = "";		           	
        activity.trackInfoDescription = item.description;
        		
        // The old dialog is removed only after every field is set, and showDialog(2) comes last so
        // the dialog is built from the new values.
        activity.removeTrackInfoDialog();
        
        activity.showingTrackInfo = true;
        activity.resetTrackInfoScroll();
	    activity.showDialog(2);
	}

}

/*
 * Opens the track-info dialog for an item without any lookup data. It closes dialog 3, takes the
 * title and description from the item, blanks artist, album, year and shoutcast, then opens dialog
 * 2. These are the same steps Audio609500InfoCallback takes for a null result.
 */
package com.veldetro.boobamusique;

final class Audio609500InfoRunnable implements Runnable {
	
	final Audio609500 activity;
	final AudioItem item;
	
	Audio609500InfoRunnable(Audio609500 activity, AudioItem item) {
		this.activity = activity;
		this.item = item;
	}
	
	@Override
	public final void run() {
        activity.removeDialog(3);
        
        activity.clearPendingTrackInfo();
        activity.trackInfoTitle = item.title;     	
        activity.trackInfoArtist = "";
        activity.trackInfoAlbum = "";
        activity.trackInfoYear = "";
        activity.trackInfoShoutcast = "";		           	
        activity.trackInfoDescription = item.description;
        		
        activity.removeTrackInfoDialog();
        
        activity.showingTrackInfo = true;
        activity.resetTrackInfoScroll();
	    activity.showDialog(2);
	}
}

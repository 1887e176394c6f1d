/*
 * Callback for one AudioItem's track-info request. It closes dialog 3 and clears the pending
 * request, fills the screen's trackInfo fields from the item and the result, then removes the old
 * track-info dialog, resets the scroll and opens dialog 2. Because every field is assigned before
 * showDialog(2), the dialog is shown only after the fields are complete.
 */
package com.veldetro.boobamusique;

final class Audio609399InfoCallback implements InfoCallback {
  final Audio609399 audio;
  final AudioItem item;

  Audio609399InfoCallback(Audio609399 audio, AudioItem item) {
    this.audio = audio;
    this.item = item;
  }

  @Override
  public final void onTrackInfo(TrackInfo trackInfo) {
    // Dialog 3 is removed before dialog 2 is shown.
    audio.removeDialog(3);
    audio.clearPendingTrackInfo();
    
    // Title and description always come from the item. Only artist, album and year come from the
    // track info.
    audio.trackInfoTitle = item.title;
  
    // A null result still opens the dialog, with empty fields.
    if (trackInfo != null) {
      audio.trackInfoArtist = trackInfo.artist;
      audio.trackInfoAlbum = trackInfo.album;
      audio.trackInfoYear = trackInfo.year;
    } else {
      audio.trackInfoArtist = "";
      audio.trackInfoAlbum = "";
      audio.trackInfoYear = "";
    }
    // Cleared in both cases so no earlier value remains.
    audio.trackInfoShoutcast = "";
    
    audio.trackInfoDescription = item.description;
  
    // Runs after every field is assigned and before showDialog(2), so the old dialog is gone
    // before the new one is shown.
    audio.removeTrackInfoDialog();
  
    // Set before showDialog(2) is called.
    audio.showingTrackInfo = true;
  
    audio.resetTrackInfoScroll();
    audio.showDialog(2);
  }
}

/*
 * Runnable for opening the track-info dialog without fetched info. It closes dialog 3, clears the
 * pending request, and opens dialog 2 with only the item's title and description, all other fields
 * cleared.
 */
package com.veldetro.boobamusique;

final class Audio609399InfoRunnable implements Runnable {
  final Audio609399 audio;
  final AudioItem item;

  Audio609399InfoRunnable(Audio609399 audio, AudioItem item) {
    this.audio = audio;
    this.item = item;
  }

  @Override
  public final void run() {
    // Same outcome as the callback with null info, except that resetTrackInfoScroll runs before the fields
    // are filled.
    audio.removeDialog(3);
    audio.clearPendingTrackInfo();
    audio.resetTrackInfoScroll();
    
    audio.trackInfoTitle = item.title;
    audio.trackInfoArtist = "";
    audio.trackInfoAlbum = "";
    audio.trackInfoYear = "";
    audio.trackInfoShoutcast = "";
    
    audio.trackInfoDescription = item.description;
    
    // Same order as in Audio609399InfoCallback: the fields are set, then the old dialog is
    // removed, then dialog 2 is shown.
    audio.removeTrackInfoDialog();
  
    audio.showingTrackInfo = true;
    audio.showDialog(2);
  }
}

package com.veldetro.boobamusique;

final class Audio609399$17 implements InfoCallback {
  final Audio609399 audio;
  final AudioItem item;

  Audio609399$17(Audio609399 audio, AudioItem audioitem) {
    this.audio = audio;
    item = audioitem;
  }

  @Override
  public final void onTrackInfo(TrackInfo trackinfo) {
    // Dialog 3 is removed before dialog 2 is shown.
    audio.removeDialog(3);
    Audio609399.access$5300(audio);
    
    // Title and description always come from the item. Only artist, album and year come from the
    // track info.
    audio.trackInfoTitle = item.title;
  
    // A null result still opens the dialog, with empty fields.
    if (trackinfo != null) {
      audio.trackInfoArtist = trackinfo.artist;
      audio.trackInfoAlbum = trackinfo.album;
      audio.trackInfoYear = trackinfo.year;
    } else {
      audio.trackInfoArtist = "";
      audio.trackInfoAlbum = "";
      audio.trackInfoYear = "";
    }
    // Cleared in both cases so no earlier value remains.
    audio.trackInfoShoutcast = "";
    
    audio.trackInfoDescription = item.description;
  
    Audio609399.access$5100(audio);
  
    // Set before showDialog(2) is called.
    audio.showingTrackInfo = true;
  
    Audio609399.access$5500(audio);
    audio.showDialog(2);
  }
}

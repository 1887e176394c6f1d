package com.veldetro.boobamusique;

final class Audio609399$18 implements Runnable {
  final Audio609399 audio;
  final AudioItem item;

  Audio609399$18(Audio609399 audio, AudioItem audioitem) {
    this.audio = audio;
    item = audioitem;
  }

  @Override
  public final void run() {
    // Same outcome as the callback with null info, except that access$5500 runs before the fields
    // are filled.
    audio.removeDialog(3);
    Audio609399.access$5300(audio);
    Audio609399.access$5500(audio);
    
    audio.trackInfoTitle = item.title;
    audio.trackInfoArtist = "";
    audio.trackInfoAlbum = "";
    audio.trackInfoYear = "";
    audio.trackInfoShoutcast = "";
    
    audio.trackInfoDescription = item.description;
    
    Audio609399.access$5100(audio);
  
    audio.showingTrackInfo = true;
    audio.showDialog(2);
  }
}

package com.veldetro.boobamusique;

final class Audio609399$16 implements TrackFetcher.PlaylistListener {
  final Audio609399 audio;
  final AudioItem item;

  Audio609399$16(Audio609399 audio, AudioItem audioitem) {
    this.audio = audio;
    item = audioitem;
  }

  @Override
  public final void onError(String s, int i) {
    // Only codes -3 and -1 keep the text. Other codes are dropped.
    if (i == -3 || i == -1) audio.lastBadHtml = s;
  }

  @Override
  public final void onTrackLoaded(Track track) {
    Audio609399.access$3300(audio, item, track);
  }
}

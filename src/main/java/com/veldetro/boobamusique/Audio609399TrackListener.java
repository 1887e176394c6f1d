/*
 * PlaylistListener tied to one AudioItem: a loaded Track is handed with that item to
 * showTrackInfo. An error never opens the dialog; it at most stores the failing url in
 * lastBadHtml.
 */
package com.veldetro.boobamusique;

final class Audio609399TrackListener implements TrackFetcher.PlaylistListener {
  final Audio609399 audio;
  final AudioItem item;

  Audio609399TrackListener(Audio609399 audio, AudioItem item) {
    this.audio = audio;
    this.item = item;
  }

  @Override
  public final void onError(String url, int errType) {
    // Only codes -3 and -1 keep the url. Other codes are dropped.
    if (errType == -3 || errType == -1) audio.lastBadHtml = url;
  }

  @Override
  public final void onTrackLoaded(Track track) {
    audio.showTrackInfo(item, track);
  }
}

/*
 * Runnable that ends a failed track-info request on the Audio609399 screen: it closes dialog 3 and
 * shows a long toast saying the track info could not be read.
 */
package com.veldetro.boobamusique;

import android.widget.Toast;

final class Audio609399ErrorRunnable implements Runnable {
  final Audio609399 audio;

  Audio609399ErrorRunnable(Audio609399 audio) {
    this.audio = audio;
  }

  @Override
  public final void run() {
    // Dialog 3 is removed on failure as well, so it never stays open.
    audio.removeDialog(3);
    Toast.makeText(audio, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
  }
}

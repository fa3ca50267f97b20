/*
 * Runnable holding the Audio243521 screen and one AudioItem. It fills the screen's track fields
 * and opens dialog 2 without any TrackInfo, giving the same result as the listener when it
 * receives null.
 */
package com.mivorio.dev677517.app724106;

/**
 * Shows track info for an item that has no lookup: only title and description are filled, and
 * every other field is cleared.
 */
final class Audio243521_TrackInfoRunnable implements Runnable {
   private final Audio243521 audio;
   private final AudioItem item;

   Audio243521_TrackInfoRunnable(Audio243521 audio, AudioItem item) {
      this.audio = audio;
      this.item = item;
   }

   @Override
   public void run() {
      // Dialog 3 is removed first, then dialog 2 is shown with the fields set below.
      this.audio.removeDialog(3);
      // The task and the pending item are cleared before the dialog opens, as the track-info
      // listener also does.
      this.audio.trackInfoTask = null;
      this.audio.pendingTrackItem = null;
      this.audio.trackTitle = this.item.title;
      this.audio.trackArtist = "";
      this.audio.trackAlbum = "";
      this.audio.trackYear = "";
      this.audio.trackShoutcast = "";
      this.audio.trackDescription = this.item.description;
      this.audio.trackInfoScrollY = 0;
      this.audio.showingTrackInfo = true;
      this.audio.showDialog(2);
   }
}

/*
 * Turns a tag-read result for one AudioItem into Audio243521's track-info dialog. The item
 * supplies the title and description and the TrackInfo supplies the tags, all copied into the
 * screen's fields. The running task and the pending item are then cleared, and dialog 2 opens to
 * show those fields.
 */
package com.mivorio.dev677517.app724106;

final class Audio243521_TrackInfoListener implements TrackInfoListener {
   private final Audio243521 audio;
   private final AudioItem item;

   Audio243521_TrackInfoListener(Audio243521 audio, AudioItem item) {
      this.audio = audio;
      this.item = item;
   }

   @Override
   public void onTrackInfo(TrackInfo info) {
      // Dialog 3 is removed before dialog 2 is shown, so both are never open together.
      this.audio.removeDialog(3);
      // The finished lookup no longer counts as the screen's task.
      this.audio.trackInfoTask = null;
      this.audio.trackTitle = this.item.title;
      // A null info still opens the dialog, with artist, album and year set to empty strings
      // instead of values kept from the last track.
      if(info != null) {
         this.audio.trackArtist = info.artist;
         this.audio.trackAlbum = info.album;
         this.audio.trackYear = info.year;
      } else {
         this.audio.trackArtist = "";
         this.audio.trackAlbum = "";
         this.audio.trackYear = "";
      }

      // Cleared on every call, whether or not info was found.
      this.audio.trackShoutcast = "";
      this.audio.trackDescription = this.item.description;
      // The new dialog starts scrolled to the top.
      this.audio.trackInfoScrollY = 0;
      this.audio.showingTrackInfo = true;
      this.audio.pendingTrackItem = null;
      this.audio.showDialog(2);
   }
}

package com.mivorio.dev677517.app724106;

final class Audio243523$17 implements TrackInfoListener {
   private final Audio243523 audio;
   private final AudioItem item;

   Audio243523$17(Audio243523 audio, AudioItem item) {
      this.audio = audio;
      this.item = item;
   }

   @Override
   public void onTrackInfo(TrackInfo info) {
      // Dialog 3 is removed before dialog 2 is shown, so both are never open together.
      this.audio.removeDialog(3);
      Audio243523.access$5300(this.audio);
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
      Audio243523.access$5100(this.audio);
      this.audio.showingTrackInfo = true;
      Audio243523.access$5500(this.audio);
      this.audio.showDialog(2);
   }
}

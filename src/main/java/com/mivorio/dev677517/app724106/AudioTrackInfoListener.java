/*
 * Receives the track info result for one audio item, copies it into the owner's track info fields,
 * marks the lookup finished and then opens the track info dialog.
 */
package com.mivorio.dev677517.app724106;

final class AudioTrackInfoListener
implements TrackInfoListener {
   final Audio243525 owner;
   final AudioItem item;

   AudioTrackInfoListener(Audio243525 owner, AudioItem item) {
      this.owner = owner;
      this.item = item;
   }

   @Override
   public final void onTrackInfo(TrackInfo info) {
      // The progress dialog is removed before the track info dialog is shown.
      this.owner.removeDialog(Audio243525.DIALOG_GETTING_TRACK_INFO);
      // Clearing trackInfoTask here and pendingItem below tells the owner no lookup is still
      // outstanding.
      this.owner.trackInfoTask = null;
      this.owner.trackInfoTitle = this.item.title;
      // A null result still opens the dialog, with artist, album and year left blank; title and
      // description always come from the item.
      if(info != null) {
         this.owner.trackInfoArtist = info.artist;
         this.owner.trackInfoAlbum = info.album;
         this.owner.trackInfoYear = info.year;
      } else {
         this.owner.trackInfoArtist = "";
         this.owner.trackInfoAlbum = "";
         this.owner.trackInfoYear = "";
      }

      this.owner.trackInfoShoutcast = "";
      this.owner.trackInfoDescription = this.item.description;
      this.owner.trackInfoScrollY = 0;
      this.owner.showingTrackInfo = true;
      this.owner.pendingItem = null;
      this.owner.showDialog(Audio243525.DIALOG_TRACK_INFO);
   }
}

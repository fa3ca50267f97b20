package com.mivorio.dev677517.app724106;

final class AudioTrackLookupListener
implements BadHtmlLoader.TrackLookupListener {
   final Audio243525 owner;
   final AudioItem item;

   AudioTrackLookupListener(Audio243525 owner, AudioItem item) {
      this.owner = owner;
      this.item = item;
   }

   @Override
   public final void onLookupResult(ShoutcastStats stats) {
      this.owner.showTrackInfoAsync(this.item, stats);
   }

   @Override
   public final void onError(String html, int errorCode) {
      // Only error codes -3 and -1 keep the returned HTML on the owner; other errors are ignored.
      if(errorCode == -3 || errorCode == -1) {
         this.owner.lastBadHtml = html;
      }

   }
}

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
   public final void onError(String url, int errorCode) {
      // Only a bad page or an unreachable station keeps the stream's url on the owner; other
      // errors are ignored.
      if(errorCode == BadHtmlLoader.ERROR_BAD_HTML || errorCode == BadHtmlLoader.ERROR_UNREACHABLE) {
         this.owner.lastBadHtml = url;
      }

   }
}

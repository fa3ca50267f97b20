/*
 * Binds one AudioItem to the Audio243521 screen for a BadHtmlLoader lookup: stats go to
 * showTrackInfo, and errors can only record a url.
 */
package com.mivorio.dev677517.app724106;

/**
 * Receives the outcome of a track lookup for one item and passes successful results on to the
 * activity.
 */
final class Audio243521_TrackLookupListener implements BadHtmlLoader.TrackLookupListener {
   private final Audio243521 audio;
   private final AudioItem item;

   Audio243521_TrackLookupListener(Audio243521 audio, AudioItem item) {
      this.audio = audio;
      this.item = item;
   }

   @Override
   public void onError(String url, int code) {
      // Only a bad page or an unreachable station sets lastBadHtml; any other code leaves the
      // previous value in place.
      if(code == BadHtmlLoader.ERROR_BAD_HTML || code == BadHtmlLoader.ERROR_UNREACHABLE) {
         this.audio.lastBadHtml = url;
      }

   }

   @Override
   public void onLookupResult(ShoutcastStats stats) {
      // The item given at construction goes along with the stats, so the dialog names the track
      // the lookup was made for.
      this.audio.showTrackInfo(this.item, stats);
   }
}

/*
 * Ties one AudioItem to the Audio243528 screen for a BadHtmlLoader lookup: stats are shown through
 * showTrackInfo for that item, and errors can only record a url in lastBadHtml.
 */
package com.mivorio.dev677517.app724106;

final class Audio243528_TrackLookupListener implements BadHtmlLoader.TrackLookupListener
{
	final Audio243528 audio;
	final AudioItem item;
	
	Audio243528_TrackLookupListener(Audio243528 audio, AudioItem item)
	{
	  this.audio = audio;
	  this.item = item;
	}

	@Override
	public final void onLookupResult(ShoutcastStats stats)
	{
	  audio.showTrackInfo(item, stats);
	}

	@Override
	public final void onError(String url, int code)
	{
	  // Only a bad page or an unreachable station stores the stream's url. Other codes leave the
	  // previous lastBadHtml.
	  if ((code == BadHtmlLoader.ERROR_BAD_HTML) || (code == BadHtmlLoader.ERROR_UNREACHABLE))
		  audio.lastBadHtml = url;
	}
}

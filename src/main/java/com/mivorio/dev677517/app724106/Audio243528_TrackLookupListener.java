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
	public final void onLookupResult(ShoutcastStats playlistResult)
	{
	  audio.showTrackInfo(item, playlistResult);
	}

	@Override
	public final void onError(String html, int error)
	{
	  // Only a bad page or an unreachable station stores the page. Other codes leave the previous
	  // lastBadHtml.
	  if ((error == BadHtmlLoader.ERROR_BAD_HTML) || (error == BadHtmlLoader.ERROR_UNREACHABLE))
		  audio.lastBadHtml = html;
	}
}

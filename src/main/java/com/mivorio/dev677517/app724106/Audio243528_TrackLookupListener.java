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
	  // Only error codes -3 and -1 store the page. Other codes leave the previous lastBadHtml.
	  if ((error == -3) || (error == -1))
		  audio.lastBadHtml = html;
	}
}

/*
 * Turns a tag-read result for one AudioItem into Audio243528's track-info dialog. The item and the
 * TrackInfo fill the screen's trackInfo fields, the running task and the selected item are
 * cleared, and dialog 2 opens to show them.
 */
package com.mivorio.dev677517.app724106;

final class Audio243528_TrackInfoListener implements TrackInfoListener
{
	final Audio243528 audio;
	final AudioItem item;
	
	Audio243528_TrackInfoListener(Audio243528 audio, AudioItem item)
	{
	  this.audio = audio;
	  this.item = item;
	}

	@Override
	public final void onTrackInfo(TrackInfo trackInfo)
	{
	  // Dialog 3 is removed before dialog 2 is shown.
	  audio.removeDialog(3);
	  // The finished lookup no longer counts as the screen's current task.
	  audio.currentTask = null;
	  audio.trackInfoTitle = item.title;
	  // Null track info gives empty strings instead of nulls. Title and description always come
	  // from the item.
	  if (trackInfo != null)
	  {
	    audio.trackInfoArtist = trackInfo.artist;
	    audio.trackInfoAlbum = trackInfo.album;
	    audio.trackInfoYear = trackInfo.year;
	  }
	  else
	  {
	    audio.trackInfoArtist = "";
	    audio.trackInfoAlbum = "";
	    audio.trackInfoYear = "";
	  }
	  audio.trackInfoShoutcast = "";
	  audio.trackInfoDescription = item.description;
	  // The dialog starts scrolled to the top.
	  audio.trackInfoScrollY = 0;
	  // Set before showDialog so the dialog sees it.
	  audio.showingTrackInfo = true;
	  audio.selectedItem = null;
	  audio.showDialog(2);
	}
}

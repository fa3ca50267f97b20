/*
 * Opens Audio243528's track-info dialog for an item that has no tag data. Title and description
 * come from the item, while artist, album, year and shoutcast text are emptied, and the current
 * task and selected item are cleared.
 */
package com.mivorio.dev677517.app724106;

final class Audio243528_TrackInfoRunnable implements Runnable
{
	final Audio243528 audio;
	final AudioItem item;
	
	Audio243528_TrackInfoRunnable(Audio243528 audio, AudioItem item)
	{
	  this.audio = audio;
	  this.item = item;
	}

	@Override
	public final void run()
	{
	  // Dialog 3 is removed before dialog 2 is shown.
	  audio.removeDialog(3);
	  audio.currentTask = null;
	  audio.selectedItem = null;
	  audio.trackInfoTitle = item.title;
	  audio.trackInfoArtist = "";
	  audio.trackInfoAlbum = "";
	  audio.trackInfoYear = "";
	  audio.trackInfoShoutcast = "";
	  audio.trackInfoDescription = item.description;
	  audio.trackInfoScrollY = 0;
	  audio.showingTrackInfo = true;
	  audio.showDialog(2);
	}
}

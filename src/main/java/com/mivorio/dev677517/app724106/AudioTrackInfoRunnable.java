/*
 * Runnable that shows the track info dialog for one audio item using only the item's own title and
 * description, with every other field blank.
 */
package com.mivorio.dev677517.app724106;

final class AudioTrackInfoRunnable
implements Runnable {
	final Audio243525 owner;
	final AudioItem item;
   

	AudioTrackInfoRunnable(Audio243525 owner, AudioItem item) {
		this.owner = owner;
		this.item = item;
	}

	@Override
	public final void run() {
		// Same field setup as the null-result path of AudioTrackInfoListener: close the progress
		// dialog and clear the request before filling fields.
		this.owner.removeDialog(Audio243525.DIALOG_GETTING_TRACK_INFO);
		this.owner.trackInfoTask = null;
		this.owner.pendingItem = null;
		this.owner.trackInfoTitle = this.item.title;
		this.owner.trackInfoArtist = "";
		this.owner.trackInfoAlbum = "";
		this.owner.trackInfoYear = "";
		this.owner.trackInfoShoutcast = "";
		this.owner.trackInfoDescription = this.item.description;
		this.owner.trackInfoScrollY = 0;
		this.owner.showingTrackInfo = true;
		this.owner.showDialog(Audio243525.DIALOG_TRACK_INFO);
	}
}

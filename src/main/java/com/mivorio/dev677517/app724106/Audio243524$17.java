package com.mivorio.dev677517.app724106;

final class Audio243524$17 implements TrackInfoListener {
  final Audio243524 audio;
  final AudioItem item;

  Audio243524$17(Audio243524 audio, AudioItem item) {
	  this.audio = audio;
	  this.item = item;
  }
  
  @Override
  public final void onTrackInfoLoaded(TrackInfo info) {
	  // Dialog 3 is removed before dialog 2 is shown.
	  audio.removeDialog(3);
	  Audio243524.access$5300(audio);
	  audio.infoItemTitle = item.title;
	  if (info != null) {
		  audio.infoArtist = info.artist;
		  audio.infoTitle = info.title;
		  audio.infoAlbum = info.album;
	  } else {
		  // A null info clears the fields, so values from an earlier track never show.
		  audio.infoArtist = "";
		  audio.infoTitle = "";
		  audio.infoAlbum = "";
	  }
	  // The comment is always cleared, whether or not info was found.
	  audio.infoComment = "";
	  audio.infoItemUrl = item.url;
	  Audio243524.access$5100(audio);
	  audio.showingTrackInfo = true;
      Audio243524.access$5500(audio);
	  audio.showDialog(2);
  }
}

package com.mivorio.dev677517.app724106;

final class Audio243524$18 implements Runnable {
  final Audio243524 audio;
  final AudioItem item;

  Audio243524$18(Audio243524 audio, AudioItem item) {
	  this.audio = audio;
	  this.item = item;
  }
  
  @Override
  public final void run() {
	  // Shows the same dialog 2 as a successful lookup, but with all track fields empty. Only the
	  // item's title and url are filled in.
	  audio.removeDialog(3);
	  Audio243524.access$5300(audio);
      Audio243524.access$5500(audio);
	  audio.infoItemTitle = item.title;
	  audio.infoArtist = "";
	  audio.infoTitle = "";
	  audio.infoAlbum = "";
	  audio.infoComment = "";
	  audio.infoItemUrl = item.url;
	  Audio243524.access$5100(audio);
	  audio.showingTrackInfo = true;
	  audio.showDialog(2);
  }
}

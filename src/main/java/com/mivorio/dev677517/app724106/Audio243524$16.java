package com.mivorio.dev677517.app724106;

final class Audio243524$16 implements ShoutcastStatsFetcher.TrackLookupListener {
  final Audio243524 audio;
  final AudioItem item;

  Audio243524$16(Audio243524 audio, AudioItem item) {
	  this.audio = audio;
	  this.item = item;
  }
  
  @Override
  public final void onStatsLoaded(ShoutcastStats stats) {
	  Audio243524.access$3300(audio, item, stats);
  }

  @Override
  public final void onError(String message, int code) {
    // Only codes -3 and -1 keep the message. Other errors are ignored.
    if ((code == -3) || (code == -1)) {
      audio.lookupMessage = message;
    }
  }
}

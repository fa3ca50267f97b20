package com.mivorio.dev677517.app724106;

final class Audio243518$18
  implements Runnable
{
  final Audio243518 this$0;
  final AudioItem val$item;

  Audio243518$18(Audio243518 paramAudio243518, AudioItem paramAudioItem)
  {
    this.this$0 = paramAudio243518;
    this.val$item = paramAudioItem;
  }

  @Override
  public final void run()
  {
    // Opens the same info dialog as the track-info listener, but every track field is blank.
    this.this$0.removeDialog(3);
    Audio243518.access$5300(this.this$0);
    Audio243518.access$5500(this.this$0);
    // Only the item's title and description are shown.
    this.this$0.infoTitle = this.val$item.title;
    this.this$0.infoArtist = "";
    this.this$0.infoAlbum = "";
    this.this$0.infoYear = "";
    this.this$0.infoComment = "";
    this.this$0.infoDescription = this.val$item.description;
    Audio243518.access$5100(this.this$0);
    this.this$0.showingTrackInfo = true;
    this.this$0.showDialog(2);
  }
}

package com.mivorio.dev677517.app724106;

final class Audio243518$17
  implements TrackInfoListener
{
  final Audio243518 this$0;
  final AudioItem val$item;

  Audio243518$17(Audio243518 paramAudio243518, AudioItem paramAudioItem)
  {
    this.this$0 = paramAudio243518;
    this.val$item = paramAudioItem;
  }

  @Override
  public final void onTrackInfo(TrackInfo paramTrackInfo)
  {
    // The track info dialog is built from the item as well as from the fetched info.
    this.this$0.removeDialog(3);
    Audio243518.access$5300(this.this$0);
    this.this$0.infoTitle = this.val$item.title;
    // A null TrackInfo still opens the dialog, with artist, album and year blank.
    if (paramTrackInfo != null)
    {
      this.this$0.infoArtist = paramTrackInfo.artist;
      this.this$0.infoAlbum = paramTrackInfo.album;
      this.this$0.infoYear = paramTrackInfo.year;
    }
    else
    {
      this.this$0.infoArtist = "";
      this.this$0.infoAlbum = "";
      this.this$0.infoYear = "";
    }
    // The comment is always cleared, and the title and description always come from the item.
    this.this$0.infoComment = "";
    this.this$0.infoDescription = this.val$item.description;
    Audio243518.access$5100(this.this$0);
    this.this$0.showingTrackInfo = true;
    Audio243518.access$5500(this.this$0);
    this.this$0.showDialog(2);
  }
}

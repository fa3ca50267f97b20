package com.mivorio.dev677517.app724106;

final class Audio243518$16
  implements ShoutcastStatsFetcher.Listener
{
  final Audio243518 this$0;
  final AudioItem val$item;

  Audio243518$16(Audio243518 paramAudio243518, AudioItem paramAudioItem)
  {
    this.this$0 = paramAudio243518;
    this.val$item = paramAudioItem;
  }

  @Override
  public final void onStatsReceived(ShoutcastStats paramShoutcastStats)
  {
    // Forwards the stats together with the item this listener was created for.
    Audio243518.access$3300(this.this$0, this.val$item, paramShoutcastStats);
  }

  @Override
  public final void onStatsError(String paramString, int paramInt)
  {
    // Only codes -3 and -1 record the message. All other error codes are ignored.
    if ((paramInt == -3) || (paramInt == -1))
      this.this$0.shoutcastError = paramString;
  }
}

/*
 * Sends SetRingtoneService an intent built the way the screens build one, with the item, its asset
 * folder and the sound type as extras under the service's prefix. Host.handle runs the intent, and
 * a Broadcasts collector then reports which of the service's RINGTONE_SET and ERROR broadcasts
 * came out.
 */
package com.mivorio.dev677517.app724106;

import static org.junit.Assert.assertEquals;

import android.app.Application;
import android.content.Intent;
import android.media.RingtoneManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class SetRingtoneServiceTest
{
	private static final String PREFIX = "com.mivorio.dev677517.app724106.SetRingtoneService.";

	private final Application context = RuntimeEnvironment.getApplication();
	private final Broadcasts broadcasts = new Broadcasts(PREFIX, "RINGTONE_SET", "ERROR");

	private void set(String uri, int type) throws Exception
	{
		Intent intent = new Intent(context, SetRingtoneService.class);
		// The extra keys must carry PREFIX exactly, or the service reads none of them.
		intent.putExtra(PREFIX + "AUDIO_ITEM", new AudioItem(uri, "Placeholder tone", null, AudioItem.StreamType.ASSET));
		intent.putExtra(PREFIX + "AUDIO_FOLDER", "Audio243525/playlist_4");
		intent.putExtra(PREFIX + "RINGTONE_TYPE", type);
		Host.handle(SetRingtoneService.class, intent);
	}

	@Test
	public void aMissingAssetIsAnError() throws Exception
	{
		set("missing.mp3", RingtoneManager.TYPE_ALARM);

		// Exactly one ERROR and no RINGTONE_SET, so a missing asset never sets a default sound.
		assertEquals(List.of("ERROR"), broadcasts.names());
	}
}

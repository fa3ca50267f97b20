/*
 * Points a MediaMetadataRetriever at the first uri on a background thread, hands it to readTags
 * and passes the result to the listener.
 */
package com.mivorio.dev677517.app724106;

import android.media.MediaMetadataRetriever;

import java.util.HashMap;

/**
 * Reads the tags of a track at a URL (or a file path).
 */
public class FileInfoLoader extends TrackInfoTask<String, TrackInfo>
{
	private final TrackInfoListener listener;

	public FileInfoLoader(TrackInfoListener listener)
	{
		this.listener = listener;
	}

	@Override
	protected TrackInfo doInBackground(String... uris)
	{
		MediaMetadataRetriever retriever = new MediaMetadataRetriever();
		try
		{
			// Only http and https addresses use the overload that takes a header map. Anything
			// else is treated as a local path.
			if (uris[0].startsWith("http://") || uris[0].startsWith("https://"))
			{
				retriever.setDataSource(uris[0], new HashMap<String, String>());
			}
			else
			{
				retriever.setDataSource(uris[0]);
			}
		}
		catch (RuntimeException e)
		{
			// A source that fails is only logged. readTags still runs, so the listener is called
			// either way.
			e.printStackTrace();
		}
		return readTags(retriever);
	}

	@Override
	protected void onPostExecute(TrackInfo info)
	{
		listener.onTrackInfo(info);
	}
}

/*
 * Reads an asset's tags on a background thread with a MediaMetadataRetriever and passes the
 * resulting TrackInfo to the listener once the task completes.
 */
package com.mivorio.dev677517.app724106;

import android.content.res.AssetFileDescriptor;
import android.media.MediaMetadataRetriever;

import java.io.IOException;

/**
 * Reads the tags of an asset from its AssetFileDescriptor.
 */
public class AssetInfoLoader extends TrackInfoTask<AssetFileDescriptor, TrackInfo>
{
	private final TrackInfoListener listener;

	public AssetInfoLoader(TrackInfoListener listener)
	{
		this.listener = listener;
	}

	@Override
	protected TrackInfo doInBackground(AssetFileDescriptor... assets)
	{
		MediaMetadataRetriever retriever = new MediaMetadataRetriever();
		// Only the first descriptor is used, and it is closed once the retriever has its source; a
		// failure is only logged, and readTags still gets the retriever.
		try (AssetFileDescriptor afd = assets[0])
		{
			retriever.setDataSource(afd.getFileDescriptor(), afd.getStartOffset(), afd.getLength());
		}
		catch (IOException | RuntimeException e)
		{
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

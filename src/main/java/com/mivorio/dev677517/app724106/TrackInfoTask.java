/*
 * Base for the track-info AsyncTasks; readTags lets every lookup read the same four tags the same
 * way.
 */
package com.mivorio.dev677517.app724106;

import android.media.MediaMetadataRetriever;
import android.os.AsyncTask;

/**
 * The track-info lookups of a screen's row menu: each runs off the main thread, may be cancelled,
 * and calls back once on the main thread.
 */
public abstract class TrackInfoTask<Params, Result> extends AsyncTask<Params, Void, Result>
{
	/**
	 * The title, album, artist and year tags of the retriever's source, or null when it has none
	 * or can't be read.
	 */
	static TrackInfo readTags(MediaMetadataRetriever retriever)
	{
		try
		{
			TrackInfo info = new TrackInfo();
			info.title = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_TITLE);
			info.album = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ALBUM);
			info.artist = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ARTIST);
			info.year = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_YEAR);
			// A result counts only when at least one of the four tags was found; a file with none
			// of them yields null.
			boolean tagged = (info.title != null) || (info.album != null) || (info.artist != null) || (info.year != null);
			return tagged ? info : null;
		}
		catch (RuntimeException e)
		{
			// An extractMetadata failure, such as one on an unset or unreadable source, becomes
			// null instead of being thrown.
			return null;
		}
		finally
		{
			try
			{
				// The retriever is always released, so callers must not use it after readTags; a
				// failing release is only logged.
				retriever.release();
			}
			catch (Exception e)
			{
				e.printStackTrace();
			}
		}
	}
}

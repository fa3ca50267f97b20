/*
 * Deletes the given paths on a background thread and passes one combined result to the listener.
 */
package com.mivorio.dev677517.app724106;

import android.os.AsyncTask;

import java.io.File;

/**
 * Deletes files off the main thread and answers on it.
 */
public class FileDeleteTask extends AsyncTask<String, Void, Boolean>
{
	public interface FileDeleteListener
	{
		void onComplete(boolean success);
	}

	private final FileDeleteListener listener;

	public FileDeleteTask(FileDeleteListener listener)
	{
		this.listener = listener;
	}

	@Override
	protected Boolean doInBackground(String... paths)
	{
		boolean success = true;
		for (String path : paths)
		{
			// The non-short-circuit &= still tries every path after a failure. Any false, such as
			// a missing file, makes the result false, and an empty list of paths gives true.
			success &= new File(path).delete();
		}
		return success;
	}

	@Override
	protected void onPostExecute(Boolean success)
	{
		listener.onComplete(success);
	}
}

/*
 * A single static helper that streams an HTTP response into a file. It checks the status and the
 * content type before writing any byte, and it deletes the file when the copy does not finish.
 */
package com.mivorio.dev677517.app724106;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Collection;

/**
 * Downloads a URL into a file, reporting progress to a {@link ProgressListener}.
 */
public final class DownloadUtils
{
	public interface ProgressListener
	{
		/** Returns true to cancel the download. */
		boolean onProgress(long progressBytes);

		void setTotalBytes(long totalBytes);

		int getBufferSize();
	}

	private DownloadUtils()
	{
	}

	/**
	 * Fetches fromUri into file. A cancel from the listener deletes the partial file and returns
	 * normally; an error deletes it and throws.
	 */
	public static void downloadFile(String fromUri, File file, String acceptHeader,
			Collection<String> unacceptableMimeTypes, ProgressListener listener) throws IOException
	{
		HttpURLConnection connection = (HttpURLConnection) new URL(fromUri).openConnection();
		// Set while the file holds a partial download.
		boolean partial = false;
		try
		{
			connection.setInstanceFollowRedirects(true);
			if (acceptHeader != null)
			{
				connection.setRequestProperty("Accept", acceptHeader);
			}
			// The request is sent here, so any status outside 200..299, such as 404, fails before
			// the file is touched.
			int code = connection.getResponseCode();
			if ((code < 200) || (code > 299))
			{
				throw new IOException("HTTP " + code + " " + connection.getResponseMessage() + ": " + fromUri);
			}
			String contentType = connection.getContentType();
			// Keeps the bare type in lower case: Audio/MPEG; charset=x becomes audio/mpeg, and a
			// missing header becomes an empty string.
			String mimeType = (contentType == null) ? "" : contentType.split(";")[0].trim().toLowerCase();
			if ((unacceptableMimeTypes != null) && unacceptableMimeTypes.contains(mimeType))
			{
				throw new IOException("Unacceptable content type " + mimeType + ": " + fromUri);
			}

			// An unknown length comes back as -1 and is passed on as 0.
			listener.setTotalBytes(Math.max(connection.getContentLengthLong(), 0));
			File parent = file.getParentFile();
			if ((parent != null) && !parent.isDirectory() && !parent.mkdirs())
			{
				throw new IOException("Unable to create " + parent);
			}
			byte[] buffer = new byte[listener.getBufferSize()];
			long progressBytes = 0;
			// Set only at this point, so the earlier failures leave any existing file at that path
			// alone.
			partial = true;
			try (InputStream in = connection.getInputStream(); OutputStream out = new FileOutputStream(file))
			{
				int count;
				while ((count = in.read(buffer)) != -1)
				{
					out.write(buffer, 0, count);
					progressBytes += count;
					if (listener.onProgress(progressBytes))
					{
						// Leaves partial set to true, so the finally block deletes the unfinished
						// file.
						return;
					}
				}
			}
			// Reached only after the whole body has been written and both streams have closed.
			partial = false;
		}
		finally
		{
			connection.disconnect();
			if (partial)
			{
				file.delete();
			}
		}
	}
}

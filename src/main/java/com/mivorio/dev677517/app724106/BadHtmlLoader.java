/*
 * Fetches the 7.html page from the stream's own host and port, pulls seven comma-separated fields
 * out of its body and reports them through exactly one callback. doInBackground stores the stream
 * address and an error code in fields. onPostExecute reads those fields to choose between
 * onLookupResult and onError, and after onError it runs the optional failure runnable.
 */
package com.mivorio.dev677517.app724106;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Reads the SHOUTcast status page /7.html of a live stream's server. It calls back once: with the
 * figures, or with the stream's address and -3 when the page is not in that form (bad HTML), or
 * -1 when the server can't be reached.
 */
public class BadHtmlLoader extends TrackInfoTask<String, ShoutcastStats>
{
	interface TrackLookupListener
	{
		void onLookupResult(ShoutcastStats stats);

		void onError(String url, int code);
	}

	static final int ERROR_UNREACHABLE = -1;
	static final int ERROR_BAD_HTML = -3;
	private static final int TIMEOUT_MILLISECS = 10000;
	/** current,status,peak,max,unique,bitrate,song title */
	private static final Pattern STATUS = Pattern.compile(
			"<body>\\s*(\\d+),(\\d+),(\\d+),(\\d+),(\\d+),(\\d+),(.*?)\\s*</body>", Pattern.CASE_INSENSITIVE | Pattern.DOTALL);

	private final TrackLookupListener listener;
	private final Runnable failure;
	private String url;
	/**
	 * Set in doInBackground only on the failing paths, and read by onPostExecute when no stats
	 * came back.
	 */
	private int errorCode;

	/** failure, when given, runs after the error callback. */
	public BadHtmlLoader(TrackLookupListener listener, Runnable failure)
	{
		this.listener = listener;
		this.failure = failure;
	}

	@Override
	protected ShoutcastStats doInBackground(String... streams)
	{
		url = streams[0];
		try
		{
			URL stream = new URL(url);
			// The root-relative path replaces the stream's path but keeps its scheme, host and
			// port, so a stream at /live on port 8000 is looked up at /7.html on port 8000.
			HttpURLConnection connection = (HttpURLConnection) new URL(stream, "/7.html").openConnection();
			try
			{
				connection.setConnectTimeout(TIMEOUT_MILLISECS);
				connection.setReadTimeout(TIMEOUT_MILLISECS);
				ByteArrayOutputStream page = new ByteArrayOutputStream();
				// A server that answers with an error page answers with bad HTML.
				try (InputStream in = (connection.getResponseCode() < 400) ? connection.getInputStream() : connection.getErrorStream())
				{
					byte[] buffer = new byte[4096];
					int count;
					// getErrorStream can return null when there is no body. The loop then reads
					// nothing, and the empty page fails the match below as bad HTML.
					while ((in != null) && ((count = in.read(buffer)) != -1))
					{
						page.write(buffer, 0, count);
					}
				}
				// With DOTALL the title may span lines, and the lazy group stops before trailing
				// whitespace. A body of 12,1,40,100,9,128,Some Song gives the numbers 12, 1, 40,
				// 100, 9 and 128 and the title Some Song.
				Matcher matcher = STATUS.matcher(page.toString("UTF-8"));
				if (!matcher.find())
				{
					errorCode = ERROR_BAD_HTML;
					return null;
				}
				int[] figures = new int[6];
				for (int i = 0; i < figures.length; i++)
				{
					// Groups 1 to 6 hold digits only, so parseInt fails only when a number exceeds
					// the int range, and the catch reports that as bad HTML.
					figures[i] = Integer.parseInt(matcher.group(i + 1));
				}
				return new ShoutcastStats(figures[0], figures[1], figures[2], figures[3], figures[4], figures[5], matcher.group(7));
			}
			finally
			{
				connection.disconnect();
			}
		}
		catch (IOException | NumberFormatException e)
		{
			// Timeouts, refused connections and malformed addresses are all IOExceptions, so they
			// count as unreachable.
			errorCode = (e instanceof NumberFormatException) ? ERROR_BAD_HTML : ERROR_UNREACHABLE;
			return null;
		}
	}

	@Override
	protected void onPostExecute(ShoutcastStats stats)
	{
		if (stats != null)
		{
			listener.onLookupResult(stats);
		}
		else
		{
			listener.onError(url, errorCode);
			if (failure != null)
			{
				failure.run();
			}
		}
	}
}

package com.mivorio.dev677517.app724106;

import android.app.IntentService;
import android.content.Context;
import android.content.Intent;
import android.net.wifi.WifiManager;
import android.webkit.URLUtil;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * An {@link IntentService} subclass for handling asynchronous task requests in
 * a service on a separate handler thread.
 */
public class FileDownloader extends IntentService
{
	// Cancelling variables
	private volatile boolean cancelled;
	/**
	 * Volatile because the worker thread writes these and onStartCommand reads them on the main
	 * thread.
	 */
	private volatile String fromUri;
	private volatile long timestamp;
	/** The time of the latest cancel of each uri, kept for a download of it that is still queued. */
	private final Map<String, Long> cancels = new ConcurrentHashMap<>();

	android.support.v4.content.LocalBroadcastManager broadcastManager;
	volatile DownloadProgressListener progressListener;

	public FileDownloader()
	{
		super("FileDownloader");
	}

	private File downloadFile(String fromUri, String toPath, String acceptHeader, Collection<String> unacceptableMimeTypes,
			boolean overwrite, Intent intent)
	{
		File file = null;

		if ((fromUri == null) || (toPath == null))
		{
			// Nothing has been passed along, so just abort.
			return file;
		}

		file = new File(toPath);
		if (file.isDirectory())
		{
			// It is a directory, so see if we can figure out a name for the file from the URL.
			String substituteFileName = URLUtil.guessFileName(fromUri, null, null);
			if (substituteFileName == null)
			{
				// This is not an IOException, so it leaves onHandleIntent without an error
				// broadcast.
				throw new IllegalArgumentException(getString(R.string.unable_to_determine_filename));
			}
			file = new File(file, substituteFileName);
		}

		// Only overwrite existing files if requested. Otherwise, just return the file.
		if (overwrite || !file.exists())
		{
			WifiManager wifiManager = (WifiManager) getApplicationContext().getSystemService(Context.WIFI_SERVICE);

			// The lock is held only for this download and is released in the finally block.
			WifiManager.WifiLock wifiLock = wifiManager.createWifiLock(WifiManager.WIFI_MODE_FULL, "Mivorio-FileDownloader");
			try
			{
				if (wifiLock != null)
				{
					// A single release frees the lock, however often it was acquired.
					wifiLock.setReferenceCounted(false);

					try
					{
						wifiLock.acquire();
					}
					catch (UnsupportedOperationException e)
					{
						e.printStackTrace();
					}
				}

				String toPathRevised = file.getAbsolutePath();

				// Broadcast a starting download intent.
				Intent broadcast = new Intent();
				broadcast.setAction("com.mivorio.dev677517.app724106.FileDownloader.broadcast.DOWNLOADING");
				broadcast.addCategory(Intent.CATEGORY_DEFAULT);
				if (intent != null)
				{
					broadcast.putExtras(intent.getExtras());
				}
				// Put after the copied extras so they override any caller values; TO_PATH becomes
				// the resolved absolute path when toPath named a directory.
				broadcast.putExtra("com.mivorio.dev677517.app724106.extra.FROM_URI", fromUri);
				broadcast.putExtra("com.mivorio.dev677517.app724106.extra.TO_PATH", toPathRevised);
				broadcastManager.sendBroadcast(broadcast);

				progressListener = new DownloadProgressListener(fromUri, new Intent(intent));

				// go download the file
				DownloadUtils.downloadFile(fromUri, file, acceptHeader, unacceptableMimeTypes, progressListener);
			}
			catch (IOException e)
			{
				e.printStackTrace();

				sendErrorBroadcast(fromUri, e.getMessage(), intent);

				// A null result tells onHandleIntent to skip the DOWNLOADED broadcast.
				file = null;
			}
			finally
			{
				if (wifiLock != null)
				{
					if (wifiLock.isHeld())
					{
						wifiLock.release();
					}
				}
			}
		}

		return file;
	}

	private void sendCancelledBroadcast(String fromUri, Intent intent)
	{
		// Broadcast a cancelled intent.
		Intent broadcast = new Intent();
		broadcast.setAction("com.mivorio.dev677517.app724106.FileDownloader.broadcast.CANCELLED");
		broadcast.addCategory(Intent.CATEGORY_DEFAULT);
		if (intent != null)
		{
			broadcast.putExtras(intent.getExtras());
		}
		broadcast.putExtra("com.mivorio.dev677517.app724106.extra.FROM_URI", fromUri);
		broadcastManager.sendBroadcast(broadcast);
	}

	private void sendErrorBroadcast(String fromUri, String errorMessage, Intent intent)
	{
		// Broadcast an error intent.
		Intent broadcast = new Intent();
		broadcast.setAction("com.mivorio.dev677517.app724106.FileDownloader.broadcast.ERROR");
		broadcast.addCategory(Intent.CATEGORY_DEFAULT);
		if (intent != null)
		{
			broadcast.putExtras(intent.getExtras());
		}
		broadcast.putExtra("com.mivorio.dev677517.app724106.extra.FROM_URI", fromUri);
		broadcast.putExtra("com.mivorio.dev677517.app724106.extra.ERROR_MESSAGE", errorMessage);
		broadcastManager.sendBroadcast(broadcast);
	}

	@Override
	public void onCreate()
	{
		super.onCreate();
		broadcastManager = android.support.v4.content.LocalBroadcastManager.getInstance(this);
	}

	@Override
	public void onDestroy()
	{
		// Setting both flags makes the listener report cancellation to a download that is still
		// running.
		cancelled = true;
		if (progressListener != null)
		{
			progressListener.cancelled = true;
		}

		super.onDestroy();
	}

	@Override
	protected void onHandleIntent(Intent intent)
	{
		// A cancel was handled in onStartCommand; it is no download.
		if ("com.mivorio.dev677517.app724106.FileDownloader.action.CANCEL".equals(intent.getAction()))
		{
			return;
		}
		cancelled = false;
		fromUri = intent.getStringExtra("com.mivorio.dev677517.app724106.extra.FROM_URI");
		timestamp = intent.getLongExtra("com.mivorio.dev677517.app724106.extra.TIMESTAMP", 0);

		String toPath = intent.getStringExtra("com.mivorio.dev677517.app724106.extra.TO_PATH");
		String acceptHeader = intent.getStringExtra("com.mivorio.dev677517.app724106.extra.ACCEPT_HEADER");
		ArrayList<String> unacceptableMimeTypes = intent.getStringArrayListExtra(
				"com.mivorio.dev677517.app724106.extra.UNACCEPTABLE_MIME_TYPES");
		// Overwriting is the default when the extra is absent.
		boolean overwrite = intent.getBooleanExtra("com.mivorio.dev677517.app724106.extra.OVERWRITE", true);

		if ((fromUri == null) || (toPath == null))
		{
			sendErrorBroadcast(fromUri, getString(R.string.error_invalid_parameters), intent);
			return;
		}

		// A download cancelled while it was queued ends here, unless it was started again after the cancel.
		Long cancelTime = cancels.remove(fromUri);
		if ((cancelTime != null) && !(timestamp > cancelTime))
		{
			sendCancelledBroadcast(fromUri, intent);
			return;
		}

		File file = downloadFile(fromUri, toPath, acceptHeader, unacceptableMimeTypes, overwrite, intent);
		// Cancellation takes precedence over both a finished and a failed download.
		if (cancelled)
		{
			sendCancelledBroadcast(fromUri, intent);
			return;
		}

		if (file != null)
		{
			// Broadcast a downloaded intent.
			String toPathRevised = file.getAbsolutePath();
			Intent broadcast = new Intent();
			broadcast.setAction("com.mivorio.dev677517.app724106.FileDownloader.broadcast.DOWNLOADED");
			broadcast.addCategory(Intent.CATEGORY_DEFAULT);
			if (intent != null)
			{
				broadcast.putExtras(intent.getExtras());
			}
			broadcast.putExtra("com.mivorio.dev677517.app724106.extra.FROM_URI", fromUri);
			broadcast.putExtra("com.mivorio.dev677517.app724106.extra.TO_PATH", toPathRevised);
			broadcastManager.sendBroadcast(broadcast);
		}
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId)
	{
		// Runs on the main thread, so a cancel takes effect at once instead of waiting behind the
		// running download.
		if (intent != null)
		{
			String action = intent.getAction();
			if (action != null)
			{
				if (action.equals("com.mivorio.dev677517.app724106.FileDownloader.action.CANCEL"))
				{
					String fromUri = intent.getStringExtra("com.mivorio.dev677517.app724106.extra.FROM_URI");
					long timestamp = intent.getLongExtra("com.mivorio.dev677517.app724106.extra.TIMESTAMP", 0);
					if (fromUri != null)
					{
						cancels.put(fromUri, timestamp);
					}

					// Ignore a cancel intent that is older than the start intent of the current download
					boolean timestampOk = (timestamp == 0) || (this.timestamp == 0) || !(timestamp < this.timestamp);

					// A null URI cancels the current download whatever it is; an empty URI cancels
					// nothing.
					if ((fromUri == null) ||
							((fromUri.length() > 0) && fromUri.equals(this.fromUri) && timestampOk))
					{
						cancelled = true;
						if (progressListener != null)
						{
							progressListener.cancelled = true;
						}

						// The running download reports CANCELLED once it stops; the queued
						// downloads of other uris still run.
					}
				}
			}
		}

		return super.onStartCommand(intent, flags, startId);
	}

	final class DownloadProgressListener implements DownloadUtils.ProgressListener
	{
		volatile boolean cancelled;
		private Intent intent;
		private String fromUri;
		private long totalBytes;

		DownloadProgressListener(String fromUri, Intent intent)
		{
			this.fromUri = fromUri;
			this.intent = intent;
		}

		@Override
		public final boolean onProgress(long progressBytes)
		{
			if (!cancelled)
			{
				// Broadcast a progress intent.
				Intent broadcast = new Intent();
				broadcast.setAction("com.mivorio.dev677517.app724106.FileDownloader.broadcast.PROGRESS");
				broadcast.addCategory(Intent.CATEGORY_DEFAULT);
				if (intent != null)
				{
					broadcast.putExtras(intent.getExtras());
				}
				broadcast.putExtra("com.mivorio.dev677517.app724106.extra.FROM_URI", fromUri);
				broadcast.putExtra("com.mivorio.dev677517.app724106.extra.PROGRESS_BYTES", progressBytes);
				// Stays 0 until setTotalBytes is called.
				broadcast.putExtra("com.mivorio.dev677517.app724106.extra.TOTAL_BYTES", totalBytes);
				FileDownloader.this.broadcastManager.sendBroadcast(broadcast);
			}

			return cancelled;
		}

		@Override
		public final void setTotalBytes(long totalBytes)
		{
			this.totalBytes = totalBytes;
		}

		@Override
		public final int getBufferSize()
		{
			// Buffer 5% of the total size.
			return Math.max((int) (0.05 * totalBytes), 2 * 1024 * 1024); // At least 2 MB.
		}
	}
}

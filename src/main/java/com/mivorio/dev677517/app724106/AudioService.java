/*
 * Keeps one MediaPlayer for the current track and drives it through Preparing, Playing, Paused and
 * Stopped. setState is the one place where a state is recorded: it mirrors the state into the
 * playlist, broadcasts it, and moves the service into or out of the foreground. A play intent for
 * a playlist the service does not hold asks that playlist's manager to load it, and the static
 * hooks hand the playlist over through the main handler. A track is taken from the audio cache
 * first, then from the assets, then from its uri. Remote failures are retried after a delay.
 */
package com.mivorio.dev677517.app724106;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Intent;
import android.content.res.AssetFileDescriptor;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;

import java.io.IOException;
import java.lang.ref.WeakReference;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Plays a screen's playlist with a MediaPlayer. The screens bind to it, hand it their playlist and
 * start it with the action intents; it reports through local broadcasts, and runs in the
 * foreground while it plays.
 */
public class AudioService extends Service
		implements MediaPlayer.OnPreparedListener, MediaPlayer.OnCompletionListener, MediaPlayer.OnErrorListener
{
	/** The names are broadcast and read back with valueOf. */
	public enum PlaybackState
	{
		Preparing, Playing, Paused, Stopped
	}

	private static final String ACTION = "com.mivorio.dev677517.app724106.audio.action.";
	private static final String BROADCAST = "com.mivorio.dev677517.app724106.broadcast.";
	private static final String EXTRA = "com.mivorio.dev677517.app724106.extra.";
	/** A failed stream is prepared again this many times before ERROR. */
	static final int MAX_RETRIES = 3;
	private static final int RETRY_DELAY_MILLISECS = 2000;
	private static final int NOTIFICATION_ID = 1;
	private static final String CHANNEL_ID = "audio_playback";

	/**
	 * The latest playlist that a playlist manager handed over, by playlist id. The managers call
	 * the hooks from their worker threads.
	 */
	private static final Map<String, Playlist> managedPlaylists = new ConcurrentHashMap<>();
	/**
	 * Posts to the main thread, where the playlist hand-over, the retries and the position updates
	 * all run.
	 */
	private static final Handler mainHandler = new Handler(Looper.getMainLooper());
	/**
	 * Held weakly so the static hooks can reach the live service without keeping a destroyed one;
	 * set in onCreate and cleared in onDestroy.
	 */
	private static WeakReference<AudioService> running = new WeakReference<>(null);

	/** The stream retries so far; the screens reset it whenever they hand over a playlist. */
	public int retryCount;

	private LocalBroadcastManager broadcastManager;
	private Playlist playlist;
	private AudioItem currentItem;
	private MediaPlayer player;
	/**
	 * Set in onPrepared and cleared whenever the player is released; the player is asked for
	 * duration, position or a seek only while this is set.
	 */
	private boolean prepared;
	private boolean streaming;
	private PlaybackState state = PlaybackState.Stopped;
	/** While set, a prepared track (or a retried stream) starts playing. */
	private boolean autoPlay = true;
	/** Where the track being prepared starts: a cached track played from a stop resumes where it was left. */
	private int startPosition;
	/**
	 * A play request waiting for its playlist: the id a hook must hand over, the index to play
	 * then, and the title that getNowPlayingText shows meanwhile.
	 */
	private String pendingPlaylistId;
	private int pendingTrackIndex = -1;
	private String pendingTitle;

	private final Runnable positionUpdater = new Runnable()
	{
		@Override
		public void run()
		{
			// Reschedules itself every second only while playing; setState removes it on every
			// change and runs it at once on Playing, so at most one chain is pending.
			if (isPlaying())
			{
				Intent broadcast = broadcast("POSITION_CHANGED");
				broadcast.putExtra(EXTRA + "SEEK_POSITION", getCurrentPosition());
				broadcastManager.sendBroadcast(broadcast);
				mainHandler.postDelayed(this, 1000);
			}
		}
	};

	private final Runnable retry = new Runnable()
	{
		@Override
		public void run()
		{
			// If autoPlay was cleared, or no track is current when the delay ends, the retry stops
			// playback instead.
			if (autoPlay && (currentItem != null))
			{
				prepare(currentItem);
			}
			else
			{
				stop();
			}
		}
	};

	/** A manager has loaded this playlist from its file. */
	static void onPlaylistLoaded(Playlist playlist)
	{
		keep(playlist);
	}

	/** A manager has expanded a playlist into this one. */
	static void onPlaylistExpanded(Playlist playlist)
	{
		keep(playlist);
	}

	private static void keep(Playlist playlist)
	{
		if ((playlist != null) && (playlist.id != null))
		{
			// The map is written on the manager's thread, while playPending is posted to the main
			// thread, where the service's fields are used; with no running service, the playlist
			// just waits in the map.
			managedPlaylists.put(playlist.id, playlist);
			mainHandler.post(new Runnable()
			{
				@Override
				public void run()
				{
					AudioService service = running.get();
					if (service != null)
					{
						service.playPending();
					}
				}
			});
		}
	}

	/** The latest playlist handed over under this id, or null. */
	static Playlist getManagedPlaylist(String playlistId)
	{
		// ConcurrentHashMap rejects null keys, so a null id is answered directly.
		return (playlistId != null) ? managedPlaylists.get(playlistId) : null;
	}

	public String getPlayAction()
	{
		return ACTION + "PLAY";
	}

	public String getPauseAction()
	{
		return ACTION + "PAUSE";
	}

	public String getStopAction()
	{
		return ACTION + "STOP";
	}

	public String getActionPrevious()
	{
		return ACTION + "PREVIOUS";
	}

	public String getNextAction()
	{
		return ACTION + "NEXT";
	}

	public Playlist getPlaylist()
	{
		return playlist;
	}

	public void setPlaylist(Playlist playlist)
	{
		this.playlist = playlist;
	}

	public AudioItem getCurrentItem()
	{
		return currentItem;
	}

	public PlaybackState getState()
	{
		return state;
	}

	public boolean isPlaying()
	{
		return state == PlaybackState.Playing;
	}

	public boolean isPaused()
	{
		return state == PlaybackState.Paused;
	}

	public boolean isStopped()
	{
		return state == PlaybackState.Stopped;
	}

	/** True while the current track comes over the network rather than from a file. */
	public boolean isStreaming()
	{
		return streaming && (state != PlaybackState.Stopped);
	}

	/** True once the current track is prepared. */
	public boolean isLoaded()
	{
		return prepared;
	}

	public void setAutoPlay(boolean autoPlay)
	{
		this.autoPlay = autoPlay;
	}

	public Playlist.PlaylistRepeatMode getRepeatMode()
	{
		return (playlist != null) ? playlist.repeatMode : Playlist.PlaylistRepeatMode.OFF;
	}

	public void setRepeatMode(Playlist.PlaylistRepeatMode repeatMode)
	{
		if (playlist != null)
		{
			playlist.repeatMode = repeatMode;
		}
	}

	public Playlist.PlaylistShuffleMode getShuffleMode()
	{
		return (playlist != null) ? playlist.shuffleMode : Playlist.PlaylistShuffleMode.SEQUENTIAL;
	}

	/** In milliseconds; -1 when unknown. */
	public int getDuration()
	{
		// player is non-null whenever prepared is true, because releasePlayer clears prepared
		// along with the player.
		return prepared ? player.getDuration() : -1;
	}

	/** In milliseconds; -1 when unknown. */
	public int getCurrentPosition()
	{
		return prepared ? player.getCurrentPosition() : -1;
	}

	public void seekTo(int position)
	{
		if (prepared)
		{
			player.seekTo(position);
			Intent broadcast = broadcast("POSITION_CHANGED");
			broadcast.putExtra(EXTRA + "SEEK_POSITION", position);
			broadcastManager.sendBroadcast(broadcast);
		}
	}

	/** The current track's title, or no_track. */
	public String getNowPlayingText()
	{
		if (currentItem == null)
		{
			return (pendingTitle != null) ? pendingTitle : getString(R.string.no_track);
		}
		return (currentItem.title != null) ? currentItem.title : currentItem.uri;
	}

	@Override
	public void onCreate()
	{
		super.onCreate();
		broadcastManager = LocalBroadcastManager.getInstance(this);
		running = new WeakReference<>(this);
	}

	@Override
	public IBinder onBind(Intent intent)
	{
		return new ServiceBinder<>(this);
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId)
	{
		// A null intent or an unknown action changes nothing.
		String action = (intent != null) ? intent.getAction() : null;
		if (getPlayAction().equals(action))
		{
			String playlistId = intent.getStringExtra(EXTRA + "PLAYLIST_ID");
			int index = intent.getIntExtra(EXTRA + "TRACK_INDEX", -1);
			// Example: with playlist A held and an intent for B at index 2, the call is
			// playOnceLoaded(B, 2, intent); the same id, or no id at all, plays from the held
			// playlist.
			if ((playlistId != null) && ((playlist == null) || !playlistId.equals(playlist.id)))
			{
				playOnceLoaded(playlistId, index, intent);
			}
			else
			{
				play(index);
			}
		}
		else if (getPauseAction().equals(action))
		{
			pause();
		}
		else if (getStopAction().equals(action))
		{
			if (prepared)
			{
				// The position is kept before stop releases the player, because afterwards
				// getCurrentPosition would return -1.
				keepPosition(getCurrentPosition());
			}
			stop();
		}
		else if (getActionPrevious().equals(action))
		{
			if (playlist != null)
			{
				playlist.previous();
				// play checks the index again, so an invalid current index does nothing.
				play(playlist.getCurrentIndex());
			}
		}
		else if (getNextAction().equals(action))
		{
			if ((playlist != null) && playlist.next(Playlist.AdvanceReason.MANUAL))
			{
				play(playlist.getCurrentIndex());
			}
		}
		return START_NOT_STICKY;
	}

	/** Plays that track of the playlist; -1 resumes or plays the current one. */
	private void play(int index)
	{
		if (playlist == null)
		{
			return;
		}
		// A new play request undoes an earlier setAutoPlay(false).
		autoPlay = true;
		if ((index == -1) || (index == playlist.getCurrentIndex()))
		{
			// Playback resumes only when the paused player holds the playlist's current item as
			// the same object; otherwise the current index is prepared again.
			if ((state == PlaybackState.Paused) && prepared && (currentItem == playlist.getCurrentItem()))
			{
				player.start();
				setState(PlaybackState.Playing);
				return;
			}
			index = playlist.getCurrentIndex();
		}
		if (!playlist.isValidIndex(index))
		{
			return;
		}
		playlist.setCurrentIndex(index);
		currentItem = playlist.getItem(index);
		AudioCacheMap cache = cacheHolding(currentItem);
		// Example: a cached track whose entry holds 90000, played while Stopped, starts at 90000
		// ms; played from Paused or Playing, or when it is not cached, it starts at 0.
		startPosition = ((state == PlaybackState.Stopped) && (cache != null)) ? cache.getItem(currentItem.uri).progress : 0;
		pendingTitle = null;
		// TRACK_CHANGED is sent before preparation, so screens learn of the new track while it
		// still loads.
		broadcastManager.sendBroadcast(broadcast("TRACK_CHANGED"));
		prepare(currentItem);
	}

	/**
	 * The download-then-play path: the playlist is loaded by its manager, whose hook hands it
	 * over, and the track plays then.
	 */
	private void playOnceLoaded(String playlistId, int index, Intent intent)
	{
		// The playlist is taken from the manager's answer to this load, not from an earlier one.
		managedPlaylists.remove(playlistId);
		pendingPlaylistId = playlistId;
		pendingTrackIndex = index;
		pendingTitle = intent.getStringExtra(EXTRA + "TITLE");
		PendingIntent loadIntent = intent.getParcelableExtra(EXTRA + "PLAYLIST_LOAD_INTENT");
		// Without a load intent nothing is loaded, and the track waits until a hook hands over a
		// playlist with this id.
		if (loadIntent != null)
		{
			try
			{
				loadIntent.send();
			}
			catch (PendingIntent.CanceledException e)
			{
				// A cancelled load intent is reported as an error, but the pending id stays set.
				sendError(e.getMessage());
			}
		}
	}

	/** Plays the track that waits for its playlist, once a manager has handed that playlist over. */
	private void playPending()
	{
		// A hand-over of any other playlist finds nothing under the pending id and is ignored.
		Playlist loaded = getManagedPlaylist(pendingPlaylistId);
		if (loaded != null)
		{
			pendingPlaylistId = null;
			playlist = loaded;
			play(pendingTrackIndex);
		}
	}

	private void prepare(AudioItem item)
	{
		// The old player is released first, so only one MediaPlayer exists, and prepared stays
		// false until onPrepared.
		releasePlayer();
		setState(PlaybackState.Preparing);
		sendNowPlayingText();
		player = new MediaPlayer();
		player.setAudioStreamType(AudioManager.STREAM_MUSIC);
		player.setOnPreparedListener(this);
		player.setOnCompletionListener(this);
		player.setOnErrorListener(this);
		try
		{
			streaming = false;
			// The source order is a cached download, then an asset, then the uri as given; only
			// the last one can set streaming.
			String cachedFile = AudioCacheService.findCachedFile(item.uri);
			if (cachedFile != null)
			{
				player.setDataSource(cachedFile);
			}
			else if (item.isAsset())
			{
				String folder = playlist.folder;
				// Example: folder tour and uri a.mp3 open the asset tour/a.mp3; without a folder,
				// the uri itself is the asset path.
				String path = ((folder != null) && !folder.isEmpty()) ? folder + "/" + item.uri : item.uri;
				try (AssetFileDescriptor afd = getAssets().openFd(path))
				{
					player.setDataSource(afd.getFileDescriptor(), afd.getStartOffset(), afd.getLength());
				}
			}
			else
			{
				streaming = item.isRemote();
				player.setDataSource(item.uri);
			}
			// prepareAsync returns at once; onPrepared or onError follows through the player's
			// callbacks.
			player.prepareAsync();
		}
		catch (IOException | RuntimeException e)
		{
			// A failure here goes through fail, just like a player error, so remote items are
			// retried as well.
			fail(e.getMessage());
		}
	}

	@Override
	public void onPrepared(MediaPlayer mp)
	{
		prepared = true;
		// The seek happens before start, so a resumed track plays from its kept position.
		if (startPosition > 0)
		{
			mp.seekTo(startPosition);
		}
		if (autoPlay)
		{
			mp.start();
			setState(PlaybackState.Playing);
		}
		else
		{
			// With autoPlay off, the track is left loaded and Paused, so play(-1) can start it
			// without preparing again.
			setState(PlaybackState.Paused);
		}
	}

	@Override
	public void onCompletion(MediaPlayer mp)
	{
		// An ended track's kept position is reset to 0, so it starts from the beginning next time.
		keepPosition(0);
		if ((playlist != null) && playlist.next(Playlist.AdvanceReason.TRACK_ENDED))
		{
			play(playlist.getCurrentIndex());
		}
		else
		{
			stop();
		}
	}

	@Override
	public boolean onError(MediaPlayer mp, int what, int extra)
	{
		fail(getString(R.string.error_playing_track, what, extra));
		// Returning true marks the error as handled, so MediaPlayer does not also call
		// onCompletion.
		return true;
	}

	/** Retries a stream, or reports the error and stops. */
	private void fail(String message)
	{
		releasePlayer();
		// Example: with retryCount 0, a remote track that keeps failing is retried three times,
		// each 2000 ms after its failure; the fourth failure stops playback and broadcasts ERROR.
		// Local tracks fail at once.
		if ((currentItem != null) && currentItem.isRemote() && (retryCount < MAX_RETRIES))
		{
			retryCount++;
			// The state stays Preparing during the wait, so the foreground status is left as it
			// was.
			setState(PlaybackState.Preparing);
			mainHandler.postDelayed(retry, RETRY_DELAY_MILLISECS);
			return;
		}
		setState(PlaybackState.Stopped);
		sendError(message);
	}

	private void sendError(String message)
	{
		Intent broadcast = broadcast("ERROR");
		broadcast.putExtra(EXTRA + "ERROR_MESSAGE", message);
		broadcastManager.sendBroadcast(broadcast);
	}

	private void pause()
	{
		if (isPlaying())
		{
			keepPosition(getCurrentPosition());
			player.pause();
			setState(PlaybackState.Paused);
		}
	}

	private void stop()
	{
		// A pending retry is cancelled so that it cannot restart the track after the stop.
		mainHandler.removeCallbacks(retry);
		releasePlayer();
		setState(PlaybackState.Stopped);
	}

	/** Keeps the current track's position in its cache entry, when the cache holds the track. */
	private void keepPosition(int position)
	{
		AudioCacheMap cache = cacheHolding(currentItem);
		if (cache != null)
		{
			cache.setProgress(currentItem.uri, position);
		}
	}

	/** The registered cache that holds the track's downloaded file, or null. */
	private static AudioCacheMap cacheHolding(AudioItem item)
	{
		AudioCacheMap cache = (item != null) ? AudioCacheService.findCacheOf(item.uri) : null;
		// A map that has the uri but not as cached is not returned.
		return ((cache != null) && cache.isCached(item.uri)) ? cache : null;
	}

	private void releasePlayer()
	{
		prepared = false;
		if (player != null)
		{
			player.release();
			player = null;
		}
	}

	private Intent broadcast(String name)
	{
		Intent broadcast = new Intent(BROADCAST + name);
		broadcast.addCategory(Intent.CATEGORY_DEFAULT);
		return broadcast;
	}

	private void sendNowPlayingText()
	{
		Intent broadcast = broadcast("NOW_PLAYING_TEXT_CHANGED");
		broadcast.putExtra(EXTRA + "NOW_PLAYING_TEXT", getNowPlayingText());
		broadcastManager.sendBroadcast(broadcast);
	}

	private void setState(PlaybackState state)
	{
		this.state = state;
		if (playlist != null)
		{
			playlist.state = state;
		}
		Intent broadcast = broadcast("STATE_CHANGED");
		broadcast.putExtra(EXTRA + "STATE", state.name());
		// This service always sends 0 as PLAYER_TYPE.
		broadcast.putExtra(EXTRA + "PLAYER_TYPE", 0);
		broadcastManager.sendBroadcast(broadcast);
		// Playing starts the position updates and the foreground notification; Paused leaves the
		// foreground but keeps the notification, Stopped removes it, and Preparing changes
		// neither.
		mainHandler.removeCallbacks(positionUpdater);
		if (state == PlaybackState.Playing)
		{
			positionUpdater.run();
			startForeground(NOTIFICATION_ID, buildNotification());
		}
		else if (state != PlaybackState.Preparing)
		{
			stopForeground(state == PlaybackState.Stopped);
		}
	}

	/** Shows the now-playing text; a tap reopens the playlist's screen. */
	private Notification buildNotification()
	{
		// Channels exist from API 26 on; creating a channel with an existing id does not add a
		// second one.
		if (Build.VERSION.SDK_INT >= 26)
		{
			NotificationManager manager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
			manager.createNotificationChannel(new NotificationChannel(CHANNEL_ID, getString(R.string.app_name),
					NotificationManager.IMPORTANCE_LOW));
		}
		NotificationCompat.Builder builder = new NotificationCompat.Builder(this, CHANNEL_ID)
				.setSmallIcon(android.R.drawable.ic_media_play)
				.setContentTitle(getString(R.string.app_name))
				.setContentText(getNowPlayingText())
				.setOngoing(true);
		if ((playlist != null) && (playlist.ownerClassName != null))
		{
			Intent open = new Intent().setClassName(this, playlist.ownerClassName);
			open.putExtra("fromNotification", true);
			open.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_SINGLE_TOP);
			// FLAG_UPDATE_CURRENT with request code 0 reuses one PendingIntent and refreshes its
			// extras each time.
			builder.setContentIntent(PendingIntent.getActivity(this, 0, open,
					PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE));
		}
		return builder.build();
	}

	@Override
	public void onDestroy()
	{
		stop();
		// Only this instance clears running, so a newer service's reference is never dropped.
		if (running.get() == this)
		{
			running = new WeakReference<>(null);
		}
		super.onDestroy();
	}
}

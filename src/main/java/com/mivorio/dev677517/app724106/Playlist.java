/*
 * Keeps a list of tracks plus a separate list of their indices, the play order. add keeps that
 * order as the identity, and shuffle permutes it. next and previous step through that order, or
 * through a fresh identity order in SEQUENTIAL mode, and move currentIndex. PlaylistFileStore
 * turns a playlist into JSON in the app's files folder and back, through a volatile state that a
 * cancel can freeze. PlaylistExpander gathers entries from resource arrays, fetching station
 * playlists over HTTP, and build then makes the Playlist. With the store, open must come before
 * readPlaylist; with the expander, fromResources or expand must come before build.
 */
package com.mivorio.dev677517.app724106;

import android.content.Context;
import android.content.res.Resources;
import android.text.TextUtils;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * A screen's playlist: its tracks, the current one, and the order that next and previous follow
 * (the tracks' own order, or a shuffled one).
 */
public class Playlist
{
	public enum PlaylistRepeatMode
	{
		OFF, ONE_TRACK, ALL_TRACKS
	}

	public enum PlaylistShuffleMode
	{
		SEQUENTIAL, SHUFFLE
	}

	public enum PlaylistMode
	{
		AUTOMATIC
	}

	public enum AdvanceReason
	{
		/** The listener asked for the next track. */
		MANUAL,
		/** The track played to its end. */
		TRACK_ENDED
	}

	/**
	 * Has no tracks and a current index of -1, and it is shared by every caller of empty.
	 */
	private static final Playlist EMPTY = new Playlist();

	public String id;
	public String title;
	/** The asset folder of the playlist's asset tracks. */
	public String folder;
	public String ownerClassName;
	public long timestamp;
	public PlaylistMode mode = PlaylistMode.AUTOMATIC;
	public PlaylistRepeatMode repeatMode = PlaylistRepeatMode.OFF;
	public PlaylistShuffleMode shuffleMode = PlaylistShuffleMode.SEQUENTIAL;
	public AudioService.PlaybackState state = AudioService.PlaybackState.Stopped;
	public String description;
	public String link;
	public String imageUrl;
	public String author;
	public String category;
	public String created;
	public String modified;
	public String version;
	public String source;
	public String album;
	public String genre;

	/**
	 * Tracks in the order they were added. currentIndex and every entry of order are indices into
	 * this list.
	 */
	private final List<AudioItem> items = new ArrayList<>();
	/** The play order: item indices, the identity unless shuffled. */
	private final List<Integer> order = new ArrayList<>();
	/**
	 * An index into items, not a position in order. A value of -1, or any value outside the items,
	 * means there is no current track.
	 */
	private int currentIndex = -1;

	/** One shared playlist with no tracks. */
	public static Playlist empty()
	{
		return EMPTY;
	}

	/**
	 * True when an entry of the resource arrays is a station playlist, which only an expansion
	 * resolves.
	 */
	public static boolean isExpandable(Context context, int trackTypesResId, int filesResId)
	{
		Resources resources = context.getResources();
		String[] types = resources.getStringArray(trackTypesResId);
		String[] files = resources.getStringArray(filesResId);
		// When the arrays differ in length, only the shorter length is checked.
		for (int i = 0; i < Math.min(types.length, files.length); i++)
		{
			if (isStationPlaylist(types[i], files[i]))
			{
				return true;
			}
		}
		return false;
	}

	private static boolean isStationPlaylist(String type, String file)
	{
		String lower = file.toLowerCase();
		// Either the declared type says so, or the file ends in .pls or .m3u in any case, so
		// RADIO.PLS counts.
		return AudioItem.StreamType.fromName(type).isStationPlaylist() || lower.endsWith(".pls") || lower.endsWith(".m3u");
	}

	private void add(AudioItem item)
	{
		// The new index is recorded before the item goes in, so it equals the item's position and
		// order stays a permutation of 0..size-1.
		order.add(items.size());
		items.add(item);
	}

	public int size()
	{
		return items.size();
	}

	public AudioItem getItem(int index)
	{
		return items.get(index);
	}

	public String getUri(int index)
	{
		return items.get(index).uri;
	}

	public boolean isValidIndex(int index)
	{
		return index >= 0 && index < items.size();
	}

	public int getCurrentIndex()
	{
		return currentIndex;
	}

	public boolean isCurrentIndex(int index)
	{
		return index == currentIndex;
	}

	/**
	 * Not range-checked: an index outside the items makes getCurrentItem return null.
	 */
	public void setCurrentIndex(int index)
	{
		currentIndex = index;
	}

	/** The current track, or null when there is none. */
	public AudioItem getCurrentItem()
	{
		return isValidIndex(currentIndex) ? items.get(currentIndex) : null;
	}

	public int indexOf(AudioItem item)
	{
		for (int i = 0; i < items.size(); i++)
		{
			// The first track that isSameTrack accepts wins, and -1 is returned when none does.
			if (items.get(i).isSameTrack(item))
			{
				return i;
			}
		}
		return -1;
	}

	public int indexOfUri(String uri)
	{
		for (int i = 0; i < items.size(); i++)
		{
			// TextUtils.equals treats two nulls as equal, so a null uri finds the first track that
			// has no uri.
			if (TextUtils.equals(items.get(i).uri, uri))
			{
				return i;
			}
		}
		return -1;
	}

	/**
	 * In SHUFFLE this returns the live order list. Otherwise it builds a new identity list on each
	 * call, so a stored shuffle survives switching to SEQUENTIAL and back.
	 */
	private List<Integer> playOrder()
	{
		if (shuffleMode == PlaylistShuffleMode.SHUFFLE)
		{
			return order;
		}
		List<Integer> sequence = new ArrayList<>();
		for (int i = 0; i < items.size(); i++)
		{
			sequence.add(i);
		}
		return sequence;
	}

	/**
	 * Moves to the next track of the play order. At the end of a track, ONE_TRACK stays on it, and
	 * OFF stops after the last one (false: nothing to play); ALL_TRACKS and a listener's request
	 * go round to the first.
	 */
	public boolean next(AdvanceReason reason)
	{
		if (items.isEmpty())
		{
			return false;
		}
		// Anything but MANUAL counts as the track ending, so only an ending obeys ONE_TRACK and
		// OFF.
		boolean ended = reason != AdvanceReason.MANUAL;
		if (ended && (repeatMode == PlaylistRepeatMode.ONE_TRACK) && isValidIndex(currentIndex))
		{
			return true;
		}
		List<Integer> playOrder = playOrder();
		// indexOf gives -1 when there is no current track, so the walk starts at position 0. With
		// order [2, 0, 1] and current 1, position 3 runs off the end: OFF with an ended track
		// returns false and leaves current at 1, and any other case wraps round to track 2.
		int position = playOrder.indexOf(currentIndex) + 1;
		if (position >= playOrder.size())
		{
			if (ended && (repeatMode == PlaylistRepeatMode.OFF))
			{
				return false;
			}
			position = 0;
		}
		currentIndex = playOrder.get(position);
		return true;
	}

	/** Moves to the previous track of the play order, going round to the last. */
	public void previous()
	{
		if (!items.isEmpty())
		{
			List<Integer> playOrder = playOrder();
			// From the first position, or from no current track (-1 - 1 = -2), the walk goes round
			// to the last entry of the play order.
			int position = playOrder.indexOf(currentIndex) - 1;
			currentIndex = playOrder.get((position < 0) ? playOrder.size() - 1 : position);
		}
	}

	/** Draws a new play order for SHUFFLE; every track stays in it once. */
	public void shuffle()
	{
		// Only the order list moves, and currentIndex keeps the same track. In SEQUENTIAL the new
		// order takes effect only once SHUFFLE is set.
		Collections.shuffle(order);
	}

	public boolean hasSameOrder(Playlist other)
	{
		// Compares the stored order lists, even though SEQUENTIAL mode ignores them.
		return other != null && order.equals(other.order);
	}

	/** The same playlist: the same id, whatever its tracks. */
	public boolean isSameAs(Playlist other)
	{
		// Two playlists with null ids count as the same.
		return other != null && TextUtils.equals(id, other.id);
	}

	/** The same playlist with the same tracks in the same places. */
	public boolean matches(Playlist other)
	{
		if (!isSameAs(other) || other.size() != size())
		{
			return false;
		}
		for (int i = 0; i < items.size(); i++)
		{
			if (!items.get(i).isSameTrack(other.items.get(i)))
			{
				return false;
			}
		}
		return true;
	}

	/**
	 * Writes the play settings, the current index, the order and, for each track, its uri, title,
	 * description, album, artist, year and type. Descriptive fields such as link or genre are not
	 * written. A null value leaves its key out, and optString reads a missing key back as null.
	 */
	private JSONObject toJson() throws JSONException
	{
		JSONObject json = new JSONObject();
		json.put("timestamp", timestamp);
		json.put("id", id);
		json.put("title", title);
		json.put("folder", folder);
		json.put("ownerClassName", ownerClassName);
		json.put("mode", mode.name());
		json.put("repeatMode", repeatMode.name());
		json.put("shuffleMode", shuffleMode.name());
		json.put("currentIndex", currentIndex);
		JSONArray tracks = new JSONArray();
		for (AudioItem item : items)
		{
			tracks.put(new JSONObject().put("uri", item.uri).put("title", item.title).put("description", item.description)
					.put("album", item.album).put("artist", item.artist).put("year", item.year).put("type", item.type.name()));
		}
		json.put("items", tracks);
		json.put("order", new JSONArray(order));
		return json;
	}

	private static String optString(JSONObject json, String name)
	{
		// isNull is true for a missing key as well as for a JSON null, so both come back as null
		// rather than as the text null.
		return json.isNull(name) ? null : json.optString(name, null);
	}

	private static Playlist fromJson(JSONObject json) throws JSONException
	{
		Playlist playlist = new Playlist();
		// timestamp, mode, the two play modes, items, order and currentIndex must all be present;
		// a missing one throws JSONException.
		playlist.timestamp = json.getLong("timestamp");
		playlist.id = optString(json, "id");
		playlist.title = optString(json, "title");
		playlist.folder = optString(json, "folder");
		playlist.ownerClassName = optString(json, "ownerClassName");
		playlist.mode = PlaylistMode.valueOf(json.getString("mode"));
		playlist.repeatMode = PlaylistRepeatMode.valueOf(json.getString("repeatMode"));
		playlist.shuffleMode = PlaylistShuffleMode.valueOf(json.getString("shuffleMode"));
		JSONArray tracks = json.getJSONArray("items");
		for (int i = 0; i < tracks.length(); i++)
		{
			JSONObject track = tracks.getJSONObject(i);
			AudioItem item = new AudioItem(optString(track, "uri"), optString(track, "title"), optString(track, "description"),
					AudioItem.StreamType.valueOf(track.getString("type")));
			item.album = optString(track, "album");
			item.artist = optString(track, "artist");
			item.year = optString(track, "year");
			// add gives each track an identity order entry, and the loop below replaces those
			// entries with the saved order.
			playlist.add(item);
		}
		JSONArray order = json.getJSONArray("order");
		playlist.order.clear();
		for (int i = 0; i < order.length(); i++)
		{
			playlist.order.add(order.getInt(i));
		}
		// Restored as saved, without a check against the number of tracks.
		playlist.currentIndex = json.getInt("currentIndex");
		return playlist;
	}

	/**
	 * Keeps a playlist as JSON in the app's files folder. The no-argument constructor loads (open,
	 * then readPlaylist); the playlist constructor saves. The state may be set to CANCELLED from
	 * another thread.
	 */
	public static class PlaylistFileStore
	{
		public enum LoaderState
		{
			PENDING, RUNNING, DONE, FAILED, CANCELLED
		}

		/**
		 * Volatile so that a cancel written by another thread is seen by the read loop and by
		 * moveTo.
		 */
		public volatile LoaderState state = LoaderState.PENDING;
		/** When the stored playlist was made, in milliseconds since the epoch. */
		public long timestamp;
		private Playlist playlist;
		private JSONObject json;

		public PlaylistFileStore()
		{
		}

		public PlaylistFileStore(Playlist playlist)
		{
			this.playlist = playlist;
		}

		public boolean isPending()
		{
			return state == LoaderState.PENDING;
		}

		public boolean isRunning()
		{
			return state == LoaderState.RUNNING;
		}

		public boolean isCancelled()
		{
			return state == LoaderState.CANCELLED;
		}

		public boolean hasFailed()
		{
			return state == LoaderState.FAILED;
		}

		/** Moves to a new state, unless the store was cancelled. */
		private boolean moveTo(LoaderState newState)
		{
			// The lock keeps the check and the write together against another moveTo. Once the
			// state is CANCELLED, no later state replaces it.
			synchronized (this)
			{
				if (state == LoaderState.CANCELLED)
				{
					return false;
				}
				state = newState;
				return true;
			}
		}

		private IOException fail(Exception cause)
		{
			// A cancelled store stays CANCELLED, and any other failure becomes FAILED.
			// JSONExceptions are wrapped, so callers only ever see IOException.
			moveTo(LoaderState.FAILED);
			return (cause instanceof IOException) ? (IOException) cause : new IOException(cause.getMessage(), cause);
		}

		/**
		 * Reads and parses the file and its timestamp. A missing file throws FileNotFoundException,
		 * an unreadable one IOException.
		 */
		public void open(Context context, String fileName) throws IOException
		{
			// A cancelled store returns quietly, leaving json null, so a later readPlaylist
			// throws.
			if (!moveTo(LoaderState.RUNNING))
			{
				return;
			}
			try (InputStream in = context.openFileInput(fileName))
			{
				ByteArrayOutputStream bytes = new ByteArrayOutputStream();
				byte[] buffer = new byte[8192];
				int count;
				// The cancel is checked between 8 KB chunks, so reading a large file stops early.
				while (((count = in.read(buffer)) != -1) && !isCancelled())
				{
					bytes.write(buffer, 0, count);
				}
				if (isCancelled())
				{
					return;
				}
				json = new JSONObject(bytes.toString("UTF-8"));
				// Reading the timestamp here lets a caller compare it before building the
				// playlist. A file without a timestamp fails as unreadable.
				timestamp = json.getLong("timestamp");
			}
			catch (IOException | JSONException e)
			{
				throw fail(e);
			}
		}

		/** The playlist of the opened file; never null. */
		public Playlist readPlaylist(Context context) throws IOException
		{
			// open must have parsed the file before this is called.
			if (json == null)
			{
				throw fail(new IOException("No playlist file is open"));
			}
			try
			{
				Playlist result = fromJson(json);
				// When the store has been cancelled, the state is left alone, but the parsed
				// playlist is still returned.
				moveTo(LoaderState.DONE);
				return result;
			}
			catch (JSONException e)
			{
				throw fail(e);
			}
		}

		/** Writes the playlist; a cancelled save throws. */
		public void save(Context context, String fileName) throws IOException
		{
			if (!moveTo(LoaderState.RUNNING))
			{
				// Unlike open, a cancelled save throws instead of returning.
				throw new IOException("Saving " + fileName + " was cancelled");
			}
			// Writes to the same folder that openFileInput reads from, replacing any earlier file
			// of that name.
			try (FileOutputStream out = new FileOutputStream(new File(context.getFilesDir(), fileName)))
			{
				out.write(playlist.toJson().toString().getBytes(StandardCharsets.UTF_8));
			}
			catch (IOException | JSONException e)
			{
				throw fail(e);
			}
			// The state becomes DONE only after the stream has closed without error.
			moveTo(LoaderState.DONE);
		}
	}

	/**
	 * Builds a playlist from the four parallel string-arrays of a screen (files, titles,
	 * descriptions, track types). fromResources takes the entries as they are; expand fetches each
	 * station playlist (.pls or .m3u) and puts the streams it lists in its place. A cancel is
	 * honoured between entries and stops a fetch in flight.
	 */
	public static class PlaylistExpander
	{
		private static final int TIMEOUT_MILLISECS = 15000;

		/** The playlist's name, which is its id and its asset folder, such as "Audio243525/playlist_4". */
		public String name;
		public String title;
		public String ownerClassName;
		public long timestamp = System.currentTimeMillis();
		public PlaylistMode mode = PlaylistMode.AUTOMATIC;
		public PlaylistRepeatMode repeatMode = PlaylistRepeatMode.OFF;
		public PlaylistShuffleMode shuffleMode = PlaylistShuffleMode.SEQUENTIAL;
		public String description;
		public String link;
		public String imageUrl;
		public String author;
		public String category;
		public String created;
		public String modified;
		public String version;
		public String source;
		public String album;
		public String genre;

		private final List<AudioItem> items = new ArrayList<>();
		/**
		 * started, running and cancelled are volatile so another thread can poll them while expand
		 * runs. failed is read only by build.
		 */
		private volatile boolean started;
		private volatile boolean running;
		private volatile boolean cancelled;
		private boolean failed;
		/**
		 * The fetch in flight, kept so that cancel can disconnect it from another thread.
		 */
		private volatile HttpURLConnection connection;

		public PlaylistExpander(Context context)
		{
		}

		/** Seeded with a playlist's id (its name) and title, for EXPAND. */
		public PlaylistExpander(String id, String title)
		{
			this.name = id;
			this.title = title;
		}

		public boolean isPending()
		{
			// fromResources never sets started, so an expander filled that way still reads as
			// pending.
			return !started && !cancelled;
		}

		public boolean isRunning()
		{
			return running;
		}

		public boolean isCancelled()
		{
			return cancelled;
		}

		public void cancel()
		{
			// The flag is set before the disconnect, so a fetch either sees it before connecting
			// or has its blocking read cut off, which surfaces as an IOException.
			cancelled = true;
			HttpURLConnection inFlight = connection;
			if (inFlight != null)
			{
				inFlight.disconnect();
			}
		}

		/** Adds the entries of the four arrays as they are. */
		public PlaylistExpander fromResources(Context context, int filesResId, int titlesResId, int descriptionsResId,
				int trackTypesResId)
		{
			Resources resources = context.getResources();
			String[] files = resources.getStringArray(filesResId);
			String[] titles = resources.getStringArray(titlesResId);
			String[] descriptions = resources.getStringArray(descriptionsResId);
			String[] types = resources.getStringArray(trackTypesResId);
			// Indexed by the files array, so the other three arrays must be at least as long.
			for (int i = 0; i < files.length; i++)
			{
				items.add(new AudioItem(files[i], titles[i], descriptions[i], AudioItem.StreamType.fromName(types[i])));
			}
			return this;
		}

		/** Adds the entries, each station playlist replaced by the streams it lists. */
		public PlaylistExpander expand(String[] files, String[] titles, String[] descriptions, String[] trackTypes)
		{
			started = true;
			running = true;
			try
			{
				// The cancel is checked before each entry. Entries already added stay in the list,
				// but build returns null once the expander is cancelled.
				for (int i = 0; (i < files.length) && !cancelled; i++)
				{
					if (isStationPlaylist(trackTypes[i], files[i]))
					{
						for (String stream : fetchStationPlaylist(files[i]))
						{
							// Every stream a station playlist lists becomes its own STREAM item
							// with that entry's title and description, so a file listing three
							// streams adds three items.
							items.add(new AudioItem(stream, titles[i], descriptions[i], AudioItem.StreamType.STREAM));
						}
					}
					else
					{
						items.add(new AudioItem(files[i], titles[i], descriptions[i], AudioItem.StreamType.fromName(trackTypes[i])));
					}
				}
				// Set only when the loop completes without an IOException.
				timestamp = System.currentTimeMillis();
			}
			catch (IOException e)
			{
				// One unreadable station playlist fails the whole expansion, and build then
				// returns null.
				e.printStackTrace();
				failed = true;
			}
			finally
			{
				running = false;
			}
			return this;
		}

		/** The stream addresses that a .pls or .m3u file lists. */
		private List<String> fetchStationPlaylist(String url) throws IOException
		{
			HttpURLConnection fetch = (HttpURLConnection) new URL(url).openConnection();
			// Stored before getResponseCode connects, so a cancel can drop the connection at any
			// point.
			connection = fetch;
			try
			{
				fetch.setConnectTimeout(TIMEOUT_MILLISECS);
				fetch.setReadTimeout(TIMEOUT_MILLISECS);
				// Catches a cancel that arrived before the connection was stored, when cancel
				// found nothing to disconnect.
				if (cancelled)
				{
					throw new IOException("Cancelled");
				}
				int code = fetch.getResponseCode();
				if ((code < 200) || (code > 299))
				{
					throw new IOException("HTTP " + code + ": " + url);
				}
				ByteArrayOutputStream bytes = new ByteArrayOutputStream();
				try (InputStream in = fetch.getInputStream())
				{
					byte[] buffer = new byte[4096];
					int count;
					while ((count = in.read(buffer)) != -1)
					{
						bytes.write(buffer, 0, count);
					}
				}
				List<String> streams = new ArrayList<>();
				boolean pls = false;
				// The body is decoded as UTF-8 and split on LF or CRLF.
				for (String line : bytes.toString("UTF-8").split("\\r?\\n"))
				{
					line = line.trim();
					// After a [playlist] header the file is read as PLS, and any lines before it
					// are taken as M3U entries.
					if (line.equalsIgnoreCase("[playlist]"))
					{
						pls = true;
					}
					else if (pls && line.toLowerCase().startsWith("file") && line.contains("="))
					{
						// Keeps what follows the first '=', so File1=abc gives abc. Title and
						// Length lines are skipped because they do not start with file.
						streams.add(line.substring(line.indexOf('=') + 1).trim());
					}
					else if (!pls && !line.isEmpty() && !line.startsWith("#"))
					{
						// In M3U, every non-blank line that does not start with # is a stream
						// address.
						streams.add(line);
					}
				}
				if (streams.isEmpty())
				{
					// An empty list fails the expansion just as a network error does.
					throw new IOException("No streams in the station playlist " + url);
				}
				return streams;
			}
			finally
			{
				// Cleared before disconnecting, so a later cancel no longer reaches this
				// connection.
				connection = null;
				fetch.disconnect();
			}
		}

		/** The playlist, or null when the arrays could not be read or expanded. */
		public Playlist build()
		{
			// Any entries gathered before a failure or a cancel are thrown away.
			if (failed || cancelled)
			{
				return null;
			}
			Playlist playlist = new Playlist();
			playlist.id = name;
			// The name serves as both the id and the asset folder.
			playlist.folder = name;
			playlist.title = title;
			playlist.ownerClassName = ownerClassName;
			playlist.timestamp = timestamp;
			playlist.mode = mode;
			playlist.repeatMode = repeatMode;
			playlist.shuffleMode = shuffleMode;
			playlist.description = description;
			playlist.link = link;
			playlist.imageUrl = imageUrl;
			playlist.author = author;
			playlist.category = category;
			playlist.created = created;
			playlist.modified = modified;
			playlist.version = version;
			playlist.source = source;
			playlist.album = album;
			playlist.genre = genre;
			for (AudioItem item : items)
			{
				playlist.add(item);
			}
			// Starts on the first added track, or at -1 when there are no tracks.
			playlist.currentIndex = items.isEmpty() ? -1 : 0;
			if (shuffleMode == PlaylistShuffleMode.SHUFFLE)
			{
				// Shuffled after all items have been added, so the permutation covers every track.
				playlist.shuffle();
			}
			return playlist;
		}
	}
}

/*
 * Keeps its items in an access-ordered LinkedHashMap, so every get or put moves an entry to the
 * end and evict can drop entries from the front. When an evicted entry's file was cached, that
 * file is deleted and the deletion is reported through deleteCallback. setProgressAndStatus
 * notifies statusListener outside the lock. read and write turn the whole map into, and back from,
 * a JSON array of uri, fileName, cached, state and progress objects.
 */
package com.mivorio.dev677517.app724106;

import android.content.Context;
import android.webkit.URLUtil;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * A cache of downloaded tracks: uri to cache item, the least recently used item evicted (and its
 * file deleted) past the capacity. It is kept as JSON in the app's files folder under its cache
 * file name, and may be read by a saver while the main thread changes it, so it is synchronized.
 */
public class AudioCacheMap
{
	public interface DeleteCallback
	{
		void onFileDeleted(String key, String path, boolean success);
	}

	/**
	 * With capacity 0, any item made through item() is evicted at once, so this map stays empty.
	 */
	public static final AudioCacheMap EMPTY = new AudioCacheMap(0, null);

	/** The folder of the cached files; AudioCacheService sets it. */
	static volatile String directory = "";

	public volatile AudioCacheController.StatusListener statusListener;
	public volatile DeleteCallback deleteCallback;

	private final int maxItems;
	/**
	 * The third argument turns on access order; get() counts as an access, so even lookups such as
	 * isCached or getItem reorder the entries.
	 */
	private final LinkedHashMap<String, CacheItem> items = new LinkedHashMap<>(16, 0.75f, true);

	public AudioCacheMap(int maxItems, DeleteCallback deleteCallback)
	{
		this.maxItems = maxItems;
		this.deleteCallback = deleteCallback;
	}

	public String getDirectory()
	{
		return directory;
	}

	/** The path of the uri's file; a file name that is no uri of the map is taken in the cache folder. */
	public synchronized String getFilePath(String key)
	{
		CacheItem item = items.get(key);
		String fileName = (item != null) ? item.fileName : ((key != null) && !key.contains("/") ? key : "");
		return fileName.isEmpty() ? "" : new File(directory, fileName).getPath();
	}

	public synchronized String getFileName(String key)
	{
		CacheItem item = items.get(key);
		return (item != null) ? item.fileName : "";
	}

	public synchronized boolean isCached(String key)
	{
		CacheItem item = items.get(key);
		return (item != null) && item.cached;
	}

	public synchronized boolean hasItem(String key)
	{
		return items.containsKey(key);
	}

	public synchronized CacheItem getItem(String key)
	{
		CacheItem item = items.get(key);
		// A missing key yields CacheItem.empty() rather than null and adds nothing to the map.
		return (item != null) ? item : CacheItem.empty();
	}

	public synchronized CacheItem.CacheState getStatus(String key)
	{
		return getItem(key).state;
	}

	/** The key's item, made when it is new; the least recently used items past the capacity go. */
	private CacheItem item(String key)
	{
		CacheItem item = items.get(key);
		if (item == null)
		{
			item = new CacheItem();
			items.put(key, item);
			evict();
		}
		return item;
	}

	private void evict()
	{
		Iterator<Map.Entry<String, CacheItem>> eldest = items.entrySet().iterator();
		while ((items.size() > maxItems) && eldest.hasNext())
		{
			Map.Entry<String, CacheItem> entry = eldest.next();
			eldest.remove();
			if (entry.getValue().cached)
			{
				File file = new File(directory, entry.getValue().fileName);
				boolean success = file.delete();
				// Runs under the map's lock, only for entries whose file was cached; a failed
				// delete is reported with success false, and the entry is gone either way.
				if (deleteCallback != null)
				{
					deleteCallback.onFileDeleted(entry.getKey(), file.getPath(), success);
				}
			}
		}
	}

	public synchronized void setCached(String key, boolean cached)
	{
		item(key).cached = cached;
	}

	public void setStatus(String key, CacheItem.CacheState state)
	{
		// Only the state changes; the progress is read from the current item, or from the empty
		// item when the key is new.
		setProgressAndStatus(key, getItem(key).progress, state);
	}

	public void setProgressAndStatus(String key, int progress, CacheItem.CacheState state)
	{
		synchronized (this)
		{
			CacheItem item = item(key);
			item.progress = progress;
			item.state = state;
		}
		// The listener is called after the synchronized block ends, so the map's lock is not held
		// while it runs.
		AudioCacheController.StatusListener listener = statusListener;
		if (listener != null)
		{
			listener.onStatusChanged(key, state);
		}
	}

	public synchronized void setProgress(String key, int progress)
	{
		item(key).progress = progress;
	}

	public synchronized void setFilePath(String key, String path)
	{
		item(key).fileName = new File(path).getName();
	}

	/** A path in the cache folder that no file and no item has, named after the uri. */
	public synchronized String newFilePath(String uri)
	{
		String name = URLUtil.guessFileName(uri, null, null);
		int dot = name.lastIndexOf('.');
		String base = (dot > 0) ? name.substring(0, dot) : name;
		String extension = (dot > 0) ? name.substring(dot) : "";
		File file = new File(directory, name);
		// Example: if song.mp3 exists, the loop tries song-1.mp3, then song-2.mp3, and so on until
		// no file and no item uses the name.
		for (int i = 1; file.exists() || isTaken(file.getName()); i++)
		{
			file = new File(directory, base + "-" + i + extension);
		}
		return file.getPath();
	}

	private boolean isTaken(String fileName)
	{
		for (CacheItem item : items.values())
		{
			if (fileName.equals(item.fileName))
			{
				return true;
			}
		}
		return false;
	}

	/** Takes in the other map's items; an item cached here stays unless the other is cached too. */
	public void mergeFrom(AudioCacheMap other)
	{
		Map<String, CacheItem> others;
		// The other map is copied under its own lock, which is released before this lock is taken,
		// so the two locks are never held together.
		synchronized (other)
		{
			others = new LinkedHashMap<>(other.items);
		}
		synchronized (this)
		{
			for (Map.Entry<String, CacheItem> entry : others.entrySet())
			{
				CacheItem mine = items.get(entry.getKey());
				// Example: if this map has the uri cached and the other has it uncached, this
				// entry stays; otherwise the other map's CacheItem object itself is put here.
				if ((mine == null) || !mine.cached || entry.getValue().cached)
				{
					items.put(entry.getKey(), entry.getValue());
				}
			}
			evict();
		}
	}

	/** Reads a map from the app's files folder; a missing file throws FileNotFoundException. */
	static AudioCacheMap read(Context context, String filename) throws IOException
	{
		try (InputStream in = context.openFileInput(filename))
		{
			ByteArrayOutputStream bytes = new ByteArrayOutputStream();
			byte[] buffer = new byte[8192];
			int count;
			while ((count = in.read(buffer)) != -1)
			{
				bytes.write(buffer, 0, count);
			}
			JSONArray entries = new JSONArray(bytes.toString("UTF-8"));
			// Entries go through item() in file order, so past defaultCacheSize the earliest ones
			// are evicted while reading, and their cached files are deleted with no callback to
			// report it.
			AudioCacheMap map = new AudioCacheMap(AudioCacheService.defaultCacheSize(), null);
			for (int i = 0; i < entries.length(); i++)
			{
				JSONObject entry = entries.getJSONObject(i);
				CacheItem item = map.item(entry.getString("uri"));
				item.fileName = entry.getString("fileName");
				item.cached = entry.getBoolean("cached");
				// An unknown state name throws IllegalArgumentException, which is wrapped below
				// together with the JSON errors.
				item.state = CacheItem.CacheState.valueOf(entry.getString("state"));
				item.progress = entry.getInt("progress");
			}
			return map;
		}
		catch (JSONException | IllegalArgumentException e)
		{
			throw new IOException("Unreadable cache file " + filename + ": " + e.getMessage(), e);
		}
	}

	/** Writes the map to the app's files folder. */
	synchronized void write(Context context, String filename) throws IOException
	{
		JSONArray entries = new JSONArray();
		try
		{
			// Entries are written least recently used first, so read rebuilds the same order.
			for (Map.Entry<String, CacheItem> entry : items.entrySet())
			{
				CacheItem item = entry.getValue();
				entries.put(new JSONObject().put("uri", entry.getKey()).put("fileName", item.fileName)
						.put("cached", item.cached).put("state", item.state.name()).put("progress", item.progress));
			}
		}
		catch (JSONException e)
		{
			throw new IOException(e.getMessage(), e);
		}
		try (FileOutputStream out = new FileOutputStream(context.getFileStreamPath(filename)))
		{
			out.write(entries.toString().getBytes(StandardCharsets.UTF_8));
		}
	}
}

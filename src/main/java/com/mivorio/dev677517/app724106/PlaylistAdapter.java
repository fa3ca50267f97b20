/*
 * Turns a Playlist into RecyclerView rows and sends row gestures back to the screen. Every bind
 * reads the playlist directly and looks up the track's audio cache state through
 * AudioCacheService. The same lookup decides which cache entries a long press offers. RowHolder
 * connects each row's tap and context-menu callbacks to the two listeners and passes them the
 * row's adapter position. setPlaylist swaps the list and rebinds every row.
 */
package com.mivorio.dev677517.app724106;

import android.content.Context;
import android.graphics.Color;
import android.graphics.Typeface;
import android.support.v7.widget.RecyclerView;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

/**
 * A screen's playlist as rows: a row shows its track's title, and the current track its playback
 * state, and a track in the audio cache its cache state. A tap reports the row to the
 * ItemClickListener; a long press opens the row's context menu, to which the adapter adds the
 * cache and playback entries that apply (groups 11-19) before the ContextMenuListener adds the
 * screen's own.
 */
public class PlaylistAdapter extends RecyclerView.Adapter<PlaylistAdapter.RowHolder>
{
	public interface ItemClickListener
	{
		void onItemClick(int position);
	}

	public interface ContextMenuListener
	{
		void onCreateRowContextMenu(ContextMenu menu, int position);
	}

	/**
	 * Translucent blue behind the current row: alpha 48 of 255, so about a fifth opaque over the
	 * row's own background.
	 */
	private static final int CURRENT_ROW_COLOR = Color.argb(48, 33, 150, 243);

	private final Context context;
	private final ItemClickListener itemClickListener;
	private final ContextMenuListener contextMenuListener;
	/**
	 * Layout inflated for each row; it must contain views with ids row_title and row_status, which
	 * RowHolder looks up.
	 */
	private final int rowLayout;
	/**
	 * May be null: getItemCount then reports no rows, and getItem and the menu entries return
	 * early.
	 */
	private Playlist playlist;

	public PlaylistAdapter(Context context, ItemClickListener itemClickListener, ContextMenuListener contextMenuListener,
			Playlist playlist, int rowLayout)
	{
		this.context = context;
		this.itemClickListener = itemClickListener;
		this.contextMenuListener = contextMenuListener;
		this.playlist = playlist;
		this.rowLayout = rowLayout;
	}

	public void setPlaylist(Playlist playlist)
	{
		this.playlist = playlist;
		// Rebinds every row, since the new list may differ in size, order and current track.
		notifyDataSetChanged();
	}

	/** The row's track, or null. */
	public Object getItem(int position)
	{
		// isValidIndex keeps an out-of-range position, such as one for a row being removed, from
		// reaching the playlist.
		return ((playlist != null) && playlist.isValidIndex(position)) ? playlist.getItem(position) : null;
	}

	@Override
	public int getItemCount()
	{
		// Zero rows while there is no playlist, so onBindViewHolder, which reads playlist
		// unchecked, is never called then.
		return (playlist != null) ? playlist.size() : 0;
	}

	@Override
	public RowHolder onCreateViewHolder(ViewGroup parent, int viewType)
	{
		// attachToRoot is false because RecyclerView attaches the row itself.
		return new RowHolder(LayoutInflater.from(context).inflate(rowLayout, parent, false));
	}

	@Override
	public void onBindViewHolder(RowHolder holder, int position)
	{
		AudioItem item = playlist.getItem(position);
		boolean current = playlist.isCurrentIndex(position);
		holder.title.setText(item.title);
		holder.title.setTypeface(null, current ? Typeface.BOLD : Typeface.NORMAL);
		holder.itemView.setBackgroundColor(current ? CURRENT_ROW_COLOR : Color.TRANSPARENT);
		CacheItem.CacheState cacheState = cacheState(item);
		// NONE and READY show nothing; any other cache state shows its enum name.
		String status = ((cacheState == CacheItem.CacheState.NONE) || (cacheState == CacheItem.CacheState.READY)) ? ""
				: cacheState.name();
		// The current track's playback state goes first, joined to any cache state: Playing with
		// DOWNLOADING gives "Playing · DOWNLOADING", and Paused alone gives "Paused". A stopped
		// track adds nothing.
		if (current && (playlist.state != AudioService.PlaybackState.Stopped))
		{
			status = playlist.state.name() + (status.isEmpty() ? "" : " · " + status);
		}
		holder.status.setText(status);
		// GONE rather than INVISIBLE, so a row with no status takes no space for it.
		holder.status.setVisibility(status.isEmpty() ? View.GONE : View.VISIBLE);
	}

	/** The track's state in the audio cache: DOWNLOADED while its file is kept there. */
	private static CacheItem.CacheState cacheState(AudioItem item)
	{
		// When no cache is registered for the track's URI, the track has no cache state.
		AudioCacheMap cache = AudioCacheService.findCacheOf(item.uri);
		if (cache == null)
		{
			return CacheItem.CacheState.NONE;
		}
		// A kept file wins over the recorded status, so a cached track reads DOWNLOADED whatever
		// its status entry says.
		return cache.isCached(item.uri) ? CacheItem.CacheState.DOWNLOADED : cache.getStatus(item.uri);
	}

	/** Adds the cache and playback entries that apply to the row's track. */
	private void addRowEntries(ContextMenu menu, int position)
	{
		// The position can be stale or NO_POSITION when the menu opens, so it is checked before
		// the playlist is read.
		if ((playlist == null) || !playlist.isValidIndex(position))
		{
			return;
		}
		AudioItem item = playlist.getItem(position);
		CacheItem.CacheState cacheState = cacheState(item);
		// Live streams and tracks that can't be cached get no cache entries, only the playback
		// ones below.
		if (item.isCacheable() && !item.type.isLiveStream())
		{
			// Each entry's group id tells the menu handler which action was picked, and its item
			// id carries the row position. A download in progress offers only cancelling, and a
			// kept file offers only deleting.
			if ((cacheState == CacheItem.CacheState.QUEUED) || (cacheState == CacheItem.CacheState.DOWNLOADING))
			{
				menu.add(13, position, 0, R.string.audio_context_menu_cancel_download);
			}
			else if (cacheState == CacheItem.CacheState.DOWNLOADED)
			{
				menu.add(19, position, 0, R.string.audio_context_menu_delete_download);
			}
			else
			{
				// NONE, READY and every other state offer both downloading and downloading then
				// playing.
				menu.add(11, position, 0, R.string.audio_context_menu_download_and_play);
				menu.add(12, position, 0, R.string.audio_context_menu_download);
			}
		}
		// Only the current row carries a playback state; other rows get null and so fall through
		// to Play alone.
		AudioService.PlaybackState state = playlist.isCurrentIndex(position) ? playlist.state : null;
		if (state == AudioService.PlaybackState.Playing)
		{
			menu.add(16, position, 0, R.string.audio_context_menu_pause);
		}
		else
		{
			menu.add(14, position, 0, R.string.audio_context_menu_play);
		}
		// Stop and Restart apply only to a playing or paused track, so a paused current row offers
		// Play, Stop and Restart.
		if ((state == AudioService.PlaybackState.Playing) || (state == AudioService.PlaybackState.Paused))
		{
			menu.add(17, position, 0, R.string.audio_context_menu_stop);
			menu.add(18, position, 0, R.string.audio_context_menu_restart);
		}
	}

	final class RowHolder extends RecyclerView.ViewHolder implements View.OnClickListener, View.OnCreateContextMenuListener
	{
		final TextView title;
		final TextView status;

		RowHolder(View row)
		{
			super(row);
			title = (TextView) row.findViewById(R.id.row_title);
			status = (TextView) row.findViewById(R.id.row_status);
			row.setOnClickListener(this);
			row.setOnCreateContextMenuListener(this);
		}

		@Override
		public void onClick(View view)
		{
			// getAdapterPosition gives the row's position in the adapter's current data, not the
			// position it was bound at.
			itemClickListener.onItemClick(getAdapterPosition());
		}

		@Override
		public void onCreateContextMenu(ContextMenu menu, View view, ContextMenu.ContextMenuInfo menuInfo)
		{
			int position = getAdapterPosition();
			// The screen's listener adds its entries first, and addRowEntries appends the
			// adapter's after them; both get the same position.
			contextMenuListener.onCreateRowContextMenu(menu, position);
			addRowEntries(menu, position);
		}
	}
}

/*
 * Reads the playlist live, so a change to its current index or playerState shows only after the
 * screen calls a notify method or setPlaylist. Rows follow item positions, not play order, so
 * shuffling does not reorder them. Taps and long presses go straight to the two listeners with the
 * row's adapter position.
 */
package com.mivorio.dev473781.app884054;

import android.content.Context;
import android.support.annotation.LayoutRes;
import android.support.v7.widget.RecyclerView;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

/**
 * Shows a playlist's tracks, one row each: the title, the description, and on the current track's
 * row whether it plays. A tap plays the row; a long press opens its context menu, with the screen's
 * entries first and then the cache and player entries that act on that row. Item ids carry the
 * row's position and group ids the action, as the screens' onContextItemSelected reads them.
 */
public class PlaylistAdapter extends RecyclerView.Adapter<PlaylistAdapter.RowHolder> {

	public interface TrackClickListener {
		void onTrackClick(int position);
	}

	public interface ContextMenuListener {
		void onCreateContextMenu(ContextMenu menu, int position);
	}

	private final Context context;
	private final TrackClickListener trackClickListener;
	private final ContextMenuListener contextMenuListener;
	private final int rowLayout;
	/**
	 * May be null; the adapter then reports no rows.
	 */
	private Playlist playlist;

	public PlaylistAdapter(Context context, TrackClickListener trackClickListener, ContextMenuListener contextMenuListener,
			Playlist playlist, @LayoutRes int rowLayout) {
		this.context = context;
		this.trackClickListener = trackClickListener;
		this.contextMenuListener = contextMenuListener;
		this.playlist = playlist;
		this.rowLayout = rowLayout;
	}

	/** Swaps the shown list and redraws the rows. */
	public void setPlaylist(Playlist playlist) {
		this.playlist = playlist;
		// notifyDataSetChanged rebinds every row, since the old and new lists may differ in any
		// way.
		notifyDataSetChanged();
	}

	/** Null when there is no list or no item at the position. */
	public AudioItem getItem(int position) {
		return playlist != null ? playlist.getItem(position) : null;
	}

	@Override
	public int getItemCount() {
		return playlist != null ? playlist.size() : 0;
	}

	@Override
	public RowHolder onCreateViewHolder(ViewGroup parent, int viewType) {
		return new RowHolder(LayoutInflater.from(context).inflate(rowLayout, parent, false));
	}

	@Override
	public void onBindViewHolder(RowHolder holder, int position) {
		// playlist is non-null here, because getItemCount is 0 without one and then no row is
		// bound.
		AudioItem item = playlist.getItem(position);
		holder.title.setText(item.title);
		holder.description.setText(item.description);
		boolean current = position == playlist.getCurrentIndex();
		// The activated state lets the row layout's state list highlight the current track.
		holder.itemView.setActivated(current);
		holder.state.setVisibility(current ? View.VISIBLE : View.GONE);
		if (current) {
			holder.state.setText(stateText(playlist.playerState));
		}
	}

	private static int stateText(AudioService.PlaybackState state) {
		switch (state) {
			// Preparing is shown as playing; Stopped and any other state fall through to the plain
			// current-track text.
			case Preparing:
			case Playing:
				return R.string.row_playing;
			case Paused:
				return R.string.row_paused;
			default:
				return R.string.row_current;
		}
	}

	final class RowHolder extends RecyclerView.ViewHolder implements View.OnClickListener, View.OnCreateContextMenuListener {
		final TextView title;
		final TextView description;
		final TextView state;

		RowHolder(View row) {
			super(row);
			title = (TextView) row.findViewById(R.id.title);
			description = (TextView) row.findViewById(R.id.description);
			state = (TextView) row.findViewById(R.id.state);
			row.setOnClickListener(this);
			row.setOnCreateContextMenuListener(this);
		}

		@Override
		public void onClick(View view) {
			// getAdapterPosition is RecyclerView.NO_POSITION, -1, while an update is pending, so
			// the listener must accept it.
			trackClickListener.onTrackClick(getAdapterPosition());
		}

		@Override
		public void onCreateContextMenu(ContextMenu menu, View view, ContextMenu.ContextMenuInfo menuInfo) {
			int position = getAdapterPosition();
			// The screen's entries are added first, even when the position is -1 or has no item.
			contextMenuListener.onCreateContextMenu(menu, position);
			AudioItem item = getItem(position);
			if (item == null) {
				return;
			}
			// Download entries appear only for downloadable items that are not live streams, play
			// appears for every row, and pause, stop and restart appear only for the current
			// track. Every entry carries the row's position as its item id.
			if (item.isDownloadable() && !item.source.isLiveStream()) {
				menu.add(11, position, 0, R.string.audio_context_menu_download_and_play);
				menu.add(12, position, 0, R.string.audio_context_menu_download);
				menu.add(13, position, 0, R.string.audio_context_menu_cancel_download);
				menu.add(19, position, 0, R.string.audio_context_menu_delete_download);
			}
			menu.add(14, position, 0, R.string.audio_context_menu_play);
			if (position == playlist.getCurrentIndex()) {
				menu.add(16, position, 0, R.string.audio_context_menu_pause);
				menu.add(17, position, 0, R.string.audio_context_menu_stop);
				menu.add(18, position, 0, R.string.audio_context_menu_restart);
			}
		}
	}
}

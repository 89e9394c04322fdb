/*
 * Adapts a Playlist to a RecyclerView: each row shows a track's title, and taps and long presses
 * reach the two listeners as the row's adapter position. The adapter reads the playlist live, so
 * changes to it show only after notifyDataSetChanged or setPlaylist.
 */
package com.alvifen.baqara;

import android.content.Context;
import android.graphics.Typeface;
import android.support.v7.widget.RecyclerView;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

/**
 * Rows of a playlist's tracks; a tap plays the track, a long press opens its context menu, and
 * the current track's row is marked.
 */
public class TrackListAdapter extends RecyclerView.Adapter<TrackListAdapter.TrackViewHolder> {
	public interface OnTrackClickListener {
		void onTrackClicked(int index);
	}

	public interface OnTrackContextMenuListener {
		void onCreateTrackContextMenu(ContextMenu menu, int position);
	}

	Playlist playlist;
	private final LayoutInflater inflater;
	private final OnTrackClickListener clickListener;
	private final OnTrackContextMenuListener contextMenuListener;

	public TrackListAdapter(final Context context, final OnTrackClickListener clickListener, final OnTrackContextMenuListener contextMenuListener, final Playlist playlist) {
		this.inflater = LayoutInflater.from(context);
		this.clickListener = clickListener;
		this.contextMenuListener = contextMenuListener;
		this.playlist = playlist;
	}

	void setPlaylist(final Playlist playlist) {
		this.playlist = playlist;
		// Every row is rebound, since the new list may differ in size and order.
		notifyDataSetChanged();
	}

	@Override
	public int getItemCount() {
		// 0 for a null playlist, so no row is bound without one.
		return playlist != null ? playlist.size() : 0;
	}

	@Override
	public TrackViewHolder onCreateViewHolder(final ViewGroup parent, final int viewType) {
		return new TrackViewHolder(inflater.inflate(R.layout.audio_track_row, parent, false));
	}

	@Override
	public void onBindViewHolder(final TrackViewHolder holder, final int position) {
		final AudioItem item = playlist.getItem(position);
		final boolean current = playlist.isCurrentIndex(position);
		// An empty or null title falls back to the track's uri.
		holder.title.setText(item.title != null && item.title.length() > 0 ? item.title : item.uri);
		// Both states are set on every bind because recycled holders keep the previous row's
		// marking.
		holder.title.setTypeface(null, current ? Typeface.BOLD : Typeface.NORMAL);
		holder.itemView.setActivated(current);
	}

	final class TrackViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener, View.OnCreateContextMenuListener {
		final TextView title;

		TrackViewHolder(final View view) {
			super(view);
			title = view.findViewById(R.id.track_row_title);
			view.setOnClickListener(this);
			view.setOnCreateContextMenuListener(this);
		}

		@Override
		public void onClick(final View v) {
			// The position may be RecyclerView.NO_POSITION (-1) while the list is being updated;
			// it is passed on as is.
			clickListener.onTrackClicked(getAdapterPosition());
		}

		@Override
		public void onCreateContextMenu(final ContextMenu menu, final View v, final ContextMenu.ContextMenuInfo menuInfo) {
			// Same position rule as onClick.
			contextMenuListener.onCreateTrackContextMenu(menu, getAdapterPosition());
		}
	}
}

/*
 * Binds each playlist item to a recycled row view, bolding and selecting the row at the playlist's
 * current index. onCreateViewHolder builds rows and onBindViewHolder refills them for each
 * position. Each holder's click and context-menu callbacks look up the row's live adapter position
 * and pass it to the listeners given at construction. After changing the playlist, callers use
 * setPlaylist so every row is redrawn.
 */
package com.zalvador.newsongs;

import android.content.Context;
import android.graphics.Typeface;
import android.support.v7.widget.RecyclerView;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

/**
 * Shows a playlist as rows of title and description, with the current track marked. A tap on a
 * row goes to the track click listener, a long press opens the row's context menu, filled by the
 * context menu listener.
 */
public class PlaylistAdapter extends RecyclerView.Adapter<PlaylistAdapter.TrackViewHolder> {

	/**
	 * Told when a row is tapped.
	 */
	public interface OnTrackClickListener {
		void onTrackClick(int position);
	}

	/**
	 * Fills the context menu of a long-pressed row.
	 */
	public interface OnTrackContextMenuListener {
		void onCreateTrackContextMenu(ContextMenu menu, int position);
	}

	/** The playlist shown, or null for an empty list. */
	public Playlist playlist;

	private final LayoutInflater inflater;

	private final OnTrackClickListener clickListener;

	private final OnTrackContextMenuListener contextMenuListener;

	public PlaylistAdapter(final Context context, final OnTrackClickListener clickListener,
			final OnTrackContextMenuListener contextMenuListener, final Playlist playlist) {
		this.inflater = LayoutInflater.from(context);
		this.clickListener = clickListener;
		this.contextMenuListener = contextMenuListener;
		this.playlist = playlist;
	}

	/**
	 * Show another playlist (or the same one after a change).
	 */
	public void setPlaylist(final Playlist playlist) {
		this.playlist = playlist;
		// All rows are redrawn because the adapter cannot tell which items changed; assigning the
		// public field directly skips this.
		notifyDataSetChanged();
	}

	@Override
	public int getItemCount() {
		// A null playlist counts as zero rows, so no row is ever bound.
		return playlist != null ? playlist.size() : 0;
	}

	@Override
	public TrackViewHolder onCreateViewHolder(final ViewGroup parent, final int viewType) {
		return new TrackViewHolder(inflater.inflate(R.layout.audio_list_row, parent, false));
	}

	@Override
	public void onBindViewHolder(final TrackViewHolder holder, final int position) {
		final AudioItem item = playlist != null ? playlist.getItem(position) : null;
		final boolean current = playlist != null && playlist.isCurrentIndex(position);
		// A null item or description becomes empty text, which also hides the description view
		// below.
		final String description = item != null && item.description != null ? item.description : "";
		holder.titleView.setText(item != null ? item.title : "");
		// The typeface is set in both cases because a recycled row would otherwise keep the bold
		// style of the item it showed before.
		holder.titleView.setTypeface(null, current ? Typeface.BOLD : Typeface.NORMAL);
		holder.descriptionView.setText(description);
		// GONE rather than INVISIBLE, so an empty description takes no space and the title stands
		// alone.
		holder.descriptionView.setVisibility(description.length() > 0 ? View.VISIBLE : View.GONE);
		holder.itemView.setSelected(current);
	}

	/**
	 * One row: passes taps and context menu requests on with the row's position.
	 */
	class TrackViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener,
			View.OnCreateContextMenuListener {

		final TextView titleView;

		final TextView descriptionView;

		TrackViewHolder(final View view) {
			super(view);
			titleView = (TextView) view.findViewById(R.id.row_title);
			descriptionView = (TextView) view.findViewById(R.id.row_description);
			view.setOnClickListener(this);
			view.setOnCreateContextMenuListener(this);
			view.setLongClickable(true);
		}

		@Override
		public void onClick(final View view) {
			// The position is read at tap time, not at bind time, so it stays right after items
			// move. NO_POSITION means the row is being removed or is not yet laid out, and the tap
			// is dropped.
			final int position = getAdapterPosition();
			if (clickListener != null && position != RecyclerView.NO_POSITION) {
				clickListener.onTrackClick(position);
			}
		}

		@Override
		public void onCreateContextMenu(final ContextMenu menu, final View view,
				final ContextMenu.ContextMenuInfo menuInfo) {
			// This uses the same guard as onClick. With no listener or no valid position, nothing
			// is added to the menu.
			final int position = getAdapterPosition();
			if (contextMenuListener != null && position != RecyclerView.NO_POSITION) {
				contextMenuListener.onCreateTrackContextMenu(menu, position);
			}
		}
	}
}

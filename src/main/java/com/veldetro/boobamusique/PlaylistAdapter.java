/*
 * Binds a Playlist to a RecyclerView, reading each row from the playlist when the row is bound, so
 * after changing the tracks or the selection a caller must call setPlaylist or a notify method for
 * rows to redraw. The adapter has no copy of the data; positions are playlist item indexes, and
 * those same indexes are passed back to the listeners.
 */
package com.veldetro.boobamusique;

import android.content.Context;
import android.graphics.Typeface;
import android.support.v7.widget.RecyclerView;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

/**
 * Shows a playlist's tracks in rows of the given layout, each with its title and description. The
 * playlist's current row is marked activated with a bold title. A tap reports the row to the click
 * listener; a long press opens a context menu that the context-menu listener fills.
 */
public class PlaylistAdapter extends RecyclerView.Adapter<PlaylistAdapter.RowHolder>
{
    public interface OnItemClickListener
    {
        void onPlaylistItemClick(int position);
    }

    public interface OnItemContextMenuListener
    {
        void onPlaylistItemContextMenu(ContextMenu menu, int position);
    }

    private final LayoutInflater inflater;
    private final OnItemClickListener clickListener;
    private final OnItemContextMenuListener contextMenuListener;
    private final int rowLayoutRes;
    /**
     * May be null, which shows zero rows.
     */
    private Playlist playlist;

    public PlaylistAdapter(Context context, OnItemClickListener clickListener, OnItemContextMenuListener contextMenuListener, Playlist playlist, int rowLayoutRes)
    {
        this.inflater = LayoutInflater.from(context);
        this.clickListener = clickListener;
        this.contextMenuListener = contextMenuListener;
        this.playlist = playlist;
        this.rowLayoutRes = rowLayoutRes;
    }

    public void setPlaylist(Playlist playlist)
    {
        this.playlist = playlist;
        // Rebinds every row, so a new selection's bold title and activated state appear at once.
        notifyDataSetChanged();
    }

    public AudioItem getItem(int position)
    {
        return playlist != null ? playlist.getItem(position) : null;
    }

    @Override
    public int getItemCount()
    {
        return playlist != null ? playlist.size() : 0;
    }

    @Override
    public RowHolder onCreateViewHolder(ViewGroup parent, int viewType)
    {
        // Inflated without attaching; RecyclerView adds the row to the parent itself.
        return new RowHolder(inflater.inflate(rowLayoutRes, parent, false));
    }

    @Override
    public void onBindViewHolder(RowHolder holder, int position)
    {
        AudioItem item = getItem(position);
        // With no selection the current index is -1, which matches no row.
        boolean current = playlist.getCurrentIndex() == position;
        holder.title.setText(item != null ? item.title : "");
        // Rows are recycled, so the normal typeface must be set explicitly or a reused row would
        // stay bold.
        holder.title.setTypeface(null, current ? Typeface.BOLD : Typeface.NORMAL);
        holder.description.setText(item != null ? item.description : "");
        // Likewise reset on every bind so a reused row does not keep an old activated state.
        holder.itemView.setActivated(current);
    }

    final class RowHolder extends RecyclerView.ViewHolder implements View.OnClickListener, View.OnCreateContextMenuListener
    {
        final TextView title;
        final TextView description;

        RowHolder(View row)
        {
            super(row);
            // The row layout must contain both ids, or binding fails on a null view.
            title = (TextView)row.findViewById(R.id.row_title);
            description = (TextView)row.findViewById(R.id.row_description);
            row.setOnClickListener(this);
            row.setOnCreateContextMenuListener(this);
        }

        @Override
        public void onClick(View view)
        {
            // getAdapterPosition is -1 while the row is being removed or the data has changed
            // before the next layout, so such taps are ignored.
            int position = getAdapterPosition();
            if (position >= 0 && clickListener != null) {
                clickListener.onPlaylistItemClick(position);
            }
        }

        @Override
        public void onCreateContextMenu(ContextMenu menu, View view, ContextMenu.ContextMenuInfo menuInfo)
        {
            // The same check keeps a stale row from filling a menu for a position that no longer
            // exists.
            int position = getAdapterPosition();
            if (position >= 0 && contextMenuListener != null) {
                contextMenuListener.onPlaylistItemContextMenu(menu, position);
            }
        }
    }
}

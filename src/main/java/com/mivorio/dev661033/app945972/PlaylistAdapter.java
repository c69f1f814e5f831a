/*
 * Binds a Playlist to RecyclerView rows inflated from the given layout. The playlist supplies the
 * row count and each row's content, and the CacheListener supplies the status, looked up by track
 * url. Either can be swapped through its setter, which redraws every row, and either may be null,
 * which gives no rows or empty statuses. Each RowHolder registers itself as its row's click and
 * context-menu listener and forwards the holder's current adapter position to the listeners given
 * to the constructor.
 */
package com.mivorio.dev661033.app945972;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

/**
 * The rows of a podcast list: each track's title, its date and duration, and its download or
 * playback status from the cache. The row of the playlist's current track is activated. A tap
 * and a long press go to the screen with the row's position.
 */
public class PlaylistAdapter extends RecyclerView.Adapter<PlaylistAdapter.RowHolder>
{
    public interface AdapterClickListener
    {
        void onItemClick(int position);
    }

    public interface AdapterContextListener
    {
        void onCreateItemContextMenu(ContextMenu menu, int position);
    }

    private final Context context;
    private final AdapterClickListener clickListener;
    private final AdapterContextListener contextListener;
    private final int rowLayout;
    /**
     * May be null; then getItemCount is 0, so onBindViewHolder is never reached without a
     * playlist.
     */
    private Playlist playlist;
    /**
     * May be null; then every row's status text is blank.
     */
    private CacheListener cacheListener;

    public PlaylistAdapter(Context context, AdapterClickListener clickListener, AdapterContextListener contextListener,
                           Playlist playlist, CacheListener cacheListener, int rowLayout)
    {
        this.context = context;
        this.clickListener = clickListener;
        this.contextListener = contextListener;
        this.playlist = playlist;
        this.cacheListener = cacheListener;
        this.rowLayout = rowLayout;
    }

    /**
     * Returns null for a null playlist or for an index the playlist rejects, so a position that is
     * no longer valid cannot throw here.
     */
    public Object getItem(int position)
    {
        return playlist!=null && playlist.isValidIndex(position) ? playlist.getItem(position) : null;
    }

    public void setPlaylist(Playlist playlist)
    {
        this.playlist = playlist;
        // The new playlist may differ in size, content and current track, so every row is rebound.
        notifyDataSetChanged();
    }

    public void setCacheListener(CacheListener cacheListener)
    {
        this.cacheListener = cacheListener;
        // Statuses are read only while binding, so rows show the new listener's states only after
        // this full rebind.
        notifyDataSetChanged();
    }

    @Override
    public int getItemCount()
    {
        return playlist!=null ? playlist.size() : 0;
    }

    @Override
    public RowHolder onCreateViewHolder(ViewGroup parent, int viewType)
    {
        // With attachToRoot false, RecyclerView adds the row itself, while parent still supplies
        // the layout params of the row layout.
        return new RowHolder(LayoutInflater.from(context).inflate(rowLayout, parent, false));
    }

    @Override
    public void onBindViewHolder(RowHolder holder, int position)
    {
        AudioItem item = playlist.getItem(position);
        holder.title.setText(item.title);
        String details = item.date!=null ? item.date : "";
        // Joins the date and duration with two spaces, e.g. date d and duration 125 give "d
        // 2:05". With no date this gives "2:05", and a duration of 0 leaves only the date.
        if (item.duration>0)
        {
            details += (details.isEmpty() ? "" : "  ") + TimeFormatter.formatSeconds(item.duration);
        }
        holder.details.setText(details);
        CacheItem.CacheStatus status = cacheListener!=null ? cacheListener.getState(item.url) : null;
        // Both NONE and an unknown (null) state show as blank.
        holder.status.setText(status!=null && status!=CacheItem.CacheStatus.NONE ? status.getLabel(context) : "");
        // Rows are reused, so activation is set on every bind, both on and off.
        holder.itemView.setActivated(playlist.isCurrentIndex(position));
    }

    final class RowHolder extends RecyclerView.ViewHolder implements View.OnClickListener,
            View.OnCreateContextMenuListener
    {
        final TextView title;
        final TextView details;
        final TextView status;

        RowHolder(View row)
        {
            super(row);
            title = (TextView)row.findViewById(R.id.row_title);
            details = (TextView)row.findViewById(R.id.row_details);
            status = (TextView)row.findViewById(R.id.row_status);
            row.setOnClickListener(this);
            row.setOnCreateContextMenuListener(this);
        }

        @Override
        public void onClick(View view)
        {
            // Uses the position at tap time, which stays correct after rows have moved since they
            // were bound.
            clickListener.onItemClick(getAdapterPosition());
        }

        @Override
        public void onCreateContextMenu(ContextMenu menu, View view, ContextMenu.ContextMenuInfo info)
        {
            contextListener.onCreateItemContextMenu(menu, getAdapterPosition());
        }
    }
}

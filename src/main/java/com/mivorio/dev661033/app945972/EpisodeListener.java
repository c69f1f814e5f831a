/*
 * Narrows PlaylistAdapter's constructor to two callback interfaces of its own, each keyed by row
 * position, and passes the rest through.
 */
package com.mivorio.dev661033.app945972;

import android.content.Context;
import android.view.ContextMenu;

/**
 * The rows of an audio list: a PlaylistAdapter without a download cache.
 */
public class EpisodeListener extends PlaylistAdapter
{
    public interface ItemClickListener
    {
        void onItemClick(int position);
    }

    public interface ItemContextMenuListener
    {
        void onCreateItemContextMenu(ContextMenu menu, int position);
    }

    public EpisodeListener(Context context, ItemClickListener clickListener, ItemContextMenuListener contextListener,
                           Playlist playlist, int rowLayout)
    {
        // The method references are bound now, so a null listener throws a NullPointerException
        // here.
        super(context, clickListener::onItemClick, contextListener::onCreateItemContextMenu, playlist, null, rowLayout);
    }
}

/*
 * Runs playlist work on the IntentService worker thread, driven by LOAD, EXPAND, SAVE and CANCEL
 * intents whose actions are getActionPrefix() plus a suffix. Each handler records its progress
 * through setStatus, which writes the volatile field and also the "STATUS" key in private
 * SharedPreferences, so other components can call getStatus, isLoading and similar without
 * binding. Results go out as local broadcasts: PLAYLIST_LOADED, PLAYLIST_NOT_LOADED,
 * PLAYLIST_EXPANDED, PLAYLIST_SAVED or ERROR. A loaded or expanded playlist is kept in a static
 * field, and EXPAND and SAVE work on that field, so they need an earlier successful LOAD or a
 * setCurrentPlaylist call. CANCEL is acted on in onStartCommand on the main thread, which sets
 * flags that the worker checks between steps.
 */
package com.mivorio.dev661033.app945972;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Podcast36454_PlaylistManager extends IntentService
{
    /**
     * Every action and broadcast name is this prefix followed by a suffix such as "action.LOAD" or
     * "broadcast.ERROR".
     */
    public static String getActionPrefix()
    {
        return "com.mivorio.dev661033.app945972.Podcast36454"+".PlaylistManager.";
    }

    /**
     * Static, so the playlist outlives this service instance; the instance fields below do not
     * carry over once the IntentService stops after its queue is empty.
     */
    private static Playlist currentPlaylist = null;
    /**
     * The loader, expander, status and cancelled fields are volatile because the worker thread
     * writes them while onStartCommand and onDestroy read them on the main thread.
     */
    private volatile Playlist.PlaylistLoader loader = null;
    private volatile Playlist.PlaylistExpander expander = null;
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    /**
     * Nothing in this class sets this back to false, so after a CANCEL, later LOAD or EXPAND
     * intents handled by the same instance report a cancel.
     */
    private volatile boolean cancelled = false;
    private LocalBroadcastManager broadcastManager = null;

    public Podcast36454_PlaylistManager()
    {
        super(Podcast36454_PlaylistManager.class.getSimpleName());
    }

    /**
     * Reads the status that setStatus stored as an enum name, so valueOf turns it back into the
     * constant. Returns UNKNOWN when the key has never been written.
     */
    static PlaylistStatus getStatus(ContextWrapper context)
    {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        SharedPreferences prefs = context.getSharedPreferences("com.mivorio.dev661033.app945972.Podcast36454.PlaylistManager", MODE_PRIVATE);
        if (prefs!=null && prefs.contains("STATUS"))
        {
            status = PlaylistStatus.valueOf(
                    prefs.getString("STATUS", PlaylistStatus.UNKNOWN.name())
            );
        }
        return status;
    }

    static boolean isLoading(ContextWrapper context)
    {
        PlaylistStatus status = getStatus(context);
        // EXPANDING counts as loading here, and isSaving counts it as saving as well.
        return (status==PlaylistStatus.LOADING || status==PlaylistStatus.EXPANDING);
    }

    static boolean isSaving(ContextWrapper context)
    {
        PlaylistStatus status = getStatus(context);
        return (status==PlaylistStatus.SAVING || status==PlaylistStatus.EXPANDING);
    }

    static boolean isExpanding(ContextWrapper context)
    {
        PlaylistStatus status = getStatus(context);
        return (status==PlaylistStatus.EXPANDING);
    }

    static Playlist getCurrentPlaylist()
    {
        return currentPlaylist;
    }

    static void setCurrentPlaylist(Playlist playlist)
    {
        currentPlaylist = playlist;
    }

    @Override
    public void onCreate()
    {
        super.onCreate();
        // onHandleIntent and broadcastError send through this field, and the service lifecycle
        // runs onCreate before any intent is handled.
        this.broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    /**
     * A max age of 0 turns off the staleness check in loadPlaylist. A LOAD intent that lacks this
     * extra gets the 86400000 ms (24 hour) default instead.
     */
    static Intent createLoadIntent(Context context, String fileName)
    {
        Intent intent = new Intent(
                getActionPrefix() + "action.LOAD",
                null,
                context,
                Podcast36454_PlaylistManager.class
        );
        intent.putExtra("com.mivorio.dev661033.app945972.PlaylistManager.extra.FILENAME", fileName);
        intent.putExtra("com.mivorio.dev661033.app945972.PlaylistManager.extra.MAX_AGE_MILLISECS", 0L);
        return intent;
    }

    @Override
    protected void onHandleIntent(Intent intent)
    {
        if (intent==null)
        {
            return;
        }

        final String action = intent.getAction();

        if ((getActionPrefix() + "action.LOAD").equals(action))
        {
            // LOADING is set before any checks so that isLoading reports true for the whole
            // handler.
            setStatus(PlaylistStatus.LOADING);
            final String fileName = intent.getStringExtra("com.mivorio.dev661033.app945972.PlaylistManager.extra.FILENAME");
            final long maxAgeMilliSecs = intent.getLongExtra("com.mivorio.dev661033.app945972.PlaylistManager.extra.MAX_AGE_MILLISECS", 86400000L);
            Playlist playlist = null;
            // A null or empty name ends with ERROR_LOADING. The error broadcast carries FILENAME
            // only when the name is non-null, so "" is included and null is not.
            if (fileName==null || "".equals(fileName))
            {
                setStatus(PlaylistStatus.ERROR_LOADING);
                broadcastError(fileName, null);
                return;
            }
            playlist = loadPlaylist(fileName, maxAgeMilliSecs);
            // A cancel makes loadPlaylist return null. This check runs first, so the caller sees
            // CANCELLED_LOADING instead of PLAYLIST_NOT_LOADED. A cancelled expander left over
            // from an earlier EXPAND on this instance also counts.
            if (this.cancelled || (loader!=null && loader.isCancelled()) || (expander!=null && expander.isCancelled()))
            {
                setStatus(PlaylistStatus.CANCELLED_LOADING);
                broadcastError(fileName, null);
                return;
            }
            if (playlist!=null)
            {
                if (playlist!=null)
                {
                    Intent loadedMsg = new Intent();
                    loadedMsg.setAction(getActionPrefix()+"broadcast.PLAYLIST_LOADED");
                    loadedMsg.addCategory(Intent.CATEGORY_DEFAULT);
                    // The current playlist is stored before the broadcast is sent, so a receiver
                    // that calls getCurrentPlaylist gets the new one.
                    setCurrentPlaylist(playlist);
                    loadedMsg.putExtra("com.mivorio.dev661033.app945972.PlaylistManager.extra.FILENAME", fileName);
                    loadedMsg.putExtra("com.mivorio.dev661033.app945972.PlaylistManager.extra.PLAYLIST_ID", playlist.id);
                    broadcastManager.sendBroadcast(loadedMsg);
                }
            }
            else
            {
                Intent notLoadedMsg = new Intent();
                notLoadedMsg.setAction(getActionPrefix()+"broadcast.PLAYLIST_NOT_LOADED");
                notLoadedMsg.addCategory(Intent.CATEGORY_DEFAULT);
                // The STATUS extra tells receivers why nothing was loaded. It is STALE, NOT_FOUND
                // or ERROR_LOADING.
                notLoadedMsg.putExtra("com.mivorio.dev661033.app945972.PlaylistManager.extra.STATUS", status.name());
                notLoadedMsg.putExtra("com.mivorio.dev661033.app945972.PlaylistManager.extra.FILENAME", fileName);
                broadcastManager.sendBroadcast(notLoadedMsg);
            }
        }
        else if ((getActionPrefix() + "action.EXPAND").equals(action))
        {
            // EXPAND uses the playlist already held in currentPlaylist and does not read any file.
            setStatus(PlaylistStatus.EXPANDING);
            final Playlist playlist = getCurrentPlaylist();
            String playlistId = null;
            Playlist expanded = null;
            if (playlist!=null)
            {
                playlistId = playlist.id;
                boolean saveAfterExpanding;
                final int filesResourceId = intent.getIntExtra("com.mivorio.dev661033.app945972.PlaylistManager.extra.FILES_RES_ID", 0);
                final int titlesResourceId = intent.getIntExtra("com.mivorio.dev661033.app945972.PlaylistManager.extra.TITLES_RES_ID", 0);
                final int descriptionsResourceId = intent.getIntExtra("com.mivorio.dev661033.app945972.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
                final int trackTypesResourceId = intent.getIntExtra("com.mivorio.dev661033.app945972.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
                final String fileName = intent.getStringExtra("com.mivorio.dev661033.app945972.PlaylistManager.extra.FILENAME");
                // Saving happens only if the flag is set and the name is not "". A null name
                // passes this test, for example a missing extra with the flag true, and
                // savePlaylist then ends it with ERROR_SAVING.
                saveAfterExpanding = !"".equals(fileName) && intent.getBooleanExtra("com.mivorio.dev661033.app945972.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false);
                // Covers a CANCEL that arrived while this intent was still queued, before any
                // expansion work starts.
                if (this.cancelled)
                {
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, playlist.id);
                    return;
                }
                else if (playlist!=null)
                {
                    final Resources resources = getResources();
                    if (resources!=null)
                    {
                        final String[] files;
                        final String[] titles;
                        final String[] descriptions;
                        final String[] trackTypes;
                        // Stored in the field so that onStartCommand and onDestroy can cancel it
                        // while expand runs.
                        this.expander = new Playlist.PlaylistExpander(
                                playlist.id,
                                playlist.title
                        );
                        if (this.expander!=null)
                        {
                            files = resources.getStringArray(filesResourceId);
                            titles = resources.getStringArray(titlesResourceId);
                            descriptions = resources.getStringArray(descriptionsResourceId);
                            trackTypes = resources.getStringArray(trackTypesResourceId);
                            // The constructor takes only id and title, so the remaining metadata
                            // is copied across before expanding.
                            this.expander.description = playlist.description;
                            this.expander.imageUrl = playlist.imageUrl;
                            this.expander.author = playlist.author;
                            this.expander.link = playlist.link;
                            // The four resource arrays come from the intent extras, which default
                            // to 0 when absent.
                            expanded = this.expander.expand(
                                    files,
                                    titles,
                                    descriptions,
                                    trackTypes
                            ).build();
                        }
                    }
                }
                // Catches a cancel that arrived during expand(). The id was captured before
                // expanding, so the error still names the playlist.
                if (this.expander!=null && this.expander.isCancelled())
                {
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, playlistId);
                    return;
                }
                if (expanded!=null)
                {
                    // AudioService is told about the expanded playlist before currentPlaylist is
                    // replaced and before receivers get PLAYLIST_EXPANDED.
                    setStatus(PlaylistStatus.EXPANDED);
                    AudioService.onPlaylistExpanded(expanded);
                    if (expanded!=null)
                    {
                        Intent expandedMsg = new Intent();
                        expandedMsg.setAction(getActionPrefix()+"broadcast.PLAYLIST_EXPANDED");
                        expandedMsg.addCategory(Intent.CATEGORY_DEFAULT);
                        setCurrentPlaylist(expanded);
                        expandedMsg.putExtra("com.mivorio.dev661033.app945972.PlaylistManager.extra.PLAYLIST_ID", expanded.id);
                        broadcastManager.sendBroadcast(expandedMsg);
                    }
                    // The save runs after the expanded broadcast, so status moves on from EXPANDED
                    // to SAVING and then to SAVED or ERROR_SAVING.
                    if (saveAfterExpanding)
                    {
                        savePlaylist(expanded, fileName);
                    }
                }
                else
                {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, playlistId);
                }
                return;
            }
            else
            {
                // There is no current playlist, so the error broadcast carries neither a file name
                // nor an id.
                setStatus(PlaylistStatus.ERROR_EXPANDING);
                broadcastError(null, null);
                return;
            }
        }
        else if ((getActionPrefix() + "action.SAVE").equals(action))
        {
            // If no playlist is current, savePlaylist reports ERROR_SAVING.
            setStatus(PlaylistStatus.SAVING);
            final Playlist playlist = getCurrentPlaylist();
            final String fileName = intent.getStringExtra("com.mivorio.dev661033.app945972.PlaylistManager.extra.FILENAME");
            savePlaylist(playlist, fileName);
        }
        else if ((getActionPrefix() + "action.CANCEL").equals(action))
        {
            // cancelling is handled in onStartCommand
        }
    }

    /**
     * Returns the playlist, or null with status set to STALE, NOT_FOUND or ERROR_LOADING. A cancel
     * returns null and leaves status at LOADING for the caller to resolve. The loader is kept in
     * the field so that a cancel can reach it.
     */
    private Playlist loadPlaylist(String fileName, long maxAgeMilliSecs)
    {
        Playlist playlist;
        if ((loader = new Playlist.PlaylistLoader())!=null)
        {
            try
            {
                // The time is taken before loading, so a slow load does not add to the age.
                long now = System.currentTimeMillis();
                loader.load(this, fileName);
                // The error status is set only on failure. On a cancel the caller sets
                // CANCELLED_LOADING after checking loader.isCancelled().
                if (loader.isCancelled() || loader.hasFailed())
                {
                    if (!loader.isCancelled())
                    {
                        setStatus(PlaylistStatus.ERROR_LOADING);
                    }
                    return null;
                }
                // Example: with maxAge 86400000 and a timestamp two days before now, age is
                // 172800000, which is over the limit, so the result is STALE. A negative age,
                // meaning a timestamp in the future, is also STALE. A maxAge of 0 skips the test.
                long ageMilliSecs = now - loader.timestamp;
                if (maxAgeMilliSecs>0 && (ageMilliSecs<0 || ageMilliSecs>maxAgeMilliSecs))
                {
                    setStatus(PlaylistStatus.STALE);
                    playlist = null;
                }
                else
                {
                    playlist = loader.createPlaylist(this);
                    setStatus(PlaylistStatus.FRESH);
                    // AudioService receives the fresh playlist before the caller stores it and
                    // broadcasts it.
                    AudioService.onPlaylistLoaded(playlist);
                    return playlist;
                }
            }
            catch(FileNotFoundException fnfe)
            {
                setStatus(PlaylistStatus.NOT_FOUND);
                playlist = null;
            }
            catch(IOException ioe)
            {
                ioe.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
                playlist = null;
            }
        }
        else
        {
            playlist = null;
        }
        return playlist;
    }

    /**
     * Writes the playlist through a new loader stored in the shared field, so a CANCEL sent during
     * the save sets that loader's cancelMode. Sends PLAYLIST_SAVED on success and an ERROR
     * broadcast otherwise.
     */
    private void savePlaylist(final Playlist playlist, String fileName)
    {
        if (playlist==null || fileName==null || "".equals(fileName))
        {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(fileName, null);
            return;
        }
        setStatus(PlaylistStatus.SAVING);
        if ((loader = new Playlist.PlaylistLoader(playlist))==null)
        {
            return;
        }
        try
        {
            loader.save(this, fileName);
            setStatus(PlaylistStatus.SAVED);
            Intent savedMsg = new Intent();
            savedMsg.setAction(getActionPrefix()+"broadcast.PLAYLIST_SAVED");
            savedMsg.addCategory(Intent.CATEGORY_DEFAULT);
            savedMsg.putExtra("com.mivorio.dev661033.app945972.PlaylistManager.extra.FILENAME", fileName);
            broadcastManager.sendBroadcast(savedMsg);
        }
        catch(IOException ioe)
        {
            ioe.printStackTrace();
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(fileName, null);
        }
    }

    @Override
    public void onDestroy()
    {
        // An active load or save is cancelled unless status is SAVING, so a save that is in
        // progress is left to run. A running or pending expander is cancelled either way.
        if (status!=PlaylistStatus.SAVING && loader!=null && (loader.isSaving() || loader.isLoading()))
        {
            loader.cancelMode = Playlist.PlaylistLoader.CancelMode.CANCEL;
        }
        if (expander!=null && (expander.isRunning() || expander.isPending()))
        {
            expander.cancel();
        }
        super.onDestroy();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId)
    {
        final String action;

        if (intent!=null)
        {
            action = intent.getAction();
            if ((getActionPrefix() + "action.CANCEL").equals(action))
            {
                this.cancelled = true;
                if (loader!=null)
                {
                    loader.cancelMode = Playlist.PlaylistLoader.CancelMode.CANCEL;
                }
                if (expander!=null)
                {
                    expander.cancel();
                }
                stopSelf();
            }
        }
        return super.onStartCommand(intent, flags, startId);
    }

    /**
     * commit() writes synchronously, so a getStatus call made after this returns sees the new
     * value.
     */
    private void setStatus(PlaylistStatus newStatus)
    {
        this.status = newStatus;

        SharedPreferences prefs = getSharedPreferences("com.mivorio.dev661033.app945972.Podcast36454.PlaylistManager", MODE_PRIVATE);
        SharedPreferences.Editor editor;
        if (prefs!=null && (editor=prefs.edit())!=null)
        {
            editor.putString("STATUS", newStatus.name());
            editor.commit();
        }
    }

    /**
     * The STATUS extra comes from the status field, so each caller runs setStatus before calling
     * this. FILENAME and PLAYLIST_ID are added only when non-null.
     */
    private void broadcastError(String fileName, String playlistId)
    {
        Intent errorMsg = new Intent();
        errorMsg.setAction(getActionPrefix()+"broadcast.ERROR");
        errorMsg.addCategory(Intent.CATEGORY_DEFAULT);
        errorMsg.putExtra("com.mivorio.dev661033.app945972.PlaylistManager.extra.STATUS", status.name());
        if (fileName!=null)
        {
            errorMsg.putExtra("com.mivorio.dev661033.app945972.PlaylistManager.extra.FILENAME", fileName);
        }
        if (playlistId!=null)
        {
            errorMsg.putExtra("com.mivorio.dev661033.app945972.PlaylistManager.extra.PLAYLIST_ID", playlistId);
        }
        broadcastManager.sendBroadcast(errorMsg);
    }
}

/*
 * Loads, expands and saves a playlist on a background worker thread, and reports each outcome to
 * the app through local broadcasts. onHandleIntent dispatches on the intent action. A load reads a
 * file through Playlist.PlaylistLoader, an expand merges string-array resources into the current
 * playlist through Playlist.PlaylistExpander, and a save writes the current playlist back to a
 * file. Every step records a PlaylistStatus both in a field and in shared preferences, so other
 * components can query progress through the static isLoading, isExpanding and isSaving helpers.
 * The last loaded or expanded playlist lives in a static field that callers share through
 * getCurrentPlaylist and setCurrentPlaylist. Cancel requests are caught in onStartCommand on the
 * main thread, which sets volatile flags that the worker thread checks.
 */
package com.mivorio.dev661033.app945972;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * As an IntentService, it queues intents and handles them one at a time on one worker thread, so
 * load, expand and save requests never run at the same time. Only onStartCommand and onDestroy,
 * which run on the main thread, can overlap with them.
 */
public class Audio505734_PlaylistManager extends IntentService
{
    // constants
    public static final String    BROADCAST_PLAYLIST_LOADED     = "com.mivorio.dev661033.app945972.Audio505734.PlaylistManager.broadcast.PLAYLIST_LOADED";
    /**
     * Sent when a load ends without a playlist, carrying EXTRA_STATUS (why it failed) and
     * EXTRA_FILENAME.
     */
    public static final String    BROADCAST_PLAYLIST_NOT_LOADED = "com.mivorio.dev661033.app945972.Audio505734.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
    public static final String    BROADCAST_PLAYLIST_SAVED      = "com.mivorio.dev661033.app945972.Audio505734.PlaylistManager.broadcast.PLAYLIST_SAVED";
    public static final String    BROADCAST_PLAYLIST_EXPANDED   = "com.mivorio.dev661033.app945972.Audio505734.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
    /**
     * Carries EXTRA_STATUS from the status field, plus EXTRA_FILENAME or EXTRA_PLAYLIST_ID when
     * the failing request had them.
     */
    public static final String    BROADCAST_ERROR               = "com.mivorio.dev661033.app945972.Audio505734.PlaylistManager.broadcast.ERROR";
    public static final String    ACTION_LOAD                   = "com.mivorio.dev661033.app945972.Audio505734.PlaylistManager.action.LOAD";
    public static final String    ACTION_SAVE                   = "com.mivorio.dev661033.app945972.Audio505734.PlaylistManager.action.SAVE";
    public static final String    ACTION_CANCEL                 = "com.mivorio.dev661033.app945972.Audio505734.PlaylistManager.action.CANCEL";
    public static final String    ACTION_EXPAND                 = "com.mivorio.dev661033.app945972.Audio505734.PlaylistManager.action.EXPAND";
    public static final String    EXTRA_FILENAME                = "com.mivorio.dev661033.app945972.PlaylistManager.extra.FILENAME";
    public static final String    EXTRA_STATUS                  = "com.mivorio.dev661033.app945972.PlaylistManager.extra.STATUS";
    public static final String    EXTRA_PLAYLIST_ID             = "com.mivorio.dev661033.app945972.PlaylistManager.extra.PLAYLIST_ID";
    /**
     * A value of zero or less turns off the age check. When the extra is absent, onHandleIntent
     * uses one day.
     */
    public static final String    EXTRA_MAX_AGE_MILLISECS       = "com.mivorio.dev661033.app945972.PlaylistManager.extra.MAX_AGE_MILLISECS";
    /**
     * Ignored when EXTRA_FILENAME is the empty string.
     */
    public static final String    EXTRA_SAVE_AFTER_EXPANDING    = "com.mivorio.dev661033.app945972.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
    /**
     * This id and the next three are string-array resource ids, read with a default of 0.
     */
    public static final String    EXTRA_FILES_RES_ID            = "com.mivorio.dev661033.app945972.PlaylistManager.extra.FILES_RES_ID";
    public static final String    EXTRA_TITLES_RES_ID           = "com.mivorio.dev661033.app945972.PlaylistManager.extra.TITLES_RES_ID";
    public static final String    EXTRA_DESCRIPTIONS_RES_ID     = "com.mivorio.dev661033.app945972.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    public static final String    EXTRA_TRACK_TYPES_RES_ID      = "com.mivorio.dev661033.app945972.PlaylistManager.extra.TRACK_TYPES_RES_ID";
    // variables
    private volatile boolean      cancelled;
    /**
     * broadcastError and the NOT_LOADED broadcast read this field, so setStatus must run before
     * them.
     */
    private volatile PlaylistStatus status                      = PlaylistStatus.UNKNOWN;
    /**
     * Holds the most recent loader, used for either a load or a save, so onStartCommand and
     * onDestroy can reach it from the main thread.
     */
    private volatile Playlist    .PlaylistLoader    loader;
    private volatile Playlist    .PlaylistExpander  expander;
    /**
     * Static, so it outlives each service instance. Expand and save read it; a successful load or
     * expand replaces it.
     */
    private static   Playlist                        currentPlaylist;
    /**
     * Assigned in onCreate, which runs before any intent is handled.
     */
    private LocalBroadcastManager broadcastManager;

    public Audio505734_PlaylistManager()
    {
        // The name given to the worker thread.
        super("Audio505734_PlaylistManager");
    }

    static Intent createLoadIntent(Context context, @NonNull String filename)
    {
        // An explicit intent, so it always reaches this service.
        Intent intent = new Intent(ACTION_LOAD, null, context, Audio505734_PlaylistManager.class);
        intent.putExtra(EXTRA_FILENAME, filename);
        intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);    // 0=do not check age, 24*60*60*1000=1day, 7*24*60*60*1000=1week.
        return intent;
    }

    /**
     * Returns null on cancel, loader failure, a stale cache or an I/O exception. Status is set for
     * stale, missing and unreadable files and for a loader failure. On cancel it stays LOADING for
     * the caller to handle.
     */
    private Playlist loadPlaylist(@NonNull String filename, long maxAgeMillisecs)
    {
        Playlist playlist = null;
        try
        {
            loader = new Playlist.PlaylistLoader();
            if (loader == null)
            {
                return playlist;
            }
            // Taken before loading, so the age is measured from when the request began rather than
            // from when the read ended.
            long loadBegin = System.currentTimeMillis();
            loader.load(this, filename);
            if (loader.isCancelled() || loader.hasFailed())
            {
                if (!loader.isCancelled())
                {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                }
                return playlist;
            }
            // Example: loadBegin 1,000,000 and timestamp 900,000 give an age of 100,000 ms, which
            // passes a one-day limit of 86,400,000. A timestamp later than loadBegin gives a
            // negative age, which the next line treats as stale.
            long ageMillisecs = loadBegin - loader.timestamp;
            if (maxAgeMillisecs > 0 && (ageMillisecs < 0 || ageMillisecs > maxAgeMillisecs))
            {
                // cached playlist too old.
                setStatus(PlaylistStatus.STALE);
                return null;
            }
            // AudioService hears about the playlist here, before onHandleIntent stores it and
            // sends its broadcast.
            playlist = loader.createPlaylist(this);
            setStatus(PlaylistStatus.FRESH);
            AudioService.onPlaylistLoaded(playlist);
        }
        catch (FileNotFoundException e)
        {
            // This catch must come before the IOException catch, because FileNotFoundException is
            // a subclass and Java rejects an unreachable catch.
            setStatus(PlaylistStatus.NOT_FOUND);
        }
        catch (IOException e)
        {
            e.printStackTrace();
            setStatus(PlaylistStatus.ERROR_LOADING);
        }
        return playlist;
    }

    /**
     * Reads the status persisted by setStatus and returns UNKNOWN when none has been stored. A
     * stored name that is not a PlaylistStatus constant makes valueOf throw
     * IllegalArgumentException.
     */
    static PlaylistStatus readStatus(ContextWrapper context)
    {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        SharedPreferences prefs = context.getSharedPreferences("com.mivorio.dev661033.app945972.Audio505734.PlaylistManager", MODE_PRIVATE);
        return prefs != null && prefs.contains("STATUS")?
                PlaylistStatus.valueOf(prefs.getString("STATUS", PlaylistStatus.UNKNOWN.name())) : status;
    }

    /**
     * Must match the preferences name used by readStatus and setStatus.
     */
    public static String getPrefsName()
    {
        return "com.mivorio.dev661033.app945972.Audio505734.PlaylistManager";
    }

    /**
     * Replaces the playlist that later expand and save requests will use.
     */
    static void setCurrentPlaylist(Playlist playlist)
    {
        currentPlaylist = playlist;
    }

    /**
     * A null playlist, or a null or empty filename, skips the write and ends in ERROR_SAVING with
     * an error broadcast. A successful write ends in SAVED and a BROADCAST_PLAYLIST_SAVED.
     */
    private void savePlaylist(@Nullable Playlist playlist, @Nullable String filename)
    {
        try
        {
            boolean saved = false;
            if (playlist != null && filename != null && !"".equals(filename))
            {
                setStatus(PlaylistStatus.SAVING);
                // The loader field is replaced so that a cancel or onDestroy acts on this save.
                loader = new Playlist.PlaylistLoader(playlist);
                if (loader == null)
                {
                    return;
                }
                loader.save(this, filename);
                // Reached only if save returned without throwing.
                saved = true;
                setStatus(PlaylistStatus.SAVED);
                Intent intentToBroadcastBack = new Intent();
                intentToBroadcastBack.setAction(BROADCAST_PLAYLIST_SAVED);
                intentToBroadcastBack.addCategory(Intent.CATEGORY_DEFAULT);
                intentToBroadcastBack.putExtra(EXTRA_FILENAME, filename);
                broadcastManager.sendBroadcast(intentToBroadcastBack);
            }
            if (!saved)
            {
                setStatus(PlaylistStatus.ERROR_SAVING);
                broadcastError(filename, null);
            }
        }
        catch (IOException e)
        {
            e.printStackTrace();
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
        }
    }

    /**
     * Updates the field and the shared preference together, so code inside this service and other
     * components see the same status.
     */
    private void setStatus(PlaylistStatus status)
    {
        this.status = status;
        SharedPreferences prefs = getSharedPreferences("com.mivorio.dev661033.app945972.Audio505734.PlaylistManager", MODE_PRIVATE);
        if (prefs != null)
        {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null)
            {
                editor.putString("STATUS", status.name());
                // commit writes synchronously, so a readStatus call that runs after this point
                // sees the new value.
                editor.commit();
            }
        }
    }

    /**
     * Does not set the status itself; callers set it first so that EXTRA_STATUS explains the
     * failure.
     */
    private void broadcastError(@Nullable  String filename, @Nullable String playlistId)
    {
        // Broadcast failure message to the app ui
        Intent intentToBroadcastBack = new Intent();
        intentToBroadcastBack.setAction(BROADCAST_ERROR);
        intentToBroadcastBack.addCategory(Intent.CATEGORY_DEFAULT);
        intentToBroadcastBack.putExtra(EXTRA_STATUS, status.name());
        if (filename != null)
        {
            intentToBroadcastBack.putExtra(EXTRA_FILENAME, filename);
        }
        if (playlistId != null)
        {
            intentToBroadcastBack.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        }
        broadcastManager.sendBroadcast(intentToBroadcastBack);
    }

    static Playlist getCurrentPlaylist()
    {
        return currentPlaylist;
    }

    /**
     * EXPANDING counts as loading too.
     */
    static boolean isLoading(ContextWrapper context)
    {
        PlaylistStatus status = readStatus(context);
        return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
    }

    static boolean isExpanding(ContextWrapper context)
    {
        PlaylistStatus status = readStatus(context);
        return status == PlaylistStatus.EXPANDING;
    }

    static boolean isSaving(ContextWrapper context)
    {
        PlaylistStatus status = readStatus(context);
        // EXPANDING reports true here as well, so during an expand both isLoading and isSaving
        // return true.
        return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
    }

    @Override
    public void onCreate()
    {
        super.onCreate();
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy()
    {
        // While a save is in progress its loader is left alone, so the write can finish. Otherwise
        // a loader that is loading or saving gets its cancel mode set.
        if (status != PlaylistStatus.SAVING)
        {
            if (loader != null && (loader.isLoading() || loader.isSaving()))
            {
                loader.cancelMode = Playlist.PlaylistLoader.CancelMode.CANCEL;
            }
        }
        // An expander still pending or running is cancelled before the service goes away.
        if (expander != null && (expander.isPending() || expander.isRunning() ))
        {
            expander.cancel();
        }
        super.onDestroy();
    }

    /**
     * Runs on the worker thread, one intent at a time.
     */
    @SuppressWarnings("unused")
    @Override
    protected void onHandleIntent(Intent intent)
    {
        if (intent != null)
        {
            String action = intent.getAction();
            if (ACTION_LOAD.equals(action))
            {                // playlist load request
                // LOADING is set before the filename is checked, so even a bad request passes
                // through LOADING before it reaches ERROR_LOADING.
                setStatus(PlaylistStatus.LOADING);
                String filename = intent.getStringExtra(EXTRA_FILENAME);
                // createLoadIntent always sends 0, so the one-day default applies only to intents
                // built elsewhere.
                long maxAgeMillisecs = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 24 * 60 * 60 * 1000);  // 0=do not check age
                if (filename != null && !"".equals(filename))
                {
                    Playlist playlist = loadPlaylist(filename, maxAgeMillisecs);
                    // Cancellation is checked first, so CANCELLED_LOADING overwrites a FRESH
                    // status that loadPlaylist has already set.
                    if (cancelled || (loader != null && loader.isCancelled()) ||
                                     (expander != null && expander.isCancelled()))
                    {
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(filename, null);
                    } else if (playlist != null)
                    {
                        if (playlist != null)
                        {
                            Intent intentToBroadcastBack = new Intent();
                            intentToBroadcastBack.setAction(BROADCAST_PLAYLIST_LOADED);
                            intentToBroadcastBack.addCategory(Intent.CATEGORY_DEFAULT);
                            // The playlist is stored before the broadcast, so receivers that call
                            // getCurrentPlaylist see it.
                            currentPlaylist = playlist;
                            intentToBroadcastBack.putExtra(EXTRA_FILENAME, filename);
                            intentToBroadcastBack.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
                            broadcastManager.sendBroadcast(intentToBroadcastBack);
                        }
                    } else
                    {
                        // Playlist is null here. EXTRA_STATUS holds STALE, NOT_FOUND or
                        // ERROR_LOADING from loadPlaylist.
                        Intent intentToBroadcastBack = new Intent();
                        intentToBroadcastBack.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
                        intentToBroadcastBack.addCategory(Intent.CATEGORY_DEFAULT);
                        intentToBroadcastBack.putExtra(EXTRA_STATUS, status.name());
                        intentToBroadcastBack.putExtra(EXTRA_FILENAME, filename);
                        broadcastManager.sendBroadcast(intentToBroadcastBack);
                    }
                } else
                {
                    // Reached when the filename is null or empty; the error broadcast then carries
                    // no filename if it was null.
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                }
            } else if (ACTION_EXPAND.equals(action))
            {                // playlist expand request
                setStatus(PlaylistStatus.EXPANDING);
                // A local copy keeps the same playlist in use even if setCurrentPlaylist runs
                // during the expand.
                Playlist expandingPlaylist = currentPlaylist;
                if (expandingPlaylist != null)
                {
                    String expandingPlaylistId = expandingPlaylist.id;
                    int filesResId        = intent.getIntExtra(EXTRA_FILES_RES_ID       , 0);
                    int titlesResId       = intent.getIntExtra(EXTRA_TITLES_RES_ID      , 0);
                    int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                    int trackTypesResId   = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID , 0);
                    String filename = intent.getStringExtra(EXTRA_FILENAME);
                    // Example: an empty filename forces false. A null filename reads the extra,
                    // and if that extra is true, savePlaylist gets null and reports ERROR_SAVING.
                    boolean saveAfterExpanding = "".equals(filename)?
                                                         false :
                                                         intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
                    Playlist expandedPlaylist = null;
                    // A cancel that arrived before the expand began returns early, before any
                    // resources are read.
                    if (cancelled)
                    {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, expandingPlaylist.id);
                        return;
                    } else if (expandingPlaylist != null)
                    {
                        Resources res = getResources();
                        if (res != null)
                        {
                            expander = new Playlist.PlaylistExpander(expandingPlaylist.id,
                                                                    expandingPlaylist.title);
                            if (expander != null)
                            {
                                String[] fileArray = res.getStringArray(filesResId);
                                String[] titleArray = res.getStringArray(titlesResId);
                                String[] descriptionArray =
                                        res.getStringArray(descriptionsResId);
                                String[] trackTypeArray = res.getStringArray(trackTypesResId);
                                // The expander is given the playlist's current arrays before
                                // expand is called with the resource arrays.
                                expander.files = expandingPlaylist.files;
                                expander.descriptions = expandingPlaylist.descriptions;
                                expander.titles = expandingPlaylist.titles;
                                expander.trackTypes = expandingPlaylist.trackTypes;
                                expandedPlaylist =
                                        expander.expand(fileArray, titleArray,
                                                descriptionArray, trackTypeArray)
                                                .build();
                            }
                        }
                    }
                    // Checked after expand returns, so a cancel during the expand is reported
                    // rather than the result.
                    if (expander != null && expander.isCancelled())
                    {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, expandingPlaylistId);
                    } else if (expandedPlaylist != null)
                    {
                        setStatus(PlaylistStatus.EXPANDED);
                        // AudioService is notified before currentPlaylist is replaced and EXPANDED
                        // is broadcast.
                        AudioService.onPlaylistExpanded(expandedPlaylist);
                        if (expandedPlaylist != null)
                        {
                            Intent intentToBroadcastBack = new Intent();
                            intentToBroadcastBack.setAction(BROADCAST_PLAYLIST_EXPANDED);
                            intentToBroadcastBack.addCategory(Intent.CATEGORY_DEFAULT);
                            currentPlaylist = expandedPlaylist;
                            intentToBroadcastBack.putExtra(EXTRA_PLAYLIST_ID, expandedPlaylist.id);
                            broadcastManager.sendBroadcast(intentToBroadcastBack);
                        }
                        if (saveAfterExpanding)
                        {
                            // save will send a separate broadcast on success or failure.
                            savePlaylist(expandedPlaylist, filename);
                        }
                    } else
                    {
                        setStatus(PlaylistStatus.ERROR_EXPANDING);
                        broadcastError(null, expandingPlaylistId);
                    }
                } else
                {
                    // No current playlist exists, so the error broadcast carries neither a
                    // filename nor a playlist id.
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                }
            } else if (ACTION_SAVE.equals(action))
            {                // playlist save request
                // savePlaylist then sets SAVING again, or ERROR_SAVING if the playlist or filename
                // is missing.
                setStatus(PlaylistStatus.SAVING);
                savePlaylist(currentPlaylist, intent.getStringExtra(EXTRA_FILENAME));
            }
        }
    }

    /**
     * Runs on the main thread as each intent arrives, so ACTION_CANCEL takes effect at once
     * instead of waiting behind the request being handled. The cancel intent is still passed to
     * super, which queues it, but onHandleIntent matches no branch for it.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId)
    {
        if (intent != null)
        {
            String action = intent.getAction();
            if (ACTION_CANCEL.equals(action))
            {
                cancelled = true;
                if (loader != null)
                {
                    loader.cancelMode = Playlist.PlaylistLoader.CancelMode.CANCEL;
                }
                if (expander != null)
                {
                    expander.cancel();
                }
                // Stopping the service leads to onDestroy, which cancels the loader and expander
                // again.
                stopSelf();
            }
        }
        return super.onStartCommand(intent, flags, startId);
    }
}

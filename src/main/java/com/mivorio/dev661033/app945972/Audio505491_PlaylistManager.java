/*
 * An IntentService that loads, expands and saves playlists on its worker thread and reports each
 * outcome through local broadcasts. Each step records a PlaylistStatus both in a volatile field
 * and in private shared preferences, so the static helpers can read progress from any
 * ContextWrapper. A load or expand stores the static currentPlaylist, which later expand and save
 * requests work on, so an expand needs an earlier successful load or setCurrentPlaylist. Cancel
 * requests reach the service in onStartCommand on the main thread, and the worker sees them
 * through the cancelled flag and the current loader and expander.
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

public class Audio505491_PlaylistManager extends IntentService {
    private static final String PREFIX = "com.mivorio.dev661033.app945972.Audio505491.PlaylistManager";

    private static final String KEY_PREFIX = PREFIX + ".";

    /**
     * The preferences file name equals PREFIX, the same name setStatus opens, so setStatus and
     * getStatus read and write the same file.
     */
    private static final String STATE_PREFS_KEY = PREFIX;
    private static final String STATE_PREFS_KEY_STATUS = "STATUS";

    private static final String ACTION_LOAD = "com.mivorio.dev661033.app945972.Audio505491.PlaylistManager.action.LOAD";
    private static final String ACTION_EXPAND = "com.mivorio.dev661033.app945972.Audio505491.PlaylistManager.action.EXPAND";
    private static final String ACTION_SAVE = "com.mivorio.dev661033.app945972.Audio505491.PlaylistManager.action.SAVE";
    private static final String ACTION_CANCEL = "com.mivorio.dev661033.app945972.Audio505491.PlaylistManager.action.CANCEL";

    private static final String BROADCAST_PLAYLIST_LOADED = "com.mivorio.dev661033.app945972.Audio505491.PlaylistManager.broadcast.PLAYLIST_LOADED";
    private static final String BROADCAST_PLAYLIST_EXPANDED = "com.mivorio.dev661033.app945972.Audio505491.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
    private static final String BROADCAST_PLAYLIST_NOT_LOADED = "com.mivorio.dev661033.app945972.Audio505491.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
    private static final String BROADCAST_PLAYLIST_SAVED = "com.mivorio.dev661033.app945972.Audio505491.PlaylistManager.broadcast.PLAYLIST_SAVED";
    private static final String BROADCAST_PLAYLIST_ERROR = "com.mivorio.dev661033.app945972.Audio505491.PlaylistManager.broadcast.ERROR";

    private static final String EXTRA_FILENAME = "com.mivorio.dev661033.app945972.PlaylistManager.extra.FILENAME";
    private static final String EXTRA_FILES_RES_ID = "com.mivorio.dev661033.app945972.PlaylistManager.extra.FILES_RES_ID";
    private static final String EXTRA_TITLES_RES_ID = "com.mivorio.dev661033.app945972.PlaylistManager.extra.TITLES_RES_ID";
    private static final String EXTRA_DESCRIPTIONS_RES_ID = "com.mivorio.dev661033.app945972.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    private static final String EXTRA_TRACK_TYPES_RES_ID = "com.mivorio.dev661033.app945972.PlaylistManager.extra.TRACK_TYPES_RES_ID";
    private static final String EXTRA_MAX_AGE_MILLISECS = "com.mivorio.dev661033.app945972.PlaylistManager.extra.MAX_AGE_MILLISECS";
    private static final String EXTRA_PLAYLIST_ID = "com.mivorio.dev661033.app945972.PlaylistManager.extra.PLAYLIST_ID";
    private static final String EXTRA_SAVE_AFTER_EXPANDING = "com.mivorio.dev661033.app945972.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
    private static final String EXTRA_STATUS = "com.mivorio.dev661033.app945972.PlaylistManager.extra.STATUS";

    /**
     * 86,400,000 ms fits in an int, so the multiplication does not overflow.
     */
    private static final int DAY = 24 * 60 * 60 * 1000;
    /**
     * Used only when a load intent carries no max-age extra; createLoadIntent always passes 0,
     * which turns off the staleness check in load.
     */
    private static final long MAX_AGE_MILLISECS_DEFAULT = DAY;

    /**
     * Static, so it outlives any one service instance and is shared by the load, expand and save
     * paths and the static accessors.
     */
    private static Playlist currentPlaylist = null;

    /**
     * Volatile because onStartCommand and onDestroy read these on the main thread while
     * onHandleIntent replaces them on the worker thread.
     */
    private volatile Playlist.PlaylistLoader loader;
    private volatile Playlist.PlaylistExpander expander;
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    private volatile boolean cancelled;
    private LocalBroadcastManager broadcastManager;

    public static String getKeyPrefix() {
        return KEY_PREFIX;
    }

    public Audio505491_PlaylistManager() {
        super("Audio505491_PlaylistManager");
    }

    static Intent createLoadIntent(final Context context, final String filename) {
        final Intent intent = new Intent(ACTION_LOAD, null, context, Audio505491_PlaylistManager.class);
        intent.putExtra(EXTRA_FILENAME, filename);
        intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0l);
        return intent;
    }


    @Override
    public void onCreate() {
        super.onCreate();
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // An in-progress load or save is cancelled unless the status is SAVING, so a save that is
        // under way is allowed to finish; an expander that is running or pending is always
        // cancelled.
        if ((status != PlaylistStatus.SAVING) && (loader != null) && (loader.isLoading() || loader.isSaving())) {
            loader.cancelMode = Playlist.PlaylistLoader.CancelMode.CANCEL;
        }
        if (expander != null && (expander.isRunning() || expander.isPending())) {
            expander.cancel();
        }
        super.onDestroy();
    }

    @Override
    public int onStartCommand(final Intent intent, final int flags, final int startId) {
        // Cancellation has to happen here, because onHandleIntent runs requests one at a time and
        // would only reach this intent after the current work ends. The intent is still passed to
        // super, so it is queued and later ignored by onHandleIntent.
        if ((intent != null) && ACTION_CANCEL.equals(intent.getAction())) {
            cancelled = true;
            if (loader != null) {
                loader.cancelMode = Playlist.PlaylistLoader.CancelMode.CANCEL;
            }

            if (expander != null) {
                expander.cancel();
            }

            stopSelf();
        }
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    protected void onHandleIntent(final Intent intent) {
        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_LOAD.equals(action)) {
                setStatus(PlaylistStatus.LOADING);
                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                final long maxAgeMillis = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, MAX_AGE_MILLISECS_DEFAULT);
                final Playlist playlist;

                // A null or empty filename reports ERROR_LOADING with an error broadcast and does
                // no loading.
                if ((filename != null) && !"".equals(filename)) {
                    playlist = load(filename, maxAgeMillis);
                } else {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                    return;
                }

                // Checked after load returns: a cancel from any of the three sources turns the
                // result into CANCELLED_LOADING, even if a playlist was built.
                if (cancelled || (loader != null && loader.isCancelled()) || (expander != null && expander.isCancelled())) {
                    setStatus(PlaylistStatus.CANCELLED_LOADING);
                    broadcastError(filename, null);
                } else if (playlist != null) {
                    if (playlist != null) {
                        final Intent local = new Intent();
                        local.setAction(BROADCAST_PLAYLIST_LOADED);
                        local.addCategory(Intent.CATEGORY_DEFAULT);
                        currentPlaylist = playlist;
                        local.putExtra(EXTRA_FILENAME, filename);
                        local.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
                        broadcastManager.sendBroadcast((local));
                    }
                } else if (playlist == null) {
                    final Intent local = new Intent();
                    local.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
                    local.addCategory(Intent.CATEGORY_DEFAULT);
                    local.putExtra(EXTRA_STATUS, status.name());
                    local.putExtra(EXTRA_FILENAME, filename);

                    broadcastManager.sendBroadcast((local));
                }
            } else if (ACTION_EXPAND.equals(action)) {
                setStatus(PlaylistStatus.EXPANDING);
                String playlistId = null;
                // Works on the playlist from the last load or expand; with none, it reports
                // ERROR_EXPANDING with a null playlist id.
                Playlist source = currentPlaylist;
                if (source != null) {
                    playlistId = source.id;
                    final Resources r;
                    final int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                    final int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                    final int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                    final int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                    final String filename = intent.getStringExtra(EXTRA_FILENAME);
                    // A null filename passes this check when the flag is true, but save then
                    // rejects it and reports ERROR_SAVING.
                    final boolean saveAfterExpanding = !"".equals(filename) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
                    final Playlist playlist;

                    if (cancelled) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, (source != null) ? source.id : null);
                        playlist = null;
                        return;
                    } else if (source != null) {
                        r = getResources();
                        if (r != null) {
                            expander = new Playlist.PlaylistExpander(source.id, source.title);
                            if (expander != null) {
                                final String[] files = r.getStringArray(filesResId);
                                final String[] titles = r.getStringArray(titlesResId);
                                final String[] descriptions = r.getStringArray(descriptionsResId);
                                final String[] trackTypes = r.getStringArray(trackTypesResId);

                                // The source's metadata is copied onto the expander before expand,
                                // so the built playlist keeps the author, album, image and genre.
                                expander.author = source.author;
                                expander.album = source.album;
                                expander.imageUrl = source.imageUrl;
                                expander.genre = source.genre;

                                // The four string arrays come from resource ids in the intent and
                                // are passed to expand side by side.
                                playlist = expander.expand(files, titles, descriptions, trackTypes).build();
                            } else {
                                playlist = null;
                            }
                        } else {
                            playlist = null;
                        }
                    } else {
                        playlist = null;
                    }

                    // Cancellation is judged by the expander, so a cancel during expand reports
                    // CANCELLED_EXPANDING even when a playlist was returned.
                    if (expander != null && expander.isCancelled()) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlistId);
                    } else if (playlist != null) {
                        // AudioService gets the expanded playlist before the broadcast is sent and
                        // before any save.
                        setStatus(PlaylistStatus.EXPANDED);
                        // AudioService is passed the expanded playlist.
                        AudioService.onPlaylistExpanded(playlist);
                        if (playlist != null) {
                            final Intent local = new Intent();
                            local.setAction(BROADCAST_PLAYLIST_EXPANDED);
                            local.addCategory(Intent.CATEGORY_DEFAULT);
                            currentPlaylist = playlist;
                            local.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
                            broadcastManager.sendBroadcast((local));
                        }
                        // Saving comes after the broadcast; save then replaces EXPANDED with
                        // SAVING, and afterwards SAVED or ERROR_SAVING.
                        if (saveAfterExpanding) {
                            save(playlist, filename);
                        }
                    } else {
                        setStatus(PlaylistStatus.ERROR_EXPANDING);
                        broadcastError(null, playlistId);
                    }
                } else {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, playlistId);

                }
            } else if (ACTION_SAVE.equals(action)) {
                setStatus(PlaylistStatus.SAVING);
                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                // Saves the shared currentPlaylist; if it is null or the filename is null or
                // empty, save reports ERROR_SAVING with an error broadcast.
                save(currentPlaylist,filename);

            } else if (ACTION_CANCEL.equals(action)) {
                // cancellation is handled in onStartCommand
            }
        }
    }

    /**
     * Returns a playlist only when the file loads and is fresh enough; otherwise it returns null
     * and leaves the reason in the status, except after a cancel, where the status stays as the
     * caller set it.
     */
    private Playlist load(final String filename, final long maxAgeMillis) {
        Playlist playlist = null;
        loader = new Playlist.PlaylistLoader();
        if (loader != null) {
            try {
                // The time is taken before loading, so time spent reading the file does not count
                // toward the playlist's age.
                final long now = System.currentTimeMillis();
                loader.load(this, filename);
                if (loader.isCancelled() || loader.hasFailed()) {
                    //if loader cancelled, then don't set status to fresh.
                    if (!loader.isCancelled()) {
                        setStatus(PlaylistStatus.ERROR_LOADING);
                    }
                    return playlist;
                }
                final long playlistAge = now - loader.timestamp;
                // A negative age (a timestamp in the future) also counts as stale; e.g. maxAge
                // 86,400,000 with a file two days old gives age 172,800,000, which is STALE. A
                // maxAge of 0 skips the check.
                if (maxAgeMillis > 0 && (playlistAge < 0 || playlistAge > maxAgeMillis)) {
                    playlist = null;
                    setStatus(PlaylistStatus.STALE);
                } else {
                    playlist = loader.createPlaylist(this);
                    setStatus(PlaylistStatus.FRESH);
                    AudioService.onPlaylistLoaded(playlist);
                }
            } catch (final FileNotFoundException fnex) {
                // This catch must come before the IOException catch because FileNotFoundException
                // is a subclass of it.
                setStatus(PlaylistStatus.NOT_FOUND);
            } catch (final IOException ioex) {
                ioex.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }
        return playlist;
    }

    /**
     * Replaces loader with one that wraps the playlist, so onDestroy and cancel requests act on
     * this save; every failure path falls through to ERROR_SAVING and an error broadcast.
     */
    private void save(final Playlist playlist, final String filename) {
        if (playlist != null && filename != null && !"".equals(filename)) {
            setStatus(PlaylistStatus.SAVING);
            loader = new Playlist.PlaylistLoader(playlist);
            if (loader == null) {
                return;
            }
            try {
                loader.save(this, filename);
                setStatus(PlaylistStatus.SAVED);

                final Intent intent = new Intent();
                intent.setAction(BROADCAST_PLAYLIST_SAVED);
                intent.addCategory(Intent.CATEGORY_DEFAULT);
                intent.putExtra(EXTRA_FILENAME, filename);

                broadcastManager.sendBroadcast((intent));
                // Returning here keeps a successful save from reaching the error reporting below.
                return;
            } catch (final IOException ioex) {
                ioex.printStackTrace();
            }
        }
        setStatus(PlaylistStatus.ERROR_SAVING);

        broadcastError(filename, null);
    }

    /**
     * commit writes synchronously, so the new status is visible to getStatus once this method
     * returns.
     */
    private void setStatus( PlaylistStatus newStatus) {
        status = newStatus;

        final SharedPreferences prefs = getSharedPreferences(PREFIX, MODE_PRIVATE);

        if (prefs != null) {
            // Persist the status in shared preferences
            final SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString(STATE_PREFS_KEY_STATUS, newStatus.name());
                editor.commit();
            }
        }
    }

    /**
     * The broadcast carries the status name set before this call; the filename and playlist id are
     * added only when they are non-null.
     */
    private void broadcastError(final String filename, final String playlistId) {
        // broadcast that there was an error
        final Intent local = new Intent();
        local.setAction(BROADCAST_PLAYLIST_ERROR);
        local.addCategory(Intent.CATEGORY_DEFAULT);
        local.putExtra(EXTRA_STATUS, status.name());
        if (filename != null) {
            local.putExtra(EXTRA_FILENAME, filename);
        }
        if (playlistId != null) {
            local.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        }

        broadcastManager.sendBroadcast((local));
    }

    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    /**
     * These helpers read the stored status, not the live field, so they return the last value
     * written even after the service has stopped; a service killed mid-load still reads as
     * LOADING.
     */
    static boolean isExpanding(final ContextWrapper context) {
        return getStatus(context) == PlaylistStatus.EXPANDING;
    }

    static boolean isLoadingOrExpanding(final ContextWrapper context) {
        final PlaylistStatus status = getStatus(context);
        return ((status == PlaylistStatus.LOADING) || (status == PlaylistStatus.EXPANDING));
    }

    static boolean isSavingOrExpanding(final ContextWrapper context) {
        final PlaylistStatus status = getStatus(context);
        return ((status == PlaylistStatus.SAVING) || (status == PlaylistStatus.EXPANDING));
    }

    static void setCurrentPlaylist(final Playlist playlist) {
        currentPlaylist = playlist;
    }

    /**
     * Returns UNKNOWN when no status has ever been stored; otherwise the stored name is turned
     * back into the constant with valueOf.
     */
    static PlaylistStatus getStatus(final ContextWrapper context) {
        PlaylistStatus servicePlaylistStatus = PlaylistStatus.UNKNOWN;
        final SharedPreferences prefs = context.getSharedPreferences(STATE_PREFS_KEY, MODE_PRIVATE);
        if (prefs != null) {
            if (prefs.contains(STATE_PREFS_KEY_STATUS)) {
                servicePlaylistStatus = PlaylistStatus.valueOf(prefs.getString(STATE_PREFS_KEY_STATUS, PlaylistStatus.UNKNOWN.name()));
            }
        }
        return servicePlaylistStatus;
    }
}

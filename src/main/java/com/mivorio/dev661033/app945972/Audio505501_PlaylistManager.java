/*
 * Runs playlist loading, expansion and saving one request at a time on an IntentService worker
 * thread and reports each outcome as a local broadcast. Each step records a PlaylistStatus both in
 * a field and in SharedPreferences, so the static getStatus, isLoading, isSaving and isExpanding
 * can read it from any ContextWrapper. The static currentPlaylist links the actions: a successful
 * load or expansion stores its result there, and later expand and save requests work on it.
 * Cancellation arrives through onStartCommand on the main thread, which flags the service and the
 * active loader or expander while onHandleIntent may still be running.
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

public class Audio505501_PlaylistManager
extends IntentService {
    private static final String ACTION_LOAD = "com.mivorio.dev661033.app945972.Audio505501.PlaylistManager.action.LOAD";
    private static final String ACTION_EXPAND = "com.mivorio.dev661033.app945972.Audio505501.PlaylistManager.action.EXPAND";
    private static final String ACTION_SAVE = "com.mivorio.dev661033.app945972.Audio505501.PlaylistManager.action.SAVE";
    private static final String ACTION_CANCEL = "com.mivorio.dev661033.app945972.Audio505501.PlaylistManager.action.CANCEL";
    private static final String EXTRA_FILENAME = "com.mivorio.dev661033.app945972.PlaylistManager.extra.FILENAME";
    private static final String EXTRA_MAX_AGE_MILLISECS = "com.mivorio.dev661033.app945972.PlaylistManager.extra.MAX_AGE_MILLISECS";
    private static final String EXTRA_STATUS = "com.mivorio.dev661033.app945972.PlaylistManager.extra.STATUS";
    private static final String EXTRA_PLAYLIST_ID = "com.mivorio.dev661033.app945972.PlaylistManager.extra.PLAYLIST_ID";
    private static final String EXTRA_FILES_RES_ID = "com.mivorio.dev661033.app945972.PlaylistManager.extra.FILES_RES_ID";
    private static final String EXTRA_TITLES_RES_ID = "com.mivorio.dev661033.app945972.PlaylistManager.extra.TITLES_RES_ID";
    private static final String EXTRA_DESCRIPTIONS_RES_ID = "com.mivorio.dev661033.app945972.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    private static final String EXTRA_TRACK_TYPES_RES_ID = "com.mivorio.dev661033.app945972.PlaylistManager.extra.TRACK_TYPES_RES_ID";
    private static final String EXTRA_SAVE_AFTER_EXPANDING = "com.mivorio.dev661033.app945972.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
    private static final String BROADCAST_PLAYLIST_LOADED = "com.mivorio.dev661033.app945972.Audio505501.PlaylistManager.broadcast.PLAYLIST_LOADED";
    private static final String BROADCAST_PLAYLIST_NOT_LOADED = "com.mivorio.dev661033.app945972.Audio505501.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
    private static final String BROADCAST_PLAYLIST_EXPANDED = "com.mivorio.dev661033.app945972.Audio505501.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
    private static final String BROADCAST_PLAYLIST_SAVED = "com.mivorio.dev661033.app945972.Audio505501.PlaylistManager.broadcast.PLAYLIST_SAVED";
    private static final String BROADCAST_ERROR = "com.mivorio.dev661033.app945972.Audio505501.PlaylistManager.broadcast.ERROR";
    private static final String PREFS_NAME = "com.mivorio.dev661033.app945972.Audio505501.PlaylistManager";
    private static final String PREF_STATUS = "STATUS";
    /**
     * Shared by every instance and static caller; written by sendPlaylistLoaded,
     * sendPlaylistExpanded and setPlaylist, read by the expand and save actions and getPlaylist.
     */
    private static Playlist currentPlaylist;
    private LocalBroadcastManager broadcastManager;
    /**
     * Volatile because onStartCommand and onDestroy read or change these on the main thread while
     * onHandleIntent runs on the worker thread.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    /**
     * Only ever set to true, by onStartCommand; the load action checks it after loading and the
     * expand action before building the expander.
     */
    private volatile boolean cancelled;
    private volatile Playlist.PlaylistLoader loader;
    private volatile Playlist.PlaylistExpander expander;

    public Audio505501_PlaylistManager() {
        super("Audio505501_PlaylistManager");
    }

    /**
     * A max age of 0 turns off the staleness check in loadPlaylist, so this intent never ends as
     * STALE.
     */
    static Intent createLoadIntent(Context context, String fileName) {
        Intent intent = new Intent(ACTION_LOAD, null, context, Audio505501_PlaylistManager.class);
        intent.putExtra(EXTRA_FILENAME, fileName);
        intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
        return intent;
    }

    /**
     * Returns null when the file is stale, missing, unreadable, or cancelled or failed after the
     * header. A cancel leaves the status at LOADING; a failure sets ERROR_LOADING.
     */
    private Playlist loadPlaylist(String fileName, long maxAgeMillis) {
        // Held in a field so onStartCommand and onDestroy can switch its cancel mode while load
        // runs.
        this.loader = new Playlist.PlaylistLoader();
        if (this.loader == null) {
            return null;
        }
        Playlist playlist = null;
        PlaylistStatus playlistStatus;
        try {
            // Taken before load, so age counts from the start of loading; e.g. with a max age of
            // 86,400,000 and a timestamp 90,000,000 ms before now the result is STALE, and a
            // timestamp later than now gives a negative age, also STALE.
            long now = System.currentTimeMillis();
            this.loader.load(this, fileName);
            // A cancelled load returns null with the status untouched; onHandleIntent then sees
            // loader.isCancelled and sets CANCELLED_LOADING.
            if (this.loader.isCancelled() || this.loader.hasFailed()) {
                if (!this.loader.isCancelled()) {
                    this.setStatus(PlaylistStatus.ERROR_LOADING);
                }
                return playlist;
            }
            long age = now - this.loader.timestamp;
            if (maxAgeMillis > 0 && (age < 0 || age > maxAgeMillis)) {
                this.setStatus(PlaylistStatus.STALE);
                return null;
            }
            Playlist loaded = this.loader.createPlaylist(this);
            this.setStatus(PlaylistStatus.FRESH);
            playlist = loaded;
            AudioService.onPlaylistLoaded(loaded);
            return playlist;
        }
        catch (FileNotFoundException e) {
            playlistStatus = PlaylistStatus.NOT_FOUND;
        }
        catch (IOException e) {
            e.printStackTrace();
            playlistStatus = PlaylistStatus.ERROR_LOADING;
        }
        this.setStatus(playlistStatus);
        return playlist;
    }

    // The status is persisted so that other components can query it
    private void setStatus(PlaylistStatus playlistStatus) {
        this.status = playlistStatus;
        // Mode 0 is Context.MODE_PRIVATE; commit writes synchronously, so a getStatus call made
        // after this returns sees the new value.
        SharedPreferences sharedPreferences = this.getSharedPreferences(PREFS_NAME, 0);
        if (sharedPreferences != null) {
            SharedPreferences.Editor editor = sharedPreferences.edit();
            if (editor != null) {
                editor.putString(PREF_STATUS, playlistStatus.name());
                editor.commit();
            }
        }
    }

    /**
     * Carries whatever status is current, so each caller sets the error status first; file name
     * and playlist id are added only when non-null, so receivers must allow for either being
     * absent.
     */
    private void sendError(String fileName, String playlistId) {
        Intent intent = new Intent();
        intent.setAction(BROADCAST_ERROR);
        intent.addCategory("android.intent.category.DEFAULT");
        intent.putExtra(EXTRA_STATUS, this.status.name());
        if (fileName != null) {
            intent.putExtra(EXTRA_FILENAME, fileName);
        }
        if (playlistId != null) {
            intent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        }
        this.broadcastManager.sendBroadcast(intent);
    }

    static PlaylistStatus getStatus(ContextWrapper contextWrapper) {
        SharedPreferences sharedPreferences;
        String key;
        // UNKNOWN when the preferences or key are missing; otherwise valueOf parses the stored
        // name and throws IllegalArgumentException for a name matching no constant, so renaming a
        // constant breaks stored values.
        PlaylistStatus playlistStatus = PlaylistStatus.UNKNOWN;
        SharedPreferences storedPreferences = contextWrapper.getSharedPreferences(PREFS_NAME, 0);
        if (storedPreferences != null && storedPreferences.contains(PREF_STATUS)) {
            sharedPreferences = storedPreferences;
            key = PREF_STATUS;
        } else {
            return playlistStatus;
        }
        return PlaylistStatus.valueOf(sharedPreferences.getString(key, PlaylistStatus.UNKNOWN.name()));
    }

    /**
     * Sets SAVING itself because the expand action reaches this method without doing so.
     */
    private void savePlaylist(Playlist playlist, String fileName) {
        // A null playlist, as when nothing has set currentPlaylist before ACTION_SAVE, or a null
        // or empty name ends as ERROR_SAVING with an error broadcast.
        if (playlist == null || fileName == null || "".equals(fileName)) {
            this.setStatus(PlaylistStatus.ERROR_SAVING);
            this.sendError(fileName, null);
            return;
        }
        this.setStatus(PlaylistStatus.SAVING);
        this.loader = new Playlist.PlaylistLoader(playlist);
        if (this.loader == null) {
            return;
        }
        try {
            this.loader.save(this, fileName);
            this.setStatus(PlaylistStatus.SAVED);
            Intent intent = new Intent();
            intent.setAction(BROADCAST_PLAYLIST_SAVED);
            intent.addCategory("android.intent.category.DEFAULT");
            intent.putExtra(EXTRA_FILENAME, fileName);
            this.broadcastManager.sendBroadcast(intent);
            return;
        }
        catch (IOException iOException) {
            iOException.printStackTrace();
        }
        // Reached only when save throws an IOException.
        this.setStatus(PlaylistStatus.ERROR_SAVING);
        this.sendError(fileName, null);
    }

    /**
     * Besides broadcasting, makes the playlist current for later expand and save actions; a null
     * playlist sends nothing and leaves currentPlaylist unchanged.
     */
    private void sendPlaylistLoaded(Playlist playlist, String fileName) {
        if (playlist != null) {
            Intent intent = new Intent();
            intent.setAction(BROADCAST_PLAYLIST_LOADED);
            intent.addCategory("android.intent.category.DEFAULT");
            currentPlaylist = playlist;
            intent.putExtra(EXTRA_FILENAME, fileName);
            intent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
            this.broadcastManager.sendBroadcast(intent);
        }
    }

    private void sendPlaylistExpanded(Playlist playlist) {
        if (playlist != null) {
            Intent intent = new Intent();
            intent.setAction(BROADCAST_PLAYLIST_EXPANDED);
            intent.addCategory("android.intent.category.DEFAULT");
            currentPlaylist = playlist;
            intent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
            this.broadcastManager.sendBroadcast(intent);
        }
    }

    static boolean isExpanding(ContextWrapper contextWrapper) {
        return Audio505501_PlaylistManager.getStatus(contextWrapper) == PlaylistStatus.EXPANDING;
    }

    static boolean isLoading(ContextWrapper contextWrapper) {
        PlaylistStatus playlistStatus = Audio505501_PlaylistManager.getStatus(contextWrapper);
        return playlistStatus == PlaylistStatus.LOADING || playlistStatus == PlaylistStatus.EXPANDING;
    }

    static boolean isSaving(ContextWrapper contextWrapper) {
        PlaylistStatus playlistStatus = Audio505501_PlaylistManager.getStatus(contextWrapper);
        return playlistStatus == PlaylistStatus.SAVING || playlistStatus == PlaylistStatus.EXPANDING;
    }

    public static String getActionPrefix() {
        return "com.mivorio.dev661033.app945972.Audio505501.PlaylistManager.";
    }

    /**
     * Lets callers outside the service supply the playlist that ACTION_EXPAND and ACTION_SAVE will
     * use.
     */
    static void setPlaylist(Playlist playlist) {
        currentPlaylist = playlist;
    }

    static Playlist getPlaylist() {
        return currentPlaylist;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Every broadcast goes through this manager; IntentService calls onCreate before any
        // intent reaches onHandleIntent.
        this.broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // The loader is left alone while the status is SAVING, so destroying the service does not
        // switch a save in progress to CANCEL mode.
        if (this.status != PlaylistStatus.SAVING && this.loader != null && (this.loader.isLoading() || this.loader.isSaving())) {
            this.loader.cancelMode = Playlist.PlaylistLoader.CancelMode.CANCEL;
        }
        if (this.expander != null && (this.expander.isRunning() || this.expander.isPending())) {
            this.expander.cancel();
        }
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            String action = intent.getAction();
            if (ACTION_LOAD.equals(action)) {
                this.setStatus(PlaylistStatus.LOADING);
                String fileName = intent.getStringExtra(EXTRA_FILENAME);
                // 86,400,000 ms is 24 hours; createLoadIntent always sets 0, so this default
                // applies only to intents built elsewhere.
                long maxAgeMillis = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 86400000L);
                if (fileName == null || "".equals(fileName)) {
                    this.setStatus(PlaylistStatus.ERROR_LOADING);
                    this.sendError(fileName, null);
                    return;
                }
                Playlist playlist = this.loadPlaylist(fileName, maxAgeMillis);
                // Cancellation wins over the result: a playlist loaded just before a cancel is
                // reported as CANCELLED_LOADING, not broadcast as loaded. An expander still
                // cancelled from an earlier expand in this instance has the same effect.
                if (this.cancelled || this.loader != null && this.loader.isCancelled() || this.expander != null && this.expander.isCancelled()) {
                    this.setStatus(PlaylistStatus.CANCELLED_LOADING);
                    this.sendError(fileName, null);
                    return;
                }
                if (playlist != null) {
                    this.sendPlaylistLoaded(playlist, fileName);
                    return;
                }
                // The status carried here is STALE, NOT_FOUND or ERROR_LOADING.
                Intent notLoadedIntent = new Intent();
                notLoadedIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
                notLoadedIntent.addCategory("android.intent.category.DEFAULT");
                notLoadedIntent.putExtra(EXTRA_STATUS, this.status.name());
                notLoadedIntent.putExtra(EXTRA_FILENAME, fileName);
                this.broadcastManager.sendBroadcast(notLoadedIntent);
                return;
            }
            if (ACTION_EXPAND.equals(action)) {
                this.setStatus(PlaylistStatus.EXPANDING);
                // With no current playlist the status becomes ERROR_EXPANDING and the error
                // broadcast carries neither name nor id.
                Playlist playlist = currentPlaylist;
                Playlist expanded = null;
                if (playlist != null) {
                    String playlistId = playlist.id;
                    // A missing extra defaults to 0, which is never a valid resource id, so
                    // getStringArray throws Resources.NotFoundException.
                    int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                    int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                    int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                    int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                    String fileName = intent.getStringExtra(EXTRA_FILENAME);
                    // Only an empty name disables the save; a null name with the flag set still
                    // calls savePlaylist, which fails with ERROR_SAVING after EXPANDED was already
                    // broadcast.
                    boolean saveAfterExpanding = !"".equals(fileName) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
                    if (this.cancelled) {
                        this.setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        this.sendError(null, playlist.id);
                        return;
                    } else {
                        Resources resources = this.getResources();
                        if (resources != null) {
                            this.expander = new Playlist.PlaylistExpander(playlist.id, playlist.title);
                            if (this.expander != null) {
                                String[] files = resources.getStringArray(filesResId);
                                String[] titles = resources.getStringArray(titlesResId);
                                String[] descriptions = resources.getStringArray(descriptionsResId);
                                String[] trackTypes = resources.getStringArray(trackTypesResId);
                                // Id and title go through the constructor; author, genre, album
                                // and image URL are copied from the current playlist before
                                // building from the four arrays.
                                Playlist.PlaylistExpander playlistExpander = this.expander;
                                playlistExpander.author = playlist.author;
                                playlistExpander.genre = playlist.genre;
                                playlistExpander.album = playlist.album;
                                playlistExpander.imageUrl = playlist.imageUrl;
                                expanded = playlistExpander.expand(files, titles, descriptions, trackTypes).build();
                            }
                        }
                    }
                    // A cancel during expansion discards any playlist already built.
                    if (this.expander != null && this.expander.isCancelled()) {
                        this.setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        this.sendError(null, playlistId);
                        return;
                    }
                    if (expanded != null) {
                        this.setStatus(PlaylistStatus.EXPANDED);
                        // The service and the broadcast both receive the expanded playlist.
                        AudioService.onPlaylistExpanded(expanded);
                        this.sendPlaylistExpanded(expanded);
                        // sendPlaylistExpanded has already made the expanded playlist current; the
                        // final status then becomes SAVED or ERROR_SAVING in place of EXPANDED.
                        if (saveAfterExpanding) {
                            this.savePlaylist(expanded, fileName);
                            return;
                        }
                    } else {
                        this.setStatus(PlaylistStatus.ERROR_EXPANDING);
                        this.sendError(null, playlistId);
                        return;
                    }
                } else {
                    this.setStatus(PlaylistStatus.ERROR_EXPANDING);
                    this.sendError(null, null);
                    return;
                }
            } else {
                if (ACTION_SAVE.equals(action)) {
                    this.setStatus(PlaylistStatus.SAVING);
                    this.savePlaylist(currentPlaylist, intent.getStringExtra(EXTRA_FILENAME));
                    return;
                }
                // The result is discarded: cancel intents take effect in onStartCommand and, like
                // unknown actions, do nothing here.
                ACTION_CANCEL.equals(action);
            }
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Runs on the main thread as each intent arrives, before it is queued, so a cancel reaches
        // the load or expansion onHandleIntent is running now.
        if (intent != null && ACTION_CANCEL.equals(intent.getAction())) {
            this.cancelled = true;
            if (this.loader != null) {
                this.loader.cancelMode = Playlist.PlaylistLoader.CancelMode.CANCEL;
            }
            if (this.expander != null) {
                this.expander.cancel();
            }
            // stopSelf leads to onDestroy; the cancel intent still goes to super and does nothing
            // if handled.
            this.stopSelf();
        }
        return super.onStartCommand(intent, flags, startId);
    }
}

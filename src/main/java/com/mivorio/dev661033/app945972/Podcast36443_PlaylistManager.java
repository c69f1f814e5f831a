/*
 * Runs playlist load, expand and save requests one at a time on a background worker thread and
 * reports each outcome as a local broadcast. A load reads a saved playlist file and accepts it
 * only if it is young enough. An expand builds a new playlist from four string-array resources and
 * carries over the current index, position and modes; a save writes a playlist to a file. Each
 * request records a PlaylistStatus both in a field and in private shared preferences, so static
 * helpers can answer status queries. The static current playlist is the shared state: a successful
 * load or expand replaces it, and expand and save read it, while a cancel intent bypasses the
 * queue, flags the running loader or expander and stops the service.
 */
package com.mivorio.dev661033.app945972;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Podcast36443_PlaylistManager extends IntentService {
  private static final String ACTION_PREFIX = "com.mivorio.dev661033.app945972.Podcast36443.PlaylistManager.";

  private static final String ACTION_LOAD = ACTION_PREFIX + "action.LOAD";

  private static final String ACTION_EXPAND = ACTION_PREFIX + "action.EXPAND";

  private static final String ACTION_SAVE = ACTION_PREFIX + "action.SAVE";

  private static final String ACTION_CANCEL = ACTION_PREFIX + "action.CANCEL";

  private static final String BROADCAST_ERROR = ACTION_PREFIX + "broadcast.ERROR";

  private static final String BROADCAST_PLAYLIST_LOADED = ACTION_PREFIX + "broadcast.PLAYLIST_LOADED";

  private static final String BROADCAST_PLAYLIST_EXPANDED = ACTION_PREFIX + "broadcast.PLAYLIST_EXPANDED";

  private static final String BROADCAST_PLAYLIST_SAVED = ACTION_PREFIX + "broadcast.PLAYLIST_SAVED";

  private static final String BROADCAST_PLAYLIST_NOT_LOADED = ACTION_PREFIX + "broadcast.PLAYLIST_NOT_LOADED";

  private static final String EXTRA_PREFIX = "com.mivorio.dev661033.app945972.PlaylistManager.extra.";

  private static final String EXTRA_FILENAME = EXTRA_PREFIX + "FILENAME";

  private static final String EXTRA_FILES_RES_ID = EXTRA_PREFIX + "FILES_RES_ID";

  private static final String EXTRA_TITLES_RES_ID = EXTRA_PREFIX + "TITLES_RES_ID";

  private static final String EXTRA_DESCRIPTIONS_RES_ID = EXTRA_PREFIX + "DESCRIPTIONS_RES_ID";

  private static final String EXTRA_TRACK_TYPES_RES_ID = EXTRA_PREFIX + "TRACK_TYPES_RES_ID";

  private static final String EXTRA_PLAYLIST_ID = EXTRA_PREFIX + "PLAYLIST_ID";

  private static final String EXTRA_MAX_AGE_MILLISECS = EXTRA_PREFIX + "MAX_AGE_MILLISECS";

  private static final String EXTRA_SAVE_AFTER_EXPANDING = EXTRA_PREFIX + "SAVE_AFTER_EXPANDING";

  private static final String EXTRA_STATUS = EXTRA_PREFIX + "STATUS";

  private static final String PREFS_NAME = "com.mivorio.dev661033.app945972.Podcast36443.PlaylistManager";

  private static final String STATUS = "STATUS";

  /**
   * Static, so it outlives a single service run: a later expand or save request uses what an
   * earlier load produced, and callers can also set it through setCurrentPlaylist.
   */
  private static Playlist currentPlaylist;

  /**
   * Volatile because onStartCommand and onDestroy run on the main thread while onHandleIntent
   * updates these fields on the worker thread.
   */
  private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

  private volatile Playlist.PlaylistLoader loader;

  private volatile Playlist.PlaylistExpander expander;

  /**
   * Set by a cancel request and never cleared in this class, so every later load or expand handled
   * by this instance sees it.
   */
  private volatile boolean cancelled;

  private android.support.v4.content.LocalBroadcastManager broadcastManager;

  public Podcast36443_PlaylistManager() {
    super("Podcast36443_PlaylistManager");
  }

  /**
   * Passes zero as the max age so the load ignores how old the saved file is; leaving the extra
   * out would give onHandleIntent's default of 86,400,000 ms.
   */
  static Intent createLoadIntent(Context context, String filename) {
    Intent intent = new Intent(ACTION_LOAD, null, context, Podcast36443_PlaylistManager.class);
    intent.putExtra(EXTRA_FILENAME, filename);
    intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
    return intent;
  }

  /**
   * Returns a playlist only when the load finished without cancel or failure and the age check
   * passed; otherwise it returns null and leaves the reason in status. The loader is kept in a
   * field so a cancel or onDestroy can reach it while it runs.
   */
  private Playlist loadPlaylist(String filename, long maxAgeMillis) {
    Playlist playlist = null;
    loader = new Playlist.PlaylistLoader();
    if (loader != null) {
      try {
        long startTime = System.currentTimeMillis();
        loader.load(this, filename);
        if (!loader.isCancelled() && !loader.hasFailed()) {
          // Age is measured from the load start; with a max age of 86,400,000 ms, a file stamped
          // 90,000,000 ms before start is STALE, and a timestamp later than start gives a negative
          // age, which is also STALE.
          long playlistAge = startTime - loader.timestamp;
          // A max age of zero or less accepts a saved playlist of any age.
          if (maxAgeMillis <= 0L || playlistAge >= 0L && playlistAge <= maxAgeMillis) {
            playlist = loader.createPlaylist(this);
            setStatus(PlaylistStatus.FRESH);
            AudioService.onPlaylistLoaded(playlist);
          } else {
            setStatus(PlaylistStatus.STALE);
          }
        } else if (!loader.isCancelled()) {
          setStatus(PlaylistStatus.ERROR_LOADING);
        }
      } catch (FileNotFoundException ex) {
        setStatus(PlaylistStatus.NOT_FOUND);
      } catch (IOException ex) {
        ex.printStackTrace();
        setStatus(PlaylistStatus.ERROR_LOADING);
      }
    }
    return playlist;
  }

  /**
   * Reads the persisted status, so it works from any context; it returns UNKNOWN when nothing is
   * stored yet, and valueOf throws if the stored text names no PlaylistStatus constant.
   */
  static PlaylistStatus getStatus(ContextWrapper contextWrapper) {
    PlaylistStatus status = PlaylistStatus.UNKNOWN;
    SharedPreferences prefs = contextWrapper.getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
    if (prefs != null) {
      if (prefs.contains(STATUS)) {
        String statusText = prefs.getString(STATUS, PlaylistStatus.UNKNOWN.name());
        status = PlaylistStatus.valueOf(statusText);
      }
    }
    return status;
  }

  public static String getActionPrefix() {
    return ACTION_PREFIX;
  }

  static void setCurrentPlaylist(Playlist playlist) {
    currentPlaylist = playlist;
  }

  /**
   * Needs a non-null playlist and a non-empty filename; when either is missing, or the write
   * throws IOException, it records ERROR_SAVING and sends the error broadcast. On success the
   * early return skips that path.
   */
  private void savePlaylist(Playlist playlist, String filename) {
    if ((playlist != null) && (filename != null) && !"".equals(filename)) {
      setStatus(PlaylistStatus.SAVING);
      loader = new Playlist.PlaylistLoader(playlist);
      if (loader != null) {
        try {
          loader.save(this, filename);
          setStatus(PlaylistStatus.SAVED);
          Intent intent = new Intent();
          intent.setAction(BROADCAST_PLAYLIST_SAVED);
          intent.addCategory(Intent.CATEGORY_DEFAULT);
          intent.putExtra(EXTRA_FILENAME, filename);
          broadcastManager.sendBroadcast(intent);
          return;
        } catch (IOException ex) {
          ex.printStackTrace();
        }
      }
    }
    setStatus(PlaylistStatus.ERROR_SAVING);
    broadcastError(filename, null);
  }

  // The status is also persisted so that other components can query it.
  private void setStatus(PlaylistStatus status) {
    this.status = status;
    SharedPreferences prefs = getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
    if (prefs != null) {
      SharedPreferences.Editor editor = prefs.edit();
      if (editor != null) {
        editor.putString(STATUS, status.name());
        // commit writes synchronously, so the status is stored before any broadcast that follows,
        // and a receiver calling getStatus sees the new value.
        editor.commit();
      }
    }
  }

  /**
   * Carries the current status as the reason; filename and playlist ID are added only when
   * non-null, so receivers must allow for either to be absent.
   */
  private void broadcastError(String filename, String playlistId) {
    Intent intent = new Intent();
    intent.setAction(BROADCAST_ERROR);
    intent.addCategory(Intent.CATEGORY_DEFAULT);
    intent.putExtra(EXTRA_STATUS, status.name());
    if (filename != null) intent.putExtra(EXTRA_FILENAME, filename);
    if (playlistId != null) intent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
    broadcastManager.sendBroadcast(intent);
  }

  static Playlist getCurrentPlaylist() {
    return currentPlaylist;
  }

  static boolean isExpanding(ContextWrapper contextWrapper) {
    return getStatus(contextWrapper) == PlaylistStatus.EXPANDING;
  }

  /**
   * Also true while expanding, as isSaving is.
   */
  static boolean isLoading(ContextWrapper contextWrapper) {
    PlaylistStatus status = getStatus(contextWrapper);
    return (status == PlaylistStatus.LOADING)
        || (status == PlaylistStatus.EXPANDING);
  }

  static boolean isSaving(ContextWrapper contextWrapper) {
    PlaylistStatus status = getStatus(contextWrapper);
    return (status == PlaylistStatus.SAVING)
        || (status == PlaylistStatus.EXPANDING);
  }

  @Override
  public void onCreate() {
    super.onCreate();
    // Created before any intent is handled, because every result path sends through it.
    broadcastManager = android.support.v4.content.LocalBroadcastManager.getInstance(this);
  }

  @Override
  public void onDestroy() {
    // A save in progress is left to finish; otherwise a load or save still running on the loader
    // is marked for cancellation, and a pending or running expansion is cancelled.
    if (status != PlaylistStatus.SAVING) {
      if ((loader != null) && (loader.isLoading() || loader.isSaving())) {
        loader.cancelMode = Playlist.PlaylistLoader.CancelMode.CANCEL;
      }
    }
    if ((expander != null) && (expander.isPending() || expander.isRunning())) expander.cancel();
    super.onDestroy();
  }

  @Override
  protected void onHandleIntent(Intent intent) {
    if (intent != null) {
      final String action = intent.getAction();
      if (ACTION_LOAD.equals(action)) {
        setStatus(PlaylistStatus.LOADING);
        String filename = intent.getStringExtra(EXTRA_FILENAME);
        // The default age limit of 24 hours (86,400,000 ms) applies when the intent carries no max
        // age.
        long maxAgeMillis = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 24 * 3600 * 1000);
        if ((filename != null) && !"".equals(filename)) {
          Playlist playlist = loadPlaylist(filename, maxAgeMillis);
          // Checked after loadPlaylist returns, so even a playlist that did load is discarded and
          // reported as CANCELLED_LOADING.
          if (cancelled || ((loader != null) && loader.isCancelled())
              || ((expander != null) && expander.isCancelled())) {
            setStatus(PlaylistStatus.CANCELLED_LOADING);
            broadcastError(filename, null);
            return;
          }
          if (playlist != null) {
            if (playlist != null) {
              Intent loadedIntent = new Intent();
              loadedIntent.setAction(BROADCAST_PLAYLIST_LOADED);
              loadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
              // currentPlaylist is replaced only on a successful load, before receivers are told.
              currentPlaylist = playlist;
              loadedIntent.putExtra(EXTRA_FILENAME, filename);
              loadedIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
              broadcastManager.sendBroadcast(loadedIntent);
            }
          } else {
            Intent notLoadedIntent = new Intent();
            notLoadedIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
            notLoadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
            // The status here may be STALE, NOT_FOUND or ERROR_LOADING.
            notLoadedIntent.putExtra(EXTRA_STATUS, status.name());
            notLoadedIntent.putExtra(EXTRA_FILENAME, filename);
            broadcastManager.sendBroadcast(notLoadedIntent);
          }
        } else {
          // A missing or empty filename fails without creating a loader.
          setStatus(PlaylistStatus.ERROR_LOADING);
          broadcastError(filename, null);
        }
        return;
      }
      if (ACTION_EXPAND.equals(action)) {
        setStatus(PlaylistStatus.EXPANDING);
        // Expansion works on whatever an earlier load, expand or setCurrentPlaylist left in the
        // static field.
        Playlist playlist = currentPlaylist;
        if (playlist == null) {
          setStatus(PlaylistStatus.ERROR_EXPANDING);
          broadcastError(null, null);
          return;
        }
        String playlistId = playlist.id;
        int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
        int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
        int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
        int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
        String filename = intent.getStringExtra(EXTRA_FILENAME);
        // An empty filename turns save-after-expand off; otherwise the intent's flag, default
        // false, decides.
        boolean saveAfterExpanding =
            !("".equals(filename)) ? intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false)
                : false;
        String[] files = null;
        String[] titles = null;
        String[] descriptions = null;
        String[] trackTypes = null;
        Playlist expandedPlaylist = null;
        // A cancel that arrived before this request is caught here, before any resources are read.
        if (cancelled) {
          setStatus(PlaylistStatus.CANCELLED_EXPANDING);
          broadcastError(null, playlist.id);
          return;
        } else if (playlist != null) {
          Resources res = getResources();
          if (res != null) {
            expander =
                new Playlist.PlaylistExpander(playlist.id, playlist.title);
            if (expander != null) {
              files = res.getStringArray(filesResId);
              titles = res.getStringArray(titlesResId);
              descriptions = res.getStringArray(descriptionsResId);
              trackTypes = res.getStringArray(trackTypesResId);
              // Carry the current playlist's state over to the expanded one.
              expander.currentIndex = playlist.getCurrentIndex();
              expander.currentPosition = playlist.currentPosition;
              expander.shuffleMode = playlist.shuffleMode;
              expander.repeatMode = playlist.repeatMode;
              // The four arrays are passed in as read, and build turns the expander's result into
              // the new playlist.
              expandedPlaylist =
                  expander.expand(files, titles, descriptions, trackTypes).build();
            }
          }
        }
        // Checked after expand returns, so a cancel during expansion discards the result.
        if ((expander != null) && expander.isCancelled()) {
          setStatus(PlaylistStatus.CANCELLED_EXPANDING);
          broadcastError(null, playlistId);
          return;
        }
        if (expandedPlaylist != null) {
          setStatus(PlaylistStatus.EXPANDED);
          // The audio service gets the expanded playlist before the static field is replaced and
          // the broadcast is sent.
          AudioService.onPlaylistExpanded(expandedPlaylist);
          if (expandedPlaylist != null) {
            Intent expandedIntent = new Intent();
            expandedIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
            expandedIntent.addCategory(Intent.CATEGORY_DEFAULT);
            currentPlaylist = expandedPlaylist;
            expandedIntent.putExtra(EXTRA_PLAYLIST_ID, expandedPlaylist.id);
            broadcastManager.sendBroadcast(expandedIntent);
          }
          // The save runs on this same worker thread, so it finishes before the next queued
          // request starts.
          if (saveAfterExpanding) savePlaylist(expandedPlaylist, filename);
        } else {
          setStatus(PlaylistStatus.ERROR_EXPANDING);
          broadcastError(null, playlistId);
        }
        return;
      }
      if (ACTION_SAVE.equals(action)) {
        // savePlaylist sets SAVING again and then SAVED or ERROR_SAVING; a null current playlist
        // ends in ERROR_SAVING.
        setStatus(PlaylistStatus.SAVING);
        savePlaylist(currentPlaylist, intent.getStringExtra(EXTRA_FILENAME));
      }
    }
  }

  @Override
  public int onStartCommand(Intent intent, int flags, int startId) {
    if ((intent == null) || !ACTION_CANCEL.equals(intent.getAction())) {
      return super.onStartCommand(intent, flags, startId);
    }
    // Cancel requests are handled right away instead of being queued.
    cancelled = true;
    if (loader != null) loader.cancelMode = Playlist.PlaylistLoader.CancelMode.CANCEL;
    if (expander != null) expander.cancel();
    // stopSelf asks for the service to stop, which leads to onDestroy; the cancel intent is still
    // passed to super and queued, but onHandleIntent ignores its action.
    stopSelf();
    return super.onStartCommand(intent, flags, startId);
  }
}

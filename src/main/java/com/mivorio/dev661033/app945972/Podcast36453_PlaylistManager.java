/*
 * A background IntentService that loads, expands and saves one shared playlist, handling one
 * request at a time on its worker thread. onHandleIntent dispatches by action: LOAD reads a file
 * through PlaylistLoader and checks its age, EXPAND builds a new playlist from four string-array
 * resources through PlaylistExpander, and SAVE writes the current playlist. Each outcome is sent
 * as a local broadcast, and each status change is stored by name in private shared preferences so
 * other components can query it through readStatus and the is... helpers. Cancellation arrives
 * through onStartCommand on the main thread and sets volatile state that the worker checks after
 * loading or expanding.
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

public class Podcast36453_PlaylistManager extends IntentService {
	/**
	 * Action names share this prefix, and BROADCAST_PREFIX is built from it, so every broadcast
	 * action also starts with it.
	 */
	static final String INTENT_FILTER_ACTION_PREFIX = "com.mivorio.dev661033.app945972.Podcast36453.PlaylistManager.";
	static final String ACTION_LOAD = INTENT_FILTER_ACTION_PREFIX + "action.LOAD";
	static final String ACTION_SAVE = INTENT_FILTER_ACTION_PREFIX + "action.SAVE";
	static final String ACTION_CANCEL = INTENT_FILTER_ACTION_PREFIX + "action.CANCEL";
	static final String ACTION_EXPAND = INTENT_FILTER_ACTION_PREFIX + "action.EXPAND";
	
	/**
	 * Extra keys use their own prefix, which differs from the action prefix.
	 */
	static final String EXTRA_PREFIX = "com.mivorio.dev661033.app945972.PlaylistManager.";
	static final String EXTRA_FILENAME = EXTRA_PREFIX + "extra.FILENAME";
	
	/**
	 * Resource ids of the four parallel string arrays that EXPAND reads; an absent extra reads as
	 * 0.
	 */
	static final String EXT_FILES_RES_ID = EXTRA_PREFIX + "extra.FILES_RES_ID";
	static final String EXT_TITLES_RES_ID = EXTRA_PREFIX + "extra.TITLES_RES_ID";
	static final String EXT_DESCRIPTIONS_RES_ID = EXTRA_PREFIX + "extra.DESCRIPTIONS_RES_ID";
	static final String EXT_TRACK_TYPES_RES_ID = EXTRA_PREFIX + "extra.TRACK_TYPES_RES_ID";
	
	/**
	 * Maximum playlist age for LOAD; 0 disables the age check, and an absent extra means 24 hours
	 * (86,400,000 ms).
	 */
	static final String EXTRA_MAX_AGE_MILLISECS = EXTRA_PREFIX + "extra.MAX_AGE_MILLISECS";
	static final String EXTRA_PLAYLIST_ID = EXTRA_PREFIX + "extra.PLAYLIST_ID";
	static final String EXTRA_SAVE_AFTER_EXPANDING = EXTRA_PREFIX + "extra.SAVE_AFTER_EXPANDING";
	/**
	 * Carries a PlaylistStatus name in NOT_LOADED and ERROR broadcasts.
	 */
	static final String EXTRA_STATUS = EXTRA_PREFIX + "extra.STATUS";
	
	static final String BROADCAST_PREFIX = INTENT_FILTER_ACTION_PREFIX + "broadcast.";
	static final String BROADCAST_PLAYLIST_LOADED = BROADCAST_PREFIX + "PLAYLIST_LOADED";
	static final String BROADCAST_PLAYLIST_SAVED = BROADCAST_PREFIX + "PLAYLIST_SAVED";
	static final String BROADCAST_PLAYLIST_NOT_LOADED = BROADCAST_PREFIX + "PLAYLIST_NOT_LOADED";
	static final String BROADCAST_PLAYLIST_EXPANDED = BROADCAST_PREFIX + "PLAYLIST_EXPANDED";
	static final String BROADCAST_ERROR = BROADCAST_PREFIX + "ERROR";
	
	/**
	 * Preferences file that holds the last status name under the key STATUS.
	 */
	static final String SHARED_PREFS_NAME = "com.mivorio.dev661033.app945972.Podcast36453.PlaylistManager";
	static final String SHARED_PREFS_STATUS = "STATUS";
	
	private LocalBroadcastManager broadcaster;
	
	/**
	 * Static, so it outlives a single service instance; LOAD and EXPAND replace it on success, and
	 * EXPAND and SAVE read it.
	 */
	private static Playlist currentPlaylist = null;
	/**
	 * Mirrors the last value written by setStatus; volatile because onDestroy reads it on the main
	 * thread.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	/**
	 * Set on the main thread by a CANCEL intent and never cleared, so every later LOAD or EXPAND
	 * handled by the same instance is reported as cancelled.
	 */
	private volatile boolean cancelled;
	/**
	 * Loader and expander of the running operation, kept so that onStartCommand and onDestroy can
	 * reach them to cancel.
	 */
	private volatile Playlist.PlaylistLoader loader;
	private volatile Playlist.PlaylistExpander expander;
	
	public Podcast36453_PlaylistManager() {
		super(Podcast36453_PlaylistManager.class.getSimpleName());
	}

	@Override public void onCreate() {
		super.onCreate();
		// Created here because onCreate runs before any intent is handled, and every broadcast
		// path uses it.
		broadcaster = LocalBroadcastManager.getInstance(this);
	}
	
	@Override public void onDestroy() {
		// A running load is cancelled on destroy, but not while the status is SAVING, so a save
		// that is in progress is left to finish.
		if (status != PlaylistStatus.SAVING && loader != null && (loader.isLoading() || loader.isSaving())) {
			loader.cancelMode = Playlist.PlaylistLoader.CancelMode.CANCEL;
		}
		if (expander != null && (expander.isPending() || expander.isRunning())) {
			expander.cancel();
		}
		super.onDestroy();
	}

	static Intent createLoadIntent(final Context context, final String filename) {
		final Intent intent = new Intent(Podcast36453_PlaylistManager.ACTION_LOAD, null, 
				context, Podcast36453_PlaylistManager.class);
		intent.putExtra(Podcast36453_PlaylistManager.EXTRA_FILENAME, filename);
		// Max age 0 means any stored playlist is accepted, however old.
		intent.putExtra(Podcast36453_PlaylistManager.EXTRA_MAX_AGE_MILLISECS, 0L);
		return intent;
	}
	
	/**
	 * Returns UNKNOWN when no status is stored; valueOf throws IllegalArgumentException if the
	 * stored name matches no constant.
	 */
	static PlaylistStatus readStatus(final ContextWrapper cw) {
		PlaylistStatus result = PlaylistStatus.UNKNOWN;
		final SharedPreferences sharedPreferences = cw.getSharedPreferences(SHARED_PREFS_NAME, Context.MODE_PRIVATE);
		if (sharedPreferences != null && sharedPreferences.contains(SHARED_PREFS_STATUS)) {
			final String statusName = sharedPreferences.getString(SHARED_PREFS_STATUS, PlaylistStatus.UNKNOWN.name());
			result = PlaylistStatus.valueOf(statusName);
		}
		return result;
	}
	
	public static String getActionPrefix() {
		return INTENT_FILTER_ACTION_PREFIX;
	}
	
	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}
	
	static void setCurrentPlaylist(final Playlist playlist) {
		currentPlaylist = playlist;
	}
	
	/**
	 * Returns null when the load is cancelled, fails, is stale, is not found or throws; it sets
	 * the matching status in each case except cancel, which leaves the status at LOADING for the
	 * caller to change.
	 */
	private Playlist loadPlaylist(final String filename, final long maxAgeMillisecs) {
		Playlist result = null;
		loader = new Playlist.PlaylistLoader();
		if (loader != null) {
			try {
				// The time is taken before the load, so the time spent reading does not count
				// toward the playlist's age.
				final long now = System.currentTimeMillis();
				loader.load(this, filename);
				if (loader.isCancelled()) {
					return result;
				}
				if (loader.hasFailed()) {
					setStatus(PlaylistStatus.ERROR_LOADING);
					return result;
				}
				final long loadedTimestamp = loader.timestamp;
				final long actualAge = now - loadedTimestamp;
				if (maxAgeMillisecs > 0L) {
					// Example: maxAge 86,400,000 with a timestamp 90,000,000 ms old gives STALE; a
					// timestamp in the future gives a negative age and is also STALE.
					if (actualAge < 0L || actualAge > maxAgeMillisecs) {
						setStatus(PlaylistStatus.STALE);
						return result;
					}
				}
				result = loader.createPlaylist(this);
				setStatus(PlaylistStatus.FRESH);
				// AudioService is told about the playlist before the caller broadcasts it.
				AudioService.onPlaylistLoaded(result);
			} catch (FileNotFoundException e) {
				setStatus(PlaylistStatus.NOT_FOUND);
			} catch (IOException e) {
				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}
		return result;
	}
	
	/**
	 * A null playlist, a null or empty filename, or an IOException all end in ERROR_SAVING plus an
	 * error broadcast with the filename; success sets SAVED and broadcasts SAVED.
	 */
	private void savePlaylist(final Playlist playlist, final String filename) {
		if (playlist != null && filename != null && !"".equals(filename)) {
			setStatus(PlaylistStatus.SAVING);
			loader = new Playlist.PlaylistLoader(playlist);
			if (loader == null) {
				return;
			}
			try {
				loader.save(this, filename);
				setStatus(PlaylistStatus.SAVED);
				final Intent broadcastIntent = new Intent();
				broadcastIntent.setAction(BROADCAST_PLAYLIST_SAVED);
				broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
				broadcastIntent.putExtra(EXTRA_FILENAME, filename);
				broadcaster.sendBroadcast(broadcastIntent);
				return;
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
		setStatus(PlaylistStatus.ERROR_SAVING);
		broadcastError(filename, null);
	}
	
	/**
	 * These helpers read the persisted status rather than the field, so they work from other
	 * components and reflect the last status written by any instance.
	 */
	static boolean isSavingOrExpanding(final ContextWrapper cw) {
		final PlaylistStatus status = readStatus(cw);
		return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
	}
	
	static boolean isLoadingOrExpanding(final ContextWrapper cw) {
		final PlaylistStatus status = readStatus(cw);
		return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
	}
	
	static boolean isExpanding(final ContextWrapper cw) {
		return readStatus(cw) == PlaylistStatus.EXPANDING;
	}
	
	@Override protected void onHandleIntent(final Intent intent) {
		if (intent != null) {
			final String action = intent.getAction();
			if (ACTION_LOAD.equals(action)) {
				setStatus(PlaylistStatus.LOADING);
				final String filename = intent.getStringExtra(EXTRA_FILENAME);
				// Without the extra, playlists older than 24 hours are treated as stale.
				final long maxAgeMillisecs = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 24L * 60L * 60000L);
				if (filename == null || "".equals(filename)) {
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
					return;
				}
				final Playlist playlist = loadPlaylist(filename, maxAgeMillisecs);
				// The check covers the flag and the loader's and expander's own cancel state, so a
				// cancel that arrives during loading turns a result into CANCELLED_LOADING.
				if (cancelled || 
						(loader != null && loader.isCancelled()) || 
						(expander != null && expander.isCancelled())) {
					setStatus(PlaylistStatus.CANCELLED_LOADING);
					broadcastError(filename, null);
					return;
				} else if (playlist != null) {
					if (playlist != null) {
						final Intent broadcastIntent = new Intent();
						broadcastIntent.setAction(BROADCAST_PLAYLIST_LOADED);
						broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
						// The static playlist is set before the broadcast, so receivers calling
						// getCurrentPlaylist see the new one.
						currentPlaylist = playlist;
						broadcastIntent.putExtra(EXTRA_FILENAME, filename);
						broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
						broadcaster.sendBroadcast(broadcastIntent);
					}
					return;
				}
				// Reached when loadPlaylist returned null without cancelling; the status extra is
				// STALE, NOT_FOUND or ERROR_LOADING.
				final Intent broadcastIntent = new Intent();
				broadcastIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
				broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
				broadcastIntent.putExtra(EXTRA_STATUS, this.status.name());
				broadcastIntent.putExtra(EXTRA_FILENAME, filename);
				broadcaster.sendBroadcast(broadcastIntent);
			} else if (ACTION_EXPAND.equals(action)) {
				setStatus(PlaylistStatus.EXPANDING);
				// EXPAND works on whatever playlist was loaded or expanded last, and fails at once
				// if there is none.
				final Playlist playlist = currentPlaylist;
				if (playlist == null) {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
					return;
				}
				final String originalId = playlist.id;
				final int filesResId = intent.getIntExtra(EXT_FILES_RES_ID, 0);
				final int titlesResId = intent.getIntExtra(EXT_TITLES_RES_ID, 0);
				final int descriptionsResId = intent.getIntExtra(EXT_DESCRIPTIONS_RES_ID, 0);
				final int typesResId = intent.getIntExtra(EXT_TRACK_TYPES_RES_ID, 0);
				final String filename = intent.getStringExtra(EXTRA_FILENAME);
				// Save only when the extra asks for it and the filename is not empty; a missing
				// filename passes this test, and savePlaylist then reports ERROR_SAVING.
				final boolean save = !"".equals(filename) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
				// If cancelled here, do not even try
				Playlist expandedPlaylist;
				if (cancelled) {
					expandedPlaylist = null;
					setStatus(PlaylistStatus.CANCELLED_EXPANDING);
					broadcastError(null, playlist.id);
					return;
				} else if (playlist != null) {
					final Resources res = getResources();
					if (res != null) {
						// The expander keeps the original id and title and copies the author,
						// image, description and link.
						expander = new Playlist.PlaylistExpander(playlist.id, playlist.title);
						if (expander != null) {
							final String[] files = res.getStringArray(filesResId);
							final String[] titles = res.getStringArray(titlesResId);
							final String[] descriptions = res.getStringArray(descriptionsResId);
							final String[] trackTypes = res.getStringArray(typesResId);
							expander.author = playlist.author;
							expander.imageUrl = playlist.imageUrl;
							expander.description = playlist.description;
							expander.link = playlist.link;
							expandedPlaylist = expander.expand(files, titles, descriptions, trackTypes).build();
						} else {
							expandedPlaylist = null;
						}
					} else {
						expandedPlaylist = null;
					}
				} else {
					expandedPlaylist = null;
				}
				// Cancellation is checked after expanding, so a partly built playlist is discarded
				// and the error reports the original id.
				if ((expander != null && expander.isCancelled())) {
					// If cancelled here, do not use partially expanded playlist
					setStatus(PlaylistStatus.CANCELLED_EXPANDING);
					broadcastError(null, originalId);
					return;
				} else if (expandedPlaylist != null) {
					setStatus(PlaylistStatus.EXPANDED);
					// Order: notify AudioService, replace the static playlist, broadcast EXPANDED,
					// then optionally save, so SAVED or ERROR_SAVING follows EXPANDED.
					AudioService.onPlaylistExpanded(expandedPlaylist);
					if (expandedPlaylist != null) {
						final Intent broadcastIntent = new Intent();
						broadcastIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
						broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
						currentPlaylist = expandedPlaylist;
						broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, expandedPlaylist.id);
						broadcaster.sendBroadcast(broadcastIntent);
					}
					if (save) {
						savePlaylist(expandedPlaylist, filename);
					}
					return;
				} else {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, originalId);
				}
			} else if (ACTION_SAVE.equals(action)) {
				setStatus(PlaylistStatus.SAVING);
				final String filename = intent.getStringExtra(EXTRA_FILENAME);
				final Playlist playlist = currentPlaylist;
				// Saves the static current playlist, whichever of LOAD or EXPAND set it last.
				savePlaylist(playlist, filename);
			} else if (ACTION_CANCEL.equals(action)) {
				// Handled in onStartCommand
			}
		}
	}
	
	/**
	 * Runs on the main thread before the intent is queued, so a CANCEL reaches an operation that
	 * is already running on the worker; the CANCEL intent is still queued and then ignored in
	 * onHandleIntent.
	 */
	@Override public int onStartCommand(final Intent intent, final int flags, final int startId) {
		if (intent != null) {
			final String action = intent.getAction();
			if (ACTION_CANCEL.equals(action)) {
				cancelled = true;
				if (loader != null) {
					loader.cancelMode = Playlist.PlaylistLoader.CancelMode.CANCEL;
				}
				if (expander != null) {
					expander.cancel();
				}
				stopSelf();
			}
		}
		return super.onStartCommand(intent, flags, startId);
	}
	
	/**
	 * commit writes synchronously, so the new status can be read from preferences as soon as this
	 * returns.
	 */
	private void setStatus(final PlaylistStatus newStatus) {
		status = newStatus;
		final SharedPreferences sharedPreferences = getSharedPreferences(SHARED_PREFS_NAME, Context.MODE_PRIVATE);
		if (sharedPreferences != null) {
			final SharedPreferences.Editor editor = sharedPreferences.edit();
			if (editor != null) {
				editor.putString(SHARED_PREFS_STATUS, newStatus.name());
				editor.commit();
			}
		}
	}
	
	/**
	 * The status extra is whatever setStatus stored just before; the filename and id are added
	 * only when non-null.
	 */
	private void broadcastError(final String filename, final String playlistId) {
		final Intent broadcastIntent = new Intent();
		broadcastIntent.setAction(BROADCAST_ERROR);
		broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
		broadcastIntent.putExtra(EXTRA_STATUS, status.name());
		if (filename != null) {
			broadcastIntent.putExtra(EXTRA_FILENAME, filename);
		}
		if (playlistId != null) {
			broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
		}
		broadcaster.sendBroadcast(broadcastIntent);
	}
}

/*
 * Runs playlist work one request at a time on the IntentService worker thread. LOAD reads a file
 * through Playlist.PlaylistLoader, EXPAND builds a new playlist from four string-array resources
 * with Playlist.PlaylistExpander, and SAVE writes the current playlist through a loader. Results
 * go out as local broadcasts, and successful loads and expansions are also passed to AudioService.
 * The static loadedPlaylist is shared between requests, so EXPAND and SAVE act on whatever the
 * last successful LOAD or EXPAND stored there. Each step records its PlaylistStatus in a field and
 * in shared preferences, and cancellation reaches the worker from onStartCommand through the
 * volatile flag and the live loader and expander.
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

/**
 * An {@link IntentService} that loads, expands and saves playlists on its
 * worker thread and reports the results through local broadcasts.
 */
public class Podcast36452_PlaylistManager extends IntentService {

	/**
	 * Assigned in onCreate and used by every broadcast, so nothing that broadcasts may run before
	 * onCreate.
	 */
	private LocalBroadcastManager broadcastManager;

	/**
	 * Static so the playlist outlives this service instance, which IntentService destroys once its
	 * queue is empty.
	 */
	private static Playlist loadedPlaylist;

	/**
	 * Volatile because the worker thread writes it while onDestroy reads it on the main thread;
	 * broadcasts copy its current name into their STATUS extra.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	/**
	 * Set only by a CANCEL intent and never cleared here, so it stays true for the rest of this
	 * instance's life.
	 */
	private volatile boolean cancelled;
	/**
	 * Replaced by each load or save and read by onDestroy and onStartCommand on the main thread to
	 * cancel the running work.
	 */
	private volatile Playlist.PlaylistLoader loader;
	private volatile Playlist.PlaylistExpander expander;

	public Podcast36452_PlaylistManager() {
		super("Podcast36452_PlaylistManager");
	}

	/* package */static Playlist getLoadedPlaylist() {
		return loadedPlaylist;
	}

	/* package */static void setLoadedPlaylist(Playlist playlist) {
		loadedPlaylist = playlist;
	}

	public static String getActionPrefix() {
		return "com.mivorio.dev661033.app945972.Podcast36452.PlaylistManager." ;
	}

	/**
	 * Creates an intent to tell this service to load the specified playlist file.
	 * @param context This context.
	 * @param filename The playlist file to load.
	 * @return The intent.
	 */
	static Intent createLoadIntent(Context context, String filename) {
		// A max age of 0 turns off the freshness check in loadPlaylist, so a file of any age is
		// accepted.
		Intent intent = new Intent("com.mivorio.dev661033.app945972.Podcast36452.PlaylistManager.action.LOAD", null, context, Podcast36452_PlaylistManager.class);
		intent.putExtra("com.mivorio.dev661033.app945972.PlaylistManager.extra.FILENAME", filename);
		intent.putExtra("com.mivorio.dev661033.app945972.PlaylistManager.extra.MAX_AGE_MILLISECS", (long)0);
		return intent;
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		// A null intent or an unrecognised action does nothing.
		if (intent != null) {
			String action = intent.getAction();
			if ("com.mivorio.dev661033.app945972.Podcast36452.PlaylistManager.action.LOAD".equals(action)) {
				setStatus(PlaylistStatus.LOADING);
				final String filename = intent.getStringExtra("com.mivorio.dev661033.app945972.PlaylistManager.extra.FILENAME");
				// The default applies only when the extra is absent; createLoadIntent always
				// supplies 0.
				final long maxAgeMilliSeconds = intent.getLongExtra("com.mivorio.dev661033.app945972.PlaylistManager.extra.MAX_AGE_MILLISECS", 86400000L);
				Playlist playlist = null;
				if ((filename != null) && !"".equals(filename)) {
					playlist = loadPlaylist(filename, maxAgeMilliSeconds);
					// Cancellation is checked after loading returns, so a cancelled request
					// reports CANCELLED_LOADING and leaves loadedPlaylist unchanged even when a
					// playlist was built. An expander left cancelled by an earlier EXPAND also
					// counts here.
					if (cancelled || (loader != null && loader.isCancelled()) || (expander != null && expander.isCancelled())) {
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(filename, null);
						return ;
					}
					// The STATUS extra tells receivers why: STALE, NOT_FOUND or ERROR_LOADING.
					if (playlist == null) {
						Intent broadcastIntent = new Intent();
						broadcastIntent.setAction("com.mivorio.dev661033.app945972.Podcast36452.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
						broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
						broadcastIntent.putExtra("com.mivorio.dev661033.app945972.PlaylistManager.extra.STATUS", status.name());
						broadcastIntent.putExtra("com.mivorio.dev661033.app945972.PlaylistManager.extra.FILENAME", filename);
						broadcastManager.sendBroadcast(broadcastIntent);
					} else {
						// Tell the world.
						Intent broadcastIntent = new Intent();
						broadcastIntent.setAction("com.mivorio.dev661033.app945972.Podcast36452.PlaylistManager.broadcast.PLAYLIST_LOADED");
						broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
						// Stored before the broadcast so receivers that call getLoadedPlaylist see
						// the new playlist.
						loadedPlaylist = playlist;
						broadcastIntent.putExtra("com.mivorio.dev661033.app945972.PlaylistManager.extra.FILENAME", filename);
						broadcastIntent.putExtra("com.mivorio.dev661033.app945972.PlaylistManager.extra.PLAYLIST_ID", playlist.id);
						// Broadcasts the Intent to receivers in this app.
						broadcastManager.sendBroadcast(broadcastIntent);
					}
				} else {
					// A missing or empty filename fails at once without touching the loader.
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
				}
			} else if ("com.mivorio.dev661033.app945972.Podcast36452.PlaylistManager.action.EXPAND".equals(action)) {
				setStatus(PlaylistStatus.EXPANDING);
				// Copies the static reference so the whole expansion works on one playlist even if
				// another request changes the static field.
				final Playlist playlist = loadedPlaylist;
				String playlistId = null;
				Playlist expandedPlaylist = null;
				int filesResId = 0, titlesResId = 0, descriptionsResId = 0, trackTypesResId = 0;
				String filename = null;
				boolean saveAfterExpanding = false;
				if (playlist != null) {
					playlistId = playlist.id;
					// Expand it.
					filesResId = intent.getIntExtra("com.mivorio.dev661033.app945972.PlaylistManager.extra.FILES_RES_ID", 0);
					titlesResId = intent.getIntExtra("com.mivorio.dev661033.app945972.PlaylistManager.extra.TITLES_RES_ID", 0);
					descriptionsResId = intent.getIntExtra("com.mivorio.dev661033.app945972.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
					trackTypesResId = intent.getIntExtra("com.mivorio.dev661033.app945972.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
					// Optional filename in case we want to save the playlist after expanding.
					filename = intent.getStringExtra("com.mivorio.dev661033.app945972.PlaylistManager.extra.FILENAME");
					// A save is done only when the caller passes a filename and sets the
					// SAVE_AFTER_EXPANDING flag.
					saveAfterExpanding = (!"".equals(filename)) && intent.getBooleanExtra("com.mivorio.dev661033.app945972.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false);
					if (cancelled) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlist.id);
						return ;
					} else if (playlist != null) {
						final Resources resources = getResources();
						if (resources != null) {
							expander = new Playlist.PlaylistExpander(playlist.id, playlist.title);
							if (expander != null) {
								// An id that names no string array, including the default 0, makes
								// getStringArray throw Resources.NotFoundException.
								String[] files = resources.getStringArray(filesResId);
								String[] titles = resources.getStringArray(titlesResId);
								String[] descriptions = resources.getStringArray(descriptionsResId);
								String[] trackTypes = resources.getStringArray(trackTypesResId);
								expander.author = playlist.author;
								expander.imageUrl = playlist.imageUrl;
								expander.description = playlist.description;
								expander.link = playlist.link;
								expandedPlaylist = expander.expand(files, titles, descriptions, trackTypes).build();
							}
						}
					}
				} else {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
					return ;
				}
				// An expander cancelled while expanding discards its result, even when a playlist
				// was built.
				if ((expander != null) && expander.isCancelled()) {
					setStatus(PlaylistStatus.CANCELLED_EXPANDING);
					broadcastError(null, playlistId);
					return ;
				}
				if (expandedPlaylist != null) {
					// Order matters: AudioService gets the playlist first, then the static field
					// and broadcast are updated, and only then is the optional save run, which
					// moves the status on to SAVING and SAVED.
					setStatus(PlaylistStatus.EXPANDED);
					// Passes the expanded playlist.
					AudioService.onPlaylistExpanded(expandedPlaylist);
					// Tell the world.
					if (expandedPlaylist != null) {
						Intent broadcastIntent = new Intent();
						broadcastIntent.setAction("com.mivorio.dev661033.app945972.Podcast36452.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
						broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
						// Later SAVE requests write this expanded playlist, not the one that was
						// loaded.
						loadedPlaylist = expandedPlaylist;
						broadcastIntent.putExtra("com.mivorio.dev661033.app945972.PlaylistManager.extra.PLAYLIST_ID", expandedPlaylist.id);
						// Broadcasts the Intent to receivers in this app.
						broadcastManager.sendBroadcast(broadcastIntent);
					}
					if (saveAfterExpanding) {
						savePlaylist(expandedPlaylist, filename);
					}
				} else {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, playlistId);
				}
			} else if ("com.mivorio.dev661033.app945972.Podcast36452.PlaylistManager.action.SAVE".equals(action)) {
				setStatus(PlaylistStatus.SAVING);
				final String filename = intent.getStringExtra("com.mivorio.dev661033.app945972.PlaylistManager.extra.FILENAME");
				// With no loaded playlist or no filename, savePlaylist reports ERROR_SAVING.
				savePlaylist(loadedPlaylist, filename);
			} else if ("com.mivorio.dev661033.app945972.Podcast36452.PlaylistManager.action.CANCEL".equals(action)) {
				// Cancelling is handled in onStartCommand().
			}
		}
	}

	/**
	 * Returns the playlist only when the load succeeds and the file is fresh enough; every null
	 * return leaves a status (STALE, NOT_FOUND, ERROR_LOADING, or LOADING after a cancel) for the
	 * caller to broadcast.
	 */
	private Playlist loadPlaylist(final String filename, final long maxAgeMilliSeconds) {
		Playlist playlist = null;
		// Try to load the playlist (synchronously ... we're not on the UI thread).
		loader = new Playlist.PlaylistLoader();
		if (loader != null) {
			try {
				// Taken before the load, so the time spent reading does not count toward the
				// file's age.
				final long now = System.currentTimeMillis();
				loader.load(this, filename);
				if (!loader.isCancelled() && !loader.hasFailed()) {
					final long fileAgeMilliseconds = now - loader.timestamp;
					// Example: now 10000, timestamp 4000 gives age 6000, which is stale for a max
					// of 5000 but fresh for 8000 or 0. A negative age, from a timestamp later than
					// now, is stale unless the max is 0 or less.
					if ((maxAgeMilliSeconds <= 0) || ((fileAgeMilliseconds >= 0) && (fileAgeMilliseconds <= maxAgeMilliSeconds))) {
						playlist = loader.createPlaylist(Podcast36452_PlaylistManager.this);
						setStatus(PlaylistStatus.FRESH);
						AudioService.onPlaylistLoaded(playlist);
					} else {
						setStatus(PlaylistStatus.STALE);
						return null;
					}
				} else if (!loader.isCancelled()) {
					setStatus(PlaylistStatus.ERROR_LOADING);
				}
			} catch (FileNotFoundException fnf_) {
				setStatus(PlaylistStatus.NOT_FOUND);
			} catch (IOException ioe_) {
				ioe_.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}
        return playlist;
	}

	private void savePlaylist(final Playlist playlist, final String filename) {
		boolean ok = true;
		if ((playlist == null) || (filename == null) || ("".equals(filename))) {
			ok = false;
		} else {
			setStatus(PlaylistStatus.SAVING);
			// Try to save the playlist (synchronously ... we're not on the UI thread).
			loader = new Playlist.PlaylistLoader(playlist);
			if (loader != null) {
				try {
					loader.save(this, filename);
					setStatus(PlaylistStatus.SAVED);
				} catch (IOException ioe_) {
					// On failure the status stays SAVING until the error branch below sets
					// ERROR_SAVING.
					ok = false;
					ioe_.printStackTrace();
				}
			}
		}
		if (ok) {
			// Tell the world.
			Intent broadcastIntent = new Intent();
			broadcastIntent.setAction("com.mivorio.dev661033.app945972.Podcast36452.PlaylistManager.broadcast.PLAYLIST_SAVED");
			broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
			broadcastIntent.putExtra("com.mivorio.dev661033.app945972.PlaylistManager.extra.FILENAME", filename);
			// Broadcasts the Intent to receivers in this app.
			broadcastManager.sendBroadcast(broadcastIntent);
		} else {
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
		}
	}

     /**
      * Reads the persisted status, so it needs no running service instance; EXPANDING counts as
      * loading.
      */
     static boolean isLoading(final ContextWrapper contextWrapper) {
		boolean loading = false;
		final PlaylistStatus status = readStatus(contextWrapper);
		if ((status == PlaylistStatus.LOADING) || (status == PlaylistStatus.EXPANDING)) {
			loading = true;
		}
		return loading;
	}

     static boolean isSaving(final ContextWrapper contextWrapper) {
		boolean saving = false;
		final PlaylistStatus status = readStatus(contextWrapper);
		// EXPANDING also counts as saving here.
		if ((status == PlaylistStatus.SAVING) || (status == PlaylistStatus.EXPANDING)) {
			saving = true;
		}
		return saving;
	}

     static boolean isExpanding(final ContextWrapper contextWrapper) {
		final PlaylistStatus status = readStatus(contextWrapper);
		return (status == PlaylistStatus.EXPANDING);
	}

	/**
	 * Returns UNKNOWN when no status has been stored; a stored name that matches no constant makes
	 * valueOf throw IllegalArgumentException.
	 */
	static PlaylistStatus readStatus(final ContextWrapper contextWrapper) {
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		final SharedPreferences prefs = contextWrapper.getSharedPreferences("com.mivorio.dev661033.app945972.Podcast36452.PlaylistManager", Context.MODE_PRIVATE);
		if ((prefs != null) && prefs.contains("STATUS")) {
			status = PlaylistStatus.valueOf(prefs.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
		}
        return status;
	}

	/**
	 * The field is set first so broadcastError sees the new value, and commit writes synchronously
	 * so readStatus in other components sees it before the next step runs.
	 */
	private void setStatus(final PlaylistStatus status) {
		this.status = status;
		final SharedPreferences prefs = getSharedPreferences("com.mivorio.dev661033.app945972.Podcast36452.PlaylistManager", Context.MODE_PRIVATE);
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putString("STATUS", status.name());
				editor.commit();
			}
		}
	}

	/**
	 * Uses the current status field as the STATUS extra, so callers set the status before calling
	 * this.
	 */
	private void broadcastError(String filename, String playlistId) {
		// Tell the world.
		Intent broadcastIntent = new Intent();
		broadcastIntent.setAction("com.mivorio.dev661033.app945972.Podcast36452.PlaylistManager.broadcast.ERROR");
		broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
		broadcastIntent.putExtra("com.mivorio.dev661033.app945972.PlaylistManager.extra.STATUS", status.name());
		if (filename != null) {
			broadcastIntent.putExtra("com.mivorio.dev661033.app945972.PlaylistManager.extra.FILENAME", filename);
		}
		if (playlistId != null) {
			broadcastIntent.putExtra("com.mivorio.dev661033.app945972.PlaylistManager.extra.PLAYLIST_ID", playlistId);
		}
		// Broadcasts the Intent to receivers in this app.
        broadcastManager.sendBroadcast(broadcastIntent);
	}

	@Override
	public void onDestroy() {
		// Stop any active loader or expander before the service dies.
		if (status != PlaylistStatus.SAVING) {
			if ((loader != null) && (loader.isLoading() || loader.isSaving())) {
				loader.cancelMode = Playlist.PlaylistLoader.CancelMode.CANCEL;
			}
		}
		if ((expander != null) && (expander.isRunning() || expander.isPending())) {
			expander.cancel();
		}
		super.onDestroy();
	}

	@Override
	public void onCreate() {
		super.onCreate();
		broadcastManager = LocalBroadcastManager.getInstance(this);
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// onStartCommand runs on the main thread before the intent is queued, so CANCEL acts at
		// once while the worker is busy; the intent is still queued but onHandleIntent ignores it.
		if ((intent != null) && "com.mivorio.dev661033.app945972.Podcast36452.PlaylistManager.action.CANCEL".equals(intent.getAction())) {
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

}

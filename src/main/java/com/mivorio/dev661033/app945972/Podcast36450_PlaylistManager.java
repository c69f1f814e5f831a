/*
 * Runs playlist work on the IntentService worker thread for four actions: LOAD reads a saved
 * playlist, EXPAND rebuilds the current playlist from string-array resources, SAVE writes it out,
 * and CANCEL stops work in progress. Each step records a PlaylistStatus in SharedPreferences, so
 * other components can read it through the static getStatus helpers. Results go out as local
 * broadcasts carrying the file name, playlist id or status. Successful LOAD and EXPAND replace the
 * static currentPlaylist and notify AudioService. CANCEL is acted on in onStartCommand on the main
 * thread, so the volatile loader, expander and cancelled fields carry it across to the worker.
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

public class Podcast36450_PlaylistManager extends IntentService {

	/** Current playlist. */
	private static Playlist currentPlaylist = null;
	private volatile Playlist.PlaylistLoader playlistLoader;
	private volatile Playlist.PlaylistExpander playlistExpander;
	private LocalBroadcastManager localBroadcastManager;
	/**
	 * In-memory copy of the last status written by setStatus; broadcastError and the not-loaded
	 * broadcast read it.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	private volatile boolean cancelled;

	public Podcast36450_PlaylistManager() {
		super("Podcast36450_PlaylistManager");
	}

	static Intent createLoadIntent(final Context context, final String _fileName) {
		Intent _intent = new Intent("com.mivorio.dev661033.app945972.Podcast36450.PlaylistManager.action.LOAD", null, context, Podcast36450_PlaylistManager.class);
		_intent.putExtra("com.mivorio.dev661033.app945972.PlaylistManager.extra.FILENAME", _fileName);
		// A max age of 0 turns off the staleness check in loadPlaylist, because that check needs a
		// value above zero.
		_intent.putExtra("com.mivorio.dev661033.app945972.PlaylistManager.extra.MAX_AGE_MILLISECS", 0L);
		return _intent;
	}

	/**
	 * Returns null on cancel, failure, staleness or a missing file; status becomes FRESH only when
	 * a playlist is built.
	 */
	private Playlist loadPlaylist(final String _fileName, final long _maxAgeMilliSecs) {
		Playlist _playlist = null;
		playlistLoader = new Playlist.PlaylistLoader();
		if(playlistLoader == null) return _playlist;
		try {
			// The time is taken before load so that the age is measured from when loading began.
			final long _currentTimeMilliSecs = System.currentTimeMillis();
			playlistLoader.load(this, _fileName);
			// A cancelled open returns null without changing the status. A failed open returns
			// null with ERROR_LOADING.
			if(playlistLoader.isCancelled() || playlistLoader.hasFailed()) {
				if(!playlistLoader.isCancelled()) {
					setStatus(PlaylistStatus.ERROR_LOADING);
				}
				return _playlist;
			}
			// Example: maxAge 86400000, timestamp 90000000 ms before now gives diff 90000000 >
			// maxAge, so STALE. A timestamp later than now gives a negative diff, which is also
			// STALE.
			long _diff = _currentTimeMilliSecs - playlistLoader.timestamp;
			if(_maxAgeMilliSecs > 0 && (_diff < 0 || _diff > _maxAgeMilliSecs)) {
				setStatus(PlaylistStatus.STALE);
				return _playlist;
			}
			_playlist = playlistLoader.createPlaylist(this);
			setStatus(PlaylistStatus.FRESH);
			AudioService.onPlaylistLoaded(_playlist);
		} catch(FileNotFoundException _e) {
			setStatus(PlaylistStatus.NOT_FOUND);
		} catch(IOException _e) {
			_e.printStackTrace();
			setStatus(PlaylistStatus.ERROR_LOADING);
		}
		return _playlist;
	}

	/**
	 * Reads the persisted status, so it works from any component without a service instance;
	 * UNKNOWN if nothing was stored. The stored name must match a PlaylistStatus constant for
	 * valueOf to accept it.
	 */
	static PlaylistStatus getStatus(final ContextWrapper _contextWrapper) {
		PlaylistStatus _status = PlaylistStatus.UNKNOWN;
		final SharedPreferences _sharedPrefValues = _contextWrapper
			.getSharedPreferences("com.mivorio.dev661033.app945972.Podcast36450.PlaylistManager",
				Context.MODE_PRIVATE);
		if(_sharedPrefValues != null && _sharedPrefValues.contains("STATUS")) {
			_status = PlaylistStatus.valueOf(_sharedPrefValues.getString("STATUS",
				PlaylistStatus.UNKNOWN.name()));
		}
		return _status;
	}

	static public String getActionPrefix() {
		return "com.mivorio.dev661033.app945972.Podcast36450.PlaylistManager.";
	}

	static void setCurrentPlaylist(final Playlist _playlist) {
		currentPlaylist = _playlist;
	}

	/**
	 * Null playlist, null name or empty name skips saving and falls through to ERROR_SAVING plus
	 * an error broadcast.
	 */
	private void savePlaylist(final Playlist _playlist, final String _fileName) {
		if(_playlist != null && _fileName != null && !"".equals(_fileName)) {
			setStatus(PlaylistStatus.SAVING);
			playlistLoader = new Playlist.PlaylistLoader(_playlist);
			if(playlistLoader == null) return;
			try {
				playlistLoader.save(this, _fileName);
				setStatus(PlaylistStatus.SAVED);
				final Intent _broadcastIntent = new Intent();
				_broadcastIntent
					.setAction(
						"com.mivorio.dev661033.app945972.Podcast36450.PlaylistManager.broadcast.PLAYLIST_SAVED");
				_broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
				_broadcastIntent.putExtra(
					"com.mivorio.dev661033.app945972.PlaylistManager.extra.FILENAME", _fileName);
				localBroadcastManager.sendBroadcast(_broadcastIntent);
				// Returns early so that the failure status and broadcast below are reached only on
				// bad input or an IOException.
				return;
			} catch(IOException _e) {
				_e.printStackTrace();
			}
		}
		setStatus(PlaylistStatus.ERROR_SAVING);
		broadcastError(_fileName, null);
	}

	/**
	 * commit writes synchronously, so a getStatus call made right after this returns already sees
	 * the new value.
	 */
	private void setStatus(final PlaylistStatus _status) {
		status = _status;
		final SharedPreferences _sharedPrefValues = getSharedPreferences(
			"com.mivorio.dev661033.app945972.Podcast36450.PlaylistManager",
			Context.MODE_PRIVATE);
		if(_sharedPrefValues != null) {
			final SharedPreferences.Editor _editor = _sharedPrefValues.edit();
			if(_editor != null) {
				_editor.putString("STATUS", _status.name());
				_editor.commit();
			}
		}
	}

	/**
	 * Sends the current status field, so setStatus must run before this call for receivers to see
	 * the right reason.
	 */
	private void broadcastError(final String _fileName, final String _playlistId) {
		final Intent _broadcastIntent = new Intent();
		_broadcastIntent.setAction(
			"com.mivorio.dev661033.app945972.Podcast36450.PlaylistManager.broadcast.ERROR");
		_broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
		_broadcastIntent.putExtra("com.mivorio.dev661033.app945972.PlaylistManager.extra.STATUS",
			status.name());
		if(_fileName != null) {
			_broadcastIntent.putExtra("com.mivorio.dev661033.app945972.PlaylistManager.extra.FILENAME",
				_fileName);
		}
		if(_playlistId != null) {
			_broadcastIntent.putExtra("com.mivorio.dev661033.app945972.PlaylistManager.extra.PLAYLIST_ID",
				_playlistId);
		}
		localBroadcastManager.sendBroadcast(_broadcastIntent);
	}

	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}

	static boolean isExpanding(final ContextWrapper _contextWrapper) {
		return getStatus(_contextWrapper) == PlaylistStatus.EXPANDING;
	}

	static boolean isLoading(final ContextWrapper _contextWrapper) {
		PlaylistStatus _status = getStatus(_contextWrapper);
		// EXPANDING counts as loading here.
		return _status == PlaylistStatus.LOADING || _status == PlaylistStatus.EXPANDING;
	}

	static boolean isSaving(final ContextWrapper _contextWrapper) {
		PlaylistStatus _status = getStatus(_contextWrapper);
		// EXPANDING also counts as saving here.
		return _status == PlaylistStatus.SAVING || _status == PlaylistStatus.EXPANDING;
	}

	@Override
	public void onCreate() {
		super.onCreate();
		localBroadcastManager = LocalBroadcastManager
			.getInstance(this);
	}

	@Override
	public void onDestroy() {
		// A loader is left running while status is SAVING, so a save in progress is not cancelled
		// on destroy.
		if(status != PlaylistStatus.SAVING && playlistLoader != null && (playlistLoader.isLoading() || playlistLoader.isSaving())) {
			playlistLoader.cancelMode = Playlist.PlaylistLoader.CancelMode.CANCEL;
		}
		if(playlistExpander != null && (playlistExpander.isPending() || playlistExpander.isRunning())) {
			playlistExpander.cancel();
		}
		super.onDestroy();
	}

	@SuppressWarnings("unused")
	@Override
	protected void onHandleIntent(final Intent _intent) {
		if(_intent != null) {
			final String _action = _intent.getAction();
			if("com.mivorio.dev661033.app945972.Podcast36450.PlaylistManager.action.LOAD".equals(_action)) {
				// LOADING is persisted before the file name is checked, so a bad name still moves
				// on to ERROR_LOADING.
				setStatus(PlaylistStatus.LOADING);
				final String _fileName = _intent
					.getStringExtra("com.mivorio.dev661033.app945972.PlaylistManager.extra.FILENAME");
				// When the extra is absent the default max age applies; createLoadIntent always
				// sets 0, which disables the age check.
				final long _maxAgeMilliSecs = _intent.getLongExtra("com.mivorio.dev661033.app945972.PlaylistManager.extra.MAX_AGE_MILLISECS",
					86400000L);
				if(_fileName == null || "".equals(_fileName)) {
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(_fileName, null);
					return;
				}
				Playlist _playlist = loadPlaylist(_fileName, _maxAgeMilliSecs);
				// Checked after loading, so a CANCEL that arrives during loadPlaylist turns any
				// result into CANCELLED_LOADING and the playlist is dropped.
				if(cancelled || (playlistLoader != null && playlistLoader.isCancelled()) || (playlistExpander != null && playlistExpander.isCancelled())) {
					setStatus(PlaylistStatus.CANCELLED_LOADING);
					broadcastError(_fileName, null);
					return;
				}
				if(_playlist != null) {
					final Intent _broadcastIntent = new Intent();
					_broadcastIntent
						.setAction(
							"com.mivorio.dev661033.app945972.Podcast36450.PlaylistManager.broadcast.PLAYLIST_LOADED");
					_broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
					currentPlaylist = _playlist;
					_broadcastIntent.putExtra(
						"com.mivorio.dev661033.app945972.PlaylistManager.extra.FILENAME", _fileName);
					_broadcastIntent.putExtra(
						"com.mivorio.dev661033.app945972.PlaylistManager.extra.PLAYLIST_ID",
						_playlist.id);
					localBroadcastManager.sendBroadcast(_broadcastIntent);
				} else {
					final Intent _broadcastIntent = new Intent();
					_broadcastIntent
						.setAction(
							"com.mivorio.dev661033.app945972.Podcast36450.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
					_broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
					// Carries the reason set by loadPlaylist, such as STALE, NOT_FOUND or
					// ERROR_LOADING.
					_broadcastIntent.putExtra(
						"com.mivorio.dev661033.app945972.PlaylistManager.extra.STATUS",
						status.name());
					_broadcastIntent.putExtra(
						"com.mivorio.dev661033.app945972.PlaylistManager.extra.FILENAME", _fileName);
					localBroadcastManager.sendBroadcast(_broadcastIntent);
				}
			} else if("com.mivorio.dev661033.app945972.Podcast36450.PlaylistManager.action.EXPAND".equals(_action)) {
				setStatus(PlaylistStatus.EXPANDING);
				Playlist _inputPlaylist = currentPlaylist;
				String _currentPlaylistId = null;
				Playlist _playlist = null;
				boolean _saveAfterExpanding = false;
				// EXPAND works on the playlist left by an earlier LOAD or setCurrentPlaylist; with
				// none, it fails at once.
				if(_inputPlaylist == null) {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
					return;
				}
				_currentPlaylistId = _inputPlaylist.id;
				// Each of the four ids must name a string-array resource, because each one is
				// passed straight to getStringArray below.
				final int _filesId = _intent
					.getIntExtra("com.mivorio.dev661033.app945972.PlaylistManager.extra.FILES_RES_ID", 0);
				final int _titlesId = _intent
					.getIntExtra("com.mivorio.dev661033.app945972.PlaylistManager.extra.TITLES_RES_ID",
						0);
				final int _descriptionsId = _intent
					.getIntExtra("com.mivorio.dev661033.app945972.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
						0);
				final int _trackTypesId = _intent
					.getIntExtra("com.mivorio.dev661033.app945972.PlaylistManager.extra.TRACK_TYPES_RES_ID",
						0);
				final String _saveFileName = _intent
					.getStringExtra("com.mivorio.dev661033.app945972.PlaylistManager.extra.FILENAME");
				// A null file name passes this check, so saving can still be asked for;
				// savePlaylist then rejects the null name and reports ERROR_SAVING.
				if(!"".equals(_saveFileName)) {
					_saveAfterExpanding = _intent
						.getBooleanExtra("com.mivorio.dev661033.app945972.PlaylistManager.extra.SAVE_AFTER_EXPANDING",
							false);
				}
				if(cancelled) {
					setStatus(PlaylistStatus.CANCELLED_EXPANDING);
					broadcastError(null, _inputPlaylist.id);
					return;
				} else if(_inputPlaylist != null) {
					final Resources _resources = getResources();
					if(_resources != null) {
						playlistExpander = new Playlist.PlaylistExpander(_inputPlaylist.id, _inputPlaylist.title);
						if(playlistExpander != null) {
							final String[] _files = _resources.getStringArray(_filesId);
							final String[] _titles = _resources.getStringArray(_titlesId);
							final String[] _descriptions = _resources.getStringArray(_descriptionsId);
							final String[] _trackTypes = _resources.getStringArray(_trackTypesId);
							// Copies the metadata that the expander does not take in its
							// constructor, so the rebuilt playlist keeps it.
							playlistExpander.description = _inputPlaylist.description;
							playlistExpander.author = _inputPlaylist.author;
							playlistExpander.imageUrl = _inputPlaylist.imageUrl;
							playlistExpander.link = _inputPlaylist.link;
							_playlist = playlistExpander.expand(_files, _titles, _descriptions, _trackTypes).build();
						}
					}
				}
				if(playlistExpander != null && playlistExpander.isCancelled()) {
					setStatus(PlaylistStatus.CANCELLED_EXPANDING);
					broadcastError(null, _currentPlaylistId);
					return;
				}
				if(_playlist != null) {
					setStatus(PlaylistStatus.EXPANDED);
					// AudioService receives the expanded playlist, before currentPlaylist is
					// swapped for it.
					AudioService.onPlaylistExpanded(_playlist);
					if(_playlist != null) {
						final Intent _broadcastIntent = new Intent();
						_broadcastIntent
							.setAction(
								"com.mivorio.dev661033.app945972.Podcast36450.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
						_broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
						// currentPlaylist is replaced before the broadcast is sent, so receivers
						// calling getCurrentPlaylist get the expanded playlist.
						currentPlaylist = _playlist;
						_broadcastIntent.putExtra(
							"com.mivorio.dev661033.app945972.PlaylistManager.extra.PLAYLIST_ID",
							_playlist.id);
						localBroadcastManager.sendBroadcast(_broadcastIntent);
					}
					// Saving runs after the expanded broadcast, so receivers see PLAYLIST_EXPANDED
					// before PLAYLIST_SAVED or the save error.
					if(_saveAfterExpanding) {
						savePlaylist(_playlist, _saveFileName);
					}
				} else {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, _currentPlaylistId);
				}
			} else if("com.mivorio.dev661033.app945972.Podcast36450.PlaylistManager.action.SAVE".equals(_action)) {
				// Saves whatever currentPlaylist holds; if it is null, savePlaylist reports
				// ERROR_SAVING.
				setStatus(PlaylistStatus.SAVING);
				final String _saveFileName = _intent
					.getStringExtra("com.mivorio.dev661033.app945972.PlaylistManager.extra.FILENAME");
				savePlaylist(currentPlaylist, _saveFileName);
			} else if("com.mivorio.dev661033.app945972.Podcast36450.PlaylistManager.action.CANCEL".equals(_action)) {
				// cancelling is handled in onStartCommand
			}
		}
	}

	/**
	 * Runs on the main thread as each intent arrives, so CANCEL takes effect while the worker is
	 * still busy with an earlier intent.
	 */
	@Override
	public int onStartCommand(Intent _intent, int _flags, int _startId) {
		if(_intent != null) {
			final String _action = _intent.getAction();
			if("com.mivorio.dev661033.app945972.Podcast36450.PlaylistManager.action.CANCEL".equals(_action)) {
				cancelled = true;
				if(playlistLoader != null) {
					playlistLoader.cancelMode = Playlist.PlaylistLoader.CancelMode.CANCEL;
				}
				if(playlistExpander != null) {
					playlistExpander.cancel();
				}
				stopSelf();
			}
		}
		// The CANCEL intent is still queued by the superclass; onHandleIntent later receives it
		// and does nothing with it.
		return super.onStartCommand(_intent, _flags, _startId);
	}

}

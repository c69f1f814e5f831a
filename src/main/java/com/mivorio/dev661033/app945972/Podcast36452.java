/*
 * Shows a podcast's episode list in a RecyclerView and drives playback, downloads, track info and
 * ringtone setting by talking to AudioService, AudioCacheService, SetRingtoneService and the
 * playlist manager. The playlist is either built in onCreate from the track resource arrays or
 * produced later by the playlist manager, which hands it over through its static loaded-playlist
 * slot and announces it with local broadcasts. onStart binds the audio and cache services and
 * registers four local receivers, and onStop undoes all of it, so those two methods must stay
 * paired. Because the service bind and the playlist can arrive in either order, auto-play is
 * checked both in the audio connection callback and in refreshList, and whichever sees both first
 * consumes the request. CacheSyncTask reconciles cache entries with files on disk and with the
 * player state whenever the playlist, the cache service or the cache file becomes available.
 */
package com.mivorio.dev661033.app945972;

import android.Manifest;
import android.app.Dialog;
import android.app.PendingIntent;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.AssetFileDescriptor;
import android.media.AudioManager;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.IBinder;
import android.provider.Settings;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.telephony.TelephonyManager;
import android.text.format.DateUtils;
import android.view.ContextMenu;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.WindowManager;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.io.IOException;
import java.util.Date;

public class Podcast36452 extends MivorioActivity
		implements View.OnClickListener, EpisodeListener.ItemClickListener, EpisodeListener.ItemContextMenuListener,
		PlaylistAdapter.AdapterClickListener, PlaylistAdapter.AdapterContextListener {
	/**
	 * Dialog IDs passed to showDialog and removeDialog; onCreateDialog and onPrepareDialog switch
	 * on them, so the two values must stay distinct from each other and from any IDs the base
	 * activity uses.
	 */
	private static final int DIALOG_TRACK_INFO = 2;
	private static final int DIALOG_GETTING_TRACK_INFO = 3;

	/**
	 * Inflated each time onCreateDialog builds the info dialog and then filled by onPrepareDialog;
	 * onSaveInstanceState reads its scroll view so the scroll offset survives recreation.
	 */
	private View trackInfoView;
	/**
	 * Stays -1 until onCreate asks ResourceNames for the app name resource; both share paths pass
	 * it to ResourceNames.getName for the fallback share text.
	 */
	int appNameResId = -1;

	private int defaultTitleColor = -536870913;
	private int defaultTextColor = -536870913;

	protected RecyclerView recyclerView;
	protected  LinearLayoutManager layoutManager;

	/**
	 * serviceBinding is set as soon as bindService is called and serviceBound only when the
	 * connection callback arrives; onStart checks both so a bind still in flight is not repeated,
	 * and onStop unbinds when either is set.
	 */
	private boolean serviceBound = false;
	private boolean serviceBinding = false;
	private AudioService audioService;
	private AudioServiceReceiver audioReceiver;
	/**
	 * Same pair of flags for the cache service connection, with the same meaning and the same
	 * handling in onStart and onStop.
	 */
	private boolean cacheBound;
	private boolean cacheBinding;
	private AudioCacheService cacheService;
	private AudioCacheServiceReceiver cacheReceiver;
	/**
	 * Set to null when the cache service disconnects so no callback into the dead service is kept.
	 */
	private CacheListener activeAdapterCallback;
	private Playlist playlist;
	/**
	 * Refreshed from PodcastPreferences on each onStart; the play button takes the download-first
	 * path only when this is DOWNLOAD.
	 */
	private PlayMode playerType = PlayMode.STREAM;
	private SetRingtoneReceiver ringtoneReceiver;
	private PlaylistManagerReceiver playlistReceiver;

	// metadata task/results
	InfoTask pendingTask;
	/**
	 * The item whose info the progress dialog is fetching; it is saved as a parcelable, so after
	 * recreation onPrepareDialog starts the fetch again for it.
	 */
	AudioItem pendingInfoItem;
	/**
	 * URL of the last live stream whose status fetch came back null; isNewMetadata compares
	 * against it so the same stream is not fetched again and the dialog shows only the title.
	 */
	volatile String lastBadHtml;
	/**
	 * Text for the track info dialog, written by showTrackInfo and saved and restored across
	 * recreation; showTrackInfo sets artist, album and year to empty on each call, so those
	 * sections are hidden unless restored values are non-empty.
	 */
	String trackInfoTitle, trackInfoAlbum, trackInfoArtist, trackInfoYear, trackInfoShoutcast,
			trackInfoDescription;
	/**
	 * True while the info dialog should be on screen; its OK and cancel handlers clear it, and
	 * onPrepareDialog does not fill the view when it is false.
	 */
	boolean showingTrackInfo;
	int trackInfoScrollY;

	// ringtone feature availability
	private boolean ringtoneAllowed = false;
	/**
	 * These flags gate context-menu groups 1 to 3 in onContextItemSelected; when a flag is false,
	 * choosing that entry does nothing.
	 */
	private boolean notificationAllowed = false;
	private boolean alarmAllowed = false;
	/**
	 * The pair is kept while the flow passes through the rationale dialog, the system settings
	 * screen and the permission prompt, and is reset to -1 when the flow finishes or the user
	 * declines.
	 */
	private int pendingPermissionType = -1; // one of the RINGTONE_TYPE_* constants
	private int pendingPermissionTrack = -1; // track index that needs a permission

	// config flags
	private static boolean debugMode = true;
	/**
	 * Static, so one checker is shared by all instances; isParentReachable asks it with the
	 * "material" key.
	 */
	private static MivorioActivity.ParentReachabilityChecker appStatus = new MivorioActivity.ParentReachabilityChecker();
	private boolean shareEnabled = true;

	/**
	 * True when the track resources can be expanded by the playlist manager; restored from saved
	 * state, it decides whether onRestart reloads or re-expands and whether onStop re-saves the
	 * playlist.
	 */
	private boolean playlistExpandable;
	/**
	 * Set only for a fresh launch that did not come from a notification; it is consumed once by
	 * whichever of the connection callback and refreshList first sees both a playlist and a
	 * service.
	 */
	private boolean autoStartPending;
	/**
	 * Set to true in onRetainCustomNonConfigurationInstance and back to false in onPause.
	 */
	private boolean retainingConfig;

	// menu
	private MenuItem refreshMenuItem;
	/**
	 * refreshSpinning means a spinner was requested before the refresh menu item existed;
	 * onCreateOptionsMenu starts it once the item is found. needRefreshAction decides whether the
	 * refresh item stays in the menu at all.
	 */
	private boolean refreshSpinning;
	private boolean needRefreshAction;
	private boolean shareMenuVisible = true;

	/**
	 * Obtained in onCreate; all four receivers registered in onStart use it, so their broadcasts
	 * stay inside this process.
	 */
	private LocalBroadcastManager broadcastManager;

	private SeekBar seekBar;
	private TextView currentTimeView;
	/**
	 * A Handler built with no arguments uses the looper of the thread that creates it; activities
	 * are created on the main thread, so runnables posted here run on the UI thread.
	 */
	final private Handler handler = new Handler();
	private boolean blinkVisible = false;
	/**
	 * Each tick flips the current-time label between visible and invisible; blinkVisible holds the
	 * state the next tick applies.
	 */
	private BlinkTimer timeBlinker = new BlinkTimer(new Runnable() {
		@Override
		public final void run() {
			if (currentTimeView != null) {
				currentTimeView.setVisibility(blinkVisible ? View.VISIBLE : View.INVISIBLE);
				blinkVisible = !blinkVisible;
			}
		}
	});
	/**
	 * Copies the service position into the seek bar and time label, then reposts itself after 1000
	 * ms only while the service is playing, so the loop ends by itself once playback pauses or
	 * stops. It returns at once after onDestroy, because audioService is null by then.
	 */
	private Runnable positionUpdater = new Runnable() {
		@Override
		public final void run() {
			if (audioService == null || seekBar == null) {
				return;
			}

			int position = audioService.getPosition();
			if (position != -1) {
				seekBar.setProgress(position);

				// The label is looked up on first use and then kept in the field.
				if (currentTimeView == null) {
					currentTimeView = (TextView)findViewById(R.id.time_current);
				}
				if (currentTimeView != null) {
					currentTimeView.setText(TimeFormatter.formatMillis(position));
				}
			}
			else {
				// A position of -1 is still written to the bar, and the label shows 0:00.
				seekBar.setProgress(position);
				if (currentTimeView == null) {
					currentTimeView = (TextView)findViewById(R.id.time_current);
				}
				if (currentTimeView != null) {
					currentTimeView.setText("0:00");
				}
			}
			if (audioService.isPlaying()) {
				seekBar.postDelayed(positionUpdater, 1000L);
			}
		}
	};
	/**
	 * Cached lookup of the title label; playTrack and onStop reset it to null so the next
	 * setStatusText looks it up again in the current layout.
	 */
	private TextView trackTitleView;
	/**
	 * Saved in onSaveInstanceState and shown again by onCreate after recreation.
	 */
	String statusText;

	/**
	 * One Toast is reused by setRepeatMode, so quick repeated taps replace the text instead of
	 * queuing several toasts.
	 */
	private Toast toast = null;
	private int toolbarColor;

	/**
	 * Holds the latest sync task; each place that starts one cancels the previous task first, and
	 * the cancelled task skips its onPostExecute.
	 */
	private CacheSyncTask cacheSyncTask;
	private int displayRotation = -1;
	/**
	 * Track index from the launching intent's "AutoPlayTrack" extra; -1 means none, and it is
	 * reset to -1 once handled even when playback was not started.
	 */
	private int autoPlayTrack = -1;

	private ServiceConnection audioConnection = new ServiceConnection() {
		@Override
		public final void onServiceConnected(ComponentName className, IBinder service) {
			// The binder carries a reference to the service instance; get() yields the live
			// AudioService, whose methods are then called directly.
			audioService = (AudioService)((ServiceBinder)service).serviceReference.get();
			serviceBound = true;

			// nothing more to do until the playlist has been loaded
			if (playlist != null && audioService != null) {
				Playlist sharedPlaylist = audioService.getPlaylist();
				if (sharedPlaylist != null && sharedPlaylist.size() != 0) {
					// When the service already holds a playlist with the same ID, the activity
					// adopts the service's object, so the current index and player state the
					// service keeps are what the list draws.
					if (playlist.isSamePlaylist(sharedPlaylist)) {
						// use the shared playlist since it has our ID
						playlist = sharedPlaylist;

						audioService.playerType = 2;
						audioService.setAutoStart(true);

						// let adapter know how to draw the playlist
						PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
						if (adapter != null) {
							adapter.setPlaylist(sharedPlaylist);
						}
					}
				}
				else {
					// service has no playlist yet; give it this one
					audioService.setPlaylist(playlist);
					audioService.playerType = 2;
					audioService.setAutoStart(true);
				}

				// bring cache entries up to date
				if (cacheSyncTask != null) {
					cacheSyncTask.cancel(true);
				}
				cacheSyncTask = new CacheSyncTask();
				if (cacheSyncTask != null) {
					cacheSyncTask.execute();
				}

				// auto-play if requested, only when the service is stopped or paused on another
				// playlist
				boolean startPlayback = audioService.isStopped() || audioService.isPaused() && !playlist.isSamePlaylist(audioService.getPlaylist());
				// An explicit track from the intent wins over the generic auto start at track 0;
				// both requests are cleared even when playback is not started, so auto-play
				// happens at most once.
				if (autoPlayTrack >= 0) {
					if (startPlayback) {
						playTrack(autoPlayTrack);
					}
					autoPlayTrack = -1;
					autoStartPending = false;
				}
				else if (autoStartPending) {
					if (startPlayback) {
						playTrack(0);
					}
					autoStartPending = false;
				}
			}

			// Rebuilds the options menu so the go-to-current-track item reflects the newly known
			// service.
			supportInvalidateOptionsMenu();
		}

		@Override
		public final void onServiceDisconnected(ComponentName name) {
			// Only the flag is cleared; audioService keeps pointing at the old instance until
			// onDestroy.
			serviceBound = false;
		}
	};

	private ServiceConnection cacheConnection = new ServiceConnection() {
		@Override
		public final void onServiceConnected(ComponentName className, IBinder service) {
			// Same binder unwrapping as the audio connection; cacheBound is set before any use of
			// the service below.
			cacheService = (AudioCacheService)((ServiceBinder)service).serviceReference.get();
			cacheBound = true;

			// The file is selected before it is loaded; the LOADED broadcast for either name makes
			// AudioCacheServiceReceiver run the sync again.
			cacheService.selectFile("audio_cache.dat");
			cacheService.loadFromStorage("Podcast36452_cache.dat");

			// When the service is already playing this playlist, auto start is turned on again now
			// that the cache is known.
			if (audioService != null && playlist != null
					&& playlist.isSamePlaylist(audioService.getPlaylist())) {
				audioService.setAutoStart(true);
			}

			// tell recyclerview adapter about the cache
			PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
			if (adapter != null) {
				adapter.setCacheListener(cacheService);
			}

			// bring cache entries up to date
			if (cacheSyncTask != null) {
				cacheSyncTask.cancel(true);
			}
			cacheSyncTask = new CacheSyncTask();
			if (cacheSyncTask != null) {
				cacheSyncTask.execute();
			}
		}

		@Override
		public final void onServiceDisconnected(ComponentName name) {
			// The adapter is told to forget the cache so it does not query a service that has gone
			// away.
			cacheBound = false;
			activeAdapterCallback = null;

			// tell recyclerview adapter to forget about the cache
			PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
			if (adapter != null) {
				adapter.setCacheListener(null);
			}
		}
	};

	/**
	 * These values act both as the type passed through the permission flow and as the permission
	 * request code, so onRequestPermissionsResult switches on them; they are distinct from the
	 * RingtoneManager.TYPE_* values that setRingtone takes.
	 */
	private final int RINGTONE_TYPE_RINGTONE = 1;
	private final int RINGTONE_TYPE_NOTIFICATION = 2;
	private final int RINGTONE_TYPE_ALARM = 3;

	/**
	 * Builds the PendingIntent that makes AudioService play one track of this playlist, used for
	 * download-then-play: the track index, player type 2, playlist ID and manager action prefix
	 * travel as extras, and the title only when it is non-empty.
	 */
	static PendingIntent playPendingIntent(Context context, Playlist playlist, int itemIndex, String postPlayTitle,
										   int requestCode) {
		Intent playIntent = new Intent("com.mivorio.dev661033.app945972.audio.action.PLAY", null,
				context, AudioService.class);
		playIntent.putExtra("com.mivorio.dev661033.app945972.extra.TRACK_INDEX", itemIndex);
		playIntent.putExtra("com.mivorio.dev661033.app945972.extra.PLAYER_TYPE", 2);
		if (playlist != null) {
			playIntent.putExtra("com.mivorio.dev661033.app945972.extra.PLAYLIST_ID", playlist.id);
		}
		playIntent.putExtra("com.mivorio.dev661033.app945972.extra.PLAYLIST_MANAGER_PREFIX",
				Podcast36452_PlaylistManager.getActionPrefix());
		if (postPlayTitle != null && !postPlayTitle.isEmpty()) {
			playIntent.putExtra("com.mivorio.dev661033.app945972.extra.TITLE", postPlayTitle);
		}

		// A nested PendingIntent lets the service ask the playlist manager to load the saved
		// playlist file. It gets its own RequestCodes.next() code because Android matches
		// PendingIntents by request code and intent fields but not extras, so with flags 0 a
		// reused code would return an earlier PendingIntent with its old extras.
		Intent loadIntent = Podcast36452_PlaylistManager.createLoadIntent(context, "Podcast36452_playlist.json");
		playIntent.putExtra("com.mivorio.dev661033.app945972.extra.PLAYLIST_LOAD_INTENT",
				PendingIntent.getService(context, RequestCodes.next(), loadIntent, 0));

		// The caller supplies the request code for the same reason; both callers here pass a fresh
		// RequestCodes.next() value.
		return PendingIntent.getService(context, requestCode, playIntent, 0);
	}

	/**
	 * Builds the share text as title, an optional bracket of artist, album and date, then the URL,
	 * all wrapped by the listening_to string. Example: title "Ep 1", no artist, album "Show", a
	 * date and URL "u" give "Ep 1 (Show, <short date>) u". Without a title only the URL is used,
	 * and with neither an empty description is still wrapped by the resource.
	 */
	private String describeItem(AudioItem item) {
		String description = "";
		if (item != null) {
			if (item.title != null && item.title.length() > 0) {
				description = item.title;
				String artist = item.artist;
				String album = item.album;
				String date = item.date;
				boolean haveArtist = artist != null && artist.length() > 0;
				boolean haveAlbum = album != null && album.length() > 0;
				boolean haveDate = date != null && date.length() > 0;
				// The bracket appears only when at least one detail is present, and a comma goes
				// only between parts that are present.
				if (haveArtist || haveAlbum || haveDate) {
					description += " (";
					if (haveArtist) {
						description += artist;
						if (haveAlbum) {
							description += ", " + album;
						}
						if (haveDate) {
							// The stored date string is parsed and shown as an abbreviated date in
							// the device locale.
							Date dateTime = DateParser.parse(date);
							description += ", " + DateUtils.formatDateTime(this, dateTime.getTime(),
									DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL);
						}
					}
					else {
						if (haveAlbum) {
							description += album;
							if (haveDate) {
								Date dateTime = DateParser.parse(date);
								description += ", " + DateUtils.formatDateTime(this, dateTime.getTime(),
										DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL);
							}
						}
						else {
							if (haveDate) {
								Date dateTime = DateParser.parse(date);
								description += DateUtils.formatDateTime(this, dateTime.getTime(),
										DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL);
							}
						}
					}
					description += ")";
				}
				// A title is present in this branch, so the description is non-empty and a space
				// always separates it from the URL.
				if (description.length() > 0) {
					description += " ";
				}
				description += item.url;
			}
			else {
				if (item.url != null && item.url.length() > 0) {
					description = item.url;
				}
			}
		}
		return getString(R.string.listening_to, description);
	}

	/**
	 * Second step of the ringtone flow, after the write-settings check: it records the request,
	 * then needs WRITE_EXTERNAL_STORAGE before setRingtone may run.
	 */
	private void requestRingtonePermission(int type, int track) {
		this.pendingPermissionType = type;
		this.pendingPermissionTrack = track;

		if (ContextCompat.checkSelfPermission(this,
				Manifest.permission.WRITE_EXTERNAL_STORAGE)
				!= PackageManager.PERMISSION_GRANTED) {
			// permission not granted yet
			if (ActivityCompat.shouldShowRequestPermissionRationale(this,
					Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
				showPermissionRationale(getString(R.string.file_save_permission_request),
						new DialogInterface.OnClickListener() {
							@Override
							public final void onClick(DialogInterface dialog, int which) {
								switch (which) {
									case DialogInterface.BUTTON_POSITIVE:
										// show permission dialog once user acknowledges the rationale
										ActivityCompat.requestPermissions(Podcast36452.this,
												new String[] {Manifest.permission.WRITE_EXTERNAL_STORAGE},
												pendingPermissionType);
										break;
									case DialogInterface.BUTTON_NEGATIVE:
									default:
										pendingPermissionType = -1;
										pendingPermissionTrack = -1;
										break;
								}
							}
						},
						new DialogInterface.OnCancelListener() {
							@Override
							public final void onCancel(DialogInterface dialog) {
								pendingPermissionType = -1;
								pendingPermissionTrack = -1;
							}
						}
				);
			}
			else {
				// just request the permission
				ActivityCompat.requestPermissions(this,
						new String[] {Manifest.permission.WRITE_EXTERNAL_STORAGE},
						type);
			}
		}
		else {
			// permission already granted
			switch (type) {
				case RINGTONE_TYPE_RINGTONE:
					setRingtone(track, RingtoneManager.TYPE_RINGTONE);
					break;
				case RINGTONE_TYPE_NOTIFICATION:
					setRingtone(track, RingtoneManager.TYPE_NOTIFICATION);
					break;
				case RINGTONE_TYPE_ALARM:
					setRingtone(track, RingtoneManager.TYPE_ALARM);
					break;
			}
			pendingPermissionType = -1;
			pendingPermissionTrack = -1;
		}
	}

	/**
	 * Asks the playlist manager to load the saved JSON playlist if it is no older than
	 * maxAgeMillis; the answer arrives as a PLAYLIST_LOADED or PLAYLIST_NOT_LOADED broadcast, and
	 * the latter triggers expandPlaylist.
	 */
	private void loadPlaylist(long maxAgeMillis) {
		Intent intent = new Intent("com.mivorio.dev661033.app945972.Podcast36452.PlaylistManager.action.LOAD", null,
				this, Podcast36452_PlaylistManager.class);
		intent.putExtra("com.mivorio.dev661033.app945972.PlaylistManager.extra.FILENAME", "Podcast36452_playlist.json");
		intent.putExtra("com.mivorio.dev661033.app945972.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);
		startService(intent);
	}

	/**
	 * Receives the result of an info fetch. The pending task and item are cleared first, so
	 * onSaveInstanceState no longer saves a finished fetch; the dialog work is posted to the UI
	 * thread handler.
	 */
	private void showTrackInfo(final AudioItem item, final AudioResult result) {
		pendingTask = null;
		pendingInfoItem = null;
		if (handler != null) {
			handler.post(new Runnable() {
				@Override
				public final void run() {
					// removeDialog discards the managed progress dialog, so onCreateDialog builds
					// a new one next time.
					removeDialog(DIALOG_GETTING_TRACK_INFO);

					// set text for track info popup
					String trackInfo = "";
					final String separator = System.getProperty("line.separator");
					String trackTitle;
					// AudioResult.empty() is compared by reference, as returned by the callers
					// here for no info. With a song title, title "Show" and song "Song" give
					// "Show", a blank line, then "Song".
					if (result == null || result == AudioResult.empty()) {
						trackTitle = item.title;
					}
					else {
						if (result.getSongTitle().length() > 0) {
							trackTitle = item.title + separator + separator + result.getSongTitle();
						} else {
							trackTitle = item.title;
						}
						// A non-zero streamStatus shows the online text; the listener, peak, max
						// and bitrate lines follow, one per line.
						trackInfo = getString(result.streamStatus != 0 ?
								R.string.metadata_status_online : R.string.metadata_status_offline) + separator;
						trackInfo += getString(R.string.metadata_current_listeners, result.currentListeners,
								result.uniqueListeners) + separator;
						trackInfo += getString(R.string.metadata_peak_listeners, result.peakListeners) + separator;
						trackInfo += getString(R.string.metadata_max_listeners, result.maxListeners) + separator;
						trackInfo += getString(R.string.metadata_bitrate, result.bitrate);
					}
					trackInfoTitle = trackTitle;

					trackInfoShoutcast = trackInfo;
					trackInfoArtist = "";
					trackInfoAlbum = "";
					trackInfoYear = "";
					trackInfoDescription = item.description;
					trackInfoScrollY = 0;
					showingTrackInfo = true;
					showDialog(DIALOG_TRACK_INFO);

					// A live stream with a null result is remembered, so opening its info again
					// skips the fetch and shows just the title.
					if (item.type.isLiveStream() && result == null) {
						lastBadHtml = item.url;
					}
				}
			});
		}
	}

	/**
	 * Both buttons share one click listener, which tells them apart by the which argument; Back or
	 * a tap outside goes to the cancel listener instead.
	 */
	private void showPermissionRationale(final String message, DialogInterface.OnClickListener onClickListener,
										 DialogInterface.OnCancelListener onCancelListener) {
		new android.support.v7.app.AlertDialog.Builder(this).setMessage(message).setPositiveButton(android.R.string.ok, onClickListener).setNegativeButton(android.R.string.cancel, onClickListener).setOnCancelListener(onCancelListener)
				.create().show();
	}

	/**
	 * A null URL gives false, so onPrepareDialog shows empty info instead of starting a fetch.
	 */
	private boolean isNewMetadata(String responseUrl) {
		return responseUrl != null && !responseUrl.equals(lastBadHtml);
	}

	/**
	 * First step of the ringtone flow when the app may not write system settings: after the
	 * rationale, the system settings screen opens with request code 50, and onActivityResult
	 * resumes the flow from the saved pending pair.
	 */
	private void requestWriteSettingsPermission(int type, int track) {
		this.pendingPermissionType = type;
		this.pendingPermissionTrack = track;

		showPermissionRationale(getString(R.string.write_settings_permission_request),
				new DialogInterface.OnClickListener() {
					@Override
					public final void onClick(DialogInterface dialog, int which) {
						switch (which) {
							case DialogInterface.BUTTON_POSITIVE:
								// use system settings to allow WRITE_SETTINGS permission
								Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
								// The package URI makes the settings screen open on this app's own
								// entry.
								intent.setData(Uri.parse("package:com.mivorio.dev661033.app945972"));
								startActivityForResult(intent, 50);
								break;
							case DialogInterface.BUTTON_NEGATIVE:
							default:
								pendingPermissionType = -1;
								pendingPermissionTrack = -1;
								break;
						}
					}
				},
				new DialogInterface.OnCancelListener() {
					@Override
					public final void onCancel(DialogInterface dialog) {
						pendingPermissionType = -1;
						pendingPermissionTrack = -1;
					}
				}
		);
	}

	/**
	 * The text is kept in statusText even when the label is missing, so it can be saved and shown
	 * again after recreation.
	 */
	private void setStatusText(String text) {
		statusText = text;

		if (trackTitleView == null) {
			trackTitleView = (TextView)findViewById(R.id.track_title);
		}
		if (trackTitleView != null) {
			trackTitleView.setText(text);
		}
	}

	/**
	 * Plays one track through the service. The playlist cursor moves before the checks, so it
	 * moves even when the adapter has no such item or the service is not bound yet.
	 */
	private void playTrack(int trackIndex) {
		if (playlist != null) {
			playlist.setCurrentIndex(trackIndex);
		}

		PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
		AudioItem item = null;
		if (adapter != null) {
			item = (AudioItem)adapter.getItem(trackIndex);
		}
		if (item == null || audioService == null) {
			return;
		}

		// update playlist
		audioService.setPlaylist(playlist);
		audioService.playerType = 2;
		audioService.setAutoStart(true);

		// start service and bind to it
		Intent service = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
		service.putExtra("com.mivorio.dev661033.app945972.extra.TRACK_INDEX", trackIndex);

		// Resumes from the progress stored in the cache for this URL; negative values leave
		// SEEK_TO out, and a rewind from the context menu stores 0 so the next play starts from
		// the beginning.
		if (cacheService != null) {
			int seekTo = cacheService.getProgress(item.url);
			if (seekTo >= 0) {
				service.putExtra("com.mivorio.dev661033.app945972.extra.SEEK_TO", seekTo);
			}
		}
		startService(service);

		// Dropped so the next setStatusText looks the label up again.
		trackTitleView = null;
		// A bind is made only when none is in place, and serviceBinding makes onStop unbind it.
		if (!serviceBound) {
			serviceBinding = true;
			bindService(service, audioConnection, Context.BIND_AUTO_CREATE);
		}
	}

	/**
	 * Takes a RingtoneManager type and checks, in order, mounted external storage, a playlist, a
	 * valid index, a non-live track and, for ringtones only, a phone; it then hands the item,
	 * folder and type to SetRingtoneService, whose result arrives at SetRingtoneReceiver.
	 */
	private void setRingtone(int trackIndex, int type) {
		// A local copy keeps every check and the intent below on the same playlist object.
		final Playlist playlist = this.playlist;

		// "mounted" is the value of Environment.MEDIA_MOUNTED; any other storage state stops the
		// request with a toast.
		if (!"mounted".equals(Environment.getExternalStorageState())) {
			Toast.makeText(this,
					getString(R.string.unable_to_set_no_external_storage, getRingtoneTypeName(type)),
					Toast.LENGTH_LONG).show();
			return;
		}

		AudioItem item = null;
		if (playlist != null) {
			if (playlist.isValidIndex(trackIndex)) {
				item = playlist.getItem(trackIndex);
			}
		}
		else {
			Toast.makeText(this,
					R.string.error_no_playlist,
					Toast.LENGTH_LONG).show();
			return;
		}

		if (item != null) {
			if (item.type.isLiveStream()) {
				Toast.makeText(this,
						getString(R.string.unable_to_set_live_stream, getRingtoneTypeName(type)),
						Toast.LENGTH_LONG).show();
			}
			else {
				// ringtones need a phone; a missing telephony service counts as having one
				TelephonyManager telMgr = (TelephonyManager)getSystemService(Context.TELEPHONY_SERVICE);
				boolean hasPhoneService = telMgr == null || telMgr.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
				// Only the ringtone type needs a phone; notification and alarm sounds go on
				// without one.
				if (!hasPhoneService && type == RingtoneManager.TYPE_RINGTONE) {
					Toast.makeText(this,
							R.string.unable_to_set_ringtone_on_wifi,
							Toast.LENGTH_LONG).show();
					return;
				}

				// pass ringtone request along to service
				Intent setRingtoneIntent = new Intent(this, SetRingtoneService.class);
				setRingtoneIntent.putExtra("com.mivorio.dev661033.app945972.SetRingtoneService.AUDIO_ITEM", item);
				setRingtoneIntent.putExtra("com.mivorio.dev661033.app945972.SetRingtoneService.AUDIO_FOLDER",
						playlist.folder);
				setRingtoneIntent.putExtra("com.mivorio.dev661033.app945972.SetRingtoneService.RINGTONE_TYPE", type);
				startService(setRingtoneIntent);
			}
		}
		else {
			Toast.makeText(this,
					R.string.error_could_not_get_selected_item,
					Toast.LENGTH_LONG).show();
		}
	}

	/**
	 * Expects RingtoneManager types, not the RINGTONE_TYPE_* constants; any other value throws
	 * IllegalArgumentException.
	 */
	private String getRingtoneTypeName(int type) {
		int id;
		switch (type) {
			case RingtoneManager.TYPE_RINGTONE:
				id = R.string.ringtone;
				break;
			case RingtoneManager.TYPE_NOTIFICATION:
				id = R.string.notification_sound;
				break;
			case RingtoneManager.TYPE_ALARM:
				id = R.string.alarm_sound;
				break;
			default:
				throw new IllegalArgumentException("Invalid type: " + type);
		}

		return getString(id);
	}

	/**
	 * Yields "podcast_event".
	 */
	private static String getAnalyticsEventName() {
		return "Podcast".toLowerCase() + "_event";
	}

	/**
	 * Asks the playlist manager to rebuild the playlist from the track resource arrays and to save
	 * it afterwards. The expander carries no tracks; it only supplies the ID and modes. Its ID
	 * must equal the one in onCreate, or isSamePlaylist stops matching the playlist the service holds.
	 * The spinner started here is stopped by the PLAYLIST_EXPANDED broadcast or an ERROR_EXPANDING
	 * status.
	 */
	private void expandPlaylist() {
		Intent intent = new Intent("com.mivorio.dev661033.app945972.Podcast36452.PlaylistManager.action.EXPAND", null,
				getApplicationContext(), Podcast36452_PlaylistManager.class);
		Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
		expander.id = "Podcast36452/podcast_playlist_945972_661033_36452";
		expander.expandMode = Playlist.ExpandMode.MANUAL;
		expander.shuffleMode = currentShuffleMode();
		expander.repeatMode = Playlist.RepeatMode.OFF;
		expander.itemClassName = "com.mivorio.dev661033.app945972.Podcast36452_Episode";
		// The playlist manager takes the playlist from its static slot, so the slot is filled
		// before the service is started.
		Podcast36452_PlaylistManager.setLoadedPlaylist(expander.build());
		intent.putExtra("com.mivorio.dev661033.app945972.PlaylistManager.extra.FILES_RES_ID",
				R.array.Podcast36452_track_files);
		intent.putExtra("com.mivorio.dev661033.app945972.PlaylistManager.extra.TITLES_RES_ID",
				R.array.Podcast36452_track_titles);
		intent.putExtra("com.mivorio.dev661033.app945972.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
				R.array.Podcast36452_track_descriptions);
		intent.putExtra("com.mivorio.dev661033.app945972.PlaylistManager.extra.TRACK_TYPES_RES_ID",
				R.array.Podcast36452_track_types);
		intent.putExtra("com.mivorio.dev661033.app945972.PlaylistManager.extra.FILENAME", "Podcast36452_playlist.json");
		// Saving after expansion lets the next loadPlaylist find the JSON file instead of
		// expanding again.
		intent.putExtra("com.mivorio.dev661033.app945972.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
		startService(intent);
		startRefreshAnimation();
	}

	/**
	 * Puts the current playlist into the list and then runs any pending auto-play. The first call
	 * creates the adapter with this activity as its click and context listeners; later calls only
	 * swap the playlist and, when bound, the cache.
	 */
	private void refreshList() {
		if (recyclerView == null) {
			return;
		}

		if (recyclerView.getAdapter() == null) {
			recyclerView.setAdapter(new PlaylistAdapter(this, this, this, playlist, cacheService,
					R.layout.podcast_list_row_podcast36452));
		}
		else {
			PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
			if (adapter != null) {
				adapter.setPlaylist(playlist);
				if (cacheService != null) {
					adapter.setCacheListener(cacheService);
				}
			}
		}

		// restore list position
		SharedPreferences preferences = getPreferences(0);
		if (preferences != null) {
			int listIndex = preferences.getInt("listIndex", 0);
			if (layoutManager != null) {
				layoutManager.scrollToPosition(listIndex);
			}
		}

		// auto-play if requested
		if (playlist != null && audioService != null) {
			if (autoPlayTrack >= 0) {
				boolean playingOurPlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
				if (audioService.isStopped() || audioService.isPaused() && !playingOurPlaylist) {
					playTrack(autoPlayTrack);
				}
				autoPlayTrack = -1;
			}
			else {
				// No request is pending, so nothing is cleared or started.
				if (!autoStartPending) {
					return;
				}
				boolean playingOurPlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
				if (audioService.isStopped() || audioService.isPaused() && !playingOurPlaylist) {
					playTrack(0);
				}
			}
			autoStartPending = false;
		}
	}

	/**
	 * Starts from SEQUENTIAL and returns it; the playlist and service fallbacks below run only
	 * when that starting value is null.
	 */
	private Playlist.ShuffleMode currentShuffleMode() {
		Playlist.ShuffleMode shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
		if (shuffleMode == null) {
			if (playlist != null) {
				return playlist.shuffleMode;
			}
			if (audioService != null) {
				return audioService.getShuffleMode();
			}
			shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
		}
		return shuffleMode;
	}

	/**
	 * Stores the first fully visible row, the player state name and the current track index in
	 * this activity's preferences; commit writes them synchronously.
	 */
	private void savePosition() {
		if (layoutManager != null) {
			int firstVisible = layoutManager.findFirstCompletelyVisibleItemPosition();
			// -1 means no row is fully visible, for example in an empty list, and is stored as 0.
			if (firstVisible == -1) {
				firstVisible = 0;
			}
			SharedPreferences preferences = getPreferences(0);
			if (preferences != null) {
				SharedPreferences.Editor editor = preferences.edit();
				if (editor != null) {
					editor.putInt("listIndex", firstVisible);
					if (playlist != null) {
						editor.putString("playerState", playlist.playerState.name());
						editor.putInt("currentTrack", playlist.getCurrentIndex());
					}
					editor.commit();
				}
			}
		}
	}

	/**
	 * True only when a service is known, a playlist exists and the service holds a playlist with
	 * the same ID.
	 */
	private boolean isPlayingThisPlaylist() {
		return audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist());
	}

	/**
	 * Android 6.0 (API 23) added a runtime check for writing system settings; earlier versions
	 * grant it at install time, so true is returned.
	 */
	private boolean canWriteSettings() {
		if (Build.VERSION.SDK_INT >= 23) {
			return Settings.System.canWrite(this);
		}
		return true;
	}

	/**
	 * Replaces the refresh item with a spinner layout; before the menu exists it only records the
	 * request for onCreateOptionsMenu.
	 */
	private void startRefreshAnimation() {
		// if the menu item isn't there yet, start the animation once it is
		if (refreshMenuItem != null) {
			android.support.v4.view.MenuItemCompat.setActionView(refreshMenuItem, R.layout.refresh_action_view);
			refreshSpinning = false;
		}
		else {
			refreshSpinning = true;
		}
	}

	private void stopRefreshAnimation() {
		if (refreshMenuItem != null) {
			android.support.v4.view.MenuItemCompat.setActionView(refreshMenuItem, null);
		}
		refreshSpinning = false;
	}

	/**
	 * Hands the current playlist over through the static slot and asks the manager to write it to
	 * the JSON file; the manager answers with a PLAYLIST_SAVED broadcast.
	 */
	private void savePlaylist() {
		Intent intent = new Intent("com.mivorio.dev661033.app945972.Podcast36452.PlaylistManager.action.SAVE", null,
				this, Podcast36452_PlaylistManager.class);
		intent.putExtra("com.mivorio.dev661033.app945972.PlaylistManager.extra.FILENAME", "Podcast36452_playlist.json");
		Podcast36452_PlaylistManager.setLoadedPlaylist(playlist);
		startService(intent);
	}

	// point audioService to the new playlist, matching the previously playing track
	private void syncServicePlaylist(Playlist newPlaylist) {
		if (audioService == null || newPlaylist == null) {
			return;
		}

		Playlist oldPlaylist = audioService.getPlaylist();
		if (oldPlaylist != null) {
			Playlist.sync();
			if (!oldPlaylist.sameAs(playlist)) {
				// A service playing a playlist with another ID is left untouched and is not given
				// the new playlist.
				if (!oldPlaylist.isSamePlaylist(newPlaylist)) {
					// the service is playing some other playlist
					return;
				}
				int oldTrackIndex = oldPlaylist.getCurrentIndex();
				if (oldTrackIndex == -1
						|| !AudioItem.areSame(oldPlaylist.getItem(oldTrackIndex), audioService.getCurrentItem())) {
					AudioItem oldTrack = audioService.getCurrentItem();
					if (oldTrack != null) {
						oldTrackIndex = newPlaylist.indexOf(oldTrack); // try object compare
						if (oldTrackIndex == -1) {
							oldTrackIndex = newPlaylist.indexOf(oldTrack.url); // try ID compare
						}
					}
					else {
						oldTrackIndex = -1;
					}
				}
				if (newPlaylist.isValidIndex(oldTrackIndex)) {
					newPlaylist.setCurrentIndex(oldTrackIndex);
				}
			}
			newPlaylist.playerState = audioService.getState();
		}

		// tell service to use the new playlist
		audioService.setPlaylist(newPlaylist);
		audioService.playerType = 2;
	}

	/**
	 * A tap opens the episode detail page, launched through AdLoader.launch. The
	 * playlist travels through the playlist manager's static slot, not the intent.
	 */
	@Override
	public final void onItemClick(int position) {
		if (position < 0) {
			return;
		}

		// go to track detail page
		Intent intent = new Intent(this, Podcast36452_Episode.class);
		// CLEAR_TOP makes Android close any activities above an existing instance of the episode
		// screen instead of stacking a new copy.
		intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
		intent.putExtra("TRACK_INDEX", position);
		Podcast36452_PlaylistManager.setLoadedPlaylist(playlist);
		AdLoader.launch(this, new ActivityLauncher(this, intent));
	}

	/**
	 * Builds the long-press menu for one row. Each entry's group ID selects the action in
	 * onContextItemSelected and its item ID carries the row position. Download and stream entries
	 * appear only for remote tracks not yet in the cache; play, pause, stop, rewind and delete
	 * depend on whether the row is the current track of the service's playlist. With no cache
	 * service only Share can appear.
	 */
	@Override
	public final void onCreateItemContextMenu(ContextMenu menu, int position) {
		if (playlist == null || !playlist.isValidIndex(position)) {
			return;
		}

		AudioItem item = playlist.getItem(position);
		if (item != null) {
			menu.setHeaderTitle(item.title);
		}
		else {
			menu.setHeaderTitle(R.string.audio_context_menu_title);
		}

		if (cacheService != null) {
			if (item != null && item.isRemote() && !item.isLocalFile() && !cacheService.isCached(item.url)) {
				// remote track that hasn't been downloaded
				if (debugMode) {
					CacheItem.CacheStatus status;
					// Download entries appear only when the entry is not already queued,
					// downloading, downloaded or playing; download-and-play is also hidden while
					// the track is streaming.
					boolean canDownload = cacheService != null
							&& (status = cacheService.getState(item.url)) != CacheItem.CacheStatus.QUEUED
							&& status != CacheItem.CacheStatus.DOWNLOADING
							&& status != CacheItem.CacheStatus.DOWNLOADED
							&& status != CacheItem.CacheStatus.PLAYING;
					if (canDownload) {
						if (cacheService.getState(item.url) != CacheItem.CacheStatus.STREAMING) {
							menu.add(11, position, 0, R.string.audio_context_menu_download_and_play);
						}
						menu.add(12, position, 0, R.string.audio_context_menu_download);
					}
				}

				if (cacheService != null && cacheService.getState(item.url) == CacheItem.CacheStatus.DOWNLOADING) {
					menu.add(13, position, 0, R.string.audio_context_menu_cancel_download);
				}

				CacheItem.CacheStatus status;
				// Streaming is offered unless the track is already streaming, downloading,
				// downloaded or playing.
				boolean canStream = cacheService != null
						&& (status = cacheService.getState(item.url)) != CacheItem.CacheStatus.STREAMING
						&& status != CacheItem.CacheStatus.DOWNLOADING
						&& status != CacheItem.CacheStatus.DOWNLOADED
						&& status != CacheItem.CacheStatus.PLAYING;
				if (canStream) {
					menu.add(14, position, 0, R.string.audio_context_menu_stream);
				}

				// A row counts as the current track only when the service holds this playlist and
				// the row is the playlist's current index.
				boolean isCurrentTrack = audioService != null && playlist.isSamePlaylist(audioService.getPlaylist())
						&& playlist.isCurrentIndex(position);
				if (isCurrentTrack && audioService.isPlaying()) {
					menu.add(16, position, 0, R.string.audio_context_menu_pause);
				}
				if (isCurrentTrack && (audioService.isPlaying() || audioService.isPaused())) {
					menu.add(17, position, 0, R.string.audio_context_menu_stop);
					if (audioService != null && audioService.getPosition() > 0) {
						menu.add(18, position, 0, R.string.audio_context_menu_rewind);
					}
				}
				else if (cacheService.getProgress(item.url) > 0) {
					menu.add(18, position, 0, R.string.audio_context_menu_rewind);
				}
			}
			else {
				// local or downloaded track
				boolean isCurrentTrack = audioService != null && playlist.isSamePlaylist(audioService.getPlaylist())
						&& playlist.isCurrentIndex(position);
				// For local or downloaded tracks the decision uses the playlist's stored player
				// state rather than querying the service.
				AudioService.PlaybackState state = playlist.playerState;
				if (!isCurrentTrack || state != AudioService.PlaybackState.Playing) {
					menu.add(15, position, 0, R.string.audio_context_menu_play);
				}
				if (isCurrentTrack) {
					if (state == AudioService.PlaybackState.Playing || state == AudioService.PlaybackState.Preparing) {
						menu.add(16, position, 0, R.string.audio_context_menu_pause);
					}
					if (state != AudioService.PlaybackState.Stopped) {
						menu.add(17, position, 0, R.string.audio_context_menu_stop);
					}
					if (audioService != null && audioService.getPosition() > 0) {
						menu.add(18, position, 0, R.string.audio_context_menu_rewind);
					}
				}
				else if (cacheService.getProgress(item.url) > 0) {
					menu.add(18, position, 0, R.string.audio_context_menu_rewind);
				}
				if (item != null && cacheService.isCached(item.url)) {
					menu.add(19, position, 0, R.string.audio_context_menu_delete);
				}
			}
		}

		if (shareEnabled) {
			menu.add(4, position, 0, R.string.audio_context_menu_share);
		}
	}

	/**
	 * Code 50 is the return from the system write-settings screen opened by
	 * requestWriteSettingsPermission; if the permission is now held, the flow resumes with the
	 * storage permission step, otherwise the pending pair is dropped.
	 */
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		if (requestCode == 50) {
			// returning from the WRITE_SETTINGS system screen
			if (canWriteSettings()) {
				if (pendingPermissionType != -1 && pendingPermissionTrack != -1) {
					requestRingtonePermission(pendingPermissionType, pendingPermissionTrack);
				}
			}
			else {
				pendingPermissionType = -1;
				pendingPermissionTrack = -1;
			}
		}

		super.onActivityResult(requestCode, resultCode, data);
	}

	@Override
	public void onBackPressed() {
		super.onBackPressed();
	}

	/**
	 * Handles the playback buttons. Play, pause and stop send actions to the service and do
	 * nothing while it is unbound; prev and next go to the service only when it plays this
	 * playlist, otherwise they just move this playlist's cursor and redraw the list.
	 */
	@Override
	public void onClick(View view) {
		if (view == null) {
			return;
		}

		int id = view.getId();
		if (id == R.id.play) {
			if (audioService == null) {
				return;
			}

			// update playlist
			audioService.setPlaylist(playlist);
			audioService.playerType = 2;

			// start service
			Intent service = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
			service.putExtra("com.mivorio.dev661033.app945972.extra.TRACK_INDEX",
					playlist != null ? playlist.getCurrentIndex() : 0);
			service.putExtra("com.mivorio.dev661033.app945972.extra.PLAYER_TYPE", 2);
			AudioItem item = playlist != null ? playlist.getItem(playlist.getCurrentIndex()) : null;
			// In DOWNLOAD mode a stopped player gets a remote track downloaded first, then plays it
			// from the file.
			if (playerType == PlayMode.DOWNLOAD && audioService.isStopped() && item != null && item.isRemote() && cacheService != null && !cacheService.isCached(item.url)) {
				cacheService.startDownload(item.url, false, true, playPendingIntent(this, playlist, playlist.getCurrentIndex(), item.title, RequestCodes.next()));
			}
			else {
				startService(service);
			}

			// analytics values; not sent anywhere
			getAnalyticsEventName();
			getActivityTitleForAnalytics();
		}
		else if (id == R.id.pause) {
			if (audioService == null) {
				return;
			}
			startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
		}
		else if (id == R.id.stop) {
			if (audioService == null) {
				return;
			}

			// tell service to stop
			startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
		}
		else if (id == R.id.prev) {
			if (isPlayingThisPlaylist()) {
				startService(new Intent(audioService.getPreviousAction(), null, this, audioService.getClass()));
			}
			else if (playlist != null) {
				playlist.previous();

				RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
			}
			else {
				Toast.makeText(this,
						R.string.error_no_playlist,
						Toast.LENGTH_LONG).show();
			}
		}
		else if (id == R.id.next) {
			if (isPlayingThisPlaylist()) {
				startService(new Intent(audioService.getNextAction(), null, this, audioService.getClass()));
			}
			else if (playlist != null) {
				playlist.next(Playlist.AdvanceMode.MANUAL);

				RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
			}
			else {
				Toast.makeText(this,
						R.string.error_no_playlist,
						Toast.LENGTH_LONG).show();
			}
		}
		else if (id == R.id.indicator_shuffle) {
			// the shuffle mode itself is left unchanged
			if (currentShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) {
				getString(R.string.audio_shuffle_is_on);
			}
			else {
				getString(R.string.audio_shuffle_is_off);
			}
		}
		else if (id == R.id.indicator_repeat) {
			// Each tap moves one step around the cycle OFF, ONE_TRACK, ALL_TRACKS and back to OFF,
			// with a toast naming the new mode.
			switch (playlist != null ? playlist.repeatMode : Playlist.RepeatMode.OFF) {
				case OFF:
					setRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
					break;
				case ONE_TRACK:
					setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
					break;
				case ALL_TRACKS:
					setRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
					break;
			}
		}
	}

	/**
	 * The item ID is the track position and the group ID the action set by
	 * onCreateItemContextMenu; an ID of -1 marks an item that did not come from this menu and goes
	 * to the base class.
	 */
	@Override
	public boolean onContextItemSelected(MenuItem item) {
		int trackIndex = item.getItemId();
		if (trackIndex == -1) {
			// not a context menu item; activity can deal with it
			return super.onContextItemSelected(item);
		}

		switch (item.getGroupId()) {
			case 1:
				// set ringtone
				if (ringtoneAllowed) {
					if (canWriteSettings()) {
						requestRingtonePermission(RINGTONE_TYPE_RINGTONE, trackIndex);
					}
					else {
						// this is a system setting, so user has to agree to allow it
						requestWriteSettingsPermission(RINGTONE_TYPE_RINGTONE, trackIndex);
					}
				}
				break;
			case 2:
				// set notification sound
				if (notificationAllowed) {
					if (canWriteSettings()) {
						requestRingtonePermission(RINGTONE_TYPE_NOTIFICATION, trackIndex);
					}
					else {
						// this is a system setting, so user has to agree to allow it
						requestWriteSettingsPermission(RINGTONE_TYPE_NOTIFICATION, trackIndex);
					}
				}
				break;
			case 3:
				// set alarm
				if (alarmAllowed) {
					if (canWriteSettings()) {
						requestRingtonePermission(RINGTONE_TYPE_ALARM, trackIndex);
					}
					else {
						// this is a system setting, so user has to agree to allow it
						requestWriteSettingsPermission(RINGTONE_TYPE_ALARM, trackIndex);
					}
				}
				break;
			case 4: {
				// share
				if (shareEnabled) {
					String trackDescription = "";
					Intent shareIntent = null;
					if (playlist != null) {
						AudioItem fromItem = playlist.getItem(trackIndex);
						if (fromItem != null) {
							trackDescription = describeItem(fromItem);
							if (trackDescription.length() == 0) {
								trackDescription = getString(R.string.listening_to,
										ResourceNames.getName(this, appNameResId));
							}

							shareIntent = new Intent(Intent.ACTION_SEND);
							shareIntent.setType("text/plain");
							shareIntent.putExtra(Intent.EXTRA_TEXT, trackDescription);
						}
						else {
							Toast.makeText(this,
									R.string.error_could_not_get_selected_item,
									Toast.LENGTH_LONG).show();
						}
					}
					else {
						Toast.makeText(this,
								R.string.error_no_playlist,
								Toast.LENGTH_LONG).show();
					}
					// True is returned only when a share intent was started; a missing item or
					// playlist falls through to the final return with only a toast shown.
					if (shareIntent != null) {
						startActivity(shareIntent);

						return true;
					}
				}
				break; }
			case 6:
				// track info
				if (playlist != null) {
					AudioItem multiItem = playlist.getItem(trackIndex);
					if (multiItem != null) {
						if (multiItem.type.isLiveStream()) {
							pendingInfoItem = multiItem;
							showDialog(DIALOG_GETTING_TRACK_INFO);
						}
						else {
							pendingInfoItem = multiItem;
							showDialog(DIALOG_GETTING_TRACK_INFO);
						}
					}
				}
				break;
			case 11:
				// download and play
				if (playlist != null) {
					AudioItem fromItem = playlist.getItem(trackIndex);
					if (fromItem != null && fromItem.isRemote() && !fromItem.type.isLiveStream()) {
						// The cache service fires this PendingIntent once the download completes,
						// which starts playback of the downloaded file.
						final int requestCode = RequestCodes.next();
						final PendingIntent autoplayIntent = playPendingIntent(this,
								playlist, trackIndex, fromItem.title, requestCode);
						if (autoplayIntent == null) {
							Toast.makeText(this,
									R.string.error_unable_to_start_audio_service,
									Toast.LENGTH_LONG).show();
							return true;
						}

						if (cacheService != null) {
							cacheService.startDownload(fromItem.url, false, true, autoplayIntent);
						}
						else {
							// Without a bound cache service the same request is sent as a DOWNLOAD
							// intent carrying the autoplay PendingIntent, which also starts the
							// service.
							final Intent downloadIntent = new Intent(
									"com.mivorio.dev661033.app945972.AudioCache.action.DOWNLOAD",
									null, getApplicationContext(), AudioCacheService.class);
							downloadIntent.putExtra("com.mivorio.dev661033.app945972.extra.FROM_URI", fromItem.url);
							downloadIntent.putExtra("com.mivorio.dev661033.app945972.extra.AUTOPLAY", true);
							downloadIntent.putExtra("com.mivorio.dev661033.app945972.extra.AUTOPLAY_INTENT",
									autoplayIntent);
							startService(downloadIntent);
						}

						// analytics values; not sent anywhere
						getAnalyticsEventName();
						getActivityTitleForAnalytics();
					}
				}
				return true;
			case 12:
				// download only
				if (playlist != null) {
					AudioItem fromItem = playlist.getItem(trackIndex);
					if (fromItem != null && fromItem.isRemote() && !fromItem.type.isLiveStream()) {
						if (cacheService != null) {
							cacheService.queueDownload(fromItem.url, false);
						}
						else {
							Intent downloadIntent = new Intent(
									"com.mivorio.dev661033.app945972.AudioCache.action.DOWNLOAD",
									null, getApplicationContext(), AudioCacheService.class);
							downloadIntent.putExtra("com.mivorio.dev661033.app945972.extra.FROM_URI", fromItem.url);
							downloadIntent.putExtra("com.mivorio.dev661033.app945972.extra.AUTOPLAY", false);
							startService(downloadIntent);
						}
					}
				}
				return true;
			case 13:
				// cancel download
				if (playlist != null && cacheService != null) {
					AudioItem fromItem = playlist.getItem(trackIndex);
					if (fromItem != null) {
						cacheService.cancelDownload(fromItem.url);
					}
				}
				return true;
			// Stream only shares the play path: playTrack decides streaming versus local playback
			// from the item and cache.
			case 14:
				// stream only
			case 15:
				// play
				playTrack(trackIndex);

				// analytics values; not sent anywhere
				getAnalyticsEventName();
				getActivityTitleForAnalytics();
				break;
			case 16:
				// pause
				if (audioService != null && playlist != null) {
					// Pause and stop act only on the current track of the playlist the service is
					// playing; for any other row the case breaks and true is still returned.
					boolean playingThis = playlist.isSamePlaylist(audioService.getPlaylist());
					if (playingThis && playlist.isCurrentIndex(trackIndex)) {
						audioService.playerType = 2;
						audioService.setAutoStart(true);

						Intent service = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
						startService(service);
						return true;
					}
				}
				break;
			case 17:
				// stop
				if (audioService != null && playlist != null) {
					boolean playingThis = playlist.isSamePlaylist(audioService.getPlaylist());
					if (playingThis && playlist.isCurrentIndex(trackIndex)) {
						audioService.playerType = 2;
						audioService.setAutoStart(true);

						Intent service = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
						startService(service);
						return true;
					}
				}
				break;
			case 18: {
				// rewind
				boolean didRewind = false;
				if (audioService != null && playlist != null) {
					boolean playingThis = playlist.isSamePlaylist(audioService.getPlaylist());
					if (playingThis && playlist.isCurrentIndex(trackIndex)) {
						audioService.playerType = 2;
						audioService.setAutoStart(true);

						// For the current track the service seeks to 0 and the stored progress is
						// cleared; for any other track only the stored progress is reset, which
						// playTrack later reads as the resume point.
						audioService.seekTo(0);

						if (cacheService != null) {
							cacheService.setProgress(playlist.urlAt(trackIndex), 0);
						}
						didRewind = true;
					}
					else if (cacheService != null) {
						cacheService.setProgress(playlist.urlAt(trackIndex), 0);
						didRewind = true;
					}
				}
				if (didRewind) {
					// refresh list
					RecyclerView.Adapter adapter = recyclerView.getAdapter();
					if (adapter != null) {
						adapter.notifyDataSetChanged();
					}
					return true;
				}
				break; }
			case 19: {
				// delete track
				if (playlist != null) {
					AudioItem fromItem = playlist.getItem(trackIndex);
					if (fromItem != null) {
						if (cacheService != null) {
							cacheService.deleteCachedFile(fromItem.url);
						}
						else {
							Intent downloadIntent = new Intent(
									"com.mivorio.dev661033.app945972.AudioCache.action.DELETE",
									null, getApplicationContext(), AudioCacheService.class);
							downloadIntent.putExtra("com.mivorio.dev661033.app945972.extra.FROM_URI", fromItem.url);
							startService(downloadIntent);
						}
						return true;
					}
				}
				break; }
			default:
				return super.onContextItemSelected(item);
		}

		return true;
	}

	/**
	 * Builds the list, restores dialog and menu state saved by onSaveInstanceState, and then
	 * either waits for the playlist manager, asks it to load, or builds the playlist at once from
	 * the resource arrays. The services are bound later, in onStart.
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		broadcastManager = LocalBroadcastManager.getInstance(this);

		// title
		setToolbarTitle(R.string.Podcast36452_activity_title);

		// recyclerview
		recyclerView = (RecyclerView)findViewById(R.id.recycler);
		recyclerView.setHasFixedSize(true);
		layoutManager = new LinearLayoutManager(this);
		recyclerView.setLayoutManager(layoutManager);

		// app name resource; used for share text
		if (appNameResId == -1) {
			appNameResId = ResourceNames.getAppNameResId(this);
		}

		// True when the info dialog was showing or a fetch was pending; in that case the saved
		// playlist is loaded whatever its age.
		boolean trackInfoPending;
		if (savedInstanceState != null) {
			// track info
			trackInfoPending = savedInstanceState.getBoolean("ShowingTrackInfo");
			showingTrackInfo = trackInfoPending;
			// The bundle keys here must match those written in onSaveInstanceState, including
			// "LastBad7Html".
			lastBadHtml = savedInstanceState.getString("LastBad7Html");
			pendingInfoItem = (AudioItem)savedInstanceState.getParcelable("GettingTrackInfo");
			if (pendingInfoItem != null) {
				trackInfoPending = true;
			}
			trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
			trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
			trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
			trackInfoYear = savedInstanceState.getString("TrackInfoYear");
			trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
			trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
			trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);

			// status text
			statusText = savedInstanceState.getString("StatusText");
			if (statusText != null) {
				setStatusText(statusText);
			}

			// menu options
			refreshSpinning = savedInstanceState.getBoolean("StartProgressWhenActionReady");
			needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
			playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
		}
		else {
			trackInfoPending = false;
		}

		Intent i = getIntent();
		boolean fromNotification = false;
		if (i != null) {
			autoPlayTrack = i.getIntExtra("AutoPlayTrack", -1);
			fromNotification = i.getBooleanExtra("fromNotification", false);
		}
		// Auto start is requested only on a fresh launch that did not come from a notification;
		// recreation or a notification tap keeps the current playback as it is.
		autoStartPending = savedInstanceState == null && !fromNotification;

		// When the manager is already loading, its broadcast delivers the playlist, so no new
		// request is sent.
		if (!Podcast36452_PlaylistManager.isLoading(this)) {
			// check if playlist can be loaded later
			playlistExpandable = Playlist.isExpandable(this, R.array.Podcast36452_track_types,
					R.array.Podcast36452_track_files);
			if (playlistExpandable) {
				needRefreshAction = true;

				// With no dialog pending the limit is 1000 * 86400 = 86,400,000 ms, one day;
				// otherwise 0 is passed.
				long maxAge = 0;
				if (!showingTrackInfo && !trackInfoPending) {
					final long ONE_DAY_SECS = 60 * 60 * 24;
					maxAge = 1000 * ONE_DAY_SECS; // reload the playlist if it's older than a day
				}
				loadPlaylist(maxAge);
			} else {
				// non-external playlist; expand now
				Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
				// This ID must equal the one in expandPlaylist, because isSamePlaylist compares
				// playlists by it.
				expander.id = "Podcast36452/podcast_playlist_945972_661033_36452";
				expander = expander.addTracks(this, R.array.Podcast36452_track_files,
						R.array.Podcast36452_track_titles, R.array.Podcast36452_track_descriptions,
						R.array.Podcast36452_track_types);
				expander.expandMode = Playlist.ExpandMode.MANUAL;
				expander.shuffleMode = currentShuffleMode();
				expander.repeatMode = Playlist.RepeatMode.OFF;
				expander.itemClassName = "com.mivorio.dev661033.app945972.Podcast36452_Episode";
				playlist = expander.build();
				refreshList();
			}
		}
		else {
			// PlaylistManager is busy loading, so wait
			if (savedInstanceState == null) {
				// Only a fresh launch recomputes these flags; after recreation the restored values
				// are kept.
				needRefreshAction = playlistExpandable = Playlist.isExpandable(this,
						R.array.Podcast36452_track_types, R.array.Podcast36452_track_files);
			}
			if (Podcast36452_PlaylistManager.isExpanding(this)) {
				// show progress
				startRefreshAnimation();
			}
		}

		// volume keys control music playback
		setVolumeControlStream(AudioManager.STREAM_MUSIC);

		// handle ads
		LinearLayout adLayout = (LinearLayout)findViewById(R.id.contentAdLayout);
		AdLoader.loadAd(this, adLayout);

		// remember the display rotation
		Display display = ((WindowManager)getSystemService(WINDOW_SERVICE)).getDefaultDisplay();
		if (display != null) {
			displayRotation = display.getRotation();
		}
	}

	/**
	 * Creates the two managed dialogs: the info dialog, whose content onPrepareDialog fills, and
	 * an indeterminate progress dialog shown while info is fetched.
	 */
	@Override
	protected Dialog onCreateDialog(int id) {
		switch (id) {
			case DIALOG_TRACK_INFO:
				trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
				return new android.support.v7.app.AlertDialog.Builder(this).setView(trackInfoView).setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
					@Override
					public final void onClick(DialogInterface dialog, int whichButton) {
						showingTrackInfo = false;
					}
				}).setOnCancelListener(new DialogInterface.OnCancelListener() {
					@Override
					public final void onCancel(DialogInterface dialog) {
						showingTrackInfo = false;
					}
				}).create();

			case DIALOG_GETTING_TRACK_INFO: {
				ProgressDialog ad = new ProgressDialog(this);
				ad.setMessage(getString(R.string.getting_track_info));
				ad.setIndeterminate(true);
				// Cancelling the progress dialog stops the running fetch and clears the pending
				// item, so a later recreation does not restart it; without a task the dialog is
				// left as it is.
				ad.setOnCancelListener(new DialogInterface.OnCancelListener() {
					@Override
					public final void onCancel(DialogInterface dialog) {
						if (pendingTask != null) {
							pendingTask.cancel(true);
							pendingTask = null;
							pendingInfoItem = null;
							removeDialog(DIALOG_GETTING_TRACK_INFO);
						}
					}
				});
				return ad;
			}
		}
		return super.onCreateDialog(id);
	}

	/**
	 * Inflates the options menu, keeps Share as an always-shown icon or removes it, and keeps the
	 * refresh item only when the playlist can be refreshed.
	 */
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.podcast_list_options_menu, menu);

		if (shareMenuVisible) {
			final MenuItem shareItem = menu.findItem(R.id.share);
			if (shareItem != null) {
				shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
				if (shareItem != null) {
					shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
					shareItem.setIcon(R.drawable.ic_share_black_24dp);
				}
			}
		}
		else {
			menu.removeItem(R.id.share);
		}

		if (needRefreshAction) {
			// refresh menu item
			refreshMenuItem = menu.findItem(R.id.refresh);
			// A spinner requested before this menu existed is started now that the item is
			// available.
			if (refreshSpinning) {
				startRefreshAnimation();
			}
		}
		else {
			refreshMenuItem = null;
			menu.removeItem(R.id.refresh);
		}

		return super.onCreateOptionsMenu(inflater, menu, true);
	}

	@Override
	public void onDelayedAdLoad() {
		super.onDelayedAdLoad();

		// handle ads
		LinearLayout adLayout = (LinearLayout)findViewById(R.id.contentAdLayout);
		AdLoader.loadAd(this, adLayout);
	}

	/**
	 * The pending fetch is cancelled and audioService cleared, so a position update that still
	 * runs later returns without touching the views.
	 */
	@Override
	protected void onDestroy() {
		// cancel any background tasks
		if (pendingTask != null) {
			pendingTask.cancel(true);
			pendingTask = null;
		}
		pendingInfoItem = null;

		audioService = null;
		super.onDestroy();
	}

	/**
	 * Handles the options menu; entries it does not handle, including both shuffle entries, go to
	 * the base class.
	 */
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean handled = true;

		Intent intent;
		switch (item.getItemId()) {
			case R.id.goto_current_track:
				// The condition matches the one in onPrepareOptionsMenu that shows this item; when
				// it fails a toast says there is no current track.
				if (playlist != null && audioService != null) {
					boolean trackStarted = playlist.isSamePlaylist(audioService.getPlaylist());
					int currentTrack = playlist.getCurrentIndex();
					if (trackStarted &&	currentTrack != -1) {
						// go to track detail page for current track/episode
						intent = new Intent(this, Podcast36452_Episode.class);
						intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
						intent.putExtra("TRACK_INDEX", currentTrack);
						Podcast36452_PlaylistManager.setLoadedPlaylist(playlist);
						startActivity(intent);
						break;
					}
				}

				// not playing yet (or no playlist at all)
				Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
				break;
			case R.id.preferences:
				Intent myIntent = new Intent(this, PodcastPreferences.class);
				startActivity(myIntent);
				break;
			case R.id.refresh:
				// The list position is saved first, so refreshList scrolls back to it when the
				// expanded playlist arrives.
				savePosition();
				expandPlaylist();

				// analytics values; not sent anywhere
				getAnalyticsEventName();
				getActivityTitleForAnalytics();
				break;
			case R.id.repeat_mode_off:
				if (playlist != null) {
					setRepeatMode(Playlist.RepeatMode.OFF, null);
				}
				else {
					handled = false;
				}
				break;
			case R.id.repeat_mode_single:
				if (playlist != null) {
					setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
				}
				else {
					handled = false;
				}
				break;
			case R.id.repeat_mode_all:
				if (playlist != null) {
					setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
				}
				else {
					handled = false;
				}
				break;
			case R.id.shuffle_mode_off:
				// shuffle mode is not changed from the menu
				handled = false;
				break;
			case R.id.shuffle_mode_on:
				// shuffle mode is not changed from the menu
				handled = false;
				break;
			case R.id.stop:
				if (audioService != null) {
					Intent stopIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
					startService(stopIntent);
				}
				break;
			case R.id.share:
				// share currently playing track, paused track, or next track to play
				String trackDescription = "";
				if (audioService != null && audioService.hasTrack()) {
					String trackTitle = audioService.getNowPlayingText();
					if (trackTitle != null && trackTitle.length() > 0 && !trackTitle.equals(getString(R.string.no_track))) {
						trackDescription = getString(R.string.listening_to, trackTitle);
					}
					AudioItem currentTrack = audioService.getCurrentItem();
					if (currentTrack != null) {
						if (trackDescription.length() > 0) {
							trackDescription += " ";
						}
						trackDescription += currentTrack.url;
					}
				}
				else if (playlist != null) {
					int selectedTrack = playlist.getCurrentIndex();
					if (selectedTrack != -1) {
						trackDescription = describeItem(playlist.getCurrentItem());
					}
				}
				if (trackDescription.length() == 0) {
					trackDescription = getString(R.string.listening_to,
							ResourceNames.getName(this, appNameResId));
				}

				Intent shareIntent = new Intent(Intent.ACTION_SEND);
				shareIntent.setType("text/plain");
				shareIntent.putExtra(Intent.EXTRA_TEXT, trackDescription);
				startActivity(shareIntent);
				break;
			default:
				handled = false;
		}

		// return success or failure
		if (handled) {
			return true;
		}
		return super.onOptionsItemSelected(item) ? true : false;
	}

	@Override
	protected String getActivityTitleForAnalytics() {
		return getString(R.string.Podcast36452_activity_title);
	}

	@Override
	protected String getActivityTypeForAnalytics() {
		return "Podcast";
	}

	@Override
	protected boolean getHandleCustomWindowColor() {
		return false;
	}

	@Override
	public String[] getParentClassNamesArray() {
		return getResources().getStringArray(R.array.activity_000_classes);
	}

	@Override
	protected boolean isDetailActivity() {
		return false;
	}

	@Override
	protected boolean isParentReachable() {
		return appStatus.isReachable(this, "material");
	}

	@Override
	protected boolean isToolbarEnabled() {
		return true;
	}

	/**
	 * The list position and player state are saved on each pause, so refreshList can restore the
	 * scroll position later.
	 */
	@Override
	protected void onPause() {
		super.onPause();

		savePosition();

		retainingConfig = false;
	}

	/**
	 * Fills the info dialog from the trackInfo* fields, or for the progress dialog starts the
	 * fetch that later calls showTrackInfo. Managed dialogs are prepared again after recreation,
	 * so a restored pendingInfoItem restarts its fetch here.
	 */
	@Override
	protected void onPrepareDialog(int id, Dialog dialog) {
		super.onPrepareDialog(id, dialog);

		switch (id) {
			case DIALOG_TRACK_INFO:
				if (!showingTrackInfo || trackInfoView == null) {
					return;
				}

				// name
				TextView titleText = (TextView)trackInfoView.findViewById(R.id.title_text);
				if (titleText  != null) {
					titleText.setText(trackInfoTitle != null && trackInfoTitle.length() > 0 ?
							trackInfoTitle : getString(R.string.track_has_no_title));
				}

				// all the other fields we may need to hide/show
				View heading, line;
				TextView text;

				// artist
				heading = trackInfoView.findViewById(R.id.artist_heading);
				line = trackInfoView.findViewById(R.id.artist_line);
				text = (TextView)trackInfoView.findViewById(R.id.artist_text);
				if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
					if (heading != null) {
						heading.setVisibility(View.VISIBLE);
					}
					if (line != null) {
						line.setVisibility(View.VISIBLE);
					}
					if (text != null) {
						text.setText(trackInfoArtist);
						text.setVisibility(View.VISIBLE);
					}
				}
				else {
					if (heading != null) {
						heading.setVisibility(View.GONE);
					}
					if (line != null) {
						line.setVisibility(View.GONE);
					}
					if (text != null) {
						text.setVisibility(View.GONE);
					}
				}

				// album
				heading = trackInfoView.findViewById(R.id.album_heading);
				line = trackInfoView.findViewById(R.id.album_line);
				text = (TextView)trackInfoView.findViewById(R.id.album_text);
				if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
					if (heading != null) {
						heading.setVisibility(View.VISIBLE);
					}
					if (line != null) {
						line.setVisibility(View.VISIBLE);
					}
					if (text != null) {
						text.setText(trackInfoAlbum);
						text.setVisibility(View.VISIBLE);
					}
				}
				else {
					if (heading != null) {
						heading.setVisibility(View.GONE);
					}
					if (line != null) {
						line.setVisibility(View.GONE);
					}
					if (text != null) {
						text.setVisibility(View.GONE);
					}
				}

				// year
				heading = trackInfoView.findViewById(R.id.year_heading);
				line = trackInfoView.findViewById(R.id.year_line);
				text = (TextView)trackInfoView.findViewById(R.id.year_text);
				if (trackInfoYear != null && trackInfoYear.length() > 0) {
					if (heading != null) {
						heading.setVisibility(View.VISIBLE);
					}
					if (line != null) {
						line.setVisibility(View.VISIBLE);
					}
					if (text != null) {
						text.setText(trackInfoYear);
						text.setVisibility(View.VISIBLE);
					}
				}
				else {
					if (heading != null) {
						heading.setVisibility(View.GONE);
					}
					if (line != null) {
						line.setVisibility(View.GONE);
					}
					if (text != null) {
						text.setVisibility(View.GONE);
					}
				}

				// shoutcast/ICEcast status info
				heading = trackInfoView.findViewById(R.id.shoutcast_heading);
				line = trackInfoView.findViewById(R.id.shoutcast_line);
				text = (TextView)trackInfoView.findViewById(R.id.shoutcast_text);
				if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
					if (heading != null) {
						heading.setVisibility(View.VISIBLE);
					}
					if (line != null) {
						line.setVisibility(View.VISIBLE);
					}
					if (text != null) {
						text.setText(trackInfoShoutcast);
						text.setVisibility(View.VISIBLE);
					}
				}
				else {
					if (heading != null) {
						heading.setVisibility(View.GONE);
					}
					if (line != null) {
						line.setVisibility(View.GONE);
					}
					if (text != null) {
						text.setVisibility(View.GONE);
					}
				}

				// description
				heading = trackInfoView.findViewById(R.id.description_heading);
				line = trackInfoView.findViewById(R.id.description_line);
				text = (TextView)trackInfoView.findViewById(R.id.description_text);
				if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
					if (heading != null) {
						heading.setVisibility(View.VISIBLE);
					}
					if (line != null) {
						line.setVisibility(View.VISIBLE);
					}
					if (text != null) {
						text.setText(trackInfoDescription);
						text.setVisibility(View.VISIBLE);

						final ScrollView scrollView = (ScrollView)trackInfoView.findViewById(R.id.scrollview);
						if (scrollView != null) {
							// The scroll is posted so it runs after the new text is laid out;
							// scrolling before layout would have no effect.
							scrollView.post(new Runnable() {
								@Override
								public final void run() {
									scrollView.scrollTo(0, trackInfoScrollY);
								}
							});
						}
					}
				}
				else {
					if (heading != null) {
						heading.setVisibility(View.GONE);
					}
					if (line != null) {
						line.setVisibility(View.GONE);
					}
					if (text != null) {
						text.setVisibility(View.GONE);
					}
				}
				break;
			case DIALOG_GETTING_TRACK_INFO:
				final AudioItem item = pendingInfoItem;
				if (item != null) {
					// Live streams have their status page fetched, unless this URL already
					// returned nothing before, in which case empty info is shown at once.
					if (item.type.isLiveStream()) {
						// fetch the stream's status page
						if (isNewMetadata(item.url)) {
							pendingInfoItem = item;
							InfoTask.Listener listener = new InfoTask.Listener() {
								@Override
								public void onInfoLoaded(AudioResult result) {
									showTrackInfo(item, result);
								}
							};
							HtmlFetchTask task = new HtmlFetchTask(listener);
							pendingTask = task;
							task.execute(new String[] {item.url});
						}
						else {
							showTrackInfo(item, AudioResult.empty());
						}
					}
					else {
						// read the track's own metadata
						pendingInfoItem = item;
						InfoTask.Listener listener = new InfoTask.Listener() {
							@Override
							public void onInfoLoaded(AudioResult result) {
								showTrackInfo(item, result);
							}
						};
						if (item.isAsset()) {
							AssetInfoLoader task = new AssetInfoLoader(listener);
							pendingTask = task;
							try {
								// get file details
								String trackURL = item.url;
								String folder = playlist != null ? playlist.folder : null;
								if (folder != null && !"".equals(folder)) {
									// Bundled tracks sit under the playlist folder, so "eps" and
									// "a.mp3" open "eps/a.mp3"; an empty or missing folder uses
									// the bare name.
									trackURL = folder + "/" + trackURL;
								}
								AssetFileDescriptor afd = getAssets().openFd(trackURL);
								task.execute(new AssetFileDescriptor[] {afd});
							} catch (IOException ioex) {
								ioex.printStackTrace();

								pendingTask = null;
								pendingInfoItem = null;
								if (handler != null) {
									handler.post(new Runnable() {
										@Override
										public final void run() {
											removeDialog(DIALOG_GETTING_TRACK_INFO);
											showTrackInfo(item, AudioResult.empty());
										}
									});
								}
							}
						}
						else {
							RemoteInfoLoader task = new RemoteInfoLoader(listener);
							pendingTask = task;
							task.execute(new String[] {item.url});
						}
					}
				}
				else {
					// A progress dialog prepared with nothing to fetch, for example after
					// recreation, is removed.
					if (handler != null) {
						handler.post(new Runnable() {
							@Override
							public final void run() {
								removeDialog(DIALOG_GETTING_TRACK_INFO);
							}
						});
					}
				}
		}
	}

	/**
	 * The current-track item is visible only when the service is playing this playlist and a track
	 * is selected, the same test onOptionsItemSelected uses.
	 */
	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		// show/hide playing track
		MenuItem playCurrentItem = menu.findItem(R.id.goto_current_track);
		if (playCurrentItem != null) {
			boolean itemVisible = false;
			if (playlist != null && audioService != null) {
				boolean trackStarted = playlist.isSamePlaylist(audioService.getPlaylist());
				int currentTrack = playlist.getCurrentIndex();
				if (trackStarted &&	currentTrack != -1) {
					itemVisible = true;
				}
			}
			playCurrentItem.setVisible(itemVisible);
		}

		return super.onPrepareOptionsMenu(menu);
	}

	/**
	 * The request code is the RINGTONE_TYPE_* value from requestRingtonePermission, and the track
	 * comes from the stored pending pair; a denied or empty result sets nothing. The pending pair
	 * is cleared after every result, including codes passed to the base class.
	 */
	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
		switch (requestCode) {
			case RINGTONE_TYPE_RINGTONE:
				if (grantResults.length > 0
						&& grantResults[0] == PackageManager.PERMISSION_GRANTED) {

					setRingtone(pendingPermissionTrack, RingtoneManager.TYPE_RINGTONE);
				}
				break;
			case RINGTONE_TYPE_NOTIFICATION:
				if (grantResults.length > 0
						&& grantResults[0] == PackageManager.PERMISSION_GRANTED) {

					setRingtone(pendingPermissionTrack, RingtoneManager.TYPE_NOTIFICATION);
				}
				break;
			case RINGTONE_TYPE_ALARM:
				if (grantResults.length > 0
						&& grantResults[0] == PackageManager.PERMISSION_GRANTED) {

					setRingtone(pendingPermissionTrack, RingtoneManager.TYPE_ALARM);
				}
				break;
			default:
				super.onRequestPermissionsResult(requestCode, permissions, grantResults);
				break;
		}
		pendingPermissionType = -1;
		pendingPermissionTrack = -1;
	}

	/**
	 * Returning to a stopped activity re-checks an expandable playlist: an EXPANDED status
	 * triggers a new expansion, and a SAVED one a reload with the one-day age limit.
	 */
	@Override
	protected void onRestart() {
		super.onRestart();

		// see if a playlist can be expanded
		if (playlistExpandable) {
			AdLoader.reset();

			PlaylistStatus status = Podcast36452_PlaylistManager.readStatus(this);
			if (status == PlaylistStatus.EXPANDED) {
				expandPlaylist();
			}
			else if (status == PlaylistStatus.SAVED) {
				final long ONE_DAY_SECS = 60 * 60 * 24;
				loadPlaylist(1000 * ONE_DAY_SECS); // reload it if it's older than a day
			}
		}
	}

	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState) {
		super.onRestoreInstanceState(savedInstanceState);
	}

	@Override
	protected void onResume() {
		super.onResume();
	}

	@Override
	public Object onRetainCustomNonConfigurationInstance() {
		retainingConfig = true;
		return super.onRetainCustomNonConfigurationInstance();
	}

	/**
	 * Saves the dialog text, scroll offset, pending fetch, menu flags and status text under the
	 * keys onCreate reads back.
	 */
	@Override
	public void onSaveInstanceState(Bundle savedInstanceState) {
		super.onSaveInstanceState(savedInstanceState);

		// track info
		if (pendingInfoItem != null) {
			savedInstanceState.putParcelable("GettingTrackInfo", pendingInfoItem);
		}
		savedInstanceState.putString("LastBad7Html", lastBadHtml);
		savedInstanceState.putBoolean("ShowingTrackInfo", showingTrackInfo);
		// The scroll offset is read from the live dialog only while it is showing; otherwise the
		// offset is left out of the bundle and onCreate falls back to 0.
		if (showingTrackInfo && trackInfoView != null) {
			final View scrollView = trackInfoView.findViewById(R.id.scrollview);
			if (scrollView != null) {
				trackInfoScrollY = scrollView.getScrollY();
				savedInstanceState.putInt("TrackInfoScrollY", trackInfoScrollY);
			}
		}
		savedInstanceState.putString("TrackInfoTitle", trackInfoTitle);
		savedInstanceState.putString("TrackInfoAlbum", trackInfoAlbum);
		savedInstanceState.putString("TrackInfoArtist", trackInfoArtist);
		savedInstanceState.putString("TrackInfoYear", trackInfoYear);
		savedInstanceState.putString("TrackInfoShoutcast", trackInfoShoutcast);
		savedInstanceState.putString("TrackInfoDescription", trackInfoDescription);

		// menu items
		savedInstanceState.putBoolean("StartProgressWhenActionReady", refreshSpinning);
		savedInstanceState.putBoolean("NeedRefreshAction", needRefreshAction);
		savedInstanceState.putBoolean("PlaylistIsExpandable", playlistExpandable);

		// status
		savedInstanceState.putString("StatusText", statusText);
	}

	/**
	 * Binds both services and registers the four receivers. Each step is guarded by its flags or
	 * by a null receiver, so a repeated onStart does not bind or register twice, and onStop
	 * releases the same set.
	 */
	@Override
	protected void onStart() {
		super.onStart();

		// bind to service
		playerType = PodcastPreferences.getDefaultPlayMode(this);
		if (!serviceBound && !serviceBinding) {
			serviceBinding = true;
			Intent startIntent = new Intent("com.mivorio.dev661033.app945972.audio.action.START", null, this,
					AudioService.class);
			startIntent.putExtra("com.mivorio.dev661033.app945972.extra.PLAYER_TYPE", 2);
			bindService(startIntent, audioConnection, Context.BIND_AUTO_CREATE);
		}

		// bind to cache service
		if (!cacheBound && !cacheBinding) {
			cacheBinding = true;
			final Intent getCacheIntent = new Intent("com.mivorio.dev661033.app945972.AudioCache.action.START", null,
					getApplicationContext(), AudioCacheService.class);
			// The cache service is started as well as bound, so under Android's rules it keeps
			// running after onStop unbinds it.
			startService(getCacheIntent);
			bindService(getCacheIntent, cacheConnection, Context.BIND_AUTO_CREATE | Context.BIND_IMPORTANT);
		}
		else if (cacheBound && cacheService != null) {
			// let cacheService prepare for this activity to use it
			cacheService.selectFile("audio_cache.dat");
			cacheService.loadFromStorage("Podcast36452_cache.dat");
		}

		// listen to AudioCacheService broadcasts
		if (cacheReceiver == null) {
			IntentFilter filter = new IntentFilter("com.mivorio.dev661033.app945972.AudioCache.broadcast.DOWNLOADED");
			filter.addAction("com.mivorio.dev661033.app945972.AudioCache.broadcast.STATUS_CHANGE");
			filter.addAction("com.mivorio.dev661033.app945972.AudioCache.broadcast.ALREADY_IN_CACHE");
			filter.addAction("com.mivorio.dev661033.app945972.AudioCache.broadcast.DELETED");
			filter.addAction("com.mivorio.dev661033.app945972.AudioCache.broadcast.LOADED");
			filter.addAction("com.mivorio.dev661033.app945972.AudioCache.broadcast.CANCELLED");
			filter.addAction("com.mivorio.dev661033.app945972.AudioCache.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			cacheReceiver = new AudioCacheServiceReceiver();
			if (cacheReceiver != null) {
				broadcastManager.registerReceiver(cacheReceiver, filter);
			}
		}

		// listen to AudioService broadcasts
		if (audioReceiver == null) {
			IntentFilter filter = new IntentFilter("com.mivorio.dev661033.app945972.broadcast.STATE_CHANGED");
			filter.addAction("com.mivorio.dev661033.app945972.broadcast.NOW_PLAYING_TEXT_CHANGED");
			filter.addAction("com.mivorio.dev661033.app945972.broadcast.POSITION_CHANGED");
			filter.addAction("com.mivorio.dev661033.app945972.broadcast.TRACK_CHANGED");
			filter.addAction("com.mivorio.dev661033.app945972.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			audioReceiver = new AudioServiceReceiver();
			if (audioReceiver != null) {
				broadcastManager.registerReceiver(audioReceiver, filter);
			}
		}

		// listen to ringtone service
		if (ringtoneReceiver == null) {
			IntentFilter filter = new IntentFilter("com.mivorio.dev661033.app945972.SetRingtoneService.RINGTONE_SET");
			filter.addAction("com.mivorio.dev661033.app945972.SetRingtoneService.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			ringtoneReceiver = new SetRingtoneReceiver();
			if (ringtoneReceiver != null) {
				broadcastManager.registerReceiver(ringtoneReceiver, filter);
			}
		}

		// listen to Podcast36452 PlaylistManager
		if (playlistReceiver == null) {
			IntentFilter filter = new IntentFilter(
					"com.mivorio.dev661033.app945972.Podcast36452.PlaylistManager.broadcast.PLAYLIST_LOADED");
			filter.addAction("com.mivorio.dev661033.app945972.Podcast36452.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
			filter.addAction("com.mivorio.dev661033.app945972.Podcast36452.PlaylistManager.broadcast.PLAYLIST_SAVED");
			filter.addAction("com.mivorio.dev661033.app945972.Podcast36452.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
			filter.addAction("com.mivorio.dev661033.app945972.Podcast36452.PlaylistManager.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			playlistReceiver = new PlaylistManagerReceiver();
			if (playlistReceiver != null) {
				broadcastManager.registerReceiver(playlistReceiver, filter);
			}
		}
	}

	/**
	 * Saves the playlist when it came from the manager, then cancels the sync task, unbinds both
	 * services and unregisters the receivers; each receiver field is reset to null so the next
	 * onStart registers it again.
	 */
	@Override
	protected void onStop() {
		super.onStop();

		if (playlistExpandable && !Podcast36452_PlaylistManager.isSaving(this)) {
			// playlist could change after playing a track, so re-save it
			savePlaylist();
		}

		if (cacheSyncTask != null) {
			cacheSyncTask.cancel(true);
			cacheSyncTask = null;
		}

		// unbind from service
		if (serviceBound || serviceBinding) {
			unbindService(audioConnection);
			serviceBound = false;
			serviceBinding = false;
		}

		// adapter
		PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
		if (adapter != null) {
			adapter.setCacheListener(null);
		}

		// save unsaved cacheService changes and unbind from AudioCacheService
		AudioCacheService.saveCache(this, cacheService);
		if (cacheBound || cacheBinding) {
			unbindService(cacheConnection);
			cacheBound = false;
			cacheBinding = false;
			cacheService = null;
		}
		if (cacheReceiver != null) {
			broadcastManager.unregisterReceiver(cacheReceiver);
			cacheReceiver = null;
		}

		// stop listening to AudioService broadcasts
		if (audioReceiver != null) {
			broadcastManager.unregisterReceiver(audioReceiver);
			audioReceiver = null;
		}
		if (ringtoneReceiver != null) {
			broadcastManager.unregisterReceiver(ringtoneReceiver);
			ringtoneReceiver = null;
		}

		// stop listening to playlist manager
		if (playlistReceiver != null) {
			broadcastManager.unregisterReceiver(playlistReceiver);
			playlistReceiver = null;
		}

		// clear other stuff
		trackTitleView = null;
		seekBar = null;
		stopRefreshAnimation();
	}

	@Override
	protected void onToolbarSwatchReady(int swatchColor, int actionBarColor) {
		// -1 means no swatch colour, and the previous toolbar colour is kept.
		if (swatchColor != -1) {
			toolbarColor = swatchColor;
		}
	}

	@Override
	protected void onUserLeaveHint() {
	}

	@Override
	protected void setContentView() {
		setContentView(R.layout.audio_main);
	}

	/**
	 * Applies a repeat mode to the service and to this playlist and stores its name under
	 * REPEAT_MODE in the shared preferences file named here; a null or empty text shows no toast.
	 */
	private void setRepeatMode(Playlist.RepeatMode newMode, String toastText) {
		if (audioService != null) {
			audioService.setRepeatMode(newMode);
		}

		if (playlist != null) {
			playlist.repeatMode = newMode;
		}

		SharedPreferences prefs = getSharedPreferences("com.mivorio.dev661033.app945972.SoundBoardActivity",
				Context.MODE_PRIVATE);
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putString("REPEAT_MODE", newMode.name());
				editor.commit();
			}
		}

		if (toastText != null && toastText.length() > 0) {
			if (toastText != null && toastText.length() > 0) {
				if (toast == null) {
					toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
				}
				if (toast != null) {
					toast.setText(toastText);
					toast.show();
				}
			}
		}
	}

	// receives playlist changes
	public class PlaylistManagerReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();

			if ("com.mivorio.dev661033.app945972.Podcast36452.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
				// load new playlist, copy some info from old one, and change adapter to show it
				boolean trackStarted = audioService != null
						&& (audioService.getPlaylist() == null
						|| audioService.getPlaylist().isSamePlaylist(playlist));
				// Repeat resets to OFF on each new playlist, while the shuffle mode comes from
				// currentShuffleMode.
				Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
				Playlist.ShuffleMode shuffleMode = currentShuffleMode();

				// load playlist saved by Podcast36452 PlaylistManager
				Playlist loadedPlaylist = Podcast36452_PlaylistManager.getLoadedPlaylist();
				if (loadedPlaylist != null) {
					playlist = loadedPlaylist;
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;

					syncServicePlaylist(playlist);

					// switch active screen to new playlist
					refreshList();

					// Only a loaded playlist is saved here; an expanded one is saved by the
					// manager because expandPlaylist asks for SAVE_AFTER_EXPANDING.
					savePlaylist();

					if (trackStarted) {
						audioService.setPlaylist(playlist);
						audioService.playerType = 2;
					}

					supportInvalidateOptionsMenu();
				}
			}
			else if ("com.mivorio.dev661033.app945972.Podcast36452.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED"
					.equals(action)) {
				expandPlaylist();
			}
			else if ("com.mivorio.dev661033.app945972.Podcast36452.PlaylistManager.broadcast.PLAYLIST_EXPANDED"
					.equals(action)) {
				// load new playlist, copy some info from old one, and change adapter to show it
				boolean trackStarted = audioService != null
						&& (audioService.getPlaylist() == null
						|| audioService.getPlaylist().isSamePlaylist(playlist));
				Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
				Playlist.ShuffleMode shuffleMode = currentShuffleMode();

				// load playlist saved by PlaylistManager
				Playlist loadedPlaylist = Podcast36452_PlaylistManager.getLoadedPlaylist();
				if (loadedPlaylist != null) {
					playlist = loadedPlaylist;
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;

					syncServicePlaylist(playlist);

					// switch active screen to new playlist
					refreshList();

					if (trackStarted) {
						audioService.setPlaylist(playlist);
						audioService.playerType = 2;
					}

					supportInvalidateOptionsMenu();
				}
				// Stops the spinner started by expandPlaylist, even when the slot held no
				// playlist.
				stopRefreshAnimation();
			}
			else if ("com.mivorio.dev661033.app945972.Podcast36452.PlaylistManager.broadcast.PLAYLIST_SAVED"
					.equals(action)) {
				// nothing to do
			}
			else if ("com.mivorio.dev661033.app945972.Podcast36452.PlaylistManager.broadcast.ERROR".equals(action)) {
				String statusName = intent.getStringExtra("com.mivorio.dev661033.app945972.PlaylistManager.extra.STATUS");
				if (statusName != null) {
					// valueOf throws IllegalArgumentException for a name that is not a
					// PlaylistStatus constant; only ERROR_EXPANDING has an effect, stopping the
					// spinner.
					PlaylistStatus status = PlaylistStatus.valueOf(statusName);
					switch (status) {
						case ERROR_EXPANDING:
							stopRefreshAnimation();
							break;
						case ERROR_LOADING:
						case ERROR_SAVING:
							break;
					}
				}
			}
		}
	}

	// results of setting a ringtone, alarm or notification sound
	public class SetRingtoneReceiver extends BroadcastReceiver {
		/**
		 * Receives the outcome of a SetRingtoneService request; neither success nor error changes
		 * anything on this screen.
		 */
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if ("com.mivorio.dev661033.app945972.SetRingtoneService.RINGTONE_SET".equals(action)) {
				// nothing to do
			}
			else if ("com.mivorio.dev661033.app945972.SetRingtoneService.ERROR".equals(action)) {
				// errors are not reported here
			}
		}
	}

	// watches for track state changes in order to update controls
	public class AudioServiceReceiver extends BroadcastReceiver {
		/**
		 * Updates the list and playback views from AudioService broadcasts, ignoring every
		 * broadcast while the service plays another playlist.
		 */
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if (!isPlayingThisPlaylist()) {
				// ignore state changes for some other playlist
				return;
			}

			if ("com.mivorio.dev661033.app945972.broadcast.STATE_CHANGED".equals(action)) {
				intent.getStringExtra("com.mivorio.dev661033.app945972.extra.STATE");
				intent.getIntExtra("com.mivorio.dev661033.app945972.extra.PLAYER_TYPE", 0);

				// A state change redraws every row so play and pause markers follow the service.
				RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
			}
			else if ("com.mivorio.dev661033.app945972.broadcast.POSITION_CHANGED".equals(action)) {
				// make sure layout has a seekbar
				if (seekBar == null) {
					return;
				}

				int seekPosition = intent.getIntExtra("com.mivorio.dev661033.app945972.extra.SEEK_POSITION", 0);
				seekBar.setProgress(seekPosition);
				if (currentTimeView == null) {
					currentTimeView = (TextView)findViewById(R.id.time_current);
				}
				if (currentTimeView != null) {
					currentTimeView.setText(TimeFormatter.formatMillis(seekPosition));
				}
			}
			else if ("com.mivorio.dev661033.app945972.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
				// nothing to do
			}
			else if ("com.mivorio.dev661033.app945972.broadcast.TRACK_CHANGED".equals(action)) {
				// nothing to do
			}
			else if ("com.mivorio.dev661033.app945972.broadcast.ERROR".equals(action)) {
				// show any error
				String errorMessage = intent.getStringExtra("com.mivorio.dev661033.app945972.extra.ERROR_MESSAGE");
				if (errorMessage != null) {
					// Errors from the service replace the text in the title label.
					setStatusText(errorMessage);
				}
			}
		}
	}

	// watches for cache changes in order to update the list
	public class AudioCacheServiceReceiver extends BroadcastReceiver {
		/**
		 * Keeps the list in step with AudioCacheService broadcasts: status changes redraw it,
		 * deletions of this playlist's tracks show a toast, and a reloaded cache file triggers a
		 * new sync.
		 */
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if ("com.mivorio.dev661033.app945972.AudioCache.broadcast.STATUS_CHANGE".equals(action)) {
				RecyclerView.Adapter listAdapter = recyclerView.getAdapter();
				if (listAdapter != null) {
					listAdapter.notifyDataSetChanged();
				}
			}
			else if ("com.mivorio.dev661033.app945972.AudioCache.broadcast.DOWNLOADED".equals(action) ||
					"com.mivorio.dev661033.app945972.AudioCache.broadcast.ALREADY_IN_CACHE".equals(action)) {
				final String fromUri = intent.getStringExtra("com.mivorio.dev661033.app945972.extra.FROM_URI");
				if (fromUri != null && fromUri.length() > 0 && playlist != null) {
					playlist.indexOf(fromUri);
				}
			}
			else if ("com.mivorio.dev661033.app945972.AudioCache.broadcast.DELETED".equals(action)) {
				String fromUri = intent.getStringExtra("com.mivorio.dev661033.app945972.extra.FROM_URI");
				if (fromUri != null && fromUri.length() > 0 && playlist != null) {
					int trackIndex = playlist.indexOf(fromUri);
					if (trackIndex != -1) {
						Toast.makeText(Podcast36452.this,
								R.string.downloaded_file_deleted, Toast.LENGTH_LONG).show();
					}
				}
			}
			else if ("com.mivorio.dev661033.app945972.AudioCache.broadcast.LOADED".equals(action)) {
				// cache file has been loaded, so check if any audio files have already been downloaded
				String loadedFilename = intent.getStringExtra("com.mivorio.dev661033.app945972.extra.FILENAME");
				// Only the two cache files this activity selects and loads trigger a sync; loads
				// of other files are ignored.
				if (loadedFilename != null && (loadedFilename.equals("audio_cache.dat") ||
						loadedFilename.equals("Podcast36452_cache.dat"))) {
					// make sure files exist locally, and tell adapter about it
					if (cacheSyncTask != null) {
						cacheSyncTask.cancel(true);
					}
					cacheSyncTask = new CacheSyncTask();
					if (cacheSyncTask != null) {
						cacheSyncTask.execute();
					}

					RecyclerView.Adapter listAdapter = recyclerView.getAdapter();
					if (listAdapter != null) {
						listAdapter.notifyDataSetChanged();
					}
				}
			}
			else if ("com.mivorio.dev661033.app945972.AudioCache.broadcast.CANCELLED".equals(action)) {
				// nothing to do
			}
			else if ("com.mivorio.dev661033.app945972.AudioCache.broadcast.ERROR".equals(action)) {
				String errorMessage = intent.getStringExtra("com.mivorio.dev661033.app945972.extra.ERROR_MESSAGE");
				if (errorMessage != null && errorMessage.length() > 0) {
					Toast.makeText(Podcast36452.this, errorMessage, Toast.LENGTH_LONG).show();
				}
			}
		}
	}

	// brings cache entries in line with the files on disk and the player state
	final class CacheSyncTask extends AsyncTask<Void, Void, Boolean> {
		/**
		 * Copied when the task is constructed on the UI thread; onStop clears the activity's
		 * field, but a running task keeps this reference.
		 */
		private final AudioCacheService cacheService = Podcast36452.this.cacheService;
		public CacheSyncTask() {
		}

		/**
		 * Runs on a background thread and reads activity fields directly, but keeps the
		 * cacheService reference taken when it was created. It returns true when any cache entry
		 * changed.
		 */
		@Override
		protected final Boolean doInBackground(final Void... params)
		{
			// The service is read once, so the whole pass uses one snapshot of it.
			final AudioService audioService = Podcast36452.this.audioService;
			boolean modifiedCache = false;
			if (playlist != null && cacheService != null)
			{
				// When external storage is not allowed, every file counts as missing, so saved
				// entries are marked unsaved and downloaded ones reset to NONE.
				boolean autoDelete = StorageUtils.isExternalStorageAllowed();
				boolean autoQueue = StorageUtils.isExternalStorageAvailable();
				if (audioService != null) {
					boolean playingOurPlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
					AudioItem nowPlayingItem = playingOurPlaylist ? audioService.getCurrentItem() : AudioItem.empty();
					int playlistSize = playlist.size();
					for (int i = 0; i < playlistSize; ++i) {
						if (isCancelled()) {
							break;
						}

						AudioItem item = playlist.getItem(i);
						if (item != null) {
							String fromUri = item.url;
							boolean isNowPlayingItem = item.isSameAs(nowPlayingItem);
							// A saved entry whose file is missing becomes unsaved; an unsaved
							// DOWNLOADED entry becomes saved if its file exists and NONE
							// otherwise.
							if (cacheService.hasEntry(fromUri)) {
								CacheItem cachedItem = cacheService.getItem(fromUri);
								if (cachedItem.saved) {
									boolean cacheFileExits = autoDelete && existsOnDisk(cachedItem);
									if (!cacheFileExits) {
										cacheService.setSaved(fromUri, false);
										modifiedCache = true;
									}
								} else {
									if (cachedItem.status == CacheItem.CacheStatus.DOWNLOADED) {
										boolean cacheFileExits = autoDelete && existsOnDisk(cachedItem);
										if (cacheFileExits) {
											cacheService.setSaved(fromUri, true);
										} else {
											cacheService.setState(fromUri, CacheItem.CacheStatus.NONE);
										}
										modifiedCache = true;
									}
								}

								// currentStatus is read from the cache item fetched above for this
								// track.
								CacheItem.CacheStatus currentStatus = cachedItem.status;
								// Entries still QUEUED are queued again when external storage is
								// available, but only remote tracks that are not live streams.
								if (autoQueue && currentStatus == CacheItem.CacheStatus.QUEUED) {
									// auto-download
									if (item.isRemote() && !item.type.isLiveStream()) {
										cacheService.queueDownload(item.url, false);
									}
								} else {
									// immediately update the cache to show stopped streams
									if (currentStatus == CacheItem.CacheStatus.PLAYING ||
											currentStatus == CacheItem.CacheStatus.STREAMING) {
										// An entry marked PLAYING or STREAMING that is not the
										// service's current item of this playlist is set to
										// STOPPED.
										if (!playingOurPlaylist || !isNowPlayingItem) {
											cacheService.setState(fromUri, CacheItem.CacheStatus.STOPPED);
											modifiedCache = true;
										}
									}
								}
							}
							// The service's current item gets STREAMING or PLAYING while playing
							// and PAUSED while paused; in any other state its entry is left alone.
							if (playingOurPlaylist && isNowPlayingItem) {
								CacheItem.CacheStatus cacheStatus = null;
								if (audioService.isPlaying()) {
									cacheStatus = audioService.isStreaming() ?
											CacheItem.CacheStatus.STREAMING :
											CacheItem.CacheStatus.PLAYING;
								} else if (audioService.isPaused()) {
									cacheStatus = CacheItem.CacheStatus.PAUSED;
								}
								if (cacheStatus != null) {
									cacheService.setState(fromUri, cacheStatus);
									modifiedCache = true;
								}
							}
						}
					}
				} else {
					// Without a service only the file checks run; play states are left unchanged.
					int playlistSize = playlist.size();
					for (int i = 0; i < playlistSize; ++i) {
						if (isCancelled()) {
							break;
						}

						AudioItem item = playlist.getItem(i);
						if (item != null) {
							String fromUri = item.url;
							if (cacheService.hasEntry(fromUri)) {
								CacheItem cachedItem = cacheService.getItem(fromUri);
								if (cachedItem.saved) {
									boolean cacheFileExits = autoDelete && existsOnDisk(cachedItem);
									if (!cacheFileExits) {
										cacheService.setSaved(fromUri, false);
										modifiedCache = true;
									}
								} else {
									if (cachedItem.status == CacheItem.CacheStatus.DOWNLOADED) {
										boolean cacheFileExits = autoDelete && existsOnDisk(cachedItem);
										if (cacheFileExits) {
											cacheService.setSaved(fromUri, true);
										} else {
											cacheService.setState(fromUri, CacheItem.CacheStatus.NONE);
										}
										modifiedCache = true;
									}
								}
							}
						}
					}
				}
			}

			return modifiedCache;
		}

		/**
		 * True only when the entry names a non-empty file and that file exists at the path the
		 * cache service builds for it.
		 */
		private boolean existsOnDisk(CacheItem cachedItem) {
			boolean cacheFileExits = false;
			if (cacheService != null && cachedItem.fileName != null && cachedItem.fileName.length() > 0) {
				String localFile = cacheService.getFilePath(cachedItem.fileName);
				File fileOnDisk = new File(localFile);
				cacheFileExits = fileOnDisk.exists();
			}
			return cacheFileExits;
		}

		@Override
		protected final void onCancelled() {}

		/**
		 * A cancelled task returns without redrawing; otherwise the list is redrawn only when some
		 * entry changed.
		 */
		@Override
		protected final void onPostExecute(final Boolean modifiedCache) {
			if (isCancelled()) {
				return;
			}

			// refresh the list if the cache changed
			if (modifiedCache) {
				if (recyclerView != null) {
					RecyclerView.Adapter listAdapter = recyclerView.getAdapter();
					if (listAdapter != null) {
						listAdapter.notifyDataSetChanged();
					}
				}
			}
		}
	}
}

/*
 * Shows one podcast's episode list in a RecyclerView and lets the user play, pause, download,
 * rewind and share episodes through a bound AudioService and a bound AudioCacheService. The
 * playlist is either built directly from resource arrays or, when it needs expanding, requested
 * from Podcast36448_PlaylistManager. The manager answers with local broadcasts that
 * PlaylistManagerReceiver applies to the adapter and hands to the audio service. onCreate starts
 * the first load, onStart binds both services and registers four receivers, and onStop saves
 * state, unbinds and unregisters them. Context-menu items carry the action as their group id and
 * the track index as their item id. CacheSyncTask reconciles cache entries with the playlist in
 * the background.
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

/**
 * Serves as the click listener for the player buttons and as the row click, row context-menu and
 * adapter listener, so refreshAdapter passes this same instance to the PlaylistAdapter three
 * times.
 */
public class Podcast36448 extends MivorioActivity implements View.OnClickListener, EpisodeListener.ItemClickListener, EpisodeListener.ItemContextMenuListener, PlaylistAdapter.AdapterClickListener, PlaylistAdapter.AdapterContextListener
{
	/**
	 * Static switch that onCreateItemContextMenu checks before offering the "download and play"
	 * and "download" entries.
	 */
	private static boolean showDownloadOptions = true;

	/**
	 * Shared by every instance of this activity; isParentReachable asks it about the "material"
	 * parent.
	 */
	private static MivorioActivity.ParentReachabilityChecker parentChecker = new MivorioActivity.ParentReachabilityChecker();

	/**
	 * -1 means the app name resource has not been looked up yet; onCreate resolves it once, and
	 * the share actions use the name in their fallback text.
	 */
	int appNameResId = -1;

	/**
	 * Remember which sound type (1 ringtone, 2 notification, 3 alarm) and which track index a
	 * permission flow is for, across the rationale dialog, the runtime permission result and the
	 * system write-settings screen; each outcome resets both to -1.
	 */
	private int pendingRequestCode = -1;
	private int pendingRequestArg = -1;

	/**
	 * Refreshed from PodcastPreferences in each onStart; in DOWNLOAD mode the play button
	 * downloads an uncached remote track before playing it.
	 */
	private PlayMode playerType = PlayMode.STREAM;

	/**
	 * Created once and reused by setRepeatMode, so quick repeated taps replace the shown text
	 * instead of queuing new toasts.
	 */
	private Toast toast = null;

	private int lastSeekPosition = -536870913;
	private int lastSeekTarget = -536870913;

	/**
	 * audioServiceStarting is set as soon as a bind is requested and audioServiceBound once the
	 * connection arrives; together they stop onStart and playTrack from binding twice and tell
	 * onStop whether to unbind.
	 */
	private boolean audioServiceBound = false;
	private boolean audioServiceStarting = false;
	/**
	 * Taken from the binder in onServiceConnected; it stays null until then and onDestroy clears
	 * it, so every use checks for null.
	 */
	private AudioService audioService;
	private AudioServiceReceiver audioServiceReceiver;

	/**
	 * Same requested/connected pair as for the audio service, used by onStart and onStop for the
	 * cache service binding.
	 */
	private boolean cacheBound;
	private boolean cacheStarted;
	private AudioCacheService audioCacheService;
	private AudioCacheServiceReceiver cacheReceiver;

	/**
	 * A non-null receiver means it is registered with localBroadcastManager; onStart registers
	 * each one only while it is null and onStop unregisters and nulls it.
	 */
	private SetRingtoneReceiver ringtoneReceiver;
	private PlaylistManagerReceiver playlistReceiver;

	private LocalBroadcastManager localBroadcastManager;

	/**
	 * Each gates one of context groups 1, 2 and 3 in onContextItemSelected; no code in this class
	 * sets them to true.
	 */
	private boolean ringtoneAllowed = false;
	private boolean notificationAllowed = false;
	private boolean alarmAllowed = false;

	/**
	 * shareEnabled controls the share entry in the row context menu and its handler;
	 * shareMenuVisible decides whether the options menu keeps its share item.
	 */
	private boolean shareEnabled = true;
	private boolean shareMenuVisible = true;

	/**
	 * True only on a fresh launch that did not come from a notification; the service connection or
	 * refreshAdapter uses it once to start track 0 and then clears it.
	 */
	private boolean startPlaybackOnLoad;
	private boolean retainedForConfig;

	/**
	 * At most one sync runs at a time: startCacheSync cancels the previous task before starting a
	 * new one, and onStop cancels and drops it.
	 */
	private CacheSyncTask syncTask;
	private CacheListener playlistSource;

	/**
	 * Inflated by onCreateDialog for the track info dialog; onPrepareDialog fills its rows and
	 * onSaveInstanceState reads its scroll position.
	 */
	private View trackInfoView;
	/**
	 * Vertical scroll offset of the info dialog, saved with the activity state and reapplied after
	 * the dialog is laid out.
	 */
	int trackInfoScrollY;
	/**
	 * Texts shown in the info dialog; they are saved in onSaveInstanceState and restored in
	 * onCreate so a reopened dialog shows the same content after recreation.
	 */
	String trackInfoTitle;
	String trackInfoAlbum;
	String trackInfoArtist;
	String trackInfoYear;
	String trackInfoShoutcast;
	String trackInfoDescription;

	/**
	 * The item whose info is being fetched while progress dialog 3 is open; it is saved as a
	 * parcelable, and a restored non-null value makes onCreate load the playlist with a maximum
	 * age of 0.
	 */
	AudioItem gettingTrackInfo;
	/**
	 * True while the info dialog is open; its OK button and cancel both reset it.
	 */
	boolean showingTrackInfo;
	/**
	 * The running info fetch; cancelling dialog 3 or destroying the activity cancels it.
	 */
	InfoTask currentInfoTask;
	/**
	 * URL of the last live stream whose status query returned null; shouldQueryInfo skips querying
	 * that URL again.
	 */
	volatile String lastBadHtml;

	/**
	 * Whether the resource track types need the playlist manager to expand them; it chooses the
	 * load path in onCreate, the reload in onRestart and the save in onStop.
	 */
	private boolean playlistExpandable;

	protected RecyclerView recyclerView;
	protected LinearLayoutManager layoutManager;

	/**
	 * The refresh spinner can be requested before the options menu exists: showRefreshSpinner then
	 * only sets progressRunning, and onCreateOptionsMenu replays it once refreshMenuItem is found.
	 * needRefresh decides whether the refresh item is kept at all.
	 */
	private MenuItem refreshMenuItem;
	private boolean progressRunning;
	private boolean needRefresh;

	private Playlist playlist;

	private SeekBar seekBar;
	private TextView currentTimeView;
	private TextView titleView;
	/**
	 * Set by onToolbarSwatchReady whenever the swatch colour is not -1.
	 */
	private int toolbarColor;
	/**
	 * Last text put in the title view; it is saved and restored so an error message survives
	 * recreation.
	 */
	private String statusText;

	/**
	 * Flipped by blinkTask on each run to alternate the current-time view between visible and
	 * invisible.
	 */
	private boolean blinkOn = false;

	/**
	 * Created while the activity is constructed, so it posts to the main thread's looper; dialog
	 * changes requested from fetch callbacks go through it.
	 */
	private final Handler handler = new Handler();

	/**
	 * Display rotation captured at the end of onCreate; -1 if no display was returned.
	 */
	private int initialRotation = -1;
	/**
	 * Track index from the launch intent's "AutoPlayTrack" extra; -1 means none. It takes priority
	 * over startPlaybackOnLoad and is cleared after one use.
	 */
	private int autoPlayTrack = -1;

	private ServiceConnection audioServiceConnection = new ServiceConnection()
	{
		@Override
		public void onServiceConnected(ComponentName name, IBinder ibinder)
		{
			// The binder exposes the service through serviceReference; the null check below covers
			// a reference that yields nothing.
			audioService = (AudioService) ((ServiceBinder) ibinder).serviceReference.get();

			audioServiceBound = true;

			// Decides whose playlist wins: an empty service adopts ours, while a service already
			// holding the same playlist keeps its instance so the rows show its current index and
			// state.
			if (playlist != null && audioService != null)
			{
				final Playlist audioServicePlaylist = audioService.getPlaylist();

				if (audioServicePlaylist == null || audioServicePlaylist.size() == 0)
				{
					audioService.setPlaylist(playlist);
					audioService.playerType = 2;
					audioService.setAutoStart(true);
				}
				else if (playlist.isSamePlaylist(audioServicePlaylist))
				{
					playlist = audioServicePlaylist;
					audioService.playerType = 2;
					audioService.setAutoStart(true);

					PlaylistAdapter pa = (PlaylistAdapter) recyclerView.getAdapter();
					if (pa != null)
					{
						pa.setPlaylist(audioServicePlaylist);
					}
				}

				// Resynchronise cache states now that the service's current item is known.
				startCacheSync();

				// && binds tighter than ||, so playback may start when the service is stopped, or
				// when it is paused on a different playlist; a service paused on this playlist is
				// left alone.
				boolean mayStart = audioService.isStopped() || audioService.isPaused() && !playlist.isSamePlaylist(audioService.getPlaylist());
				// The explicit track from the intent wins over the default start at track 0; both
				// flags are cleared whether or not playback started, so neither fires again.
				if (autoPlayTrack >= 0)
				{
					if (mayStart)
					{
						playTrack(autoPlayTrack);
					}
					autoPlayTrack = -1;
					startPlaybackOnLoad = false;
				}
				else if (startPlaybackOnLoad)
				{
					if (mayStart)
					{
						playTrack(0);
					}
					startPlaybackOnLoad = false;
				}
			}

			// Rebuilds the options menu so onPrepareOptionsMenu can recompute whether "go to
			// current track" is visible.
			supportInvalidateOptionsMenu();
		}

		@Override
		public void onServiceDisconnected(ComponentName name)
		{
			// Only the flag is cleared; the audioService reference is kept until onDestroy.
			audioServiceBound = false;
		}
	};

	private ServiceConnection cacheServiceConnection = new ServiceConnection()
	{
		@Override
		public void onServiceConnected(ComponentName name, IBinder ibinder)
		{
			// Same binder pattern as the audio service connection.
			audioCacheService = (AudioCacheService) ((ServiceBinder) ibinder).serviceReference.get();

			cacheBound = true;

			// Selects the shared cache file and then loads this podcast's own file; a LOADED
			// broadcast for either name makes AudioCacheServiceReceiver resync and redraw.
			audioCacheService.selectFile("audio_cache.dat");
			audioCacheService.loadFromStorage("Podcast36448_cache.dat");

			// When the audio service is already playing this playlist, autostart is re-enabled now
			// that downloads can be tracked.
			if (audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist()))
			{
				audioService.setAutoStart(true);
			}

			// Gives the adapter the cache service so the rows can show download and progress
			// states.
			PlaylistAdapter pa = (PlaylistAdapter) recyclerView.getAdapter();
			if (pa != null)
			{
				pa.setCacheListener(audioCacheService);
			}

			startCacheSync();
		}

		@Override
		public void onServiceDisconnected(ComponentName name)
		{
			// The adapter loses its cache listener so it no longer queries a service that is gone.
			cacheBound = false;
			playlistSource = null;

			PlaylistAdapter pa = (PlaylistAdapter) recyclerView.getAdapter();
			if (pa != null)
			{
				pa.setCacheListener(null);
			}
		}
	};

	// Toggles the current time's visibility on each run.
	private BlinkTimer blinkTask = new BlinkTimer(new Runnable()
	{
		@Override
		public void run()
		{
			if (currentTimeView != null)
			{
				if (blinkOn)
				{
					currentTimeView.setVisibility(View.VISIBLE);
				}
				else
				{
					currentTimeView.setVisibility(View.INVISIBLE);
				}

				blinkOn = !blinkOn;
			}
		}
	});

	/**
	 * Moves the seek bar and time label to the service's position, then reschedules itself one
	 * second later only while the service is playing, so the loop ends on pause or stop.
	 */
	private Runnable progressUpdater = new Runnable()
	{
		@Override
		public void run()
		{
			if (audioService != null)
			{
				if (seekBar != null)
				{
					int offset = audioService.getPosition();

					// A position of -1 shows "0:00" instead of a formatted time.
					if (offset != -1)
					{
						seekBar.setProgress(offset);
						setCurrentTimeText(TimeFormatter.formatMillis(offset));
					}
					else
					{
						seekBar.setProgress(offset);
						setCurrentTimeText("0:00");
					}

					if (audioService.isPlaying())
					{
						seekBar.postDelayed(progressUpdater, 1000L);
					}
				}
			}
		}
	};

	/**
	 * Parent activity class names come from the activity_000_classes string array.
	 */
	@Override
	public String[] getParentClassNamesArray()
	{
		return getResources().getStringArray(R.array.activity_000_classes);
	}

	/**
	 * Applies the playlist manager's results: a loaded or expanded playlist replaces the current
	 * one, gets repeat OFF and the current shuffle mode, is handed to the audio service and is
	 * redrawn.
	 */
	public class PlaylistManagerReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
			String action = intent.getAction();

			if ("com.mivorio.dev661033.app945972.Podcast36448.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action))
			{
				// Captured before the playlist is replaced: true when the service has no playlist
				// yet or holds one matching the old list.
				boolean isPlaying = audioService != null && (audioService.getPlaylist() == null || audioService.getPlaylist().isSamePlaylist(playlist));
				Playlist.RepeatMode repeatMode = currentRepeatMode();
				Playlist.ShuffleMode shuffleMode = currentShuffleMode();

				// The manager publishes its result through a static field, so the broadcast
				// carries no playlist itself.
				Playlist loadedPlaylist = Podcast36448_PlaylistManager.getCurrentPlaylist();

				if (loadedPlaylist != null)
				{
					playlist = loadedPlaylist;

					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;

					syncPlaylistToService(playlist);

					refreshAdapter();
					// A freshly loaded list is saved back through the manager after being shown.
					savePlaylist();

					if (isPlaying)
					{
						audioService.setPlaylist(playlist);
						audioService.playerType = 2;
					}

					supportInvalidateOptionsMenu();
				}
			}
			else if ("com.mivorio.dev661033.app945972.Podcast36448.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action))
			{
				// No usable saved playlist, so it is built and expanded again from the resource
				// arrays.
				loadPlaylistFromResources();
			}
			else if ("com.mivorio.dev661033.app945972.Podcast36448.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action))
			{
				boolean isPlaying = audioService != null && (audioService.getPlaylist() == null || audioService.getPlaylist().isSamePlaylist(playlist));
				Playlist.RepeatMode repeatMode = currentRepeatMode();
				Playlist.ShuffleMode shuffleMode = currentShuffleMode();

				Playlist loadedPlaylist = Podcast36448_PlaylistManager.getCurrentPlaylist();
				if (loadedPlaylist != null)
				{
					playlist = loadedPlaylist;

					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;

					syncPlaylistToService(playlist);

					refreshAdapter();

					if (isPlaying)
					{
						audioService.setPlaylist(playlist);
						audioService.playerType = 2;
					}

					supportInvalidateOptionsMenu();
				}

				hideRefreshSpinner();
			}
			else if ("com.mivorio.dev661033.app945972.Podcast36448.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action))
			{
			}
			else if ("com.mivorio.dev661033.app945972.Podcast36448.PlaylistManager.broadcast.ERROR".equals(action))
			{
				String s = intent.getStringExtra("com.mivorio.dev661033.app945972.PlaylistManager.extra.STATUS");
				if (s != null)
				{
					// Enum valueOf throws IllegalArgumentException for a name that is not a
					// PlaylistStatus constant.
					PlaylistStatus status = PlaylistStatus.valueOf(s);

					switch (status)
					{
						case ERROR_LOADING:
						case ERROR_SAVING:
							break;

						// Only a failed expansion changes the UI, hiding the spinner that
						// loadPlaylistFromResources showed.
						case ERROR_EXPANDING:
							hideRefreshSpinner();
							break;

						default:
							break;
					}
				}
			}
		}
	}

	/**
	 * Hands the given playlist to the audio service, carrying over the
	 * service's current track and player state when the service is playing
	 * a matching playlist.
	 */
	private void syncPlaylistToService(Playlist newPlaylist)
	{
		// Does nothing unless both the service and the new list exist; a service without a
		// playlist simply receives the new one.
		if (audioService != null && newPlaylist != null)
		{
			Playlist servicePlaylist = audioService.getPlaylist();

			if (servicePlaylist != null)
			{
				Playlist.sync();

				// Index remapping runs only when the service's list is not sameAs the activity's
				// current list; a service playing an unrelated playlist keeps it and the method
				// returns without handing over.
				if (!servicePlaylist.sameAs(playlist))
				{
					if (!servicePlaylist.isSamePlaylist(newPlaylist))
					{
						return;
					}

					// Example: the service reports index 3 but its item 3 is no longer its current
					// item; the current item is then looked up in the new list, first as an item
					// and then by URL, and a miss gives -1.
					int currentIndex = servicePlaylist.getCurrentIndex();

					// The index may not be correct. Use the track currently playing
					// to get the index in the new playlist.
					if (currentIndex == -1 || !AudioItem.areSame(servicePlaylist.getItem(currentIndex), audioService.getCurrentItem()))
					{
						AudioItem currentItem = audioService.getCurrentItem();
						if (currentItem != null)
						{
							currentIndex = newPlaylist.indexOf(currentItem);
							if (currentIndex == -1)
							{
								currentIndex = newPlaylist.indexOf(currentItem.url);
							}
						}
						else
						{
							currentIndex = -1;
						}
					}

					// An invalid or -1 index is not applied, so the new list keeps its own current
					// index.
					if (newPlaylist.isValidIndex(currentIndex))
					{
						newPlaylist.setCurrentIndex(currentIndex);
					}
				}

				// Copying the service's state lets the rows show playing or paused even though the
				// list object is new.
				newPlaylist.playerState = audioService.getState();
			}

			audioService.setPlaylist(newPlaylist);
			audioService.playerType = 2;
		}
	}

	/**
	 * Publishes an empty expander-built playlist to the manager, then sends EXPAND with the
	 * resource array ids; the manager saves the result to the JSON file and replies with
	 * PLAYLIST_EXPANDED or ERROR, both of which hide the spinner shown here.
	 */
	private void loadPlaylistFromResources()
	{
		Intent svc = new Intent("com.mivorio.dev661033.app945972.Podcast36448.PlaylistManager.action.EXPAND", null, getApplicationContext(), Podcast36448_PlaylistManager.class);

		Playlist.PlaylistExpander pe = new Playlist.PlaylistExpander(this);

		// The same id onCreate gives a resource-built playlist, so isSamePlaylist comparisons
		// match between the two paths.
		pe.id = "Podcast36448/podcast_playlist_945972_661033_36448";
		pe.expandMode = Playlist.ExpandMode.MANUAL;
		pe.shuffleMode = currentShuffleMode();
		pe.repeatMode = Playlist.RepeatMode.OFF;

		pe.itemClassName = "com.mivorio.dev661033.app945972.Podcast36448_Episode";

		Podcast36448_PlaylistManager.setCurrentPlaylist(pe.build());

		svc.putExtra("com.mivorio.dev661033.app945972.PlaylistManager.extra.FILES_RES_ID", R.array.Podcast36448_track_files);
		svc.putExtra("com.mivorio.dev661033.app945972.PlaylistManager.extra.TITLES_RES_ID", R.array.Podcast36448_track_titles);
		svc.putExtra("com.mivorio.dev661033.app945972.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Podcast36448_track_descriptions);
		svc.putExtra("com.mivorio.dev661033.app945972.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Podcast36448_track_types);

		svc.putExtra("com.mivorio.dev661033.app945972.PlaylistManager.extra.FILENAME", "Podcast36448_playlist.json");
		svc.putExtra("com.mivorio.dev661033.app945972.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);

		startService(svc);
		showRefreshSpinner();
	}

	/**
	 * True only when the audio service is currently holding a playlist that matches this
	 * activity's playlist.
	 */
	private boolean isPlayingThisPlaylist()
	{
		// If we don't have any audio service, this playlist must not be playing.
		if (audioService == null || playlist == null)
		{
			return false;
		}
		else
		{
			return playlist.isSamePlaylist(audioService.getPlaylist());
		}
	}

	/**
	 * From API 23 on, changing system sounds needs the special WRITE_SETTINGS grant, checked with
	 * Settings.System.canWrite; earlier versions report true.
	 */
	private boolean canWriteSettings()
	{
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
		{
			return Settings.System.canWrite(this);
		}
		else
		{
			return true;
		}
	}

	/**
	 * Second step of setting a sound: it makes sure storage write permission is held, showing a
	 * rationale first when Android asks for one; with the permission already granted it calls
	 * setAsSound at once. ringtoneType doubles as the permission request code, so
	 * onRequestPermissionsResult can map 1, 2 and 3 back to a sound type.
	 */
	private void requestRingtonePermission(int ringtoneType, int which)
	{
		this.pendingRequestCode = ringtoneType;
		this.pendingRequestArg = which;

		if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED)
		{
			if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE))
			{
				String rationale = getString(R.string.file_save_permission_request);
				showPermissionDialog(rationale, new DialogInterface.OnClickListener()
				{
					@Override
					public void onClick(DialogInterface dialog, int which)
					{
						switch (which)
						{
							case DialogInterface.BUTTON_POSITIVE:
								// Uses the stored pendingRequestCode, which holds the same value
								// as ringtoneType.
								ActivityCompat.requestPermissions(Podcast36448.this,
										new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, pendingRequestCode);
								break;

							case DialogInterface.BUTTON_NEGATIVE:
							default:
								pendingRequestCode = -1;
								pendingRequestArg = -1;
								break;
						}
					}
				}, new DialogInterface.OnCancelListener()
				{
					@Override
					public void onCancel(DialogInterface dialog)
					{
						pendingRequestCode = -1;
						pendingRequestArg = -1;
					}
				});
			}
			else
			{
				ActivityCompat.requestPermissions(Podcast36448.this,
						new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, ringtoneType);
			}
		}
		else
		{
			// Maps the request code to the RingtoneManager type: 1 ringtone, 2 notification, 3
			// alarm; any other value does nothing.
			switch (ringtoneType)
			{
				case 1:
					setAsSound(which, RingtoneManager.TYPE_RINGTONE);
					break;

				case 2:
					setAsSound(which, RingtoneManager.TYPE_NOTIFICATION);
					break;

				case 3:
					setAsSound(which, RingtoneManager.TYPE_ALARM);
					break;

				default:
					break;
			}

			pendingRequestCode = -1;
			pendingRequestArg = -1;
		}
	}

	@Override
	public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults)
	{
		// The granted type is applied to the remembered track index; both pending values are
		// cleared afterwards in every case, including codes passed to the superclass.
		switch (requestCode)
		{
			case 1:
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
				{
					setAsSound(pendingRequestArg, RingtoneManager.TYPE_RINGTONE);
				}
				break;

			case 2:
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
				{
					setAsSound(pendingRequestArg, RingtoneManager.TYPE_NOTIFICATION);
				}
				break;

			case 3:
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
				{
					setAsSound(pendingRequestArg, RingtoneManager.TYPE_ALARM);
				}
				break;

			default:
				super.onRequestPermissionsResult(requestCode, permissions, grantResults);
				break;
		}

		pendingRequestCode = -1;
		pendingRequestArg = -1;
	}

	/**
	 * Builds a PLAY request for the audio service with the track index, player type 2, playlist
	 * id, manager action prefix and optional title, plus a nested PendingIntent that loads the
	 * saved JSON playlist through the manager.
	 */
	static PendingIntent createPlayPendingIntent(Context context, Playlist playlist, int which, String title, int requestCode)
	{
		Intent svc = new Intent("com.mivorio.dev661033.app945972.audio.action.PLAY", null, context, AudioService.class);

		svc.putExtra("com.mivorio.dev661033.app945972.extra.TRACK_INDEX", which);
		svc.putExtra("com.mivorio.dev661033.app945972.extra.PLAYER_TYPE", 2);

		if (playlist != null)
		{
			svc.putExtra("com.mivorio.dev661033.app945972.extra.PLAYLIST_ID", playlist.id);
		}

		svc.putExtra("com.mivorio.dev661033.app945972.extra.PLAYLIST_MANAGER_PREFIX", Podcast36448_PlaylistManager.getActionPrefix());

		if (title != null && !title.isEmpty())
		{
			svc.putExtra("com.mivorio.dev661033.app945972.extra.TITLE", title);
		}

		Intent loadIntent = Podcast36448_PlaylistManager.createLoadIntent(context, "Podcast36448_playlist.json");
		// Intent equality ignores extras, so every PendingIntent gets a fresh request code; with
		// flag 0, a reused code would return an existing PendingIntent that still carries the old
		// track's extras.
		PendingIntent loadPi = PendingIntent.getService(context, RequestCodes.next(), loadIntent, 0);

		svc.putExtra("com.mivorio.dev661033.app945972.extra.PLAYLIST_LOAD_INTENT", loadPi);

		return PendingIntent.getService(context, requestCode, svc, 0);
	}

	/**
	 * Loaded and built playlists start with repeat turned off, whatever mode was saved before.
	 */
	private static Playlist.RepeatMode currentRepeatMode()
	{
		return Playlist.RepeatMode.OFF;
	}

	/**
	 * Shuffle mode given to every playlist this activity builds or loads; the initial choice is
	 * SEQUENTIAL.
	 */
	private Playlist.ShuffleMode currentShuffleMode()
	{
		Playlist.ShuffleMode ret = Playlist.ShuffleMode.SEQUENTIAL;

		if (ret == null)
		{
			if (playlist != null)
			{
				ret = playlist.shuffleMode;
			}
			else if (audioService != null)
			{
				ret = audioService.getShuffleMode();
			}
			else
			{
				ret = Playlist.ShuffleMode.SEQUENTIAL;
			}
		}

		return ret;
	}

	/**
	 * Asks the manager to read the saved JSON playlist, passing ageLimit in milliseconds as the
	 * maximum age; onCreate passes 0 or DateUtils.DAY_IN_MILLIS (86,400,000). The answer arrives
	 * as PLAYLIST_LOADED or PLAYLIST_NOT_LOADED.
	 */
	private void loadPlaylist(long ageLimit)
	{
		Intent svc = new Intent("com.mivorio.dev661033.app945972.Podcast36448.PlaylistManager.action.LOAD", null, this, Podcast36448_PlaylistManager.class);
		svc.putExtra("com.mivorio.dev661033.app945972.PlaylistManager.extra.FILENAME", "Podcast36448_playlist.json");
		svc.putExtra("com.mivorio.dev661033.app945972.PlaylistManager.extra.MAX_AGE_MILLISECS", ageLimit);

		startService(svc);
	}

	private void showPermissionDialog(String message, DialogInterface.OnClickListener onClickListener, DialogInterface.OnCancelListener onCancelListener)
	{
		// Both buttons share one click listener, which tells them apart by the button constant it
		// receives.
		android.support.v7.app.AlertDialog.Builder builder = new android.support.v7.app.AlertDialog.Builder(Podcast36448.this);

		builder.setMessage(message)
				.setPositiveButton(android.R.string.ok, onClickListener)
				.setNegativeButton(android.R.string.cancel, onClickListener)
				.setOnCancelListener(onCancelListener).create().show();
	}

	/**
	 * Clears the fetch state, then posts the dialog switch to the handler so it runs on the main
	 * thread whatever thread the fetch listener calls from: progress dialog 3 is removed and info
	 * dialog 2 is shown, scrolled to the top.
	 */
	private void showTrackInfo(final AudioItem item, final AudioResult result)
	{
		currentInfoTask = null;
		gettingTrackInfo = null;

		if (handler != null)
		{
			handler.post(new Runnable()
			{
				@Override
				public void run()
				{
					removeDialog(3);
					setTrackInfo(item, result);
					trackInfoScrollY = 0;
					showingTrackInfo = true;
					showDialog(2);
				}
			});
		}
	}

	/**
	 * With a non-empty result, the song title is appended after a blank line, e.g. item "Show" and
	 * song "Live" give "Show", an empty line, then "Live". The shoutcast block lists status,
	 * listeners, peak, maximum and bitrate, one per line; artist, album and year are cleared.
	 */
	private void setTrackInfo(AudioItem item, AudioResult result)
	{
		String shoutcast;

		if (result != null && result != AudioResult.empty())
		{
			String nl = System.getProperty("line.separator");

			trackInfoTitle = result.getSongTitle().length() > 0 ? item.title + nl + nl + result.getSongTitle() : item.title;

			shoutcast = getString(result.streamStatus != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline) + nl
					+ getString(R.string.metadata_current_listeners, Integer.valueOf(result.currentListeners), Integer.valueOf(result.uniqueListeners)) + nl
					+ getString(R.string.metadata_peak_listeners, Integer.valueOf(result.peakListeners)) + nl
					+ getString(R.string.metadata_max_listeners, Integer.valueOf(result.maxListeners)) + nl
					+ getString(R.string.metadata_bitrate, Integer.valueOf(result.bitrate));
		}
		else
		{
			trackInfoTitle = item.title;
			shoutcast = "";
		}

		trackInfoShoutcast = shoutcast;
		trackInfoArtist = "";
		trackInfoAlbum = "";
		trackInfoYear = "";
		trackInfoDescription = item.description;
	}

	// A stream's status is queried unless the last query for this URL failed.
	private boolean shouldQueryInfo(String url)
	{
		return url != null && !url.equals(lastBadHtml);
	}

	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		// The toolbar, recycler view and layout manager are set up before anything that may call
		// refreshAdapter.
		super.onCreate(savedInstanceState);

		localBroadcastManager = LocalBroadcastManager.getInstance(this);

		setToolbarTitle(R.string.Podcast36448_activity_title);

		recyclerView = (RecyclerView) findViewById(R.id.recycler);
		recyclerView.setHasFixedSize(true);

		layoutManager = new LinearLayoutManager(this);
		recyclerView.setLayoutManager(layoutManager);

		if (appNameResId == -1)
		{
			appNameResId = ResourceNames.getAppNameResId(this);
		}

		boolean stopPlayback = false;

		// Restores the info dialog texts and the refresh-menu flags; the keys must match those
		// written in onSaveInstanceState.
		if (savedInstanceState != null)
		{
			showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
			lastBadHtml = savedInstanceState.getString("LastBad7Html");

			gettingTrackInfo = savedInstanceState.getParcelable("GettingTrackInfo");
			// An info fetch interrupted by recreation makes the load below ask for a maximum age
			// of 0.
			if (gettingTrackInfo != null)
			{
				stopPlayback = true;
			}

			trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
			trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
			trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
			trackInfoYear = savedInstanceState.getString("TrackInfoYear");
			trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
			trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
			trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);

			statusText = savedInstanceState.getString("StatusText");
			if (statusText != null)
			{
				setStatusText(statusText);
			}

			progressRunning = savedInstanceState.getBoolean("StartProgressWhenActionReady");
			needRefresh = savedInstanceState.getBoolean("NeedRefreshAction");
			playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
		}

		Intent i = getIntent();
		boolean isFromNotification = false;
		if (i != null)
		{
			autoPlayTrack = i.getIntExtra("AutoPlayTrack", -1);
			isFromNotification = i.getBooleanExtra("fromNotification", false);
		}

		// Playback starts on its own only on a first launch that did not come from a notification.
		startPlaybackOnLoad = savedInstanceState == null && !isFromNotification;

		boolean shouldLoad = true;

		/*
		 * If the playlist manager is already loading, just wait for the
		 * playlist to be loaded. Otherwise, load the saved playlist or build
		 * it from the resources.
		 */
		if (Podcast36448_PlaylistManager.isLoading(this))
		{
			if (savedInstanceState == null)
			{
				playlistExpandable = Playlist.isExpandable(this, R.array.Podcast36448_track_types, R.array.Podcast36448_track_files);
				needRefresh = playlistExpandable;
			}

			shouldLoad = false;
			if (Podcast36448_PlaylistManager.isExpanding(this))
			{
				showRefreshSpinner();
			}
		}

		if (shouldLoad)
		{
			playlistExpandable = Playlist.isExpandable(this, R.array.Podcast36448_track_types, R.array.Podcast36448_track_files);

			// Expandable playlists come from the saved JSON through the manager, so the list fills
			// in asynchronously; the refresh action is enabled for them.
			if (playlistExpandable)
			{
				needRefresh = true;
				loadPlaylist(showingTrackInfo || stopPlayback ? 0 : DateUtils.DAY_IN_MILLIS);
			}
			else
			{
				// Otherwise the playlist is built synchronously from the resource arrays and shown
				// at once.
				Playlist.PlaylistExpander pe = new Playlist.PlaylistExpander(this);

				pe.id = "Podcast36448/podcast_playlist_945972_661033_36448";

				pe = pe.addTracks(this, R.array.Podcast36448_track_files, R.array.Podcast36448_track_titles, R.array.Podcast36448_track_descriptions, R.array.Podcast36448_track_types);

				pe.expandMode = Playlist.ExpandMode.MANUAL;
				pe.shuffleMode = currentShuffleMode();
				pe.repeatMode = Playlist.RepeatMode.OFF;

				pe.itemClassName = "com.mivorio.dev661033.app945972.Podcast36448_Episode";

				playlist = pe.build();

				refreshAdapter();
			}
		}

		// Hardware volume keys adjust the music stream while this activity is in front.
		setVolumeControlStream(AudioManager.STREAM_MUSIC);

		// The ad goes into contentAdLayout; onDelayedAdLoad repeats this load.
		final LinearLayout ll = (LinearLayout) findViewById(R.id.contentAdLayout);
		AdLoader.loadAd(this, ll);

		Display display = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
		if (display != null)
		{
			initialRotation = display.getRotation();
		}
	}

	/**
	 * The title view is looked up lazily and cached; onStop and playTrack clear the cache so the
	 * next call finds the view again.
	 */
	private void setStatusText(String s)
	{
		statusText = s;
		if (titleView == null)
		{
			titleView = (TextView) findViewById(R.id.track_title);
		}
		if (titleView != null)
		{
			titleView.setText(s);
		}
	}

	/**
	 * Same lazy lookup as setStatusText, for the current-time label.
	 */
	private void setCurrentTimeText(String s)
	{
		if (currentTimeView == null)
		{
			currentTimeView = (TextView) findViewById(R.id.time_current);
		}
		if (currentTimeView != null)
		{
			currentTimeView.setText(s);
		}
	}

	/**
	 * Opens the episode screen for the tapped index, after publishing this playlist through the
	 * manager's static field; negative indexes are ignored and the launch goes through AdLoader.
	 */
	@Override
	public void onItemClick(int which)
	{
		if (which < 0)
		{
			return;
		}

		Intent i = new Intent(this, Podcast36448_Episode.class);
		i.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
		i.putExtra("TRACK_INDEX", which);

		Podcast36448_PlaylistManager.setCurrentPlaylist(playlist);
		AdLoader.launch(this, new ActivityLauncher(this, i));
	}

	/**
	 * Builds the row menu with the action as group id and the track index as item id: 11 download
	 * and play, 12 download, 13 cancel download, 14 stream, 15 play, 16 pause, 17 stop, 18 rewind,
	 * 19 delete, 4 share. Without a bound cache service only share can appear.
	 */
	@Override
	public void onCreateItemContextMenu(ContextMenu menu, int which)
	{
		if (playlist != null && playlist.isValidIndex(which))
		{
			AudioItem ai = playlist.getItem(which);
			if (ai != null)
			{
				menu.setHeaderTitle(ai.title);
			}
			else
			{
				menu.setHeaderTitle(R.string.audio_context_menu_title);
			}

			if (audioCacheService != null)
			{
				// Remote tracks that are not cached get download and stream choices; local or
				// cached tracks go to the else branch with play and delete.
				if (ai != null && ai.isRemote() && !ai.isLocalFile() && !audioCacheService.isCached(ai.url))
				{
					if (showDownloadOptions)
					{
						CacheItem.CacheStatus status = audioCacheService.getState(ai.url);
						// Download is offered only when the track is not already queued,
						// downloading, downloaded or playing; "download and play" is also hidden
						// while it is streaming.
						boolean canDownload = status != CacheItem.CacheStatus.QUEUED && status != CacheItem.CacheStatus.DOWNLOADING
								&& status != CacheItem.CacheStatus.DOWNLOADED && status != CacheItem.CacheStatus.PLAYING;

						if (canDownload)
						{
							if (audioCacheService.getState(ai.url) != CacheItem.CacheStatus.STREAMING)
							{
								menu.add(11, which, 0, R.string.audio_context_menu_download_and_play);
							}
							menu.add(12, which, 0, R.string.audio_context_menu_download);
						}
					}

					if (audioCacheService.getState(ai.url) == CacheItem.CacheStatus.DOWNLOADING)
					{
						menu.add(13, which, 0, R.string.audio_context_menu_cancel_download);
					}

					CacheItem.CacheStatus status = audioCacheService.getState(ai.url);
					boolean canStream = status != CacheItem.CacheStatus.STREAMING && status != CacheItem.CacheStatus.DOWNLOADING
							&& status != CacheItem.CacheStatus.DOWNLOADED && status != CacheItem.CacheStatus.PLAYING;
					if (canStream)
					{
						menu.add(14, which, 0, R.string.audio_context_menu_stream);
					}

					// "Current" means the service is playing this playlist and the row is its
					// current index.
					boolean isCurrent = audioService != null && playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(which);

					if (isCurrent && audioService.isPlaying())
					{
						menu.add(16, which, 0, R.string.audio_context_menu_pause);
					}

					if (isCurrent && (audioService.isPlaying() || audioService.isPaused()))
					{
						menu.add(17, which, 0, R.string.audio_context_menu_stop);
						if (audioService != null && audioService.getPosition() > 0)
						{
							menu.add(18, which, 0, R.string.audio_context_menu_rewind);
						}
					}
					else if (audioCacheService.getProgress(ai.url) > 0)
					{
						menu.add(18, which, 0, R.string.audio_context_menu_rewind);
					}
				}
				else
				{
					// This branch reads the playlist's copied playerState instead of asking the
					// service, so a Preparing track also offers pause.
					boolean isCurrent = audioService != null && playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(which);
					AudioService.PlaybackState state = playlist.playerState;

					if (!isCurrent || state != AudioService.PlaybackState.Playing)
					{
						menu.add(15, which, 0, R.string.audio_context_menu_play);
					}

					if (isCurrent)
					{
						if (state == AudioService.PlaybackState.Playing || state == AudioService.PlaybackState.Preparing)
						{
							menu.add(16, which, 0, R.string.audio_context_menu_pause);
						}
						if (state != AudioService.PlaybackState.Stopped)
						{
							menu.add(17, which, 0, R.string.audio_context_menu_stop);
						}
						if (audioService != null && audioService.getPosition() > 0)
						{
							menu.add(18, which, 0, R.string.audio_context_menu_rewind);
						}
					}
					else if (audioCacheService.getProgress(ai.url) > 0)
					{
						menu.add(18, which, 0, R.string.audio_context_menu_rewind);
					}

					if (ai != null && audioCacheService.isCached(ai.url))
					{
						menu.add(19, which, 0, R.string.audio_context_menu_delete);
					}
				}
			}

			if (shareEnabled)
			{
				menu.add(4, which, 0, R.string.audio_context_menu_share);
			}
		}
	}

	@Override
	public boolean onContextItemSelected(final MenuItem item)
	{
		int which;

		// Only an item id other than -1 is treated as one of this menu's entries; anything else
		// goes to the superclass. A handled group returns true even when its guards skipped the
		// action.
		if ((which = item.getItemId()) != -1)
		{
			Intent i;

			int group = item.getGroupId();
			switch (group)
			{
				// Sound entries first obtain the system write-settings grant if needed, then
				// continue to storage permission.
				case 1:
					if (ringtoneAllowed)
					{
						if (canWriteSettings())
						{
							requestRingtonePermission(1, which);
						}
						else
						{
							requestWriteSettingsPermission(1, which);
						}
					}
					break;

				case 2:
					if (notificationAllowed)
					{
						if (canWriteSettings())
						{
							requestRingtonePermission(2, which);
						}
						else
						{
							requestWriteSettingsPermission(2, which);
						}
					}
					break;

				case 3:
					if (alarmAllowed)
					{
						if (canWriteSettings())
						{
							requestRingtonePermission(3, which);
						}
						else
						{
							requestWriteSettingsPermission(3, which);
						}
					}
					break;

				case 4:
					if (shareEnabled)
					{
						if (playlist != null)
						{
							AudioItem ai = playlist.getItem(which);
							if (ai != null)
							{
								// The shared text is built from the row's title, album, artist,
								// date and URL.
								String desc = describeTrack(ai);

								if (desc.length() == 0)
								{
									desc = getString(R.string.listening_to, ResourceNames.getName(this, appNameResId));
								}

								i = new Intent(Intent.ACTION_SEND);
								i.setType("text/plain");
								i.putExtra(Intent.EXTRA_TEXT, desc);
								startActivity(i);
							}
							else
							{
								Toast.makeText(this, R.string.error_could_not_get_selected_item,
										Toast.LENGTH_LONG).show();
							}
						}
						else
						{
							Toast.makeText(this, R.string.error_no_playlist,
									Toast.LENGTH_LONG).show();
						}
					}
					break;

				case 6:
					if (playlist != null)
					{
						AudioItem ai = playlist.getItem(which);
						if (ai != null)
						{
							gettingTrackInfo = ai;
							showDialog(3);
						}
					}
					break;

				case 11:
					if (playlist != null)
					{
						AudioItem ai = playlist.getItem(which);
						// Live streams cannot be downloaded; for other remote tracks the
						// PendingIntent starts playback once the download completes.
						if (ai != null && ai.isRemote() && !ai.type.isLiveStream())
						{
							int requestCode = RequestCodes.next();
							PendingIntent pi = createPlayPendingIntent(Podcast36448.this,
									playlist, which, ai.title, requestCode);

							if (pi != null)
							{
								// With the cache service bound it is called directly; otherwise
								// the same request is sent as a DOWNLOAD intent that starts the
								// service.
								if (audioCacheService != null)
								{
									audioCacheService.startDownload(ai.url, false, true, pi);
								}
								else
								{
									i = new Intent("com.mivorio.dev661033.app945972.AudioCache.action.DOWNLOAD", null,
											getApplicationContext(), AudioCacheService.class);
									i.putExtra("com.mivorio.dev661033.app945972.extra.FROM_URI", ai.url);
									i.putExtra("com.mivorio.dev661033.app945972.extra.AUTOPLAY", true);
									i.putExtra("com.mivorio.dev661033.app945972.extra.AUTOPLAY_INTENT", pi);
									startService(i);
								}

								getAnalyticsEvent();
								getActivityTitleForAnalytics();
							}
							else
							{
								Toast.makeText(Podcast36448.this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
							}
						}
					}
					break;

				case 12:
					if (playlist != null)
					{
						AudioItem ai = playlist.getItem(which);
						if (ai != null && ai.isRemote() && !ai.type.isLiveStream())
						{
							if (audioCacheService != null)
							{
								audioCacheService.queueDownload(ai.url, false);
							}
							else
							{
								i = new Intent("com.mivorio.dev661033.app945972.AudioCache.action.DOWNLOAD", null,
										getApplicationContext(), AudioCacheService.class);
								i.putExtra("com.mivorio.dev661033.app945972.extra.FROM_URI", ai.url);
								i.putExtra("com.mivorio.dev661033.app945972.extra.AUTOPLAY", false);
								startService(i);
							}
						}
					}
					break;

				case 13:
					if (playlist != null && audioCacheService != null)
					{
						AudioItem ai = playlist.getItem(which);
						if (ai != null)
						{
							audioCacheService.cancelDownload(ai.url);
						}
					}
					break;

				case 14:
				case 15:
					playTrack(which);

					getAnalyticsEvent();
					getActivityTitleForAnalytics();
					break;

				// Pause and stop act only when this playlist is playing and the row is its current
				// track; autostart is re-enabled before the intent is sent.
				case 16:
					if (audioService != null && playlist != null)
					{
						boolean isPlaying = isPlayingThisPlaylist();
						if (isPlaying && playlist.isCurrentIndex(which))
						{
							audioService.playerType = 2;
							audioService.setAutoStart(true);

							i = new Intent(audioService.getPauseAction(), null, Podcast36448.this, audioService.getClass());
							startService(i);
						}
					}
					break;

				case 17:
					if (audioService != null && playlist != null)
					{
						boolean isPlaying = isPlayingThisPlaylist();
						if (isPlaying && playlist.isCurrentIndex(which))
						{
							audioService.playerType = 2;
							audioService.setAutoStart(true);

							i = new Intent(audioService.getStopAction(), null, Podcast36448.this, audioService.getClass());
							startService(i);
						}
					}
					break;

				// On the current track, rewinding seeks the player to 0 and clears the saved
				// position; on other tracks only the saved position is cleared, and only when the
				// cache service is bound. Rows are redrawn only when something was rewound.
				case 18:
					if (audioService != null && playlist != null)
					{
						boolean rewound = false;
						boolean isPlaying = isPlayingThisPlaylist();
						if (isPlaying && playlist.isCurrentIndex(which))
						{
							audioService.playerType = 2;
							audioService.setAutoStart(true);
							audioService.seekTo(0);

							if (audioCacheService != null)
							{
								audioCacheService.setProgress(playlist.urlAt(which), 0);
							}
							rewound = true;
						}
						else
						{
							if (audioCacheService != null)
							{
								audioCacheService.setProgress(playlist.urlAt(which), 0);
								rewound = true;
							}
						}

						if (rewound)
						{
							RecyclerView.Adapter pa = recyclerView.getAdapter();
							if (pa != null)
							{
								pa.notifyDataSetChanged();
							}
						}
					}
					break;

				// Deletes the cached file directly or, without a bound cache service, through a
				// DELETE intent.
				case 19:
					if (playlist != null)
					{
						AudioItem ai = playlist.getItem(which);
						if (ai != null)
						{
							if (audioCacheService != null)
							{
								audioCacheService.deleteCachedFile(ai.url);
							}
							else
							{
								i = new Intent("com.mivorio.dev661033.app945972.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
								i.putExtra("com.mivorio.dev661033.app945972.extra.FROM_URI", ai.url);
								startService(i);
							}
						}
					}
					break;

				default:
					return super.onContextItemSelected(item);
			}

			return true;
		}
		else
		{
			return super.onContextItemSelected(item);
		}
	}

	/**
	 * Opens the system screen that grants WRITE_SETTINGS for this package; request code 50 ties
	 * its return to onActivityResult, which then resumes with the remembered code and track.
	 */
	private void requestWriteSettingsPermission(final int requestCode, int which)
	{
		this.pendingRequestCode = requestCode;
		this.pendingRequestArg = which;

		String rationale = getString(R.string.write_settings_permission_request);
		showPermissionDialog(rationale, new DialogInterface.OnClickListener()
		{
			@Override
			public void onClick(DialogInterface dialog, int which)
			{
				switch (which)
				{
					case DialogInterface.BUTTON_POSITIVE:
					{
						Intent i = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
						i.setData(Uri.parse("package:com.mivorio.dev661033.app945972"));
						Podcast36448.this.startActivityForResult(i, 50);
					}
					break;

					case DialogInterface.BUTTON_NEGATIVE:
					default:
						pendingRequestCode = -1;
						pendingRequestArg = -1;
						break;
				}
			}
		}, new DialogInterface.OnCancelListener()
		{
			@Override
			public void onCancel(DialogInterface dialog)
			{
				pendingRequestCode = -1;
				pendingRequestArg = -1;
			}
		});
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data)
	{
		// After the write-settings screen closes, a granted permission moves on to storage
		// permission with the remembered values; a refusal clears them.
		if (requestCode == 50)
		{
			if (canWriteSettings())
			{
				if (pendingRequestCode != -1 && pendingRequestArg != -1)
				{
					requestRingtonePermission(pendingRequestCode, pendingRequestArg);
				}
			}
			else
			{
				pendingRequestCode = -1;
				pendingRequestArg = -1;
			}
		}

		super.onActivityResult(requestCode, resultCode, data);
	}

	/**
	 * Describes the audio item (title, album, artist, date and URL) and returns
	 * the description as a {@link String}.
	 *
	 * @param ai the item to obtain a description for
	 * @return the item's description
	 */
	private String describeTrack(AudioItem ai)
	{
		String eiDesc = "";

		if (ai != null)
		{
			String name = ai.title;
			if (name != null && name.length() > 0)
			{
				String album = ai.album;
				String artist = ai.artist;
				String pubDate = ai.date;
				boolean hasAlbum = album != null && album.length() > 0;
				boolean hasArtist = artist != null && artist.length() > 0;
				boolean hasDate = pubDate != null && pubDate.length() > 0;

				if (hasAlbum || hasArtist || hasDate)
				{
					name += " (";

					if (hasAlbum)
					{
						name += album;
						if (hasArtist)
						{
							name += ", " + artist;
						}
						if (hasDate)
						{
							name += ", " + DateUtils.formatDateTime(this,
									DateParser.parse(pubDate).getTime(), DateUtils.FORMAT_SHOW_DATE
											| DateUtils.FORMAT_ABBREV_ALL);
						}
					}
					else if (hasArtist)
					{
						name += artist;
						if (hasDate)
						{
							name += ", " + DateUtils.formatDateTime(this,
									DateParser.parse(pubDate).getTime(), DateUtils.FORMAT_SHOW_DATE
											| DateUtils.FORMAT_ABBREV_ALL);
						}
					}
					else if (hasDate)
					{
						name += DateUtils.formatDateTime(this, DateParser.parse(pubDate)
								.getTime(), DateUtils.FORMAT_SHOW_DATE
								| DateUtils.FORMAT_ABBREV_ALL);
					}

					name += ")";
				}

				if (name.length() > 0)
				{
					name += " ";
				}
				name += ai.url;

				eiDesc = name;
			}
			else
			{
				String eiFile = ai.url;
				if (eiFile != null && eiFile.length() > 0)
				{
					eiDesc = ai.url;
				}
			}
		}

		return getString(R.string.listening_to, eiDesc);
	}

	/**
	 * Marks the track current in the playlist, takes the item from the adapter, and sends the
	 * service a PLAY request with the index and, when the cache knows one, the saved position as
	 * SEEK_TO. Nothing is sent if the adapter, the item or the service is missing.
	 */
	private void playTrack(int which)
	{
		if (playlist != null)
		{
			playlist.setCurrentIndex(which);
		}

		PlaylistAdapter pa = (PlaylistAdapter) recyclerView.getAdapter();
		AudioItem ai = pa == null ? null : (AudioItem) pa.getItem(which);

		if (ai != null && audioService != null)
		{
			audioService.setPlaylist(playlist);
			audioService.playerType = 2;
			audioService.setAutoStart(true);

			Intent i = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
			i.putExtra("com.mivorio.dev661033.app945972.extra.TRACK_INDEX", which);

			if (audioCacheService != null)
			{
				int offset = audioCacheService.getProgress(ai.url);
				// An offset of 0 is still sent, so playback starts from the beginning rather than
				// from any position the service keeps.
				if (offset >= 0)
				{
					i.putExtra("com.mivorio.dev661033.app945972.extra.SEEK_TO", offset);
				}
			}

			startService(i);
			titleView = null;

			// Binds with the same intent if no binding exists yet; the flag stops onStart from
			// binding a second time.
			if (!audioServiceBound)
			{
				audioServiceStarting = true;
				bindService(i, audioServiceConnection, Context.BIND_AUTO_CREATE);
			}
		}
	}

	/**
	 * Final step of setting a sound: it checks that external storage is mounted, that the index is
	 * valid, that the track is not a live stream and, for ringtones, that the device has
	 * telephony. It then sends the item, folder and type to SetRingtoneService, which reports back
	 * to SetRingtoneReceiver.
	 */
	private void setAsSound(int which, int type)
	{
		if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState()))
		{
			if (playlist != null)
			{
				AudioItem ai = playlist.isValidIndex(which) ? playlist.getItem(which) : null;

				if (ai != null)
				{
					if (ai.type.isLiveStream())
					{
						Toast.makeText(this, getString(R.string.unable_to_set_live_stream, soundTypeName(type)), Toast.LENGTH_LONG).show();
						return;
					}

					// Devices without telephony cannot use a ringtone.
					TelephonyManager tm = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
					if (tm != null && tm.getPhoneType() == TelephonyManager.PHONE_TYPE_NONE && type == RingtoneManager.TYPE_RINGTONE)
					{
						Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
						return;
					}

					Intent i = new Intent(this, SetRingtoneService.class);
					i.putExtra("com.mivorio.dev661033.app945972.SetRingtoneService.AUDIO_ITEM", ai);
					i.putExtra("com.mivorio.dev661033.app945972.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
					i.putExtra("com.mivorio.dev661033.app945972.SetRingtoneService.RINGTONE_TYPE", type);
					startService(i);
				}
				else
				{
					Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
				}
			}
			else
			{
				Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
			}
		}
		else
		{
			Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, soundTypeName(type)), Toast.LENGTH_LONG).show();
		}
	}

	/**
	 * Only the three RingtoneManager types used by setAsSound are accepted; any other value throws
	 * IllegalArgumentException.
	 */
	private String soundTypeName(int type)
	{
		int resId;

		switch (type)
		{
			case RingtoneManager.TYPE_ALARM:
				resId = R.string.alarm_sound;
				break;

			case RingtoneManager.TYPE_RINGTONE:
				resId = R.string.ringtone;
				break;

			case RingtoneManager.TYPE_NOTIFICATION:
				resId = R.string.notification_sound;
				break;

			default:
				throw new IllegalArgumentException("Invalid type: " + type);
		}

		return getString(resId);
	}

	@Override
	public void onClick(View v)
	{
		if (v == null)
		{
			return;
		}

		int id = v.getId();

		if (id == R.id.play)
		{
			// Play hands this playlist to the service and asks for its current index, or 0 when
			// there is no playlist.
			if (audioService != null)
			{
				audioService.setPlaylist(playlist);
				audioService.playerType = 2;

				Intent i = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
				i.putExtra("com.mivorio.dev661033.app945972.extra.TRACK_INDEX", playlist != null ? playlist.getCurrentIndex() : 0);
				i.putExtra("com.mivorio.dev661033.app945972.extra.PLAYER_TYPE", 2);

				AudioItem ai = playlist != null ? playlist.getCurrentItem() : null;
				// In DOWNLOAD mode a stopped player gets a remote track downloaded first, then plays
				// it from the file.
				if (playerType == PlayMode.DOWNLOAD && audioService.isStopped() && ai != null && ai.isRemote() && audioCacheService != null && !audioCacheService.isCached(ai.url))
				{
					audioCacheService.startDownload(ai.url, false, true, createPlayPendingIntent(this, playlist, playlist.getCurrentIndex(), ai.title, RequestCodes.next()));
				}
				else
				{
					startService(i);
				}

				getAnalyticsEvent();
				getActivityTitleForAnalytics();
			}
		}
		else if (id == R.id.pause)
		{
			if (audioService != null)
			{
				Intent i = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
				startService(i);
			}
		}
		else if (id == R.id.stop)
		{
			if (audioService != null)
			{
				Intent i = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
				startService(i);
			}
		}
		else if (id == R.id.prev)
		{
			// Previous and next go to the service when it plays this playlist; otherwise only the
			// local current index moves and the rows are redrawn, without starting playback.
			if (isPlayingThisPlaylist())
			{
				Intent i = new Intent(audioService.getPreviousAction(), null, this, audioService.getClass());
				startService(i);
			}
			else
			{
				if (playlist != null)
				{
					playlist.previous();

					RecyclerView.Adapter pa = recyclerView.getAdapter();
					if (pa != null)
					{
						pa.notifyDataSetChanged();
					}
				}
				else
				{
					Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
				}
			}
		}
		else if (id == R.id.next)
		{
			if (isPlayingThisPlaylist())
			{
				Intent i = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
				startService(i);
			}
			else
			{
				if (playlist != null)
				{
					playlist.next(Playlist.AdvanceMode.MANUAL);

					RecyclerView.Adapter pa = recyclerView.getAdapter();
					if (pa != null)
					{
						pa.notifyDataSetChanged();
					}
				}
				else
				{
					Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
				}
			}
		}
		else if (id == R.id.indicator_shuffle)
		{
			// The shuffle mode is fixed for this playlist.
		}
		else if (id == R.id.indicator_repeat)
		{
			// Repeat cycles OFF, then ONE_TRACK, then ALL_TRACKS, then back to OFF; a missing
			// playlist counts as OFF.
			Playlist.RepeatMode mode = playlist != null ? playlist.repeatMode : Playlist.RepeatMode.OFF;
			switch (mode)
			{
				case OFF:
					mode = Playlist.RepeatMode.ONE_TRACK;
					setRepeatMode(mode, getString(R.string.repeating_current_song));
					break;

				case ALL_TRACKS:
					mode = Playlist.RepeatMode.OFF;
					setRepeatMode(mode, getString(R.string.repeat_is_off));
					break;

				case ONE_TRACK:
					mode = Playlist.RepeatMode.ALL_TRACKS;
					setRepeatMode(mode, getString(R.string.repeating_all_songs));
					break;

				default:
					break;
			}
		}
	}

	/**
	 * Applies a repeat mode to the service and the playlist and stores its name under
	 * "REPEAT_MODE" with a synchronous commit. A toast confirms it only when a message is given;
	 * the options menu passes null and changes the mode silently.
	 */
	private void setRepeatMode(Playlist.RepeatMode mode, String message)
	{
		if (audioService != null)
		{
			audioService.setRepeatMode(mode);
		}

		if (playlist != null)
		{
			playlist.repeatMode = mode;
		}

		final String prefsName = "com.mivorio.dev661033.app945972.SoundBoardActivity";
		SharedPreferences prefs = getSharedPreferences(prefsName, Context.MODE_PRIVATE);
		if (prefs != null)
		{
			SharedPreferences.Editor ed = prefs.edit();
			if (ed != null)
			{
				ed.putString("REPEAT_MODE", mode.name());
				ed.commit();
			}
		}

		if (message != null && message.length() > 0)
		{
			if (message != null && message.length() > 0)
			{
				if (toast == null)
				{
					toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
				}

				if (toast != null)
				{
					toast.setText(message);
					toast.show();
				}
			}
		}
	}

	@Override
	public void onDelayedAdLoad()
	{
		super.onDelayedAdLoad();

		final LinearLayout ll = (LinearLayout) findViewById(R.id.contentAdLayout);
		AdLoader.loadAd(this, ll);
	}

	@Override
	protected void onDestroy()
	{
		// Cancels a running info fetch so its callback does not post dialogs for a destroyed
		// activity.
		if (currentInfoTask != null)
		{
			currentInfoTask.cancel(true);
			currentInfoTask = null;
		}

		gettingTrackInfo = null;
		audioService = null;

		super.onDestroy();
	}

	@Override
	protected Dialog onCreateDialog(int id)
	{
		// Managed dialogs: 2 is the track info view and 3 is the indeterminate progress shown
		// while info is fetched.
		switch (id)
		{
			case 2:
				trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);

				return new android.support.v7.app.AlertDialog.Builder(this).setView(trackInfoView).setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener()
				{
					@Override
					public void onClick(DialogInterface dialog, int which)
					{
						showingTrackInfo = false;
					}
				}).setOnCancelListener(new DialogInterface.OnCancelListener()
				{
					@Override
					public void onCancel(DialogInterface dialog)
					{
						showingTrackInfo = false;
					}
				}).create();

			case 3:
			{
				ProgressDialog dialog = new ProgressDialog(this);
				dialog.setMessage(getString(R.string.getting_track_info));
				dialog.setIndeterminate(true);
				dialog.setOnCancelListener(new DialogInterface.OnCancelListener()
				{
					@Override
					public void onCancel(DialogInterface dialog)
					{
						// Cancelling the progress dialog stops the fetch and removes the dialog,
						// so it is rebuilt fresh next time.
						if (currentInfoTask != null)
						{
							currentInfoTask.cancel(true);
							currentInfoTask = null;
							gettingTrackInfo = null;
							removeDialog(3);
						}
					}
				});
				return dialog;
			}

			default:
				return super.onCreateDialog(id);
		}
	}

	@Override
	protected void onPrepareDialog(int id, Dialog dialog)
	{
		super.onPrepareDialog(id, dialog);

		if (id == 2)
		{
			// Fills the info view from the saved fields; rows whose value is empty are hidden.
			if (showingTrackInfo && trackInfoView != null)
			{
				TextView titleText = (TextView) trackInfoView.findViewById(R.id.title_text);
				if (titleText != null)
				{
					titleText.setText(trackInfoTitle != null && trackInfoTitle.length() > 0 ? trackInfoTitle
							: getString(R.string.track_has_no_title));
				}

				showInfoRow(R.id.artist_heading, R.id.artist_line, R.id.artist_text, trackInfoArtist);
				showInfoRow(R.id.album_heading, R.id.album_line, R.id.album_text, trackInfoAlbum);
				showInfoRow(R.id.year_heading, R.id.year_line, R.id.year_text, trackInfoYear);
				showInfoRow(R.id.shoutcast_heading, R.id.shoutcast_line, R.id.shoutcast_text, trackInfoShoutcast);
				showInfoRow(R.id.description_heading, R.id.description_line, R.id.description_text, trackInfoDescription);

				if (trackInfoDescription != null && trackInfoDescription.length() > 0
						&& trackInfoView.findViewById(R.id.description_text) != null)
				{
					// Scrolling is posted so it runs after the dialog has been laid out; set any
					// earlier, the offset would not take.
					final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
					if (scrollView != null)
					{
						scrollView.post(new Runnable()
						{
							@Override
							public void run()
							{
								scrollView.scrollTo(0, trackInfoScrollY);
							}
						});
					}
				}
			}
		}
		else if (id == 3)
		{
			// Opening dialog 3 starts the fetch for gettingTrackInfo; without an item the dialog
			// is removed again.
			final AudioItem item = gettingTrackInfo;
			if (item != null)
			{
				if (item.type.isLiveStream())
				{
					// Live streams get their status from an HTML query unless the last query for
					// this URL failed, in which case the dialog opens with empty status.
					if (shouldQueryInfo(item.url))
					{
						InfoTask.Listener statusListener = new InfoTask.Listener()
						{
							@Override
							public void onInfoLoaded(AudioResult status)
							{
								if (status == null)
								{
									lastBadHtml = item.url;
								}
								showTrackInfo(item, status);
							}
						};

						HtmlFetchTask task = new HtmlFetchTask(statusListener);
						currentInfoTask = task;
						task.execute(new String[]{item.url});
						return;
					}

					showTrackInfo(item, AudioResult.empty());
					return;
				}

				// For files, the loaded result is not read here; the dialog shows the item's own
				// title and description.
				InfoTask.Listener metadataListener = new InfoTask.Listener()
				{
					@Override
					public void onInfoLoaded(AudioResult result)
					{
						currentInfoTask = null;
						gettingTrackInfo = null;

						trackInfoTitle = item.title;
						trackInfoAlbum = "";
						trackInfoArtist = "";
						trackInfoYear = "";
						trackInfoShoutcast = "";
						trackInfoDescription = item.description;

						handler.post(new Runnable()
						{
							@Override
							public void run()
							{
								removeDialog(3);
								trackInfoScrollY = 0;
								showingTrackInfo = true;
								showDialog(2);
							}
						});
					}
				};

				if (item.isAsset())
				{
					AssetInfoLoader task = new AssetInfoLoader(metadataListener);
					currentInfoTask = task;
					try
					{
						String file = item.url;
						String folder = playlist != null ? playlist.folder : null;
						// The asset path joins the playlist folder and the file name, e.g. folder
						// "audio" and file "ep1.mp3" give "audio/ep1.mp3"; an empty or null folder
						// leaves just the file name.
						String path = folder != null && !"".equals(folder) ? folder + "/" + file : file;
						task.execute(new AssetFileDescriptor[]{getAssets().openFd(path)});
						return;
					}
					catch (IOException e)
					{
						e.printStackTrace();
						currentInfoTask = null;
						gettingTrackInfo = null;

						if (handler != null)
						{
							handler.post(new Runnable()
							{
								@Override
								public void run()
								{
									showTrackInfo(item, AudioResult.empty());
								}
							});
						}
						return;
					}
				}

				// Any other item is treated as remote and its metadata is loaded from its URL.
				RemoteInfoLoader task = new RemoteInfoLoader(metadataListener);
				currentInfoTask = task;
				task.execute(new String[]{item.url});
				return;
			}

			if (handler != null)
			{
				handler.post(new Runnable()
				{
					@Override
					public void run()
					{
						removeDialog(3);
					}
				});
			}
		}
	}

	// Shows a heading, separator line and text of the track info dialog, or hides them when there is no value.
	private void showInfoRow(int headingId, int lineId, int textId, String value)
	{
		View heading = trackInfoView.findViewById(headingId);
		View line = trackInfoView.findViewById(lineId);
		TextView text = (TextView) trackInfoView.findViewById(textId);

		// An empty string counts as absent, so the heading, separator line and text are all
		// hidden.
		if (value != null && value.length() > 0)
		{
			if (heading != null)
			{
				heading.setVisibility(View.VISIBLE);
			}
			if (line != null)
			{
				line.setVisibility(View.VISIBLE);
			}
			if (text != null)
			{
				text.setText(value);
				text.setVisibility(View.VISIBLE);
			}
		}
		else
		{
			if (heading != null)
			{
				heading.setVisibility(View.GONE);
			}
			if (line != null)
			{
				line.setVisibility(View.GONE);
			}
			if (text != null)
			{
				text.setVisibility(View.GONE);
			}
		}
	}

	/**
	 * Inflates the options menu, then shows or removes the share and refresh
	 * items depending on the app's configuration.
	 */
	@Override
	public boolean onCreateOptionsMenu(Menu menu)
	{
		MenuInflater inflater = getMenuInflater();

		inflater.inflate(R.menu.podcast_list_options_menu, menu);

		if (shareMenuVisible)
		{
			MenuItem item = menu.findItem(R.id.share);
			if (item != null)
			{
				item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
				if (item != null)
				{
					item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
					item.setIcon(R.drawable.ic_share_black_24dp);
				}
			}
		}
		else
		{
			menu.removeItem(R.id.share);
		}

		// The refresh item is kept only for expandable playlists; a spinner requested before the
		// menu existed is shown now.
		if (needRefresh)
		{
			refreshMenuItem = menu.findItem(R.id.refresh);
			if (progressRunning)
			{
				showRefreshSpinner();
			}
		}
		else
		{
			refreshMenuItem = null;
			menu.removeItem(R.id.refresh);
		}

		return super.onCreateOptionsMenu(inflater, menu, true);
	}

	/**
	 * Shows the spinner on the refresh item, or, before the menu exists, records the request in
	 * progressRunning for onCreateOptionsMenu to replay.
	 */
	private void showRefreshSpinner()
	{
		if (refreshMenuItem != null)
		{
			android.support.v4.view.MenuItemCompat.setActionView(refreshMenuItem, R.layout.refresh_action_view);
			progressRunning = false;
		}
		else
		{
			progressRunning = true;
		}
	}

	/**
	 * Clears both the spinner and any pending request, so a later menu rebuild does not show it
	 * again.
	 */
	private void hideRefreshSpinner()
	{
		if (refreshMenuItem != null)
		{
			android.support.v4.view.MenuItemCompat.setActionView(refreshMenuItem, null);
		}

		progressRunning = false;
	}

	@Override
	public boolean onPrepareOptionsMenu(Menu menu)
	{
		// "Go to current track" is visible only when the service plays this playlist and the
		// playlist has a current index.
		boolean available = false;
		MenuItem item = menu.findItem(R.id.goto_current_track);
		if (item != null)
		{
			if (playlist != null && audioService != null)
			{
				boolean isPlaying = playlist.isSamePlaylist(audioService.getPlaylist());
				int idx = playlist.getCurrentIndex();
				available = isPlaying && idx != -1;
			}

			item.setVisible(available);
		}

		return super.onPrepareOptionsMenu(menu);
	}

	/**
	 * See supertype.
	 *
	 * @param item the item that was selected
	 */
	@Override
	public boolean onOptionsItemSelected(MenuItem item)
	{
		int id = item.getItemId();
		boolean ret = true;

		switch (id)
		{
			case R.id.shuffle_mode_off:
			case R.id.shuffle_mode_on:
				// Shuffle items are left to the superclass because the shuffle mode is fixed here.
				ret = false;
				break;

			case R.id.repeat_mode_off:
				if (playlist != null)
				{
					setRepeatMode(Playlist.RepeatMode.OFF, null);
				}
				else
				{
					ret = false;
				}
				break;

			case R.id.repeat_mode_all:
				if (playlist != null)
				{
					setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
				}
				else
				{
					ret = false;
				}
				break;

			case R.id.repeat_mode_single:
				if (playlist != null)
				{
					setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
				}
				else
				{
					ret = false;
				}
				break;

			case R.id.share:
			{
				String desc = "";
				// Sharing prefers the service's now-playing text plus the item URL; a text equal
				// to the "no track" string is skipped. Without a track, the playlist's current
				// item is described; if both give nothing, the app name is used.
				if (audioService != null && audioService.hasTrack())
				{
					String title = audioService.getNowPlayingText();

					if (title != null && title.length() > 0 && !title.equals(getString(R.string.no_track)))
					{
						desc = getString(R.string.listening_to, title);
					}

					AudioItem ai = audioService.getCurrentItem();
					if (ai != null)
					{
						if (desc.length() > 0)
						{
							desc += " ";
						}
						desc += ai.url;
					}
				}
				else
				{
					if (playlist != null && playlist.getCurrentIndex() != -1)
					{
						desc = describeTrack(playlist.getCurrentItem());
					}
				}

				if (desc.length() == 0)
				{
					desc = getString(R.string.listening_to, ResourceNames.getName(this, appNameResId));
				}

				Intent i = new Intent(Intent.ACTION_SEND);
				i.setType("text/plain");
				i.putExtra(Intent.EXTRA_TEXT, desc);
				startActivity(i);
			}
			break;

			case R.id.goto_current_track:
				if (playlist != null && audioService != null)
				{
					boolean isPlaying = playlist.isSamePlaylist(audioService.getPlaylist());
					int idx = playlist.getCurrentIndex();

					if (isPlaying && idx != -1)
					{
						Intent i = new Intent(this, Podcast36448_Episode.class);
						i.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
						i.putExtra("TRACK_INDEX", idx);

						Podcast36448_PlaylistManager.setCurrentPlaylist(playlist);
						startActivity(i);
					}
					else
					{
						Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
					}
				}
				else
				{
					Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
				}
				break;

			case R.id.stop:
				if (audioService != null)
				{
					Intent i = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
					startService(i);
				}
				break;

			case R.id.preferences:
			{
				Intent i = new Intent(this, PodcastPreferences.class);
				startActivity(i);
			}
			break;

			case R.id.refresh:
				// The scroll position and state are saved before the playlist is rebuilt and
				// expanded from the resources.
				savePlaybackState();
				loadPlaylistFromResources();

				getAnalyticsEvent();
				getActivityTitleForAnalytics();
				break;

			default:
				ret = false;
				break;
		}

		if (!ret)
		{
			// An item not handled above is offered to the superclass, whose result is returned.
			if (super.onOptionsItemSelected(item))
			{
				ret = true;
			}
		}

		return ret;
	}

	/**
	 * Creates the adapter on first use or gives the existing one the current playlist, then
	 * scrolls to the position savePlaybackState stored under "listIndex". If the service is
	 * already connected, it applies the same one-shot autoplay rule as the service connection.
	 */
	private void refreshAdapter()
	{
		if (recyclerView == null)
		{
			return;
		}

		if (recyclerView.getAdapter() == null)
		{
			recyclerView.setAdapter(new PlaylistAdapter(this, this, this, playlist, audioCacheService, R.layout.podcast_list_row_podcast36448));
		}
		else
		{
			PlaylistAdapter pa = (PlaylistAdapter) recyclerView.getAdapter();
			if (pa != null)
			{
				pa.setPlaylist(playlist);

				if (audioCacheService != null)
				{
					pa.setCacheListener(audioCacheService);
				}
			}
		}

		SharedPreferences prefs = getPreferences(MODE_PRIVATE);
		if (prefs != null)
		{
			final String listIndexKey = "listIndex";
			int listIndex = prefs.getInt(listIndexKey, 0);

			if (layoutManager != null)
			{
				layoutManager.scrollToPosition(listIndex);
			}
		}

		if (playlist != null && audioService != null)
		{
			int trackIndex = autoPlayTrack;

			if (trackIndex >= 0)
			{
				boolean matches = playlist.isSamePlaylist(audioService.getPlaylist());
				// Plays when the service is stopped, or paused on another playlist; a pending
				// request is consumed either way.
				if (audioService.isStopped() || audioService.isPaused() && !matches)
				{
					playTrack(trackIndex);
				}

				autoPlayTrack = -1;
			}
			else if (startPlaybackOnLoad)
			{
				boolean matches = playlist.isSamePlaylist(audioService.getPlaylist());
				if (audioService.isStopped() || audioService.isPaused() && !matches)
				{
					playTrack(0);
				}
			}
			else
			{
				// With no pending autoplay request there is nothing to clear.
				return;
			}

			startPlaybackOnLoad = false;
		}
	}

	/**
	 * An AsyncTask instance can be executed only once, so every sync uses a new task after
	 * cancelling the previous one.
	 */
	private void startCacheSync()
	{
		if (syncTask != null)
		{
			syncTask.cancel(true);
		}
		syncTask = new CacheSyncTask();
		if (syncTask != null)
		{
			syncTask.execute();
		}
	}

	/**
	 * Saves the playback state (the recycler view's list index and the
	 * playlist's player state and current index) in addition to any
	 * processing done by the superclass' implementation.
	 */
	@Override
	protected void onPause()
	{
		super.onPause();

		savePlaybackState();
		retainedForConfig = false;
	}

	@Override
	public void onBackPressed()
	{
		super.onBackPressed();
	}

	@Override
	protected void onRestart()
	{
		super.onRestart();

		// For expandable playlists, the manager's status decides the reload on return: EXPANDED
		// expands again from resources, SAVED reloads the JSON with a one-day limit, and other
		// statuses do nothing.
		if (playlistExpandable)
		{
			AdLoader.reset();

			PlaylistStatus status = Podcast36448_PlaylistManager.getStatus(this);
			if (status == PlaylistStatus.EXPANDED)
			{
				loadPlaylistFromResources();
				return;
			}

			if (status == PlaylistStatus.SAVED)
			{
				loadPlaylist(DateUtils.DAY_IN_MILLIS);
			}
		}
	}

	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState)
	{
		super.onRestoreInstanceState(savedInstanceState);
	}

	@Override
	protected void onResume()
	{
		super.onResume();
	}

	@Override
	public Object onRetainCustomNonConfigurationInstance()
	{
		// Marks that the instance is being retained across a configuration change; onPause clears
		// the mark.
		retainedForConfig = true;
		return super.onRetainCustomNonConfigurationInstance();
	}

	@Override
	public void onSaveInstanceState(Bundle outState)
	{
		super.onSaveInstanceState(outState);

		// Written only while an info fetch is pending; onCreate treats its presence as a reason to
		// reload with no age allowance.
		if (gettingTrackInfo != null)
		{
			outState.putParcelable("GettingTrackInfo", gettingTrackInfo);
		}

		outState.putString("LastBad7Html", lastBadHtml);
		outState.putBoolean("ShowingTrackInfo", showingTrackInfo);

		// The scroll offset is read from the live view only while the dialog is showing; otherwise
		// the stored field value is dropped from the bundle.
		if (showingTrackInfo && trackInfoView != null)
		{
			View scrollView = trackInfoView.findViewById(R.id.scrollview);
			if (scrollView != null)
			{
				trackInfoScrollY = scrollView.getScrollY();
				outState.putInt("TrackInfoScrollY", trackInfoScrollY);
			}
		}

		outState.putString("TrackInfoTitle", trackInfoTitle);
		outState.putString("TrackInfoAlbum", trackInfoAlbum);
		outState.putString("TrackInfoArtist", trackInfoArtist);
		outState.putString("TrackInfoYear", trackInfoYear);
		outState.putString("TrackInfoShoutcast", trackInfoShoutcast);
		outState.putString("TrackInfoDescription", trackInfoDescription);
		outState.putBoolean("StartProgressWhenActionReady", progressRunning);
		outState.putBoolean("NeedRefreshAction", needRefresh);
		outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
		outState.putString("StatusText", statusText);
	}

	@Override
	protected void onStart()
	{
		super.onStart();

		// Picks up a play-mode change made in the preferences screen while this activity was
		// stopped.
		playerType = PodcastPreferences.getDefaultPlayMode(this);

		// The audio service is only bound here, with the START action and player type 2; playTrack
		// and the button handlers send the playback commands.
		if (!audioServiceBound && !audioServiceStarting)
		{
			audioServiceStarting = true;

			Intent i = new Intent("com.mivorio.dev661033.app945972.audio.action.START", null, this, AudioService.class);
			i.putExtra("com.mivorio.dev661033.app945972.extra.PLAYER_TYPE", 2);

			bindService(i, audioServiceConnection, Context.BIND_AUTO_CREATE);
		}

		// The cache service is both started and bound, with BIND_IMPORTANT; if the binding
		// survived, the cache files are reloaded instead.
		if (!cacheBound && !cacheStarted)
		{
			cacheStarted = true;

			Intent i = new Intent("com.mivorio.dev661033.app945972.AudioCache.action.START", null, getApplicationContext(), AudioCacheService.class);
			startService(i);

			bindService(i, cacheServiceConnection, Context.BIND_AUTO_CREATE | Context.BIND_IMPORTANT);
		}
		else if (cacheBound && audioCacheService != null)
		{
			audioCacheService.selectFile("audio_cache.dat");
			audioCacheService.loadFromStorage("Podcast36448_cache.dat");
		}

		// Each receiver is registered only while its field is null, so repeated onStart calls
		// register none of them twice.
		if (cacheReceiver == null)
		{
			IntentFilter filter = new IntentFilter("com.mivorio.dev661033.app945972.AudioCache.broadcast.DOWNLOADED");
			filter.addAction("com.mivorio.dev661033.app945972.AudioCache.broadcast.STATUS_CHANGE");
			filter.addAction("com.mivorio.dev661033.app945972.AudioCache.broadcast.ALREADY_IN_CACHE");
			filter.addAction("com.mivorio.dev661033.app945972.AudioCache.broadcast.DELETED");
			filter.addAction("com.mivorio.dev661033.app945972.AudioCache.broadcast.LOADED");
			filter.addAction("com.mivorio.dev661033.app945972.AudioCache.broadcast.CANCELLED");
			filter.addAction("com.mivorio.dev661033.app945972.AudioCache.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);

			cacheReceiver = new AudioCacheServiceReceiver();

			if (cacheReceiver != null)
			{
				localBroadcastManager.registerReceiver(cacheReceiver, filter);
			}
		}

		if (audioServiceReceiver == null)
		{
			IntentFilter filter = new IntentFilter("com.mivorio.dev661033.app945972.broadcast.STATE_CHANGED");
			filter.addAction("com.mivorio.dev661033.app945972.broadcast.NOW_PLAYING_TEXT_CHANGED");
			filter.addAction("com.mivorio.dev661033.app945972.broadcast.POSITION_CHANGED");
			filter.addAction("com.mivorio.dev661033.app945972.broadcast.TRACK_CHANGED");
			filter.addAction("com.mivorio.dev661033.app945972.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);

			audioServiceReceiver = new AudioServiceReceiver();

			if (audioServiceReceiver != null)
			{
				localBroadcastManager.registerReceiver(audioServiceReceiver, filter);
			}
		}

		if (ringtoneReceiver == null)
		{
			IntentFilter filter = new IntentFilter("com.mivorio.dev661033.app945972.SetRingtoneService.RINGTONE_SET");
			filter.addAction("com.mivorio.dev661033.app945972.SetRingtoneService.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);

			ringtoneReceiver = new SetRingtoneReceiver();

			if (ringtoneReceiver != null)
			{
				localBroadcastManager.registerReceiver(ringtoneReceiver, filter);
			}
		}

		if (playlistReceiver == null)
		{
			IntentFilter filter = new IntentFilter("com.mivorio.dev661033.app945972.Podcast36448.PlaylistManager.broadcast.PLAYLIST_LOADED");
			filter.addAction("com.mivorio.dev661033.app945972.Podcast36448.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
			filter.addAction("com.mivorio.dev661033.app945972.Podcast36448.PlaylistManager.broadcast.PLAYLIST_SAVED");
			filter.addAction("com.mivorio.dev661033.app945972.Podcast36448.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
			filter.addAction("com.mivorio.dev661033.app945972.Podcast36448.PlaylistManager.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);

			playlistReceiver = new PlaylistManagerReceiver();

			if (playlistReceiver != null)
			{
				localBroadcastManager.registerReceiver(playlistReceiver, filter);
			}
		}
	}

	/**
	 * Saves an expandable playlist unless it is already being saved, then
	 * unbinds the services and unregisters the receivers.
	 */
	@Override
	protected void onStop()
	{
		super.onStop();

		// The playlist is saved only when expandable and not already being saved by the manager.
		if (playlistExpandable && !Podcast36448_PlaylistManager.isSaving(this))
		{
			savePlaylist();
		}

		if (syncTask != null)
		{
			syncTask.cancel(true);
			syncTask = null;
		}

		// Unbinds even when the bind was only requested, since bindService already registered the
		// connection.
		if (audioServiceBound || audioServiceStarting)
		{
			unbindService(audioServiceConnection);
			audioServiceBound = false;
			audioServiceStarting = false;
		}

		PlaylistAdapter pa = (PlaylistAdapter) recyclerView.getAdapter();
		if (pa != null)
		{
			pa.setCacheListener(null);
		}

		// The cache is saved while the service reference is still set; the unbind below nulls it.
		AudioCacheService.saveCache(this, audioCacheService);

		if (cacheBound || cacheStarted)
		{
			unbindService(cacheServiceConnection);
			cacheBound = false;
			cacheStarted = false;
			audioCacheService = null;
		}

		// Broadcasts sent while stopped are missed; onStart re-registers, and CacheSyncTask and
		// the connections bring the rows up to date.
		if (cacheReceiver != null)
		{
			localBroadcastManager.unregisterReceiver(cacheReceiver);
			cacheReceiver = null;
		}

		if (audioServiceReceiver != null)
		{
			localBroadcastManager.unregisterReceiver(audioServiceReceiver);
			audioServiceReceiver = null;
		}

		if (ringtoneReceiver != null)
		{
			localBroadcastManager.unregisterReceiver(ringtoneReceiver);
			ringtoneReceiver = null;
		}

		if (playlistReceiver != null)
		{
			localBroadcastManager.unregisterReceiver(playlistReceiver);
			playlistReceiver = null;
		}

		titleView = null;
		seekBar = null;

		// Clears both the spinner and any pending request so a stopped activity does not come back
		// spinning.
		hideRefreshSpinner();
	}

	@Override
	protected String getActivityTitleForAnalytics()
	{
		return getString(R.string.Podcast36448_activity_title);
	}

	@Override
	protected String getActivityTypeForAnalytics()
	{
		return "Podcast";
	}

	@Override
	protected boolean isDetailActivity()
	{
		return false;
	}

	@Override
	protected boolean isToolbarEnabled()
	{
		return true;
	}

	@Override
	protected boolean getHandleCustomWindowColor()
	{
		return false;
	}

	@Override
	protected void setContentView()
	{
		setContentView(R.layout.audio_main);
	}

	@Override
	protected boolean isParentReachable()
	{
		// Asks the shared checker whether the "material" parent can be reached from this activity.
		return parentChecker.isReachable(this, "material");
	}

	@Override
	protected void onToolbarSwatchReady(int color, int bodyTextColor)
	{
		// -1 means no colour was found, so the previous toolbar colour is kept.
		if (color != -1)
		{
			toolbarColor = color;
		}
	}

	@Override
	protected void onUserLeaveHint()
	{
	}

	/**
	 * Stores the first fully visible row, or 0 when none is (NO_POSITION is -1), together with the
	 * playlist's state name and current index; refreshAdapter reads "listIndex" back to restore
	 * the scroll position.
	 */
	private void savePlaybackState()
	{
		if (layoutManager != null)
		{
			int index = 0;

			int i = layoutManager.findFirstCompletelyVisibleItemPosition();
			if (i == RecyclerView.NO_POSITION)
			{
				i = 0;
			}
			index = i;

			SharedPreferences prefs = getPreferences(MODE_PRIVATE);
			if (prefs != null)
			{
				SharedPreferences.Editor ed = prefs.edit();
				if (ed != null)
				{
					final String listIndexKey = "listIndex";
					ed.putInt(listIndexKey, index);

					if (playlist != null)
					{
						ed.putString("playerState", playlist.playerState.name());
						ed.putInt("currentTrack", playlist.getCurrentIndex());
					}

					ed.commit();
				}
			}
		}
	}

	/**
	 * Publishes the playlist through the manager's static field and then sends SAVE with the JSON
	 * file name.
	 */
	private void savePlaylist()
	{
		Intent svc = new Intent("com.mivorio.dev661033.app945972.Podcast36448.PlaylistManager.action.SAVE", null, this, Podcast36448_PlaylistManager.class);
		svc.putExtra("com.mivorio.dev661033.app945972.PlaylistManager.extra.FILENAME", "Podcast36448_playlist.json");

		Podcast36448_PlaylistManager.setCurrentPlaylist(playlist);

		startService(svc);
	}

	/**
	 * A {@link BroadcastReceiver} implementation that listens for broadcasts
	 * from the audio cache service. It refreshes the list when an item's
	 * status changes or the cache is loaded, and reports deleted files and
	 * errors.
	 */
	public class AudioCacheServiceReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent i)
		{
			String action = i.getAction();

			// Any per-item status change redraws all rows.
			if ("com.mivorio.dev661033.app945972.AudioCache.broadcast.STATUS_CHANGE".equals(action))
			{
				RecyclerView.Adapter pa = recyclerView.getAdapter();
				if (pa != null)
				{
					pa.notifyDataSetChanged();
				}
			}
			else if ("com.mivorio.dev661033.app945972.AudioCache.broadcast.DOWNLOADED".equals(action)
					|| "com.mivorio.dev661033.app945972.AudioCache.broadcast.ALREADY_IN_CACHE".equals(action))
			{
				String url = i.getStringExtra("com.mivorio.dev661033.app945972.extra.FROM_URI");

				if (url != null && url.length() > 0 && playlist != null)
				{
					playlist.indexOf(url);
				}
			}
			else if ("com.mivorio.dev661033.app945972.AudioCache.broadcast.DELETED".equals(action))
			{
				String url = i.getStringExtra("com.mivorio.dev661033.app945972.extra.FROM_URI");

				// The deletion toast appears only for URLs in this playlist.
				if (url != null && url.length() > 0)
				{
					if (playlist != null && playlist.indexOf(url) != -1)
					{
						Toast.makeText(Podcast36448.this, R.string.downloaded_file_deleted, Toast.LENGTH_LONG).show();
					}
				}
			}
			else if ("com.mivorio.dev661033.app945972.AudioCache.broadcast.LOADED".equals(action))
			{
				String filename = i.getStringExtra("com.mivorio.dev661033.app945972.extra.FILENAME");

				if (filename != null)
				{
					// A load of either cache file resyncs statuses and redraws the rows.
					if (filename.equals("audio_cache.dat") || filename.equals("Podcast36448_cache.dat"))
					{
						startCacheSync();

						RecyclerView.Adapter pa = recyclerView.getAdapter();
						if (pa != null)
						{
							pa.notifyDataSetChanged();
						}
					}
				}
			}
			else if ("com.mivorio.dev661033.app945972.AudioCache.broadcast.CANCELLED".equals(action))
			{
			}
			else if ("com.mivorio.dev661033.app945972.AudioCache.broadcast.ERROR".equals(action))
			{
				String msg = i.getStringExtra("com.mivorio.dev661033.app945972.extra.ERROR_MESSAGE");

				// Errors with an empty or missing message are not shown.
				if (msg != null && msg.length() > 0)
				{
					Toast.makeText(Podcast36448.this, msg, Toast.LENGTH_LONG).show();
				}
			}
		}
	}

	/**
	 * Syncs the cache's entries with the playlist in the background: checks
	 * that saved downloads still exist, queues pending downloads and updates
	 * the status of the track being played.
	 */
	final class CacheSyncTask extends AsyncTask<Void, Void, Boolean>
	{
		@Override
		protected void onCancelled()
		{
		}

		@Override
		protected Boolean doInBackground(Void... params)
		{
			boolean changed = false;

			// This runs on a background thread and reads the activity's fields directly. The
			// playlist and both services are copied into locals so a replacement or release during
			// the pass cannot mix two lists or leave a null reference.
			Playlist playlist = Podcast36448.this.playlist;
			AudioCacheService audioCacheService = Podcast36448.this.audioCacheService;
			AudioService audioService = Podcast36448.this.audioService;

			if (playlist != null && audioCacheService != null)
			{
				// Saved downloads are trusted only while external storage is allowed, and queued
				// items are re-queued only while it is available.
				boolean keepDownloads = StorageUtils.isExternalStorageAllowed();
				boolean autoDownload = StorageUtils.isExternalStorageAvailable();

				if (audioService != null)
				{
					boolean playlistIsPlaying = playlist.isSamePlaylist(audioService.getPlaylist());
					// When the service plays another list, the current-item comparison uses
					// AudioItem.empty(), so no row is treated as current.
					AudioItem currentItem = playlistIsPlaying ? audioService.getCurrentItem() : AudioItem.empty();

					final int count = playlist.size();
					for (int i = 0; i < count && !isCancelled(); ++i)
					{
						AudioItem ai = playlist.getItem(i);
						if (ai != null)
						{
							String key = ai.url;
							boolean isCurrent = ai.isSameAs(currentItem);
							if (audioCacheService.hasEntry(key))
							{
								boolean downloadExists = false;

								CacheItem item = audioCacheService.getItem(key);
								// A saved entry whose file is missing loses its saved flag; an
								// unsaved DOWNLOADED entry becomes saved if its file exists, or
								// goes back to NONE if not.
								if (item.saved)
								{
									downloadExists = keepDownloads && audioCacheService != null && item.fileName != null && item.fileName.length() > 0 &&
											new File(audioCacheService.getFilePath(item.fileName)).exists();
									if (!downloadExists)
									{
										audioCacheService.setSaved(key, false);
										changed = true;
									}
								}
								else
								{
									if (item.status == CacheItem.CacheStatus.DOWNLOADED)
									{
										downloadExists = keepDownloads && audioCacheService != null && item.fileName != null && item.fileName.length() > 0 &&
												new File(audioCacheService.getFilePath(item.fileName)).exists();

										if (downloadExists)
										{
											audioCacheService.setSaved(key, true);
										}
										else
										{
											audioCacheService.setState(key, CacheItem.CacheStatus.NONE);
										}

										changed = true;
									}
								}

								CacheItem.CacheStatus status = item.status;
								// Queued items are handed back to the download queue; a PLAYING or
								// STREAMING mark on any track other than the service's current one
								// becomes STOPPED.
								if (autoDownload && status == CacheItem.CacheStatus.QUEUED)
								{
									if (ai.isRemote() && !ai.type.isLiveStream())
									{
										audioCacheService.queueDownload(ai.url, false);
									}
								}
								else if (status == CacheItem.CacheStatus.PLAYING || status == CacheItem.CacheStatus.STREAMING)
								{
									if (!playlistIsPlaying || !isCurrent)
									{
										audioCacheService.setState(key, CacheItem.CacheStatus.STOPPED);
										changed = true;
									}
								}
							}

							// The current track's status follows the service: STREAMING or PLAYING
							// while playing, PAUSED while paused, and unchanged when stopped.
							if (playlistIsPlaying && isCurrent)
							{
								boolean updateStatus = false;

								if (audioService.isPlaying())
								{
									updateStatus = true;
									if (audioService.isStreaming())
									{
										audioCacheService.setState(key, CacheItem.CacheStatus.STREAMING);
									}
									else
									{
										audioCacheService.setState(key, CacheItem.CacheStatus.PLAYING);
									}
								}
								else if (audioService.isPaused())
								{
									updateStatus = true;
									audioCacheService.setState(key, CacheItem.CacheStatus.PAUSED);
								}

								if (updateStatus)
								{
									changed = true;
								}
							}
						}
					}
				}
				else
				{
					// Without the audio service only the file checks run; playing marks are left
					// as they are.
					final int count = playlist.size();
					for (int i = 0; i < count && !isCancelled(); ++i)
					{
						AudioItem ai = playlist.getItem(i);
						if (ai != null)
						{
							String key = ai.url;
							if (audioCacheService.hasEntry(key))
							{
								boolean downloadExists = false;

								CacheItem item = audioCacheService.getItem(key);
								if (item.saved)
								{
									downloadExists = keepDownloads && audioCacheService != null && item.fileName != null && item.fileName.length() > 0 &&
											new File(audioCacheService.getFilePath(item.fileName)).exists();
									if (!downloadExists)
									{
										audioCacheService.setSaved(key, false);
										changed = true;
									}
								}
								else
								{
									if (item.status == CacheItem.CacheStatus.DOWNLOADED)
									{
										downloadExists = keepDownloads && audioCacheService != null && item.fileName != null && item.fileName.length() > 0 &&
												new File(audioCacheService.getFilePath(item.fileName)).exists();
										if (downloadExists)
										{
											audioCacheService.setSaved(key, true);
										}
										else
										{
											audioCacheService.setState(key, CacheItem.CacheStatus.NONE);
										}

										changed = true;
									}
								}
							}
						}
					}
				}
			}

			return new Boolean(changed);
		}

		@Override
		protected void onPostExecute(Boolean changed)
		{
			// Runs on the main thread; rows are redrawn only when the background pass changed an
			// entry and the task was not cancelled.
			if (!isCancelled())
			{
				if (changed)
				{
					if (recyclerView != null)
					{
						RecyclerView.Adapter ra = recyclerView.getAdapter();
						if (ra != null)
						{
							ra.notifyDataSetChanged();
						}
					}
				}
			}
		}
	}

	/**
	 * Builds the event name "podcast_event".
	 */
	private static String getAnalyticsEvent()
	{
		return "Podcast".toLowerCase() + "_event";
	}

	/**
	 * A {@link BroadcastReceiver} implementation that listens for broadcasts
	 * relating to the ringtone service.
	 * <p>
	 * The activity registers this receiver with the local broadcast manager
	 * when it starts.
	 *
	 * @see Podcast36448#onStart()
	 */
	public class SetRingtoneReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent i)
		{
			// Both ringtone results are received but cause no change in this activity.
			String action = i.getAction();

			if ("com.mivorio.dev661033.app945972.SetRingtoneService.RINGTONE_SET".equals(action))
			{
			}
			else if ("com.mivorio.dev661033.app945972.SetRingtoneService.ERROR".equals(action))
			{
			}
		}
	}

	/**
	 * A {@link BroadcastReceiver} implementation that listens for broadcasts
	 * from the audio service relating to the playlist being played.
	 * <p>
	 * The activity registers this receiver with the local broadcast manager
	 * when it starts.
	 *
	 * @see Podcast36448#onStart()
	 */
	public class AudioServiceReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent i)
		{
			String action = i.getAction();

			// Broadcasts about another playlist are ignored.
			if (!isPlayingThisPlaylist())
			{
				return;
			}

			if ("com.mivorio.dev661033.app945972.broadcast.STATE_CHANGED".equals(action))
			{
				RecyclerView.Adapter pa = recyclerView.getAdapter();
				if (pa != null)
				{
					pa.notifyDataSetChanged();
				}
			}
			else if ("com.mivorio.dev661033.app945972.broadcast.POSITION_CHANGED".equals(action))
			{
				// Moves the seek bar and time label to the reported position; a missing extra
				// counts as 0.
				if (seekBar != null)
				{
					int offset = i.getIntExtra("com.mivorio.dev661033.app945972.extra.SEEK_POSITION", 0);
					seekBar.setProgress(offset);

					setCurrentTimeText(TimeFormatter.formatMillis(offset));
				}
			}
			else if ("com.mivorio.dev661033.app945972.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action))
			{
			}
			else if ("com.mivorio.dev661033.app945972.broadcast.TRACK_CHANGED".equals(action))
			{
			}
			else if ("com.mivorio.dev661033.app945972.broadcast.ERROR".equals(action))
			{
				// A service error message replaces the title text and is kept in statusText across
				// recreation.
				String err = i.getStringExtra("com.mivorio.dev661033.app945972.extra.ERROR_MESSAGE");
				if (err != null)
				{
					setStatusText(err);
				}
			}
		}
	}
}

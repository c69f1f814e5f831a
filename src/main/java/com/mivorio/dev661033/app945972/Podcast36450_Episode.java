/*
 * Shows one podcast episode taken from a shared playlist and drives its playback and offline
 * caching through two bound services. onStart takes the playlist from the playlist manager and a
 * track index from saved state or the intent. It then binds the audio service and the audio cache
 * service and registers three local broadcast receivers; onStop saves the cache, unbinds both
 * services and unregisters the receivers. Play and pause buttons, the options menu and the context
 * menu become direct calls on a bound service, or action intents started on the service class when
 * it is not bound. Service broadcasts come back through the receivers, which filter by the shown
 * file or track and refresh the seek bar, time labels, status text, play/pause buttons and menu
 * visibility, all keyed on the shared playlist and trackIndex.
 */
package com.mivorio.dev661033.app945972;

import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.graphics.PorterDuff;
import android.media.AudioManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.support.v4.content.LocalBroadcastManager;
import android.text.format.DateUtils;
import android.view.ContextMenu;
import android.view.ContextMenu.ContextMenuInfo;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewStub;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import com.mivorio.dev661033.app945972.AudioService.PlaybackState;
import com.mivorio.dev661033.app945972.CacheItem.CacheStatus;

import java.util.Date;

public class Podcast36450_Episode extends MivorioActivity {

	/**
	 * Static, so every instance shares it; when false, onPrepareOptionsMenu hides the download,
	 * cancel and delete items and the context menu offers no download entries.
	 */
	private static boolean downloadsEnabled = true;
	/**
	 * Stays -1 until onCreate resolves it by resource name; loadTrack reads it to build a screen
	 * name.
	 */
	int activityId = -1;
	private Playlist playlist;
	/**
	 * -1 means no episode is shown. Only loadTrack assigns it, and only after playlist.getItem
	 * returned an item, so any other value is a valid index into playlist. onSaveInstanceState
	 * stores it under "Track".
	 */
	private int trackIndex = -1;
	private boolean shareEnabled = true;
	/**
	 * Replaced in onStart by the user's default play mode; the play button and context item 15
	 * pass it to playTrack, while context item 14 always forces STREAM.
	 */
	private PlayMode playbackMode = PlayMode.STREAM;
	/**
	 * Static and shared by all instances of this activity; isParentReachable delegates to it.
	 */
	private static ParentReachabilityChecker parentChecker = new ParentReachabilityChecker();

	/**
	 * Filled in onCreateOptionsMenu and null until the menu exists, which is why every updater
	 * checks each one for null before touching it.
	 */
	private MenuItem goToTrackItem, downloadItem, cancelDownloadItem, deleteItem;

	/**
	 * Found lazily and set back to null in onStop. progressUpdater returns when it is null, which
	 * ends the one-second refresh loop once the activity stops.
	 */
	private SeekBar seekBar;
	private ProgressBar downloadProgress;
	private TextView timeCurrentText, timeTotalText;
	private TextView statusText;
	private ImageButton playButton, pauseButton;
	/**
	 * Flipped by the blink runnable on each tick so the current-time label alternates between
	 * visible and invisible.
	 */
	private boolean blinkVisible;
	/**
	 * Runs the delayed status restore that follows a DELETED broadcast.
	 */
	private final Handler uiHandler = new Handler();
	private int toolbarColor;
	/**
	 * ARGB colour for the play/pause icons and the time, status, track and date labels. It keeps
	 * this default unless applyTint resolves a theme colour or is given a colour explicitly.
	 */
	private int toolbarTint = 0xDFFFFFFF;

	private PlayClickListener playClickListener = new PlayClickListener();
	private PauseClickListener pauseClickListener = new PauseClickListener();

	// Audio Service
	private LocalBroadcastManager localBroadcastManager;
	/**
	 * Set only by audioServiceConnection and cleared in onStop; every use checks it for null
	 * because binding is asynchronous.
	 */
	private AudioService audioService;
	/**
	 * serviceBinding is set before bindService so a second onStart does not bind again while the
	 * first bind is pending; onStop unbinds when either flag is set and clears both.
	 */
	private boolean serviceBound, serviceBinding;
	private AudioServiceReceiver audioServiceReceiver;

	// Audio Cache Service
	private AudioCacheServiceReceiver audioCacheServiceReceiver;

	/**
	 * Set only by cacheServiceConnection; null before the bind completes and after onStop.
	 */
	private AudioCacheService audioCacheService;
	/**
	 * Same pairing as serviceBound/serviceBinding, for the cache service connection.
	 */
	private boolean cacheBinding, cacheBound;

	/**
	 * Receives the audio service once binding completes and reconciles this activity's playlist
	 * with the one the service holds.
	 */
	private ServiceConnection audioServiceConnection = new ServiceConnection() {

		@Override
		public void onServiceDisconnected(ComponentName name) {
			// Only serviceBound is cleared here; serviceBinding stays as it was, so onStart does
			// not bind again and onStop still unbinds.
			serviceBound = false;
			audioService = null;
		}

		@Override
		public void onServiceConnected(ComponentName name, IBinder binder) {
			// The binder carries a reference to the service; if get() yields null nothing is
			// marked bound and the method returns with serviceBinding still true.
			audioService = (AudioService) ((ServiceBinder) binder).serviceReference.get();
			if (audioService == null)
				return;
			serviceBound = true;
			// The seek bar can now read live position and duration from the service.
			refreshProgress();
			// With a playlist of our own there are four cases: the service has none and takes
			// ours; it holds the same playlist and we adopt its instance so both share one current
			// index; it is busy with another playlist and keeps it; or it is idle with another
			// playlist and ours replaces it.
			if (playlist != null) {
				Playlist servicePlaylist = audioService.getPlaylist();
				if (servicePlaylist == null || servicePlaylist.size() == 0) {
					// Service has not been given a playlist; replace with our playlist
					audioService.setPlaylist(playlist);
					// Player type 2 is the same value this class sends in its PLAYER_TYPE extras
					// and the only type AudioServiceReceiver accepts for state changes.
					audioService.playerType = 2;
				} else if (playlist.isSamePlaylist(servicePlaylist)) {
					// Use the service's instance of the same playlist
					playlist = servicePlaylist;
				} else if (servicePlaylist.playerState == PlaybackState.Preparing ||
						servicePlaylist.playerState == PlaybackState.Playing ||
						servicePlaylist.playerState == PlaybackState.Paused) {
					// Keep the playlist the service is currently using
				} else {
					// Replace service's playlist with current playlist
					audioService.setPlaylist(playlist);
					audioService.playerType = 2;
				}
				// Rebuilds the options menu so onPrepareOptionsMenu can recompute the
				// go-to-current-track item now that the service is known.
				supportInvalidateOptionsMenu();
				if (audioService != null) {
					// When the shown track is the playlist's current one and the service is paused
					// on that same item, the time label starts blinking to show the paused state.
					if (playlist.getCurrentIndex() == trackIndex &&
							audioService.playbackState == PlaybackState.Paused) {
						AudioItem playlistItem = playlist.getCurrentItem();
						if (playlistItem != null && playlistItem.isSameAs(audioService.getCurrentItem()))
							startBlink();
					}
				}
			} else {
				// Get playlist from service
				Playlist servicePlaylist = audioService.getPlaylist();
				// Without a playlist, the service's playlist is adopted only when it is non-empty,
				// belongs to player type 2, and its owner class equals this class or its owner
				// name appears in this class name. Otherwise playlist stays null.
				if (servicePlaylist != null && servicePlaylist.size() > 0 &&
						audioService.getPlayerType() == 2) {
					String thisClass = Podcast36450_Episode.this.getClass().getName();
					if (!thisClass.equals(servicePlaylist.ownerClassName) &&
							!(thisClass.contains(servicePlaylist.ownerName))) {
					} else {
						playlist = servicePlaylist;
						// Shows whatever track the service's playlist is currently on.
						loadTrack(playlist.getCurrentIndex());
					}
				}
			}
		}
	};
	// End Audio Service
	// Audio Cache Service

	private ServiceConnection cacheServiceConnection = new ServiceConnection() {

		// Called when the cache service's process goes away; the cached service reference becomes
		// unusable.
		@Override
		public void onServiceDisconnected(ComponentName name) {
			cacheBound = false;
			audioCacheService = null;
		}

		@Override
		public void onServiceConnected(ComponentName name, IBinder binder) {
			// cacheBound is set even if the reference yields null; the block below then does
			// nothing.
			audioCacheService = (AudioCacheService) ((ServiceBinder) binder).serviceReference.get();
			cacheBound = true;
			if (audioCacheService != null) {
				// The file is selected before it is loaded, the same order onStart uses when the
				// cache service is already bound. AudioCacheServiceReceiver updates the menu when
				// a LOADED broadcast names either of these files.
				audioCacheService.selectFile("audio_cache.dat");
				audioCacheService.loadFromStorage("Podcast36450_cache.dat");
				if (playlist != null) {
					AudioItem playlistItem = playlist.getItem(trackIndex);
					if (playlistItem != null) {
						updateCacheStatus(playlistItem.url);
						// When the audio service is already on this track, refreshProgress reads
						// the live position, so the saved cache progress is not applied over it.
						boolean isCurrentFile = audioService != null &&
								playlist.isSamePlaylist(audioService.getPlaylist()) &&
								audioService.currentIndex == trackIndex;
						if (!isCurrentFile)
							restoreProgress(playlistItem.url);
					}
					// Download, cancel and delete items depend on cache state, which is only
					// readable now.
					updateMenuItems();
				}
			}
		}
	};
	// End Audio Cache Service

	@Override
	protected boolean getHandleCustomWindowColor() {
		// Tells the base activity not to handle the custom window colour for this screen.
		return false;
	}
	
	@Override
	protected boolean isToolbarEnabled() {
		return true;
	}
	
	@Override
	protected boolean isDetailActivity() {
		return true;
	}
	
	@Override
	protected boolean isParentReachable() {
		// Delegates to the shared static checker, passing this activity and a fixed key.
		return parentChecker.isReachable(this, "material");
	}
	
	@Override
	public String[] getParentClassNamesArray() {
		// Reads the candidate parent activity class names from a string array resource.
		return getResources().getStringArray(R.array.activity_000_classes);
	}

	@Override
	protected String getActivityTypeForAnalytics() {
		return "Podcast Episode";
	}

	@Override
	protected String getActivityTitleForAnalytics() {
		return getString(R.string.Podcast36450_activity_title);
	}

	@Override
	protected void setContentView() {
		// All views looked up elsewhere in this class come from this layout, plus the controls
		// layout inflated in onCreate.
		setContentView(R.layout.audio_episode_main);
	}

	@Override
	public void onBackPressed() {
		// The activity is finished before the base class handles the back press.
		finish();
		super.onBackPressed();
	}

	@Override
	public void onDelayedAdLoad() {
		super.onDelayedAdLoad();
		// Loads an ad into the content ad container when the base class signals a delayed ad load;
		// onCreate also loads one there.
		AdLoader.loadAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Every receiver in this class is registered and unregistered through this in-process
		// broadcast manager.
		localBroadcastManager = LocalBroadcastManager.getInstance(this);
		setToolbarTitle(R.string.Podcast36450_activity_title);
		// Fills the music_controls stub with the episode controls layout. An inflated id of -1
		// (View.NO_ID) lets the inflated root keep its own id, so onToolbarSwatchReady can still
		// find it by R.id.music_controls.
		ViewStub stub = (ViewStub) findViewById(R.id.music_controls);
		if (stub != null) {
			stub.setLayoutResource(R.layout.episode_controls);
			stub.setInflatedId(-1);
			View inflated = stub.inflate();
			if (inflated == null)
				stub.setVisibility(View.GONE);
		}
		// Long-pressing the play button, the pause button or their container opens
		// onCreateContextMenu; a short click goes to the play or pause listener.
		if (playButton == null) {
			playButton = (ImageButton) findViewById(R.id.play);
		}
		if (playButton != null) {
			playButton.setOnClickListener(playClickListener);
			registerForContextMenu(playButton);
		}
		if (pauseButton == null) {
			pauseButton = (ImageButton) findViewById(R.id.pause);
		}
		if (pauseButton != null) {
			pauseButton.setOnClickListener(pauseClickListener);
			registerForContextMenu(pauseButton);
		}
		if (buttonsView == null) {
			buttonsView = findViewById(R.id.buttons);
		}
		if (buttonsView != null) {
			registerForContextMenu(buttonsView);
		}

		// Kept across recreation of the same instance; only resolved when still unset.
		if (activityId == -1)
			activityId = ResourceNames.getId(this, "com.mivorio.dev661033.app945972.Podcast36450");
		// Restores the shown track index. A track is loaded here only if a playlist is already
		// present; otherwise onStart loads trackIndex once it has the playlist.
		if (savedInstanceState != null) {
			trackIndex = savedInstanceState.getInt("Track");
			if (playlist != null && trackIndex != -1) {
				loadTrack(trackIndex);
			}
		}
		// If nothing yet loaded, load from intent
		if (playlist != null && trackIndex == -1) {
			Intent intent = getIntent();
			if (intent != null) {
				int trackPosition = intent.getIntExtra("TRACK_INDEX", -1);
				playlist = Podcast36450_PlaylistManager.getCurrentPlaylist();
				loadTrack(trackPosition);
			}
		}
		AdLoader.loadAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));

		// Hardware volume keys adjust the music stream while this screen is in front.
		setVolumeControlStream(AudioManager.STREAM_MUSIC);

		// Opaque white tells applyTint to resolve the colour from the toolbar theme.
		applyTint(0xFFFFFFFF);
	}

	private View buttonsView;
	
	/**
	 * Opaque white (0xFFFFFFFF, the same int as -1) is a request for the toolbar theme's text
	 * colour; if the theme attribute does not resolve, toolbarTint keeps its previous value. Any
	 * other colour is stored as given. The stored tint then colours the play/pause icons with
	 * SRC_IN, which keeps each icon's shape and replaces its colour, and sets the text colour of
	 * the five labels. For example, applyTint(0xFF000000) stores black and applies it everywhere.
	 */
	private void applyTint(int tint) {
		if (tint == 0xFFFFFFFF) {
			int themeAttr = ThemeAttributes.getResourceId(this, R.attr.toolbar_theme);
			if (themeAttr != 0) {
				tint = ThemeAttributes.getTextColor(ThemeAttributes.wrapTheme(this, themeAttr));
				this.toolbarTint = tint;
			}
		} else {
			this.toolbarTint = tint;
		}
		ImageView imageView = (ImageView) findViewById(R.id.play);
		if (imageView != null) {
			imageView.setColorFilter(toolbarTint, PorterDuff.Mode.SRC_IN);
		}
		imageView = (ImageView) findViewById(R.id.pause);
		if (imageView != null) {
			imageView.setColorFilter(toolbarTint, PorterDuff.Mode.SRC_IN);
		}
		TextView tv = (TextView) findViewById(R.id.time_current);
		if (tv != null) {
			tv.setTextColor(toolbarTint);
		}
		tv = (TextView) findViewById(R.id.status_text);
		if (tv != null) {
			tv.setTextColor(toolbarTint);
		}
		tv = (TextView) findViewById(R.id.time_total);
		if (tv != null) {
			tv.setTextColor(toolbarTint);
		}
		tv = (TextView) findViewById(R.id.track_text);
		if (tv != null) {
			tv.setTextColor(toolbarTint);
		}
		tv = (TextView) findViewById(R.id.date_text);
		if (tv != null) {
			tv.setTextColor(toolbarTint);
		}
	}

	@Override
	protected void onToolbarSwatchReady(int foreground, int background) {
		// A foreground of -1 means no swatch colour, so the control bar and header keep their
		// backgrounds. The background value goes to applyTint either way, and a background of -1
		// takes its theme path.
		if (foreground != -1) {
			toolbarColor = foreground;
			LinearLayout linearLayout = (LinearLayout)findViewById(R.id.music_controls);
			if (linearLayout != null) {
				linearLayout.setBackgroundColor(toolbarColor);
			}
			linearLayout = (LinearLayout)findViewById(R.id.episode_header);
			if (linearLayout != null) {
				linearLayout.setBackgroundColor(toolbarColor);				
			}
		}
		applyTint(background);
	}

	@Override
	public void onSaveInstanceState(Bundle savedInstanceState) {
		super.onSaveInstanceState(savedInstanceState);
		// Only the track index survives recreation; the playlist comes back from the playlist
		// manager in onStart.
		savedInstanceState.putInt("Track", trackIndex);
	}
	
	@Override
	protected void onNewIntent(Intent intent) {
		// setIntent comes first so a later onStart reads the new TRACK_INDEX rather than the one
		// that started the activity.
		if (intent == null)
			return;
		setIntent(intent);
		// The current playlist is replaced only when the manager has one; a missing TRACK_INDEX
		// leaves the shown track alone.
		Playlist intentPlaylist = Podcast36450_PlaylistManager.getCurrentPlaylist();
		if (intentPlaylist != null) {
			playlist = intentPlaylist;
		}
		
		int trackPosition = intent.getIntExtra("TRACK_INDEX", -1);
		if (trackPosition != -1) {
			loadTrack(trackPosition);
		}
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
	}
	
	@Override
	protected void onPause() {
		super.onPause();
	}
	
	@Override
	protected void onResume() {
		super.onResume();
	}
	
	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState) {
		super.onRestoreInstanceState(savedInstanceState);
	}

	@Override
	protected void onStart() {
		// The order matters: playlist and track first, then play mode, then service binds, then
		// receivers, and finally refreshProgress, which needs the seek bar and any already bound
		// service.
		super.onStart();
		// A playlist kept from an earlier start is reused; only a missing one is fetched.
		if (playlist == null)
			playlist = Podcast36450_PlaylistManager.getCurrentPlaylist();
		if (playlist != null) {
			// A track index that is already set (from saved state or an earlier start) wins over
			// the intent's TRACK_INDEX.
			if (trackIndex != -1) {
				loadTrack(trackIndex);
			} else {
				Intent intent = this.getIntent();
				if (intent != null) {
					int trackPosition = intent.getIntExtra("TRACK_INDEX", -1);
					if (trackPosition != -1) {
						loadTrack(trackPosition);
					}
				}
			}
		}
		playbackMode = PodcastPreferences.getDefaultPlayMode(this);
		// Binds with the START action and player type 2; BIND_AUTO_CREATE creates the service if
		// it is not running. The connection callback finishes the setup.
		if (!serviceBound && !serviceBinding) {
			serviceBinding = true;
			Intent i = new Intent("com.mivorio.dev661033.app945972.audio.action.START", null, this.getApplicationContext(), AudioService.class);
			i.putExtra("com.mivorio.dev661033.app945972.extra.PLAYER_TYPE", 2);
			bindService(i, audioServiceConnection, Context.BIND_AUTO_CREATE);			
		}
		// The cache service is started as well as bound, so it keeps running after onStop unbinds.
		// When it is already bound, only the file selection and load are repeated.
		if (!cacheBound && !cacheBinding) {
			cacheBinding = true;
			Intent i = new Intent("com.mivorio.dev661033.app945972.AudioCache.action.START", null, this.getApplicationContext(), AudioCacheService.class);
			startService(i);
			bindService(i, cacheServiceConnection, Context.BIND_AUTO_CREATE | Context.BIND_IMPORTANT);			
		} else if (cacheBound && audioCacheService != null) {
			audioCacheService.selectFile("audio_cache.dat");
			audioCacheService.loadFromStorage("Podcast36450_cache.dat");
		}

		// Add song receiver
		if (audioServiceReceiver == null) {
			// We need to register a Broadcast Receiver to be called by the Audio Service
			IntentFilter intentFilter = new IntentFilter("com.mivorio.dev661033.app945972.broadcast.STATE_CHANGED");
			intentFilter.addAction("com.mivorio.dev661033.app945972.broadcast.NOW_PLAYING_TEXT_CHANGED");
			intentFilter.addAction("com.mivorio.dev661033.app945972.broadcast.POSITION_CHANGED");
			intentFilter.addAction("com.mivorio.dev661033.app945972.broadcast.TRACK_CHANGED");
			intentFilter.addAction("com.mivorio.dev661033.app945972.broadcast.ERROR");
			intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
			audioServiceReceiver = new AudioServiceReceiver();
			if (audioServiceReceiver != null)
			{
				localBroadcastManager.registerReceiver(audioServiceReceiver, intentFilter);
			}
		}
		
		// Add Download receiver
		if (fileDownloaderReceiver == null) {
			// We need to register a Broadcast Receiver to be called by the file downloader
			IntentFilter intentFilter = new IntentFilter("com.mivorio.dev661033.app945972.FileDownloader.broadcast.DOWNLOADED");
			intentFilter.addAction("com.mivorio.dev661033.app945972.FileDownloader.broadcast.PROGRESS");
			intentFilter.addAction("com.mivorio.dev661033.app945972.FileDownloader.broadcast.CANCELLED");
			intentFilter.addAction("com.mivorio.dev661033.app945972.FileDownloader.broadcast.ERROR");
			intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
			fileDownloaderReceiver = new FileDownloaderReceiver();
			if (fileDownloaderReceiver != null)
			{
				localBroadcastManager.registerReceiver(fileDownloaderReceiver, intentFilter);
			}
		}

		// Add cache receiver
		if (audioCacheServiceReceiver == null) {
			// We need to register a Broadcast Receiver to be called by the Audio Cache Service
			IntentFilter intentFilter = new IntentFilter("com.mivorio.dev661033.app945972.AudioCache.broadcast.DOWNLOADED");
			intentFilter.addAction("com.mivorio.dev661033.app945972.AudioCache.broadcast.LOADED");
			intentFilter.addAction("com.mivorio.dev661033.app945972.AudioCache.broadcast.DOWNLOADING");
			intentFilter.addAction("com.mivorio.dev661033.app945972.AudioCache.broadcast.STATUS_CHANGE");
			intentFilter.addAction("com.mivorio.dev661033.app945972.AudioCache.broadcast.ALREADY_IN_CACHE");
			intentFilter.addAction("com.mivorio.dev661033.app945972.AudioCache.broadcast.DELETED");
			intentFilter.addAction("com.mivorio.dev661033.app945972.AudioCache.broadcast.CANCELLED");
			intentFilter.addAction("com.mivorio.dev661033.app945972.AudioCache.broadcast.ERROR");
			intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
			audioCacheServiceReceiver = new AudioCacheServiceReceiver();
			if (audioCacheServiceReceiver != null)
			{
				localBroadcastManager.registerReceiver(audioCacheServiceReceiver, intentFilter);
			}
		}

		// Covers the case where the audio service was still bound from before this start.
		refreshProgress();
	}
	
	@Override
	protected void onStop() {
		super.onStop();
		// Runs before the unbind below because afterwards audioCacheService is null.
		AudioCacheService.saveCache(this, audioCacheService);

		// A pending bind is unbound too, which cancels it; both flags and the service reference
		// are then cleared.
		if (serviceBound || serviceBinding) {
			unbindService(audioServiceConnection);
			serviceBound = false;
			serviceBinding = false;
			audioService = null;
		}
		if (cacheBound || cacheBinding) {
			unbindService(cacheServiceConnection);
			cacheBound = false;
			cacheBinding = false;
			audioCacheService = null;
		}
		// Unregistered while stopped, so broadcasts sent in that time are not seen; onStart's
		// refreshProgress and loadTrack resynchronise the view.
		if (audioServiceReceiver != null) {
			localBroadcastManager.unregisterReceiver(audioServiceReceiver);
			audioServiceReceiver = null;
		}
		if (fileDownloaderReceiver != null) {
			localBroadcastManager.unregisterReceiver(fileDownloaderReceiver);
			fileDownloaderReceiver = null;
		}
		if (audioCacheServiceReceiver != null) {
			localBroadcastManager.unregisterReceiver(audioCacheServiceReceiver);
			audioCacheServiceReceiver = null;
		}
		// Clearing seekBar also ends the progressUpdater loop, and both views are looked up again
		// after the next start.
		stopBlink();
		statusText = null;
		seekBar = null;
	}
	
	/**
	 * Plays the shown episode in the user's default play mode.
	 */
	private class PlayClickListener implements OnClickListener {

		@Override
		public void onClick(View v) {
			playTrack(playbackMode);
			Podcast36450_Episode.this.getActivityTitleForAnalytics();
		}
		
	}
	
	/**
	 * Pauses only when the service is on the shown track.
	 */
	private class PauseClickListener implements OnClickListener {

		@Override
		public void onClick(View v) {
			pausePlayback();
		}
		
	}
	
	/**
	 * Does nothing when there is no playlist or no item at position, so trackIndex keeps its old
	 * value. Otherwise it makes position the shown track and refreshes every view from the item:
	 * title, "x of y", date, description, cache status, saved progress, duration and menu items,
	 * then mirrors the audio service's playback state.
	 */
	private void loadTrack(int position) {
		if (playlist == null)
			return;
		AudioItem playItem = playlist.getItem(position);
		if (playItem == null)
			return;
		trackIndex = position;
		String title = playItem.title;
		String description = playItem.description;
		String dateString = "";
		// A date DateParser can read is shown as a relative span at minute resolution with
		// abbreviated units and month; an unreadable date is shown as stored; an empty or null
		// date hides the date label.
		if (playItem.date != null && playItem.date.length() > 0) {
			Date date = DateParser.parse(playItem.date);
			Date now = new Date();
			if (date != null) {
				dateString = DateUtils.getRelativeTimeSpanString(date.getTime(), now.getTime(), DateUtils.MINUTE_IN_MILLIS, DateUtils.FORMAT_ABBREV_RELATIVE | DateUtils.FORMAT_ABBREV_MONTH).toString();
			} else {
				dateString = playItem.date;
			}
		}
		TextView tv = (TextView) findViewById(R.id.title_text);
		if (tv != null) {
			tv.setText(title);
		}
		tv = (TextView) findViewById(R.id.track_text);
		String trackText = null;
		if (trackIndex != -1 && playlist != null) {
			// The count is one-based. For example trackIndex 2 in a ten-item playlist gives the
			// arguments 3 and 10.
			trackText = getString(R.string.x_of_y, trackIndex + 1, playlist.size());
		}
		if (trackText != null) {
			if (tv != null) {
				tv.setText(trackText);
				tv.setVisibility(View.VISIBLE);
			}
		} else {
			if (tv != null)
				tv.setVisibility(View.GONE);
		}
		tv = (TextView) findViewById(R.id.date_text);
		if (dateString != null && dateString.length() > 0) {
			if (tv != null) {
				tv.setText(dateString);
				tv.setVisibility(View.VISIBLE);
			}
		} else {
			if (tv != null)
				tv.setVisibility(View.GONE);
		}
		tv = (TextView) findViewById(R.id.description_text);
		if (tv != null) {
			// Only a null description gets the placeholder text; an empty one is shown as empty.
			tv.setText(description == null ? getString(R.string.no_description) : description);
		}

		View artistLine;
		TextView artistHeading = (TextView) findViewById(R.id.artist_heading);
		// artist starts empty and is not reassigned, so the else branch runs and hides the artist
		// heading, line and text.
		String artist = "";
		artistLine = findViewById(R.id.artist_line);
		tv = (TextView) findViewById(R.id.artist_text);
		if (artist.length() > 0) {
			if (artistHeading != null) {
				artistHeading.setVisibility(View.VISIBLE);
			}
			if (artistLine != null) {
				artistLine.setVisibility(View.VISIBLE);
			}
			if (tv != null) {
				tv.setText(artist);
				tv.setVisibility(View.VISIBLE);
			}
		} else {
			if (artistHeading != null) {
				artistHeading.setVisibility(View.GONE);
			}
			if (artistLine != null) {
				artistLine.setVisibility(View.GONE);
			}
			if (tv != null) {
				tv.setVisibility(View.GONE);
			}
		}

		// The download progress bar stays visible only while the cache reports DOWNLOADING for
		// this file.
		updateCacheStatus(playItem.url);
		CacheStatus cacheStatus = CacheStatus.NONE;
		String filename = playItem.url;
		if (audioCacheService != null) {
			cacheStatus = audioCacheService.getState(filename);
		}
		if (cacheStatus != CacheStatus.DOWNLOADING)
			 hideDownloadProgress();
		
		restoreProgress(playItem.url);

		// Durations are in seconds while seek bar positions are in milliseconds, so a 90-second
		// item gives the seek bar a maximum of 90000.
		if (playItem.duration > 0) {
			setTotalTime(TimeFormatter.formatSeconds(playItem.duration));

			SeekBar seekBar = getSeekBar();
			if (seekBar != null) {
				seekBar.setMax(playItem.duration * 1000);
			}
		}
		updateGoToTrackItem();
		updateMenuItems();
		// The play/pause buttons, blink and status text follow the service's overall playback
		// state.
		if (audioService != null) {
			updatePlayPauseButtons(audioService.isPlaying());
			PlaybackState state = audioService.getState();
			if (state == PlaybackState.Playing) {
				refreshProgress();
				stopBlink();
				// Any cache status other than NONE, such as DOWNLOADED, is shown instead of
				// PLAYING.
				CacheStatus status = resolveCacheStatus(getCurrentFile(), CacheStatus.PLAYING);
				updateStatusText(status);
			} else if (state == PlaybackState.Paused) {
				startBlink();
				updateStatusText(CacheStatus.PAUSED);
			} else if (state == PlaybackState.Stopped) {
				resetSeekBar();
				stopBlink();
				CacheStatus status = resolveCacheStatus(getCurrentFile(), CacheStatus.STOPPED);
				updateStatusText(status);
			} else if (state == PlaybackState.Preparing) {
				stopBlink();
				if (playlist != null) {
					AudioItem playlistItem = playlist.getItem(trackIndex);
					// "Buffering" is shown only for a remote item without a cached copy; a local
					// or cached item keeps its earlier status text.
					if (playlistItem != null && playlistItem.isRemote() && (audioCacheService == null || !audioCacheService.isCached(playlistItem.url))) {
						setStatusText(getString(R.string.buffering));
					}
				}

			}
		}
		getActivityTitleForAnalytics();
		String screenName = "Podcast (" + ResourceNames.getName(Podcast36450_Episode.this, activityId) + ")";
	}
	
	/**
	 * Returns the cache's status for filename unless it is NONE or the cache service is not bound,
	 * in which case expectedStatus is returned. For example DOWNLOADED with PLAYING expected gives
	 * DOWNLOADED, and NONE gives PLAYING.
	 */
	private CacheStatus resolveCacheStatus(String filename, CacheStatus expectedStatus) {
		CacheStatus cacheStatus = CacheStatus.NONE;
		if (audioCacheService != null) {
			cacheStatus = audioCacheService.getState(filename);
		}
		if (cacheStatus != CacheStatus.NONE)
			return cacheStatus;
		return expectedStatus;
	}
	
	/**
	 * playTrack sends this value as SEEK_TO, so a drag on a paused or not yet playing episode sets
	 * where playback starts. Without a seek bar it is 0.
	 */
	private int getSeekPosition() {
		SeekBar seek = getSeekBar();
		if (seek != null) {
			return seek.getProgress();
		}
		return 0;
	}
	
	/**
	 * True only when the service holds the same playlist and its current index is the shown track;
	 * false whenever the service or playlist is missing, so callers may use audioService after a
	 * true result.
	 */
	private boolean isCurrentTrack() {
		if (audioService != null && playlist != null &&
				playlist.isSamePlaylist(audioService.getPlaylist()) &&
				audioService.currentIndex == trackIndex)
			return true;
		return false;
	}
	
	/**
	 * Like isCurrentTrack but ignores which track the service is on; rewind and stop use it.
	 */
	private boolean isPlaylistActive() {
		if (audioService != null && playlist != null &&
				playlist.isSamePlaylist(audioService.getPlaylist()))
			return true;
		return false;
	}
	
	/**
	 * Returns the shown item's URL, or an empty string when there is no playlist or item.
	 * Broadcast handlers compare with equals only after checking the incoming name is non-empty,
	 * so the empty result never matches.
	 */
	private String getCurrentFile() {
		String filename = "";
		if (playlist != null) {
			AudioItem playlistItem = playlist.getItem(trackIndex);
			if (playlistItem != null) {
				filename = playlistItem.url;
			}
		}
		return filename;
	}

	/**
	 * Looks the view up only while the field is null; refreshProgress always looks it up again.
	 */
	private SeekBar getSeekBar() {
		if (seekBar == null) {
			seekBar = (SeekBar) findViewById(R.id.seekbar);
		}
		return seekBar;
	}

	/**
	 * Does nothing without both a seek bar and a bound audio service. When the service is prepared
	 * and on the shown track, the bar takes the live duration and position and the one-second
	 * updater starts while playing. Otherwise it shows the position saved in the cache for this
	 * file, or 0. The change listener is installed again on every call.
	 */
	private void refreshProgress() {
		seekBar = (SeekBar) findViewById(R.id.seekbar);
		if (seekBar != null && audioService != null) {
			boolean isCurrentTrack = (playlist != null &&
					playlist.isSamePlaylist(audioService.getPlaylist()) &&
					audioService.currentIndex == trackIndex);
			if (audioService.isPrepared() && isCurrentTrack) {
				seekBar.setMax(audioService.getDuration());
				int currentPosition = audioService.getPosition();
				String message = "0:00";
				// A position of 0 or below shows "0:00".
				if (currentPosition > 0) {
					seekBar.setProgress(currentPosition);
					message = TimeFormatter.formatMillis(currentPosition);
				} else {
					seekBar.setProgress(0);
				}
				setCurrentTime(message);
				message = "0:00";
				int duration = audioService.getDuration();
				if (duration > 0) {
					message = TimeFormatter.formatMillis(duration);
				}
				setTotalTime(message);
				if (audioService.isPlaying()) {
					// Posting on the seek bar ties the loop to the view; progressUpdater reposts
					// itself while playback continues.
					seekBar.postDelayed(progressUpdater, 1000);
				}
			} else {
				AudioItem playlistItem = null;
				if (playlist != null) {
					playlistItem = playlist.getItem(trackIndex);
				}
				if (audioCacheService != null && playlistItem != null) {
					int currentPosition = audioCacheService.getProgress(playlistItem.url);
					String message = "0:00";
					if (currentPosition > 0) {
						seekBar.setProgress(currentPosition);
						message = TimeFormatter.formatMillis(currentPosition);
					} else {
						seekBar.setProgress(0);
					}
					setCurrentTime(message);
				} else {
					seekBar.setProgress(0);
				}
			}

			// Only user drags are handled, and only while the audio service is bound. The service
			// seeks only when it is on the shown track, but the position is always saved in the
			// cache for this file, so it is kept for later playback.
			seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {

				@Override
				public void onProgressChanged(SeekBar seekBar, int progress,
						boolean fromUser) {
					if (!fromUser || audioService == null)
						return;
					int position = progress;
					boolean isCurrentTrack = (playlist != null &&
							playlist.isSamePlaylist(audioService.getPlaylist()) &&
							audioService.currentIndex == trackIndex);
					if (isCurrentTrack) {
						audioService.seekTo(position);
					}
					String message = TimeFormatter.formatMillis(position);
					setCurrentTime(message);
					if (audioCacheService != null) {
						audioCacheService.setProgress(getCurrentFile(), position);
					}
				}

				@Override
				public void onStartTrackingTouch(SeekBar seekBar) {
				}

				@Override
				public void onStopTrackingTouch(SeekBar seekBar) {
				}

			});

			// The pause button shows only when the service is playing the shown track; a different
			// episode playing leaves the play button visible.
			boolean isPlaying = audioService.isPlaying() && isCurrentTrack;
			updatePlayPauseButtons(isPlaying);
		}
	}

	/**
	 * Exactly one of play and pause is visible, and a click on the button container does whatever
	 * the visible button would do.
	 */
	private void updatePlayPauseButtons(boolean isPlaying) {
		if (playButton == null) {
			playButton = (ImageButton) findViewById(R.id.play);
		}
		if (pauseButton == null) {
			pauseButton = (ImageButton) findViewById(R.id.pause);
		}
		if (buttonsView == null) {
			buttonsView = findViewById(R.id.buttons);
		}
		if (buttonsView != null) {
			buttonsView.setOnClickListener(isPlaying ? pauseClickListener : playClickListener);
		}
		if (playButton != null) {
			playButton.setVisibility(isPlaying ? View.GONE : View.VISIBLE);
		}
		if (pauseButton != null) {
			pauseButton.setVisibility(isPlaying ? View.VISIBLE : View.GONE);
		}
	}

	/**
	 * Updates the seek bar and time label once a second while the service plays the shown track.
	 * When the service is paused the run still updates once but does not repost, and a stopped
	 * service or a null seek bar ends the loop.
	 */
	private Runnable progressUpdater = new Runnable() {
		public void run() {
			if (seekBar == null || audioService == null)
				return;
			if (audioService.isPlaying() || audioService.isPaused()) {
				boolean isCurrentTrack = (playlist != null &&
						playlist.isSamePlaylist(audioService.getPlaylist()) &&
						audioService.currentIndex == trackIndex);
				if (isCurrentTrack) {
					int currentPosition = audioService.getPosition();
					String message = "0:00";
					if (currentPosition > 0) {
						seekBar.setProgress(currentPosition);
						message = TimeFormatter.formatMillis(currentPosition);
					} else {
						seekBar.setProgress(0);
					}
					setCurrentTime(message);
				}
				if (audioService.isPlaying()) {
					seekBar.postDelayed(progressUpdater, 1000);
				}
			}
		}
	};
	
	/**
	 * Nothing changes while the cache service is not bound.
	 */
	private void updateCacheStatus(String filename) {
		if (audioCacheService != null) {
			CacheStatus status = audioCacheService.getState(filename);
			updateStatusText(status);		
		}
	}

	/**
	 * Writes free text such as "buffering", byte counts or error messages; updateStatusText writes
	 * a status's label instead. Both share the lazily found status view.
	 */
	private void setStatusText(String statusText) {
		if (this.statusText == null) {
			TextView statusTextView = (TextView) findViewById(R.id.status_text);
			this.statusText = statusTextView;
		}
		if (this.statusText != null) {
			this.statusText.setText(statusText);
		}
	}
	
	/**
	 * STOPPED and READY clear the label; every other status shows its own label.
	 */
	private void updateStatusText(CacheStatus status) {
		if (statusText == null) {
			TextView statusTextView = (TextView) findViewById(R.id.status_text);
			statusText = statusTextView;
		}
		if (statusText != null) {
			if (status == CacheStatus.STOPPED || status == CacheStatus.READY) {
				statusText.setText("");
			} else {
				statusText.setText(status.getLabel(this));
			}
		}
	}
	
	/**
	 * Also clears the time label, even when no seek bar is found.
	 */
	private void resetSeekBar() {
		if (seekBar == null) {
			seekBar = (SeekBar) findViewById(R.id.seekbar);
		}
		if (seekBar != null) {
			seekBar.setProgress(0);
		}
		setCurrentTime("0:00");
	}
	
	/**
	 * False without the cache service, and false while the file is queued, downloading, downloaded
	 * or playing. Any other state, CANCELLED or ERROR for example, allows a new download.
	 */
	private boolean canDownload(String filename) {
		if (audioCacheService == null)
			return false;
		CacheStatus status = audioCacheService.getState(filename);
		return ((status != CacheStatus.QUEUED) &&
				(status != CacheStatus.DOWNLOADING) &&
				(status != CacheStatus.DOWNLOADED) &&
				(status != CacheStatus.PLAYING));
	}
	
	/**
	 * Only DOWNLOADING counts. updateMenuItems uses this for the cancel item, while
	 * onPrepareOptionsMenu and the context menu use isQueuedOrDownloading.
	 */
	private boolean isDownloading(String filename) {
		if (audioCacheService == null)
			return false;
		CacheStatus status = audioCacheService.getState(filename);
		return (status == CacheStatus.DOWNLOADING);
	}
	
	/**
	 * QUEUED or DOWNLOADING; false when the cache service is not bound.
	 */
	private boolean isQueuedOrDownloading(String filename) {
		if (audioCacheService == null)
			return false;
		CacheStatus status = audioCacheService.getState(filename);
		return ((status == CacheStatus.QUEUED) || (status == CacheStatus.DOWNLOADING));
	}
	
	/**
	 * The view is found once and then reused.
	 */
	private void hideDownloadProgress() {
		if (downloadProgress == null) {
			downloadProgress = (ProgressBar) findViewById(R.id.download_progress);
		}
		if (downloadProgress != null)
			downloadProgress.setVisibility(View.GONE);
	}
	
	/**
	 * A null or empty filename never matches, even though getCurrentFile returns "" when nothing
	 * is shown.
	 */
	private boolean isCurrentFile(String filename) {
		if (filename != null && filename.length() > 0 &&
				filename.equals(getCurrentFile()))
			return true;
		return false;
	}
	
	/**
	 * Cached after the first lookup; stopBlink and the blink runnable act only once this field is
	 * set.
	 */
	private TextView getCurrentTimeTextView() {
		if (timeCurrentText == null) {
			timeCurrentText = (TextView) findViewById(R.id.time_current);
		}
		return timeCurrentText;
	}
	private void setCurrentTime(String time) {
		TextView tv = getCurrentTimeTextView();
		if (tv != null) {
			tv.setText(time);
		}
	}
	
	private TextView getTotalTimeTextView() {
		if (timeTotalText == null) {
			timeTotalText = (TextView) findViewById(R.id.time_total);
		}
		return timeTotalText;
	}
	private void setTotalTime(String time) {
		TextView tv = getTotalTimeTextView();
		if (tv != null) {
			tv.setText(time);
		}
	}
	
	/**
	 * Does nothing if the timer is null; the timer runs blinkTimer's runnable, which toggles the
	 * time label.
	 */
	private void startBlink() {
		if (blinkTimer != null) {
			blinkTimer.start();
		}
	}
	
	/**
	 * Skipped if the time label was never looked up. Otherwise it stops the timer and forces the
	 * label visible, so a stop in the middle of a blink cannot leave it hidden.
	 */
	private void stopBlink() {
		if (blinkTimer != null && timeCurrentText != null) {
			blinkTimer.stop();
			timeCurrentText.setVisibility(View.VISIBLE);
		}
	}

	// Toggles the current time display while blinking
	private BlinkTimer blinkTimer = new BlinkTimer(new Runnable() {

		@Override
		public void run() {
			if (timeCurrentText != null) {
				timeCurrentText.setVisibility(blinkVisible ? View.VISIBLE : View.INVISIBLE);
				blinkVisible = !blinkVisible;
			}
		}
		
	});
	
	/**
	 * Pauses only when the service is on the shown track. The cache entry is set to PAUSED first,
	 * then the PAUSE action is delivered by startService to the running service.
	 */
	private void pausePlayback() {
		if (audioService != null && playlist != null) {
			boolean isCurrentTrack = (playlist.isSamePlaylist(audioService.getPlaylist()) &&
					audioService.currentIndex == trackIndex);
			if (isCurrentTrack) {
				if (audioCacheService != null) {
					audioCacheService.setState(getCurrentFile(), CacheStatus.PAUSED);
				}
				startService(new Intent("com.mivorio.dev661033.app945972.audio.action.PAUSE", null, getApplicationContext(), AudioService.class));
			}
		}
	}

	private MenuItem getGoToTrackItem() {
		return this.goToTrackItem;
	}

	/**
	 * Visible when the service holds this playlist and the playlist's current track differs from
	 * the shown one. The menu is rebuilt only when visibility actually changes.
	 */
	private void updateGoToTrackItem() {
		MenuItem menuItem = getGoToTrackItem();
		if (menuItem != null) {
			boolean menuItemVisible = menuItem.isVisible();
			boolean shouldBeVisible = false;
			if (audioService != null && trackIndex != -1 && isPlaylistActive() &&
					!(playlist != null && playlist.getCurrentIndex() == trackIndex))
				shouldBeVisible = true;
			if (menuItemVisible != shouldBeVisible) {
				menuItem.setVisible(shouldBeVisible);
				supportInvalidateOptionsMenu();
			}
		}
	}
	
	/**
	 * Keeps references to the items that later updates toggle. With sharing enabled the share item
	 * is always shown as an action with the share icon; otherwise it is removed.
	 */
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.podcast_episode_options_menu, menu);
		goToTrackItem = menu.findItem(R.id.goto_current_track);
		downloadItem = menu.findItem(R.id.download);
		cancelDownloadItem = menu.findItem(R.id.cancel_download);
		deleteItem = menu.findItem(R.id.delete);
		if (shareEnabled) {
		    MenuItem menuItem = menu.findItem(R.id.share);
		    if (menuItem != null) {
				menuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
			    if (menuItem != null) {
			    	menuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
			    	menuItem.setIcon(R.drawable.ic_share_black_24dp);
			    }
		    }
		} else {
			menu.removeItem(R.id.share);
		}
		return super.onCreateOptionsMenu(inflater, menu, true);
	}
	
	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		// The go-to item needs both a playlist and a service, the playlist must be the one the
		// service holds, and its current index must be set and differ from the shown track.
		MenuItem menuItem = getGoToTrackItem();
		if (menuItem != null) {
			if (playlist == null || audioService == null) {
				menuItem.setVisible(false);
			} else {
				boolean isPlaylistActive = playlist.isSamePlaylist(audioService.getPlaylist());
				int playlistTrackIndex = playlist.getCurrentIndex();
				boolean shouldBeVisible = (isPlaylistActive && playlistTrackIndex != -1 && playlistTrackIndex != trackIndex);
				menuItem.setVisible(shouldBeVisible);
			}
		}
		// isRemote means a remote item with no cached copy. Download shows when it is also allowed
		// to start, cancel while it is queued or downloading, and delete only for a remote item
		// that is cached. For example, a cached remote item shows delete and hides the other two.
		if (downloadsEnabled && audioCacheService != null && playlist != null) {
			String filename = getCurrentFile();
			AudioItem item = playlist.getItem(trackIndex);
			boolean isRemote = (item != null && item.isRemote() && !audioCacheService.isCached(filename));
			if (downloadItem != null) {
				downloadItem.setVisible(isRemote && canDownload(filename));
			}
			if (cancelDownloadItem != null) {
				cancelDownloadItem.setVisible(isRemote && isQueuedOrDownloading(filename));
			}
			if (deleteItem != null) {
				deleteItem.setVisible(item != null && item.isRemote() && audioCacheService.isCached(getCurrentFile()));
			}
		} else {
			if (downloadItem != null)
				downloadItem.setVisible(false);
			if (cancelDownloadItem != null)
				cancelDownloadItem.setVisible(false);
			if (deleteItem != null)
				deleteItem.setVisible(false);
		}
		return super.onPrepareOptionsMenu(menu);
	}
	
	@Override
	public boolean onOptionsItemSelected(MenuItem menuItem) {
		int id = menuItem.getItemId();
		// Rewind seeks the service to 0 and zeroes the saved progress of the playlist's current
		// item, the one the service plays, which may not be the shown episode. The seek bar and
		// label reset only when the service is on the shown track.
		if (id == R.id.rewind) {
			boolean isPlaylistActive = isPlaylistActive();
			if (isPlaylistActive) {
				audioService.seekTo(0);
				if (audioCacheService != null && playlist != null) {
					AudioItem playlistItem = playlist.getCurrentItem();
					if (playlistItem != null)
						audioCacheService.setProgress(playlistItem.url, 0);
				}
				if (getSeekBar() != null && isCurrentTrack()) {
					seekBar.setProgress(0);
					setCurrentTime("0:00");
				}
			}
			return true;
		} else if (id == R.id.stop) {
			// STOP is sent only when the service holds this playlist; otherwise the item does
			// nothing.
			boolean isPlaylistActive = isPlaylistActive();
			if (isPlaylistActive) {
				Intent i = new Intent("com.mivorio.dev661033.app945972.audio.action.STOP", null, this.getApplicationContext(), AudioService.class);
				startService(i);
			}
			return true;
		} else if (id == R.id.goto_current_track) {
			// Loads the playlist's current track, or shows a toast when there is no current track
			// or no playlist.
			int targetIndex = -1;
			if (playlist != null) {
				if ((targetIndex = playlist.getCurrentIndex()) != -1) {
					loadTrack(targetIndex);
					return true;
				} else {
					Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
				}
			} else {
				Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
			}
			return true;
		} else if (id == R.id.download) {
			// With the cache service bound the download is queued directly; otherwise a DOWNLOAD
			// action carrying the file and AUTOPLAY false is sent to the service.
			if (audioCacheService != null) {
				audioCacheService.queueDownload(getCurrentFile(), false);
				return true;
			} else {
				Intent i = new Intent("com.mivorio.dev661033.app945972.AudioCache.action.DOWNLOAD", null, this.getApplicationContext(), AudioCacheService.class);
				i.putExtra("com.mivorio.dev661033.app945972.extra.FROM_URI", getCurrentFile());
				i.putExtra("com.mivorio.dev661033.app945972.extra.AUTOPLAY", false);
				startService(i);
				return true;
			}
			
		} else if (id == R.id.cancel_download) {
			if (audioCacheService != null) {
				audioCacheService.cancelDownload(getCurrentFile());
			}
			return true;
		} else if (id == R.id.delete) {
			// Deletes directly when bound, else sends a DELETE action with the file; the DELETED
			// broadcast then updates the screen.
			if (audioCacheService != null) {
				audioCacheService.deleteCachedFile(getCurrentFile());
				return true;
			} else {
				Intent i = new Intent("com.mivorio.dev661033.app945972.AudioCache.action.DELETE", null, this.getApplicationContext(), AudioCacheService.class);
				i.putExtra("com.mivorio.dev661033.app945972.extra.FROM_URI", getCurrentFile());
				startService(i);
				return true;
			}
		} else if (id == R.id.share) {
			// Builds "title (author, album, date) url", omitting any absent parts. Dates
			// DateParser cannot read are left out. Without a playlist, the share text falls back
			// to the activity title.
			String trackShare = "";
			String shareDetail = getTitle().toString();
			if (playlist != null) {
				AudioItem playItem = playlist.getItem(trackIndex);
				if (playItem != null) {
					trackShare = playItem.title;
					String trackArtist = playItem.artist;
					String trackAlbum = playItem.album;
					String trackDate = playItem.date;

					boolean hasTrackArtist = trackArtist != null && trackArtist.length() > 0;
					boolean hasTrackAlbum = trackAlbum != null && trackAlbum.length() > 0;
					boolean hasTrackDate = trackDate != null && trackDate.length() > 0;

					if (hasTrackArtist || hasTrackAlbum || hasTrackDate) {
						trackShare += " (";
						if (hasTrackArtist) {
							trackShare += trackArtist;
							if (hasTrackAlbum) {
								trackShare += ", " + trackAlbum;
							}
							if (hasTrackDate) {
								Date date = DateParser.parse(trackDate);
								if (date != null) {
									trackShare += ", " + DateUtils.formatDateTime(this, date.getTime(), DateUtils.FORMAT_ABBREV_ALL | DateUtils.FORMAT_SHOW_DATE);
								}
							}
						} else if (hasTrackAlbum) {
							trackShare += trackAlbum;
							if (hasTrackDate) {
								Date date = DateParser.parse(trackDate);
								if (date != null) {
									trackShare += ", " + DateUtils.formatDateTime(this, date.getTime(), DateUtils.FORMAT_ABBREV_ALL | DateUtils.FORMAT_SHOW_DATE);
								}
							}
						} else if (hasTrackDate) {
							Date date = DateParser.parse(trackDate);
							if (date != null) {
								trackShare += DateUtils.formatDateTime(this, date.getTime(), DateUtils.FORMAT_ABBREV_ALL | DateUtils.FORMAT_SHOW_DATE);
							}
						}
						trackShare += ")";
					}
					trackShare += " ";
					trackShare += playItem.url;
				}
				// With a playlist but no item at trackIndex, trackShare is still empty, so the
				// share text wraps an empty detail. For example, title T, album A and an
				// unreadable date give "T (A) url".
				shareDetail = trackShare;
			}
		    Intent shareIntent = new Intent(android.content.Intent.ACTION_SEND);
		    shareIntent.setType("text/plain");
		    // The share text is sent as plain text through a standard ACTION_SEND intent, which
		    // lets the user pick the app to share with.
		    shareIntent.putExtra(android.content.Intent.EXTRA_TEXT, getString(R.string.listening_to, shareDetail));
		    startActivity(shareIntent);
		    return true;
		} else if (id == R.id.preferences) {
			// Opens the podcast preferences screen; its play mode takes effect at the next
			// onStart.
			Intent preferencesActivity = new Intent(this,
				com.mivorio.dev661033.app945972.PodcastPreferences.class);
			startActivity(preferencesActivity);
			return true;
		}

		return super.onOptionsItemSelected(menuItem);
	}
	
	@Override
	public void onCreateContextMenu(ContextMenu menu, View view, ContextMenuInfo menuInfo) {
		// The header is set whenever a menu exists, but items are added only when both the cache
		// service and a playlist are present. Item ids 11 to 19 are the cases handled in
		// onContextItemSelected.
		super.onCreateContextMenu(menu, view, menuInfo);
		
		if (menu == null)
			return;
		
        menu.setHeaderTitle(R.string.audio_context_menu_title);
        
		if (audioCacheService == null || playlist == null)
			return;
		
		AudioItem playItem = playlist.getItem(trackIndex);
			
		// Local items, missing items and cached remote items get the player entries; an uncached
		// remote item falls through to the download entries below.
		if (playItem == null || !playItem.isRemote() || audioCacheService.isCached(getCurrentFile())) {
			if (audioService == null) {
				// With no audio service isCurrentTrack is false, so the play entry is always added
				// and audioService is never read.
				if (!isCurrentTrack() || !audioService.isPlaying())
					addMenuItem(menu, 15, R.string.audio_context_menu_play);
			} else {
				if (!isCurrentTrack() || !audioService.isPlaying())
					addMenuItem(menu, 15, R.string.audio_context_menu_play);
				if (isCurrentTrack() && audioService.isPlaying())
					addMenuItem(menu, 16, R.string.audio_context_menu_pause);
				if (isCurrentTrack() && (audioService.isPlaying() || audioService.isPaused()))
					addMenuItem(menu, 17, R.string.audio_context_menu_stop);
			}
			// Rewind is offered whenever the seek bar shows progress, whichever track the service
			// is on.
			if (seekBar != null && seekBar.getProgress() > 0)
				addMenuItem(menu, 18, R.string.audio_context_menu_rewind);
			
			if (audioCacheService.isCached(getCurrentFile())) {
				addMenuItem(menu, 19, R.string.audio_context_menu_delete);
			}
			
			return;
		}
		
		// Remote file
        
		if (downloadsEnabled && canDownload(getCurrentFile())) {
			addMenuItem(menu, 11, R.string.audio_context_menu_download_and_play);
			addMenuItem(menu, 12, R.string.audio_context_menu_download);
		}

		if (isQueuedOrDownloading(getCurrentFile())) {
			addMenuItem(menu, 13, R.string.audio_context_menu_cancel_download);
		}

		CacheStatus status = CacheStatus.NONE;
		String filename = getCurrentFile();
		boolean showStream = false;
		if (audioCacheService != null) {
			status = audioCacheService.getState(filename);
			// Streaming is offered only when the file is not already streaming, downloading,
			// downloaded, playing or paused.
			showStream = (status != CacheStatus.STREAMING &&
					status != CacheStatus.DOWNLOADING && status != CacheStatus.DOWNLOADED &&
					status != CacheStatus.PLAYING && status != CacheStatus.PAUSED);
		}

		if (showStream) {
			addMenuItem(menu, 14, R.string.audio_context_menu_stream);
		}
		// isCurrentTrack is false without a service, so these checks stop before reading
		// audioService.
		if (isCurrentTrack() && audioService.isPlaying()) {
			addMenuItem(menu, 16, R.string.audio_context_menu_pause);
		}

		if (isCurrentTrack() && (audioService.isPlaying() || audioService.isPaused())) {
			addMenuItem(menu, 17, R.string.audio_context_menu_stop);
		}
		
		if (seekBar != null && seekBar.getProgress() > 0) {
			addMenuItem(menu, 18, R.string.audio_context_menu_rewind);
		}
		
	}
	
	@Override
	public boolean onContextItemSelected(MenuItem item) {
		// Ids match those added in onCreateContextMenu.
		switch (item.getItemId()) {
		case 11:
			if (playlist != null) {
				AudioItem playItem = playlist.getItem(trackIndex);
				if (playItem != null) {
					// Each download-and-play request gets a fresh request code, so its
					// PendingIntent does not match an earlier one and reuse its extras.
					int requestId = RequestCodes.next();
					PendingIntent play = Podcast36450.createPlayIntent(this, playlist, trackIndex, playItem.title, requestId);
					if (audioCacheService != null) {
						// With the service unbound the same request goes out as a DOWNLOAD action
						// carrying AUTOPLAY true and the play PendingIntent.
						audioCacheService.startDownload(getCurrentFile(), false, true, play);
					} else {
						Intent i = new Intent("com.mivorio.dev661033.app945972.AudioCache.action.DOWNLOAD", null, this.getApplicationContext(), AudioCacheService.class);
						i.putExtra("com.mivorio.dev661033.app945972.extra.FROM_URI", getCurrentFile());
						i.putExtra("com.mivorio.dev661033.app945972.extra.AUTOPLAY", true);
						i.putExtra("com.mivorio.dev661033.app945972.extra.AUTOPLAY_INTENT", play);
						startService(i);
					}
					getActivityTitleForAnalytics();
				}
			}
			return true;
		case 12:
			if (audioCacheService != null) {
				audioCacheService.queueDownload(getCurrentFile(), false);
				return true;
			} else {
				Intent i = new Intent("com.mivorio.dev661033.app945972.AudioCache.action.DOWNLOAD", null, this.getApplicationContext(), AudioCacheService.class);
				i.putExtra("com.mivorio.dev661033.app945972.extra.FROM_URI", getCurrentFile());
				i.putExtra("com.mivorio.dev661033.app945972.extra.AUTOPLAY", false);
				startService(i);
			}
			return true;
		case 13:
			if (audioCacheService != null) {
				audioCacheService.cancelDownload(getCurrentFile());
			}
			return true;
		case 14:
			// Streams even when the user's default mode would download first.
			playTrack(PlayMode.STREAM);
			getActivityTitleForAnalytics();
			return true;
		case 15:
			playTrack(playbackMode);
			getActivityTitleForAnalytics();
			return true;
		case 16:
			// Pause Button
			boolean isCurrentTrack = isCurrentTrack();
			if (isCurrentTrack) {
				pausePlayback();
			}
			return true;
		case 17:
			// Stop Button
			boolean isPlaylistActive = isPlaylistActive();
			if (isPlaylistActive) {
				Intent i = new Intent("com.mivorio.dev661033.app945972.audio.action.STOP", null, this.getApplicationContext(), AudioService.class);
				startService(i);
			}
			return true;
		case 18:
			// Same steps as the options-menu rewind, reusing the variable declared in case 17.
			isPlaylistActive = isPlaylistActive();
			if (isPlaylistActive) {
				audioService.seekTo(0);
				if (audioCacheService != null && playlist != null) {
					AudioItem playlistItem = playlist.getCurrentItem();
					if (playlistItem != null)
						audioCacheService.setProgress(playlistItem.url, 0);
				}
				if (getSeekBar() != null && isCurrentTrack()) {
					seekBar.setProgress(0);
					setCurrentTime("0:00");
				}
			}
			return true;
		case 19:
			// Same as the options-menu delete.
			if (audioCacheService != null) {
				audioCacheService.deleteCachedFile(getCurrentFile());
			} else {
				Intent i = new Intent("com.mivorio.dev661033.app945972.AudioCache.action.DELETE", null, this.getApplicationContext(), AudioCacheService.class);
				i.putExtra("com.mivorio.dev661033.app945972.extra.FROM_URI", getCurrentFile());
				startService(i);
			}
			return true;
		}
		return super.onContextItemSelected(item);
	}

	/**
	 * The service is started before it is bound, so it keeps running after this activity unbinds.
	 * If not yet bound, onServiceConnected refreshes the progress once binding completes; if
	 * bound, the progress is refreshed now.
	 */
	private void startAudioService(Intent intent) {
		startService(intent);
		if (!serviceBound) {
			serviceBinding = true;
			bindService(intent, audioServiceConnection, Context.BIND_AUTO_CREATE);
			return;
		}
		refreshProgress();
	}
	
	private void playTrack(PlayMode playMode) {
		// An invalid trackIndex returns before the service is touched. A valid one hands our
		// playlist to the bound service with autostart, even when a later branch ends up doing
		// nothing.
		if (playlist == null || !playlist.isValidIndex(trackIndex))
			return;
		if (audioService != null) {
			audioService.setPlaylist(playlist);
			audioService.playerType = 2;
			audioService.setAutoStart(true);
		}
		AudioItem playItem = playlist.getItem(trackIndex);
		if (playItem == null)
			return;
		// Local files and assets always play directly from the seek bar position, which is also
		// saved in the cache when it is bound.
		if (playItem.isLocalFile() || playItem.isAsset()) {
			Intent i = new Intent("com.mivorio.dev661033.app945972.audio.action.PLAY", null, this.getApplicationContext(), AudioService.class);
			i.putExtra("com.mivorio.dev661033.app945972.extra.TRACK_INDEX", trackIndex);
			i.putExtra("com.mivorio.dev661033.app945972.extra.PLAYER_TYPE", 2);
			int seekTo = getSeekPosition();
			i.putExtra("com.mivorio.dev661033.app945972.extra.SEEK_TO", seekTo);
			if (audioCacheService != null)
				audioCacheService.setProgress(playItem.url, seekTo);
			updateStatusText(CacheStatus.PLAYING);
			startAudioService(i);
			return;
		}
		// Live streams and any other non-remote items are not handled past this point.
		if (playItem.isLiveStream() || !playItem.isRemote())
			return;
		if (audioCacheService == null) {
			Toast.makeText(this, R.string.error_unable_to_access_cache, Toast.LENGTH_LONG).show();
			return;
		}
		// A cached copy plays at once. The status shows STREAMING only if the service is already
		// streaming this very file, otherwise PLAYING.
		if (audioCacheService.isCached(playItem.url)) {
			// Play the downloaded copy
			Intent i = new Intent("com.mivorio.dev661033.app945972.audio.action.PLAY", null, this.getApplicationContext(), AudioService.class);
			i.putExtra("com.mivorio.dev661033.app945972.extra.TRACK_INDEX", trackIndex);
			i.putExtra("com.mivorio.dev661033.app945972.extra.PLAYER_TYPE", 2);
			int seekTo = getSeekPosition();
			i.putExtra("com.mivorio.dev661033.app945972.extra.SEEK_TO", seekTo);
			audioCacheService.setProgress(playItem.url, seekTo);
			updateStatusText(audioService != null && isCurrentFile(audioService.getCurrentItem().url) && audioService.isStreaming()
					? CacheStatus.STREAMING : CacheStatus.PLAYING);
			startAudioService(i);
			return;
		}
		// In STREAM mode an uncached remote item plays directly; the status shows PLAYING only if
		// the service is already playing this file from the cache.
		if (playMode == PlayMode.STREAM) {
			Intent i = new Intent("com.mivorio.dev661033.app945972.audio.action.PLAY", null, this.getApplicationContext(), AudioService.class);
			i.putExtra("com.mivorio.dev661033.app945972.extra.TRACK_INDEX", trackIndex);
			i.putExtra("com.mivorio.dev661033.app945972.extra.PLAYER_TYPE", 2);
			int seekTo = getSeekPosition();
			i.putExtra("com.mivorio.dev661033.app945972.extra.SEEK_TO", seekTo);
			audioCacheService.setProgress(playItem.url, seekTo);
			updateStatusText(audioService != null && isCurrentFile(audioService.getCurrentItem().url) && audioService.isPlayingFromCache()
					? CacheStatus.PLAYING : CacheStatus.STREAMING);
			startAudioService(i);
			return;
		}
		// Otherwise the file is downloaded before it plays. When canDownload is false, for example
		// because it is already queued, nothing happens, and the seek position is saved first so
		// playback can resume there.
		if (canDownload(playItem.url)) {
			// Download first, then play
			String filename = playItem.url;
			if (filename != null && filename.length() > 0) {
				if (StorageUtils.isExternalStorageAvailable()) {
					audioCacheService.setProgress(playItem.url, getSeekPosition());
					// queueDownload gets true here, while the download menu items pass false; a
					// false result shows a toast.
					if (!audioCacheService.queueDownload(filename, true)) {
						Toast.makeText(this, R.string.error_unable_to_start_download, Toast.LENGTH_LONG).show();
					}
					return;
				}
				// Reached only when external storage is unavailable.
				Toast.makeText(this, R.string.error_external_storage_not_available, Toast.LENGTH_LONG).show();
			}
		}
	}

	private MenuItem getDownloadMenuItem() {
		return downloadItem;
	}

	private MenuItem getCancelDownloadMenuItem() {
		return cancelDownloadItem;
	}

	private MenuItem getDeleteMenuItem() {
		return deleteItem;
	}

	/**
	 * Applies the same visibility rules as onPrepareOptionsMenu but shows cancel only while
	 * DOWNLOADING rather than QUEUED or DOWNLOADING. Only items whose visibility changes are
	 * touched, and the menu is rebuilt at most once. Without the cache service or a playlist, all
	 * three are hidden.
	 */
	private void updateMenuItems() {
		boolean menuInvalidated = false;
		if (audioCacheService != null && playlist != null) {
			String filename = getCurrentFile();
			AudioItem item = playlist.getItem(trackIndex);
			boolean isRemote = (item != null && item.isRemote() && !audioCacheService.isCached(filename));
			MenuItem menuItem = getDownloadMenuItem();
			if (menuItem != null) {
				boolean oldVisibility = menuItem.isVisible();
				boolean newVisibility = (isRemote && canDownload(filename));
				if (oldVisibility != newVisibility) {
					menuItem.setVisible(newVisibility);
					menuInvalidated = true;
				}
			}
			menuItem = getCancelDownloadMenuItem();
			if (menuItem != null) {
				boolean oldVisibility = menuItem.isVisible();
				boolean newVisibility = (isRemote && isDownloading(filename));
				if (oldVisibility != newVisibility) {
					menuItem.setVisible(newVisibility);
					menuInvalidated = true;
				}
			}
			menuItem = getDeleteMenuItem();
			if (menuItem != null) {
				boolean oldVisibility = menuItem.isVisible();
				boolean newVisibility = (item != null && item.isRemote() && audioCacheService.isCached(getCurrentFile()));
				if (oldVisibility != newVisibility) {
					menuItem.setVisible(newVisibility);
					menuInvalidated = true;
				}
			}
		} else {
			MenuItem menuItem;
			if ((menuItem = getDownloadMenuItem()) != null) {
				if (menuItem.isVisible()) {
					menuItem.setVisible(false);
					menuInvalidated = true;
				}
			}
			if ((menuItem = getCancelDownloadMenuItem()) != null) {
				if (menuItem.isVisible()) {
					menuItem.setVisible(false);
					menuInvalidated = true;
				}
			}
			if ((menuItem = getDeleteMenuItem()) != null) {
				if (menuItem.isVisible()) {
					menuItem.setVisible(false);
					menuInvalidated = true;
				}
			}
		}
		if (menuInvalidated)
			supportInvalidateOptionsMenu();
	}

	/**
	 * Only a positive saved position is applied; 0 or no entry leaves the seek bar and label as
	 * they are.
	 */
	private void restoreProgress(String filename) {
		if (audioCacheService != null) {
			int progress = audioCacheService.getProgress(filename);
			if (progress > 0) {
				SeekBar seekBar = getSeekBar();
				if (seekBar != null) {
					seekBar.setProgress(progress);
					setCurrentTime(TimeFormatter.formatMillis(progress));
				}
			}
		}
	}
	
	
	/**
	 * Handles the audio service's state, position, track and error broadcasts.
	 */
	public class AudioServiceReceiver extends BroadcastReceiver {

		@Override
		public void onReceive(Context context, Intent intent) {
			// Each branch below handles one of the actions registered in onStart;
			// NOW_PLAYING_TEXT_CHANGED is received but ignored.
			String action = intent.getAction();
			if ("com.mivorio.dev661033.app945972.broadcast.STATE_CHANGED".equals(action)) {
				String state = intent.getStringExtra("com.mivorio.dev661033.app945972.extra.STATE");
				int playerType = intent.getIntExtra("com.mivorio.dev661033.app945972.extra.PLAYER_TYPE", 0);
				AudioItem currentItem = (AudioItem) intent.getParcelableExtra("com.mivorio.dev661033.app945972.extra.CURRENT_ITEM");
				// A state change counts only for player type 2, a non-null current item, and a
				// playlist whose current index is the shown track and whose current item is the
				// broadcast one. Any other state change, such as another episode starting, resets
				// the seek bar, shows the play button and stops blinking.
				if (playerType == 2 &&
						playlist != null &&
						currentItem != null &&
						(playlist.getCurrentIndex() == trackIndex) &&
						currentItem.isSameAs(playlist.getCurrentItem())) {
					// The state is sent as the name of a PlaybackState constant.
					PlaybackState audioState = PlaybackState.valueOf(state);
					updatePlayPauseButtons(audioState == PlaybackState.Playing);
					CacheStatus status;
					if (audioState == PlaybackState.Playing) {
						refreshProgress();
						stopBlink();
						status = resolveCacheStatus(getCurrentFile(), CacheStatus.PLAYING);
						updateStatusText(status);
					} else if (audioState == PlaybackState.Paused) {
						startBlink();
						status = CacheStatus.PAUSED;
						updateStatusText(status);
					} else if (audioState == PlaybackState.Stopped) {
						resetSeekBar();
						stopBlink();
						status = resolveCacheStatus(getCurrentFile(), CacheStatus.STOPPED);
						updateStatusText(status);
					} else if (audioState == PlaybackState.Preparing) {
						stopBlink();
						if (playlist != null) {
							AudioItem playlistItem = playlist.getItem(trackIndex);
							if (playlistItem != null && playlistItem.isRemote() && (audioCacheService == null || !audioCacheService.isCached(playlistItem.url))) {
								setStatusText(getString(R.string.buffering));
							}
						}

					}
					// Going to Playing can change whether the go-to-current-track item should
					// show.
					if (PlaybackState.valueOf(state) == PlaybackState.Playing) {
						updateGoToTrackItem();
					}
				} else {
					resetSeekBar();
					updatePlayPauseButtons(false);
					stopBlink();
				}
			} else if ("com.mivorio.dev661033.app945972.broadcast.POSITION_CHANGED".equals(action)) {
				String filename = intent.getStringExtra("com.mivorio.dev661033.app945972.extra.FILE");
				// Positions for other files are ignored. A match moves the seek bar and label and
				// saves the position in the cache for resuming.
				if (isCurrentFile(filename)) {
					int position = intent.getIntExtra("com.mivorio.dev661033.app945972.extra.SEEK_POSITION", 0);
					SeekBar seekBar = getSeekBar();
					if (seekBar != null) {
						seekBar.setProgress(position);
						setCurrentTime(TimeFormatter.formatMillis(position));
					}
					if (audioCacheService != null) {
						audioCacheService.setProgress(filename, position);
					}
				}
			} else if ("com.mivorio.dev661033.app945972.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
			} else if ("com.mivorio.dev661033.app945972.broadcast.TRACK_CHANGED".equals(action)) {
				// The view follows the service to its new track only while the service holds this
				// playlist; loadTrack ignores -1 or any other index with no item.
				int newRsbTrackIndex = intent.getIntExtra("com.mivorio.dev661033.app945972.extra.TRACK_INDEX", -1);
				if (newRsbTrackIndex != trackIndex && isPlaylistActive()) {
					loadTrack(newRsbTrackIndex);
				}
			} else if ("com.mivorio.dev661033.app945972.broadcast.ERROR".equals(action)) {
				// The error label is shown only while the audio service is bound.
				if (audioService != null) {
					updateStatusText(CacheStatus.ERROR);
				}
			}
		}

	}
	// End Audio Service

	// File Downloader Service
	
	private FileDownloaderReceiver fileDownloaderReceiver;
	
	/**
	 * Handles PROGRESS, CANCELLED and ERROR broadcasts from the file downloader for the shown file
	 * only. DOWNLOADED is registered in onStart but has no branch here.
	 */
	public class FileDownloaderReceiver extends BroadcastReceiver {

		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if ("com.mivorio.dev661033.app945972.FileDownloader.broadcast.PROGRESS".equals(action)) {
				String filename = intent.getStringExtra("com.mivorio.dev661033.app945972.extra.FROM_URI");
				if (filename != null && filename.length() > 0 &&
						filename.equals(getCurrentFile())) {
					long progress = intent.getLongExtra("com.mivorio.dev661033.app945972.extra.PROGRESS_BYTES", 0);
					long totalBytes = intent.getLongExtra("com.mivorio.dev661033.app945972.extra.TOTAL_BYTES", 0);
					String message;
					// With a known total, the status reads "x of y" and both byte counts are
					// scaled by toProgressUnits so they fit the int-based ProgressBar. The bar
					// hides once progress reaches its maximum. With an unknown total only the
					// downloaded byte count is shown.
					if (totalBytes > 0) {
						message = TimeFormatter.formatDownloadProgress(context, progress, totalBytes, context.getString(R.string.downloading_x_of_y_bytesize));
						setStatusText(message);
						int progressInt = TimeFormatter.toProgressUnits(progress);
						int maxInt = TimeFormatter.toProgressUnits(totalBytes);
						if (downloadProgress == null) {
							downloadProgress = (ProgressBar) findViewById(R.id.download_progress);
						}
						if (downloadProgress != null) {
							downloadProgress.setMax(maxInt);
							downloadProgress.setProgress(progressInt);
							downloadProgress.setVisibility(progressInt < maxInt ? View.VISIBLE : View.GONE);
						}
					} else {
						message = TimeFormatter.formatBytes(context, progress, context.getString(R.string.downloading_x_bytesize));
						setStatusText(message);
					}
					updateMenuItems();
				}
			} else if ("com.mivorio.dev661033.app945972.FileDownloader.broadcast.CANCELLED".equals(action)) {
				String filename = intent.getStringExtra("com.mivorio.dev661033.app945972.extra.FROM_URI");
				if (filename != null && filename.length() > 0 &&
						filename.equals(getCurrentFile())) {
					// Sets the CANCELLED label, hides the download bar and updates the menu.
					updateStatusText(CacheStatus.CANCELLED);
					hideDownloadProgress();
					updateMenuItems();
				}
			} else if ("com.mivorio.dev661033.app945972.FileDownloader.broadcast.ERROR".equals(action)) {
				String filename = intent.getStringExtra("com.mivorio.dev661033.app945972.extra.FROM_URI");
				if (filename != null && filename.length() > 0 &&
						filename.equals(getCurrentFile())) {
					String errorMessage = intent.getStringExtra("com.mivorio.dev661033.app945972.extra.ERROR_MESSAGE");
					String message;
					// A non-empty error message is shown in the status line; otherwise the generic
					// ERROR label is used.
					if (errorMessage != null && errorMessage.length() > 0) {
						message = context.getString(R.string.error_message, errorMessage);
						setStatusText(message);
					} else {
						updateStatusText(CacheStatus.ERROR);
					}
					hideDownloadProgress();
					updateMenuItems();
				}
			}
		}

	}
	// End FileDownloaderService
	// Start AudioCacheService Receiver
	
	public class AudioCacheServiceReceiver extends BroadcastReceiver {

		/**
		 * Keeps the status text, download bar and menu items in step with the cache service for
		 * the shown file; only LOADED is matched against the cache file names instead of the
		 * current file.
		 */
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if ("com.mivorio.dev661033.app945972.AudioCache.broadcast.LOADED".equals(action)) {
				String filename = intent.getStringExtra("com.mivorio.dev661033.app945972.extra.FILENAME");
				// Only the two files selected in onStart and onServiceConnected trigger a menu
				// update.
				if (filename != null &&
						(filename.equals("audio_cache.dat") ||
						filename.equals("Podcast36450_cache.dat"))) {
					updateMenuItems();
				}
			} else if ("com.mivorio.dev661033.app945972.AudioCache.broadcast.DOWNLOADING".equals(action)) {
				String filename = intent.getStringExtra("com.mivorio.dev661033.app945972.extra.FROM_URI");
				if (filename != null && filename.length() > 0 && filename.equals(getCurrentFile())) {
					updateMenuItems();
				}
			} else if ("com.mivorio.dev661033.app945972.AudioCache.broadcast.DOWNLOADED".equals(action) ||
					"com.mivorio.dev661033.app945972.AudioCache.broadcast.ALREADY_IN_CACHE".equals(action)) {
				String filename = intent.getStringExtra("com.mivorio.dev661033.app945972.extra.FROM_URI");
				if (filename != null && filename.length() > 0 && filename.equals(getCurrentFile())) {
					// DOWNLOADED and ALREADY_IN_CACHE are handled alike: the bar hides, menus and
					// status update, and the cache entry is marked DOWNLOADED.
					hideDownloadProgress();
					updateMenuItems();
					updateStatusText(CacheStatus.DOWNLOADED);
					if (audioCacheService != null && filename != null && playlist != null) {
						int position = -1;
						if (isCurrentTrack()) {
							position = audioService.getPosition();
						}
						if (position != -1) {
							// The service's current position is stored together with DOWNLOADED
							// when the service is on this track. Otherwise only the state changes.
							audioCacheService.setProgressState(filename, position, CacheStatus.DOWNLOADED);
						} else {
							audioCacheService.setState(filename, CacheStatus.DOWNLOADED);
						}
					}
				}
			} else if ("com.mivorio.dev661033.app945972.AudioCache.broadcast.DELETED".equals(action)) {
				String filename = intent.getStringExtra("com.mivorio.dev661033.app945972.extra.FROM_URI");
				if (filename != null && filename.length() > 0 && filename.equals(getCurrentFile())) {
					// Shows "deleted" at once, then after 4.5 seconds replaces it with the current
					// state: playing or paused from the audio service when bound, otherwise the
					// cache's state for this file. The menu is refreshed at the same time.
					setStatusText(context.getString(R.string.status_deleted));
					if (uiHandler != null) {
						uiHandler.postDelayed(new Runnable() {

							@Override
							public void run() {
								if (audioService != null) {
									if (audioService.isPlaying()) {
										updateStatusText(CacheStatus.PLAYING);
									} else if (audioService.isPaused()) {
										updateStatusText(CacheStatus.PAUSED);
									} else if  (audioCacheService != null) {
										updateStatusText(audioCacheService.getState(getCurrentFile()));
									}
								} else if (audioCacheService != null) {
									updateStatusText(audioCacheService.getState(getCurrentFile()));
								}
								updateMenuItems();
							}
							
						}, 4500);
					}
					Toast.makeText(Podcast36450_Episode.this, context.getString(R.string.downloaded_file_deleted), Toast.LENGTH_LONG).show();
				}
			} else if ("com.mivorio.dev661033.app945972.AudioCache.broadcast.CANCELLED".equals(action)) {
				String filename = intent.getStringExtra("com.mivorio.dev661033.app945972.extra.FROM_URI");
				if (filename != null && filename.length() > 0 && filename.equals(getCurrentFile())) {
					// The cache's CANCELLED broadcast gets the same label and menu refresh as the
					// downloader's.
					updateStatusText(CacheStatus.CANCELLED);
					updateMenuItems();
				}
			} else if ("com.mivorio.dev661033.app945972.AudioCache.broadcast.ERROR".equals(action)) {
				String filename = intent.getStringExtra("com.mivorio.dev661033.app945972.extra.FROM_URI");
				if (filename != null && filename.length() > 0 && filename.equals(getCurrentFile())) {
					String errorMessage = intent.getStringExtra("com.mivorio.dev661033.app945972.extra.ERROR_MESSAGE");
					// Same message rule as the downloader's ERROR branch.
					if (errorMessage != null && errorMessage.length() > 0) {
						setStatusText(context.getString(R.string.error_message, errorMessage));
					} else {
						updateStatusText(CacheStatus.ERROR);
					}
					updateMenuItems();
				}
			} else if ("com.mivorio.dev661033.app945972.AudioCache.broadcast.STATUS_CHANGE".equals(action)) {
				String filename = intent.getStringExtra("com.mivorio.dev661033.app945972.extra.FILE");
				if (filename != null && filename.length() > 0 && filename.equals(getCurrentFile())) {
					String statusString = intent.getStringExtra("com.mivorio.dev661033.app945972.extra.STATUS");
					if (statusString != null) {
						// The status is sent as the name of a CacheStatus constant and shown as
						// that status's label.
						CacheStatus status = CacheStatus.valueOf(statusString);
						updateStatusText(status);
						updateMenuItems();
					}
				}
			}
		}
		
	}

	/**
	 * Adds the item in group 0 with order 0 unless one with that id already exists, so repeated
	 * calls for the same id, such as rewind, add it only once.
	 */
	private static void addMenuItem(ContextMenu menu, int itemId, int resourceId) {
		MenuItem item = menu.findItem(itemId);
		if (item == null)
			menu.add(0, itemId, 0, resourceId);
	}

}

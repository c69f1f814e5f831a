/*
 * Shows one podcast episode from a playlist, plays it through a bound AudioService and downloads
 * or caches it through a bound AudioCacheService. onStart picks the playlist from
 * Podcast36454_PlaylistManager, shows the track with loadTrack, binds both services and registers
 * three local broadcast receivers; onStop saves the cache, unbinds and unregisters them again. The
 * fields playlist and currentIndex hold what is on screen, while audioService and cacheService are
 * set only while bound; most helpers first check, with isSamePlaylist and the index, whether the
 * player is on this exact track. Commands go to a service by a direct method call when it is
 * bound, or else by a startService intent.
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
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewStub;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import java.util.Date;

/**
 * Most UI changes come from three places: user actions (buttons, context menu and options menu),
 * the two ServiceConnection callbacks, and the broadcast receivers. Each of them ends in the same
 * small helpers (setStatusText, setPlaybackButtons, refreshPlaybackUi, updateCacheMenuItems), so a
 * change to how a state is shown belongs in those helpers.
 */
public class Podcast36454_Episode extends MivorioActivity {
	
	//region Parent Activity Navigation block
	//<editor-fold defaultstate="collapsed">

	@Override
	public String[] getParentClassNamesArray() {
		// Returns the string-array resource activity_000_classes as the candidate parent class
		// names; the base activity uses it for up navigation.
		return getResources().getStringArray(R.array.activity_000_classes);
	}

	/**
	 * Static, so every instance of this activity shares one checker and whatever it remembers
	 * between calls.
	 */
	private static MivorioActivity.ParentReachabilityChecker parentChecker = new MivorioActivity.ParentReachabilityChecker();
	
	@Override
	protected boolean isParentReachable() {
		// Passes this activity and the key "material" to the shared checker; what that key selects
		// is decided inside ParentReachabilityChecker.
		return parentChecker.isReachable(this, "material");
	}

	//</editor-fold>
	//endregion Parent Activity Navigation block
	
	private LocalBroadcastManager broadcastManager;

	/**
	 * The episode list this screen browses. It can be a different object from the list the
	 * AudioService holds, which is why playback checks compare the two with isSamePlaylist rather
	 * than by reference.
	 */
	private Playlist playlist;	
	/**
	 * -1 means not looked up yet; onCreate fills it once with ResourceNames.getId, and loadTrack
	 * turns it back into a name with ResourceNames.getName.
	 */
	int analyticsId = -1;
	/**
	 * Index of the episode shown here, or -1 when none is shown. It is saved under "Track" on
	 * rotation and can differ from audioService.currentIndex, the track the player is actually on.
	 */
	private int currentIndex = -1;
	/**
	 * When true, onCreateOptionsMenu forces the share item into the toolbar with an icon; when
	 * false the item is removed from the menu.
	 */
	private boolean showShareAction = true;
	/**
	 * Set only between playerConnection.onServiceConnected and onStop or onServiceDisconnected, so
	 * every use checks it for null first.
	 */
	private AudioService audioService;
	private AudioCacheService cacheService;
	private boolean serviceBound;
	private boolean cacheBound;
	/**
	 * True from bindService until onStop. onStart uses it so it does not bind a second time before
	 * the connection arrives, and onStop uses it to unbind even if the connection never arrived.
	 */
	private boolean serviceBinding;
	private boolean cacheBinding;
	/**
	 * Starts as STREAM and is replaced in each onStart by the user's preference; the play button
	 * and context item 15 use it, while item 14 always streams.
	 */
	private PlayMode playerType = PlayMode.STREAM;
	
	/**
	 * Set in onCreateOptionsMenu and null until the menu exists, so updateCacheMenuItems and
	 * updateGotoTrackItem check them before touching visibility.
	 */
	private MenuItem goToItem;
	private MenuItem downloadItem;
	private MenuItem cancelDownloadItem;
	private MenuItem deleteItem;
	private ImageButton playButton;
	private ImageButton pauseButton;
	private View controlsView;
	private SeekBar seekBar;
	private TextView statusText;
	private TextView currentTimeText;
	private TextView totalTimeText;
	private ProgressBar downloadProgress;
	/**
	 * Flipped on every blink tick; its value decides whether the next tick shows or hides the
	 * current-time text.
	 */
	private boolean blinkVisible;
	private PlayClickListener playClickListener = new PlayClickListener();
	private PauseClickListener pauseClickListener = new PauseClickListener();
	/**
	 * Bound to the thread that builds the activity; it delays restoring the status line after a
	 * cached file is deleted.
	 */
	private final Handler handler = new Handler();

	private AudioServiceReceiver audioReceiver;
	private FileDownloaderReceiver downloaderReceiver;
	private AudioCacheServiceReceiver cacheReceiver;
	private BlinkTimer blinkTimer;
	
	private int toolbarColor;
	/**
	 * Initial tint; applyIconColor overwrites it from the toolbar theme or from the swatch color,
	 * and keeps this value if the theme attribute cannot be resolved.
	 */
	private int iconColor = 0xdfffffff;	
	
	/**
	 * Static, so it applies to all instances; when false, the download, cancel and delete entries
	 * stay hidden in both menus.
	 */
	private static boolean downloadAllowed = true;

	@Override
	protected String getActivityTitleForAnalytics() {
		return getString(R.string.Podcast36454_activity_title);
	}

	@Override
	protected String getActivityTypeForAnalytics() {
		return "Podcast Episode";
	}
	
	/**
	 * Looks the view up lazily because onStop sets seekBar to null; the next call after a restart
	 * finds the view again.
	 */
	private SeekBar getSeekBar() {
		if (seekBar == null) {
			seekBar = (SeekBar)findViewById(R.id.seekbar);
		}
		return seekBar;
	}
	
	/**
	 * Prefers the cache service's state for the file and uses fallbackState only when there is no
	 * cache service or the cache reports NONE. For example, while playing, a file the cache marks
	 * DOWNLOADED shows DOWNLOADED, while an unknown file (NONE) shows the fallback PLAYING.
	 */
	private CacheItem.CacheStatus resolveCacheState(String filename, CacheItem.CacheStatus fallbackState) {
		CacheItem.CacheStatus state = cacheService != null ? cacheService.getState(filename) : CacheItem.CacheStatus.NONE;
		return state != CacheItem.CacheStatus.NONE ? state : fallbackState;
	}

	/**
	 * Once a second, copies the player position into the seek bar and time text while the player
	 * is on this playlist and index. It posts itself again only while the player is playing, so
	 * pausing or stopping ends the loop after the current tick.
	 */
	private Runnable progressTicker = new Runnable() {
		@Override
		public void run() {
			// onStop sets both fields to null, so a tick that was already posted exits here
			// instead of touching released views or the service.
			if (seekBar == null || audioService == null) {
				return;
			}
			if (audioService.isPlaying() || audioService.isPaused()) {
				boolean playlistMatches = playlist != null && playlist.isSamePlaylist(audioService.getPlaylist());
				boolean trackMatches = playlistMatches && audioService.currentIndex == currentIndex;
				if (trackMatches) {
					int pos = audioService.getPosition();
					// A zero or negative position is shown as 0:00 instead of being formatted.
					if (pos > 0) {
						seekBar.setProgress(pos);
						setCurrentTimeText(TimeFormatter.formatMillis(pos));
					} else {
						seekBar.setProgress(0);
						setCurrentTimeText("0:00");
					}
				}
				if (audioService.isPlaying()) {
					seekBar.postDelayed(this, 1000);
				}
			}
		}
	};

	/**
	 * Creates the timer on first use. Its runnable alternately shows and hides the current-time
	 * text; how often it ticks is set inside BlinkTimer.
	 */
	private BlinkTimer getBlinkTimer() {
		if (blinkTimer == null) {
			// toggles the current time text on each tick
			blinkTimer = new BlinkTimer(new Runnable() {
				@Override
				public void run() {
					if (currentTimeText != null) {
						// blinkVisible true shows the text and false hides it; the flip after it
						// makes the next tick do the opposite.
						if (blinkVisible) {
							currentTimeText.setVisibility(View.VISIBLE);
						} else {
							currentTimeText.setVisibility(View.INVISIBLE);
						}
						blinkVisible = !blinkVisible;
					}
				}
			});
		}
		return blinkTimer;
	}
	
	/**
	 * A color of -1 means "take the text color of the toolbar theme", which is how onCreate calls
	 * it; any other value is used as it is, for example the swatch text color from
	 * onToolbarSwatchReady. The chosen color then tints both playback icons and five text views.
	 */
	private void applyIconColor(int color) {
		
		if (color == -1) {
			// A resource id of 0 means the attribute did not resolve, and iconColor then keeps its
			// previous value.
			int resolvedToolbarTheme = ThemeAttributes.getResourceId(this, R.attr.toolbar_theme);
			if (resolvedToolbarTheme != 0) {
				iconColor = ThemeAttributes.getTextColor(ThemeAttributes.wrapTheme(this, resolvedToolbarTheme));
			}
		} else {
			iconColor = color;
		}
		
		ImageView iv = (ImageView)findViewById(R.id.play); 
		if (iv != null) {
			// SRC_IN keeps the icon's shape and alpha and replaces its color with iconColor.
			iv.setColorFilter(iconColor, PorterDuff.Mode.SRC_IN);
		}
		
		iv = (ImageView)findViewById(R.id.pause); 
		if (iv != null) {
			iv.setColorFilter(iconColor, PorterDuff.Mode.SRC_IN);
		}
		
        TextView tv = (TextView)findViewById(R.id.time_current);
        if (tv != null) {
        	tv.setTextColor(iconColor);
        }
        
        tv = (TextView)findViewById(R.id.status_text);
        if (tv != null) {
        	tv.setTextColor(iconColor);
        }
        
        tv = (TextView)findViewById(R.id.time_total);
        if (tv != null) {
        	tv.setTextColor(iconColor);
        }
        
        tv = (TextView)findViewById(R.id.track_text);
        if (tv != null) {
        	tv.setTextColor(iconColor);
        }
        
        tv = (TextView)findViewById(R.id.date_text);
        if (tv != null) {
        	tv.setTextColor(iconColor);
        }
        
	}

	/**
	 * Always starts the service, so it keeps playing after the activity unbinds in onStop. It
	 * binds only when not bound yet; when already bound, onServiceConnected will not run again, so
	 * the UI is refreshed here directly.
	 */
	private void startAndBindService(Intent intent) {
		startService(intent);
		if (!serviceBound) {
			serviceBinding = true;
			bindService(intent, playerConnection, BIND_AUTO_CREATE);
		} else {
			refreshPlaybackUi();
		}
	}
	
	@Override
	protected boolean isDetailActivity() {
		return true;
	}

	@Override
	protected boolean isToolbarEnabled() {
		return true;
	}

	@Override
	protected boolean getHandleCustomWindowColor() {
		return false;
	}

	@Override
	protected void setContentView() {
		// Inflates audio_episode_main, which holds the music_controls stub that onCreate fills.
		setContentView(R.layout.audio_episode_main);
	}

	/**
	 * Adds an item only if its id is not already in the menu, so an id is never listed twice.
	 */
	private static void addMenuItem(ContextMenu menu, int id, int stringId) {
		if (menu.findItem(id) == null) {
			menu.add(Menu.NONE, id, Menu.NONE, stringId);
		}
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {

		super.onCreate(savedInstanceState);
		// Kept for the whole activity; onStart registers and onStop unregisters the receivers with
		// it.
		broadcastManager = LocalBroadcastManager.getInstance(this);
		setToolbarTitle(R.string.Podcast36454_activity_title);
		
		// Turns the music_controls stub into the episode_controls layout. setInflatedId(-1) passes
		// View.NO_ID, so the inflated root keeps the id written in episode_controls.
		ViewStub viewStub = (ViewStub)findViewById(R.id.music_controls);
		if (viewStub != null) {
			viewStub.setLayoutResource(R.layout.episode_controls);
			viewStub.setInflatedId(-1);
			View inflatedView = viewStub.inflate();
			if (inflatedView == null) {
				viewStub.setVisibility(View.GONE);
			}
		}

		// Buttons get click listeners for play and pause and are registered for long-press, which
		// opens onCreateContextMenu with the state-dependent actions.
		if (playButton == null) {
			playButton = (ImageButton)findViewById(R.id.play);
		}
		if (playButton != null) {
			playButton.setOnClickListener(playClickListener);
			registerForContextMenu(playButton);
		}

		if (pauseButton == null) {
			pauseButton = (ImageButton)findViewById(R.id.pause);
		}
		if (pauseButton != null) {
			pauseButton.setOnClickListener(pauseClickListener);
			registerForContextMenu(pauseButton);
		}
		
		// The whole controls area also opens the context menu; setPlaybackButtons later makes a
		// tap on it play or pause.
		if (controlsView == null) {
			controlsView = findViewById(R.id.buttons);
		}
		if (controlsView != null) {
			registerForContextMenu(controlsView);
		}
		
		if (analyticsId == -1) {
			analyticsId = ResourceNames.getId(this, "com.mivorio.dev661033.app945972.Podcast36454");
		}
		
		// Restores the shown index saved in onSaveInstanceState, so onStart reloads the same
		// episode after a rotation.
		if (savedInstanceState != null) {
			currentIndex = savedInstanceState.getInt("Track");
			if (playlist != null) {
				if (currentIndex != -1) {
					loadTrack(currentIndex);
				}
			}
		}
		
		if (playlist != null) {
			if (currentIndex == -1) {
				Intent intent = getIntent();
				if (intent != null) {
					int trackIndex = intent.getIntExtra("TRACK_INDEX", -1);
					playlist = Podcast36454_PlaylistManager.getCurrentPlaylist();
					loadTrack(trackIndex);
				}
			}
		}
		
		// Loads an ad into contentAdLayout; onDelayedAdLoad repeats the same call later.
		AdLoader.loadAd(this, (LinearLayout)findViewById(R.id.contentAdLayout));
		// Makes the hardware volume keys change the music stream while this screen is in front.
		setVolumeControlStream(AudioManager.STREAM_MUSIC);
		// -1 makes applyIconColor take the color from the toolbar theme until a swatch color
		// arrives.
		applyIconColor(-1);
		
	}

	@Override
	public void onDelayedAdLoad() {
		super.onDelayedAdLoad();
		// Loads the ad again into the same layout when the base class signals a delayed load.
		AdLoader.loadAd(this, (LinearLayout)findViewById(R.id.contentAdLayout));
	}

	@Override
	public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
		super.onCreateContextMenu(menu, v, menuInfo);
		
		if (menu == null) {
			return;
		}
		
		menu.setHeaderTitle(R.string.audio_context_menu_title);
		
		AudioItem item;
		boolean streamable;
		
		if (cacheService != null && playlist != null) {
			
			item = playlist.getItem(currentIndex);
			
			// Branch for a remote episode that is not cached yet: download, cancel and stream
			// choices are offered here, and play is not.
			if (item != null && item.isRemote() && !cacheService.isCached(getCurrentFilePath())) {
				// 11 (download and play) and 12 (download) appear only when downloads are allowed
				// and the cache state is not QUEUED, DOWNLOADING, DOWNLOADED or PLAYING.
				if (downloadAllowed && isDownloadable(getCurrentFilePath())) {
					addMenuItem(menu, 11, R.string.audio_context_menu_download_and_play);
					addMenuItem(menu, 12, R.string.audio_context_menu_download);
				}
				// 13 (cancel) appears only while the cache state is QUEUED or DOWNLOADING.
				if (isDownloadPending(getCurrentFilePath())) {
					addMenuItem(menu, 13, R.string.audio_context_menu_cancel_download);
				}
				streamable = true;
				if (cacheService != null) {
					CacheItem.CacheStatus state = cacheService.getState(getCurrentFilePath());
					// Streaming is not offered once the cache is already streaming, downloading,
					// holding the file or playing or pausing it.
					if (state == CacheItem.CacheStatus.STREAMING
							|| state == CacheItem.CacheStatus.DOWNLOADING
							|| state == CacheItem.CacheStatus.DOWNLOADED
							|| state == CacheItem.CacheStatus.PLAYING || state == CacheItem.CacheStatus.PAUSED) {
						streamable = false;
					}
				}
				if (streamable) {
					addMenuItem(menu, 14, R.string.audio_context_menu_stream);
				}
				// Pause needs the player to be on this exact track and playing; stop also allows
				// the paused state.
				if (isCurrentTrackActive() && audioService.isPlaying()) {
					addMenuItem(menu, 16, R.string.audio_context_menu_pause);
				}
				if (isCurrentTrackActive() && (audioService.isPlaying() || audioService.isPaused())) {
					addMenuItem(menu, 17, R.string.audio_context_menu_stop);
				}
			} else {
				// With no bound player, isCurrentTrackActive is false, so the condition
				// short-circuits before audioService is used and play is always offered.
				if (audioService == null) {
					if (!isCurrentTrackActive() || !audioService.isPlaying()) {
						addMenuItem(menu, 15, R.string.audio_context_menu_play);
					}
				} else {
					if (!isCurrentTrackActive() || !audioService.isPlaying()) {
						addMenuItem(menu, 15, R.string.audio_context_menu_play);
					}
					if (isCurrentTrackActive() && audioService.isPlaying()) {
						addMenuItem(menu, 16, R.string.audio_context_menu_pause);
					}
					if (isCurrentTrackActive() && (audioService.isPlaying() || audioService.isPaused())) {
						addMenuItem(menu, 17, R.string.audio_context_menu_stop);
					}
				}
			}
			
			// Rewind appears only when the seek bar is past zero, whether from live playback or
			// from progress restored from the cache.
			if (seekBar != null && seekBar.getProgress() > 0) {
				addMenuItem(menu, 18, R.string.audio_context_menu_rewind);
			}
			
			// Delete appears whenever the cache reports the current file as cached, in either
			// branch above.
			if (cacheService.isCached(getCurrentFilePath())) {
				addMenuItem(menu, 19, R.string.audio_context_menu_delete);
			}
			
		}
		
	}

	@Override
	public boolean onContextItemSelected(MenuItem menuItem) {
		
		Intent intent;
		
		switch (menuItem.getItemId()) {
		
			case 15:
			case 14:
				// 15 (play) uses the preferred playerType and 14 (stream) forces STREAM, so
				// choosing stream plays from the network even when the preference is to download.
				startPlayback(15 == menuItem.getItemId() ? playerType : PlayMode.STREAM);
				getActivityTitleForAnalytics();
				break;
				
			case 11:
				if (playlist != null) {
					AudioItem item = playlist.getItem(currentIndex);
					if (item != null) {
						// A fresh request code keeps this PendingIntent separate from earlier ones
						// built from an equal intent, so each download gets its own play action.
						int requestCode = RequestCodes.next();
						PendingIntent playIntent = Podcast36454.createPlayPendingIntent(this, playlist, currentIndex, item.title, requestCode);
						// When bound, the download is started directly with the play
						// PendingIntent; otherwise an equivalent DOWNLOAD intent carries the same
						// path, the autoplay flag and the PendingIntent to the cache service.
						if (cacheService != null) {
							cacheService.startDownload(getCurrentFilePath(), false, true, playIntent);
						} else {
							intent = new Intent("com.mivorio.dev661033.app945972.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
							intent.putExtra("com.mivorio.dev661033.app945972.extra.FROM_URI", getCurrentFilePath());
							intent.putExtra("com.mivorio.dev661033.app945972.extra.AUTOPLAY", true);
							intent.putExtra("com.mivorio.dev661033.app945972.extra.AUTOPLAY_INTENT", playIntent);
							startService(intent);
						}
						getActivityTitleForAnalytics();
					}
				}
				break;
				
			case 12:
				if (cacheService != null) {
					// Queues a plain download, with AUTOPLAY false in the fallback intent, so
					// nothing plays once it finishes.
					cacheService.queueDownload(getCurrentFilePath(), false);
				} else {
					intent = new Intent("com.mivorio.dev661033.app945972.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
					intent.putExtra("com.mivorio.dev661033.app945972.extra.FROM_URI", getCurrentFilePath());
					intent.putExtra("com.mivorio.dev661033.app945972.extra.AUTOPLAY", false);
					startService(intent);
				}
				break;
				
			case 13:
				if (cacheService != null) {
					// Cancelling works only while the cache service is bound; there is no intent
					// fallback for it.
					cacheService.cancelDownload(getCurrentFilePath());
				}
				break;
				
			case 16:
				if (isCurrentTrackActive()) {
					pausePlayback();
				}
				break;
				
			case 17:
				// Stop is sent when the player holds this playlist, even if it is on another track
				// of it.
				if (isPlaylistActive()) {
					intent = new Intent("com.mivorio.dev661033.app945972.audio.action.STOP", null, getApplicationContext(), AudioService.class);
					startService(intent);
				}
				break;

			case 18:
				// Rewinds the player to 0 and clears the stored progress for the playlist's
				// current item, so a later play does not resume the old position. The seek bar is
				// reset only when the player is on the shown track.
				if (isPlaylistActive()) {
					audioService.seekTo(0);
					if (cacheService != null && playlist != null) {
						AudioItem item = playlist.getCurrentItem();
						if (item != null) {
							cacheService.setProgress(item.url, 0);
						}
					}
					if (getSeekBar() != null && isCurrentTrackActive()) {
						seekBar.setProgress(0);
						setCurrentTimeText("0:00");
					}
				}
				break;

			case 19:
				if (cacheService != null) {
					// Deletes the cached copy directly when bound, or else sends a DELETE intent;
					// the DELETED broadcast then updates the status line.
					cacheService.deleteCachedFile(getCurrentFilePath());
				} else {
					intent = new Intent("com.mivorio.dev661033.app945972.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
					intent.putExtra("com.mivorio.dev661033.app945972.extra.FROM_URI", getCurrentFilePath());
					startService(intent);
				}
				break;
				
			default:
				return super.onContextItemSelected(menuItem);
				
		}
		return true;
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		
		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.podcast_episode_options_menu, menu);

		goToItem = menu.findItem(R.id.goto_current_track);
		downloadItem = menu.findItem(R.id.download);
		cancelDownloadItem = menu.findItem(R.id.cancel_download);
		deleteItem = menu.findItem(R.id.delete);
		
		if (showShareAction) {
			MenuItem shareItem;
			shareItem = menu.findItem(R.id.share);
			if (shareItem != null) {
				shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
				if (shareItem != null) {
					shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
					shareItem.setIcon(R.drawable.ic_share_black_24dp);
				}
			}
		} else {
			menu.removeItem(R.id.share);
		}
		
		// Hands the inflater to a base-class overload with a third flag, true; what the base class
		// adds is decided there.
		return super .onCreateOptionsMenu(inflater, menu, true);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		
		Intent rawIntent;
		
		switch (item.getItemId()) {
			
			case R.id.rewind:
				if (isPlaylistActive()) {
					audioService.seekTo(0);
					if (cacheService != null && playlist != null) {
						AudioItem rewindItem = playlist.getCurrentItem();
						if (rewindItem != null) {
							cacheService.setProgress(rewindItem.url, 0);
						}
					}
					if (getSeekBar() != null && isCurrentTrackActive()) {
						seekBar.setProgress(0);
						setCurrentTimeText("0:00");
					}
				}
				break;
				
			case R.id.download:
				if (cacheService != null) {
					cacheService.queueDownload(getCurrentFilePath(), false);
				} else {
					rawIntent = new Intent("com.mivorio.dev661033.app945972.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
					rawIntent.putExtra("com.mivorio.dev661033.app945972.extra.FROM_URI", getCurrentFilePath());
					rawIntent.putExtra("com.mivorio.dev661033.app945972.extra.AUTOPLAY", false);
					startService(rawIntent);
				}
				break;
				
			case R.id.cancel_download:
				if (cacheService != null) {
					cacheService.cancelDownload(getCurrentFilePath());
				}
				break;
				
			case R.id.delete:
				if (cacheService != null) {
					cacheService.deleteCachedFile(getCurrentFilePath());
				} else {
					rawIntent = new Intent("com.mivorio.dev661033.app945972.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
					rawIntent.putExtra("com.mivorio.dev661033.app945972.extra.FROM_URI", getCurrentFilePath());
					startService(rawIntent);
				}
				break;
				
			case R.id.goto_current_track:
				// messageId 0 means no toast. The item jumps to the playlist's current index, or
				// explains why it cannot: no playlist, or no current track (-1).
				int messageId = 0;
				if (playlist != null) {
					int playingIndex = playlist.getCurrentIndex();
					if (playingIndex != -1) {
						loadTrack(playingIndex);
					} else {
						messageId = R.string.no_current_track;
					}
				} else {
					messageId = R.string.error_no_playlist;
				}
				if (messageId != 0) {
					Toast.makeText(this, messageId, Toast.LENGTH_LONG).show();
				}
				break;
				
			case R.id.stop:
				if (isPlaylistActive()) {
					rawIntent = new Intent("com.mivorio.dev661033.app945972.audio.action.STOP", null, getApplicationContext(), AudioService.class);
					startService(rawIntent);
				}
				break;
				
			case R.id.preferences:
				rawIntent = new Intent(this, PodcastPreferences.class);
				startActivity(rawIntent);
				break;
				
			case R.id.share:
				// Builds "title (artist, album, date) url" from the fields that are present. For
				// example, title "Ep 5", artist "A", album "B" and no date give "Ep 5 (A, B) "
				// followed by the item url.
				String shareText = "";
				// Without a playlist the shared text is the activity title; with a playlist it is
				// replaced below by the built text.
				String albumTitle = getTitle().toString();
				if (playlist != null) {
					AudioItem shareItem = playlist.getItem(currentIndex);
					if (shareItem != null) {
						String trackTitle = shareItem.title;
						String artist = shareItem.artist;
						String album = shareItem.album;
						String playDate = shareItem.date;
						boolean hasArtist = artist != null && artist.length() > 0;
						boolean hasAlbum = album != null && album.length() > 0;
						boolean hasDate = playDate != null && playDate.length() > 0;
						// The parenthesized part is added when at least one of artist, album or
						// date is non-empty. A date that DateParser cannot parse is left out of
						// the text.
						if (hasArtist || hasAlbum || hasDate) {
							trackTitle += " (";
							if (hasArtist) {
								trackTitle += artist;
								if (hasAlbum) {
									trackTitle += ", " + album;
								}
								if (hasDate) {
									Date date = DateParser.parse(playDate);
									if (date != null) {
										trackTitle += ", " + DateUtils.formatDateTime(Podcast36454_Episode.this, date.getTime(),
												DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL);
									}
								}
							} else if (hasAlbum) {
								trackTitle += album;
								if (hasDate) {
									Date date = DateParser.parse(playDate);
									if (date != null) {
										trackTitle += ", " + DateUtils.formatDateTime(Podcast36454_Episode.this, date.getTime(),
												DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL);
									}
								}
							}
							else if (hasDate) {
								Date date = DateParser.parse(playDate);
								if (date != null) {
									trackTitle += DateUtils.formatDateTime(Podcast36454_Episode.this, date.getTime(),
											DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL);
								}
							}
							trackTitle += ")";
						}
						trackTitle += " ";
						trackTitle += shareItem.url;
						shareText = trackTitle;
					}
					albumTitle = shareText ;
				}
				Intent send = new Intent(android.content.Intent.ACTION_SEND);
				send.setType("text/plain");
				// Whatever was built is placed inside the listening_to string resource and sent as
				// plain text through the system share chooser.
				String resultText = getString(R.string.listening_to, albumTitle);
				send.putExtra(Intent.EXTRA_TEXT, resultText);
				startActivity(send);
				break;
				
			default:
				return super.onOptionsItemSelected(item);
		
		}
		return true;
		
	}
	
	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {

		if (goToItem != null) {
			if (playlist != null && audioService != null) {
				boolean samePlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
				int playingIndex = playlist.getCurrentIndex();
				goToItem.setVisible(samePlaylist && playingIndex != -1 && playingIndex != currentIndex);
			} else {
				goToItem.setVisible(false);
			}
		}
		
		// Download shows for a remote, uncached item whose state still allows downloading; cancel
		// shows while that item is queued or downloading; delete shows for a remote item that is
		// cached.
		if (downloadAllowed && cacheService != null && playlist != null) {
			String filename = getCurrentFilePath();
			AudioItem item = playlist.getItem(currentIndex);
			boolean downloadable = item != null && item.isRemote() && !cacheService.isCached(filename);
			if (downloadItem != null) {
				downloadItem.setVisible(downloadable && isDownloadable(filename));
			}
			if (cancelDownloadItem != null) {
				cancelDownloadItem.setVisible(downloadable && isDownloadPending(filename));
			}
			if (deleteItem != null) {
				deleteItem.setVisible(item != null && item.isRemote() && cacheService.isCached(getCurrentFilePath()));
			}
		} else {
			if (downloadItem != null) {
				downloadItem.setVisible(false);
			}
			if (cancelDownloadItem != null) {
				cancelDownloadItem.setVisible(false);
			}
			if (deleteItem != null) {
				deleteItem.setVisible(false);
			}
		}
		
		return super.onPrepareOptionsMenu(menu);
		
	}

	@Override
	protected void onNewIntent(Intent newIntent) {
		if (newIntent != null) {
			setIntent(newIntent);
			Playlist newPlaylist = Podcast36454_PlaylistManager.getCurrentPlaylist();
			if (newPlaylist != null) {
				playlist = newPlaylist;
			}
			int trackIndex = newIntent.getIntExtra("TRACK_INDEX", -1);
			if (trackIndex != -1) {
				loadTrack(trackIndex);
			}
		}
	}

	@Override
	protected void onStart() {
		
		super.onStart();
		
		int trackIndex = -1;
		
		if (playlist == null) {
			playlist = Podcast36454_PlaylistManager.getCurrentPlaylist();
		}
		
		if (playlist != null) {
			// A restored or previous currentIndex wins over the intent's TRACK_INDEX, so returning
			// to the screen keeps the episode the user last viewed.
			if (currentIndex != -1) {
				trackIndex = currentIndex;
				loadTrack(trackIndex);
			} else {
				Intent intent = getIntent();
				if (intent != null) {
					trackIndex = intent.getIntExtra("TRACK_INDEX", -1);
					if (trackIndex != -1) {
						loadTrack(trackIndex);
					}
				}
			}
		}

		playerType = PodcastPreferences.getDefaultPlayMode(this);
		
		// Binds the player without starting it, passing PLAYER_TYPE 2; it is started only when
		// playback begins through startAndBindService.
		if (!serviceBound && !serviceBinding) {
			serviceBinding = true;
			Intent intent = new Intent("com.mivorio.dev661033.app945972.audio.action.START", null, getApplicationContext(), AudioService.class);
			intent.putExtra("com.mivorio.dev661033.app945972.extra.PLAYER_TYPE", 2);
			bindService(intent, playerConnection, BIND_AUTO_CREATE);
		}
		// The cache service is started and then bound with BIND_IMPORTANT. If it is still bound
		// from before, its callback will not run again, so the same two cache files are selected
		// and loaded here directly.
		if (!cacheBound && !cacheBinding) {
			cacheBinding = true;
			Intent intent = new Intent("com.mivorio.dev661033.app945972.AudioCache.action.START", null, getApplicationContext(), AudioCacheService.class);
			startService(intent);
			bindService(intent, cacheConnection, Context.BIND_AUTO_CREATE | Context.BIND_IMPORTANT);
		} else if (cacheBound) {
			if (cacheService != null) {
				cacheService.selectFile("audio_cache.dat");
				cacheService.loadFromStorage("Podcast36454_cache.dat");
			}
		}
		
		// Each receiver is created and registered only when its field is null; onStop unregisters
		// it and sets it back to null, so every start registers it exactly once.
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
		
		if (downloaderReceiver == null) {
			IntentFilter filter = new IntentFilter("com.mivorio.dev661033.app945972.FileDownloader.broadcast.DOWNLOADED");
			filter.addAction("com.mivorio.dev661033.app945972.FileDownloader.broadcast.PROGRESS");
			filter.addAction("com.mivorio.dev661033.app945972.FileDownloader.broadcast.CANCELLED");
			filter.addAction("com.mivorio.dev661033.app945972.FileDownloader.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			downloaderReceiver = new FileDownloaderReceiver();
			if (downloaderReceiver != null) {
				broadcastManager.registerReceiver(downloaderReceiver, filter);
			}
		}
		
		if (cacheReceiver == null) {
			IntentFilter filter = new IntentFilter("com.mivorio.dev661033.app945972.AudioCache.broadcast.DOWNLOADED");
			filter.addAction("com.mivorio.dev661033.app945972.AudioCache.broadcast.STATUS_CHANGE");
			filter.addAction("com.mivorio.dev661033.app945972.AudioCache.broadcast.DOWNLOADING");
			filter.addAction("com.mivorio.dev661033.app945972.AudioCache.broadcast.LOADED");
			filter.addAction("com.mivorio.dev661033.app945972.AudioCache.broadcast.ALREADY_IN_CACHE");
			filter.addAction("com.mivorio.dev661033.app945972.AudioCache.broadcast.DELETED");
			filter.addAction("com.mivorio.dev661033.app945972.AudioCache.broadcast.CANCELLED");
			filter.addAction("com.mivorio.dev661033.app945972.AudioCache.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			cacheReceiver = new AudioCacheServiceReceiver();
			if (cacheReceiver != null) {
				broadcastManager.registerReceiver(cacheReceiver, filter);
			}
		}
		
		refreshPlaybackUi();
		
	}

	@Override
	protected void onResume() {
		super.onResume();
	}

	@Override
	protected void onPause() {
		super.onPause();
	}

	@Override
	protected void onStop() {
		
		// The cache is saved before unbinding because unbinding sets cacheService to null right
		// after.
		super.onStop();
		
		AudioCacheService.saveCache(this, cacheService);
		// Unbinds even if the connection is still pending, since bindService was already called;
		// the fields are reset so the next onStart binds again.
		if (serviceBound || serviceBinding) {
			unbindService(playerConnection);
			serviceBound = false;
			serviceBinding = false;
			audioService = null;
		}
		if (cacheBound || cacheBinding) {
			unbindService(cacheConnection);
			cacheBound = false;
			cacheBinding = false;
			cacheService = null;
		}
		if (audioReceiver != null) {
			broadcastManager.unregisterReceiver(audioReceiver);
			audioReceiver = null;
		}
		if (downloaderReceiver != null) {
			broadcastManager.unregisterReceiver(downloaderReceiver);
			downloaderReceiver = null;
		}
		if (cacheReceiver != null) {
			broadcastManager.unregisterReceiver(cacheReceiver);
			cacheReceiver = null;
		}
		// Stops blinking and forces the time text visible, so it is not left hidden when the
		// screen returns.
		if (blinkTimer != null) {
			blinkTimer.stop();
		}
		if (currentTimeText != null) {
			currentTimeText.setVisibility(View.VISIBLE);
		}
		// Drops the cached views; the lazy getters look them up again after a restart.
		statusText = null;
		seekBar = null;
	}
	
	@Override
	protected void onDestroy() {
		super.onDestroy();
	}

	@Override
	protected void onToolbarSwatchReady(int toolbarColor, int textColor) {
		if (toolbarColor != -1) {
			this.toolbarColor = toolbarColor;
			LinearLayout ll = (LinearLayout)findViewById(R.id.music_controls);
			if (ll != null) {
				ll.setBackgroundColor(this.toolbarColor);
			} 
			ll = (LinearLayout)findViewById(R.id.episode_header); 
			if (ll != null) {
				ll.setBackgroundColor(this.toolbarColor);
			}
		}
		applyIconColor(textColor);
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		// Stored under "Track" and read back in onCreate.
		outState.putInt("Track", currentIndex);
	}

	@Override
	protected void onRestoreInstanceState(Bundle inState) {
		super.onRestoreInstanceState(inState);
	}

	@Override
	public void onBackPressed() {
		finish();
		super.onBackPressed();
	}

	/**
	 * Listens to the player's local broadcasts and updates the playback controls, seek bar, status
	 * line and shown track for the episode on screen.
	 */
	public class AudioServiceReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String actionStored = intent.getAction();
			if ("com.mivorio.dev661033.app945972.broadcast.STATE_CHANGED".equals(actionStored)) {
				String value = intent.getStringExtra("com.mivorio.dev661033.app945972.extra.STATE");
				int senderType = intent.getIntExtra("com.mivorio.dev661033.app945972.extra.PLAYER_TYPE", 0);
				AudioItem item = intent.getParcelableExtra("com.mivorio.dev661033.app945972.extra.CURRENT_ITEM");
				// The new state is applied only when the sender's player type is 2 and the
				// playlist's current index and item match the shown episode. Otherwise the
				// controls are reset to not playing; for example, the player on track 4 while
				// track 2 is shown takes the else branch.
				if (senderType == 2 && playlist != null && item != null && 
						(playlist.getCurrentIndex() == currentIndex) && item.isSameAs(playlist.getCurrentItem())) {
					// valueOf throws if the STATE extra is not exactly one of the PlaybackState
					// names.
					AudioService.PlaybackState state = AudioService.PlaybackState.valueOf(value);
					setPlaybackButtons(state == AudioService.PlaybackState.Playing);
					if (state == AudioService.PlaybackState.Playing) {
						refreshPlaybackUi();
						stopBlinking();
						String currentFile = getCurrentFilePath();
						setStatusText(resolveCacheState(currentFile, CacheItem.CacheStatus.PLAYING));
					} else if (state == AudioService.PlaybackState.Paused) {
						startBlinking();
						setStatusText(CacheItem.CacheStatus.PAUSED);
					} else if (state == AudioService.PlaybackState.Stopped) {
						resetSeekBar();
						stopBlinking();
						String currentFile = getCurrentFilePath();
						setStatusText(resolveCacheState(currentFile, CacheItem.CacheStatus.STOPPED));
					} else if (state == AudioService.PlaybackState.Preparing) {
						stopBlinking();
						if (playlist != null) {
							AudioItem trackItem = playlist.getItem(currentIndex);
							if (trackItem != null) {
								// "Buffering" is shown only for a remote episode that is not in
								// the cache; local or cached files keep their existing status.
								if (trackItem.isRemote() && (cacheService == null || !cacheService.isCached(trackItem.url))) {
									setStatusMessage(getString(R.string.buffering));
								}								
							}
						}
					}
					if (AudioService.PlaybackState.valueOf(value) == AudioService.PlaybackState.Playing) {
						updateGotoTrackItem();
					}
				} else {
					resetSeekBar();
					setPlaybackButtons(false);
					stopBlinking();
				}
			} else if ("com.mivorio.dev661033.app945972.broadcast.POSITION_CHANGED".equals(actionStored)) {
				// Only positions for the shown file are applied. They are also stored as cache
				// progress, so reopening the episode resumes from here.
				String aFile = intent.getStringExtra("com.mivorio.dev661033.app945972.extra.FILE");
				if (isCurrentFile(aFile)) {
					int currentPosition = intent.getIntExtra("com.mivorio.dev661033.app945972.extra.SEEK_POSITION", 0);
					if (getSeekBar() != null) {
						seekBar.setProgress(currentPosition);
						setCurrentTimeText(TimeFormatter.formatMillis(currentPosition));
					}
					if (cacheService != null) {
						cacheService.setProgress(aFile, currentPosition);
					}
				}
			} else if ("com.mivorio.dev661033.app945972.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(actionStored)) {
			} else if ("com.mivorio.dev661033.app945972.broadcast.TRACK_CHANGED".equals(actionStored)) {
				// Follows the player to its new track, but only while it plays this playlist and
				// the index actually changed.
				int index = intent.getIntExtra("com.mivorio.dev661033.app945972.extra.TRACK_INDEX", -1);
				if (index != currentIndex && isPlaylistActive()) {
					loadTrack(index);
				}
			} else if ("com.mivorio.dev661033.app945972.broadcast.ERROR".equals(actionStored)) {
				if (audioService != null) {
					setStatusText(CacheItem.CacheStatus.ERROR);
				}
			}
		}
	}

	/**
	 * Shows progress, cancellation and errors from file downloads. Every action is ignored unless
	 * its FROM_URI equals the shown episode's path.
	 */
	public class FileDownloaderReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String actionStored = intent.getAction();
			if ("com.mivorio.dev661033.app945972.FileDownloader.broadcast.PROGRESS".equals(actionStored)) {
				String value = intent.getStringExtra("com.mivorio.dev661033.app945972.extra.FROM_URI");
				if (value != null && value.length() > 0) {
					if (value.equals(getCurrentFilePath())) {
						long progress = intent.getLongExtra("com.mivorio.dev661033.app945972.extra.PROGRESS_BYTES", 0);
						long total = intent.getLongExtra("com.mivorio.dev661033.app945972.extra.TOTAL_BYTES", 0);
						// With a known total, the status shows "x of y" and the progress bar uses
						// values scaled by toProgressUnits. The bar hides once scaled progress
						// reaches the scaled total, for example 100 of 100. With no total (0),
						// only the byte count is shown and the bar is left as it is.
						if (total > 0) {
							setStatusMessage(TimeFormatter.formatDownloadProgress(context, progress, total, 
									context.getString(R.string.downloading_x_of_y_bytesize)));
							int scaledProgress = TimeFormatter.toProgressUnits(progress);
							int scaledDownloadSize = TimeFormatter.toProgressUnits(total);
							if (downloadProgress == null) {
								downloadProgress = (ProgressBar)findViewById(R.id.download_progress);
							}
							if (downloadProgress != null) {
								downloadProgress.setMax(scaledDownloadSize);
								downloadProgress.setProgress(scaledProgress);
								downloadProgress.setVisibility(scaledProgress < scaledDownloadSize ? View.VISIBLE : View.GONE);
							}
						} else {
							setStatusMessage(TimeFormatter.formatBytes(context, progress, 
									context.getString(R.string.downloading_x_bytesize)));
						}
						updateCacheMenuItems();
					}
				}
			} else if ("com.mivorio.dev661033.app945972.FileDownloader.broadcast.CANCELLED".equals(actionStored)) {
				String value = intent.getStringExtra("com.mivorio.dev661033.app945972.extra.FROM_URI");
				if (value != null && value.length() > 0 && value.equals(getCurrentFilePath())) {
					setStatusText(CacheItem.CacheStatus.CANCELLED);
					hideDownloadProgress();
					updateCacheMenuItems();
				}
			} else if ("com.mivorio.dev661033.app945972.FileDownloader.broadcast.ERROR".equals(actionStored)) {
				String value = intent.getStringExtra("com.mivorio.dev661033.app945972.extra.FROM_URI");
				if (value != null && value.length() > 0 && value.equals(getCurrentFilePath())) {
					String message = intent.getStringExtra("com.mivorio.dev661033.app945972.extra.ERROR_MESSAGE");
					if (message != null && message.length() > 0) {
						setStatusMessage(context.getString(R.string.error_message, message));
					} else {
						setStatusText(CacheItem.CacheStatus.ERROR);
					}
					hideDownloadProgress();
					updateCacheMenuItems();
				}
			}
		}
	}

	/**
	 * Reacts to cache-service broadcasts about the shown episode: finished or existing downloads,
	 * state changes, deletions, cancellations, errors and finished loads of the cache file.
	 */
	public class AudioCacheServiceReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String actionStored = intent.getAction();
			// A fresh download and a file already in the cache are handled the same way: the
			// progress bar is hidden and the state is recorded as DOWNLOADED.
			if ("com.mivorio.dev661033.app945972.AudioCache.broadcast.DOWNLOADED".equals(actionStored) || "com.mivorio.dev661033.app945972.AudioCache.broadcast.ALREADY_IN_CACHE".equals(actionStored)) {
				String value = intent.getStringExtra("com.mivorio.dev661033.app945972.extra.FROM_URI");
				if (value != null && value.length() > 0 && value.equals(getCurrentFilePath())) {
					hideDownloadProgress();
					updateCacheMenuItems();
					setStatusText(CacheItem.CacheStatus.DOWNLOADED);
					if (cacheService != null && playlist != null) {
						// Unless the player is on this track the position is unknown (-1), so only
						// the state is stored.
						int position = isCurrentTrackActive() ? audioService.getPosition() : -1;
						if (position != -1) {
							cacheService.setProgressState(value, position, CacheItem.CacheStatus.DOWNLOADED);
						} else {
							cacheService.setState(value, CacheItem.CacheStatus.DOWNLOADED);
						}
					}
				}
			} else if ("com.mivorio.dev661033.app945972.AudioCache.broadcast.DOWNLOADING".equals(actionStored)) {
				String value = intent.getStringExtra("com.mivorio.dev661033.app945972.extra.FROM_URI");
				if (value != null && value.length() > 0 && value.equals(getCurrentFilePath())) {
					updateCacheMenuItems();
				}
			} else if ("com.mivorio.dev661033.app945972.AudioCache.broadcast.STATUS_CHANGE".equals(actionStored)) {
				String value = intent.getStringExtra("com.mivorio.dev661033.app945972.extra.FILE");
				if (value != null && value.length() > 0 && value.equals(getCurrentFilePath())) {
					String statusValue = intent.getStringExtra("com.mivorio.dev661033.app945972.extra.STATUS");
					if (statusValue != null) {
						// valueOf throws if the STATUS extra is not one of the CacheStatus names.
						CacheItem.CacheStatus status = CacheItem.CacheStatus.valueOf(statusValue);
						setStatusText(status);
						updateCacheMenuItems();
					}
				}
			} else if ("com.mivorio.dev661033.app945972.AudioCache.broadcast.DELETED".equals(actionStored)) {
				String value = intent.getStringExtra("com.mivorio.dev661033.app945972.extra.FROM_URI");
				if (value != null && value.length() > 0 && value.equals(getCurrentFilePath())) {
					// The toast appears immediately, and the status line shows "deleted" for 4500
					// ms before the real player or cache state replaces it.
					setStatusMessage(context.getString(R.string.status_deleted));
					if (handler != null) {
						handler.postDelayed(new Runnable() {
							@Override
							public void run() {
								// A playing or paused player decides the status; otherwise the
								// cache's state for the file is used.
								if (audioService != null) {
									if (audioService.isPlaying()) {
										setStatusText(CacheItem.CacheStatus.PLAYING);
									} else if (audioService.isPaused()) {
										setStatusText(CacheItem.CacheStatus.PAUSED);
									} else if (cacheService != null) {
										setStatusText(cacheService.getState(getCurrentFilePath()));
									}
								} else if (cacheService != null) {
									setStatusText(cacheService.getState(getCurrentFilePath()));
								}
								updateCacheMenuItems();
							}
						}, 4500);
					}
					Toast.makeText(Podcast36454_Episode.this, context.getString(R.string.downloaded_file_deleted), Toast.LENGTH_LONG).show();
				}
			} else if ("com.mivorio.dev661033.app945972.AudioCache.broadcast.CANCELLED".equals(actionStored)) {
				String value = intent.getStringExtra("com.mivorio.dev661033.app945972.extra.FROM_URI");
				if (value != null && value.length() > 0 && value.equals(getCurrentFilePath())) {
					setStatusText(CacheItem.CacheStatus.CANCELLED);
					updateCacheMenuItems();
				}
			} else if ("com.mivorio.dev661033.app945972.AudioCache.broadcast.ERROR".equals(actionStored)) {
				String value = intent.getStringExtra("com.mivorio.dev661033.app945972.extra.FROM_URI");
				if (value != null && value.length() > 0 && value.equals(getCurrentFilePath())) {
					String message = intent.getStringExtra("com.mivorio.dev661033.app945972.extra.ERROR_MESSAGE");
					if (message != null && message.length() > 0) {
						setStatusMessage(context.getString(R.string.error_message, message));
					} else {
						setStatusText(CacheItem.CacheStatus.ERROR);
					}
					updateCacheMenuItems();
				}
			} else if ("com.mivorio.dev661033.app945972.AudioCache.broadcast.LOADED".equals(actionStored)) {
				// Only loads of the two cache files this screen uses trigger a menu refresh.
				String value = intent.getStringExtra("com.mivorio.dev661033.app945972.extra.FILENAME");
				if (value != null && (value.equals("audio_cache.dat") 
						|| value.equals("Podcast36454_cache.dat"))) {
					updateCacheMenuItems();
				}
			}
		}
	}

	/**
	 * Takes the service from the binder's reference and reconciles its playlist with this
	 * screen's. If the reference is empty, it returns before marking the player as bound.
	 */
	private ServiceConnection playerConnection = new ServiceConnection() {
		@Override
		public void onServiceConnected(ComponentName serviceName, IBinder serviceBinder) {
			ServiceBinder binder = (ServiceBinder)serviceBinder;
			audioService = (AudioService)binder.serviceReference.get();
			if (audioService == null) {
				return;
			}
			serviceBound = true;
			refreshPlaybackUi();
			// Same playlist: adopt the service's own object so index and state are shared.
			// Different playlist: hand this one over with player type 2, unless the service is
			// preparing, playing or paused, which leaves its list alone. An empty service list is
			// always replaced.
			if (playlist != null) {
				Playlist serviceList = audioService.getPlaylist();
				if (serviceList != null && serviceList.size() != 0) {
					if (playlist.isSamePlaylist(serviceList)) {
						playlist = serviceList;
					} else {
						if ((serviceList.playerState == AudioService.PlaybackState.Preparing 
								|| serviceList.playerState == AudioService.PlaybackState.Playing 
								|| serviceList.playerState == AudioService.PlaybackState.Paused)) {
						} else {
							audioService.setPlaylist(playlist);
							audioService.playerType = 2;
						}
					}
				} else {
					audioService.setPlaylist(playlist);
					audioService.playerType = 2;
				}
				// Rebuilds the options menu so onPrepareOptionsMenu sees the now-bound service.
				supportInvalidateOptionsMenu();
				// When the player is paused on the shown track, the blinking that marks a paused
				// track starts again.
				if (audioService != null && playlist.getCurrentIndex() == currentIndex && audioService.playbackState == AudioService.PlaybackState.Paused) {
					AudioItem active = playlist.getCurrentItem();
					if (active != null && active.isSameAs(audioService.getCurrentItem())) {
						startBlinking();
					}
				}
			} else {
				// With no playlist of its own, the screen adopts the service's list only when that
				// list was built for this class. That means either an exact match on ownerClassName
				// or a name containing ownerName, with player type 2.
				Playlist currentList = audioService.getPlaylist();
				if ((currentList != null && currentList.size() > 0) && audioService.getPlayerType() == 2) {
					String current = getClass().getName();
					if (current.equals(currentList.ownerClassName) || current.contains(currentList.ownerName)) {
						playlist = currentList;
						loadTrack(playlist.getCurrentIndex());
					}
				}
			}
		}
		@Override
		public void onServiceDisconnected(ComponentName name) {
			serviceBound = false;
			audioService = null;
		}
	};
	
	/**
	 * Loads the cache state on connect and then applies it to the shown episode. Saved progress is
	 * restored only when the player is not on this track, since a track that is playing reports
	 * its own live position.
	 */
	private ServiceConnection cacheConnection = new ServiceConnection() {
		
		@Override
		public void onServiceConnected(ComponentName serviceName, IBinder serviceBinder) {
			ServiceBinder binder = (ServiceBinder)serviceBinder;
			cacheService = (AudioCacheService)binder.serviceReference.get();
			cacheBound = true;
			if (cacheService != null) {
				// Selects audio_cache.dat and loads Podcast36454_cache.dat, the same pair onStart
				// uses when the service is already bound.
				cacheService.selectFile("audio_cache.dat");
				cacheService.loadFromStorage("Podcast36454_cache.dat");
				if (playlist != null) {
					AudioItem pendingItem = playlist.getItem(currentIndex);
					if (pendingItem != null) {
						updateCacheState(pendingItem.url);
						boolean isPlaying = audioService != null 
								&& playlist.isSamePlaylist(audioService.getPlaylist()) 
								&& audioService.currentIndex == currentIndex;
						if (!isPlaying) {
							restoreSavedProgress(pendingItem.url);
						}
					}
					updateCacheMenuItems();
				}
			}
		}

		@Override
		public void onServiceDisconnected(ComponentName name) {
			cacheBound = false;
			cacheService = null;
		}
	};

	/**
	 * Does nothing when there is no playlist or no item at the index; otherwise it sets
	 * currentIndex and fills every view from the item. After that, it applies the cache state, the
	 * saved progress, the duration, the menus and the player state, in that order.
	 */
	private void loadTrack(int trackIndex) {
		if (playlist == null) {
			return;
		}
		
		AudioItem item = playlist.getItem(trackIndex);
		if (item == null) {
			return;
		}
		
		currentIndex = trackIndex;
		
		String title = item.title;
		String description = item.description;
		String playDate = "";
		
		// A parsed date is shown relative to now with minute resolution and abbreviated units; a
		// date string that cannot be parsed is shown as it is.
		if (item.date != null && item.date.length() > 0) {
			java.util.Date date = DateParser.parse(item.date);
			java.util.Date today = new java.util.Date();
			if (date != null) {
				playDate = DateUtils.getRelativeTimeSpanString(date.getTime(), today.getTime(), DateUtils.MINUTE_IN_MILLIS, 
						DateUtils.FORMAT_ABBREV_RELATIVE | DateUtils.FORMAT_ABBREV_MONTH).toString();
			} else {
				playDate = item.date;
			}
		}
		
		TextView titleText = (TextView)findViewById(R.id.title_text);
		if (titleText != null) {
			titleText.setText(title);
		}
		
		TextView trackText = (TextView)findViewById(R.id.track_text);
		if (currentIndex != -1 && playlist != null) {
			// Formats a 1-based position, so index 0 in a 12-item playlist passes 1 and 12 to
			// x_of_y.
			String trackNumText = getString(R.string.x_of_y, currentIndex + 1, playlist.size());
			if (trackText != null) {
				trackText.setText(trackNumText);
				trackText.setVisibility(View.VISIBLE);
			}
		} else {
			if (trackText != null) {
				trackText.setVisibility(View.GONE);
			}
		}
		
		TextView dateText = (TextView)(findViewById(R.id.date_text));
		if (playDate != null && playDate.length() > 0) {
			if (dateText != null) {
				dateText.setText(playDate);
				dateText.setVisibility(View.VISIBLE);
			}
		} else {
			if (dateText != null) {
				dateText.setVisibility(View.GONE);
			}
		}
		
		TextView descriptionText = (TextView)(findViewById(R.id.description_text));
		if (descriptionText != null) {
			descriptionText.setText(description != null ? description : getString(R.string.no_description));
		}
		
		TextView artistTitleText = (TextView)(findViewById(R.id.artist_heading));
		View artistLine = (View)findViewById(R.id.artist_line);
		TextView artistText = (TextView)(findViewById(R.id.artist_text));
		
		String artistValue = "";

		if (artistValue.length() > 0) {
			if (artistTitleText != null) {
				artistTitleText.setVisibility(View.VISIBLE);
			}
			if (artistLine != null) {
				artistLine.setVisibility(View.VISIBLE);
			}
			if (artistText != null) {
				artistText.setText(artistValue);
				artistText.setVisibility(View.VISIBLE);
			}
		} else {
			if (artistTitleText != null) {
				artistTitleText.setVisibility(View.GONE);
			}
			if (artistLine != null) {
				artistLine.setVisibility(View.GONE);
			}
			if (artistText != null) {
				artistText.setVisibility(View.GONE);
			}
		}

		updateCacheState(item.url);
		
		// The download progress bar stays visible only while this item is downloading.
		CacheItem.CacheStatus state = cacheService != null ? cacheService.getState(item.url) : CacheItem.CacheStatus.NONE;
		if (state != CacheItem.CacheStatus.DOWNLOADING) {
			hideDownloadProgress();
		}
		
		restoreSavedProgress(item.url);
		
		// Duration is in seconds, and the seek bar works in milliseconds to match player
		// positions, so 90 s gives a max of 90000. A duration of 0 leaves the previous total time
		// and max.
		if (item.duration > 0) {
			setTotalTimeText(TimeFormatter.formatSeconds(item.duration));
			if (getSeekBar() != null) {
				seekBar.setMax(item.duration * 1000);
			}
		}
		
		updateGotoTrackItem();
		updateCacheMenuItems();
		
		// Uses the same per-state handling as the STATE_CHANGED branch of AudioServiceReceiver,
		// based on the service's current state.
		if (audioService != null) {
			setPlaybackButtons(audioService.isPlaying());
			AudioService.PlaybackState state2 = audioService.getState();
			if (state2 == AudioService.PlaybackState.Playing) {
				refreshPlaybackUi();
				stopBlinking();
				String statusItem = getCurrentFilePath();
				CacheItem.CacheStatus status = resolveCacheState(statusItem, CacheItem.CacheStatus.PLAYING);
				setStatusText(status);
			} else if (state2 == AudioService.PlaybackState.Paused) {
				startBlinking();
				setStatusText(CacheItem.CacheStatus.PAUSED);
			} else if (state2 == AudioService.PlaybackState.Stopped) {
				resetSeekBar();
				stopBlinking();
				String statusItem = getCurrentFilePath();
				CacheItem.CacheStatus status = resolveCacheState(statusItem, CacheItem.CacheStatus.STOPPED);
				setStatusText(status);
			} else if (state2 == AudioService.PlaybackState.Preparing) {
				stopBlinking();
				if (playlist != null) {
					AudioItem active = playlist.getItem(currentIndex);
					if (active != null) {
						if (active.isRemote() && (cacheService == null || !cacheService.isCached(active.url))) {
							setStatusMessage(getString(R.string.buffering));
						}						
					}
				}
			}
		}
		
		getActivityTitleForAnalytics();
		String fullTitle = "Podcast (" + ResourceNames.getName(this, analyticsId) + ")";
		
	}
	
	/**
	 * Does nothing without a playlist or a valid index. It first gives the playlist to a bound
	 * player with auto-start. Then assets and local files play directly; remote non-live items
	 * play from the cache if cached, stream in STREAM mode, or else are queued for download.
	 */
	private void startPlayback(PlayMode playMode) {

		AudioItem item;
		Intent intent;

		if (playlist == null || !playlist.isValidIndex(currentIndex)) {
			return;
		}

		if (audioService != null) {
			audioService.setPlaylist(playlist);
			audioService.playerType = 2;
			audioService.setAutoStart(true);
		}

		item = playlist.getItem(currentIndex);
		if (item == null) {
			return;
		}
				
		if (item.isAsset() || item.isLocalFile()) {
			intent = new Intent("com.mivorio.dev661033.app945972.audio.action.PLAY", null, getApplicationContext(), AudioService.class);
			intent.putExtra("com.mivorio.dev661033.app945972.extra.TRACK_INDEX", currentIndex);
			intent.putExtra("com.mivorio.dev661033.app945972.extra.PLAYER_TYPE", 2);
			// Playback starts from the seek bar position in milliseconds, which is also stored as
			// cache progress so the episode resumes there later.
			int startingPosition = getSeekPosition();
			intent.putExtra("com.mivorio.dev661033.app945972.extra.SEEK_TO", startingPosition);
			if (cacheService != null) {
				cacheService.setProgress(item.url, startingPosition);
			}
			setStatusText(CacheItem.CacheStatus.PLAYING);
			startAndBindService(intent);

		} else if (!item.isLiveStream() && item.isRemote()) {

			// A remote episode needs the cache service to decide between cache, stream and
			// download, so without it only a toast is shown.
			if (cacheService == null) {
				Toast.makeText(this, R.string.error_unable_to_access_cache, Toast.LENGTH_LONG).show();
				return;
			}

			if (cacheService.isCached(item.url)) {
				
				intent = new Intent("com.mivorio.dev661033.app945972.audio.action.PLAY", null, getApplicationContext(), AudioService.class);
				intent.putExtra("com.mivorio.dev661033.app945972.extra.TRACK_INDEX", currentIndex);
				intent.putExtra("com.mivorio.dev661033.app945972.extra.PLAYER_TYPE", 2);
				int startingPosition = getSeekPosition();
				intent.putExtra("com.mivorio.dev661033.app945972.extra.SEEK_TO", startingPosition);
				cacheService.setProgress(item.url, startingPosition);
				// Shows STREAMING when the player is already streaming this same file, and PLAYING
				// otherwise.
				CacheItem.CacheStatus cacheState = audioService != null 
						&& isCurrentFile(audioService.getCurrentItem().url) 
						&& audioService.isStreaming() ? CacheItem.CacheStatus.STREAMING : CacheItem.CacheStatus.PLAYING;
				setStatusText(cacheState);
				startAndBindService(intent);
				
			} else {

				if (playMode == PlayMode.STREAM) {

					intent = new Intent("com.mivorio.dev661033.app945972.audio.action.PLAY", null, getApplicationContext(), AudioService.class);
					intent.putExtra("com.mivorio.dev661033.app945972.extra.TRACK_INDEX", currentIndex);
					intent.putExtra("com.mivorio.dev661033.app945972.extra.PLAYER_TYPE", 2);
					int startingPosition = getSeekPosition();
					intent.putExtra("com.mivorio.dev661033.app945972.extra.SEEK_TO", startingPosition);
					cacheService.setProgress(item.url, startingPosition);
					// The reverse check for an uncached file: PLAYING only when the player is
					// already playing this file from the cache, STREAMING otherwise.
					CacheItem.CacheStatus cacheState = audioService != null 
							&& isCurrentFile(audioService.getCurrentItem().url) 
							&& audioService.isPlayingFromCache() ? CacheItem.CacheStatus.PLAYING : CacheItem.CacheStatus.STREAMING;
					setStatusText(cacheState);
					startAndBindService(intent);

				} else {

					// Download mode queues the file, passing true as queueDownload's flag. The
					// seek position is stored first so playback can resume there later; nothing
					// starts if external storage is missing.
					if (isDownloadable(item.url)) {
						String filename = item.url;
						if (filename != null && filename.length() > 0) {
							if (StorageUtils.isExternalStorageAvailable()) {
								cacheService.setProgress(item.url, getSeekPosition());
								// queueDownload returning false means the download could not be
								// queued, and a toast says so.
								if (!cacheService.queueDownload(filename, true)) {
									Toast.makeText(this, R.string.error_unable_to_start_download, Toast.LENGTH_LONG).show();
								}
							} else {
								Toast.makeText(this, R.string.error_external_storage_not_available, Toast.LENGTH_LONG).show();
							}
						}
					}

				}

			}

		}
		
	}
	
	/**
	 * Looks the view up lazily and silently does nothing if the layout has no time_current view.
	 */
	private void setCurrentTimeText(String s) {
		if (currentTimeText == null) {
			currentTimeText = (TextView)findViewById(R.id.time_current);
		}
		if (currentTimeText != null) {
			currentTimeText.setText(s);
		}
	}

	private void setTotalTimeText(String s) {
		if (totalTimeText == null) {
			totalTimeText = (TextView)findViewById(R.id.time_total);
		}
		if (totalTimeText != null) {
			totalTimeText.setText(s);
		}
	}
	
	/**
	 * True only when the player holds this playlist and is on the shown index; isPlaylistActive
	 * below drops the index check.
	 */
	private boolean isCurrentTrackActive() {
		return audioService != null 
				&& playlist != null 
				&& playlist.isSamePlaylist(audioService.getPlaylist()) 
				&& (audioService.currentIndex == currentIndex);
	}
	
    private boolean isPlaylistActive() {
		return audioService != null 
				&& this.playlist != null 
				&& this.playlist.isSamePlaylist(audioService.getPlaylist());
	}

	/**
	 * Acts only when the player is on the shown track. It records PAUSED in the cache first, then
	 * asks the player to pause by intent.
	 */
	private void pausePlayback() {
		if (audioService != null && playlist != null 
				&& playlist.isSamePlaylist(audioService.getPlaylist()) 
				&& audioService.currentIndex == currentIndex) {
			if (cacheService != null) {
				cacheService.setState(getCurrentFilePath(), CacheItem.CacheStatus.PAUSED);
			}
			Intent intent = new Intent("com.mivorio.dev661033.app945972.audio.action.PAUSE", null, getApplicationContext(), AudioService.class);
			startService(intent);
		}
	}

	/**
	 * Shows exactly one of play or pause and points the whole controls area at the matching
	 * action, so when playing, a tap anywhere on the controls pauses.
	 */
	private void setPlaybackButtons(boolean isPlaying) {
		if (playButton == null) {
			playButton = (ImageButton)findViewById(R.id.play);
		}
		if (pauseButton == null) {
			pauseButton = (ImageButton)findViewById(R.id.pause);
		}
		if (controlsView == null) {
			controlsView = findViewById(R.id.buttons);
		}
		if (controlsView != null) {
			controlsView.setOnClickListener(isPlaying ? pauseClickListener : playClickListener);
		}
		if (playButton != null) {
			playButton.setVisibility(isPlaying ? View.GONE : View.VISIBLE);
		}
		if (pauseButton != null) {
			pauseButton.setVisibility(isPlaying ? View.VISIBLE : View.GONE);
		}
	}

	/**
	 * STOPPED and READY leave the status line blank; every other state shows its own label.
	 */
	private void setStatusText(CacheItem.CacheStatus state) {
		if (statusText == null) {
			statusText = (TextView)findViewById(R.id.status_text);
		}
		if (statusText != null) {
			if (state == CacheItem.CacheStatus.STOPPED || state == CacheItem.CacheStatus.READY) {
				statusText.setText("");
			} else {
				statusText.setText(state.getLabel(this));
			}
		}
	}

	private void startBlinking() {
		BlinkTimer timer = getBlinkTimer();
		if (timer != null) {
			timer.start();
		}
	}

	/**
	 * Ends blinking and forces the time text visible, so a blink that stops mid-cycle never leaves
	 * the text hidden.
	 */
	private void stopBlinking() {
		BlinkTimer timer = getBlinkTimer();
		if (timer == null || currentTimeText == null) {
			return;
		}
		timer.stop();
		currentTimeText.setVisibility(View.VISIBLE);
	}

	private void setStatusMessage(String s) {
		if (statusText == null) {
			statusText = (TextView)findViewById(R.id.status_text);
		}
		if (statusText != null) {
			statusText.setText(s);
		}
	}

	private void resetSeekBar() {
		if (seekBar == null) {
			seekBar = (SeekBar)findViewById(R.id.seekbar);
		}
		if (seekBar != null) {
			seekBar.setProgress(0);
		}
		setCurrentTimeText("0:00");
	}

	/**
	 * Returns the seek bar progress in milliseconds, or 0 when there is no seek bar.
	 */
	private int getSeekPosition() {
		return getSeekBar() != null ? seekBar.getProgress() : 0;
	}

	private void updateCacheState(String filename) {
		if (cacheService != null) {
			setStatusText(cacheService.getState(filename));
		}
	}

	/**
	 * Returns the shown item's url or an empty string; the receivers reject empty incoming values
	 * before comparing them with this.
	 */
	private String getCurrentFilePath() {
		if (playlist != null) {
			AudioItem item = playlist.getItem(currentIndex);
			if (item != null) {
				return item.url;
			}
		}
		return "";
	}

	private boolean isCurrentFile(String filename) {
		return filename != null && filename.length() > 0 && filename.equals(getCurrentFilePath());
	}

	/**
	 * Only a positive saved position is applied, so an item with no stored progress keeps its
	 * current bar value.
	 */
	private void restoreSavedProgress(String filename) {
		if (cacheService != null) {
			int progress = cacheService.getProgress(filename);
			if (progress > 0 && getSeekBar() != null) {
				seekBar.setProgress(progress);
				setCurrentTimeText(TimeFormatter.formatMillis(progress));
			}
		}
	}

	private void hideDownloadProgress() {
		if (downloadProgress == null) {
			downloadProgress = (ProgressBar)findViewById(R.id.download_progress);
		}
		if (downloadProgress != null) {
			downloadProgress.setVisibility(View.GONE);
		}
	}
	
	/**
	 * Finds the seek bar again each time and acts only when the player is bound. When the player
	 * is prepared on the shown track, it shows live position and duration and starts the ticker;
	 * otherwise it shows the cache's saved progress. Finally it reinstalls the seek listener and
	 * updates the buttons.
	 */
	private void refreshPlaybackUi() {

		int trackDuration;
		String trackTotalTime;
		String trackTime;

		seekBar = (SeekBar)findViewById(R.id.seekbar);
		
		if (this.seekBar != null && this.audioService != null) {
			
			boolean samePlaylist = playlist != null && playlist.isSamePlaylist(audioService.getPlaylist());
			boolean sameTrack = samePlaylist && audioService.currentIndex == currentIndex;
			
			if (audioService.isPrepared() && sameTrack) {
				
				int max = audioService.getDuration();
				seekBar.setMax(max);
				
				int pos = audioService.getPosition();
				if (pos > 0) {
					seekBar.setProgress(pos);
					trackTime = TimeFormatter.formatMillis(pos);
				} else {
					seekBar.setProgress(0);
					trackTime = "0:00";
				}
				
				setCurrentTimeText(trackTime);
				trackDuration = audioService.getDuration();
				// The player's duration is in milliseconds, unlike the item's duration in seconds
				// used in loadTrack.
				trackTotalTime = trackDuration > 0 ? TimeFormatter.formatMillis(trackDuration) : "0:00";
				setTotalTimeText(trackTotalTime);
				
				if (audioService.isPlaying()) {
					seekBar.postDelayed(progressTicker, 1000);
				}
				
			} else {
				
				AudioItem item = playlist != null ? playlist.getItem(currentIndex) : null;
				if (cacheService != null && item != null) {
					int saved = cacheService.getProgress(item.url);
					if (saved > 0) {
						seekBar.setProgress(saved);
						trackTime = TimeFormatter.formatMillis(saved);
					} else {
						seekBar.setProgress(0);
						trackTime = "0:00";
					}
					setCurrentTimeText(trackTime);
				} else {
					seekBar.setProgress(0);
				}
				
			}
			
			// Only user drags are handled. The player seeks only when it is on this track, but the
			// time text and stored progress always update, so a later play starts from the dragged
			// position.
			seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
				@Override
				public void onStopTrackingTouch(SeekBar seekBar) {
				}
				@Override
				public void onStartTrackingTouch(SeekBar seekBar) {
				}
				@Override
				public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
					if (fromUser && audioService != null) {
						boolean playlistMatches = playlist != null 
						&& playlist.isSamePlaylist(audioService.getPlaylist());
						boolean trackMatches = playlistMatches && audioService.currentIndex == currentIndex;
						if (trackMatches) {
							audioService.seekTo(progress);
						}
						setCurrentTimeText(TimeFormatter.formatMillis(progress));	
						if (cacheService != null) {
							cacheService.setProgress(getCurrentFilePath(), progress);
						}
					}
				}
			});
			
			// The buttons show "playing" only when the player is playing this exact track, not
			// another track of the same list.
			boolean isPlaying = audioService.isPlaying() && sameTrack;
			
			setPlaybackButtons(isPlaying);
			
		}
		
	}
	
	/**
	 * Recomputes the download, cancel and delete visibility from the current cache state, using
	 * the same kinds of conditions as onPrepareOptionsMenu. The menu is invalidated only when at
	 * least one item actually changed, which avoids a rebuild on every progress broadcast.
	 */
	private void updateCacheMenuItems() {
		
		boolean invalidateMenus = false;
		
		if (cacheService != null && playlist != null) {
			
			String filename = getCurrentFilePath();
			AudioItem item = playlist.getItem(currentIndex);
			boolean downloadable = item != null && item.isRemote() && !cacheService.isCached(filename);
			
			if (downloadItem != null) {
				boolean itemVisible = downloadItem.isVisible();
				boolean newVisible = downloadable && isDownloadable(filename);
				if (itemVisible != newVisible) {
					downloadItem.setVisible(newVisible);
					invalidateMenus = true;
				}
			}
			
			if (cancelDownloadItem != null) {
				boolean itemVisible = cancelDownloadItem.isVisible();
				boolean newVisible = downloadable && cacheService.getState(filename) == CacheItem.CacheStatus.DOWNLOADING;
				if (itemVisible != newVisible) {
					cancelDownloadItem.setVisible(newVisible);
					invalidateMenus = true;
				}
			}
			
			if (deleteItem != null) {
				boolean itemVisible = deleteItem.isVisible();
				boolean newVisible = item != null && item.isRemote() && cacheService.isCached(getCurrentFilePath());
				if (itemVisible != newVisible) {
					deleteItem.setVisible(newVisible);
					invalidateMenus = true;
				}
			}
			
		} else {
			
			if (downloadItem != null && downloadItem.isVisible()) {
				downloadItem.setVisible(false);
				invalidateMenus = true;
			}
			
			if (cancelDownloadItem != null && cancelDownloadItem.isVisible()) {
				cancelDownloadItem.setVisible(false);
				invalidateMenus = true;
			}
			
			if (deleteItem != null && deleteItem.isVisible()) {
				deleteItem.setVisible(false);
				invalidateMenus = true;
			}
		}
		
		if (invalidateMenus) {
			supportInvalidateOptionsMenu();
		}
		
	}
	
	/**
	 * Shows "go to current track" when the player holds this playlist and the playlist's current
	 * index differs from the shown one; the menu is invalidated only on a change.
	 */
	private void updateGotoTrackItem() {
		
		if (goToItem != null) {
			boolean visible = goToItem.isVisible();
			boolean newVisible = (audioService != null && currentIndex != -1) 
					&& isPlaylistActive() && (playlist == null || playlist.getCurrentIndex() != currentIndex);
			if (visible != newVisible) {
				goToItem.setVisible(newVisible);
				supportInvalidateOptionsMenu();
			}
		}
		
	}
	
	/**
	 * False without a cache service. Otherwise any state except QUEUED, DOWNLOADING, DOWNLOADED or
	 * PLAYING allows a download; for example NONE or PAUSED returns true.
	 */
	private boolean isDownloadable(String filename) {
		if (cacheService == null) {
			return false;
		}
		CacheItem.CacheStatus state = cacheService.getState(filename);
		return state != CacheItem.CacheStatus.QUEUED &&
				state != CacheItem.CacheStatus.DOWNLOADING && 
				state != CacheItem.CacheStatus.DOWNLOADED && 
				state != CacheItem.CacheStatus.PLAYING;		
	}
	
	/**
	 * True only for QUEUED or DOWNLOADING; this decides whether cancel is offered.
	 */
	private boolean isDownloadPending(String filename) {
		if (cacheService == null) {
			return false;
		}
		CacheItem.CacheStatus state = cacheService.getState(filename);
		return				
				state == CacheItem.CacheStatus.QUEUED ||
				state == CacheItem.CacheStatus.DOWNLOADING;		
	}
	
	/**
	 * Plays with the user's preferred mode, the same as context item 15.
	 */
	private final class PlayClickListener implements View.OnClickListener {
		@Override
		public void onClick(View v) {
			startPlayback(playerType);
			getActivityTitleForAnalytics();
		}
	}

	/**
	 * Pauses only when the player is on the shown track; otherwise the tap has no effect.
	 */
	private final class PauseClickListener implements View.OnClickListener {
		@Override
		public void onClick(View v) {
			pausePlayback();
		}
	}

}

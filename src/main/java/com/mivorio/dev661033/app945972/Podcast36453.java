/*
 * Shows a podcast's episode list and drives playback through a bound AudioService and downloads
 * through a bound AudioCacheService, both bound in onStart and released in onStop together with
 * four local broadcast receivers. The playlist is built here from resource arrays or, when they
 * need expanding, obtained from Podcast36453_PlaylistManager, whose broadcasts hand back a
 * playlist that is synced with the service, bound to the adapter and saved. Auto-play needs both
 * the playlist and the service, so setupAdapter and the audio connection each try it. Context menu
 * groups map to episode actions, and CacheSyncTask reconciles cache entries with storage and
 * playback off the main thread.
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

public class Podcast36453 extends MivorioActivity
    implements 
    View.OnClickListener, EpisodeListener.ItemClickListener, EpisodeListener.ItemContextMenuListener,
    PlaylistAdapter.AdapterClickListener, PlaylistAdapter.AdapterContextListener {

  /**
   * Static, so it applies to every instance of this activity; when false, onCreateItemContextMenu
   * leaves out both download entries for remote uncached episodes.
   */
  private static boolean downloadMenuEnabled = true;
  protected RecyclerView recyclerView;
  protected LinearLayoutManager layoutManager;
  /**
   * True when the track resource arrays need expanding by the playlist manager. The playlist then
   * comes from the manager's broadcasts, onRestart reloads or re-expands it and onStop saves it.
   * Kept across recreation under PlaylistIsExpandable.
   */
  private boolean playlistExpandable;
  /**
   * Set as soon as a bind to AudioService is requested, before onServiceConnected runs. This keeps
   * onStart from binding twice and lets onStop unbind a connection that has not arrived yet.
   */
  private boolean audioServiceStartRequested;
  /**
   * True only on a fresh launch that did not come from a notification. It makes track 0 play once
   * the playlist and the service are both present, and is then cleared so later rebinds do not
   * restart playback.
   */
  private boolean autoPlayOnStart;
  private boolean configurationChanging;
  /**
   * Rotation of the default display recorded at the end of onCreate; stays -1 when no display is
   * returned.
   */
  private int displayRotation = -1;
  private int toolbarColor;
  /**
   * Whether the refresh action stays in the options menu; true for expandable playlists and saved
   * across recreation.
   */
  private boolean needRefreshAction;
  /**
   * Set when refresh progress was requested while refreshMenuItem did not exist yet;
   * onCreateOptionsMenu applies it once the item is created.
   */
  private boolean refreshProgressVisible;
  /**
   * Null whenever the refresh item was removed or the menu has not been built yet, which is why
   * showRefreshProgress falls back to the flag above.
   */
  private MenuItem refreshMenuItem;
  private LocalBroadcastManager localBroadcastManager;
  private CacheSyncTask cacheSyncTask;
  private AudioService audioService;
  private AudioCacheService cacheService;
  private Playlist playlist;
  private CacheListener cacheSource;
  /**
   * Refreshed from PodcastPreferences in each onStart; in DOWNLOAD mode the play button fetches an
   * uncached remote episode before playing it.
   */
  private PlayMode playbackMode = PlayMode.STREAM;
  private SeekBar seekBar;
  private TextView currentTimeView;
  /**
   * String resource id of the app name, resolved once in onCreate; it fills the share text when no
   * episode text is available.
   */
  int fallbackNameId = -1;
  /**
   * Ringtone type (1 to 3) waiting for a permission step, -1 when none. It travels with
   * pendingItemIndex through the write-settings screen and the storage permission request, and
   * both are reset after every outcome.
   */
  private int pendingSetType = -1;
  private int pendingItemIndex = -1;
  /**
   * Reused by setRepeatMode, so repeated presses replace the shown text instead of queueing new
   * toasts.
   */
  private Toast toast = null;
  private TextView trackTitleView;
  /**
   * Last status text, saved in onSaveInstanceState and shown again by onCreate after recreation.
   */
  private String statusText;
  private int pendingSeekPosition = -536870913;
  private int pendingTrackPosition = -536870913;
  /**
   * True between onServiceConnected and either onServiceDisconnected or onStop; playTrack binds
   * again only while this is false.
   */
  private boolean audioServiceBound = false;
  /**
   * Together with cacheBindRequested this keeps onStart from binding the cache service twice; when
   * already bound, onStart only reloads the cache files.
   */
  private boolean cacheBound;
  private boolean cacheBindRequested;
  private boolean ringtoneEnabled = false;
  private boolean notificationEnabled = false;
  private boolean alarmEnabled = false;
  private boolean shareEnabled = true;
  private boolean shareMenuVisible = true;
  private AudioServiceReceiver audioServiceReceiver;
  private AudioCacheServiceReceiver cacheReceiver;
  private SetRingtoneReceiver ringtoneReceiver;
  private PlaylistManagerReceiver playlistReceiver;
  /**
   * Which visibility the blink runnable applies next; it flips after each run, so the current time
   * label alternates between shown and hidden.
   */
  private boolean blinkVisible = false;
  private BlinkTimer timeBlinker = new BlinkTimer(new Runnable() {
    @Override
    public void run() {
      if (currentTimeView != null) {
        currentTimeView.setVisibility(blinkVisible ? View.VISIBLE : View.INVISIBLE);
        blinkVisible = !blinkVisible;
      }
    }
  });
  private final Handler handler = new Handler();
  /**
   * Mirrors the service position into the seek bar and the current time label. It reposts itself
   * every 1000 ms only while the service reports playing, so the loop ends on its own at pause or
   * stop.
   */
  private Runnable progressUpdater = new Runnable() {
    @Override
    public void run() {
      if (audioService != null && seekBar != null) {
        int currentPosition = audioService.getPosition();
        // -1 means the service has no position; the label then reads 0:00 instead of a formatted
        // time.
        if (currentPosition != -1) {
          seekBar.setProgress(currentPosition);
          // The label is looked up on first use and cached in the field for later runs.
          if (currentTimeView == null) {
            currentTimeView = (TextView)findViewById(R.id.time_current);
          }
          if (currentTimeView != null) {
            currentTimeView.setText(TimeFormatter.formatMillis(currentPosition));
          }
        } else {
          seekBar.setProgress(currentPosition);
          if (currentTimeView == null) {
            currentTimeView = (TextView)findViewById(R.id.time_current);
          }
          if (currentTimeView != null) {
            currentTimeView.setText("0:00");
          }
        }
        if (audioService.isPlaying()) {
          seekBar.postDelayed(progressUpdater, 1000L);
        }
      }
    }
  };
  private int autoPlayTrack = -1;

  /**
   * Dispatches the transport buttons and the repeat indicator by view id; a null view does
   * nothing.
   */
  @Override
  public void onClick(View v) {
    if (v != null) {
      int itemId = v.getId();
      if (itemId == R.id.play) {
        if (audioService != null) {
          // The service receives this activity's playlist before the play intent, so the
          // TRACK_INDEX extra, 0 when there is no playlist, refers to these episodes.
          audioService.setPlaylist(playlist);
          // Player type 2 is the value this activity writes both into the service field and into
          // every PLAYER_TYPE extra it sends.
          audioService.playerType = 2;
          Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
          intent.putExtra("com.mivorio.dev661033.app945972.extra.TRACK_INDEX", playlist != null ? playlist.getCurrentIndex() : 0);
          intent.putExtra("com.mivorio.dev661033.app945972.extra.PLAYER_TYPE", 2);
          AudioItem item = playlist != null ? playlist.getCurrentItem() : null;
          // In DOWNLOAD mode a stopped player gets a remote track downloaded first, then plays it
          // from the file.
          if (playbackMode == PlayMode.DOWNLOAD && audioService.isStopped() && item != null && item.isRemote() && cacheService != null && !cacheService.isCached(item.url)) {
            cacheService.startDownload(item.url, false, true, buildPlayIntent(this, playlist, playlist.getCurrentIndex(), item.title, RequestCodes.next()));
          } else {
            startService(intent);
          }
          getAnalyticsEventName();
          getActivityTitleForAnalytics();
        }
      } else if (itemId == R.id.pause) {
        // When the service is not connected, pause and stop fall through and do nothing.
        if (audioService != null) {
          Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
          startService(intent);
          return;
        }
      } else if (itemId == R.id.stop) {
        if (audioService != null) {
          Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
          startService(intent);
          return;
        }
      } else if (itemId == R.id.prev) {
        // Previous and next go to the service only while it plays this playlist. Otherwise only
        // the local cursor moves and the list is redrawn to show the new current row, with a toast
        // when no playlist exists yet.
        if (isPlayingThisPlaylist()) {
          Intent intent = new Intent(audioService.getPreviousAction(), null, this, audioService.getClass());
          startService(intent);
          return;
        } else if (playlist != null) {
          playlist.previous();
          RecyclerView.Adapter adapter = recyclerView.getAdapter();
          if (adapter != null) {
            adapter.notifyDataSetChanged();
          }
        } else {
          Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
        }
      } else if (itemId == R.id.next) {
        if (isPlayingThisPlaylist()) {
          Intent intent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
          startService(intent);
        } else if (playlist != null) {
          playlist.next(Playlist.AdvanceMode.MANUAL);
          RecyclerView.Adapter adapter = recyclerView.getAdapter();
          if (adapter != null) {
            adapter.notifyDataSetChanged();
          }
        } else {
          Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
        }
      } else if (itemId == R.id.indicator_shuffle) {
        Playlist.ShuffleMode playOrder = getPlayOrder();
        if (playOrder == Playlist.ShuffleMode.SEQUENTIAL) {
          playOrder = Playlist.ShuffleMode.SHUFFLE;
          getString(R.string.audio_shuffle_is_on);
        } else {
          playOrder = Playlist.ShuffleMode.SEQUENTIAL;
          getString(R.string.audio_shuffle_is_off);
        }
      } else if (itemId == R.id.indicator_repeat) {
        // Repeat cycles OFF, ONE_TRACK, ALL_TRACKS and back to OFF, with a toast for each step; a
        // missing playlist counts as OFF, so the first press selects ONE_TRACK.
        Playlist.RepeatMode repeatMode = playlist != null ? playlist.repeatMode : Playlist.RepeatMode.OFF;
        switch(repeatMode) {
          case OFF:
            setRepeatMode( Playlist.RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
            break;
          case ONE_TRACK:
            setRepeatMode( Playlist.RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
            break;
          case ALL_TRACKS:
            setRepeatMode( Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
            break;
          default:
            break;
        }
      }
    }
  }

  /**
   * Reloads the ad into the same contentAdLayout container that onCreate uses, after the base
   * class handles the delayed load.
   */
  @Override
  public void onDelayedAdLoad() {
    super.onDelayedAdLoad();
    LinearLayout adView = (LinearLayout)findViewById(R.id.contentAdLayout);
    AdLoader.loadAd(this, adView);
  }

  @Override
  protected void setContentView() {
    setContentView(R.layout.audio_main);
  }

  /**
   * Called by the info loaders' listeners, or directly with an empty result. It clears the running
   * lookup first, so the progress dialog's cancel handler and onSaveInstanceState no longer see
   * one, then posts the dialog work.
   */
  private void showTrackInfo(final AudioItem item, final AudioResult info) {
      pendingTrackInfoItem = null;
      trackInfoLoader = null;
      if (handler != null) {
          // The Handler was created with the activity on the main thread, so the block runs where
          // dialogs may be removed and shown.
          handler.post(new Runnable() {
              @Override
              public void run() {
                  removeDialog(3);
                  String statusLines = "";
                  // The comparison with AudioResult.empty() is by reference, so an empty result
                  // takes the same path as no result and shows only the episode title.
                  if (info != null && info != AudioResult.empty()) {
                      StringBuilder line2Builder = new StringBuilder();
                      String line2 = "";
                      String delimiter = System
                              .getProperty("line.separator");
                      // With a song title the dialog title becomes the episode title, a blank line
                      // and the song: for episode "Ep 1" and song "Song" it is "Ep 1", two line
                      // separators, then "Song".
                      if (info.getSongTitle().length() > 0) {
                          trackInfoTitle = item.title + delimiter
                                  + delimiter + info.getSongTitle();
                      } else {
                          trackInfoTitle = item.title;
                      }
                      // The status block lists, one per line, online or offline (a nonzero
                      // streamStatus means online), current and unique listeners, peak listeners,
                      // max listeners and bitrate, with no separator after the bitrate.
                      line2Builder.append(info.streamStatus != 0 ? getString(R.string.metadata_status_online)
                              : getString(R.string.metadata_status_offline));
                      line2Builder.append(delimiter);
                      line2Builder.append(
                              getString(
                                      R.string.metadata_current_listeners,
                                      Integer.valueOf(info.currentListeners),
                                      Integer.valueOf(info.uniqueListeners)))
                              .append(delimiter);
                      line2Builder.append(
                              getString(
                                      R.string.metadata_peak_listeners,
                                      Integer.valueOf(info.peakListeners)))
                              .append(delimiter);
                      line2Builder.append(getString(
                              R.string.metadata_max_listeners,
                              Integer.valueOf(info.maxListeners)))
                              .append(delimiter);
                      line2 = line2Builder
                              .append(getString(R.string.metadata_bitrate,
                                      Integer.valueOf(info.bitrate)))
                              .toString();
                      statusLines = line2;
                  } else {
                      trackInfoTitle = item.title;
                      statusLines = "";
                  }
                  // Artist, album and year are cleared, so onPrepareDialog hides those sections
                  // and only title, status and description can appear.
                  trackInfoShoutcast = statusLines;
                  trackInfoArtist = "";
                  trackInfoAlbum = "";
                  trackInfoYear = "";
                  trackInfoDescription = item
                          .description;
                  trackInfoScrollY = 0;
                  showingTrackInfo = true;
                  // showingTrackInfo is set before showDialog(2) because onPrepareDialog fills the
                  // views only while it is true.
                  showDialog(2);
                  // A live stream that yielded no info has its URL stored in lastBadHtml, so the
                  // next request for the same URL skips the fetch through isNewBadHtml.
                  if (item.type.isLiveStream() && info == null) {
                      lastBadHtml = item.url;
                  }
              }
          });
      }
  }

  /**
   * Episode whose info is being fetched; saved as GettingTrackInfo so a recreated activity knows a
   * lookup was running.
   */
  AudioItem pendingTrackInfoItem;
  /**
   * Running loader, cancelled by the progress dialog's cancel handler and by onDestroy.
   */
  InfoTask trackInfoLoader;
  /**
   * Content view of the info dialog, kept so onPrepareDialog can fill it and onSaveInstanceState
   * can read its scroll offset.
   */
  View trackInfoView;
  /**
   * Vertical scroll of the description, reapplied by a posted scrollTo in onPrepareDialog after
   * recreation.
   */
  int trackInfoScrollY;
  String trackInfoTitle;
  String trackInfoAlbum;
  String trackInfoArtist;
  String trackInfoYear;
  String trackInfoShoutcast;
  String trackInfoDescription;
  /**
   * URL of the last live stream whose info came back null; declared volatile, written in
   * showTrackInfo's posted block and saved under LastBad7Html.
   */
  volatile String lastBadHtml;
  /**
   * True while the info dialog should be shown; the dialog's OK and cancel handlers clear it.
   */
  boolean showingTrackInfo;

  /**
   * Builds the list, restores dialog and refresh state, reads the auto-play extras and then either
   * builds the playlist from resources or asks the playlist manager for it. The audio service is
   * not yet bound here, so playback can start only later, from the connection callback.
   */
  @Override
  public void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    localBroadcastManager = LocalBroadcastManager.getInstance(this);

    setToolbarTitle(R.string.Podcast36453_activity_title);
    recyclerView = (RecyclerView) this.findViewById(R.id.recycler);
    recyclerView.setHasFixedSize(true);
    layoutManager = new LinearLayoutManager(this);
    recyclerView.setLayoutManager(layoutManager);
    // True when the saved state held a pending info lookup; together with showingTrackInfo it
    // picks the max age passed to loadPlaylistIfStale below.
    boolean showAlertFromService = false;
    if (fallbackNameId == -1) {
      fallbackNameId = ResourceNames.getAppNameResId(this);
    }

    // Restores info dialog content and refresh flags; the keys must match those written in
    // onSaveInstanceState, including LastBad7Html.
    if (savedInstanceState != null) {
      showingTrackInfo = savedInstanceState.getBoolean(
          "ShowingTrackInfo");
      lastBadHtml = savedInstanceState.getString("LastBad7Html");
      pendingTrackInfoItem = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
      showAlertFromService = pendingTrackInfoItem != null;

      trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
      trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
      trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
      trackInfoYear = savedInstanceState.getString("TrackInfoYear");
      trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
      trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
      trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);

      statusText = savedInstanceState.getString("StatusText");
      if (statusText != null) {
        setStatusText(statusText);
      }

      refreshProgressVisible = savedInstanceState.getBoolean("StartProgressWhenActionReady");
      needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
      playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
    }
    Intent intent = getIntent();
    boolean fromNotification = false;
    if (intent != null) {
      // Index of an episode to play once the service is connected; -1 means none.
      autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
      fromNotification = intent.getBooleanExtra("fromNotification", false);
    }
    // Auto-play of the first episode applies only to a fresh start; a restored activity or one
    // opened from a notification leaves the service as it is.
    autoPlayOnStart = savedInstanceState == null && 
        !fromNotification;
    // When the manager is not busy, this either asks it for the expandable playlist or builds the
    // playlist here from the four resource arrays; when it is busy, its next broadcast delivers
    // the playlist.
    if (!Podcast36453_PlaylistManager.isLoadingOrExpanding(this)) {
      playlistExpandable = Playlist.isExpandable(this, R.array.Podcast36453_track_types,
          R.array.Podcast36453_track_files);
      if (playlistExpandable) {
        needRefreshAction = true;
        // The max age is 86400000 ms (24 hours) normally and 0 when an info dialog or lookup is
        // being restored.
        loadPlaylistIfStale(
            !showingTrackInfo && !showAlertFromService ? 
                86400000L : 0L);
      } else {
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
        // expandPlaylist sets this same id on the playlist it builds.
        expander.id = "Podcast36453/podcast_playlist_945972_661033_36453";
        Playlist.PlaylistExpander tracks = expander.addTracks(this, R.array.Podcast36453_track_files,
            R.array.Podcast36453_track_titles,
            R.array.Podcast36453_track_descriptions,
            R.array.Podcast36453_track_types);
        tracks.expandMode = Playlist.ExpandMode.MANUAL;
        tracks.shuffleMode = getPlayOrder();
        tracks.repeatMode = Playlist.RepeatMode.OFF;
        // Class name of the episode screen stored in the playlist, the same class onItemClick
        // opens.
        tracks.itemClassName = "com.mivorio.dev661033.app945972.Podcast36453_Episode";
        playlist = tracks.build();
        setupAdapter();
      }
    } else {
      // A restored activity keeps its saved playlistExpandable and needRefreshAction; a fresh one
      // computes them even while the manager is busy.
      if (savedInstanceState == null) {
        playlistExpandable = Playlist.isExpandable(this, R.array.Podcast36453_track_types,
            R.array.Podcast36453_track_files);
        needRefreshAction = playlistExpandable;
      }
      // Expansion is already running, so the refresh spinner is shown, or deferred until the menu
      // exists.
      if (Podcast36453_PlaylistManager.isExpanding(this)) {
        showRefreshProgress();
      }
    }
    // Hardware volume keys adjust the music stream while this screen is in front.
    setVolumeControlStream(AudioManager.STREAM_MUSIC);
    LinearLayout adView = (LinearLayout)findViewById(R.id.contentAdLayout);
    AdLoader.loadAd(this, adView);
    // The default display supplies the rotation stored in displayRotation.
    WindowManager wm = (WindowManager) getSystemService(Context.WINDOW_SERVICE);
    Display display = wm.getDefaultDisplay();
    if (display != null) {
      displayRotation = display.getRotation();
    }
  }

  /**
   * Inflates the list menu, pins share to the action bar with its icon or removes it, and keeps
   * refresh only when needRefreshAction is set.
   */
  @Override
  public boolean onCreateOptionsMenu(Menu menu) {
    MenuInflater inflater = getMenuInflater();
    inflater.inflate(R.menu.podcast_list_options_menu, menu);
    if (shareMenuVisible) {
      MenuItem shareItem = menu.findItem(R.id.share);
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
    // refreshMenuItem must be captured here, since showRefreshProgress and hideRefreshProgress act
    // on it, and a deferred progress request is applied now that the item exists.
    if (needRefreshAction) {
      refreshMenuItem = menu.findItem(R.id.refresh);
      if (refreshProgressVisible) {
        showRefreshProgress();
      }
    } else {
      refreshMenuItem = null;
      menu.removeItem(R.id.refresh);
    }
    return super.onCreateOptionsMenu(inflater, menu, true);
  }

  /**
   * Asks the playlist manager service to load the saved JSON file, with maxAgeMillis as the
   * MAX_AGE_MILLISECS extra. The answer arrives as PLAYLIST_LOADED or PLAYLIST_NOT_LOADED, and the
   * latter leads to expandPlaylist.
   */
  private void loadPlaylistIfStale(long maxAgeMillis) {
    Intent playlistIntent = new Intent(
        "com.mivorio.dev661033.app945972.Podcast36453.PlaylistManager.action.LOAD", null, this,
        Podcast36453_PlaylistManager.class);
    playlistIntent
      .putExtra("com.mivorio.dev661033.app945972.PlaylistManager.extra.FILENAME", "Podcast36453_playlist.json")
      .putExtra("com.mivorio.dev661033.app945972.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);
    startService(playlistIntent);
  }

  /**
   * When coming back from stopped, an expandable playlist is refreshed by its saved manager
   * status: EXPANDED triggers a new expansion, SAVED a load with a 24 hour max age, and any other
   * status nothing.
   */
  @Override
  protected void onRestart() {
      super.onRestart();
      if (playlistExpandable) {
          AdLoader.reset();
          PlaylistStatus status = Podcast36453_PlaylistManager
                  .readStatus(this);
          if (status == PlaylistStatus.EXPANDED) {
            this.expandPlaylist();
          } else if (status == PlaylistStatus.SAVED) {
              loadPlaylistIfStale(86400000L);
          }
      }
  }

  @Override
  protected void onResume() {
    super.onResume();
  }

  @Override
  protected void onUserLeaveHint() {
  }

  /**
   * Stores the list scroll position and playback state in the activity's preferences each time the
   * screen leaves the foreground; setupAdapter reads the scroll position back.
   */
  @Override
  protected void onPause() {
    super.onPause();
    savePlaybackState();

    // Cleared here and set again in onRetainCustomNonConfigurationInstance.
    configurationChanging = false;
  }

  /**
   * Cancels the info loader so its listener cannot post a dialog for a destroyed activity, then
   * drops the service reference.
   */
  @Override
  protected void onDestroy() {
    if (trackInfoLoader != null) {
      trackInfoLoader.cancel(true);
      trackInfoLoader = null;
    }
    pendingTrackInfoItem = null;

    audioService = null;

    super.onDestroy();
  }

  /**
   * Creates the two managed dialogs: id 2 shows track info and is filled in onPrepareDialog, id 3
   * is the indeterminate progress shown while info is fetched. Other ids go to the base class.
   */
  @Override
  protected Dialog onCreateDialog(int id) {
    switch (id) {
      case 2:
          LayoutInflater factory = LayoutInflater.from(this);
          // The inflated view is stored in trackInfoView so later preparation and state saving
          // reach the same instance.
          trackInfoView = factory
                  .inflate(R.layout.audio_track_info, null);

          return new android.support.v7.app.AlertDialog.Builder(this)
                  .setView(trackInfoView)
                  .setPositiveButton(android.R.string.ok,
                          new DialogInterface.OnClickListener() {
                              @Override
                              public void onClick(
                                      DialogInterface dialog,
                                      int whichButton) {
                                  // Dismissing by OK or by cancel clears showingTrackInfo, so
                                  // onPrepareDialog stops filling the dialog and the flag saved
                                  // for recreation is false.
                                  showingTrackInfo = false;
                              }
                          })
                  .setOnCancelListener(new DialogInterface.OnCancelListener() {
                      @Override
                      public void onCancel(DialogInterface dialog) {
                          showingTrackInfo = false;
                      }
                  }).create();

      case 3:
          ProgressDialog dlg = new ProgressDialog(this);
          dlg.setMessage(getString(R.string.getting_track_info));
          dlg.setIndeterminate(true);
          // Cancelling the progress dialog stops the loader and forgets the episode; with no
          // loader running the handler does nothing extra.
          dlg.setOnCancelListener(new DialogInterface.OnCancelListener() {
              @Override
              public void onCancel(DialogInterface dialogInterface) {
                  if (trackInfoLoader != null) {
                      trackInfoLoader.cancel(true);
                      trackInfoLoader = null;
                      pendingTrackInfoItem = null;
                      removeDialog(3);
                  }
              }
          });
          return dlg;
      default:
          return super.onCreateDialog(id);
    }
  }

  /**
   * Id 2 copies the stored track info strings into the dialog; id 3 starts the lookup for
   * pendingTrackInfoItem, so every showDialog(3) begins a new fetch.
   */
  @Override
  protected void onPrepareDialog(final int id, final Dialog dialog) {
      super.onPrepareDialog(id, dialog);
      // Each section below, artist, album, year, status and description, shows its heading,
      // divider line and text only when its string is non-empty, and hides all three with GONE
      // otherwise.
      if (id == 2 && showingTrackInfo &&
              trackInfoView != null) {
          TextView titleText = (TextView) trackInfoView
                  .findViewById(R.id.title_text);
          if (titleText != null) {
              titleText
                      .setText(trackInfoTitle != null
                              && trackInfoTitle.length() > 0 ? trackInfoTitle
                              : getString(R.string.track_has_no_title));
          }
          View artistHeading = trackInfoView
                  .findViewById(R.id.artist_heading);
          View artistLine = trackInfoView.findViewById(R.id.artist_line);
          TextView artistText = (TextView) trackInfoView
                  .findViewById(R.id.artist_text);
          if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
              if (artistHeading != null) {
                  artistHeading.setVisibility(View.VISIBLE);
              }
              if (artistLine != null) {
                  artistLine.setVisibility(View.VISIBLE);
              }
              if (artistText != null) {
                  artistText.setText(trackInfoArtist);
                  artistText.setVisibility(View.VISIBLE);
              }
          } else {
              if (artistHeading != null) {
                  artistHeading.setVisibility(View.GONE);
              }
              if (artistLine != null) {
                  artistLine.setVisibility(View.GONE);
              }
              if (artistText != null) {
                  artistText.setVisibility(View.GONE);
              }
          }
          View albumHeading = trackInfoView.findViewById(R.id.album_heading);
          View albumLine = trackInfoView.findViewById(R.id.album_line);
          TextView albumText = (TextView) trackInfoView
                  .findViewById(R.id.album_text);
          if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
              if (albumHeading != null) {
                  albumHeading.setVisibility(View.VISIBLE);
              }
              if (albumLine != null) {
                  albumLine.setVisibility(View.VISIBLE);
              }
              if (albumText != null) {
                  albumText.setText(trackInfoAlbum);
                  albumText.setVisibility(View.VISIBLE);
              }
          } else {
              if (albumHeading != null) {
                  albumHeading.setVisibility(View.GONE);
              }
              if (albumLine != null) {
                  albumLine.setVisibility(View.GONE);
              }
              if (albumText != null) {
                  albumText.setVisibility(View.GONE);
              }
          }
          View yearHeading = trackInfoView.findViewById(R.id.year_heading);
          View yearLine = trackInfoView.findViewById(R.id.year_line);
          TextView yearText = (TextView) trackInfoView
                  .findViewById(R.id.year_text);
          if (trackInfoYear != null && trackInfoYear.length() > 0) {
              if (yearHeading != null) {
                  yearHeading.setVisibility(View.VISIBLE);
              }
              if (yearLine != null) {
                  yearLine.setVisibility(View.VISIBLE);
              }
              if (yearText != null) {
                  yearText.setText(trackInfoYear);
                  yearText.setVisibility(View.VISIBLE);
              }
          } else {
              if (yearHeading != null) {
                  yearHeading.setVisibility(View.GONE);
              }
              if (yearLine != null) {
                  yearLine.setVisibility(View.GONE);
              }
              if (yearText != null) {
                  yearText.setVisibility(View.GONE);
              }
          }
          View shoutcastHeading = trackInfoView
                  .findViewById(R.id.shoutcast_heading);
          View shoutcastLine = trackInfoView
                  .findViewById(R.id.shoutcast_line);
          TextView shoutcastText = (TextView) trackInfoView
                  .findViewById(R.id.shoutcast_text);
          if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
              if (shoutcastHeading != null) {
                  shoutcastHeading.setVisibility(View.VISIBLE);
              }
              if (shoutcastLine != null) {
                  shoutcastLine.setVisibility(View.VISIBLE);
              }
              if (shoutcastText != null) {
                  shoutcastText.setText(trackInfoShoutcast);
                  shoutcastText.setVisibility(View.VISIBLE);
              }
          } else {
              if (shoutcastHeading != null) {
                  shoutcastHeading.setVisibility(View.GONE);
              }
              if (shoutcastLine != null) {
                  shoutcastLine.setVisibility(View.GONE);
              }
              if (shoutcastText != null) {
                  shoutcastText.setVisibility(View.GONE);
              }
          }
          View descriptionHeading = trackInfoView
                  .findViewById(R.id.description_heading);
          View descriptionLine = trackInfoView
                  .findViewById(R.id.description_line);
          TextView descriptionText = (TextView) trackInfoView
                  .findViewById(R.id.description_text);
          if (trackInfoDescription != null
                  && trackInfoDescription.length() > 0) {
              if (descriptionHeading != null) {
                  descriptionHeading.setVisibility(View.VISIBLE);
              }
              if (descriptionLine != null) {
                  descriptionLine.setVisibility(View.VISIBLE);
              }
              if (descriptionText != null) {
                  descriptionText.setText(trackInfoDescription);
                  descriptionText.setVisibility(View.VISIBLE);
                  final ScrollView scrollView = (ScrollView) trackInfoView
                          .findViewById(R.id.scrollview);
                  if (scrollView != null) {
                      // The scroll is posted so it runs after the new text has been laid out and
                      // the scroll view knows its content height.
                      scrollView.post(new Runnable() {
                          @Override
                          public void run() {
                              scrollView.scrollTo(0,
                                      trackInfoScrollY);
                          }
                      });
                  }
              }
          } else {
              if (descriptionHeading != null) {
                  descriptionHeading.setVisibility(View.GONE);
              }
              if (descriptionLine != null) {
                  descriptionLine.setVisibility(View.GONE);
              }
              if (descriptionText != null) {
                  descriptionText.setVisibility(View.GONE);
              }
          }
      } else if (id == 3) {
          // The item is copied into a final local so the listeners still have it after
          // showTrackInfo clears the field.
          final AudioItem item = pendingTrackInfoItem;
          if (item != null) {
              // Live streams are fetched through HtmlFetchTask unless the URL is the one that last
              // returned nothing; that URL, or a null one, goes straight to the dialog with empty
              // info.
              if (item.type.isLiveStream()) {
                  if (isNewBadHtml(item.url)) {
                      pendingTrackInfoItem = item;
                      InfoTask.Listener playerHandler = new InfoTask.Listener() {
                          @Override
                          public void onInfoLoaded(
                                  AudioResult taskResult) {
                              AudioResult info = (AudioResult) taskResult;
                              showTrackInfo(item, info);
                          }
                      };

                      HtmlFetchTask metadataTask = new HtmlFetchTask(playerHandler);
                      trackInfoLoader = metadataTask;

                      metadataTask.execute(item.url);

                  } else {
                      showTrackInfo(item, AudioResult.empty());
                  }
              } else {
                  // Other items are read from an asset file descriptor when isAsset is true, or
                  // fetched from their URL by RemoteInfoLoader; a result that is not an
                  // AudioResult becomes empty info.
                  pendingTrackInfoItem = item;
                  InfoTask.Listener infoListener = new InfoTask.Listener() {
                      @Override
                      public void onInfoLoaded(
                              AudioResult taskResult) {
                          showTrackInfo(item, taskResult instanceof AudioResult
                                  ? (AudioResult) taskResult : AudioResult.empty());
                      }
                  };

                  if (item.isAsset()) {
                      AssetInfoLoader assetLoader = new AssetInfoLoader(infoListener);
                      trackInfoLoader = assetLoader;
                      String assetName;
                      AssetFileDescriptor afd = null;
                      try {
                          assetName = item.url;
                          String assetPath = playlist != null ? playlist.folder : null;
                          // Assets are read from under playlist.folder when it is set. Folder
                          // "audio" and URL "ep1.mp3" open "audio/ep1.mp3", while an empty folder
                          // opens "ep1.mp3".
                          if (assetPath != null && !"".equals(assetPath)) {
                              assetName = assetPath + "/"
                                      + assetName;
                          }
                          // openFd throws IOException when the asset is missing or stored
                          // compressed; that path clears the lookup state and shows the dialog
                          // with empty info instead.
                          afd = getAssets().openFd(assetName);
                          assetLoader.execute(afd);
                      } catch (IOException e) {
                          e.printStackTrace();
                          trackInfoLoader = null;
                          pendingTrackInfoItem = null;
                          if (handler != null) {
                              handler.post(new Runnable() {
                                  @Override
                                  public void run() {
                                      removeDialog(3);
                                      showTrackInfo(
                                              item,
                                              AudioResult
                                                      .empty());
                                  }
                              });
                          }
                          return;
                      }
                  } else {
                      RemoteInfoLoader remoteLoader = new RemoteInfoLoader(infoListener);
                      trackInfoLoader = remoteLoader;
                      remoteLoader.execute(item.url);
                  }
              }
          } else if (handler != null) {
              // With no pending item the progress dialog is removed and an error toast is shown.
              handler.post(new Runnable() {
                  @Override
                  public void run() {
                      removeDialog(3);
                      CharSequence text = getString(
                              R.string.error_could_not_get_selected_item);
                      Toast toast = Toast
                              .makeText(
                                      Podcast36453.this,
                                      text,
                                      Toast.LENGTH_LONG);
                      toast.show();
                  }
              });
          }
      }
  }

  /**
   * True when the URL differs from the last failed one; a null URL is never new, so it never
   * triggers a fetch.
   */
  private boolean isNewBadHtml(String html) {
      return html != null && !html.equals(lastBadHtml);
  }

  /**
   * Shows go to current track only when the service holds this same playlist and it has a current
   * index, the same check onOptionsItemSelected makes before acting.
   */
  @Override
  public boolean onPrepareOptionsMenu(Menu menu) {
    MenuItem miGoToCurrentTrack = menu.findItem(R.id.goto_current_track);
    if (miGoToCurrentTrack != null) {
      boolean visible = false;
      if (playlist != null && audioService != null) {
        boolean samePlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
        int currentTrack = playlist.getCurrentIndex();
        visible = samePlaylist && currentTrack != -1;
      }
      miGoToCurrentTrack.setVisible(visible);
    }
    return super.onPrepareOptionsMenu(menu);
  }

  /**
   * Handles menu actions and passes anything it did not mark handled to the base class; repeat
   * items count as handled only when a playlist exists.
   */
  @Override
  public boolean onOptionsItemSelected(MenuItem item) {
    int id = item.getItemId();
    boolean handled = false;
    if (id == R.id.preferences) {
      Intent prefIntent = new Intent(this,
          PodcastPreferences.class);
      startActivity(prefIntent);
      handled = true;
    } else if (id == R.id.shuffle_mode_on) {
      Playlist.ShuffleMode playOrder = Playlist.ShuffleMode.SHUFFLE;
    } else if (id == R.id.shuffle_mode_off) {
      Playlist.ShuffleMode playOrder = Playlist.ShuffleMode.SEQUENTIAL;
    } else if (id == R.id.repeat_mode_off) {
      if (playlist != null) {
        Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
        setRepeatMode(repeatMode, null);
        handled = true;
      }
    } else if (id == R.id.repeat_mode_single) {
      if (playlist != null) {
        Playlist.RepeatMode repeatMode = Playlist.RepeatMode.ONE_TRACK;
        setRepeatMode(repeatMode, null);
        handled = true;
      }
    } else if (id == R.id.repeat_mode_all) {
      if (playlist != null) {
        Playlist.RepeatMode repeatMode = Playlist.RepeatMode.ALL_TRACKS;
        setRepeatMode(repeatMode, null);
        handled = true;
      }
    } else if (id == R.id.goto_current_track) {
      // Opens the episode screen on the service's current track with CLEAR_TOP, after handing the
      // playlist to the manager; otherwise shows no_current_track.
      boolean samePlaylist = false;
      int index = -1;
      if (playlist != null && audioService != null) {
        samePlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
        index = playlist.getCurrentIndex();
      }
      if (samePlaylist && index != -1) {
        Intent intent = new Intent(this, Podcast36453_Episode.class);
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        intent.putExtra("TRACK_INDEX", index);
        Podcast36453_PlaylistManager.setCurrentPlaylist(playlist);
        startActivity(intent);
      } else {
        Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
      }
      handled = true;
    } else if (id == R.id.share) {
      // Share text comes from the service's now-playing text plus the current item's URL, else
      // from the list's current episode, else from the app name. For now-playing "Ep 1" and URL
      // "ep1.mp3" it is listening_to("Ep 1"), a space, then "ep1.mp3".
      String message = "";
      if (audioService != null && audioService.hasTrack()) {
        String trackTitle = audioService.getNowPlayingText();
        // The no_track placeholder is left out, so only the URL remains in that case.
        if (trackTitle != null && trackTitle.length() > 0
            && !trackTitle.equals(getString(R.string.no_track))) {
          message = getString(R.string.listening_to, trackTitle);
        }
        AudioItem currentItem = audioService.getCurrentItem();
        if (currentItem != null) {
          if (message.length() > 0) {
            message += " ";
          }
          message += currentItem.url;
        }
      } else if (playlist != null && playlist.getCurrentIndex() != -1) {
        message = buildListeningToText(playlist.getCurrentItem());
      }
      if (message.length() == 0) {
        message = getString(R.string.listening_to,
            ResourceNames.getName(this, fallbackNameId));
      }
      Intent intent = new Intent(Intent.ACTION_SEND);
      intent.setType("text/plain");
      intent.putExtra(Intent.EXTRA_TEXT, message);
      startActivity(intent);
      handled = true;
    } else if (id == R.id.stop) {
      if (audioService != null) {
        Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
        startService(intent);
      }
      handled = true;
    } else if (id == R.id.refresh) {
      // Refresh saves the scroll and player state first, then starts a full expansion and shows
      // the spinner.
      savePlaybackState();
      expandPlaylist();
      getAnalyticsEventName();
      getActivityTitleForAnalytics();
      handled = true;
    }
    if (!handled) {
      handled = super.onOptionsItemSelected(item);
    }
    return handled;
  }

  /**
   * Formats an episode as its title, an optional parenthesised part with album, artist and date
   * joined by commas, then a space and the URL, all wrapped in listening_to. An item with no title
   * gives just its URL, and a null item gives an empty title.
   */
  private String buildListeningToText(AudioItem item) {
    String title = "";
    if (item != null) {
      title = item.title;
      if (title != null && title.length() > 0) {
        String album = item.album;
        String artist = item.artist;
        String releaseDate = item.date;
        boolean hasAlbum = album != null && album.length() > 0;
        boolean hasArtist = artist != null && artist.length() > 0;
        boolean hasYear = releaseDate != null && releaseDate.length() > 0;
        // Example: title "Ep", album "A", no artist and a date d give "Ep (A, D) url", where D is
        // d parsed by DateParser and formatted as an abbreviated date.
        if (hasAlbum || hasArtist || hasYear) {
          title += " (";
          if (hasAlbum) {
            title += album;
            if (hasArtist) {
              title += ", " + artist;
            }
            if (hasYear) {
              Date d = DateParser.parse(releaseDate);
              title += ", " + DateUtils.formatDateTime(this, d.getTime(), 
                  DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL);
            }
          } else if (hasArtist) {
            title += artist;
            if (hasYear) {
              Date d = DateParser.parse(releaseDate);
              title += ", " + DateUtils.formatDateTime(this, d.getTime(), 
                  DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL);
            }
          } else {
            // Only the date is present here, so it follows the opening parenthesis without a
            // comma.
            Date d = DateParser.parse(releaseDate);
            title += DateUtils.formatDateTime(this, d.getTime(), 
                DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL);
          }
          title += ")";
        }
        // title is non-empty on this path, so a space always separates it from the URL.
        if (title.length() > 0) {
          title += " ";
        }
        title += item.url;
      } else {
        title = "";
        String itemUrl = item.url;
        if (itemUrl != null && itemUrl.length() > 0) {
          title = item.url;
        }
      }
    }
    return getString(R.string.listening_to, title);
  }

  /**
   * Applies the mode to the service and the playlist, stores its enum name under REPEAT_MODE with
   * a synchronous commit, and shows msg in the reused toast; menu callers pass null, so only the
   * repeat indicator shows a toast.
   */
  private void setRepeatMode(Playlist.RepeatMode repeatMode, String msg) {
    if (audioService != null) {
      audioService.setRepeatMode(repeatMode);
    }
    if (playlist != null) {
      playlist.repeatMode = repeatMode;
    }
    // This preferences file is separate from getPreferences(0), which holds the list position.
    SharedPreferences prefs = getSharedPreferences("com.mivorio.dev661033.app945972.SoundBoardActivity", 0);
    if (prefs != null) {
      SharedPreferences.Editor editor = prefs.edit();
      if (editor != null) {
        editor.putString("REPEAT_MODE", repeatMode.name());
        editor.commit();
      }
    }
    if (msg != null && msg.length() > 0) {
      if (msg != null && msg.length() > 0) {
        if (toast == null) {
          toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
        }
        if (toast != null) {
          toast.setText(msg);
          toast.show();
        }
      }
    }
  }

  /**
   * Publishes a playlist built without tracks, carrying the shared id and modes, to the manager,
   * then asks the manager to expand the four resource arrays. PLAYLIST_EXPANDED, or an ERROR with
   * ERROR_EXPANDING, later hides the spinner shown at the end.
   */
  private void expandPlaylist() {
    Intent playlistIntent = new Intent(
        "com.mivorio.dev661033.app945972.Podcast36453.PlaylistManager.action.EXPAND",
        null, getApplicationContext(),
        Podcast36453_PlaylistManager.class);
    Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
    expander.id = "Podcast36453/podcast_playlist_945972_661033_36453";
    expander.expandMode = Playlist.ExpandMode.MANUAL;
    expander.shuffleMode = getPlayOrder();
    expander.repeatMode = Playlist.RepeatMode.OFF;
    expander.itemClassName = "com.mivorio.dev661033.app945972.Podcast36453_Episode";
    Podcast36453_PlaylistManager.setCurrentPlaylist(expander.build());
    // SAVE_AFTER_EXPANDING is set, and the EXPANDED handler, unlike the LOADED one, does not call
    // savePlaylist.
    playlistIntent
      .putExtra("com.mivorio.dev661033.app945972.PlaylistManager.extra.FILES_RES_ID", R.array.Podcast36453_track_files)
      .putExtra("com.mivorio.dev661033.app945972.PlaylistManager.extra.TITLES_RES_ID", R.array.Podcast36453_track_titles)
      .putExtra("com.mivorio.dev661033.app945972.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Podcast36453_track_descriptions)
      .putExtra("com.mivorio.dev661033.app945972.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Podcast36453_track_types)
      .putExtra("com.mivorio.dev661033.app945972.PlaylistManager.extra.FILENAME", "Podcast36453_playlist.json")
      .putExtra("com.mivorio.dev661033.app945972.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
    startService(playlistIntent);
    showRefreshProgress();
  }

  /**
   * Replaces the refresh item with a progress view when the item exists; otherwise it records the
   * request in refreshProgressVisible for onCreateOptionsMenu.
   */
  private void showRefreshProgress() {
    boolean progressNeedsRestart = true;
    if (refreshMenuItem != null) {
      android.support.v4.view.MenuItemCompat.setActionView(refreshMenuItem, R.layout.refresh_action_view);
      progressNeedsRestart = false;
    }
    refreshProgressVisible = progressNeedsRestart;
  }

  /**
   * Restores the plain refresh item and clears any deferred request, so a menu built later does
   * not show the spinner.
   */
  private void hideRefreshProgress() {
    if (refreshMenuItem != null) {
      android.support.v4.view.MenuItemCompat.setActionView(refreshMenuItem, null);
    }
    refreshProgressVisible = false;
  }

  /**
   * The manager's current playlist is set before the SAVE intent is sent, since startService
   * returns before the service handles the request.
   */
  private void savePlaylist() {
    Intent playlistIntent = new Intent(
        "com.mivorio.dev661033.app945972.Podcast36453.PlaylistManager.action.SAVE", 
        null, this, 
        Podcast36453_PlaylistManager.class);
    playlistIntent.putExtra("com.mivorio.dev661033.app945972.PlaylistManager.extra.FILENAME", "Podcast36453_playlist.json");
    Podcast36453_PlaylistManager.setCurrentPlaylist(playlist);
    startService(playlistIntent);
  }

  /**
   * Binds the playlist to the list, restores the saved scroll position and then tries auto-play,
   * which needs both a playlist and a connected service.
   */
  private void setupAdapter() {
    if (recyclerView == null) {
      return;
    }
    int listIndex = 0;
    // The first call creates the adapter with this activity passed three times as its listeners;
    // cacheService may still be null here and is handed over later by the cache connection.
    if (recyclerView.getAdapter() == null) {
        recyclerView
                .setAdapter(new PlaylistAdapter(
                        this,
                        this,
                        this, playlist,
                        cacheService,
                        R.layout.podcast_list_row_podcast36453));
    } else {
      PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
      if (adapter != null) {
        adapter.setPlaylist(playlist);
        if (cacheService != null) {
          adapter.setCacheListener(cacheService);
        }
      }
    }
    // listIndex is written by savePlaybackState; 0 when absent.
    SharedPreferences prefs = getPreferences(0);
    if (prefs != null) {
      listIndex = prefs.getInt("listIndex", 0);
      if (layoutManager != null) {
        layoutManager.scrollToPosition(listIndex);
      }
    }
    if (playlist == null || audioService == null) {
      return;
    }
    // A requested track wins over first-track auto-play; either one plays only when the service is
    // stopped or paused on a different playlist, so a track already playing or paused here is left
    // alone.
    if (autoPlayTrack >= 0) {
      boolean samePlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
      if (audioService.isStopped() || 
          (audioService.isPaused() && !samePlaylist)) {
        playTrack(autoPlayTrack);
      }
      // Cleared whether or not it played, so the request runs once.
      autoPlayTrack = -1;
    } else if (autoPlayOnStart) {
      boolean samePlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
      if (audioService.isStopped() || 
          (audioService.isPaused() && !samePlaylist)) {
        playTrack(0);
      }
    } else {
      return;
    }
    // Reached only after one of the two branches ran with playlist and service present, so
    // autoPlayOnStart stays set until then.
    autoPlayOnStart = false;
  }

  /**
   * Keeps the toolbar title colour from the palette callback unless it reports -1.
   */
  @Override
  protected void onToolbarSwatchReady(int titleColor, int bodyColor) {
    if (titleColor != -1) {
      toolbarColor = titleColor;
    }
  }

  private Playlist.ShuffleMode getPlayOrder() {
    Playlist.ShuffleMode playOrder = Playlist.ShuffleMode.SEQUENTIAL;
    if (playOrder == null) {
      if (playlist != null) {
        return playlist.shuffleMode;
      }
      if (audioService != null) {
        return audioService.getShuffleMode();
      }
      playOrder = Playlist.ShuffleMode.SEQUENTIAL;
    }
    return playOrder;
  }

  /**
   * Ignores negative positions; otherwise opens the episode screen for that index, handing the
   * playlist to the manager first, and routes the launch through AdLoader.launch.
   */
  @Override
  public void onItemClick(int position) {
    if (position < 0) {
      return;
    }
    Intent intent = new Intent(this, Podcast36453_Episode.class);
    intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
    intent.putExtra("TRACK_INDEX", position);
    Podcast36453_PlaylistManager.setCurrentPlaylist(playlist);
    AdLoader.launch(this, new ActivityLauncher(this, intent));
  }

  @Override
  protected String getActivityTitleForAnalytics() {
    return getString(R.string.Podcast36453_activity_title);
  }

  /**
   * Writes the first fully visible row, 0 when none is fully visible, and with a playlist also the
   * player state name and current index, committing synchronously.
   */
  private void savePlaybackState() {
    if (layoutManager != null) {
      int firstCompletelyVisibleItemPosition = layoutManager.findFirstCompletelyVisibleItemPosition();
      if (firstCompletelyVisibleItemPosition == -1) {
        firstCompletelyVisibleItemPosition = 0;
      }

      SharedPreferences prefs = getPreferences(0);
      if (prefs != null) {
        SharedPreferences.Editor editor = prefs.edit();
        if (editor != null) {
          editor.putInt("listIndex", firstCompletelyVisibleItemPosition);
          if (playlist != null) {
            editor.putString("playerState", playlist.playerState.name());
            editor.putInt("currentTrack", playlist.getCurrentIndex());
          }
          editor.commit();
        }
      }
    }
  }

  private static String getAnalyticsEventName() {
      return "Podcast".toLowerCase() + "_event";
  }

  /**
   * True only when the service is connected and holds the same playlist; the audio receiver, prev
   * and next use it to decide whether the service or the local cursor is in charge.
   */
  private boolean isPlayingThisPlaylist() {
    return audioService != null && playlist != null
      && playlist.isSamePlaylist(audioService.getPlaylist());
  }

  /**
   * On connect the service reference is unwrapped from ServiceBinder. A service holding the same
   * non-empty playlist has its object adopted so list and service share one cursor, an empty or
   * missing one receives this playlist, and a different playlist is left alone.
   */
  private ServiceConnection audioConnection = new ServiceConnection() {
    @Override
    public void onServiceConnected(ComponentName className, IBinder service) {
      audioService = (AudioService) ((ServiceBinder) service).serviceReference.get();
      audioServiceBound = true;
      if (playlist != null && audioService != null) {
        Playlist servicePlaylist = audioService.getPlaylist();
        if (servicePlaylist != null && servicePlaylist.size() != 0) {
          if (playlist.isSamePlaylist(servicePlaylist)) {
            playlist = servicePlaylist;
            audioService.playerType = 2;
            audioService.setAutoStart(true);
            PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
            if (adapter != null) {
              adapter.setPlaylist(servicePlaylist);
            }
          }
        } else {
          audioService.setPlaylist(playlist);
          audioService.playerType = 2;
          audioService.setAutoStart(true);
        }

        // A cache sync runs on each connect with a playlist so item states reflect what the
        // service is playing.
        cacheSyncTask = new CacheSyncTask();
        if (cacheSyncTask != null) {
          cacheSyncTask.execute();
        }

        // Auto-play here starts only if the service is stopped, or paused on another playlist.
        // Both flags are cleared even when nothing played, so a later rebind does not start the
        // track again.
        boolean startPlayback = audioService.isStopped() || (audioService.isPaused() && !playlist.isSamePlaylist(audioService.getPlaylist()));
        if (autoPlayTrack >= 0) {
            if (startPlayback) {
                playTrack(autoPlayTrack);
            }
            autoPlayTrack = -1;
            autoPlayOnStart = false;
        } else if (autoPlayOnStart) {
            if (startPlayback) {
                playTrack(0);
            }
            autoPlayOnStart = false;
        }
      }
      // The menu is rebuilt so go to current track reflects the newly connected service.
      supportInvalidateOptionsMenu();
    }

    // Only the flag is cleared; the audioService reference stays until onDestroy.
    @Override
    public void onServiceDisconnected(ComponentName componentName) {
      audioServiceBound = false;
    }
  };

  /**
   * On connect the cache service selects the shared cache file and loads this podcast's file; a
   * LOADED broadcast for either name triggers another sync in AudioCacheServiceReceiver.
   */
  private ServiceConnection cacheConnection = new ServiceConnection() {
    @Override
    public void onServiceConnected(ComponentName className, IBinder service) {
      cacheService = (AudioCacheService) ((ServiceBinder) service).serviceReference.get();
      cacheBound = true;

      cacheService.selectFile("audio_cache.dat");
      cacheService.loadFromStorage("Podcast36453_cache.dat");

      if (audioService != null) {
        if (playlist != null && playlist.isSamePlaylist(audioService.getPlaylist())) {
          audioService.setAutoStart(true);
        }
      }

      // Gives the adapter the cache so rows can show download state; onStop and disconnection set
      // it back to null.
      PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
      if (adapter != null) {
        adapter.setCacheListener(cacheService);
      }

      // Syncs once right away as well, without waiting for LOADED.
      cacheSyncTask = new CacheSyncTask();
      if (cacheSyncTask != null) {
        cacheSyncTask.execute();
      }
    }

    @Override
    public void onServiceDisconnected(ComponentName componentName) {
      cacheBound = false;
      cacheSource = null;

      PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
      if (adapter != null) {
        adapter.setCacheListener(null);
      }
    }
  };

  /**
   * Builds the episode context menu with group ids naming actions (11 download and play, 12
   * download, 13 cancel download, 14 stream, 15 play, 16 pause, 17 stop, 18 rewind, 19 delete, 4
   * share) and the position as item id; onContextItemSelected decodes them. Without a cache
   * service only share is offered.
   */
  @Override
  public void onCreateItemContextMenu(ContextMenu menu, int position) {
    if (playlist == null || !playlist.isValidIndex(position)) {
        return;
    }
    AudioItem item = playlist.getItem(position);
    if (item != null) {
      menu.setHeaderTitle(item.title);
    } else {
      menu.setHeaderTitle(R.string.audio_context_menu_title);
    }
    if (cacheService != null) {
      boolean iArePlaying = false;
      boolean trackIsPlaying = false;
      // Remote episodes that are neither local files nor cached get download and stream choices
      // based on their cache status; cached or local ones get the play-state choices in the else
      // branch.
      if (item != null && item.isRemote() && !item.isLocalFile() && !cacheService.isCached(item.url)) {
        if (downloadMenuEnabled) {
          String itemUrl = item.url;
          CacheItem.CacheStatus status;
          // Downloads are offered unless the status is QUEUED, DOWNLOADING, DOWNLOADED or PLAYING;
          // download and play is also hidden while STREAMING.
          boolean canDownload = cacheService != null
              && (status = cacheService.getState(itemUrl)) != CacheItem.CacheStatus.QUEUED
              && status != CacheItem.CacheStatus.DOWNLOADING
              && status != CacheItem.CacheStatus.DOWNLOADED
              && status != CacheItem.CacheStatus.PLAYING;
          if (canDownload) {
            if (cacheService.getState(item.url) != CacheItem.CacheStatus.STREAMING) {
              menu.add(11, position, 0,
                R.string.audio_context_menu_download_and_play);
            }
            menu.add(12, position, 0,
              R.string.audio_context_menu_download);
          }
        }
        String itemUrl = item.url;
        boolean isDownloading = cacheService != null
            && cacheService.getState(itemUrl) == CacheItem.CacheStatus.DOWNLOADING;
        if (isDownloading) {
          menu.add(13, position, 0,
            R.string.audio_context_menu_cancel_download);
        }
        CacheItem.CacheStatus status;
        // Stream is offered unless the status is STREAMING, DOWNLOADING, DOWNLOADED or PLAYING, so
        // a QUEUED item can still be streamed.
        boolean canStream = cacheService != null
            && (status = cacheService.getState(itemUrl)) != CacheItem.CacheStatus.STREAMING
            && status != CacheItem.CacheStatus.DOWNLOADING
            && status != CacheItem.CacheStatus.DOWNLOADED
            && status != CacheItem.CacheStatus.PLAYING;
        if (canStream) {
          menu.add(14, position, 0,
            R.string.audio_context_menu_stream);
        }
        // A row counts as playing only when the service holds this playlist and its cursor is on
        // that position.
        iArePlaying = audioService != null && playlist.isSamePlaylist(audioService.getPlaylist());
        trackIsPlaying = iArePlaying && playlist.isCurrentIndex(position);
        if (trackIsPlaying && audioService.isPlaying()) {
          menu.add(16, position, 0,
            R.string.audio_context_menu_pause);
        }
        // Rewind appears for the current track when the service position is past 0, and for other
        // tracks when the cache holds a stored position past 0.
        if (trackIsPlaying && (audioService.isPlaying() || 
            audioService.isPaused())) {
          menu.add(17, position, 0,
            R.string.audio_context_menu_stop);
          if (audioService != null && 
              audioService.getPosition() > 0) {
            menu.add(18, position, 0,
                R.string.audio_context_menu_rewind);
          }
        } else if (cacheService.getProgress(item.url) > 0) {
          menu.add(18, position, 0,
              R.string.audio_context_menu_rewind);
        }
      } else {
        iArePlaying = audioService != null && playlist.isSamePlaylist(audioService.getPlaylist());
        trackIsPlaying = iArePlaying && playlist.isCurrentIndex(position);
        // This branch reads the playlist's playerState, the value syncWithServicePlaylist copies
        // from the service, rather than asking the service.
        AudioService.PlaybackState playbackState = playlist.playerState;
        // Play is shown unless this track is current and Playing; pause while Playing or
        // Preparing; stop unless Stopped.
        if (!trackIsPlaying || playbackState != AudioService.PlaybackState.Playing) {
          menu.add(15, position, 0,
            R.string.audio_context_menu_play);
        }
        if (trackIsPlaying) {
          if (playbackState == AudioService.PlaybackState.Playing ||
              playbackState == AudioService.PlaybackState.Preparing) {
            menu.add(16, position, 0,
              R.string.audio_context_menu_pause);
          }
          if (playbackState != AudioService.PlaybackState.Stopped) {
            menu.add(17, position, 0,
              R.string.audio_context_menu_stop);
          }
          if (audioService != null && 
              audioService.getPosition() > 0) {
              menu.add(18, position, 0,
                  R.string.audio_context_menu_rewind);
            }
        } else if (cacheService.getProgress(item.url) > 0) {
          menu.add(18, position, 0,
              R.string.audio_context_menu_rewind);
        }
        // Delete is offered only for cached items.
        if (item != null && cacheService.isCached(item.url)) {
          menu.add(19, position, 0,
            R.string.audio_context_menu_delete);
        }
      }
    }
    // Share is added last and does not depend on the cache service.
    if (shareEnabled) {
      menu.add(4, position, 0, R.string.audio_context_menu_share);
    }
  }

  /**
   * Builds the PendingIntent that starts AudioService with PLAY for one track, carrying the
   * playlist id, the manager's action prefix, an optional title and a nested PendingIntent that
   * starts the manager's load of the saved JSON file. It is handed to the cache service with
   * downloads that should auto-play.
   */
  static PendingIntent buildPlayIntent(Context context, Playlist playlist, int trackIndex, String title,
      int requestCode) {
    Intent intent = new Intent("com.mivorio.dev661033.app945972.audio.action.PLAY", null, context,
        AudioService.class);
    intent.putExtra("com.mivorio.dev661033.app945972.extra.TRACK_INDEX", trackIndex);
    intent.putExtra("com.mivorio.dev661033.app945972.extra.PLAYER_TYPE", 2);
    if (playlist != null) {
      intent.putExtra("com.mivorio.dev661033.app945972.extra.PLAYLIST_ID", playlist.id);
    }
    intent.putExtra("com.mivorio.dev661033.app945972.extra.PLAYLIST_MANAGER_PREFIX",
        Podcast36453_PlaylistManager.getActionPrefix());
    if (title != null && !title.isEmpty()) {
      intent.putExtra("com.mivorio.dev661033.app945972.extra.TITLE", title);
    }
    // The nested intent gets its own RequestCodes.next code; PendingIntents whose intents differ
    // only in extras are matched by request code, so distinct codes keep an earlier one from being
    // reused.
    Intent loadIntent = Podcast36453_PlaylistManager.createLoadIntent(context, "Podcast36453_playlist.json");
    intent.putExtra("com.mivorio.dev661033.app945972.extra.PLAYLIST_LOAD_INTENT",
        PendingIntent.getService(context, RequestCodes.next(), loadIntent, 0));
    return PendingIntent.getService(context, requestCode, intent, 0);
  }

  /**
   * Decodes the context menu: the group id names the action and the item id is the episode
   * position. Handled groups return true; unknown groups and item id -1 go to the base class.
   */
  @Override
  public boolean onContextItemSelected(MenuItem item) {
    int itemId = item.getItemId();
    if (itemId == -1) {
      return super.onContextItemSelected(item);
    }
    switch(item.getGroupId()) {
    case 1:
      if (ringtoneEnabled) {
        // Ringtone, notification and alarm go through two permission steps, write settings first
        // when missing and then storage, each of which may finish later in onActivityResult or
        // onRequestPermissionsResult.
        if (canWriteSettings()) {
          requestStoragePermissionAndSet(1, itemId);
        } else {
          requestWriteSettingsPermission(1, itemId);
        }
      }
      break;
    case 2:
      if (notificationEnabled) {
        if (canWriteSettings()) {
          requestStoragePermissionAndSet(2, itemId);
        } else {
          requestWriteSettingsPermission(2, itemId);
        }
      }
      break;
    case 3:
      if (alarmEnabled) {
        if (canWriteSettings()) {
          requestStoragePermissionAndSet(3, itemId);
        } else {
          requestWriteSettingsPermission(3, itemId);
        }
      }
      break;
    // Share builds the text from that episode, falling back to the app name, and shows a toast
    // when the item or the playlist is missing.
    case 4:
      if (shareEnabled) {
        Intent intent = null;
        String message;
        if (playlist != null) {
          AudioItem audioItem = playlist.getItem(itemId);
          if (audioItem != null) {
            message = buildListeningToText(audioItem);
            if (message.length() == 0) {
              message = getString(R.string.listening_to,
                  ResourceNames.getName(this, fallbackNameId));
            }
            intent = new Intent(Intent.ACTION_SEND);
            intent.setType("text/plain");
            intent.putExtra(Intent.EXTRA_TEXT, message);
          } else {
            Toast.makeText(this, R.string.error_could_not_get_selected_item, 
                Toast.LENGTH_LONG).show();
          }
        } else {
          Toast.makeText(this, R.string.error_no_playlist, 
              Toast.LENGTH_LONG).show();
        }
        if (intent != null) {
          startActivity(intent);
          return true;
        }
      }
      break;
    // Info stores the episode and shows the progress dialog, whose onPrepareDialog starts the
    // lookup.
    case 6:
        if (playlist != null) {
            AudioItem audioItem = playlist.getItem(itemId);
            if (audioItem != null) {
                audioItem.type.isLiveStream();
                pendingTrackInfoItem = audioItem;
                showDialog(3);
            }
        }
        break;
    // Download and play applies only to remote, non-live items; it goes straight to the bound
    // cache service, or, when not bound, through a DOWNLOAD intent with AUTOPLAY and the play
    // PendingIntent as extras.
    case 11:
        if (playlist != null) {
            AudioItem audioItem = playlist.getItem(itemId);
            if (audioItem != null) {
                if (audioItem.isRemote()
                        && !audioItem.type.isLiveStream()) {
                    int requestCode = RequestCodes.next();
                    PendingIntent playIntent = buildPlayIntent(this, playlist, itemId, 
                            audioItem.title, requestCode);
                    if (playIntent != null) {
                      if (cacheService != null) {
                        cacheService.startDownload(audioItem.url, 
                          false,
                          true, playIntent);
                      } else {
                        Intent cacheIntent = new Intent(
                            "com.mivorio.dev661033.app945972.AudioCache.action.DOWNLOAD",
                            null,
                            getApplicationContext(),
                            AudioCacheService.class);
                        cacheIntent.putExtra("com.mivorio.dev661033.app945972.extra.FROM_URI",
                              audioItem.url);
                        cacheIntent.putExtra("com.mivorio.dev661033.app945972.extra.AUTOPLAY", true);
                        cacheIntent.putExtra("com.mivorio.dev661033.app945972.extra.AUTOPLAY_INTENT", playIntent);
                        startService(cacheIntent);
                      }
                      getAnalyticsEventName();
                      getActivityTitleForAnalytics();
                    } else {
                        Toast.makeText(this, R.string.error_unable_to_start_audio_service, 
                                Toast.LENGTH_LONG).show();
                        return true;
                    }
                }
            }
        }
        break;
    // Plain download queues the item without auto-play, through the same bound or intent paths.
    case 12:
        if (playlist != null) {
            AudioItem audioItem = playlist.getItem(itemId);
            if (audioItem != null) {
                if (audioItem.isRemote()
                        && !audioItem.type.isLiveStream()) {
                    if (cacheService != null) {
                        cacheService.queueDownload(audioItem.url, 
                                false);
                    } else {
                        Intent cacheIntent = new Intent(
                                "com.mivorio.dev661033.app945972.AudioCache.action.DOWNLOAD",
                                null,
                                getApplicationContext(),
                                AudioCacheService.class);
                          cacheIntent.putExtra("com.mivorio.dev661033.app945972.extra.FROM_URI",
                                audioItem.url);
                          cacheIntent.putExtra("com.mivorio.dev661033.app945972.extra.AUTOPLAY", false);
                          startService(cacheIntent);
                    }
                }
            }
        }
        break;
    // Cancel needs the bound cache service; without it nothing happens.
    case 13:
      if (playlist != null && cacheService != null) {
        AudioItem audioItem = playlist.getItem(itemId);
        if (audioItem != null) {
          cacheService.cancelDownload(audioItem.url);
        }
      }
      break;
    // Stream and play both go through playTrack, which adds a SEEK_TO from the cached progress.
    case 14:
    case 15:
      playTrack(itemId);
      getAnalyticsEventName();
      getActivityTitleForAnalytics();
      break;
    // Pause and stop act only when the chosen row is the service's current track of this playlist.
    case 16: {
      boolean trackIsPlaying = false;
      if (audioService != null && playlist != null) {
        boolean iArePlaying = playlist.isSamePlaylist(audioService.getPlaylist());
        trackIsPlaying = iArePlaying && playlist.isCurrentIndex(itemId);
      }
      if (trackIsPlaying) {
        audioService.playerType = 2;
        audioService.setAutoStart(true);
        Intent intent = new Intent(audioService.getPauseAction(), 
            null, this, audioService.getClass());
        startService(intent);
      }
      break;
    }
    case 17: {
      boolean trackIsPlaying = false;
      if (audioService != null && playlist != null) {
        boolean iArePlaying = playlist.isSamePlaylist(audioService.getPlaylist());
        trackIsPlaying = iArePlaying && playlist.isCurrentIndex(itemId);
      }
      if (trackIsPlaying) {
        audioService.playerType = 2;
        audioService.setAutoStart(true);
        Intent intent = new Intent(audioService.getStopAction(),
            null, this, audioService.getClass());
        startService(intent);
      }
      break;
    }
    // Rewind seeks the current track to 0 through the service, and for any track resets the stored
    // progress so the next playTrack starts from the beginning; the list is redrawn when either
    // happened.
    case 18: {
        boolean wasPlaying = false;
        if (audioService != null && playlist != null) {
          boolean iArePlaying = playlist.isSamePlaylist(audioService.getPlaylist());
          boolean trackIsPlaying = iArePlaying && playlist.isCurrentIndex(itemId);
          if (trackIsPlaying) {
            audioService.playerType = 2;
            audioService.setAutoStart(true);
            audioService.seekTo(0);
            wasPlaying = true;
            if (cacheService != null) {
              cacheService.setProgress(playlist.urlAt(itemId), 0);
            }
          } else if (cacheService != null) {
            cacheService.setProgress(playlist.urlAt(itemId), 0);
            wasPlaying = true;
          }
          if (wasPlaying) {
            RecyclerView.Adapter adapter = recyclerView.getAdapter();
            if (adapter != null) {
              adapter.notifyDataSetChanged();
            }
          }
        }
        break;
    }
    // Delete uses the bound service or a DELETE intent; the DELETED broadcast then shows a toast
    // for URLs in this playlist.
    case 19:
      if (playlist != null) {
        AudioItem audioItem = playlist.getItem(itemId);
        if (audioItem != null) {
          if (cacheService != null) {
            cacheService.deleteCachedFile(audioItem.url);
          } else {
            Intent cacheIntent = new Intent(
                "com.mivorio.dev661033.app945972.AudioCache.action.DELETE",
                null,
                getApplicationContext(),
                AudioCacheService.class);
            cacheIntent.putExtra("com.mivorio.dev661033.app945972.extra.FROM_URI",
                audioItem.url);
            startService(cacheIntent);
          }
        }
      }
      break;
    default:
      return super.onContextItemSelected(item);
    }
    return true;
  }

  /**
   * Stores the text for onSaveInstanceState and shows it in track_title; the view is looked up
   * again after playTrack or onStop clear the cached field.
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
   * Moves the playlist cursor, hands the playlist to the service and sends PLAY for the index,
   * resuming at the cached position when one is stored, and binds the service if needed. Nothing
   * is sent when the adapter has no item at that index or no service is connected, though the
   * cursor has already moved.
   */
  private void playTrack(int index) {
    if (playlist != null) {
      playlist.setCurrentIndex(index);
    }
    PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
    AudioItem nextItem = null;
    if (adapter != null) {
      nextItem = (AudioItem) adapter.getItem(index);
    }
    if (nextItem != null && audioService != null) {
      audioService.setPlaylist(playlist);
      audioService.playerType = 2;
      audioService.setAutoStart(true);
      Intent intent = new Intent(audioService.getPlayAction(), 
          null, this, audioService.getClass());
      intent.putExtra("com.mivorio.dev661033.app945972.extra.TRACK_INDEX", index);
      if (cacheService != null) {
        int seekPosition = cacheService.getProgress(nextItem.url);
        // A cached progress of 0 still sends SEEK_TO 0; negative values send nothing.
        if (seekPosition >= 0) {
          intent.putExtra("com.mivorio.dev661033.app945972.extra.SEEK_TO", seekPosition);
        }
      }
      startService(intent);
      
      trackTitleView = null;
      if (!audioServiceBound) {
        audioServiceStartRequested = true;
        // The PLAY intent itself is used for the bind, and audioServiceStartRequested stops
        // onStart from binding again.
        bindService(intent, audioConnection, BIND_AUTO_CREATE);
      }
    }
  }

  // Brings the loaded playlist in line with the one the audio service is playing.
  private void syncWithServicePlaylist(Playlist newPlaylist) {
    // Needs both a service and a new playlist; otherwise nothing changes.
    if (audioService != null && newPlaylist != null) {
      Playlist servicePlaylist = audioService.getPlaylist();
      if (servicePlaylist != null) {
        Playlist.sync();
        // sameAs is checked against the playlist field, and both callers assign newPlaylist
        // to that field first. When the service holds another playlist that is not the same by
        // isSamePlaylist, the method returns without replacing it.
        if (!servicePlaylist.sameAs(playlist)) {
          if (!servicePlaylist.isSamePlaylist(newPlaylist)) {
            return;
          }
          // Starts from the service's cursor; when it is -1 or no longer points at the service's
          // current item, the new playlist is searched first for that item and then for its URL.
          // Example: a service cursor of 3 on another item, with the playing item at index 5 of
          // the new list, gives 5.
          int posToSet = servicePlaylist.getCurrentIndex();
          if (posToSet == -1 || !AudioItem.areSame(
                  servicePlaylist.getItem(posToSet),
                  audioService.getCurrentItem())) {
            AudioItem currentItem = audioService.getCurrentItem();
            if (currentItem != null) {
              posToSet = newPlaylist.indexOf(currentItem);
              if (posToSet == -1) {
                posToSet = newPlaylist.indexOf(currentItem.url);
              }
            } else {
              posToSet = -1;
            }
          }
          // An index of -1 or out of range leaves the new playlist's cursor untouched.
          if (newPlaylist.isValidIndex(posToSet)) {
            newPlaylist.setCurrentIndex(posToSet);
          }
        }
        // The service's state is copied whenever it has a playlist, so code reading playerState,
        // such as the context menu, sees it.
        newPlaylist.playerState = audioService.getState();
      }
      // The new playlist replaces the service's one at the end, including when the service had
      // none.
      audioService.setPlaylist(newPlaylist);
      audioService.playerType = 2;
    }
  }

  /**
   * False for a null service or a null or empty name; otherwise checks the file at the path the
   * cache service reports.
   */
  private boolean cachedFileExists(AudioCacheService cacheService, String fileName) {
    return cacheService != null && fileName != null && fileName.length() > 0
        && new File(cacheService.getFilePath(fileName)).exists();
  }

  /**
   * Background pass over the playlist that makes cache entries agree with files on storage and
   * with what the service plays; it returns Boolean true when any entry changed, and onPostExecute
   * redraws the list only then.
   */
  class CacheSyncTask extends AsyncTask {

    public CacheSyncTask() {
    }

    @Override
    protected Object doInBackground(final Object[] v) {
      // The service references are copied to locals at start, since onStop can null the fields on
      // the main thread while this runs.
      final AudioCacheService cacheService = Podcast36453.this.cacheService;
      final AudioService audioService = Podcast36453.this.audioService;
      boolean cacheContentChanged = false;
      if (playlist != null && cacheService != null) {
        // Readability gates the file checks and writability gates re-queueing QUEUED downloads.
        boolean storageReadable = StorageUtils.isExternalStorageAllowed();
        boolean storageWritable = StorageUtils.isExternalStorageAvailable();
        
        if (audioService != null) {
          boolean iArePlaying = playlist.isSamePlaylist(audioService.getPlaylist());
          AudioItem playingSong = iArePlaying ? audioService.getCurrentItem()
              : AudioItem.empty();
          int numSongs = playlist.size();
          // isCancelled is checked per item so cancel(true) in onStop ends the pass early.
          for (int ndx = 0; ndx < numSongs && !isCancelled(); ndx++) {
            AudioItem audioItem = playlist.getItem(ndx);
            if (audioItem == null) {
              continue;
            }
            String itemUrl = audioItem.url;
            boolean isPlayingSong = audioItem
                .isSameAs(playingSong);
            if (cacheService.hasEntry(itemUrl)) {
              CacheItem cacheItem = cacheService.getItem(itemUrl);
              // Saved entries whose file is gone or unreadable are marked unsaved; DOWNLOADED but
              // unsaved entries become saved when the file exists and go back to NONE otherwise.
              if (cacheItem.saved) {
                if (!(storageReadable && cachedFileExists(cacheService, cacheItem.fileName))) {
                  cacheService.setSaved(itemUrl, 
                      false);
                  cacheContentChanged = true;
                }
              } else if (cacheItem.status == CacheItem.CacheStatus.DOWNLOADED) {
                if (storageReadable && cachedFileExists(cacheService, cacheItem.fileName)) {
                  cacheService.setSaved(
                      itemUrl, true);
                } else {
                  cacheService.setState(itemUrl, 
                      CacheItem.CacheStatus.NONE);
                }
                cacheContentChanged = true;
              }
              CacheItem.CacheStatus cacheStatus = cacheItem.status;
              // Queued downloads of remote, non-live items are queued again; PLAYING or STREAMING
              // entries that are not the service's current track become STOPPED.
              if (storageWritable && 
                  cacheStatus == CacheItem.CacheStatus.QUEUED) {
                if (audioItem.isRemote() && 
                    !audioItem.type.isLiveStream()) {
                  cacheService.queueDownload(audioItem.url, false);
                }
              } else if ((cacheStatus == CacheItem.CacheStatus.PLAYING ||
                  cacheStatus == CacheItem.CacheStatus.STREAMING)
                  && (!iArePlaying || !isPlayingSong)) {
                cacheService.setState(itemUrl, CacheItem.CacheStatus.STOPPED);
                cacheContentChanged = true;
              }
            }
            // The service's current track then gets STREAMING, PLAYING or PAUSED from the service,
            // overriding whatever was set above.
            if (iArePlaying && isPlayingSong) {
              if (audioService.isPlaying()) {
                if (audioService.isStreaming()) {
                  cacheService.setState(itemUrl, CacheItem.CacheStatus.STREAMING);
                } else {
                  cacheService.setState(itemUrl, CacheItem.CacheStatus.PLAYING);
                }
                cacheContentChanged = true;
              } else if (audioService.isPaused()) {
                cacheService.setState(itemUrl, CacheItem.CacheStatus.PAUSED);
                cacheContentChanged = true;
              }
            }
          }
        } else {
          // Without a service only the file checks run; an entry that needs no change continues
          // without setting the flag.
          int numSongs = playlist.size();
          for (int ndx = 0; ndx < numSongs && !isCancelled(); ndx++) {
            AudioItem audioItem = playlist.getItem(ndx);
            if (audioItem == null) {
              continue;
            }
            String itemUrl = audioItem.url;
            if (cacheService.hasEntry(itemUrl)) {
              CacheItem cacheItem = cacheService.getItem(itemUrl);
              if (cacheItem.saved) {
                if (storageReadable && cachedFileExists(cacheService, cacheItem.fileName)) {
                  continue;
                }
                cacheService.setSaved(itemUrl, 
                    false);
              } else {
                if (cacheItem.status != CacheItem.CacheStatus.DOWNLOADED) {
                  continue;
                }
                if (storageReadable && cachedFileExists(cacheService, cacheItem.fileName)) {
                  cacheService.setSaved(
                      itemUrl, true);
                } else {
                  cacheService.setState(itemUrl, 
                      CacheItem.CacheStatus.NONE);
                }
              }
              cacheContentChanged = true;
            }
          }
        }
      }
      return new Boolean(cacheContentChanged);
    }

    @Override
    protected void onCancelled() {
    }

    @Override
    protected void onPostExecute(Object result) {
      Boolean cacheContentChanged = (Boolean)result;
      // Results of a cancelled task are ignored.
      if (!isCancelled()) {
        if (cacheContentChanged && recyclerView != null) {
          RecyclerView.Adapter adapter = recyclerView.getAdapter();
          if (adapter != null) {
            adapter.notifyDataSetChanged();
          }
        }
      }
    }
  }

  /**
   * Reacts to cache service broadcasts, delivered by LocalBroadcastManager on the main thread.
   */
  public class AudioCacheServiceReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
      String action = intent.getAction();
      // Any status change redraws the whole list.
      if ("com.mivorio.dev661033.app945972.AudioCache.broadcast.STATUS_CHANGE".equals(action)) {
        RecyclerView.Adapter adapter = recyclerView.getAdapter();
        if (adapter != null) {
          adapter.notifyDataSetChanged();
        }
      } else if ("com.mivorio.dev661033.app945972.AudioCache.broadcast.DOWNLOADED".equals(action) ||
          "com.mivorio.dev661033.app945972.AudioCache.broadcast.ALREADY_IN_CACHE".equals(action)) {
        String fromUri = intent.getStringExtra("com.mivorio.dev661033.app945972.extra.FROM_URI");
        if (fromUri != null && fromUri.length() > 0 && playlist != null) {
          playlist.indexOf(fromUri);
        }
      } else if ("com.mivorio.dev661033.app945972.AudioCache.broadcast.DELETED".equals(action)) {
        String fromUri = intent.getStringExtra("com.mivorio.dev661033.app945972.extra.FROM_URI");
        // The deletion toast appears only for URLs in this playlist.
        if (fromUri != null && fromUri.length() > 0 && playlist != null
            && playlist.indexOf(fromUri) != -1) {
          Toast.makeText(Podcast36453.this,
              R.string.downloaded_file_deleted, Toast.LENGTH_LONG).show();
        }
      } else if ("com.mivorio.dev661033.app945972.AudioCache.broadcast.LOADED".equals(action)) {
        // Only the two cache files this screen loads trigger a new sync and a redraw.
        String fileName = intent.getStringExtra("com.mivorio.dev661033.app945972.extra.FILENAME");
        boolean refresh = fileName != null &&
            (fileName.equals("audio_cache.dat") ||
                fileName.equals("Podcast36453_cache.dat"));
        if (refresh) {
          cacheSyncTask = new CacheSyncTask();
          if (cacheSyncTask != null) {
            cacheSyncTask.execute();
          }
          RecyclerView.Adapter adapter = recyclerView.getAdapter();
          if (adapter != null) {
            adapter.notifyDataSetChanged();
          }
        }
      } else if ("com.mivorio.dev661033.app945972.AudioCache.broadcast.ERROR".equals(action)) {
        // Cache errors are shown as a toast when they carry a non-empty message.
        String message = intent.getStringExtra("com.mivorio.dev661033.app945972.extra.ERROR_MESSAGE");
        if (message != null && message.length() > 0) {
          Toast.makeText(Podcast36453.this, 
              message, Toast.LENGTH_LONG).show();
        }
      }
    }
  }

  /**
   * Handles audio service broadcasts; all are ignored unless the service plays this playlist, so
   * updates for another playlist never touch this list.
   */
  public class AudioServiceReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
      String action = intent.getAction();
      if (!isPlayingThisPlaylist()) {
        return;
      }
      if ("com.mivorio.dev661033.app945972.broadcast.STATE_CHANGED".equals(action)) {
        intent.getStringExtra("com.mivorio.dev661033.app945972.extra.STATE");
        intent.getIntExtra(
            "com.mivorio.dev661033.app945972.extra.PLAYER_TYPE", 0);
        RecyclerView.Adapter adapter = recyclerView.getAdapter();
        if (adapter != null) {
          adapter.notifyDataSetChanged();
        }
      } else if ("com.mivorio.dev661033.app945972.broadcast.POSITION_CHANGED".equals(action)) {
        // The seek bar and time label follow the SEEK_POSITION extra, 0 when missing.
        if (seekBar != null) {
          int position = intent.getIntExtra(
              "com.mivorio.dev661033.app945972.extra.SEEK_POSITION", 0);
          seekBar.setProgress(position);
          if (currentTimeView == null) {
            currentTimeView = (TextView)findViewById(R.id.time_current);
          }
          if (currentTimeView != null) {
            currentTimeView.setText(TimeFormatter.formatMillis(position));
          }
        }
      } else if ("com.mivorio.dev661033.app945972.broadcast.ERROR".equals(action)) {
        // Errors replace the status text, which is saved across recreation.
        String error = intent.getStringExtra("com.mivorio.dev661033.app945972.extra.ERROR_MESSAGE");
        if (error != null) {
          setStatusText(error);
        }
      }
    }
  }

  public class SetRingtoneReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
      String action = intent.getAction();
      if (!"com.mivorio.dev661033.app945972.SetRingtoneService.RINGTONE_SET".equals(action)) {
        "com.mivorio.dev661033.app945972.SetRingtoneService.ERROR".equals(action);
      }
    }
  }

  /**
   * Receives the playlist manager's results: a loaded or expanded playlist replaces the current
   * one, a failed load starts an expansion, and errors end the spinner when they come from
   * expansion.
   */
  public class PlaylistManagerReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
      String action = intent.getAction();
      if ("com.mivorio.dev661033.app945972.Podcast36453.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
        // Computed before the field is replaced, so it compares the service with the previous
        // playlist; also true when the service has no playlist.
        boolean isPlayingTrack = audioService != null &&
          (audioService.getPlaylist() == null ||
            audioService.getPlaylist().isSamePlaylist(playlist));
        Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
        Playlist.ShuffleMode playOrder = getPlayOrder();
        // The manager's current playlist is adopted with repeat OFF, then synced with the service,
        // bound to the list and written back to file.
        Playlist currentPlaylist = Podcast36453_PlaylistManager.getCurrentPlaylist();
        if (currentPlaylist != null) {
          playlist = currentPlaylist;
          playlist.repeatMode = repeatMode;
          playlist.shuffleMode = playOrder;
          syncWithServicePlaylist(playlist);
          setupAdapter();
          savePlaylist();
          if (isPlayingTrack) {
            audioService.setPlaylist(playlist);
            audioService.playerType = 2;
          }
          supportInvalidateOptionsMenu();
        }
      } else if ("com.mivorio.dev661033.app945972.Podcast36453.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
        // No saved playlist could be loaded, so it is built by expansion.
        expandPlaylist();
      } else if ("com.mivorio.dev661033.app945972.Podcast36453.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
        boolean isPlayingTrack = audioService != null &&
          (audioService.getPlaylist() == null || 
            audioService.getPlaylist().isSamePlaylist(playlist));
        Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
        Playlist.ShuffleMode playOrder = getPlayOrder();
        Playlist currentPlaylist = Podcast36453_PlaylistManager.getCurrentPlaylist();
        if (currentPlaylist != null) {
          playlist = currentPlaylist;
          playlist.repeatMode = repeatMode;
          playlist.shuffleMode = playOrder;
          syncWithServicePlaylist(playlist);
          setupAdapter();
          if (isPlayingTrack) {
            audioService.setPlaylist(playlist);
            audioService.playerType = 2;
          }
          supportInvalidateOptionsMenu();
        }
        // The spinner is hidden even when the manager returned no playlist.
        hideRefreshProgress();
      } else if ("com.mivorio.dev661033.app945972.Podcast36453.PlaylistManager.broadcast.ERROR".equals(action)) {
        String statusValue = intent.getStringExtra("com.mivorio.dev661033.app945972.PlaylistManager.extra.STATUS");
        if (statusValue != null) {
          // valueOf throws IllegalArgumentException for a status name that is not a PlaylistStatus
          // constant.
          PlaylistStatus playlistStatus = 
            PlaylistStatus.valueOf(statusValue);
          switch(playlistStatus) {
          case ERROR_SAVING:
          case ERROR_LOADING:
            break;
          // Only expansion errors end the spinner; load and save errors change nothing here.
          case ERROR_EXPANDING:
            hideRefreshProgress();
            break;
          default:
            break;
          }
        }
      }
    }
  }

  /**
   * Before API 23 system settings are writable without asking, so this returns true; from 23 on it
   * asks Settings.System.canWrite.
   */
  private boolean canWriteSettings() {
    boolean canWrite = true;
    if (Build.VERSION.SDK_INT >= 23) {
      canWrite = Settings.System.canWrite(this);
    }
    return canWrite;
  }

  /**
   * Remembers the request and asks for confirmation; OK opens the system write-settings screen for
   * this package with request code 50, and any other button or a cancel drops the request.
   */
  private void requestWriteSettingsPermission(int type, int index) {
    pendingSetType = type;
    pendingItemIndex = index;
    showConfirmDialog(getString(R.string.write_settings_permission_request), 
        new DialogInterface.OnClickListener() {

            @Override
            public void onClick(DialogInterface dialog, int button) {
              switch(button) {
              case DialogInterface.BUTTON_POSITIVE:
                Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                intent.setData(Uri.parse("package:com.mivorio.dev661033.app945972"));
                startActivityForResult(intent, WRITE_SETTINGS_ACTIVITY_REQUEST_CODE);
                break;
              case DialogInterface.BUTTON_NEGATIVE:
                pendingSetType = -1;
                pendingItemIndex = -1;
                break;
              default:
                pendingSetType = -1;
                pendingItemIndex = -1;
                break;
              }
            }
          }, new DialogInterface.OnCancelListener() {

            @Override
            public void onCancel(DialogInterface dialog) {
              pendingSetType = -1;
              pendingItemIndex = -1;
            }
          });
  }

  /**
   * On return from the settings screen the permission is checked again rather than reading
   * resultCode, and the request moves on to the storage step only if both pending values are still
   * set.
   */
  @Override
  protected void onActivityResult(int requestCode, int resultCode, Intent data) {
    switch(requestCode) {
    case WRITE_SETTINGS_ACTIVITY_REQUEST_CODE:
      if (canWriteSettings()) {
        if (pendingSetType != -1 && pendingItemIndex != -1) {
          requestStoragePermissionAndSet(pendingSetType, pendingItemIndex);
        }
      } else {
        pendingSetType = -1;
        pendingItemIndex = -1;
      }
      
      break;
    }
    super.onActivityResult(requestCode, resultCode, data);
  }

  /**
   * Second step of setting a ringtone: with storage permission it calls setAsRingtone at once,
   * otherwise it requests the permission, first explaining why when the platform asks for a
   * rationale. The type doubles as the request code so onRequestPermissionsResult knows which type
   * to set.
   */
  private void requestStoragePermissionAndSet(int type, int index) {
    pendingSetType = type;
    pendingItemIndex = index;
    if (ContextCompat.checkSelfPermission(this,
        Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
      if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
        showConfirmDialog(getString(R.string.file_save_permission_request), 
            new DialogInterface.OnClickListener() {

              @Override
              public void onClick(DialogInterface dialog, int button) {
                switch(button) {
                case DialogInterface.BUTTON_POSITIVE:
                  ActivityCompat.requestPermissions(Podcast36453.this, 
                      new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                      pendingSetType);
                  break;
                case DialogInterface.BUTTON_NEGATIVE:
                  pendingSetType = -1;
                  pendingItemIndex = -1;
                  break;
                default:
                  pendingSetType = -1;
                  pendingItemIndex = -1;
                  break;
                }
              }
            }, new DialogInterface.OnCancelListener() {

              @Override
              public void onCancel(DialogInterface dialog) {
                pendingSetType = -1;
                pendingItemIndex = -1;
              }
            });
      } else {
          ActivityCompat.requestPermissions(this, 
                  new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                  type);
      }

    } else {
      // Types 1, 2 and 3 map to ringtone, notification and alarm; other values do nothing but
      // still clear the pending request.
      switch(type) {
        case Podcast36453.RINGTONE_TYPE:
          setAsRingtone(index, RingtoneManager.TYPE_RINGTONE);
          break;
        case Podcast36453.NOTIFICATION_TYPE:
          setAsRingtone(index, RingtoneManager.TYPE_NOTIFICATION);
          break;
        case Podcast36453.ALARM_TYPE:
          setAsRingtone(index, RingtoneManager.TYPE_ALARM);
          break;
        default:
          break;
      }
      pendingSetType = -1;
      pendingItemIndex = -1;
    }
  }

  /**
   * Request code for the write-settings screen, matched in onActivityResult.
   */
  private static final int WRITE_SETTINGS_ACTIVITY_REQUEST_CODE = 50;
  /**
   * These three values serve at once as context menu group ids, pendingSetType values and storage
   * permission request codes.
   */
  private static final int RINGTONE_TYPE = 1;
  private static final int NOTIFICATION_TYPE = 2;
  private static final int ALARM_TYPE = 3;

  /**
   * Checks mounted external storage, a valid index, a non-live item and, for ringtones only, a
   * phone radio, showing the reason when one fails; then starts SetRingtoneService with the item,
   * the playlist folder and the type.
   */
  private void setAsRingtone(int index, int ringtoneType) {
    boolean cardReady = Environment.MEDIA_MOUNTED
        .equals(Environment.getExternalStorageState());
    if (cardReady) {
      if (playlist != null) {
        AudioItem item = null;
        if (playlist.isValidIndex(index)) {
          item = playlist.getItem(index);
        }
        if (item != null) {
          boolean liveStream = item.type.isLiveStream();
          if (liveStream) {
            String message = getString(
                R.string.unable_to_set_live_stream,
                getRingtoneTypeName(ringtoneType));
            Toast.makeText(this, message, 
                Toast.LENGTH_LONG).show();
            return;
          }
          TelephonyManager telephonyManager = (TelephonyManager)
              getSystemService(Context.TELEPHONY_SERVICE);
          // A missing TelephonyManager counts as a phone; only PHONE_TYPE_NONE blocks a ringtone,
          // so a device without a radio can still set notification and alarm sounds.
          boolean onCellNetwork = telephonyManager == null ||
            telephonyManager.getPhoneType() !=
            TelephonyManager.PHONE_TYPE_NONE;
          if (!onCellNetwork && ringtoneType == 
              RingtoneManager.TYPE_RINGTONE) {
            String message = getString(
                R.string.unable_to_set_ringtone_on_wifi);
            Toast.makeText(this, message, Toast.LENGTH_LONG)
              .show();
            return;
          }
          Intent intent = new Intent(this, SetRingtoneService.class);
          intent.putExtra("com.mivorio.dev661033.app945972.SetRingtoneService.AUDIO_ITEM", item);
          intent.putExtra("com.mivorio.dev661033.app945972.SetRingtoneService.AUDIO_FOLDER", 
              playlist.folder);
          intent.putExtra("com.mivorio.dev661033.app945972.SetRingtoneService.RINGTONE_TYPE",
              ringtoneType);
          startService(intent);
        } else {
          Toast.makeText(this, 
              R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG)
            .show();
        }
      } else {
        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG)
          .show();
      }
    } else {
      String message = getString(
          R.string.unable_to_set_no_external_storage, 
          getRingtoneTypeName(ringtoneType));
      Toast.makeText(this, message, Toast.LENGTH_LONG).show();
    }
  }

  /**
   * Maps the three RingtoneManager types to display names; any other value throws
   * IllegalArgumentException, and every caller here passes one of the three.
   */
  private String getRingtoneTypeName(int ringtoneType) {
    int resId;
    switch(ringtoneType) {
      case RingtoneManager.TYPE_RINGTONE:
        resId = R.string.ringtone;
        break;
      case RingtoneManager.TYPE_NOTIFICATION:
        resId = R.string.notification_sound;
        break;
      case RingtoneManager.TYPE_ALARM:
        resId = R.string.alarm_sound;
        break;
      default:
        throw new IllegalArgumentException("Invalid type: " + 
            ringtoneType);
    }
    return getString(resId);
  }

  /**
   * One listener serves both OK and Cancel and tells them apart by button constant; the cancel
   * listener covers dismissal by back or by touching outside.
   */
  private void showConfirmDialog(String message, DialogInterface.OnClickListener buttonListener,
      DialogInterface.OnCancelListener cancelListener) {
    new android.support.v7.app.AlertDialog.Builder(this)
        .setMessage(message)
        .setPositiveButton(android.R.string.ok, buttonListener)
        .setNegativeButton(android.R.string.cancel, buttonListener)
        .setOnCancelListener(cancelListener).create().show();
  }

  /**
   * Request codes 1 to 3 are ringtone types; setAsRingtone runs with the stored index only when
   * the first result is granted, and an empty result array does nothing. The pending request is
   * cleared afterwards in every case, including codes passed to the base class.
   */
  @Override
  public void onRequestPermissionsResult(int requestCode,
      String permissions[], int[] grantResults) {
    switch(requestCode) {
    case RINGTONE_TYPE:
      if (grantResults.length > 0 &&
          grantResults[0] == PackageManager.PERMISSION_GRANTED) {
        setAsRingtone(pendingItemIndex, RingtoneManager.TYPE_RINGTONE);
      }
      break;
    case NOTIFICATION_TYPE:
      if (grantResults.length > 0 &&
          grantResults[0] == PackageManager.PERMISSION_GRANTED) {
        setAsRingtone(pendingItemIndex, RingtoneManager.TYPE_NOTIFICATION);
      }
      break;
    case ALARM_TYPE:
      if (grantResults.length > 0 &&
          grantResults[0] == PackageManager.PERMISSION_GRANTED) {
        setAsRingtone(pendingItemIndex, RingtoneManager.TYPE_ALARM);
      }
      break;
    default:
      super.onRequestPermissionsResult(requestCode, permissions, grantResults);
    }
    pendingSetType = -1;
    pendingItemIndex = -1;
  }

  @Override
  protected boolean getHandleCustomWindowColor() {
    return false;
  }

  @Override
  protected boolean isToolbarEnabled() {
    return true;
  }

  @Override
  protected boolean isParentReachable() {
    // Reachability is decided by the shared static checker with the key "material".
    return parentChecker.isReachable(this, "material");
  }

  private static MivorioActivity.ParentReachabilityChecker parentChecker = new
      MivorioActivity.ParentReachabilityChecker();

  @Override
  protected boolean isDetailActivity() {
    return false;
  }

  @Override
  public void onBackPressed() {
    super.onBackPressed();
  }

  @Override
  protected String getActivityTypeForAnalytics() {
    return "Podcast";
  }

  @Override
  public String[] getParentClassNamesArray() {
    // Parent activity class names come from the activity_000_classes string array.
    return getResources().getStringArray(R.array.activity_000_classes);
  }

  /**
   * Reads the play mode, binds the audio service, starts and binds the cache service, and
   * registers four local receivers; each step is guarded so a repeated onStart without onStop does
   * not bind or register twice.
   */
  @Override
  protected void onStart() {
    super.onStart();
    playbackMode = PodcastPreferences.getDefaultPlayMode(this);
    if (!audioServiceBound &&
        !audioServiceStartRequested) {
      audioServiceStartRequested = true;
      // The audio service is only bound here, with BIND_AUTO_CREATE; the bind intent carries START
      // and player type 2.
      Intent intent = new Intent("com.mivorio.dev661033.app945972.audio.action.START",
        null, this, AudioService.class);
      intent.putExtra("com.mivorio.dev661033.app945972.extra.PLAYER_TYPE", 2);
      bindService(intent, audioConnection, BIND_AUTO_CREATE);
    }
    if (!cacheBound && 
        !cacheBindRequested) {
      cacheBindRequested = true;
      Intent intent = new Intent("com.mivorio.dev661033.app945972.AudioCache.action.START",
          null, getApplicationContext(), AudioCacheService.class);
      // The cache service is started as well as bound, so it keeps running after onStop unbinds
      // it; BIND_IMPORTANT raises its importance while bound.
      startService(intent);
      bindService(intent, cacheConnection, BIND_AUTO_CREATE | BIND_IMPORTANT);
    } else if (cacheBound) {
      // Already bound: the cache files are selected and loaded again.
      if (cacheService != null) {
        cacheService.selectFile("audio_cache.dat");
        cacheService.loadFromStorage("Podcast36453_cache.dat");
      }
    }

    // Receivers are created only when null; onStop unregisters them and sets them back to null, so
    // each start registers them anew.
    if (cacheReceiver == null) {
      IntentFilter cacheFilter =
        new IntentFilter("com.mivorio.dev661033.app945972.AudioCache.broadcast.DOWNLOADED");
      cacheFilter.addAction("com.mivorio.dev661033.app945972.AudioCache.broadcast.STATUS_CHANGE");
      cacheFilter.addAction("com.mivorio.dev661033.app945972.AudioCache.broadcast.ALREADY_IN_CACHE");
      cacheFilter.addAction("com.mivorio.dev661033.app945972.AudioCache.broadcast.DELETED");
      cacheFilter.addAction("com.mivorio.dev661033.app945972.AudioCache.broadcast.LOADED");
      cacheFilter.addAction("com.mivorio.dev661033.app945972.AudioCache.broadcast.CANCELLED");
      cacheFilter.addAction("com.mivorio.dev661033.app945972.AudioCache.broadcast.ERROR");
      cacheFilter.addCategory(Intent.CATEGORY_DEFAULT);
      cacheReceiver = new AudioCacheServiceReceiver();
      if (cacheReceiver != null) {
        localBroadcastManager.registerReceiver(cacheReceiver, cacheFilter);
      }
    }
    if (audioServiceReceiver == null) {
      IntentFilter audioFilter =
          new IntentFilter("com.mivorio.dev661033.app945972.broadcast.STATE_CHANGED");
      audioFilter.addAction("com.mivorio.dev661033.app945972.broadcast.NOW_PLAYING_TEXT_CHANGED");
      audioFilter.addAction("com.mivorio.dev661033.app945972.broadcast.POSITION_CHANGED");
      audioFilter.addAction("com.mivorio.dev661033.app945972.broadcast.TRACK_CHANGED");
      audioFilter.addAction("com.mivorio.dev661033.app945972.broadcast.ERROR");
      audioFilter.addCategory(Intent.CATEGORY_DEFAULT);
      audioServiceReceiver = new AudioServiceReceiver();
      if (audioServiceReceiver != null) {
        localBroadcastManager.registerReceiver(audioServiceReceiver,
                                                      audioFilter);
      }
    }
    if (ringtoneReceiver == null) {
      IntentFilter ringtoneFilter =
          new IntentFilter("com.mivorio.dev661033.app945972.SetRingtoneService.RINGTONE_SET");
      ringtoneFilter.addAction("com.mivorio.dev661033.app945972.SetRingtoneService.ERROR");
      ringtoneFilter.addCategory(Intent.CATEGORY_DEFAULT);
      ringtoneReceiver = new SetRingtoneReceiver();
      if (ringtoneReceiver != null) {
        localBroadcastManager.registerReceiver(ringtoneReceiver,
            ringtoneFilter);
      }
    }
    if (playlistReceiver == null) {
      IntentFilter playlistFilter =
          new IntentFilter("com.mivorio.dev661033.app945972.Podcast36453.PlaylistManager.broadcast.PLAYLIST_LOADED");
      playlistFilter.addAction("com.mivorio.dev661033.app945972.Podcast36453.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
      playlistFilter.addAction("com.mivorio.dev661033.app945972.Podcast36453.PlaylistManager.broadcast.PLAYLIST_SAVED");
      playlistFilter.addAction("com.mivorio.dev661033.app945972.Podcast36453.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
      playlistFilter.addAction("com.mivorio.dev661033.app945972.Podcast36453.PlaylistManager.broadcast.ERROR");
      playlistFilter.addCategory(Intent.CATEGORY_DEFAULT);
      playlistReceiver = new PlaylistManagerReceiver();
      if (playlistReceiver != null) {
        localBroadcastManager.registerReceiver(playlistReceiver,
            playlistFilter);
      }
    }
  }

  /**
   * Saves the expandable playlist unless the manager reports saving or expanding, cancels the
   * sync, detaches the adapter from the cache, saves and unbinds both services, unregisters the
   * receivers and drops cached views.
   */
  @Override
  protected void onStop() {
    super.onStop();

    if (playlistExpandable && !Podcast36453_PlaylistManager
        .isSavingOrExpanding(this)) {
      savePlaylist();
    }

    if (cacheSyncTask != null) {
      cacheSyncTask.cancel(true);
      cacheSyncTask = null;
    }
    // Unbinds even when the connection never arrived, since bindService was already called.
    if (audioServiceBound || audioServiceStartRequested) {
      unbindService(audioConnection);
      audioServiceBound = false;
      audioServiceStartRequested = false;
    }
    // The adapter lets go of the cache service before the service is unbound and nulled.
    PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
    if (adapter != null) {
      adapter.setCacheListener(null);
    }
    // The cache is saved while the service reference is still set; cacheService is nulled only
    // after unbinding.
    AudioCacheService.saveCache(this, cacheService);
    if (cacheBound || cacheBindRequested) {
      unbindService(cacheConnection);
      cacheBound = false;
      cacheBindRequested = false;
      cacheService = null;
    }
    if (cacheReceiver != null) {
      localBroadcastManager.unregisterReceiver(cacheReceiver);
      cacheReceiver = null;
    }
    if (audioServiceReceiver != null) {
      localBroadcastManager.unregisterReceiver(audioServiceReceiver);
      audioServiceReceiver = null;
    }
    if (ringtoneReceiver != null) {
      localBroadcastManager.unregisterReceiver(ringtoneReceiver);
      ringtoneReceiver = null;
    }
    if (playlistReceiver != null) {
      localBroadcastManager.unregisterReceiver(playlistReceiver);
      playlistReceiver = null;
    }
    // Views looked up lazily are dropped so the next start looks them up again.
    trackTitleView = null;
    seekBar = null;
    // Also clears any deferred spinner request.
    hideRefreshProgress();
  }

  /**
   * Saves the info dialog state and the refresh flags under the keys onCreate reads; the
   * description scroll offset is captured only while the dialog is shown.
   */
  @Override
  public void onSaveInstanceState(Bundle savedInstanceState) {
    super.onSaveInstanceState(savedInstanceState);
    if (pendingTrackInfoItem != null) {
      savedInstanceState.putParcelable("GettingTrackInfo", pendingTrackInfoItem);
    }
    savedInstanceState.putString("LastBad7Html", lastBadHtml);
    savedInstanceState.putBoolean("ShowingTrackInfo", showingTrackInfo);
    if (showingTrackInfo && trackInfoView != null) {
      View view = trackInfoView.findViewById(R.id.scrollview);
      if (view != null) {
        trackInfoScrollY = view.getScrollY();
        savedInstanceState.putInt("TrackInfoScrollY", trackInfoScrollY);
      }
    }

    savedInstanceState.putString("TrackInfoTitle", trackInfoTitle);
    savedInstanceState.putString("TrackInfoAlbum", trackInfoAlbum);
    savedInstanceState.putString("TrackInfoArtist", trackInfoArtist);
    savedInstanceState.putString("TrackInfoYear", trackInfoYear);
    savedInstanceState.putString("TrackInfoShoutcast", trackInfoShoutcast);
    savedInstanceState.putString("TrackInfoDescription", trackInfoDescription);

    savedInstanceState.putBoolean("StartProgressWhenActionReady", refreshProgressVisible);
    savedInstanceState.putBoolean("NeedRefreshAction", needRefreshAction);
    savedInstanceState.putBoolean("PlaylistIsExpandable", playlistExpandable);
    savedInstanceState.putString("StatusText", statusText);
  }

  @Override
  protected void onRestoreInstanceState(Bundle savedInstanceState) {
      super.onRestoreInstanceState(savedInstanceState);
  }

  /**
   * Marks a configuration change in progress; onPause clears the flag.
   */
  @Override
  public Object onRetainCustomNonConfigurationInstance() {
    configurationChanging = true;
    return super.onRetainCustomNonConfigurationInstance();
  }

}

/*
 * Runs an audio playlist screen. It shows a list of tracks and a player bar with play, pause,
 * previous, next, shuffle, repeat and a seek bar, and each track has a long-press menu for track
 * info, set as ringtone, notification or alarm sound, sharing and cache actions. Playback runs in
 * AudioService, which the activity binds in onStart and unbinds in onStop; state, position,
 * now-playing text and errors come back as local broadcasts, and isPlayingCurrentPlaylist decides
 * whether the bar follows the service at all. The playlist is either built directly from resource
 * arrays or, when expandable, loaded or expanded by Audio505505_PlaylistManager through
 * started-service intents, with results arriving by broadcast and through the manager's static
 * current playlist. Shuffle and repeat modes persist in a named preferences file, the list
 * position in the activity's own preferences, and track-info state in the instance bundle.
 */
package com.mivorio.dev661033.app945972;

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
import android.content.res.AssetFileDescriptor;
import android.graphics.PorterDuff;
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
import android.view.ContextMenu;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.SubMenu;
import android.view.View;
import android.view.ViewStub;
import android.view.WindowManager;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.io.IOException;

/**
 * Acts as the click listener for every player-bar button wired in onCreate and as the item-click
 * and context-menu listener handed to the EpisodeListener adapter, so list taps and long presses
 * come back to onItemClick and onCreateItemContextMenu here.
 */
public class Audio505505 extends MivorioActivity
        implements View.OnClickListener, EpisodeListener.ItemClickListener, EpisodeListener.ItemContextMenuListener, PlaylistAdapter.AdapterClickListener, PlaylistAdapter.AdapterContextListener {
    private static boolean enabled;
    /**
     * One checker shared by every instance of this activity; isParentReachable asks it with the
     * key "material".
     */
    private static MivorioActivity.ParentReachabilityChecker parentReachabilityChecker;
    /**
     * Background colour last reported by onToolbarSwatchReady; it is painted onto the
     * music_controls bar.
     */
    private int toolbarColor;
    /**
     * Last text passed to setTrackTitle, kept even when the title view is not found.
     * updatePlayerUi replaces it from the service only when it is null or equals the no_track
     * string, and it is saved and restored through the bundle under "StatusText".
     */
    private String statusText;
    /**
     * Service instance taken from the binder in onServiceConnected. It is null before the first
     * connection and again after onDestroy, so every caller checks it before use.
     */
    private AudioService audioService;
    private AudioServiceReceiver audioServiceReceiver;
    private boolean cacheBound;
    /**
     * Cache service from cacheConnection, possibly null; the download, queue and delete actions
     * fall back to starting AudioCacheService with an intent when it is.
     */
    private AudioCacheService cacheService;
    private SetRingtoneReceiver ringtoneReceiver;
    private PlaylistManagerReceiver playlistManagerReceiver;
    private LocalBroadcastManager localBroadcastManager;
    /**
     * Background reconciliation of cache entries; onStop cancels it and drops the reference.
     */
    private PlaylistCacheTask cacheTask;
    /**
     * Layout inflated for dialog 2 in onCreateDialog; onPrepareDialog fills its rows and
     * onSaveInstanceState reads its scroll offset.
     */
    private View infoView;
    /**
     * Vertical scroll offset of the track-info dialog. It is reset to 0 whenever new info is
     * shown, captured in onSaveInstanceState while the dialog is up, and reapplied by a posted
     * scrollTo in onPrepareDialog.
     */
    int scrollY;
    /**
     * trackTitle through trackDescription hold the text that dialog 2 displays. applyTrackInfo
     * fills them, always setting artist, album and year to empty strings, and onSaveInstanceState
     * and onCreate carry all six across recreation.
     */
    String trackTitle;
    String trackAlbum;
    String trackArtist;
    String trackYear;
    String trackShoutcast;
    String trackDescription;
    /**
     * Item whose info is being fetched. It is set before showDialog(3) and cleared when the result
     * is shown, the fetch fails or the dialog is cancelled. It is saved as a parcelable, and its
     * presence in a restored bundle makes onCreate load the playlist with a max age of 0.
     */
    AudioItem trackInfoItem;
    /**
     * Fetch currently running for dialog 3; cancelled from the progress dialog's cancel listener
     * and in onDestroy.
     */
    InfoTask infoTask;
    /**
     * URL of the last live stream whose status fetch delivered a null result. isNewHtml rejects
     * that URL, so the next info request for it shows title-only info at once. The value survives
     * recreation under the bundle key "LastBad7Html".
     */
    volatile String lastBadHtml;
    /**
     * True when the resource arrays describe a playlist that the manager must build. It gates
     * saving in onStop and reloading in onRestart, and is saved under "PlaylistIsExpandable".
     */
    private boolean playlistExpandable;
    /**
     * Set in onCreate for a fresh launch that did not come from a notification. Whichever of
     * onServiceConnected and refreshPlaylistView first finds both a playlist and a service
     * consumes it, so track 0 is started at most once per launch.
     */
    private boolean playFirstTrack;
    private boolean retainingInstance;
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    /**
     * Refresh entry of the options menu. Its action view is swapped for a progress layout while
     * the manager expands; it is null before the menu exists or when the refresh item was removed.
     */
    private MenuItem refreshItem;
    /**
     * Remembers a refresh animation that was requested before refreshItem existed, so
     * onCreateOptionsMenu can start it; also saved in the bundle.
     */
    private boolean startProgressWhenReady;
    /**
     * Whether the options menu keeps its refresh item; set true only for an expandable playlist.
     */
    private boolean needRefreshAction;
    /**
     * True while dialog 2 is meant to be visible; cleared by its OK and cancel handlers and saved
     * across recreation.
     */
    boolean showingTrackInfo;
    /**
     * Playlist shown in the list. It may be replaced by the service's own instance in
     * onServiceConnected, or by the manager's playlist when a load or an expansion finishes.
     */
    private Playlist playlist;
    private CacheListener cacheListener;
    /**
     * seekBar and the views below are looked up lazily and cached; onStop and playTrack null some
     * of them so the next use finds them again in the current layout.
     */
    private SeekBar seekBar;
    private TextView currentTimeView;
    private TextView totalTimeView;
    private TextView trackTitleView;
    private ImageButton playButton;
    private ImageButton pauseButton;

    static {
        Audio505505.enabled = true;
        Audio505505.parentReachabilityChecker = new MivorioActivity.ParentReachabilityChecker();
    }

    /**
     * String resource id of the app name. It is resolved in onCreate while still -1 and used for
     * the share text when no track text is available.
     */
    int appNameResId;
    /**
     * Request type 1 (ringtone), 2 (notification) or 3 (alarm) and the list position of a
     * set-as-sound action that waits on a permission; -1 in both means nothing is pending. The
     * pair survives the trip through the permission dialog and the system settings screen.
     */
    private int pendingRequestType;
    private int pendingPosition;
    /**
     * Refreshed from PodcastPreferences on every onStart.
     */
    private PlayMode playMode;
    /**
     * Single reused Toast, so a new shuffle or repeat message replaces the one still showing.
     */
    private Toast toast;
    /**
     * activeColor tints controls and texts; inactiveColor tints the shuffle and repeat indicators
     * when they are off. Both start at the same value and are replaced by applyTheme.
     */
    private int activeColor;
    private int inactiveColor;
    /**
     * serviceBound is true between onServiceConnected and onServiceDisconnected;
     * serviceBindRequested marks a bindService call already made. Together they keep onStart and
     * playTrack from binding twice, and onStop unbinds when either is set.
     */
    private boolean serviceBound;
    private boolean serviceBindRequested;
    /**
     * These switches start true. When one is false, onCreateItemContextMenu omits its entry and
     * onContextItemSelected ignores the selection; shareActionEnabled decides whether the share
     * action stays in the options menu.
     */
    private boolean ringtoneMenuEnabled;
    private boolean notificationMenuEnabled;
    private boolean alarmMenuEnabled;
    private boolean shareMenuEnabled;
    private boolean shareActionEnabled;
    /**
     * Phase of the paused-time blink; flipped on every tick of blinkTimer.
     */
    private boolean blinkVisible;
    /**
     * Created with the activity on the main thread, so posted runnables run there; used to show
     * and remove dialogs from fetch callbacks.
     */
    private final Handler handler;
    /**
     * Display rotation recorded in onCreate.
     */
    private int lastRotation;
    /**
     * Track index from the launching intent's "AutoPlayTrack" extra, or -1. It takes effect once
     * and is then reset to -1.
     */
    private int autoPlayTrack;
    /**
     * Connection for AudioService, bound in onStart and playTrack and unbound in onStop.
     */
    private ServiceConnection audioConnection;
    private ServiceConnection cacheConnection;
    // Blinks the elapsed time while playback is paused
    private BlinkTimer blinkTimer;
    /**
     * Self-rescheduling runnable that moves the seek bar once a second while playing.
     */
    private Runnable progressUpdater;

    /**
     * Builds the two service connections and the two runnables up front, so they can be bound or
     * posted from any lifecycle method; no views exist yet at this point.
     */
    public Audio505505() {
        super();
        this.appNameResId = -1;
        this.pendingRequestType = -1;
        this.pendingPosition = -1;
        this.playMode = PlayMode.STREAM;
        this.toast = null;
        this.activeColor = -536870913;
        this.inactiveColor = -536870913;
        this.serviceBound = false;
        this.serviceBindRequested = false;
        this.ringtoneMenuEnabled = true;
        this.notificationMenuEnabled = true;
        this.alarmMenuEnabled = true;
        this.shareMenuEnabled = true;
        this.shareActionEnabled = true;
        this.blinkVisible = false;
        this.handler = new Handler();
        this.lastRotation = -1;
        this.autoPlayTrack = -1;
        this.audioConnection = new ServiceConnection() {
            @Override
            public final void onServiceConnected(final ComponentName componentName, final IBinder binder) {
                // The binder must be a ServiceBinder; the service is read through its
                // serviceReference, and the null checks below cover a null result.
                Audio505505.this.audioService = (AudioService) ((ServiceBinder) binder).serviceReference.get();
                Audio505505.this.serviceBound = true;
                // Runs before the playlist reconciliation below, so the controls reflect the
                // service at once.
                Audio505505.this.updatePlayerUi();
                // The receivers are unregistered while the activity is stopped, so a Paused
                // broadcast sent meanwhile is not received; reconnecting restarts the blink for a
                // paused playback of this playlist.
                if (Audio505505.this.audioService != null && Audio505505.this.isPlayingCurrentPlaylist() && Audio505505.this.audioService.getState() == AudioService.PlaybackState.Paused && Audio505505.this.blinkTimer != null) {
                    Audio505505.this.blinkTimer.start();
                }
                // Three cases follow. The service has no playlist, so it receives this one; it
                // holds the same playlist, so the activity adopts the service's instance and shows
                // it in the adapter, sharing its current index and player state; or it holds a
                // different playlist, which is left playing untouched.
                if (Audio505505.this.playlist != null && Audio505505.this.audioService != null) {
                    final Playlist servicePlaylist = Audio505505.this.audioService.getPlaylist();
                    // Auto start is turned off and the player type is 0 (audio), as everywhere this
                    // activity hands the service a playlist.
                    if (servicePlaylist == null || servicePlaylist.size() == 0) {
                        Audio505505.this.audioService.setPlaylist(Audio505505.this.playlist);
                        Audio505505.this.audioService.playerType = 0;
                        Audio505505.this.audioService.setAutoStart(false);
                    } else if (Audio505505.this.playlist.isSamePlaylist(servicePlaylist)) {
                        Audio505505.this.playlist = servicePlaylist;
                        Audio505505.this.audioService.playerType = 0;
                        Audio505505.this.audioService.setAutoStart(false);
                        final EpisodeListener listener = (EpisodeListener) Audio505505.this.recyclerView.getAdapter();
                        if (listener != null) {
                            listener.setPlaylist(servicePlaylist);
                        }
                    }
                    // A track asked for by the launching intent takes precedence over playing the
                    // first track. Both requests are cleared so a later rebind does not start
                    // playback again.
                    // As in refreshPlaylistView, playback starts only when the service is stopped or
                    // paused on another playlist.
                    final boolean startPlayback = Audio505505.this.audioService.isStopped() || (Audio505505.this.audioService.isPaused()
                            && !Audio505505.this.playlist.isSamePlaylist(Audio505505.this.audioService.getPlaylist()));
                    // Example: launched with AutoPlayTrack 4 while the service is stopped, track 4
                    // starts. If the service is already playing this playlist nothing restarts,
                    // but both requests are still consumed.
                    if (Audio505505.this.autoPlayTrack >= 0) {
                        if (startPlayback) {
                            Audio505505.this.playTrack(Audio505505.this.autoPlayTrack);
                        }
                        Audio505505.this.autoPlayTrack = -1;
                        Audio505505.this.playFirstTrack = false;
                    }
                    else if (Audio505505.this.playFirstTrack) {
                        if (startPlayback) {
                            Audio505505.this.playTrack(0);
                        }
                        Audio505505.this.playFirstTrack = false;
                    }
                }
                // The indicators follow the stored preferences rather than the service's own
                // modes.
                Audio505505.this.updateShuffleIndicator(Audio505505.this.getShuffleMode());
                Audio505505.this.updateRepeatIndicator(Audio505505.this.getRepeatMode());
            }

            @Override
            public final void onServiceDisconnected(final ComponentName componentName) {
                // Only the bound flag is cleared; audioService keeps its last reference.
                Audio505505.this.serviceBound = false;
            }
        };
        // Connection for the cache service. On connect it selects "audio_cache.dat" and loads the
        // stored entries from "Audio505505_cache.dat", so the cache lookups in PlaylistCacheTask
        // and the context actions see saved state.
        this.cacheConnection = new ServiceConnection() {
            @Override
            public final void onServiceConnected(final ComponentName componentName, final IBinder binder) {
                Audio505505.this.cacheService = (AudioCacheService) ((ServiceBinder) binder).serviceReference.get();
                Audio505505.this.cacheBound = true;
                Audio505505.this.cacheService.selectFile("audio_cache.dat");
                Audio505505.this.cacheService.loadFromStorage("Audio505505_cache.dat");
            }

            @Override
            public final void onServiceDisconnected(final ComponentName componentName) {
                // On disconnect only the flag and the listener are reset; cacheService keeps its
                // last reference.
                Audio505505.this.cacheBound = false;
                Audio505505.this.cacheListener = null;
            }
        };
        // Each tick flips currentTimeView between VISIBLE (0) and INVISIBLE (4). INVISIBLE keeps
        // the view's space, so the bar layout does not shift; stopBlink halts the timer and forces
        // VISIBLE.
        this.blinkTimer = new BlinkTimer(new Runnable() {
            @Override
            public final void run() {
                if (Audio505505.this.currentTimeView != null) {
                    if (Audio505505.this.blinkVisible) {
                        Audio505505.this.currentTimeView.setVisibility(0);
                    }
                    else {
                        Audio505505.this.currentTimeView.setVisibility(4);
                    }
                    Audio505505.this.blinkVisible = !Audio505505.this.blinkVisible;
                }
            }
        });
        // Reads the position, updates bar and label, and reposts itself 1000 ms later only while
        // isPlaying is true, so it stops on its own after pause or stop; updatePlayerUi posts it
        // again when a Playing state arrives.
        this.progressUpdater = new Runnable() {
            @Override
            public final void run() {
                // Either missing piece ends the loop without rescheduling.
                if (Audio505505.this.audioService == null) {
                    return;
                }
                if (Audio505505.this.seekBar == null) {
                    return;
                }
                final int position = Audio505505.this.audioService.getPosition();
                // -1 means the service has no position, and the label then shows 0:00.
                if (position != -1) {
                    Audio505505.this.seekBar.setProgress(position);
                    Audio505505.this.setCurrentTime(TimeFormatter.formatMillis(position));
                }
                else {
                    Audio505505.this.seekBar.setProgress(position);
                    Audio505505.this.setCurrentTime("0:00");
                }
                if (Audio505505.this.audioService.isPlaying()) {
                    Audio505505.this.seekBar.postDelayed(Audio505505.this.progressUpdater, 1000L);
                }
            }
        };
    }

    /**
     * Builds the share and now-playing line for one item. With a title, the non-empty artist,
     * album and year follow in parentheses in that order, comma separated: title "Song", artist
     * "A", year "1999" gives "Song (A, 1999)", and album "B" alone gives "Song (B)". Remote items
     * get a space and their URL appended. Without a title the URL alone is used, and with neither
     * the text is empty. The result is always wrapped in the listening_to format string.
     */
    private String getNowPlayingText(final AudioItem audioItem) {
        String text = "";
        if (audioItem != null) {
            String title = audioItem.title;
            if (title != null && title.length() > 0) {
                final String artist = audioItem.artist;
                final String album = audioItem.album;
                final String year = audioItem.date;
                final boolean hasArtist = artist != null && artist.length() > 0;
                final boolean hasAlbum = album != null && album.length() > 0;
                final boolean hasYear = year != null && year.length() > 0;
                // Reached only when at least one detail exists, so empty parentheses never appear.
                if (hasArtist || hasAlbum || hasYear) {
                    String details = title + " (";
                    if (hasArtist) {
                        details = details + artist;
                        if (hasAlbum) {
                            details = details + ", " + album;
                        }
                        if (hasYear) {
                            details = details + ", " + year;
                        }
                    }
                    else if (!hasAlbum) {
                        if (hasYear) {
                            details = details + year;
                        }
                    }
                    else {
                        details = details + album;
                        if (hasYear) {
                            details = details + ", " + year;
                        }
                    }
                    title = details + ")";
                }
                // title is non-empty here, so a remote item always reads as the title, a space and
                // the URL.
                text = audioItem.isRemote() ? (title.length() > 0 ? title + " " : title) + audioItem.url : title;
            }
            else {
                final String url = audioItem.url;
                if (url != null && url.length() > 0) {
                    text = audioItem.url;
                }
            }
        }
        return this.getString(R.string.listening_to, text);
    }

    /**
     * Records the pending request, then makes sure WRITE_EXTERNAL_STORAGE is granted
     * (checkSelfPermission returns 0 for granted). Without it, the rationale dialog or a direct
     * request runs, using the request type as request code so onRequestPermissionsResult can
     * finish the job. With it, the type is mapped to a sound type, 1 to 1, 2 to 2 and 3 to 4,
     * matching getSoundTypeName.
     */
    private void setTrackAsSound(final int pendingRequestType, final int pendingPosition) {
        this.pendingRequestType = pendingRequestType;
        this.pendingPosition = pendingPosition;
        if (ContextCompat.checkSelfPermission(this, "android.permission.WRITE_EXTERNAL_STORAGE") != 0) {
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, "android.permission.WRITE_EXTERNAL_STORAGE")) {
                this.showConfirmDialog(this.getString(R.string.file_save_permission_request), new DialogInterface.OnClickListener() {
                    @Override
                    public final void onClick(final DialogInterface dialogInterface, final int which) {
                        // -2 is the negative button and -1 the positive one; only positive goes on
                        // to the system permission request, anything else drops the pending
                        // request.
                        switch (which) {
                            case -2: {
                                Audio505505.this.pendingRequestType = -1;
                                Audio505505.this.pendingPosition = -1;
                                return;
                            }
                            case -1: {
                                // The request code carries the type, e.g. 3 for alarm, which
                                // onRequestPermissionsResult turns into setSound(position, 4).
                                ActivityCompat.requestPermissions(Audio505505.this, new String[] { "android.permission.WRITE_EXTERNAL_STORAGE" }, Audio505505.this.pendingRequestType);
                                return;
                            }
                            default: {
                                Audio505505.this.pendingRequestType = -1;
                                Audio505505.this.pendingPosition = -1;
                            }
                        }
                    }
                }, new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(final DialogInterface dialogInterface) {
                        Audio505505.this.pendingRequestType = -1;
                        Audio505505.this.pendingPosition = -1;
                    }
                });
                return;
            }
            ActivityCompat.requestPermissions(this, new String[] { "android.permission.WRITE_EXTERNAL_STORAGE" }, pendingRequestType);
            return;
        }
        else {
            switch (pendingRequestType) {
                case 1: {
                    this.setSound(pendingPosition, 1);
                    break;
                }
                case 2: {
                    this.setSound(pendingPosition, 2);
                    break;
                }
                case 3: {
                    this.setSound(pendingPosition, 4);
                    break;
                }
            }
            // Cleared after a direct call, so a later permission or settings result cannot repeat
            // it.
            this.pendingRequestType = -1;
            this.pendingPosition = -1;
        }
    }

    /**
     * Asks Audio505505_PlaylistManager to load the saved JSON playlist with the caller's maximum
     * age. The answer arrives later as PLAYLIST_LOADED, or as PLAYLIST_NOT_LOADED, which makes the
     * receiver rebuild the list with expandPlaylist. onCreate passes 0 when track info was showing
     * or being fetched and 86400000 (24 hours) otherwise; onRestart passes 86400000.
     */
    private void loadPlaylist(final long maxAgeMillis) {
        final Intent intent = new Intent("com.mivorio.dev661033.app945972.Audio505505.PlaylistManager.action.LOAD", null, this, Audio505505_PlaylistManager.class);
        intent.putExtra("com.mivorio.dev661033.app945972.PlaylistManager.extra.FILENAME", "Audio505505_playlist.json");
        intent.putExtra("com.mivorio.dev661033.app945972.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);
        this.startService(intent);
    }

    /**
     * Static helper that writes the dialog 2 fields of the given activity. A real result, meaning
     * non-null and not the same reference as AudioResult.empty(), puts the song title under the
     * item title after a blank line and builds a five-line stream status block: online or offline,
     * current and unique listeners, peak, maximum and bitrate, joined with the platform line
     * separator. Otherwise only the item title is kept and the status block is empty.
     */
    private static void applyTrackInfo(final Audio505505 activity, final AudioItem audioItem, final AudioResult audioResult) {
        String shoutcastInfo;
        if (audioResult != null && audioResult != AudioResult.empty()) {
            final String property = System.getProperty("line.separator");
            // Example: item title "Radio" and song title "Tune" give "Radio", two separators, then
            // "Tune"; an empty song title leaves just "Radio".
            activity.trackTitle = audioResult.getSongTitle().length() > 0
                    ? audioItem.title + property + property + audioResult.getSongTitle()
                    : audioItem.title;
            shoutcastInfo = new StringBuilder()
                    .append(activity.getString(audioResult.streamStatus != 0 ? R.string.metadata_status_online
                    : R.string.metadata_status_offline)).append(property)
                    .append(activity.getString(R.string.metadata_current_listeners,
                    Integer.valueOf(audioResult.currentListeners), Integer.valueOf(audioResult.uniqueListeners))).append(property)
                    .append(activity.getString(R.string.metadata_peak_listeners,
                    Integer.valueOf(audioResult.peakListeners))).append(property)
                    .append(activity.getString(R.string.metadata_max_listeners,
                    Integer.valueOf(audioResult.maxListeners))).append(property)
                    .append(activity.getString(R.string.metadata_bitrate,
                    Integer.valueOf(audioResult.bitrate))).toString();
        }
        else {
            activity.trackTitle = audioItem.title;
            shoutcastInfo = "";
        }
        activity.trackShoutcast = shoutcastInfo;
        // Artist, album and year are cleared on every call, so onPrepareDialog hides those rows
        // for freshly fetched info.
        activity.trackArtist = "";
        activity.trackAlbum = "";
        activity.trackYear = "";
        activity.trackDescription = audioItem.description;
    }

    /**
     * Common finish of every fetch. The task and the item are cleared first, so
     * onSaveInstanceState no longer records a fetch in progress. The dialog work is posted to the
     * main-thread handler whatever thread delivers the result; it removes progress dialog 3 and
     * shows dialog 2.
     */
    private void showTrackInfo(final AudioItem audioItem, final AudioResult audioResult) {
        this.infoTask = null;
        this.trackInfoItem = null;
        if (this.handler != null) {
            this.handler.post(new Runnable() {
                @Override
                public final void run() {
                    // removeDialog rather than dismiss, so the next showDialog(3) builds a fresh
                    // progress dialog through onCreateDialog.
                    Audio505505.this.removeDialog(3);
                    applyTrackInfo(Audio505505.this, audioItem, audioResult);
                    Audio505505.this.scrollY = 0;
                    Audio505505.this.showingTrackInfo = true;
                    Audio505505.this.showDialog(2);
                    Audio505505.this.isNewHtml(audioItem.url);
                }
            });
        }
    }

    /**
     * SEQUENTIAL draws the plain shuffle icon in the inactive colour; SHUFFLE keeps the current
     * drawable and uses the active colour. Any other value takes the default branch, which sets
     * the icon and the inactive tint and returns early.
     */
    private void updateShuffleIndicator(final Playlist.ShuffleMode playOrder) {
        final ImageButton imageButton = (ImageButton) this.findViewById(R.id.indicator_shuffle);
        if (imageButton != null) {
            int color;
            switch (playOrder) {
                case SEQUENTIAL: {
                    imageButton.setImageDrawable(this.getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    color = this.inactiveColor;
                    break;
                }
                case SHUFFLE: {
                    color = this.activeColor;
                    break;
                }
                default: {
                    imageButton.setImageDrawable(this.getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    imageButton.setColorFilter(this.inactiveColor, PorterDuff.Mode.SRC_IN);
                    return;
                }
            }
            imageButton.setColorFilter(color, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * Applies a shuffle mode to both the activity's playlist and the one the service holds,
     * redraws the list, updates the indicator, stores the mode and shows the optional message.
     * Choosing SHUFFLE reorders the activity playlist through shuffle().
     */
    private void setPlayMode(final Playlist.ShuffleMode playOrder, final String s) {
        if (this.playlist != null) {
            this.playlist.shuffleMode = playOrder;
            if (playOrder == Playlist.ShuffleMode.SHUFFLE) {
                this.playlist.shuffle();
            }
        }
        Playlist servicePlaylist;
        if (this.audioService != null) {
            servicePlaylist = this.audioService.getPlaylist();
        }
        else {
            servicePlaylist = null;
        }
        if (servicePlaylist != null) {
            servicePlaylist.shuffleMode = playOrder;
            // The service list is shuffled separately only when sameAs does not match it to
            // this.playlist, so one list shared by both is not shuffled twice.
            if (playOrder == Playlist.ShuffleMode.SHUFFLE && (this.playlist == null || !servicePlaylist.sameAs(this.playlist))) {
                servicePlaylist.shuffle();
            }
        }
        // recyclerView is set in onCreate, so this relies on being called after it.
        final RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
        if (adapter != null) {
            adapter.notifyDataSetChanged();
        }
        this.updateShuffleIndicator(playOrder);
        final SharedPreferences prefs = this.getPrefs();
        if (prefs != null) {
            final SharedPreferences.Editor edit = prefs.edit();
            if (edit != null) {
                // Stored by enum name. getShuffleMode reads it back with valueOf, so the value
                // must stay a ShuffleMode constant name. commit writes synchronously.
                edit.putString("PLAYLIST_MODE", playOrder.name());
                edit.commit();
            }
        }
        // Options-menu callers pass null, so only the indicator button shows a toast.
        if (s != null && s.length() > 0) {
            this.showToast(s);
        }
    }

    /**
     * OFF shows the plain repeat icon as inactive, ONE_TRACK the repeat-one icon as active, and
     * ALL_TRACKS the plain icon as active. The tint applied at the end is the one that remains.
     */
    private void updateRepeatIndicator(final Playlist.RepeatMode repeatMode) {
        final ImageView imageView = (ImageView) this.findViewById(R.id.indicator_repeat);
        if (imageView != null) {
            int color;
            switch (repeatMode) {
                case OFF: {
                    imageView.setImageDrawable(this.getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    color = this.inactiveColor;
                    break;
                }
                case ONE_TRACK: {
                    imageView.setImageDrawable(this.getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    color = this.activeColor;
                    break;
                }
                case ALL_TRACKS: {
                    imageView.setImageDrawable(this.getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    imageView.setColorFilter(ThemeAttributes.resolveColor(this, R.attr.colorPrimary));
                    color = this.activeColor;
                    break;
                }
                default: {
                    imageView.setImageDrawable(this.getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    imageView.setColorFilter(this.inactiveColor, PorterDuff.Mode.SRC_IN);
                    return;
                }
            }
            imageView.setColorFilter(color, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * Pushes the repeat mode to the service and the activity playlist, redraws the indicator and
     * stores it under "REPEAT_MODE" for getRepeatMode. The indicator button cycles OFF, ONE_TRACK,
     * ALL_TRACKS and back to OFF.
     */
    private void setRepeatMode(final Playlist.RepeatMode repeatMode, final String s) {
        if (this.audioService != null) {
            this.audioService.setRepeatMode(repeatMode);
        }
        if (this.playlist != null) {
            this.playlist.repeatMode = repeatMode;
        }
        this.updateRepeatIndicator(repeatMode);
        final SharedPreferences prefs = this.getPrefs();
        if (prefs != null) {
            final SharedPreferences.Editor edit = prefs.edit();
            if (edit != null) {
                edit.putString("REPEAT_MODE", repeatMode.name());
                edit.commit();
            }
        }
        if (s != null && s.length() > 0) {
            this.showToast(s);
        }
    }

    /**
     * One listener serves both buttons, so handlers tell them apart by the which value; dismissing
     * with back goes to the cancel listener instead.
     */
    private void showConfirmDialog(final String s, final DialogInterface.OnClickListener clickListener, final DialogInterface.OnCancelListener cancelListener) {
        new android.support.v7.app.AlertDialog.Builder(this).setMessage(s).setPositiveButton(android.R.string.ok, clickListener).setNegativeButton(android.R.string.cancel, clickListener).setOnCancelListener(cancelListener).create().show();
    }

    /**
     * Exactly one of play and pause stays visible and the other is GONE (8). Pause shows only when
     * playing is true and the service holds this activity's playlist, so playback of another
     * playlist leaves play visible here.
     */
    private void updatePlayPauseButtons(final boolean playing) {
        final boolean showPause = playing && this.isPlayingCurrentPlaylist();
        if (this.playButton == null) {
            this.playButton = (ImageButton) this.findViewById(R.id.play);
        }
        if (this.playButton != null) {
            if (showPause) {
                this.playButton.setVisibility(8);
            }
            else {
                this.playButton.setVisibility(0);
            }
        }
        if (this.pauseButton == null) {
            this.pauseButton = (ImageButton) this.findViewById(R.id.pause);
        }
        if (this.pauseButton != null) {
            if (showPause) {
                this.pauseButton.setVisibility(0);
            }
            else {
                this.pauseButton.setVisibility(8);
            }
        }
    }

    /**
     * False for null and for the URL recorded in lastBadHtml; any other URL counts as worth
     * fetching.
     */
    private boolean isNewHtml(final String s) {
        return s != null && !s.equals(this.lastBadHtml);
    }

    /**
     * Stores the pending request and asks the user to allow writing system settings. The positive
     * button opens the system MANAGE_WRITE_SETTINGS screen for this package with request code 50,
     * and onActivityResult then resumes through setTrackAsSound. The negative button and cancel
     * clear the pending request.
     */
    private void requestWriteSettingsPermission(final int pendingRequestType, final int pendingPosition) {
        this.pendingRequestType = pendingRequestType;
        this.pendingPosition = pendingPosition;
        this.showConfirmDialog(this.getString(R.string.write_settings_permission_request), new DialogInterface.OnClickListener() {
            @Override
            public final void onClick(final DialogInterface dialogInterface, final int which) {
                switch (which) {
                    case -2: {
                        Audio505505.this.pendingRequestType = -1;
                        Audio505505.this.pendingPosition = -1;
                        return;
                    }
                    case -1: {
                        final Intent intent = new Intent("android.settings.action.MANAGE_WRITE_SETTINGS");
                        intent.setData(Uri.parse("package:com.mivorio.dev661033.app945972"));
                        Audio505505.this.startActivityForResult(intent, 50);
                        return;
                    }
                    default: {
                        Audio505505.this.pendingRequestType = -1;
                        Audio505505.this.pendingPosition = -1;
                    }
                }
            }
        }, new DialogInterface.OnCancelListener() {
            @Override
            public final void onCancel(final DialogInterface dialogInterface) {
                Audio505505.this.pendingRequestType = -1;
                Audio505505.this.pendingPosition = -1;
            }
        });
    }

    /**
     * Installs a freshly loaded or expanded playlist into the service. If the service has no
     * playlist, it simply receives this one. If it plays a different playlist, nothing changes. If
     * it plays the same playlist in another object, the current index is carried over before the
     * swap; when sameAs matches it to activity.playlist, only the player state is copied.
     */
    private static void applyPlaylist(final Audio505505 activity, final Playlist playlist) {
        if (activity.audioService == null) {
            return;
        }
        if (playlist == null) {
            return;
        }
        final Playlist servicePlaylist = activity.audioService.getPlaylist();
        if (servicePlaylist != null) {
            Playlist.sync();
            if (!servicePlaylist.sameAs(activity.playlist)) {
                if (!servicePlaylist.isSamePlaylist(playlist)) {
                    return;
                }
                // The service's index is trusted only when the item at that index is the one the
                // service reports as current. Otherwise the current item is searched in the new
                // list, first as an item and then by URL. Example: the service's index 2 holds Y
                // while it plays X, and X sits at 5 in the new list, so index 5 is used; an
                // invalid result such as -1 leaves the new list's index alone.
                int index = servicePlaylist.getCurrentIndex();
                if (index == -1 || !AudioItem.areSame(servicePlaylist.getItem(index), activity.audioService.getCurrentItem())) {
                    final AudioItem current = activity.audioService.getCurrentItem();
                    if (current != null) {
                        index = playlist.indexOf(current);
                        if (index == -1) {
                            index = playlist.indexOf(current.url);
                        }
                    }
                    else {
                        index = -1;
                    }
                }
                if (playlist.isValidIndex(index)) {
                    playlist.setCurrentIndex(index);
                }
            }
            // The new list takes over the service's player state.
            playlist.playerState = activity.audioService.getState();
        }
        // Reached both after syncing and when the service had no playlist at all.
        activity.audioService.setPlaylist(playlist);
        activity.audioService.playerType = 0;
    }

    /**
     * Reuses one LENGTH_SHORT (0) Toast and ignores null or empty text.
     */
    private void showToast(final String s) {
        if (s != null && s.length() > 0) {
            if (this.toast == null) {
                this.toast = Toast.makeText(this, "", 0);
            }
            if (this.toast != null) {
                this.toast.setText(s);
                this.toast.show();
            }
        }
    }

    /**
     * A color of -1 means none was supplied: the toolbar theme's text colour becomes the active
     * colour, or the previous active colour stays when the theme attribute is missing. The
     * inactive colour is derived from the toolbar theme as a secondary shade of the active one,
     * else it equals the active colour. Buttons, title and time texts take the active colour, and
     * the shuffle and repeat indicators start inactive until their update methods run.
     */
    private void applyTheme(int color) {
        if (color == -1) {
            final int toolbarTheme = ThemeAttributes.getResourceId(this, R.attr.toolbar_theme);
            if (toolbarTheme != 0) {
                color = ThemeAttributes.getTextColor(ThemeAttributes.wrapTheme(this, toolbarTheme));
                this.activeColor = color;
            }
        }
        else {
            this.activeColor = color;
        }
        this.inactiveColor = this.activeColor;
        final int toolbarTheme = ThemeAttributes.getResourceId(this, R.attr.toolbar_theme);
        if (toolbarTheme != 0) {
            this.inactiveColor = ThemeAttributes.getSecondaryColor(ThemeAttributes.wrapTheme(this, toolbarTheme), this.activeColor);
        }
        final ImageView playView = (ImageView) this.findViewById(R.id.play);
        if (playView != null) {
            playView.setColorFilter(this.activeColor, PorterDuff.Mode.SRC_IN);
        }
        final ImageView pauseView = (ImageView) this.findViewById(R.id.pause);
        if (pauseView != null) {
            pauseView.setColorFilter(this.activeColor, PorterDuff.Mode.SRC_IN);
        }
        final TextView titleText = (TextView) this.findViewById(R.id.track_title);
        if (titleText != null) {
            titleText.setTextColor(this.activeColor);
        }
        final TextView currentTimeText = (TextView) this.findViewById(R.id.time_current);
        if (currentTimeText != null) {
            currentTimeText.setTextColor(this.activeColor);
        }
        final ImageView prevView = (ImageView) this.findViewById(R.id.prev);
        if (prevView != null) {
            prevView.setColorFilter(this.activeColor, PorterDuff.Mode.SRC_IN);
        }
        final ImageView nextView = (ImageView) this.findViewById(R.id.next);
        if (nextView != null) {
            nextView.setColorFilter(this.activeColor, PorterDuff.Mode.SRC_IN);
        }
        final ImageView shuffleView = (ImageView) this.findViewById(R.id.indicator_shuffle);
        if (shuffleView != null) {
            shuffleView.setColorFilter(this.inactiveColor, PorterDuff.Mode.SRC_IN);
        }
        final ImageView repeatView = (ImageView) this.findViewById(R.id.indicator_repeat);
        if (repeatView != null) {
            repeatView.setColorFilter(this.inactiveColor, PorterDuff.Mode.SRC_IN);
        }
        final TextView totalTimeText = (TextView) this.findViewById(R.id.time_total);
        if (totalTimeText != null) {
            totalTimeText.setTextColor(this.activeColor);
        }
    }

    /**
     * Final step of set-as-sound, where type is 1 ringtone, 2 notification or 4 alarm. Each
     * rejection shows a LENGTH_LONG (1) toast: unmounted external storage, a missing playlist, an
     * invalid position, a live stream, or a ringtone on a device without telephony. Otherwise
     * SetRingtoneService receives the item, the playlist folder and the type. getSoundTypeName,
     * used in two of the messages, accepts only those three types.
     */
    private void setSound(final int position, final int type) {
        if (!"mounted".equals(Environment.getExternalStorageState())) {
            Toast.makeText(this, this.getString(R.string.unable_to_set_no_external_storage, this.getSoundTypeName(type)), 1).show();
            return;
        }
        if (this.playlist != null) {
            AudioItem item = null;
            if (this.playlist.isValidIndex(position)) {
                item = this.playlist.getItem(position);
            }
            if (item != null) {
                if (item.type.isLiveStream()) {
                    Toast.makeText(this, this.getString(R.string.unable_to_set_live_stream, this.getSoundTypeName(type)), 1).show();
                    return;
                }
                // hasPhone is false only when the telephony service reports no phone type, for
                // example on a Wi-Fi-only tablet.
                if (!this.hasPhone() && type == 1) {
                    Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, 1).show();
                    return;
                }
                final Intent intent = new Intent(this, SetRingtoneService.class);
                intent.putExtra("com.mivorio.dev661033.app945972.SetRingtoneService.AUDIO_ITEM", item);
                intent.putExtra("com.mivorio.dev661033.app945972.SetRingtoneService.AUDIO_FOLDER", this.playlist.folder);
                intent.putExtra("com.mivorio.dev661033.app945972.SetRingtoneService.RINGTONE_TYPE", type);
                this.startService(intent);
                return;
            }
            else {
                Toast.makeText(this, R.string.error_could_not_get_selected_item, 1).show();
                return;
            }
        }
        Toast.makeText(this, R.string.error_no_playlist, 1).show();
    }

    private void setTotalTime(final String text) {
        if (this.totalTimeView == null) {
            this.totalTimeView = (TextView) this.findViewById(R.id.time_total);
        }
        if (this.totalTimeView != null) {
            this.totalTimeView.setText(text);
        }
    }

    /**
     * Starts playback of one list index. The playlist's current index moves even when playback
     * cannot start. The item is read from the adapter, and without an adapter, an item or a
     * service the method stops there. The service then gets this playlist and a play intent
     * carrying TRACK_INDEX. If not yet bound, the same intent is used to bind and
     * onServiceConnected refreshes the UI; otherwise the UI is refreshed now.
     */
    private void playTrack(final int index) {
        if (this.playlist != null) {
            this.playlist.setCurrentIndex(index);
        }
        final EpisodeListener episodeListener = (EpisodeListener) this.recyclerView.getAdapter();
        AudioItem item;
        if (episodeListener != null) {
            item = (AudioItem) episodeListener.getItem(index);
        }
        else {
            item = null;
        }
        if (item == null) {
            return;
        }
        if (this.audioService == null) {
            return;
        }
        this.audioService.setPlaylist(this.playlist);
        this.audioService.playerType = 0;
        this.audioService.setAutoStart(false);
        final Intent intent = new Intent(this.audioService.getPlayAction(), null, this, this.audioService.getClass());
        intent.putExtra("com.mivorio.dev661033.app945972.extra.TRACK_INDEX", index);
        this.startService(intent);
        // Cleared so the next setTrackTitle looks the title view up again.
        this.trackTitleView = null;
        if (!this.serviceBound) {
            this.serviceBindRequested = true;
            this.bindService(intent, this.audioConnection, 1);
        }
        else {
            this.updatePlayerUi();
        }
    }

    private void setCurrentTime(final String text) {
        if (this.currentTimeView == null) {
            this.currentTimeView = (TextView) this.findViewById(R.id.time_current);
        }
        if (this.currentTimeView != null) {
            this.currentTimeView.setText(text);
        }
    }

    /**
     * Always returns "audio_event".
     */
    private static String getEventName() {
        return "Audio".toLowerCase() + "_event";
    }

    /**
     * Maps sound types 1, 2 and 4 to their names; any other value throws IllegalArgumentException.
     */
    private String getSoundTypeName(final int type) {
        switch (type) {
            default: {
                throw new IllegalArgumentException("Invalid type: " + type);
            }
            case 1: {
                return this.getString(R.string.ringtone);
            }
            case 2: {
                return this.getString(R.string.notification_sound);
            }
            case 4: {
                return this.getString(R.string.alarm_sound);
            }
        }
    }

    /**
     * The text is stored even when the view cannot be found, so it is still saved with the
     * instance state.
     */
    private void setTrackTitle(final String statusText) {
        this.statusText = statusText;
        if (this.trackTitleView == null) {
            this.trackTitleView = (TextView) this.findViewById(R.id.track_title);
        }
        if (this.trackTitleView != null) {
            this.trackTitleView.setText(statusText);
        }
    }

    /**
     * Asks the playlist manager to build the playlist from the four resource arrays and save it
     * afterwards. An empty template is published first as the manager's current playlist; it has
     * the fixed id, automatic expand mode, the stored shuffle and repeat modes and this class's
     * name. The refresh spinner runs until PLAYLIST_EXPANDED or an ERROR_EXPANDING status arrives.
     */
    private void expandPlaylist() {
        final Intent intent = new Intent("com.mivorio.dev661033.app945972.Audio505505.PlaylistManager.action.EXPAND", null, this.getApplicationContext(), Audio505505_PlaylistManager.class);
        final Playlist.PlaylistExpander builder = new Playlist.PlaylistExpander(this);
        builder.id = "Audio505505/playlist_945972_661033_505505";
        builder.expandMode = Playlist.ExpandMode.AUTOMATIC;
        builder.shuffleMode = this.getShuffleMode();
        builder.repeatMode = this.getRepeatMode();
        builder.itemClassName = this.getClass().getName();
        Audio505505_PlaylistManager.setCurrentPlaylist(builder.build());
        intent.putExtra("com.mivorio.dev661033.app945972.PlaylistManager.extra.FILES_RES_ID", R.array.Audio505505_track_files);
        intent.putExtra("com.mivorio.dev661033.app945972.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio505505_track_titles);
        intent.putExtra("com.mivorio.dev661033.app945972.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio505505_track_descriptions);
        intent.putExtra("com.mivorio.dev661033.app945972.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio505505_track_types);
        intent.putExtra("com.mivorio.dev661033.app945972.PlaylistManager.extra.FILENAME", "Audio505505_playlist.json");
        intent.putExtra("com.mivorio.dev661033.app945972.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        this.startService(intent);
        this.startRefreshAnimation();
    }

    /**
     * Binds the current playlist to the list: it creates the EpisodeListener adapter the first
     * time and otherwise hands the adapter the playlist. It then scrolls to the row savePosition
     * stored under "listIndex". When both a playlist and a service exist, it serves a pending
     * AutoPlayTrack or first-track request once.
     */
    private void refreshPlaylistView() {
        if (this.recyclerView == null) {
            return;
        }
        if (this.recyclerView.getAdapter() == null) {
            this.recyclerView.setAdapter(new EpisodeListener(this, this, this, this.playlist, R.layout.audio_list_row_audio505505));
        }
        else {
            final EpisodeListener episodeListener = (EpisodeListener) this.recyclerView.getAdapter();
            if (episodeListener != null) {
                episodeListener.setPlaylist(this.playlist);
            }
        }
        final SharedPreferences preferences = this.getPreferences(0);
        if (preferences != null) {
            final int listIndex = preferences.getInt("listIndex", 0);
            if (this.layoutManager != null) {
                this.layoutManager.scrollToPosition(listIndex);
            }
        }
        if (this.playlist != null && this.audioService != null) {
            // This method runs again on every playlist broadcast, so the requests are consumed
            // here to keep later refreshes from starting playback.
            if (this.autoPlayTrack >= 0) {
                final boolean samePlaylist = this.playlist.isSamePlaylist(this.audioService.getPlaylist());
                if (this.audioService.isStopped() || (this.audioService.isPaused() && !samePlaylist)) {
                    this.playTrack(this.autoPlayTrack);
                }
                this.autoPlayTrack = -1;
            }
            else {
                if (!this.playFirstTrack) {
                    return;
                }
                final boolean samePlaylist = this.playlist.isSamePlaylist(this.audioService.getPlaylist());
                if (this.audioService.isStopped() || (this.audioService.isPaused() && !samePlaylist)) {
                    this.playTrack(0);
                }
            }
            this.playFirstTrack = false;
        }
    }

    /**
     * Named preferences file holding "PLAYLIST_MODE" and "REPEAT_MODE"; getPreferences(0), which
     * is private to this activity class, holds the list position instead.
     */
    private SharedPreferences getPrefs() {
        return this.getSharedPreferences("com.mivorio.dev661033.app945972.AudioActivity", 0);
    }

    /**
     * Reads the stored repeat mode with OFF as the default. The stored string goes through
     * valueOf, which throws IllegalArgumentException for an unknown name. The playlist, service
     * and OFF fallbacks apply only when prefs is null.
     */
    private Playlist.RepeatMode getRepeatMode() {
        Playlist.RepeatMode repeatMode = null;
        final SharedPreferences prefs = this.getPrefs();
        if (prefs != null) {
            repeatMode = Playlist.RepeatMode.valueOf(prefs.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name()));
        }
        if (repeatMode == null) {
            if (this.playlist != null) {
                repeatMode = this.playlist.repeatMode;
            } else if (this.audioService != null) {
                repeatMode = this.audioService.getRepeatMode();
            } else {
                repeatMode = Playlist.RepeatMode.OFF;
            }
        }
        return repeatMode;
    }

    /**
     * Same scheme as getRepeatMode for "PLAYLIST_MODE", defaulting to SEQUENTIAL.
     */
    private Playlist.ShuffleMode getShuffleMode() {
        Playlist.ShuffleMode playOrder = null;
        final SharedPreferences prefs = this.getPrefs();
        if (prefs != null) {
            playOrder = Playlist.ShuffleMode.valueOf(prefs.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name()));
        }
        if (playOrder == null) {
            if (this.playlist != null) {
                playOrder = this.playlist.shuffleMode;
            } else if (this.audioService != null) {
                playOrder = this.audioService.getShuffleMode();
            } else {
                playOrder = Playlist.ShuffleMode.SEQUENTIAL;
            }
        }
        return playOrder;
    }

    /**
     * Stores the first fully visible row under "listIndex", using 0 when the layout manager
     * returns -1 because no row is fully visible, together with the playlist's player state name
     * and current index. Called from onPause and before a refresh.
     */
    private void savePosition() {
        if (this.layoutManager == null) {
            return;
        }
        final int firstVisible = this.layoutManager.findFirstCompletelyVisibleItemPosition();
        final int listIndex = (firstVisible != -1) ? firstVisible : 0;
        final SharedPreferences preferences = this.getPreferences(0);
        if (preferences != null) {
            final SharedPreferences.Editor edit = preferences.edit();
            if (edit != null) {
                edit.putInt("listIndex", listIndex);
                if (this.playlist != null) {
                    edit.putString("playerState", this.playlist.playerState.name());
                    edit.putInt("currentTrack", this.playlist.getCurrentIndex());
                }
                edit.commit();
            }
        }
    }

    /**
     * Central test for the controls and receivers: true only when a service is present and its
     * playlist is the same playlist as the one shown here. The controls and broadcasts act on the
     * service only while it holds.
     */
    private boolean isPlayingCurrentPlaylist() {
        return this.audioService != null && this.playlist != null && this.playlist.isSamePlaylist(this.audioService.getPlaylist());
    }

    /**
     * Below API 23, writing system settings needs no runtime grant, so it counts as allowed.
     */
    private boolean canWriteSettings() {
        return Build.VERSION.SDK_INT < 23 || Settings.System.canWrite(this);
    }

    /**
     * A missing TelephonyManager counts as a phone; only a reported phone type of 0
     * (PHONE_TYPE_NONE) counts as no phone, which hides and rejects the ringtone action.
     */
    private boolean hasPhone() {
        final TelephonyManager telephonyManager = (TelephonyManager) this.getSystemService(Context.TELEPHONY_SERVICE);
        return telephonyManager == null || telephonyManager.getPhoneType() != 0;
    }

    /**
     * With the menu item present, the refresh action view becomes a progress layout at once;
     * otherwise startProgressWhenReady is set so onCreateOptionsMenu starts it later.
     */
    private void startRefreshAnimation() {
        boolean startProgressWhenReady = true;
        if (this.refreshItem != null) {
            android.support.v4.view.MenuItemCompat.setActionView(this.refreshItem, R.layout.refresh_action_view);
            startProgressWhenReady = false;
        }
        this.startProgressWhenReady = startProgressWhenReady;
    }

    /**
     * Also clears the pending flag, so a menu rebuilt after a finished refresh shows no spinner.
     */
    private void stopRefreshAnimation() {
        if (this.refreshItem != null) {
            android.support.v4.view.MenuItemCompat.setActionView(this.refreshItem, null);
        }
        this.startProgressWhenReady = false;
    }

    /**
     * Redraws the whole player bar from the service. The seek bar is looked up on every call, and
     * without it nothing happens. When no service is present or it plays another playlist,
     * everything resets: a disabled bar, 0:00 times, the no_track title and no blink. Otherwise
     * the bar is enabled, sized to the track's duration, positioned and given a touch listener,
     * and the progress updater is posted while playing.
     */
    private void updatePlayerUi() {
        this.seekBar = (SeekBar) this.findViewById(R.id.seekbar);
        if (this.seekBar == null) {
            return;
        }
        if (this.audioService == null || !this.isPlayingCurrentPlaylist()) {
            this.seekBar.setEnabled(false);
            this.seekBar.setProgress(0);
            this.updatePlayPauseButtons(false);
            this.setCurrentTime("0:00");
            this.setTotalTime("0:00");
            this.setTrackTitle(this.getString(R.string.no_track));
            this.stopBlink();
            final RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
            if (adapter != null) {
                adapter.notifyDataSetChanged();
            }
        }
        else {
            this.seekBar.setEnabled(true);
            if (this.audioService.hasTrack()) {
                this.seekBar.setMax(this.audioService.getDuration());
                // The service's now-playing text replaces the title only when nothing useful is
                // shown yet, so a title set by a broadcast, such as an error message, is not
                // overwritten.
                if (this.trackTitleView == null || this.statusText == null || this.statusText.equals(this.getString(R.string.no_track))) {
                    this.setTrackTitle(this.audioService.getNowPlayingText());
                }
                final int position = this.audioService.getPosition();
                if (position != -1) {
                    this.seekBar.setProgress(position);
                    this.setCurrentTime(TimeFormatter.formatMillis(position));
                }
                else {
                    this.seekBar.setProgress(0);
                    this.setCurrentTime("0:00");
                }
                final int duration = this.audioService.getDuration();
                // A duration of -1 means unknown and shows as 0:00.
                this.setTotalTime(duration != -1 ? TimeFormatter.formatMillis(duration) : "0:00");
                if (this.audioService.isPlaying()) {
                    this.seekBar.postDelayed(this.progressUpdater, 1000L);
                }
            }
            else {
                this.seekBar.setProgress(0);
            }
            // Only user drags seek, and only on this activity's playlist; the updater's
            // setProgress calls arrive with fromUser false and are ignored. The time label follows
            // a drag in either case.
            this.seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                @Override
                public final void onProgressChanged(final SeekBar seekBar, final int progress, final boolean fromUser) {
                    if (fromUser && Audio505505.this.audioService != null) {
                        if (Audio505505.this.isPlayingCurrentPlaylist()) {
                            Audio505505.this.audioService.seekTo(progress);
                        }
                        Audio505505.this.setCurrentTime(TimeFormatter.formatMillis(progress));
                    }
                }

                @Override
                public final void onStartTrackingTouch(final SeekBar seekBar) {
                }

                @Override
                public final void onStopTrackingTouch(final SeekBar seekBar) {
                }
            });
            this.updatePlayPauseButtons(this.audioService.isPlaying());
        }
    }

    /**
     * The playlist is published as the manager's current one before SAVE is sent with the file
     * name.
     */
    private void requestSavePlaylist() {
        final Intent intent = new Intent("com.mivorio.dev661033.app945972.Audio505505.PlaylistManager.action.SAVE", null, this, Audio505505_PlaylistManager.class);
        intent.putExtra("com.mivorio.dev661033.app945972.PlaylistManager.extra.FILENAME", "Audio505505_playlist.json");
        Audio505505_PlaylistManager.setCurrentPlaylist(this.playlist);
        this.startService(intent);
    }

    /**
     * Does nothing until currentTimeView has been looked up; otherwise it stops the blinking and
     * leaves the time visible.
     */
    private void stopBlink() {
        if (this.blinkTimer != null && this.currentTimeView != null) {
            this.blinkTimer.stop();
            this.currentTimeView.setVisibility(0);
        }
    }

    /**
     * False without a cache service or with a null or empty name; otherwise checks for the file at
     * the path the cache service derives from the name.
     */
    private boolean cachedFileExists(final String fileName) {
        return this.cacheService != null && fileName != null && fileName.length() > 0
                && new File(this.cacheService.getFilePath(fileName)).exists();
    }

    /**
     * Tap on a list row. Negative positions are ignored; RecyclerView's NO_POSITION is -1.
     */
    @Override
    public final void onItemClick(final int position) {
        if (position < 0) {
            return;
        }
        this.playTrack(position);
        getEventName();
        this.getActivityTitleForAnalytics();
    }

    /**
     * Builds the long-press menu for one row. Each entry carries the row position as its item id
     * and its action as its group id: 6 track info, 1 ringtone, 2 notification, 3 alarm, 4 share.
     * onContextItemSelected decodes the pair. The info entry exists only for a non-null item, and
     * the ringtone entry only on devices with telephony.
     */
    @Override
    public final void onCreateItemContextMenu(final ContextMenu contextMenu, final int position) {
        if (this.playlist == null) {
            return;
        }
        if (!this.playlist.isValidIndex(position)) {
            return;
        }
        final AudioItem item = this.playlist.getItem(position);
        if (item != null) {
            contextMenu.setHeaderTitle(item.title);
            contextMenu.add(6, position, 0, R.string.audio_context_menu_track_info);
        }
        else {
            contextMenu.setHeaderTitle(R.string.audio_context_menu_title);
        }
        if (this.ringtoneMenuEnabled && this.hasPhone()) {
            contextMenu.add(1, position, 0, R.string.audio_context_menu_ringtone);
        }
        if (this.notificationMenuEnabled) {
            contextMenu.add(2, position, 0, R.string.audio_context_menu_notification_sound);
        }
        if (this.alarmMenuEnabled) {
            contextMenu.add(3, position, 0, R.string.audio_context_menu_alarm_sound);
        }
        if (this.shareMenuEnabled) {
            contextMenu.add(4, position, 0, R.string.audio_context_menu_share);
        }
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return this.getString(R.string.Audio505505_activity_title);
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Audio";
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    @Override
    public String[] getParentClassNamesArray() {
        return this.getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    /**
     * Delegates to the shared static checker with the key "material".
     */
    @Override
    protected boolean isParentReachable() {
        return Audio505505.parentReachabilityChecker.isReachable(this, "material");
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    /**
     * Request code 50 belongs to the settings screen opened by requestWriteSettingsPermission.
     * When the app may now write settings and a request is pending, setTrackAsSound resumes it and
     * may still ask for storage permission; when it may not, the pending request is dropped.
     */
    @Override
    protected void onActivityResult(final int requestCode, final int resultCode, final Intent intent) {
        if (requestCode == 50) {
            if (this.canWriteSettings()) {
                if (this.pendingRequestType != -1) {
                    if (this.pendingPosition != -1) {
                        this.setTrackAsSound(this.pendingRequestType, this.pendingPosition);
                    }
                }
            }
            else {
                this.pendingRequestType = -1;
                this.pendingPosition = -1;
            }
        }
        super.onActivityResult(requestCode, resultCode, intent);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    /**
     * Dispatches the player-bar buttons by view id.
     */
    @Override
    public void onClick(final View view) {
        if (view == null) {
            return;
        }
        final int id = view.getId();
        // Play hands this playlist to the service and starts it at the playlist's current index,
        // or at 0 when there is no playlist.
        if (id == R.id.play) {
            if (this.audioService == null) {
                return;
            }
            this.audioService.setPlaylist(this.playlist);
            this.audioService.playerType = 0;
            final Intent intent = new Intent(this.audioService.getPlayAction(), null, this, this.audioService.getClass());
            int index;
            if (this.playlist != null) {
                index = this.playlist.getCurrentIndex();
            }
            else {
                index = 0;
            }
            intent.putExtra("com.mivorio.dev661033.app945972.extra.TRACK_INDEX", index);
            intent.putExtra("com.mivorio.dev661033.app945972.extra.PLAYER_TYPE", 0);
            this.startService(intent);
            getEventName();
            this.getActivityTitleForAnalytics();
        }
        else if (id == R.id.pause) {
            if (this.audioService == null) {
                return;
            }
            this.startService(new Intent(this.audioService.getPauseAction(), null, this, this.audioService.getClass()));
        }
        else if (id == R.id.stop) {
            if (this.audioService == null) {
                return;
            }
            this.startService(new Intent(this.audioService.getStopAction(), null, this, this.audioService.getClass()));
        }
        else if (id == R.id.prev) {
            // With the service on this playlist, previous and next go through the service;
            // otherwise only the playlist's current index moves and the list redraws, without
            // starting playback.
            if (this.isPlayingCurrentPlaylist()) {
                this.startService(new Intent(this.audioService.getPreviousAction(), null, this, this.audioService.getClass()));
            }
            else if (this.playlist != null) {
                this.playlist.previous();
                final RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
            else {
                Toast.makeText(this, R.string.error_no_playlist, 1).show();
            }
        }
        else if (id == R.id.next) {
            if (this.isPlayingCurrentPlaylist()) {
                this.startService(new Intent(this.audioService.getNextAction(), null, this, this.audioService.getClass()));
            }
            else if (this.playlist != null) {
                this.playlist.next(Playlist.AdvanceMode.MANUAL);
                final RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
            else {
                Toast.makeText(this, R.string.error_no_playlist, 1).show();
            }
        }
        else if (id == R.id.indicator_shuffle) {
            // Toggles between SEQUENTIAL and SHUFFLE based on the stored mode, not on the
            // playlist's own field.
            if (this.getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) {
                this.setPlayMode(Playlist.ShuffleMode.SHUFFLE, this.getString(R.string.audio_shuffle_is_on));
            }
            else {
                this.setPlayMode(Playlist.ShuffleMode.SEQUENTIAL, this.getString(R.string.audio_shuffle_is_off));
            }
        }
        else if (id == R.id.indicator_repeat) {
            // Cycles OFF, ONE_TRACK, ALL_TRACKS, OFF; each step shows its own toast.
            switch (this.getRepeatMode()) {
                case OFF:
                    this.setRepeatMode(Playlist.RepeatMode.ONE_TRACK, this.getString(R.string.repeating_current_song));
                    break;
                case ONE_TRACK:
                    this.setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, this.getString(R.string.repeating_all_songs));
                    break;
                case ALL_TRACKS:
                    this.setRepeatMode(Playlist.RepeatMode.OFF, this.getString(R.string.repeat_is_off));
                    break;
                default:
                    break;
            }
        }
    }

    /**
     * Decodes the entries made by onCreateItemContextMenu: the item id is the list position and
     * the group id the action. An item id of -1 goes to the superclass.
     */
    @Override
    public boolean onContextItemSelected(final MenuItem menuItem) {
        final int itemId = menuItem.getItemId();
        if (itemId == -1) {
            return super.onContextItemSelected(menuItem);
        }
        final int groupId = menuItem.getGroupId();
        // Track info: the item is stored and progress dialog 3 shown; onPrepareDialog for that
        // dialog starts the actual fetch.
        if (groupId == 6) {
            if (this.playlist != null) {
                final AudioItem item = this.playlist.getItem(itemId);
                if (item != null) {
                    item.type.isLiveStream();
                    this.trackInfoItem = item;
                    this.showDialog(3);
                }
            }
            return true;
        }
        // Set-as-sound needs two grants in turn: system-settings write access first, through
        // requestWriteSettingsPermission and onActivityResult, then external storage inside
        // setTrackAsSound. Groups 1, 2 and 3 become request types 1, 2 and 3.
        switch (groupId) {
            case 1: {
                if (this.ringtoneMenuEnabled) {
                    if (this.canWriteSettings()) {
                        this.setTrackAsSound(1, itemId);
                        return true;
                    }
                    this.requestWriteSettingsPermission(1, itemId);
                }
                return true;
            }
            case 2: {
                if (this.notificationMenuEnabled) {
                    if (this.canWriteSettings()) {
                        this.setTrackAsSound(2, itemId);
                        return true;
                    }
                    this.requestWriteSettingsPermission(2, itemId);
                }
                return true;
            }
            case 3: {
                if (this.alarmMenuEnabled) {
                    if (this.canWriteSettings()) {
                        this.setTrackAsSound(3, itemId);
                        return true;
                    }
                    this.requestWriteSettingsPermission(3, itemId);
                }
                return true;
            }
            // Share sends the item's now-playing text as plain text through ACTION_SEND; a missing
            // playlist or item shows an error toast instead.
            case 4: {
                if (this.shareMenuEnabled) {
                    Intent intent = null;
                    if (this.playlist != null) {
                        final AudioItem item = this.playlist.getItem(itemId);
                        if (item != null) {
                            String text = this.getNowPlayingText(item);
                            // Falls back to the app name when the built text is empty.
                            if (text.length() == 0) {
                                text = this.getString(R.string.listening_to, ResourceNames.getName(this, this.appNameResId));
                            }
                            intent = new Intent("android.intent.action.SEND");
                            intent.setType("text/plain");
                            intent.putExtra("android.intent.extra.TEXT", text);
                        }
                        else {
                            Toast.makeText(this, R.string.error_could_not_get_selected_item, 1).show();
                        }
                    }
                    else {
                        Toast.makeText(this, R.string.error_no_playlist, 1).show();
                    }
                    if (intent != null) {
                        this.startActivity(intent);
                        return true;
                    }
                }
                return true;
            }
            // Download then play, only for a remote item that is not a live stream. A
            // PendingIntent that plays this index through AudioService is handed to the download;
            // it carries the playlist id, the manager action prefix, the title and a second
            // PendingIntent that reloads the playlist.
            case 11: {
                if (this.playlist != null) {
                    final AudioItem item = this.playlist.getItem(itemId);
                    if (item != null && item.isRemote() && !item.type.isLiveStream()) {
                        // Each PendingIntent gets its own code from RequestCodes.next(), which
                        // keeps the play and load intents apart.
                        final int requestCode = RequestCodes.next();
                        final Playlist currentPlaylist = this.playlist;
                        final String title = item.title;
                        final Intent playIntent = new Intent("com.mivorio.dev661033.app945972.audio.action.PLAY", null, this, AudioService.class);
                        playIntent.putExtra("com.mivorio.dev661033.app945972.extra.TRACK_INDEX", itemId);
                        playIntent.putExtra("com.mivorio.dev661033.app945972.extra.PLAYER_TYPE", 0);
                        if (currentPlaylist != null) {
                            playIntent.putExtra("com.mivorio.dev661033.app945972.extra.PLAYLIST_ID", currentPlaylist.id);
                        }
                        playIntent.putExtra("com.mivorio.dev661033.app945972.extra.PLAYLIST_MANAGER_PREFIX", Audio505505_PlaylistManager.getActionPrefix());
                        if (title != null && !title.isEmpty()) {
                            playIntent.putExtra("com.mivorio.dev661033.app945972.extra.TITLE", title);
                        }
                        final Intent loadIntent = Audio505505_PlaylistManager.createLoadIntent(this, "Audio505505_playlist.json");
                        playIntent.putExtra("com.mivorio.dev661033.app945972.extra.PLAYLIST_LOAD_INTENT", PendingIntent.getService(this, RequestCodes.next(), loadIntent, 0));
                        final PendingIntent service = PendingIntent.getService(this, requestCode, playIntent, 0);
                        if (service != null) {
                            // Goes through the bound cache service when available, otherwise
                            // starts AudioCacheService with a DOWNLOAD intent carrying the same
                            // autoplay intent.
                            if (this.cacheService != null) {
                                this.cacheService.startDownload(item.url, false, true, service);
                            }
                            else {
                                final Intent downloadIntent = new Intent("com.mivorio.dev661033.app945972.AudioCache.action.DOWNLOAD", null, this.getApplicationContext(), AudioCacheService.class);
                                downloadIntent.putExtra("com.mivorio.dev661033.app945972.extra.FROM_URI", item.url);
                                downloadIntent.putExtra("com.mivorio.dev661033.app945972.extra.AUTOPLAY", true);
                                downloadIntent.putExtra("com.mivorio.dev661033.app945972.extra.AUTOPLAY_INTENT", service);
                                this.startService(downloadIntent);
                            }
                            getEventName();
                            this.getActivityTitleForAnalytics();
                            return true;
                        }
                        Toast.makeText(this, R.string.error_unable_to_start_audio_service, 1).show();
                        return true;
                    }
                }
                return true;
            }
            // Queues a download without autoplay, under the same remote and non-live rules.
            case 12: {
                if (this.playlist != null) {
                    final AudioItem item = this.playlist.getItem(itemId);
                    if (item != null && item.isRemote() && !item.type.isLiveStream()) {
                        if (this.cacheService != null) {
                            this.cacheService.queueDownload(item.url, false);
                            return true;
                        }
                        final Intent downloadIntent = new Intent("com.mivorio.dev661033.app945972.AudioCache.action.DOWNLOAD", null, this.getApplicationContext(), AudioCacheService.class);
                        downloadIntent.putExtra("com.mivorio.dev661033.app945972.extra.FROM_URI", item.url);
                        downloadIntent.putExtra("com.mivorio.dev661033.app945972.extra.AUTOPLAY", false);
                        this.startService(downloadIntent);
                        return true;
                    }
                }
                return true;
            }
            // Cancelling needs the bound cache service; without it the selection is consumed with
            // no effect.
            case 13: {
                if (this.playlist != null && this.cacheService != null) {
                    final AudioItem item = this.playlist.getItem(itemId);
                    if (item != null) {
                        this.cacheService.cancelDownload(item.url);
                        return true;
                    }
                }
                return true;
            }
            // Both groups simply play the row.
            case 14:
            case 15: {
                this.playTrack(itemId);
                getEventName();
                this.getActivityTitleForAnalytics();
                return true;
            }
            // Pause and stop act only when the row is the current track of the playlist that the
            // service is playing.
            case 16: {
                if (this.audioService != null && this.playlist != null
                        && this.playlist.isSamePlaylist(this.audioService.getPlaylist()) && this.playlist.isCurrentIndex(itemId)) {
                    this.audioService.playerType = 0;
                    this.audioService.setAutoStart(false);
                    this.startService(new Intent(this.audioService.getPauseAction(), null, this, this.audioService.getClass()));
                    return true;
                }
                return true;
            }
            case 17: {
                if (this.audioService != null && this.playlist != null
                        && this.playlist.isSamePlaylist(this.audioService.getPlaylist()) && this.playlist.isCurrentIndex(itemId)) {
                    this.audioService.playerType = 0;
                    this.audioService.setAutoStart(false);
                    this.startService(new Intent(this.audioService.getStopAction(), null, this, this.audioService.getClass()));
                    return true;
                }
                return true;
            }
            // Restart from the beginning. For the current track the service seeks to 0 and the
            // cached progress resets; for any other row only the cached progress resets. The list
            // redraws only when something changed.
            case 18: {
                if (this.audioService != null && this.playlist != null) {
                    boolean changed = false;
                    if (this.playlist.isSamePlaylist(this.audioService.getPlaylist()) && this.playlist.isCurrentIndex(itemId)) {
                        this.audioService.playerType = 0;
                        this.audioService.setAutoStart(false);
                        this.audioService.seekTo(0);
                        if (this.cacheService != null) {
                            this.cacheService.setProgress(this.playlist.urlAt(itemId), 0);
                        }
                        changed = true;
                    }
                    else if (this.cacheService != null) {
                        this.cacheService.setProgress(this.playlist.urlAt(itemId), 0);
                        changed = true;
                    }
                    if (changed) {
                        final RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                            return true;
                        }
                    }
                }
                return true;
            }
            // Deletes the cached file, either directly through the cache service or by a DELETE
            // intent to AudioCacheService.
            case 19: {
                if (this.playlist != null) {
                    final AudioItem item = this.playlist.getItem(itemId);
                    if (item != null) {
                        if (this.cacheService != null) {
                            this.cacheService.deleteCachedFile(item.url);
                            return true;
                        }
                        final Intent deleteIntent = new Intent("com.mivorio.dev661033.app945972.AudioCache.action.DELETE", null, this.getApplicationContext(), AudioCacheService.class);
                        deleteIntent.putExtra("com.mivorio.dev661033.app945972.extra.FROM_URI", item.url);
                        this.startService(deleteIntent);
                        return true;
                    }
                }
                return true;
            }
            default: {
                return super.onContextItemSelected(menuItem);
            }
        }
    }

    /**
     * Sets up the screen in a fixed order: player bar and listeners, list, restored state, launch
     * extras, then the playlist source. State is restored before the playlist decision because
     * showingTrackInfo and trackInfoItem choose the load age.
     */
    @Override
    public void onCreate(final Bundle bundle) {
        super.onCreate(bundle);
        this.localBroadcastManager = LocalBroadcastManager.getInstance(this);
        this.setToolbarTitle(R.string.Audio505505_activity_title);
        // The player bar is inflated from a ViewStub; setInflatedId(-1) keeps the inflated
        // layout's own id.
        final ViewStub viewStub = (ViewStub) this.findViewById(R.id.music_controls);
        if (viewStub != null) {
            viewStub.setLayoutResource(R.layout.music_controls);
            viewStub.setInflatedId(-1);
            if (viewStub.inflate() == null) {
                viewStub.setVisibility(8);
            }
        }
        if (this.playButton == null) {
            this.playButton = (ImageButton) this.findViewById(R.id.play);
        }
        if (this.playButton != null) {
            this.playButton.setOnClickListener(this);
        }
        if (this.pauseButton == null) {
            this.pauseButton = (ImageButton) this.findViewById(R.id.pause);
        }
        if (this.pauseButton != null) {
            this.pauseButton.setOnClickListener(this);
        }
        final ImageButton prevButton = (ImageButton) this.findViewById(R.id.prev);
        if (prevButton != null) {
            prevButton.setOnClickListener(this);
        }
        final ImageButton nextButton = (ImageButton) this.findViewById(R.id.next);
        if (nextButton != null) {
            nextButton.setOnClickListener(this);
        }
        final ImageButton shuffleButton = (ImageButton) this.findViewById(R.id.indicator_shuffle);
        if (shuffleButton != null) {
            shuffleButton.setOnClickListener(this);
        }
        final ImageButton repeatButton = (ImageButton) this.findViewById(R.id.indicator_repeat);
        if (repeatButton != null) {
            repeatButton.setOnClickListener(this);
        }
        this.recyclerView = (RecyclerView) this.findViewById(R.id.recycler);
        this.recyclerView.setHasFixedSize(true);
        this.layoutManager = new LinearLayoutManager(this);
        this.recyclerView.setLayoutManager(this.layoutManager);
        if (this.appNameResId == -1) {
            this.appNameResId = ResourceNames.getAppNameResId(this);
        }
        // True when the restored bundle holds an item whose info was being fetched.
        boolean trackInfoItem = false;
        // Reads back the keys written by onSaveInstanceState.
        if (bundle != null) {
            this.showingTrackInfo = bundle.getBoolean("ShowingTrackInfo");
            this.lastBadHtml = bundle.getString("LastBad7Html");
            this.trackInfoItem = (AudioItem) bundle.getParcelable("GettingTrackInfo");
            if (this.trackInfoItem != null) {
                trackInfoItem = true;
            }
            this.trackTitle = bundle.getString("TrackInfoTitle");
            this.trackAlbum = bundle.getString("TrackInfoAlbum");
            this.trackArtist = bundle.getString("TrackInfoArtist");
            this.trackYear = bundle.getString("TrackInfoYear");
            this.trackShoutcast = bundle.getString("TrackInfoShoutcast");
            this.trackDescription = bundle.getString("TrackInfoDescription");
            this.scrollY = bundle.getInt("TrackInfoScrollY", 0);
            this.statusText = bundle.getString("StatusText");
            if (this.statusText != null) {
                this.setTrackTitle(this.statusText);
            }
            this.startProgressWhenReady = bundle.getBoolean("StartProgressWhenActionReady");
            this.needRefreshAction = bundle.getBoolean("NeedRefreshAction");
            this.playlistExpandable = bundle.getBoolean("PlaylistIsExpandable");
        }
        boolean fromNotification = false;
        final Intent intent = this.getIntent();
        if (intent != null) {
            this.autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
            fromNotification = intent.getBooleanExtra("fromNotification", false);
        }
        // The first track plays only on a fresh launch that did not come from a notification; a
        // recreation or a notification tap just shows the current state.
        this.playFirstTrack = (bundle == null && !fromNotification);
        // If the manager is not already loading, an expandable playlist is loaded, and expanded
        // when no saved copy qualifies, while a fixed one is built here at once. If it is loading,
        // this activity waits for its broadcast; on a fresh start it recomputes whether the
        // refresh action is needed and shows the spinner when an expansion is running.
        if (!Audio505505_PlaylistManager.isLoading(this)) {
            if ((this.playlistExpandable = Playlist.isExpandable(this, R.array.Audio505505_track_types, R.array.Audio505505_track_files))) {
                this.needRefreshAction = true;
                this.loadPlaylist(this.showingTrackInfo ? 0L : (trackInfoItem ? 0L : 86400000L));
            }
            else {
                // A fixed playlist is built directly from the resource arrays with the saved
                // shuffle and repeat modes. The class name becomes its owner class name.
                final Playlist.PlaylistExpander builder = new Playlist.PlaylistExpander(this);
                builder.id = "Audio505505/playlist_945972_661033_505505";
                final Playlist.PlaylistExpander loaded = builder.addTracks(this, R.array.Audio505505_track_files, R.array.Audio505505_track_titles, R.array.Audio505505_track_descriptions, R.array.Audio505505_track_types);
                loaded.expandMode = Playlist.ExpandMode.AUTOMATIC;
                loaded.shuffleMode = this.getShuffleMode();
                loaded.repeatMode = this.getRepeatMode();
                loaded.itemClassName = this.getClass().getName();
                this.playlist = loaded.build();
                this.refreshPlaylistView();
            }
        }
        else {
            if (bundle == null) {
                // Only on a fresh start; a recreated activity already restored these flags from
                // the bundle.
                this.needRefreshAction = (this.playlistExpandable = Playlist.isExpandable(this, R.array.Audio505505_track_types, R.array.Audio505505_track_files));
            }
            if (Audio505505_PlaylistManager.isExpanding(this)) {
                this.startRefreshAnimation();
            }
        }
        // Stream 3 is STREAM_MUSIC, so the hardware volume keys change media volume while this
        // screen is shown.
        this.setVolumeControlStream(3);
        AdLoader.loadAd(this, (LinearLayout) this.findViewById(R.id.contentAdLayout));
        final Display defaultDisplay = ((WindowManager) this.getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        if (defaultDisplay != null) {
            this.lastRotation = defaultDisplay.getRotation();
        }
        // -1 asks applyTheme to derive the colours from the toolbar theme until
        // onToolbarSwatchReady supplies one.
        this.applyTheme(-1);
    }

    /**
     * Managed dialogs: 2 is the track-info result and 3 the indeterminate progress shown while it
     * is fetched. Each is built once per id until removeDialog, and is filled or started in
     * onPrepareDialog.
     */
    @Override
    protected Dialog onCreateDialog(final int id) {
        Dialog dialog = null;
        switch (id) {
            default: {
                dialog = super.onCreateDialog(id);
                break;
            }
            case 2: {
                final LayoutInflater from = LayoutInflater.from(this);
                // The inflated view is kept in infoView for onPrepareDialog and for saving the
                // scroll offset.
                this.infoView = from.inflate(R.layout.audio_track_info, null);
                dialog = new android.support.v7.app.AlertDialog.Builder(this).setView(this.infoView).setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public final void onClick(final DialogInterface dialogInterface, final int which) {
                        Audio505505.this.showingTrackInfo = false;
                    }
                }).setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(final DialogInterface dialogInterface) {
                        Audio505505.this.showingTrackInfo = false;
                    }
                }).create();
                break;
            }
            case 3: {
                final ProgressDialog progressDialog = new ProgressDialog(this);
                progressDialog.setMessage(this.getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                // Cancelling the progress dialog stops the fetch and removes the dialog, so a new
                // info request builds a fresh one.
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(final DialogInterface dialogInterface) {
                        if (Audio505505.this.infoTask != null) {
                            Audio505505.this.infoTask.cancel(true);
                            Audio505505.this.infoTask = null;
                            Audio505505.this.trackInfoItem = null;
                            Audio505505.this.removeDialog(3);
                        }
                    }
                });
                return progressDialog;
            }
        }
        return dialog;
    }

    /**
     * Keeps the share item always shown as an action (2 is SHOW_AS_ACTION_ALWAYS) when sharing is
     * enabled. The refresh item stays only for an expandable playlist, and its spinner starts if a
     * refresh began before the menu existed.
     */
    @Override
    public boolean onCreateOptionsMenu(final Menu menu) {
        final MenuInflater menuInflater = this.getMenuInflater();
        menuInflater.inflate(R.menu.audio_list_options_menu, menu);
        if (this.shareActionEnabled) {
            final MenuItem item = menu.findItem(R.id.share);
            if (item != null) {
                item.setShowAsAction(2);
                if (item != null) {
                    item.setShowAsAction(2);
                    item.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        }
        else {
            menu.removeItem(R.id.share);
        }
        if (this.needRefreshAction) {
            this.refreshItem = menu.findItem(R.id.refresh);
            if (this.startProgressWhenReady) {
                this.startRefreshAnimation();
            }
        }
        else {
            this.refreshItem = null;
            menu.removeItem(R.id.refresh);
        }
        return super.onCreateOptionsMenu(menuInflater, menu, false);
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        AdLoader.loadAd(this, (LinearLayout) this.findViewById(R.id.contentAdLayout));
    }

    /**
     * Cancels any running info fetch and drops the item and service references before the
     * superclass tears down.
     */
    @Override
    protected void onDestroy() {
        if (this.infoTask != null) {
            this.infoTask.cancel(true);
            this.infoTask = null;
        }
        this.trackInfoItem = null;
        this.audioService = null;
        super.onDestroy();
    }

    @Override
    public boolean onOptionsItemSelected(final MenuItem menuItem) {
        boolean handled;
        switch (menuItem.getItemId()) {
            // This entry always answers with the no_current_track toast.
            case R.id.goto_current_track: {
                Toast.makeText(this, R.string.no_current_track, 1).show();
                handled = true;
                break;
            }
            // Refresh saves the scroll position first, then rebuilds the playlist through the
            // manager.
            case R.id.refresh: {
                this.savePosition();
                this.expandPlaylist();
                getEventName();
                this.getActivityTitleForAnalytics();
                handled = true;
                break;
            }
            // The repeat entries act only with a playlist; without one they pass to the
            // superclass.
            case R.id.repeat_mode_all: {
                if (this.playlist != null) {
                    this.setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    handled = true;
                    break;
                }
                handled = false;
                break;
            }
            case R.id.repeat_mode_off: {
                if (this.playlist != null) {
                    this.setRepeatMode(Playlist.RepeatMode.OFF, null);
                    handled = true;
                    break;
                }
                handled = false;
                break;
            }
            case R.id.repeat_mode_single: {
                if (this.playlist != null) {
                    this.setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    handled = true;
                    break;
                }
                handled = false;
                break;
            }
            // With a service track, the share text is the formatted now-playing text followed by a
            // space and the URL of a remote item. Otherwise it is the text for the playlist's
            // current item, and with neither it is listening_to around the app name.
            case R.id.share: {
                String s = "";
                if (this.audioService != null && this.audioService.hasTrack()) {
                    final String nowPlaying = this.audioService.getNowPlayingText();
                    if (nowPlaying != null && nowPlaying.length() > 0 && !nowPlaying.equals(this.getString(R.string.no_track))) {
                        s = this.getString(R.string.listening_to, nowPlaying);
                    }
                    final AudioItem current = this.audioService.getCurrentItem();
                    if (current != null && current.isRemote()) {
                        if (s.length() > 0) {
                            s += " ";
                        }
                        s += current.url;
                    }
                }
                else if (this.playlist != null && this.playlist.getCurrentIndex() != -1) {
                    s = this.getNowPlayingText(this.playlist.getCurrentItem());
                }
                final String text = s.length() == 0
                        ? this.getString(R.string.listening_to, ResourceNames.getName(this, this.appNameResId))
                        : s;
                final Intent intent = new Intent("android.intent.action.SEND");
                intent.setType("text/plain");
                intent.putExtra("android.intent.extra.TEXT", text);
                this.startActivity(intent);
                handled = true;
                break;
            }
            // The shuffle entries report not handled, so after the mode is set the item also
            // reaches the superclass handler.
            case R.id.shuffle_mode_off: {
                this.setPlayMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                handled = false;
                break;
            }
            case R.id.shuffle_mode_on: {
                this.setPlayMode(Playlist.ShuffleMode.SHUFFLE, null);
                handled = false;
                break;
            }
            case R.id.stop: {
                if (this.audioService != null) {
                    this.startService(new Intent(this.audioService.getStopAction(), null, this, this.audioService.getClass()));
                }
                handled = true;
                break;
            }
            default: {
                handled = false;
                break;
            }
        }
        if (!handled) {
            return super.onOptionsItemSelected(menuItem);
        }
        return true;
    }

    /**
     * Saves the list position on every pause, so refreshPlaylistView can return to it.
     */
    @Override
    protected void onPause() {
        super.onPause();
        this.savePosition();
        this.retainingInstance = false;
    }

    /**
     * For dialog 2, fills the title and then shows each of artist, album, year, stream status and
     * description, with its heading and divider, only when its text is non-empty; otherwise all
     * three views are GONE. For dialog 3, starts the fetch that suits the item.
     */
    @Override
    protected void onPrepareDialog(final int id, final Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        if (id == 2) {
            if (!this.showingTrackInfo) {
                return;
            }
            if (this.infoView == null) {
                return;
            }
            // An empty title shows the track_has_no_title text instead.
            final TextView textView = (TextView) this.infoView.findViewById(R.id.title_text);
            if (textView != null) {
                String text;
                if (this.trackTitle != null && this.trackTitle.length() > 0) {
                    text = this.trackTitle;
                }
                else {
                    text = this.getString(R.string.track_has_no_title);
                }
                textView.setText(text);
            }
            final View artistHeading = this.infoView.findViewById(R.id.artist_heading);
            final View artistLine = this.infoView.findViewById(R.id.artist_line);
            final TextView artistText = (TextView) this.infoView.findViewById(R.id.artist_text);
            if (this.trackArtist != null && this.trackArtist.length() > 0) {
                if (artistHeading != null) {
                    artistHeading.setVisibility(0);
                }
                if (artistLine != null) {
                    artistLine.setVisibility(0);
                }
                if (artistText != null) {
                    artistText.setText(this.trackArtist);
                    artistText.setVisibility(0);
                }
            }
            else {
                if (artistHeading != null) {
                    artistHeading.setVisibility(8);
                }
                if (artistLine != null) {
                    artistLine.setVisibility(8);
                }
                if (artistText != null) {
                    artistText.setVisibility(8);
                }
            }
            final View albumHeading = this.infoView.findViewById(R.id.album_heading);
            final View albumLine = this.infoView.findViewById(R.id.album_line);
            final TextView albumText = (TextView) this.infoView.findViewById(R.id.album_text);
            if (this.trackAlbum != null && this.trackAlbum.length() > 0) {
                if (albumHeading != null) {
                    albumHeading.setVisibility(0);
                }
                if (albumLine != null) {
                    albumLine.setVisibility(0);
                }
                if (albumText != null) {
                    albumText.setText(this.trackAlbum);
                    albumText.setVisibility(0);
                }
            }
            else {
                if (albumHeading != null) {
                    albumHeading.setVisibility(8);
                }
                if (albumLine != null) {
                    albumLine.setVisibility(8);
                }
                if (albumText != null) {
                    albumText.setVisibility(8);
                }
            }
            final View yearHeading = this.infoView.findViewById(R.id.year_heading);
            final View yearLine = this.infoView.findViewById(R.id.year_line);
            final TextView yearText = (TextView) this.infoView.findViewById(R.id.year_text);
            if (this.trackYear != null && this.trackYear.length() > 0) {
                if (yearHeading != null) {
                    yearHeading.setVisibility(0);
                }
                if (yearLine != null) {
                    yearLine.setVisibility(0);
                }
                if (yearText != null) {
                    yearText.setText(this.trackYear);
                    yearText.setVisibility(0);
                }
            }
            else {
                if (yearHeading != null) {
                    yearHeading.setVisibility(8);
                }
                if (yearLine != null) {
                    yearLine.setVisibility(8);
                }
                if (yearText != null) {
                    yearText.setVisibility(8);
                }
            }
            final View shoutcastHeading = this.infoView.findViewById(R.id.shoutcast_heading);
            final View shoutcastLine = this.infoView.findViewById(R.id.shoutcast_line);
            final TextView shoutcastText = (TextView) this.infoView.findViewById(R.id.shoutcast_text);
            if (this.trackShoutcast != null && this.trackShoutcast.length() > 0) {
                if (shoutcastHeading != null) {
                    shoutcastHeading.setVisibility(0);
                }
                if (shoutcastLine != null) {
                    shoutcastLine.setVisibility(0);
                }
                if (shoutcastText != null) {
                    shoutcastText.setText(this.trackShoutcast);
                    shoutcastText.setVisibility(0);
                }
            }
            else {
                if (shoutcastHeading != null) {
                    shoutcastHeading.setVisibility(8);
                }
                if (shoutcastLine != null) {
                    shoutcastLine.setVisibility(8);
                }
                if (shoutcastText != null) {
                    shoutcastText.setVisibility(8);
                }
            }
            final View descriptionHeading = this.infoView.findViewById(R.id.description_heading);
            final View descriptionLine = this.infoView.findViewById(R.id.description_line);
            final TextView descriptionText = (TextView) this.infoView.findViewById(R.id.description_text);
            if (this.trackDescription != null && this.trackDescription.length() > 0) {
                if (descriptionHeading != null) {
                    descriptionHeading.setVisibility(0);
                }
                if (descriptionLine != null) {
                    descriptionLine.setVisibility(0);
                }
                if (descriptionText != null) {
                    descriptionText.setText(this.trackDescription);
                    descriptionText.setVisibility(0);
                    // Restoring the scroll is posted so it runs after the dialog's layout pass; it
                    // happens only when a description is shown.
                    final ScrollView scrollView = (ScrollView) this.infoView.findViewById(R.id.scrollview);
                    if (scrollView != null) {
                        scrollView.post(new Runnable() {
                            @Override
                            public final void run() {
                                scrollView.scrollTo(0, Audio505505.this.scrollY);
                            }
                        });
                    }
                }
            }
            else {
                if (descriptionHeading != null) {
                    descriptionHeading.setVisibility(8);
                }
                if (descriptionLine != null) {
                    descriptionLine.setVisibility(8);
                }
                if (descriptionText != null) {
                    descriptionText.setVisibility(8);
                }
            }
        }
        else if (id == 3) {
            // Live streams fetch their status page with HtmlFetchTask unless the URL is recorded
            // as bad, in which case title-only info appears at once. Asset items are read through
            // an AssetFileDescriptor, and everything else through RemoteInfoLoader with the URL.
            final AudioItem item = this.trackInfoItem;
            if (item != null) {
                if (item.type.isLiveStream()) {
                    if (this.isNewHtml(item.url)) {
                        this.trackInfoItem = item;
                        final InfoTask.Listener listener = new InfoTask.Listener() {
                            @Override
                            public void onInfoLoaded(final AudioResult result) {
                                if (result == null) {
                                    // remember the stream so its status page is not fetched again
                                    Audio505505.this.lastBadHtml = item.url;
                                    Audio505505.this.showTrackInfo(item, AudioResult.empty());
                                }
                                else {
                                    Audio505505.this.showTrackInfo(item, result);
                                }
                            }
                        };
                        // The running task is stored so that cancelling the dialog and onDestroy
                        // can stop it.
                        final HtmlFetchTask task = new HtmlFetchTask(listener);
                        this.infoTask = task;
                        task.execute(new String[] { item.url });
                        return;
                    }
                    this.showTrackInfo(item, AudioResult.empty());
                    return;
                }
                this.trackInfoItem = item;
                final InfoTask.Listener listener = new InfoTask.Listener() {
                    @Override
                    public void onInfoLoaded(final AudioResult result) {
                        Audio505505.this.showTrackInfo(item, result);
                    }
                };
                if (item.isAsset()) {
                    final AssetInfoLoader task = new AssetInfoLoader(listener);
                    this.infoTask = task;
                    try {
                        final String url = item.url;
                        final String folder = this.playlist.folder;
                        // The asset path is the playlist folder and the item URL joined by "/", or
                        // the URL alone when the folder is null or empty. Example: folder "tracks"
                        // and URL "a.mp3" open "tracks/a.mp3".
                        final String path = folder != null && !"".equals(folder) ? folder + "/" + url : url;
                        task.execute(new AssetFileDescriptor[] { this.getAssets().openFd(path) });
                    }
                    catch (IOException ex) {
                        // An unreadable asset still shows the dialog, with title and description
                        // but no stream status; the same main-thread steps as in showTrackInfo are
                        // repeated here.
                        ex.printStackTrace();
                        this.infoTask = null;
                        this.trackInfoItem = null;
                        if (this.handler != null) {
                            this.handler.post(new Runnable() {
                                @Override
                                public final void run() {
                                    Audio505505.this.removeDialog(3);
                                    applyTrackInfo(Audio505505.this, item, null);
                                    Audio505505.this.scrollY = 0;
                                    Audio505505.this.showingTrackInfo = true;
                                    Audio505505.this.showDialog(2);
                                }
                            });
                        }
                    }
                    return;
                }
                final RemoteInfoLoader task = new RemoteInfoLoader(listener);
                this.infoTask = task;
                task.execute(new String[] { item.url });
                return;
            }
            // No item to fetch: the progress dialog is removed again.
            if (this.handler != null) {
                this.handler.post(new Runnable() {
                    @Override
                    public final void run() {
                        Audio505505.this.removeDialog(3);
                    }
                });
            }
        }
    }

    /**
     * Ticks the shuffle and repeat submenu entries that match the stored modes; any repeat mode
     * other than ALL_TRACKS and ONE_TRACK ticks the off entry.
     */
    @Override
    public boolean onPrepareOptionsMenu(final Menu menu) {
        final MenuItem shuffleItem = menu.findItem(R.id.shuffle_mode);
        if (shuffleItem != null) {
            final SubMenu shuffleSubMenu = shuffleItem.getSubMenu();
            if (shuffleSubMenu != null) {
                final MenuItem checkedShuffleItem = shuffleSubMenu.findItem((this.getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) ? R.id.shuffle_mode_off : R.id.shuffle_mode_on);
                if (checkedShuffleItem != null) {
                    checkedShuffleItem.setChecked(true);
                }
            }
        }
        final MenuItem repeatItem = menu.findItem(R.id.repeat_mode);
        if (repeatItem != null) {
            final SubMenu repeatSubMenu = repeatItem.getSubMenu();
            if (repeatSubMenu != null) {
                int checkedId;
                switch (this.getRepeatMode()) {
                    default: {
                        checkedId = R.id.repeat_mode_off;
                        break;
                    }
                    case ALL_TRACKS: {
                        checkedId = R.id.repeat_mode_all;
                        break;
                    }
                    case ONE_TRACK: {
                        checkedId = R.id.repeat_mode_single;
                        break;
                    }
                }
                final MenuItem checkedRepeatItem = repeatSubMenu.findItem(checkedId);
                if (checkedRepeatItem != null) {
                    checkedRepeatItem.setChecked(true);
                }
            }
        }
        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * Request codes are the set-as-sound request types from setTrackAsSound. A grant (result 0)
     * maps 1, 2 and 3 to setSound types 1, 2 and 4. The pending request is cleared afterwards in
     * every case, granted or not.
     */
    @Override
    public void onRequestPermissionsResult(final int requestCode, final String[] permissions, final int[] grantResults) {
        switch (requestCode) {
            case 1: {
                if (grantResults.length > 0 && grantResults[0] == 0) {
                    this.setSound(this.pendingPosition, 1);
                    break;
                }
                break;
            }
            case 2: {
                if (grantResults.length > 0 && grantResults[0] == 0) {
                    this.setSound(this.pendingPosition, 2);
                    break;
                }
                break;
            }
            case 3: {
                if (grantResults.length > 0 && grantResults[0] == 0) {
                    this.setSound(this.pendingPosition, 4);
                    break;
                }
                break;
            }
            default: {
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
            }
        }
        this.pendingRequestType = -1;
        this.pendingPosition = -1;
    }

    /**
     * On return from the stopped state with an expandable playlist: if the manager's last status
     * is EXPANDED, the playlist is expanded again; if it is SAVED, the playlist is reloaded when
     * no older than 24 hours. Other statuses leave it as is.
     */
    @Override
    protected void onRestart() {
        super.onRestart();
        if (this.playlistExpandable) {
            AdLoader.reset();
            final PlaylistStatus status = Audio505505_PlaylistManager.readStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                this.expandPlaylist();
            }
            else if (status == PlaylistStatus.SAVED) {
                this.loadPlaylist(86400000L);
            }
        }
    }

    @Override
    protected void onRestoreInstanceState(final Bundle bundle) {
        super.onRestoreInstanceState(bundle);
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    /**
     * Marks that the instance is being retained across a configuration change; onPause resets the
     * flag.
     */
    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        this.retainingInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    /**
     * Saves the track-info state, the refresh flags and the status text that onCreate reads back.
     * The scroll offset is captured only while dialog 2 is showing and its view exists.
     */
    @Override
    public void onSaveInstanceState(final Bundle bundle) {
        super.onSaveInstanceState(bundle);
        if (this.trackInfoItem != null) {
            bundle.putParcelable("GettingTrackInfo", this.trackInfoItem);
        }
        bundle.putString("LastBad7Html", this.lastBadHtml);
        bundle.putBoolean("ShowingTrackInfo", this.showingTrackInfo);
        if (this.showingTrackInfo && this.infoView != null) {
            final View scrollView = this.infoView.findViewById(R.id.scrollview);
            if (scrollView != null) {
                this.scrollY = scrollView.getScrollY();
                bundle.putInt("TrackInfoScrollY", this.scrollY);
            }
        }
        bundle.putString("TrackInfoTitle", this.trackTitle);
        bundle.putString("TrackInfoAlbum", this.trackAlbum);
        bundle.putString("TrackInfoArtist", this.trackArtist);
        bundle.putString("TrackInfoYear", this.trackYear);
        bundle.putString("TrackInfoShoutcast", this.trackShoutcast);
        bundle.putString("TrackInfoDescription", this.trackDescription);
        bundle.putBoolean("StartProgressWhenActionReady", this.startProgressWhenReady);
        bundle.putBoolean("NeedRefreshAction", this.needRefreshAction);
        bundle.putBoolean("PlaylistIsExpandable", this.playlistExpandable);
        bundle.putString("StatusText", this.statusText);
    }

    /**
     * Binds to AudioService with a START intent unless it is bound or already binding, registers
     * the three local receivers once each, and redraws the player bar. onServiceConnected finishes
     * the setup when the binding arrives.
     */
    @Override
    protected void onStart() {
        super.onStart();
        this.playMode = PodcastPreferences.getDefaultPlayMode(this);
        // The flag 1 is BIND_AUTO_CREATE, which creates the service if needed.
        if (!this.serviceBound && !this.serviceBindRequested) {
            this.serviceBindRequested = true;
            final Intent intent = new Intent("com.mivorio.dev661033.app945972.audio.action.START", null, this, AudioService.class);
            intent.putExtra("com.mivorio.dev661033.app945972.extra.PLAYER_TYPE", 0);
            this.bindService(intent, this.audioConnection, 1);
        }
        // AudioServiceReceiver takes the state, now-playing text, position, track and error
        // broadcasts; the next receiver takes the set-ringtone results and the third one the
        // playlist manager's results.
        if (this.audioServiceReceiver == null) {
            final IntentFilter audioServiceFilter = new IntentFilter("com.mivorio.dev661033.app945972.broadcast.STATE_CHANGED");
            audioServiceFilter.addAction("com.mivorio.dev661033.app945972.broadcast.NOW_PLAYING_TEXT_CHANGED");
            audioServiceFilter.addAction("com.mivorio.dev661033.app945972.broadcast.POSITION_CHANGED");
            audioServiceFilter.addAction("com.mivorio.dev661033.app945972.broadcast.TRACK_CHANGED");
            audioServiceFilter.addAction("com.mivorio.dev661033.app945972.broadcast.ERROR");
            audioServiceFilter.addCategory("android.intent.category.DEFAULT");
            this.audioServiceReceiver = new AudioServiceReceiver();
            if (this.audioServiceReceiver != null) {
                this.localBroadcastManager.registerReceiver(this.audioServiceReceiver, audioServiceFilter);
            }
        }
        if (this.ringtoneReceiver == null) {
            final IntentFilter ringtoneFilter = new IntentFilter("com.mivorio.dev661033.app945972.SetRingtoneService.RINGTONE_SET");
            ringtoneFilter.addAction("com.mivorio.dev661033.app945972.SetRingtoneService.ERROR");
            ringtoneFilter.addCategory("android.intent.category.DEFAULT");
            this.ringtoneReceiver = new SetRingtoneReceiver();
            if (this.ringtoneReceiver != null) {
                this.localBroadcastManager.registerReceiver(this.ringtoneReceiver, ringtoneFilter);
            }
        }
        if (this.playlistManagerReceiver == null) {
            final IntentFilter playlistManagerFilter = new IntentFilter("com.mivorio.dev661033.app945972.Audio505505.PlaylistManager.broadcast.PLAYLIST_LOADED");
            playlistManagerFilter.addAction("com.mivorio.dev661033.app945972.Audio505505.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            playlistManagerFilter.addAction("com.mivorio.dev661033.app945972.Audio505505.PlaylistManager.broadcast.PLAYLIST_SAVED");
            playlistManagerFilter.addAction("com.mivorio.dev661033.app945972.Audio505505.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            playlistManagerFilter.addAction("com.mivorio.dev661033.app945972.Audio505505.PlaylistManager.broadcast.ERROR");
            playlistManagerFilter.addCategory("android.intent.category.DEFAULT");
            this.playlistManagerReceiver = new PlaylistManagerReceiver();
            if (this.playlistManagerReceiver != null) {
                this.localBroadcastManager.registerReceiver(this.playlistManagerReceiver, playlistManagerFilter);
            }
        }
        this.updatePlayerUi();
    }

    /**
     * Mirror of onStart. It saves an expandable playlist unless the manager is already saving or
     * expanding, cancels the cache task, unbinds, unregisters the receivers and drops cached
     * views. Broadcasts sent while stopped are therefore not received; onStart and
     * onServiceConnected redraw from the service instead.
     */
    @Override
    protected void onStop() {
        super.onStop();
        if (this.playlistExpandable) {
            if (!Audio505505_PlaylistManager.isSavingOrExpanding(this)) {
                this.requestSavePlaylist();
            }
        }
        if (this.cacheTask != null) {
            this.cacheTask.cancel(true);
            this.cacheTask = null;
        }
        // Unbinding also when only a bind was requested pairs with a bindService call made before
        // the connection arrived.
        if (this.serviceBound || this.serviceBindRequested) {
            this.unbindService(this.audioConnection);
            this.serviceBound = false;
            this.serviceBindRequested = false;
        }
        if (this.audioServiceReceiver != null) {
            this.localBroadcastManager.unregisterReceiver(this.audioServiceReceiver);
            this.audioServiceReceiver = null;
        }
        if (this.ringtoneReceiver != null) {
            this.localBroadcastManager.unregisterReceiver(this.ringtoneReceiver);
            this.ringtoneReceiver = null;
        }
        if (this.playlistManagerReceiver != null) {
            this.localBroadcastManager.unregisterReceiver(this.playlistManagerReceiver);
            this.playlistManagerReceiver = null;
        }
        this.trackTitleView = null;
        this.seekBar = null;
        this.stopRefreshAnimation();
    }

    /**
     * A background of -1 means no swatch colour and leaves the player bar as is; the foreground
     * colour, -1 included, goes to applyTheme.
     */
    @Override
    protected void onToolbarSwatchReady(final int backgroundColor, final int foregroundColor) {
        if (backgroundColor != -1) {
            this.toolbarColor = backgroundColor;
            final LinearLayout linearLayout = (LinearLayout) this.findViewById(R.id.music_controls);
            if (linearLayout != null) {
                linearLayout.setBackgroundColor(this.toolbarColor);
            }
        }
        this.applyTheme(foregroundColor);
    }

    @Override
    protected void onUserLeaveHint() {
    }

    @Override
    protected void setContentView() {
        this.setContentView(R.layout.audio_main);
    }

    /**
     * Receives AudioService's local broadcasts and updates the player bar. Everything is ignored
     * unless the service plays this activity's playlist.
     */
    public class AudioServiceReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(final Context context, final Intent intent) {
            final String action = intent.getAction();
            if (!Audio505505.this.isPlayingCurrentPlaylist()) {
                return;
            }
            if ("com.mivorio.dev661033.app945972.broadcast.STATE_CHANGED".equals(action)) {
                final String state = intent.getStringExtra("com.mivorio.dev661033.app945972.extra.STATE");
                intent.getIntExtra("com.mivorio.dev661033.app945972.extra.PLAYER_TYPE", 0);
                // The STATE extra must name an AudioService.PlaybackState constant, or valueOf
                // throws. Preparing resets the position and shows pause. Stopped resets the bar
                // and blanks a real title. Playing redraws through updatePlayerUi, which restarts
                // the progress updater, and Paused shows play and starts the time blink. The list
                // redraws after every state.
                switch (AudioService.PlaybackState.valueOf(state)) {
                    case Preparing: {
                        if (Audio505505.this.audioService != null) {
                            Audio505505.this.setTrackTitle(Audio505505.this.audioService.getNowPlayingText());
                        }
                        Audio505505.this.updatePlayPauseButtons(true);
                        Audio505505.this.stopBlink();
                        if (Audio505505.this.seekBar != null) {
                            Audio505505.this.seekBar.setProgress(0);
                        }
                        Audio505505.this.setCurrentTime("0:00");
                        break;
                    }
                    case Stopped: {
                        if (Audio505505.this.seekBar == null) {
                            Audio505505.this.seekBar = (SeekBar) Audio505505.this.findViewById(R.id.seekbar);
                        }
                        if (Audio505505.this.seekBar != null) {
                            Audio505505.this.seekBar.setProgress(0);
                        }
                        Audio505505.this.setCurrentTime("0:00");
                        Audio505505.this.updatePlayPauseButtons(false);
                        Audio505505.this.stopBlink();
                        if (Audio505505.this.statusText != null && !Audio505505.this.statusText.equals(Audio505505.this.getString(R.string.no_track))) {
                            Audio505505.this.setTrackTitle("");
                        }
                        break;
                    }
                    case Playing: {
                        Audio505505.this.updatePlayerUi();
                        Audio505505.this.updatePlayPauseButtons(true);
                        Audio505505.this.stopBlink();
                        break;
                    }
                    case Paused: {
                        Audio505505.this.updatePlayPauseButtons(false);
                        if (Audio505505.this.blinkTimer != null) {
                            Audio505505.this.blinkTimer.start();
                        }
                        break;
                    }
                    default: {
                        break;
                    }
                }
                final RecyclerView.Adapter adapter = Audio505505.this.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
                return;
            }
            // Position updates set the bar and the label directly; they are ignored until the seek
            // bar has been found.
            if ("com.mivorio.dev661033.app945972.broadcast.POSITION_CHANGED".equals(action)) {
                if (Audio505505.this.seekBar == null) {
                    return;
                }
                final int position = intent.getIntExtra("com.mivorio.dev661033.app945972.extra.SEEK_POSITION", 0);
                Audio505505.this.seekBar.setProgress(position);
                Audio505505.this.setCurrentTime(TimeFormatter.formatMillis(position));
                return;
            }
            // Empty text shows no_track. When the service is stopped and a real title is showing,
            // the title is blanked instead of replaced, matching the Stopped state handling.
            if ("com.mivorio.dev661033.app945972.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                String text = intent.getStringExtra("com.mivorio.dev661033.app945972.extra.NOW_PLAYING_TEXT");
                if (text == null || text.length() == 0) {
                    text = Audio505505.this.getString(R.string.no_track);
                }
                else if (Audio505505.this.audioService != null && Audio505505.this.audioService.getState() == AudioService.PlaybackState.Stopped && Audio505505.this.statusText != null && !Audio505505.this.statusText.equals(Audio505505.this.getString(R.string.no_track))) {
                    text = "";
                }
                Audio505505.this.setTrackTitle(text);
                return;
            }
            if ("com.mivorio.dev661033.app945972.broadcast.TRACK_CHANGED".equals(action)) {
                return;
            }
            // An error message replaces the title; updatePlayerUi later keeps it because it is
            // neither null nor no_track.
            if ("com.mivorio.dev661033.app945972.broadcast.ERROR".equals(action)) {
                final String errorMessage = intent.getStringExtra("com.mivorio.dev661033.app945972.extra.ERROR_MESSAGE");
                if (errorMessage != null) {
                    Audio505505.this.setTrackTitle(errorMessage);
                }
            }
        }
    }

    public class AudioCacheServiceReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(final Context context, final Intent intent) {
        }
    }

    /**
     * Handles the playlist manager's results. LOADED and EXPANDED adopt the manager's current
     * playlist, NOT_LOADED falls back to expansion, and an ERROR_EXPANDING status stops the
     * spinner.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(final Context context, final Intent intent) {
            final String action = intent.getAction();
            if ("com.mivorio.dev661033.app945972.Audio505505.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // Computed before this.playlist is replaced: the service is updated only if it has
                // no playlist or holds the same playlist as the one shown so far.
                final boolean updateService = Audio505505.this.audioService != null
                        && (Audio505505.this.audioService.getPlaylist() == null || Audio505505.this.audioService.getPlaylist().isSamePlaylist(Audio505505.this.playlist));
                // The modes come from the stored preferences and overwrite whatever the loaded
                // playlist carries.
                final Playlist.RepeatMode repeatMode = Audio505505.this.getRepeatMode();
                final Playlist.ShuffleMode shuffleMode = Audio505505.this.getShuffleMode();
                final Playlist loadedPlaylist = Audio505505_PlaylistManager.getCurrentPlaylist();
                if (loadedPlaylist != null) {
                    Audio505505.this.playlist = loadedPlaylist;
                    Audio505505.this.playlist.repeatMode = repeatMode;
                    Audio505505.this.playlist.shuffleMode = shuffleMode;
                    applyPlaylist(Audio505505.this, Audio505505.this.playlist);
                    Audio505505.this.refreshPlaylistView();
                    Audio505505.this.updateShuffleIndicator(Audio505505.this.getShuffleMode());
                    Audio505505.this.updateRepeatIndicator(Audio505505.this.getRepeatMode());
                    // A loaded playlist is written back at once through requestSavePlaylist.
                    Audio505505.this.requestSavePlaylist();
                    if (updateService) {
                        Audio505505.this.audioService.setPlaylist(Audio505505.this.playlist);
                        Audio505505.this.audioService.playerType = 0;
                    }
                    Audio505505.this.updatePlayerUi();
                    if (Audio505505.this.audioService != null && Audio505505.this.isPlayingCurrentPlaylist() && Audio505505.this.audioService.getState() == AudioService.PlaybackState.Paused && Audio505505.this.blinkTimer != null) {
                        Audio505505.this.blinkTimer.start();
                    }
                }
            }
            else {
                // No usable saved copy: the playlist is built from the resource arrays.
                if ("com.mivorio.dev661033.app945972.Audio505505.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                    Audio505505.this.expandPlaylist();
                    return;
                }
                // Same adoption as for PLAYLIST_LOADED, without the save, the UI redraw or the
                // blink restart, and always ending the refresh spinner.
                if ("com.mivorio.dev661033.app945972.Audio505505.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                    final boolean updateService = Audio505505.this.audioService != null
                            && (Audio505505.this.audioService.getPlaylist() == null || Audio505505.this.audioService.getPlaylist().isSamePlaylist(Audio505505.this.playlist));
                    final Playlist.RepeatMode repeatMode = Audio505505.this.getRepeatMode();
                    final Playlist.ShuffleMode shuffleMode = Audio505505.this.getShuffleMode();
                    final Playlist expandedPlaylist = Audio505505_PlaylistManager.getCurrentPlaylist();
                    if (expandedPlaylist != null) {
                        Audio505505.this.playlist = expandedPlaylist;
                        Audio505505.this.playlist.repeatMode = repeatMode;
                        Audio505505.this.playlist.shuffleMode = shuffleMode;
                        applyPlaylist(Audio505505.this, Audio505505.this.playlist);
                        Audio505505.this.refreshPlaylistView();
                        Audio505505.this.updateShuffleIndicator(Audio505505.this.getShuffleMode());
                        Audio505505.this.updateRepeatIndicator(Audio505505.this.getRepeatMode());
                        if (updateService) {
                            Audio505505.this.audioService.setPlaylist(Audio505505.this.playlist);
                            Audio505505.this.audioService.playerType = 0;
                        }
                    }
                    Audio505505.this.stopRefreshAnimation();
                    return;
                }
                if ("com.mivorio.dev661033.app945972.Audio505505.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
                    return;
                }
                if (!"com.mivorio.dev661033.app945972.Audio505505.PlaylistManager.broadcast.ERROR".equals(action)) {
                    return;
                }
                // The STATUS extra must be a PlaylistStatus name; only ERROR_EXPANDING acts, by
                // stopping the spinner.
                final String stringExtra = intent.getStringExtra("com.mivorio.dev661033.app945972.PlaylistManager.extra.STATUS");
                if (stringExtra != null) {
                    switch (PlaylistStatus.valueOf(stringExtra)) {
                        case ERROR_LOADING:
                        case ERROR_SAVING: {
                            return;
                        }
                        case ERROR_EXPANDING: {
                            Audio505505.this.stopRefreshAnimation();
                            return;
                        }
                        default: {
                            return;
                        }
                    }
                }
            }
        }
    }

    public class SetRingtoneReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(final Context context, final Intent intent) {
            final String action = intent.getAction();
            if (!"com.mivorio.dev661033.app945972.SetRingtoneService.RINGTONE_SET".equals(action)) {
                "com.mivorio.dev661033.app945972.SetRingtoneService.ERROR".equals(action);
            }
        }
    }

    /**
     * Background reconciliation between the playlist, the cache entries and the files on disk. The
     * activity field must be set before execute. doInBackground returns whether any entry changed,
     * and onPostExecute then redraws the list unless the task was cancelled.
     */
    final class PlaylistCacheTask extends AsyncTask
    {
        Audio505505 activity;

        @Override
        protected final Object doInBackground(final Object[] params) {
            final Playlist playlist = this.activity.playlist;
            boolean changed = false;
            // Without a cache service, or without a playlist, nothing is checked and false is
            // returned.
            if (playlist != null && this.activity.cacheService != null) {
                // readable gates trusting files on disk; writable gates queueing downloads again.
                final boolean readable = StorageUtils.isExternalStorageAllowed();
                final boolean writable = StorageUtils.isExternalStorageAvailable();
                if (this.activity.audioService != null) {
                    final boolean isCurrentPlaylist = this.activity.playlist.isSamePlaylist(this.activity.audioService.getPlaylist());
                    // Outside the service's playlist the current item is AudioItem.empty(), so no
                    // row counts as current.
                    final AudioItem currentItem = isCurrentPlaylist ? this.activity.audioService.getCurrentItem() : AudioItem.empty();
                    final int count = this.activity.playlist.size();
                    for (int i = 0; i < count && !this.isCancelled(); i++) {
                        final AudioItem audioItem = this.activity.playlist.getItem(i);
                        if (audioItem != null) {
                            final String url = audioItem.url;
                            final boolean isCurrentItem = audioItem.isSameAs(currentItem);
                            // For each cached entry, a saved entry whose file is gone becomes
                            // unsaved, and a DOWNLOADED entry becomes saved when its file exists
                            // or returns to NONE otherwise.
                            if (this.activity.cacheService.hasEntry(url)) {
                                final CacheItem cacheItem = this.activity.cacheService.getItem(url);
                                if (cacheItem.saved) {
                                    if (!(readable && this.activity.cachedFileExists(cacheItem.fileName))) {
                                        this.activity.cacheService.setSaved(url, false);
                                        changed = true;
                                    }
                                }
                                else if (cacheItem.status == CacheItem.CacheStatus.DOWNLOADED) {
                                    if (readable && this.activity.cachedFileExists(cacheItem.fileName)) {
                                        this.activity.cacheService.setSaved(url, true);
                                    }
                                    else {
                                        this.activity.cacheService.setState(url, CacheItem.CacheStatus.NONE);
                                    }
                                    changed = true;
                                }
                                // A QUEUED remote non-live item is queued again when storage is
                                // writable, and a PLAYING or STREAMING entry that is not the
                                // current track becomes STOPPED.
                                final CacheItem.CacheStatus status = cacheItem.status;
                                if (writable && status == CacheItem.CacheStatus.QUEUED) {
                                    if (audioItem.isRemote() && !audioItem.type.isLiveStream()) {
                                        this.activity.cacheService.queueDownload(audioItem.url, false);
                                    }
                                }
                                else if ((status == CacheItem.CacheStatus.PLAYING || status == CacheItem.CacheStatus.STREAMING) && (!isCurrentPlaylist || !isCurrentItem)) {
                                    this.activity.cacheService.setState(url, CacheItem.CacheStatus.STOPPED);
                                    changed = true;
                                }
                            }
                            // The current track's entry follows the player: STREAMING or PLAYING
                            // while playing, PAUSED while paused; any other state leaves it
                            // untouched.
                            if (isCurrentPlaylist && isCurrentItem) {
                                CacheItem.CacheStatus newStatus;
                                if (this.activity.audioService.isPlaying()) {
                                    if (this.activity.audioService.isStreaming()) {
                                        newStatus = CacheItem.CacheStatus.STREAMING;
                                    }
                                    else {
                                        newStatus = CacheItem.CacheStatus.PLAYING;
                                    }
                                }
                                else {
                                    if (!this.activity.audioService.isPaused()) {
                                        continue;
                                    }
                                    newStatus = CacheItem.CacheStatus.PAUSED;
                                }
                                this.activity.cacheService.setState(url, newStatus);
                                changed = true;
                            }
                        }
                    }
                }
                else {
                    // Without a service only the saved and downloaded checks run; PLAYING and
                    // QUEUED entries are left alone.
                    final int count = this.activity.playlist.size();
                    for (int i = 0; i < count && !this.isCancelled(); i++) {
                        final AudioItem audioItem = this.activity.playlist.getItem(i);
                        if (audioItem != null) {
                            final String url = audioItem.url;
                            if (this.activity.cacheService.hasEntry(url)) {
                                final CacheItem cacheItem = this.activity.cacheService.getItem(url);
                                if (cacheItem.saved) {
                                    if (readable && this.activity.cachedFileExists(cacheItem.fileName)) {
                                        continue;
                                    }
                                    this.activity.cacheService.setSaved(url, false);
                                }
                                else {
                                    if (cacheItem.status != CacheItem.CacheStatus.DOWNLOADED) {
                                        continue;
                                    }
                                    if (readable && this.activity.cachedFileExists(cacheItem.fileName)) {
                                        this.activity.cacheService.setSaved(url, true);
                                    }
                                    else {
                                        this.activity.cacheService.setState(url, CacheItem.CacheStatus.NONE);
                                    }
                                }
                                changed = true;
                            }
                        }
                    }
                }
            }
            else if (this.activity.playlist != null) {
                final AudioCacheService service = this.activity.cacheService;
            }
            // Boxed result read by onPostExecute.
            return new Boolean(changed);
        }

        @Override
        protected final void onCancelled() {
        }

        /**
         * Redraws only after an uncancelled run that changed something, and only while the list
         * still exists.
         */
        @Override
        protected final void onPostExecute(final Object o) {
            final Boolean changed = (Boolean) o;
            if (!this.isCancelled() && changed && this.activity.recyclerView != null) {
                final RecyclerView.Adapter adapter = this.activity.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }
}

/*
 * Shows a podcast episode list and drives playback, downloads, ringtone setting and track info for
 * its items. onCreate either builds the playlist from resource arrays or asks
 * Podcast36450_PlaylistManager to load or expand it, and the manager's broadcasts later swap the
 * finished playlist in and rebind the adapter. onStart binds AudioService and AudioCacheService
 * and registers four local broadcast receivers; onStop saves state, unbinds the services and
 * unregisters the receivers. The playlist, audioService and audioCacheService fields are shared by
 * menu handlers, receivers and the background MetadataTask, which reconciles each item's cache
 * entry with the files on disk and with the player.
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

/**
 * Listens for both the episode rows and the PlaylistAdapter, so a row tap arrives in onItemClick
 * and a long press in onCreateItemContextMenu, whose entries come back through
 * onContextItemSelected.
 */
public class Podcast36450 extends MivorioActivity
        implements View.OnClickListener, EpisodeListener.ItemClickListener, EpisodeListener.ItemContextMenuListener,
                   PlaylistAdapter.AdapterClickListener, PlaylistAdapter.AdapterContextListener {
    /**
     * Ids for the managed-dialog API. showDialog(GETTING_TRACK_INFO_DIALOG) shows a spinner while
     * metadata loads, and showTrackInfo then removes it and shows SHOW_TRACK_INFO_DIALOG.
     */
    private static final int SHOW_TRACK_INFO_DIALOG = 2;
    private static final int GETTING_TRACK_INFO_DIALOG = 3;
    /**
     * Request code for the system write-settings screen; onActivityResult matches it to resume a
     * pending sound choice.
     */
    private static final int WRITE_SETTINGS_REQUEST = 50;

    // Ringtone choices, also used as permission request codes
    private static final int RINGTONE_CHOICE = 1;
    /**
     * onRequestPermissionsResult switches on these three values and sends any other code to the
     * superclass. NOTIFICATION_CHOICE shares the value 2 with SHOW_TRACK_INFO_DIALOG, which does
     * not clash because dialog ids and permission request codes are separate namespaces.
     */
    private static final int NOTIFICATION_CHOICE = 2;
    private static final int ALARM_CHOICE = 3;

    /**
     * File the playlist manager loads from and saves to; the same name goes with every LOAD,
     * EXPAND and SAVE request and with the load intent inside createPlayIntent, so all of them
     * address one stored playlist.
     */
    private static final String PLAYLIST_FILENAME = "Podcast36450_playlist.json";
    /**
     * Identity given to every playlist this screen builds, both in onCreate and in expandPlaylist,
     * so playlists built at different times compare as the same one through isSamePlaylist.
     */
    private static final String PLAYLIST_ID = "Podcast36450/podcast_playlist_945972_661033_36450";
    /**
     * Fully qualified class name handed to the expander as itemClassName when a playlist is built.
     */
    private static final String ITEM_CLASS_NAME = "com.mivorio.dev661033.app945972.Podcast36450_Episode";
    /**
     * Two cache files: selectFile takes SOUNDS_CACHE_FILENAME and loadFromStorage takes
     * CACHE_FILENAME whenever the cache service connects. The LOADED receiver reacts to either
     * name by starting a new cache pass.
     */
    private static final String SOUNDS_CACHE_FILENAME = "audio_cache.dat";
    private static final String CACHE_FILENAME = "Podcast36450_cache.dat";

    /**
     * Gates the download entries of the context menu. Static, so every instance of this screen
     * shares it.
     */
    private static boolean allowDownload = true;
    /**
     * Shared by all instances; isParentReachable asks it with the key "material".
     */
    private static MivorioActivity.ParentReachabilityChecker parentChecker = new MivorioActivity.ParentReachabilityChecker();

    /**
     * Set from the binder in audioConnection. onServiceDisconnected only clears audioBound and
     * leaves this reference in place; it is dropped in onDestroy.
     */
    private AudioService audioService;
    /**
     * Set in cacheConnection and cleared in onStop after unbinding, so it is null whenever the
     * screen is stopped. Many handlers fall back to sending intents to AudioCacheService when it
     * is null.
     */
    private AudioCacheService audioCacheService;
    private LocalBroadcastManager broadcastManager;
    /**
     * Latest cache reconciliation task; startMetadataTask replaces it and onStop cancels it.
     */
    private MetadataTask metadataTask;

    /**
     * Playlist shown in the list. It is replaced by the service's own instance when both have the
     * same identity, and by the manager's current playlist after a PLAYLIST_LOADED or
     * PLAYLIST_EXPANDED broadcast.
     */
    private Playlist playlist;
    private CacheListener playlistSource;

    private TextView currentTimeView;
    private SeekBar seekBar;
    private TextView trackTitleView;
    /**
     * Last text passed to setStatusText; saved and restored across recreation so the track title
     * view shows it again.
     */
    private String statusText;
    /**
     * Toolbar background colour from onToolbarSwatchReady; a reported -1 leaves the earlier value
     * in place.
     */
    private int toolbarSwatch;

    /**
     * Default play mode, re-read from PodcastPreferences in each onStart. DOWNLOAD makes the play
     * button download an uncached remote track before playing it.
     */
    private PlayMode playMode = PlayMode.STREAM;

    private int unsetMarkerFirst = -536870913;
    private int unsetMarkerSecond = -536870913;

    /**
     * One toast reused by setRepeatMode, so repeated taps replace its text instead of queueing
     * several toasts.
     */
    private Toast statusToast = null;

    // Auto-play support
    private boolean autoPlayPending;
    /**
     * Track index from the AutoPlayTrack launch extra, or -1. Whichever of the audio connection
     * callback and refreshAdapter first sees both a playlist and a service acts on it and resets
     * it to -1; autoPlayPending asks for track 0 when no index was given.
     */
    private int autoPlayTrack = -1;

    /**
     * True when the resource track list has to be expanded by the playlist manager instead of
     * being built here; saved across recreation and checked again in onRestart and onStop.
     */
    private boolean playlistExpandable;
    /**
     * Set when refresh progress was requested while refreshItem was still null;
     * onCreateOptionsMenu shows the spinner once the item is found.
     */
    private boolean progressActive;
    /**
     * Whether the options menu keeps its refresh item; always true for an expandable playlist.
     */
    private boolean needRefreshAction;

    /**
     * Set in onRetainCustomNonConfigurationInstance and cleared again in onPause.
     */
    private boolean retainingInstance;

    /**
     * Refresh action item, or null before the menu exists or when refresh was removed from it;
     * showRefreshProgress and hideRefreshProgress change its action view.
     */
    private MenuItem refreshItem;

    /**
     * String resource id of the app name, looked up once in onCreate; -1 means not yet looked up.
     * Share text falls back to it when nothing better is known.
     */
    int appNameResId = -1;

    // Save context menu selection to use when user grants permission and
    // onRequestPermissionResults() is called.
    private int pendingRingtoneType = -1;
    /**
     * A value of -1 in either field means no choice is pending. Every path that ends a permission
     * flow, whether granted, denied, cancelled or dismissed, resets both.
     */
    private int pendingTrackIndex = -1;

    // receivers
    private AudioServiceReceiver audioServiceReceiver;
    /**
     * Each receiver field is non-null only while registered: onStart creates and registers it when
     * null, and onStop unregisters and nulls it, so a second onStart never registers a receiver
     * twice.
     */
    private SetRingtoneReceiver ringtoneReceiver;
    private PlaylistManagerReceiver playlistReceiver;
    private AudioCacheServiceReceiver cacheReceiver;

    /**
     * audioBinding marks a bindService call whose connection has not arrived yet, so onStart does
     * not bind again; onStop unbinds when either flag is set. cacheStarted plays the same role for
     * the cache service.
     */
    private boolean audioBound = false;
    private boolean audioBinding = false;
    private boolean cacheBound;
    private boolean cacheStarted;

    /**
     * Context menu switches. With the three sound switches off, groups 1 to 3 in
     * onContextItemSelected do nothing; sharing is on in both the context menu and the options
     * menu.
     */
    private boolean ringtoneMenuEnabled = false;
    private boolean notificationMenuEnabled = false;
    private boolean alarmMenuEnabled = false;
    private boolean shareContextEnabled = true;
    private boolean shareMenuVisible = true;

    // Blink current time display when paused
    private boolean blinkVisible = false;
    /**
     * Handler on the main thread, used to post dialog changes out of onPrepareDialog and out of
     * loader callbacks.
     */
    private final Handler handler = new Handler();
    /**
     * Each run flips the view first and then the flag, so successive ticks alternate between
     * visible and invisible.
     */
    private BlinkTimer blinkTimer = new BlinkTimer(new Runnable() {
        @Override
        public void run() {
            if (currentTimeView != null) {
                currentTimeView.setVisibility(blinkVisible ? View.VISIBLE : View.INVISIBLE);
                blinkVisible = !blinkVisible;
            }
        }
    });

    // Updates the seek bar and the current time once a second while playing
    private Runnable progressUpdater = new Runnable() {
        @Override
        public void run() {
            // Reschedules itself one second later only while the service reports playing, so a
            // pause or stop ends the loop after one last update. Without a seek bar it neither
            // updates nor reschedules.
            if (audioService != null) {
                if (seekBar != null) {
                    int position = audioService.getPosition();
                    // A position of -1 means the service has no position; the bar is still set to
                    // -1 and the label shows 0:00.
                    if (position != -1) {
                        seekBar.setProgress(position);
                        setCurrentTimeText(formatTime(position));
                    }
                    else {
                        seekBar.setProgress(position);
                        setCurrentTimeText("0:00");
                    }
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(Podcast36450.this.progressUpdater, 1000L);
                    }
                    return;
                }
                isPlayerControlsVisible();
            }
        }
    };

    /**
     * Rotation of the default display read in onCreate; stays -1 when no display is returned.
     */
    private int displayRotation = -1;

    /**
     * Track info dialog contents. Kept in fields and written to the saved state, so a recreated
     * screen can show the same dialog with the same text and scroll position.
     */
    int infoScrollY;
    String infoTitle;
    String infoAlbum;
    String infoArtist;
    String infoYear;
    String infoShoutcast;
    String infoDescription;

    /**
     * Item whose info is being fetched while the spinner shows. It is saved as a Parcelable, and
     * its presence after recreation tells onCreate that a fetch was interrupted.
     */
    AudioItem pendingItem;
    /**
     * Running info loader; cancelled when the spinner is cancelled or the screen is destroyed, and
     * cleared when showTrackInfo runs.
     */
    InfoTask metadataLoader;
    /**
     * URL of the last live stream whose info fetch failed; isNewHtml compares against it so the
     * same URL is not fetched again. Volatile, so a write from a loader callback on another thread
     * is seen by the main thread.
     */
    volatile String lastBadHtml;

    /**
     * True while the track info dialog is up; set by showTrackInfo and cleared by the dialog's OK
     * button or cancel.
     */
    boolean showingTrackInfo;
    /**
     * Content view of the track info dialog, inflated in onCreateDialog and filled in
     * onPrepareDialog.
     */
    private View infoView;

    ///////////////////////////////////////////////////////////////////////////
    //  Playlist
    ///////////////////////////////////////////////////////////////////////////

    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;

    /**
     * Builds a service PendingIntent that asks AudioService to play trackIdx of the given
     * playlist. The play intent carries a second PendingIntent that loads PLAYLIST_FILENAME
     * through the playlist manager, so whoever fires it later, such as the cache service after a
     * download, does not need this screen. Player type 2 matches the value this screen assigns to
     * audioService.playerType everywhere.
     */
    static PendingIntent createPlayIntent(Context context, Playlist nPlaylist, int trackIdx, String trackTitle, int requestCode) {
        Intent playIntent =
                new Intent("com.mivorio.dev661033.app945972.audio.action.PLAY", null, context,
                           AudioService.class);

        playIntent.putExtra("com.mivorio.dev661033.app945972.extra.TRACK_INDEX", trackIdx);
        playIntent.putExtra("com.mivorio.dev661033.app945972.extra.PLAYER_TYPE", 2);

        if (nPlaylist != null) {
            playIntent.putExtra("com.mivorio.dev661033.app945972.extra.PLAYLIST_ID", nPlaylist.id);
        }
        playIntent.putExtra("com.mivorio.dev661033.app945972.extra.PLAYLIST_MANAGER_PREFIX",
                            Podcast36450_PlaylistManager.getActionPrefix());
        // The title extra is added only when non-empty, so a missing title leaves the extra absent
        // rather than empty.
        if (trackTitle != null && !trackTitle.isEmpty()) {
            playIntent.putExtra("com.mivorio.dev661033.app945972.extra.TITLE", trackTitle);
        }

        // Add a PendingIntent to load the items to be played
        Intent loadIntent = Podcast36450_PlaylistManager.createLoadIntent(context, PLAYLIST_FILENAME);

        // The inner load intent takes its own fresh request code: with flags 0,
        // PendingIntent.getService returns an existing PendingIntent when request code and intent
        // match, ignoring extras, so a shared code would reuse an older load request.
        PendingIntent pendingLoadIntent = PendingIntent.getService(context, RequestCodes.next(), loadIntent, 0);
        playIntent.putExtra("com.mivorio.dev661033.app945972.extra.PLAYLIST_LOAD_INTENT", pendingLoadIntent);

        // requestCode is supplied by the caller so each pending play stays separate (see
        // RequestCodes.next in the download case).
        return PendingIntent.getService(context, requestCode, playIntent, 0);
    }

    /**
     * Builds the share text "title (artist, album, date) url", adding the parenthesis only when
     * one of those parts exists and formatting the date through DateParser and an abbreviated date
     * format. Example: title "Ep 5", album "Show", no artist or date gives "Ep 5 (Show) " followed
     * by the url. Without a title the url alone is used, and with neither the text is empty; the
     * result is then wrapped in the listening_to string.
     */
    private String buildNowPlayingText(AudioItem item) {
        String nowPlaying = "";
        if (item != null) {
            String title = item.title;
            if (title != null && title.length() > 0) {
                String artist = item.artist;
                String album = item.album;
                String year = item.date;
                boolean hasArtist = artist != null && artist.length() > 0;
                boolean hasAlbum = album != null && album.length() > 0;
                boolean hasYear = year != null && year.length() > 0;
                if (hasArtist || hasAlbum || hasYear) {
                    title = title + " (";
                    if (hasArtist) {
                        title = title + artist;
                        if (hasAlbum) {
                            title = title + ", " + album;
                        }
                        if (hasYear) {
                            Date nYear = DateParser.parse(year);
                            title = title + ", " + DateUtils.formatDateTime(this, nYear.getTime(),
                                                                             DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL);
                        }
                    }
                    else if (hasAlbum) {
                        title = title + album;
                        if (hasYear) {
                            Date nYear = DateParser.parse(year);
                            title = title + ", " + DateUtils.formatDateTime(this, nYear.getTime(),
                                                                             DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL);
                        }
                    }
                    else if (hasYear) {
                        Date nYear = DateParser.parse(year);
                        title = title + DateUtils.formatDateTime(this, nYear.getTime(),
                                                                 DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL);
                    }
                    title = title + ")";
                }
                // The title is non-empty at this point, so a space always separates it from the
                // url.
                if (title.length() > 0) {
                    title = title + " ";
                }

                nowPlaying = title + item.url;
            }
            else {
                String url = item.url;
                if (url != null && url.length() > 0) {
                    nowPlaying = item.url;
                }
            }
        }
        return getString(R.string.listening_to, nowPlaying);
    }

    /**
     * Second stage of a sound choice, reached once write-settings access is confirmed. The choice
     * is stored first so a dialog button or onRequestPermissionsResult can finish or clear it, and
     * rType doubles as the permission request code. When storage permission is already granted the
     * sound is set at once.
     */
    private void setRingtoneWithPermission(int rType, int trackIndex) {
        pendingRingtoneType = rType;
        pendingTrackIndex = trackIndex;
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)
                != PackageManager.PERMISSION_GRANTED) {
            // Permission is not granted
            // Should we show an explanation?
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                // Show an explanation to the user; the permission is requested again
                // once the user accepts it.
                showPermissionDialog(getString(R.string.file_save_permission_request),
                                     new DialogInterface.OnClickListener() {
                                         @Override
                                         public void onClick(DialogInterface dialog, int which) {
                                             // Both buttons share this listener, so which tells
                                             // them apart. Only the positive button continues,
                                             // requesting the permission with pendingRingtoneType
                                             // as request code so the result maps back to the same
                                             // choice.
                                             switch (which) {
                                                 case DialogInterface.BUTTON_NEGATIVE:
                                                     pendingRingtoneType = -1;
                                                     pendingTrackIndex = -1;
                                                     break;
                                                 case DialogInterface.BUTTON_POSITIVE:
                                                     //Prompt the user once explanation has been shown
                                                     ActivityCompat.requestPermissions(Podcast36450.this,
                                                                                       new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                                                                       pendingRingtoneType);
                                                     break;
                                                 // Any other button value is treated like the
                                                 // negative button.
                                                 default:
                                                     pendingRingtoneType = -1;
                                                     pendingTrackIndex = -1;
                                                     break;
                                             }
                                         }
                                     },
                                     new DialogInterface.OnCancelListener() {
                                         @Override
                                         public void onCancel(DialogInterface dialog) {
                                             // Dismissing the dialog without pressing a button
                                             // also drops the pending choice.
                                             pendingRingtoneType = -1;
                                             pendingTrackIndex = -1;
                                         }
                                     });
            }
            else {
                // No explanation needed, we can request the permission.
                ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, rType);
            }
        }
        else {
            // Have permission to write external storage
            switch (rType) {
                // Maps each choice to its RingtoneManager type; an unknown rType sets nothing but
                // still clears the pending fields below.
                case RINGTONE_CHOICE: {
                    setAsRingtoneOrSound(trackIndex, RingtoneManager.TYPE_RINGTONE);
                }
                break;

                case NOTIFICATION_CHOICE: {
                    setAsRingtoneOrSound(trackIndex, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;

                case ALARM_CHOICE: {
                    setAsRingtoneOrSound(trackIndex, RingtoneManager.TYPE_ALARM);
                }
                break;

                default:
                    // do nothing
                    break;
            }
            // Cleared only on this granted path; on the request paths the fields must survive
            // until onRequestPermissionsResult reads pendingTrackIndex.
            pendingRingtoneType = -1;
            pendingTrackIndex = -1;
        }
    }

    /**
     * Asks the playlist manager service to load the stored playlist, passing a maximum age in
     * milliseconds. The manager answers with PLAYLIST_LOADED or PLAYLIST_NOT_LOADED, and the
     * receiver expands from resources on the latter. Callers pass 86400000 ms (24 × 60 × 60 ×
     * 1000, one day) or 0.
     */
    private void loadPlaylistIfStale(long staleMilliseconds) {
        Intent loadIntent = new Intent("com.mivorio.dev661033.app945972.Podcast36450.PlaylistManager.action.LOAD", null, this,
                                       Podcast36450_PlaylistManager.class);
        loadIntent.putExtra("com.mivorio.dev661033.app945972.PlaylistManager.extra.FILENAME", PLAYLIST_FILENAME);
        loadIntent.putExtra("com.mivorio.dev661033.app945972.PlaylistManager.extra.MAX_AGE_MILLISECS", staleMilliseconds);
        startService(loadIntent);
    }

    // Remove the progress dialog and show the track info dialog
    private void showTrackInfo(final AudioItem item, final AudioResult info) {
        // Clearing the loader and pending item first means a later onSaveInstanceState no longer
        // records a fetch in progress. The dialog swap is posted because this is also reached from
        // inside onPrepareDialog, where removeDialog cannot be called.
        metadataLoader = null;
        pendingItem = null;
        if (handler != null) {
            handler.post(new Runnable() {
                public void run() {
                    removeDialog(GETTING_TRACK_INFO_DIALOG);
                    setTrackInfo(item, info);
                    infoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(SHOW_TRACK_INFO_DIALOG);
                    isNewHtml(item.url);
                }
            });
        }
    }

    /**
     * Fills the info fields from the item and optional stream info. With real info the title gains
     * the current song, and the shoutcast block lists status, listeners, peak, maximum and bitrate
     * on separate lines; with null or AudioResult.empty() only the item title is used and the
     * block is empty. Artist, album and year are always set empty, so onPrepareDialog hides those
     * rows.
     */
    private void setTrackInfo(AudioItem item, AudioResult info) {
        String shoutcast;
        if (info != null && info != AudioResult.empty()) {
            String separator = System.getProperty("line.separator");
            // Example: item title "Radio" and song "Track A" give "Radio", two line separators,
            // then "Track A"; an empty song title leaves "Radio" alone.
            infoTitle = info.getSongTitle().length() > 0
                    ? item.title + separator + separator + info.getSongTitle() : item.title;
            // A streamStatus of 0 reads as offline and any other value as online.
            shoutcast = getString(info.streamStatus != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline)
                    + separator
                    + getString(R.string.metadata_current_listeners, info.currentListeners, info.uniqueListeners)
                    + separator
                    + getString(R.string.metadata_peak_listeners, info.peakListeners)
                    + separator
                    + getString(R.string.metadata_max_listeners, info.maxListeners)
                    + separator
                    + getString(R.string.metadata_bitrate, info.bitrate);
        }
        else {
            infoTitle = item.title;
            shoutcast = "";
        }
        infoShoutcast = shoutcast;
        infoArtist = "";
        infoAlbum = "";
        infoYear = "";
        infoDescription = item.description;
    }

    /**
     * True for a non-null url that differs from the last failed live-stream url; a null url never
     * starts a fetch.
     */
    private boolean isNewHtml(String url) {
        return url != null && !url.equals(lastBadHtml);
    }

    /**
     * Fixed answers for this screen: player controls, now-playing text and the shuffle indicator
     * report hidden, the cache reports enabled, and repeat defaults to OFF.
     * setAutoStart(isCacheEnabled()) therefore always passes true.
     */
    private static boolean isPlayerControlsVisible() {
        return false;
    }

    private static boolean isNowPlayingTextVisible() {
        return false;
    }

    private static boolean isShuffleIndicatorVisible() {
        return false;
    }

    private static boolean isCacheEnabled() {
        return true;
    }

    /**
     * Every playlist that arrives through a manager broadcast gets this OFF repeat mode.
     */
    private static Playlist.RepeatMode getRepeatMode() {
        return Playlist.RepeatMode.OFF;
    }

    private static String formatTime(int position) {
        return TimeFormatter.formatMillis(position);
    }

    /**
     * Looks the time view up on first use and keeps it; a layout without R.id.time_current makes
     * this do nothing.
     */
    private void setCurrentTimeText(String text) {
        if (currentTimeView == null) {
            currentTimeView = (TextView)findViewById(R.id.time_current);
        }
        if (currentTimeView != null) {
            currentTimeView.setText(text);
        }
    }

    /**
     * Replaces metadataTask with a new run; only onStop cancels it. The three callers, the two
     * service connections and the cache LOADED broadcast, can each start a pass.
     */
    private void startMetadataTask() {
        metadataTask = new MetadataTask();
        if (metadataTask != null) {
            metadataTask.execute();
        }
    }

    ///////////////////////////////////////////////////////////////////////////
    //  Activity
    ///////////////////////////////////////////////////////////////////////////

    @Override
    public void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);

        // Local broadcast manager used to register and unregister all four receivers.
        broadcastManager = LocalBroadcastManager.getInstance(this);

        setToolbarTitle(R.string.Podcast36450_activity_title);

        // Fixed-size RecyclerView with a vertical linear layout; the adapter is attached later by
        // refreshAdapter once a playlist exists.
        recyclerView = (RecyclerView)findViewById(R.id.recycler);
        recyclerView.setHasFixedSize(true);

        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        // The lookup is skipped when the id is already known.
        if (appNameResId == -1) {
            appNameResId = ResourceNames.getAppNameResId(this);
        }

        // Becomes true when a track info fetch was in progress before recreation; together with
        // showingTrackInfo it switches the stale-playlist reload below from one day to 0.
        boolean showingDialog = false;

        // Restores what onSaveInstanceState wrote; the key strings here must match those used
        // there exactly.
        if (savedInstanceState != null) {
            showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            lastBadHtml = savedInstanceState.getString("LastBad7Html");
            pendingItem = savedInstanceState.getParcelable("GettingTrackInfo");
            if (pendingItem != null) {
                showingDialog = true;
            }

            infoTitle = savedInstanceState.getString("TrackInfoTitle");
            infoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            infoArtist = savedInstanceState.getString("TrackInfoArtist");
            infoYear = savedInstanceState.getString("TrackInfoYear");
            infoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            infoDescription = savedInstanceState.getString("TrackInfoDescription");

            infoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);

            // A restored status message is pushed straight back into the track title view.
            statusText = savedInstanceState.getString("StatusText");
            if (statusText != null) {
                setStatusText(statusText);
            }

            progressActive = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }

        // Reads launch extras: AutoPlayTrack picks a track to start, and fromNotification turns
        // off auto-play of the first track.
        Intent startIntent = getIntent();
        boolean fromNotification = false;
        if (startIntent != null) {
            autoPlayTrack = startIntent.getIntExtra("AutoPlayTrack", -1);
            fromNotification = startIntent.getBooleanExtra("fromNotification", false);
        }

        // If we're from a notification, don't start playing automatically
        autoPlayPending = savedInstanceState == null && !fromNotification;

        // When the manager is not already loading, the playlist comes either from the manager
        // (expandable resources) or from a synchronous build here. When it is loading, the
        // PLAYLIST_LOADED broadcast delivers the playlist later.
        if (!Podcast36450_PlaylistManager.isLoading(this)) {
            playlistExpandable = Playlist.isExpandable(this, R.array.Podcast36450_track_types,
                                                       R.array.Podcast36450_track_files);
            if (playlistExpandable) {
                // Always require Refresh menu when playlist is expandable
                needRefreshAction = true;
                // Example: a fresh start with no dialog passes 86400000 ms (one day); if the track
                // info dialog was showing or a fetch was pending, 0 is passed instead.
                boolean refreshPlaylist = !showingTrackInfo && !showingDialog;
                long maxAgeMilliseconds = refreshPlaylist ? 86400000L : 0L;
                loadPlaylistIfStale(maxAgeMilliseconds);
            }
            else {
                // Builds the playlist from four parallel resource arrays (files, titles,
                // descriptions, types) with manual expansion, repeat OFF and SEQUENTIAL shuffle,
                // then attaches it to the list.
                Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
                expander.id = PLAYLIST_ID;
                Playlist.PlaylistExpander withResources = expander.addTracks(this,
                                       R.array.Podcast36450_track_files,
                                       R.array.Podcast36450_track_titles,
                                       R.array.Podcast36450_track_descriptions,
                                       R.array.Podcast36450_track_types);
                withResources.expandMode = Playlist.ExpandMode.MANUAL;
                withResources.shuffleMode = getShuffleMode();
                withResources.repeatMode = Playlist.RepeatMode.OFF;
                withResources.itemClassName = ITEM_CLASS_NAME;
                playlist = withResources.build();

                // audioService is still null in onCreate because binding starts in onStart, so any
                // auto-play request waits for the audio connection callback.
                refreshAdapter();
            }
        }
        else {
            // Only a fresh start decides expandability here; after recreation the restored flags
            // are kept.
            if (savedInstanceState == null) {
                playlistExpandable = Playlist.isExpandable(this, R.array.Podcast36450_track_types,
                                                           R.array.Podcast36450_track_files);
                needRefreshAction = playlistExpandable;
            }

            // Playlist is being loaded in the background so we won't have adapter data yet.
            if (Podcast36450_PlaylistManager.isExpanding(this)) {
                // refreshItem does not exist yet during onCreate, so this only sets progressActive
                // for onCreateOptionsMenu to pick up.
                showRefreshProgress();
            }
        }

        // Hardware volume keys adjust the music stream while this screen is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        AdLoader.loadAd(this, (LinearLayout)findViewById(R.id.contentAdLayout));

        // Records the rotation at creation time; displayRotation keeps -1 when no default display
        // is returned.
        Display display = ((WindowManager)getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        if (display != null) {
            displayRotation = display.getRotation();
        }
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        // Only an active fetch is saved; its presence is what onCreate uses to detect the
        // interruption.
        if (pendingItem != null) {
            outState.putParcelable("GettingTrackInfo", pendingItem);
        }
        outState.putString("LastBad7Html", lastBadHtml);
        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        // The scroll offset is read from the live dialog so it reopens at the same place; when the
        // dialog is not showing no offset is written and onCreate restores 0.
        if (showingTrackInfo && infoView != null) {
            View scrollview = infoView.findViewById(R.id.scrollview);
            if (scrollview != null) {
                infoScrollY = scrollview.getScrollY();
                outState.putInt("TrackInfoScrollY", infoScrollY);
            }
        }
        outState.putString("TrackInfoTitle", infoTitle);
        outState.putString("TrackInfoAlbum", infoAlbum);
        outState.putString("TrackInfoArtist", infoArtist);
        outState.putString("TrackInfoYear", infoYear);
        outState.putString("TrackInfoShoutcast", infoShoutcast);
        outState.putString("TrackInfoDescription", infoDescription);

        outState.putBoolean("StartProgressWhenActionReady", progressActive);
        outState.putBoolean("NeedRefreshAction", needRefreshAction);
        outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
        outState.putString("StatusText", statusText);
    }

    @Override
    protected void onStart() {
        super.onStart();

        // Re-read on every start, so a change made in the preferences screen applies on return.
        playMode = PodcastPreferences.getDefaultPlayMode(this);

        // Binding is skipped while bound or while a bind is in flight; audioBinding is set before
        // bindService so a repeated onStart before the callback does not bind twice.
        if (!audioBound && !audioBinding) {
            audioBinding = true;
            Intent startServiceIntent =
                    new Intent("com.mivorio.dev661033.app945972.audio.action.START", null, this, AudioService.class);
            startServiceIntent.putExtra("com.mivorio.dev661033.app945972.extra.PLAYER_TYPE", 2);
            bindService(startServiceIntent, audioConnection, Context.BIND_AUTO_CREATE);
        }

        // First start of the cache service: it is started as well as bound, so it keeps running
        // after the unbind in onStop. BIND_AUTO_CREATE and BIND_IMPORTANT are distinct flag bits,
        // so adding them equals or-ing them.
        if (!cacheBound && !cacheStarted) {
            cacheStarted = true;
            // Start the service so that it keeps running when we unbind it
            Intent cacheIntent = new Intent("com.mivorio.dev661033.app945972.AudioCache.action.START", null,
                                            getApplicationContext(), AudioCacheService.class);
            startService(cacheIntent);

            bindService(cacheIntent, cacheConnection, Context.BIND_AUTO_CREATE + Context.BIND_IMPORTANT);
        }
        else if (cacheBound && audioCacheService != null) {
            audioCacheService.selectFile(SOUNDS_CACHE_FILENAME);
            audioCacheService.loadFromStorage(CACHE_FILENAME);
        }

        // The cache receiver covers downloads, status changes, deletions, loads, cancellations and
        // errors.
        if (cacheReceiver == null) {
            // Register as a AudioCacheService broadcast listener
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

        // Audio service broadcasts: state, now-playing text, position, track change and error.
        if (audioServiceReceiver == null) {
            // Register as a AudioService broadcast listener
            IntentFilter filter = new IntentFilter("com.mivorio.dev661033.app945972.broadcast.STATE_CHANGED");
            filter.addAction("com.mivorio.dev661033.app945972.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.mivorio.dev661033.app945972.broadcast.POSITION_CHANGED");
            filter.addAction("com.mivorio.dev661033.app945972.broadcast.TRACK_CHANGED");
            filter.addAction("com.mivorio.dev661033.app945972.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            audioServiceReceiver = new AudioServiceReceiver();
            if (audioServiceReceiver != null) {
                broadcastManager.registerReceiver(audioServiceReceiver, filter);
            }
        }

        // Results of SetRingtoneService.
        if (ringtoneReceiver == null) {
            // Register as a SetRingtoneService broadcast listener
            IntentFilter filter = new IntentFilter("com.mivorio.dev661033.app945972.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.mivorio.dev661033.app945972.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            ringtoneReceiver = new SetRingtoneReceiver();
            if (ringtoneReceiver != null) {
                broadcastManager.registerReceiver(ringtoneReceiver, filter);
            }
        }

        // Playlist manager results; PLAYLIST_LOADED and PLAYLIST_EXPANDED replace the playlist,
        // PLAYLIST_NOT_LOADED triggers an expand.
        if (playlistReceiver == null) {
            // Register as a PlaylistManager broadcast listener for playlist changes
            IntentFilter intentFilter = new IntentFilter("com.mivorio.dev661033.app945972.Podcast36450.PlaylistManager.broadcast.PLAYLIST_LOADED");
            intentFilter.addAction("com.mivorio.dev661033.app945972.Podcast36450.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            intentFilter.addAction("com.mivorio.dev661033.app945972.Podcast36450.PlaylistManager.broadcast.PLAYLIST_SAVED");
            intentFilter.addAction("com.mivorio.dev661033.app945972.Podcast36450.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            intentFilter.addAction("com.mivorio.dev661033.app945972.Podcast36450.PlaylistManager.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);

            playlistReceiver = new PlaylistManagerReceiver();
            if (playlistReceiver != null) {
                broadcastManager.registerReceiver(playlistReceiver, intentFilter);
            }
        }

    }

    // Add the options menu and show or hide the Refresh action.
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.podcast_list_options_menu, menu);

        // Share is pinned as an always-visible action with its icon, or removed from the menu
        // entirely.
        if (shareMenuVisible) {
            MenuItem item = menu.findItem(R.id.share);
            if (item != null) {
                item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                item.setIcon(R.drawable.ic_share_black_24dp);
            }
        }
        else {
            menu.removeItem(R.id.share);
        }

        // refreshItem is kept so later progress calls can reach it; a spinner requested before the
        // menu existed is shown now.
        if (needRefreshAction) {
            refreshItem = menu.findItem(R.id.refresh);
            if (progressActive) {
                showRefreshProgress();
            }
        }
        else {
            refreshItem = null;
            menu.removeItem(R.id.refresh);
        }

        return super.onCreateOptionsMenu(inflater, menu, true);
    }

    @Override
    public boolean onContextItemSelected(MenuItem item) {
        // An item id of -1 means there is no track index to act on.
        int trackIndex = item.getItemId();

        if (trackIndex == -1) {
            return super.onContextItemSelected(item);
        }

        // Context entries carry the track index as item id and the action as group id. This switch
        // handles groups 1 to 4, 6 and 11 to 19, and any other group goes to the superclass.
        AudioItem audioItem = null;
        int category = item.getGroupId();
        switch (category) {
            case 1: // Ringtone
                // Sound choices first need write-settings access, which canWriteSettings reports
                // as present below API 23. Without it the user is sent through
                // requestWriteSettingsPermission, and onActivityResult resumes the choice.
                if (ringtoneMenuEnabled) {
                    if (canWriteSettings()) {
                        setRingtoneWithPermission(RINGTONE_CHOICE, trackIndex);
                    }
                    else {
                        requestWriteSettingsPermission(RINGTONE_CHOICE, trackIndex);
                    }
                }
                // Returns true even when the entry is switched off, so the superclass never
                // receives these groups.
                return true;
            case 2: // Notification
                if (notificationMenuEnabled) {
                    if (canWriteSettings()) {
                        setRingtoneWithPermission(NOTIFICATION_CHOICE, trackIndex);
                    }
                    else {
                        requestWriteSettingsPermission(NOTIFICATION_CHOICE, trackIndex);
                    }
                }
                return true;
            case 3: // Alarm
                if (alarmMenuEnabled) {
                    if (canWriteSettings()) {
                        setRingtoneWithPermission(ALARM_CHOICE, trackIndex);
                    }
                    else {
                        requestWriteSettingsPermission(ALARM_CHOICE, trackIndex);
                    }
                }
                return true;
            case 4: // Share
                if (shareContextEnabled) {
                    Intent shareIntent = null;
                    if (playlist != null) {
                        audioItem = playlist.getItem(trackIndex);
                        if (audioItem != null) {
                            // The share text for a row uses the same builder as the options-menu
                            // share; only when the item is missing is a toast shown instead of a
                            // share sheet.
                            String nowPlaying = buildNowPlayingText(audioItem);

                            if (nowPlaying.length() == 0) {
                                nowPlaying = getString(R.string.listening_to, ResourceNames.getName(this, appNameResId));
                            }

                            shareIntent = new Intent(Intent.ACTION_SEND);
                            shareIntent.setType("text/plain");
                            shareIntent.putExtra(Intent.EXTRA_TEXT, nowPlaying);
                        }
                        else {
                            Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                        }
                    }
                    else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                    if (shareIntent != null) {
                        startActivity(shareIntent);
                        return true;
                    }
                }
                return true;
            // Shows the spinner; onPrepareDialog then reads pendingItem and starts the matching
            // info loader.
            case 6: // Track info
                if (playlist != null) {
                    audioItem = playlist.getItem(trackIndex);
                    if (audioItem != null) {
                        audioItem.type.isLiveStream();
                        pendingItem = audioItem;
                        showDialog(GETTING_TRACK_INFO_DIALOG);
                    }
                }
                return true;
            case 11: // Download and play
                // Only remote, non-live items are downloaded. A fresh request code keeps this play
                // PendingIntent separate from others. With the cache service unbound, the same
                // request goes out as a DOWNLOAD intent with AUTOPLAY true and the PendingIntent
                // as AUTOPLAY_INTENT.
                if (playlist != null && (audioItem = playlist.getItem(trackIndex)) != null &&
                        audioItem.isRemote() && !audioItem.type.isLiveStream()) {
                    int requestCode = RequestCodes.next();
                    PendingIntent pendingPlay =
                            createPlayIntent(this, playlist, trackIndex, audioItem.title, requestCode);
                    if (pendingPlay != null) {
                        if (audioCacheService != null) {
                            audioCacheService.startDownload(audioItem.url, false, true, pendingPlay);
                        }
                        else {
                            Intent downloadIntent =
                                    new Intent("com.mivorio.dev661033.app945972.AudioCache.action.DOWNLOAD", null,
                                               getApplicationContext(), AudioCacheService.class);
                            downloadIntent.putExtra("com.mivorio.dev661033.app945972.extra.FROM_URI", audioItem.url);
                            downloadIntent.putExtra("com.mivorio.dev661033.app945972.extra.AUTOPLAY", true);
                            downloadIntent.putExtra("com.mivorio.dev661033.app945972.extra.AUTOPLAY_INTENT", pendingPlay);
                            startService(downloadIntent);
                        }
                        getEventName();
                        getActivityTitleForAnalytics();
                        return true;
                    }
                    else {
                        Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                        return true;
                    }
                }
                return true;

            // Stream and play share one path; playTrack seeks to any saved progress for the item.
            case 14: // Stream
            case 15: // Play
                playTrack(trackIndex);
                getEventName();
                getActivityTitleForAnalytics();
                return true;

            // Queues a download without autoplay, either directly or through a DOWNLOAD intent
            // with AUTOPLAY false when the cache service is unbound.
            case 12: // Download
                if (playlist != null && (audioItem = playlist.getItem(trackIndex)) != null &&
                        audioItem.isRemote() && !audioItem.type.isLiveStream()) {
                    if (audioCacheService != null) {
                        audioCacheService.queueDownload(audioItem.url, false);
                    }
                    else {
                        Intent downloadIntent =
                                new Intent("com.mivorio.dev661033.app945972.AudioCache.action.DOWNLOAD", null,
                                           getApplicationContext(), AudioCacheService.class);
                        downloadIntent.putExtra("com.mivorio.dev661033.app945972.extra.FROM_URI", audioItem.url);
                        downloadIntent.putExtra("com.mivorio.dev661033.app945972.extra.AUTOPLAY", false);
                        startService(downloadIntent);
                    }
                    return true;
                }
                return true;

            // Cancelling needs the bound cache service; no intent is sent when it is missing.
            case 13: // Cancel download
                if (playlist != null && audioCacheService != null &&
                        (audioItem = playlist.getItem(trackIndex)) != null) {
                    audioCacheService.cancelDownload(audioItem.url);
                    return true;
                }
                return true;

            // Pause and stop act only on the track the service is currently playing from this same
            // playlist; for any other track the entry does nothing.
            case 16: // Pause
                if (audioService != null && playlist != null &&
                        playlist.isSamePlaylist(audioService.getPlaylist())
                        && playlist.isCurrentIndex(trackIndex)) {
                    audioService.playerType = 2;
                    audioService.setAutoStart(true);
                    Intent audioIntent =
                            new Intent(audioService.getPauseAction(), null,
                                       Podcast36450.this, audioService.getClass());
                    startService(audioIntent);
                    return true;
                }
                return true;

            case 17: // Stop
                if (audioService != null && playlist != null &&
                        playlist.isSamePlaylist(audioService.getPlaylist())
                        && playlist.isCurrentIndex(trackIndex)) {
                    audioService.playerType = 2;
                    audioService.setAutoStart(true);
                    Intent audioIntent =
                            new Intent(audioService.getStopAction(), null,
                                       Podcast36450.this, audioService.getClass());
                    startService(audioIntent);
                    return true;
                }
                return true;

            // On the current track, rewind seeks the player to 0 and clears saved progress; on any
            // other track only the saved progress is reset, which needs the cache service. The
            // list is redrawn so progress shown in the rows updates.
            case 18: // Rewind
                if (audioService != null && playlist != null) {
                    boolean rewound = false;
                    if (playlist.isSamePlaylist(audioService.getPlaylist())
                            && playlist.isCurrentIndex(trackIndex)) {
                        audioService.playerType = 2;
                        audioService.setAutoStart(true);
                        audioService.seekTo(0);
                        if (audioCacheService != null) {
                            audioCacheService.setProgress(playlist.urlAt(trackIndex), 0);
                        }
                        rewound = true;
                    }
                    else if (audioCacheService != null) {
                        audioCacheService.setProgress(playlist.urlAt(trackIndex), 0);
                        rewound = true;
                    }
                    if (rewound) {
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                            return true;
                        }
                    }
                }
                return true;

            // Deletes the cached file for the item, directly or through a DELETE intent; the cache
            // service's DELETED broadcast then leads to a toast in AudioCacheServiceReceiver.
            case 19: // Delete
                if (playlist != null &&
                        (audioItem = playlist.getItem(trackIndex)) != null) {
                    if (audioCacheService != null) {
                        audioCacheService.deleteCachedFile(audioItem.url);
                    }
                    else {
                        Intent deleteIntent =
                                new Intent("com.mivorio.dev661033.app945972.AudioCache.action.DELETE", null,
                                           getApplicationContext(), AudioCacheService.class);
                        deleteIntent.putExtra("com.mivorio.dev661033.app945972.extra.FROM_URI", audioItem.url);
                        startService(deleteIntent);
                    }
                    return true;
                }
                return true;

        }
        return super.onContextItemSelected(item);
    }

    /**
     * Applies the mode to the service and the playlist, stores the enum name (for example
     * "ONE_TRACK") under REPEAT_MODE in a private shared preferences file, and shows message in
     * the reused toast when it is non-empty. Menu items pass null and show no toast.
     */
    private void setRepeatMode(Playlist.RepeatMode mode, String message) {
        if (audioService != null) {
            audioService.setRepeatMode(mode);
        }
        if (playlist != null) {
            playlist.repeatMode = mode;
        }

        SharedPreferences ringtonePreferences =
                getSharedPreferences("com.mivorio.dev661033.app945972.SoundBoardActivity", Context.MODE_PRIVATE);
        if (ringtonePreferences != null) {
            SharedPreferences.Editor editor = ringtonePreferences.edit();
            if (editor != null) {
                editor.putString("REPEAT_MODE", mode.name());
                editor.commit();
            }
        }

        if (message != null && message.length() > 0) {
            if (message != null && message.length() > 0) {
                if (statusToast == null) {
                    statusToast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
                }
                if (statusToast != null) {
                    statusToast.setText(message);
                    statusToast.show();
                }
            }
        }
    }

    /**
     * Stores the text for state saving and shows it in the track title view, looked up on first
     * use. onStop and playTrack null the stored view so it is found again next time.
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

    // Present a dialog asking the user for a permission.
    // The onClickListener and onCancelListener determine what to do when the
    // dialog is dismissed.
    private void showPermissionDialog(String message,
                                      DialogInterface.OnClickListener onClickListener, DialogInterface.OnCancelListener onCancelListener) {
        // Both buttons use the same click listener, so it has to switch on which; back or an
        // outside touch reaches the cancel listener instead.
        android.support.v7.app.AlertDialog.Builder builder = new android.support.v7.app.AlertDialog.Builder(this);
        builder
                .setMessage(message)
                .setPositiveButton(android.R.string.ok, onClickListener)
                .setNegativeButton(android.R.string.cancel, onClickListener)
                .setOnCancelListener(onCancelListener)
                .create()
                .show();
    }

    ///////////////////////////////////////////////////////////////////////////
    //  Permissions support
    ///////////////////////////////////////////////////////////////////////////

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // Codes 1 to 3 are the sound choices requested by setRingtoneWithPermission; a grant
        // replays the choice with the stored track index. A denial or an empty result array sets
        // nothing, and the pending choice is cleared in every case, including codes handed to the
        // superclass.
        switch (requestCode) {
            case RINGTONE_CHOICE:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsRingtoneOrSound(pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            case NOTIFICATION_CHOICE:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsRingtoneOrSound(pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            case ALARM_CHOICE:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsRingtoneOrSound(pendingTrackIndex, RingtoneManager.TYPE_ALARM);
                }
                break;
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }
        pendingRingtoneType = -1;
        pendingTrackIndex = -1;
    }

    /**
     * First stage of a sound choice when the app cannot write system settings. Records the choice,
     * then on OK opens the system write-settings screen for this package; onActivityResult checks
     * again and continues with setRingtoneWithPermission, which may still ask for storage
     * permission.
     */
    private void requestWriteSettingsPermission(int rType, int trackIndex) {
        pendingRingtoneType = rType;
        pendingTrackIndex = trackIndex;
        showPermissionDialog(getString(R.string.write_settings_permission_request),
                             new DialogInterface.OnClickListener() {
                                 @Override
                                 public void onClick(DialogInterface dialog, int which) {
                                     switch (which) {
                                         case DialogInterface.BUTTON_NEGATIVE:
                                             pendingRingtoneType = -1;
                                             pendingTrackIndex = -1;
                                             break;
                                         case DialogInterface.BUTTON_POSITIVE:
                                             // Go to Android settings to enable write setting permission.
                                             Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                                             // The package URI opens this app's own entry in the
                                             // settings screen.
                                             intent.setData(Uri.parse("package:com.mivorio.dev661033.app945972"));
                                             startActivityForResult(intent, WRITE_SETTINGS_REQUEST);
                                             break;
                                         default:
                                             pendingRingtoneType = -1;
                                             pendingTrackIndex = -1;
                                             break;
                                     }
                                 }
                             },
                             new DialogInterface.OnCancelListener() {
                                 @Override
                                 public void onCancel(DialogInterface dialog) {
                                     pendingRingtoneType = -1;
                                     pendingTrackIndex = -1;
                                 }
                             });
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // resultCode is not used; access is checked again with canWriteSettings. The choice
        // resumes only when both pending fields are set, and a refusal clears them.
        if (requestCode == WRITE_SETTINGS_REQUEST) {
            if (canWriteSettings()) {
                if (pendingRingtoneType != -1 && pendingTrackIndex != -1) {
                    // Successfully granted permission to change settings, so try again.
                    setRingtoneWithPermission(pendingRingtoneType, pendingTrackIndex);
                }
            }
            else {
                pendingRingtoneType = -1;
                pendingTrackIndex = -1;
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    @Override
    protected void onDestroy() {
        // Cancels any running info loader and forgets the pending item; the services were already
        // unbound in onStop.
        if (metadataLoader != null) {
            metadataLoader.cancel(true);
            metadataLoader = null;
        }
        pendingItem = null;
        audioService = null;
        super.onDestroy();
    }

    /**
     * True when a service reference exists and holds this screen's playlist by isSamePlaylist,
     * whether or not it is playing; the prev and next buttons and AudioServiceReceiver rely on it.
     */
    private boolean isPlayingPlaylist() {
        return audioService != null && playlist != null && (playlist.isSamePlaylist(audioService.getPlaylist()));
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // processed starts true; handlers that cannot act set it false so the superclass gets the
        // item.
        boolean processed = true;
        Intent intent;

        switch (item.getItemId()) {
            case R.id.preferences:
                intent = new Intent(this, PodcastPreferences.class);
                startActivity(intent);
                break;

            case R.id.share:
                String nowPlaying = "";
                // Prefers the service's now-playing text, skipping the no_track placeholder, then
                // appends the current item's url. Without a track the text comes from the
                // playlist's current item, and failing both it is listening_to with the app name.
                if (audioService != null && audioService.hasTrack()) {
                    String title = audioService.getNowPlayingText();
                    if (title != null && title.length() > 0 && !title.equals(getString(R.string.no_track))) {
                        nowPlaying = getString(R.string.listening_to, title);
                    }
                    AudioItem playing = audioService.getCurrentItem();
                    if (playing != null) {
                        if (nowPlaying.length() > 0) {
                            nowPlaying += " ";
                        }
                        nowPlaying += playing.url;
                    }
                }
                else if (playlist != null && playlist.getCurrentIndex() != -1) {
                    nowPlaying = buildNowPlayingText(playlist.getCurrentItem());
                }

                if (nowPlaying.length() == 0) {
                    nowPlaying = getString(R.string.listening_to, ResourceNames.getName(this, appNameResId));
                }

                Intent shareIntent = new Intent(Intent.ACTION_SEND);
                shareIntent.setType("text/plain");
                shareIntent.putExtra(Intent.EXTRA_TEXT, nowPlaying);

                startActivity(shareIntent);
                break;

            // Saves scroll position and player state first, then asks the manager to rebuild the
            // playlist from resources, showing the refresh spinner.
            case R.id.refresh:
                savePlaybackState();
                expandPlaylist();
                getEventName();
                getActivityTitleForAnalytics();
                break;

            // Opens the episode screen for the playing track. Only the index travels in the
            // intent; the playlist is put into the manager's static current-playlist slot just
            // before the launch.
            case R.id.goto_current_track: {
                if (playlist != null && audioService != null) {
                    boolean isSamePlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
                    int trackIndex = playlist.getCurrentIndex();
                    if (isSamePlaylist && trackIndex != -1) {
                        Intent activityIntent = new Intent(this, Podcast36450_Episode.class);
                        activityIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                        activityIntent.putExtra("TRACK_INDEX", trackIndex);
                        Podcast36450_PlaylistManager.setCurrentPlaylist(playlist);

                        startActivity(activityIntent);
                    }
                    else {
                        Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                    }
                }
                else {
                    Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                }
            }
            break;

            case R.id.stop:
                if (audioService != null) {
                    Intent audioIntent =
                            new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(audioIntent);
                }
                break;

            // The three repeat items need a playlist; without one the superclass gets the item.
            case R.id.repeat_mode_off:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                }
                else {
                    processed = false;
                }
                break;

            case R.id.repeat_mode_single:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                }
                else {
                    processed = false;
                }
                break;

            case R.id.repeat_mode_all:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                }
                else {
                    processed = false;
                }
                break;

            case R.id.shuffle_mode_off: {
                Playlist.ShuffleMode mode = Playlist.ShuffleMode.SEQUENTIAL;
                processed = false;
            }
            break;

            case R.id.shuffle_mode_on: {
                Playlist.ShuffleMode mode = Playlist.ShuffleMode.SHUFFLE;
                processed = false;
            }
            break;

            default:
                processed = false;
                break;
        }
        if (!processed) {
            processed = super.onOptionsItemSelected(item);
            return processed;
        } else {
            return processed;
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Stores list scroll and player state on every pause, so refreshAdapter can scroll back
        // when the list is rebuilt.
        savePlaybackState();
        retainingInstance = false;
    }

    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        // Runs before every show of a managed dialog. For track info each section is filled from
        // the info fields, and heading, divider and text are hidden together when the value is
        // empty; for the spinner the loader for pendingItem is started.
        switch (id) {
            case SHOW_TRACK_INFO_DIALOG:
                if (showingTrackInfo && infoView != null) {
                    TextView metadata = (TextView)infoView.findViewById(R.id.title_text);
                    if (metadata != null) {
                        // A missing or empty title falls back to track_has_no_title.
                        String title = (infoTitle != null && infoTitle.length() > 0) ? infoTitle :
                                getString(R.string.track_has_no_title);
                        metadata.setText(title);
                    }

                    // Artist, album and year follow the same show-or-hide pattern; setTrackInfo
                    // sets them empty, so freshly loaded info hides these rows.
                    View artistHeading = infoView.findViewById(R.id.artist_heading);
                    View artistDivider = infoView.findViewById(R.id.artist_line);
                    TextView artistText = (TextView)infoView.findViewById(R.id.artist_text);
                    if (infoArtist != null  && infoArtist.length() > 0) {
                        if (artistHeading != null) {
                            artistHeading.setVisibility(View.VISIBLE);
                        }
                        if (artistDivider != null) {
                            artistDivider.setVisibility(View.VISIBLE);
                        }
                        if (artistText != null) {
                            artistText.setText(infoArtist);
                            artistText.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (artistHeading != null) {
                            artistHeading.setVisibility(View.GONE);
                        }
                        if (artistDivider != null) {
                            artistDivider.setVisibility(View.GONE);
                        }
                        if (artistText != null) {
                            artistText.setVisibility(View.GONE);
                        }

                    }
                    View albumHeading = infoView.findViewById(R.id.album_heading);
                    View albumDivider = infoView.findViewById(R.id.album_line);
                    TextView albumText = (TextView)infoView.findViewById(R.id.album_text);
                    if (infoAlbum != null && infoAlbum.length() > 0) {
                        if (albumHeading != null) {
                            albumHeading.setVisibility(View.VISIBLE);
                        }
                        if (albumDivider != null) {
                            albumDivider.setVisibility(View.VISIBLE);
                        }
                        if (albumText != null) {
                            albumText.setText(infoAlbum);
                            albumText.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (albumHeading != null) {
                            albumHeading.setVisibility(View.GONE);
                        }
                        if (albumDivider != null) {
                            albumDivider.setVisibility(View.GONE);
                        }
                        if (albumText != null) {
                            albumText.setVisibility(View.GONE);
                        }
                    }

                    View yearHeading = infoView.findViewById(R.id.year_heading);
                    View yearDivider = infoView.findViewById(R.id.year_line);
                    TextView yearText = (TextView)infoView.findViewById(R.id.year_text);
                    if (infoYear != null && infoYear.length() > 0) {
                        if (yearHeading != null) {
                            yearHeading.setVisibility(View.VISIBLE);
                        }
                        if (yearDivider != null) {
                            yearDivider.setVisibility(View.VISIBLE);
                        }
                        if (yearText != null) {
                            yearText.setText(infoYear);
                            yearText.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (yearHeading != null) {
                            yearHeading.setVisibility(View.GONE);
                        }
                        if (yearDivider != null) {
                            yearDivider.setVisibility(View.GONE);
                        }
                        if (yearText != null) {
                            yearText.setVisibility(View.GONE);
                        }
                    }

                    // The shoutcast block is non-empty only when live-stream info was loaded.
                    View shoutcastHeading = infoView.findViewById(R.id.shoutcast_heading);
                    View shoutcastDivider = infoView.findViewById(R.id.shoutcast_line);
                    TextView shoutcastText = (TextView)infoView.findViewById(R.id.shoutcast_text);
                    if (infoShoutcast != null && infoShoutcast.length() > 0) {
                        if (shoutcastHeading != null) {
                            shoutcastHeading.setVisibility(View.VISIBLE);
                        }
                        if (shoutcastDivider != null) {
                            shoutcastDivider.setVisibility(View.VISIBLE);
                        }
                        if (shoutcastText != null) {
                            shoutcastText.setText(infoShoutcast);
                            shoutcastText.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (shoutcastHeading != null) {
                            shoutcastHeading.setVisibility(View.GONE);
                        }
                        if (shoutcastDivider != null) {
                            shoutcastDivider.setVisibility(View.GONE);
                        }
                        if (shoutcastText != null) {
                            shoutcastText.setVisibility(View.GONE);
                        }
                    }

                    View descriptionHeading = infoView.findViewById(R.id.description_heading);
                    View descriptionDivider = infoView.findViewById(R.id.description_line);
                    TextView description = (TextView)infoView.findViewById(R.id.description_text);
                    if (infoDescription != null && infoDescription.length() > 0) {
                        if (descriptionHeading != null) {
                            descriptionHeading.setVisibility(View.VISIBLE);
                        }
                        if (descriptionDivider != null) {
                            descriptionDivider.setVisibility(View.VISIBLE);
                        }
                        if (description != null) {
                            description.setText(infoDescription);
                            description.setVisibility(View.VISIBLE);

                            // Only the description branch restores the scroll position. It is
                            // posted so it runs after layout has measured the new text; an earlier
                            // scrollTo would be limited by the old content height.
                            final ScrollView scrollview = (ScrollView)infoView.findViewById(R.id.scrollview);
                            if (scrollview != null) {
                                scrollview.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        scrollview.scrollTo(0, infoScrollY);
                                    }
                                });
                            }
                        }
                    } else {
                        if (descriptionHeading != null) {
                            descriptionHeading.setVisibility(View.GONE);
                        }
                        if (descriptionDivider != null) {
                            descriptionDivider.setVisibility(View.GONE);
                        }
                        if (description != null) {
                            description.setVisibility(View.GONE);
                        }
                    }

                }
                break;
            // Starts the fetch for pendingItem. Live streams use HtmlFetchTask once per url, while
            // other items use AssetInfoLoader for bundled assets or RemoteInfoLoader for urls.
            // Every successful load ends in showTrackInfo, which posts the dialog swap.
            case GETTING_TRACK_INFO_DIALOG: {
                final AudioItem item = pendingItem;
                if (item != null) {
                    boolean live = item.type.isLiveStream();
                    if (live) {
                        // A url that failed last time skips the network and shows the dialog with
                        // empty info straight away.
                        if (isNewHtml(item.url)) {
                            pendingItem = item;
                            InfoTask.Listener done = new InfoTask.Listener() {
                                public void onError(AudioItem failedItem) {
                                    // Recording the failing url makes isNewHtml false for it next
                                    // time; a live failure still shows the dialog with title and
                                    // description only.
                                    lastBadHtml = item.url;
                                    showTrackInfo(item, AudioResult.empty());
                                }

                                @Override
                                public void onInfoLoaded(AudioResult info) {
                                    // A null result counts as an error.
                                    if (info == null) onError(item); else showTrackInfo(item, info);
                                }
                            };
                            HtmlFetchTask shoutcastTask = new HtmlFetchTask(done);
                            metadataLoader = shoutcastTask;
                            shoutcastTask.execute(new String[]{item.url});
                        }
                        else {
                            showTrackInfo(item, AudioResult.empty());
                        }
                    }
                    else {
                        pendingItem = item;
                        InfoTask.Listener infoTaskDone = new InfoTask.Listener() {
                            // A non-live failure only removes the spinner, without showing any
                            // info.
                            public void onError(AudioItem failedItem) {
                                metadataLoader = null;
                                pendingItem = null;
                                if (handler != null) {
                                    handler.post(new Runnable() {
                                        public void run() {
                                            removeDialog(GETTING_TRACK_INFO_DIALOG);
                                        }
                                    });
                                }
                            }

                            @Override
                            public void onInfoLoaded(AudioResult meta) {
                                if (meta == null) onError(item); else showTrackInfo(item, meta);
                            }
                        };
                        if (item.isAsset()) {
                            AssetInfoLoader assetTask = new AssetInfoLoader(infoTaskDone);
                            metadataLoader = assetTask;
                            try {
                                String fileName = item.url;
                                String folder = playlist != null ? playlist.folder : null;
                                // Example: folder "podcast" and url "ep1.mp3" open
                                // "podcast/ep1.mp3"; a null or empty folder opens the url alone.
                                if (folder != null && !"".equals(folder)) {
                                    fileName = folder + "/" + fileName;
                                }
                                AssetFileDescriptor afd = getAssets().openFd(fileName);
                                assetTask.execute(new AssetFileDescriptor[]{afd});
                            }
                            catch (IOException e) {
                                // An asset that cannot be opened still shows the dialog, built
                                // from the item alone with null info.
                                e.printStackTrace();
                                metadataLoader = null;
                                pendingItem = null;
                                if (handler != null) {
                                    handler.post(new Runnable() {
                                        public void run() {
                                            removeDialog(GETTING_TRACK_INFO_DIALOG);
                                            showTrackInfo(item, null);
                                        }
                                    });
                                }
                            }
                        }
                        else {
                            RemoteInfoLoader remoteTask = new RemoteInfoLoader(infoTaskDone);
                            metadataLoader = remoteTask;
                            remoteTask.execute(new String[]{item.url});
                        }
                    }
                }
                else {
                    // Post a handler for later, because we are inside a call to showDialog, and
                    // removeDialog is invalid inside of that.
                    if (handler != null) {
                        handler.post(new Runnable() {
                            public void run() {
                                removeDialog(GETTING_TRACK_INFO_DIALOG);
                            }
                        });
                    }
                }
            }
            break;
        }
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        // Go-to-current-track is shown only when the service holds this playlist and the playlist
        // has a current index.
        MenuItem goToCurrentTrack = menu.findItem(R.id.goto_current_track);
        if (goToCurrentTrack != null) {
            boolean visible = false;
            if (playlist != null && audioService != null) {
                boolean isSamePlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
                visible = isSamePlaylist && playlist.getCurrentIndex() != -1;
            }
            goToCurrentTrack.setVisible(visible);
        }

        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    protected void onRestart() {
        super.onRestart();
        // On return to an expandable list the ad loader is reset, then the list is re-expanded if
        // the manager's last status was EXPANDED, or reloaded when older than a day if it was
        // SAVED; other statuses change nothing.
        if (playlistExpandable) {
            AdLoader.reset();
            PlaylistStatus status = Podcast36450_PlaylistManager.getStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            } else if (status == PlaylistStatus.SAVED) {
                loadPlaylistIfStale(86400000L);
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
        // Marks that a configuration change is retaining the instance; onPause clears it.
        retainingInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    /**
     * Receives the audio service and reconciles playlists. If the service already holds a
     * non-empty playlist with the same identity, that instance replaces ours so both share index
     * and state; otherwise ours is given to the service. The cache pass then starts and any
     * pending auto-play runs.
     */
    private ServiceConnection audioConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName className, IBinder service) {
            // The binder exposes the service through a reference whose get() can return null; the
            // block below checks audioService before using it.
            audioService = (AudioService)((ServiceBinder)service).serviceReference.get();
            audioBound = true;
            isPlayerControlsVisible();
            if (playlist != null && audioService != null) {
                Playlist activePlaylist = audioService.getPlaylist();
                // A null or empty service playlist counts as none, so ours is installed in the
                // service.
                if (activePlaylist != null && activePlaylist.size() != 0) {
                    if (playlist.isSamePlaylist(activePlaylist)) {
                        // Assign the playing playlist to the current playlist
                        playlist = activePlaylist;
                        audioService.playerType = 2;
                        audioService.setAutoStart(isCacheEnabled());
                        isCacheEnabled();

                        // The adapter is pointed at the shared instance so row states follow the
                        // service's playlist.
                        PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.setPlaylist(activePlaylist);
                        }
                    }
                }
                else {
                    // Assign the current playlist to the service
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 2;
                    audioService.setAutoStart(isCacheEnabled());
                }
                isCacheEnabled();
                startMetadataTask();
                // Example: with autoPlayTrack 3, track 3 starts only if the service is stopped, or
                // paused on a different playlist; a track paused in this playlist is left alone.
                // Either way the request is consumed.
                boolean isSamePlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
                boolean canAutoPlay = audioService.isStopped() || (audioService.isPaused() && !isSamePlaylist);
                if (autoPlayTrack >= 0) {
                    if (canAutoPlay) {
                        playTrack(autoPlayTrack);
                    }
                    autoPlayTrack = -1;
                    autoPlayPending = false;
                }
                else if (autoPlayPending) {
                    if (canAutoPlay) {
                        playTrack(0);
                    }
                    autoPlayPending = false;
                }
            }

            // Rebuilds the options menu so go-to-current-track reflects the connected service.
            supportInvalidateOptionsMenu();
        }

        @Override
        public void onServiceDisconnected(ComponentName className) {
            // Only the flag is cleared; audioService keeps its last value until onDestroy.
            audioBound = false;
        }
    };

    private ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName className, IBinder service) {
            // Loads both cache files as soon as the service connects, lets the list rows observe
            // it and starts a cache pass.
            audioCacheService = (AudioCacheService)((ServiceBinder)service).serviceReference.get();
            cacheBound = true;
            audioCacheService.selectFile(SOUNDS_CACHE_FILENAME);
            audioCacheService.loadFromStorage(CACHE_FILENAME);
            isCacheEnabled();

            if (audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist())) {
                audioService.setAutoStart(true);
            }

            PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
            if (adapter != null) {
                adapter.setCacheListener(audioCacheService);
            }
            startMetadataTask();
        }

        @Override
        public void onServiceDisconnected(ComponentName className) {
            // The adapter stops listening to the cache; with cacheBound false the next onStart
            // starts and binds the service again.
            cacheBound = false;
            playlistSource = null;
            isCacheEnabled();

            PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
            if (adapter != null) {
                adapter.setCacheListener(null);
            }
        }
    };

    @Override
    protected void onStop() {
        super.onStop();

        // An expandable playlist is saved on every stop unless the manager is already saving.
        if (playlistExpandable && !Podcast36450_PlaylistManager.isSaving(this)) {
            savePlaylist();
        }

        // The cache pass is cancelled before the services it reads are released.
        if (metadataTask != null) {
            metadataTask.cancel(true);
            metadataTask = null;
        }
        // Unbinds even when only a bind is in flight, matching the audioBinding flag set in
        // onStart and playTrack.
        if (audioBound || audioBinding) {
            unbindService(audioConnection);
            audioBound = false;
            audioBinding = false;
        }

        // The adapter drops its cache listener before the service reference is cleared below.
        PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
        if (adapter != null) {
            adapter.setCacheListener(null);
        }
        // Cache state is persisted before the cache service is unbound.
        AudioCacheService.saveCache(this, audioCacheService);
        if (cacheBound || cacheStarted) {
            unbindService(cacheConnection);
            cacheBound = false;
            cacheStarted = false;
            audioCacheService = null;
        }

        // Every receiver is unregistered and nulled so the next onStart registers fresh ones.
        if (cacheReceiver != null) {
            broadcastManager.unregisterReceiver(cacheReceiver);
            cacheReceiver = null;
        }

        if (audioServiceReceiver != null) {
            broadcastManager.unregisterReceiver(audioServiceReceiver);
            audioServiceReceiver = null;
        }

        if (ringtoneReceiver != null) {
            broadcastManager.unregisterReceiver(ringtoneReceiver);
            ringtoneReceiver = null;
        }

        if (playlistReceiver != null) {
            broadcastManager.unregisterReceiver(playlistReceiver);
            playlistReceiver = null;
        }

        // Stored views are dropped and looked up again on next use.
        trackTitleView = null;
        seekBar = null;

        // Removes any spinner from the refresh item and clears progressActive.
        hideRefreshProgress();
    }

    @Override
    protected void onUserLeaveHint() {
    }

    @Override
    protected void onToolbarSwatchReady(int backgroundColor, int titleColor) {
        // A reported -1 is ignored and the previous swatch kept.
        if (backgroundColor != -1) {
            toolbarSwatch = backgroundColor;
        }
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Podcast36450_activity_title);
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Podcast";
    }

    @Override
    public String[] getParentClassNamesArray() {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected boolean isParentReachable() {
        return parentChecker.isReachable(this, "material");
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        AdLoader.loadAd(this, (LinearLayout)findViewById(R.id.contentAdLayout));
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    @Override
    protected void setContentView() {
        // Layout whose ids onCreate and the helpers look up: recycler, time label, track title and
        // ad container.
        setContentView(R.layout.audio_main);
    }

    ///////////////////////////////////////////////////////////////////////////
    //  UI
    ///////////////////////////////////////////////////////////////////////////

    @Override
    public void onClick(View view) {

        if (view != null) {
            int id = view.getId();

            // Gives the service this playlist and plays the current index. In DOWNLOAD mode, with
            // a stopped player and a remote item not yet cached, it downloads first with a play
            // PendingIntent instead of starting the service.
            if (id == R.id.play) {
                if (audioService != null) {
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 2;
                    Intent audioIntent =
                            new Intent(audioService.getPlayAction(), null, Podcast36450.this,
                                       audioService.getClass());
                    // Example: current index 2 plays item 2; without a playlist index 0 is sent
                    // and audioItem is null, so the service is started directly.
                    int index = playlist != null ? playlist.getCurrentIndex() : 0;
                    audioIntent.putExtra("com.mivorio.dev661033.app945972.extra.TRACK_INDEX", index);
                    audioIntent.putExtra("com.mivorio.dev661033.app945972.extra.PLAYER_TYPE", 2);
                    AudioItem audioItem = playlist != null ? playlist.getItem(index) : null;
                    // In DOWNLOAD mode a stopped player gets a remote track downloaded first, then
                    // plays it from the file.
                    if (playMode == PlayMode.DOWNLOAD && audioService.isStopped() && audioItem != null && audioItem.isRemote() && audioCacheService != null && !audioCacheService.isCached(audioItem.url)) {
                        audioCacheService.startDownload(audioItem.url, false, true, createPlayIntent(this, playlist, index, audioItem.title, RequestCodes.next()));
                    }
                    else {
                        startService(audioIntent);
                    }

                    getEventName();
                    getActivityTitleForAnalytics();
                }
            }
            else if (id == R.id.pause) {
                if (audioService != null) {
                    Intent audioIntent =
                            new Intent(audioService.getPauseAction(), null,
                                       Podcast36450.this, audioService.getClass());
                    startService(audioIntent);
                }
            }
            else if (id == R.id.stop) {
                if (audioService != null) {
                    Intent audioIntent =
                            new Intent(audioService.getStopAction(), null,
                                       Podcast36450.this, audioService.getClass());
                    startService(audioIntent);
                }
            }
            else if (id == R.id.prev) {
                // Prev and next go through the service only when it holds this playlist; otherwise
                // the playlist's own cursor moves and the list is redrawn, without starting
                // playback.
                if (isPlayingPlaylist()) {
                    Intent audioIntent =
                            new Intent(audioService.getPreviousAction(), null,
                                       Podcast36450.this, audioService.getClass());
                    startService(audioIntent);
                }
                else if (playlist != null) {
                    playlist.previous();
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                }
                else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            }
            else if (id == R.id.next) {
                if (isPlayingPlaylist()) {
                    Intent audioIntent =
                            new Intent(audioService.getNextAction(), null, Podcast36450.this,
                                       audioService.getClass());
                    startService(audioIntent);
                }
                else if (playlist != null) {
                    playlist.next(Playlist.AdvanceMode.MANUAL);
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                }
                else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            }
            else if (id == R.id.indicator_shuffle) {
                Playlist.ShuffleMode mode = getShuffleMode();
                if (mode == Playlist.ShuffleMode.SEQUENTIAL) {
                    mode = Playlist.ShuffleMode.SHUFFLE;
                    String message = getString(R.string.audio_shuffle_is_on);
                } else {
                    mode = Playlist.ShuffleMode.SEQUENTIAL;
                    String message = getString(R.string.audio_shuffle_is_off);
                }
            }
            else if (id == R.id.indicator_repeat) {
                // Cycles OFF, ONE_TRACK, ALL_TRACKS and back to OFF, with a toast naming the new
                // mode. Without a playlist it starts from OFF, so the first tap selects ONE_TRACK.
                Playlist.RepeatMode mode = playlist != null ? playlist.repeatMode : Playlist.RepeatMode.OFF;
                switch (mode) {
                    case OFF:
                        mode = Playlist.RepeatMode.ONE_TRACK;
                        setRepeatMode(mode, getString(R.string.repeating_current_song));
                        break;
                    case ONE_TRACK:
                        mode = Playlist.RepeatMode.ALL_TRACKS;
                        setRepeatMode(mode, getString(R.string.repeating_all_songs));
                        break;
                    case ALL_TRACKS:
                        mode = Playlist.RepeatMode.OFF;
                        setRepeatMode(mode, getString(R.string.repeat_is_off));
                        break;
                    default:
                        break;
                }
            }
        }
    }

    ///////////////////////////////////////////////////////////////////////////
    //  Playlist adapter
    ///////////////////////////////////////////////////////////////////////////

    private void playTrack(int index) {
        // Sets the playlist cursor first so the service and the adapter agree, then asks the
        // service to play that index, seeking to any saved progress. Nothing plays when the
        // adapter has no item at the index or no service reference exists.
        if (playlist != null) {
            playlist.setCurrentIndex(index);
        }

        // The item comes from the adapter, so a list without an adapter plays nothing.
        PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
        AudioItem item = null;
        if (adapter != null) {
            item = (AudioItem)adapter.getItem(index);
        }
        if (item != null && audioService != null) {
            audioService.setPlaylist(playlist);
            audioService.playerType = 2;
            audioService.setAutoStart(true);
            Intent audioIntent = new Intent(audioService.getPlayAction(), null, Podcast36450.this,
                    audioService.getClass());
            audioIntent.putExtra("com.mivorio.dev661033.app945972.extra.TRACK_INDEX", index);
            if (audioCacheService != null) {
                int progress = audioCacheService.getProgress(item.url);
                // A progress of 0 is still sent and seeks to the start; only a negative value
                // omits the seek.
                if (progress >= 0) {
                    audioIntent.putExtra("com.mivorio.dev661033.app945972.extra.SEEK_TO", progress);
                }
            }
            startService(audioIntent);

            // Forces a fresh lookup of the title view on the next setStatusText.
            trackTitleView = null;

            // A service reference can outlive its binding after onServiceDisconnected; the play
            // intent is then also used to bind again.
            if (!audioBound) {
                audioBinding = true;
                bindService(audioIntent, audioConnection, Context.BIND_AUTO_CREATE);
            }
        }
    }

    /**
     * Checks a track before handing it to SetRingtoneService: external storage must be mounted,
     * the playlist must hold an item at trackIndex, the item must not be a live stream, and a
     * ringtone needs a phone radio. Each failure shows a toast; success starts the service with
     * item, folder and type.
     */
    private void setAsRingtoneOrSound(int trackIndex, int type) {
        AudioItem selectedItem = null;
        // We cannot set a ringtone if there is no external storage to copy it to
        final String storageState = Environment.getExternalStorageState();
        final boolean externalDeviceMounted = Environment.MEDIA_MOUNTED.equals(storageState);

        if (externalDeviceMounted) {
            if (playlist != null) {
                if (playlist.isValidIndex(trackIndex)) {
                    selectedItem = playlist.getItem(trackIndex);
                }
                if (selectedItem != null) {
                    // A live stream cannot be used as a ringtone
                    if (selectedItem.type.isLiveStream()) {
                        String typeName = getRingtoneTypeName(type);
                        Toast.makeText(this, getString(R.string.unable_to_set_live_stream, typeName),
                                       Toast.LENGTH_LONG).show();
                        return;
                    }

                    // A ringtone needs a phone radio
                    TelephonyManager phoneManager = (TelephonyManager)getSystemService(Context.TELEPHONY_SERVICE);
                    // A missing TelephonyManager counts as a phone, so only a device reporting
                    // PHONE_TYPE_NONE is refused, and only for the ringtone type; notification and
                    // alarm sounds pass.
                    boolean onMobileNetwork = phoneManager == null ||
                            phoneManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
                    if (!onMobileNetwork && type == RingtoneManager.TYPE_RINGTONE) {
                        Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                        return;
                    }

                    Intent ringtoneIntent = new Intent(Podcast36450.this, SetRingtoneService.class);
                    ringtoneIntent.putExtra("com.mivorio.dev661033.app945972.SetRingtoneService.AUDIO_ITEM", selectedItem);
                    ringtoneIntent.putExtra("com.mivorio.dev661033.app945972.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                    ringtoneIntent.putExtra("com.mivorio.dev661033.app945972.SetRingtoneService.RINGTONE_TYPE", type);
                    startService(ringtoneIntent);
                }
                else {
                    Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                }
            }
            else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        }
        else {
            String typeName = getRingtoneTypeName(type);
            Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, typeName),
                           Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Maps a RingtoneManager type to its display name; any other type throws
     * IllegalArgumentException, so callers must pass one of the three types.
     */
    private String getRingtoneTypeName(int type) {
        int strId;
        switch (type) {
            case RingtoneManager.TYPE_RINGTONE:
                strId = R.string.ringtone;
                break;
            case RingtoneManager.TYPE_NOTIFICATION:
                strId = R.string.notification_sound;
                break;
            case RingtoneManager.TYPE_ALARM:
                strId = R.string.alarm_sound;
                break;
            default:
                throw new IllegalArgumentException("Invalid type: " + type);

        }
        return getString(strId);
    }

    /**
     * Returns "podcast_event".
     */
    private static String getEventName() {
        return "Podcast".toLowerCase() + "_event";
    }

    /**
     * Asks the manager to rebuild the playlist from the four resource arrays and save it to
     * PLAYLIST_FILENAME afterwards. A template playlist with this screen's id and modes goes into
     * the manager's static slot before the service starts, and the result arrives as
     * PLAYLIST_EXPANDED, which hides the spinner shown here.
     */
    private void expandPlaylist() {
        Intent expandIntent = new Intent("com.mivorio.dev661033.app945972.Podcast36450.PlaylistManager.action.EXPAND", null,
                                         getApplicationContext(), Podcast36450_PlaylistManager.class);
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
        expander.id = PLAYLIST_ID;
        expander.expandMode = Playlist.ExpandMode.MANUAL;
        expander.shuffleMode = getShuffleMode();
        expander.repeatMode = Playlist.RepeatMode.OFF;
        expander.itemClassName = ITEM_CLASS_NAME;

        Podcast36450_PlaylistManager.setCurrentPlaylist(expander.build());

        expandIntent.putExtra("com.mivorio.dev661033.app945972.PlaylistManager.extra.FILES_RES_ID", R.array.Podcast36450_track_files);
        expandIntent.putExtra("com.mivorio.dev661033.app945972.PlaylistManager.extra.TITLES_RES_ID", R.array.Podcast36450_track_titles);
        expandIntent.putExtra("com.mivorio.dev661033.app945972.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Podcast36450_track_descriptions);
        expandIntent.putExtra("com.mivorio.dev661033.app945972.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Podcast36450_track_types);
        expandIntent.putExtra("com.mivorio.dev661033.app945972.PlaylistManager.extra.FILENAME", PLAYLIST_FILENAME);
        expandIntent.putExtra("com.mivorio.dev661033.app945972.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);

        startService(expandIntent);
        showRefreshProgress();
    }

    /**
     * Attaches the playlist to the list, creating the adapter on first use with this screen as
     * click and context listener and updating it afterwards. It scrolls to the row saved by
     * savePlaybackState (0 if none) and runs any pending auto-play by the same rule as the audio
     * connection.
     */
    private void refreshAdapter() {
        if (recyclerView == null) {
            return;
        }
        if (recyclerView.getAdapter() == null) {
            recyclerView.setAdapter(new PlaylistAdapter(Podcast36450.this, Podcast36450.this, Podcast36450.this, playlist, audioCacheService,
                    R.layout.podcast_list_row_podcast36450));
        }
        else {
            PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();

            if (adapter != null) {
                adapter.setPlaylist(playlist);
                // A null cache service is not passed on, so the adapter keeps its earlier listener
                // until onStop or a disconnect clears it.
                if (audioCacheService != null) {
                    adapter.setCacheListener(audioCacheService);
                }
            }
        }
        SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
        if (prefs != null) {
            final int listIndex = prefs.getInt("listIndex", 0);
            if (layoutManager != null) {
                layoutManager.scrollToPosition(listIndex);
            }
        }

        if (playlist != null && audioService != null) {
            if (autoPlayTrack >= 0) {
                int trackIndex = autoPlayTrack;
                boolean isSamePlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
                if (audioService.isStopped() || (audioService.isPaused() && !isSamePlaylist)) {
                    playTrack(trackIndex);
                }
                autoPlayTrack = -1;
                autoPlayPending = false;
            }
            else if (autoPlayPending){
                boolean isSamePlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
                if (audioService.isStopped() || (audioService.isPaused() && !isSamePlaylist)) {
                    playTrack(0);
                }
                autoPlayPending = false;
            }
        }
    }

    /**
     * Starts from SEQUENTIAL, so this returns SEQUENTIAL.
     */
    private Playlist.ShuffleMode getShuffleMode() {
        Playlist.ShuffleMode shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
        if (shuffleMode == null) {
            if (playlist != null) {
                shuffleMode = playlist.shuffleMode;
            }
            else {
                if (audioService != null) {
                    shuffleMode = audioService.getShuffleMode();
                }
                else {
                    shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
                }
            }
        }
        return shuffleMode;
    }

    /**
     * Stores the first fully visible row as listIndex, using 0 when no row is fully visible, along
     * with the playlist's player state name and current index, in this screen's private
     * preferences.
     */
    private void savePlaybackState() {
        if (layoutManager != null) {
            int listIndex = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (listIndex == -1) {
                listIndex = 0;
            }
            SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
            if (prefs != null) {
                SharedPreferences.Editor prefsEditor = prefs.edit();
                if (prefsEditor != null) {
                    prefsEditor.putInt("listIndex", listIndex);
                    if (playlist != null) {
                        prefsEditor.putString("playerState", playlist.playerState.name());
                        prefsEditor.putInt("currentTrack", playlist.getCurrentIndex());
                    }
                    prefsEditor.commit();
                }
            }
        }
    }

    /**
     * Negative indexes are ignored. As in the current-track case, the playlist goes through the
     * manager's static slot, and the launch goes through AdLoader.
     */
    @Override
    public void onItemClick(int trackIndex) {
        if (trackIndex < 0) {
            return;
        }

        // Use AdLoader to launch with pending ad
        Intent activityIntent = new Intent(this, Podcast36450_Episode.class);
        // CLEAR_TOP reuses an episode screen already in the back stack instead of stacking
        // another.
        activityIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        activityIntent.putExtra("TRACK_INDEX", trackIndex);
        Podcast36450_PlaylistManager.setCurrentPlaylist(playlist);
        AdLoader.launch(this, new ActivityLauncher(this, activityIntent));
    }

    @Override
    public void onCreateItemContextMenu(ContextMenu menu, int trackIndex) {
        // Builds the long-press menu for one row. Group ids here must match the cases in
        // onContextItemSelected, and the item id carries the track index. Without the cache
        // service only the share entry is offered.
        if (playlist != null  && playlist.isValidIndex(trackIndex)) {
            AudioItem audioItem = playlist.getItem(trackIndex);
            if (audioItem != null) {
                menu.setHeaderTitle(audioItem.title);
            }
            else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }

            if (audioCacheService != null) {
                // Remote files that are not cached yet have download options
                if (audioItem != null && audioItem.isRemote() && !audioItem.isLocalFile()
                        && !audioCacheService.isCached(audioItem.url)) {
                    // For an uncached remote item, download entries appear unless it is queued,
                    // downloading, downloaded or playing, and download-and-play is also hidden
                    // while streaming. Cancel appears while downloading, and stream unless
                    // streaming, downloading, downloaded or playing.
                    if (allowDownload) {
                        String url = audioItem.url;
                        CacheItem.CacheStatus status;
                        boolean canDownload = audioCacheService != null &&
                                (status = audioCacheService.getState(url)) != CacheItem.CacheStatus.QUEUED &&
                                status != CacheItem.CacheStatus.DOWNLOADING &&
                                status != CacheItem.CacheStatus.DOWNLOADED &&
                                status != CacheItem.CacheStatus.PLAYING;

                        if (canDownload) {
                            if (audioCacheService.getState(audioItem.url) != CacheItem.CacheStatus.STREAMING) {
                                menu.add(11, trackIndex, 0, R.string.audio_context_menu_download_and_play);
                            }
                            menu.add(12, trackIndex, 0, R.string.audio_context_menu_download);
                        }
                    }

                    String url = audioItem.url;
                    boolean hasCancelButton = (audioCacheService != null && audioCacheService.getState(url) == CacheItem.CacheStatus.DOWNLOADING);
                    if (hasCancelButton) {
                        menu.add(13, trackIndex, 0, R.string.audio_context_menu_cancel_download);
                    }

                    CacheItem.CacheStatus status;
                    boolean hasPlayButton = (audioCacheService != null) &&
                            (status = audioCacheService.getState(url)) != CacheItem.CacheStatus.STREAMING &&
                            status != CacheItem.CacheStatus.DOWNLOADING &&
                            status != CacheItem.CacheStatus.DOWNLOADED &&
                            status != CacheItem.CacheStatus.PLAYING;

                    if (hasPlayButton) {
                        menu.add(14, trackIndex, 0, R.string.audio_context_menu_stream);
                    }

                    // Pause needs this track playing, stop also accepts paused, and rewind needs a
                    // player position above 0 or saved progress above 0.
                    boolean isPlayingTrack = audioService != null
                            && playlist.isSamePlaylist(audioService.getPlaylist())
                            && playlist.isCurrentIndex(trackIndex);
                    if (isPlayingTrack && audioService.isPlaying()) {
                        menu.add(16, trackIndex, 0, R.string.audio_context_menu_pause);
                    }
                    if (isPlayingTrack && (audioService.isPlaying() || audioService.isPaused())) {
                        menu.add(17, trackIndex, 0, R.string.audio_context_menu_stop);
                        if (audioService != null && audioService.getPosition() > 0) {
                            menu.add(18, trackIndex, 0, R.string.audio_context_menu_rewind);
                        }
                    } else if (audioCacheService.getProgress(audioItem.url) > 0) {
                        menu.add(18, trackIndex, 0, R.string.audio_context_menu_rewind);
                    }
                }
                else {
                    // For cached or local items the choice uses the playlist's stored playerState.
                    // Play is offered unless this track is the one playing, and delete only when
                    // the file is cached.
                    boolean isPlayingTrack = audioService != null
                            && playlist.isSamePlaylist(audioService.getPlaylist())
                            && playlist.isCurrentIndex(trackIndex);
                    AudioService.PlaybackState itemState = playlist.playerState;
                    if (!isPlayingTrack || itemState != AudioService.PlaybackState.Playing) {
                        menu.add(15, trackIndex, 0, R.string.audio_context_menu_play);
                    }

                    if (isPlayingTrack) {
                        if (itemState == AudioService.PlaybackState.Playing ||
                                itemState == AudioService.PlaybackState.Preparing) {
                            menu.add(16, trackIndex, 0, R.string.audio_context_menu_pause);
                        }
                        if (itemState != AudioService.PlaybackState.Stopped) {
                            menu.add(17, trackIndex, 0, R.string.audio_context_menu_stop);
                        }
                        if (audioService != null && audioService.getPosition() > 0) {
                            menu.add(18, trackIndex, 0, R.string.audio_context_menu_rewind);
                        }
                    } else if (audioCacheService.getProgress(audioItem.url) > 0) {
                        menu.add(18, trackIndex, 0, R.string.audio_context_menu_rewind);
                    }

                    if (audioItem != null && audioCacheService.isCached(audioItem.url)) {
                        menu.add(19, trackIndex, 0, R.string.audio_context_menu_delete);
                    }
                }
            }

            if (shareContextEnabled) {
                // Long click a track to present a context menu with the share option
                menu.add(4, trackIndex, 0, R.string.audio_context_menu_share);
            }
        }
    }

    /**
     * Passes the playlist through the manager's static slot and asks it to write
     * PLAYLIST_FILENAME; the reply PLAYLIST_SAVED needs no action.
     */
    private void savePlaylist() {
        Intent saveIntent = new Intent("com.mivorio.dev661033.app945972.Podcast36450.PlaylistManager.action.SAVE", null,
                                       Podcast36450.this, Podcast36450_PlaylistManager.class);
        saveIntent.putExtra("com.mivorio.dev661033.app945972.PlaylistManager.extra.FILENAME", PLAYLIST_FILENAME);
        Podcast36450_PlaylistManager.setCurrentPlaylist(playlist);
        startService(saveIntent);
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
     * Drops every broadcast unless the service holds this playlist, so playback from another
     * playlist does not touch this list. State changes redraw the rows, position updates move the
     * seek bar and time label, and errors become status text.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (!isPlayingPlaylist()) {
                return;
            }
            if ("com.mivorio.dev661033.app945972.broadcast.STATE_CHANGED".equals(action)) {
                // state changed
                String state = intent.getStringExtra("com.mivorio.dev661033.app945972.extra.STATE");
                int playerType = intent.getIntExtra("com.mivorio.dev661033.app945972.extra.PLAYER_TYPE", 0);
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
            else if ("com.mivorio.dev661033.app945972.broadcast.POSITION_CHANGED".equals(action)) {
                // position changed
                if (seekBar != null) {
                    // Position updates apply only when a seek bar exists.
                    int position = intent.getIntExtra("com.mivorio.dev661033.app945972.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(position);
                    setCurrentTimeText(formatTime(position));
                    return;
                }
                isPlayerControlsVisible();
            }
            else if ("com.mivorio.dev661033.app945972.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                isNowPlayingTextVisible();
            }
            else if ("com.mivorio.dev661033.app945972.broadcast.TRACK_CHANGED".equals(action)) {
                // track changed
            }
            else if ("com.mivorio.dev661033.app945972.broadcast.ERROR".equals(action)) {
                // An error occurred. Show it as the status text.
                String errorMessage = intent.getStringExtra("com.mivorio.dev661033.app945972.extra.ERROR_MESSAGE");
                if (errorMessage != null) {
                    setStatusText(errorMessage);
                }
            }
        }
    }

    /**
     * Status changes redraw the list, DELETED shows a toast when the url belongs to this playlist,
     * LOADED for either cache file starts a new cache pass and redraws, and an error with text
     * becomes a toast.
     */
    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            isCacheEnabled();
            String action = intent.getAction();

            if ("com.mivorio.dev661033.app945972.AudioCache.broadcast.STATUS_CHANGE".equals(action)) {
                // state changed
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
            else if ("com.mivorio.dev661033.app945972.AudioCache.broadcast.DOWNLOADED".equals(action) ||
                    "com.mivorio.dev661033.app945972.AudioCache.broadcast.ALREADY_IN_CACHE".equals(action)) {
                String fromURI = intent.getStringExtra("com.mivorio.dev661033.app945972.extra.FROM_URI");
                if (fromURI != null && fromURI.length() > 0 && playlist != null) {
                    playlist.indexOf(fromURI);
                }
            }
            else if ("com.mivorio.dev661033.app945972.AudioCache.broadcast.DELETED".equals(action)) {
                // file deleted
                String fromURI = intent.getStringExtra("com.mivorio.dev661033.app945972.extra.FROM_URI");
                if (fromURI != null && fromURI.length() > 0 && playlist != null) {
                    int pos = playlist.indexOf(fromURI);
                    if (pos != -1) {
                        Toast.makeText(Podcast36450.this, R.string.downloaded_file_deleted, Toast.LENGTH_LONG).show();
                    }
                }
            }
            else if ("com.mivorio.dev661033.app945972.AudioCache.broadcast.LOADED".equals(action)) {
                String filename = intent.getStringExtra("com.mivorio.dev661033.app945972.extra.FILENAME");
                if (filename != null && (filename.equals(SOUNDS_CACHE_FILENAME) || filename.equals(CACHE_FILENAME))) {
                    // We just loaded the cache
                    startMetadataTask();

                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                }
            }
            else if ("com.mivorio.dev661033.app945972.AudioCache.broadcast.CANCELLED".equals(action)) {
                // download cancelled
            }
            else if ("com.mivorio.dev661033.app945972.AudioCache.broadcast.ERROR".equals(action)) {
                // An error occurred. Display the error as a Toast popup.
                String errorMessage = intent.getStringExtra("com.mivorio.dev661033.app945972.extra.ERROR_MESSAGE");
                if (errorMessage != null && errorMessage.length() > 0) {
                    Toast.makeText(Podcast36450.this, errorMessage, Toast.LENGTH_LONG).show();
                }
            }
        }
    }

    /**
     * PLAYLIST_LOADED and PLAYLIST_EXPANDED both take the manager's current playlist, force repeat
     * OFF and SEQUENTIAL shuffle, sync it with the service and rebind the adapter; only LOADED
     * also saves it back. PLAYLIST_NOT_LOADED falls back to expanding from resources.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if ("com.mivorio.dev661033.app945972.Podcast36450.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // Computed before playlist is replaced, so it compares the service's playlist with
                // the old one; a service without a playlist also counts as the same.
                boolean isSamePlaylist = audioService != null &&
                        (audioService.getPlaylist() == null || audioService.getPlaylist().isSamePlaylist(playlist));
                Playlist.RepeatMode repeatMode = getRepeatMode();

                Playlist.ShuffleMode shuffleMode = getShuffleMode();

                Playlist newPlaylist = Podcast36450_PlaylistManager.getCurrentPlaylist();
                if (newPlaylist != null) {
                    playlist = newPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;

                    updatePlaylist(playlist);
                    refreshAdapter();

                    // Writes the loaded playlist back through the manager, which answers with
                    // PLAYLIST_SAVED.
                    savePlaylist();

                    if (isSamePlaylist) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 2;
                    }

                    isShuffleIndicatorVisible();
                    isPlayerControlsVisible();
                    isCacheEnabled();
                    supportInvalidateOptionsMenu();
                }
            }
            else if ("com.mivorio.dev661033.app945972.Podcast36450.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                expandPlaylist();
            }
            else if ("com.mivorio.dev661033.app945972.Podcast36450.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                boolean isSamePlaylist = audioService != null &&
                        (audioService.getPlaylist() == null || audioService.getPlaylist().isSamePlaylist(playlist));
                Playlist.RepeatMode repeatMode = getRepeatMode();

                Playlist.ShuffleMode shuffleMode = getShuffleMode();

                Playlist newPlaylist = Podcast36450_PlaylistManager.getCurrentPlaylist();
                if (newPlaylist != null) {
                    playlist = newPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;

                    updatePlaylist(playlist);
                    refreshAdapter();

                    if (isSamePlaylist) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 2;
                    }

                    isCacheEnabled();
                    supportInvalidateOptionsMenu();
                }

                // hide progress
                hideRefreshProgress();
            }
            else if ("com.mivorio.dev661033.app945972.Podcast36450.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
                // nothing to do
            }
            else if ("com.mivorio.dev661033.app945972.Podcast36450.PlaylistManager.broadcast.ERROR".equals(action)) {

                // The manager reports which stage failed; only an expand failure needs the spinner
                // removed. valueOf throws IllegalArgumentException for a status name that is not a
                // PlaylistStatus constant.
                String status = intent.getStringExtra("com.mivorio.dev661033.app945972.PlaylistManager.extra.STATUS");
                if (status != null) {
                    PlaylistStatus playlistStatus = PlaylistStatus.valueOf(status);

                    switch (playlistStatus) {
                        case ERROR_EXPANDING:
                            hideRefreshProgress();
                            break;
                        case ERROR_LOADING:
                            break;
                        case ERROR_SAVING:
                        default:
                            break;
                    }
                }
            }
        }

    }

    /**
     * Hands newPlaylist to the service while keeping the playing position. When the service's
     * playlist is not sameAs ours but has newPlaylist's identity, its current index is carried
     * over, found again by item and then by url if the playing item no longer sits there. The
     * service's state is copied onto newPlaylist, and a service playlist with another identity is
     * left in place.
     */
    private void updatePlaylist(Playlist newPlaylist) {
        if (audioService != null && newPlaylist != null) {
            Playlist activePlaylist = audioService.getPlaylist();
            if (activePlaylist != null) {
                Playlist.sync();
                if (!activePlaylist.sameAs(playlist)) {
                    if (!activePlaylist.isSamePlaylist(newPlaylist)) {
                        return;
                    }
                    int curIndex = activePlaylist.getCurrentIndex();
                    // Example: the service was on index 4 but its item there no longer matches the
                    // playing item; if that item now sits at index 6 of newPlaylist, 6 becomes
                    // current. If neither item nor url is found, -1 fails isValidIndex and the
                    // index stays unchanged.
                    if (curIndex == -1 || !AudioItem.areSame(activePlaylist.getItem(curIndex), audioService.getCurrentItem())) {
                        AudioItem currentItem = audioService.getCurrentItem();
                        if (currentItem != null) {
                            curIndex = newPlaylist.indexOf(currentItem);
                            if (curIndex == -1) {
                                // If currentItem is not in newPlaylist, find matching file
                                curIndex = newPlaylist.indexOf(currentItem.url);
                            }
                        }
                        else {
                            curIndex = -1;
                        }
                    }
                    if (newPlaylist.isValidIndex(curIndex)) {
                        newPlaylist.setCurrentIndex(curIndex);
                    }
                }
                newPlaylist.playerState = audioService.getState();
            }

            audioService.setPlaylist(newPlaylist);
            audioService.playerType = 2;
        }
    }

    /**
     * Below API 23 there is no runtime write-settings check, so access is assumed.
     */
    private boolean canWriteSettings() {
        boolean isEnabled = true;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            isEnabled = Settings.System.canWrite(this);
        }
        return isEnabled;
    }

    ///////////////////////////////////////////////////////////////////////////
    //  task
    ///////////////////////////////////////////////////////////////////////////

    // Brings the cache state of every playlist item in line with the files and the player
    final class MetadataTask extends AsyncTask {

        public MetadataTask() {
        }

        /**
         * For each playlist item with a cache entry, a saved entry whose file is missing loses its
         * saved mark, and a DOWNLOADED entry becomes saved if its file exists or NONE otherwise.
         * With the player bound it also re-queues QUEUED downloads when storage is available,
         * marks stale PLAYING or STREAMING entries STOPPED, and stamps the current track. Returns
         * whether anything changed.
         */
        @Override
        protected final Object doInBackground(Object[] in) {
            boolean changedCache = false;
            // Local copies keep the loop working on the same services even if the activity fields
            // are cleared while it runs.
            final AudioCacheService audioCacheService = Podcast36450.this.audioCacheService;
            final AudioService audioService = Podcast36450.this.audioService;
            if (playlist != null && audioCacheService != null) {
                AudioItem currentItem;
                boolean keepFiles = StorageUtils.isExternalStorageAllowed();
                boolean autoDownload = StorageUtils.isExternalStorageAvailable();
                if (audioService != null) {
                    boolean isSamePlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
                    currentItem = isSamePlaylist ? audioService.getCurrentItem() : AudioItem.empty();
                    int size = playlist.size();
                    // The loop checks isCancelled on every step, so onStop's cancel ends it early.
                    for (int i = 0; i < size && !isCancelled(); i++) {
                        AudioItem item = playlist.getItem(i);
                        if (item != null) {
                            String key = item.url;
                            boolean currentTrack = item.isSameAs(currentItem);
                            if (audioCacheService.hasEntry(key)) {
                                CacheItem cacheItem = audioCacheService.getItem(key);
                                if (cacheItem.saved) {
                                    // mightExist needs external storage allowed, a non-empty file
                                    // name and the file present on disk; when storage is not
                                    // allowed every saved entry is unmarked.
                                    boolean mightExist = keepFiles && audioCacheService != null &&
                                            cacheItem.fileName != null && cacheItem.fileName.length() > 0 &&
                                            new File(audioCacheService.getFilePath(cacheItem.fileName)).exists();
                                    if (!mightExist) {
                                        audioCacheService.setSaved(key, false);
                                        changedCache = true;
                                    }
                                }
                                else if (cacheItem.status == CacheItem.CacheStatus.DOWNLOADED) {
                                    boolean mightExist = keepFiles && audioCacheService != null &&
                                            cacheItem.fileName != null && cacheItem.fileName.length() > 0 &&
                                            new File(audioCacheService.getFilePath(cacheItem.fileName)).exists();
                                    if (mightExist) {
                                        audioCacheService.setSaved(key, true);
                                    }
                                    else {
                                        audioCacheService.setState(key, CacheItem.CacheStatus.NONE);
                                    }
                                    changedCache = true;
                                }
                                CacheItem.CacheStatus status = cacheItem.status;
                                // Only remote, non-live items are queued again, and only while
                                // external storage is available.
                                if (autoDownload && status == CacheItem.CacheStatus.QUEUED) {
                                    if (item.isRemote() && !item.type.isLiveStream()) {
                                        audioCacheService.queueDownload(item.url, false);
                                    }
                                }
                                else if (status == CacheItem.CacheStatus.PLAYING || status == CacheItem.CacheStatus.STREAMING) {
                                    // If not the current track, then mark it stopped
                                    if (!isSamePlaylist || !currentTrack) {
                                        // Any other item still marked playing or streaming is left
                                        // over from an earlier run and becomes STOPPED.
                                        audioCacheService.setState(key, CacheItem.CacheStatus.STOPPED);
                                        changedCache = true;
                                    }
                                }
                            }
                            // The current track is stamped PLAYING, STREAMING or PAUSED from the
                            // player's state, whether or not it had a cache entry; a stopped
                            // player changes nothing here.
                            if (isSamePlaylist && currentTrack) {
                                if (audioService.isPlaying()) {
                                    if (audioService.isStreaming()) {
                                        audioCacheService.setState(key, CacheItem.CacheStatus.STREAMING);
                                    } else {
                                        audioCacheService.setState(key, CacheItem.CacheStatus.PLAYING);
                                    }
                                    changedCache = true;
                                }
                                else if (audioService.isPaused()) {
                                    audioCacheService.setState(key, CacheItem.CacheStatus.PAUSED);
                                    changedCache = true;
                                }
                            }
                        }
                    }
                }
                else {
                    // Without a bound player only the file checks run.
                    int size = playlist.size();
                    for (int i = 0; i < size && !isCancelled(); i++) {
                        AudioItem item = playlist.getItem(i);
                        if (item != null) {
                            String key = item.url;
                            if (audioCacheService.hasEntry(key)) {
                                CacheItem cacheItem = audioCacheService.getItem(key);
                                if (cacheItem.saved) {
                                    boolean mightExist = keepFiles && audioCacheService != null &&
                                            cacheItem.fileName != null && cacheItem.fileName.length() > 0 &&
                                            new File(audioCacheService.getFilePath(cacheItem.fileName)).exists();
                                    if (!mightExist) {
                                        audioCacheService.setSaved(key, false);
                                        changedCache = true;
                                    }
                                }
                                else if (cacheItem.status == CacheItem.CacheStatus.DOWNLOADED) {
                                    boolean mightExist = keepFiles && audioCacheService != null &&
                                            cacheItem.fileName != null && cacheItem.fileName.length() > 0 &&
                                            new File(audioCacheService.getFilePath(cacheItem.fileName)).exists();
                                    if (mightExist) {
                                        audioCacheService.setSaved(key, true);
                                    }
                                    else {
                                        audioCacheService.setState(key, CacheItem.CacheStatus.NONE);
                                    }
                                    changedCache = true;
                                }
                            }
                        }
                    }
                }
            }
            else if (playlist != null) {
                AudioCacheService cache = audioCacheService;
            }
            return Boolean.valueOf(changedCache);
        }

        @Override
        protected final void onPostExecute(Object result) {
            // Redraws only when the pass changed something and was not cancelled.
            if (!isCancelled()) {
                Boolean changed = (Boolean)result;
                if (changed && recyclerView != null) {
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                }
            }
        }

        @Override
        protected final void onCancelled() {
        }
    }

    /**
     * Each managed dialog is created once and kept by the framework, which calls onPrepareDialog
     * before every show until removeDialog discards it.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        switch (id) {
            case SHOW_TRACK_INFO_DIALOG: {
                LayoutInflater factory = LayoutInflater.from(this);
                // Inflated with a null parent; infoView is kept so onPrepareDialog and
                // onSaveInstanceState can reach its views.
                infoView = factory.inflate(R.layout.audio_track_info, null);
                android.support.v7.app.AlertDialog.Builder builder = new android.support.v7.app.AlertDialog.Builder(this);
                return builder
                        .setView(infoView)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int whichButton) {
                                // Both OK and cancel clear showingTrackInfo, so a later save does
                                // not reopen the dialog.
                                showingTrackInfo = false;
                            }
                        })
                        .setOnCancelListener(new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialog) {
                                showingTrackInfo = false;
                            }
                        })
                        .create();
            }
            case GETTING_TRACK_INFO_DIALOG: {
                ProgressDialog dialog = new ProgressDialog(this);
                dialog.setMessage(getString(R.string.getting_track_info));
                dialog.setIndeterminate(true);
                dialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        // Cancelling the spinner stops the loader and discards the dialog; with no
                        // loader running the cancel only closes it.
                        if (metadataLoader != null) {
                            metadataLoader.cancel(true);
                            metadataLoader = null;
                            pendingItem = null;
                            removeDialog(GETTING_TRACK_INFO_DIALOG);
                        }
                    }
                });
                return dialog;
            }
        }
        return super.onCreateDialog(id);
    }

    // Remember to show the progress once the refresh action exists
    private void showRefreshProgress() {
        // progressActive ends true only when refreshItem was still null, leaving the spinner for
        // onCreateOptionsMenu to show.
        boolean pending;
        if (refreshItem != null) {
            android.support.v4.view.MenuItemCompat.setActionView(refreshItem, R.layout.refresh_action_view);
            pending = false;
        } else {
            pending = true;
        }
        progressActive = pending;
    }

    /**
     * Also clears a spinner request that was still waiting for the menu.
     */
    private void hideRefreshProgress() {
        if (refreshItem != null) {
            android.support.v4.view.MenuItemCompat.setActionView(refreshItem, null);
        }
        progressActive = false;
    }
}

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
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.view.MenuItemCompat;
import android.support.v7.app.AlertDialog;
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
 * Acts as its own click, context-menu and adapter listener, so the PlaylistAdapter and
 * EpisodeListener callbacks all land in this one object and share its playlist, service and cache
 * fields.
 */
public class Podcast36443 extends MivorioActivity implements View.OnClickListener, EpisodeListener.ItemClickListener, EpisodeListener.ItemContextMenuListener, PlaylistAdapter.AdapterClickListener, PlaylistAdapter.AdapterContextListener {

    /**
     * Static, so every instance shares it; when false, onCreateItemContextMenu offers neither
     * download entry (groups 11 and 12) for uncached remote tracks.
     */
    private static boolean downloadEnabled = true;
    /**
     * Shared by all instances and consulted only by isParentReachable with the "material" key.
     */
    private static MivorioActivity.ParentReachabilityChecker navigationHelper = new MivorioActivity.ParentReachabilityChecker();
    /**
     * -1 means not yet resolved; onCreate looks it up once, and it feeds the app-name fallback
     * text when a share would otherwise be empty.
     */
    int appNameResId = -1;
    /**
     * Holds the sound type (1 ringtone, 2 notification, 3 alarm) while a permission dialog, system
     * request or settings screen is outstanding; -1 means nothing is pending, and every outcome
     * path resets it.
     */
    private int pendingPermissionType = -1;
    /**
     * Track position paired with pendingPermissionType; onActivityResult resumes only when both
     * are not -1.
     */
    private int pendingTrackIndex = -1;
    /**
     * Starts as STREAM and is replaced from PodcastPreferences on every onStart; DOWNLOAD makes
     * the play button fetch an uncached remote track before playing it.
     */
    private PlayMode playerMode = PlayMode.STREAM;
    /**
     * The list shown on screen; it is swapped for a whole new object when the manager broadcasts a
     * loaded or expanded list, or when the service already holds the same playlist on connect.
     */
    private Playlist playlist;
    private CacheListener cacheListener;

    private String statusText;
    /**
     * Created on first use inside setRepeatMode and afterwards only given new text, so one toast
     * object serves every repeat change.
     */
    private Toast statusToast = null; // Used for repeat mode messages
    private int primaryTint = -536870913;
    private int secondaryTint = -536870913;
    /**
     * Each of the four receiver fields is non-null exactly while it is registered: onStart
     * registers only when the field is null, and onStop unregisters and nulls it.
     */
    private AudioServiceReceiver audioServiceReceiver;
    private SetRingtoneReceiver ringtoneReceiver;
    private PlaylistManagerReceiver playlistReceiver;
    private AudioCacheServiceReceiver audioCacheReceiver;
    private LocalBroadcastManager broadcastManager;
    /**
     * These three flags gate context groups 1 to 3; when a flag is false the item is still
     * reported as handled but nothing is set.
     */
    private boolean ringtoneAllowed = false;
    private boolean notificationAllowed = false;
    private boolean alarmAllowed = false;
    /**
     * Restored from the saved state when present; onStop saves the playlist and onRestart reloads
     * or re-expands it only when this is true.
     */
    private boolean playlistExpandable;     // Does this playlist need to be expanded at startup?
    /**
     * Controls both whether the context menu adds the share entry (group 4) and whether selecting
     * it does anything.
     */
    private boolean shareEnabled = true;
    /**
     * When false, onCreateOptionsMenu removes the toolbar share action entirely.
     */
    private boolean shareActionVisible = true;

    /**
     * The six trackInfo strings are the text of the track info dialog (id 2); fillTrackInfo writes
     * them, onSaveInstanceState stores them, and onPrepareDialog redraws the dialog from them
     * after recreation.
     */
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * Track whose info is being fetched while progress dialog 3 is up; it is saved as a
     * parcelable, and a non-null value after restore makes onCreate load the playlist with a max
     * age of 0.
     */
    AudioItem pendingInfoTrack;
    /**
     * The running fetch task; cancelling progress dialog 3 or destroying the activity cancels it,
     * and showTrackInfo clears it when results arrive.
     */
    InfoTask currentInfoTask;
    /**
     * True from showTrackInfo until the info dialog's OK button or cancel; onPrepareDialog fills
     * the dialog only while it is true.
     */
    boolean showingTrackInfo;
    /**
     * URL of the last live stream whose info fetch returned null; isNewBadHtml uses it so a repeat
     * request for that URL shows empty info instead of fetching again.
     */
    volatile String lastBadHtml;
    /**
     * Decides in onCreateOptionsMenu whether the refresh action stays in the menu or is removed.
     */
    private boolean refreshVisible; // Does this activity's menu need a refresh action button?
    /**
     * Null until the menu is built with refresh visible, and null again whenever refresh is
     * removed; the spinner helpers check it before touching the action view.
     */
    private MenuItem refreshMenuItem;
    /**
     * True means a spinner was requested before the refresh item existed; onCreateOptionsMenu
     * replays startRefreshAnimation and that call clears the flag.
     */
    private boolean refreshAnimating;
    /**
     * Connection for AudioService; on connect it reconciles which Playlist object the service and
     * activity share and then consumes any pending auto-play request.
     */
    private ServiceConnection audioServiceConnection = new ServiceConnection() {

        @Override
        public final void onServiceConnected(ComponentName className, IBinder binder) {
            ServiceBinder b = (ServiceBinder)binder;
            audioService = (AudioService)b.serviceReference.get();
            // Only the bound flag is updated here; audioServiceBinding stays set until onStop
            // clears both.
            audioServiceBound = true;

            if (null != playlist && null != audioService) {
                // Pick up the Playlist that's been loaded into the AudioService and adopt it here
                Playlist si = audioService.getPlaylist();
                // When the service already holds a non-empty list that is the same playlist, the
                // activity adopts the service's instance so the current index and state match what
                // is playing; a non-empty but different list is left in the service untouched.
                if (null != si && si.size() != 0) {
                    if (playlist.isSamePlaylist(si)) {
                        playlist = si;
                        audioService.playerType = 2;
                        audioService.setAutoStart(true);

                        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
                        if (null != adapter) {
                            adapter.setPlaylist(si);
                        }
                    }
                }
                else {
                    // The service had no list or an empty one, so it receives the activity's list.
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 2;
                    audioService.setAutoStart(true);
                }

                // A fresh sync pass now that the cache rows can be compared with the service's
                // current track.
                infoTask = new CacheSyncTask();
                if (null != infoTask) {
                    infoTask.execute();
                }

                // Playback is only started when the service is stopped, or paused on some other
                // list. Example: paused on this same playlist gives false, so a resume position is
                // not overwritten by an auto-play.
                boolean startPlaying = audioService.isStopped() || (audioService.isPaused() && !playlist.isSamePlaylist(audioService.getPlaylist()));
                // An explicit track from the intent wins over the generic start-at-0 request; both
                // flags are cleared even when nothing plays, so the request is consumed exactly
                // once.
                if (0 <= autoPlayTrack) {
                    if (startPlaying) {
                        playTrackAt(autoPlayTrack);
                    }
                    autoPlayTrack = -1;
                    autoStartPending = false;
                }
                else if (autoStartPending) {
                    if (startPlaying) {
                        playTrackAt(0);
                    }
                    autoStartPending = false;
                }
            }

            // Rebuilds the options menu so goto_current_track can now be shown, since
            // onPrepareOptionsMenu needs a service.
            supportInvalidateOptionsMenu();
        }

        @Override
        public final void onServiceDisconnected(ComponentName className) {
            // audioService is deliberately not cleared, so later code may still call into the old
            // reference; only onDestroy nulls it.
            audioServiceBound = false;
        }
    };

    private SeekBar progressSeekBar;
    private TextView currentTimeView;
    private TextView trackTitleView;

    private int toolbarColor;

    /**
     * Each tick shows or hides the current time label and then flips blinkVisible, so consecutive
     * ticks alternate between visible and invisible.
     */
    private BlinkTimer titleBlinker = new BlinkTimer(new Runnable() {
        @Override
        public final void run() {
            if (null != currentTimeView) {
                currentTimeView.setVisibility(blinkVisible ? View.VISIBLE : View.INVISIBLE);
                blinkVisible = !blinkVisible;
            }
        }});
    /**
     * Bound means onServiceConnected has run; binding means bindService was called. onStart binds
     * only when neither is set, and onStop unbinds when either is.
     */
    private boolean audioServiceBound = false;
    private boolean audioServiceBinding = false;
    private boolean audioCacheBound;
    private boolean audioCacheBinding;
    private AudioService audioService;
    private AudioCacheService audioCache;
    /**
     * Connection for AudioCacheService; on connect it loads the cache files, gives the cache to
     * the adapter and starts a sync pass.
     */
    private ServiceConnection audioCacheConnection = new ServiceConnection() {

        @Override
        public final void onServiceConnected(ComponentName className, IBinder binder) {
            ServiceBinder b = (ServiceBinder)binder;
            audioCache = (AudioCacheService)b.serviceReference.get();
            audioCacheBound = true;
            // The shared cache file is selected first and this activity's own file is then loaded;
            // the LOADED receiver accepts either name, and onStart repeats the same pair when
            // already bound.
            audioCache.selectFile("audio_cache.dat");
            audioCache.loadFromStorage("Podcast36443_cache.dat");

            // Does a playlist exist that we know will work with audioCache?
            if (null != audioService && null != playlist && playlist.isSamePlaylist(audioService.getPlaylist())) {
                audioService.setAutoStart(true);
            }

            // The adapter uses the cache to draw each row's download and progress state.
            PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
            if (null != adapter) {
                adapter.setCacheListener(audioCache);
            }

            infoTask = new CacheSyncTask();
            if (null != infoTask) {
                infoTask.execute();
            }
        }

        @Override
        public final void onServiceDisconnected(ComponentName className) {
            audioCacheBound = false;
            // The audioCache field itself is kept; onStop is where it is nulled after the cache is
            // saved.
            cacheListener = null;

            PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
            if (null != adapter) {
                adapter.setCacheListener(null);
            }
        }
    };

    /**
     * Rotation of the default display captured once in onCreate, -1 when no display was returned.
     */
    private int displayRotation = -1;
    /**
     * The latest CacheSyncTask started; every new pass overwrites this field, and onStop cancels
     * whichever one it holds.
     */
    private CacheSyncTask infoTask;
    /**
     * -1 means no request; any value of 0 or more is a track position that refreshAdapter or
     * onServiceConnected plays once.
     */
    private int autoPlayTrack = -1; // Used to receive instructions from intent

    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;

    private View infoDialogView;
    /**
     * Set only on a fresh launch that did not come from a notification, so rotation or a
     * notification tap never restarts playback.
     */
    private boolean autoStartPending; // Start playback after list is loaded

    /**
     * True between onRetainCustomNonConfigurationInstance and the next onPause.
     */
    private boolean retainedInstance;
    private boolean blinkVisible = false;
    /**
     * Created on the thread that constructs the activity, the main thread, so runnables posted
     * from fetch callbacks update dialogs on the UI thread.
     */
    private final Handler uiHandler = new Handler();
    /**
     * Scroll offset of the info dialog; saved from the live view in onSaveInstanceState, reapplied
     * in onPrepareDialog, and reset to 0 for each newly shown track.
     */
    int scrollY;

    /**
     * Copies the service position into the seek bar and time label, then reposts itself after 1000
     * ms only while playing, so the loop ends by itself on pause or stop.
     */
    private Runnable progressUpdater = new Runnable() {

        @Override
        public void run() {
            if (null != audioService && null != progressSeekBar) {
                int progressPos = audioService.getPosition();
                // A position of -1 is passed to the bar unchanged but shown as 0:00 in the label.
                if (progressPos != -1) {
                    progressSeekBar.setProgress(progressPos);
                    if (null == currentTimeView) {
                        // The label is looked up lazily because onStop clears view references that
                        // were cached earlier.
                        currentTimeView = (TextView) findViewById(R.id.time_current);
                    }
                    if (null != currentTimeView) {
                        currentTimeView.setText(TimeFormatter.formatMillis(progressPos));
                    }
                }
                else {
                    progressSeekBar.setProgress(progressPos);

                    if (null == currentTimeView) {
                        currentTimeView = (TextView) findViewById(R.id.time_current);
                    }
                    if (null != currentTimeView) {
                        currentTimeView.setText("0:00");
                    }
                }

                // Set the handler to fire again after 1 second
                if (audioService.isPlaying()) {
                    progressSeekBar.postDelayed(progressUpdater, 1000);
                }
            }
        }
    };

    /**
     * Builds the intent that makes AudioService play one position of the playlist; callers use it
     * as the completion action of a download, so playback starts when the file is ready.
     */
    static PendingIntent buildPlayPendingIntent(Context context, Playlist playlist, int position, String displayTitle, int pendingId) {
        // Create a PendingIntent to cause the track/file to start playing
        Intent intent = new Intent("com.mivorio.dev661033.app945972.audio.action.PLAY", null, context, AudioService.class);
        intent.putExtra("com.mivorio.dev661033.app945972.extra.TRACK_INDEX", position);
        intent.putExtra("com.mivorio.dev661033.app945972.extra.PLAYER_TYPE", 2);
        if (null != playlist) {
            // The playlist id is added only when a playlist exists; the index, player type and
            // manager prefix are always present.
            intent.putExtra("com.mivorio.dev661033.app945972.extra.PLAYLIST_ID", playlist.id);
        }
        intent.putExtra("com.mivorio.dev661033.app945972.extra.PLAYLIST_MANAGER_PREFIX", Podcast36443_PlaylistManager.getActionPrefix());
        // A null or empty title adds no TITLE extra at all.
        if (null != displayTitle && !displayTitle.isEmpty()) {
            intent.putExtra("com.mivorio.dev661033.app945972.extra.TITLE", displayTitle);
        }

        // A second PendingIntent is nested inside, able to make the playlist manager load the
        // saved JSON file; it gets its own request code so it stays distinct from the outer one.
        Intent loadIntent = Podcast36443_PlaylistManager.createLoadIntent(context, "Podcast36443_playlist.json");
        PendingIntent loadPendingIntent = PendingIntent.getService(context, RequestCodes.next(), loadIntent, 0);
        intent.putExtra("com.mivorio.dev661033.app945972.extra.PLAYLIST_LOAD_INTENT", loadPendingIntent);

        // pendingId must differ between calls, since PendingIntents with the same request code and
        // an equal intent would otherwise be matched and reused.
        return PendingIntent.getService(context, pendingId, intent, 0);
    }

    private String buildTrackLabel(AudioItem ai) {
        String displayTitle = "";
        if (null != ai) {
            displayTitle = ai.title;
            if (null == displayTitle || displayTitle.length() <= 0) {
                String displayPath = ai.url;
                if (null != displayPath && displayPath.length() > 0) {
                    displayTitle = ai.url;
                }
            }
            else {
                String artist = ai.artist;
                String album = ai.album;
                String date = ai.date;
                boolean hasArtist = (null != artist && artist.length() > 0);
                boolean hasAlbum = (null != album && album.length() > 0);
                boolean hasDate = (null != date && date.length() > 0);
                // Artist, album and date are joined by ", " inside one pair of parentheses, and
                // only the parts present appear; with none of them, no parentheses are added.
                if (hasArtist || hasAlbum || hasDate) {
                    displayTitle += " (";
                    if (hasArtist) {
                        displayTitle += artist;
                        if (hasAlbum) {
                            displayTitle += ", " + album;
                        }
                        if (hasDate) {
                            // The date string is parsed by DateParser and shown as an abbreviated
                            // date in the device's locale.
                            Date parsedDate = DateParser.parse(date);
                            displayTitle += ", " + DateUtils.formatDateTime(this, parsedDate.getTime(), DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL);
                        }
                    }
                    else if (hasAlbum) {
                        displayTitle += album;
                        if (hasDate) {
                            Date parsedDate = DateParser.parse(date);
                            displayTitle += ", " + DateUtils.formatDateTime(this, parsedDate.getTime(), DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL);
                        }
                    }
                    else if (hasDate) {
                        Date parsedDate = DateParser.parse(date);
                        displayTitle += DateUtils.formatDateTime(this, parsedDate.getTime(), DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL);
                    }

                    displayTitle += ")";
                }

                // The url follows the title and any parenthetical after one space; this branch
                // only runs with a non-empty title, so the space is always added.
                String displayPath = ai.url;
                if (displayTitle.length() > 0) {
                    displayTitle += " ";
                }
                displayTitle += displayPath;
            }
        }

        // A null item falls through to here with an empty string, so the format string is filled
        // with nothing.
        displayTitle = getString(R.string.listening_to, displayTitle);
        return displayTitle;
    }

    /**
     * Gets WRITE_EXTERNAL_STORAGE and then copies the track as a sound. The request code passed to
     * requestPermissions equals soundType, so onRequestPermissionsResult cases 1 to 3 map straight
     * back to ringtone, notification and alarm.
     */
    private void setSoundWithPermission(int soundType, int trackIndex) {
        // Stored before any dialog opens, because the dialog and permission callbacks run later
        // and read these fields.
        pendingPermissionType = soundType;
        pendingTrackIndex = trackIndex;

        if (android.support.v4.content.ContextCompat.checkSelfPermission(this,
                Manifest.permission.WRITE_EXTERNAL_STORAGE)
                != PackageManager.PERMISSION_GRANTED) {

            // Should we show an explanation?
            if (ActivityCompat.shouldShowRequestPermissionRationale(this,
                    Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                String message = getString(R.string.file_save_permission_request);

                showPermissionDialog(message, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_POSITIVE:
                                ActivityCompat.requestPermissions(
                                        Podcast36443.this,
                                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                        pendingPermissionType);
                                break;

                            case DialogInterface.BUTTON_NEGATIVE:
                            default:
                                // Both the cancel button and any other button clear the pending
                                // request.
                                pendingPermissionType = -1;
                                pendingTrackIndex = -1;
                                break;
                        }
                    }
                }, new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        // Back press or a tap outside the dialog clears the request as well.
                        pendingPermissionType = -1;
                        pendingTrackIndex = -1;
                    }
                });

                // Show an explanation to the user *asynchronously* -- don't block
                // this thread waiting for the user's response! After the user
                // sees the explanation, try again to request the permission.

            } else {

                // No explanation needed, we can request the permission.

                ActivityCompat.requestPermissions(
                        this,
                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                        soundType);
            }
        } else {
            // Permission already held: the type is mapped to its RingtoneManager constant and
            // applied at once; any value other than 1 to 3 only clears the pending state.
            switch (soundType) {
                case 1:
                    setAsSound(trackIndex, RingtoneManager.TYPE_RINGTONE);
                    break;

                case 2:
                    setAsSound(trackIndex, RingtoneManager.TYPE_NOTIFICATION);
                    break;

                case 3:
                    setAsSound(trackIndex, RingtoneManager.TYPE_ALARM);
                    break;
            }

            // Permission has already been granted.

            pendingPermissionType = -1;
            pendingTrackIndex = -1;
        }
    }

    /**
     * Asks the playlist manager to load the saved JSON playlist, passing the age limit in
     * milliseconds; the answer arrives later as PLAYLIST_LOADED, or as PLAYLIST_NOT_LOADED, which
     * makes the receiver expand the list instead.
     */
    private void loadPlaylist(long maxAge) {
        Intent intent = new Intent("com.mivorio.dev661033.app945972.Podcast36443.PlaylistManager.action.LOAD", null, this, Podcast36443_PlaylistManager.class);
        intent.putExtra("com.mivorio.dev661033.app945972.PlaylistManager.extra.FILENAME", "Podcast36443_playlist.json");
        intent.putExtra("com.mivorio.dev661033.app945972.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAge);
        startService(intent);
    }

    /**
     * Called from the fetch callbacks. Task and pending track are cleared at once, so a state save
     * before the posted runnable runs does not restart the fetch, and all dialog work is posted to
     * the UI handler.
     */
    private void showTrackInfo(final AudioItem ai, final AudioResult ar) {
        currentInfoTask = null;
        pendingInfoTrack = null;

        if (null != uiHandler) {
            uiHandler.post(new Runnable() {

                @Override
                public void run() {
                    // The progress dialog is removed, not dismissed, so its cached instance is
                    // discarded and the next showDialog(3) builds a new one.
                    removeDialog(3);

                    fillTrackInfo(ai, ar);
                    scrollY = 0; // Force reset for new track info
                    showingTrackInfo = true;
                    showDialog(2);

                    // A live stream that gave no result records its URL, so the next info request
                    // for it skips the fetch.
                    if (ai.type.isLiveStream() && null == ar) {
                        lastBadHtml = ai.url;
                    }
                }
            });
        }
    }

    /**
     * ar counts only when it is non-null and not AudioResult.empty(). Example: title "News" and
     * description "Live" give "News", two line separators, then "Live". Artist, album and year are
     * always emptied, so onPrepareDialog hides those rows.
     */
    private void fillTrackInfo(AudioItem ai, AudioResult ar) {
        String title, shoutcast;

        if (null != ar && ar != AudioResult.empty()) {
            String lineSep = System.getProperty("line.separator");
            String shoutcastDescription = ar.getSongTitle();
            if (shoutcastDescription.length() > 0) {
                title = ai.title + lineSep + lineSep + shoutcastDescription;
            } else {
                title = ai.title;
            }

            // Five lines joined by the platform line separator: online or offline depending on
            // whether streamStatus is non-zero, current and unique listeners, peak, maximum and
            // bitrate.
            shoutcast = getString(ar.streamStatus != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline) + lineSep +
                    getString(R.string.metadata_current_listeners, ar.currentListeners, ar.uniqueListeners) + lineSep +
                    getString(R.string.metadata_peak_listeners, ar.peakListeners) + lineSep +
                    getString(R.string.metadata_max_listeners, ar.maxListeners) + lineSep +
                    getString(R.string.metadata_bitrate, ar.bitrate);
        } else {
            title = ai.title;
            shoutcast = "";
        }

        trackInfoTitle = title;
        trackInfoShoutcast = shoutcast;
        trackInfoArtist = "";
        trackInfoAlbum = "";
        trackInfoYear = "";
        // The description comes from the item itself, whatever the fetch returned.
        trackInfoDescription = ai.description;
    }

    /**
     * The same listener serves OK and Cancel, so callers tell them apart by the button code; the
     * separate cancel listener covers back press and outside taps.
     */
    private void showPermissionDialog(String text, DialogInterface.OnClickListener listener, DialogInterface.OnCancelListener cancel) {
        new AlertDialog.Builder(this)
                .setMessage(text)
                .setPositiveButton(android.R.string.ok, listener)
                .setNegativeButton(android.R.string.cancel, listener)
                .setOnCancelListener(cancel)
                .create()
                .show()
        ;
    }

    /**
     * Determine if this is a new bad result or not.
     * @param result A string of text returned from a third-party.
     * @return <code>true</code> if this result is different from the last bad result.
     */
    private boolean isNewBadHtml(String result) {
        // A null URL counts as not new, so onPrepareDialog shows empty info for it without
        // fetching.
        return (null != result && !result.equals(lastBadHtml));
    }

    /**
     * The name is resolved to a full path through the cache and checked on disk; false when no
     * cache is bound or the name is null or empty.
     */
    private boolean cachedFileExists(String path) {
        return null != audioCache && null != path && path.length() > 0 && new File(audioCache.getFilePath(path)).exists();
    }

    private void setTrackTitle(String text) {
        // statusText keeps the text so onSaveInstanceState can restore it after recreation.
        statusText = text;

        if (null == trackTitleView) {
            trackTitleView = (TextView) findViewById(R.id.track_title);
        }
        if (null != trackTitleView) {
            trackTitleView.setText(text);
        }
    }

    /**
     * Sets the pending request and asks the user to open the system screen for changing settings;
     * on API 23 and later writing system sound settings needs this per-app grant.
     */
    private void requestWriteSettings(int soundType, int trackIndex) {
        // WRITE_SETTINGS permission for MANAGE_WRITE_SETTINGS
        pendingPermissionType = soundType;
        pendingTrackIndex = trackIndex;

        String message = getString(R.string.write_settings_permission_request);

        showPermissionDialog(message, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                switch (which) {
                    case DialogInterface.BUTTON_POSITIVE:
                        Intent intent = new Intent(android.provider.Settings.ACTION_MANAGE_WRITE_SETTINGS);
                        // The package URI opens this app's own entry on that settings screen.
                        intent.setData(Uri.parse("package:com.mivorio.dev661033.app945972"));
                        // Request code 50 is the one onActivityResult handles: it checks the grant
                        // again and resumes through setSoundWithPermission.
                        startActivityForResult(intent, 50);
                        break;

                    case DialogInterface.BUTTON_NEGATIVE:
                    default:
                        pendingPermissionType = -1;
                        pendingTrackIndex = -1;
                        break;
                }
            }
        }, new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
                pendingPermissionType = -1;
                pendingTrackIndex = -1;
            }
        });
    }

    /**
     * Applies the mode to the service and the playlist, persists its enum name under REPEAT_MODE
     * with a synchronous commit, and shows fmtString as a toast when it is non-empty; menu callers
     * pass null and stay silent.
     */
    private void setRepeatMode(Playlist.RepeatMode repeatMode, String fmtString) {
        if (null != audioService) {
            audioService.setRepeatMode(repeatMode);
        }

        if (null != playlist) {
            playlist.repeatMode = repeatMode;
        }

        SharedPreferences prefs = getSharedPreferences("com.mivorio.dev661033.app945972.SoundBoardActivity", MODE_PRIVATE);
        if (null != prefs) {
            SharedPreferences.Editor editor = prefs.edit();
            if (null != editor) {
                editor.putString("REPEAT_MODE", repeatMode.name());
                editor.commit();
            }
        }

        if (null != fmtString && fmtString.length() > 0) {
            if (null != fmtString && fmtString.length() > 0) {
                if (null == statusToast) {
                    statusToast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
                }

                if (null != statusToast) {
                    statusToast.setText(fmtString);
                    statusToast.show();
                }
            }
        }
    }

    /**
     * Takes over the playback state of the AudioService for a newly loaded playlist.
     */
    private void adoptServiceState(Playlist incoming) {
        if (null != audioService && null != incoming) {
            // When the service holds no list, nothing is reconciled and the incoming list is
            // simply handed over below.
            Playlist si = audioService.getPlaylist();
            if (null != si) {
                Playlist.sync();
                // If the service's list is not the one already on screen, it must at least be the
                // same playlist as the incoming one; otherwise the method returns and the service
                // keeps its foreign list.
                if (!si.sameAs(playlist)) {
                    if (!si.isSamePlaylist(incoming)) {
                        return;
                    }
                    int currentIndex = si.getCurrentIndex();
                    // The service's own index is kept when it still points at its current item;
                    // otherwise the item is searched in the new list, first as an object, then by
                    // url. Example: service index -1, current item found at position 5 of
                    // incoming, so incoming gets index 5.
                    if (-1 == currentIndex || !AudioItem.areSame(si.getItem(currentIndex), audioService.getCurrentItem())) {
                        // Try to find this track in the new playlist
                        AudioItem currentItem = audioService.getCurrentItem();
                        if (null != currentItem) {
                            currentIndex = incoming.indexOf(currentItem);
                            if (-1 == currentIndex) {
                                currentIndex = incoming.indexOf(currentItem.url);
                            }
                        } else {
                            currentIndex = -1;
                        }
                    }
                    // An index that is still -1 or out of range leaves the incoming list's index
                    // as it was.
                    if (incoming.isValidIndex(currentIndex)) {
                        incoming.setCurrentIndex(currentIndex);
                    }
                }
                // The player state is copied even when the lists matched, so context menus built
                // from playlist.playerState reflect the service.
                incoming.playerState = audioService.getState();
            }
            audioService.setPlaylist(incoming);
            audioService.playerType = 2;
        }
    }

    /**
     * Sets the current index, pushes the whole list to the service and sends a PLAY intent for
     * that position. The item is read from the adapter, so selectedIndex must be an adapter
     * position; with no adapter item or no service only the index changes.
     */
    private void playTrackAt(final int selectedIndex) {
        if (null != playlist) {
            playlist.setCurrentIndex(selectedIndex);
        }

        PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
        final AudioItem ai = null != adapter ? (AudioItem)adapter.getItem(selectedIndex) : null;

        if (null != ai && null != audioService) {
            audioService.setPlaylist(playlist);
            audioService.playerType = 2;
            audioService.setAutoStart(true);
            Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
            intent.putExtra("com.mivorio.dev661033.app945972.extra.TRACK_INDEX", selectedIndex);
            // A saved position of 0 or more from the cache becomes SEEK_TO, so the track resumes
            // where it stopped; a negative result adds nothing.
            if (null != audioCache) {
                int seekTo = audioCache.getProgress(ai.url);
                if (seekTo >= 0) {
                    intent.putExtra("com.mivorio.dev661033.app945972.extra.SEEK_TO", seekTo);
                }
            }

            // startService keeps the service running beyond this activity's binding; the bind
            // below follows only when no connection exists yet.
            startService(intent);
            // Clearing the cached view makes the next setTrackTitle look it up again.
            trackTitleView = null;
            if (!audioServiceBound) {
                audioServiceBinding = true;
                bindService(intent, audioServiceConnection, Context.BIND_AUTO_CREATE);
            }
        }
    }

    /**
     * Copies a track into a system sound slot through SetRingtoneService, which later broadcasts
     * RINGTONE_SET or ERROR. External storage must be mounted, the index must be valid, and live
     * streams are refused with a toast.
     */
    private void setAsSound(int selectedIndex, int soundType) {
        String state = Environment.getExternalStorageState();

        if (Environment.MEDIA_MOUNTED.equals(state)) {

            if (null != playlist) {
                AudioItem ai = playlist.isValidIndex(selectedIndex) ? playlist.getItem(selectedIndex) : null;
                if (null != ai) {
                    if (ai.type.isLiveStream()) {
                        String err = getString(R.string.unable_to_set_live_stream, getSoundTypeName(soundType));
                        Toast.makeText(this, err, Toast.LENGTH_LONG).show();
                    } else {
                        TelephonyManager telephonyManager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
                        // A device counts as having telephony when no TelephonyManager is returned
                        // or its phone type is not NONE; only the ringtone type is refused without
                        // telephony, notification and alarm skip this check.
                        boolean isGSM = null == telephonyManager || (telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE);
                        if (isGSM || soundType != RingtoneManager.TYPE_RINGTONE) {

                            // Fire up a service to copy the file
                            Intent intent = new Intent(this, SetRingtoneService.class);
                            intent.putExtra("com.mivorio.dev661033.app945972.SetRingtoneService.AUDIO_ITEM", ai);
                            intent.putExtra("com.mivorio.dev661033.app945972.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                            intent.putExtra("com.mivorio.dev661033.app945972.SetRingtoneService.RINGTONE_TYPE", soundType);
                            startService(intent);
                        } else {
                            // Without telephony a ringtone cannot be set
                            String err = getString(R.string.unable_to_set_ringtone_on_wifi);
                            Toast.makeText(this, err, Toast.LENGTH_LONG).show();
                        }
                    }
                } else {
                    String err = getString(R.string.error_could_not_get_selected_item);
                    Toast.makeText(this, err, Toast.LENGTH_LONG).show();
                }
            } else {
                String err = getString(R.string.error_no_playlist);
                Toast.makeText(this, err, Toast.LENGTH_LONG).show();
            }
        } else {
            String err = getString(R.string.unable_to_set_no_external_storage, getSoundTypeName(soundType));
            Toast.makeText(this, err, Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Maps a RingtoneManager type to its display name and throws IllegalArgumentException for
     * anything else; setAsSound only passes the three supported constants.
     */
    private String getSoundTypeName(int soundType) {
        int nameRes;
        switch (soundType) {
            case RingtoneManager.TYPE_RINGTONE:
                nameRes = R.string.ringtone;
                break;

            case RingtoneManager.TYPE_NOTIFICATION:
                nameRes = R.string.notification_sound;
                break;

            case RingtoneManager.TYPE_ALARM:
                nameRes = R.string.alarm_sound;
                break;

            default:
                throw new IllegalArgumentException("Invalid type: " + soundType);
        }
        return getString(nameRes);
    }

    private static String getAnalyticsEventName() {
        // Yields "podcast_event".
        return "Podcast".toLowerCase() + "_event";
    }

    /**
     * Asks the playlist manager to rebuild the playlist from the resource arrays. An empty
     * template with id, manual expand, shuffle, repeat OFF and item class is registered first, the
     * service is then told which arrays to read and to save afterwards, and the refresh spinner
     * runs until PLAYLIST_EXPANDED or an ERROR_EXPANDING broadcast stops it.
     */
    private void expandPlaylist() {
        Intent intent = new Intent("com.mivorio.dev661033.app945972.Podcast36443.PlaylistManager.action.EXPAND", null, getApplicationContext(), Podcast36443_PlaylistManager.class);

        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
        expander.id = "Podcast36443/podcast_playlist_945972_661033_36443";
        expander.expandMode = Playlist.ExpandMode.MANUAL;
        expander.shuffleMode = getShuffleMode();
        expander.repeatMode = Playlist.RepeatMode.OFF;
        expander.itemClassName = "com.mivorio.dev661033.app945972.Podcast36443_Episode";

        // Registered before startService, so the template is in place when the manager handles the
        // EXPAND intent.
        Podcast36443_PlaylistManager.setCurrentPlaylist(expander.build());

        intent.putExtra("com.mivorio.dev661033.app945972.PlaylistManager.extra.FILES_RES_ID", R.array.Podcast36443_track_files);
        intent.putExtra("com.mivorio.dev661033.app945972.PlaylistManager.extra.TITLES_RES_ID", R.array.Podcast36443_track_titles);
        intent.putExtra("com.mivorio.dev661033.app945972.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Podcast36443_track_descriptions);
        intent.putExtra("com.mivorio.dev661033.app945972.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Podcast36443_track_types);
        intent.putExtra("com.mivorio.dev661033.app945972.PlaylistManager.extra.FILENAME", "Podcast36443_playlist.json");
        intent.putExtra("com.mivorio.dev661033.app945972.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);

        startService(intent);
        startRefreshAnimation();
    }

    /**
     * Attaches the playlist to the list view: the adapter is created on first use, otherwise given
     * the new list and the cache. It then restores the saved scroll row and consumes any pending
     * auto-play; without a connected service the flags stay set for onServiceConnected.
     */
    private void refreshAdapter() {
        if (null == recyclerView) {
            return;
        }

        RecyclerView.Adapter a = recyclerView.getAdapter();
        if (null == a) {
            a = new PlaylistAdapter(Podcast36443.this, this, this, playlist, audioCache, R.layout.podcast_list_row_podcast36443);
            recyclerView.setAdapter(a);
        } else {
            PlaylistAdapter adapter = (PlaylistAdapter) a;
            if (null != adapter) {
                adapter.setPlaylist(playlist);
                if (null != audioCache) {
                    adapter.setCacheListener(audioCache);
                }
            }
        }

        SharedPreferences prefs = getPreferences(MODE_PRIVATE);
        if (null != prefs) {
            // Restore position of list
            int listIndex = prefs.getInt("listIndex", 0);
            if (null != layoutManager) {
                layoutManager.scrollToPosition(listIndex);
            }
        }

        if (null != playlist && null != audioService) {
            if (0 <= autoPlayTrack) {
                final Playlist playbackPlaylist = audioService.getPlaylist();
                boolean isSameList = playlist.isSamePlaylist(playbackPlaylist);

                // Auto-play fires only when the service is stopped or is paused on a different
                // list; in any other state the request is dropped. Both flags are cleared either
                // way, so a later refresh won't replay it.
                if (audioService.isStopped() || (audioService.isPaused() && !isSameList)) {
                    // Start playback on a diff playlist
                    int trackIndex = autoPlayTrack;

                    playTrackAt(trackIndex);
                }
                autoPlayTrack = -1;
                autoStartPending = false;
            }
            else if (autoStartPending) {
                final Playlist playbackPlaylist = audioService.getPlaylist();
                boolean isSameList = playlist.isSamePlaylist(playbackPlaylist);
                if (audioService.isStopped() || (audioService.isPaused() && !isSameList)) {
                    // Start playback on a diff playlist
                    int trackIndex = 0;

                    playTrackAt(trackIndex);
                }
                autoStartPending = false;
            }
        }
    }

    private Playlist.ShuffleMode getShuffleMode() {
        Playlist.ShuffleMode result = Playlist.ShuffleMode.SEQUENTIAL;

        if (null == result)
        {
            if (null != playlist) {
                return playlist.shuffleMode;
            }
            else if (null != audioService) {
                return audioService.getShuffleMode();
            }
            else {
                result = Playlist.ShuffleMode.SEQUENTIAL;
            }
        }
        return result;
    }

    /**
     * Stores the first fully visible row (0 when none is fully visible) and, with a playlist, its
     * player state name and current index, using a synchronous commit; runs in onPause and before
     * a refresh.
     */
    private void saveListState() {
        if (null != layoutManager) {
            int pos = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (pos == RecyclerView.NO_POSITION) {
                pos = 0;
            }

            SharedPreferences prefs = getPreferences(MODE_PRIVATE);
            if (null != prefs) {
                SharedPreferences.Editor editor = prefs.edit();
                if (null != editor) {
                    // Save the position of the list
                    editor.putInt("listIndex", pos);

                    if (null != playlist) {
                        // Save the playback state
                        editor.putString("playerState", playlist.playerState.name());
                        editor.putInt("currentTrack", playlist.getCurrentIndex());
                    }
                    editor.commit();
                }
            }
        }
    }

    /**
     * True only when a service is connected and holds the same playlist as the one on screen; prev
     * and next use it to decide between a service intent and a local move, and
     * AudioServiceReceiver drops every broadcast when it is false.
     */
    private boolean isPlaybackOfPlaylist() {
        return (null != audioService && null != playlist && playlist.isSamePlaylist(audioService.getPlaylist()));
    }

    private boolean canWriteSettings() {
        boolean returnOnceGranted = true;
        // Before API 23 there is no per-app grant to check, so true is returned.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            returnOnceGranted = Settings.System.canWrite(this);
        }
        return returnOnceGranted;
    }

    /**
     * With the refresh item present the spinner layout replaces its icon now; otherwise the
     * request is remembered and replayed in onCreateOptionsMenu.
     */
    private void startRefreshAnimation() {
        if (null != refreshMenuItem) {
            MenuItemCompat.setActionView(refreshMenuItem, R.layout.refresh_action_view);
            refreshAnimating = false;
        }
        else {
            refreshAnimating = true;
        }
    }

    /**
     * Clears both the spinner and any remembered request, so a later menu rebuild does not restart
     * it.
     */
    private void stopRefreshAnimation() {
        if (null != refreshMenuItem) {
            MenuItemCompat.setActionView(refreshMenuItem, null);
        }
        refreshAnimating = false;
    }

    /**
     * Registers the current list with the manager and asks it to write the JSON file; the result
     * arrives as PLAYLIST_SAVED or an ERROR with ERROR_SAVING.
     */
    private void savePlaylist() {
        Intent intent = new Intent("com.mivorio.dev661033.app945972.Podcast36443.PlaylistManager.action.SAVE", null, this, Podcast36443_PlaylistManager.class);
        intent.putExtra("com.mivorio.dev661033.app945972.PlaylistManager.extra.FILENAME", "Podcast36443_playlist.json");
        Podcast36443_PlaylistManager.setCurrentPlaylist(playlist);
        startService(intent);
    }

    @Override
    public final void onItemClick(int position) {
        // Negative positions, such as a row with no valid adapter position, are ignored.
        if (position < 0) {
            return;
        }

        Intent intent = new Intent(Podcast36443.this, Podcast36443_Episode.class);
        // CLEAR_TOP reuses an episode screen already on the back stack instead of stacking another
        // one.
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        intent.putExtra("TRACK_INDEX", position);

        // The episode screen receives only the index in its intent, so the list itself is passed
        // through the manager's current playlist.
        Podcast36443_PlaylistManager.setCurrentPlaylist(playlist);
        AdLoader.launch(this, new ActivityLauncher(this, intent));
    }

    /**
     * Group id picks the action and item id carries the track position, mirroring
     * onContextItemSelected. Uncached remote tracks get download and stream entries; other tracks
     * get play, pause, stop, rewind and delete; with no cache bound only share can appear.
     */
    @Override
    public final void onCreateItemContextMenu(ContextMenu menu, int position) {
        // Position is the index of the specific audio track
        if (null == playlist || !playlist.isValidIndex(position)) {
            return;
        }

        AudioItem ai = playlist.getItem(position);
        if (null != ai) {
            menu.setHeaderTitle(ai.title);
        }
        else {
            menu.setHeaderTitle(R.string.audio_context_menu_title);
        }

        if (null != audioCache) {
            if (null != ai && ai.isRemote() && !ai.isLocalFile() && !audioCache.isCached(ai.url)) {
                if (downloadEnabled) {
                    String url = ai.url;
                    CacheItem.CacheStatus status;
                    // Download is offered unless the url is already QUEUED, DOWNLOADING,
                    // DOWNLOADED or PLAYING. Example: a STOPPED url gets both entries, while a
                    // STREAMING url gets plain download but not download-and-play.
                    boolean canDownload = null != audioCache
                            && (status = audioCache.getState(url)) != CacheItem.CacheStatus.QUEUED
                            && status != CacheItem.CacheStatus.DOWNLOADING
                            && status != CacheItem.CacheStatus.DOWNLOADED
                            && status != CacheItem.CacheStatus.PLAYING;
                    if (canDownload) {
                        if (audioCache.getState(ai.url) != CacheItem.CacheStatus.STREAMING) {
                            menu.add(11, position, 0, R.string.audio_context_menu_download_and_play);
                        }
                        menu.add(12, position, 0, R.string.audio_context_menu_download);
                    }
                }

                // Cancel appears only while the url is actively downloading.
                boolean isDownloading = null != audioCache && audioCache.getState(ai.url) == CacheItem.CacheStatus.DOWNLOADING;
                if (isDownloading) {
                    menu.add(13, position, 0, R.string.audio_context_menu_cancel_download);
                }

                CacheItem.CacheStatus streamStatus;
                // Stream is hidden while the url is streaming, downloading, downloaded or playing.
                boolean canStream = null != audioCache
                        && (streamStatus = audioCache.getState(ai.url)) != CacheItem.CacheStatus.STREAMING
                        && streamStatus != CacheItem.CacheStatus.DOWNLOADING
                        && streamStatus != CacheItem.CacheStatus.DOWNLOADED
                        && streamStatus != CacheItem.CacheStatus.PLAYING;
                if (canStream) {
                    menu.add(14, position, 0, R.string.audio_context_menu_stream);
                }

                // A row is active only when the service plays this playlist and the row is its
                // current index.
                boolean isActiveTrack = null != audioService && playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(position);

                if (isActiveTrack && audioService.isPlaying()) {
                    menu.add(16, position, 0, R.string.audio_context_menu_pause);
                }
                // Stop appears for the active track while playing or paused, with rewind when its
                // position is past 0; other tracks get rewind when the cache holds saved progress.
                if (isActiveTrack && (audioService.isPlaying() || audioService.isPaused())) {
                    menu.add(17, position, 0, R.string.audio_context_menu_stop);

                    if (null != audioService && audioService.getPosition() > 0) {
                        menu.add(18, position, 0, R.string.audio_context_menu_rewind);
                    }
                }
                else if (audioCache.getProgress(ai.url) > 0) {
                    menu.add(18, position, 0, R.string.audio_context_menu_rewind);
                }
            } else {
                boolean isActiveTrack = null != audioService && playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(position);
                // This branch reads the state copied into the playlist by adoptServiceState
                // instead of asking the service.
                AudioService.PlaybackState playbackState = playlist.playerState;
                // Play is offered on every row except the active one while it plays.
                if (!isActiveTrack || playbackState != AudioService.PlaybackState.Playing) {
                    menu.add(15, position, 0, R.string.audio_context_menu_play);
                }
                if (isActiveTrack) {
                    if ((playbackState == AudioService.PlaybackState.Playing) || (playbackState == AudioService.PlaybackState.Preparing)) {
                        menu.add(16, position, 0, R.string.audio_context_menu_pause);
                    }
                    // Stop appears for the active track in any state other than Stopped.
                    if (playbackState != AudioService.PlaybackState.Stopped) {
                        menu.add(17, position, 0, R.string.audio_context_menu_stop);
                    }

                    if (null != audioService && audioService.getPosition() > 0) {
                        menu.add(18, position, 0, R.string.audio_context_menu_rewind);
                    }
                }
                else if (audioCache.getProgress(ai.url) > 0) {
                    menu.add(18, position, 0, R.string.audio_context_menu_rewind);
                }

                // Delete is offered only when the cache holds a file for the url.
                if (null != ai && audioCache.isCached(ai.url)) {
                    menu.add(19, position, 0, R.string.audio_context_menu_delete);
                }
            }
        }

        if (shareEnabled) {
            menu.add(4, position, 0, R.string.audio_context_menu_share);
        }
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Podcast36443_activity_title);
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
        // The parent activity class names come from a string array resource.
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    @Override
    protected boolean isParentReachable() {
        return navigationHelper.isReachable(this, "material");
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    /**
     * Request code 50 returns from the settings screen opened by requestWriteSettings; a granted
     * write permission resumes the pending sound request, and a refusal drops it.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode,
                                    Intent resultData) {
        // Check which request we're responding to
        switch (requestCode) {
            case 50:
                if (canWriteSettings()) {
                    // The user granted the MANAGE_WRITE_SETTINGS permission
                    if (pendingPermissionType != -1 && pendingTrackIndex != -1) {
                        setSoundWithPermission(pendingPermissionType, pendingTrackIndex);
                    }
                } else {
                    // The user did not grant the permission
                    pendingPermissionType = -1;
                    pendingTrackIndex = -1;
                }
                break;
        }

        // Every request code, handled or not, is still passed to the superclass.
        super.onActivityResult(requestCode, resultCode, resultData);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    /**
     * Handles the player buttons: play, pause and stop send service intents, prev and next move
     * either the service or only the on-screen list, and the repeat indicator cycles OFF to
     * ONE_TRACK to ALL_TRACKS and back to OFF.
     */
    @Override
    public void onClick(View v) {
        if (null != v) {
            int id = v.getId();
            if (id == R.id.play) {
                // Every button that talks to the service does nothing until the service is
                // connected.
                if (null != audioService) {
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 2;
                    Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                    // Play starts at the playlist's current index, or 0 when no playlist exists.
                    int firstIndex = playlist != null ? playlist.getCurrentIndex() : 0;
                    intent.putExtra("com.mivorio.dev661033.app945972.extra.TRACK_INDEX", firstIndex);
                    intent.putExtra("com.mivorio.dev661033.app945972.extra.PLAYER_TYPE", 2);
                    AudioItem ai = playlist != null ? playlist.getItem(firstIndex) : null;
                    // In DOWNLOAD mode a stopped player gets a remote track downloaded first, then
                    // plays it from the file.
                    if (playerMode == PlayMode.DOWNLOAD && audioService.isStopped() && null != ai && ai.isRemote() && null != audioCache && !audioCache.isCached(ai.url)) {
                        // The PendingIntent plays this index once the download completes; a fresh
                        // request code keeps it from matching earlier ones.
                        audioCache.startDownload(ai.url, false, true, buildPlayPendingIntent(this, playlist, firstIndex, ai.title, RequestCodes.next()));
                    } else {
                        startService(intent);
                    }

                    getAnalyticsEventName();
                    getActivityTitleForAnalytics();
                }
            }
            else if (id == R.id.pause) {
                if (null != audioService) {
                    Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                    startService(intent);
                }
            }
            else if (id == R.id.stop) {
                if (null != audioService) {
                    Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(intent);
                }
            }
            else if (id == R.id.prev) {
                // When the service is not playing this list, prev and next only move the list's
                // own index and redraw the rows, with no playback change.
                if (isPlaybackOfPlaylist()) {
                    Intent intent = new Intent(audioService.getPreviousAction(), null, this, audioService.getClass());
                    startService(intent);
                }
                else if (null != playlist) {
                    playlist.previous();
                    RecyclerView.Adapter a = recyclerView.getAdapter();
                    if (null != a) {
                        a.notifyDataSetChanged();
                    }
                }
                else {
                    String err = getString(R.string.error_no_playlist);
                    Toast.makeText(this, err, Toast.LENGTH_LONG).show();
                }
            }
            else if (id == R.id.next) {
                if (isPlaybackOfPlaylist()) {
                    Intent intent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
                    startService(intent);
                }
                else if (null != playlist) {
                    playlist.next(Playlist.AdvanceMode.MANUAL);
                    RecyclerView.Adapter a = recyclerView.getAdapter();
                    if (null != a) {
                        a.notifyDataSetChanged();
                    }
                }
                else {
                    String err = getString(R.string.error_no_playlist);
                    Toast.makeText(this, err, Toast.LENGTH_LONG).show();
                }
            }
            else if (id == R.id.indicator_shuffle) {
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                if (shuffleMode == Playlist.ShuffleMode.SEQUENTIAL) {
                    shuffleMode = Playlist.ShuffleMode.SHUFFLE;
                    String fmtString = getString(R.string.audio_shuffle_is_on);
                } else {
                    shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
                    String fmtString = getString(R.string.audio_shuffle_is_off);
                }
            }
            else if (id == R.id.indicator_repeat) {
                // The current mode is read from the playlist, OFF when there is none, and
                // setRepeatMode applies the next mode with its toast.
                Playlist.RepeatMode repeatMode = null != playlist ? playlist.repeatMode : Playlist.RepeatMode.OFF;

                switch (repeatMode) {
                    // Get the next mode prefixed by a message title
                    case OFF:
                        repeatMode = Playlist.RepeatMode.ONE_TRACK;
                        setRepeatMode(repeatMode, getString(R.string.repeating_current_song));
                        break;

                    case ONE_TRACK:
                        repeatMode = Playlist.RepeatMode.ALL_TRACKS;
                        setRepeatMode(repeatMode, getString(R.string.repeating_all_songs));
                        return;

                    case ALL_TRACKS:
                        repeatMode = Playlist.RepeatMode.OFF;
                        setRepeatMode(repeatMode, getString(R.string.repeat_is_off));
                        return;

                    default:
                        return;
                }

            }
        }
    }

    /**
     * Dispatches the context menu: groups 1 to 3 set sounds, 4 shares, 6 shows info, 11 downloads
     * and plays, 12 downloads, 13 cancels, 14 and 15 play, 16 pauses, 17 stops, 18 rewinds and 19
     * deletes; any other group goes to the superclass.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item) {
        // The item id carries the position of the track
        int position = item.getItemId();
        if (position != -1) {
            int groupId = item.getGroupId();
            switch (groupId) {
                case 1: {
                    if (ringtoneAllowed) {
                        // The write-settings grant is checked first, and storage permission
                        // follows inside setSoundWithPermission.
                        if (canWriteSettings()) {
                            setSoundWithPermission(1, position);
                        } else {
                            requestWriteSettings(1, position);
                        }
                    }
                    return true;
                }

                case 2: {
                    if (notificationAllowed) {
                        if (canWriteSettings()) {
                            setSoundWithPermission(2, position);
                        } else {
                            requestWriteSettings(2, position);
                        }
                    }
                    return true;
                }

                case 3: {
                    if (alarmAllowed) {
                        if (canWriteSettings()) {
                            setSoundWithPermission(3, position);
                        } else {
                            requestWriteSettings(3, position);
                        }
                    }
                    return true;
                }

                case 4: {
                    // Share an item to all apps of a given type
                    if (shareEnabled) {
                        String err;
                        Intent shareIntent = null;
                        if (null != playlist) {
                            AudioItem ai = playlist.getItem(position);
                            if (null != ai) {
                                String displayTitle = buildTrackLabel(ai);
                                // A zero-length label falls back to "listening to" plus the app
                                // name.
                                if (displayTitle.length() == 0) {
                                    displayTitle = getString(R.string.listening_to, ResourceNames.getName(this, appNameResId));
                                }

                                shareIntent = new Intent(Intent.ACTION_SEND);
                                shareIntent.setType("text/plain");
                                shareIntent.putExtra(Intent.EXTRA_TEXT, displayTitle);
                            } else {
                                err = getString(R.string.error_could_not_get_selected_item);
                                Toast.makeText(this, err, Toast.LENGTH_LONG).show();
                            }
                        } else {
                            err = getString(R.string.error_no_playlist);
                            Toast.makeText(this, err, Toast.LENGTH_LONG).show();
                        }
                        if (null != shareIntent) {
                            startActivity(shareIntent);
                        }
                    }
                    break;
                }

                case 6: {
                    // Track info
                    if (null != playlist) {
                        AudioItem ai = playlist.getItem(position);
                        if (null != ai) {
                            ai.type.isLiveStream();
                            pendingInfoTrack = ai;
                            // Showing dialog 3 makes onPrepareDialog start the fetch for
                            // pendingInfoTrack.
                            showDialog(3);
                        }
                    }
                    break;
                }

                case 11: {
                    if (null != playlist) {
                        AudioItem ai = playlist.getItem(position);
                        if (null != ai && ai.isRemote() && !ai.type.isLiveStream()) {
                            // Create a PendingIntent to play this item properly
                            int pendingId = RequestCodes.next();
                            String displayTitle = ai.title;
                            PendingIntent playPendingIntent = buildPlayPendingIntent(this, playlist, position, displayTitle, pendingId);
                            if (null != playPendingIntent) {
                                if (null != audioCache) {
                                    // Start downloading and raise intent to auto-play
                                    audioCache.startDownload(ai.url, false, true, playPendingIntent);
                                } else {
                                    // Start a service to do this in the background and broadcast when playback can begin
                                    Intent downloadIntent = new Intent("com.mivorio.dev661033.app945972.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                                    downloadIntent.putExtra("com.mivorio.dev661033.app945972.extra.FROM_URI", ai.url);
                                    downloadIntent.putExtra("com.mivorio.dev661033.app945972.extra.AUTOPLAY", true);
                                    downloadIntent.putExtra("com.mivorio.dev661033.app945972.extra.AUTOPLAY_INTENT", playPendingIntent);
                                    startService(downloadIntent);
                                }

                                getAnalyticsEventName();
                                getActivityTitleForAnalytics();

                            } else {
                                String err = getString(R.string.error_unable_to_start_audio_service);
                                Toast.makeText(this, err, Toast.LENGTH_LONG).show();
                            }
                        }
                    }
                    break;
                }

                case 12: {
                    if (null != playlist) {
                        AudioItem ai = playlist.getItem(position);
                        if (null != ai && ai.isRemote() && !ai.type.isLiveStream()) {
                            if (null != audioCache) {
                                // Only queues the download; nothing plays when it completes.
                                audioCache.queueDownload(ai.url, false);
                            } else {
                                // Start a service to do this in the background
                                Intent downloadIntent = new Intent("com.mivorio.dev661033.app945972.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                                downloadIntent.putExtra("com.mivorio.dev661033.app945972.extra.FROM_URI", ai.url);
                                downloadIntent.putExtra("com.mivorio.dev661033.app945972.extra.AUTOPLAY", false);
                                startService(downloadIntent);
                            }
                        }
                    }
                    break;
                }

                case 13: {
                    if (null != playlist && null != audioCache) {
                        AudioItem ai = playlist.getItem(position);
                        if (null != ai) {
                            // Cancelling requires a bound cache; without one this entry does
                            // nothing.
                            audioCache.cancelDownload(ai.url);
                        }
                    }
                    break;
                }

                case 14:
                case 15: {
                    // Stream and play both go through playTrackAt, which also resumes from any
                    // saved cache position.
                    playTrackAt(position);

                    getAnalyticsEventName();
                    getActivityTitleForAnalytics();

                    break;
                }

                case 16: {
                    // Pause and stop act only on the track the service is currently playing from
                    // this list.
                    boolean isActiveTrack = null != audioService && null != playlist && playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(position);
                    if (isActiveTrack) {
                        audioService.playerType = 2;
                        audioService.setAutoStart(true);
                        Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                        startService(intent);
                    }
                    break;
                }

                case 17: {
                    boolean isActiveTrack = null != audioService && null != playlist && playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(position);
                    if (isActiveTrack) {
                        audioService.playerType = 2;
                        audioService.setAutoStart(true);
                        Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                        startService(intent);
                    }
                    break;
                }

                // Rewind seeks the active track to 0 and clears its saved progress; for any other
                // track only the saved progress is cleared, so its next play starts from the
                // beginning.
                case 18: {
                    if (null != audioService && null != playlist) {
                        boolean needsNotify = false; // Set to 'true' if a change is made that needs to be redisplayed
                        boolean isActiveTrack = playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(position);

                        if (isActiveTrack) {
                            audioService.playerType = 2;
                            audioService.setAutoStart(true);

                            audioService.seekTo(0);
                            if (null != audioCache) {
                                audioCache.setProgress(playlist.urlAt(position), 0);
                            }
                            needsNotify = true;
                        } else if (null != audioCache) {
                            audioCache.setProgress(playlist.urlAt(position), 0);
                            needsNotify = true;
                        }
                        // Rows are redrawn only after an actual change so their progress display
                        // updates.
                        if (needsNotify) {
                            RecyclerView.Adapter a = recyclerView.getAdapter();
                            if (null != a) {
                                a.notifyDataSetChanged();
                            }
                        }
                    }
                    break;
                }

                case 19: {
                    // Delete
                    if (null != playlist) {
                        AudioItem ai = playlist.getItem(position);
                        if (null != ai) {
                            // With a bound cache the file is deleted directly; otherwise
                            // AudioCacheService is started with a DELETE intent for the url.
                            if (null != audioCache) {
                                // Delete the file
                                audioCache.deleteCachedFile(ai.url);
                            }
                            else {
                                // Start a service to perform this operation in the background
                                Intent deleteIntent = new Intent("com.mivorio.dev661033.app945972.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
                                deleteIntent.putExtra("com.mivorio.dev661033.app945972.extra.FROM_URI", ai.url);
                                startService(deleteIntent);
                            }
                        }
                    }
                    break;
                }

                default:
                    return super.onContextItemSelected(item); // If you don't do this the item's action will never be executed
            }
            return true;
        }
        else {
            return super.onContextItemSelected(item); // If you don't do this the item's action will never be executed
        }
    }

    /**
     * Sets up the list view, restores the info dialog and refresh state, reads the launch extras
     * and then gets a playlist in one of three ways: wait for a load already under way, ask the
     * manager to load the saved file, or build it straight from resources.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        broadcastManager = LocalBroadcastManager.getInstance(this);

        setToolbarTitle(R.string.Podcast36443_activity_title);
        recyclerView = (RecyclerView)findViewById(R.id.recycler);
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        if (appNameResId == -1) {
            appNameResId = ResourceNames.getAppNameResId(this);
        }

        boolean activelyGettingTrackInfo = false;
        if (null != savedInstanceState) {
            // The info dialog strings and the pending fetch are restored so onPrepareDialog can
            // redraw or restart them after recreation.
            showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            lastBadHtml = savedInstanceState.getString("LastBad7Html");

            pendingInfoTrack = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
            if (null != pendingInfoTrack) {
                activelyGettingTrackInfo = true;
            }

            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            scrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);

            statusText = savedInstanceState.getString("StatusText");
            if (null != statusText) {
                setTrackTitle(statusText);
            }
            this.refreshAnimating = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            this.refreshVisible = savedInstanceState.getBoolean("NeedRefreshAction");
            this.playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }

        Intent intent = getIntent();
        boolean launchedViaNotification = false;
        if (null != intent) {
            this.autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
            launchedViaNotification = intent.getBooleanExtra("fromNotification", false);
        }

        // Only a fresh launch not from a notification requests auto-start; a recreated activity or
        // a notification tap leaves playback as it is.
        autoStartPending = null == savedInstanceState && !launchedViaNotification;

        // While the manager is already loading, no new request is sent; the list arrives through
        // PlaylistManagerReceiver and the spinner runs only if it is expanding.
        if (Podcast36443_PlaylistManager.isLoading(this)) {
            if (null == savedInstanceState) {
                playlistExpandable = Playlist.isExpandable(this, R.array.Podcast36443_track_types, R.array.Podcast36443_track_files);
                this.refreshVisible = playlistExpandable;
            }

            if (Podcast36443_PlaylistManager.isExpanding(this)) {
                startRefreshAnimation();
            }
        }
        else {
            playlistExpandable = Playlist.isExpandable(this, R.array.Podcast36443_track_types, R.array.Podcast36443_track_files);
            if (playlistExpandable) {
                this.refreshVisible = true;

                // Load the saved playlist
                long maxAge = 24 * 60 * 60 * 1000; // 1 day in milliseconds
                if (showingTrackInfo || activelyGettingTrackInfo) {
                    // While the info dialog is shown or its fetch is under way, the load is sent
                    // with a max age of 0 instead.
                    maxAge = 0;
                }
                loadPlaylist(maxAge);
            } else {
                // A list that cannot be expanded is built in place from the four resource arrays
                // and shown immediately, without the manager service.
                Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
                expander.id = "Podcast36443/podcast_playlist_945972_661033_36443";
                expander = expander.addTracks(this, R.array.Podcast36443_track_files, R.array.Podcast36443_track_titles, R.array.Podcast36443_track_descriptions, R.array.Podcast36443_track_types);
                expander.expandMode = Playlist.ExpandMode.MANUAL;
                expander.shuffleMode = getShuffleMode();
                expander.repeatMode = Playlist.RepeatMode.OFF;
                expander.itemClassName = "com.mivorio.dev661033.app945972.Podcast36443_Episode";

                playlist = expander.build();

                refreshAdapter();
            }
        }

        // Volume keys adjust the music stream while this screen has focus.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        LinearLayout contentLayout = (LinearLayout)findViewById(R.id.contentAdLayout);
        AdLoader.loadAd(this, contentLayout);

        Display display = ((WindowManager)this.getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        if (null != display) {
            displayRotation = display.getRotation();
        }
    }

    /**
     * Dialog 2 shows track info and keeps its view in infoDialogView for onPrepareDialog and
     * onSaveInstanceState; dialog 3 is an indeterminate progress dialog whose cancel aborts the
     * fetch.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        switch (id) {
            case 2: // Track info
                LayoutInflater li = LayoutInflater.from(this);
                infoDialogView = li.inflate(R.layout.audio_track_info, null);
                AlertDialog.Builder acb = new AlertDialog.Builder(Podcast36443.this)
                        .setView(infoDialogView)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                showingTrackInfo = false;
                            }
                        })
                        .setOnCancelListener(new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialog) {
                                showingTrackInfo = false;
                            }
                        });

                return acb.create();

            case 3: // Getting track info
                ProgressDialog progressDialog = new ProgressDialog(this);
                progressDialog.setMessage(getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        if (null != currentInfoTask) {
                            currentInfoTask.cancel(true);
                            currentInfoTask = null;
                            pendingInfoTrack = null;
                            // Removing instead of dismissing discards the cached instance, so the
                            // next request builds a fresh progress dialog.
                            removeDialog(3);
                        }
                    }
                });
                return progressDialog;

            default:
                return super.onCreateDialog(id);
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.podcast_list_options_menu, menu);

        // The share action is forced into the toolbar with its icon when visible, or removed from
        // the menu.
        if (shareActionVisible) {
            MenuItem shareItem = menu.findItem(R.id.share);
            if (null != shareItem) {
                shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (null != shareItem) {
                    shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    shareItem.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        }
        else {
            menu.removeItem(R.id.share);
        }

        // The refresh item is kept only when refreshVisible; a spinner requested before the menu
        // existed is started now.
        if (refreshVisible) {
            refreshMenuItem = menu.findItem(R.id.refresh);
            if (refreshAnimating) {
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
        LinearLayout contentLayout = (LinearLayout)findViewById(R.id.contentAdLayout);
        AdLoader.loadAd(this, contentLayout);
    }

    @Override
    protected void onDestroy() {
        // Cancelling here keeps a late fetch result from reaching a destroyed activity's dialogs.
        if (null != currentInfoTask) {
            currentInfoTask.cancel(true);
            currentInfoTask = null;
        }
        pendingInfoTrack = null;
        audioService = null;
        super.onDestroy();
    }

    /**
     * didIt marks items handled here; anything else goes to the superclass, and false is returned
     * only when the superclass also declines.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        Intent i;
        boolean didIt = false;
        switch (item.getItemId()) {

            case R.id.refresh:
                // The scroll row is saved first so the rebuilt list reopens at the same row.
                saveListState(); // Remember where the list was
                expandPlaylist();

                getAnalyticsEventName();
                getActivityTitleForAnalytics();

                didIt = true;
                break;

            case R.id.preferences:
                i = new Intent(this, PodcastPreferences.class);
                startActivity(i);
                didIt = true;
                break;

            case R.id.goto_current_track: {
                boolean showCurrentTrack = false;
                int current = -1;
                if (null != playlist && null != audioService) {
                    showCurrentTrack = playlist.isSamePlaylist(audioService.getPlaylist());
                    current = playlist.getCurrentIndex();
                }
                // The current track opens only when the service plays this list and its index is
                // valid; otherwise a toast is shown.
                if (showCurrentTrack && -1 != current /* Must be a valid index */) {
                    Intent intent = new Intent(this, Podcast36443_Episode.class);
                    intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                    intent.putExtra("TRACK_INDEX", current);

                    Podcast36443_PlaylistManager.setCurrentPlaylist(playlist);
                    startActivity(intent);
                } else {
                    String err = getString(R.string.no_current_track);
                    Toast.makeText(this, err, Toast.LENGTH_LONG).show();
                }
                didIt = true;
                break;
            }

            case R.id.shuffle_mode_on: {
                Playlist.ShuffleMode shuffleMode = Playlist.ShuffleMode.SHUFFLE;
                break;
            }

            case R.id.shuffle_mode_off: {
                Playlist.ShuffleMode shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
                break;
            }

            case R.id.repeat_mode_off:
                if (null != playlist) {
                    Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
                    setRepeatMode(repeatMode, null);
                    didIt = true;
                }
                break;

            case R.id.repeat_mode_single:
                if (null != playlist) {
                    Playlist.RepeatMode repeatMode = Playlist.RepeatMode.ONE_TRACK;
                    setRepeatMode(repeatMode, null);
                    didIt = true;
                }
                break;

            case R.id.repeat_mode_all:
                if (null != playlist) {
                    Playlist.RepeatMode repeatMode = Playlist.RepeatMode.ALL_TRACKS;
                    setRepeatMode(repeatMode, null);
                    didIt = true;
                }
                break;

            case R.id.stop: {
                if (null != audioService) {
                    Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(intent);
                }
                didIt = true;
                break;
            }

            case R.id.share: {
                String nowPlayingText = "";
                // While the service has a track, its now-playing text is used unless empty or
                // equal to the no_track string, and the playing url is appended after one space.
                if (null != audioService && audioService.hasTrack()) {
                    String displayTitle = audioService.getNowPlayingText();
                    if (null != displayTitle && displayTitle.length() > 0 && !displayTitle.equals(getString(R.string.no_track))) {
                        nowPlayingText = getString(R.string.listening_to, displayTitle);
                    }

                    AudioItem ai = audioService.getCurrentItem();
                    if (null != ai) {
                        if (nowPlayingText.length() > 0) {
                            nowPlayingText += " ";
                        }
                        nowPlayingText += ai.url;
                    }
                } else {
                    // What playlist (if any) is displayed?
                    if (null != playlist && playlist.getCurrentIndex() != -1) {
                        // With no service track, the label is built from the list's current item
                        // when the list has a current index.
                        nowPlayingText = buildTrackLabel(playlist.getCurrentItem());
                    }
                }

                // An empty result falls back to "listening to" plus the app name, so the share
                // text is never empty.
                if (nowPlayingText.length() == 0) {
                    nowPlayingText = getString(R.string.listening_to, ResourceNames.getName(this, appNameResId));
                }

                // Share this text with all apps that are able to do this
                Intent shareIntent = new Intent(Intent.ACTION_SEND);
                shareIntent.setType("text/plain");
                shareIntent.putExtra(Intent.EXTRA_TEXT, nowPlayingText);
                startActivity(shareIntent);
                didIt = true;
                break;
            }
        }

        if (!didIt) {
            if (!super.onOptionsItemSelected(item)) {
                return false;
            }
        }

        return true;
    }

    @Override
    protected void onPause() {
        super.onPause();

        // The scroll row and player state are saved every time the activity leaves the foreground.
        saveListState();

        retainedInstance = false;
    }

    /**
     * Runs on every showDialog call. Dialog 2 is filled from the trackInfo fields, with heading,
     * line and text of each empty field hidden; dialog 3 starts the info fetch that matches the
     * track type.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        switch (id) {
            case 2:

                if (showingTrackInfo && null != infoDialogView) {
                    // Set the view label to the name of the new track
                    TextView titleView = (TextView) infoDialogView.findViewById(R.id.title_text);
                    if (null != titleView) {
                        // An empty or null title shows the track_has_no_title string instead.
                        titleView.setText(null != trackInfoTitle && trackInfoTitle.length() > 0 ? trackInfoTitle : getString(R.string.track_has_no_title));
                    }

                    View artistHeading = infoDialogView.findViewById(R.id.artist_heading);
                    View artistLine = infoDialogView.findViewById(R.id.artist_line);
                    TextView artistText = (TextView) infoDialogView.findViewById(R.id.artist_text);
                    if (null != trackInfoArtist && trackInfoArtist.length() > 0) {
                        if (null != artistHeading) {
                            artistHeading.setVisibility(View.VISIBLE);
                        }
                        if (null != artistLine) {
                            artistLine.setVisibility(View.VISIBLE);
                        }
                        if (null != artistText) {
                            artistText.setText(trackInfoArtist);
                            artistText.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (null != artistHeading) {
                            artistHeading.setVisibility(View.GONE);
                        }
                        if (null != artistLine) {
                            artistLine.setVisibility(View.GONE);
                        }
                        if (null != artistText) {
                            artistText.setVisibility(View.GONE);
                        }
                    }

                    View albumHeading = infoDialogView.findViewById(R.id.album_heading);
                    View albumLine = infoDialogView.findViewById(R.id.album_line);
                    TextView albumText = (TextView) infoDialogView.findViewById(R.id.album_text);
                    if (null != trackInfoAlbum && trackInfoAlbum.length() > 0) {
                        if (null != albumHeading) {
                            albumHeading.setVisibility(View.VISIBLE);
                        }
                        if (null != albumLine) {
                            albumLine.setVisibility(View.VISIBLE);
                        }
                        if (null != albumText) {
                            albumText.setText(trackInfoAlbum);
                            albumText.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (null != albumHeading) {
                            albumHeading.setVisibility(View.GONE);
                        }
                        if (null != albumLine) {
                            albumLine.setVisibility(View.GONE);
                        }
                        if (null != albumText) {
                            albumText.setVisibility(View.GONE);
                        }
                    }

                    View yearHeading = infoDialogView.findViewById(R.id.year_heading);
                    View yearLine = infoDialogView.findViewById(R.id.year_line);
                    TextView yearText = (TextView) infoDialogView.findViewById(R.id.year_text);
                    if (null != trackInfoYear && trackInfoYear.length() > 0) {
                        if (null != yearHeading) {
                            yearHeading.setVisibility(View.VISIBLE);
                        }
                        if (null != yearLine) {
                            yearLine.setVisibility(View.VISIBLE);
                        }
                        if (null != yearText) {
                            yearText.setText(trackInfoYear);
                            yearText.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (null != yearHeading) {
                            yearHeading.setVisibility(View.GONE);
                        }
                        if (null != yearLine) {
                            yearLine.setVisibility(View.GONE);
                        }
                        if (null != yearText) {
                            yearText.setVisibility(View.GONE);
                        }
                    }

                    View shoutcastHeading = infoDialogView.findViewById(R.id.shoutcast_heading);
                    View shoutcastLine = infoDialogView.findViewById(R.id.shoutcast_line);
                    TextView shoutcastText = (TextView) infoDialogView.findViewById(R.id.shoutcast_text);
                    if (null != trackInfoShoutcast && trackInfoShoutcast.length() > 0) {
                        if (null != shoutcastHeading) {
                            shoutcastHeading.setVisibility(View.VISIBLE);
                        }
                        if (null != shoutcastLine) {
                            shoutcastLine.setVisibility(View.VISIBLE);
                        }
                        if (null != shoutcastText) {
                            shoutcastText.setText(trackInfoShoutcast);
                            shoutcastText.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (null != shoutcastHeading) {
                            shoutcastHeading.setVisibility(View.GONE);
                        }
                        if (null != shoutcastLine) {
                            shoutcastLine.setVisibility(View.GONE);
                        }
                        if (null != shoutcastText) {
                            shoutcastText.setVisibility(View.GONE);
                        }
                    }

                    View descriptionHeading = infoDialogView.findViewById(R.id.description_heading);
                    View descriptionLine = infoDialogView.findViewById(R.id.description_line);
                    TextView descriptionText = (TextView) infoDialogView.findViewById(R.id.description_text);
                    if (null != trackInfoDescription && trackInfoDescription.length() > 0) {
                        if (null != descriptionHeading) {
                            descriptionHeading.setVisibility(View.VISIBLE);
                        }
                        if (null != descriptionLine) {
                            descriptionLine.setVisibility(View.VISIBLE);
                        }
                        if (null != descriptionText) {
                            descriptionText.setText(trackInfoDescription);
                            descriptionText.setVisibility(View.VISIBLE);

                            // Scroll to the correct position
                            final ScrollView scrollView = (ScrollView)infoDialogView.findViewById(R.id.scrollview);
                            if (null != scrollView) {
                                // The scroll is posted so it runs after the new text has been laid
                                // out; otherwise the view would not yet be tall enough to scroll.
                                scrollView.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        scrollView.scrollTo(0, scrollY);
                                    }
                                });
                            }
                        }
                    } else {
                        if (null != descriptionHeading) {
                            descriptionHeading.setVisibility(View.GONE);
                        }
                        if (null != descriptionLine) {
                            descriptionLine.setVisibility(View.GONE);
                        }
                        if (null != descriptionText) {
                            descriptionText.setVisibility(View.GONE);
                        }
                    }
                }
                break;

            case 3:
                if (null != pendingInfoTrack) {
                    final AudioItem ai = pendingInfoTrack;
                    // Live streams are fetched with HtmlFetchTask unless the same URL failed last
                    // time, in which case the dialog opens with empty stream info.
                    if (ai.type.isLiveStream()) {
                        if (isNewBadHtml(ai.url)) {
                            pendingInfoTrack = ai;

                            InfoTask.Listener liveListener = new InfoTask.Listener() {
                                @Override
                                public void onInfoLoaded(AudioResult result) {
                                    showTrackInfo(ai, result);
                                }
                            };

                            HtmlFetchTask getInfoTask = new HtmlFetchTask(liveListener);
                            currentInfoTask = getInfoTask;
                            getInfoTask.execute(ai.url);
                        }
                        else {
                            showTrackInfo(ai, AudioResult.empty());
                        }
                    }
                    else {
                        pendingInfoTrack = ai;

                        InfoTask.Listener infoListener = new InfoTask.Listener() {
                            @Override
                            public void onInfoLoaded(AudioResult result) {
                                showTrackInfo(ai, result);
                            }
                        };

                        // Asset tracks are opened from the APK as a file descriptor; other tracks
                        // go to RemoteInfoLoader with their url.
                        if (ai.isAsset()) {
                            AssetInfoLoader assetTask = new AssetInfoLoader(infoListener);
                            currentInfoTask = assetTask;
                            try {
                                String name = ai.url;
                                String folder = null != playlist ? playlist.folder : null;
                                // The playlist folder prefixes the name when set. Example: folder
                                // "audio" and url "ep1.mp3" open "audio/ep1.mp3"; a null or empty
                                // folder opens "ep1.mp3".
                                String path = null != folder && !"".equals(folder) ? folder + "/" + name : name;
                                AssetFileDescriptor afd = getAssets().openFd(path);
                                assetTask.execute(afd);
                            } catch (IOException e) {
                                e.printStackTrace();
                                currentInfoTask = null;
                                pendingInfoTrack = null;

                                Handler ph = uiHandler;
                                if (null != ph) {
                                    ph.post(new Runnable() {

                                        @Override
                                        public void run() {
                                            removeDialog(3);

                                            fillTrackInfo(ai, null);
                                            showingTrackInfo = true;
                                            showDialog(2);
                                        }
                                    });
                                }
                            }
                        } else {
                            RemoteInfoLoader remoteTask = new RemoteInfoLoader(infoListener);
                            currentInfoTask = remoteTask;
                            remoteTask.execute(ai.url);
                        }
                    }
                }
                else {
                    // Hide the dialog and display the failure message
                    Handler ph = uiHandler;
                    if (null != ph) {
                        ph.post(new Runnable() {

                            @Override
                            public void run() {
                                removeDialog(3);

                                String err = getString(R.string.error_could_not_get_track_info);
                                Toast.makeText(Podcast36443.this, err, Toast.LENGTH_LONG).show();
                            }
                        });
                    }
                }
                break;
        }
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        MenuItem goToCurrentTrackMenuItem = menu.findItem(R.id.goto_current_track);
        if (null != goToCurrentTrackMenuItem) {

            boolean showCurrentTrack = false;
            // goto_current_track is visible only when the service plays this list and it has a
            // valid current index.
            if (null != playlist && null != audioService) {
                boolean isSameList = playlist.isSamePlaylist(audioService.getPlaylist());
                int current = playlist.getCurrentIndex();
                showCurrentTrack = isSameList && -1 != current /* Must be a valid index */;
            }

            goToCurrentTrackMenuItem.setVisible(showCurrentTrack);
        }

        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * Request codes 1 to 3 are the sound types passed by setSoundWithPermission; an empty grant
     * array means the request was cancelled, and the pending request is cleared after every
     * result, including the superclass case.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        switch (requestCode) {
            case 1:
                // If request is cancelled, the result arrays are empty.
                if (grantResults.length > 0
                    && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsSound(pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
                }
                break;

            case 2:
                // If request is cancelled, the result arrays are empty.
                if (grantResults.length > 0
                    && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsSound(pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;

            case 3:
                // If request is cancelled, the result arrays are empty.
                if (grantResults.length > 0
                    && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsSound(pendingTrackIndex, RingtoneManager.TYPE_ALARM);
                }
                break;

            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }

        pendingPermissionType = -1;
        pendingTrackIndex = -1;
    }

    @Override
    protected void onRestart() {
        super.onRestart();

        // Only expandable lists are refreshed on return: an EXPANDED status triggers a new
        // expansion, a SAVED status a load with a one-day max age, and any other status nothing.
        if (playlistExpandable) {
            AdLoader.reset();

            PlaylistStatus ps = Podcast36443_PlaylistManager.getStatus(this);
            if (ps == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            }
            else if (ps == PlaylistStatus.SAVED) {
                loadPlaylist(  24 * 60 * 60 * 1000 /* milliseconds in 24 hours */ );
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
        // Marks that the activity is being recreated for a configuration change; onPause resets
        // it.
        retainedInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        if (null != pendingInfoTrack) {
            outState.putParcelable("GettingTrackInfo", pendingInfoTrack);
        }
        outState.putString("LastBad7Html", lastBadHtml);

        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);

        // The scroll offset is read from the live view only while the info dialog is shown;
        // otherwise the last stored value is not written.
        if (showingTrackInfo && null != infoDialogView) {
            View scrollView = infoDialogView.findViewById(R.id.scrollview);
            if (null != scrollView) {
                scrollY = scrollView.getScrollY();
                outState.putInt("TrackInfoScrollY", scrollY);
            }
        }

        outState.putString("TrackInfoTitle", trackInfoTitle);
        outState.putString("TrackInfoAlbum", trackInfoAlbum);
        outState.putString("TrackInfoArtist", trackInfoArtist);
        outState.putString("TrackInfoYear", trackInfoYear);
        outState.putString("TrackInfoShoutcast", trackInfoShoutcast);
        outState.putString("TrackInfoDescription", trackInfoDescription);

        outState.putBoolean("StartProgressWhenActionReady", this.refreshAnimating);
        outState.putBoolean("NeedRefreshAction", this.refreshVisible);
        outState.putBoolean("PlaylistIsExpandable", this.playlistExpandable);

        outState.putString("StatusText", statusText);
    }

    @Override
    protected void onStart() {
        super.onStart();

        // The play mode is reread on every start so changes made in PodcastPreferences apply on
        // return.
        playerMode = PodcastPreferences.getDefaultPlayMode(this);

        // The audio service is only bound here, not started; playTrackAt starts it when playback
        // begins.
        if (!audioServiceBound && !audioServiceBinding) {
            // Bind an audio service
            audioServiceBinding = true;

            Intent startIntent = new Intent("com.mivorio.dev661033.app945972.audio.action.START", null, this, AudioService.class);
            startIntent.putExtra("com.mivorio.dev661033.app945972.extra.PLAYER_TYPE", 2);

            bindService(startIntent, audioServiceConnection, Context.BIND_AUTO_CREATE);
        }
        if (!audioCacheBound && !audioCacheBinding) {
            // Start and bind an audio cache service
            audioCacheBinding = true;
            // The cache service is started as well as bound, so it survives the unbind in onStop,
            // and BIND_IMPORTANT raises its priority while bound.
            Intent startIntent = new Intent("com.mivorio.dev661033.app945972.AudioCache.action.START", null, getApplicationContext(), AudioCacheService.class);
            startService(startIntent);
            bindService(startIntent, audioCacheConnection, Context.BIND_IMPORTANT | Context.BIND_AUTO_CREATE);
        }
        else if (audioCacheBound && null != audioCache) {
            audioCache.selectFile("audio_cache.dat");
            audioCache.loadFromStorage("Podcast36443_cache.dat");
        }

        if (null == audioCacheReceiver)
        {
            // Add a (local) broadcast receiver for audio cache events
            IntentFilter filter = new IntentFilter("com.mivorio.dev661033.app945972.AudioCache.broadcast.DOWNLOADED");
            filter.addAction("com.mivorio.dev661033.app945972.AudioCache.broadcast.STATUS_CHANGE");
            filter.addAction("com.mivorio.dev661033.app945972.AudioCache.broadcast.ALREADY_IN_CACHE");
            filter.addAction("com.mivorio.dev661033.app945972.AudioCache.broadcast.DELETED");
            filter.addAction("com.mivorio.dev661033.app945972.AudioCache.broadcast.LOADED");
            filter.addAction("com.mivorio.dev661033.app945972.AudioCache.broadcast.CANCELLED");
            filter.addAction("com.mivorio.dev661033.app945972.AudioCache.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            audioCacheReceiver = new AudioCacheServiceReceiver();

            if (null != audioCacheReceiver) {
                // All four receivers use LocalBroadcastManager, so only broadcasts from inside
                // this app's process reach them.
                broadcastManager.registerReceiver(audioCacheReceiver, filter);
            }
        }

        if (null == audioServiceReceiver)
        {
            // Add a broadcast receiver for audio events
            IntentFilter filter = new IntentFilter("com.mivorio.dev661033.app945972.broadcast.STATE_CHANGED");
            filter.addAction("com.mivorio.dev661033.app945972.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.mivorio.dev661033.app945972.broadcast.POSITION_CHANGED");
            filter.addAction("com.mivorio.dev661033.app945972.broadcast.TRACK_CHANGED");
            filter.addAction("com.mivorio.dev661033.app945972.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            audioServiceReceiver = new AudioServiceReceiver();

            if (null != audioServiceReceiver) {
                broadcastManager.registerReceiver(audioServiceReceiver, filter);
            }
        }

        if (null == ringtoneReceiver)
        {
            // Add a broadcast receiver for ringtone events
            IntentFilter filter = new IntentFilter("com.mivorio.dev661033.app945972.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.mivorio.dev661033.app945972.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            ringtoneReceiver = new SetRingtoneReceiver();

            if (null != ringtoneReceiver) {
                broadcastManager.registerReceiver(ringtoneReceiver, filter);
            }
        }

        if (null == playlistReceiver)
        {
            // Add a broadcast receiver for playlist events
            IntentFilter filter = new IntentFilter("com.mivorio.dev661033.app945972.Podcast36443.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.mivorio.dev661033.app945972.Podcast36443.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.mivorio.dev661033.app945972.Podcast36443.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.mivorio.dev661033.app945972.Podcast36443.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.mivorio.dev661033.app945972.Podcast36443.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistReceiver = new PlaylistManagerReceiver();

            if (null != playlistReceiver) {
                broadcastManager.registerReceiver(playlistReceiver, filter);
            }
        }
    }

    /**
     * Tears down in a fixed order: save the playlist, cancel the sync, unbind the player, detach
     * the cache from the adapter, save the cache while the reference still exists, unbind the
     * cache, then unregister receivers and clear view references.
     */
    @Override
    protected void onStop() {
        super.onStop();

        // Save the playlist to disk for later
        if (playlistExpandable && !Podcast36443_PlaylistManager.isSaving(this)) {
            savePlaylist();
        }

        CacheSyncTask ast = infoTask;
        if (null != ast) {
            ast.cancel(true);
            infoTask = null;
        }

        if (audioServiceBound || audioServiceBinding) {
            unbindService(audioServiceConnection);
            audioServiceBound = false;
            audioServiceBinding = false;
        }

        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
        if (null != adapter) {
            adapter.setCacheListener(null);
        }

        // This runs before audioCache is nulled a few lines below, so it still receives the bound
        // cache.
        AudioCacheService.saveCache(this, audioCache);

        if (audioCacheBound || audioCacheBinding) {
            unbindService(audioCacheConnection);
            audioCacheBound = false;
            audioCacheBinding = false;
            audioCache = null;
        }

        // Receivers in place? Then remove them.
        if (null != audioCacheReceiver) {
            broadcastManager.unregisterReceiver(audioCacheReceiver);
            audioCacheReceiver = null;
        }
        if (null != audioServiceReceiver) {
            broadcastManager.unregisterReceiver(audioServiceReceiver);
            audioServiceReceiver = null;
        }
        if (null != ringtoneReceiver) {
            broadcastManager.unregisterReceiver(ringtoneReceiver);
            ringtoneReceiver = null;
        }
        if (null != playlistReceiver) {
            broadcastManager.unregisterReceiver(playlistReceiver);
            playlistReceiver = null;
        }

        trackTitleView = null;
        progressSeekBar = null;

        stopRefreshAnimation();
    }

    @Override
    protected void onToolbarSwatchReady(int color, int statusBarColor) {
        // A color of -1 leaves the stored toolbar color unchanged.
        if (color != -1) {
            toolbarColor = color;
        }
    }

    @Override
    protected void onUserLeaveHint() {}

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    /**
     * Background pass that brings cache entries in line with the disk and the player, and reports
     * whether anything changed so the rows are redrawn only when needed.
     */
    final class CacheSyncTask extends AsyncTask<Void, Void, Boolean> {

        public CacheSyncTask() {}

        @Override
        protected final Boolean doInBackground(Void... unused) {
            boolean changed = false;
            // A local copy, so clearing the field on the main thread does not affect this pass.
            final AudioCacheService audioCache = Podcast36443.this.audioCache;
            final AudioService audioService = Podcast36443.this.audioService;
            if (null != playlist && null != audioCache) {
                // Both flags are read once per pass; the first gates every file check below, the
                // second gates re-queuing.
                boolean requireExternal = StorageUtils.isExternalStorageAllowed();
                boolean autoDownload = StorageUtils.isExternalStorageAvailable();

                if (null != audioService) {
                    final boolean isPlayback = playlist.isSamePlaylist(audioService.getPlaylist());
                    // When the service plays another list, AudioItem.empty() makes thisTrack false
                    // for every row.
                    AudioItem playbackAi = isPlayback ? audioService.getCurrentItem() : AudioItem.empty();

                    int len = playlist.size();
                    // isCancelled is checked for each row so onStop's cancel stops the loop early.
                    for (int playlistIdx = 0; playlistIdx < len && !isCancelled(); playlistIdx++) {
                        AudioItem ai = playlist.getItem(playlistIdx);
                        if (null == ai) {
                            continue;
                        }

                        String fromUri = ai.url;
                        boolean thisTrack = ai.isSameAs(playbackAi);

                        if (audioCache.hasEntry(fromUri)) {
                            CacheItem ci = audioCache.getItem(fromUri);
                            if (ci.saved) {
                                // hasFile is false whenever external storage is not allowed.
                                // Example: a saved entry then gets unsaved even if its file
                                // exists, and a DOWNLOADED entry falls back to NONE.
                                boolean hasFile = requireExternal && cachedFileExists(ci.fileName);
                                if (!hasFile) {
                                    // Update the persisted state
                                    audioCache.setSaved(fromUri, false);
                                    changed = true;
                                }
                            } else if (ci.status == CacheItem.CacheStatus.DOWNLOADED) {
                                boolean hasFile = requireExternal && cachedFileExists(ci.fileName);
                                if (hasFile) {
                                    // Update the persisted state, this file can be saved
                                    audioCache.setSaved(fromUri, true);
                                } else {
                                    audioCache.setState(fromUri, CacheItem.CacheStatus.NONE);
                                }
                                changed = true;
                            }

                            CacheItem.CacheStatus incomingState = ci.status;
                            // Queued entries are handed back to the download queue when storage is
                            // available, but only for remote tracks that are not live streams.
                            if (autoDownload && incomingState == CacheItem.CacheStatus.QUEUED) {
                                if (ai.isRemote() && !ai.type.isLiveStream()) {
                                    audioCache.queueDownload(ai.url, false);
                                }
                            } else if (incomingState == CacheItem.CacheStatus.PLAYING || incomingState == CacheItem.CacheStatus.STREAMING) {
                                // A row marked PLAYING or STREAMING that is not the service's
                                // current track of this list is set to STOPPED.
                                if (!isPlayback || !thisTrack) {
                                    // Mark as stopped if the track is not actually playing
                                    audioCache.setState(fromUri, CacheItem.CacheStatus.STOPPED);
                                    changed = true;
                                }
                            }
                        }

                        // If this is playing, update the status if required
                        if (isPlayback && thisTrack) {
                            if (audioService.isPlaying()) {
                                // Streaming
                                if (audioService.isStreaming()) {
                                    audioCache.setState(fromUri, CacheItem.CacheStatus.STREAMING);
                                } else {
                                    audioCache.setState(fromUri, CacheItem.CacheStatus.PLAYING);
                                }
                                changed = true;
                            } else if (audioService.isPaused()) {
                                audioCache.setState(fromUri, CacheItem.CacheStatus.PAUSED);
                                changed = true;
                            }
                        }
                    }
                } else {
                    // With no service, only the saved and downloaded file state is reconciled;
                    // play states are left as they are.
                    int len = playlist.size();
                    for (int playlistIdx = 0; playlistIdx < len && !isCancelled(); playlistIdx++) {
                        AudioItem ai = playlist.getItem(playlistIdx);
                        if (null == ai) {
                            continue;
                        }

                        String fromUri = ai.url;

                        if (audioCache.hasEntry(fromUri)) {
                            CacheItem ci = audioCache.getItem(fromUri);
                            if (ci.saved) {
                                boolean hasFile = requireExternal && cachedFileExists(ci.fileName);
                                if (!hasFile) {
                                    // Update the persisted state
                                    audioCache.setSaved(fromUri, false);
                                    changed = true;
                                }
                            } else if (ci.status == CacheItem.CacheStatus.DOWNLOADED) {
                                boolean hasFile = requireExternal && cachedFileExists(ci.fileName);
                                if (hasFile) {
                                    // Update the persisted state, this file can be saved
                                    audioCache.setSaved(fromUri, true);
                                } else {
                                    audioCache.setState(fromUri, CacheItem.CacheStatus.NONE);
                                }
                                changed = true;
                            }
                        }
                    }
                }
            }

            return Boolean.valueOf(changed);
        }

        @Override
        protected final void onPostExecute(Boolean result) {
            final boolean completion = isCancelled();
            // Rows are redrawn only for a pass that finished uncancelled and changed something.
            if (!completion && result && null != recyclerView) {
                // Ready to be redisplayed
                RecyclerView.Adapter a = recyclerView.getAdapter();
                if (null != a) {
                    a.notifyDataSetChanged();
                }
            }
        }

        @Override
        protected final void onCancelled() {

        }

    }

    public class SetRingtoneReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Parse the incoming intent
            String action = intent.getAction();

            if (!"com.mivorio.dev661033.app945972.SetRingtoneService.RINGTONE_SET".equals(action)) {
                "com.mivorio.dev661033.app945972.SetRingtoneService.ERROR".equals(action);
            }
        }
    }

    /**
     * Receives the manager's results; a loaded or expanded list replaces the one on screen, takes
     * over the service state, rebuilds the adapter and goes back to the service.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            // Parse the incoming intent
            String action = intent.getAction();

            if ("com.mivorio.dev661033.app945972.Podcast36443.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {

                // Computed before the playlist field is replaced, so it compares against the old
                // list: true when the service has no list or holds the same playlist as before.
                boolean needUpdatePlaylist = null != audioService && (null == audioService.getPlaylist() || audioService.getPlaylist().isSamePlaylist(playlist));

                // Repeat is always reset to OFF on a freshly loaded list, and shuffle takes the
                // value from getShuffleMode.
                Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
                Playlist.ShuffleMode shuffleMode = Podcast36443.this.getShuffleMode();
                Playlist incoming = Podcast36443_PlaylistManager.getCurrentPlaylist();
                if (null != incoming) {
                    playlist = incoming;

                    // Transfer the current shuffle and repeat state to the playlist just loaded
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;

                    // Adopt the AudioService state, if it's initialized and the playlists match.
                    adoptServiceState(playlist);
                    refreshAdapter();
                    savePlaylist();

                    if (needUpdatePlaylist) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 2;
                    }

                    supportInvalidateOptionsMenu();
                }
            }
            else if ("com.mivorio.dev661033.app945972.Podcast36443.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // If the playlist was not loaded, retrieve and expand it
                expandPlaylist();
            }
            else if ("com.mivorio.dev661033.app945972.Podcast36443.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                boolean needUpdatePlaylist = null != audioService && (null == audioService.getPlaylist() || audioService.getPlaylist().isSamePlaylist(playlist));

                Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
                Playlist.ShuffleMode shuffleMode = Podcast36443.this.getShuffleMode();
                Playlist incoming = Podcast36443_PlaylistManager.getCurrentPlaylist();
                if (null != incoming) {
                    playlist = incoming;

                    // Transfer the current shuffle and repeat state to the playlist just loaded
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;

                    // Adopt the AudioService state, if it's initialized and the playlists match.
                    adoptServiceState(playlist);
                    // Unlike the loaded case, no save is sent here, since expandPlaylist already
                    // asked the manager to save after expanding.
                    refreshAdapter();

                    if (needUpdatePlaylist) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 2;
                    }
                    supportInvalidateOptionsMenu();
                }
                // The spinner stops even when no list was available to adopt.
                stopRefreshAnimation();
            }
            else if ("com.mivorio.dev661033.app945972.Podcast36443.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
            }
            else if ("com.mivorio.dev661033.app945972.Podcast36443.PlaylistManager.broadcast.ERROR".equals(action)) {
                String statusVal = intent.getStringExtra("com.mivorio.dev661033.app945972.PlaylistManager.extra.STATUS");
                if (null != statusVal) {
                    // valueOf throws IllegalArgumentException for a status name the enum does not
                    // know.
                    PlaylistStatus status = PlaylistStatus.valueOf(statusVal);
                    switch (status)
                    {
                        default:
                            break;

                        case ERROR_EXPANDING:
                            // Only an expansion error needs handling here, to stop the spinner
                            // started by expandPlaylist.
                            stopRefreshAnimation();
                            break;

                        case ERROR_SAVING:
                        case ERROR_LOADING:
                            break;
                    }
                }
            }
        }
    }

    /**
     * Receives player broadcasts and ignores all of them unless the service is playing the list
     * shown here.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            // Parse the incoming intent
            String action = intent.getAction();

            // Only accept events that apply to the playlist displayed here
            if (!isPlaybackOfPlaylist()) {
                return;
            }

            if ("com.mivorio.dev661033.app945972.broadcast.STATE_CHANGED".equals(action)) {
                // The audio player state has changed
                String state = intent.getStringExtra("com.mivorio.dev661033.app945972.extra.STATE");
                int playerType = intent.getIntExtra("com.mivorio.dev661033.app945972.extra.PLAYER_TYPE", 0);

                RecyclerView.Adapter a = recyclerView.getAdapter();
                if (null != a) {
                    // A state change redraws every row so the play and pause markers follow the
                    // service.
                    a.notifyDataSetChanged();
                }
            }
            else if ("com.mivorio.dev661033.app945972.broadcast.POSITION_CHANGED".equals(action)) {
                // The playback position has changed
                if (null == progressSeekBar) {
                    // Position updates are dropped while no seek bar reference is held.
                    return;
                }

                int position = intent.getIntExtra("com.mivorio.dev661033.app945972.extra.SEEK_POSITION", 0);

                progressSeekBar.setProgress(position);

                if (null == currentTimeView) {
                    currentTimeView = (TextView) findViewById(R.id.time_current);
                }
                if (null != currentTimeView) {
                    currentTimeView.setText(TimeFormatter.formatMillis(position));
                }
            }
            else if ("com.mivorio.dev661033.app945972.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
            }
            else if ("com.mivorio.dev661033.app945972.broadcast.TRACK_CHANGED".equals(action)) {
            }
            else if ("com.mivorio.dev661033.app945972.broadcast.ERROR".equals(action)) {
                String errorMessage = intent.getStringExtra("com.mivorio.dev661033.app945972.extra.ERROR_MESSAGE");
                if (null != errorMessage) {
                    // Player errors replace the track title text, which statusText then keeps
                    // across recreation.
                    setTrackTitle(errorMessage);
                }
            }
        }
    }

    /**
     * Receives cache broadcasts and keeps the row display, toasts and sync passes in step with
     * downloads and deletions.
     */
    public class AudioCacheServiceReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            // Parse the incoming intent
            String action = intent.getAction();

            if ("com.mivorio.dev661033.app945972.AudioCache.broadcast.STATUS_CHANGE".equals(action)) {
                // Status of cache and/or AudioService may have changed without regard to download
                RecyclerView.Adapter a = recyclerView.getAdapter();
                if (null != a) {
                    a.notifyDataSetChanged();
                }
            }
            else if ("com.mivorio.dev661033.app945972.AudioCache.broadcast.DOWNLOADED".equals(action) || "com.mivorio.dev661033.app945972.AudioCache.broadcast.ALREADY_IN_CACHE".equals(action)) {
                String fromUri = intent.getStringExtra("com.mivorio.dev661033.app945972.extra.FROM_URI");
                if (null != fromUri && fromUri.length() > 0 && null != playlist) {
                    playlist.indexOf(fromUri);
                }
            }
            else if ("com.mivorio.dev661033.app945972.AudioCache.broadcast.DELETED".equals(action)) {
                String fromUri = intent.getStringExtra("com.mivorio.dev661033.app945972.extra.FROM_URI");
                if (null != fromUri && fromUri.length() > 0 && null != playlist) {
                    // Notify the UI
                    int index = playlist.indexOf(fromUri);
                    // The deletion toast is shown only when the url belongs to the playlist on
                    // screen.
                    if (index != -1) {
                        String message = getString(R.string.downloaded_file_deleted);
                        Toast.makeText(Podcast36443.this, message, Toast.LENGTH_LONG).show();
                    }
                }
            }
            else if ("com.mivorio.dev661033.app945972.AudioCache.broadcast.LOADED".equals(action)) {
                // Make sure the offline cache state is properly displayed in the UI
                String filename = intent.getStringExtra("com.mivorio.dev661033.app945972.extra.FILENAME");
                // Only this activity's two cache files trigger a new sync pass and a redraw; loads
                // of other files are ignored.
                if (null != filename && (filename.equals("audio_cache.dat") || filename.equals("Podcast36443_cache.dat"))) {
                    infoTask = new CacheSyncTask();
                    if (null != infoTask) {
                        infoTask.execute();
                    }

                    // Notify all items
                    RecyclerView.Adapter a = recyclerView.getAdapter();
                    if (null != a) {
                        a.notifyDataSetChanged();
                    }
                }
            }
            else if ("com.mivorio.dev661033.app945972.AudioCache.broadcast.CANCELLED".equals(action)) {
            }
            else if ("com.mivorio.dev661033.app945972.AudioCache.broadcast.ERROR".equals(action)) {
                String errorMessage = intent.getStringExtra("com.mivorio.dev661033.app945972.extra.ERROR_MESSAGE");
                // Only non-empty error messages are shown.
                if (null != errorMessage && errorMessage.length() > 0) {
                    // Display the errorMessage
                    Toast.makeText(Podcast36443.this, errorMessage, Toast.LENGTH_LONG).show();
                }
            }
        }
    }
}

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
 * The activity is its own click, item-click and context-menu listener, which is why refreshAdapter
 * passes this three times when it creates the PlaylistAdapter.
 */
public class Podcast36447 extends MivorioActivity
        implements View.OnClickListener,
            EpisodeListener.ItemClickListener,
            EpisodeListener.ItemContextMenuListener,
            PlaylistAdapter.AdapterClickListener,
            PlaylistAdapter.AdapterContextListener {

    /**
     * Playlist shown in the list. It stays null until onCreate builds it from the bundled arrays
     * or a playlist manager broadcast supplies one, and it can be swapped for the service's
     * instance on connection, so most callers check it for null first.
     */
    private Playlist playlist;

    private AudioService audioService;
    /**
     * audioServiceBound becomes true only in onServiceConnected, while audioServiceBinding marks a
     * bindService call already in flight so that onStart and playTrack don't bind a second time.
     * onStop clears both after unbinding.
     */
    private boolean audioServiceBound;
    private boolean audioServiceBinding;
    private ServiceConnection audioConnection = new ServiceConnection() {
        public void onServiceConnected(ComponentName className, IBinder service) {
            // The cast assumes the bound service returns a ServiceBinder whose reference points at
            // an AudioService; audioService may still be null if that reference has been cleared,
            // which the checks below allow for.
            ServiceBinder binder = (ServiceBinder) service;
            audioService = (AudioService) binder.serviceReference.get();
            audioServiceBound = true;

            if (	playlist != null &&
                    audioService != null)
            {
                // Works out who owns the playlist: the service's list is adopted when it is the
                // same playlist, ours is installed when the service has none, and otherwise
                // nothing is exchanged.
                Playlist servicePlaylist = audioService.getPlaylist();

                // A null or empty service playlist counts as free. A non-empty playlist that isn't
                // ours is left untouched, so the service keeps playing it and this screen keeps
                // its own copy.
                if (servicePlaylist != null && servicePlaylist.size() != 0) {
                    // The AudioService already has a Playlist - take it over if it is ours
                    if (playlist.isSamePlaylist(servicePlaylist)) {
                        // Sharing the service's object means the track index and player state the
                        // service updates are seen here directly; the adapter is switched to the
                        // same instance so the rows reflect them.
                        playlist = servicePlaylist;
                        audioService.playerType = 2;
                        audioService.setAutoStart(true);

                        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
                        if (adapter != null)
                            adapter.setPlaylist(servicePlaylist);
                    }
                } else {
                    // AudioService doesn't have one or it's empty, so let's give it ours
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 2;
                    audioService.setAutoStart(true);
                }

                // Starts a cache sync pass now that the service's current item is known, so rows
                // for the playing track get PLAYING, STREAMING or PAUSED state.
                cacheTask = new CacheSyncTask();
                if (cacheTask != null)
                    cacheTask.execute();

                // Playback may start only when the service is idle, or when it is paused on some
                // other playlist; a paused track of this playlist is never restarted from here.
                boolean startPlaying = audioService.isStopped()
                        || (audioService.isPaused() && !playlist.isSamePlaylist(audioService.getPlaylist()));
                // An explicit AutoPlayTrack from the intent wins over playFirstOnLoad. Both flags
                // are cleared even when playback did not start, so a later reconnection or adapter
                // refresh can't start it again; for example AutoPlayTrack 3 with the service
                // playing another list leaves both flags cleared and nothing playing.
                if (autoPlayTrack >= 0) {
                    if (startPlaying)
                        playTrack(autoPlayTrack);
                    autoPlayTrack = -1;
                    playFirstOnLoad = false;
                } else if (playFirstOnLoad) {
                    if (startPlaying)
                        playTrack(0);
                    playFirstOnLoad = false;
                }
            }

            // Rebuilds the options menu so the go-to-current-track item reflects whether the
            // service is now playing this playlist.
            supportInvalidateOptionsMenu();
        }

        public void onServiceDisconnected(ComponentName name) {
            // Only the bound flag is cleared; audioService keeps its last value until onDestroy,
            // so code that checks it for null alone may still reach the old service object.
            audioServiceBound = false;
        }
    };

    /**
     * cacheStarted is set as soon as onStart starts and binds the cache service, before the
     * connection arrives, so a second onStart doesn't start it twice; cacheBound is set only by
     * the connection callback.
     */
    private AudioCacheService audioCacheService;
    private boolean cacheBound;
    private boolean cacheStarted;
    private CacheListener cacheListener;
    private ServiceConnection cacheConnection = new ServiceConnection() {
        public void onServiceConnected(ComponentName className, IBinder service) {
            ServiceBinder binder = (ServiceBinder) service;
            audioCacheService = (AudioCacheService) binder.serviceReference.get();
            cacheBound = true;
            // Selects the shared cache file and then loads this screen's own cache file; the
            // LOADED broadcast for either name later triggers another sync pass in
            // AudioCacheServiceReceiver.
            audioCacheService.selectFile("audio_cache.dat");
            audioCacheService.loadFromStorage("Podcast36447_cache.dat");

            // When the service is already playing this playlist, auto-start is switched on again
            // now that cached files can be used.
            if (audioService != null && playlist != null) {
                if (playlist.isSamePlaylist(audioService.getPlaylist()))
                    audioService.setAutoStart(true);
            }

            // Gives the adapter the service as its cache listener so rows can show download state;
            // the adapter may not exist yet, in which case refreshAdapter attaches it later.
            PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
            if (adapter != null) {
                adapter.setCacheListener(audioCacheService);
            }

            // First sync pass after the cache service connects; it reconciles entries with files
            // on disk even if the audio service isn't bound yet.
            cacheTask = new CacheSyncTask();
            if (cacheTask != null)
                cacheTask.execute();
        }
        public void onServiceDisconnected(ComponentName name) {
            // The adapter's listener is cleared as well, so rows stop asking a service that is
            // gone.
            cacheBound = false;
            cacheListener = null;

            PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
            if (adapter != null) {
                adapter.setCacheListener(null);
            }
        }
    };
    /**
     * Each receiver is created and registered in onStart only while its field is null, and onStop
     * unregisters it and nulls the field, which keeps registrations paired across repeated start
     * and stop cycles.
     */
    private SetRingtoneReceiver ringtoneReceiver;
    private PlaylistManagerReceiver playlistReceiver;
    private AudioServiceReceiver audioServiceReceiver;
    private AudioCacheServiceReceiver cacheReceiver;
    /**
     * Local broadcasts stay inside this app's process; all four receivers go through this one
     * manager.
     */
    private LocalBroadcastManager broadcastManager;

    /**
     * Resource id of the app name, looked up once in onCreate; the share paths use it to build a
     * fallback message.
     */
    int appNameResId = -1;

    /**
     * Remember which sound type and which track a permission request is for, because the answer
     * arrives later in onRequestPermissionsResult or onActivityResult. A value of -1 in both means
     * nothing is pending, and every exit path resets them to that.
     */
    private int pendingPermissionType = -1;
    private int pendingPermissionIndex = -1;

    /**
     * Request codes passed to requestPermissions; onRequestPermissionsResult maps them to the
     * sound type values 1, 2 and 4 accepted by setSoundFromTrack and getSoundTypeName.
     */
    private static final int SET_RINGTONE_PERMISSION_REQUEST = 1;
    private static final int SET_NOTIFICATION_PERMISSION_REQUEST = 2;
    private static final int SET_ALARM_PERMISSION_REQUEST = 3;

    /**
     * Request code for the system write-settings screen; onActivityResult matches on it to resume
     * the pending sound request.
     */
    private static final int REQUEST_WRITE_SETTINGS = 50;

    /**
     * Read from PodcastPreferences in every onStart; only PlayMode.DOWNLOAD changes behaviour, in
     * the play button handler.
     */
    private PlayMode playerType = PlayMode.STREAM;

    private boolean playFirstOnLoad; // play first episode when track list is loaded - e.g. on first run
    private int autoPlayTrack = -1; // play this track when track list is loaded

    /**
     * True when the track arrays describe a playlist the playlist manager must expand. It decides
     * whether the refresh action is offered, whether onStop saves the playlist and whether
     * onRestart reloads or re-expands it.
     */
    private boolean playlistExpandable;

    private TextView titleView;
    private SeekBar seekBar;
    private TextView currentTimeView;

    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;

    private boolean blinkVisible;
    private boolean refreshSpinning; // refresh menu item should start spinning when ready
    private boolean needRefreshAction; // the "refresh" action in options should be shown
    private MenuItem refreshMenuItem; // For showing progress indicator

    /**
     * Set when the activity hands over state for a configuration change and cleared again in
     * onPause.
     */
    private boolean retainingConfig;

    /**
     * Created on the thread that constructs the activity, the main thread, so runnables posted
     * from loader callbacks touch dialogs and views on that thread.
     */
    private final Handler handler = new Handler();
    /**
     * Refreshes the seek bar and elapsed-time label from the service and reposts itself through
     * the seek bar every 1000 ms, but only while the service reports playing, so the loop ends by
     * itself after a pause or stop.
     */
    private Runnable positionUpdater = new Runnable() {
        @Override
        public void run() {
            if (audioService != null) {
                if (seekBar != null) {
                    int position = audioService.getPosition();
                    // A position of -1 is treated as having no position: the label reads 0:00
                    // instead of a formatted time.
                    if (position != -1) {
                        seekBar.setProgress(position);

                        // The label is looked up lazily and cached; a null lookup is tolerated and
                        // simply retried on the next tick.
                        if (currentTimeView == null) {
                            currentTimeView = (TextView)findViewById(R.id.time_current);
                        }
                        if (currentTimeView != null)
                            currentTimeView.setText(TimeFormatter.formatMillis(position));
                    } else {
                        seekBar.setProgress(position);

                        if (currentTimeView == null) {
                            currentTimeView = (TextView)findViewById(R.id.time_current);
                        }
                        if (currentTimeView != null)
                            currentTimeView.setText("0:00");
                    }
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(positionUpdater, 1000); // 1s interval
                    }
                }
            }
        }
    };

    /**
     * Each tick flips the elapsed-time label between visible and invisible; nothing happens until
     * currentTimeView has been found by one of the lazy lookups.
     */
    private BlinkTimer blinker = new BlinkTimer(new Runnable() {
        @Override
        public void run() {
            if (currentTimeView != null) {
                currentTimeView.setVisibility(blinkVisible ? View.VISIBLE : View.INVISIBLE);
                blinkVisible = !blinkVisible;
            }
        }
    });

    /**
     * Last text put in the title view, kept so onSaveInstanceState can store it and onCreate can
     * put it back after a configuration change.
     */
    private String statusText;

    /**
     * Contents of the track info dialog (id 2). showTrackInfo fills them, onSaveInstanceState and
     * onCreate carry them across configuration changes, and onPrepareDialog reads them, so the
     * dialog can be rebuilt without fetching again.
     */
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;

    /**
     * True from showTrackInfo until the dialog's OK button or cancel clears it; onPrepareDialog
     * fills dialog 2 only while it is set.
     */
    boolean showingTrackInfo;
    int trackInfoScrollY;
    private View trackInfoView;
    /**
     * Task currently fetching info for pendingTrackInfoItem; cancelling the progress dialog or
     * destroying the activity cancels it.
     */
    InfoTask loadTrackInfoTask;
    /**
     * Item whose info is being fetched. It is saved in the bundle, and on restore its presence
     * makes onCreate request the playlist with a maximum age of 0 instead of one day.
     */
    AudioItem pendingTrackInfoItem;
    /**
     * Url of the live stream whose last status fetch returned no result;
     * isDifferentFromLastBadHtml uses it to skip refetching the same page.
     */
    volatile String lastBadHtml;

    /**
     * Called by the loaders' listeners once info is available. It clears the in-flight markers
     * immediately and then does all dialog work inside a handler post, so the progress dialog is
     * removed and the info dialog shown on the main thread.
     */
    private void showTrackInfo(AudioItem item, AudioResult info) {
        loadTrackInfoTask = null;
        pendingTrackInfoItem = null;

        if (handler != null) {
            final AudioItem infoItem = item;
            final AudioResult result = info;
            handler.post(new Runnable() {
                @Override
                public void run() {
                    removeDialog(3);

                    String title;
                    String shoutcast;

                    // The result is compared by reference with AudioResult.empty(), so only that
                    // exact object, or null, selects the plain-title branch.
                    if (result != null && result != AudioResult.empty()) {
                        String divider = System.getProperty("line.separator");

                        // With a song title the dialog title has two lines: for item title
                        // "Episode 4" and song title "Live set" it becomes "Episode 4", a blank
                        // line, then "Live set". An empty song title leaves just "Episode 4".
                        title = result.getSongTitle().length() > 0 ? infoItem.title + divider + divider + result.getSongTitle() : infoItem.title;
                        // Builds the stream status block one line at a time from the result:
                        // online or offline by whether streamStatus is non-zero, then current and
                        // unique listeners, peak, maximum and bitrate, joined with the platform
                        // line separator.
                        shoutcast = getString(result.streamStatus != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline)
                                + divider + getString(R.string.metadata_current_listeners, result.currentListeners, result.uniqueListeners)
                                + divider + getString(R.string.metadata_peak_listeners, result.peakListeners)
                                + divider + getString(R.string.metadata_max_listeners, result.maxListeners)
                                + divider + getString(R.string.metadata_bitrate, result.bitrate);
                    } else {
                        title = infoItem.title;
                        shoutcast = "";
                    }
                    trackInfoTitle = title;
                    trackInfoShoutcast = shoutcast;
                    // Artist, album and year are blanked so onPrepareDialog hides those sections;
                    // only title, stream status and the item's description can appear.
                    trackInfoArtist = "";
                    trackInfoAlbum = "";
                    trackInfoYear = "";
                    trackInfoDescription = infoItem.description;
                    // Scroll position resets to the top for fresh info; only a restored bundle
                    // carries a different value.
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(2);

                    // A null result for a live stream records its url so the next info request for
                    // the same url goes straight to an empty result without fetching; an empty
                    // result object does not record it.
                    if (infoItem.type.isLiveStream() && result == null)
                        lastBadHtml = infoItem.url;
                }
            });
        }
    }

    /**
     * Decides whether a live stream's status page is worth fetching. A null url returns false, and
     * any url other than the last one that failed returns true; for example after "a" failed, "a"
     * gives false and "b" gives true.
     */
    private boolean isDifferentFromLastBadHtml(String html) {
        if (html == null)
            return false; // don't try again

        return !html.equals(lastBadHtml); // if it's different from our last "no results", then we'll try again
    }

    /**
     * Stores the text before touching the view, so it is saved in the bundle even when the title
     * view isn't in the layout.
     */
    private void setTitleText(String text) {
        statusText = text;

        if (titleView == null) {
            titleView = (TextView)findViewById(R.id.track_title);
        }
        if (titleView != null)
            titleView.setText(text);
    }

    /**
     * Builds the share text for an item and wraps it in the listening_to format. With no title the
     * url alone is used; with a title, any album, artist and date follow in parentheses and the
     * url after a space. For title "Intro", album "Show" and artist "Host" the text is "Intro
     * (Show, Host) " followed by the url; a null item gives the format applied to an empty string.
     */
    private String describeNowPlaying(AudioItem item) {
        String text = "";

        if (item != null) {
            String title = item.title;
            if (title == null || title.length() <= 0) {
                // No track name, so fall back to the URI
                String uri = item.url;
                if (uri != null && uri.length() > 0) {
                    text = item.url;
                }
            } else {
                String trackInfo = title;

                String album = item.album;
                String artist = item.artist;
                String year = item.date;
                boolean hasAlbum = album != null && album.length() > 0;
                boolean hasArtist = artist != null && artist.length() > 0;
                boolean hasYear = year != null && year.length() > 0;

                // Fields are joined with ", " in the order album, artist, date, and the
                // parentheses are added only when at least one is non-empty, so a bare title gives
                // "Intro " followed by the url.
                if (hasAlbum || hasArtist || hasYear) {
                    trackInfo += " (";

                    Date parsedDate;

                    if (hasAlbum) {
                        trackInfo += album;

                        if (hasArtist) {
                            trackInfo += ", " + artist;
                        }

                        if (hasYear) {
                            // The date string goes through DateParser and is rendered as an
                            // abbreviated locale date by DateUtils, so the shown form depends on
                            // the device locale.
                            parsedDate = DateParser.parse(year);
                            trackInfo += ", " + DateUtils.formatDateTime(this, parsedDate.getTime(), DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL);
                        }
                    } else if (hasArtist) {
                        trackInfo += artist;

                        if (hasYear) {
                            parsedDate = DateParser.parse(year);
                            trackInfo += ", " + DateUtils.formatDateTime(this, parsedDate.getTime(), DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL);
                        }
                    } else if (hasYear) {
                        parsedDate = DateParser.parse(year);
                        trackInfo += DateUtils.formatDateTime(this, parsedDate.getTime(), DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL);
                    }
                    trackInfo += ")";
                }

                if (trackInfo.length() > 0)
                    text = trackInfo + " " + item.url;
                else
                    text = item.url;
            }
        }

        return getString(R.string.listening_to, text);
    }

    /**
     * Runs a set-as-sound request once storage writing is allowed. The type and index are stored
     * first, because the permission answer comes back asynchronously; if permission is already
     * granted the request runs now and the pending fields are cleared.
     */
    private void setSoundWithPermission(final int permissionType, final int index) {
        pendingPermissionType = permissionType;
        pendingPermissionIndex = index;

        if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
            // Should we show an explanation?
            if (ActivityCompat.shouldShowRequestPermissionRationale(this,
                    Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                // Show an explanation to the user *asynchronously* -- don't block
                // this thread waiting for the user's response! After the user
                // sees the explanation, try again to request the permission.
                String message = getString(R.string.file_save_permission_request);
                // After an earlier refusal the system asks for a rationale first: OK sends the
                // real request, while Cancel, the back key or dismissing it drop the pending
                // request.
                showPermissionRationale(message, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_POSITIVE:
                                // The request code is the stored pending type, which equals
                                // permissionType here, so onRequestPermissionsResult can map it to
                                // the sound type.
                                ActivityCompat.requestPermissions(Podcast36447.this,
                                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                        pendingPermissionType);
                                break;
                            case DialogInterface.BUTTON_NEGATIVE:
                            default:
                                pendingPermissionType = -1;
                                pendingPermissionIndex = -1;
                                break;
                        }
                    }
                }, new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        pendingPermissionType = -1;
                        pendingPermissionIndex = -1;
                    }
                });
            } else {
                // No explanation needed, we can request the permission.
                ActivityCompat.requestPermissions(this,
                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                        permissionType);
            }
        } else {
            // The permission request codes map to sound type values as 1 to 1, 2 to 2 and 3 to 4,
            // the values getSoundTypeName understands; an unknown code does nothing but still
            // clears the pending request.
            switch (permissionType) {
                case SET_RINGTONE_PERMISSION_REQUEST:
                    setSoundFromTrack(index, 1);
                    break;
                case SET_NOTIFICATION_PERMISSION_REQUEST:
                    setSoundFromTrack(index, 2);
                    break;
                case SET_ALARM_PERMISSION_REQUEST:
                    setSoundFromTrack(index, 4);
                    break;
            }
            pendingPermissionType = -1;
            pendingPermissionIndex = -1;
        }
    }

    /**
     * Asks the user to grant system settings writing through the system screen. The pending type
     * and index are kept, because the outcome only arrives in onActivityResult, which resumes with
     * setSoundWithPermission when the permission now holds.
     */
    private void requestWriteSettingsPermission(final int permissionType, final int index) {
        pendingPermissionType = permissionType;
        pendingPermissionIndex = index;

        String message = getString(R.string.write_settings_permission_request);
        showPermissionRationale(message, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                switch (which) {
                    case DialogInterface.BUTTON_POSITIVE:
                        Intent intent = new Intent(android.provider.Settings.ACTION_MANAGE_WRITE_SETTINGS);
                        // The package data makes the settings screen open on this app's own entry
                        // instead of a list of apps.
                        intent.setData(Uri.parse("package:com.mivorio.dev661033.app945972"));
                        startActivityForResult(intent, REQUEST_WRITE_SETTINGS);
                        break;
                    case DialogInterface.BUTTON_NEGATIVE:
                    default:
                        pendingPermissionType = -1;
                        pendingPermissionIndex = -1;
                        break;
                }
            }
        }, new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
                pendingPermissionType = -1;
                pendingPermissionIndex = -1;
            }
        });
    }

    /**
     * One listener serves both buttons; callers switch on the button constant, and the separate
     * cancel listener covers dismissing the dialog without pressing either button.
     */
    private void showPermissionRationale(String message, DialogInterface.OnClickListener okListener, DialogInterface.OnCancelListener cancelListener) {
        new android.support.v7.app.AlertDialog.Builder(this)
                .setMessage(message)
                .setPositiveButton(android.R.string.ok, okListener)
                .setNegativeButton(android.R.string.cancel, okListener)
                .setOnCancelListener(cancelListener)
                .create()
                .show();
    }

    /**
     * Starts playback of one row. The playlist cursor is moved first, then the row's item is
     * fetched from the adapter; nothing is sent when the adapter has no item there or the audio
     * service isn't bound yet.
     */
    private void playTrack(int selectedIndex) {
        if (playlist != null) {
            playlist.setCurrentIndex(selectedIndex);
        }

        int startIndex = selectedIndex;
        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();

        AudioItem item = null;
        if (adapter != null) {
            item = (AudioItem) adapter.getItem(selectedIndex);
        }
        if (item != null) {
            if (audioService != null) {
                // The service gets this playlist, the player type value used by every path on this
                // screen, and auto-start before the play action is sent.
                audioService.setPlaylist(playlist);
                audioService.playerType = 2;
                audioService.setAutoStart(true);
                Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                intent.putExtra("com.mivorio.dev661033.app945972.extra.TRACK_INDEX", startIndex);

                // A stored download progress of 0 or more for the url is sent as SEEK_TO, so
                // playback resumes where it was left; a negative value means none is stored and no
                // seek is requested.
                if (audioCacheService != null) {
                    int downloadProgress = audioCacheService.getProgress(item.url);
                    if (downloadProgress >= 0) {
                        intent.putExtra("com.mivorio.dev661033.app945972.extra.SEEK_TO", downloadProgress);
                    }
                }

                // startService delivers the play action even while the activity is bound, and
                // keeps the service running independently of the binding.
                startService(intent);

                // Dropping the cached title view forces the next setTitleText to look it up again.
                titleView = null;
                // Binding with the play intent covers the case where the connection was lost or
                // never made; the binding flag stops onStart from binding again meanwhile.
                if (!audioServiceBound) {
                    audioServiceBinding = true;
                    bindService(intent, audioConnection, Context.BIND_AUTO_CREATE);
                }
            }
        }
   }

    /**
     * Hands a track to SetRingtoneService for use as ringtone, notification or alarm sound. Each
     * failed precondition shows its own toast: external storage not mounted, no playlist, an
     * invalid index, a live stream, or a ringtone request on a device without a phone radio.
     */
    private void setSoundFromTrack(int index, int ringtoneType) {
        String extStorageState = Environment.getExternalStorageState();
        boolean canUseExternalStorage = Environment.MEDIA_MOUNTED.equals(extStorageState);

        if (canUseExternalStorage) {
            if (playlist != null) {

                AudioItem item = null;
                if (playlist.isValidIndex(index))
                    item = playlist.getItem(index);
                if (item != null) {
                    if (item.type.isLiveStream()) {
                        String typeString = getSoundTypeName(ringtoneType);
                        String message = getString(R.string.unable_to_set_live_stream, typeString);
                        Toast.makeText(this, message, Toast.LENGTH_LONG).show();
                    } else {
                        boolean showError = false;
                        TelephonyManager telephonyManager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
                        if (telephonyManager != null) {
                            // PHONE_TYPE_NONE marks a device without a phone radio, where only
                            // type 1 is refused; notification and alarm sounds still go through,
                            // and a missing telephony service refuses nothing.
                            boolean isPhone = telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;

                            if (!isPhone) {
                                showError = ringtoneType == 1;
                            }
                        }

                        if (showError) {
                            Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                        } else {
                            // The service receives the item itself, the playlist's folder and the
                            // type value, and reports back through the RINGTONE_SET or ERROR
                            // broadcasts that SetRingtoneReceiver listens for.
                            Intent intent = new Intent(this, SetRingtoneService.class);
                            intent.putExtra("com.mivorio.dev661033.app945972.SetRingtoneService.AUDIO_ITEM", item);
                            intent.putExtra("com.mivorio.dev661033.app945972.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                            intent.putExtra("com.mivorio.dev661033.app945972.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
                            startService(intent);
                        }
                    }
                } else {
                    Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                }

            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        } else {
            String typeString = getSoundTypeName(ringtoneType);
            String message = getString(R.string.unable_to_set_no_external_storage, typeString);
            Toast.makeText(this, message, Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Maps the sound type values 1, 2 and 4 to their display names; any other value throws
     * IllegalArgumentException, so callers pass only these three.
     */
    private String getSoundTypeName(int type) {
        int typeNameId;
        switch (type) {
            case 1:
                typeNameId = R.string.ringtone;
                break;
            case 2:
                typeNameId = R.string.notification_sound;
                break;
            case 4:
                typeNameId = R.string.alarm_sound;
                break;
            default:
                throw new IllegalArgumentException("Invalid type: " + type);
        }
        return getString(typeNameId);
    }

    /**
     * Shuffle mode applied to playlists built in onCreate and expandPlaylist, to playlists taken
     * from the playlist manager, and read by the shuffle indicator toggle.
     */
    private Playlist.ShuffleMode getShuffleMode() {
        Playlist.ShuffleMode result = Playlist.ShuffleMode.SEQUENTIAL;

        if (result == null) {
            if (playlist != null)
                return playlist.shuffleMode;
            if (audioService != null)
                return audioService.getShuffleMode();
            result = Playlist.ShuffleMode.SEQUENTIAL;
        }

        return result;
    }

    /**
     * Applies a repeat mode to the bound service and the playlist, persists it, and shows the
     * message as a toast when there is one. A null or empty message, as the options menu passes,
     * changes the mode silently.
     */
    private void setRepeatMode(Playlist.RepeatMode mode, String message) {
        if (audioService != null)
            audioService.setRepeatMode(mode);
        if (playlist != null)
            playlist.repeatMode = mode;

        // The preference file is named after the sound board activity and the mode is stored by
        // enum name under REPEAT_MODE; commit writes synchronously on the calling thread.
        SharedPreferences prefs = getSharedPreferences("com.mivorio.dev661033.app945972.SoundBoardActivity", Context.MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("REPEAT_MODE", mode.name());
                editor.commit();
            }
        }

        if (message != null && message.length() > 0) {
            // One Toast object is created lazily and reused, so quick repeated taps replace the
            // text of the visible toast instead of queuing new ones.
            if (toast == null)
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);

            if (message != null && message.length() > 0) {
                if (toast != null) {
                    toast.setText(message);
                    toast.show();
                }
            }
        }
    }

    /**
     * True only when the bound service currently holds the same playlist as this screen; the
     * previous and next buttons and AudioServiceReceiver depend on it.
     */
    private boolean isPlayingPlaylist() {
        return audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist());
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Podcast36447_activity_title);
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Podcast";
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    @Override
    protected void onToolbarSwatchReady(int swatchColor, int titleTextColor) {
        // A swatch of -1 is treated as none and leaves the previous toolbar colour in place.
        if (swatchColor != -1) {
            toolbarColor = swatchColor;
        }
    }

    private int toolbarColor;

    private Toast toast = null;

    private int textColor = -536870913;
    private int secondaryTextColor = -536870913;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Fetched before any receiver is registered in onStart, which uses it unconditionally.
        broadcastManager = LocalBroadcastManager.getInstance(this);

        setToolbarTitle(R.string.Podcast36447_activity_title);

        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        // Row changes don't alter the RecyclerView's own size, which lets it skip re-measuring
        // itself on adapter updates.
        recyclerView.setHasFixedSize(true);

        // use a linear layout manager
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        boolean restoreTrackInfo = false;

        // Looked up only once per instance; -1 is the unset value.
        if (appNameResId == -1) {
            appNameResId = ResourceNames.getAppNameResId(this);
        }

        // Restores the track info dialog state, the title text and the refresh action flags; the
        // keys must match those written in onSaveInstanceState.
        if (savedInstanceState != null) {
            showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            lastBadHtml = savedInstanceState.getString("LastBad7Html");
            pendingTrackInfoItem = savedInstanceState.getParcelable("GettingTrackInfo");
            // An item that was still being fetched at save time marks this as a restore, which
            // later stops the playlist from being treated as possibly stale.
            restoreTrackInfo = pendingTrackInfoItem != null;
            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);

            statusText = savedInstanceState.getString("StatusText");
            // Putting the saved text back through setTitleText also refills statusText for the
            // next save.
            if (statusText != null)
                setTitleText(statusText);

            refreshSpinning = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }

        Intent intent = getIntent();
        boolean fromNotification = false;
        if (intent != null) {
            // AutoPlayTrack defaults to -1, meaning no requested track; any value of 0 or more is
            // played once the playlist and service are both ready.
            autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
            fromNotification = intent.getBooleanExtra("fromNotification", false);
        }
        // Auto-play of the first episode happens only on a fresh launch that didn't come from the
        // notification; a restored instance or a notification tap just shows the list.
        playFirstOnLoad = savedInstanceState == null && !fromNotification; // play first episode when track list is loaded - e.g. on first run

        // While the playlist manager is busy its result will arrive by broadcast, so nothing is
        // loaded or built here.
        if (!Podcast36447_PlaylistManager.isLoading(this)) {
            playlistExpandable = Playlist.isExpandable(this, R.array.Podcast36447_track_types, R.array.Podcast36447_track_files);

            if (playlistExpandable) {
                needRefreshAction = true;
                // The one-day maximum age, 86400000 ms, applies only when no track info dialog is
                // involved; with a dialog showing or being restored the request passes 0 instead.
                boolean mightBeStale = !showingTrackInfo && !restoreTrackInfo;
                loadPlaylistIfStale(mightBeStale ? 86400000L : 0);
            } else {
                // We can directly expand playlist from bundled files
                Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
                // The id must be the same string expandPlaylist uses, because isSamePlaylist
                // comparisons with the service and other screens depend on it.
                expander.id = "Podcast36447/podcast_playlist_945972_661033_36447";
                expander = expander.addTracks(this, R.array.Podcast36447_track_files, R.array.Podcast36447_track_titles, R.array.Podcast36447_track_descriptions, R.array.Podcast36447_track_types);
                expander.expandMode = Playlist.ExpandMode.MANUAL;
                Playlist.ShuffleMode mode = getShuffleMode();
                expander.shuffleMode = mode;
                expander.repeatMode = Playlist.RepeatMode.OFF;
                expander.itemClassName = "com.mivorio.dev661033.app945972.Podcast36447_Episode";
                // A bundled playlist is complete here, so the adapter is filled right away and no
                // refresh action is offered.
                playlist = expander.build();
                refreshAdapter();

            }
        } else {
            // On a fresh start the expandable flag is computed here; after a restore the bundle
            // already supplied it.
            if (savedInstanceState == null)
                needRefreshAction = playlistExpandable = Playlist.isExpandable(this, R.array.Podcast36447_track_types, R.array.Podcast36447_track_files);

            // If the manager is expanding, the refresh spinner starts, or is deferred until the
            // menu item exists.
            if (Podcast36447_PlaylistManager.isExpanding(this))
                startRefreshIndicator();
        }

        // Hardware volume keys then adjust the music stream while this screen is in front, even
        // when nothing is playing.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        AdLoader.loadAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));

        // Records the rotation the screen was created in.
        Display display = ((WindowManager) getSystemService(WINDOW_SERVICE)).getDefaultDisplay();
        if (display != null) {
            lastRotation = display.getRotation();
        }
    }

    private int lastRotation = -1;

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        AdLoader.loadAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    /**
     * One checker is shared by every instance of this activity because the field is static.
     */
    private static MivorioActivity.ParentReachabilityChecker parentChecker = new MivorioActivity.ParentReachabilityChecker();

    @Override
    public String[] getParentClassNamesArray() {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected boolean isParentReachable() {
        return parentChecker.isReachable(this, "material");
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    /**
     * The playlist travels to the manager through the static shared slot, which must be set before
     * the SAVE intent is started; the manager writes it to Podcast36447_playlist.json.
     */
    private void savePlaylist() {
        Intent intent = new Intent("com.mivorio.dev661033.app945972.Podcast36447.PlaylistManager.action.SAVE", null, this, Podcast36447_PlaylistManager.class);
        intent.putExtra("com.mivorio.dev661033.app945972.PlaylistManager.extra.FILENAME", "Podcast36447_playlist.json");

        Podcast36447_PlaylistManager.setSharedPlaylist(playlist);
        startService(intent);
    }

    /**
     * Asks the playlist manager to rebuild the playlist from the resource arrays. The shared slot
     * gets an empty playlist carrying the id, expand mode, shuffle, repeat and item class, and the
     * manager saves the result after expanding. The spinner runs until the EXPANDED or
     * ERROR_EXPANDING broadcast, or onStop.
     */
    private void expandPlaylist() {
        Intent intent = new Intent("com.mivorio.dev661033.app945972.Podcast36447.PlaylistManager.action.EXPAND", null, getApplicationContext(), Podcast36447_PlaylistManager.class);

        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
        expander.id = "Podcast36447/podcast_playlist_945972_661033_36447";
        expander.expandMode = Playlist.ExpandMode.MANUAL;
        Playlist.ShuffleMode mode = getShuffleMode();
        expander.shuffleMode = mode;
        expander.repeatMode = Playlist.RepeatMode.OFF;
        expander.itemClassName = "com.mivorio.dev661033.app945972.Podcast36447_Episode";

        Podcast36447_PlaylistManager.setSharedPlaylist(expander.build());

        intent.putExtra("com.mivorio.dev661033.app945972.PlaylistManager.extra.FILES_RES_ID", R.array.Podcast36447_track_files);
        intent.putExtra("com.mivorio.dev661033.app945972.PlaylistManager.extra.TITLES_RES_ID", R.array.Podcast36447_track_titles);
        intent.putExtra("com.mivorio.dev661033.app945972.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Podcast36447_track_descriptions);
        intent.putExtra("com.mivorio.dev661033.app945972.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Podcast36447_track_types);
        intent.putExtra("com.mivorio.dev661033.app945972.PlaylistManager.extra.FILENAME", "Podcast36447_playlist.json");
        intent.putExtra("com.mivorio.dev661033.app945972.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);

        startService(intent);

        startRefreshIndicator();
    }

    /**
     * Asks the manager to load the saved JSON playlist with the given maximum age in milliseconds;
     * the answer arrives as PLAYLIST_LOADED or PLAYLIST_NOT_LOADED, and the latter triggers
     * expandPlaylist.
     */
    private void loadPlaylistIfStale(long maxAge) {
        Intent intent = new Intent("com.mivorio.dev661033.app945972.Podcast36447.PlaylistManager.action.LOAD", null, this, Podcast36447_PlaylistManager.class);
        intent.putExtra("com.mivorio.dev661033.app945972.PlaylistManager.extra.FILENAME", "Podcast36447_playlist.json");
        intent.putExtra("com.mivorio.dev661033.app945972.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAge);

        startService(intent);
    }

    /**
     * Puts the current playlist into the list, restores the saved scroll position and runs any
     * pending auto-play; it is called after onCreate builds a bundled playlist and after each
     * manager broadcast that supplies one.
     */
    private void refreshAdapter() {
        if (recyclerView == null)
            return;

        // The adapter is created once with the cache service, which may still be null; later calls
        // only swap its playlist and attach the cache listener once the service is bound.
        if (recyclerView.getAdapter() == null) {
            recyclerView.setAdapter(new PlaylistAdapter(this, this, this, playlist, audioCacheService, R.layout.podcast_list_row_podcast36447));
        } else {
            PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
            if (adapter != null) {
                adapter.setPlaylist(playlist);

                if (audioCacheService != null)
                    adapter.setCacheListener(audioCacheService);
            }
        }

        // The index comes from saveListState, which stores the first fully visible row; 0 is used
        // when nothing was saved.
        SharedPreferences prefs = getPreferences(MODE_PRIVATE);
        if (prefs != null) {
            int listIndex = prefs.getInt("listIndex", 0);
            if (layoutManager != null) {
                layoutManager.scrollToPosition(listIndex);
            }
        }

        // Same start rule as the audio connection callback: play when the service is stopped, or
        // paused on a different playlist. Whichever of the two runs first with both a playlist and
        // a service consumes the flags.
        if (playlist != null && audioService != null) {
            boolean startPlaying = false;

            if (autoPlayTrack >= 0) {
                boolean playingOurs = playlist.isSamePlaylist(audioService.getPlaylist());

                if (audioService.isStopped()) {
                    startPlaying = true;
                } else if (audioService.isPaused()) {
                    startPlaying = !playingOurs;
                }
                if (startPlaying)
                    playTrack(autoPlayTrack);
                autoPlayTrack = -1;
                playFirstOnLoad = false;
            } else if (playFirstOnLoad) {
                boolean playingOurs = playlist.isSamePlaylist(audioService.getPlaylist());

                if (audioService.isStopped()) {
                    startPlaying = true;
                } else if (audioService.isPaused()) {
                    startPlaying = !playingOurs;
                }
                if (startPlaying)
                    playTrack(0);
                playFirstOnLoad = false;
            }
        }
    }

    @Override
    protected void onStart() {
        super.onStart();

        // Preferences can change while the screen is stopped, so the play mode is re-read on every
        // start.
        playerType = PodcastPreferences.getDefaultPlayMode(this);

        // The audio service is bound with its START action and player type 2; the binding flag
        // prevents a second bind while one is pending.
        if (!audioServiceBound && !audioServiceBinding) {
            audioServiceBinding = true;
            Intent intent = new Intent("com.mivorio.dev661033.app945972.audio.action.START", null, this, AudioService.class);
            intent.putExtra("com.mivorio.dev661033.app945972.extra.PLAYER_TYPE", 2);
            bindService(intent, audioConnection, Context.BIND_AUTO_CREATE);
        }

        // The cache service is started as well as bound, so unbinding in onStop doesn't end it
        // while downloads run; BIND_IMPORTANT raises the bound service's priority. A later start
        // with the service still bound only reloads the two cache files.
        if (!cacheBound && !cacheStarted) {
            cacheStarted = true;
            Context context = getApplicationContext();
            Intent intent = new Intent("com.mivorio.dev661033.app945972.AudioCache.action.START", null, context, AudioCacheService.class);
            startService(intent);
            bindService(intent, cacheConnection, Context.BIND_IMPORTANT | Context.BIND_AUTO_CREATE);
        } else {
            if (cacheBound && audioCacheService != null) {
                audioCacheService.selectFile("audio_cache.dat");
                audioCacheService.loadFromStorage("Podcast36447_cache.dat");
            }
        }

        // Receivers are registered here and not in onCreate so broadcasts arrive only while the
        // screen is visible; onStop removes them.
        if (cacheReceiver == null) {
            IntentFilter cacheFilter = new IntentFilter("com.mivorio.dev661033.app945972.AudioCache.broadcast.DOWNLOADED");
            cacheFilter.addAction("com.mivorio.dev661033.app945972.AudioCache.broadcast.STATUS_CHANGE");
            cacheFilter.addAction("com.mivorio.dev661033.app945972.AudioCache.broadcast.ALREADY_IN_CACHE");
            cacheFilter.addAction("com.mivorio.dev661033.app945972.AudioCache.broadcast.DELETED");
            cacheFilter.addAction("com.mivorio.dev661033.app945972.AudioCache.broadcast.LOADED");
            cacheFilter.addAction("com.mivorio.dev661033.app945972.AudioCache.broadcast.CANCELLED");
            cacheFilter.addAction("com.mivorio.dev661033.app945972.AudioCache.broadcast.ERROR");

            cacheFilter.addCategory(Intent.CATEGORY_DEFAULT);
            cacheReceiver = new AudioCacheServiceReceiver();
            if (cacheReceiver != null)
                broadcastManager.registerReceiver(cacheReceiver, cacheFilter);

        }

        if (audioServiceReceiver == null) {
            IntentFilter filter = new IntentFilter("com.mivorio.dev661033.app945972.broadcast.STATE_CHANGED");
            filter.addAction("com.mivorio.dev661033.app945972.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.mivorio.dev661033.app945972.broadcast.POSITION_CHANGED");
            filter.addAction("com.mivorio.dev661033.app945972.broadcast.TRACK_CHANGED");
            filter.addAction("com.mivorio.dev661033.app945972.broadcast.ERROR");

            filter.addCategory(Intent.CATEGORY_DEFAULT);
            audioServiceReceiver = new AudioServiceReceiver();
            if (audioServiceReceiver != null)
                broadcastManager.registerReceiver(audioServiceReceiver, filter);
        }

        if (ringtoneReceiver == null) {
            IntentFilter setRingtoneFilter = new IntentFilter("com.mivorio.dev661033.app945972.SetRingtoneService.RINGTONE_SET");
            setRingtoneFilter.addAction("com.mivorio.dev661033.app945972.SetRingtoneService.ERROR");
            setRingtoneFilter.addCategory(Intent.CATEGORY_DEFAULT);

            ringtoneReceiver = new SetRingtoneReceiver();
            if (ringtoneReceiver != null)
                broadcastManager.registerReceiver(ringtoneReceiver, setRingtoneFilter);
        }

        if (playlistReceiver == null) {
            IntentFilter filter = new IntentFilter("com.mivorio.dev661033.app945972.Podcast36447.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.mivorio.dev661033.app945972.Podcast36447.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.mivorio.dev661033.app945972.Podcast36447.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.mivorio.dev661033.app945972.Podcast36447.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.mivorio.dev661033.app945972.Podcast36447.PlaylistManager.broadcast.ERROR");

            filter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistReceiver = new PlaylistManagerReceiver();
            if (playlistReceiver != null)
                broadcastManager.registerReceiver(playlistReceiver, filter);
        }

    }

    @Override
    protected void onRestart() {
        super.onRestart();

        // Only expandable playlists are refreshed on return. An EXPANDED status is expanded again,
        // while SAVED reloads the file unless it is under a day old; any other status leaves the
        // list as it is.
        if (playlistExpandable) {
            AdLoader.reset();
            PlaylistStatus status = Podcast36447_PlaylistManager.getStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            } else if (status == PlaylistStatus.SAVED) {
                loadPlaylistIfStale(86400000L);
            }
        }
    }

    @Override
    protected void onStop() {
        super.onStop();

        // The playlist is saved on each stop unless a save is already in progress, so the next
        // start can load it from the file.
        if (playlistExpandable && !Podcast36447_PlaylistManager.isSaving(this))
            savePlaylist();

        // Cancelling the sync task also stops its onPostExecute from touching the adapter after
        // the screen stops.
        if (cacheTask != null) {
            cacheTask.cancel(true);
            cacheTask = null;
        }

        // Unbinding covers a bind still in flight as well as a completed one, so no connection
        // outlives the visible period.
        if (audioServiceBound || audioServiceBinding) {
            unbindService(audioConnection);
            audioServiceBound = false;
            audioServiceBinding = false;
        }

        // Detaching the cache listener before dropping the service keeps rows from querying it
        // after unbinding.
        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
        if (adapter != null) {
            adapter.setCacheListener(null);
        }

        // The cache is persisted before the service reference is cleared.
        AudioCacheService.saveCache(this, audioCacheService);

        if (cacheBound || cacheStarted) {
            unbindService(cacheConnection);
            cacheBound = false;
            cacheStarted = false;
            audioCacheService = null;
        }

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

        // Views are dropped so lazy lookups find fresh ones after a restart.
        titleView = null;
        seekBar = null;

        stopRefreshIndicator();
    }

    @Override
    protected void onDestroy() {
        // A running info fetch is cancelled so its listener doesn't post dialogs for a destroyed
        // activity.
        if (loadTrackInfoTask != null) {
            loadTrackInfoTask.cancel(true);
            loadTrackInfoTask = null;
        }
        pendingTrackInfoItem = null;
        audioService = null;
        super.onDestroy();
    }

    /**
     * Persists the first fully visible row, or 0 when no row is fully visible, plus the player
     * state name and current track index when a playlist exists. refreshAdapter reads listIndex
     * back on the next fill.
     */
    private void saveListState() {
        if (layoutManager != null) {
            int listIndex = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (listIndex == RecyclerView.NO_POSITION)
                listIndex = 0;

            SharedPreferences prefs = getPreferences(MODE_PRIVATE);
            if (prefs != null) {
                SharedPreferences.Editor editor = prefs.edit();
                if (editor != null) {
                    editor.putInt("listIndex", listIndex);

                    if (playlist != null) {
                        editor.putString("playerState", playlist.playerState.name());
                        editor.putInt("currentTrack", playlist.getCurrentIndex());
                    }
                    editor.commit();
                }
            }
        }
    }

    @Override
    protected void onPause() {
        super.onPause();

        // Saving in onPause captures the scroll position before the activity can be killed.
        saveListState();

        retainingConfig = false;
    }

    @Override
    public void onSaveInstanceState(Bundle savedInstanceState) {
        super.onSaveInstanceState(savedInstanceState);

        // Only a fetch still in progress is stored; onCreate uses its presence to detect a restore
        // of the track info dialog.
        if (pendingTrackInfoItem != null)
            savedInstanceState.putParcelable("GettingTrackInfo", pendingTrackInfoItem);

        // The key string must match the one onCreate reads.
        savedInstanceState.putString("LastBad7Html", lastBadHtml);

        savedInstanceState.putBoolean("ShowingTrackInfo", showingTrackInfo);

        // The current scroll offset of the info dialog is saved only while it is showing;
        // otherwise trackInfoScrollY keeps its last value and is not written.
        if (showingTrackInfo) {
            if (trackInfoView != null) {
                View scrollView = trackInfoView.findViewById(R.id.scrollview);
                if (scrollView != null) {
                    trackInfoScrollY = scrollView.getScrollY();
                    savedInstanceState.putInt("TrackInfoScrollY", trackInfoScrollY);
                }
            }
        }

        savedInstanceState.putString("TrackInfoTitle", trackInfoTitle);
        savedInstanceState.putString("TrackInfoAlbum", trackInfoAlbum);
        savedInstanceState.putString("TrackInfoArtist", trackInfoArtist);
        savedInstanceState.putString("TrackInfoYear", trackInfoYear);
        savedInstanceState.putString("TrackInfoShoutcast", trackInfoShoutcast);
        savedInstanceState.putString("TrackInfoDescription", trackInfoDescription);

        savedInstanceState.putBoolean("StartProgressWhenActionReady", refreshSpinning);
        savedInstanceState.putBoolean("NeedRefreshAction", needRefreshAction);
        savedInstanceState.putBoolean("PlaylistIsExpandable", playlistExpandable);

        savedInstanceState.putString("StatusText", statusText);
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    /**
     * Creates the two managed dialogs: 2 shows track info and 3 is the progress dialog shown while
     * info loads. Their contents are filled or started in onPrepareDialog, which runs before each
     * showing.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        switch (id) {
            case 2:
                // Track info
                LayoutInflater inflater = LayoutInflater.from(this);

                // The inflated view is kept in a field because onPrepareDialog and
                // onSaveInstanceState look up its children later.
                trackInfoView = inflater.inflate(R.layout.audio_track_info, null);
                return new android.support.v7.app.AlertDialog.Builder(this)
                        .setView(trackInfoView)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                // Both closing paths clear the flag, so the dialog isn't filled
                                // again or recreated after a configuration change.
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
            case 3: {
                // For fetching track info
                ProgressDialog progress = new ProgressDialog(this);
                progress.setMessage(getString(R.string.getting_track_info));
                progress.setIndeterminate(true);
                // Cancelling the progress dialog cancels the running fetch and forgets the pending
                // item, so a late result doesn't open the info dialog.
                progress.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        if (loadTrackInfoTask != null) {
                            loadTrackInfoTask.cancel(true);
                            loadTrackInfoTask = null;
                            pendingTrackInfoItem = null;
                            removeDialog(3);
                        }
                    }
                });
                return progress;
            }
            default:
                return super.onCreateDialog(id);
        }
    }

    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);

        // Dialog 2 is filled only while showingTrackInfo is true and its view exists.
        if (id == 2) {
            if (!showingTrackInfo)
                return;

            if (trackInfoView == null)
                return;

            // An empty or null title shows the track_has_no_title string instead.
            TextView title = (TextView) trackInfoView.findViewById(R.id.title_text);
            if (title != null)
                title.setText(trackInfoTitle != null && trackInfoTitle.length() > 0 ? trackInfoTitle : getString(R.string.track_has_no_title));

            // Each section (artist, album, year, stream status, description) follows one pattern:
            // heading, divider line and text are shown together when the text is non-empty and
            // hidden with GONE otherwise, so no empty heading remains.
            View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
            View artistLine = trackInfoView.findViewById(R.id.artist_line);
            TextView artistText = (TextView) trackInfoView.findViewById(R.id.artist_text);
            if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
                if (artistHeading != null)
                    artistHeading.setVisibility(View.VISIBLE);
                if (artistLine != null)
                    artistLine.setVisibility(View.VISIBLE);
                if (artistText != null) {
                    artistText.setText(trackInfoArtist);
                    artistText.setVisibility(View.VISIBLE);
                }
            } else {
                if (artistHeading != null)
                    artistHeading.setVisibility(View.GONE);
                if (artistLine != null)
                    artistLine.setVisibility(View.GONE);
                if (artistText != null)
                    artistText.setVisibility(View.GONE);
            }

            View albumHeading = trackInfoView.findViewById(R.id.album_heading);
            View albumLine = trackInfoView.findViewById(R.id.album_line);
            TextView albumText = (TextView) trackInfoView.findViewById(R.id.album_text);
            if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
                if (albumHeading != null)
                    albumHeading.setVisibility(View.VISIBLE);
                if (albumLine != null)
                    albumLine.setVisibility(View.VISIBLE);
                if (albumText != null) {
                    albumText.setText(trackInfoAlbum);
                    albumText.setVisibility(View.VISIBLE);
                }
            } else {
                if (albumHeading != null)
                    albumHeading.setVisibility(View.GONE);
                if (albumLine != null)
                    albumLine.setVisibility(View.GONE);
                if (albumText != null)
                    albumText.setVisibility(View.GONE);
            }

            View yearHeading = trackInfoView.findViewById(R.id.year_heading);
            View yearLine = trackInfoView.findViewById(R.id.year_line);
            TextView yearText = (TextView) trackInfoView.findViewById(R.id.year_text);
            if (trackInfoYear != null && trackInfoYear.length() > 0) {
                if (yearHeading != null)
                    yearHeading.setVisibility(View.VISIBLE);
                if (yearLine != null)
                    yearLine.setVisibility(View.VISIBLE);
                if (yearText != null) {
                    yearText.setText(trackInfoYear);
                    yearText.setVisibility(View.VISIBLE);
                }
            } else {
                if (yearHeading != null)
                    yearHeading.setVisibility(View.GONE);
                if (yearLine != null)
                    yearLine.setVisibility(View.GONE);
                if (yearText != null)
                    yearText.setVisibility(View.GONE);
            }

            View shoutcastHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
            View shoutcastLine = trackInfoView.findViewById(R.id.shoutcast_line);
            TextView shoutcastText = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
            if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
                if (shoutcastHeading != null)
                    shoutcastHeading.setVisibility(View.VISIBLE);
                if (shoutcastLine != null)
                    shoutcastLine.setVisibility(View.VISIBLE);
                if (shoutcastText != null) {
                    shoutcastText.setText(trackInfoShoutcast);
                    shoutcastText.setVisibility(View.VISIBLE);
                }
            } else {
                if (shoutcastHeading != null)
                    shoutcastHeading.setVisibility(View.GONE);
                if (shoutcastLine != null)
                    shoutcastLine.setVisibility(View.GONE);
                if (shoutcastText != null)
                    shoutcastText.setVisibility(View.GONE);
            }

            View descriptionHeading = trackInfoView.findViewById(R.id.description_heading);
            View descriptionLine = trackInfoView.findViewById(R.id.description_line);
            TextView descriptionText = (TextView) trackInfoView.findViewById(R.id.description_text);
            if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
                if (descriptionHeading != null)
                    descriptionHeading.setVisibility(View.VISIBLE);
                if (descriptionLine != null)
                    descriptionLine.setVisibility(View.VISIBLE);
                if (descriptionText != null) {
                    descriptionText.setText(trackInfoDescription);
                    descriptionText.setVisibility(View.VISIBLE);

                    // The restore scroll is posted so it runs after the new text has been laid
                    // out; scrolling straight away would be clamped to the old content height.
                    final ScrollView scrollView = (ScrollView)trackInfoView.findViewById(R.id.scrollview);
                    if (scrollView != null) {
                        scrollView.post(new Runnable() {
                            @Override
                            public void run() {
                                scrollView.scrollTo(0, trackInfoScrollY);
                            }
                        });
                    }
                }
            } else {
                if (descriptionHeading != null)
                    descriptionHeading.setVisibility(View.GONE);
                if (descriptionLine != null)
                    descriptionLine.setVisibility(View.GONE);
                if (descriptionText != null)
                    descriptionText.setVisibility(View.GONE);
            }
        } else if (id == 3) {
            // Dialog 3 starts the fetch for the pending item; which loader runs depends on whether
            // the item is a live stream, a bundled asset or a remote file, and each reports back
            // through showTrackInfo.
            final AudioItem item = pendingTrackInfoItem;
            if (item != null) {
                if (item.type.isLiveStream()) {
                    // Live streams get their info from the stream's status page
                    if (isDifferentFromLastBadHtml(item.url)) {
                        pendingTrackInfoItem = item;
                        HtmlFetchTask htmlTask = new HtmlFetchTask(new InfoTask.Listener() {
                            @Override
                            public void onInfoLoaded(AudioResult result) {
                                showTrackInfo(item, result);
                            }
                        });
                        loadTrackInfoTask = htmlTask;
                        htmlTask.execute(new String[]{item.url});
                    } else {
                        showTrackInfo(item, AudioResult.empty());
                    }
                } else {
                    this.pendingTrackInfoItem = item;
                    InfoTask.Listener listener = new InfoTask.Listener() {
                        @Override
                        public void onInfoLoaded(AudioResult result) {
                            showTrackInfo(item, result);
                        }
                    };
                    // Bundled assets are read from a file descriptor: with playlist folder "audio"
                    // and url "ep1.mp3" the asset path is "audio/ep1.mp3", and with a null or
                    // empty folder it is just the url.
                    if (item.isAsset()) {
                        AssetInfoLoader showAssetsTask = new AssetInfoLoader(listener);
                        loadTrackInfoTask = showAssetsTask;
                        try {
                            String uri = item.url;
                            String audioFolderName = playlist != null ? playlist.folder : null;
                            String assetPath;
                            if (audioFolderName == null || "".equals(audioFolderName))
                                assetPath = uri;
                            else
                                assetPath = audioFolderName + "/" + uri;
                            AssetFileDescriptor descriptor = getAssets().openFd(assetPath);
                            showAssetsTask.execute(new AssetFileDescriptor[]{descriptor});
                        } catch (IOException e) {
                            e.printStackTrace();
                            loadTrackInfoTask = null;
                            pendingTrackInfoItem = null;
                            if (handler != null) {
                                handler.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        removeDialog(3);
                                        showTrackInfo(item, AudioResult.empty());
                                    }
                                });
                            }
                        }
                        // The asset loader is already running, so the remote loader below must not
                        // start as well.
                        return;
                    }

                    // Any other item is fetched remotely by its url.
                    RemoteInfoLoader showTask = new RemoteInfoLoader(listener);
                    loadTrackInfoTask = showTask;
                    showTask.execute(new String[]{item.url});
                }
            } else {
                // No data to get - don't show dialog
                if (handler != null) {
                    // With no pending item, for example after a restore that had none, the
                    // progress dialog is removed on the next loop pass.
                    handler.post(new Runnable() {
                        @Override
                        public void run() {
                            removeDialog(3);
                        }
                    });
                }
            }
        }
    }

    @Override
    protected void onUserLeaveHint() {
    }


    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        // Marks that a configuration change is handing over state; onPause clears the flag.
        retainingConfig = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater menuInflater = getMenuInflater();
        menuInflater.inflate(R.menu.podcast_list_options_menu, menu);

        // When sharing is on, the share item is forced into the toolbar with its icon; otherwise
        // it is removed from the inflated menu.
        if (showShareAction) {
            MenuItem shareItem = menu.findItem(R.id.share);
            if (shareItem != null) {
                shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                shareItem.setIcon(R.drawable.ic_share_black_24dp);
            }
        } else {
            menu.removeItem(R.id.share);
        }

        // The refresh item exists only for expandable playlists. A spin requested before the menu
        // existed, tracked by refreshSpinning, starts now that the item is available.
        if (needRefreshAction) {
            refreshMenuItem = menu.findItem(R.id.refresh);
            if (refreshSpinning)
                startRefreshIndicator();
        } else {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }

        return super.onCreateOptionsMenu(menuInflater, menu, true);
    }

    /**
     * The go-to-current-track item is visible only when the service plays this playlist and there
     * is a current index.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        MenuItem gotoCurrentTrackItem = menu.findItem(R.id.goto_current_track);
        if (gotoCurrentTrackItem != null) {
            boolean enable = playlist != null && audioService != null && playlist.isSamePlaylist(audioService.getPlaylist())
                    && playlist.getCurrentIndex() != -1;
            gotoCurrentTrackItem.setVisible(enable);
        }
        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Handle presses on the action bar items
        String message = "";
        // cancel marks an item handled here; unhandled items, and repeat items pressed without a
        // playlist, fall through to the base class.
        boolean cancel = false;
        switch (item.getItemId()) {
            // Opens the episode screen on the track the service is playing. The playlist is handed
            // over through the shared slot, and CLEAR_TOP reuses an episode screen already in the
            // task.
            case R.id.goto_current_track:
                boolean ok = false;
                int currentTrack = -1;

                if (playlist != null && audioService != null) {
                    Playlist otherPlaylist = audioService.getPlaylist();
                    ok = playlist.isSamePlaylist(otherPlaylist);
                    currentTrack = playlist.getCurrentIndex();

                    ok = ok && currentTrack != -1;
                }

                cancel = true;
                if (ok) {
                    Intent intent = new Intent(this, Podcast36447_Episode.class);
                    intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                    intent.putExtra("TRACK_INDEX", currentTrack);

                    Podcast36447_PlaylistManager.setSharedPlaylist(playlist);

                    startActivity(intent);
                } else {
                    Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                }
                break;
            case R.id.refresh:
                // The scroll position is saved first so the refreshed list can return to the same
                // rows.
                cancel = true;

                saveListState();

                expandPlaylist();

                getEventName();
                getActivityTitleForAnalytics();
                break;
            case R.id.share:
                message = "";
                // Prefers the service's now-playing text, unless it equals the no_track string,
                // followed by the current track's url; without a loaded track it describes the
                // playlist's current item. An empty result falls back to the listening_to format
                // with the app name.
                if (audioService != null && audioService.hasTrack()) {
                    String broadcastTitle = audioService.getNowPlayingText();
                    if (broadcastTitle != null && broadcastTitle.length() > 0 && !broadcastTitle.equals(getString(R.string.no_track)))
                        message = getString(R.string.listening_to, broadcastTitle);

                    AudioItem track = audioService.getCurrentItem();
                    if (track != null) {
                        if (message.length() > 0)
                            message += " ";
                        String musicUrl = track.url;
                        message += musicUrl;
                    }
                } else {
                    if (playlist != null) {
                        int trackIndex = playlist.getCurrentIndex();
                        if (trackIndex != -1) {
                            AudioItem current = playlist.getCurrentItem();
                            message = describeNowPlaying(current);
                        }
                    }
                }
                if (message.length() == 0) {
                    String replacePoint = ResourceNames.getName(this, appNameResId);
                    message = getString(R.string.listening_to, replacePoint);
                }
                Intent shareIntent = new Intent(Intent.ACTION_SEND);
                shareIntent.setType("text/plain");
                shareIntent.putExtra(android.content.Intent.EXTRA_TEXT, message);
                startActivity(shareIntent);
                cancel = true;
                break;
            case R.id.shuffle_mode_on: {
                Playlist.ShuffleMode shuffleMode = Playlist.ShuffleMode.SHUFFLE;
                break;
            }
            case R.id.shuffle_mode_off: {
                Playlist.ShuffleMode shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
                break;
            }
            // Repeat items from the menu change the mode without a toast, because setRepeatMode
            // gets a null message.
            case R.id.repeat_mode_off:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                    cancel = true;
                }
                break;
            case R.id.repeat_mode_single:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    cancel = true;
                }
                break;
            case R.id.repeat_mode_all:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    cancel = true;
                }
                break;
            case R.id.preferences: {
                cancel = true;
                Intent intent = new Intent(this, PodcastPreferences.class);
                startActivity(intent);
                break;
            }
            // Stop is sent as a service action, whichever playlist the service is playing.
            case R.id.stop:
                if (audioService != null) {
                    Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(intent);
                }
                cancel = true;
                break;
        }
        // Handled items return true so the base class doesn't act on them too.
        return cancel ? true : super.onOptionsItemSelected(item);
    }

    /**
     * Lower-cases the literal and appends "_event", giving "podcast_event".
     */
    private static String getEventName() {
        return "Podcast".toLowerCase() + "_event";
    }

    /**
     * If the menu item doesn't exist yet the spin is only remembered in refreshSpinning, and
     * onCreateOptionsMenu starts it later; otherwise a progress action view replaces the icon.
     */
    private void startRefreshIndicator() {
        if (refreshMenuItem == null)
            refreshSpinning = true;
        else {
            android.support.v4.view.MenuItemCompat.setActionView(refreshMenuItem, R.layout.refresh_action_view);
            refreshSpinning = false;
        }
    }

    /**
     * Clearing the action view restores the normal refresh icon; the deferred flag is cleared in
     * either case.
     */
    private void stopRefreshIndicator() {
        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.setActionView(refreshMenuItem, null);
        }
        refreshSpinning = false;
    }

    @Override
    public void onClick(View view) {
        if (view != null) {
            switch (view.getId()) {
                case R.id.play:
                    if (audioService != null) {
                        // The play button always hands this playlist to the service and plays its
                        // current index, or index 0 without a playlist.
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 2;
                        Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                        int trackIndex = playlist != null ? playlist.getCurrentIndex() : 0;
                        intent.putExtra("com.mivorio.dev661033.app945972.extra.TRACK_INDEX", trackIndex);
                        intent.putExtra("com.mivorio.dev661033.app945972.extra.PLAYER_TYPE", 2);
                        AudioItem item = playlist != null ? playlist.getItem(trackIndex) : null;
                        // In DOWNLOAD mode a stopped player gets a remote track downloaded first, then
                        // plays it from the file.
                        if (playerType == PlayMode.DOWNLOAD && audioService.isStopped() && item != null && item.isRemote() && audioCacheService != null && !audioCacheService.isCached(item.url))
                            audioCacheService.startDownload(item.url, false, true, buildPlaybackIntent(this, playlist, trackIndex, item.title, RequestCodes.next()));
                        else
                            startService(intent);

                        getEventName();
                        getActivityTitleForAnalytics();
                    }
                    break;
                case R.id.pause:
                    if (audioService != null) {
                        Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                        startService(intent);
                    }
                    break;
                case R.id.stop:
                    if (audioService != null) {
                        Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                        startService(intent);
                    }
                    break;
                // While the service plays this playlist, previous is a service action; otherwise
                // only the local cursor moves and the list is redrawn, so nothing starts playing.
                case R.id.prev:
                    if (isPlayingPlaylist()) {
                        Intent intent = new Intent(audioService.getPreviousAction(), null, this, audioService.getClass());
                        startService(intent);
                    } else {
                        if (playlist != null) {
                            playlist.previous();
                            RecyclerView.Adapter adapter = recyclerView.getAdapter();
                            if (adapter != null) {
                                adapter.notifyDataSetChanged();
                            }
                        } else {
                            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                        }
                    }
                    break;
                // Same split as previous: a service action when this playlist is playing,
                // otherwise a manual advance of the local cursor.
                case R.id.next:
                    if (isPlayingPlaylist()) {
                        Intent intent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
                        startService(intent);
                    } else {
                        if (playlist != null) {
                            playlist.next(Playlist.AdvanceMode.MANUAL);
                            RecyclerView.Adapter adapter = recyclerView.getAdapter();
                            if (adapter != null) {
                                adapter.notifyDataSetChanged();
                            }
                        } else {
                            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                        }
                    }
                    break;
                case R.id.indicator_shuffle: {
                    Playlist.ShuffleMode shuffleMode = getShuffleMode();
                    if (shuffleMode == Playlist.ShuffleMode.SEQUENTIAL) {
                        shuffleMode = (Playlist.ShuffleMode.SHUFFLE);
                        getString(R.string.audio_shuffle_is_on);
                    } else {
                        shuffleMode = (Playlist.ShuffleMode.SEQUENTIAL);
                        getString(R.string.audio_shuffle_is_off);
                    }
                    break;
                }
                // Cycles the repeat mode OFF, ONE_TRACK, ALL_TRACKS and back to OFF, toasting the
                // new mode each time; without a playlist the cycle starts from OFF.
                case R.id.indicator_repeat: {
                    Playlist.RepeatMode mode = playlist != null ? playlist.repeatMode : Playlist.RepeatMode.OFF;
                    Playlist.RepeatMode newMode = null;
                    String message = "";

                    switch (mode) {
                        case OFF:
                            newMode = Playlist.RepeatMode.ONE_TRACK;
                            message = getString(R.string.repeating_current_song);
                            break;
                        case ONE_TRACK:
                            newMode = Playlist.RepeatMode.ALL_TRACKS;
                            message = getString(R.string.repeating_all_songs);
                            break;
                        case ALL_TRACKS:
                            newMode = Playlist.RepeatMode.OFF;
                            message = getString(R.string.repeat_is_off);
                            break;
                    }
                    if (newMode != null) {
                        setRepeatMode(newMode, message);
                    }
                    break;
                }
                default:
                    break;
            }
        }
    }

    /**
     * Opens the episode screen for a tapped row. Negative indexes are ignored, the playlist goes
     * through the shared slot, and the launch is routed through AdLoader with an ActivityLauncher
     * wrapping the intent.
     */
    @Override
    public void onItemClick(int index) {
        if (index < 0)
            return;

        Intent intent = new Intent(this, Podcast36447_Episode.class);
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        intent.putExtra("TRACK_INDEX", index);

        Podcast36447_PlaylistManager.setSharedPlaylist(playlist);

        AdLoader.launch(this, new ActivityLauncher(this, intent));
    }

    /**
     * Reacts to playback broadcasts only while the service plays this playlist; broadcasts about
     * any other list are dropped before the action is checked.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            boolean isAny = isPlayingPlaylist();
            if (!isAny)
                return;

            if ("com.mivorio.dev661033.app945972.broadcast.STATE_CHANGED".equals(action)) {
                String stateString = intent.getStringExtra("com.mivorio.dev661033.app945972.extra.STATE");
                int playerType = intent.getIntExtra("com.mivorio.dev661033.app945972.extra.PLAYER_TYPE", 0);
                // A state change redraws every row so the playing, paused or stopped markers
                // follow the service.
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else if ("com.mivorio.dev661033.app945972.broadcast.POSITION_CHANGED".equals(action)) {
                // Position updates move the seek bar and the elapsed-time label only when the seek
                // bar exists; a missing SEEK_POSITION extra reads as 0.
                if (seekBar != null) {
                    int seekPosition = intent.getIntExtra("com.mivorio.dev661033.app945972.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(seekPosition);

                    if (currentTimeView == null) {
                        currentTimeView = (TextView)findViewById(R.id.time_current);
                    }
                    if (currentTimeView != null)
                        currentTimeView.setText(TimeFormatter.formatMillis(seekPosition));
                }
            } else if ("com.mivorio.dev661033.app945972.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) { // Radio only - ignore
                return;
            } else if ("com.mivorio.dev661033.app945972.broadcast.TRACK_CHANGED".equals(action)) {
            } else if ("com.mivorio.dev661033.app945972.broadcast.ERROR".equals(action)) {
                // Playback errors replace the title text, which is then saved with the instance
                // state.
                String message = intent.getStringExtra("com.mivorio.dev661033.app945972.extra.ERROR_MESSAGE");
                if (message != null) {
                    setTitleText(message);
                }
            }
        }
    }

    /**
     * The sync pass currently running; a new pass replaces the reference, and onStop cancels the
     * current one.
     */
    private CacheSyncTask cacheTask;

    /**
     * Reconciles the cache service's entries with files on disk and with the audio service's
     * current track, off the main thread. Each playlist item with a cache entry is checked: saved
     * or downloaded entries whose file is missing are downgraded, queued items are queued again,
     * stale playing states are reset and the current item gets the service's state. It returns
     * whether anything changed, and onPostExecute redraws only then.
     */
    final class CacheSyncTask extends AsyncTask {
        @Override
        protected final Object doInBackground(Object[] params) {
            // Read once, so the whole pass keeps using the same service instance.
            final AudioCacheService audioCacheService = Podcast36447.this.audioCacheService;
            final AudioService audioService = Podcast36447.this.audioService;
            boolean changed = false;

            // Without a playlist or a bound cache service there is nothing to reconcile and the
            // pass returns false.
            if (playlist != null && audioCacheService != null) {
                // Files are checked only when external storage use is allowed; if it isn't, no
                // file counts as existing, so each saved entry is marked unsaved and each
                // downloaded entry reset to NONE. External storage being available is what allows
                // queued items to be queued again.
                boolean useCacheFolder = StorageUtils.isExternalStorageAllowed();
                boolean autoplay = StorageUtils.isExternalStorageAvailable();

                if (audioService != null) {
                    // When the service plays another playlist, AudioItem.empty() is the item
                    // compared against, so no row is treated as current.
                    boolean isCurrentPlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
                    AudioItem currentItem = isCurrentPlaylist ? audioService.getCurrentItem() : AudioItem.empty();

                    int count = playlist.size();
                    for (int i = 0; i < count; i++) {
                        // Checked on every item so onStop's cancel ends a long pass quickly.
                        if (isCancelled())
                            break;

                        AudioItem item = playlist.getItem(i);
                        if (item != null) {
                            String uri = item.url;

                            boolean isCurrentItem = item.isSameAs(currentItem);

                            if (audioCacheService.hasEntry(uri)) {
                                CacheItem cacheItem = audioCacheService.getItem(uri);
                                // A saved entry keeps its mark only while its file still exists in
                                // the cache folder.
                                if (cacheItem.saved) {
                                    // Saved file: forget it if the file is gone
                                    boolean fileExists = false;
                                    if (useCacheFolder) {
                                        String filePath = cacheItem.fileName;

                                        if (audioCacheService != null && filePath != null && filePath.length() > 0) {
                                            String fullPath = audioCacheService.getFilePath(filePath);
                                            File file = new File(fullPath);
                                            if (file.exists())
                                                fileExists = true;
                                        }
                                    }
                                    if (!fileExists) {
                                        audioCacheService.setSaved(uri, false);
                                        changed = true;
                                    }
                                } else if (cacheItem.status == CacheItem.CacheStatus.DOWNLOADED) {
                                    boolean fileExists = false;
                                    if (useCacheFolder) {
                                        String filePath = cacheItem.fileName;

                                        if (audioCacheService != null && filePath != null && filePath.length() > 0) {
                                            String fullPath = audioCacheService.getFilePath(filePath);
                                            File file = new File(fullPath);
                                            if (file.exists())
                                                fileExists = true;
                                        }
                                    }
                                    if (fileExists) {
                                        audioCacheService.setSaved(uri, true);
                                    } else {
                                        audioCacheService.setState(uri, CacheItem.CacheStatus.NONE);
                                    }
                                    changed = true;
                                }

                                // A queued remote, non-live item is queued again when storage is
                                // available. Otherwise a PLAYING or STREAMING entry that isn't the
                                // service's current item of this playlist becomes STOPPED; for
                                // example a row left at PLAYING after the service switched tracks.
                                CacheItem.CacheStatus originalState = cacheItem.status;
                                if (autoplay && originalState == CacheItem.CacheStatus.QUEUED) {
                                    if (item.isRemote()  && !item.type.isLiveStream()) {
                                        audioCacheService.queueDownload(item.url, false);
                                    }
                                } else {
                                    if (originalState == CacheItem.CacheStatus.PLAYING ||
                                            originalState == CacheItem.CacheStatus.STREAMING) {
                                        if (!isCurrentPlaylist || !isCurrentItem) {
                                            audioCacheService.setState(uri, CacheItem.CacheStatus.STOPPED);
                                            changed = true;
                                        }
                                    }
                                }
                            }

                            // The service's current item takes its live state: STREAMING or
                            // PLAYING while playing, PAUSED while paused; a stopped service leaves
                            // the entry as set above.
                            if (isCurrentPlaylist && isCurrentItem) {
                                if (audioService.isPlaying()) {
                                    CacheItem.CacheStatus newState = audioService.isStreaming() ? CacheItem.CacheStatus.STREAMING : CacheItem.CacheStatus.PLAYING;
                                    audioCacheService.setState(uri, newState);
                                    changed = true;
                                } else if (audioService.isPaused()){
                                    audioCacheService.setState(uri, CacheItem.CacheStatus.PAUSED);
                                    changed = true;
                                }
                            }
                        }
                    }
                } else {
                    // Without an audio service only the file checks run; playing states are left
                    // as they are because nothing tells which item is current.
                    int count = playlist.size();

                    for (int i = 0; i < count; i++) {
                        if (isCancelled())
                            break;

                        AudioItem item = playlist.getItem(i);
                        if (item != null) {
                            String uri = item.url;

                            if (audioCacheService.hasEntry(uri)) {
                                CacheItem cacheItem = audioCacheService.getItem(uri);
                                if (cacheItem.saved) {
                                    // Saved file: forget it if the file is gone
                                    boolean fileExists = false;

                                    if (useCacheFolder && audioCacheService != null) {
                                        String filePath = cacheItem.fileName;
                                        if (filePath != null && filePath.length() > 0) {
                                            String fullPath = audioCacheService.getFilePath(filePath);
                                            File file = new File(fullPath);
                                            if (file.exists())
                                                fileExists = true;
                                        }
                                    }
                                    if (!fileExists) {
                                        audioCacheService.setSaved(uri, false);
                                        changed = true;
                                    }
                                } else if (cacheItem.status == CacheItem.CacheStatus.DOWNLOADED) {
                                    boolean fileExists = false;
                                    if (useCacheFolder && audioCacheService != null) {
                                        String filePath = cacheItem.fileName;
                                        if (filePath != null && filePath.length() > 0) {
                                            String fullPath = audioCacheService.getFilePath(filePath);
                                            File file = new File(fullPath);
                                            if (file.exists())
                                                fileExists = true;
                                        }
                                    }

                                    if (fileExists) {
                                        audioCacheService.setSaved(uri, true);
                                    } else {
                                        audioCacheService.setState(uri, CacheItem.CacheStatus.NONE);
                                    }
                                    changed = true;
                                }
                            }
                        }
                    }
                }
            } else if (playlist != null) {
                AudioCacheService service = audioCacheService;
            }

            return changed;
        }

        @Override
        protected final void onPostExecute(Object data) {
            Boolean changed = (Boolean)data;
            // A cancelled pass or one that changed nothing leaves the list alone, avoiding a full
            // redraw on every connection.
            if (!isCancelled() && changed) {
                if (recyclerView != null) {
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged(); // don't call unless it has changed
                    }
                }
            }
        }

        @Override
        protected final void onCancelled() {
        }
    }

    /**
     * Keeps the list in step with cache service events: status changes redraw the rows, deletions
     * of this playlist's files toast, and a finished load of either cache file starts a new sync
     * pass.
     */
    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if ("com.mivorio.dev661033.app945972.AudioCache.broadcast.STATUS_CHANGE".equals(action)) {
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else if ("com.mivorio.dev661033.app945972.AudioCache.broadcast.DOWNLOADED".equals(action) || "com.mivorio.dev661033.app945972.AudioCache.broadcast.ALREADY_IN_CACHE".equals(action)) {
                String uri = intent.getStringExtra("com.mivorio.dev661033.app945972.extra.FROM_URI");
                if (uri != null && uri.length() > 0) {
                    if (playlist != null)
                        playlist.indexOf(uri);
                }
            } else if ("com.mivorio.dev661033.app945972.AudioCache.broadcast.DELETED".equals(action)) {
                String uri = intent.getStringExtra("com.mivorio.dev661033.app945972.extra.FROM_URI");
                if (uri != null && uri.length() > 0) {
                    // The deletion toast appears only when the deleted url belongs to this
                    // playlist.
                    if (playlist != null && playlist.indexOf(uri) != -1) {
                        Toast.makeText(Podcast36447.this, R.string.downloaded_file_deleted, Toast.LENGTH_LONG).show();
                    }
                }
            } else if ("com.mivorio.dev661033.app945972.AudioCache.broadcast.LOADED".equals(action)) {
                String fileName = intent.getStringExtra("com.mivorio.dev661033.app945972.extra.FILENAME");
                // Only the two file names this screen asks the service to load are acted on; loads
                // of other files are ignored.
                if (fileName != null && (fileName.equals("audio_cache.dat") || fileName.equals("Podcast36447_cache.dat"))) {
                    cacheTask = new CacheSyncTask();
                    if (cacheTask != null)
                        cacheTask.execute();

                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                }
            } else if ("com.mivorio.dev661033.app945972.AudioCache.broadcast.CANCELLED".equals(action)) {
            } else if ("com.mivorio.dev661033.app945972.AudioCache.broadcast.ERROR".equals(action)) {
                String message = intent.getStringExtra("com.mivorio.dev661033.app945972.extra.ERROR_MESSAGE");

                if (message != null && message.length() > 0) {
                    Toast.makeText(Podcast36447.this, message, Toast.LENGTH_LONG).show();
                }
            }
        }
    }

    public class SetRingtoneReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if ("com.mivorio.dev661033.app945972.SetRingtoneService.RINGTONE_SET".equals(action)) {
            } else if ("com.mivorio.dev661033.app945972.SetRingtoneService.ERROR".equals(action)) {
            }
        }
    }

    /**
     * A granted permission runs the pending request with the stored track index, mapping the
     * request codes 1, 2 and 3 to sound types 1, 2 and 4. A denial, or an empty result from an
     * interrupted request, does nothing.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        switch (requestCode) {
            case SET_RINGTONE_PERMISSION_REQUEST: {
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setSoundFromTrack(pendingPermissionIndex, 1);
                }
                break;
            }
            case SET_NOTIFICATION_PERMISSION_REQUEST: {
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setSoundFromTrack(pendingPermissionIndex, 2);
                }
                break;
            }
            case SET_ALARM_PERMISSION_REQUEST: {
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setSoundFromTrack(pendingPermissionIndex, 4);
                }
                break;
            }
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }
        // The pending request is cleared after every result, granted or not, including codes
        // handled by the base class.
        pendingPermissionType = -1;
        pendingPermissionIndex = -1;
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode,
                                    Intent resultData) {
        if (requestCode == REQUEST_WRITE_SETTINGS) {
            // Returning from the settings screen without the permission drops the pending request.
            // With it, the request continues through the storage permission check, provided both
            // pending values are still set.
            if (!canWriteSettings()) {
                pendingPermissionType = -1;
                pendingPermissionIndex = -1;
            } else {
                if (pendingPermissionType != -1 && pendingPermissionIndex != -1)
                    setSoundWithPermission(pendingPermissionType, pendingPermissionIndex);
            }
        }
        super.onActivityResult(requestCode, resultCode, resultData);
    }

    /**
     * Writing system settings needs the user's grant from API 23 on, checked with
     * Settings.System.canWrite; earlier versions have no runtime check, so this returns true.
     */
    private boolean canWriteSettings() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            return Settings.System.canWrite(this);
        } else {
            return true;
        }
    }

    /**
     * Feature switches: the three canSet flags gate the sound options in onContextItemSelected,
     * shareEnabled gates the share entry and its handling, showShareAction the toolbar share item,
     * and downloadEnabled the download entries of the context menu.
     */
    private boolean canSetRingtone = false;
    private boolean canSetNotification = false;
    private boolean canSetAlarm = false;
    private boolean shareEnabled = true;
    private boolean showShareAction = true;
    private static boolean downloadEnabled = true;

    /**
     * Builds the long-press menu for one row. Entries are added with the option as group id and
     * the track index as item id; an invalid index or missing playlist gives no entries, and
     * without a bound cache service only share can appear.
     */
    @Override
    public void onCreateItemContextMenu(ContextMenu menu, int index) {
        if (playlist == null)
            return;

        if (playlist.isValidIndex(index)) {
            AudioItem item = playlist.getItem(index);

            if (item != null) {
                menu.setHeaderTitle(item.title);
            } else
                menu.setHeaderTitle(R.string.audio_context_menu_title);

            if (audioCacheService != null) {
                // A row is current only when the service holds this playlist and the playlist's
                // cursor is on this index.
                boolean isCurrentPlaylistAndTrack = audioService != null && playlist.isSamePlaylist(audioService.getPlaylist());
                boolean isCurrentTrack = isCurrentPlaylistAndTrack && playlist.isCurrentIndex(index);

                // Remote items that are not local files and not yet cached get the streaming menu;
                // local and cached items, and a null item, get the playback menu in the else
                // branch.
                boolean playViaInternetStream = item != null && item.isRemote() && !item.isLocalFile() && !audioCacheService.isCached(item.url);

                if (playViaInternetStream) {

                    if (downloadEnabled) {
                        CacheItem.CacheStatus downloadState = audioCacheService.getState(item.url);
                        // Download entries appear only when no download is queued, running or
                        // finished and the item isn't playing; download-and-play is also hidden
                        // while it streams. For a remote episode in state NONE that isn't current,
                        // the menu holds download-and-play, download and stream, rewind if stored
                        // progress is above 0, and share.
                        boolean canDownload = downloadState != CacheItem.CacheStatus.QUEUED
                                && downloadState != CacheItem.CacheStatus.DOWNLOADING
                                && downloadState != CacheItem.CacheStatus.DOWNLOADED
                                && downloadState != CacheItem.CacheStatus.PLAYING;
                        if (canDownload) {
                            CacheItem.CacheStatus cacheState = audioCacheService.getState(item.url);
                            if (cacheState != CacheItem.CacheStatus.STREAMING) {
                                menu.add(DOWNLOAD_AND_PLAY_OPTION_ID, index, 0, R.string.audio_context_menu_download_and_play);
                            }

                            menu.add(DOWNLOAD_OPTION_ID, index, 0, R.string.audio_context_menu_download);
                        }
                    }
                    // Cancel appears only while a download is running.
                    if (audioCacheService.getState(item.url) == CacheItem.CacheStatus.DOWNLOADING)
                        menu.add(CANCEL_DOWNLOAD_OPTION_ID, index, 0, R.string.audio_context_menu_cancel_download);

                    CacheItem.CacheStatus streamState = audioCacheService.getState(item.url);
                    // Streaming is offered unless the item is already streaming, downloading,
                    // downloaded or playing.
                    boolean canStream = streamState != CacheItem.CacheStatus.STREAMING
                            && streamState != CacheItem.CacheStatus.DOWNLOADING
                            && streamState != CacheItem.CacheStatus.DOWNLOADED
                            && streamState != CacheItem.CacheStatus.PLAYING;
                    if (canStream) {
                        menu.add(STREAM_OPTION_ID, index, 0, R.string.audio_context_menu_stream);
                    }

                    if (isCurrentTrack && audioService.isPlaying())
                        menu.add(PAUSE_OPTION_ID, index, 0, R.string.audio_context_menu_pause);

                    // For the current track, stop appears while playing or paused and rewind once
                    // the position is past 0; for other rows, rewind appears when the cache stores
                    // a progress above 0.
                    if (isCurrentTrack && (audioService.isPlaying() || audioService.isPaused())) {
                        menu.add(STOP_OPTION_ID, index, 0, R.string.audio_context_menu_stop);
                        if (audioService != null && audioService.getPosition() > 0) {
                            menu.add(REWIND_OPTION_ID, index, 0, R.string.audio_context_menu_rewind);
                        }
                    } else if (audioCacheService.getProgress(item.url) > 0) {
                        menu.add(REWIND_OPTION_ID, index, 0, R.string.audio_context_menu_rewind);
                    }
                } else {
                    // The playback menu reads the playlist's own player state, which the service
                    // updates when the playlist is shared with it.
                    AudioService.PlaybackState playerState = playlist.playerState;
                    if (!isCurrentTrack || playerState != AudioService.PlaybackState.Playing)
                        menu.add(PLAY_OPTION_ID, index, 0, R.string.audio_context_menu_play);
                    if (isCurrentTrack) {
                        if (playerState == AudioService.PlaybackState.Playing || playerState == AudioService.PlaybackState.Preparing)
                            menu.add(PAUSE_OPTION_ID, index, 0, R.string.audio_context_menu_pause);
                        if (playerState != AudioService.PlaybackState.Stopped)
                            menu.add(STOP_OPTION_ID, index, 0, R.string.audio_context_menu_stop);
                        if (audioService != null && audioService.getPosition() > 0) {
                            menu.add(REWIND_OPTION_ID, index, 0, R.string.audio_context_menu_rewind);
                        }
                    } else if (audioCacheService.getProgress(item.url) > 0) {
                        menu.add(REWIND_OPTION_ID, index, 0, R.string.audio_context_menu_rewind);
                    }

                    // Delete is offered only for items whose file is in the cache.
                    if (item != null && audioCacheService.isCached(item.url)) {
                        menu.add(DELETE_DOWNLOAD_OPTION_ID, index, 0, R.string.audio_context_menu_delete);
                    }
                }
            }

            if (shareEnabled)
                menu.add(SHARE_OPTION_ID, index, 0, R.string.audio_context_menu_share);
        }
    }

    /**
     * Group ids of context menu entries. onContextItemSelected switches on them, while the item id
     * carries the track index.
     */
    private static final int RINGTONE_OPTION_ID = 1;
    private static final int NOTIFICATION_OPTION_ID = 2;
    private static final int ALARM_OPTION_ID = 3;
    private static final int SHARE_OPTION_ID = 4;
    private static final int TRACK_INFO_OPTION_ID = 6;
    private static final int DOWNLOAD_AND_PLAY_OPTION_ID = 11;
    private static final int DOWNLOAD_OPTION_ID = 12;
    private static final int CANCEL_DOWNLOAD_OPTION_ID = 13;
    private static final int STREAM_OPTION_ID = 14;
    private static final int PLAY_OPTION_ID = 15;
    private static final int PAUSE_OPTION_ID = 16;
    private static final int STOP_OPTION_ID = 17;
    private static final int REWIND_OPTION_ID = 18;
    private static final int DELETE_DOWNLOAD_OPTION_ID = 19;

    /**
     * The context menu uses the group id as the option and the item id as the track index;
     * onCreateItemContextMenu sets them this way. An item id of -1 is left to the base class.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item)
    {
        // Entries built by onCreateItemContextMenu carry an index of 0 or more, so -1 identifies
        // menu items that belong to the base class.
        int index = item.getItemId();
        if (index == -1) {
            return super.onContextItemSelected(item);
        }

        Intent intent = null;
        int optionId = item.getGroupId();
        switch (optionId) {
            // The three sound options act only when their switch is on; with settings writing
            // allowed they go on to the storage permission, otherwise the user is sent to the
            // write-settings screen first.
            case RINGTONE_OPTION_ID:
                if (canSetRingtone) {
                    if (canWriteSettings()) {
                        setSoundWithPermission(SET_RINGTONE_PERMISSION_REQUEST, index);
                    } else {
                        requestWriteSettingsPermission(SET_RINGTONE_PERMISSION_REQUEST, index);
                    }
                }
                break;
            case NOTIFICATION_OPTION_ID:
                if (canSetNotification) {
                    if (canWriteSettings()) {
                        setSoundWithPermission(SET_NOTIFICATION_PERMISSION_REQUEST, index);
                    } else {
                        requestWriteSettingsPermission(SET_NOTIFICATION_PERMISSION_REQUEST, index);
                    }
                }
                break;
            case ALARM_OPTION_ID:
                if (canSetAlarm) {
                    if (canWriteSettings()) {
                        setSoundWithPermission(SET_ALARM_PERMISSION_REQUEST, index);
                    } else {
                        requestWriteSettingsPermission(SET_ALARM_PERMISSION_REQUEST, index);
                    }
                }
                break;
            case SHARE_OPTION_ID: {
                if (shareEnabled) {
                    if (playlist != null) {
                        AudioItem selectedItem = playlist.getItem(index);
                        if (selectedItem != null) {
                            // The text is built by describeNowPlaying; if it comes back empty the
                            // listening_to format with the app name is used instead.
                            String intro = describeNowPlaying(selectedItem);
                            if (intro.length() == 0) {
                                String replacePoint = ResourceNames.getName(this, appNameResId);
                                intro = getString(R.string.listening_to, replacePoint);
                            }

                            intent = new Intent(Intent.ACTION_SEND);
                            intent.setType("text/plain");
                            intent.putExtra(android.content.Intent.EXTRA_TEXT, intro);
                        } else {
                            Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                        }
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }

                    if (intent != null)
                        startActivity(intent);
                    return true;
                }
                break;
            }
            // Download-and-play works only for remote, non-live items. A fresh request code keeps
            // the playback PendingIntent distinct from earlier ones, and the download goes
            // straight to the bound cache service or, when unbound, through a DOWNLOAD intent that
            // carries the autoplay flag and the intent.
            case DOWNLOAD_AND_PLAY_OPTION_ID: {
                if (playlist != null) {
                    AudioItem selectedItem = playlist.getItem(index);
                    if (selectedItem != null) {
                        if (selectedItem.isRemote() && !selectedItem.type.isLiveStream()) {
                            // It's possible to download
                            int requestCode = RequestCodes.next();

                            String title = selectedItem.title;
                            PendingIntent playbackIntent = buildPlaybackIntent(this, playlist, index, title, requestCode);
                            if (playbackIntent != null) {
                                if (audioCacheService != null) {
                                    audioCacheService.startDownload(selectedItem.url, false, true, playbackIntent);
                                } else {
                                    Intent downloadIntent = new Intent("com.mivorio.dev661033.app945972.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                                    downloadIntent.putExtra("com.mivorio.dev661033.app945972.extra.FROM_URI", selectedItem.url);
                                    downloadIntent.putExtra("com.mivorio.dev661033.app945972.extra.AUTOPLAY", true);
                                    downloadIntent.putExtra("com.mivorio.dev661033.app945972.extra.AUTOPLAY_INTENT", playbackIntent);
                                    startService(downloadIntent);
                                }
                            } else {
                                // Without a playback intent nothing is downloaded and an error is
                                // shown.
                                Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                                return true;
                            }
                            getEventName();
                            getActivityTitleForAnalytics();
                        }
                    }
                }
                // The option counts as handled even when no download starts, for example for a
                // live stream.
                return true;
            }
            // Plain download queues the item without autoplay, directly on the bound service or
            // through a DOWNLOAD intent with AUTOPLAY false.
            case DOWNLOAD_OPTION_ID: {
                if (playlist != null) {
                    AudioItem selectedItem = playlist.getItem(index);
                    if (selectedItem != null) {
                        if (selectedItem.isRemote() && !selectedItem.type.isLiveStream()) {
                            if (audioCacheService != null) {
                                audioCacheService.queueDownload(selectedItem.url, false);
                            } else {
                                Intent downloadIntent = new Intent("com.mivorio.dev661033.app945972.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                                downloadIntent.putExtra("com.mivorio.dev661033.app945972.extra.FROM_URI", selectedItem.url);
                                downloadIntent.putExtra("com.mivorio.dev661033.app945972.extra.AUTOPLAY", false);
                                startService(downloadIntent);
                            }
                        }
                    }
                }
                return true;
            }
            // Cancelling needs the bound cache service; without it the option does nothing but is
            // still handled.
            case CANCEL_DOWNLOAD_OPTION_ID: {
                if (playlist != null && audioCacheService != null) {
                    AudioItem selectedItem = playlist.getItem(index);
                    if (selectedItem != null) {
                        audioCacheService.cancelDownload(selectedItem.url);
                    }
                }
                return true;
            }
            case STREAM_OPTION_ID:
            // Stream and play share one path: playTrack decides between streaming and a cached
            // file through the service, resuming from any stored progress.
            case PLAY_OPTION_ID: {
                playTrack(index);
                getEventName();
                getActivityTitleForAnalytics();
                return true;
            }
            // Pause and stop reach the service only for the current track of this playlist; for
            // any other row they do nothing and fall to the final return.
            case PAUSE_OPTION_ID: {
                if (audioService != null && playlist != null) {
                    boolean isCurrentPlaylistAndTrack = playlist.isSamePlaylist(audioService.getPlaylist());
                    boolean isCurrentTrack = isCurrentPlaylistAndTrack && playlist.isCurrentIndex(index);
                    if (isCurrentTrack) {

                        audioService.playerType = 2;
                        audioService.setAutoStart(true);

                        Intent pauseIntent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());

                        startService(pauseIntent);

                        return true;
                    }
                }
                break;
            }
            case STOP_OPTION_ID: {
                if (audioService != null && playlist != null) {
                    boolean isCurrentPlaylistAndTrack = playlist.isSamePlaylist(audioService.getPlaylist());
                    boolean isCurrentTrack = isCurrentPlaylistAndTrack && playlist.isCurrentIndex(index);
                    if (isCurrentTrack) {

                        audioService.playerType = 2;
                        audioService.setAutoStart(true);

                        Intent stopIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                        startService(stopIntent);

                        return true;
                    }
                }
                break;
            }
            // Rewinding the current track seeks the service to 0 and clears stored progress; for
            // any other row only the stored progress is reset. The list is redrawn so progress
            // markers update.
            case REWIND_OPTION_ID: {
                if (audioService != null && playlist != null) {
                    boolean isCurrentPlaylistAndTrack = playlist.isSamePlaylist(audioService.getPlaylist());
                    boolean isCurrentTrack = isCurrentPlaylistAndTrack && playlist.isCurrentIndex(index);

                    boolean handled = false;

                    if (isCurrentTrack) {
                        audioService.playerType = 2;
                        audioService.setAutoStart(true);
                        audioService.seekTo(0);

                        if (audioCacheService != null) {
                            audioCacheService.setProgress(playlist.urlAt(index), 0);
                        }
                        handled = true;
                    } else if (audioCacheService != null) {
                        audioCacheService.setProgress(playlist.urlAt(index), 0);
                        handled = true;
                    }

                    if (handled) {
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                            return true;
                        }
                    }
                }
                break;
            }
            // Deletes the cached file directly when bound, otherwise through a DELETE intent to
            // the cache service.
            case DELETE_DOWNLOAD_OPTION_ID: {
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(index);
                    if (audioItem != null) {
                        if (audioCacheService != null) {
                            audioCacheService.deleteCachedFile(audioItem.url);
                        } else {
                            Intent contextIntent = new Intent("com.mivorio.dev661033.app945972.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
                            contextIntent.putExtra("com.mivorio.dev661033.app945972.extra.FROM_URI", audioItem.url);
                            startService(contextIntent);
                        }
                    }
                }
                return true;
            }
            // Stores the item and shows the progress dialog; onPrepareDialog for dialog 3 then
            // starts the matching loader.
            case TRACK_INFO_OPTION_ID: {
                if (playlist != null) {
                    AudioItem selectedItem = playlist.getItem(index);
                    if (selectedItem != null) {
                        selectedItem.type.isLiveStream();
                        pendingTrackInfoItem = selectedItem;
                        showDialog(3);
                    }
                }

                return true;
            }
            default:
                return super.onContextItemSelected(item);
        }

        return true;
    }

    /**
     * Builds the PendingIntent that plays a track once a download completes. The PLAY intent
     * carries the track index, player type 2, the playlist id, the manager's action prefix, the
     * title when non-empty, and a nested PendingIntent that asks the manager to load the saved
     * playlist JSON.
     */
    static PendingIntent buildPlaybackIntent(Context context, Playlist playlist, int trackIndex, String trackTitle, int requestCode) {
        Intent intent = new Intent("com.mivorio.dev661033.app945972.audio.action.PLAY", null, context, AudioService.class);
        intent.putExtra("com.mivorio.dev661033.app945972.extra.TRACK_INDEX", trackIndex);
        intent.putExtra("com.mivorio.dev661033.app945972.extra.PLAYER_TYPE", 2);

        if (playlist != null)
            intent.putExtra("com.mivorio.dev661033.app945972.extra.PLAYLIST_ID", playlist.id);

        String actionPrefix = Podcast36447_PlaylistManager.getActionPrefix();
        intent.putExtra("com.mivorio.dev661033.app945972.extra.PLAYLIST_MANAGER_PREFIX", actionPrefix);

        if (trackTitle != null && !trackTitle.isEmpty())
            intent.putExtra("com.mivorio.dev661033.app945972.extra.TITLE", trackTitle);

        Intent loadIntent = Podcast36447_PlaylistManager.createLoadIntent(context, "Podcast36447_playlist.json");
        // A new request code from RequestCodes.next keeps this PendingIntent separate from earlier
        // ones, so a matching PendingIntent can't be reused with stale extras.
        PendingIntent loadPlaylist = PendingIntent.getService(context, RequestCodes.next(), loadIntent, 0);
        intent.putExtra("com.mivorio.dev661033.app945972.extra.PLAYLIST_LOAD_INTENT", loadPlaylist);

        // Get playback intent
        return PendingIntent.getService(context, requestCode, intent, 0);
    }

    // Takes over the service's current track and state when it plays the same playlist
    private void adoptServicePlaylistState(Playlist newPlaylist) {
        // Hands a new playlist to the service, first copying over the service's current track and
        // player state when the service already holds the same playlist. When the service holds a
        // different playlist nothing is handed over at all, and when it holds none the new one is
        // simply installed.
        if (audioService != null && newPlaylist != null) {
            Playlist servicePlaylist = audioService.getPlaylist();
            if (servicePlaylist != null) {
                Playlist.sync();

                // Callers assign the new playlist to the playlist field first, so this compares
                // the service's list with the new one; when sameAs holds no track index needs
                // copying.
                if (!servicePlaylist.sameAs(playlist)) {
                    if (!servicePlaylist.isSamePlaylist(newPlaylist))
                        return;

                    int serviceTrackIndex = servicePlaylist.getCurrentIndex();
                    // The service's index is trusted only when its item there matches the item it
                    // is playing. Otherwise the playing item is looked up in the new list, by item
                    // and then by url; for example if the item moved from index 3 to 5, the new
                    // cursor becomes 5, and -1 leaves the cursor unchanged.
                    if (serviceTrackIndex == -1 || !AudioItem.areSame(servicePlaylist.getItem(serviceTrackIndex), audioService.getCurrentItem())) {
                        AudioItem serviceItem = audioService.getCurrentItem();
                        if (serviceItem != null) {
                            int trackIdIndex = newPlaylist.indexOf(serviceItem);
                            if (trackIdIndex == -1) {
                                trackIdIndex = newPlaylist.indexOf(serviceItem.url);
                            }

                            serviceTrackIndex = trackIdIndex;
                        } else
                            serviceTrackIndex = -1;
                    }
                    if (newPlaylist.isValidIndex(serviceTrackIndex)) {
                        newPlaylist.setCurrentIndex(serviceTrackIndex);
                    }
                }
                // The player state is copied even when the track index wasn't, so rows show
                // whether the service plays, pauses or has stopped.
                newPlaylist.playerState = audioService.getState();
            }
            audioService.setPlaylist(newPlaylist);
            audioService.playerType = 2;
        }
    }

    /**
     * Applies the playlist manager's results: a loaded or expanded playlist replaces the current
     * one, a failed load starts an expansion, and an expansion error stops the spinner.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if ("com.mivorio.dev661033.app945972.Podcast36447.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // Computed before the playlist is replaced, against the old one: auto-play is
                // allowed when the service holds no playlist or the same one.
                boolean autoPlayIfPlaylist = audioService != null && (audioService.getPlaylist() == null || audioService.getPlaylist().isSamePlaylist(playlist));

                // A loaded playlist starts with repeat OFF and the screen's shuffle mode, whatever
                // the file stored.
                Playlist.RepeatMode mode = Playlist.RepeatMode.OFF;
                Playlist.ShuffleMode shuffleMode = getShuffleMode();

                Playlist sharePlaylist = Podcast36447_PlaylistManager.getSharedPlaylist();
                if (sharePlaylist != null) {
                    playlist = sharePlaylist;

                    playlist.repeatMode = mode;
                    playlist.shuffleMode = shuffleMode;

                    adoptServicePlaylistState(playlist);

                    refreshAdapter();

                    // A loaded playlist is saved again right away, writing the state adopted from
                    // the service back to the file.
                    savePlaylist();

                    if (autoPlayIfPlaylist) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 2;
                    }
                    supportInvalidateOptionsMenu(); // show/hide the current track option
                }
            } else if ("com.mivorio.dev661033.app945972.Podcast36447.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // No usable saved playlist, missing or too old, means it must be rebuilt from the
                // resource arrays.
                expandPlaylist();
            } else if ("com.mivorio.dev661033.app945972.Podcast36447.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                boolean autoPlayIfPlaylist = audioService != null && (audioService.getPlaylist() == null || audioService.getPlaylist().isSamePlaylist(playlist));

                Playlist.RepeatMode mode = Playlist.RepeatMode.OFF;
                Playlist.ShuffleMode shuffleMode = getShuffleMode();

                Playlist sharePlaylist = Podcast36447_PlaylistManager.getSharedPlaylist();
                if (sharePlaylist != null) {
                    playlist = sharePlaylist;

                    playlist.repeatMode = mode;
                    playlist.shuffleMode = shuffleMode;

                    // Unlike a load, the expanded playlist isn't saved here, because
                    // expandPlaylist asked the manager to save after expanding.
                    adoptServicePlaylistState(playlist);

                    refreshAdapter();

                    if (autoPlayIfPlaylist) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 2;
                    }
                    supportInvalidateOptionsMenu(); // show/hide the current track option
                }
                // The spinner stops even when no shared playlist was available.
                stopRefreshIndicator();
            } else if ("com.mivorio.dev661033.app945972.Podcast36447.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
            } else if ("com.mivorio.dev661033.app945972.Podcast36447.PlaylistManager.broadcast.ERROR".equals(action)) {
                String status = intent.getStringExtra("com.mivorio.dev661033.app945972.PlaylistManager.extra.STATUS");

                if (status != null) {
                    // The STATUS extra must be the exact name of a PlaylistStatus constant, since
                    // Enum.valueOf throws IllegalArgumentException for any other string.
                    PlaylistStatus statusEnum = PlaylistStatus.valueOf(status);
                    switch (statusEnum) {
                        case ERROR_LOADING:
                            break;
                        case ERROR_SAVING:
                            break;
                        case ERROR_EXPANDING:
                            stopRefreshIndicator();
                            break;
                    }
                }
            }
        }
    }
}

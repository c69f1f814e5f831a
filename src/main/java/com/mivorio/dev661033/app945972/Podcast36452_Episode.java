/*
 * Shows one podcast episode from a playlist and lets the user play, pause, seek, stream, download,
 * cancel or delete it. The activity binds to AudioService for playback and to AudioCacheService
 * for cached files and saved positions. It listens for local broadcasts from those services and
 * from FileDownloader to keep the seek bar, status text, play/pause buttons and menu items
 * current. trackIndex names the shown episode, and most actions apply only when the service holds
 * the same playlist with its current index on that episode. onStart loads the playlist, binds both
 * services and registers the receivers; onStop saves the cache and undoes all of it, so service
 * references are null outside the started state.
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

import com.mivorio.dev661033.app945972.AudioService.PlaybackState;
import com.mivorio.dev661033.app945972.CacheItem.CacheStatus;

import java.util.Date;

public class Podcast36452_Episode extends MivorioActivity {

    /**
     * Stays -1 until onCreate looks it up by resource name; showTrack later passes it to
     * ResourceNames.getName.
     */
    int activityId = -1;
    /**
     * Index of the shown episode in playlist, or -1 before any is shown. Only showTrack changes
     * it, and only when the index yields an item, apart from the restore in onCreate;
     * onSaveInstanceState stores it under "Track".
     */
    private int trackIndex = -1;
    /**
     * When true, onCreateOptionsMenu pins the share item to the action bar with an icon; when
     * false it removes the item.
     */
    private boolean showShareItem = true;

    /**
     * Obtained in onCreate and used by onStart and onStop to register and unregister the three
     * receivers, which therefore get only in-process broadcasts.
     */
    private LocalBroadcastManager localBroadcastManager;

    /**
     * Playlist that holds the shown episode. When the service holds the same playlist, this field
     * is switched to the service's own instance, so getCurrentIndex here follows the player.
     */
    private Playlist playlist;

    /**
     * Static, so it is shared by every instance; it gates the download, cancel and delete items in
     * onPrepareOptionsMenu and the download entries of the context menu.
     */
    private static boolean showDownloadActions = true;

    /**
     * Starts as STREAM and is reread from PodcastPreferences on each onStart. startPlayback uses
     * it to choose between streaming and downloading a remote episode that is not cached.
     */
    private PlayMode playMode = PlayMode.STREAM;

    /**
     * Static helper that isParentReachable consults with the key "material".
     */
    private static ParentReachabilityChecker featureHelper = new ParentReachabilityChecker();

    /**
     * Handler bound to the thread that builds the activity; the DELETED branch uses it to restore
     * the status text after a delay.
     */
    private final Handler handler = new Handler();

    /**
     * Swatch color from onToolbarSwatchReady, painted behind the controls and the episode header.
     */
    private int toolbarColor;
    /**
     * ARGB tint that applyColorTheme puts on the play and pause icons and the time, status, track
     * and date texts; replaced once a theme or swatch text color is known.
     */
    private int iconColor = 0xdfffffff;

    /**
     * One shared instance of each listener, so updatePlayerControls can swap the container's click
     * action without allocating a new listener each time.
     */
    private PlayClickListener playClickListener = new PlayClickListener();
    private PauseClickListener pauseClickListener = new PauseClickListener();

    /**
     * Click on the play icon or container while not playing: starts the shown episode with the
     * current playMode.
     */
    private final class PlayClickListener implements View.OnClickListener {
        @Override
        public void onClick(View v) {
            startPlayback(playMode);
            getActivityTitleForAnalytics();
        }
    }

    /**
     * Click while playing: pausePlayback sends PAUSE only when the service holds the shown
     * episode.
     */
    private final class PauseClickListener implements View.OnClickListener {
        @Override
        public void onClick(View v) {
            pausePlayback();
        }
    }

    /**
     * Null until onServiceConnected, and nulled again on disconnect and in onStop.
     */
    private AudioService audioService;
    /**
     * True only after a connection delivered a service reference.
     */
    private boolean audioBound;
    /**
     * True from the bindService request until onStop; onStop unbinds when either this or
     * audioBound is set, so a bind still pending is undone too.
     */
    private boolean audioBinding;

    /**
     * Connection for AudioService. On connect it reconciles this screen's playlist with the
     * service's and refreshes the controls.
     */
    private ServiceConnection audioConnection = new ServiceConnection() {

        @Override
        public void onServiceConnected(ComponentName className, IBinder service) {
            // The binder carries a reference to the service; when get() yields null the method
            // returns early and audioBound stays false.
            audioService = (AudioService) ((ServiceBinder) service).serviceReference.get();

            if (audioService == null) {
                return;
            }

            audioBound = true;

            // The seek bar and buttons are refreshed first, before the playlist may be swapped
            // below.
            refreshPlaybackUi();

            // Three cases when this screen has a playlist: the service has none, so ours is handed
            // over; the service has another playlist, which is replaced only when it is not
            // preparing, playing or paused; or both are the same playlist, so the service's
            // instance is adopted.
            if (playlist != null) {
                Playlist serviceItems = audioService.getPlaylist();

                if (serviceItems == null || serviceItems.size() == 0) {
                    audioService.setPlaylist(playlist);
                    // Every intent and check in this activity uses player type 2, and
                    // AudioServiceReceiver ignores state broadcasts that carry another type.
                    audioService.playerType = 2;
                } else if (!playlist.isSamePlaylist(serviceItems)) {
                    // The state is read from the service's playlist object, not from the service's
                    // playbackState field.
                    PlaybackState playbackState = serviceItems.playerState;
                    if (playbackState == PlaybackState.Preparing || playbackState == PlaybackState.Playing || playbackState == PlaybackState.Paused) {
                        // don't change the current playlist if it's playing or paused
                    } else {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 2;
                    }
                } else {
                    // Adopting the service's instance lets playlist.getCurrentIndex() here track
                    // the track the service is on.
                    playlist = serviceItems;
                }

                // The goto-track and download items depend on the service state that has just
                // become known.
                supportInvalidateOptionsMenu();

                if (audioService != null) {
                    // When the service is paused on the shown track, startStatusBlink starts the
                    // blinker so the time text flashes.
                    if (playlist.getCurrentIndex() == trackIndex && audioService.playbackState == PlaybackState.Paused) {
                        // The index can match while the item differs, so the item itself is
                        // compared before the blink starts.
                        AudioItem fileItem = playlist.getCurrentItem();
                        if (fileItem != null && fileItem.isSameAs(audioService.getCurrentItem())) {
                            startStatusBlink();
                        }
                    }
                }
            } else {
                // This screen has no playlist yet. It adopts the service's playlist only when that
                // list has items, belongs to player type 2 and names this class as its owner, and
                // then shows the service's current track.
                Playlist serviceItems = audioService.getPlaylist();
                if (serviceItems != null && serviceItems.size() > 0 && audioService.getPlayerType() == 2) {
                    String currentSourceName = Podcast36452_Episode.this.getClass().getName();
                    // An exact class-name match or a class name that contains ownerName counts as
                    // the same owner.
                    if (currentSourceName.equals(serviceItems.ownerClassName) || currentSourceName.contains(serviceItems.ownerName)) {
                        playlist = serviceItems;
                        showTrack(playlist.getCurrentIndex());
                    }
                }
            }
        }

        @Override
        public void onServiceDisconnected(ComponentName componentName) {
            // Called when the service's process goes away. audioBinding is left set, so onStop
            // still calls unbindService.
            audioBound = false;
            audioService = null;
        }
    };

    /**
     * Set by cacheConnection and nulled on disconnect and in onStop; almost every cache call here
     * checks it for null first.
     */
    private AudioCacheService audioCacheService;
    private boolean cacheServiceBound;
    /**
     * Mirrors audioBinding: set when bindService is requested, cleared in onStop.
     */
    private boolean cacheServiceBinding;

    /**
     * Connection for AudioCacheService. On connect it loads the cache stores and then shows the
     * shown episode's state and saved position.
     */
    private ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName className, IBinder service) {
            audioCacheService = (AudioCacheService) ((ServiceBinder) service).serviceReference.get();

            // Set before the null check, so cacheServiceBound can be true while audioCacheService
            // is null; onStart's reload therefore checks the reference as well.
            cacheServiceBound = true;

            if (audioCacheService != null) {
                // The shared cache file is selected and this podcast's own store is loaded;
                // onStart repeats the same pair when already bound. The LOADED broadcast for
                // either file name refreshes the menu.
                audioCacheService.selectFile("audio_cache.dat");
                audioCacheService.loadFromStorage("Podcast36452_cache.dat");
                if (playlist != null) {
                    AudioItem selectedFile = playlist.getItem(trackIndex);
                    if (selectedFile != null) {
                        updateCacheStatus(selectedFile.url);
                        // The saved position is restored only when the player is not on this exact
                        // episode; when it is, the live position from the service drives the bar
                        // instead.
                        if (audioService == null ||
                                (!playlist.isSamePlaylist(audioService.getPlaylist()) || audioService.currentIndex != trackIndex)) {
                            restoreSavedProgress(selectedFile.url);
                        }
                    }
                    // Download, cancel and delete visibility depend on cache state, which is only
                    // known now.
                    updateMenuItems();
                }
            }
        }

        @Override
        public void onServiceDisconnected(ComponentName componentName) {
            cacheServiceBound = false;
            audioCacheService = null;
        }
    };

    /**
     * Created and registered in onStart, unregistered and nulled in onStop, so a new instance is
     * made for each start.
     */
    private AudioServiceReceiver audioReceiver;

    /**
     * Receives AudioService broadcasts for state, position, track changes and errors, and maps
     * them onto the controls of the shown episode.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String intentAction = intent.getAction();
            if ("com.mivorio.dev661033.app945972.broadcast.STATE_CHANGED".equals(intentAction)) {
                String playbackState = intent.getStringExtra("com.mivorio.dev661033.app945972.extra.STATE");
                int playerType = intent.getIntExtra("com.mivorio.dev661033.app945972.extra.PLAYER_TYPE", 0);
                AudioItem currentTrack = intent.getParcelableExtra("com.mivorio.dev661033.app945972.extra.CURRENT_ITEM");
                // The state applies only when the broadcast is for player type 2 and the service's
                // current item is the shown episode; any other case is shown as stopped in the
                // else branch below.
                if (playerType == 2 && playlist != null && currentTrack != null &&
                        playlist.getCurrentIndex() == trackIndex &&
                        currentTrack.isSameAs(playlist.getCurrentItem())) {
                    // valueOf needs the exact constant name, so a missing or unknown STATE extra
                    // throws instead of being ignored.
                    PlaybackState state = PlaybackState.valueOf(playbackState);

                    // Only Playing shows the pause button; Paused, Stopped and Preparing all show
                    // play.
                    updatePlayerControls(state == PlaybackState.Playing);

                    if (state == PlaybackState.Playing) {
                        refreshPlaybackUi();
                        stopStatusBlink();
                        String url = getCurrentUrl();
                        // A known cache state wins over the generic label: for example a
                        // DOWNLOADED file reads DOWNLOADED while it plays, and only NONE falls
                        // back to PLAYING.
                        CacheStatus cacheStatus = resolveCacheStatus(url, CacheStatus.PLAYING);
                        setStatusText(cacheStatus);
                    } else if (state == PlaybackState.Paused) {
                        // While paused, the current time text blinks via statusBlinker.
                        startStatusBlink();
                        setStatusText(CacheStatus.PAUSED);
                    } else if (state == PlaybackState.Stopped) {
                        // Stopped sends the position back to 0:00 and ends any blink.
                        resetSeekBar();
                        stopStatusBlink();
                        String url = getCurrentUrl();
                        CacheStatus cacheStatus = resolveCacheStatus(url, CacheStatus.STOPPED);
                        setStatusText(cacheStatus);
                    } else if (state == PlaybackState.Preparing) {
                        stopStatusBlink();
                        if (playlist != null) {
                            AudioItem file = playlist.getItem(trackIndex);
                            // Buffering text appears only for remote files that are not cached;
                            // local and cached files start without it.
                            if (file != null &&
                                    file.isRemote() &&
                                    (audioCacheService == null || !audioCacheService.isCached(file.url))) {
                                setStatusMessage(getString(R.string.buffering));
                            }
                        }
                    }

                    // In this branch the shown episode is the current one, so updateGotoTrackItem
                    // hides the goto-track item.
                    if (PlaybackState.valueOf(playbackState) == PlaybackState.Playing) {
                        updateGotoTrackItem();
                    }
                } else {
                    // Another player type or another episode is playing: this screen shows a
                    // zeroed bar and the play button.
                    resetSeekBar();
                    updatePlayerControls(false);
                    stopStatusBlink();
                }
            } else if ("com.mivorio.dev661033.app945972.broadcast.POSITION_CHANGED".equals(intentAction)) {
                // Position updates name the file by URL and count only when it is the shown
                // episode's URL.
                String fileUrl = intent.getStringExtra("com.mivorio.dev661033.app945972.extra.FILE");
                if (isCurrentFile(fileUrl)) {
                    int seekPosition = intent.getIntExtra("com.mivorio.dev661033.app945972.extra.SEEK_POSITION", 0);
                    // getSeekBar only finds and stores the view; the field is then used directly.
                    if (getSeekBar() != null) {
                        seekBar.setProgress(seekPosition);
                        setCurrentTimeText(TimeFormatter.formatMillis(seekPosition));
                    }
                    if (audioCacheService != null) {
                        // Each position in milliseconds is also stored in the cache, so reopening
                        // the episode resumes at the last reported point.
                        audioCacheService.setProgress(fileUrl, seekPosition);
                    }
                }
            } else if ("com.mivorio.dev661033.app945972.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(intentAction)) {
                // the now-playing text is not shown on this screen
            } else if ("com.mivorio.dev661033.app945972.broadcast.TRACK_CHANGED".equals(intentAction)) {
                // When the extra is missing the index is -1. The screen follows the player to a
                // new track only while the service holds this playlist.
                int newTrackIndex = intent.getIntExtra("com.mivorio.dev661033.app945972.extra.TRACK_INDEX", -1);
                if (newTrackIndex != trackIndex && isPlaylistActive()) {
                    showTrack(newTrackIndex);
                }
            } else if ("com.mivorio.dev661033.app945972.broadcast.ERROR".equals(intentAction)) {
                // Playback errors are shown only while the audio service is bound.
                if (audioService != null) {
                    setStatusText(CacheStatus.ERROR);
                }
            }
        }
    }

    /**
     * Lifecycle as audioReceiver: created in onStart, dropped in onStop.
     */
    private FileDownloaderReceiver downloaderReceiver;

    /**
     * Receives FileDownloader progress, cancel and error broadcasts and applies those for the
     * shown episode's URL.
     */
    public class FileDownloaderReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String intentAction = intent.getAction();
            if ("com.mivorio.dev661033.app945972.FileDownloader.broadcast.PROGRESS".equals(intentAction)) {
                String fromUri = intent.getStringExtra("com.mivorio.dev661033.app945972.extra.FROM_URI");
                // getCurrentUrl returns an empty string with no shown episode, and an empty or
                // null FROM_URI is rejected first, so nothing matches before an episode is shown.
                if (fromUri != null && fromUri.length() > 0 && fromUri.equals(getCurrentUrl())) {
                    long progressBytes = intent.getLongExtra("com.mivorio.dev661033.app945972.extra.PROGRESS_BYTES", 0);
                    long totalBytes = intent.getLongExtra("com.mivorio.dev661033.app945972.extra.TOTAL_BYTES", 0);
                    // With a known total the "x of y" text and the progress bar are shown; a total
                    // of 0 means it is unknown, and only the bytes so far are shown as text.
                    if (totalBytes > 0) {
                        setStatusMessage(TimeFormatter.formatDownloadProgress(context, progressBytes, totalBytes, context.getString(R.string.downloading_x_of_y_bytesize)));
                        // Both byte counts go through TimeFormatter.toProgressUnits to get the int
                        // values the ProgressBar takes.
                        int progress = TimeFormatter.toProgressUnits(progressBytes);
                        int max = TimeFormatter.toProgressUnits(totalBytes);
                        if (downloadProgress == null) {
                            downloadProgress = (ProgressBar)findViewById(R.id.download_progress);
                        }
                        if (downloadProgress != null) {
                            downloadProgress.setMax(max);
                            downloadProgress.setProgress(progress);
                            // The bar hides itself once progress reaches max, for example 100 of
                            // 100 gives GONE.
                            downloadProgress.setVisibility(progress < max ? View.VISIBLE : View.GONE);
                        }
                    } else {
                        setStatusMessage(TimeFormatter.formatBytes(context, progressBytes, context.getString(R.string.downloading_x_bytesize)));
                    }
                    // Each progress tick re-evaluates the menu, so the cancel item appears while
                    // downloading; updateMenuItems invalidates only on a change.
                    updateMenuItems();
                }
            } else if ("com.mivorio.dev661033.app945972.FileDownloader.broadcast.CANCELLED".equals(intentAction)) {
                String fromUri = intent.getStringExtra("com.mivorio.dev661033.app945972.extra.FROM_URI");
                if (fromUri != null && fromUri.length() > 0 && fromUri.equals(getCurrentUrl())) {
                    // A cancelled download shows the CANCELLED label and drops the bar.
                    setStatusText(CacheStatus.CANCELLED);
                    hideDownloadProgress();
                    updateMenuItems();
                }
            } else if ("com.mivorio.dev661033.app945972.FileDownloader.broadcast.ERROR".equals(intentAction)) {
                String fromUri = intent.getStringExtra("com.mivorio.dev661033.app945972.extra.FROM_URI");
                if (fromUri != null && fromUri.length() > 0 && fromUri.equals(getCurrentUrl())) {
                    String errorMessage = intent.getStringExtra("com.mivorio.dev661033.app945972.extra.ERROR_MESSAGE");
                    if (errorMessage != null && errorMessage.length() > 0) {
                        // A non-empty error message from the downloader is shown verbatim inside
                        // R.string.error_message; otherwise the generic ERROR label is used.
                        setStatusMessage(context.getString(R.string.error_message, errorMessage));
                    } else {
                        setStatusText(CacheStatus.ERROR);
                    }
                    hideDownloadProgress();
                    updateMenuItems();
                }
            }
        }
    }

    /**
     * Lifecycle as audioReceiver: created in onStart, dropped in onStop.
     */
    private AudioCacheServiceReceiver cacheReceiver;

    /**
     * Receives AudioCacheService broadcasts about loading, downloads, deletion, cancels, errors
     * and status changes, and keeps the status text and menu in step.
     */
    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String intentAction = intent.getAction();
            if ("com.mivorio.dev661033.app945972.AudioCache.broadcast.LOADED".equals(intentAction)) {
                String fileName = intent.getStringExtra("com.mivorio.dev661033.app945972.extra.FILENAME");
                // Only the two store files this activity loads trigger a menu refresh.
                if (fileName != null && (fileName.equals("audio_cache.dat") || fileName.equals("Podcast36452_cache.dat"))) {
                    updateMenuItems();
                }
            } else if ("com.mivorio.dev661033.app945972.AudioCache.broadcast.DOWNLOADING".equals(intentAction)) {
                String fromUri = intent.getStringExtra("com.mivorio.dev661033.app945972.extra.FROM_URI");
                if (fromUri != null && fromUri.length() > 0 && fromUri.equals(getCurrentUrl())) {
                    updateMenuItems();
                }
            } else if ("com.mivorio.dev661033.app945972.AudioCache.broadcast.DOWNLOADED".equals(intentAction) ||
                    "com.mivorio.dev661033.app945972.AudioCache.broadcast.ALREADY_IN_CACHE".equals(intentAction)) {
                String fromUri = intent.getStringExtra("com.mivorio.dev661033.app945972.extra.FROM_URI");
                if (fromUri != null && fromUri.length() > 0 && fromUri.equals(getCurrentUrl())) {
                    // A finished download, or one already cached, hides the bar and switches the
                    // status to DOWNLOADED.
                    hideDownloadProgress();
                    updateMenuItems();
                    setStatusText(CacheStatus.DOWNLOADED);
                    if (audioCacheService != null && playlist != null) {
                        // -1 means the audio service does not hold this track. In that case only
                        // the DOWNLOADED state is recorded and the saved position is left as is.
                        int progress = isCurrentTrackActive() ? audioService.getPosition() : -1;
                        if (progress != -1) {
                            // The live playback position is stored together with the new state.
                            audioCacheService.setProgressState(fromUri, progress, CacheStatus.DOWNLOADED);
                        } else {
                            audioCacheService.setState(fromUri, CacheStatus.DOWNLOADED);
                        }
                    }
                }
            } else if ("com.mivorio.dev661033.app945972.AudioCache.broadcast.DELETED".equals(intentAction)) {
                String fromUri = intent.getStringExtra("com.mivorio.dev661033.app945972.extra.FROM_URI");
                if (fromUri != null && fromUri.length() > 0 && fromUri.equals(getCurrentUrl())) {
                    // The "deleted" text is shown first; the delayed task below replaces it with
                    // the real state.
                    setStatusMessage(context.getString(R.string.status_deleted));
                    if (handler != null) {
                        // After 4.5 seconds the label returns to PLAYING, PAUSED or the cache
                        // state. The fields are read when the task runs, so if onStop has nulled
                        // both services by then, only the menu is updated.
                        handler.postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                if (audioService != null) {
                                    if (audioService.isPlaying()) {
                                        setStatusText(CacheStatus.PLAYING);
                                    } else if (audioService.isPaused()) {
                                        setStatusText(CacheStatus.PAUSED);
                                    } else if (audioCacheService != null) {
                                        setStatusText(audioCacheService.getState(getCurrentUrl()));
                                    }
                                } else if (audioCacheService != null) {
                                    setStatusText(audioCacheService.getState(getCurrentUrl()));
                                }
                                updateMenuItems();
                            }
                        }, 4500);
                    }
                    // The toast reports the deletion even when the status line is not visible.
                    Toast.makeText(Podcast36452_Episode.this, context.getString(R.string.downloaded_file_deleted), Toast.LENGTH_LONG).show();
                }
            } else if ("com.mivorio.dev661033.app945972.AudioCache.broadcast.CANCELLED".equals(intentAction)) {
                String fromUri = intent.getStringExtra("com.mivorio.dev661033.app945972.extra.FROM_URI");
                if (fromUri != null && fromUri.length() > 0 && fromUri.equals(getCurrentUrl())) {
                    setStatusText(CacheStatus.CANCELLED);
                    updateMenuItems();
                }
            } else if ("com.mivorio.dev661033.app945972.AudioCache.broadcast.ERROR".equals(intentAction)) {
                String fromUri = intent.getStringExtra("com.mivorio.dev661033.app945972.extra.FROM_URI");
                if (fromUri != null && fromUri.length() > 0 && fromUri.equals(getCurrentUrl())) {
                    String errorMessage = intent.getStringExtra("com.mivorio.dev661033.app945972.extra.ERROR_MESSAGE");
                    if (errorMessage != null && errorMessage.length() > 0) {
                        // A non-empty error message is shown inside R.string.error_message;
                        // otherwise the generic ERROR label is used.
                        setStatusMessage(context.getString(R.string.error_message, errorMessage));
                    } else {
                        setStatusText(CacheStatus.ERROR);
                    }
                    updateMenuItems();
                }
            } else if ("com.mivorio.dev661033.app945972.AudioCache.broadcast.STATUS_CHANGE".equals(intentAction)) {
                // Status changes name the file under the FILE extra, not FROM_URI, and are matched
                // against the shown URL.
                String fileName = intent.getStringExtra("com.mivorio.dev661033.app945972.extra.FILE");
                if (fileName != null && fileName.length() > 0 && fileName.equals(getCurrentUrl())) {
                    String status = intent.getStringExtra("com.mivorio.dev661033.app945972.extra.STATUS");
                    if (status != null) {
                        // valueOf needs an exact CacheStatus constant name; a null STATUS is
                        // skipped by the check above.
                        CacheStatus cacheStatus = CacheStatus.valueOf(status);
                        setStatusText(cacheStatus);
                        updateMenuItems();
                    }
                }
            }
        }
    }

    /**
     * The four menu items are captured in onCreateOptionsMenu; until then they are null, and
     * updateMenuItems and updateGotoTrackItem skip them.
     */
    private MenuItem gotoTrackItem;
    private MenuItem downloadItem;
    private MenuItem cancelDownloadItem;
    private MenuItem deleteItem;

    /**
     * Container around the play and pause icons; updatePlayerControls swaps its click listener
     * between play and pause.
     */
    private View buttonsView;

    /**
     * Polls the player once a second while it plays and moves the bar when the service is on the
     * shown episode. It reposts itself only while playing, so a pause or stop ends the loop until
     * refreshPlaybackUi posts it again.
     */
    private Runnable seekUpdater = new Runnable() {
        @Override
        public void run() {
            // onStop nulls seekBar and audioService, which ends the loop at its next run.
            if (seekBar == null || audioService == null) {
                return;
            }

            if (audioService.isPlaying() || audioService.isPaused()) {
                boolean playlistActive = playlist != null && playlist.isSamePlaylist(audioService.getPlaylist());
                boolean isActiveTrack = playlistActive && audioService.currentIndex == trackIndex;
                // When the service is on another track the loop keeps running but leaves this bar
                // alone.
                if (isActiveTrack) {
                    int currentPosition = audioService.getPosition();
                    // A position of 0 or less is shown as 0:00.
                    if (currentPosition > 0) {
                        seekBar.setProgress(currentPosition);
                        setCurrentTimeText(TimeFormatter.formatMillis(currentPosition));
                    } else {
                        seekBar.setProgress(0);
                        setCurrentTimeText("0:00");
                    }
                }

                if (audioService.isPlaying()) {
                    // Posted on the seek bar's queue, one second after this run.
                    seekBar.postDelayed(this, 1000);
                }
            }
        }
    };

    // toggles the current time text while playback is paused
    private BlinkTimer statusBlinker = new BlinkTimer(new Runnable() {
        // Each blinker tick flips the current time text. statusBlinkVisible starts false, so the
        // first tick hides the text, the second shows it, and so on.
        @Override
        public void run() {
            if (currentTimeText != null) {
                if (statusBlinkVisible) {
                    currentTimeText.setVisibility(View.VISIBLE);
                } else {
                    currentTimeText.setVisibility(View.INVISIBLE);
                }
                statusBlinkVisible = !statusBlinkVisible;
            }
        }
    });
    /**
     * Blink phase. stopStatusBlink does not reset it; it only forces the text visible.
     */
    private boolean statusBlinkVisible;

    /**
     * The view fields below are looked up lazily by their helpers; onStop clears statusText and
     * seekBar so they are found again after a restart.
     */
    private SeekBar seekBar;
    private TextView currentTimeText;
    private TextView totalTimeText;
    private TextView statusText;
    private ProgressBar downloadProgress;
    private ImageButton playButton;
    private ImageButton pauseButton;

    /**
     * Finds the seek bar once and keeps it in the field; callers test the result and then use the
     * field.
     */
    private SeekBar getSeekBar() {
        if (seekBar == null) {
            seekBar = (SeekBar)findViewById(R.id.seekbar);
        }
        return seekBar;
    }

    /**
     * Starts the blink timer that toggles the current time text while playback is paused.
     */
    private void startStatusBlink() {
        if (statusBlinker != null) {
            statusBlinker.start();
        }
    }

    /**
     * Returns the cache's state for url unless the cache is unbound or reports NONE; then fallback
     * is returned. For example DOWNLOADED with fallback STOPPED gives DOWNLOADED, and NONE gives
     * STOPPED.
     */
    private CacheStatus resolveCacheStatus(String url, CacheStatus fallback) {
        CacheStatus cacheStatus = CacheStatus.NONE;
        if (audioCacheService != null) {
            cacheStatus = audioCacheService.getState(url);
        }
        if (cacheStatus != CacheStatus.NONE) {
            return cacheStatus;
        }
        return fallback;
    }

    /**
     * Stops blinking and forces the time text visible, so a blink never leaves it hidden; nothing
     * happens until the time text view has been found.
     */
    private void stopStatusBlink() {
        if (statusBlinker != null && currentTimeText != null) {
            statusBlinker.stop();
            currentTimeText.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Tints the controls. A color of -1 means "use the toolbar theme's text color"; when that
     * theme attribute is missing the current iconColor is kept. Any other value becomes the tint.
     */
    private void applyColorTheme(int color) {
        if (color == -1) {
            int toolbarTheme = ThemeAttributes.getResourceId(this, R.attr.toolbar_theme);
            if (toolbarTheme != 0) {
                // The activity is wrapped in the toolbar theme so the text color comes from that
                // theme, not from the activity's theme.
                color = ThemeAttributes.getTextColor(ThemeAttributes.wrapTheme(this, toolbarTheme));
                iconColor = color;
            }
        } else {
            iconColor = color;
        }

        ImageView playIcon = (ImageView)findViewById(R.id.play);
        if (playIcon != null) {
            // SRC_IN keeps the icon's shape and replaces its color with the tint.
            playIcon.setColorFilter(iconColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView pauseIcon = (ImageView)findViewById(R.id.pause);
        if (pauseIcon != null) {
            pauseIcon.setColorFilter(iconColor, PorterDuff.Mode.SRC_IN);
        }

        TextView timeCurrent = (TextView)findViewById(R.id.time_current);
        if (timeCurrent != null) {
            timeCurrent.setTextColor(iconColor);
        }
        // This local shadows the statusText field, which is left unchanged.
        TextView statusText = (TextView)findViewById(R.id.status_text);
        if (statusText != null) {
            statusText.setTextColor(iconColor);
        }
        TextView timeTotal = (TextView)findViewById(R.id.time_total);
        if (timeTotal != null) {
            timeTotal.setTextColor(iconColor);
        }
        TextView trackText = (TextView)findViewById(R.id.track_text);
        if (trackText != null) {
            trackText.setTextColor(iconColor);
        }
        TextView dateText = (TextView)findViewById(R.id.date_text);
        if (dateText != null) {
            dateText.setTextColor(iconColor);
        }
    }

    /**
     * startService delivers the PLAY command every time. bindService runs only while not bound,
     * because a bound service does not call onServiceConnected again; in that case the controls
     * are refreshed at once instead.
     */
    private void startAndBindAudio(Intent playAudioIntent) {
        startService(playAudioIntent);

        if (!audioBound) {
            audioBinding = true;
            bindService(playAudioIntent, audioConnection, Context.BIND_AUTO_CREATE);
        } else {
            refreshPlaybackUi();
        }
    }

    /**
     * Adds an entry with group 0 and order 0 only when the id is not yet in the menu, so each id
     * appears at most once.
     */
    private static void addMenuItem(ContextMenu menu, int id, int titleResId) {
        if (menu.findItem(id) == null) {
            menu.add(0, id, 0, titleResId);
        }
    }

    /**
     * STOPPED and READY clear the status line; every other state shows its label from
     * CacheStatus.getLabel.
     */
    private void setStatusText(CacheStatus cacheStatus) {
        if (statusText == null) {
            statusText = (TextView)findViewById(R.id.status_text);
        }
        if (statusText != null) {
            if (cacheStatus == CacheStatus.STOPPED || cacheStatus == CacheStatus.READY) {
                statusText.setText("");
            } else {
                statusText.setText(cacheStatus.getLabel(this));
            }
        }
    }

    /**
     * Plays the shown episode. Assets and local files play at once; remote files need the cache
     * service, then play from cache when cached, stream in STREAM mode, or else are queued for
     * download when that is allowed and storage is available.
     */
    private void startPlayback(PlayMode playMode) {
        if (playlist != null && playlist.isValidIndex(trackIndex)) {
            if (audioService != null) {
                // The playlist goes to the service before the PLAY intent, so TRACK_INDEX in that
                // intent refers to this list.
                audioService.setPlaylist(playlist);
                audioService.playerType = 2;
                audioService.setAutoStart(true);
            }
            AudioItem audioFile = playlist.getItem(trackIndex);
            if (audioFile != null) {
                // Files that are neither assets nor local either stop here, when they are live
                // streams or not remote, or fall through to the remote handling after this if.
                if (!audioFile.isAsset() && !audioFile.isLocalFile()) {
                    if (audioFile.isLiveStream() || !audioFile.isRemote()) {
                        return;
                    }
                } else {
                    // SEEK_TO comes from the seek bar, so playback starts where the bar shows;
                    // showTrack and refreshPlaybackUi set it from the saved position.
                    int seekPosition = getSeekPosition();
                    Intent playAudioIntent = new Intent("com.mivorio.dev661033.app945972.audio.action.PLAY", null, getApplicationContext(), AudioService.class);
                    playAudioIntent.putExtra("com.mivorio.dev661033.app945972.extra.TRACK_INDEX", trackIndex);
                    playAudioIntent.putExtra("com.mivorio.dev661033.app945972.extra.PLAYER_TYPE", 2);
                    playAudioIntent.putExtra("com.mivorio.dev661033.app945972.extra.SEEK_TO", seekPosition);
                    if (audioCacheService != null) {
                        // The start position is also stored in the cache as the episode's
                        // progress.
                        audioCacheService.setProgress(audioFile.url, seekPosition);
                    }
                    setStatusText(CacheStatus.PLAYING);
                    startAndBindAudio(playAudioIntent);
                    return;
                }

                if (audioCacheService == null) {
                    Toast.makeText(this, R.string.error_unable_to_access_cache, Toast.LENGTH_LONG).show();
                    return;
                }
                // A cached remote file plays whatever the play mode is.
                if (audioCacheService.isCached(audioFile.url)) {
                    int seekPosition = getSeekPosition();
                    Intent playAudioIntent = new Intent("com.mivorio.dev661033.app945972.audio.action.PLAY", null, getApplicationContext(), AudioService.class);
                    playAudioIntent.putExtra("com.mivorio.dev661033.app945972.extra.TRACK_INDEX", trackIndex);
                    playAudioIntent.putExtra("com.mivorio.dev661033.app945972.extra.PLAYER_TYPE", 2);
                    playAudioIntent.putExtra("com.mivorio.dev661033.app945972.extra.SEEK_TO", seekPosition);
                    audioCacheService.setProgress(audioFile.url, seekPosition);
                    if (audioService != null) {
                        // The label is PLAYING unless the service is already streaming this same
                        // file, in which case it reads STREAMING.
                        boolean isCurrentFile = isCurrentFile(audioService.getCurrentItem().url);
                        if (!isCurrentFile || !audioService.isStreaming()) {
                            setStatusText(CacheStatus.PLAYING);
                        } else {
                            setStatusText(CacheStatus.STREAMING);
                        }
                    } else {
                        setStatusText(CacheStatus.PLAYING);
                    }
                    startAndBindAudio(playAudioIntent);
                } else if (playMode == PlayMode.STREAM) {
                    int seekPosition = getSeekPosition();
                    Intent playAudioIntent = new Intent("com.mivorio.dev661033.app945972.audio.action.PLAY", null, getApplicationContext(), AudioService.class);
                    playAudioIntent.putExtra("com.mivorio.dev661033.app945972.extra.TRACK_INDEX", trackIndex);
                    playAudioIntent.putExtra("com.mivorio.dev661033.app945972.extra.PLAYER_TYPE", 2);
                    playAudioIntent.putExtra("com.mivorio.dev661033.app945972.extra.SEEK_TO", seekPosition);
                    audioCacheService.setProgress(audioFile.url, seekPosition);
                    if (audioService != null) {
                        boolean isCurrentFile = isCurrentFile(audioService.getCurrentItem().url);
                        // The label is STREAMING unless the service already plays this same file
                        // from cache.
                        if (!isCurrentFile || !audioService.isPlayingFromCache()) {
                            setStatusText(CacheStatus.STREAMING);
                        } else {
                            setStatusText(CacheStatus.PLAYING);
                        }
                    } else {
                        setStatusText(CacheStatus.STREAMING);
                    }
                    startAndBindAudio(playAudioIntent);
                } else if (isDownloadable(audioFile.url)) {
                    String fileUrl = audioFile.url;
                    if (fileUrl != null && fileUrl.length() > 0) {
                        if (StorageUtils.isExternalStorageAvailable()) {
                            // The bar's position is saved first, so playback after the download
                            // can resume there.
                            audioCacheService.setProgress(audioFile.url, getSeekPosition());
                            boolean queued = audioCacheService.queueDownload(fileUrl, true);
                            // queueDownload returns false when it could not queue; that is
                            // reported by toast.
                            if (!queued) {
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

    /**
     * Shows exactly one of play or pause, when both views exist, and points the container's click
     * at the matching action: pause while playing, play otherwise.
     */
    private void updatePlayerControls(boolean isPlaying) {
        if (playButton == null) {
            playButton = (ImageButton)findViewById(R.id.play);
        }
        if (pauseButton == null) {
            pauseButton = (ImageButton)findViewById(R.id.pause);
        }
        if (buttonsView == null) {
            buttonsView = (View)findViewById(R.id.buttons);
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
     * False while the cache is unbound. Otherwise true unless the state is QUEUED, DOWNLOADING,
     * DOWNLOADED or PLAYING, so NONE, CANCELLED or ERROR allow a new download.
     */
    private boolean isDownloadable(String fileUri) {
        if (audioCacheService == null) {
            return false;
        }
        CacheStatus cacheStatus = audioCacheService.getState(fileUri);
        return cacheStatus != CacheStatus.QUEUED &&
                cacheStatus != CacheStatus.DOWNLOADING &&
                cacheStatus != CacheStatus.DOWNLOADED &&
                cacheStatus != CacheStatus.PLAYING;
    }

    /**
     * Makes index the shown episode and fills the screen from its item. An index without an item
     * is ignored and trackIndex stays as it was. After the text fields it sets status, download
     * bar, position, duration and menus, and when bound it mirrors the player state.
     */
    private void showTrack(int index) {
        if (playlist != null) {
            AudioItem item = playlist.getItem(index);
            if (item != null) {
                trackIndex = index;
                String title = item.title;
                String description = item.description;

                String date = "";
                // A date that parses becomes an abbreviated relative span against now, with minute
                // resolution; a date that does not parse is shown as raw text, and an empty date
                // hides the view.
                if (item.date != null && item.date.length() > 0) {
                    String pubDate = item.date;
                    Date parsedPubDate = DateParser.parse(pubDate);
                    Date now = new Date();
                    if (parsedPubDate != null) {
                        date = DateUtils.getRelativeTimeSpanString(parsedPubDate.getTime(), now.getTime(), DateUtils.MINUTE_IN_MILLIS, DateUtils.FORMAT_ABBREV_RELATIVE | DateUtils.FORMAT_ABBREV_MONTH).toString();
                    } else {
                        date = pubDate;
                    }
                }

                TextView titleView = (TextView)findViewById(R.id.title_text);
                if (titleView != null) {
                    titleView.setText(title);
                }

                TextView trackView = (TextView)findViewById(R.id.track_text);
                if (trackIndex != -1 && playlist != null) {
                    // The counter is 1-based: trackIndex 0 in a 12-item playlist passes 1 and 12
                    // to R.string.x_of_y.
                    String trackCount = Podcast36452_Episode.this.getString(R.string.x_of_y, (trackIndex + 1), playlist.size());
                    if (trackView != null) {
                        trackView.setText(trackCount);
                        trackView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (trackView != null) {
                        trackView.setVisibility(View.GONE);
                    }
                }

                TextView dateView = (TextView)findViewById(R.id.date_text);
                if (date != null && date.length() > 0) {
                    if (dateView != null) {
                        dateView.setText(date);
                        dateView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (dateView != null) {
                        dateView.setVisibility(View.GONE);
                    }
                }

                TextView descriptionText = (TextView)findViewById(R.id.description_text);
                if (descriptionText != null) {
                    // Only null gets the placeholder text; an empty description is shown as it is.
                    if (description == null) {
                        description = Podcast36452_Episode.this.getString(R.string.no_description);
                    }
                    descriptionText.setText(description);
                }

                TextView artistHeading = (TextView)findViewById(R.id.artist_heading);
                View artistLine = (View)findViewById(R.id.artist_line);
                TextView artistView = (TextView)findViewById(R.id.artist_text);

                String artist = "";

                if (artist.length() > 0) {
                    if (artistHeading != null) {
                        artistHeading.setVisibility(View.VISIBLE);
                    }
                    if (artistLine != null) {
                        artistLine.setVisibility(View.VISIBLE);
                    }
                    if (artistView != null) {
                        artistView.setText(artist);
                        artistView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (artistHeading != null) {
                        artistHeading.setVisibility(View.GONE);
                    }
                    if (artistLine != null) {
                        artistLine.setVisibility(View.GONE);
                    }
                    if (artistView != null) {
                        artistView.setVisibility(View.GONE);
                    }
                }

                // The status label comes from the cache state first; the player-state block below
                // may override it.
                updateCacheStatus(item.url);

                String currentUrl = item.url;
                CacheStatus cacheStatus = CacheStatus.NONE;
                if (audioCacheService != null) {
                    cacheStatus = audioCacheService.getState(currentUrl);
                }
                // The download bar stays only while this episode is downloading; the next PROGRESS
                // broadcast then updates it.
                if (cacheStatus != CacheStatus.DOWNLOADING) {
                    hideDownloadProgress();
                }

                // The saved position is applied here; when the player is on this episode,
                // refreshPlaybackUi below replaces it with the live position.
                restoreSavedProgress(item.url);

                // The item's duration is in seconds, and the bar works in milliseconds: a duration
                // of 95 sets max 95000. A duration of 0 leaves the previous max and total text in
                // place.
                if (item.duration > 0) {
                    String duration = TimeFormatter.formatSeconds(item.duration);
                    setTotalTimeText(duration);
                    if (getSeekBar() != null) {
                        seekBar.setMax(item.duration * 1000);
                    }
                }

                updateGotoTrackItem();

                updateMenuItems();

                // Mirrors the STATE_CHANGED mapping but reads the service's state directly; unlike
                // the receiver it does not check that the service holds this episode.
                if (audioService != null) {
                    updatePlayerControls(audioService.isPlaying());

                    PlaybackState playbackState = audioService.getState();
                    if (playbackState == PlaybackState.Playing) {
                        refreshPlaybackUi();
                        stopStatusBlink();
                        setStatusText(resolveCacheStatus(getCurrentUrl(), CacheStatus.PLAYING));
                    } else if (playbackState == PlaybackState.Paused) {
                        startStatusBlink();
                        setStatusText(CacheStatus.PAUSED);
                    } else if (playbackState == PlaybackState.Stopped) {
                        resetSeekBar();
                        stopStatusBlink();
                        setStatusText(resolveCacheStatus(getCurrentUrl(), CacheStatus.STOPPED));
                    } else if (playbackState == PlaybackState.Preparing) {
                        stopStatusBlink();
                        if (playlist != null) {
                            AudioItem file = playlist.getItem(trackIndex);
                            if (file != null &&
                                    file.isRemote() &&
                                    (audioCacheService == null || !audioCacheService.isCached(file.url))) {
                                setStatusMessage(getString(R.string.buffering));
                            }
                        }
                    }
                }

                getActivityTitleForAnalytics();
                new StringBuilder("Podcast (").append(ResourceNames.getName(this, activityId)).append(")");
            }
        }
    }

    /**
     * True when the service is bound and holds this playlist, on any track.
     */
    private boolean isPlaylistActive() {
        return audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist());
    }

    /**
     * True while the shown file's download is QUEUED or DOWNLOADING; false when the cache is
     * unbound.
     */
    private boolean isDownloadPending(String fileUrl) {
        if (audioCacheService == null) {
            return false;
        }
        CacheStatus cacheStatus = audioCacheService.getState(fileUrl);
        return cacheStatus == CacheStatus.QUEUED ||
                cacheStatus == CacheStatus.DOWNLOADING;
    }

    /**
     * Narrower than isPlaylistActive: the service must also be on trackIndex.
     */
    private boolean isCurrentTrackActive() {
        return audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist()) && audioService.currentIndex == trackIndex;
    }

    /**
     * Null or empty URLs never match, so broadcasts without a URL are ignored.
     */
    private boolean isCurrentFile(String fileUrl) {
        return fileUrl != null && fileUrl.length() > 0 && fileUrl.equals(getCurrentUrl());
    }

    /**
     * Pauses only when the service holds the shown episode. The cache is marked PAUSED before the
     * PAUSE command; the controls change when the resulting STATE_CHANGED broadcast arrives.
     */
    private void pausePlayback() {
        if (audioService != null &&
                playlist != null &&
                playlist.isSamePlaylist(audioService.getPlaylist()) &&
                audioService.currentIndex == trackIndex) {
            if (audioCacheService != null) {
                audioCacheService.setState(getCurrentUrl(), CacheStatus.PAUSED);
            }

            Intent pauseAudioIntent = new Intent("com.mivorio.dev661033.app945972.audio.action.PAUSE", null, getApplicationContext(), AudioService.class);
            startService(pauseAudioIntent);
        }
    }

    /**
     * Writes free text to the status line, skipping the CacheStatus labels, for messages such as
     * buffering, errors or download progress.
     */
    private void setStatusMessage(String format) {
        if (statusText == null) {
            statusText = (TextView)findViewById(R.id.status_text);
        }
        if (statusText != null) {
            statusText.setText(format);
        }
    }

    /**
     * Current bar progress in milliseconds, or 0 when there is no seek bar.
     */
    private int getSeekPosition() {
        int seekPosition = 0;
        if (getSeekBar() != null) {
            seekPosition = seekBar.getProgress();
        }
        return seekPosition;
    }

    /**
     * Shows the cache's label for the URL; nothing changes while the cache is unbound.
     */
    private void updateCacheStatus(String currentUrl) {
        if (audioCacheService != null) {
            CacheStatus cacheStatus = audioCacheService.getState(currentUrl);
            setStatusText(cacheStatus);
        }
    }

    /**
     * URL of the shown episode, or an empty string when there is no playlist or no item at
     * trackIndex.
     */
    private String getCurrentUrl() {
        if (playlist != null) {
            AudioItem item = playlist.getItem(trackIndex);
            if (item != null) {
                return item.url;
            }
        }
        return "";
    }

    /**
     * Moves the bar to the saved position only when it is above 0; a missing or zero position
     * leaves the bar where it was.
     */
    private void restoreSavedProgress(String fileItemUrl) {
        if (audioCacheService != null) {
            int progress = audioCacheService.getProgress(fileItemUrl);
            if (progress > 0) {
                if (getSeekBar() != null) {
                    seekBar.setProgress(progress);
                    String time = TimeFormatter.formatMillis(progress);
                    setCurrentTimeText(time);
                }
            }
        }
    }

    /**
     * Finds the download bar lazily and hides it.
     */
    private void hideDownloadProgress() {
        if (downloadProgress == null) {
            downloadProgress = (ProgressBar)findViewById(R.id.download_progress);
        }
        if (downloadProgress != null) {
            downloadProgress.setVisibility(View.GONE);
        }
    }

    /**
     * Finds the total time view lazily and sets its text.
     */
    private void setTotalTimeText(String time) {
        if (totalTimeText == null) {
            totalTimeText = (TextView)findViewById(R.id.time_total);
        }
        if (totalTimeText != null) {
            totalTimeText.setText(time);
        }
    }

    /**
     * Shows the goto-track item when the service holds this playlist on a track other than the
     * shown one: service on index 4 and screen on 2 makes it visible. The menu is invalidated only
     * when visibility changes.
     */
    private void updateGotoTrackItem() {
        if (gotoTrackItem != null) {
            boolean itemVisible = gotoTrackItem.isVisible();
            boolean shouldBeVisible = audioService != null && trackIndex != -1 && isPlaylistActive() &&
                    !(playlist != null && playlist.getCurrentIndex() == trackIndex);
            if (itemVisible != shouldBeVisible) {
                gotoTrackItem.setVisible(shouldBeVisible);
                supportInvalidateOptionsMenu();
            }
        }
    }

    /**
     * Finds the current time view lazily and sets its text.
     */
    private void setCurrentTimeText(String time) {
        if (currentTimeText == null) {
            currentTimeText = (TextView)findViewById(R.id.time_current);
        }
        if (currentTimeText != null) {
            currentTimeText.setText(time);
        }
    }


    /**
     * Recomputes the download, cancel and delete items and invalidates the menu only when one of
     * them changed, so frequent progress broadcasts do not rebuild it each time. The invalidation
     * runs onPrepareOptionsMenu, whose rules then decide the final visibility.
     */
    private void updateMenuItems() {
        boolean actionBarChanged = false;

        if (audioCacheService != null && playlist != null) {
            String currentUrl = getCurrentUrl();
            AudioItem currentItem = playlist.getItem(trackIndex);
            boolean canDownload = false;
            if (currentItem != null) {
                // A download is possible only for a remote item not yet in the cache.
                canDownload = currentItem.isRemote() && audioCacheService.isCached(currentUrl) == false;
            }
            if (downloadItem != null) {
                boolean visible = downloadItem.isVisible();
                boolean shouldBeVisible = canDownload && isDownloadable(currentUrl);
                if (visible != shouldBeVisible) {
                    downloadItem.setVisible(shouldBeVisible);
                    actionBarChanged = true;
                }
            }
            if (cancelDownloadItem != null) {
                boolean visible = cancelDownloadItem.isVisible();
                // Here cancel shows only while DOWNLOADING; onPrepareOptionsMenu also shows it for
                // QUEUED.
                boolean shouldBeVisible = canDownload && audioCacheService != null && audioCacheService.getState(currentUrl) == CacheStatus.DOWNLOADING;
                if (visible != shouldBeVisible) {
                    cancelDownloadItem.setVisible(shouldBeVisible);
                    actionBarChanged = true;
                }
            }
            if (deleteItem != null) {
                boolean visible = deleteItem.isVisible();
                // Delete shows only for a remote item that is in the cache.
                boolean shouldBeVisible = currentItem != null && currentItem.isRemote() && audioCacheService.isCached(getCurrentUrl());
                if (visible != shouldBeVisible) {
                    deleteItem.setVisible(shouldBeVisible);
                    actionBarChanged = true;
                }
            }
        } else {
            // Without the cache or a playlist every download action is hidden.
            if (downloadItem != null && downloadItem.isVisible()) {
                downloadItem.setVisible(false);
                actionBarChanged = true;
            }
            if (cancelDownloadItem != null && cancelDownloadItem.isVisible()) {
                cancelDownloadItem.setVisible(false);
                actionBarChanged = true;
            }
            if (deleteItem != null && deleteItem.isVisible()) {
                deleteItem.setVisible(false);
                actionBarChanged = true;
            }
        }

        if (actionBarChanged) {
            supportInvalidateOptionsMenu();
        }
    }

    /**
     * Moves the bar and time text back to zero, finding the bar when needed.
     */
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
     * Re-finds the seek bar, then sets it from the live player when the service is prepared on the
     * shown episode, or from the saved cache position otherwise. It also installs the drag
     * listener and sets the buttons. With the service unbound nothing is changed, not even the
     * listener.
     */
    private void refreshPlaybackUi() {
        seekBar = (SeekBar)findViewById(R.id.seekbar);

        if (seekBar != null) {
            if (audioService != null) {
                boolean playlistActive = playlist != null && playlist.isSamePlaylist(audioService.getPlaylist());
                boolean isActiveTrack = playlistActive && audioService.currentIndex == trackIndex;
                boolean prepared = audioService.isPrepared();
                if (prepared && isActiveTrack) {
                    // The service reports duration and position in milliseconds, matching the
                    // bar's unit.
                    seekBar.setMax(audioService.getDuration());
                    int currentSeconds = audioService.getPosition();
                    if (currentSeconds > 0) {
                        seekBar.setProgress(currentSeconds);
                        setCurrentTimeText(TimeFormatter.formatMillis(currentSeconds));
                    } else {
                        seekBar.setProgress(0);
                        setCurrentTimeText("0:00");
                    }
                    int totalSeconds = audioService.getDuration();
                    String durationText = totalSeconds > 0 ? TimeFormatter.formatMillis(totalSeconds) : "0:00";
                    setTotalTimeText(durationText);
                    if (audioService.isPlaying()) {
                        // Starts the once-a-second polling for as long as the player keeps
                        // playing.
                        seekBar.postDelayed(seekUpdater, 1000);
                    }
                } else {
                    AudioItem file = null;
                    if (playlist != null) {
                        file = playlist.getItem(trackIndex);
                    }
                    if (audioCacheService != null && file != null) {
                        int savedSeekPosition = audioCacheService.getProgress(file.url);
                        if (savedSeekPosition > 0) {
                            seekBar.setProgress(savedSeekPosition);
                            setCurrentTimeText(TimeFormatter.formatMillis(savedSeekPosition));
                        } else {
                            seekBar.setProgress(0);
                            setCurrentTimeText("0:00");
                        }
                    } else {
                        // With no cache or no item the bar is zeroed and the time text is left as
                        // it was.
                        seekBar.setProgress(0);
                    }
                }

                // A new listener replaces the previous one on each refresh.
                seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                    @Override
                    public void onProgressChanged(SeekBar seekBar, int progress, boolean b) {
                        // Only user drags act, so setProgress calls from broadcasts and the poller
                        // never seek back. The service seeks only when it is on the shown episode;
                        // otherwise the position is stored for the next start.
                        if (b && audioService != null) {
                            boolean playlistActive = playlist != null && playlist.isSamePlaylist(audioService.getPlaylist());
                            boolean isActiveTrack = playlistActive && audioService.currentIndex == trackIndex;
                            if (isActiveTrack) {
                                audioService.seekTo(progress);
                            }
                            setCurrentTimeText(TimeFormatter.formatMillis(progress));
                            if (audioCacheService != null) {
                                audioCacheService.setProgress(getCurrentUrl(), progress);
                            }
                        }
                    }

                    @Override
                    public void onStartTrackingTouch(SeekBar seekBar) {
                    }

                    @Override
                    public void onStopTrackingTouch(SeekBar seekBar) {
                    }
                });

                boolean active = audioService.isPlaying();
                // The pause button shows only while the service plays this exact episode.
                updatePlayerControls(active && isActiveTrack);
            }
        }
    }

    /**
     * Inflates the controls, wires the buttons and context menus, looks up the activity id and
     * restores trackIndex; the playlist and the service bindings come later in onStart.
     */
    @Override
    public void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        localBroadcastManager = LocalBroadcastManager.getInstance(this);

        setToolbarTitle(R.string.Podcast36452_activity_title);

        ViewStub viewStub = (ViewStub)findViewById(R.id.music_controls);
        if (viewStub != null) {
            viewStub.setLayoutResource(R.layout.episode_controls);
            // An inflated id of -1 lets the inflated layout keep its own id.
            viewStub.setInflatedId(-1);
            View inflatedView = viewStub.inflate();
            if (inflatedView == null) {
                // When the stub yields no view it is hidden, so no empty space stays behind.
                viewStub.setVisibility(View.GONE);
            }
        }

        if (playButton == null) {
            playButton = (ImageButton)findViewById(R.id.play);
        }
        if (playButton != null) {
            playButton.setOnClickListener(playClickListener);
            // Play, pause and the container all open the same context menu built in
            // onCreateContextMenu.
            registerForContextMenu(playButton);
        }

        if (pauseButton == null) {
            pauseButton = (ImageButton)findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            pauseButton.setOnClickListener(pauseClickListener);
            registerForContextMenu(pauseButton);
        }

        if (buttonsView == null) {
            buttonsView = (View)findViewById(R.id.buttons);
        }
        if (buttonsView != null) {
            registerForContextMenu(buttonsView);
        }

        if (activityId == -1) {
            activityId = ResourceNames.getId(this, "com.mivorio.dev661033.app945972.Podcast36452");
        }

        if (savedInstanceState != null) {
            // The restored index is shown by onStart once the playlist is loaded.
            trackIndex = savedInstanceState.getInt("Track");
            if (playlist != null && trackIndex != -1) {
                showTrack(trackIndex);
            }
        }

        if (playlist != null && trackIndex == -1) {
            Intent intent = getIntent();
            if (intent != null) {
                int index = intent.getIntExtra("TRACK_INDEX", -1);
                playlist = Podcast36452_PlaylistManager.getLoadedPlaylist();
                showTrack(index);
            }
        }

        LinearLayout contentLayout = (LinearLayout)findViewById(R.id.contentAdLayout);
        AdLoader.loadAd(this, contentLayout);
        // The volume keys change the music stream on this screen.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);
        // -1 asks applyColorTheme for the toolbar theme's text color.
        applyColorTheme(-1);
    }

    @Override
    protected boolean isParentReachable() {
        // Whether the parent screen can be reached is decided by the helper with the "material"
        // key.
        return featureHelper.isReachable(this, "material");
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
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    @Override
    public String[] getParentClassNamesArray() {
        // Parent activity class names come from a string array resource.
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_episode_main);
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Podcast Episode";
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Podcast36452_activity_title);
    }

    /**
     * A swatch of -1 leaves the backgrounds unchanged; textColor is always passed on, and -1 there
     * falls back to the theme color in applyColorTheme.
     */
    @Override
    protected void onToolbarSwatchReady(int swatchColor, int textColor) {
        if (swatchColor != -1) {
            toolbarColor = swatchColor;

            LinearLayout musicControls = (LinearLayout)findViewById(R.id.music_controls);
            if (musicControls != null) {
                musicControls.setBackgroundColor(toolbarColor);
            }
            LinearLayout episodeHeader = (LinearLayout)findViewById(R.id.episode_header);
            if (episodeHeader != null) {
                episodeHeader.setBackgroundColor(toolbarColor);
            }
        }

        applyColorTheme(textColor);
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        LinearLayout contentLayout = (LinearLayout)findViewById(R.id.contentAdLayout);
        AdLoader.loadAd(this, contentLayout);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
    }

    /**
     * Handles a new launch of this same instance: takes the freshly loaded playlist when there is
     * one and shows the requested index. A missing TRACK_INDEX (-1) keeps the current episode.
     */
    @Override
    protected void onNewIntent(Intent intent) {
        if (intent != null) {
            setIntent(intent);
            Playlist loadedPlaylist = Podcast36452_PlaylistManager.getLoadedPlaylist();
            if (loadedPlaylist != null) {
                playlist = loadedPlaylist;
            }
            int index = intent.getIntExtra("TRACK_INDEX", -1);
            if (index != -1) {
                showTrack(index);
            }
        }
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    @Override
    public void onSaveInstanceState(Bundle savedState) {
        super.onSaveInstanceState(savedState);
        // Read back in onCreate under the same key.
        savedState.putInt("Track", trackIndex);
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    protected void onPause() {
        super.onPause();
    }

    /**
     * Order matters: the playlist and episode are shown first, then the preference is read, both
     * services are bound and the receivers are registered. The final refresh sees whatever is
     * bound, since the connections arrive asynchronously.
     */
    @Override
    protected void onStart() {
        super.onStart();

        if (playlist == null) {
            // The shared playlist manager supplies the playlist on the first start.
            playlist = Podcast36452_PlaylistManager.getLoadedPlaylist();
        }
        if (playlist != null) {
            // A known trackIndex, restored or from an earlier start, wins over the launch intent's
            // TRACK_INDEX.
            if (trackIndex != -1) {
                showTrack(trackIndex);
            } else {
                Intent intent = getIntent();
                if (intent != null) {
                    int index = intent.getIntExtra("TRACK_INDEX", -1);
                    if (index != -1) {
                        showTrack(index);
                    }
                }
            }
        }

        // Reread on each start, so a change made in the preferences screen takes effect on return.
        playMode = PodcastPreferences.getDefaultPlayMode(this);

        // The audio service is only bound, with BIND_AUTO_CREATE, not started; the START intent
        // carries player type 2.
        if (!audioBound && !audioBinding) {
            audioBinding = true;
            Intent startAudioIntent = new Intent("com.mivorio.dev661033.app945972.audio.action.START", null, getApplicationContext(), AudioService.class);
            startAudioIntent.putExtra("com.mivorio.dev661033.app945972.extra.PLAYER_TYPE", 2);
            bindService(startAudioIntent, audioConnection, Context.BIND_AUTO_CREATE);
        }

        // The cache service is started and then bound, so it keeps running after onStop unbinds.
        // When already bound, its stores are simply reloaded.
        if (!cacheServiceBound && !cacheServiceBinding) {
            cacheServiceBinding = true;
            Intent intent = new Intent("com.mivorio.dev661033.app945972.AudioCache.action.START", null, getApplicationContext(), AudioCacheService.class);
            startService(intent);
            bindService(intent, cacheConnection, Context.BIND_AUTO_CREATE | Context.BIND_IMPORTANT);
        } else if (cacheServiceBound && audioCacheService != null) {
            audioCacheService.selectFile("audio_cache.dat");
            audioCacheService.loadFromStorage("Podcast36452_cache.dat");
        }

        if (audioReceiver == null) {
            // Every receiver is registered only when its field is null; onStop nulls the fields,
            // so each start registers exactly once.
            IntentFilter audioFilter = new IntentFilter("com.mivorio.dev661033.app945972.broadcast.STATE_CHANGED");
            audioFilter.addAction("com.mivorio.dev661033.app945972.broadcast.NOW_PLAYING_TEXT_CHANGED");
            audioFilter.addAction("com.mivorio.dev661033.app945972.broadcast.POSITION_CHANGED");
            audioFilter.addAction("com.mivorio.dev661033.app945972.broadcast.TRACK_CHANGED");
            audioFilter.addAction("com.mivorio.dev661033.app945972.broadcast.ERROR");
            audioFilter.addCategory(Intent.CATEGORY_DEFAULT);
            audioReceiver = new AudioServiceReceiver();
            if (audioReceiver != null) {
                localBroadcastManager.registerReceiver(audioReceiver, audioFilter);
            }
        }

        if (downloaderReceiver == null) {
            IntentFilter downloaderFilter = new IntentFilter("com.mivorio.dev661033.app945972.FileDownloader.broadcast.DOWNLOADED");
            downloaderFilter.addAction("com.mivorio.dev661033.app945972.FileDownloader.broadcast.PROGRESS");
            downloaderFilter.addAction("com.mivorio.dev661033.app945972.FileDownloader.broadcast.CANCELLED");
            downloaderFilter.addAction("com.mivorio.dev661033.app945972.FileDownloader.broadcast.ERROR");
            downloaderFilter.addCategory(Intent.CATEGORY_DEFAULT);
            downloaderReceiver = new FileDownloaderReceiver();
            if (downloaderReceiver != null) {
                localBroadcastManager.registerReceiver(downloaderReceiver, downloaderFilter);
            }
        }

        if (cacheReceiver == null) {
            IntentFilter cacheFilter = new IntentFilter("com.mivorio.dev661033.app945972.AudioCache.broadcast.DOWNLOADED");
            cacheFilter.addAction("com.mivorio.dev661033.app945972.AudioCache.broadcast.STATUS_CHANGE");
            cacheFilter.addAction("com.mivorio.dev661033.app945972.AudioCache.broadcast.LOADED");
            cacheFilter.addAction("com.mivorio.dev661033.app945972.AudioCache.broadcast.DOWNLOADING");
            cacheFilter.addAction("com.mivorio.dev661033.app945972.AudioCache.broadcast.ALREADY_IN_CACHE");
            cacheFilter.addAction("com.mivorio.dev661033.app945972.AudioCache.broadcast.DELETED");
            cacheFilter.addAction("com.mivorio.dev661033.app945972.AudioCache.broadcast.CANCELLED");
            cacheFilter.addAction("com.mivorio.dev661033.app945972.AudioCache.broadcast.ERROR");
            cacheFilter.addCategory(Intent.CATEGORY_DEFAULT);
            cacheReceiver = new AudioCacheServiceReceiver();
            if (cacheReceiver != null) {
                localBroadcastManager.registerReceiver(cacheReceiver, cacheFilter);
            }
        }

        // Usually the services are not connected yet; onServiceConnected refreshes again when they
        // are.
        refreshPlaybackUi();
    }

    /**
     * Saves the cache while the reference is still set, then unbinds both services, unregisters
     * the receivers, stops the blink and drops the cached views that onStart will find again.
     */
    @Override
    protected void onStop() {
        super.onStop();

        AudioCacheService.saveCache(this, audioCacheService);

        // A pending bind is undone as well as a finished one, which is why both flags are checked.
        if (audioBound || audioBinding) {
            unbindService(audioConnection);
            audioBound = false;
            audioBinding = false;
            audioService = null;
        }

        if (cacheServiceBound || cacheServiceBinding) {
            unbindService(cacheConnection);
            cacheServiceBound = false;
            cacheServiceBinding = false;
            audioCacheService = null;
        }

        if (audioReceiver != null) {
            localBroadcastManager.unregisterReceiver(audioReceiver);
            audioReceiver = null;
        }
        if (downloaderReceiver != null) {
            localBroadcastManager.unregisterReceiver(downloaderReceiver);
            downloaderReceiver = null;
        }
        if (cacheReceiver != null) {
            localBroadcastManager.unregisterReceiver(cacheReceiver);
            cacheReceiver = null;
        }

        stopStatusBlink();
        // Cleared so the next start finds fresh views and the seek poller stops.
        statusText = null;
        seekBar = null;
    }

    /**
     * Inflates the options menu and keeps the four items that other methods show or hide;
     * onPrepareOptionsMenu then sets their visibility.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater menuInflater = getMenuInflater();
        menuInflater.inflate(R.menu.podcast_episode_options_menu, menu);

        gotoTrackItem = menu.findItem(R.id.goto_current_track);
        downloadItem = menu.findItem(R.id.download);
        cancelDownloadItem = menu.findItem(R.id.cancel_download);
        deleteItem = menu.findItem(R.id.delete);

        if (showShareItem) {
            MenuItem shareItem = menu.findItem(R.id.share);
            if (shareItem != null) {
                shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);

                boolean showShareOnActionBar = shareItem != null;
                if (showShareOnActionBar) {
                    shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    shareItem.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        } else {
            menu.removeItem(R.id.share);
        }

        return super.onCreateOptionsMenu(menuInflater, menu, true);
    }

    /**
     * Recomputes every item from scratch each time the menu is shown or invalidated, so its rules
     * override those of updateMenuItems.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        if (gotoTrackItem != null) {
            if (playlist != null && audioService != null) {
                boolean playlistActive = playlist.isSamePlaylist(audioService.getPlaylist());
                int playlistTrackIndex = playlist.getCurrentIndex();
                // Visible when the service is on another track of this playlist: current 3 with
                // shown 1 gives true, and -1 means no current track.
                boolean isCurrentTrack = playlistActive && playlistTrackIndex != -1 && playlistTrackIndex != trackIndex;
                gotoTrackItem.setVisible(isCurrentTrack);
            } else {
                gotoTrackItem.setVisible(false);
            }
        }

        if (showDownloadActions && audioCacheService != null && playlist != null) {
            String currentUrl = getCurrentUrl();
            AudioItem currentItem = playlist.getItem(trackIndex);
            boolean showArrow = currentItem != null && currentItem.isRemote() && audioCacheService.isCached(currentUrl) == false;
            if (downloadItem != null) {
                // Download shows for remote uncached files not queued, downloading, downloaded or
                // playing; cancel shows while QUEUED or DOWNLOADING.
                downloadItem.setVisible(showArrow && isDownloadable(currentUrl));
            }
            if (cancelDownloadItem != null) {
                cancelDownloadItem.setVisible(showArrow && isDownloadPending(currentUrl));
            }
            if (deleteItem != null) {
                deleteItem.setVisible(currentItem != null && currentItem.isRemote() && audioCacheService.isCached(getCurrentUrl()));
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
    public boolean onOptionsItemSelected(MenuItem item) {
        Intent intent;

        switch (item.getItemId()) {
            // Rewinds only when the service holds this playlist, and stores 0 for the playlist's
            // current item; the bar moves only when that item is the shown episode.
            case R.id.rewind: {
                boolean active = isPlaylistActive();
                if (active) {
                    audioService.seekTo(0);
                    if (audioCacheService != null && playlist != null) {
                        AudioItem current = playlist.getCurrentItem();
                        if (current != null) {
                            audioCacheService.setProgress(current.url, 0);
                        }
                    }
                    if (getSeekBar() != null && isCurrentTrackActive()) {
                        seekBar.setProgress(0);
                        setCurrentTimeText("0:00");
                    }
                }
                return true;
            }
            // Jumps the screen to the player's current track, or reports that there is none.
            case R.id.goto_current_track: {
                if (playlist != null) {
                    int current = playlist.getCurrentIndex();
                    if (current != -1) {
                        showTrack(current);
                        return true;
                    } else {
                        Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                        return true;
                    }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
                return true;
            }
            // Bound cache: the download is queued directly. Unbound: the DOWNLOAD command is sent
            // to the cache service with AUTOPLAY false.
            case R.id.download: {
                if (audioCacheService != null) {
                    audioCacheService.queueDownload(getCurrentUrl(), false);
                    return true;
                } else {
                    intent = new Intent("com.mivorio.dev661033.app945972.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                    intent.putExtra("com.mivorio.dev661033.app945972.extra.FROM_URI", getCurrentUrl());
                    intent.putExtra("com.mivorio.dev661033.app945972.extra.AUTOPLAY", false);
                    startService(intent);
                    return true;
                }
            }
            case R.id.cancel_download: {
                if (audioCacheService != null) {
                    audioCacheService.cancelDownload(getCurrentUrl());
                    return true;
                }
                return true;
            }
            // Deletes the cached file directly or by a DELETE command; the DELETED broadcast then
            // updates the screen.
            case R.id.delete: {
                if (audioCacheService != null) {
                    audioCacheService.deleteCachedFile(getCurrentUrl());
                    return true;
                } else {
                    intent = new Intent("com.mivorio.dev661033.app945972.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
                    intent.putExtra("com.mivorio.dev661033.app945972.extra.FROM_URI", getCurrentUrl());
                    startService(intent);
                    return true;
                }
            }
            // STOP is sent only while the service holds this playlist.
            case R.id.stop: {
                boolean active = isPlaylistActive();
                if (active) {
                    intent = new Intent("com.mivorio.dev661033.app945972.audio.action.STOP", null, getApplicationContext(), AudioService.class);
                    startService(intent);
                    return true;
                }
                return true;
            }
            // Builds share text as the title, an optional bracket of artist, album and date, then
            // the URL, for example "Ep 5 (Host, Show, <date>) <url>". Without a playlist the
            // activity title is used; with a playlist but no item the text is empty.
            case R.id.share: {
                String title = this.getTitle().toString();
                if (playlist != null) {
                    AudioItem track = playlist.getItem(trackIndex);
                    title = "";
                    if (track != null) {
                        title = track.title;
                        boolean hasAuthor = track.artist != null && track.artist.length() > 0;
                        boolean hasDescription = track.album != null && track.album.length() > 0;
                        boolean hasDate = track.date != null && track.date.length() > 0;
                        if (hasAuthor || hasDescription || hasDate) {
                            title += " (";
                            if (hasAuthor) {
                                title += track.artist;
                                if (hasDescription) {
                                    title += ", " + track.album;
                                }
                                if (hasDate) {
                                    Date pubDate = DateParser.parse(track.date);
                                    if (pubDate != null) {
                                        title += ", " + DateUtils.formatDateTime(this, pubDate.getTime(), DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL);
                                    }
                                }
                            } else if (hasDescription) {
                                title += track.album;
                                if (hasDate) {
                                    Date pubDate = DateParser.parse(track.date);
                                    if (pubDate != null) {
                                        title += ", " + DateUtils.formatDateTime(this, pubDate.getTime(), DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL);
                                    }
                                }
                            } else if (hasDate) {
                                Date pubDate = DateParser.parse(track.date);
                                if (pubDate != null) {
                                    title += DateUtils.formatDateTime(this, pubDate.getTime(), DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL);
                                }
                            }
                            title += ")";
                        }
                        title += " ";
                        title += track.url;
                    }
                }
                intent = new Intent(Intent.ACTION_SEND);
                intent.setType("text/plain");
                // The composed text is wrapped in R.string.listening_to and sent to any app that
                // accepts plain text.
                intent.putExtra(Intent.EXTRA_TEXT, getString(R.string.listening_to, title));
                startActivity(intent);
                return true;
            }
            case R.id.preferences: {
                // Opens the preferences screen, which supplies the default play mode reread in
                // onStart.
                intent = new Intent(this, PodcastPreferences.class);
                startActivity(intent);
                return true;
            }
        }

        return super.onOptionsItemSelected(item);
    }

    /**
     * Builds the long-press menu for the controls. The header is always set; items need the cache
     * and a playlist. Remote uncached files get download, cancel, stream, pause and stop items;
     * other files get play, pause and stop. Rewind and delete are added when they apply.
     */
    @Override
    public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
        super.onCreateContextMenu(menu, v, menuInfo);

        if (menu == null) {
            return;
        }

        menu.setHeaderTitle(R.string.audio_context_menu_title);

        if (audioCacheService == null || playlist == null) {
            return;
        }

        AudioItem item = playlist.getItem(trackIndex);
        boolean canDownload = false;
        if (item != null) {
            canDownload = item.isRemote() && audioCacheService.isCached(getCurrentUrl()) == false;
        }
        if (canDownload) {
            if (showDownloadActions && isDownloadable(getCurrentUrl())) {
                // Ids 11 to 19 are the ones onContextItemSelected handles.
                addMenuItem(menu, 11, R.string.audio_context_menu_download_and_play);
                addMenuItem(menu, 12, R.string.audio_context_menu_download);
            }

            if (isDownloadPending(getCurrentUrl())) {
                addMenuItem(menu, 13, R.string.audio_context_menu_cancel_download);
            }

            boolean shouldShowPlayItem = false;
            if (audioCacheService != null) {
                CacheStatus cacheStatus = audioCacheService.getState(getCurrentUrl());
                // Streaming is offered only when the file is not already streaming, downloading,
                // downloaded, playing or paused.
                shouldShowPlayItem = cacheStatus != CacheStatus.STREAMING &&
                        cacheStatus != CacheStatus.DOWNLOADING &&
                        cacheStatus != CacheStatus.DOWNLOADED &&
                        cacheStatus != CacheStatus.PLAYING &&
                        cacheStatus != CacheStatus.PAUSED;
            }
            if (shouldShowPlayItem) {
                addMenuItem(menu, 14, R.string.audio_context_menu_stream);
            }

            // Pause and stop appear only when the service is on the shown episode.
            if (isCurrentTrackActive() && audioService.isPlaying()) {
                addMenuItem(menu, 16, R.string.audio_context_menu_pause);
            }

            if (isCurrentTrackActive() && (audioService.isPlaying() || audioService.isPaused())) {
                addMenuItem(menu, 17, R.string.audio_context_menu_stop);
            }
        } else {
            if (audioService == null) {
                if (isCurrentTrackActive() == false || audioService.isPlaying() == false) {
                    addMenuItem(menu, 15, R.string.audio_context_menu_play);
                }
            } else {
                // Play appears unless the shown episode is the one playing.
                if (isCurrentTrackActive() == false || audioService.isPlaying() == false) {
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

        // Rewind is offered once the bar has moved past zero.
        if (seekBar != null && seekBar.getProgress() > 0) {
            addMenuItem(menu, 18, R.string.audio_context_menu_rewind);
        }

        // Delete is offered for any cached file, remote or not.
        if (audioCacheService.isCached(getCurrentUrl())) {
            addMenuItem(menu, 19, R.string.audio_context_menu_delete);
        }
    }

    /**
     * Runs the context menu choices; ids 11 to 19 match those added in onCreateContextMenu, and
     * other ids go to the superclass.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item) {
        Intent intent;

        switch (item.getItemId()) {
            case 11: {
                if (playlist != null) {
                    AudioItem currentItem = playlist.getItem(trackIndex);
                    if (currentItem != null) {
                        PendingIntent onFinished;
                        // Each download-and-play request takes a fresh request code, so its
                        // PendingIntent is not merged with earlier ones.
                        int requestCode = RequestCodes.next();
                        onFinished = Podcast36452.playPendingIntent(this, playlist, trackIndex, currentItem.title, requestCode);
                        if (audioCacheService != null) {
                            // The pending intent goes with the download, directly or as the
                            // AUTOPLAY_INTENT extra when the cache service is unbound.
                            audioCacheService.startDownload(getCurrentUrl(), false, true, onFinished);
                        } else {
                            intent = new Intent("com.mivorio.dev661033.app945972.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                            intent.putExtra("com.mivorio.dev661033.app945972.extra.FROM_URI", getCurrentUrl());
                            intent.putExtra("com.mivorio.dev661033.app945972.extra.AUTOPLAY", true);
                            intent.putExtra("com.mivorio.dev661033.app945972.extra.AUTOPLAY_INTENT", onFinished);
                            startService(intent);
                        }
                        getActivityTitleForAnalytics();
                    }
                }
                return true;
            }
            case 12: {
                if (audioCacheService != null) {
                    audioCacheService.queueDownload(getCurrentUrl(), false);
                    return true;
                } else {
                    intent = new Intent("com.mivorio.dev661033.app945972.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                    intent.putExtra("com.mivorio.dev661033.app945972.extra.FROM_URI", getCurrentUrl());
                    intent.putExtra("com.mivorio.dev661033.app945972.extra.AUTOPLAY", false);
                    startService(intent);
                    return true;
                }
            }
            case 13: {
                if (audioCacheService != null) {
                    audioCacheService.cancelDownload(getCurrentUrl());
                    return true;
                }
                return true;
            }
            case 14: {
                // Streams whatever the preferred play mode is.
                startPlayback(PlayMode.STREAM);
                getActivityTitleForAnalytics();
                return true;
            }
            case 15: {
                // Plays using the preferred play mode, which may download first.
                startPlayback(playMode);
                getActivityTitleForAnalytics();
                return true;
            }
            case 16: {
                // Pausing needs the service to be on the shown episode.
                if (isCurrentTrackActive()) {
                    pausePlayback();
                    return true;
                }
                return true;
            }
            case 17: {
                boolean active = isPlaylistActive();
                if (active) {
                    intent = new Intent("com.mivorio.dev661033.app945972.audio.action.STOP", null, getApplicationContext(), AudioService.class);
                    startService(intent);
                    return true;
                }
                return true;
            }
            case 18: {
                // Same rewind as the options menu item.
                boolean active = isPlaylistActive();
                if (active) {
                    audioService.seekTo(0);
                    if (audioCacheService != null && playlist != null) {
                        AudioItem current = playlist.getCurrentItem();
                        if (current != null) {
                            audioCacheService.setProgress(current.url, 0);
                        }
                    }
                    if (getSeekBar() != null && isCurrentTrackActive()) {
                        seekBar.setProgress(0);
                        setCurrentTimeText("0:00");
                        return true;
                    }
                }
                return true;
            }
            case 19: {
                // Same delete as the options menu item.
                if (audioCacheService != null) {
                    audioCacheService.deleteCachedFile(getCurrentUrl());
                    return true;
                } else {
                    intent = new Intent("com.mivorio.dev661033.app945972.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
                    intent.putExtra("com.mivorio.dev661033.app945972.extra.FROM_URI", getCurrentUrl());
                    startService(intent);
                    return true;
                }
            }
        }
        return super.onContextItemSelected(item);
    }

    @Override
    public void onBackPressed() {
        // The activity is finished first, and the default back handling then runs.
        finish();
        super.onBackPressed();
    }
}

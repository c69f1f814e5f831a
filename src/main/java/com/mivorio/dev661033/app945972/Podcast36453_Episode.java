/*
 * Shows one podcast episode from the current playlist and controls its playback and offline
 * caching through two bound services. onStart loads the playlist and shows the track. It then
 * binds the playback service and the cache service and registers three local broadcast receivers;
 * onStop saves the cache, unbinds both services and unregisters the receivers. Taps on the
 * buttons, the options menu and the context menu become direct service calls when a service is
 * bound, or intents started on that service when it is not. The receivers then update the seek
 * bar, status text, play/pause buttons and menu visibility. The field trackIndex picks the item,
 * and its url from getCurrentUri is what every broadcast is matched against.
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

public class Podcast36453_Episode extends MivorioActivity {
    private LocalBroadcastManager localBroadcastManager;
    /**
     * Resolved once in onCreate, and only while it still holds -1. showTrack later passes it to
     * ResourceNames.getName.
     */
    int activityId = -1;
    /**
     * Index of the shown item in playlist, or -1 when nothing is shown. Only showTrack assigns it,
     * and only after playlist.getItem returned an item. onSaveInstanceState stores it under
     * "Track".
     */
    private int trackIndex = -1;
    /**
     * Read only in onCreateOptionsMenu. When true the share item is pinned to the toolbar with an
     * icon; when false it is removed from the menu.
     */
    private boolean showShareOption = true;
    private Playlist playlist;
    private MenuItem goToCurrentTrackItem;
    private MenuItem downloadItem;
    private MenuItem cancelDownloadItem;
    private MenuItem deleteItem;
    private ProgressBar downloadProgress;
    private SeekBar seekBar;
    private TextView currentTimeText;
    private TextView totalTimeText;
    private TextView statusText;
    private ImageButton playButton;
    private ImageButton pauseButton;
    private View buttonsView;
    /**
     * Static, so it is shared by every instance. When false, onPrepareOptionsMenu hides the
     * download, cancel and delete items, and the context menu leaves out both download entries.
     */
    private static boolean downloadsEnabled = true;
    /**
     * onStart replaces this with the stored preference. The play button and the context Play entry
     * pass it to startPlayback, which chooses between streaming and downloading first for remote
     * items that are not cached.
     */
    private PlayMode playerType = PlayMode.STREAM;
    /**
     * Ids 11 to 19 are added to the context menu through addMenuItem and handled in
     * onContextItemSelected. Any other id falls through to the superclass.
     */
    private static final int MNU_CONTEXT_DOWNLOAD_AND_PLAY = 11;
    private static final int MNU_CONTEXT_DOWNLOAD = 12;
    private static final int MNU_CONTEXT_CANCEL_DOWNLOAD = 13;
    private static final int MNU_CONTEXT_STREAM = 14;
    private static final int MNU_CONTEXT_PLAY = 15;
    private static final int MNU_CONTEXT_PAUSE = 16;
    private static final int MNU_CONTEXT_STOP = 17;
    private static final int MNU_CONTEXT_REWIND = 18;
    private static final int MNU_CONTEXT_DELETE = 19;

    /**
     * Static, so every instance of this screen shares one checker. isParentReachable queries it
     * with the key "material".
     */
    private static MivorioActivity.ParentReachabilityChecker parentReachability = new MivorioActivity.ParentReachabilityChecker();

    /**
     * Each "bound" flag is set when the connection arrives, and each "requested" flag is set just
     * before bindService. onStart binds only when both flags are false, so a second onStart that
     * runs before the connection arrives does not bind twice. onStop unbinds when either flag is
     * set.
     */
    private boolean serviceBound;
    private boolean serviceBindRequested;
    private boolean cacheBound;
    private boolean cacheBindRequested;

    /**
     * Both stay null until their connection callback runs, and are null again after onStop or a
     * disconnect. This is why nearly every path checks them before use.
     */
    private AudioService audioService;
    private AudioCacheService audioCacheService;

    /**
     * Created with the no-argument constructor during construction, so it posts to the thread that
     * built the activity. The DELETED handler uses it to restore the status text later.
     */
    private final Handler handler = new Handler();

    /**
     * Each receiver is non-null only from onStart to onStop. The null checks in onStart stop a
     * receiver from being registered twice.
     */
    private FileDownloaderReceiver fileDownloaderReceiver;
    private AudioServiceReceiver audioServiceReceiver;
    private AudioCacheServiceReceiver audioCacheServiceReceiver;

    private int toolbarColor;
    /**
     * Tint for the play and pause icons and for the time, status, track and date texts.
     * applyThemeColor replaces it.
     */
    private int themeColor = 0xDFFFFFFF;

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    @Override
    protected boolean isToolbarEnabled() { return true; }

    @Override
    protected boolean isDetailActivity() { return true; }

    @Override
    public String[] getParentClassNamesArray() {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected boolean isParentReachable() {
        // Reachability of the parent screen is decided by the shared static checker under the key
        // "material".
        return parentReachability.isReachable(this, "material");
    }

    @Override
    protected void setContentView() { setContentView(R.layout.audio_episode_main); }

    @Override
    protected String getActivityTypeForAnalytics() { return "Podcast Episode"; }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Podcast36453_activity_title);
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        AdLoader.loadAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        localBroadcastManager = LocalBroadcastManager.getInstance(this);

        setToolbarTitle(R.string.Podcast36453_activity_title);
        // The ViewStub is swapped for the episode_controls layout. With NO_ID as the inflated id,
        // the inflated panel keeps whatever id its own layout gives it. The stub is hidden only if
        // inflation returned null.
        ViewStub musicStub = (ViewStub) findViewById(R.id.music_controls);
        if (musicStub != null) {
            musicStub.setLayoutResource(R.layout.episode_controls);
            musicStub.setInflatedId(View.NO_ID);
            View inflatedPanel = musicStub.inflate();
            if (inflatedPanel == null) {
                musicStub.setVisibility(View.GONE);
            }
        }
        // Each control is looked up once, gets its click listener, and is registered for the
        // context menu. A long press on it then opens onCreateContextMenu.
        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (playButton != null) {
            playButton.setOnClickListener(new PlayClickListener());
            registerForContextMenu(playButton);
        }

        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            pauseButton.setOnClickListener(new PauseClickListener());
            registerForContextMenu(pauseButton);
        }

        if (buttonsView == null) {
            buttonsView = findViewById(R.id.buttons);
        }
        if (buttonsView != null) {
            registerForContextMenu(buttonsView);
        }

        if (activityId == -1)
            activityId = ResourceNames.getId(this, "com.mivorio.dev661033.app945972.Podcast36453");

        int track = -1;
        // Restores the index saved under "Track". playlist is normally still null here, so the
        // track is usually shown by onStart, which calls showTrack whenever trackIndex is not -1.
        if (savedInstanceState != null) {
            trackIndex = savedInstanceState.getInt("Track");
            if (playlist != null && trackIndex != -1) {
                showTrack(trackIndex);
            }
        }

        // Runs only when a playlist is already set and no index was restored. It then reads
        // TRACK_INDEX from the launch intent and takes the manager's current playlist.
        if (playlist != null && trackIndex == -1) {
            Intent launchIntent = getIntent();
            if (launchIntent != null) {
                track = launchIntent.getIntExtra("TRACK_INDEX", -1);
                playlist = Podcast36453_PlaylistManager.getCurrentPlaylist();
                showTrack(track);
            }
        }
        AdLoader.loadAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));
        // The hardware volume keys then change the music stream while this screen is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);
        // As an int, -1 equals 0xFFFFFFFF, which applyThemeColor treats as a request for the
        // toolbar theme's text color.
        applyThemeColor(-1);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.podcast_episode_options_menu, menu);
        goToCurrentTrackItem = menu.findItem(R.id.goto_current_track);
        downloadItem = menu.findItem(R.id.download);
        cancelDownloadItem = menu.findItem(R.id.cancel_download);
        deleteItem = menu.findItem(R.id.delete);
        MenuItem shareItem;
        if (showShareOption) {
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

        return super.onCreateOptionsMenu(inflater, menu, true);
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        if (goToCurrentTrackItem != null) {
            if (playlist != null && audioService != null) {
                boolean samePlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
                int currentIndex = playlist.getCurrentIndex();
                goToCurrentTrackItem.setVisible(samePlaylist && currentIndex != -1 && currentIndex != trackIndex);
            } else {
                goToCurrentTrackItem.setVisible(false);
            }
        }

        // With downloads off, no cache service or no playlist, all three cache items are hidden.
        if (!downloadsEnabled || audioCacheService == null || playlist == null) {
            if (downloadItem != null) {
                downloadItem.setVisible(false);
            }
            if (cancelDownloadItem != null) {
                cancelDownloadItem.setVisible(false);
            }
            if (deleteItem != null) {
                deleteItem.setVisible(false);
            }
        } else {
            // Download needs a remote item that is not cached and whose state canDownload accepts.
            // Cancel needs a remote item that is not cached and is QUEUED or DOWNLOADING. Delete
            // needs a remote item that is cached. updateMenuItems shows Cancel only for
            // DOWNLOADING, so the two methods can briefly disagree about a QUEUED item.
            String uri = getCurrentUri();
            AudioItem item = playlist.getItem(trackIndex);
            boolean isDownloadable = item != null && item.isRemote() && !audioCacheService.isCached(uri);
            if (downloadItem != null) {
                downloadItem.setVisible(isDownloadable && canDownload(uri));
            }
            if (cancelDownloadItem != null) {
                cancelDownloadItem.setVisible(isDownloadable && isDownloadQueued(uri));
            }
            if (deleteItem != null) {
                deleteItem.setVisible(item != null && item.isRemote() && audioCacheService.isCached(getCurrentUri()));
            }
        }

        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * Adds the entry only when no item with that id is present yet, so each id appears at most
     * once in the context menu.
     */
    private static void addMenuItem(ContextMenu contextMenu, int menuItemId, int resourceId) {
        if (contextMenu.findItem(menuItemId) == null) {
            contextMenu.add(0, menuItemId, 0, resourceId);
        }
    }

    @Override
    public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
        super.onCreateContextMenu(menu, v, menuInfo);
        if (menu == null) {return;}

        menu.setHeaderTitle(R.string.audio_context_menu_title);
        if (audioCacheService != null && playlist != null) {
            AudioItem item = playlist.getItem(trackIndex);
            boolean isDownloadable = item != null && item.isRemote() && !audioCacheService.isCached(getCurrentUri());
            // Download and play plus plain Download appear only when downloads are on and
            // canDownload accepts the state. Cancel appears while the state is QUEUED or
            // DOWNLOADING.
            if (isDownloadable) {
                if (downloadsEnabled && canDownload(getCurrentUri())) {
                    addMenuItem(menu, MNU_CONTEXT_DOWNLOAD_AND_PLAY, R.string.audio_context_menu_download_and_play);
                    addMenuItem(menu, MNU_CONTEXT_DOWNLOAD, R.string.audio_context_menu_download);
                }
                if (isDownloadQueued(getCurrentUri())) {
                    addMenuItem(menu, MNU_CONTEXT_CANCEL_DOWNLOAD, R.string.audio_context_menu_cancel_download);
                }
                String uri = getCurrentUri();
                CacheItem.CacheStatus status;
                boolean canStream = true;
                if (audioCacheService == null) {
                    status = CacheItem.CacheStatus.NONE;
                } else {
                    status = audioCacheService.getState(uri);
                }
                // Stream is left out whenever the cache already reports STREAMING, DOWNLOADING,
                // DOWNLOADED, PLAYING or PAUSED for this url.
                if (status == CacheItem.CacheStatus.STREAMING ||
                        status == CacheItem.CacheStatus.DOWNLOADING ||
                        status == CacheItem.CacheStatus.DOWNLOADED ||
                        status == CacheItem.CacheStatus.PLAYING ||
                        status == CacheItem.CacheStatus.PAUSED) {
                    canStream = false;
                }
                if (canStream) {
                    addMenuItem(menu, MNU_CONTEXT_STREAM, R.string.audio_context_menu_stream);
                }

                // Pause requires the service to be on this exact track and playing. Stop also
                // accepts a paused state.
                if (isCurrentTrackActive() && audioService.isPlaying()) {
                    addMenuItem(menu, MNU_CONTEXT_PAUSE, R.string.audio_context_menu_pause);
                }
                if (isCurrentTrackActive() && (audioService.isPlaying() || audioService.isPaused())) {
                    addMenuItem(menu, MNU_CONTEXT_STOP, R.string.audio_context_menu_stop);
                }
            } else {
                if (audioService == null) {
                    if (!isCurrentTrackActive() || !audioService.isPlaying()) {
                        addMenuItem(menu, MNU_CONTEXT_PLAY, R.string.audio_context_menu_play);
                    }
                } else {
                    if (!isCurrentTrackActive() || !audioService.isPlaying()) {
                        addMenuItem(menu, MNU_CONTEXT_PLAY, R.string.audio_context_menu_play);
                    }
                    if (isCurrentTrackActive() && audioService.isPlaying()) {
                        addMenuItem(menu, MNU_CONTEXT_PAUSE, R.string.audio_context_menu_pause);
                    }
                    if (isCurrentTrackActive() && (audioService.isPlaying() || audioService.isPaused())) {
                        addMenuItem(menu, MNU_CONTEXT_STOP, R.string.audio_context_menu_stop);
                    }
                }
            }
            // Rewind is offered only when the seek bar shows a position above 0.
            if (seekBar != null && seekBar.getProgress() > 0) {
                addMenuItem(menu, MNU_CONTEXT_REWIND, R.string.audio_context_menu_rewind);
            }

            // Delete is offered whenever the url is cached, whichever branch ran above.
            if (audioCacheService.isCached(getCurrentUri())) {
                addMenuItem(menu, MNU_CONTEXT_DELETE, R.string.audio_context_menu_delete);
            }
        }
    }

    @Override
    public boolean onContextItemSelected(MenuItem item) {
        Intent requestIntent;
        switch (item.getItemId()) {
            default:
                return super.onContextItemSelected(item);
            case MNU_CONTEXT_DOWNLOAD_AND_PLAY:
                if (playlist != null) {
                    AudioItem trackItem = playlist.getItem(trackIndex);
                    if (trackItem != null) {
                        // A fresh request code from RequestCodes.next() is used for the play
                        // PendingIntent. That intent goes to the cache service, along with the
                        // url, for playing the track once it is downloaded. The intent fallback
                        // sets AUTOPLAY true and carries the same PendingIntent.
                        int requestId = RequestCodes.next();
                        PendingIntent playIntent = Podcast36453.buildPlayIntent(this, playlist, trackIndex, trackItem.title, requestId);
                        if (audioCacheService != null) {
                            audioCacheService.startDownload(getCurrentUri(), false, true, playIntent);
                        } else {
                            requestIntent = new Intent("com.mivorio.dev661033.app945972.AudioCache.action.DOWNLOAD", null,
                                    getApplicationContext(), AudioCacheService.class);
                            requestIntent.putExtra("com.mivorio.dev661033.app945972.extra.FROM_URI", getCurrentUri());
                            requestIntent.putExtra("com.mivorio.dev661033.app945972.extra.AUTOPLAY", true);
                            requestIntent.putExtra("com.mivorio.dev661033.app945972.extra.AUTOPLAY_INTENT", playIntent);
                            startService(requestIntent);
                        }
                    }
                }
                break;
            case MNU_CONTEXT_DOWNLOAD:
                if (audioCacheService != null) {
                    audioCacheService.queueDownload(getCurrentUri(), false);
                } else {
                    requestIntent = new Intent("com.mivorio.dev661033.app945972.AudioCache.action.DOWNLOAD", null,
                            getApplicationContext(), AudioCacheService.class);
                    requestIntent.putExtra("com.mivorio.dev661033.app945972.extra.FROM_URI", getCurrentUri());
                    requestIntent.putExtra("com.mivorio.dev661033.app945972.extra.AUTOPLAY", false);
                    startService(requestIntent);
                }
                break;
            case MNU_CONTEXT_CANCEL_DOWNLOAD:
                if (audioCacheService != null) {
                    audioCacheService.cancelDownload(getCurrentUri());
                }
                break;
            case MNU_CONTEXT_STREAM:
                startPlayback(PlayMode.STREAM);
                break;
            case MNU_CONTEXT_PLAY:
                // Play uses the preferred mode, while Stream always forces PlayMode.STREAM.
                startPlayback(playerType);
                break;
            case MNU_CONTEXT_PAUSE:
                if (isCurrentTrackActive()) {
                    pausePlayback();
                }
                break;
            case MNU_CONTEXT_STOP:
                // Stop is sent as an intent to the audio service, and only when that service holds
                // this playlist, even if it is on another track of it.
                if (isPlaylistActive()) {
                    requestIntent = new Intent("com.mivorio.dev661033.app945972.audio.action.STOP", null,
                            getApplicationContext(), AudioService.class);
                    startService(requestIntent);
                }
                break;
            case MNU_CONTEXT_REWIND:
                // Seeks the service to 0 and clears the stored progress of the playlist's current
                // item, which may not be the shown one. The seek bar and time text are reset only
                // when the shown track is the one playing.
                if (isPlaylistActive()) {
                    audioService.seekTo(0);
                    if (audioCacheService != null && playlist != null) {
                        AudioItem playItem = playlist.getCurrentItem();
                        if (playItem != null) {
                            audioCacheService.setProgress(playItem.url, 0);
                        }
                    }
                    if (getSeekBar() != null && isCurrentTrackActive()) {
                        seekBar.setProgress(0);
                        setCurrentTime("0:00");
                    }
                }
                break;
            case MNU_CONTEXT_DELETE:
                if (audioCacheService != null) {
                    audioCacheService.deleteCachedFile(getCurrentUri());
                } else {
                    requestIntent = new Intent("com.mivorio.dev661033.app945972.AudioCache.action.DELETE", null,
                            getApplicationContext(), AudioCacheService.class);
                    requestIntent.putExtra("com.mivorio.dev661033.app945972.extra.FROM_URI", getCurrentUri());
                    startService(requestIntent);
                }
                break;
        }
        getActivityTitleForAnalytics();

        // Returns true for every id handled above, so the selection is not passed on.
        return true;
    }

    /**
     * Acts only when the service is on this exact track. The cache state is set to PAUSED first,
     * and then a PAUSE intent is started on the service. The buttons switch when the STATE_CHANGED
     * broadcast comes back.
     */
    private void pausePlayback() {
        if (audioService != null && playlist != null && isCurrentTrackActive()) {
            if (audioCacheService != null) {
                audioCacheService.setState(getCurrentUri(), CacheItem.CacheStatus.PAUSED);
            }
            Intent intent = new Intent("com.mivorio.dev661033.app945972.audio.action.PAUSE", null,
                    getApplicationContext(), AudioService.class);
            startService(intent);
        }
    }

    /**
     * startService runs every time, so the service has its own started lifetime apart from this
     * screen's binding. It binds only when not yet bound. When already bound it refreshes the seek
     * bar directly, because no new onServiceConnected will run to do so.
     */
    private void startAndBindAudioService(Intent intent) {
        startService(intent);
        if (!serviceBound) {
            serviceBindRequested = true;
            bindService(intent, audioServiceConnection, Context.BIND_AUTO_CREATE);
            return;
        }
        refreshSeekBar();
    }

    /**
     * Does nothing unless the playlist has a valid index. Local files and assets always play.
     * Remote items play from cache when cached, stream when the mode is STREAM, and otherwise are
     * queued for download. Live streams and items that are neither local nor remote are skipped.
     */
    private void startPlayback(PlayMode mode) {
        if (playlist != null && playlist.isValidIndex(trackIndex)) {
            boolean useCache = audioCacheService != null;

            // When bound, the playlist, player type 2 and auto-start are handed to the service
            // before the PLAY intent reaches it.
            if (audioService != null) {
                audioService.setPlaylist(playlist);
                audioService.playerType = 2;
                audioService.setAutoStart(true);
            }

            Intent requestIntent;

            AudioItem item = playlist.getItem(trackIndex);

            if (item != null) {
                if (item.isLocalFile() || item.isAsset()) {
                    requestIntent = new Intent("com.mivorio.dev661033.app945972.audio.action.PLAY", null, getApplicationContext(), AudioService.class);
                    requestIntent.putExtra("com.mivorio.dev661033.app945972.extra.TRACK_INDEX", trackIndex);
                    requestIntent.putExtra("com.mivorio.dev661033.app945972.extra.PLAYER_TYPE", 2);

                    // The play intent carries the seek bar position as SEEK_TO, and the same value
                    // is stored as cache progress. For example, a seek bar at 90000 sends SEEK_TO
                    // 90000 and saves progress 90000 for that url.
                    int seekPos = getSeekPosition();
                    requestIntent.putExtra("com.mivorio.dev661033.app945972.extra.SEEK_TO", seekPos);
                    if (audioCacheService != null) {
                        audioCacheService.setProgress(item.url, seekPos);
                    }
                    setStatusFromCache(CacheItem.CacheStatus.PLAYING);
                    startAndBindAudioService(requestIntent);
                } else {
                    if (item.isLiveStream() || !item.isRemote()) {
                        return;
                    }
                    // Remote playback of any kind needs the cache service, so without it the user
                    // gets a toast and nothing starts.
                    if (!useCache) {
                        Toast.makeText(this, R.string.error_unable_to_access_cache, Toast.LENGTH_LONG).show();
                        return;
                    }
                    if (useCache && audioCacheService.isCached(item.url)) {
                        requestIntent = new Intent("com.mivorio.dev661033.app945972.audio.action.PLAY", null, getApplicationContext(), AudioService.class);
                        requestIntent.putExtra("com.mivorio.dev661033.app945972.extra.TRACK_INDEX", trackIndex);
                        requestIntent.putExtra("com.mivorio.dev661033.app945972.extra.PLAYER_TYPE", 2);

                        int seekPos = getSeekPosition();
                        requestIntent.putExtra("com.mivorio.dev661033.app945972.extra.SEEK_TO", seekPos);
                        audioCacheService.setProgress(item.url, seekPos);
                        CacheItem.CacheStatus status;
                        // A cached file is labelled STREAMING only if the service is already on
                        // this url and streaming it; otherwise it is labelled PLAYING.
                        if (audioService != null && isPlayingFile(audioService.getCurrentItem().url) && audioService.isStreaming()) {
                            status = CacheItem.CacheStatus.STREAMING;
                        } else {
                            status = CacheItem.CacheStatus.PLAYING;
                        }

                        setStatusFromCache(status);
                        startAndBindAudioService(requestIntent);
                    } else if (mode == PlayMode.STREAM) {
                        requestIntent = new Intent("com.mivorio.dev661033.app945972.audio.action.PLAY", null, getApplicationContext(), AudioService.class);
                        requestIntent.putExtra("com.mivorio.dev661033.app945972.extra.TRACK_INDEX", trackIndex);
                        requestIntent.putExtra("com.mivorio.dev661033.app945972.extra.PLAYER_TYPE", 2);

                        int seekPos = getSeekPosition();
                        requestIntent.putExtra("com.mivorio.dev661033.app945972.extra.SEEK_TO", seekPos);
                        audioCacheService.setProgress(item.url, seekPos);
                        CacheItem.CacheStatus status;
                        // Mirrors the cached case: STREAM mode is labelled PLAYING only if the
                        // service is already on this url and playing from cache.
                        if (audioService != null && isPlayingFile(audioService.getCurrentItem().url) && audioService.isPlayingFromCache()) {
                            status = CacheItem.CacheStatus.PLAYING;
                        } else {
                            status = CacheItem.CacheStatus.STREAMING;
                        }

                        setStatusFromCache(status);
                        startAndBindAudioService(requestIntent);
                    } else {
                        // In download-first mode nothing happens when canDownload refuses, which
                        // covers items that are already queued, downloading, downloaded or
                        // playing.
                        if (canDownload(item.url)) {
                            String fromUri = item.url;
                            if (fromUri == null || fromUri.length() <= 0) {
                                return;
                            }

                            // The seek position is stored before queuing so that playback after
                            // the download can start from it. A false result from queueDownload
                            // produces the start-download error toast.
                            if (StorageUtils.isExternalStorageAvailable()) {
                                int seekPos = getSeekPosition();
                                audioCacheService.setProgress(item.url, seekPos);
                                if (!audioCacheService.queueDownload(fromUri, true)) {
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
     * READY and STOPPED clear the status line, and every other status shows its own label. The
     * text view is looked up lazily and cached in statusText.
     */
    private void setStatusFromCache(CacheItem.CacheStatus status) {
        if (statusText == null) {
            statusText = (TextView) findViewById(R.id.status_text);
        }
        if (statusText != null) {
            switch (status) {
                default:
                    statusText.setText(status.getLabel(this));
                    break;
                case READY:
                case STOPPED:
                    statusText.setText("");
                    break;
            }
        }
    }

    /**
     * Plays with the preferred mode from playerType, so the button follows the stored preference.
     */
    private class PlayClickListener implements View.OnClickListener {
        @Override
        public void onClick(View v) {
            startPlayback(playerType);
            getActivityTitleForAnalytics();
        }
    }

    private class PauseClickListener implements View.OnClickListener {
        @Override
        public void onClick(View v) {
            pausePlayback();
        }
    }

    /**
     * Shows exactly one of play and pause. It also gives the whole buttons area a listener for the
     * opposite action, so a tap anywhere there toggles playback. A new listener object is made on
     * every call.
     */
    private void setPlayPauseVisibility(boolean playing) {
        if (playButton == null) {playButton = (ImageButton) findViewById(R.id.play);}
        if (pauseButton == null) {pauseButton = (ImageButton) findViewById(R.id.pause);}
        if (buttonsView == null) {buttonsView = findViewById(R.id.buttons);}
        if (buttonsView != null) {
            buttonsView.setOnClickListener(playing ? new PauseClickListener() : new PlayClickListener());
        }
        if (playButton != null) {
            playButton.setVisibility(playing ? View.GONE : View.VISIBLE);
        }
        if (pauseButton != null) {
            pauseButton.setVisibility(playing ? View.VISIBLE : View.GONE);
        }
    }

    /**
     * Returns false without a cache service. Otherwise it rejects QUEUED, DOWNLOADING, DOWNLOADED
     * and PLAYING. For example, a state of NONE or CANCELLED returns true, and QUEUED returns
     * false.
     */
    private boolean canDownload(String fromUri) {
        if (audioCacheService == null) {
            return false;
        }
        CacheItem.CacheStatus status = audioCacheService.getState(fromUri);
        return status != CacheItem.CacheStatus.QUEUED && status != CacheItem.CacheStatus.DOWNLOADING && status != CacheItem.CacheStatus.DOWNLOADED && status != CacheItem.CacheStatus.PLAYING;
    }

    /**
     * Returns without any change when there is no playlist or the index has no item, so trackIndex
     * and the screen keep the previous track. Otherwise it fills in the texts and then syncs cache
     * status, saved progress, duration, menu items and playback state.
     */
    private void showTrack(int trackIndex) {
        if (playlist == null) {
            return;
        }
        AudioItem item = playlist.getItem(trackIndex);
        if (item == null) {
            return;
        }

        this.trackIndex = trackIndex;

        String trackTitle = item.title;
        String description = item.description;
        String dateText = "";

        final String dateStr = item.date;
        // A date that DateParser understands is shown relative to now, with minute resolution and
        // abbreviated months. A date it cannot parse is shown as the raw string, and an empty date
        // hides the row.
        if (dateStr != null && dateStr.length() > 0) {
            Date date = DateParser.parse(dateStr);
            Date currentDate = new Date();
            if (date != null) {
                dateText = DateUtils.getRelativeTimeSpanString(date.getTime(), currentDate.getTime(), DateUtils.MINUTE_IN_MILLIS, DateUtils.FORMAT_ABBREV_MONTH | DateUtils.FORMAT_ABBREV_RELATIVE).toString();
            } else {
                dateText = dateStr;
            }
        }

        TextView textView = (TextView) findViewById(R.id.title_text);
        if (textView != null) {
            textView.setText(trackTitle);
        }

        textView = (TextView) findViewById(R.id.track_text);
        if (this.trackIndex != -1 && playlist != null) {
            // The position is shown 1-based. For example, index 0 in a playlist of 12 gives x_of_y
            // with 1 and 12.
            String trackText = getString(R.string.x_of_y, this.trackIndex+1, playlist.size());
            if (textView != null) {
                textView.setText(trackText);
                textView.setVisibility(View.VISIBLE);
            }
        } else {
            if (textView != null) {textView.setVisibility(View.GONE);}
        }

        textView = (TextView) findViewById(R.id.date_text);
        if (dateText != null && dateText.length() > 0) {
            if (textView != null) {
                textView.setText(dateText);
                textView.setVisibility(View.VISIBLE);
            }
        } else {
            if (textView != null) {textView.setVisibility(View.GONE);}
        }

        textView = (TextView) findViewById(R.id.description_text);
        if (textView != null) {
            // A null description is replaced by the no_description string.
            textView.setText(description == null ? getString(R.string.no_description) : description);
        }

        TextView labelView = (TextView) findViewById(R.id.artist_heading);
        View dividerView = findViewById(R.id.artist_line);
        TextView artistView = (TextView) findViewById(R.id.artist_text);
        // artistText is always empty, so the artist heading, divider and text are always hidden.
        final String artistText = "";
        if (artistText.length() > 0) {
            if (labelView != null) {labelView.setVisibility(View.VISIBLE);}
            if (dividerView != null) {dividerView.setVisibility(View.VISIBLE);}
            if (artistView != null) {
                artistView.setText(artistText);
                artistView.setVisibility(View.VISIBLE);
            }
        } else {
            if (labelView != null) {labelView.setVisibility(View.GONE);}
            if (dividerView != null) {dividerView.setVisibility(View.GONE);}
            if (artistView != null) {artistView.setVisibility(View.GONE);}
        }

        // The status line shows the stored cache state, and the download bar stays visible only
        // while that state is DOWNLOADING.
        updateCacheStatus(item.url);
        CacheItem.CacheStatus cacheStatus = resolveCacheStatus(item.url, CacheItem.CacheStatus.NONE);
        if (cacheStatus != CacheItem.CacheStatus.DOWNLOADING) {
            hideDownloadProgress();
        }

        restoreSavedProgress(item.url);

        // Item duration is in seconds, while the seek bar works in milliseconds. For example, 1800
        // seconds sets a maximum of 1800000 and a total time built from 1800 seconds.
        if (item.duration > 0) {
            setTotalTime(TimeFormatter.formatSeconds(item.duration));
            if (getSeekBar() != null) {seekBar.setMax(item.duration * 1000);}
        }
        updateGoToTrackItem();
        updateMenuItems();

        // With a bound service, the buttons and status follow the service's state. The
        // current-time text blinks for Playing, Stopped and Preparing and stops blinking for
        // Paused. In Playing and Stopped a stored cache state other than NONE wins over the plain
        // state label.
        if (this.audioService != null) {
            boolean isPlaying = audioService.isPlaying();
            setPlayPauseVisibility(isPlaying);
            AudioService.PlaybackState state = audioService.getState();
            if (state == AudioService.PlaybackState.Playing) {
                refreshSeekBar();
                startBlinking();
                cacheStatus = resolveCacheStatus(getCurrentUri(), CacheItem.CacheStatus.PLAYING);
                setStatusFromCache(cacheStatus);
            } else if (state == AudioService.PlaybackState.Paused) {
                stopBlinking();
                cacheStatus = CacheItem.CacheStatus.PAUSED;
                setStatusFromCache(cacheStatus);
            } else if (state == AudioService.PlaybackState.Stopped) {
                resetSeekBar();
                startBlinking();
                cacheStatus = resolveCacheStatus(getCurrentUri(), CacheItem.CacheStatus.STOPPED);
                setStatusFromCache(cacheStatus);
            } else if (state == AudioService.PlaybackState.Preparing) {
                // While preparing, "buffering" is shown only for remote items that are not in the
                // cache.
                startBlinking();
                if (playlist != null) {
                    item = playlist.getItem(this.trackIndex);
                    if (item != null && item.isRemote()) {
                        boolean isCached = audioCacheService != null && audioCacheService.isCached(item.url);
                        if (!isCached) {
                            setStatusMessage(getString(R.string.buffering));
                        }
                    }
                }
            }
        }

        getActivityTitleForAnalytics();
        new StringBuilder("Podcast (").append(ResourceNames.getName(this, activityId)).append(")");
    }

    /**
     * True when the service is bound and holds the same playlist as this screen, whatever track it
     * is on.
     */
    private boolean isPlaylistActive() {
        return this.audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist());
    }

    /**
     * Adds to isPlaylistActive the condition that the service's current index equals the shown
     * trackIndex.
     */
    private boolean isCurrentTrackActive() {
        return this.audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist()) && audioService.currentIndex == this.trackIndex;
    }

    /**
     * QUEUED and DOWNLOADING both count as queued; without a cache service the answer is false.
     */
    private boolean isDownloadQueued(String fromUri) {
        if (audioCacheService == null) {
            return false;
        }
        CacheItem.CacheStatus status = audioCacheService.getState(fromUri);
        return status == CacheItem.CacheStatus.QUEUED || status == CacheItem.CacheStatus.DOWNLOADING;
    }

    /**
     * Handles playback broadcasts from the audio service. State, position and error updates change
     * the controls only when they concern the shown track.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();
            if ("com.mivorio.dev661033.app945972.broadcast.STATE_CHANGED".equals(action)) {
                final String stateString = intent.getStringExtra("com.mivorio.dev661033.app945972.extra.STATE");
                int playerType = intent.getIntExtra("com.mivorio.dev661033.app945972.extra.PLAYER_TYPE", 0);
                AudioItem currentItem = intent.getParcelableExtra("com.mivorio.dev661033.app945972.extra.CURRENT_ITEM");
                // The broadcast counts for this screen only if it comes from player type 2 and
                // carries an item, and this playlist's current index is the shown track and
                // matches that item. Any other broadcast resets the controls to an idle play
                // button.
                if (playerType != 2 || playlist == null || currentItem == null || playlist.getCurrentIndex() != trackIndex || !currentItem.isSameAs(playlist.getCurrentItem())) {
                    resetSeekBar();
                    setPlayPauseVisibility(false);
                    startBlinking();
                } else {
                    // Enum.valueOf throws for a null or unknown name, so the STATE extra must
                    // carry one of the PlaybackState names.
                    AudioService.PlaybackState state = AudioService.PlaybackState.valueOf(stateString);
                    setPlayPauseVisibility(state == AudioService.PlaybackState.Playing);
                    if (state == AudioService.PlaybackState.Playing) {
                        refreshSeekBar();
                        startBlinking();
                        CacheItem.CacheStatus status = resolveCacheStatus(getCurrentUri(), CacheItem.CacheStatus.PLAYING);
                        setStatusFromCache(status);
                    } else if (state == AudioService.PlaybackState.Paused) {
                        stopBlinking();
                        CacheItem.CacheStatus status = CacheItem.CacheStatus.PAUSED;
                        setStatusFromCache(status);
                    } else if (state == AudioService.PlaybackState.Stopped) {
                        resetSeekBar();
                        startBlinking();
                        CacheItem.CacheStatus status = resolveCacheStatus(getCurrentUri(), CacheItem.CacheStatus.STOPPED);
                        setStatusFromCache(status);
                    } else if (state == AudioService.PlaybackState.Preparing) {
                        startBlinking();
                        if (playlist != null) {
                            AudioItem item = playlist.getItem(trackIndex);
                            if (item != null && item.isRemote()) {
                                boolean isCached = audioCacheService != null && audioCacheService.isCached(item.url);
                                if (!isCached) {
                                    setStatusMessage(getString(R.string.buffering));
                                }
                            }
                        }
                    }
                    // The go-to-current-track item is refreshed only when playback reaches
                    // Playing.
                    if (state == AudioService.PlaybackState.Playing) {
                        updateGoToTrackItem();
                    }
                }
            } else if ("com.mivorio.dev661033.app945972.broadcast.POSITION_CHANGED".equals(action)) {
                // A position is applied only when the FILE extra is the shown url. The
                // milliseconds move the seek bar and the time text and are stored as progress, so
                // reopening the track resumes there.
                String fromUri = intent.getStringExtra("com.mivorio.dev661033.app945972.extra.FILE");
                if (isPlayingFile(fromUri)) {
                    int position = intent.getIntExtra("com.mivorio.dev661033.app945972.extra.SEEK_POSITION", 0);
                    if (getSeekBar() != null) {
                        seekBar.setProgress(position);
                        setCurrentTime(TimeFormatter.formatMillis(position));
                    }
                    if (audioCacheService != null) {
                        audioCacheService.setProgress(fromUri, position);
                    }
                }
            } else if ("com.mivorio.dev661033.app945972.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                // text ignored
            } else if ("com.mivorio.dev661033.app945972.broadcast.TRACK_CHANGED".equals(action)) {
                int newTrackIndex = intent.getIntExtra("com.mivorio.dev661033.app945972.extra.TRACK_INDEX", -1);
                // A track change of this playlist is shown only when it differs from the track on
                // screen.
                if (newTrackIndex != trackIndex && isPlaylistActive()) {
                    showTrack(newTrackIndex);
                }
            } else if ("com.mivorio.dev661033.app945972.broadcast.ERROR".equals(action)) {
                // An error status is shown only while the service is bound.
                if (audioService != null) {
                    CacheItem.CacheStatus status = CacheItem.CacheStatus.ERROR;
                    setStatusFromCache(status);
                }
            }
        }
    }

    /**
     * Handles file download broadcasts. PROGRESS, CANCELLED and ERROR change the status, the
     * progress bar and the menu, and only for the shown url.
     */
    public class FileDownloaderReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();
            if ("com.mivorio.dev661033.app945972.FileDownloader.broadcast.PROGRESS".equals(action)) {
                String fromUri = intent.getStringExtra("com.mivorio.dev661033.app945972.extra.FROM_URI");
                if (fromUri != null && fromUri.length() > 0 && fromUri.equals(getCurrentUri())) {
                    long progressBytes = intent.getLongExtra("com.mivorio.dev661033.app945972.extra.PROGRESS_BYTES", 0);
                    long totalBytes = intent.getLongExtra("com.mivorio.dev661033.app945972.extra.TOTAL_BYTES", 0);

                    // With a known total, the status shows "x of y" and the bar is updated.
                    // toProgressUnits turns the long byte counts into the int values the
                    // ProgressBar takes. The bar hides once progress reaches the total. With a
                    // total of 0 only the bytes so far are shown.
                    if (totalBytes > 0) {
                        setStatusMessage(TimeFormatter.formatDownloadProgress(context, progressBytes, totalBytes, context.getString(R.string.downloading_x_of_y_bytesize)));
                        int progressScaledBytes = TimeFormatter.toProgressUnits(progressBytes);
                        int totalScaledBytes = TimeFormatter.toProgressUnits(totalBytes);

                        if (downloadProgress == null) {downloadProgress = (ProgressBar) findViewById(R.id.download_progress);}
                        if (downloadProgress != null) {
                            downloadProgress.setMax(totalScaledBytes);
                            downloadProgress.setProgress(progressScaledBytes);
                            downloadProgress.setVisibility(progressScaledBytes < totalScaledBytes ? View.VISIBLE : View.GONE);
                        }
                    } else {
                        setStatusMessage(TimeFormatter.formatBytes(context, progressBytes, context.getString(R.string.downloading_x_bytesize)));
                    }

                    updateMenuItems();
                }
            } else if ("com.mivorio.dev661033.app945972.FileDownloader.broadcast.CANCELLED".equals(action)) {
                String fromUri = intent.getStringExtra("com.mivorio.dev661033.app945972.extra.FROM_URI");
                if (fromUri != null && fromUri.length() > 0 && fromUri.equals(getCurrentUri())) {
                    setStatusFromCache(CacheItem.CacheStatus.CANCELLED);
                    hideDownloadProgress();
                    updateMenuItems();
                }
            } else if ("com.mivorio.dev661033.app945972.FileDownloader.broadcast.ERROR".equals(action)) {
                String fromUri = intent.getStringExtra("com.mivorio.dev661033.app945972.extra.FROM_URI");
                if (fromUri != null && fromUri.length() > 0 && fromUri.equals(getCurrentUri())) {
                    String message = intent.getStringExtra("com.mivorio.dev661033.app945972.extra.ERROR_MESSAGE");
                    // A non-empty ERROR_MESSAGE is shown inside error_message; otherwise the
                    // generic ERROR label is used.
                    if (message != null && message.length() > 0) {
                        setStatusMessage(context.getString(R.string.error_message, message));
                    } else {
                        setStatusFromCache(CacheItem.CacheStatus.ERROR);
                    }
                    hideDownloadProgress();
                    updateMenuItems();
                }
            }
        }
    }

    /**
     * Handles cache broadcasts. Apart from LOADED, every action is acted on only when its url is
     * the shown one.
     */
    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();
            if ("com.mivorio.dev661033.app945972.AudioCache.broadcast.LOADED".equals(action)) {
                String fileName = intent.getStringExtra("com.mivorio.dev661033.app945972.extra.FILENAME");
                // Only the two cache file names this screen loads lead to a menu refresh.
                if (fileName != null && (fileName.equals("audio_cache.dat") || fileName.equals("Podcast36453_cache.dat"))) {
                    updateMenuItems();
                }
            } else if ("com.mivorio.dev661033.app945972.AudioCache.broadcast.DOWNLOADING".equals(action)) {
                String fromUri = intent.getStringExtra("com.mivorio.dev661033.app945972.extra.FROM_URI");
                if (fromUri != null && fromUri.length() > 0 && fromUri.equals(getCurrentUri())) {
                    updateMenuItems();
                }
            } else if ("com.mivorio.dev661033.app945972.AudioCache.broadcast.DOWNLOADED".equals(action) || "com.mivorio.dev661033.app945972.AudioCache.broadcast.ALREADY_IN_CACHE".equals(action)) {
                final String fromUri = intent.getStringExtra("com.mivorio.dev661033.app945972.extra.FROM_URI");
                if (fromUri != null && fromUri.length() > 0 && fromUri.equals(getCurrentUri())) {
                    hideDownloadProgress();
                    updateMenuItems();
                    setStatusFromCache(CacheItem.CacheStatus.DOWNLOADED);
                    if (fromUri != null && audioCacheService != null && playlist != null) {
                        // When the service is on this exact track, its position is stored together
                        // with the DOWNLOADED state. Otherwise -1 is used and only the state is
                        // written.
                        int currentPosition = isCurrentTrackActive() ? audioService.getPosition() : -1;
                        // -1 means the service is not on this track. In that case only the state is stored,
                        // without a position.
                        if (currentPosition != -1) {
                            audioCacheService.setProgressState(fromUri, currentPosition, CacheItem.CacheStatus.DOWNLOADED);
                        } else {
                            audioCacheService.setState(fromUri, CacheItem.CacheStatus.DOWNLOADED);
                        }
                    }
                }
            } else if ("com.mivorio.dev661033.app945972.AudioCache.broadcast.DELETED".equals(action)) {
                String fromUri = intent.getStringExtra("com.mivorio.dev661033.app945972.extra.FROM_URI");
                if (fromUri != null && fromUri.length() > 0 && fromUri.equals(getCurrentUri())) {
                    // The deleted message stays for 4500 ms. The status is then rebuilt from the
                    // service (PLAYING or PAUSED) if bound, else from the cache state, and the
                    // menu is refreshed.
                    setStatusMessage(context.getString(R.string.status_deleted));
                    if (handler != null) {
                        handler.postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                // change status text
                                if (audioService != null) {
                                    if (audioService.isPlaying()) {
                                        CacheItem.CacheStatus status = CacheItem.CacheStatus.PLAYING;
                                        setStatusFromCache(status);
                                    } else if (audioService.isPaused()) {
                                        CacheItem.CacheStatus status = CacheItem.CacheStatus.PAUSED;
                                        setStatusFromCache(status);
                                    } else if (audioCacheService != null) {
                                        CacheItem.CacheStatus status = audioCacheService.getState(getCurrentUri());
                                        setStatusFromCache(status);
                                    }
                                } else if (audioCacheService != null) {
                                    CacheItem.CacheStatus status = audioCacheService.getState(getCurrentUri());
                                    setStatusFromCache(status);
                                }
                                updateMenuItems();
                            }
                        }, 4500L);
                    }
                    Toast.makeText(Podcast36453_Episode.this, context.getString(R.string.downloaded_file_deleted), Toast.LENGTH_LONG).show();
                }
            } else if ("com.mivorio.dev661033.app945972.AudioCache.broadcast.CANCELLED".equals(action)) {
                String fromUri = intent.getStringExtra("com.mivorio.dev661033.app945972.extra.FROM_URI");
                if (fromUri != null && fromUri.length() > 0 && fromUri.equals(getCurrentUri())) {
                    setStatusFromCache(CacheItem.CacheStatus.CANCELLED);
                    updateMenuItems();
                }
            } else if ("com.mivorio.dev661033.app945972.AudioCache.broadcast.ERROR".equals(action)) {
                String fromUri = intent.getStringExtra("com.mivorio.dev661033.app945972.extra.FROM_URI");
                if (fromUri != null && fromUri.length() > 0 && fromUri.equals(getCurrentUri())) {
                    String message = intent.getStringExtra("com.mivorio.dev661033.app945972.extra.ERROR_MESSAGE");
                    if (message != null && message.length() > 0) {
                        setStatusMessage(context.getString(R.string.error_message, message));
                    } else {
                        setStatusFromCache(CacheItem.CacheStatus.ERROR);
                    }
                    updateMenuItems();
                }
            } else if ("com.mivorio.dev661033.app945972.AudioCache.broadcast.STATUS_CHANGE".equals(action)) {
                // This action carries the url in FILE rather than FROM_URI. STATUS goes through
                // valueOf, so it must be a CacheStatus name.
                String fromUri = intent.getStringExtra("com.mivorio.dev661033.app945972.extra.FILE");
                if (fromUri != null && fromUri.length() > 0 && fromUri.equals(getCurrentUri())) {
                    String statusStr = intent.getStringExtra("com.mivorio.dev661033.app945972.extra.STATUS");
                    if (statusStr != null) {
                        CacheItem.CacheStatus status = CacheItem.CacheStatus.valueOf(statusStr);
                        setStatusFromCache(status);
                        updateMenuItems();
                    }
                }
            }
        }
    }

    /**
     * Returns the shown item's url, or an empty string when there is no playlist or item. The
     * broadcast handlers require a non-empty url equal to this value, so none of them match while
     * no track is shown.
     */
    private String getCurrentUri() {
        if (playlist != null) {
            AudioItem item = playlist.getItem(trackIndex);
            if (item != null) {
                return item.url;
            }
        }
        return "";
    }

    /**
     * Compares urls only and does not consult the audio service.
     */
    private boolean isPlayingFile(String fromUri) {
        return fromUri != null && fromUri.length() > 0 && fromUri.equals(getCurrentUri());
    }

    /**
     * The value 0xFFFFFFFF, which is -1, asks for the text color of the toolbar theme. If that
     * theme attribute resolves to 0, the previous themeColor is kept, starting at 0xDFFFFFFF.
     * Every other value is used as given. Icons are tinted with SRC_IN, so only their shape takes
     * the color.
     */
    private void applyThemeColor(int themeColor) {
        if (themeColor == 0xFFFFFFFF) {
            int toolbarTheme = ThemeAttributes.getResourceId(this, R.attr.toolbar_theme);
            if (toolbarTheme != 0) {
                int darkTextColor = ThemeAttributes.getTextColor(ThemeAttributes.wrapTheme(this, toolbarTheme));
                themeColor = darkTextColor;
                this.themeColor = darkTextColor;
            }
        } else {
            this.themeColor = themeColor;
        }

        ImageView imageView = (ImageView) findViewById(R.id.play);
        if (imageView != null) {
            imageView.setColorFilter(this.themeColor, PorterDuff.Mode.SRC_IN);
        }
        imageView = (ImageView) findViewById(R.id.pause);
        if (imageView != null) {
            imageView.setColorFilter(this.themeColor, PorterDuff.Mode.SRC_IN);
        }

        TextView textView = (TextView) findViewById(R.id.time_current);
        if (textView != null) {
            textView.setTextColor(this.themeColor);
        }
        textView = (TextView) findViewById(R.id.status_text);
        if (textView != null) {
            textView.setTextColor(this.themeColor);
        }
        textView = (TextView) findViewById(R.id.time_total);
        if (textView != null) {
            textView.setTextColor(this.themeColor);
        }
        textView = (TextView) findViewById(R.id.track_text);
        if (textView != null) {
            textView.setTextColor(this.themeColor);
        }
        textView = (TextView) findViewById(R.id.date_text);
        if (textView != null) {
            textView.setTextColor(this.themeColor);
        }
    }

    /**
     * Only positive positions are applied. A stored 0 leaves the seek bar and time text as they
     * were.
     */
    private void restoreSavedProgress(String fromUri) {
        if (audioCacheService != null) {
            int currentPosition = audioCacheService.getProgress(fromUri);
            if (currentPosition > 0 && getSeekBar() != null) {
                seekBar.setProgress(currentPosition);
                setCurrentTime(TimeFormatter.formatMillis(currentPosition));
            }
        }
    }

    private void setStatusMessage(String message) {
        if (statusText == null) {statusText = (TextView) findViewById(R.id.status_text);}
        if (statusText != null) {
            statusText.setText(message);
        }
    }

    /**
     * Falls back to 0 when the seek bar cannot be found, so playback then starts from the
     * beginning.
     */
    private int getSeekPosition() {
        return getSeekBar() != null ? seekBar.getProgress() : 0;
    }

    private void updateCacheStatus(String fromUri) {
        if (audioCacheService != null) {
            CacheItem.CacheStatus status = audioCacheService.getState(fromUri);
            setStatusFromCache(status);
        }
    }

    /**
     * NONE, or a missing cache service, yields the fallback. For example, NONE with fallback
     * PLAYING gives PLAYING, while DOWNLOADED with any fallback gives DOWNLOADED.
     */
    private CacheItem.CacheStatus resolveCacheStatus(String fromUri, CacheItem.CacheStatus fallback) {
        CacheItem.CacheStatus cacheStatus = CacheItem.CacheStatus.NONE;
        if (audioCacheService != null) {
            cacheStatus = audioCacheService.getState(fromUri);
        }
        return cacheStatus != CacheItem.CacheStatus.NONE ? cacheStatus : fallback;
    }

    private void hideDownloadProgress() {
        if (downloadProgress == null) {downloadProgress = (ProgressBar) findViewById(R.id.download_progress);}
        if (downloadProgress != null) {
            downloadProgress.setVisibility(View.GONE);
        }
    }

    private void setCurrentTime(String currentTime) {
        if (currentTimeText == null) {currentTimeText = (TextView) findViewById(R.id.time_current);}
        if (currentTimeText != null) {
            currentTimeText.setText(currentTime);
        }
    }

    private void setTotalTime(String totalTime) {
        if (totalTimeText == null) {totalTimeText = (TextView) findViewById(R.id.time_total);}
        if (totalTimeText != null) {
            totalTimeText.setText(totalTime);
        }
    }

    /**
     * Changes only items whose visibility actually differs, and invalidates the menu only then.
     * Invalidation runs onPrepareOptionsMenu again, which recomputes the same items by its own
     * rules.
     */
    private void updateMenuItems() {
        boolean invalidate = false;
        if (audioCacheService == null || playlist == null) {
            if (downloadItem != null && downloadItem.isVisible()) {
                downloadItem.setVisible(false);
                invalidate = true;
            }
            if (cancelDownloadItem != null && cancelDownloadItem.isVisible()) {
                cancelDownloadItem.setVisible(false);
                invalidate = true;
            }
            if (deleteItem != null && deleteItem.isVisible()) {
                deleteItem.setVisible(false);
                invalidate = true;
            }
        } else {
            String uri = getCurrentUri();
            AudioItem item = playlist.getItem(trackIndex);
            boolean isDownloadable = item != null && item.isRemote() && !audioCacheService.isCached(uri);
            if (downloadItem != null) {
                boolean isVisible = downloadItem.isVisible();
                boolean newValue = isDownloadable && canDownload(uri);
                if (isVisible != newValue) {
                    downloadItem.setVisible(newValue);
                    invalidate = true;
                }
            }
            if (cancelDownloadItem != null) {
                boolean isVisible = cancelDownloadItem.isVisible();
                boolean newValue = isDownloadable && audioCacheService != null && audioCacheService.getState(uri) == CacheItem.CacheStatus.DOWNLOADING;
                if (isVisible != newValue) {
                    cancelDownloadItem.setVisible(newValue);
                    invalidate = true;
                }
            }
            if (deleteItem != null) {
                boolean isVisible = deleteItem.isVisible();
                boolean newValue = item != null && item.isRemote() && audioCacheService.isCached(getCurrentUri());
                if (isVisible != newValue) {
                    deleteItem.setVisible(newValue);
                    invalidate = true;
                }
            }
        }

        if (invalidate) {
            supportInvalidateOptionsMenu();
        }
    }

    /**
     * Visible when the service is bound, a track is shown, the service holds this playlist, and
     * the playlist's current index differs from the shown track. The menu is invalidated only when
     * this changes.
     */
    private void updateGoToTrackItem() {
        if (goToCurrentTrackItem != null) {
            boolean wasVisible = goToCurrentTrackItem.isVisible();
            boolean newValue = audioService != null && trackIndex != -1 && isPlaylistActive() && (playlist == null || playlist.getCurrentIndex() != trackIndex);
            if (wasVisible != newValue) {
                goToCurrentTrackItem.setVisible(newValue);
                supportInvalidateOptionsMenu();
            }
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        Intent requestIntent;
        String trackTitle;
        switch (item.getItemId()) {
            default:
                return super.onOptionsItemSelected(item);
            // Builds the share text as title, optional "(artist, album, date)" and then the url.
            // For example, title T, album B and no artist give "T (B) url". A date that DateParser
            // cannot parse is dropped, so an item with only such a date gives "T () url".
            case R.id.share: {
                trackTitle = "";
                String activityName = getTitle().toString();
                if (playlist != null) {
                    AudioItem trackItem = playlist.getItem(trackIndex);
                    if (trackItem != null) {
                        trackTitle = trackItem.title;
                        final String trackArtist = trackItem.artist;
                        final String trackAlbum = trackItem.album;
                        final String dateStr = trackItem.date;
                        boolean hasArtist = trackArtist != null && trackArtist.length() > 0;
                        boolean hasAlbum = trackAlbum != null && trackAlbum.length() > 0;
                        boolean hasDate = dateStr != null && dateStr.length() > 0;
                        if (hasArtist || hasAlbum || hasDate) {
                            trackTitle += " (";
                            if (hasArtist) {
                                trackTitle += trackArtist;
                                if (hasAlbum) {
                                    trackTitle += ", " + trackAlbum;
                                }
                                if (hasDate) {
                                    Date date = DateParser.parse(dateStr);
                                    if (date != null) {
                                        trackTitle += ", " + DateUtils.formatDateTime(this, date.getTime(), DateUtils.FORMAT_ABBREV_ALL | DateUtils.FORMAT_SHOW_DATE);
                                    }
                                }
                            } else if (hasAlbum) {
                                trackTitle += trackAlbum;
                                if (hasDate) {
                                    Date date = DateParser.parse(dateStr);
                                    if (date != null) {
                                        trackTitle += ", " + DateUtils.formatDateTime(this, date.getTime(), DateUtils.FORMAT_ABBREV_ALL | DateUtils.FORMAT_SHOW_DATE);
                                    }
                                }
                            } else if (hasDate) {
                                Date date = DateParser.parse(dateStr);
                                if (date != null) {
                                    trackTitle += DateUtils.formatDateTime(this, date.getTime(), DateUtils.FORMAT_ABBREV_ALL | DateUtils.FORMAT_SHOW_DATE);
                                }
                            }
                            trackTitle += ")";
                        }
                        trackTitle += " " + trackItem.url;
                    }
                    // Once a playlist exists, the built text replaces the window title in the
                    // share message, even when it stayed empty because the index had no item.
                    activityName = trackTitle;
                }

                requestIntent = new Intent(Intent.ACTION_SEND);
                requestIntent.setType("text/plain");
                requestIntent.putExtra(Intent.EXTRA_TEXT, getString(R.string.listening_to, activityName));
                startActivity(requestIntent);
                break;
            }
            case R.id.cancel_download:
                if (audioCacheService != null) {
                    audioCacheService.cancelDownload(getCurrentUri());
                }
                break;
            case R.id.download:
                if (audioCacheService != null) {
                    audioCacheService.queueDownload(getCurrentUri(), false);
                } else {
                    requestIntent = new Intent("com.mivorio.dev661033.app945972.AudioCache.action.DOWNLOAD", null,
                            getApplicationContext(), AudioCacheService.class);
                    requestIntent.putExtra("com.mivorio.dev661033.app945972.extra.FROM_URI", getCurrentUri());
                    requestIntent.putExtra("com.mivorio.dev661033.app945972.extra.AUTOPLAY", false);
                    startService(requestIntent);
                }
                break;
            case R.id.delete:
                if (audioCacheService != null) {
                    audioCacheService.deleteCachedFile(getCurrentUri());
                } else {
                    requestIntent = new Intent("com.mivorio.dev661033.app945972.AudioCache.action.DELETE", null,
                            getApplicationContext(), AudioCacheService.class);
                    requestIntent.putExtra("com.mivorio.dev661033.app945972.extra.FROM_URI", getCurrentUri());
                    startService(requestIntent);
                }
                break;
            case R.id.rewind:
                if (isPlaylistActive()) {
                    audioService.seekTo(0);
                    if (audioCacheService != null && playlist != null) {
                        AudioItem track = playlist.getCurrentItem();
                        if (track != null) {
                            audioCacheService.setProgress(track.url, 0);
                        }
                    }
                    if (getSeekBar() != null && isCurrentTrackActive()) {
                        seekBar.setProgress(0);
                        setCurrentTime("0:00");
                    }
                }
                break;
            case R.id.stop:
                if (isPlaylistActive()) {
                    requestIntent = new Intent("com.mivorio.dev661033.app945972.audio.action.STOP", null,
                            getApplicationContext(), AudioService.class);
                    startService(requestIntent);
                }
                break;
            case R.id.preferences:
                requestIntent = new Intent(this, PodcastPreferences.class);
                startActivity(requestIntent);
                break;
            // Jumps to the playlist's own current index. A toast explains when the playlist has
            // none or is missing.
            case R.id.goto_current_track:
                String message;
                if (playlist != null) {
                    int index = playlist.getCurrentIndex();
                    if (index != -1) {
                        showTrack(index);
                    } else {
                        message = getString(R.string.no_current_track);
                        Toast.makeText(this, message, Toast.LENGTH_LONG).show();
                    }
                } else {
                    message = getString(R.string.error_no_playlist);
                    Toast.makeText(this, message, Toast.LENGTH_LONG).show();
                }
        }
        // Returns true for every handled id.
        return true;
    }

    @Override
    protected void onStart() {
        super.onStart();

        if (playlist == null) {
            playlist = Podcast36453_PlaylistManager.getCurrentPlaylist();
        }

        if (playlist != null) {
            // A restored or previous trackIndex wins; otherwise the launch intent's TRACK_INDEX is
            // shown when it is not -1.
            if (trackIndex != -1) {
                showTrack(trackIndex);
            } else {
                Intent launchIntent = getIntent();
                if (launchIntent != null) {
                    int tackIndex = launchIntent.getIntExtra("TRACK_INDEX", -1);
                    if (tackIndex != -1) {
                        showTrack(tackIndex);
                    }
                }
            }
        }

        playerType = PodcastPreferences.getDefaultPlayMode(this);
        // Binding does not pass the START intent to the service's onStartCommand; BIND_AUTO_CREATE
        // creates the service if needed.
        if (serviceBound == false && serviceBindRequested == false) {
            serviceBindRequested = true;
            Intent intent = new Intent("com.mivorio.dev661033.app945972.audio.action.START", null, getApplicationContext(), AudioService.class);
            intent.putExtra("com.mivorio.dev661033.app945972.extra.PLAYER_TYPE", 2);
            bindService(intent, audioServiceConnection, Context.BIND_AUTO_CREATE);
        }

        if (cacheBound == false && cacheBindRequested == false) {
            cacheBindRequested = true;
            Intent intent = new Intent("com.mivorio.dev661033.app945972.AudioCache.action.START", null,
                    getApplicationContext(), AudioCacheService.class);
            startService(intent);
            // BIND_IMPORTANT raises the cache service's priority while this screen is bound to it.
            bindService(intent, cacheServiceConnection, Context.BIND_AUTO_CREATE | Context.BIND_IMPORTANT);
        } else if (cacheBound && audioCacheService != null) {
            // service already bound and AudioCacheService is started
            audioCacheService.selectFile("audio_cache.dat");
            audioCacheService.loadFromStorage("Podcast36453_cache.dat");
        }

        if (audioServiceReceiver == null) {
            IntentFilter recvFilter = new IntentFilter("com.mivorio.dev661033.app945972.broadcast.STATE_CHANGED");
            recvFilter.addAction("com.mivorio.dev661033.app945972.broadcast.NOW_PLAYING_TEXT_CHANGED");
            recvFilter.addAction("com.mivorio.dev661033.app945972.broadcast.POSITION_CHANGED");
            recvFilter.addAction("com.mivorio.dev661033.app945972.broadcast.TRACK_CHANGED");
            recvFilter.addAction("com.mivorio.dev661033.app945972.broadcast.ERROR");
            recvFilter.addCategory(Intent.CATEGORY_DEFAULT);
            audioServiceReceiver = new AudioServiceReceiver();
            if (audioServiceReceiver != null) {
                localBroadcastManager.registerReceiver(audioServiceReceiver, recvFilter);
            }
        }

        if (fileDownloaderReceiver == null) {
            IntentFilter recvFilter = new IntentFilter("com.mivorio.dev661033.app945972.FileDownloader.broadcast.DOWNLOADED");
            recvFilter.addAction("com.mivorio.dev661033.app945972.FileDownloader.broadcast.PROGRESS");
            recvFilter.addAction("com.mivorio.dev661033.app945972.FileDownloader.broadcast.CANCELLED");
            recvFilter.addAction("com.mivorio.dev661033.app945972.FileDownloader.broadcast.ERROR");
            recvFilter.addCategory(Intent.CATEGORY_DEFAULT);
            fileDownloaderReceiver = new FileDownloaderReceiver();
            if (fileDownloaderReceiver != null) {
                localBroadcastManager.registerReceiver(fileDownloaderReceiver, recvFilter);
            }
        }

        if (audioCacheServiceReceiver == null) {
            IntentFilter recvFilter = new IntentFilter("com.mivorio.dev661033.app945972.AudioCache.broadcast.DOWNLOADED");
            recvFilter.addAction("com.mivorio.dev661033.app945972.AudioCache.broadcast.STATUS_CHANGE");
            recvFilter.addAction("com.mivorio.dev661033.app945972.AudioCache.broadcast.ALREADY_IN_CACHE");
            recvFilter.addAction("com.mivorio.dev661033.app945972.AudioCache.broadcast.DELETED");
            recvFilter.addAction("com.mivorio.dev661033.app945972.AudioCache.broadcast.CANCELLED");
            recvFilter.addAction("com.mivorio.dev661033.app945972.AudioCache.broadcast.ERROR");
            recvFilter.addAction("com.mivorio.dev661033.app945972.AudioCache.broadcast.LOADED");
            recvFilter.addAction("com.mivorio.dev661033.app945972.AudioCache.broadcast.DOWNLOADING");
            recvFilter.addCategory(Intent.CATEGORY_DEFAULT);
            audioCacheServiceReceiver = new AudioCacheServiceReceiver();
            if (audioCacheServiceReceiver != null) {
                localBroadcastManager.registerReceiver(audioCacheServiceReceiver, recvFilter);
            }
        }

        refreshSeekBar();
    }

    /**
     * Lazy lookup; onStop clears seekBar, so it is found again after a restart.
     */
    private SeekBar getSeekBar() {
        if (seekBar == null) {
            seekBar = (SeekBar) findViewById(R.id.seekbar);
        }
        return seekBar;
    }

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
     * Always looks the seek bar up again. When the service is not prepared or is on another track,
     * the saved cache progress for this item is shown. Otherwise the live position and duration
     * are shown, and progressUpdater is scheduled every 1000 ms while playing.
     */
    private void refreshSeekBar() {
        seekBar = (SeekBar) findViewById(R.id.seekbar);
        if (seekBar != null && audioService != null) {
            boolean isPlaylistActive = playlist != null && playlist.isSamePlaylist(audioService.getPlaylist());
            boolean isCurrentTrack = isPlaylistActive && audioService.currentIndex == trackIndex;
            // For example, a cached progress of 65000 for an idle item sets the bar to 65000 and
            // formats the time from those milliseconds, while 0 shows "0:00".
            if (!audioService.isPrepared() || !isCurrentTrack) {
                String timeText;
                int cachedPosition;
                AudioItem item = null;
                if (playlist != null) {
                    item = playlist.getItem(trackIndex);
                }
                if (audioCacheService != null && item != null) {
                    cachedPosition = audioCacheService.getProgress(item.url);
                    if (cachedPosition > 0) {
                        seekBar.setProgress(cachedPosition);
                        timeText = TimeFormatter.formatMillis(cachedPosition);
                    } else {
                        seekBar.setProgress(0);
                        timeText = "0:00";
                    }
                    setCurrentTime(timeText);
                } else {
                    seekBar.setProgress(0);
                }
            } else {
                seekBar.setMax(audioService.getDuration());
                String timeText;
                int position;

                position = audioService.getPosition();
                if (position > 0) {
                    seekBar.setProgress(position);
                    timeText = TimeFormatter.formatMillis(position);
                } else {
                    seekBar.setProgress(0);
                    timeText = "0:00";
                }
                setCurrentTime(timeText);
                int duration = audioService.getDuration();
                if (duration > 0) {
                    timeText = TimeFormatter.formatMillis(duration);
                } else {
                    timeText = "0:00";
                }
                setTotalTime(timeText);

                if (audioService.isPlaying()) {
                    seekBar.postDelayed(progressUpdater, 1000);
                }
            }
            // A new listener is installed on each refresh. A drag by the user seeks the service
            // only when this track is active, but the position is always stored as progress. The
            // next startPlayback reads it from the seek bar.
            seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                @Override
                public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                    if (fromUser && audioService != null) {
                        boolean isPlaylistActive = playlist != null && playlist.isSamePlaylist(audioService.getPlaylist());
                        boolean isCurrentTrack = isPlaylistActive && audioService.currentIndex == trackIndex;
                        if (isCurrentTrack) {
                            audioService.seekTo(progress);
                        }
                        setCurrentTime(TimeFormatter.formatMillis(progress));
                        if (audioCacheService != null) {
                            audioCacheService.setProgress(getCurrentUri(), progress);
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
            // Pause shows only when the service plays this exact track; otherwise the play button
            // is shown.
            boolean isPlaying = audioService.isPlaying() && isPlaylistActive && audioService.currentIndex == trackIndex;
            setPlayPauseVisibility(isPlaying);
        }
    }

    /**
     * On connect, the playlist here and the one in the service are reconciled. The same playlist
     * means the service's instance is adopted. A different playlist replaces the service's only
     * when the service is not preparing, playing or paused. With no playlist here, the service's
     * one is taken if its player type is 2 and its owner matches this class.
     */
    private ServiceConnection audioServiceConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            ServiceBinder binder = (ServiceBinder) service;
            audioService = (AudioService) binder.serviceReference.get();
            // A null service reference returns early with serviceBound still false.
            if (audioService == null) {return;}
            serviceBound = true;
            refreshSeekBar();

            if (playlist != null) {
                Playlist currentPlaylist = audioService.getPlaylist();
                if (currentPlaylist != null && currentPlaylist.size() != 0) {
                    if (playlist.isSamePlaylist(currentPlaylist)) {
                        playlist = currentPlaylist;
                    } else {
                        if (currentPlaylist.playerState == AudioService.PlaybackState.Preparing || currentPlaylist.playerState == AudioService.PlaybackState.Playing || currentPlaylist.playerState == AudioService.PlaybackState.Paused) {
                            // leave current playlist
                        } else {
                            audioService.setPlaylist(playlist);
                            audioService.playerType = 2;
                        }
                    }
                } else {
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 2;
                }
                supportInvalidateOptionsMenu();

                // A service paused on this same item stops the blinking of the time text.
                if (audioService != null && playlist.getCurrentIndex() == trackIndex && audioService.playbackState == AudioService.PlaybackState.Paused ) {
                    AudioItem item = playlist.getCurrentItem();
                    if (item != null && item.isSameAs(audioService.getCurrentItem())) {
                        stopBlinking();
                    }
                }
            } else {
                Playlist currentPlaylist = audioService.getPlaylist();
                if (currentPlaylist != null && currentPlaylist.size() > 0 && audioService.getPlayerType() == 2) {
                    String className = getClass().getName();
                    if (className.equals(currentPlaylist.ownerClassName) || className.contains(currentPlaylist.ownerName)) {
                        playlist = currentPlaylist;
                        showTrack(playlist.getCurrentIndex());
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
     * On connect it selects and loads the cache files and shows the item's cache status. Saved
     * progress is restored only when the service is not on this track, since the live position is
     * shown in that case.
     */
    private ServiceConnection cacheServiceConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName className, IBinder service) {
            ServiceBinder binder = (ServiceBinder) service;
            audioCacheService = (AudioCacheService) binder.serviceReference.get();
            cacheBound = true;
            if (audioCacheService != null) {
                audioCacheService.selectFile("audio_cache.dat");
                audioCacheService.loadFromStorage("Podcast36453_cache.dat");
                if (playlist != null) {
                    AudioItem item = playlist.getItem(trackIndex);
                    if (item != null) {
                        updateCacheStatus(item.url);
                        boolean isCurrentTrackPlaying = audioService != null && playlist.isSamePlaylist(audioService.getPlaylist()) && audioService.currentIndex == trackIndex;
                        if (!isCurrentTrackPlaying) {
                            restoreSavedProgress(item.url);
                        }
                    }
                    updateMenuItems();
                }
            }
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            cacheBound = false;
            audioCacheService = null;
        }

    };

    @Override
    protected void onStop() {
        super.onStop();

        // The cache is saved before unbinding, because audioCacheService is cleared just below.
        AudioCacheService.saveCache(this, audioCacheService);

        // Unbinds when a bind was requested even if the connection never arrived, and resets both
        // flags so the next onStart binds again.
        if (serviceBound || serviceBindRequested) {
            unbindService(audioServiceConnection);
            serviceBound = false;
            serviceBindRequested = false;
            audioService = null;
        }

        if (cacheBound || cacheBindRequested) {
            unbindService(cacheServiceConnection);
            cacheBound = false;
            cacheBindRequested = false;
            audioCacheService = null;
        }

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

        // Blinking stops and the cached view references are dropped; later lookups find the views
        // again.
        stopBlinking();
        statusText = null;
        seekBar = null;
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    /**
     * setIntent makes later getIntent calls in onStart see the new extras. A newer current
     * playlist replaces the old one, and a TRACK_INDEX other than -1 is shown at once.
     */
    @Override
    protected void onNewIntent(Intent intent) {
        if (intent != null) {
            setIntent(intent);

            Playlist readyPlaylist = Podcast36453_PlaylistManager.getCurrentPlaylist();
            if (readyPlaylist != null) {
                playlist = readyPlaylist;
            }

            int track = intent.getIntExtra("TRACK_INDEX", -1);
            if (track != -1) {
                showTrack(track);
            }
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    @Override
    public void onBackPressed() {
        finish();
        super.onBackPressed();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        // Read back under the same "Track" key in onCreate.
        outState.putInt("Track", trackIndex);
    }

    @Override
    protected void onToolbarSwatchReady(int bgColor, int textColor) {
        if (bgColor != 0xFFFFFFFF) {
            this.toolbarColor = bgColor;

            LinearLayout layout = (LinearLayout) findViewById(R.id.music_controls);
            if (layout != null) {
                layout.setBackgroundColor(toolbarColor);
            }
            layout = (LinearLayout) findViewById(R.id.episode_header);
            if (layout != null) {
                layout.setBackgroundColor(toolbarColor);
            }
        }
        applyThemeColor(textColor);
    }

    /**
     * Runs only while the service is playing or paused, and moves the seek bar only when the
     * service is on this track. It reposts itself every 1000 ms only while playing, so after a
     * pause the chain ends with the next run.
     */
    private Runnable progressUpdater = new Runnable() {
        @Override
        public void run() {
            if (seekBar != null &&
                    audioService != null && (audioService.isPlaying() || audioService.isPaused())) {
                boolean isPlaylistActive = playlist != null && playlist.isSamePlaylist(audioService.getPlaylist());
                boolean isCurrentTrack = isPlaylistActive && audioService.currentIndex == trackIndex;
                if (isCurrentTrack) {
                    int position = audioService.getPosition();
                    if (position > 0) {
                        seekBar.setProgress(position);
                        setCurrentTime(TimeFormatter.formatMillis(position));
                    } else {
                        seekBar.setProgress(0);
                        setCurrentTime("0:00");
                    }
                }
                if (audioService.isPlaying()) {
                    seekBar.postDelayed(progressUpdater, 1000);
                }
            }
        }
    };

    /**
     * Each tick shows or hides the current-time text by flipping blinkVisible. Nothing happens
     * until currentTimeText has been looked up.
     */
    private BlinkTimer blinkTimer = new BlinkTimer(new Runnable() {
        @Override
        public void run() {
            if (currentTimeText != null) {
                currentTimeText.setVisibility(blinkVisible ? View.VISIBLE : View.INVISIBLE);
                blinkVisible = !blinkVisible;
            }
        }
    });


    private void stopBlinking() {
        if (blinkTimer != null) {
            blinkTimer.stop();
        }
    }

    /**
     * Blinking starts only once currentTimeText exists, and the text is made visible at once so it
     * does not start hidden.
     */
    private void startBlinking() {
        if (blinkTimer != null && currentTimeText != null) {
            blinkTimer.start();
            currentTimeText.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Flipped on each blink tick; its value picks whether the next tick shows or hides the time
     * text.
     */
    private boolean blinkVisible;
}

/*
 * Shows one episode of a podcast playlist and lets the user play, pause, stream, rewind, download,
 * cancel and delete it. onStart binds to an audio playback service and an audio cache service and
 * registers three local broadcast receivers; onStop saves the cache, unbinds both and unregisters
 * the receivers. The two ServiceConnections fill audioService and audioCacheService, and almost
 * every method checks these for null before using them, since either may be unbound at any time.
 * showTrack renders the episode at trackIndex and then syncs the seek bar, status text and menu
 * items with the service state. The receivers then react to playback, downloader and cache events,
 * but only for the file that getCurrentFile returns for the shown track.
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
 * Detail screen for a single episode. Its state is split between the playlist and index of the
 * episode on screen, the bound service references with their binding flags, and lazily looked-up
 * views that are cached in fields and partly cleared in onStop.
 */
public class Podcast36443_Episode extends MivorioActivity {

    /**
     * Stays -1 until onCreate resolves it through ResourceNames; showTrack uses it only to build
     * the podcast type string.
     */
    int podcastId = -1;
    /**
     * Index into playlist of the episode on screen, -1 when none. Only showTrack assigns it, and
     * only after the playlist returns an item for the index. onSaveInstanceState stores it under
     * "Track" and onCreate reads it back, so onStart can show the same episode again.
     */
    private int trackIndex = -1;
    /**
     * Read by onCreateOptionsMenu: when true the share item is pinned as an action with an icon,
     * otherwise it is removed from the menu.
     */
    private boolean showShare = true;
    /**
     * Playlist the episode comes from. onServiceConnected may swap it for the service's own
     * instance when both are the same playlist, so index reads here then follow the service's
     * current track.
     */
    private Playlist playlist = null;
    /**
     * Reloaded from PodcastPreferences on every onStart. playEpisode uses it when a remote file is
     * not cached, to choose between streaming it and queueing a download.
     */
    private PlayMode playMode = PlayMode.STREAM;
    /**
     * Static, so a single checker is shared by every instance of this activity.
     */
    private static MivorioActivity.ParentReachabilityChecker parentHelper = new MivorioActivity.ParentReachabilityChecker();
    /**
     * Created while the activity is constructed, so it posts to the main thread; the DELETED
     * handler uses it to restore the status text after a delay.
     */
    private final Handler uiHandler = new Handler();

    /**
     * The four options-menu items are captured in onCreateOptionsMenu and stay null until the menu
     * is first built, so every visibility update checks them for null first.
     */
    private MenuItem gotoCurrentItem = null;
    private MenuItem downloadItem = null;
    private MenuItem cancelDownloadItem = null;
    private MenuItem deleteItem = null;

    /**
     * Download bar and status label are looked up on first use; onStop clears statusText so the
     * next start looks it up again.
     */
    private ProgressBar downloadProgress = null;
    private TextView statusText = null;

    /**
     * Looks up the seek bar once and caches it in seekBar. Callers check this method for non-null
     * and then use the seekBar field directly, relying on that cache. It returns null when the
     * layout has no seek bar, and onStop clears the field so the next call looks it up again.
     */
    private SeekBar getSeekBar() {
        if(seekBar == null) {
            seekBar = (SeekBar) findViewById(R.id.seekbar);
        }
        return seekBar;
    }
    private SeekBar seekBar = null;
    private TextView timeCurrentText = null;
    private TextView timeTotalText = null;

    /**
     * Each receiver is non-null only between its registration in onStart and its unregistration in
     * onStop, so the null check in onStart also prevents registering it twice.
     */
    private FileDownloaderReceiver fileDownloaderReceiver = null;
    private AudioServiceReceiver audioServiceReceiver = null;
    /**
     * audioConnecting is set before bindService returns, so onStart and startPlayerService do not
     * bind again while a connection is still pending; audioBound becomes true only once
     * onServiceConnected has a service. onStop clears both.
     */
    private boolean audioBound = false;
    private boolean audioConnecting = false;
    private AudioService audioService = null;
    /**
     * Static gate on the download entries in the context menu and the options menu; while it is
     * false those entries stay hidden.
     */
    private static boolean canDownload = true;
    private int toolbarColor;

    /**
     * True only when both services are known and the activity's playlist is the same playlist the
     * audio service holds; unlike isCurrentTrackActive it ignores which track the service is on.
     */
    private boolean isPlaylistActive() {
        if(audioService == null) return false;
        if(playlist == null) return false;
        Playlist current = audioService.getPlaylist();
        return playlist.isSamePlaylist(current);
    }

    /**
     * Stricter than isPlaylistActive: the service's currentIndex must also equal trackIndex.
     * Pause, rewind display and the seek-bar updates use it, so they never act on audio from
     * another episode.
     */
    private boolean isCurrentTrackActive() {
        if(audioService == null) return false;
        if(playlist == null) return false;
        Playlist current = audioService.getPlaylist();
        if(!playlist.isSamePlaylist(current)) return false;
        return audioService.currentIndex == trackIndex;
    }

    /**
     * Picks one of four routes from the item's kind and cache state. Local files and assets play
     * directly. Remote cached files play from the cache. Remote uncached files stream when mode is
     * STREAM, and otherwise queue a download if isDownloadable allows it. A live-stream item
     * matches neither top branch, so nothing is sent. Nothing happens when trackIndex is outside
     * the playlist.
     */
    private void playEpisode(PlayMode playMode) {
        if(playlist != null && playlist.isValidIndex(trackIndex)) {
            // Handing the playlist to the service before the intent lets it resolve TRACK_INDEX
            // against this playlist. When the service is not bound yet, only the intent carries
            // the track.
            if(audioService != null) {
                audioService.setPlaylist(playlist);
                audioService.playerType = 2;
                audioService.setAutoStart(true);
            }
            AudioItem item = playlist.getItem(trackIndex);
            if (item != null)  {
                if(item.isLocalFile() || item.isAsset()) {
                    final Intent playIntent = new Intent("com.mivorio.dev661033.app945972.audio.action.PLAY", null, getApplicationContext(), AudioService.class);
                    playIntent.putExtra("com.mivorio.dev661033.app945972.extra.TRACK_INDEX", trackIndex);
                    playIntent.putExtra("com.mivorio.dev661033.app945972.extra.PLAYER_TYPE", 2);
                    // The seek bar works in milliseconds (showTrack sets its max to duration times
                    // 1000), so playback starts where the bar stands. The same position is also
                    // stored as the file's progress in the cache, so the bar and the cache agree.
                    int seekTo = getSeekPosition();
                    playIntent.putExtra("com.mivorio.dev661033.app945972.extra.SEEK_TO", seekTo);
                    if(audioCacheService != null) {
                        audioCacheService.setProgress(item.url, seekTo);
                    }
                    setStatusText(CacheItem.CacheStatus.PLAYING);
                    startPlayerService(playIntent);
                } else if(!item.isLiveStream() && item.isRemote()) {
                    if(audioCacheService == null) {
                        Toast.makeText(this, R.string.error_unable_to_access_cache, Toast.LENGTH_LONG).show();
                    } else if (audioCacheService.isCached(item.url)) {
                        final Intent playFromCacheIntent = new Intent("com.mivorio.dev661033.app945972.audio.action.PLAY", null, getApplicationContext(), AudioService.class);
                        playFromCacheIntent.putExtra("com.mivorio.dev661033.app945972.extra.TRACK_INDEX", trackIndex);
                        playFromCacheIntent.putExtra("com.mivorio.dev661033.app945972.extra.PLAYER_TYPE", 2);
                        int seekTo = getSeekPosition();
                        playFromCacheIntent.putExtra("com.mivorio.dev661033.app945972.extra.SEEK_TO", seekTo);
                        audioCacheService.setProgress(item.url, seekTo);
                        // Status defaults to PLAYING for a cached file. It switches to STREAMING
                        // when the service is already streaming this same file, so the label names
                        // the real source and not the cache.
                        CacheItem.CacheStatus playingStatus = CacheItem.CacheStatus.PLAYING;
                        // Is this track already streaming?
                        if(audioService != null) {
                            AudioItem streamingItem = audioService.getCurrentItem();
                            if (isCurrentFile(streamingItem.url)) {
                                if(audioService.isStreaming()) {
                                    playingStatus = CacheItem.CacheStatus.STREAMING;
                                }
                            }
                        }
                        setStatusText(playingStatus);
                        startPlayerService(playFromCacheIntent);
                    } else if (playMode == PlayMode.STREAM) {
                        final Intent playIntent = new Intent("com.mivorio.dev661033.app945972.audio.action.PLAY", null, getApplicationContext(), AudioService.class);
                        playIntent.putExtra("com.mivorio.dev661033.app945972.extra.TRACK_INDEX", trackIndex);
                        playIntent.putExtra("com.mivorio.dev661033.app945972.extra.PLAYER_TYPE", 2);
                        int seekTo = getSeekPosition();
                        playIntent.putExtra("com.mivorio.dev661033.app945972.extra.SEEK_TO", seekTo);
                        audioCacheService.setProgress(item.url, seekTo);
                        CacheItem.CacheStatus streamingStatus = CacheItem.CacheStatus.STREAMING;
                        if(audioService != null) {
                            AudioItem streamingItem = audioService.getCurrentItem();
                            if (isCurrentFile(streamingItem.url)) {
                                if (audioService.isPlayingFromCache()) {
                                    streamingStatus = CacheItem.CacheStatus.PLAYING;
                                }
                            }
                        }
                        setStatusText(streamingStatus);
                        startPlayerService(playIntent);
                    } else if(isDownloadable(item.url)) {
                        String uri = item.url;
                        if (uri != null && uri.length() > 0) {
                            // The current seek position is stored as the file's progress before
                            // queueing. queueDownload is passed true here, while the plain
                            // download entries pass false. A false return or missing external
                            // storage ends in a toast.
                            if (StorageUtils.isExternalStorageAvailable()) {
                                audioCacheService.setProgress(item.url, getSeekPosition());
                                if (!audioCacheService.queueDownload(uri, true)) {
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
     * Acts only when the shown track is the one the service is on, so pausing from another
     * episode's screen leaves unrelated audio alone. PAUSED is written to the cache before the
     * PAUSE intent is sent through startService.
     */
    private void pausePlayback() {
        if(audioService != null && playlist != null) {
            if(isCurrentTrackActive()) {
                if(audioCacheService != null) {
                    audioCacheService.setState(getCurrentFile(), CacheItem.CacheStatus.PAUSED);
                }
                final Intent pauseIntent = new Intent("com.mivorio.dev661033.app945972.audio.action.PAUSE", null, getApplicationContext(), AudioService.class);
                startService(pauseIntent);
            }
        }
    }

    private ImageButton playButton = null;
    private ImageButton pauseButton = null;
    private View buttonsView = null;

    /**
     * state true means playing: the pause button is shown, the play button is hidden, and a click
     * on the whole buttons container pauses; false does the reverse. The three views are looked up
     * once and then cached.
     */
    private void updateControlButtons(boolean state) {
        if(playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if(pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if(buttonsView == null) {
            buttonsView = findViewById(R.id.buttons);
        }
        if(buttonsView != null) {
            buttonsView.setOnClickListener(state ? pauseClickListener : playClickListener);
        }
        if(playButton != null) {
            int visibility = state ? View.GONE : View.VISIBLE;
            playButton.setVisibility(visibility);
        }
        if(pauseButton != null) {
            int visibility = state ? View.VISIBLE : View.GONE;
            pauseButton.setVisibility(visibility);
        }
    }

    /**
     * Returns false when the cache service is unbound. Otherwise any state except the four listed
     * counts as downloadable, so NONE, CANCELLED, ERROR, STREAMING and PAUSED all return true.
     */
    private boolean isDownloadable(String item) {
        if(audioCacheService == null) return false;
        CacheItem.CacheStatus s = audioCacheService.getState(item);
        return s != CacheItem.CacheStatus.QUEUED && s != CacheItem.CacheStatus.DOWNLOADING
                && s != CacheItem.CacheStatus.DOWNLOADED && s != CacheItem.CacheStatus.PLAYING;
    }

    /**
     * startService runs first so the service keeps running after this activity unbinds. If no
     * binding exists yet, a bind starts and onServiceConnected later calls updateSeekBar; if
     * already bound, updateSeekBar runs at once.
     */
    private void startPlayerService(Intent i) {
        startService(i);
        if(!audioBound) {
            audioConnecting = true;
            bindService(i, audioConnection, Context.BIND_AUTO_CREATE);
        } else {
            updateSeekBar();
        }
    }

    /**
     * ARGB color int: white at alpha 0xDF, that is 223 of 255, about 87 percent opaque. It stays
     * in use until a theme or swatch color replaces it.
     */
    private int iconColor = 0xDFFFFFFF;

    /**
     * A color of -1 means use the theme: the toolbar theme attribute is resolved and its text
     * color is read. If the attribute is missing (id 0) the previous iconColor is kept. SRC_IN
     * keeps each icon's shape and alpha and replaces its color; the same color then goes to every
     * time, status, track and date text.
     */
    private void applyToolbarColor(int color) {
        if (color == -1) {
            int attrId = ThemeAttributes.getResourceId(this, R.attr.toolbar_theme);
            if (attrId != 0) {
                iconColor = ThemeAttributes.getTextColor(ThemeAttributes.wrapTheme(this, attrId));
            }
        } else {
            iconColor = color;
        }
        ImageView playImage = (ImageView) findViewById(R.id.play);
        if (playImage != null) {
            playImage.setColorFilter(iconColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView pauseImage = (ImageView) findViewById(R.id.pause);
        if (pauseImage != null) {
            pauseImage.setColorFilter(iconColor, PorterDuff.Mode.SRC_IN);
        }
        final TextView currentTime = (TextView) findViewById(R.id.time_current);
        if (currentTime != null) {
            currentTime.setTextColor(iconColor);
        }
        final TextView statusText = (TextView) findViewById(R.id.status_text);
        if (statusText != null) {
            statusText.setTextColor(iconColor);
        }
        final TextView totalTime = (TextView) findViewById(R.id.time_total);
        if (totalTime != null) {
            totalTime.setTextColor(iconColor);
        }
        final TextView trackText = (TextView) findViewById(R.id.track_text);
        if (trackText != null) {
            trackText.setTextColor(iconColor);
        }
        final TextView dateText = (TextView) findViewById(R.id.date_text);
        if (dateText != null) {
            dateText.setTextColor(iconColor);
        }
    }

    /**
     * A swatch of -1 leaves the control and header backgrounds as they were. The text color is
     * applied either way, and a titleTextRgb of -1 falls back to the theme color inside
     * applyToolbarColor.
     */
    @Override
    protected void onToolbarSwatchReady(int swatchRgb, int titleTextRgb) {
        if(swatchRgb != -1) {
            toolbarColor = swatchRgb;
            LinearLayout musicControls = (LinearLayout) findViewById(R.id.music_controls);
            if (musicControls != null) {
                musicControls.setBackgroundColor(toolbarColor);
            }
            LinearLayout episodeHeader = (LinearLayout) findViewById(R.id.episode_header);
            if (episodeHeader != null) {
                episodeHeader.setBackgroundColor(toolbarColor);
            }
        }
        applyToolbarColor(titleTextRgb);
    }

    @Override
    public void onBackPressed() {
        finish();
        super.onBackPressed();
    }

    /**
     * Plays the shown episode with the preferred mode that onStart loaded.
     */
    private final class PlayClickListener implements View.OnClickListener {

        @Override
        public final void onClick(View v) {
            playEpisode(playMode);
            final String title = getActivityTitleForAnalytics();
        }
    }

    /**
     * Pauses only when the shown episode is the one the service is on (see pausePlayback).
     */
    private final class PauseClickListener implements View.OnClickListener {

        @Override
        public final void onClick(View v) {
            pausePlayback();
        }
    }

    /**
     * Both listeners are created with the activity and reused. updateControlButtons swaps which
     * one the buttons container uses.
     */
    private Podcast36443_Episode.PlayClickListener playClickListener = new Podcast36443_Episode.PlayClickListener();
    private Podcast36443_Episode.PauseClickListener pauseClickListener = new Podcast36443_Episode.PauseClickListener();
    private AudioCacheService audioCacheService = null;
    private AudioCacheServiceReceiver audioCacheServiceReceiver = null;
    private boolean cacheBound = false;
    private boolean cacheConnecting = false;

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Podcast36443_activity_title);
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Podcast Episode";
    }

    /**
     * The broadcast manager is fetched first because onStart registers all receivers with it. The
     * controls ViewStub is inflated with the episode controls layout and hidden if inflation
     * yields nothing. The play, pause and container views then get click listeners and long-press
     * context menus, which onCreateContextMenu builds.
     */
    @Override
    public void onCreate(android.os.Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        broadcastManager = LocalBroadcastManager.getInstance(this);

        setToolbarTitle(R.string.Podcast36443_activity_title);

        ViewStub ctrls = (ViewStub) findViewById(R.id.music_controls);
        if(ctrls != null) {
            ctrls.setLayoutResource(R.layout.episode_controls);
            ctrls.setInflatedId(-1);
            if(ctrls.inflate() == null) {
                ctrls.setVisibility(View.GONE);
            }
        }
        if(playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if(playButton != null) {
            playButton.setOnClickListener(playClickListener);
            registerForContextMenu(playButton);
        }
        if(pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if(pauseButton != null) {
            pauseButton.setOnClickListener(pauseClickListener);
            registerForContextMenu(pauseButton);
        }
        if(buttonsView == null) {
            buttonsView = findViewById(R.id.buttons);
        }
        if(buttonsView != null) {
            registerForContextMenu(buttonsView);
        }

        if(podcastId == -1) {
            podcastId = ResourceNames.getId(this, "com.mivorio.dev661033.app945972.Podcast36443");
        }

        // Only trackIndex is restored here. onStart later calls showTrack(trackIndex) once the
        // playlist has been loaded from the playlist manager.
        if(savedInstanceState != null) {
            trackIndex = savedInstanceState.getInt("Track");
            if(playlist != null && trackIndex != -1) {
                showTrack(trackIndex);
            }
        }

        // With a playlist present and nothing restored, the launching intent's TRACK_INDEX extra
        // picks the track, and the playlist is reloaded from the manager first.
        if(playlist != null && trackIndex == -1) {
            final Intent intent = getIntent();
            if (intent != null) {
                int id = intent.getIntExtra("TRACK_INDEX", -1);
                playlist = Podcast36443_PlaylistManager.getCurrentPlaylist();
                showTrack(id);
            }
        }

        LinearLayout container = (LinearLayout) findViewById(R.id.contentAdLayout);
        AdLoader.loadAd(this, container);

        // The volume keys adjust the music stream while this screen is in front.
        setVolumeControlStream(android.media.AudioManager.STREAM_MUSIC);

        // The theme color is applied first, and onToolbarSwatchReady may replace it later.
        applyToolbarColor(-1);
    }

    /**
     * Renders the item at id. If the playlist has no item there, trackIndex and all views stay
     * unchanged. Text fields come first, then cache status and saved progress, then the duration
     * and seek bar max, then menu visibility. Last, the service's playback state overrides the
     * status line.
     */
    private void showTrack(int id) {
        if(playlist != null) {
            AudioItem item = playlist.getItem(id);
            if(item != null) {
                trackIndex = id;

                String title = item.title;
                String description = item.description;
                String date = "";
                // A parsable date becomes a relative span with minute resolution, such as a few
                // minutes or days ago, in abbreviated form. A date that fails to parse is shown
                // raw. A missing or empty date hides the date view.
                if(item.date != null && item.date.length() > 0) {
                    java.util.Date d = DateParser.parse(item.date);
                    final Date now = new Date();
                    if (d != null) {

                        date = DateUtils.getRelativeTimeSpanString(d.getTime(), now.getTime(), DateUtils.MINUTE_IN_MILLIS, DateUtils.FORMAT_ABBREV_RELATIVE | DateUtils.FORMAT_ABBREV_MONTH).toString();
                    } else {
                        date = item.date;
                    }
                }

                final TextView titleText = (TextView) findViewById(R.id.title_text);
                if(titleText != null) {
                    titleText.setText(title);
                }
                final TextView trackText = (TextView) findViewById(R.id.track_text);
                // The label uses 1-based numbering: trackIndex 0 in a 12-item playlist gives
                // x_of_y with 1 and 12.
                if(trackIndex != -1 && playlist != null) {
                    int count = playlist.size();
                    String trackInfo = getString(R.string.x_of_y, (trackIndex + 1), count);
                    if(trackText != null) {
                        trackText.setText(trackInfo);
                        trackText.setVisibility(View.VISIBLE);
                    }
                } else {
                    if(trackText != null) {
                        trackText.setVisibility(View.GONE);
                    }
                }
                final TextView dateText = (TextView) findViewById(R.id.date_text);
                if(date != null && date.length() > 0) {
                    if(dateText != null) {
                        dateText.setText(date);
                        dateText.setVisibility(View.VISIBLE);
                    }
                } else {
                    if(dateText != null) {
                        dateText.setVisibility(View.GONE);
                    }
                }
                final TextView descriptionText = (TextView) findViewById(R.id.description_text);
                if(descriptionText != null) {
                    String desc;
                    // A null description shows the no_description string instead of an empty view.
                    if(description != null) {
                        desc = description;
                    } else {
                        desc = getString(R.string.no_description);
                    }

                    descriptionText.setText(desc);
                }

                TextView artistHeading = (TextView) findViewById(R.id.artist_heading);
                View artistLine = findViewById(R.id.artist_line);
                TextView artistText = (TextView) findViewById(R.id.artist_text);
                String artist = "";
                if(artist.length() > 0) {
                    if(artistHeading != null) {
                        artistHeading.setVisibility(View.VISIBLE);
                    }
                    if(artistLine != null) {
                        artistLine.setVisibility(View.VISIBLE);
                    }
                    if(artistText != null) {
                        artistText.setText(artist);
                        artistText.setVisibility(View.VISIBLE);
                    }
                } else {
                    if(artistHeading != null) {
                        artistHeading.setVisibility(View.GONE);
                    }
                    if(artistLine != null) {
                        artistLine.setVisibility(View.GONE);
                    }
                    if(artistText != null) {
                        artistText.setVisibility(View.GONE);
                    }
                }
                // The status first comes from the cache. The download bar stays only while the
                // cache reports DOWNLOADING, so a bar left over from another episode disappears.
                updateCacheStatus(item.url);
                String filename = item.url;
                CacheItem.CacheStatus state = CacheItem.CacheStatus.NONE;
                if(audioCacheService != null) {
                    state = audioCacheService.getState(filename);
                }
                if(state != CacheItem.CacheStatus.DOWNLOADING) {
                    hideDownloadProgress();
                }

                updateCachedProgress(item.url);
                // The duration is in seconds and the bar is in milliseconds: 1800 s gives a max of
                // 1,800,000. A zero or negative duration leaves the total text and the max
                // unchanged.
                if (item.duration > 0) {
                    String tt = TimeFormatter.formatSeconds(item.duration);
                    setTotalTimeText(tt);
                    if (getSeekBar() != null) {
                        seekBar.setMax(item.duration * 1000);
                    }
                }
                updateGotoItemVisibility();
                updateCacheMenuItems();
                // Syncs with the bound service. Playing starts seek-bar polling and takes the
                // status from the cache, falling back to PLAYING. Paused blinks the time.
                // Preparing shows buffering only for remote files not in the cache. Stopped resets
                // the bar.
                if(audioService != null) {
                    final boolean playing = audioService.isPlaying();
                    updateControlButtons(playing);
                    final AudioService.PlaybackState serviceState = audioService.getState();
                    if (serviceState == AudioService.PlaybackState.Playing) {
                        updateSeekBar();
                        stopBlink();
                        final String file = getCurrentFile();
                        CacheItem.CacheStatus streamingStatus = resolveCacheState(file, CacheItem.CacheStatus.PLAYING);
                        setStatusText(streamingStatus);
                    } else if (serviceState == AudioService.PlaybackState.Paused) {
                        startBlink();
                        setStatusText(CacheItem.CacheStatus.PAUSED);
                    } else if (serviceState == AudioService.PlaybackState.Preparing) {
                        stopBlink();
                        if(playlist != null) {
                            item = playlist.getItem(trackIndex);
                            if(item != null && item.isRemote()) {
                                if(audioCacheService == null || !audioCacheService.isCached(item.url)) {
                                    setStatusMessage(getString(R.string.buffering));
                                }
                            }
                        }
                    } else if (serviceState == AudioService.PlaybackState.Stopped) {
                        resetSeekBar();
                        stopBlink();
                        final String file = getCurrentFile();
                        CacheItem.CacheStatus streamingStatus = resolveCacheState(file, CacheItem.CacheStatus.STOPPED);
                        setStatusText(streamingStatus);
                    }
                }
                final String analyticsTitle = getActivityTitleForAnalytics();
                final String type = "Podcast (" + ResourceNames.getName(this, podcastId) + ")";
            }
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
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
	protected boolean isParentReachable() {
		// Reachability is delegated to the shared static checker with the "material" key.
		return parentHelper.isReachable(this, "material");
	}

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    @Override
    public String[] getParentClassNamesArray() {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

	@Override
	protected void setContentView() {
		setContentView(R.layout.audio_episode_main);
	}

    /**
     * Entries are built only when both the cache service and the playlist exist; otherwise the
     * menu has just its header. A remote uncached episode gets the download, cancel, stream, pause
     * and stop entries; any other case gets play, pause and stop. Rewind is added while the bar is
     * past 0 and delete while the file is cached. The ids match the cases in
     * onContextItemSelected.
     */
    @Override
    public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
        super.onCreateContextMenu(menu, v, menuInfo);
        if(menu == null) return;
        menu.setHeaderTitle(R.string.audio_context_menu_title);
        if(audioCacheService != null && playlist != null) {
            AudioItem item = playlist.getItem(trackIndex);
            if(item != null && item.isRemote() && !audioCacheService.isCached(getCurrentFile())) {
                // Download and download-and-play need both the static gate and a state
                // isDownloadable accepts, so they are absent while the file is queued, downloading
                // or playing.
                if(canDownload && isDownloadable(getCurrentFile())) {
                    addMenuItemIfMissing(menu, 11, R.string.audio_context_menu_download_and_play);
                    addMenuItemIfMissing(menu, 12, R.string.audio_context_menu_download);
                }
                if(isQueuedOrDownloading(getCurrentFile())) {
                    addMenuItemIfMissing(menu, 13, R.string.audio_context_menu_cancel_download);
                }
                final String file = getCurrentFile();
                boolean canStream = false;
                if(audioCacheService != null) {
                    CacheItem.CacheStatus state = audioCacheService.getState(file);
                    // Stream is offered only outside the five listed states. QUEUED, CANCELLED,
                    // ERROR and NONE still allow it, so a queued download can be streamed
                    // meanwhile.
                    canStream = state != CacheItem.CacheStatus.STREAMING
                            && state != CacheItem.CacheStatus.DOWNLOADING
                            && state != CacheItem.CacheStatus.DOWNLOADED
                            && state != CacheItem.CacheStatus.PLAYING
                            && state != CacheItem.CacheStatus.PAUSED;
                }
                if (canStream) {
                    addMenuItemIfMissing(menu, 14, R.string.audio_context_menu_stream);
                }
                if (isCurrentTrackActive() && audioService.isPlaying()) {
                    addMenuItemIfMissing(menu, 16, R.string.audio_context_menu_pause);
                }
                if (isCurrentTrackActive() && (audioService.isPlaying() || audioService.isPaused())) {
                    addMenuItemIfMissing(menu, 17, R.string.audio_context_menu_stop);
                }
            } else if (audioService == null) {
                if (!isCurrentTrackActive() || !audioService.isPlaying()) {
                    addMenuItemIfMissing(menu, 15, R.string.audio_context_menu_play);
                }
            } else {
                if (!isCurrentTrackActive() || !audioService.isPlaying()) {
                    addMenuItemIfMissing(menu, 15, R.string.audio_context_menu_play);
                }
                if (isCurrentTrackActive() && audioService.isPlaying()) {
                    addMenuItemIfMissing(menu, 16, R.string.audio_context_menu_pause);
                }
                if (isCurrentTrackActive() && (audioService.isPlaying() || audioService.isPaused())) {
                    addMenuItemIfMissing(menu, 17, R.string.audio_context_menu_stop);
                }
            }

            if(seekBar != null && seekBar.getProgress() > 0) {
                addMenuItemIfMissing(menu, 18, R.string.audio_context_menu_rewind);
            }
            if(audioCacheService.isCached(getCurrentFile())) {
                addMenuItemIfMissing(menu, 19, R.string.audio_context_menu_delete);
            }
        }
    }

    /**
     * Adds the entry in group 0 with order 0, unless an item with that id is already in the menu,
     * so each id appears at most once.
     */
    private static void addMenuItemIfMissing(ContextMenu menu, int id, int labelId) {
        MenuItem found = menu.findItem(id);
        if (found == null) {
            menu.add(0, id, 0, labelId);
        }
    }

    /**
     * Ids 11 to 19 are the entries that onCreateContextMenu adds. Cases that break (11, 14, 15)
     * fall through to the shared return at the end; the rest return on their own, and unknown ids
     * go to the superclass.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item) {
        switch(item.getItemId()) {
            case 11:
                if(playlist == null) return true;
                AudioItem playItem = playlist.getItem(trackIndex);
                if(playItem == null) return true;
                // A fresh request code keeps this PendingIntent distinct from others built with
                // equal intents, since the platform reuses a PendingIntent when the request code
                // and the intent match.
                final int requestCode = RequestCodes.next();
                PendingIntent intent = Podcast36443.buildPlayPendingIntent(this, playlist, trackIndex, playItem.title, requestCode);
                // With the cache service bound the download starts directly. Otherwise the same
                // request goes to the service as a DOWNLOAD intent with the URI, the autoplay flag
                // and the PendingIntent as extras.
                if(audioCacheService != null) {
                    audioCacheService.startDownload(getCurrentFile(), false, true, intent);
                } else {
                    final Intent downloadIntent = new Intent("com.mivorio.dev661033.app945972.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                    downloadIntent.putExtra("com.mivorio.dev661033.app945972.extra.FROM_URI", getCurrentFile());
                    downloadIntent.putExtra("com.mivorio.dev661033.app945972.extra.AUTOPLAY", true);
                    downloadIntent.putExtra("com.mivorio.dev661033.app945972.extra.AUTOPLAY_INTENT", intent);
                    startService(downloadIntent);
                }
                break;
            case 12:
                if(audioCacheService != null) {
                    audioCacheService.queueDownload(getCurrentFile(), false);
                } else {
                    final Intent downloadIntent = new Intent("com.mivorio.dev661033.app945972.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                    downloadIntent.putExtra("com.mivorio.dev661033.app945972.extra.FROM_URI", getCurrentFile());
                    downloadIntent.putExtra("com.mivorio.dev661033.app945972.extra.AUTOPLAY", false);
                    startService(downloadIntent);
                }
                return true;
            case 13:
                if(audioCacheService != null) {
                    audioCacheService.cancelDownload(getCurrentFile());
                }
                return true;
            case 14:
                // Streams even when the preference says otherwise; case 15 follows the preference.
                playEpisode(PlayMode.STREAM);
                break;
            case 15:
                playEpisode(playMode);
                break;
            case 16:
                if(isCurrentTrackActive()) {
                    pausePlayback();
                }
                return true;
            case 17:
                if(isPlaylistActive()) {
                    final Intent stopIntent = new Intent("com.mivorio.dev661033.app945972.audio.action.STOP", null, getApplicationContext(), AudioService.class);
                    startService(stopIntent);
                }
                return true;
            case 18:
                // Seeks the service to 0 and clears the saved progress of the playlist's current
                // item. The bar and time are reset only when the shown track is the one playing,
                // so another episode's screen keeps its position.
                if(isPlaylistActive()) {
                    audioService.seekTo(0);
                    if(audioCacheService != null && playlist != null) {
                        AudioItem i = playlist.getCurrentItem();
                        if(i != null) {
                            audioCacheService.setProgress(i.url, 0);
                        }
                    }
                    if (getSeekBar() != null) {
                        if(isCurrentTrackActive()) {
                            seekBar.setProgress(0);
                            setCurrentTimeText("0:00");
                        }
                    }
                }
                return true;
            case 19:
                if(audioCacheService != null) {
                    audioCacheService.deleteCachedFile(getCurrentFile());
                } else {
                    final Intent deleteIntent = new Intent("com.mivorio.dev661033.app945972.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
                    deleteIntent.putExtra("com.mivorio.dev661033.app945972.extra.FROM_URI", getCurrentFile());
                    startService(deleteIntent);
                }
                return true;
            default:
                return super.onContextItemSelected(item);
        }
        final String title = getActivityTitleForAnalytics();
        return true;
    }


    /**
     * Keeps references to the goto, download, cancel and delete items so later visibility updates
     * can toggle them without the menu object. Menu creation finishes through the base class's
     * variant that also takes the inflater.
     */
    @Override
	public boolean onCreateOptionsMenu(Menu menu) {
		MenuInflater menuInflater = getMenuInflater();
		menuInflater.inflate(R.menu.podcast_episode_options_menu, menu);
        gotoCurrentItem = menu.findItem(R.id.goto_current_track);
		downloadItem = menu.findItem(R.id.download);
		cancelDownloadItem = menu.findItem(R.id.cancel_download);
		deleteItem = menu.findItem(R.id.delete);
		if(showShare) {
			final MenuItem shareItem = menu.findItem(R.id.share);
			if(shareItem != null) {
				shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
				if (shareItem != null) {
					shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);

                    shareItem.setIcon(R.drawable.ic_share_black_24dp);
				}
			}
		} else {
			menu.removeItem(R.id.share);
		}
		return super.onCreateOptionsMenu(menuInflater, menu, true);
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        // Retries the ad load into the same container used in onCreate.
        AdLoader.loadAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));
    }

    /**
     * A reused activity gets a new launch intent here. setIntent makes a later onStart read the
     * new extra. The playlist is replaced only when the manager has one, and a TRACK_INDEX of -1
     * keeps the current episode on screen.
     */
    @Override
    protected void onNewIntent(Intent intent) {
        if(intent != null) {
            setIntent(intent);
            Playlist current = Podcast36443_PlaylistManager.getCurrentPlaylist();
            if(current != null) {
                playlist = current;
            }
            int id = intent.getIntExtra("TRACK_INDEX", -1);
            if(id != -1) {
                showTrack(id);
            }
        }
    }

    /**
     * Only share and preferences assign intent and break to the shared startActivity; every other
     * case returns inside the switch, so intent is always assigned once startActivity is reached.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem menuItem) {
        android.content.Intent intent;
        switch(menuItem.getItemId()) {
            case R.id.rewind:
                if(isPlaylistActive()) {
                    audioService.seekTo(0);
                    if(audioCacheService != null && playlist != null) {
                        AudioItem i = playlist.getCurrentItem();
                        if(i != null) {
                            audioCacheService.setProgress(i.url, 0);
                        }
                    }
                    if (getSeekBar() != null) {
                        if(isCurrentTrackActive()) {
                            seekBar.setProgress(0);
                            setCurrentTimeText("0:00");
                        }
                    }
                }
                return true;
            case R.id.stop:
                if(isPlaylistActive()) {
                    final Intent stopIntent = new Intent("com.mivorio.dev661033.app945972.audio.action.STOP", null, getApplicationContext(), AudioService.class);
                    startService(stopIntent);
                }
                return true;
            case R.id.goto_current_track:
                // Jumps to the playlist's current index, with a toast when the playlist has no
                // current track or there is no playlist at all.
                int index = -1;
                if(playlist != null) {
                    index = playlist.getCurrentIndex();
                    if(index != -1) {
                        showTrack(index);
                        return true;
                    } else {
                        Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                    }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
                return true;
            case R.id.download:
                if(audioCacheService != null) {
                    // Same two paths as context item 12: queue through the bound cache service, or
                    // send it a DOWNLOAD intent with autoplay off.
                    audioCacheService.queueDownload(getCurrentFile(), false);
                } else {
                    final Intent downloadIntent = new Intent("com.mivorio.dev661033.app945972.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                    downloadIntent.putExtra("com.mivorio.dev661033.app945972.extra.FROM_URI", getCurrentFile());
                    downloadIntent.putExtra("com.mivorio.dev661033.app945972.extra.AUTOPLAY", false);
                    startService(downloadIntent);
                }
                return true;
            case R.id.cancel_download:
                if(audioCacheService != null) {
                    audioCacheService.cancelDownload(getCurrentFile());
                }
                return true;
            case R.id.delete:
                if(audioCacheService != null) {
                    audioCacheService.deleteCachedFile(getCurrentFile());
                } else {
                    final Intent deleteIntent = new Intent("com.mivorio.dev661033.app945972.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
                    deleteIntent.putExtra("com.mivorio.dev661033.app945972.extra.FROM_URI", getCurrentFile());
                    startService(deleteIntent);
                }
                return true;
	        case R.id.share:
                // Builds "title (artist, album, date) url", leaving out the parts that are empty.
                // For example, title "Ep 5" with only an album "Show" gives "Ep 5 (Show) "
                // followed by the item URL. If the playlist has no item at trackIndex, the text
                // stays empty; if there is no playlist, the activity title is used.
                String str = "";
                String itemName = this.getTitle().toString();
                if (playlist != null) {
                    AudioItem item = playlist.getItem(trackIndex);
                    if (item != null) {
                        String name = item.title;
                        String artist = item.artist;
                        String album = item.album;
                        String datedAt = item.date;
                        boolean useArtist;
                        if (artist != null && artist.length() > 0) {
                            useArtist = true;
                        } else {
                            useArtist = false;
                        }
                        boolean useAlbum;
                        if (album != null && album.length() > 0) {
                            useAlbum = true;
                        } else {
                            useAlbum = false;
                        }
                        boolean useDatedAt;
                        if(datedAt != null && datedAt.length() > 0) {
                            useDatedAt = true;
                        } else {
                            useDatedAt = false;
                        }
                        if(useArtist || useAlbum || useDatedAt) {
                            str = name;
                            str += " (";
                            Date d;
                            if (useArtist) {
                                str += artist;
                                if (useAlbum) {
                                    str += ", " + album;
                                }
                                if (useDatedAt) {
                                    d = DateParser.parse(datedAt);
                                    if (d != null) {
                                        str += ", " + DateUtils.formatDateTime(this, d.getTime(), DateUtils.FORMAT_ABBREV_ALL |
                                                DateUtils.FORMAT_SHOW_DATE);
                                    }
                                }
                            } else if (useAlbum) {
                                str += album;
                                if (useDatedAt) {
                                    d = DateParser.parse(datedAt);
                                    if (d != null) {
                                        str += ", " + DateUtils.formatDateTime(this, d.getTime(), DateUtils.FORMAT_ABBREV_ALL |
                                                DateUtils.FORMAT_SHOW_DATE);
                                    }
                                }
                            } else if (useDatedAt) {
                                d = DateParser.parse(datedAt);
                                if (d != null) {
                                    str += DateUtils.formatDateTime(this, d.getTime(), DateUtils.FORMAT_ABBREV_ALL |
                                            DateUtils.FORMAT_SHOW_DATE);
                                }
                            }
                            str += ")";
                        } else {
                            str = name;
                        }
                        str += " ";
                        str += item.url;
                    }
                    itemName = str;
                }
	    		// The text is wrapped in the listening_to string and sent as plain text through
	    		// ACTION_SEND.
	    		intent = new android.content.Intent(android.content.Intent.ACTION_SEND);
	    		intent.setType("text/plain");
	    		intent.putExtra(android.content.Intent.EXTRA_TEXT, getString(R.string.listening_to, itemName));
	    		break;
	            case R.id.preferences:
	    		intent = new android.content.Intent(this, PodcastPreferences.class);
                break;
            default:
    			return super.onOptionsItemSelected(menuItem);
	    }
	    startActivity(intent);
        return true;
    }

    @Override
	protected void onPause() {
		super.onPause();
	}

    /**
     * Runs each time the menu is shown and recomputes everything. Goto is shown when the service
     * holds the same playlist and its current index is set and differs from the shown track.
     * Download and cancel apply only to remote uncached episodes; delete only to remote cached
     * ones.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        if(gotoCurrentItem != null) {
            if(playlist != null && audioService != null) {
                boolean samePlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
                int currentIndex = playlist.getCurrentIndex();
                gotoCurrentItem.setVisible(samePlaylist && currentIndex != -1 && currentIndex != trackIndex);
            } else {
                gotoCurrentItem.setVisible(false);
            }
        }
        if(canDownload && audioCacheService != null && playlist != null) {
            final String file = getCurrentFile();
            AudioItem item = playlist.getItem(trackIndex);
            boolean isUncachedEpisode = item != null && item.isRemote() && !audioCacheService.isCached(file);
            if(downloadItem != null) {
                downloadItem.setVisible(isUncachedEpisode && isDownloadable(file));
            }
            if(cancelDownloadItem != null) {
                cancelDownloadItem.setVisible(isUncachedEpisode && isQueuedOrDownloading(file));
            }
            if(deleteItem != null) {
                deleteItem.setVisible(item != null && item.isRemote() && audioCacheService.isCached(getCurrentFile()));
            }
        } else {
            if(downloadItem != null) {
                downloadItem.setVisible(false);
            }
            if(cancelDownloadItem != null) {
                cancelDownloadItem.setVisible(false);
            }
            if(deleteItem != null) {
                deleteItem.setVisible(false);
            }
        }
        return super.onPrepareOptionsMenu(menu);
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
	public void onSaveInstanceState(android.os.Bundle savedInstanceState) {
	    super.onSaveInstanceState(savedInstanceState);
	    // Read back by onCreate so the same episode is shown after recreation.
	    savedInstanceState.putInt("Track", trackIndex);
	}

    /**
     * Falls back to defaultState when the cache is unbound or reports NONE. A DOWNLOADED file that
     * is playing therefore shows the downloaded label, not PLAYING.
     */
    private CacheItem.CacheStatus resolveCacheState(String file, CacheItem.CacheStatus defaultState) {
        CacheItem.CacheStatus state = CacheItem.CacheStatus.NONE;
        if(audioCacheService != null) {
            state = audioCacheService.getState(file);
        }
        if(state == CacheItem.CacheStatus.NONE) {
            state = defaultState;
        }
        return state;
    }

    /**
     * Handles playback broadcasts from the audio service. STATE_CHANGED changes the controls only
     * when the event is from player type 2 and concerns the shown track; any other state event
     * resets the bar and buttons as not playing here.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(android.content.Context context, Intent intent) {
            final String action = intent.getAction();
            if("com.mivorio.dev661033.app945972.broadcast.STATE_CHANGED".equals(action)) {
                String state = intent.getStringExtra("com.mivorio.dev661033.app945972.extra.STATE");
                int playerType = intent.getIntExtra("com.mivorio.dev661033.app945972.extra.PLAYER_TYPE", 0);
                AudioItem currentItem = (AudioItem) intent.getParcelableExtra("com.mivorio.dev661033.app945972.extra.CURRENT_ITEM");
                Playlist pl = playlist;
                AudioItem pi = currentItem;
                // The activity's playlist must have the shown track as its current index, and the
                // broadcast item must match that current item. After onServiceConnected this
                // playlist may be the service's own instance, so its index follows the service.
                if(playerType == 2 && pl != null && pi != null && pl.getCurrentIndex() == trackIndex && pi.isSameAs(pl.getCurrentItem())) {
                    // The STATE extra must be an exact PlaybackState name; Enum.valueOf throws for
                    // null or unknown names.
                    AudioService.PlaybackState currentState = AudioService.PlaybackState.valueOf(state);
                    updateControlButtons(currentState == AudioService.PlaybackState.Playing);

                    if (currentState == AudioService.PlaybackState.Playing) {
                        updateSeekBar();
                        stopBlink();
                        final String file = getCurrentFile();
                        CacheItem.CacheStatus streamingStatus = resolveCacheState(file, CacheItem.CacheStatus.PLAYING);
                        setStatusText(streamingStatus);
                    } else if (currentState == AudioService.PlaybackState.Paused) {
                        startBlink();
                        setStatusText(CacheItem.CacheStatus.PAUSED);
                    } else if (currentState == AudioService.PlaybackState.Stopped) {
                        resetSeekBar();
                        stopBlink();
                        final String file = getCurrentFile();
                        CacheItem.CacheStatus streamingStatus = resolveCacheState(file, CacheItem.CacheStatus.STOPPED);
                        setStatusText(streamingStatus);
                    } else if (currentState == AudioService.PlaybackState.Preparing) {
                        stopBlink();
                        if(playlist != null) {
                            AudioItem item = playlist.getItem(trackIndex);
                            if(item != null && item.isRemote()) {
                                if(audioCacheService == null || !audioCacheService.isCached(item.url)) {
                                    setStatusMessage(getString(R.string.buffering));
                                }
                            }
                        }
                    }
                    // The goto item is refreshed only after a Playing state, once the shown track
                    // is known to be current.
                    if (AudioService.PlaybackState.valueOf(state) == AudioService.PlaybackState.Playing) {
                        updateGotoItemVisibility();
                    }
                } else {
                    resetSeekBar();
                    updateControlButtons(false);
                    stopBlink();
                }
            } else if("com.mivorio.dev661033.app945972.broadcast.POSITION_CHANGED".equals(action)) {
                // Only positions for the shown file move the bar. Each position is also stored as
                // cache progress, so reopening the episode resumes there.
                String filename = intent.getStringExtra("com.mivorio.dev661033.app945972.extra.FILE");
                if(isCurrentFile(filename)) {
                    int progress = intent.getIntExtra("com.mivorio.dev661033.app945972.extra.SEEK_POSITION", 0);
                    setSeekBarProgress(progress);
                    if(audioCacheService != null) {
                        audioCacheService.setProgress(filename, progress);
                    }
                }
            } else if("com.mivorio.dev661033.app945972.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
            } else if("com.mivorio.dev661033.app945972.broadcast.TRACK_CHANGED".equals(action)) {
                // Follows the service to its new track only while this screen shows the service's
                // playlist, and skips the redraw when the track is already shown.
                int id = intent.getIntExtra("com.mivorio.dev661033.app945972.extra.TRACK_INDEX", -1);
                if(id != trackIndex && isPlaylistActive()) {
                    showTrack(id);
                }
            } else if("com.mivorio.dev661033.app945972.broadcast.ERROR".equals(action)) {
                // Errors are ignored while the audio service is unbound.
                if(audioService == null) return;
                setStatusText(CacheItem.CacheStatus.ERROR);
            }
        }
    }

    private LocalBroadcastManager broadcastManager = null;

    /**
     * Called once the bind from onStart or startPlayerService completes. It reconciles playlists:
     * an empty service gets the activity's playlist; the same playlist is adopted from the
     * service; a different playlist replaces the service's only while that one is not preparing,
     * playing or paused, so busy playback is left alone.
     */
    private ServiceConnection audioConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName className, IBinder serviceBinder) {
            ServiceBinder binder = (ServiceBinder) serviceBinder;
            // get service
            audioService = (AudioService) binder.serviceReference.get();
            // Without a service, audioBound stays false and nothing else runs.
            if(audioService == null) return;

            audioBound = true;
            updateSeekBar();
            if (playlist != null) {
                Playlist listInService = audioService.getPlaylist();
                if (listInService == null || listInService.size() == 0) {
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 2;
                } else {
                    if (playlist.isSamePlaylist(listInService)) {
                        // the service has the same playlist as the activity
                        playlist = listInService;
                    } else if (listInService.playerState != AudioService.PlaybackState.Preparing &&
                            listInService.playerState != AudioService.PlaybackState.Playing &&
                            listInService.playerState != AudioService.PlaybackState.Paused) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 2;
                    }
                }
                // The options menu is rebuilt so the goto item reflects the service state that is
                // now known.
                supportInvalidateOptionsMenu();
                // Blink the time display if this track is paused in the service
                if (audioService != null && playlist.getCurrentIndex() == trackIndex) {
                    if (audioService.playbackState == AudioService.PlaybackState.Paused) {
                        AudioItem item = playlist.getCurrentItem();
                        if (item != null && item.isSameAs(audioService.getCurrentItem())) {
                            startBlink();
                        }
                    }
                }
            } else {
                // With no playlist of its own, the activity adopts the service's playlist only if
                // it was started for player type 2 and its owner matches this class by full name
                // or contains ownerName, then shows the service's current track.
                final Playlist pl = audioService.getPlaylist();
                if(pl != null && pl.size() > 0) {
                    if(audioService.getPlayerType() == 2) {
                        final String cn = getClass().getName();
                        if(cn.equals(pl.ownerClassName) || (cn.contains(pl.ownerName))) {
                            playlist = pl;
                            showTrack(playlist.getCurrentIndex());
                        }
                    }
                }
            }
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            audioBound = false;
            audioService = null;
        }
    };

    /**
     * Connects to the cache service. The file selection must come before loading, and the same two
     * calls repeat in onStart when the service is already bound.
     */
    private ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName className, IBinder serviceBinder) {
            ServiceBinder binder = (ServiceBinder) serviceBinder;
            // get service
            audioCacheService = (AudioCacheService) binder.serviceReference.get();
            cacheBound = true;
            if(audioCacheService != null) {
                audioCacheService.selectFile("audio_cache.dat");
                audioCacheService.loadFromStorage("Podcast36443_cache.dat");
                if(playlist != null) {
                    AudioItem item = playlist.getItem(trackIndex);
                    if(item != null) {
                        updateCacheStatus(item.url);
                        boolean isCurrentPlaylist = false;
                        if(audioService != null) {
                            Playlist svcPlaylist = audioService.getPlaylist();
                            if(playlist.isSamePlaylist(svcPlaylist) && audioService.currentIndex == trackIndex) {
                                isCurrentPlaylist = true;
                            }
                        }
                        // Saved progress goes to the bar only when the service is not on this
                        // track; otherwise updateSeekBar's live position wins.
                        if(!isCurrentPlaylist) {
                            updateCachedProgress(item.url);
                        }
                    }
                    updateCacheMenuItems();
                }
            }
        }
        @Override
        public void onServiceDisconnected(ComponentName name) {
            cacheBound = false;
            audioCacheService = null;
        }
    };

    /**
     * Shows the cache's state for file as the status; does nothing while the cache is unbound.
     */
    private void updateCacheStatus(String file) {
        if(audioCacheService != null) {
            CacheItem.CacheStatus state = audioCacheService.getState(file);
            setStatusText(state);
        }
    }

    /**
     * Returns an empty string when nothing is shown. isCurrentFile rejects empty names, so no
     * broadcast matches while no episode is on screen.
     */
    private String getCurrentFile() {
        if(playlist != null) {
            AudioItem item = playlist.getItem(trackIndex);
            if(item != null) {
                return item.url;
            }
        }
        return "";
    }

    private boolean isCurrentFile(String filename) {

        if(filename == null || filename.length() <= 0) return false;
        return filename.equals(getCurrentFile());
    }

    /**
     * A progress of 0 means nothing was saved and leaves the bar as it is; otherwise the bar and
     * time text move to the saved millisecond position.
     */
    private void updateCachedProgress(String filename) {
        if(audioCacheService != null) {
            int progress = audioCacheService.getProgress(filename);
            if(progress > 0 && getSeekBar() != null) {
                seekBar.setProgress(progress);
                setCurrentTimeText(TimeFormatter.formatMillis(progress));
            }
        }
    }

    /**
     * Unlike isDownloadable this checks only QUEUED and DOWNLOADING; it drives the cancel entries.
     */
    private boolean isQueuedOrDownloading(String filename) {
        if(audioCacheService == null) return false;
        CacheItem.CacheStatus state = audioCacheService.getState(filename);
        return state == CacheItem.CacheStatus.QUEUED || state == CacheItem.CacheStatus.DOWNLOADING;
    }

    /**
     * Returns 0 when the layout has no seek bar, so playback then starts from the beginning.
     */
    private int getSeekPosition() {
        int position = 0;
        if (getSeekBar() != null) {
            position = seekBar.getProgress();
        }
        return position;
    }

    private void setSeekBarProgress(int position) {
        if (getSeekBar() != null) {
            seekBar.setProgress(position);
            String timeAsText = TimeFormatter.formatMillis(position);
            setCurrentTimeText(timeAsText);
        }
    }

    private void setCurrentTimeText(String text) {
        if(timeCurrentText == null) {
            timeCurrentText = (TextView) findViewById(R.id.time_current);
        }
        if(timeCurrentText != null) {
            timeCurrentText.setText(text);
        }
    }

    private void hideDownloadProgress() {
        if(downloadProgress == null) {
            downloadProgress = (ProgressBar) findViewById(R.id.download_progress);
        }
        if (downloadProgress != null) {
            downloadProgress.setVisibility(View.GONE);
        }
    }

    /**
     * status must not be null. STOPPED and READY clear the label; every other status shows the
     * label that the status provides.
     */
    private void setStatusText(CacheItem.CacheStatus status) {
        if(statusText == null) {
            statusText = (TextView) findViewById(R.id.status_text);
        }
        if(statusText != null) {
            if(status == CacheItem.CacheStatus.STOPPED || status == CacheItem.CacheStatus.READY) {
                statusText.setText("");
            } else {
                String text = status.getLabel(this);
                statusText.setText(text);
            }
        }
    }

    /**
     * Free text, such as buffering or byte counts, goes into the same view that setStatusText
     * uses.
     */
    private void setStatusMessage(String message) {
        if(statusText == null) {
            statusText = (TextView) findViewById(R.id.status_text);
        }
        if(statusText != null) {
            statusText.setText(message);
        }
    }

    private void setTotalTimeText(String text) {
        if(timeTotalText == null) {
            timeTotalText = (TextView) findViewById(R.id.time_total);
        }

        if(timeTotalText != null) {
            timeTotalText.setText(text);
        }
    }

    /**
     * Visible when the service holds this playlist, an episode is shown, and the playlist's
     * current index differs from it. The menu is invalidated only when visibility changes, since
     * showTrack and the receivers call this often.
     */
    private void updateGotoItemVisibility() {
        if(gotoCurrentItem != null) {
            boolean isVisible = gotoCurrentItem.isVisible();
            boolean canBeVisible = false;
            if(audioService != null) {
                if(trackIndex != -1) {
                    if(isPlaylistActive()) {
                        if(playlist != null) {
                            if(playlist.getCurrentIndex() != trackIndex) {
                                canBeVisible = true;
                            }
                        }
                    }
                }
            }
            if(isVisible != canBeVisible) {
                gotoCurrentItem.setVisible(canBeVisible);
                supportInvalidateOptionsMenu();
            }
        }
    }

    /**
     * Changes each item only when its visibility differs, and invalidates the menu once at the
     * end. For remote uncached episodes, download and cancel follow the cache state. Otherwise
     * download and cancel are hidden and delete follows isEpisode: shown for a cached remote file,
     * hidden for a local one.
     */
    private void updateCacheMenuItems() {
        boolean invalidate = false;
        if(audioCacheService != null && playlist != null) {
            final String file = getCurrentFile();
            AudioItem item = playlist.getItem(trackIndex);
            boolean isEpisode = (item != null) && item.isRemote();
            if(isEpisode && !audioCacheService.isCached(file)) {
                if(downloadItem != null) {
                    boolean isVisible = downloadItem.isVisible();
                    boolean canBeVisible = isEpisode && isDownloadable(file);
                    if(isVisible != canBeVisible) {
                        downloadItem.setVisible(canBeVisible);
                        invalidate = true;
                    }
                }
                if(cancelDownloadItem != null) {
                    boolean isVisible = cancelDownloadItem.isVisible();
                    boolean canBeVisible = isEpisode && audioCacheService.getState(file) == CacheItem.CacheStatus.DOWNLOADING;
                    if(isVisible != canBeVisible) {
                        cancelDownloadItem.setVisible(canBeVisible);
                        invalidate = true;
                    }
                }
                if(deleteItem != null) {
                    boolean isVisible = deleteItem.isVisible();
                    boolean canBeVisible = isEpisode && audioCacheService.isCached(getCurrentFile());
                    if(isVisible != canBeVisible) {
                        deleteItem.setVisible(canBeVisible);
                        invalidate = true;
                    }
                }
            } else {
                if(downloadItem != null) {
                    if(downloadItem.isVisible()) {
                        downloadItem.setVisible(false);
                        invalidate = true;
                    }
                }
                if(cancelDownloadItem != null) {
                    if(cancelDownloadItem.isVisible()) {
                        cancelDownloadItem.setVisible(false);
                        invalidate = true;
                    }
                }
                if(deleteItem != null) {
                    if(deleteItem.isVisible() != isEpisode) {
                        deleteItem.setVisible(isEpisode);
                        invalidate = true;
                    }
                }
            }
        } else {
            if(downloadItem != null) {
                if(downloadItem.isVisible()) {
                    downloadItem.setVisible(false);
                    invalidate = true;
                }
            }
            if(cancelDownloadItem != null) {
                if(cancelDownloadItem.isVisible()) {
                    cancelDownloadItem.setVisible(false);
                    invalidate = true;
                }
            }
            if(deleteItem != null) {
                if(deleteItem.isVisible()) {
                    deleteItem.setVisible(false);
                    invalidate = true;
                }
            }
        }
        if(invalidate) {
            supportInvalidateOptionsMenu();
        }
    }

    /**
     * The time text is reset to "0:00" even when no seek bar is found.
     */
    private void resetSeekBar() {
        if (getSeekBar() != null) {
            seekBar.setProgress(0);
        }
        setCurrentTimeText("0:00");
    }

    /**
     * Polls the service once a second. It re-posts itself through seekBar.postDelayed only while
     * playing, so a pause gives one last update and then stops. It also stops when onStop clears
     * seekBar or the service is unbound.
     */
    private Runnable progressUpdater = new Runnable() {
        @Override
        public void run() {
            if (seekBar != null) {
                if (audioService != null) {
                    if (audioService.isPlaying() || audioService.isPaused()) {
                        boolean updateSeekBarNow = false;
                        Playlist pl = playlist;
                        if (pl != null) {
                            if (pl.isSamePlaylist(audioService.getPlaylist())) {
                                // the service has the same playlist as the activity
                                updateSeekBarNow = (audioService.currentIndex == trackIndex);
                            }
                        }
                        if (updateSeekBarNow) {
                            int current = 0;
                            current = audioService.getPosition();
                            // A position of 0 or less shows "0:00" directly instead of formatting
                            // it.
                            if (current > 0) {
                                setSeekBarProgress(current);
                            } else {
                                seekBar.setProgress(0);
                                setCurrentTimeText("0:00");
                            }
                        }
                        if (audioService.isPlaying()) {
                            seekBar.postDelayed(progressUpdater, 1000);
                        }
                    }
                }
            }
        }
    };

    /**
     * Looks the bar up again instead of using getSeekBar's cache. When the service is prepared on
     * the shown track, the max, position and total come live from the service in milliseconds;
     * otherwise the bar shows the cache's saved progress. Nothing happens while the service is
     * unbound.
     */
    private void updateSeekBar() {
        seekBar = (SeekBar) findViewById(R.id.seekbar);
        if (seekBar != null) {
            if (audioService != null) {

                boolean openSeekBarForCurrentItem = false;
                Playlist pl = playlist;
                if (pl != null) {
                    if (pl.isSamePlaylist(audioService.getPlaylist())) {
                        // the service has the same playlist as the activity
                        openSeekBarForCurrentItem = (audioService.currentIndex == trackIndex);
                    }
                }

                if (audioService.isPrepared() && openSeekBarForCurrentItem) {
                    seekBar.setMax(audioService.getDuration());
                    int current = audioService.getPosition();
                    if (current > 0) {
                        seekBar.setProgress(current);
                        String timeAsText = TimeFormatter.formatMillis(current);
                        setCurrentTimeText(timeAsText);
                    } else {
                        seekBar.setProgress(0);
                        setCurrentTimeText("0:00");
                    }
                    int total = audioService.getDuration();
                    if (total > 0) {
                        String str = TimeFormatter.formatMillis(total);
                        setTotalTimeText(str);
                    } else {
                        setTotalTimeText("0:00");
                    }
                    // Starts the polling loop only while playing; a paused track keeps its fixed
                    // position.
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressUpdater, 1000);
                    }
                } else {
                    AudioItem item = null;
                    if (playlist != null) {
                        item = playlist.getItem(trackIndex);
                    }
                    if(audioCacheService != null && item != null) {
                        int progress = audioCacheService.getProgress(item.url);
                        if (progress > 0) {
                            seekBar.setProgress(progress);
                            String timeAsText = TimeFormatter.formatMillis(progress);
                            setCurrentTimeText(timeAsText);
                        } else {
                            seekBar.setProgress(0);
                            setCurrentTimeText("0:00");
                        }
                    } else {
                        seekBar.setProgress(0);
                    }
                }
                // A user drag always updates the time text and saved progress, but seeks the
                // service only when the shown track is current. Dragging on another episode stores
                // a start point that getSeekPosition then hands to the next play.
                seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                    @Override
                    public void onStopTrackingTouch(SeekBar seekBar) {
                    }

                    @Override
                    public void onStartTrackingTouch(SeekBar seekBar) {
                    }

                    @Override
                    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                        if (fromUser) {
                            if (audioService != null) {
                                boolean updateSeekBarNow = false;
                                Playlist pl = playlist;
                                if (pl != null) {
                                    if (pl.isSamePlaylist(audioService.getPlaylist())) {
                                        // the service has the same playlist as the activity
                                        updateSeekBarNow = (audioService.currentIndex == trackIndex);
                                    }
                                }
                                if (updateSeekBarNow) {
                                    audioService.seekTo(progress);
                                }
                                String timeAsText = TimeFormatter.formatMillis(progress);
                                setCurrentTimeText(timeAsText);
                                if(audioCacheService != null) {
                                    audioCacheService.setProgress(getCurrentFile(), progress);
                                }
                            }
                        }
                    }
                });
                // Shows the playing controls only when the service is playing and the shown track
                // is the current one.
                updateControlButtons(!audioService.isPlaying() || !openSeekBarForCurrentItem ? false : true);
            }
        }
    }

    /**
     * Loads the playlist, shows the episode (the restored index before the intent extra), reads
     * the play mode, then binds both services. The audio service is only bound, while the cache
     * service is also started and bound with BIND_ADJUST_WITH_ACTIVITY. The receivers are
     * registered last. The final updateSeekBar does nothing until the audio connection completes.
     */
    @Override
    protected void onStart() {
        super.onStart();

        if(playlist == null) {
            playlist = Podcast36443_PlaylistManager.getCurrentPlaylist();
        }
        if (playlist != null) {
            int id = -1;
            if(trackIndex != -1) {
                id = trackIndex;
                showTrack(id);
            } else {
                final Intent intent = getIntent();
                if (intent != null) {
                    id = intent.getIntExtra("TRACK_INDEX", -1);
                    if(id != -1) {
                        showTrack(id);
                    }
                }
            }
        }
        playMode = PodcastPreferences.getDefaultPlayMode(this);
        if(!audioBound) {
            if (!audioConnecting) {
                audioConnecting = true;
                final Intent intent = new Intent("com.mivorio.dev661033.app945972.audio.action.START", null, getApplicationContext(), AudioService.class);
                intent.putExtra("com.mivorio.dev661033.app945972.extra.PLAYER_TYPE", 2);
                bindService(intent, audioConnection, Context.BIND_AUTO_CREATE);
            }
        }
        if(!cacheBound) {
            if(!cacheConnecting) {
                cacheConnecting = true;
                final Intent intent = new Intent("com.mivorio.dev661033.app945972.AudioCache.action.START", null, getApplicationContext(), AudioCacheService.class);
                startService(intent);
                bindService(intent, cacheConnection, Context.BIND_AUTO_CREATE | Context.BIND_ADJUST_WITH_ACTIVITY);
            }
        } else {
            if(audioCacheService != null) {
                audioCacheService.selectFile("audio_cache.dat");
                audioCacheService.loadFromStorage("Podcast36443_cache.dat");
            }
        }
        // All three receivers go through LocalBroadcastManager, so they receive only broadcasts
        // sent inside this app process.
        if(audioServiceReceiver == null) {
            IntentFilter statusIntentFilter = new IntentFilter("com.mivorio.dev661033.app945972.broadcast.STATE_CHANGED");
            statusIntentFilter.addAction("com.mivorio.dev661033.app945972.broadcast.NOW_PLAYING_TEXT_CHANGED");
            statusIntentFilter.addAction("com.mivorio.dev661033.app945972.broadcast.POSITION_CHANGED");
            statusIntentFilter.addAction("com.mivorio.dev661033.app945972.broadcast.TRACK_CHANGED");
            statusIntentFilter.addAction("com.mivorio.dev661033.app945972.broadcast.ERROR");
            statusIntentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            audioServiceReceiver = new AudioServiceReceiver();
            if(audioServiceReceiver != null) {
                broadcastManager.registerReceiver(audioServiceReceiver,
                        statusIntentFilter);
            }
        }

        if(fileDownloaderReceiver == null) {
            final IntentFilter downloaderIntentFilter = new IntentFilter("com.mivorio.dev661033.app945972.FileDownloader.broadcast.DOWNLOADED");
            downloaderIntentFilter.addAction("com.mivorio.dev661033.app945972.FileDownloader.broadcast.PROGRESS");
            downloaderIntentFilter.addAction("com.mivorio.dev661033.app945972.FileDownloader.broadcast.CANCELLED");
            downloaderIntentFilter.addAction("com.mivorio.dev661033.app945972.FileDownloader.broadcast.ERROR");
            downloaderIntentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            fileDownloaderReceiver = new FileDownloaderReceiver();
            if(fileDownloaderReceiver != null) {
                broadcastManager.registerReceiver(fileDownloaderReceiver,
                        downloaderIntentFilter);
            }
        }

        if(audioCacheServiceReceiver == null) {
            final IntentFilter cacheServiceIntentFilter = new IntentFilter("com.mivorio.dev661033.app945972.AudioCache.broadcast.DOWNLOADED");
            cacheServiceIntentFilter.addAction("com.mivorio.dev661033.app945972.AudioCache.broadcast.STATUS_CHANGE");
            cacheServiceIntentFilter.addAction("com.mivorio.dev661033.app945972.AudioCache.broadcast.ALREADY_IN_CACHE");
            cacheServiceIntentFilter.addAction("com.mivorio.dev661033.app945972.AudioCache.broadcast.DELETED");
            cacheServiceIntentFilter.addAction("com.mivorio.dev661033.app945972.AudioCache.broadcast.CANCELLED");
            cacheServiceIntentFilter.addAction("com.mivorio.dev661033.app945972.AudioCache.broadcast.ERROR");
            cacheServiceIntentFilter.addAction("com.mivorio.dev661033.app945972.AudioCache.broadcast.LOADED");
            cacheServiceIntentFilter.addAction("com.mivorio.dev661033.app945972.AudioCache.broadcast.DOWNLOADING");
            cacheServiceIntentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            audioCacheServiceReceiver = new AudioCacheServiceReceiver();
            if(audioCacheServiceReceiver != null) {
                broadcastManager.registerReceiver(audioCacheServiceReceiver,
                        cacheServiceIntentFilter);
            }
        }
        updateSeekBar();
    }

    // Toggles the current time display on each tick while playback is paused
    private BlinkTimer blinkTimer = new BlinkTimer(new Runnable() {
        @Override
        public void run() {
            // Each tick sets visibility from blinkVisible and then flips it. blinkVisible starts
            // false, so the first tick hides the time. Nothing changes until setCurrentTimeText
            // has looked up the view.
            if((timeCurrentText != null)) {
                timeCurrentText.setVisibility(blinkVisible ? View.VISIBLE : View.INVISIBLE);
                blinkVisible = !blinkVisible;
            }
        }
    });
    private boolean blinkVisible = false;

    /**
     * Starts the blink timer that toggles the time display while playback is paused.
     */
    private void startBlink() {
        if(blinkTimer != null) {
            blinkTimer.start();
        }
    }

    /**
     * Restores visibility after stopping, so the time never stays hidden halfway through a blink.
     */
    private void stopBlink() {
        if(blinkTimer != null && timeCurrentText != null) {
            blinkTimer.stop();
            timeCurrentText.setVisibility(View.VISIBLE);
        }
    }

    /**
     * The cache is saved before unbinding, while audioCacheService still points at the service. A
     * binding is undone even while still connecting, so a late connection does not reach a stopped
     * activity. The cached views are cleared so the next start looks them up again.
     */
    @Override
    protected void onStop() {
        super.onStop();

        AudioCacheService.saveCache(this, audioCacheService);
        if(audioBound || audioConnecting) {
            unbindService(audioConnection);
            audioBound = false;
            audioConnecting = false;
            audioService = null;
        }
        if(cacheBound || cacheConnecting) {
            unbindService(cacheConnection);
            cacheBound = false;
            cacheConnecting = false;
            audioCacheService = null;
        }
        if(audioServiceReceiver != null) {
            broadcastManager.unregisterReceiver(audioServiceReceiver);
            audioServiceReceiver = null;
        }
        if(fileDownloaderReceiver != null) {
            broadcastManager.unregisterReceiver(fileDownloaderReceiver);
            fileDownloaderReceiver = null;
        }
        if(audioCacheServiceReceiver != null) {
            broadcastManager.unregisterReceiver(audioCacheServiceReceiver);
            audioCacheServiceReceiver = null;
        }
        stopBlink();
        statusText = null;
        seekBar = null;
    }

    /**
     * Handles downloader events, but only for the shown episode's file. PROGRESS with a known
     * total shows "x of y" plus a bar; with a total of 0 it shows only the bytes read.
     */
    public class FileDownloaderReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(android.content.Context context, Intent intent) {
            final String action = intent.getAction();
            if("com.mivorio.dev661033.app945972.FileDownloader.broadcast.PROGRESS".equals(action)) {
                String uri = intent.getStringExtra("com.mivorio.dev661033.app945972.extra.FROM_URI");
                if(uri != null && uri.length() > 0) {
                    if(uri.equals(getCurrentFile())) {
                        long bytesRead = intent.getLongExtra("com.mivorio.dev661033.app945972.extra.PROGRESS_BYTES", 0);
                        long contentLength = intent.getLongExtra("com.mivorio.dev661033.app945972.extra.TOTAL_BYTES", 0);
                        if(contentLength > 0) {
                            String template = context.getString(R.string.downloading_x_of_y_bytesize);
                            String statusStr = TimeFormatter.formatDownloadProgress(context, bytesRead, contentLength, template);
                            setStatusMessage(statusStr);
                            // Byte counts are longs, while ProgressBar takes ints. toProgressUnits
                            // maps both counts with the same function so their ratio stays
                            // comparable.
                            int progress = TimeFormatter.toProgressUnits(bytesRead);
                            int max = TimeFormatter.toProgressUnits(contentLength);

                            if(downloadProgress == null) {
                                downloadProgress = (ProgressBar) findViewById(R.id.download_progress);
                            }
                            if (downloadProgress != null) {
                                downloadProgress.setMax(max);
                                downloadProgress.setProgress(progress);
                                // The bar hides itself once progress reaches max, that is when the
                                // whole file has arrived.
                                downloadProgress.setVisibility(progress >= max ? View.GONE : View.VISIBLE);
                            }
                        } else {
                            String template = context.getString(R.string.downloading_x_bytesize);
                            String statusStr = TimeFormatter.formatBytes(context, bytesRead, template);
                            setStatusMessage(statusStr);
                        }
                        updateCacheMenuItems();
                    }
                }
            } else if("com.mivorio.dev661033.app945972.FileDownloader.broadcast.CANCELLED".equals(action)) {
                String uri = intent.getStringExtra("com.mivorio.dev661033.app945972.extra.FROM_URI");
                if(uri != null && uri.length() > 0) {
                    if(uri.equals(getCurrentFile())) {
                        setStatusText(CacheItem.CacheStatus.CANCELLED);
                        hideDownloadProgress();
                        updateCacheMenuItems();
                    }
                }
            } else if("com.mivorio.dev661033.app945972.FileDownloader.broadcast.ERROR".equals(action)) {
                String uri = intent.getStringExtra("com.mivorio.dev661033.app945972.extra.FROM_URI");
                if(uri != null && uri.length() > 0) {
                    if(uri.equals(getCurrentFile())) {
                        final String errorMsg = intent.getStringExtra("com.mivorio.dev661033.app945972.extra.ERROR_MESSAGE");
                        if(errorMsg != null && errorMsg.length() > 0) {
                            String msg = context.getString(R.string.error_message, errorMsg);
                            setStatusMessage(msg);
                        } else {
                            setStatusText(CacheItem.CacheStatus.ERROR);
                        }
                        hideDownloadProgress();
                        updateCacheMenuItems();
                    }
                }
            }
        }
    }

    /**
     * Handles cache service events, all but LOADED for the shown file only. LOADED reacts only to
     * the two cache file names that onStart and the cache connection load.
     */
    public class AudioCacheServiceReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(android.content.Context context, Intent intent) {
            final String action = intent.getAction();
            if("com.mivorio.dev661033.app945972.AudioCache.broadcast.LOADED".equals(action)) {
                String filename = intent.getStringExtra("com.mivorio.dev661033.app945972.extra.FILENAME");
                if(filename == null) return;
                if(filename.equals("audio_cache.dat") ||
                        filename.equals("Podcast36443_cache.dat")) {
                    updateCacheMenuItems();
                }
            } else if("com.mivorio.dev661033.app945972.AudioCache.broadcast.DOWNLOADING".equals(action)) {
                String file = intent.getStringExtra("com.mivorio.dev661033.app945972.extra.FROM_URI");
                if(file == null || file.length() <= 0) return;
                if(file.equals(getCurrentFile())) {
                    updateCacheMenuItems();
                }
            } else if("com.mivorio.dev661033.app945972.AudioCache.broadcast.DOWNLOADED".equals(action) ||
                        "com.mivorio.dev661033.app945972.AudioCache.broadcast.ALREADY_IN_CACHE".equals(action)) {
                // A finished download and a file already in the cache are handled the same way:
                // the bar is hidden, the menus updated and the status set to DOWNLOADED.
                String file = intent.getStringExtra("com.mivorio.dev661033.app945972.extra.FROM_URI");
                if(file != null && file.length() > 0) {
                    if(file.equals(getCurrentFile())) {
                        hideDownloadProgress();
                        updateCacheMenuItems();
                        setStatusText(CacheItem.CacheStatus.DOWNLOADED);
                        if(audioCacheService != null && playlist != null) {
                            // A position of -1 stands for no bound player on this track. In that
                            // case only the DOWNLOADED state is stored and the saved progress is kept.
                            int pos = -1;
                            if(isCurrentTrackActive()) {
                                pos = audioService.getPosition();
                            }
                            if(pos != -1) {
                                audioCacheService.setProgressState(file, pos, CacheItem.CacheStatus.DOWNLOADED);
                            } else {
                                audioCacheService.setState(file, CacheItem.CacheStatus.DOWNLOADED);
                            }
                        }
                    }
                }
            } else if("com.mivorio.dev661033.app945972.AudioCache.broadcast.DELETED".equals(action)) {
                String file = intent.getStringExtra("com.mivorio.dev661033.app945972.extra.FROM_URI");
                if(file != null && file.length() > 0) {
                    if(file.equals(getCurrentFile())) {
                        setStatusMessage(context.getString(R.string.status_deleted));
                        if(uiHandler != null) {
                            uiHandler.postDelayed(new Runnable() {
                                @Override
                                public void run() {
                                    if(audioService != null) {
                                        if(audioService.isPlaying()) {
                                            setStatusText(CacheItem.CacheStatus.PLAYING);
                                        } else if (audioService.isPaused()) {
                                            setStatusText(CacheItem.CacheStatus.PAUSED);
                                        } else {
                                            if(audioCacheService != null) {
                                                setStatusText(audioCacheService.getState(getCurrentFile()));
                                            }
                                        }
                                    } else {
                                        if(audioCacheService != null) {
                                            setStatusText(audioCacheService.getState(getCurrentFile()));
                                        }
                                    }
                                    updateCacheMenuItems();
                                }
                            }, 4500);
                        }

                        Toast.makeText(Podcast36443_Episode.this, context.getString(R.string.downloaded_file_deleted), Toast.LENGTH_LONG).show();
                    }
                }
            } else if("com.mivorio.dev661033.app945972.AudioCache.broadcast.CANCELLED".equals(action)) {
                // Same handling as the downloader's CANCELLED event, without hiding the bar.
                String file = intent.getStringExtra("com.mivorio.dev661033.app945972.extra.FROM_URI");
                if(file != null && file.length() > 0) {
                    if(file.equals(getCurrentFile())) {
                        setStatusText(CacheItem.CacheStatus.CANCELLED);
                        updateCacheMenuItems();
                    }
                }
            } else if("com.mivorio.dev661033.app945972.AudioCache.broadcast.ERROR".equals(action)) {
                String uri = intent.getStringExtra("com.mivorio.dev661033.app945972.extra.FROM_URI");
                if(uri != null && uri.length() > 0) {
                    if(uri.equals(getCurrentFile())) {
                        final String errorMsg = intent.getStringExtra("com.mivorio.dev661033.app945972.extra.ERROR_MESSAGE");
                        if(errorMsg != null && errorMsg.length() > 0) {
                            String msg = context.getString(R.string.error_message, errorMsg);
                            setStatusMessage(msg);
                        } else {
                            setStatusText(CacheItem.CacheStatus.ERROR);
                        }
                        updateCacheMenuItems();
                    }
                }
            } else if("com.mivorio.dev661033.app945972.AudioCache.broadcast.STATUS_CHANGE".equals(action)) {
                // This action carries the file in the FILE extra, not in FROM_URI like the others.
                // The STATUS extra must be an exact CacheStatus name for valueOf.
                String file = intent.getStringExtra("com.mivorio.dev661033.app945972.extra.FILE");
                if(file != null && file.length() > 0) {
                    if(file.equals(getCurrentFile())) {
                        String status = intent.getStringExtra("com.mivorio.dev661033.app945972.extra.STATUS");
                        if(status != null) {
                            CacheItem.CacheStatus state = CacheItem.CacheStatus.valueOf(status);
                            setStatusText(state);
                            updateCacheMenuItems();
                        }
                    }
                }
            }
        }
    }
}

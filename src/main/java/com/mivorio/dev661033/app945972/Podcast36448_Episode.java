/*
 * Shows one podcast episode from a playlist and controls its playback and offline copy through two
 * bound services. The audio service plays tracks and reports state and position. The cache service
 * keeps a state and a saved position for each URL, queues downloads and deletes stored files.
 * onStart picks the playlist and track, binds both services and registers three local broadcast
 * receivers. onStop saves the cache, unbinds and unregisters, so the service fields are only
 * non-null between those calls. The connection callbacks and receivers then keep the seek bar,
 * status text, play/pause buttons and menus in step with trackIndex, which getCurrentFile turns
 * into the URL that every helper compares against.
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

public class Podcast36448_Episode extends MivorioActivity {
    /**
     * -1 means the id has not been looked up yet. onCreate resolves it once from a resource name,
     * and showTrack passes it to ResourceNames.getName.
     */
    int analyticsId = -1;
    /**
     * Position of the shown episode in playlist, or -1 when none is chosen. showTrack assigns it
     * only after the item lookup succeeds. It is saved under the "Track" key so a recreated
     * activity reopens the same episode.
     */
    private int trackIndex = -1;
    /**
     * When true, onCreateOptionsMenu pins the share item to the toolbar with an icon. When false,
     * it removes the item from the menu.
     */
    private boolean showShare = true;
    /**
     * Captured in onCreateOptionsMenu and null until the menu exists, which is why every
     * visibility update checks them first.
     */
    private MenuItem gotoCurrentItem, downloadItem, cancelDownloadItem, deleteItem;
    /**
     * Looked up lazily. onStop sets seekBar back to null, so the next lookup finds the current
     * view.
     */
    private SeekBar seekBar;
    private TextView statusText, totalTimeText, currentTimeText;
    private ProgressBar downloadProgress;
    private int toolbarColor;
    /**
     * Flipped on each blink tick to alternate the current-time text between visible and invisible.
     */
    private boolean blinkOn;
    /**
     * Stays null until onStart, onNewIntent or the audio connection supplies a list. Most helpers
     * treat null as "nothing to show".
     */
    private Playlist playlist;
    /**
     * Starts as STREAM and is replaced in onStart with the user's default from PodcastPreferences.
     * The play button uses it; the context-menu "stream" entry overrides it.
     */
    private PlayMode playerMode = PlayMode.STREAM;
    /**
     * Static switch that gates the download entries in the context menu and all three cache items
     * in onPrepareOptionsMenu.
     */
    private static boolean downloadsEnabled = true;
    private LocalBroadcastManager broadcastManager;
    private AudioServiceReceiver audioReceiver;
    private FileDownloaderReceiver downloadReceiver;
    private AudioCacheServiceReceiver cacheReceiver;
    private ImageButton playButton, pauseButton;
    private View buttonsView;
    /**
     * Created with the activity on the main thread. It delays restoring the status line after a
     * deletion message.
     */
    private final Handler handler = new Handler();
    /**
     * Colour applied to the controls and time texts. It is replaced whenever applyToolbarColor
     * resolves a colour.
     */
    private int toolbarTint = 0xdfffffff;

    /**
     * Decides which playlist wins when the audio service connects. An empty service takes ours. An
     * equal playlist makes us adopt the service's instance. A different playlist is replaced only
     * if it is idle. With no playlist of our own, we adopt the service's list if it belongs to
     * this screen.
     */
    private ServiceConnection audioConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName className, IBinder service) {
            ServiceBinder binder = (ServiceBinder) service;
            // The binder's reference can yield null. Returning early leaves audioBound false, so
            // nothing treats the service as usable.
            audioService = (AudioService) binder.serviceReference.get();
            if (audioService == null)
                return;
            audioBound = true;
            // Runs before the playlist reconciliation, so the seek bar first reflects the
            // service's current state.
            refreshProgress();
            if (playlist != null) {
                Playlist services_playlist = audioService.getPlaylist();
                if (services_playlist == null || services_playlist.size() == 0) {
                    // Player type 2 is the same value this activity sends in PLAY intents and
                    // checks in STATE_CHANGED broadcasts, so marking it here lets later broadcasts
                    // be recognised as ours.
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 2;
                } else if (playlist.isSamePlaylist(services_playlist)) {
                    // Adopting the service's instance means getCurrentIndex and playerState read
                    // live values rather than a stale copy.
                    playlist = services_playlist;
                } else {
                    // A different playlist is only replaced when it is not preparing, playing or
                    // paused, so audio started elsewhere is not cut off by opening this screen.
                    if (services_playlist.playerState != AudioService.PlaybackState.Preparing &&
                            services_playlist.playerState != AudioService.PlaybackState.Playing &&
                            services_playlist.playerState != AudioService.PlaybackState.Paused) {
                        // Nothing has been queued up
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 2;
                    }
                }
                // The goto, download and delete items depend on the service now being bound, so
                // the menu is rebuilt.
                supportInvalidateOptionsMenu();
                // If the service is paused on exactly this episode, the time text blinks to show
                // the paused position.
                if (audioService != null && playlist.getCurrentIndex() == trackIndex) {
                    if (audioService.playbackState == AudioService.PlaybackState.Paused) {
                        AudioItem audioItem = playlist.getCurrentItem();
                        if (audioItem != null && audioItem.isSameAs(audioService.getCurrentItem()))
                            startBlink();
                    }
                }
            } else {
                // This local shadows the field; the field is written through
                // Podcast36448_Episode.this below.
                Playlist playlist = audioService.getPlaylist();
                // Check if another playlist is playing and update this activity accordingly if necessary
                if (playlist != null && playlist.size() > 0) {
                    // Only lists started with player type 2 are considered, so other players'
                    // lists are never shown here.
                    int state = audioService.getPlayerType();
                    if (state == 2) {
                        String classname = Podcast36448_Episode.this.getClass().getName();
                        // The list is claimed if its ownerClassName equals this class's name or
                        // its ownerName appears inside the name. The screen then jumps to the
                        // list's current track.
                        if (classname.equals(playlist.ownerClassName) || classname.contains(playlist.ownerName)) {
                            Podcast36448_Episode.this.playlist = playlist;
                            showTrack(Podcast36448_Episode.this.playlist.getCurrentIndex());
                        }
                    }
                }
            }
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            // Clearing both fields makes every later check fall back to its "no service" path
            // until the next bind.
            audioBound = false;
            audioService = null;
        }
    };

    /**
     * On connect, selects the shared cache file and loads this podcast's stored data. It then
     * shows the cache state and saved position of the shown episode and updates the download
     * items.
     */
    private ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName className, IBinder service) {
            ServiceBinder binder = (ServiceBinder) service;
            audioCacheService = (AudioCacheService) binder.serviceReference.get();
            // Set before the null check, unlike the audio connection, so onStop still unbinds even
            // if the reference came back null.
            cacheBound = true;
            if (audioCacheService != null) {
                // The same pair of calls runs in onStart when already bound.
                // AudioCacheServiceReceiver reacts to a LOADED broadcast naming either file.
                audioCacheService.selectFile("audio_cache.dat");
                audioCacheService.loadFromStorage("Podcast36448_cache.dat");
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(trackIndex);
                    if (audioItem != null) {
                        updateCacheStatus(audioItem.url);

                        // True only when the audio service holds the same playlist and sits on
                        // this very index.
                        boolean playingPlaylist = audioService != null && playlist.isSamePlaylist(audioService.getPlaylist()) &&
                                audioService.currentIndex == trackIndex;
                        // Skipping the restore keeps the live position set by refreshProgress from
                        // being overwritten by an older saved value.
                        if (!playingPlaylist) {
                            // only restore cached progress when not already playing this file
                            restoreCachedProgress(audioItem.url);
                        }
                    }
                    // Called even when the item lookup fails, so the menu items are hidden or
                    // refreshed in every case.
                    updateDownloadMenu();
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
    public String[] getParentClassNamesArray() {
        // Parent activity class names come from a string-array resource, letting navigation decide
        // where "up" goes.
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected boolean isParentReachable() {
        // Asks the shared static checker whether a parent keyed by "material" can be reached from
        // here.
        return navigationHelper.isReachable(this, "material");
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
    protected boolean isToolbarEnabled() {
        return true;
    }

    private void startBlink() {
        // The timer is created with the activity, but the check keeps start safe if it is ever
        // absent.
        if (blinkTimer != null)
            blinkTimer.start();
    }

    private void stopBlink() {
        // Restoring visibility after stopping prevents the text from being left hidden mid-blink.
        if (blinkTimer != null && currentTimeText != null) {
            blinkTimer.stop();
            currentTimeText.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Lazy lookup. Callers use the returned non-null check and then read the field seekBar
     * directly, relying on this method having filled it.
     */
    private SeekBar getSeekBar() {
        if (seekBar == null)
            seekBar = (SeekBar) findViewById(R.id.seekbar);
        return seekBar;
    }

    /**
     * Each tick shows or hides the current-time text and flips blinkOn, giving the paused blink.
     * startBlink and stopBlink control it.
     */
    private BlinkTimer blinkTimer = new BlinkTimer(new Runnable() {
        @Override
        public void run() {
            if (currentTimeText != null) {
                currentTimeText.setVisibility(blinkOn ? View.VISIBLE : View.INVISIBLE);
                blinkOn = !blinkOn;
            }
        }
    });

    /**
     * Plays the shown episode in the preference-chosen mode. It is set on the play button and,
     * while not playing, on the whole buttons area.
     */
    private final class PlayClickListener implements View.OnClickListener {
        @Override
        public void onClick(View view) {
            playWithMode(playerMode);
            getActivityTitleForAnalytics();
        }
    }

    /**
     * Pauses the episode. It is set on the pause button and, while playing, on the buttons area.
     */
    private final class PauseClickListener implements View.OnClickListener {
        @Override
        public void onClick(View view) {
            pausePlayback();
        }
    }

    private PlayClickListener playClickListener = new PlayClickListener();
    private PauseClickListener pauseClickListener = new PauseClickListener();

    /**
     * Plays or fetches the episode at trackIndex. Local files and assets always play directly.
     * Remote, non-live items need the cache service: cached copies play directly, STREAM mode
     * streams, and any other mode queues a download when allowed. A live stream matches neither
     * branch, so only the playlist hand-off below takes effect.
     */
    private void playWithMode(PlayMode playMode) {
        // Invalid or missing selection returns before the audio service is touched.
        if (playlist == null || !playlist.isValidIndex(trackIndex))
            return;
        // Hands the service our playlist with auto-start even on the download path, so the service
        // is aligned before any intent arrives.
        if (audioService != null) {
            audioService.setPlaylist(playlist);
            audioService.playerType = 2;
            audioService.setAutoStart(true);
        }
        AudioItem audioItem = playlist.getItem(trackIndex);
        if (audioItem == null)
            return;

        if (audioItem.isLocalFile() || audioItem.isAsset()) {
            // Each PLAY intent carries the track index, player type 2 and a SEEK_TO of the seek
            // bar's progress in milliseconds. For example, a bar at 30000 resumes 30 seconds in.
            Intent intent = new Intent("com.mivorio.dev661033.app945972.audio.action.PLAY", null,
                    getApplicationContext(), AudioService.class);

            intent.putExtra("com.mivorio.dev661033.app945972.extra.TRACK_INDEX", trackIndex);
            intent.putExtra("com.mivorio.dev661033.app945972.extra.PLAYER_TYPE", 2);
            int progress = getSeekPosition();
            intent.putExtra("com.mivorio.dev661033.app945972.extra.SEEK_TO", progress);
            // Saving the same position in the cache keeps the per-URL resume point in step with
            // what is being sent to the player.
            if (audioCacheService != null)
                audioCacheService.setProgress(audioItem.url, progress);

            showCacheStatus(CacheItem.CacheStatus.PLAYING);
            startAudioService(intent);
        } else if (!audioItem.isLiveStream() && audioItem.isRemote()) {
            // Remote items cannot be classified as cached or not without the cache service, so the
            // user is told and nothing plays.
            if (audioCacheService == null) {
                Toast.makeText(this, R.string.error_unable_to_access_cache, Toast.LENGTH_LONG).show();
                return;
            }
            if (audioCacheService.isCached(audioItem.url)) {
                // This is from cache already -- play it
                Intent intent = new Intent("com.mivorio.dev661033.app945972.audio.action.PLAY", null,
                        getApplicationContext(), AudioService.class);

                intent.putExtra("com.mivorio.dev661033.app945972.extra.TRACK_INDEX", trackIndex);
                intent.putExtra("com.mivorio.dev661033.app945972.extra.PLAYER_TYPE", 2);
                int progress = getSeekPosition();
                intent.putExtra("com.mivorio.dev661033.app945972.extra.SEEK_TO", progress);
                audioCacheService.setProgress(audioItem.url, progress);

                // Shows STREAMING only when the service is already on this file and streaming it;
                // otherwise PLAYING.
                showCacheStatus(audioService != null && isCurrentFile(audioService.getCurrentItem().url) &&
                        audioService.isStreaming() ? CacheItem.CacheStatus.STREAMING :
                        CacheItem.CacheStatus.PLAYING);
                startAudioService(intent);
            } else {
                if (playMode == PlayMode.STREAM) {
                    Intent intent = new Intent("com.mivorio.dev661033.app945972.audio.action.PLAY", null,
                            getApplicationContext(), AudioService.class);

                    intent.putExtra("com.mivorio.dev661033.app945972.extra.TRACK_INDEX", trackIndex);
                    intent.putExtra("com.mivorio.dev661033.app945972.extra.PLAYER_TYPE", 2);
                    int progress = getSeekPosition();
                    intent.putExtra("com.mivorio.dev661033.app945972.extra.SEEK_TO", progress);
                    audioCacheService.setProgress(audioItem.url, progress);

                    // The mirror of the cached case: shows PLAYING if the service already plays
                    // this file from cache; otherwise STREAMING.
                    showCacheStatus(audioService != null && isCurrentFile(audioService.getCurrentItem().url) &&
                            audioService.isPlayingFromCache() ? CacheItem.CacheStatus.PLAYING :
                            CacheItem.CacheStatus.STREAMING);
                    startAudioService(intent);
                } else {
                    // See if it can be downloaded
                    if (!canDownload(audioItem.url))
                        return;

                    String fileName = audioItem.url;
                    if (fileName != null && fileName.length() > 0) {
                        if (StorageUtils.isExternalStorageAvailable()) {
                            audioCacheService.setProgress(audioItem.url, getSeekPosition());
                            // The true flag differs from the menu downloads, which pass false. A
                            // false return means the cache service did not accept the request.
                            boolean queued = audioCacheService.queueDownload(fileName, true);
                            if (!queued)
                                Toast.makeText(this, R.string.error_unable_to_start_download, Toast.LENGTH_LONG).show();
                        } else {
                            Toast.makeText(this, R.string.error_external_storage_not_available, Toast.LENGTH_LONG).show();
                        }
                    }
                }
            }
        }
    }

    /**
     * Starts the service, then binds only if not yet bound. bindingAudio marks the bind as in
     * flight so onStart does not bind twice, and onStop unbinds even before the connection
     * arrives. When already bound, onServiceConnected will not fire again, so the progress is
     * refreshed directly.
     */
    private void startAudioService(Intent intent) {
        startService(intent);
        if (!audioBound) {
            bindingAudio = true;
            bindService(intent, audioConnection, Context.BIND_AUTO_CREATE);
        } else {
            refreshProgress();
        }
    }

    /**
     * Skips ids already in the menu, so repeated calls do not add duplicate entries.
     */
    private static void addMenuItem(ContextMenu menu, int itemId, int titleRes) {
        if (menu.findItem(itemId) == null)
            menu.add(0, itemId, 0, titleRes);
    }

    /**
     * Shows exactly one of the play and pause buttons, and points the buttons area at the matching
     * listener. While playing, a tap on the area pauses; otherwise it plays.
     */
    private void updateControls(boolean playing) {
        if (playButton == null)
            playButton = (ImageButton) findViewById(R.id.play);
        if (pauseButton == null)
            pauseButton = (ImageButton) findViewById(R.id.pause);
        if (buttonsView == null)
            buttonsView = findViewById(R.id.buttons);
        if (buttonsView != null)
            buttonsView.setOnClickListener(playing ? pauseClickListener : playClickListener);
        if (playButton != null)
            playButton.setVisibility(playing ? View.GONE : View.VISIBLE);
        if (pauseButton != null)
            pauseButton.setVisibility(playing ? View.VISIBLE : View.GONE);
    }

    /**
     * Makes pos the shown episode. It fills the title, position, date and description, then
     * applies the stored cache status and saved progress, the duration and the menus. Last, it
     * overrides the status with the audio service's playback state. The order matters: the
     * playback branch must run after updateCacheStatus, or the cache label would replace "paused"
     * or "buffering".
     */
    private void showTrack(int pos) {
        if (playlist == null)
            return;
        AudioItem audioItem = playlist.getItem(pos);
        if (audioItem == null)
            return;
        // Assigned only after the item exists, so a bad pos leaves the previous episode and index
        // intact.
        trackIndex = pos;
        String title = audioItem.title;
        String summary = audioItem.description;
        String datePretty = "";
        if (audioItem.date != null && audioItem.date.length() > 0) {
            // Parsed dates become a relative span at minute resolution with abbreviations. A date
            // DateParser cannot read is shown as the raw string instead.
            Date date = DateParser.parse(audioItem.date);
            Date now = new Date();
            if (date != null)
                datePretty = DateUtils.getRelativeTimeSpanString(date.getTime(), now.getTime(),
                        DateUtils.MINUTE_IN_MILLIS,
                        DateUtils.FORMAT_ABBREV_RELATIVE | DateUtils.FORMAT_ABBREV_MONTH).toString();
            else
                datePretty = audioItem.date;
        }

        TextView titleText = (TextView) findViewById(R.id.title_text);
        if (titleText != null)
            titleText.setText(title);
        TextView trackText = (TextView) findViewById(R.id.track_text);
        if (trackIndex != -1 && playlist != null) {
            // The index is zero-based, so the third item of ten passes 3 and 10 to the x_of_y
            // format.
            String trackOfTotal = getString(R.string.x_of_y, trackIndex + 1, playlist.size());
            if (trackText != null) {
                trackText.setText(trackOfTotal);
                trackText.setVisibility(View.VISIBLE);
            }
        } else if (trackText != null)
            trackText.setVisibility(View.GONE);
        TextView dateText = (TextView) findViewById(R.id.date_text);
        if (datePretty != null && datePretty.length() > 0) {
            if (dateText != null) {
                dateText.setText(datePretty);
                dateText.setVisibility(View.VISIBLE);
            }
        } else if (dateText != null)
            dateText.setVisibility(View.GONE);
        TextView descriptionText = (TextView) findViewById(R.id.description_text);
        if (descriptionText != null) {
            // A null description shows the no_description string rather than an empty view.
            if (summary != null) {
                descriptionText.setText(summary);
            } else {
                descriptionText.setText(getString(R.string.no_description));
            }
        }
        TextView artistHeading = (TextView) findViewById(R.id.artist_heading);
        View artistDivider = findViewById(R.id.artist_line);
        TextView artistText = (TextView) findViewById(R.id.artist_text);
        String artistName = "";
        if (artistName.length() > 0) {
            if (artistHeading != null)
                artistHeading.setVisibility(View.VISIBLE);
            if (artistDivider != null)
                artistDivider.setVisibility(View.VISIBLE);
            if (artistText != null) {
                artistText.setText(artistName);
                artistText.setVisibility(View.VISIBLE);
            }
        } else {
            if (artistHeading != null)
                artistHeading.setVisibility(View.GONE);
            if (artistDivider != null)
                artistDivider.setVisibility(View.GONE);
            if (artistText != null)
                artistText.setVisibility(View.GONE);
        }

        String currentFile = audioItem.url;
        updateCacheStatus(currentFile);
        // NONE from the cache is kept as NONE here. Only a DOWNLOADING state keeps the download
        // bar visible from the previous episode's updates.
        CacheItem.CacheStatus cacheStatus = resolveCacheState(currentFile, CacheItem.CacheStatus.NONE);
        if (cacheStatus != CacheItem.CacheStatus.DOWNLOADING)
            hideDownloadProgress();
        // Restores the episode's saved position. Only positive values are applied, so a new
        // episode keeps whatever the bar showed until refreshProgress or resetProgress runs.
        restoreCachedProgress(currentFile);
        // The item duration is in seconds while the seek bar works in milliseconds. For example,
        // 125 seconds gives a bar maximum of 125000.
        if (audioItem.duration > 0) {
            setTotalTimeText(TimeFormatter.formatSeconds(audioItem.duration));
            if (getSeekBar() != null)
                seekBar.setMax(audioItem.duration * 1000);
        }

        updateGotoMenu();
        updateDownloadMenu();

        // Reflects the service's overall state; the play/pause buttons follow isPlaying.
        if (audioService != null) {
            boolean playing = audioService.isPlaying();
            updateControls(playing);

            AudioService.PlaybackState playbackState = audioService.getState();
            if (playbackState == AudioService.PlaybackState.Playing) {
                refreshProgress();
                stopBlink();
                // While playing, a stored cache state such as DOWNLOADED is preferred; only NONE
                // falls back to PLAYING.
                cacheStatus = resolveCacheState(getCurrentFile(), CacheItem.CacheStatus.PLAYING);
                showCacheStatus(cacheStatus);
            } else if (playbackState == AudioService.PlaybackState.Paused) {
                startBlink();
                cacheStatus = CacheItem.CacheStatus.PAUSED;
                showCacheStatus(cacheStatus);
            } else if (playbackState == AudioService.PlaybackState.Stopped) {
                resetProgress();
                stopBlink();
                cacheStatus = resolveCacheState(getCurrentFile(), CacheItem.CacheStatus.STOPPED);
                showCacheStatus(cacheStatus);
            } else if (playbackState == AudioService.PlaybackState.Preparing) {
                stopBlink();
                if (playlist != null) {
                    AudioItem item = playlist.getItem(trackIndex);
                    if (item != null && item.isRemote()) {
                        boolean cached = audioCacheService != null &&
                                audioCacheService.isCached(item.url);
                        if (!cached)
                            setStatusMessage(getString(R.string.buffering));
                    }
                }
            }
        }
        String activity_title = getActivityTitleForAnalytics();
        String category = "Podcast (" + ResourceNames.getName(this, analyticsId) + ")";
    }

    /**
     * True when the service holds the same playlist, whatever track it is on. isCurrentTrackActive
     * adds the index match.
     */
    private boolean isPlayingPlaylist() {
        return audioService != null && playlist != null &&
                playlist.isSamePlaylist(audioService.getPlaylist());
    }

    /**
     * Counts both QUEUED and DOWNLOADING as in progress. Without the cache service it answers
     * false.
     */
    private boolean isDownloading(String filename) {
        if (audioCacheService == null)
            return false;
        CacheItem.CacheStatus cacheStatus = audioCacheService.getState(filename);
        return cacheStatus == CacheItem.CacheStatus.QUEUED ||
                cacheStatus == CacheItem.CacheStatus.DOWNLOADING;
    }

    /**
     * Any state outside the four listed allows a fresh download, for example NONE, CANCELLED or
     * ERROR. Without the cache service nothing can be downloaded.
     */
    private boolean canDownload(String filename) {
        if (audioCacheService == null)
            return false;
        CacheItem.CacheStatus cacheStatus = audioCacheService.getState(filename);
        return cacheStatus != CacheItem.CacheStatus.QUEUED &&
                cacheStatus != CacheItem.CacheStatus.DOWNLOADING &&
                cacheStatus != CacheItem.CacheStatus.DOWNLOADED &&
                cacheStatus != CacheItem.CacheStatus.PLAYING;
    }

    private boolean isCurrentTrackActive() {
        return audioService != null && playlist != null &&
                playlist.isSamePlaylist(audioService.getPlaylist()) && audioService.currentIndex == trackIndex;
    }

    /**
     * A null or empty filename never matches, so broadcasts lacking the extra are ignored even
     * when no episode is shown.
     */
    private boolean isCurrentFile(String filename) {
        return filename != null && filename.length() > 0 && filename.equals(getCurrentFile());
    }

    /**
     * Returns the URL of the shown episode, or "" when there is no playlist or the index gives no
     * item.
     */
    private String getCurrentFile() {
        String currentFile = "";
        AudioItem audioItem = playlist != null ? playlist.getItem(trackIndex) : null;
        if (audioItem != null)
            currentFile = audioItem.url;
        return currentFile;
    }

    /**
     * The goto item appears only when the service is on our playlist but at a different index than
     * the one shown. The menu is invalidated only when visibility actually changes, avoiding
     * needless rebuilds on every broadcast.
     */
    private void updateGotoMenu() {
        if (gotoCurrentItem != null) {
            boolean visible = gotoCurrentItem.isVisible();
            boolean canBeVisible = audioService != null && trackIndex != -1 &&
                    isPlayingPlaylist() && (playlist == null || playlist.getCurrentIndex() != trackIndex);
            if (visible != canBeVisible) {
                // Something has changed; adjust it as necessary
                gotoCurrentItem.setVisible(canBeVisible);
                supportInvalidateOptionsMenu();
            }
        }
    }

    /**
     * Without the cache service the status line is left as it is.
     */
    private void updateCacheStatus(String filename) {
        if (audioCacheService != null) {
            CacheItem.CacheStatus cacheStatus = audioCacheService.getState(filename);
            showCacheStatus(cacheStatus);
        }
    }

    /**
     * Milliseconds from the seek bar, or 0 when the bar is not in the layout.
     */
    private int getSeekPosition() {
        return getSeekBar() != null ? seekBar.getProgress() : 0;
    }

    /**
     * A saved position of 0 or less is ignored, so an episode never played keeps the bar's current
     * value.
     */
    private void restoreCachedProgress(String currentFile) {
        if (audioCacheService != null) {
            int position = audioCacheService.getProgress(currentFile);
            if (position > 0) {
                if (getSeekBar() != null) {
                    seekBar.setProgress(position);
                    setCurrentTimeText(TimeFormatter.formatMillis(position));
                }
            }
        }
    }

    /**
     * Lazy lookup, then set. A missing view is silently skipped, as with the other text setters.
     */
    private void setTotalTimeText(String timeText) {
        if (totalTimeText == null)
            totalTimeText = (TextView) findViewById(R.id.time_total);
        if (totalTimeText != null)
            totalTimeText.setText(timeText);
    }

    private void setCurrentTimeText(String timeText) {
        if (currentTimeText == null)
            currentTimeText = (TextView) findViewById(R.id.time_current);
        if (currentTimeText != null)
            currentTimeText.setText(timeText);
    }

    /**
     * Sets free text, such as buffering, progress or errors, in the same view that showCacheStatus
     * writes labels into, so the last call wins.
     */
    private void setStatusMessage(String status) {
        if (statusText == null)
            statusText = (TextView) findViewById(R.id.status_text);
        if (statusText != null)
            statusText.setText(status);
    }

    private void hideDownloadProgress() {
        if (downloadProgress == null)
            downloadProgress = (ProgressBar) findViewById(R.id.download_progress);
        if (downloadProgress != null) {
            downloadProgress.setVisibility(View.GONE);
        }
    }

    /**
     * STOPPED and READY clear the line. Every other state shows its own label from CacheItem.
     */
    private void showCacheStatus(CacheItem.CacheStatus cacheStatus) {
        if (statusText == null)
            statusText = (TextView) findViewById(R.id.status_text);
        if (statusText != null) {
            if (cacheStatus == CacheItem.CacheStatus.STOPPED ||
                    cacheStatus == CacheItem.CacheStatus.READY)
                statusText.setText("");
            else
                statusText.setText(cacheStatus.getLabel(this));
        }
    }

    /**
     * Recomputes the download, cancel and delete items from the cache state of the shown URL.
     * Download needs a remote, uncached file that canDownload accepts. Cancel needs the state
     * DOWNLOADING. Delete needs a remote file that is cached. Without the cache service or a
     * playlist, all three are hidden. The menu is rebuilt once, and only if something changed.
     */
    private void updateDownloadMenu() {
        boolean menuChanged = false;
        if (audioCacheService != null && playlist != null) {
            String filename = getCurrentFile();
            AudioItem audioItem = playlist.getItem(trackIndex);
            boolean enabled = audioItem != null && audioItem.isRemote() && !audioCacheService.isCached(filename);
            if (downloadItem != null) {
                boolean visible = downloadItem.isVisible();
                boolean canBeVisible = enabled && canDownload(filename);
                if (visible != canBeVisible) {
                    // Something has changed; adjust it as necessary
                    downloadItem.setVisible(canBeVisible);
                    menuChanged = true;
                }
            }
            if (cancelDownloadItem != null) {
                boolean visible = cancelDownloadItem.isVisible();
                boolean canBeVisible = enabled && (audioCacheService != null &&
                        audioCacheService.getState(filename) ==
                                CacheItem.CacheStatus.DOWNLOADING);
                if (visible != canBeVisible) {
                    // Something has changed; adjust it as necessary
                    cancelDownloadItem.setVisible(canBeVisible);
                    menuChanged = true;
                }
            }
            if (deleteItem != null) {
                boolean visible = deleteItem.isVisible();
                // Delete is independent of "enabled", since it applies exactly when a cached copy
                // exists.
                boolean canBeVisible = audioItem != null && audioItem.isRemote() && audioCacheService.isCached(getCurrentFile());
                if (visible != canBeVisible) {
                    // Something has changed; adjust it as necessary
                    deleteItem.setVisible(canBeVisible);
                    menuChanged = true;
                }
            }
        } else {
            if (downloadItem != null && downloadItem.isVisible()) {
                downloadItem.setVisible(false);
                menuChanged = true;
            }
            if (cancelDownloadItem != null && cancelDownloadItem.isVisible()) {
                cancelDownloadItem.setVisible(false);
                menuChanged = true;
            }
            if (deleteItem != null && deleteItem.isVisible()) {
                deleteItem.setVisible(false);
                menuChanged = true;
            }
        }

        if (menuChanged) {
            supportInvalidateOptionsMenu();
        }
    }

    /**
     * Used on stop and on any change of the service's item. It puts the bar and time text back to
     * zero but keeps the saved cache position.
     */
    private void resetProgress() {
        // When stopped, clear out the progress bar, etc.
        if (seekBar == null)
            seekBar = (SeekBar) findViewById(R.id.seekbar);
        if (seekBar != null) {
            seekBar.setProgress(0);
        }
        setCurrentTimeText("0:00");
    }

    /**
     * Re-reads the seek bar view each time. If the service is prepared and on this exact track, it
     * copies duration and position from the service and schedules the one-second updater while
     * playing. Otherwise it shows the position saved in the cache. Returns early without the bar
     * or the service, as in onStart before binding completes.
     */
    private void refreshProgress() {
        seekBar = (SeekBar) findViewById(R.id.seekbar);
        if (seekBar == null || audioService == null)
            return;
        boolean idLoaded = (playlist != null && playlist.isSamePlaylist(audioService.getPlaylist())) &&
                audioService.currentIndex == trackIndex;
        if (audioService.isPrepared() && idLoaded) {
            // Here the maximum comes from the service in milliseconds, replacing the seconds-based
            // value set by showTrack.
            seekBar.setMax(audioService.getDuration());
            int position = audioService.getPosition();
            if (position > 0) {
                seekBar.setProgress(position);
                setCurrentTimeText(TimeFormatter.formatMillis(position));
            } else {
                seekBar.setProgress(0);
                setCurrentTimeText("0:00");
            }

            int duration = audioService.getDuration();
            setTotalTimeText(duration > 0 ? TimeFormatter.formatMillis(duration) : "0:00");
            if (audioService.isPlaying()) {
                // We are playing; start the progress bar
                seekBar.postDelayed(progressUpdater, 1000);
            }
        } else {
            AudioItem audioItem = playlist != null ? playlist.getItem(trackIndex) : null;
            if (audioCacheService != null && audioItem != null) {
                int position = audioCacheService.getProgress(audioItem.url);
                if (position > 0) {
                    seekBar.setProgress(position);
                    setCurrentTimeText(TimeFormatter.formatMillis(position));
                } else {
                    seekBar.setProgress(0);
                    setCurrentTimeText("0:00");
                }
            } else {
                // No item or no cache service gives an empty bar; the time text is left unchanged.
                seekBar.setProgress(0);
            }
        }

        // Installed on every refresh, replacing the previous listener, so it always reads the
        // current playlist and trackIndex.
        seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {

            @Override
            public void onStopTrackingTouch(SeekBar bar) {
            }

            @Override
            public void onStartTrackingTouch(SeekBar bar) {
            }

            @Override
            public void onProgressChanged(SeekBar bar, int progress,
                                          boolean fromUser) {
                // Programmatic updates from the updater and receivers are ignored, so only user
                // drags seek.
                if (fromUser) {
                    if (audioService != null) {
                        boolean loaded = (playlist != null && playlist.isSamePlaylist(audioService.getPlaylist())) &&
                                audioService.currentIndex == trackIndex;
                        // Seeks the player only when it is on this track. Otherwise the drag just
                        // moves the saved resume point in the cache.
                        if (loaded)
                            audioService.seekTo(progress);
                        setCurrentTimeText(TimeFormatter.formatMillis(progress));
                        if (audioCacheService != null) {
                            audioCacheService.setProgress(getCurrentFile(), progress);
                        }
                    }
                }
            }
        });

        // The buttons show "playing" only if the service plays this very track, not just any
        // track.
        boolean playing = audioService.isPlaying() && idLoaded;
        updateControls(playing);
    }

    /**
     * Copies the service position to the bar every 1000 ms while playing. When paused it updates
     * once and stops rescheduling. When neither playing nor paused it exits at once. Positions are
     * only applied while the service is on this track.
     */
    private Runnable progressUpdater = new Runnable() {
        @Override
        public void run() {
            if (seekBar != null && audioService != null) {
                if (!audioService.isPlaying() && !audioService.isPaused())
                    return;
                boolean idLoaded = (playlist != null && playlist.isSamePlaylist(audioService.getPlaylist())) &&
                        audioService.currentIndex == trackIndex;
                if (idLoaded) {
                    int position = audioService.getPosition();
                    if (position > 0) {
                        seekBar.setProgress(position);
                        setCurrentTimeText(TimeFormatter.formatMillis(position));
                    } else {
                        seekBar.setProgress(0);
                        setCurrentTimeText("0:00");
                    }
                }
                if (audioService.isPlaying())
                    seekBar.postDelayed(progressUpdater, 1000);
            }
        }
    };

    /**
     * Handles progress, cancel and error broadcasts from the downloader. Only broadcasts whose
     * FROM_URI equals the shown episode's URL are used.
     */
    public class FileDownloaderReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, final Intent intent) {
            String action = intent.getAction();
            if ("com.mivorio.dev661033.app945972.FileDownloader.broadcast.PROGRESS".equals(action)) {
                String filename = intent.getStringExtra("com.mivorio.dev661033.app945972.extra.FROM_URI");
                if (filename != null && filename.length() > 0 &&
                        filename.equals(getCurrentFile())) {
                    long progressBytes = intent.getLongExtra("com.mivorio.dev661033.app945972.extra.PROGRESS_BYTES", 0);
                    long totalBytes = intent.getLongExtra("com.mivorio.dev661033.app945972.extra.TOTAL_BYTES", 0);
                    // A total of 0 means the size is unknown, so only the bytes so far are shown
                    // and the bar is not touched.
                    if (totalBytes > 0) {
                        String message = TimeFormatter.formatDownloadProgress(context, progressBytes, totalBytes,
                                context.getString(R.string.downloading_x_of_y_bytesize));
                        setStatusMessage(message);

                        int value = TimeFormatter.toProgressUnits(progressBytes);
                        int max = TimeFormatter.toProgressUnits(totalBytes);
                        if (downloadProgress == null)
                            downloadProgress = (ProgressBar) findViewById(R.id.download_progress);
                        if (downloadProgress != null) {
                            downloadProgress.setMax(max);
                            downloadProgress.setProgress(value);
                            // The bar hides itself once value reaches max. For example, with
                            // progress equal to the total, both convert to the same units and the
                            // bar goes away.
                            int visibility = value < max ? View.VISIBLE : View.GONE;
                            downloadProgress.setVisibility(visibility);
                        }
                    } else {
                        String message = TimeFormatter.formatBytes(context, progressBytes,
                                context.getString(R.string.downloading_x_bytesize));
                        setStatusMessage(message);
                    }
                    // Each progress tick may flip the download and cancel items, for example from
                    // queued to downloading.
                    updateDownloadMenu();
                }
            } else if ("com.mivorio.dev661033.app945972.FileDownloader.broadcast.CANCELLED".equals(action)) {
                String filename = intent.getStringExtra("com.mivorio.dev661033.app945972.extra.FROM_URI");
                if (filename != null && filename.length() > 0 &&
                        filename.equals(getCurrentFile())) {
                    showCacheStatus(CacheItem.CacheStatus.CANCELLED);
                    hideDownloadProgress();
                    updateDownloadMenu();
                }
            } else if ("com.mivorio.dev661033.app945972.FileDownloader.broadcast.ERROR".equals(action)) {
                String filename = intent.getStringExtra("com.mivorio.dev661033.app945972.extra.FROM_URI");
                if (filename != null && filename.length() > 0 &&
                        filename.equals(getCurrentFile())) {
                    String error = intent.getStringExtra("com.mivorio.dev661033.app945972.extra.ERROR_MESSAGE");
                    // A non-empty error text is shown verbatim in the error_message format;
                    // otherwise the generic ERROR label is shown.
                    if (error != null && error.length() > 0)
                        setStatusMessage(context.getString(R.string.error_message, error));
                    else
                        showCacheStatus(CacheItem.CacheStatus.ERROR);
                    hideDownloadProgress();
                    updateDownloadMenu();
                }
            }
        }
    }

    /**
     * Reacts to cache-service events for the shown URL: loading of the cache files, download start
     * and finish, deletion, cancellation, errors and state changes. Each event updates the status
     * line and the download items.
     */
    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, final Intent intent) {
            String action = intent.getAction();
            if ("com.mivorio.dev661033.app945972.AudioCache.broadcast.LOADED".equals(action)) {
                String fileName = intent.getStringExtra("com.mivorio.dev661033.app945972.extra.FILENAME");
                // Only the two files selected in onStart and the cache connection trigger a
                // refresh; loads of other cache files are ignored.
                if (fileName != null)
                    if (fileName.equals("audio_cache.dat") ||
                            fileName.equals("Podcast36448_cache.dat"))
                        updateDownloadMenu();
            } else if ("com.mivorio.dev661033.app945972.AudioCache.broadcast.DOWNLOADING".equals(action)) {
                String filename = intent.getStringExtra("com.mivorio.dev661033.app945972.extra.FROM_URI");
                if (filename != null && filename.length() > 0 &&
                        filename.equals(getCurrentFile()))
                    updateDownloadMenu();
            } else if ("com.mivorio.dev661033.app945972.AudioCache.broadcast.DOWNLOADED".equals(action) ||
                    "com.mivorio.dev661033.app945972.AudioCache.broadcast.ALREADY_IN_CACHE".equals(action)) {
                String filename = intent.getStringExtra("com.mivorio.dev661033.app945972.extra.FROM_URI");
                if (filename != null && filename.length() > 0 &&
                        filename.equals(getCurrentFile())) {
                    // Treats a finished download and a file already cached the same way: the bar
                    // is hidden and the menu switches to delete.
                    hideDownloadProgress();
                    updateDownloadMenu();
                    showCacheStatus(CacheItem.CacheStatus.DOWNLOADED);
                    // The current playback position is recorded together with the DOWNLOADED
                    // state. The value -1 marks that the service is not on this track, and then
                    // only the state is set.
                    if (filename != null && audioCacheService != null && playlist != null) {
                        int progress = -1;
                        if (isCurrentTrackActive())
                            progress = audioService.getPosition();
                        if (progress != -1)
                            audioCacheService.setProgressState(filename, progress,
                                    CacheItem.CacheStatus.DOWNLOADED);
                        else
                            audioCacheService.setState(filename, CacheItem.CacheStatus.DOWNLOADED);
                    }
                }
            } else if ("com.mivorio.dev661033.app945972.AudioCache.broadcast.DELETED".equals(action)) {
                // The deleted message stays for 4500 ms. The delayed task then replaces it with
                // the playback state if the service plays or pauses, or otherwise with the stored
                // cache state, and refreshes the menus.
                final String filename = intent.getStringExtra("com.mivorio.dev661033.app945972.extra.FROM_URI");
                if (filename != null && filename.length() > 0 &&
                        filename.equals(getCurrentFile())) {
                    setStatusMessage(context.getString(R.string.status_deleted));
                    if (handler != null) {
                        handler.postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                if (audioService != null) {
                                    if (audioService.isPlaying())
                                        showCacheStatus(CacheItem.CacheStatus.PLAYING);
                                    else if (audioService.isPaused())
                                        showCacheStatus(CacheItem.CacheStatus.PAUSED);
                                    else if (audioCacheService != null)
                                        showCacheStatus(audioCacheService.getState(
                                                getCurrentFile()));
                                } else if (audioCacheService != null) {
                                    showCacheStatus(audioCacheService.getState(
                                            getCurrentFile()));
                                }
                                updateDownloadMenu();
                            }
                        }, 4500);
                    }
                    // The toast is shown at once, independent of the delayed status restore.
                    Toast.makeText(Podcast36448_Episode.this,
                            context.getString(R.string.downloaded_file_deleted),
                            Toast.LENGTH_LONG).show();
                }
            } else if ("com.mivorio.dev661033.app945972.AudioCache.broadcast.CANCELLED".equals(action)) {
                String filename = intent.getStringExtra("com.mivorio.dev661033.app945972.extra.FROM_URI");
                if (filename != null && filename.length() > 0 &&
                        filename.equals(getCurrentFile())) {
                    showCacheStatus(CacheItem.CacheStatus.CANCELLED);
                    updateDownloadMenu();
                }
            } else if ("com.mivorio.dev661033.app945972.AudioCache.broadcast.ERROR".equals(action)) {
                String filename = intent.getStringExtra("com.mivorio.dev661033.app945972.extra.FROM_URI");
                if (filename != null && filename.length() > 0 &&
                        filename.equals(getCurrentFile())) {
                    String error = intent.getStringExtra("com.mivorio.dev661033.app945972.extra.ERROR_MESSAGE");
                    if (error != null && error.length() > 0)
                        setStatusMessage(context.getString(R.string.error_message, error));
                    else
                        showCacheStatus(CacheItem.CacheStatus.ERROR);
                    updateDownloadMenu();
                }
            } else if ("com.mivorio.dev661033.app945972.AudioCache.broadcast.STATUS_CHANGE".equals(action)) {
                String filename = intent.getStringExtra("com.mivorio.dev661033.app945972.extra.FILE");
                if (filename != null && filename.length() > 0 &&
                        filename.equals(getCurrentFile())) {
                    String stateName = intent.getStringExtra("com.mivorio.dev661033.app945972.extra.STATUS");
                    if (stateName != null) {
                        // The STATUS extra must be the exact name of a CacheStatus constant, since
                        // valueOf throws IllegalArgumentException for any other string.
                        CacheItem.CacheStatus state = CacheItem.CacheStatus.valueOf(stateName);
                        showCacheStatus(state);
                        updateDownloadMenu();
                    }
                }
            }
        }
    }

    /**
     * Builds the screen: inflates the episode controls into the stub, wires the play and pause
     * listeners and their context menus, resolves the analytics id and restores the track index.
     * It then loads the ad and sets up volume and tint. Service binding and the playlist lookup
     * happen later in onStart.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        broadcastManager = LocalBroadcastManager.getInstance(this);

        setToolbarTitle(R.string.Podcast36448_activity_title);

        ViewStub controls = (ViewStub) findViewById(R.id.music_controls);
        if (controls != null) {
            controls.setLayoutResource(R.layout.episode_controls);
            // -1 is View.NO_ID, so the inflated layout keeps its own id instead of taking a new
            // one.
            controls.setInflatedId(-1);
            if (controls.inflate() == null)
                controls.setVisibility(View.GONE);
        }

        if (playButton == null)
            playButton = (ImageButton) findViewById(R.id.play);
        if (playButton != null) {
            playButton.setOnClickListener(playClickListener);
            // Long-pressing play, pause or the buttons area opens the menu built in
            // onCreateContextMenu.
            registerForContextMenu(playButton);
        }
        if (pauseButton == null)
            pauseButton = (ImageButton) findViewById(R.id.pause);
        if (pauseButton != null) {
            pauseButton.setOnClickListener(pauseClickListener);
            registerForContextMenu(pauseButton);
        }
        if (buttonsView == null)
            buttonsView = findViewById(R.id.buttons);
        if (buttonsView != null)
            registerForContextMenu(buttonsView);

        if (analyticsId == -1) {
            analyticsId = ResourceNames.getId(this, "com.mivorio.dev661033.app945972.Podcast36448");
        }
        if (savedInstanceState != null) {
            // The restored index is kept even without a playlist. onStart shows it because it
            // prefers a non -1 trackIndex over the intent extra.
            trackIndex = savedInstanceState.getInt("Track");
            if (playlist != null && trackIndex != -1)
                showTrack(trackIndex);
        }
        // TRACK_INDEX from the launching intent is used only when a playlist is already set and no
        // index was restored.
        if (playlist != null && trackIndex == -1) {
            Intent intent = getIntent();
            if (intent != null) {
                int pos = intent.getIntExtra("TRACK_INDEX", -1);
                playlist = Podcast36448_PlaylistManager.getCurrentPlaylist();
                showTrack(pos);
            }
        }

        AdLoader.loadAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));

        // Routes the hardware volume keys to the music stream while this screen is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        // 0xffffffff is the int -1, so applyToolbarColor takes its theme-lookup branch for the
        // initial tint.
        applyToolbarColor(0xffffffff);
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_episode_main);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.podcast_episode_options_menu, menu);
        // The four items are kept so the update methods can toggle them without waiting for the
        // menu to be rebuilt.
        gotoCurrentItem = menu.findItem(R.id.goto_current_track);
        downloadItem = menu.findItem(R.id.download);
        cancelDownloadItem = menu.findItem(R.id.cancel_download);
        deleteItem = menu.findItem(R.id.delete);
        if (showShare) {
            MenuItem item = menu.findItem(R.id.share);
            if (item != null) {
                item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (item != null) {
                    item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    item.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        } else {
            menu.removeItem(R.id.share);
        }
        return super.onCreateOptionsMenu(inflater, menu, true);
    }

    /**
     * Offers only the actions valid for the current state. Remote, uncached episodes get download
     * entries (when enabled and allowed), cancel while queued or downloading, stream unless
     * already streaming, downloading, downloaded, playing or paused, and pause or stop on the
     * active track. Other episodes get play, pause and stop. Rewind needs a bar past zero, and
     * delete needs a cached copy.
     */
    @Override
    public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
        super.onCreateContextMenu(menu, v, menuInfo);
        if (menu == null)
            return;
        menu.setHeaderTitle(R.string.audio_context_menu_title);

        if (audioCacheService != null && playlist != null) {
            String str = getCurrentFile();
            AudioItem audioItem = playlist.getItem(trackIndex);
            boolean canDownload = audioItem != null && audioItem.isRemote() && !audioCacheService.isCached(str);
            if (canDownload) {
                if (downloadsEnabled) {
                    if (canDownload(str)) {
                        addMenuItem(menu, ITEM_DOWNLOAD_AND_PLAY, R.string.audio_context_menu_download_and_play);
                        addMenuItem(menu, ITEM_DOWNLOAD, R.string.audio_context_menu_download);
                    }
                }

                if (isDownloading(str)) {
                    addMenuItem(menu, ITEM_CANCEL_DOWNLOAD, R.string.audio_context_menu_cancel_download);
                }

                CacheItem.CacheStatus cacheStatus = audioCacheService.getState(str);

                if (cacheStatus != CacheItem.CacheStatus.STREAMING &&
                        cacheStatus != CacheItem.CacheStatus.DOWNLOADING &&
                        cacheStatus != CacheItem.CacheStatus.DOWNLOADED &&
                        cacheStatus != CacheItem.CacheStatus.PLAYING &&
                        cacheStatus != CacheItem.CacheStatus.PAUSED) {
                    addMenuItem(menu, ITEM_STREAM, R.string.audio_context_menu_stream);
                }
                // isCurrentTrackActive runs first and needs a non-null audioService, so the
                // isPlaying call that follows cannot see null.
                if (isCurrentTrackActive() && audioService.isPlaying()) {
                    addMenuItem(menu, ITEM_PAUSE, R.string.audio_context_menu_pause);
                }
                if (isCurrentTrackActive() && (audioService.isPlaying() || audioService.isPaused())) {
                    addMenuItem(menu, ITEM_STOP, R.string.audio_context_menu_stop);
                }
            } else {
                // Play is offered unless this exact track is already playing, so a paused or
                // different track can be started.
                if (!isCurrentTrackActive() || !audioService.isPlaying()) {
                    addMenuItem(menu, ITEM_PLAY, R.string.audio_context_menu_play);
                }
                if (isCurrentTrackActive() && audioService.isPlaying()) {
                    addMenuItem(menu, ITEM_PAUSE, R.string.audio_context_menu_pause);
                }
                if (isCurrentTrackActive() && (audioService.isPlaying() || audioService.isPaused())) {
                    addMenuItem(menu, ITEM_STOP, R.string.audio_context_menu_stop);
                }
            }
            if (seekBar != null && seekBar.getProgress() > 0) {
                addMenuItem(menu, ITEM_REWIND, R.string.audio_context_menu_rewind);
            }
            if (audioCacheService.isCached(getCurrentFile())) {
                addMenuItem(menu, ITEM_DELETE, R.string.audio_context_menu_delete);
            }
        }
    }

    /**
     * Carries out a context action on the shown episode. Download, cancel, delete, pause, stop and
     * rewind return at once. Play, stream and download-and-play break out to the shared return
     * true at the end.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case ITEM_PLAY:
                playWithMode(playerMode);
                break;
            case ITEM_STREAM:
                playWithMode(PlayMode.STREAM);
                break;
            case ITEM_DOWNLOAD_AND_PLAY:
                if (playlist == null)
                    return true;
                AudioItem audioItem = playlist.getItem(trackIndex);
                if (audioItem == null)
                    return true;
                // A fresh request code keeps each pending intent distinct, so the autoplay request
                // of one download does not replace another's.
                int requestCode = RequestCodes.next();
                PendingIntent pendingIntent = Podcast36448.createPlayPendingIntent(this, playlist, trackIndex,
                        audioItem.title, requestCode);
                if (audioCacheService != null) {
                    // Download-and-play hands the cache service a pending intent that starts
                    // playback of this track once the file is ready. Without the bound service,
                    // the same request goes as a DOWNLOAD intent with AUTOPLAY set.
                    audioCacheService.startDownload(getCurrentFile(), false, true,
                            pendingIntent);
                } else {
                    Intent intent = new Intent("com.mivorio.dev661033.app945972.AudioCache.action.DOWNLOAD", null,
                            getApplicationContext(), AudioCacheService.class);
                    intent.putExtra("com.mivorio.dev661033.app945972.extra.FROM_URI", getCurrentFile());
                    intent.putExtra("com.mivorio.dev661033.app945972.extra.AUTOPLAY", true);
                    intent.putExtra("com.mivorio.dev661033.app945972.extra.AUTOPLAY_INTENT", pendingIntent);
                    startService(intent);
                }
                break;
            case ITEM_DOWNLOAD:
                if (audioCacheService != null) {
                    audioCacheService.queueDownload(getCurrentFile(), false);
                } else {
                    Intent intent = new Intent("com.mivorio.dev661033.app945972.AudioCache.action.DOWNLOAD", null,
                            getApplicationContext(), AudioCacheService.class);
                    intent.putExtra("com.mivorio.dev661033.app945972.extra.FROM_URI", getCurrentFile());
                    intent.putExtra("com.mivorio.dev661033.app945972.extra.AUTOPLAY", false);
                    startService(intent);
                }
                return true;
            case ITEM_CANCEL_DOWNLOAD:
                if (audioCacheService != null) {
                    audioCacheService.cancelDownload(getCurrentFile());
                }
                return true;
            case ITEM_PAUSE:
                // Checks again at selection time, since playback may have moved on after the menu
                // was built.
                if (isCurrentTrackActive())
                    pausePlayback();
                return true;
            case ITEM_STOP:
                if (isPlayingPlaylist()) {
                    Intent intent = new Intent("com.mivorio.dev661033.app945972.audio.action.STOP", null,
                            getApplicationContext(), AudioService.class);

                    startService(intent);
                }
                return true;
            case ITEM_REWIND:
                if (isPlayingPlaylist()) {
                    // Rewind resets the playlist's current item in the player and cache. The bar
                    // is zeroed only if that item is the shown one.
                    audioService.seekTo(0);
                    if (audioCacheService != null && playlist != null) {
                        AudioItem playlistItem = playlist.getCurrentItem();
                        if (playlistItem != null) {
                            audioCacheService.setProgress(playlistItem.url, 0);
                        }
                    }
                    if (getSeekBar() != null && isCurrentTrackActive()) {
                        seekBar.setProgress(0);
                        setCurrentTimeText("0:00");
                    }
                }
                return true;
            case ITEM_DELETE:
                if (audioCacheService != null) {
                    audioCacheService.deleteCachedFile(getCurrentFile());
                } else {
                    Intent intent = new Intent("com.mivorio.dev661033.app945972.AudioCache.action.DELETE", null,
                            getApplicationContext(), AudioCacheService.class);
                    intent.putExtra("com.mivorio.dev661033.app945972.extra.FROM_URI", getCurrentFile());
                    startService(intent);
                }
                return true;
            default:
                return super.onContextItemSelected(item);
        }
        String activity_title = getActivityTitleForAnalytics();
        return true;
    }

    /**
     * Pauses only when the service is on this exact track. The cache state is set to PAUSED before
     * the PAUSE intent, so a status lookup during the switch already reads paused.
     */
    private void pausePlayback() {
        if (audioService != null && playlist != null &&
                playlist.isSamePlaylist(audioService.getPlaylist()) && audioService.currentIndex == trackIndex) {
            if (audioCacheService != null)
                audioCacheService.setState(getCurrentFile(), CacheItem.CacheStatus.PAUSED);
            Intent intent = new Intent("com.mivorio.dev661033.app945972.audio.action.PAUSE", null,
                    getApplicationContext(), AudioService.class);

            startService(intent);
        }
    }

    /**
     * Recomputes the goto and cache items from scratch on each menu preparation. Goto also needs a
     * real current index (not -1) that differs from the shown one. The cache items need downloads
     * enabled, the cache service and a playlist, and are hidden otherwise.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        if (gotoCurrentItem != null) {
            if (playlist != null && audioService != null) {
                boolean visible = playlist.isSamePlaylist(audioService.getPlaylist());
                int current = playlist.getCurrentIndex();
                gotoCurrentItem.setVisible(visible && (current != -1 && current != trackIndex));
            } else
                gotoCurrentItem.setVisible(false);
        }
        if (downloadsEnabled && audioCacheService != null && playlist != null) {
            String str = getCurrentFile();
            AudioItem audioItem = playlist.getItem(trackIndex);
            boolean canDownload = audioItem != null && audioItem.isRemote() && !audioCacheService.isCached(str);
            if (downloadItem != null) {
                downloadItem.setVisible(canDownload && canDownload(str));
            }
            if (cancelDownloadItem != null) {
                // Unlike updateDownloadMenu, cancel shows here for QUEUED as well as DOWNLOADING,
                // through isDownloading.
                cancelDownloadItem.setVisible(canDownload && isDownloading(str));
            }
            if (deleteItem != null) {
                deleteItem.setVisible(audioItem != null && audioItem.isRemote() && audioCacheService.isCached(getCurrentFile()));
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

    /**
     * Handles the toolbar actions. Download, cancel and delete mirror the context-menu entries,
     * using direct service calls when bound or intents to AudioCacheService otherwise. Rewind and
     * stop only act when the service holds our playlist.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem menuItem) {
        Intent intent;
        switch (menuItem.getItemId()) {
            case R.id.goto_current_track:
                String error = null;
                if (playlist != null) {
                    // Shadows the field; showTrack then sets the field to the playlist's current
                    // index.
                    int trackIndex = playlist.getCurrentIndex();
                    if (trackIndex != -1) {
                        showTrack(trackIndex);
                        return true;
                    } else
                        error = getString(R.string.no_current_track);
                } else
                    error = getString(R.string.error_no_playlist);
                Toast.makeText(this, error, Toast.LENGTH_LONG).show();
                return true;
            case R.id.download:
                if (audioCacheService != null) {
                    audioCacheService.queueDownload(getCurrentFile(), false);
                } else {
                    intent = new Intent("com.mivorio.dev661033.app945972.AudioCache.action.DOWNLOAD", null,
                            getApplicationContext(), AudioCacheService.class);
                    intent.putExtra("com.mivorio.dev661033.app945972.extra.FROM_URI", getCurrentFile());
                    intent.putExtra("com.mivorio.dev661033.app945972.extra.AUTOPLAY", false);
                    startService(intent);
                }
                return true;
            case R.id.cancel_download:
                if (audioCacheService != null) {
                    audioCacheService.cancelDownload(getCurrentFile());
                }
                return true;
            case R.id.delete:
                if (audioCacheService != null) {
                    audioCacheService.deleteCachedFile(getCurrentFile());
                } else {
                    intent = new Intent("com.mivorio.dev661033.app945972.AudioCache.action.DELETE", null,
                            getApplicationContext(), AudioCacheService.class);
                    intent.putExtra("com.mivorio.dev661033.app945972.extra.FROM_URI", getCurrentFile());
                    startService(intent);
                }
                return true;
            case R.id.rewind:
                if (isPlayingPlaylist()) {
                    audioService.seekTo(0);
                    if (audioCacheService != null && playlist != null) {
                        AudioItem audioItem = playlist.getCurrentItem();
                        if (audioItem != null) {
                            audioCacheService.setProgress(audioItem.url, 0);
                        }
                    }
                    if (getSeekBar() != null && isCurrentTrackActive()) {
                        seekBar.setProgress(0);
                        setCurrentTimeText("0:00");
                    }
                }
                return true;
            case R.id.stop:
                if (isPlayingPlaylist()) {
                    Intent stopIntent = new Intent("com.mivorio.dev661033.app945972.audio.action.STOP", null,
                            getApplicationContext(), AudioService.class);

                    startService(stopIntent);
                }
                return true;
            case R.id.preferences:
                intent = new Intent(this, PodcastPreferences.class);
                startActivity(intent);
                return true;
            case R.id.share:
                String shareString = "";
                String shareText = getTitle().toString();
                if (playlist != null) {
                    AudioItem item = playlist.getItem(trackIndex);
                    if (item != null) {
                        String title = item.title;
                        String artist = item.artist;
                        String album = item.album;
                        String dateTimeString = item.date;
                        boolean validArtist = artist != null && artist.length() > 0;
                        boolean validAlbum = album != null && album.length() > 0;
                        boolean validDate = dateTimeString != null && dateTimeString.length() > 0;
                        // Builds "title (artist, album, date)" from whichever parts are present,
                        // then appends the URL. For example, a title, artist and album with no
                        // date give "title (artist, album) url". A date that does not parse is
                        // left out.
                        if (validArtist || validAlbum || validDate) {
                            String attrString = title + " (";
                            Date date;
                            if (validArtist) {
                                attrString += artist;
                                if (validAlbum) {
                                    attrString += ", " + album;
                                }
                                if (validDate) {
                                    date = DateParser.parse(dateTimeString);
                                    if (date != null) {
                                        attrString += ", " + DateUtils.formatDateTime(this,
                                                date.getTime(), DateUtils.FORMAT_SHOW_DATE |
                                                        DateUtils.FORMAT_ABBREV_ALL);
                                    }
                                }
                            } else if (validAlbum) {
                                attrString += album;
                                if (validDate) {
                                    date = DateParser.parse(dateTimeString);
                                    if (date != null) {
                                        attrString += ", " + DateUtils.formatDateTime(this,
                                                date.getTime(), DateUtils.FORMAT_SHOW_DATE |
                                                        DateUtils.FORMAT_ABBREV_ALL);
                                    }
                                }
                            } else if (validDate) {
                                date = DateParser.parse(dateTimeString);
                                if (date != null) {
                                    attrString += DateUtils.formatDateTime(this, date.getTime(),
                                            DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL);
                                }
                            }
                            title = attrString + ")";
                        }
                        shareString = title + " " + item.url;
                    }
                    // With a playlist, the share text is replaced by the built string; without
                    // one, the activity title is shared.
                    shareText = shareString;
                }
                Intent sendIntent = new Intent();
                sendIntent.setAction(Intent.ACTION_SEND);
                sendIntent.setType("text/plain");
                // Sends plain text through the standard share chooser, wrapped in the listening_to
                // format.
                sendIntent.putExtra(Intent.EXTRA_TEXT, getString(R.string.listening_to, shareText));
                startActivity(sendIntent);
                return true;
            default:
                return super.onOptionsItemSelected(menuItem);
        }
    }

    /**
     * Static, so one checker serves all instances; isParentReachable queries it.
     */
    private static MivorioActivity.ParentReachabilityChecker navigationHelper =
            new MivorioActivity.ParentReachabilityChecker();

    @Override
    public void onBackPressed() {
        finish();
        super.onBackPressed();
    }

    /**
     * Reuses this activity for a new episode request. The manager's current playlist is adopted if
     * one exists, and the new TRACK_INDEX is shown; -1 leaves the current episode in place.
     */
    @Override
    protected void onNewIntent(Intent newIntent) {
        if (newIntent != null) {
            setIntent(newIntent);
            Playlist current = Podcast36448_PlaylistManager.getCurrentPlaylist();
            if (current != null)
                playlist = current;
            int trackIndex = newIntent.getIntExtra("TRACK_INDEX", -1);
            if (trackIndex != -1)
                showTrack(trackIndex);
        }
    }

    /**
     * Resolves the playlist and shows either the remembered index or the intent's TRACK_INDEX,
     * then reads the play mode. It binds the audio service, then starts and binds the cache
     * service, registers each receiver once and finally refreshes progress. Binding is
     * asynchronous, so the connection callbacks repeat the refresh once the services arrive.
     */
    @Override
    protected void onStart() {
        super.onStart();

        if (playlist == null) {
            playlist = Podcast36448_PlaylistManager.getCurrentPlaylist();
        }
        if (playlist != null) {
            int trackIndex = -1;
            if (this.trackIndex != -1) {
                trackIndex = this.trackIndex;
                showTrack(trackIndex);
            } else {
                Intent intent = getIntent();
                if (intent != null) {
                    trackIndex = intent.getIntExtra("TRACK_INDEX", -1);
                    if (trackIndex != -1)
                        showTrack(trackIndex);
                }
            }
        }
        playerMode = PodcastPreferences.getDefaultPlayMode(this);
        // The audio service is only bound here, with BIND_AUTO_CREATE; it is explicitly started
        // later by startAudioService when something is played.
        if (!audioBound && !bindingAudio) {
            bindingAudio = true;
            Intent intent = new Intent("com.mivorio.dev661033.app945972.audio.action.START", null,
                    getApplicationContext(), AudioService.class);
            intent.putExtra("com.mivorio.dev661033.app945972.extra.PLAYER_TYPE", 2);
            bindService(intent, audioConnection, Context.BIND_AUTO_CREATE);
        }
        if (!cacheBound && !cacheBinding) {
            // Start the cache service and bind to it
            cacheBinding = true;
            Intent intent = new Intent("com.mivorio.dev661033.app945972.AudioCache.action.START", null,
                    getApplicationContext(), AudioCacheService.class);
            // The cache service is started as well as bound, so it can keep downloading after
            // onStop unbinds.
            startService(intent);
            bindService(intent, cacheConnection, Context.BIND_AUTO_CREATE | Context.BIND_IMPORTANT);
        } else if (cacheBound && audioCacheService != null) {
            audioCacheService.selectFile("audio_cache.dat");
            audioCacheService.loadFromStorage("Podcast36448_cache.dat");
        }
        // Each receiver is created only when its field is null; onStop nulls the fields, so each
        // start registers exactly one of each.
        if (audioReceiver == null) {
            IntentFilter intentFilter = new IntentFilter("com.mivorio.dev661033.app945972.broadcast.STATE_CHANGED");
            intentFilter.addAction("com.mivorio.dev661033.app945972.broadcast.NOW_PLAYING_TEXT_CHANGED");
            intentFilter.addAction("com.mivorio.dev661033.app945972.broadcast.POSITION_CHANGED");
            intentFilter.addAction("com.mivorio.dev661033.app945972.broadcast.TRACK_CHANGED");
            intentFilter.addAction("com.mivorio.dev661033.app945972.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            audioReceiver = new AudioServiceReceiver();
            if (audioReceiver != null)
                broadcastManager.registerReceiver(audioReceiver, intentFilter);
        }
        if (downloadReceiver == null) {
            IntentFilter intentFilter = new IntentFilter("com.mivorio.dev661033.app945972.FileDownloader.broadcast.DOWNLOADED");
            intentFilter.addAction("com.mivorio.dev661033.app945972.FileDownloader.broadcast.PROGRESS");
            intentFilter.addAction("com.mivorio.dev661033.app945972.FileDownloader.broadcast.CANCELLED");
            intentFilter.addAction("com.mivorio.dev661033.app945972.FileDownloader.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            downloadReceiver = new FileDownloaderReceiver();
            if (downloadReceiver != null)
                broadcastManager.registerReceiver(downloadReceiver, intentFilter);
        }
        if (cacheReceiver == null) {
            IntentFilter intentFilter = new IntentFilter("com.mivorio.dev661033.app945972.AudioCache.broadcast.DOWNLOADED");
            intentFilter.addAction("com.mivorio.dev661033.app945972.AudioCache.broadcast.LOADED");
            intentFilter.addAction("com.mivorio.dev661033.app945972.AudioCache.broadcast.DOWNLOADING");
            intentFilter.addAction("com.mivorio.dev661033.app945972.AudioCache.broadcast.STATUS_CHANGE");
            intentFilter.addAction("com.mivorio.dev661033.app945972.AudioCache.broadcast.ALREADY_IN_CACHE");
            intentFilter.addAction("com.mivorio.dev661033.app945972.AudioCache.broadcast.DELETED");
            intentFilter.addAction("com.mivorio.dev661033.app945972.AudioCache.broadcast.CANCELLED");
            intentFilter.addAction("com.mivorio.dev661033.app945972.AudioCache.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            cacheReceiver = new AudioCacheServiceReceiver();
            if (cacheReceiver != null)
                broadcastManager.registerReceiver(cacheReceiver, intentFilter);
        }

        // Returns early when the audio service is not yet connected; the connection callback calls
        // it again.
        refreshProgress();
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
    public void onSaveInstanceState(Bundle savedInstanceState) {
        super.onSaveInstanceState(savedInstanceState);
        // Read back in onCreate; onStart then shows the episode once the playlist is available.
        savedInstanceState.putInt("Track", trackIndex);
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    @Override
    protected void onStop() {
        // The cache is saved before unbinding because audioCacheService is set to null a few lines
        // later.
        super.onStop();
        // Make sure everything is saved on exit
        AudioCacheService.saveCache(this, audioCacheService);
        // Unbind & unregister
        if (audioBound || bindingAudio) {
            unbindService(audioConnection);
            audioBound = false;
            bindingAudio = false;
            audioService = null;
        }
        if (cacheBound || cacheBinding) {
            unbindService(cacheConnection);
            cacheBound = false;
            cacheBinding = false;
            audioCacheService = null;
        }
        if (audioReceiver != null) {
            broadcastManager.unregisterReceiver(audioReceiver);
            audioReceiver = null;
        }
        if (downloadReceiver != null) {
            broadcastManager.unregisterReceiver(downloadReceiver);
            downloadReceiver = null;
        }
        if (cacheReceiver != null) {
            broadcastManager.unregisterReceiver(cacheReceiver);
            cacheReceiver = null;
        }
        // Stops the blink so the time text is visible when the screen returns. The cached views
        // are cleared so the next start looks them up again.
        stopBlink();
        statusText = null;
        seekBar = null;
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        // Retries the ad into the same container once a delayed load is signalled.
        AdLoader.loadAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));
    }

    /**
     * -1 means no swatch colour: the control panel and header keep their backgrounds, and
     * applyToolbarColor falls back to the theme colour.
     */
    @Override
    protected void onToolbarSwatchReady(int swatchColor, int swatchTitleTextColor) {
        if (swatchColor != -1) {
            toolbarColor = swatchColor;

            LinearLayout panel_layout = (LinearLayout) findViewById(R.id.music_controls);
            if (panel_layout != null)
                panel_layout.setBackgroundColor(toolbarColor);

            LinearLayout header_layout = (LinearLayout) findViewById(R.id.episode_header);
            if (header_layout != null)
                header_layout.setBackgroundColor(toolbarColor);
        }
        applyToolbarColor(swatchTitleTextColor);
    }

    /**
     * Picks the tint: -1 resolves the text colour of the toolbar theme attribute. If that
     * attribute is missing, toolbarTint keeps its previous value. The tint then colours the play
     * and pause icons and the time, status, track and date texts.
     */
    private void applyToolbarColor(int swatchTitleTextColor) {
        if (swatchTitleTextColor == -1) {
            int swatch_theme_id = ThemeAttributes.getResourceId(
                    Podcast36448_Episode.this, R.attr.toolbar_theme);
            if (swatch_theme_id != 0) {
                swatchTitleTextColor = ThemeAttributes.getTextColor(
                        ThemeAttributes.wrapTheme(Podcast36448_Episode.this, swatch_theme_id));
                toolbarTint = swatchTitleTextColor;
            }
        } else {
            toolbarTint = swatchTitleTextColor;
        }

        ImageView play = (ImageView) findViewById(R.id.play);
        if (play != null) {
            // SRC_IN replaces the icon's colour with the tint while keeping its shape.
            play.setColorFilter(toolbarTint, PorterDuff.Mode.SRC_IN);
        }
        ImageView pause = (ImageView) findViewById(R.id.pause);
        if (pause != null) {
            pause.setColorFilter(toolbarTint, PorterDuff.Mode.SRC_IN);
        }

        TextView currentTime = (TextView) findViewById(R.id.time_current);
        if (currentTime != null) {
            currentTime.setTextColor(toolbarTint);
        }
        TextView statusText = (TextView) findViewById(R.id.status_text);
        if (statusText != null) {
            statusText.setTextColor(toolbarTint);
        }
        TextView totalTime = (TextView) findViewById(R.id.time_total);
        if (totalTime != null) {
            totalTime.setTextColor(toolbarTint);
        }

        TextView trackText = (TextView) findViewById(R.id.track_text);
        if (trackText != null) {
            trackText.setTextColor(toolbarTint);
        }

        TextView dateText = (TextView) findViewById(R.id.date_text);
        if (dateText != null) {
            dateText.setTextColor(toolbarTint);
        }
    }

    /**
     * Follows audio-service broadcasts. State changes update the controls only for our player
     * type, on the shown track and the same item. Any other state change resets the progress and
     * shows the play button. Position changes move the bar and save the position. Track changes
     * follow the service when it plays our playlist. Errors show the ERROR label.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, final Intent intent) {
            String action = intent.getAction();
            // Look for changes in playback state and/or changes in the currently active item
            if ("com.mivorio.dev661033.app945972.broadcast.STATE_CHANGED".equals(action)) {
                String stateString = intent.getStringExtra("com.mivorio.dev661033.app945972.extra.STATE");
                int playerType = intent.getIntExtra("com.mivorio.dev661033.app945972.extra.PLAYER_TYPE", 0);
                AudioItem item = intent.getParcelableExtra("com.mivorio.dev661033.app945972.extra.CURRENT_ITEM");
                // Starts as true, so any broadcast that is not about this track falls through to
                // the reset below. For example, the service switching to another playlist clears
                // the bar and shows the play button.
                boolean currentItemChanged = true;
                if (playerType == 2 && playlist != null) {
                    if (item != null && playlist.getCurrentIndex() == trackIndex) {
                        currentItemChanged = !item.isSameAs(playlist.getCurrentItem());
                        if (!currentItemChanged) {
                            // The STATE extra must be a PlaybackState constant name, or valueOf
                            // throws.
                            AudioService.PlaybackState newState = AudioService.PlaybackState.valueOf(stateString);
                            updateControls(newState == AudioService.PlaybackState.Playing);
                            if (newState == AudioService.PlaybackState.Playing) {
                                refreshProgress();
                                stopBlink();
                                CacheItem.CacheStatus cacheStatus = resolveCacheState(getCurrentFile(), CacheItem.CacheStatus.PLAYING);
                                showCacheStatus(cacheStatus);
                            } else if (newState == AudioService.PlaybackState.Paused) {
                                startBlink();
                                CacheItem.CacheStatus cacheStatus = CacheItem.CacheStatus.PAUSED;
                                showCacheStatus(cacheStatus);
                            } else if (newState == AudioService.PlaybackState.Stopped) {
                                resetProgress();
                                stopBlink();
                                CacheItem.CacheStatus cacheStatus = resolveCacheState(getCurrentFile(), CacheItem.CacheStatus.STOPPED);
                                showCacheStatus(cacheStatus);
                            } else if (newState == AudioService.PlaybackState.Preparing) {
                                stopBlink();
                                if (playlist != null) {
                                    AudioItem currentAudioItem = playlist.getItem(trackIndex);
                                    if (currentAudioItem != null) {
                                        if (currentAudioItem.isRemote()) {
                                            // Only show if accessing remotely
                                            boolean cached = audioCacheService != null &&
                                                    audioCacheService.isCached(currentAudioItem.url);
                                            if (!cached)
                                                setStatusMessage(getString(R.string.buffering));
                                        }
                                    }
                                }
                            }

                            AudioService.PlaybackState cur_playback_state = AudioService.PlaybackState.valueOf(stateString);
                            // Only the start of playback can make the service's index differ from
                            // the shown one, so only then is the goto item rechecked.
                            if (cur_playback_state == AudioService.PlaybackState.Playing) {
                                updateGotoMenu();
                            }
                        }
                    }
                }
                if (currentItemChanged) {
                    resetProgress();
                    updateControls(false);
                    stopBlink();
                }
            } else if ("com.mivorio.dev661033.app945972.broadcast.POSITION_CHANGED".equals(action)) {
                // Show time update for current track -- as it plays or as the seek bar is changed
                final String file = intent.getStringExtra("com.mivorio.dev661033.app945972.extra.FILE");
                // isCurrentFile ignores positions for other files, so the shown bar never jumps to
                // another episode's time.
                if (isCurrentFile(file)) {
                    final int position = intent.getIntExtra("com.mivorio.dev661033.app945972.extra.SEEK_POSITION", 0);
                    if (getSeekBar() != null) {
                        seekBar.setProgress(position);
                        setCurrentTimeText(TimeFormatter.formatMillis(position));
                    }
                    // Saving each reported position keeps the resume point current, so reopening
                    // the episode restores it.
                    if (audioCacheService != null)
                        audioCacheService.setProgress(file, position);
                }
            } else if ("com.mivorio.dev661033.app945972.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                // Nothing to update here
            } else if ("com.mivorio.dev661033.app945972.broadcast.TRACK_CHANGED".equals(action)) {
                int trackIndex = intent.getIntExtra("com.mivorio.dev661033.app945972.extra.TRACK_INDEX", -1);
                // Follows the service to a new track only when it plays our playlist and the index
                // actually differs.
                if (trackIndex != Podcast36448_Episode.this.trackIndex && isPlayingPlaylist()) {
                    showTrack(trackIndex);
                }
            } else if ("com.mivorio.dev661033.app945972.broadcast.ERROR".equals(action)) {
                if (audioService != null) {
                    showCacheStatus(CacheItem.CacheStatus.ERROR);
                }
            }
        }
    }

    /**
     * audioBound is true after a successful connection; bindingAudio is true from bindService
     * until onStop. Together they prevent double binding and let onStop unbind in either case.
     */
    private boolean audioBound = false, bindingAudio = false;
    private AudioService audioService;

    /**
     * Same roles as the audio flags, for the cache connection.
     */
    private boolean cacheBound, cacheBinding;
    private AudioCacheService audioCacheService;

    /**
     * Ids of the context-menu entries built in onCreateContextMenu and dispatched in
     * onContextItemSelected.
     */
    private final static int ITEM_DOWNLOAD_AND_PLAY = 11;
    private final static int ITEM_DOWNLOAD = 12;
    private final static int ITEM_CANCEL_DOWNLOAD = 13;
    private final static int ITEM_STREAM = 14;
    private final static int ITEM_PLAY = 15;
    private final static int ITEM_PAUSE = 16;
    private final static int ITEM_STOP = 17;
    private final static int ITEM_REWIND = 18;
    private final static int ITEM_DELETE = 19;

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Podcast Episode";
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Podcast36448_activity_title);
    }

    /**
     * Returns the cache state of file, with NONE replaced by defaultState. For example, a file
     * never cached yields NONE, so a default of PLAYING is returned, while a DOWNLOADED file stays
     * DOWNLOADED. Without the cache service the default is always returned.
     */
    private CacheItem.CacheStatus resolveCacheState(String file, CacheItem.CacheStatus defaultState) {
        CacheItem.CacheStatus cacheStatus = CacheItem.CacheStatus.NONE;
        if (audioCacheService != null)
            cacheStatus = audioCacheService.getState(file);
        if (cacheStatus == CacheItem.CacheStatus.NONE)
            cacheStatus = defaultState;
        return cacheStatus;
    }
}

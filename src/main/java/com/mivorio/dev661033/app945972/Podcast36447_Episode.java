/*
 * Shows one episode of a shared podcast playlist and lets the user play, stream, download, delete,
 * share and seek it through two bound services, an audio player and an audio cache. onStart loads
 * the shared playlist, shows the chosen track, binds both services and registers three local
 * broadcast receivers, and onStop saves the cache and undoes all of that, so every service or
 * receiver reference is null between stop and the next start. State is shared through playlist and
 * trackIndex: getCurrentFile derives the shown episode's URL from them, and every receiver ignores
 * events whose URL differs from it. Service callbacks and broadcasts feed the same few helpers,
 * which rewrite the status line, seek bar, play/pause buttons and menu item visibility.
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
 * Screen for a single episode, built on MivorioActivity hooks: setContentView chooses the layout,
 * onToolbarSwatchReady supplies colours, and the analytics and navigation overrides near the end
 * answer the base class's queries.
 */
public class Podcast36447_Episode extends MivorioActivity {

    /**
     * Static, so one value is shared by every instance; it gates the download entries in both the
     * options menu and the context menu, and no code in this class assigns it.
     */
    private static boolean downloadAllowed = true;
    /**
     * Shared static helper that isParentReachable asks with the key "material"; holding it in a
     * static field means one instance serves every episode screen.
     */
    private static MivorioActivity.ParentReachabilityChecker navHelper =
            new MivorioActivity.ParentReachabilityChecker();
    /**
     * -1 means not yet resolved; onCreate looks the value up once by resource name, and showTrack
     * passes it to ResourceNames.getName.
     */
    int themeIndex = -1;
    /**
     * Index into playlist of the shown episode, -1 while none is shown. Only showTrack changes it
     * after creation, and only when the playlist has an item at the new index, so a rejected index
     * leaves the previous track on screen. onSaveInstanceState stores it under "Track".
     */
    private int trackIndex = -1;
    /**
     * Null until onStart, onNewIntent or the audio connection supplies one. The audio connection
     * may replace it with the service's own Playlist object, so current-index changes made by the
     * service then show up here too.
     */
    private Playlist playlist = null;
    private boolean showShareAction = true;
    /**
     * Mode used by the play button and by the context menu's play entry; onStart rereads it from
     * PodcastPreferences on every start, so a preference changed elsewhere takes effect when the
     * user comes back.
     */
    private PlayMode playMode = PlayMode.STREAM;
    /**
     * Looks the seek bar up only when the field is empty; onStop clears the field, so the first
     * call after a restart finds the view again. Callers check the returned value and then use the
     * field directly.
     */
    private SeekBar getSeekBar() {
        if (seekBar == null)
            seekBar = (SeekBar)findViewById(R.id.seekbar);
        return seekBar;
    }
    /**
     * Created in a field initialiser, so it posts to the looper of the thread that builds the
     * activity; it is used only to restore the status line some seconds after a cached file is
     * deleted.
     */
    private final Handler handler = new Handler();
    private AudioServiceReceiver audioServiceReceiver;
    private LocalBroadcastManager localBroadcastManager;
    private AudioService audioService;
    /**
     * audioBound is true only after a connection delivered a non-null service; audioBinding is set
     * as soon as bindService is called. onStop unbinds when either is set, and onStart binds only
     * when neither is set.
     */
    private boolean audioBound;
    private boolean audioBinding;
    private AudioCacheService audioCacheService;
    /**
     * Same pair for the cache service; unlike the audio side, the connection callback sets
     * cacheServiceBound even when the binder's reference yields null.
     */
    private boolean cacheServiceBound;
    private boolean cacheServiceBinding;
    /**
     * Captured in onCreateOptionsMenu and null until the menu exists; updateGotoItem and
     * updateCacheMenu skip any item that is still null.
     */
    private MenuItem gotoCurrentItem;
    private MenuItem downloadItem;
    private MenuItem cancelDownloadItem;
    private MenuItem deleteItem;
    private TextView statusText;
    private android.widget.SeekBar seekBar;
    private FileDownloaderReceiver fileDownloaderReceiver;
    private PlayClickListener playClickListener = new PlayClickListener();
    private PauseClickListener pauseClickListener = new PauseClickListener();
    private ProgressBar downloadProgress;
    private TextView timeTotalText;
    /**
     * Starting accent used until applyColor replaces it with a theme colour or the toolbar's
     * accent.
     */
    private int accentColor = 0xDFFFFFFF;
    private AudioCacheServiceReceiver audioCacheReceiver;
    private TextView timeCurrentText;
    /**
     * Flipped by the blink runnable on each tick, so the current-time text alternates between
     * visible and invisible.
     */
    private boolean blinkVisible;
    private ImageButton playButton;
    private ImageButton pauseButton;
    private View buttonsView;
    private int swatchColor;
    /**
     * Receives the audio service and reconciles its playlist with this screen's: the screen either
     * adopts the service's copy, installs its own, or leaves a busy service alone. It then
     * refreshes the seek bar and menu.
     */
    private ServiceConnection audioConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            // If the binder's reference yields null, return before setting audioBound, so later
            // checks treat the audio service as unavailable. audioBinding stays set, so onStop
            // still unbinds.
            audioService = (AudioService) ((ServiceBinder) service).serviceReference.get();
            if (audioService == null)
                return;
            audioBound = true;
            updateSeekBar();
            // This screen already has a playlist. If the service holds a non-empty playlist that
            // is the same one, the service's object is adopted so both share current index and
            // state; if it holds another playlist that is preparing, playing or paused, that
            // session is kept; otherwise this playlist is installed with player type 2.
            if (playlist != null) {
                Playlist p = audioService.getPlaylist();
                if (p != null && p.size() != 0) {
                    if (playlist.isSamePlaylist(p)) {
                        playlist = p;
                    } else {
                        AudioService.PlaybackState s = p.playerState;
                        if (s == AudioService.PlaybackState.Preparing || s == AudioService.PlaybackState.Playing
                                || s == AudioService.PlaybackState.Paused) {
                            // another playlist is active; leave it alone
                        } else {
                            audioService.setPlaylist(playlist);
                            audioService.playerType = 2;
                        }
                    }
                } else {
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 2;
                }
                // Menu visibility depends on the service, which was unknown when the menu was last
                // prepared, so it is rebuilt now.
                supportInvalidateOptionsMenu();
                // When the service sits paused on the shown track, the time display stops blinking
                // at once instead of waiting for the next state broadcast.
                if (audioService != null && playlist.getCurrentIndex() == trackIndex
                        && audioService.playbackState == AudioService.PlaybackState.Paused) {
                    AudioItem item = playlist.getCurrentItem();
                    if (item != null && item.isSameAs(audioService.getCurrentItem()))
                        stopBlink();
                }
            } else {
                // This screen has no playlist yet. It takes the service's playlist only if it is
                // non-empty, has player type 2 and names this class as owner, either by exact
                // class name or by the class name containing ownerName, and then shows the
                // playlist's current track.
                Playlist p = audioService.getPlaylist();
                if (p != null && p.size() > 0 && audioService.getPlayerType() == 2) {
                    String className = Podcast36447_Episode.this.getClass().getName();
                    if (className.equals(p.ownerClassName) || className.contains(p.ownerName)) {
                        playlist = p;
                        showTrack(playlist.getCurrentIndex());
                    }
                }
            }
        }
        @Override
        public void onServiceDisconnected(ComponentName name) {
            // Clearing both fields makes every later check treat the audio service as gone until a
            // new connection arrives.
            audioBound = false;
            audioService = null;
        }
    };
    /**
     * Receives the cache service, selects "audio_cache.dat", loads "Podcast36447_cache.dat", then
     * shows the stored status of the shown track. The saved position is restored only when the
     * audio service is not already on this track, because then the live player position from
     * updateSeekBar is the one to show.
     */
    private ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            audioCacheService = (AudioCacheService) ((ServiceBinder) service).serviceReference.get();
            cacheServiceBound = true;
            if (audioCacheService != null) {
                audioCacheService.selectFile("audio_cache.dat");
                audioCacheService.loadFromStorage("Podcast36447_cache.dat");
                if (playlist != null) {
                    AudioItem i = playlist.getItem(trackIndex);
                    if (i != null) {
                        updateStatus(i.url);
                        if (audioService == null || !(playlist.isSamePlaylist(audioService.getPlaylist())
                                && audioService.currentIndex == trackIndex))
                            restoreProgress(i.url);
                    }
                    updateCacheMenu();
                }
            }
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            cacheServiceBound = false;
            audioCacheService = null;
        }
    };

    /**
     * Adds a context menu entry only when no entry with that id exists yet, so a menu built by the
     * base class or by an earlier pass gets no duplicates. Every entry goes in group 0 with order
     * 0.
     */
    private static void addMenuItem(ContextMenu menu, int id, int stringResId) {
        MenuItem existing = menu.findItem(id);
        if (existing == null)
            menu.add(0, id, 0, stringResId);
    }

    /**
     * The cache's stored state wins over the state implied by a playback event, except when the
     * cache knows nothing (NONE) or is unbound. Example: a PLAYING event for a file the cache
     * marks DOWNLOADED shows DOWNLOADED; for a file with state NONE it shows PLAYING.
     */
    private CacheItem.CacheStatus resolveStatus(String file, CacheItem.CacheStatus eventStatus) {
        CacheItem.CacheStatus s = audioCacheService != null ?
                audioCacheService.getState(file) :
                CacheItem.CacheStatus.NONE;
        return s != CacheItem.CacheStatus.NONE ? s : eventStatus;
    }

    /**
     * A color of -1 means "use the text colour of the toolbar theme"; if that theme attribute
     * resolves to resource id 0, the previous accentColor is kept. The chosen colour tints the
     * play and pause icons and the five text views of the controls, skipping any view missing from
     * the layout.
     */
    private void applyColor(int color) {
        if (color == -1) {
            int resId = ThemeAttributes.getResourceId(this, R.attr.toolbar_theme);
            if (resId != 0)
                accentColor = ThemeAttributes.getTextColor(ThemeAttributes.wrapTheme(this, resId));
        } else {
            accentColor = color;
        }
        ImageView icon = (ImageView)findViewById(R.id.play);
        if (icon != null)
            icon.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
        icon = (ImageView)findViewById(R.id.pause);
        if (icon != null)
            icon.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
        TextView text = (TextView)findViewById(R.id.time_current);
        if (text != null)
            text.setTextColor(accentColor);
        text = (TextView)findViewById(R.id.status_text);
        if (text != null)
            text.setTextColor(accentColor);
        text = (TextView)findViewById(R.id.time_total);
        if (text != null)
            text.setTextColor(accentColor);
        text = (TextView)findViewById(R.id.track_text);
        if (text != null)
            text.setTextColor(accentColor);
        text = (TextView)findViewById(R.id.date_text);
        if (text != null)
            text.setTextColor(accentColor);
    }

    /**
     * startService runs before bindService so the player is a started service and can outlive this
     * screen's binding. When already bound, no connection callback will come, so the seek bar is
     * refreshed here instead.
     */
    private void startAudio(Intent intent) {
        startService(intent);
        if (!audioBound) {
            audioBinding = true;
            bindService(intent, audioConnection, Context.BIND_AUTO_CREATE);
        } else {
            updateSeekBar();
        }
    }

    /**
     * Starts the shown track according to its source and the requested mode. Local files and
     * assets play directly. A remote non-live item needs the cache service: if already cached it
     * plays from the cache, in STREAM mode it streams, and otherwise it queues a download. Each
     * path records the seek bar position in the cache before acting.
     */
    private void playWithMode(PlayMode mode) {
        if (playlist != null && playlist.isValidIndex(trackIndex)) {
            // The service gets this playlist before the PLAY intent, whose TRACK_INDEX extra is an
            // index into it; with autoStart set the track begins once it is ready.
            if (audioService != null) {
                audioService.setPlaylist(playlist);
                audioService.playerType = 2;
                audioService.setAutoStart(true);
            }
            AudioItem item = playlist.getItem(trackIndex);
            if (item != null) {
                if (!item.isLocalFile() && !item.isAsset()) {
                    if (!item.isLiveStream() && item.isRemote()) {
                        // Remote items depend on the cache for their state and saved position, so
                        // without the cache service the user gets a toast and nothing starts.
                        if (audioCacheService == null) {
                            Toast.makeText(this, R.string.error_unable_to_access_cache, Toast.LENGTH_LONG).show();
                            return;
                        }
                        // Cached copy available: send PLAY with the track index, player type 2 and
                        // the seek bar position. The status shows STREAMING only when the service
                        // is already on this very file and streaming it; otherwise PLAYING.
                        if (audioCacheService.isCached(item.url)) {
                            Intent intent = new Intent("com.mivorio.dev661033.app945972.audio.action.PLAY", null,
                                    this.getApplicationContext(), AudioService.class);
                            intent.putExtra("com.mivorio.dev661033.app945972.extra.TRACK_INDEX", trackIndex);
                            intent.putExtra("com.mivorio.dev661033.app945972.extra.PLAYER_TYPE", 2);
                            int position = getSeekPosition();
                            intent.putExtra("com.mivorio.dev661033.app945972.extra.SEEK_TO", position);
                            audioCacheService.setProgress(item.url, position);
                            setStatusText(audioService != null && isCurrentFile(audioService.getCurrentItem().url)
                                    && audioService.isStreaming() ?
                                    CacheItem.CacheStatus.STREAMING : CacheItem.CacheStatus.PLAYING);
                            startAudio(intent);
                            return;
                        }
                        // Stream without caching first. The status is inverted from the cached
                        // case: PLAYING only if the service is already on this file and playing it
                        // from the cache, otherwise STREAMING.
                        if (mode == PlayMode.STREAM) {
                            Intent intent = new Intent("com.mivorio.dev661033.app945972.audio.action.PLAY", null,
                                    this.getApplicationContext(), AudioService.class);
                            intent.putExtra("com.mivorio.dev661033.app945972.extra.TRACK_INDEX", trackIndex);
                            intent.putExtra("com.mivorio.dev661033.app945972.extra.PLAYER_TYPE", 2);
                            int position = getSeekPosition();
                            intent.putExtra("com.mivorio.dev661033.app945972.extra.SEEK_TO", position);
                            audioCacheService.setProgress(item.url, position);
                            setStatusText(audioService != null && isCurrentFile(audioService.getCurrentItem().url)
                                    && audioService.isPlayingFromCache() ?
                                    CacheItem.CacheStatus.PLAYING : CacheItem.CacheStatus.STREAMING);
                            startAudio(intent);
                            return;
                        }
                        // Neither cached nor STREAM mode, so the episode is downloaded first.
                        // canDownload rejects queued, downloading, downloaded and playing files,
                        // and an empty URL is skipped. The true flag takes the place of the
                        // AUTOPLAY extra that the menu's intent fallback sends as false.
                        if (canDownload(item.url)) {
                            String fromUri = item.url;
                            if (fromUri != null && fromUri.length() > 0) {
                                // Downloads go to external storage; when it is unavailable the
                                // user gets a toast and no download is queued. A failed
                                // queueDownload also ends in a toast.
                                if (StorageUtils.isExternalStorageAvailable()) {
                                    audioCacheService.setProgress(item.url, getSeekPosition());
                                    if (!audioCacheService.queueDownload(fromUri, true))
                                        Toast.makeText(this, R.string.error_unable_to_start_download,
                                                Toast.LENGTH_LONG).show();
                                    return;
                                }
                                Toast.makeText(this, R.string.error_external_storage_not_available,
                                        Toast.LENGTH_LONG).show();
                            }
                        }
                    }
                } else {
                    // Local or asset item: played directly, with no cache lookup. Its position is
                    // stored only when the cache service happens to be bound.
                    Intent intent = new Intent("com.mivorio.dev661033.app945972.audio.action.PLAY", null,
                            this.getApplicationContext(), AudioService.class);
                    intent.putExtra("com.mivorio.dev661033.app945972.extra.TRACK_INDEX", trackIndex);
                    intent.putExtra("com.mivorio.dev661033.app945972.extra.PLAYER_TYPE", 2);
                    int position = getSeekPosition();
                    intent.putExtra("com.mivorio.dev661033.app945972.extra.SEEK_TO", position);
                    if (audioCacheService != null)
                        audioCacheService.setProgress(item.url, position);
                    setStatusText(CacheItem.CacheStatus.PLAYING);
                    startAudio(intent);
                }
            }
        }
    }

    /**
     * Seek bar progress is in milliseconds, because showTrack sets its maximum to duration × 1000.
     * It returns 0 when the bar is missing, so playback then starts from the beginning.
     */
    private int getSeekPosition() {
        if (getSeekBar() != null)
            return seekBar.getProgress();
        return 0;
    }

    /**
     * Builds the views and wires the controls. The playlist is left to onStart, which also shows
     * the track whose index was restored here.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        localBroadcastManager = LocalBroadcastManager.getInstance(this);
        setToolbarTitle(R.string.Podcast36447_activity_title);

        // Replaces the stub with the episode controls layout. NO_ID keeps the inflated root's own
        // id instead of giving it the stub's id.
        ViewStub stub = (ViewStub)findViewById(R.id.music_controls);
        if (stub != null) {
            stub.setLayoutResource(R.layout.episode_controls);
            stub.setInflatedId(ViewStub.NO_ID);
            if (stub.inflate() == null)
                stub.setVisibility(View.GONE);
        }
        // The play button, pause button and the area around them each get a click listener and are
        // registered for a context menu, so a long press on any of them opens the menu built in
        // onCreateContextMenu.
        if (playButton == null)
            playButton = (ImageButton)findViewById(R.id.play);
        if (playButton != null) {
            playButton.setOnClickListener(playClickListener);
            registerForContextMenu(playButton);
        }
        if (pauseButton == null)
            pauseButton = (ImageButton)findViewById(R.id.pause);
        if (pauseButton != null) {
            pauseButton.setOnClickListener(pauseClickListener);
            registerForContextMenu(pauseButton);
        }
        if (buttonsView == null)
            buttonsView = findViewById(R.id.buttons);
        if (buttonsView != null)
            registerForContextMenu(buttonsView);

        // Resolved only once, since themeIndex starts at -1 and nothing resets it.
        if (themeIndex == -1)
            themeIndex = ResourceNames.getId(this, "com.mivorio.dev661033.app945972.Podcast36447");
        if (savedInstanceState != null) {
            // Restores the index saved by onSaveInstanceState; onStart then calls showTrack with
            // it because it is no longer -1.
            trackIndex = savedInstanceState.getInt("Track");
            if (playlist != null && trackIndex != -1)
                showTrack(trackIndex);
        }
        if (playlist != null && trackIndex == -1) {
            // Start by showing indicated track
            Intent intent = getIntent();
            if (intent != null) {
                int index = intent.getIntExtra("TRACK_INDEX", -1);
                playlist = Podcast36447_PlaylistManager.getSharedPlaylist();
                showTrack(index);
            }
        }
        // Loads an ad into the content ad layout; onDelayedAdLoad repeats this when the base class
        // triggers it later.
        LinearLayout layout = (LinearLayout)findViewById(R.id.contentAdLayout);
        AdLoader.loadAd(this, layout);

        // Makes the hardware volume keys adjust the music stream while this screen is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);
        // -1 selects the toolbar theme's text colour until onToolbarSwatchReady passes a real
        // accent.
        applyColor(-1);
    }

    /**
     * Renders the playlist item at index and makes it the shown track, then syncs status,
     * progress, duration, menus and play state with the services. If there is no playlist or no
     * item at index, it returns at once and trackIndex keeps its old value.
     */
    private void showTrack(int index) {
        if (playlist == null)
            return;
        AudioItem item = playlist.getItem(index);
        if (item == null)
            return;
        trackIndex = index;
        String title = item.title;
        String summary = item.description;
        String dateText = "";
        // Parsed dates are shown relative to now, with minute resolution and abbreviated units;
        // for example a date 30 minutes back yields a minutes span, while 90 minutes back yields
        // an hours span. If the date cannot be parsed, the raw string is shown instead.
        if (item.date != null && item.date.length() > 0) {
            Date date = DateParser.parse(item.date);
            Date now = new Date();
            if (date != null) {
                CharSequence relativeDate;
                relativeDate = DateUtils.getRelativeTimeSpanString(date.getTime(), now.getTime(), DateUtils.MINUTE_IN_MILLIS,
                        DateUtils.FORMAT_ABBREV_RELATIVE | DateUtils.FORMAT_ABBREV_MONTH);
                dateText = relativeDate.toString();
            } else {
                dateText = item.date;
            }
        }
        TextView text = (TextView)findViewById(R.id.title_text);
        if (text != null)
            text.setText(title);

        text = (TextView)findViewById(R.id.track_text);
        if (trackIndex != -1 && playlist != null) {
            // Position is shown one-based: trackIndex 0 in a 12-item playlist passes 1 and 12 to
            // the x_of_y string.
            String ofText = getString(R.string.x_of_y, trackIndex + 1, playlist.size());
            if (text != null) {
                text.setText(ofText);
                text.setVisibility(View.VISIBLE);
            }
        } else if (text != null) {
            text.setVisibility(View.GONE);
        }

        text = (TextView)findViewById(R.id.date_text);
        if (dateText != null && dateText.length() > 0) {
            if (text != null) {
                text.setText(dateText);
                text.setVisibility(View.VISIBLE);
            }
        } else if (text != null) {
            text.setVisibility(View.GONE);
        }

        text = (TextView)findViewById(R.id.description_text);
        // Only a null description falls back to the no_description text; an empty description is
        // shown as empty.
        if (text != null)
            text.setText(summary == null ? getString(R.string.no_description) : summary);

        TextView heading = (TextView)findViewById(R.id.artist_heading);
        View line = findViewById(R.id.artist_line);
        TextView artistText = (TextView)findViewById(R.id.artist_text);
        String artist = "";
        if (artist.length() > 0) {
            if (heading != null)
                heading.setVisibility(View.VISIBLE);
            if (line != null)
                line.setVisibility(View.VISIBLE);
            if (artistText != null) {
                artistText.setText(artist);
                artistText.setVisibility(View.VISIBLE);
            }
        } else {
            if (heading != null)
                heading.setVisibility(View.GONE);
            if (line != null)
                line.setVisibility(View.GONE);
            if (artistText != null)
                artistText.setVisibility(View.GONE);
        }
        // Shows the cache state of the new URL and hides any download bar left from the previous
        // track unless this file is downloading. It then moves the seek bar to the saved position,
        // but only if one greater than 0 is stored.
        updateStatus(item.url);
        if (getCacheStatusForFile(item.url) != CacheItem.CacheStatus.DOWNLOADING)
            hideDownloadProgress();
        restoreProgress(item.url);
        // Duration is in seconds and the seek bar works in milliseconds, so 300 s gives a maximum
        // of 300000. A duration of 0 keeps the previous maximum and total time.
        if (item.duration > 0) {
            setTotalTime(TimeFormatter.formatSeconds(item.duration));
            if (getSeekBar() != null)
                seekBar.setMax(item.duration * 1000);
        }
        updateGotoItem();
        updateCacheMenu();
        // Mirrors the service's state with the same mapping as the STATE_CHANGED broadcast:
        // playing and stopped resolve against the cache state, paused shows PAUSED, and preparing
        // shows "buffering" only for a remote file that is not cached.
        if (audioService != null) {
            setPlayPauseVisible(audioService.isPlaying());
            AudioService.PlaybackState s = audioService.getState();
            if (s == AudioService.PlaybackState.Playing) {
                updateSeekBar();
                startBlink();
                String file = getCurrentFile();
                CacheItem.CacheStatus evStatus = CacheItem.CacheStatus.PLAYING;
                CacheItem.CacheStatus resolved = resolveStatus(file, evStatus);
                setStatusText(resolved);
            } else if (s == AudioService.PlaybackState.Paused) {
                stopBlink();
                CacheItem.CacheStatus evStatus = CacheItem.CacheStatus.PAUSED;
                setStatusText(evStatus);
            } else if (s == AudioService.PlaybackState.Stopped) {
                resetSeekBar();
                startBlink();
                String file = getCurrentFile();
                CacheItem.CacheStatus evStatus = CacheItem.CacheStatus.STOPPED;
                CacheItem.CacheStatus resolved = resolveStatus(file, evStatus);
                setStatusText(resolved);
            } else if (s == AudioService.PlaybackState.Preparing) {
                startBlink();
                if (playlist != null) {
                    AudioItem i = playlist.getItem(trackIndex);
                    if (i != null && i.isRemote()) {
                        if(audioCacheService == null || !audioCacheService.isCached(i.url))
                            setStatusMessage(getString(R.string.buffering));
                    }
                }
            }
        }
        getActivityTitleForAnalytics();
        StringBuilder sb = new StringBuilder();
        sb.append("Podcast (").append(ResourceNames.getName(this, themeIndex)).append(")");
    }
    /**
     * Reacts to cache service broadcasts. Apart from LOADED, each branch acts only when the
     * broadcast's URI equals the shown track's URL, and then refreshes the status line and the
     * download, cancel and delete menu items.
     */
    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if ("com.mivorio.dev661033.app945972.AudioCache.broadcast.LOADED".equals(action)) {
                String file = intent.getStringExtra("com.mivorio.dev661033.app945972.extra.FILENAME");
                // Only the two cache files this screen selects and loads can change what the menu
                // shows.
                if (file != null && (file.equals("audio_cache.dat") || file.equals("Podcast36447_cache.dat")))
                    updateCacheMenu();
            } else if ("com.mivorio.dev661033.app945972.AudioCache.broadcast.DOWNLOADING".equals(action)) {
                String fromUri = intent.getStringExtra("com.mivorio.dev661033.app945972.extra.FROM_URI");
                if (fromUri != null && fromUri.length() > 0 && fromUri.equals(getCurrentFile()))
                    updateCacheMenu();
            } else if ("com.mivorio.dev661033.app945972.AudioCache.broadcast.DOWNLOADED".equals(action)
                    || "com.mivorio.dev661033.app945972.AudioCache.broadcast.ALREADY_IN_CACHE".equals(action)) {
                String fromUri = intent.getStringExtra("com.mivorio.dev661033.app945972.extra.FROM_URI");
                // A finished download and a file that was already cached are handled alike: hide
                // the progress bar, mark the file DOWNLOADED and persist that state.
                if (fromUri != null && fromUri.length() > 0 && fromUri.equals(getCurrentFile())) {
                    hideDownloadProgress();
                    updateCacheMenu();
                    setStatusText(CacheItem.CacheStatus.DOWNLOADED);
                    if (audioCacheService != null && playlist != null) {
                        // The value -1 marks "service not on this track". In that case only the
                        // state is stored, and the saved position is left untouched.
                        int progress = isCurrentTrack() ? audioService.getPosition() : -1;
                        if(progress != -1)
                            audioCacheService.setProgressState(fromUri, progress, CacheItem.CacheStatus.DOWNLOADED);
                        else
                            audioCacheService.setState(fromUri, CacheItem.CacheStatus.DOWNLOADED);
                    }
                }
            } else if ("com.mivorio.dev661033.app945972.AudioCache.broadcast.DELETED".equals(action)) {
                // Shows the "deleted" message, then after 4500 ms replaces it with the current
                // status: PLAYING or PAUSED from the player if bound, otherwise the cache state of
                // the shown file. The menu is refreshed at that point too.
                String fromUri = intent.getStringExtra("com.mivorio.dev661033.app945972.extra.FROM_URI");
                if (fromUri != null && fromUri.length() > 0 && fromUri.equals(getCurrentFile())) {
                    setStatusMessage(context.getString(R.string.status_deleted));
                    if (handler != null) {
                        handler.postDelayed(new Runnable() {
                            public void run() {
                                if (audioService != null) {
                                    if (audioService.isPlaying())
                                        setStatusText(CacheItem.CacheStatus.PLAYING);
                                    else if (audioService.isPaused())
                                        setStatusText(CacheItem.CacheStatus.PAUSED);
                                    else if (audioCacheService != null)
                                        setStatusText(audioCacheService.getState(getCurrentFile()));
                                } else if (audioCacheService != null) {
                                    setStatusText(audioCacheService.getState(getCurrentFile()));
                                }
                                updateCacheMenu();
                            }

                        }, 4500);
                    }
                    Toast.makeText(Podcast36447_Episode.this, context.getString(R.string.downloaded_file_deleted), Toast.LENGTH_LONG).show();
                }
            } else if ("com.mivorio.dev661033.app945972.AudioCache.broadcast.CANCELLED".equals(action)) {
                // A cancelled cache job shows CANCELLED and refreshes the menu so the download
                // entry can come back.
                String fromUri = intent.getStringExtra("com.mivorio.dev661033.app945972.extra.FROM_URI");
                if (fromUri != null && fromUri.length() > 0 && fromUri.equals(getCurrentFile())) {
                    setStatusText(CacheItem.CacheStatus.CANCELLED);
                    updateCacheMenu();
                }
            } else if ("com.mivorio.dev661033.app945972.AudioCache.broadcast.ERROR".equals(action)) {
                String fromUri = intent.getStringExtra("com.mivorio.dev661033.app945972.extra.FROM_URI");
                if (fromUri != null && fromUri.length() > 0) {
                    if (fromUri.equals(getCurrentFile())) {
                        // The service's own error text is preferred, wrapped in the error_message
                        // string; without it the generic ERROR label is shown.
                        String message = intent.getStringExtra("com.mivorio.dev661033.app945972.extra.ERROR_MESSAGE");
                        if (message != null && message.length() > 0)
                            setStatusMessage(context.getString(R.string.error_message, message));
                        else
                            setStatusText(CacheItem.CacheStatus.ERROR);
                        updateCacheMenu();
                    }
                }
            } else if ("com.mivorio.dev661033.app945972.AudioCache.broadcast.STATUS_CHANGE".equals(action)) {
                String file = intent.getStringExtra("com.mivorio.dev661033.app945972.extra.FILE");
                if (file != null && file.length() > 0 && file.equals(getCurrentFile())) {
                    // The extra carries an enum constant's name; a name that is not a CacheStatus
                    // constant makes valueOf throw IllegalArgumentException.
                    String statusName = intent.getStringExtra("com.mivorio.dev661033.app945972.extra.STATUS");
                    if (statusName != null) {
                        CacheItem.CacheStatus status = CacheItem.CacheStatus.valueOf(statusName);
                        setStatusText(status);
                        updateCacheMenu();
                    }
                }
            }
        }
    }
    /**
     * Tracks the download of the shown file: byte progress in the status line and the progress
     * bar, plus cancel and error handling. Events for other URLs are ignored.
     */
    public class FileDownloaderReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if ("com.mivorio.dev661033.app945972.FileDownloader.broadcast.PROGRESS".equals(action)) {
                String fromUri = intent.getStringExtra("com.mivorio.dev661033.app945972.extra.FROM_URI");
                if (fromUri != null && fromUri.length() > 0 && fromUri.equals(getCurrentFile())) {
                    long progress = intent.getLongExtra("com.mivorio.dev661033.app945972.extra.PROGRESS_BYTES", 0);
                    long total = intent.getLongExtra("com.mivorio.dev661033.app945972.extra.TOTAL_BYTES", 0);
                    // With a known total, both text and bar are updated; the byte counts are
                    // converted by TimeFormatter.toProgressUnits before they reach the bar. The
                    // bar hides itself once progress reaches the total. With total 0 (unknown
                    // size) only the downloaded byte count is shown.
                    if (total > 0) {
                        String progressText = TimeFormatter.formatDownloadProgress(
                                context, progress, total, context.getString(R.string.downloading_x_of_y_bytesize));
                        setStatusMessage(progressText);
                        int p = TimeFormatter.toProgressUnits(progress);
                        int tot = TimeFormatter.toProgressUnits(total);
                        if (downloadProgress == null)
                            downloadProgress = (ProgressBar)findViewById(R.id.download_progress);
                        if (downloadProgress != null) {
                            downloadProgress.setMax(tot);
                            downloadProgress.setProgress(p);
                            downloadProgress.setVisibility(p < tot ? View.VISIBLE : View.GONE);
                        }
                    } else {
                        String progressText = TimeFormatter.formatBytes(context, progress, context.getString(R.string.downloading_x_bytesize));
                        setStatusMessage(progressText);
                    }
                    updateCacheMenu();
                }
            } else if ("com.mivorio.dev661033.app945972.FileDownloader.broadcast.CANCELLED".equals(action)) {
                String fromUri = intent.getStringExtra("com.mivorio.dev661033.app945972.extra.FROM_URI");
                if (fromUri != null && fromUri.length() > 0 && fromUri.equals(getCurrentFile())) {
                    setStatusText(CacheItem.CacheStatus.CANCELLED);
                    hideDownloadProgress();
                    updateCacheMenu();
                }
            } else if ("com.mivorio.dev661033.app945972.FileDownloader.broadcast.ERROR".equals(action)) {
                String fromUri = intent.getStringExtra("com.mivorio.dev661033.app945972.extra.FROM_URI");
                if (fromUri != null && fromUri.length() > 0) {
                    if (fromUri.equals(getCurrentFile())) {
                        String message = intent.getStringExtra("com.mivorio.dev661033.app945972.extra.ERROR_MESSAGE");
                        if (message != null && message.length() > 0) {
                            setStatusMessage(context.getString(R.string.error_message, message));
                        } else {
                            setStatusText(CacheItem.CacheStatus.ERROR);
                        }
                        // On error the bar is hidden as well, so it does not stay frozen at its
                        // last value.
                        hideDownloadProgress();
                        updateCacheMenu();
                    }
                }
            }
        }

    }

    /**
     * Looks the bar up lazily because it may not have been touched yet, for example when showTrack
     * runs before any progress broadcast.
     */
    private void hideDownloadProgress() {
        if (downloadProgress == null)
            downloadProgress = (ProgressBar)findViewById(R.id.download_progress);
        if (downloadProgress != null)
            downloadProgress.setVisibility(View.GONE);
    }

    /**
     * True only when the bound service holds this same playlist and its own current index is the
     * shown track; used to guard pause, stop, rewind and live position reads.
     */
    private boolean isCurrentTrack() {
        return audioService != null && (playlist != null && playlist.isSamePlaylist(audioService.getPlaylist())
                && audioService.currentIndex == trackIndex);
    }

    /**
     * Follows the player's broadcasts: state changes drive buttons, blink and status; position
     * changes move the seek bar and store progress; track changes move the screen along with the
     * service.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.mivorio.dev661033.app945972.broadcast.STATE_CHANGED".equals(action)) {
                String stateName = intent.getStringExtra("com.mivorio.dev661033.app945972.extra.STATE");
                int type = intent.getIntExtra("com.mivorio.dev661033.app945972.extra.PLAYER_TYPE", 0);
                AudioItem item = intent.getParcelableExtra("com.mivorio.dev661033.app945972.extra.CURRENT_ITEM");
                // A state change counts as this screen's only when it comes from player type 2, a
                // playlist is loaded, the playlist's current index is the shown track, and the
                // broadcast item matches that current item.
                boolean isCurrentTrack = type == 2 && playlist != null && item != null &&
                        playlist.getCurrentIndex() == trackIndex && item.isSameAs(playlist.getCurrentItem());
                if (isCurrentTrack) {
                    // A null or unknown state name would make valueOf throw here.
                    AudioService.PlaybackState state = AudioService.PlaybackState.valueOf(stateName);
                    setPlayPauseVisible(state == AudioService.PlaybackState.Playing);
                    if (state == AudioService.PlaybackState.Playing) {
                        updateSeekBar();
                        startBlink();
                        String file = getCurrentFile();
                        CacheItem.CacheStatus evStatus = CacheItem.CacheStatus.PLAYING;
                        CacheItem.CacheStatus resolved = resolveStatus(file, evStatus);
                        setStatusText(resolved);
                    } else if (state == AudioService.PlaybackState.Paused) {
                        stopBlink();
                        CacheItem.CacheStatus evStatus = CacheItem.CacheStatus.PAUSED;
                        setStatusText(evStatus);
                    } else if (state == AudioService.PlaybackState.Stopped) {
                        resetSeekBar();
                        startBlink();
                        String file = getCurrentFile();
                        CacheItem.CacheStatus evStatus = CacheItem.CacheStatus.STOPPED;
                        CacheItem.CacheStatus resolved = resolveStatus(file, evStatus);
                        setStatusText(resolved);
                    } else if (state == AudioService.PlaybackState.Preparing) {
                        startBlink();
                        if (playlist != null) {
                            AudioItem i = playlist.getItem(trackIndex);
                            if (i != null && i.isRemote()) {
                                if(audioCacheService == null || !audioCacheService.isCached(i.url))
                                    setStatusMessage(getString(R.string.buffering));
                            }
                        }
                    }
                    // When playback starts, the "go to current track" item is re-evaluated, since
                    // the service may now be on a different index than the one shown.
                    AudioService.PlaybackState currentState = AudioService.PlaybackState.valueOf(stateName);
                    if (currentState == AudioService.PlaybackState.Playing)
                        updateGotoItem();
                } else {
                    // Another player or track changed state, so this screen's controls go back to
                    // idle: zero position, play button shown, time blinking.
                    resetSeekBar();
                    setPlayPauseVisible(false);
                    startBlink();
                }
            } else if ("com.mivorio.dev661033.app945972.broadcast.POSITION_CHANGED".equals(action)) {
                String file = intent.getStringExtra("com.mivorio.dev661033.app945972.extra.FILE");
                // Position broadcasts name the file, not the track index; only the shown URL moves
                // the seek bar. The position in milliseconds is also stored in the cache, so the
                // screen can restore it later without the player.
                if (isCurrentFile(file)) {
                    int seekPosition = intent.getIntExtra("com.mivorio.dev661033.app945972.extra.SEEK_POSITION", 0);
                    if (getSeekBar() != null) {
                        seekBar.setProgress(seekPosition);
                        setCurrentTime(TimeFormatter.formatMillis(seekPosition));
                    }
                    if (audioCacheService != null) {
                        audioCacheService.setProgress(file, seekPosition);
                    }
                }
            } else if ("com.mivorio.dev661033.app945972.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                // the now-playing text is not shown here
            } else if ("com.mivorio.dev661033.app945972.broadcast.TRACK_CHANGED".equals(action)) {
                int index = intent.getIntExtra("com.mivorio.dev661033.app945972.extra.TRACK_INDEX", -1);
                // Follow the service to a new track of this playlist only when it differs from
                // the one shown.
                if (index != trackIndex && isPlaylistActive())
                    showTrack(index);
            } else if ("com.mivorio.dev661033.app945972.broadcast.ERROR".equals(action)) {
                // Player errors are shown only while the service is bound, whatever track they
                // concern.
                if (audioService != null)
                    setStatusText(CacheItem.CacheStatus.ERROR);
            }
        }
    }

    /**
     * Free text for the status line, used for byte progress, errors and "buffering"; the view is
     * looked up again after onStop clears the field.
     */
    private void setStatusMessage(String message) {
        if (statusText == null)
            statusText = (TextView)findViewById(R.id.status_text);
        if (statusText != null)
            statusText.setText(message);
    }

    /**
     * STOPPED and READY leave the status line empty; every other state shows its label.
     */
    private void setStatusText(CacheItem.CacheStatus status) {
        if (statusText == null)
            statusText = (TextView)findViewById(R.id.status_text);
        if (statusText != null) {
            if (status == CacheItem.CacheStatus.STOPPED || status == CacheItem.CacheStatus.READY)
                statusText.setText("");
            else
                statusText.setText(status.getLabel(this));
        }
    }

    /**
     * Only a stored position greater than 0 moves the seek bar; a stored 0 leaves the bar where it
     * is instead of resetting it.
     */
    private void restoreProgress(String file) {
        if (audioCacheService != null) {
            int savedPosition = audioCacheService.getProgress(file);
            if(savedPosition > 0) {
                if (getSeekBar() != null) {
                    seekBar.setProgress(savedPosition);
                    setCurrentTime(TimeFormatter.formatMillis(savedPosition));
                }
            }
        }
    }

    /**
     * NONE stands in for every file while the cache service is unbound, so callers compare against
     * DOWNLOADING and similar states without a null check.
     */
    private CacheItem.CacheStatus getCacheStatusForFile(String file) {
        return audioCacheService != null ?
                audioCacheService.getState(file) :
                CacheItem.CacheStatus.NONE;
    }

    private void setTotalTime(String time) {
        if (timeTotalText == null)
            timeTotalText = (TextView)findViewById(R.id.time_total);
        if (timeTotalText != null)
            timeTotalText.setText(time);
    }

    /**
     * Weaker than isCurrentTrack: the service only has to hold this playlist, on any index. That
     * is enough for stop and rewind, which act on whatever track is playing.
     */
    private boolean isPlaylistActive() {
        return audioService != null && (playlist != null && playlist.isSamePlaylist(audioService.getPlaylist()));
    }

    /**
     * Keeps references to the goto, download, cancel and delete items so later code can toggle
     * them without a Menu. When sharing is enabled, the share item is always shown as an action
     * with the share icon; otherwise it is removed.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.podcast_episode_options_menu, menu);

        gotoCurrentItem = menu.findItem(R.id.goto_current_track);
        downloadItem = menu.findItem(R.id.download);
        cancelDownloadItem = menu.findItem(R.id.cancel_download);
        deleteItem = menu.findItem(R.id.delete);
        if (showShareAction) {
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
        return super.onCreateOptionsMenu(inflater, menu, true);
    }

    /**
     * The goto item is visible when the service plays this playlist and the shown track is not the
     * playlist's current one; for example shown index 3 with current index 5 shows it. The menu is
     * invalidated only when visibility actually flips, to avoid needless rebuilds.
     */
    private void updateGotoItem() {
        if (gotoCurrentItem != null) {
            boolean isVisible = gotoCurrentItem.isVisible();
            boolean canShow = (audioService != null && trackIndex != -1 && isPlaylistActive()) &&
                    !(playlist != null && playlist.getCurrentIndex() == trackIndex);
            if (isVisible != canShow) {
                gotoCurrentItem.setVisible(canShow);
                supportInvalidateOptionsMenu();
            }
        }
    }

    /**
     * Recomputes visibility each time the menu is prepared. Goto needs a current index other than
     * -1 and other than the shown one. Download needs a remote, uncached file that canDownload
     * allows; cancel needs a remote, uncached file that is queued or downloading; delete needs a
     * remote, cached file. Without downloadAllowed, the cache service or a playlist, all three
     * cache items are hidden.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        if (gotoCurrentItem != null) {
            if (playlist != null && audioService != null) {
                boolean hasPlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
                int currentIndex = playlist.getCurrentIndex();
                gotoCurrentItem.setVisible(hasPlaylist && currentIndex != -1 && currentIndex != trackIndex);
            } else {
                gotoCurrentItem.setVisible(false);
            }
        }
        if (downloadAllowed && audioCacheService != null && playlist != null) {
            String fromUri = getCurrentFile();
            AudioItem i = playlist.getItem(trackIndex);
            boolean isStreamed = i != null && i.isRemote();
            boolean canShowDownload = isStreamed && !audioCacheService.isCached(fromUri);
            if (downloadItem != null)
                downloadItem.setVisible(canShowDownload && canDownload(fromUri));
            if (cancelDownloadItem != null)
                cancelDownloadItem.setVisible(canShowDownload && isDownloading(fromUri));
            if (deleteItem != null)
                deleteItem.setVisible(isStreamed && audioCacheService.isCached(getCurrentFile()));
        } else {
            if (downloadItem != null)
                downloadItem.setVisible(false);
            if (cancelDownloadItem != null)
                cancelDownloadItem.setVisible(false);
            if (deleteItem != null)
                deleteItem.setVisible(false);
        }
        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * Acts only when the service is on the shown track. The cache state is set to PAUSED before
     * the PAUSE intent is sent through startService.
     */
    private void pausePlayback() {
        if (audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist())
                && audioService.currentIndex == trackIndex) {
            if (audioCacheService != null) {
                audioCacheService.setState(getCurrentFile(), CacheItem.CacheStatus.PAUSED);
            }
            Intent intent = new Intent("com.mivorio.dev661033.app945972.audio.action.PAUSE", null,
                    this.getApplicationContext(), AudioService.class);
            startService(intent);
        }
    }

    /**
     * Empty or null names never match, so while no track is shown (current file "") no position
     * broadcast is applied.
     */
    private boolean isCurrentFile(String file) {
        return file != null && file.length() > 0 && file.equals(getCurrentFile());
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        String fromUri;
        AudioItem track;
        boolean playlistIsActive;
        switch (item.getItemId()) {
            // Jumps to the playlist's current track; -1 (no current track) and a missing playlist
            // each produce their own toast.
            case R.id.goto_current_track:
                int m;
                if (playlist != null) {
                    int current = playlist.getCurrentIndex();
                    if (current != -1) {
                        showTrack(current);
                        return true;
                    }
                    m = R.string.no_current_track;
                } else {
                    m = R.string.error_no_playlist;
                }
                Toast.makeText(this, m, Toast.LENGTH_LONG).show();
                return true;
            // Uses the bound cache service when available; otherwise sends a DOWNLOAD intent with
            // AUTOPLAY false so the service can start and handle it.
            case R.id.download:
                if (audioCacheService != null) {
                    audioCacheService.queueDownload(getCurrentFile(), false);
                } else {
                    fromUri = getCurrentFile();
                    Intent intent = new Intent("com.mivorio.dev661033.app945972.AudioCache.action.DOWNLOAD", null,
                            this.getApplicationContext(), AudioCacheService.class);
                    intent.putExtra("com.mivorio.dev661033.app945972.extra.FROM_URI", fromUri);
                    intent.putExtra("com.mivorio.dev661033.app945972.extra.AUTOPLAY", false);
                    startService(intent);
                }
                return true;
            case R.id.cancel_download:
                if (audioCacheService != null)
                    audioCacheService.cancelDownload(getCurrentFile());
                return true;
            case R.id.delete:
                if (audioCacheService != null) {
                    fromUri = getCurrentFile();
                    audioCacheService.deleteCachedFile(fromUri);
                } else {
                    fromUri = getCurrentFile();
                    Intent intent = new Intent("com.mivorio.dev661033.app945972.AudioCache.action.DELETE", null,
                            this.getApplicationContext(), AudioCacheService.class);
                    intent.putExtra("com.mivorio.dev661033.app945972.extra.FROM_URI", fromUri);
                    startService(intent);
                }
                return true;
            // Builds "title (album, artist, date) url", skipping missing parts. Example: album
            // "Show", no artist, parseable date gives "Ep 5 (Show, <short date>) <url>". An
            // unparseable date is dropped, so a date-only entry becomes "Ep 5 () <url>". Without a
            // playlist the activity title is shared; with a playlist but no item the text is
            // empty. The result is wrapped in the listening_to string.
            case R.id.share:
                String text = "";
                String shareText = getTitle().toString();
                if (playlist != null) {
                    track = playlist.getItem(trackIndex);
                    if (track != null) {
                        text = track.title;
                        String album = track.album;
                        String artist = track.artist;
                        String date = track.date;
                        boolean hasAlbum = album != null && album.length() > 0;
                        boolean hasArtist = artist != null && artist.length() > 0;
                        boolean hasDate = date != null && date.length() > 0;
                        if (hasAlbum || hasArtist || hasDate) {
                            text += " (";
                            if (hasAlbum) {
                                text += album;
                                if (hasArtist)
                                    text += ", " + artist;
                                if (hasDate) {
                                    Date d = DateParser.parse(date);
                                    if (d != null) {
                                        String dateText = DateUtils.formatDateTime(this, d.getTime(), DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL);
                                        text += ", " + dateText;
                                    }
                                }
                            } else if (hasArtist) {
                                text += artist;
                                if (hasDate) {
                                    Date d = DateParser.parse(date);
                                    if (d != null) {
                                        String dateText = DateUtils.formatDateTime(this, d.getTime(), DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL);
                                        text += ", " + dateText;
                                    }
                                }
                            } else if (hasDate) {
                                Date d = DateParser.parse(date);
                                if (d != null) {
                                    String dateText = DateUtils.formatDateTime(this, d.getTime(), DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL);
                                    text += dateText;
                                }
                            }
                            text += ")";
                        }
                        text += " ";
                        text += track.url;
                    }
                    shareText = text;
                }
                Intent shareIntent = new Intent("android.intent.action.SEND");
                shareIntent.setType("text/plain");
                String message = getString(R.string.listening_to, shareText);
                shareIntent.putExtra("android.intent.extra.TEXT", message);
                startActivity(shareIntent);
                return true;
            case R.id.preferences:
                Intent preferencesIntent = new Intent(this, PodcastPreferences.class);
                startActivity(preferencesIntent);
                return true;
            // Stop is sent only when the service plays this playlist, so another screen's playback
            // is left alone.
            case R.id.stop:
                playlistIsActive = isPlaylistActive();
                if (playlistIsActive) {
                    Intent intent = new Intent("com.mivorio.dev661033.app945972.audio.action.STOP", null,
                            this.getApplicationContext(), AudioService.class);
                    startService(intent);
                }
                return true;
            // Rewinds whatever track the service is on in this playlist and zeroes that item's
            // stored progress. The seek bar is zeroed only when that track is the one shown.
            case R.id.rewind:
                playlistIsActive = isPlaylistActive();
                if (playlistIsActive) {
                    audioService.seekTo(0);
                    if (audioCacheService != null && playlist != null) {
                        track = playlist.getCurrentItem();
                        if (track != null)
                            audioCacheService.setProgress(track.url, 0);
                    }
                    if (getSeekBar() != null && isCurrentTrack()) {
                        seekBar.setProgress(0);
                        setCurrentTime("0:00");
                    }
                }
                return true;
            default:
                break;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    /**
     * Reloads the ad when the base class signals a delayed load, into the same layout used in
     * onCreate.
     */
    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        LinearLayout layout = (LinearLayout)findViewById(R.id.contentAdLayout);
        AdLoader.loadAd(this, layout);
    }

    @Override
    public void onBackPressed() {
        finish();

        super.onBackPressed();
    }

    /**
     * Runs on every start. It shows the track before binding, so the service-dependent parts of
     * showTrack are skipped and are filled in later by the connection callbacks and updateSeekBar.
     */
    @Override
    protected void onStart() {
        super.onStart();

        // An index kept from before (or restored from saved state) wins over the launching
        // intent's TRACK_INDEX extra.
        if (playlist == null)
            playlist = Podcast36447_PlaylistManager.getSharedPlaylist();
        if (playlist != null) {
            if (trackIndex != -1) {
                showTrack(trackIndex);
            } else {
                Intent intent = getIntent();
                if (intent != null) {
                    int index = intent.getIntExtra("TRACK_INDEX", -1);
                    if (index != -1)
                        showTrack(index);
                }
            }
        }
        playMode = PodcastPreferences.getDefaultPlayMode(this);
        // The audio service is only bound here, not started; startAudio starts it when playback is
        // requested. The cache service is both started and bound, with BIND_IMPORTANT.
        if (!audioBound && !audioBinding) {
            audioBinding = true;
            Intent intent = new Intent("com.mivorio.dev661033.app945972.audio.action.START", null,
                    this.getApplicationContext(), AudioService.class);
            intent.putExtra("com.mivorio.dev661033.app945972.extra.PLAYER_TYPE", 2);
            bindService(intent, audioConnection, BIND_AUTO_CREATE);
        }
        if (!cacheServiceBound && !cacheServiceBinding) {
            cacheServiceBinding = true;
            Intent intent = new Intent("com.mivorio.dev661033.app945972.AudioCache.action.START", null,
                    this.getApplicationContext(), AudioCacheService.class);
            startService(intent);
            bindService(intent, cacheConnection, Context.BIND_AUTO_CREATE | Context.BIND_IMPORTANT);
        } else if (cacheServiceBound && audioCacheService != null) {
            audioCacheService.selectFile("audio_cache.dat");
            audioCacheService.loadFromStorage("Podcast36447_cache.dat");
        }
        // Each receiver is registered once per start; onStop unregisters it and sets it to null,
        // so the next start registers a fresh one.
        if (audioServiceReceiver == null) {
            IntentFilter filter = new IntentFilter("com.mivorio.dev661033.app945972.broadcast.STATE_CHANGED");
            filter.addAction("com.mivorio.dev661033.app945972.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.mivorio.dev661033.app945972.broadcast.POSITION_CHANGED");
            filter.addAction("com.mivorio.dev661033.app945972.broadcast.TRACK_CHANGED");
            filter.addAction("com.mivorio.dev661033.app945972.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            audioServiceReceiver = new AudioServiceReceiver();
            if (audioServiceReceiver != null)
                localBroadcastManager.registerReceiver(audioServiceReceiver, filter);
        }
        if (fileDownloaderReceiver == null) {
            IntentFilter filter = new IntentFilter("com.mivorio.dev661033.app945972.FileDownloader.broadcast.DOWNLOADED");
            filter.addAction("com.mivorio.dev661033.app945972.FileDownloader.broadcast.PROGRESS");
            filter.addAction("com.mivorio.dev661033.app945972.FileDownloader.broadcast.CANCELLED");
            filter.addAction("com.mivorio.dev661033.app945972.FileDownloader.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            fileDownloaderReceiver = new FileDownloaderReceiver();
            if (fileDownloaderReceiver != null)
                localBroadcastManager.registerReceiver(fileDownloaderReceiver, filter);
        }
        if (audioCacheReceiver == null) {
            IntentFilter filter = new IntentFilter("com.mivorio.dev661033.app945972.AudioCache.broadcast.DOWNLOADED");
            filter.addAction("com.mivorio.dev661033.app945972.AudioCache.broadcast.STATUS_CHANGE");
            filter.addAction("com.mivorio.dev661033.app945972.AudioCache.broadcast.LOADED");
            filter.addAction("com.mivorio.dev661033.app945972.AudioCache.broadcast.DOWNLOADING");
            filter.addAction("com.mivorio.dev661033.app945972.AudioCache.broadcast.ALREADY_IN_CACHE");
            filter.addAction("com.mivorio.dev661033.app945972.AudioCache.broadcast.DELETED");
            filter.addAction("com.mivorio.dev661033.app945972.AudioCache.broadcast.CANCELLED");
            filter.addAction("com.mivorio.dev661033.app945972.AudioCache.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            audioCacheReceiver = new AudioCacheServiceReceiver();
            if (audioCacheReceiver != null)
                localBroadcastManager.registerReceiver(audioCacheReceiver, filter);
        }
        updateSeekBar();
    }

    @Override
    protected void onPause() {
        super.onPause();
    }

    /**
     * A relaunch on an existing instance refreshes the playlist from the shared manager, keeping
     * the old one if the manager returns null, and shows the requested index when one is given.
     */
    @Override
    protected void onNewIntent(Intent intent) {
        if (intent != null) {
            setIntent(intent);
            Playlist p = Podcast36447_PlaylistManager.getSharedPlaylist();
            if (p != null)
                playlist = p;
            int index = intent.getIntExtra("TRACK_INDEX", -1);
            if (index != -1)
                showTrack(index);
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
    }

    /**
     * Event-driven twin of onPrepareOptionsMenu that changes only the items whose visibility
     * differs and invalidates the menu only then. The cancel item here depends on the DOWNLOADING
     * state alone.
     */
    private void updateCacheMenu() {
        boolean invalidate = false;
        if (audioCacheService != null && playlist != null) {
            String fromUri = getCurrentFile();
            AudioItem track = playlist.getItem(trackIndex);
            boolean isStreamed = track != null && track.isRemote();
            boolean canShowDownload = isStreamed && !audioCacheService.isCached(fromUri);
            if (downloadItem != null) {
                boolean hasDownload = downloadItem.isVisible();
                boolean shouldDownload = canShowDownload && canDownload(fromUri);
                if (hasDownload != shouldDownload) {
                    downloadItem.setVisible(shouldDownload);
                    invalidate = true;
                }
            }
            if (cancelDownloadItem != null) {
                boolean hasDownload = cancelDownloadItem.isVisible();
                boolean shouldDownload = canShowDownload && audioCacheService != null &&
                        audioCacheService.getState(fromUri) == CacheItem.CacheStatus.DOWNLOADING;
                if (hasDownload != shouldDownload) {
                    cancelDownloadItem.setVisible(shouldDownload);
                    invalidate = true;
                }
            }
            if (deleteItem != null) {
                boolean isCached = deleteItem.isVisible();
                boolean shouldShow = isStreamed && audioCacheService.isCached(getCurrentFile());
                if (isCached != shouldShow) {
                    deleteItem.setVisible(shouldShow);
                    invalidate = true;
                }
            }
        } else {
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
        }
        if (invalidate)
            supportInvalidateOptionsMenu();
    }

    /**
     * Queued and active downloads both count; false while the cache service is unbound.
     */
    private boolean isDownloading(String fromUri) {
        if (audioCacheService == null)
            return false;
        CacheItem.CacheStatus status = audioCacheService.getState(fromUri);
        return status == CacheItem.CacheStatus.QUEUED || status == CacheItem.CacheStatus.DOWNLOADING;
    }

    /**
     * Refuses when the file is queued, downloading, downloaded or playing, and whenever the cache
     * service is unbound. For example PAUSED, ERROR or NONE all allow a download.
     */
    private boolean canDownload(String fromUri) {
        if (audioCacheService == null)
            return false;
        CacheItem.CacheStatus status = audioCacheService.getState(fromUri);
        return status != CacheItem.CacheStatus.QUEUED && status != CacheItem.CacheStatus.DOWNLOADING &&
                status != CacheItem.CacheStatus.DOWNLOADED && status != CacheItem.CacheStatus.PLAYING;
    }

    /**
     * Returns "" rather than null when there is no playlist or no item at trackIndex, so equals
     * checks against broadcast URIs are simply false.
     */
    private String getCurrentFile() {
        String fromUri = "";
        if (playlist != null) {
            AudioItem item = playlist.getItem(trackIndex);
            if (item != null)
                fromUri = item.url;
        }
        return fromUri;
    }

    private void setCurrentTime(String text) {
        if (timeCurrentText == null)
            timeCurrentText = (TextView)findViewById(R.id.time_current);
        if (timeCurrentText != null)
            timeCurrentText.setText(text);
    }

    /**
     * Saves the cache while the service reference still exists, then unbinds both services if
     * bound or binding, resets every flag and reference, unregisters all three receivers and stops
     * blinking. The status text and seek bar fields are dropped so they are looked up again after
     * a restart.
     */
    @Override
    protected void onStop() {
        super.onStop();
        AudioCacheService.saveCache(this, audioCacheService);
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
        if (audioServiceReceiver != null) {
            localBroadcastManager.unregisterReceiver(audioServiceReceiver);
            audioServiceReceiver = null;
        }
        if (fileDownloaderReceiver != null) {
            localBroadcastManager.unregisterReceiver(fileDownloaderReceiver);
            fileDownloaderReceiver = null;
        }
        if (audioCacheReceiver != null) {
            localBroadcastManager.unregisterReceiver(audioCacheReceiver);
            audioCacheReceiver = null;
        }
        stopBlink();
        statusText = null;
        seekBar = null;
    }

    /**
     * Leaves the status line unchanged while the cache service is unbound.
     */
    private void updateStatus(String file) {
        if (audioCacheService != null) {
            CacheItem.CacheStatus status = audioCacheService.getState(file);
            setStatusText(status);
        }
    }

    /**
     * Rebuilt on each long press from the current state. Ids 11–19 are download-and-play,
     * download, cancel, stream, play, pause, stop, rewind and delete, matched in
     * onContextItemSelected. With no cache service or no playlist only the header is set.
     */
    @Override
    public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
        super.onCreateContextMenu(menu, v, menuInfo);
        if (menu == null)
            return;
        menu.setHeaderTitle(R.string.audio_context_menu_title);
        if (audioCacheService != null && playlist != null) {
            AudioItem track = playlist.getItem(trackIndex);
            boolean isStreamed = track != null && track.isRemote();
            boolean canShowDownload = isStreamed && !audioCacheService.isCached(getCurrentFile());

            // A remote file that is not cached offers download and transfer actions, plus pause
            // and stop when the service is on this track.
            if (canShowDownload) {
                if (downloadAllowed && canDownload(getCurrentFile())) {
                    addMenuItem(menu, 11, R.string.audio_context_menu_download_and_play);
                    addMenuItem(menu, 12, R.string.audio_context_menu_download);
                }
                if (isDownloading(getCurrentFile()))
                    addMenuItem(menu, 13, R.string.audio_context_menu_cancel_download);
                String fromUri = getCurrentFile();
                CacheItem.CacheStatus status;
                // Streaming is offered unless the file is already streaming, downloading,
                // downloaded, playing or paused.
                boolean canStream = audioCacheService != null
                        && (status = audioCacheService.getState(fromUri)) != CacheItem.CacheStatus.STREAMING
                        && status != CacheItem.CacheStatus.DOWNLOADING
                        && status != CacheItem.CacheStatus.DOWNLOADED
                        && status != CacheItem.CacheStatus.PLAYING
                        && status != CacheItem.CacheStatus.PAUSED;
                if (canStream)
                    addMenuItem(menu, 14, R.string.audio_context_menu_stream);
                if (isCurrentTrack() && audioService.isPlaying())
                    addMenuItem(menu, 16, R.string.audio_context_menu_pause);
                if (isCurrentTrack() && (audioService.isPlaying() || audioService.isPaused()))
                    addMenuItem(menu, 17, R.string.audio_context_menu_stop);
            } else {
                // Cached, local or asset file: play is offered unless this track is already
                // playing, so with no audio service bound only play appears.
                if (audioService == null) {
                    if (!isCurrentTrack() || !audioService.isPlaying())
                        addMenuItem(menu, 15, R.string.audio_context_menu_play);
                } else {
                    if (!isCurrentTrack() || !audioService.isPlaying())
                        addMenuItem(menu, 15, R.string.audio_context_menu_play);
                    if (isCurrentTrack() && audioService.isPlaying())
                        addMenuItem(menu, 16, R.string.audio_context_menu_pause);
                    if (isCurrentTrack() && (audioService.isPlaying() || audioService.isPaused()))
                        addMenuItem(menu, 17, R.string.audio_context_menu_stop);
                }
            }
            // Rewind appears only once the seek bar is past 0; delete only for a cached file.
            if (seekBar != null && seekBar.getProgress() > 0)
                addMenuItem(menu, 18, R.string.audio_context_menu_rewind);
            if (audioCacheService.isCached(getCurrentFile()))
                addMenuItem(menu, 19, R.string.audio_context_menu_delete);
        }
    }

    @Override
    public boolean onContextItemSelected(MenuItem item) {
        PlayMode playerType;
        int id = item.getItemId();
        Intent intent;
        switch (id) {
            // Download and play: a fresh request code keeps this PendingIntent from matching one
            // built earlier, and it is handed to the cache service, or sent as AUTOPLAY_INTENT
            // with AUTOPLAY true when the service is unbound.
            case 11:
                if (playlist != null) {
                    AudioItem track = playlist.getItem(trackIndex);
                    if (track != null) {
                        int code = RequestCodes.next();
                        PendingIntent playerIntent = Podcast36447.buildPlaybackIntent(this, playlist, trackIndex, track.title, code);
                        if (audioCacheService != null) {
                            audioCacheService.startDownload(getCurrentFile(), false, true, playerIntent);
                        } else {
                            intent = new Intent("com.mivorio.dev661033.app945972.AudioCache.action.DOWNLOAD", null,
                                    this.getApplicationContext(), AudioCacheService.class);
                            intent.putExtra("com.mivorio.dev661033.app945972.extra.FROM_URI", getCurrentFile());
                            intent.putExtra("com.mivorio.dev661033.app945972.extra.AUTOPLAY", true);
                            intent.putExtra("com.mivorio.dev661033.app945972.extra.AUTOPLAY_INTENT", playerIntent);
                            startService(intent);
                        }
                        getActivityTitleForAnalytics();
                    }
                }
                break;
            case 12:
                if (audioCacheService != null) {
                    audioCacheService.queueDownload(getCurrentFile(), false);
                } else {
                    intent = new Intent("com.mivorio.dev661033.app945972.AudioCache.action.DOWNLOAD", null,
                            this.getApplicationContext(), AudioCacheService.class);
                    intent.putExtra("com.mivorio.dev661033.app945972.extra.FROM_URI", getCurrentFile());
                    intent.putExtra("com.mivorio.dev661033.app945972.extra.AUTOPLAY", false);
                    startService(intent);
                }
                break;
            case 13:
                if (audioCacheService != null)
                    audioCacheService.cancelDownload(getCurrentFile());
                break;
            // Stream forces STREAM mode whatever the preference, while play (15) uses the
            // preferred playMode.
            case 14:
                playerType = PlayMode.STREAM;
                playWithMode(playerType);
                getActivityTitleForAnalytics();
                break;
            case 15:
                playerType = playMode;
                playWithMode(playerType);
                getActivityTitleForAnalytics();
                break;
            case 16:
                if (!isCurrentTrack())
                    break;
                pausePlayback();
                break;
            case 17:
                if (!isPlaylistActive())
                    break;
                intent = new Intent("com.mivorio.dev661033.app945972.audio.action.STOP", null,
                        this.getApplicationContext(), AudioService.class);
                startService(intent);
                break;
            // Same rewind as the options menu: seek the service to 0, zero the playlist's current
            // item's stored progress, and zero the bar only for the shown track.
            case 18:
                if (isPlaylistActive()) {
                    audioService.seekTo(0);
                    if (audioCacheService != null && playlist != null) {
                        AudioItem track = playlist.getCurrentItem();
                        if (track != null)
                            audioCacheService.setProgress(track.url, 0);
                    }
                    if (getSeekBar() != null && isCurrentTrack()) {
                        seekBar.setProgress(0);
                        setCurrentTime("0:00");
                    }
                }
                break;
            case 19:
                if (audioCacheService != null) {
                    audioCacheService.deleteCachedFile(getCurrentFile());
                } else {
                    intent = new Intent("com.mivorio.dev661033.app945972.AudioCache.action.DELETE", null,
                            this.getApplicationContext(), AudioCacheService.class);
                    intent.putExtra("com.mivorio.dev661033.app945972.extra.FROM_URI", getCurrentFile());
                    startService(intent);
                }
                break;
            default:
                return super.onContextItemSelected(item);
        }
        return true;
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Podcast36447_activity_title);
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Podcast Episode";
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    /**
     * Shows exactly one of play or pause. Clicking the surrounding area runs the matching action:
     * pause while playing, play otherwise.
     */
    private void setPlayPauseVisible(boolean isPlaying) {
        if (playButton == null)
            playButton = (ImageButton)findViewById(R.id.play);
        if (pauseButton == null)
            pauseButton = (ImageButton)findViewById(R.id.pause);
        if (buttonsView == null)
            buttonsView = findViewById(R.id.buttons);
        if (buttonsView != null)
            buttonsView.setOnClickListener(isPlaying ? pauseClickListener : playClickListener);
        if (playButton != null) {
            int playVisibility = isPlaying ? View.GONE : View.VISIBLE;
            playButton.setVisibility(playVisibility);
        }
        if (pauseButton != null) {
            int pauseVisibility = isPlaying ? View.VISIBLE : View.GONE;
            pauseButton.setVisibility(pauseVisibility);
        }
    }

    /**
     * Delegates to the shared static checker with the "material" key.
     */
    @Override
    protected boolean isParentReachable() {
        return navHelper.isReachable(this, "material");
    }

    /**
     * Parent class names come from a string array resource, not from code.
     */
    @Override
    public String[] getParentClassNamesArray() {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    /**
     * Each tick flips the current-time text between visible and invisible. It does nothing until
     * setCurrentTime has looked the view up, because the field is still null before that.
     */
    private BlinkTimer blinkTimer = new BlinkTimer(new Runnable() {
        @Override
        public void run() {
            if (timeCurrentText != null) {
                int visibility = blinkVisible ? View.VISIBLE : View.INVISIBLE;
                timeCurrentText.setVisibility(visibility);
                blinkVisible = !blinkVisible;
            }
        }
    });

    /**
     * Calling it while the timer is not running is harmless from this class's side; onStop and
     * pause paths call it unconditionally.
     */
    private void stopBlink() {
        if (blinkTimer != null)
            blinkTimer.stop();
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    @Override
    protected boolean isDetailActivity() {
        return true;
    }

    /**
     * Does nothing until the current-time view has been looked up; it also makes the text visible
     * right away so the first frame is not blank.
     */
    private void startBlink() {
        if (blinkTimer != null && timeCurrentText != null) {
            blinkTimer.start();
            timeCurrentText.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Looks the seek bar up again every call. If the player is prepared on the shown track, max,
     * position and total come from the service, and the 1-second updater is scheduled while
     * playing; otherwise the cached position for the file is shown. A new change listener replaces
     * the previous one on every call.
     */
    private void updateSeekBar() {
        seekBar = (SeekBar) findViewById(R.id.seekbar);
        if (seekBar != null && audioService != null) {
            boolean isCurrentTrack = (playlist != null && playlist.isSamePlaylist(audioService.getPlaylist())) &&
                    audioService.currentIndex == trackIndex;
            if (audioService.isPrepared() && isCurrentTrack) {
                seekBar.setMax(audioService.getDuration());
                int position = audioService.getPosition();
                // A position of 0 or less shows "0:00" rather than a formatted value.
                if (position > 0) {
                    seekBar.setProgress(position);
                    CharSequence txt = TimeFormatter.formatMillis(position);
                    setCurrentTime(txt.toString());
                } else {
                    seekBar.setProgress(0);
                    setCurrentTime("0:00");
                }
                int maxMillis = audioService.getDuration();
                CharSequence txt;
                txt = maxMillis > 0 ? TimeFormatter.formatMillis(maxMillis) : "0:00";
                setTotalTime(txt.toString());
                if (audioService.isPlaying()) {
                    seekBar.postDelayed(progressUpdater, 1000);
                }
            } else {
                AudioItem trackItem = playlist != null ? playlist.getItem(trackIndex) : null;
                if (audioCacheService != null && trackItem != null) {
                    int position = audioCacheService.getProgress(trackItem.url);
                    if (position > 0) {
                        seekBar.setProgress(position);
                        CharSequence txt = TimeFormatter.formatMillis(position);
                        setCurrentTime(txt.toString());
                    } else {
                        seekBar.setProgress(0);
                        setCurrentTime("0:00");
                    }
                } else {
                    seekBar.setProgress(0);
                }
            }
            // A user drag seeks the player only when it is on this track, but the time text and
            // stored progress are updated either way, so the next play starts from the dragged
            // position through getSeekPosition.
            seekBar.setOnSeekBarChangeListener(new android.widget.SeekBar.OnSeekBarChangeListener() {
                @Override
                public void onProgressChanged(android.widget.SeekBar seekBar, int progress, boolean fromUser) {
                    if (fromUser && audioService != null) {
                        boolean playlistIsActive = (playlist != null && playlist.isSamePlaylist(audioService.getPlaylist()));
                        boolean isCurrentTrack = playlistIsActive && audioService.currentIndex == trackIndex;
                        if (isCurrentTrack)
                            audioService.seekTo(progress);
                        String txt = TimeFormatter.formatMillis(progress);
                        setCurrentTime(txt);
                        if (audioCacheService != null)
                            audioCacheService.setProgress(getCurrentFile(), progress);
                    }
                }
                @Override
                public void onStartTrackingTouch(android.widget.SeekBar seekBar) {
                }
                @Override
                public void onStopTrackingTouch(android.widget.SeekBar seekBar) {
                }
            });
            // The pause button is shown only when the service is playing the shown track; playback
            // of any other track shows play.
            boolean playing = audioService.isPlaying();
            setPlayPauseVisible(playing && isCurrentTrack);
        }
    }
    /**
     * Zeroes the bar and time text; used when playback stops or belongs to another track.
     */
    private void resetSeekBar() {
        if (seekBar == null)
            seekBar = (SeekBar)findViewById(R.id.seekbar);
        if (seekBar != null) {
            seekBar.setProgress(0);
        }
        setCurrentTime("0:00");
    }
    /**
     * Posted on the seek bar every 1000 ms while playing, copying the service position into the
     * bar and time text when the shown track is current. It stops rescheduling once playback
     * pauses, or when the service or seek bar is gone.
     */
    private Runnable progressUpdater = new Runnable() {
        @Override
        public void run() {
            if (seekBar != null && audioService != null && (audioService.isPlaying() || audioService.isPaused())) {
                boolean hasPlaylist = playlist != null && playlist.isSamePlaylist(audioService.getPlaylist());
                boolean isCurrentTrack = hasPlaylist && audioService.currentIndex == trackIndex;
                if (isCurrentTrack) {
                    int position = audioService.getPosition();
                    if (position > 0) {
                        seekBar.setProgress(position);
                        CharSequence txt = TimeFormatter.formatMillis(position);
                        setCurrentTime(txt.toString());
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
    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Read back in onCreate, after which onStart shows that track again.
        outState.putInt("Track", trackIndex);
    }
    @Override
    protected void setContentView() {
        // Layout hook called by the base class; the episode controls are inflated into its stub in
        // onCreate.
        setContentView(R.layout.audio_episode_main);
    }

    /**
     * Plays in the preferred mode; same path as the context menu's play entry.
     */
    private final class PlayClickListener implements View.OnClickListener {
        @Override
        public final void onClick(View v) {
            playWithMode(playMode);
            getActivityTitleForAnalytics();
        }
    }

    /**
     * Pauses only if the service is on the shown track, as checked inside pausePlayback.
     */
    private final class PauseClickListener implements View.OnClickListener {
        @Override
        public final void onClick(View v) {
            pausePlayback();
        }
    }

    /**
     * A swatch of -1 leaves both backgrounds unchanged; otherwise the controls and episode header
     * take the swatch colour. The accent goes through applyColor, where -1 again falls back to the
     * toolbar theme's text colour.
     */
    @Override
    protected void onToolbarSwatchReady(int swatch, int accent) {
        if (swatch != -1) {
            swatchColor = swatch;
            LinearLayout musicControls = (LinearLayout)findViewById(R.id.music_controls);
            if (musicControls != null)
                musicControls.setBackgroundColor(swatchColor);
            LinearLayout episodeHeader = (LinearLayout)findViewById(R.id.episode_header);
            if (episodeHeader != null)
                episodeHeader.setBackgroundColor(swatchColor);
        }
        applyColor(accent);
    }
}

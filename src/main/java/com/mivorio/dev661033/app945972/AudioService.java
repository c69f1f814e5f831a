package com.mivorio.dev661033.app945972;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.res.AssetFileDescriptor;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;

/**
 * Plays the items of a shared Playlist through MediaPlayer. Screens bind it with the START action
 * and hand it their playlist; PLAY, PAUSE, STOP, NEXT and PREVIOUS arrive as started intents. Every
 * change is written to the playlist (current index, playerState) before it is broadcast locally.
 */
public class AudioService extends Service implements MediaPlayer.OnPreparedListener, MediaPlayer.OnSeekCompleteListener,
        MediaPlayer.OnCompletionListener, MediaPlayer.OnErrorListener, AudioManager.OnAudioFocusChangeListener
{
    public enum PlaybackState
    {
        Stopped,
        Preparing,
        Playing,
        Paused
    }

    private static final String ACTION_PREFIX = "com.mivorio.dev661033.app945972.audio.action.";
    private static final String BROADCAST_PREFIX = "com.mivorio.dev661033.app945972.broadcast.";
    private static final String EXTRA_PREFIX = "com.mivorio.dev661033.app945972.extra.";
    private static final String CHANNEL_ID = "audio_player";
    private static final int NOTIFICATION_ID = 1;
    private static final int PENDING_FLAGS = PendingIntent.FLAG_UPDATE_CURRENT
            | (Build.VERSION.SDK_INT >= 23 ? PendingIntent.FLAG_IMMUTABLE : 0);

    // The running service, which the playlist managers' hand-overs reach from their worker thread.
    private static volatile AudioService runningService;

    // Written by the screens: 2 for the podcast players, 0 for the audio player.
    int playerType;
    int currentIndex = -1;
    PlaybackState playbackState = PlaybackState.Stopped;

    private Playlist playlist;
    private MediaPlayer player;
    private boolean prepared;
    private boolean streaming;
    private int seekOnPrepare = -1;
    private boolean autoStart;
    private boolean pausedByFocusLoss;
    private Intent pendingPlay;
    private String nowPlayingText = "";
    private WifiManager.WifiLock wifiLock;
    private AudioManager audioManager;
    private LocalBroadcastManager broadcastManager;
    private final Handler handler = new Handler();

    // Reports the position every second while playing.
    private final Runnable positionReporter = new Runnable()
    {
        @Override
        public void run()
        {
            broadcastPosition();
            if (isPlaying())
            {
                handler.postDelayed(this, 1000);
            }
        }
    };

    /**
     * Hands a playlist a manager has just loaded or expanded to the running service, which plays it
     * when a PLAY is waiting for it. Nothing happens when no service runs.
     */
    static void onPlaylistLoaded(final Playlist incoming)
    {
        final AudioService service = runningService;
        if (service != null && incoming != null)
        {
            // Managers call from their worker thread; the player is only touched on the main one.
            service.handler.post(new Runnable()
            {
                @Override
                public void run()
                {
                    Intent play = service.pendingPlay;
                    if (play != null && incoming.id != null
                            && incoming.id.equals(play.getStringExtra(EXTRA_PREFIX + "PLAYLIST_ID")))
                    {
                        service.pendingPlay = null;
                        service.setPlaylist(incoming);
                        service.play(play);
                    }
                }
            });
        }
    }

    static void onPlaylistExpanded(Playlist expanded)
    {
        onPlaylistLoaded(expanded);
    }

    @Override
    public void onCreate()
    {
        super.onCreate();
        broadcastManager = LocalBroadcastManager.getInstance(this);
        audioManager = (AudioManager)getSystemService(AUDIO_SERVICE);
        WifiManager wifiManager = (WifiManager)getApplicationContext().getSystemService(Context.WIFI_SERVICE);
        wifiLock = wifiManager.createWifiLock(WifiManager.WIFI_MODE_FULL, "AudioService");
        wifiLock.setReferenceCounted(false);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O)
        {
            NotificationChannel channel = new NotificationChannel(CHANNEL_ID,
                    getString(R.string.audio_player_notification_channel), NotificationManager.IMPORTANCE_LOW);
            ((NotificationManager)getSystemService(NOTIFICATION_SERVICE)).createNotificationChannel(channel);
        }
        runningService = this;
    }

    @Override
    public IBinder onBind(Intent intent)
    {
        return new ServiceBinder<AudioService>(this);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId)
    {
        String action = intent != null ? intent.getAction() : null;
        if (getPlayAction().equals(action))
        {
            play(intent);
        }
        else if (getPauseAction().equals(action))
        {
            pause();
        }
        else if (getStopAction().equals(action))
        {
            stop();
        }
        else if (getNextAction().equals(action) && playlist != null)
        {
            playlist.next(Playlist.AdvanceMode.MANUAL);
            playTrack(playlist.getCurrentIndex(), -1);
        }
        else if (getPreviousAction().equals(action) && playlist != null)
        {
            playlist.previous();
            playTrack(playlist.getCurrentIndex(), -1);
        }
        return START_NOT_STICKY;
    }

    @Override
    public void onDestroy()
    {
        releasePlayer();
        runningService = null;
        super.onDestroy();
    }

    /**
     * A PLAY for another playlist than the one held sends its PLAYLIST_LOAD_INTENT and waits for
     * the hand-over. A PLAY for the paused or playing track resumes it; any other plays that track.
     */
    private void play(Intent intent)
    {
        playerType = intent.getIntExtra(EXTRA_PREFIX + "PLAYER_TYPE", playerType);
        String playlistId = intent.getStringExtra(EXTRA_PREFIX + "PLAYLIST_ID");
        if (playlistId != null && (playlist == null || !playlistId.equals(playlist.id)))
        {
            PendingIntent loadIntent = intent.getParcelableExtra(EXTRA_PREFIX + "PLAYLIST_LOAD_INTENT");
            if (loadIntent != null)
            {
                pendingPlay = intent;
                String title = intent.getStringExtra(EXTRA_PREFIX + "TITLE");
                setNowPlayingText(title != null ? title : "");
                try
                {
                    loadIntent.send();
                }
                catch (PendingIntent.CanceledException e)
                {
                    pendingPlay = null;
                }
            }
            return;
        }
        if (playlist == null)
        {
            return;
        }
        int index = intent.getIntExtra(EXTRA_PREFIX + "TRACK_INDEX", playlist.getCurrentIndex());
        int seekTo = intent.getIntExtra(EXTRA_PREFIX + "SEEK_TO", -1);
        if (index == currentIndex && prepared && (isPaused() || isPlaying()))
        {
            if (seekTo >= 0)
            {
                seekTo(seekTo);
            }
            resume();
        }
        else
        {
            playTrack(index, seekTo);
        }
    }

    /**
     * Prepares the item at index asynchronously: an asset through its file descriptor, a local
     * file by path, a remote one by streaming its url under a wifi lock. seekTo (ms, -1 none)
     * applies once prepared.
     */
    private void playTrack(int index, int seekTo)
    {
        if (playlist == null || !playlist.isValidIndex(index))
        {
            return;
        }
        releasePlayer();
        currentIndex = index;
        playlist.setCurrentIndex(index);
        AudioItem item = playlist.getItem(index);
        seekOnPrepare = seekTo;
        String cachedPath = AudioCacheService.getCachedFilePath(item.url);
        streaming = cachedPath == null && (item.isRemote() || item.isLiveStream());
        player = new MediaPlayer();
        player.setAudioStreamType(AudioManager.STREAM_MUSIC);
        player.setOnPreparedListener(this);
        player.setOnSeekCompleteListener(this);
        player.setOnCompletionListener(this);
        player.setOnErrorListener(this);
        broadcastTrack();
        setNowPlayingText(item.title != null && item.title.length() > 0 ? item.title : item.url);
        try
        {
            if (item.isAsset())
            {
                AssetFileDescriptor afd = getAssets().openFd(playlist.folder != null && !"".equals(playlist.folder) ? playlist.folder + "/" + item.url : item.url);
                player.setDataSource(afd.getFileDescriptor(), afd.getStartOffset(), afd.getLength());
                afd.close();
            }
            else
            {
                player.setDataSource(cachedPath != null ? cachedPath : item.url);
            }
            if (streaming)
            {
                wifiLock.acquire();
            }
            audioManager.requestAudioFocus(this, AudioManager.STREAM_MUSIC, AudioManager.AUDIOFOCUS_GAIN);
            setState(PlaybackState.Preparing);
            player.prepareAsync();
        }
        catch (Exception e)
        {
            onError(player, MediaPlayer.MEDIA_ERROR_UNKNOWN, 0);
        }
    }

    @Override
    public void onPrepared(MediaPlayer mp)
    {
        prepared = true;
        if (seekOnPrepare >= 0)
        {
            mp.seekTo(seekOnPrepare);
            seekOnPrepare = -1;
        }
        // A PAUSE while preparing leaves the prepared track paused.
        if (!isPaused())
        {
            resume();
        }
    }

    @Override
    public void onSeekComplete(MediaPlayer mp)
    {
        broadcastPosition();
    }

    /**
     * Follows the playlist's repeat mode: ONE_TRACK plays the track again, ALL_TRACKS goes on in
     * the playlist's order and wraps, OFF stops after the last track of that order.
     */
    @Override
    public void onCompletion(MediaPlayer mp)
    {
        if (playlist.repeatMode == Playlist.RepeatMode.ONE_TRACK)
        {
            playTrack(currentIndex, -1);
            return;
        }
        // next() wraps only when repeating all tracks; shuffle() has already put the items in
        // their random order.
        playlist.next(Playlist.AdvanceMode.MANUAL);
        if (playlist.repeatMode == Playlist.RepeatMode.OFF && playlist.getCurrentIndex() == currentIndex)
        {
            stop();
        }
        else
        {
            playTrack(playlist.getCurrentIndex(), -1);
        }
    }

    @Override
    public boolean onError(MediaPlayer mp, int what, int extra)
    {
        stop();
        Intent intent = newBroadcast("ERROR");
        intent.putExtra(EXTRA_PREFIX + "ERROR_MESSAGE", getString(R.string.audio_player_error, nowPlayingText));
        broadcastManager.sendBroadcast(intent);
        return true;
    }

    /**
     * Pauses on a loss of focus. After a transient loss the track resumes on regaining focus when
     * the screens asked for auto-start.
     */
    @Override
    public void onAudioFocusChange(int focusChange)
    {
        if (focusChange == AudioManager.AUDIOFOCUS_GAIN)
        {
            if (pausedByFocusLoss && autoStart && isPaused() && prepared)
            {
                resume();
            }
            pausedByFocusLoss = false;
        }
        else if (isPlaying())
        {
            pause();
            pausedByFocusLoss = focusChange != AudioManager.AUDIOFOCUS_LOSS;
        }
    }

    private void resume()
    {
        player.start();
        setState(PlaybackState.Playing);
        handler.removeCallbacks(positionReporter);
        positionReporter.run();
    }

    private void pause()
    {
        if (isPlaying())
        {
            player.pause();
            setState(PlaybackState.Paused);
            broadcastPosition();
        }
        else if (playbackState == PlaybackState.Preparing)
        {
            setState(PlaybackState.Paused);
        }
    }

    private void stop()
    {
        pendingPlay = null;
        releasePlayer();
        if (playbackState != PlaybackState.Stopped)
        {
            setState(PlaybackState.Stopped);
        }
        stopSelf();
    }

    private void releasePlayer()
    {
        handler.removeCallbacks(positionReporter);
        if (player != null)
        {
            player.release();
            player = null;
        }
        prepared = false;
        wifiLock.release();
        audioManager.abandonAudioFocus(this);
    }

    /**
     * Writes the state to the service and the playlist, shows or drops the notification, then
     * broadcasts STATE_CHANGED with the current item.
     */
    private void setState(PlaybackState state)
    {
        playbackState = state;
        if (playlist != null)
        {
            playlist.playerState = state;
        }
        updateNotification();
        Intent intent = newBroadcast("STATE_CHANGED");
        intent.putExtra(EXTRA_PREFIX + "STATE", state.name());
        intent.putExtra(EXTRA_PREFIX + "PLAYER_TYPE", playerType);
        intent.putExtra(EXTRA_PREFIX + "CURRENT_ITEM", getCurrentItem());
        broadcastManager.sendBroadcast(intent);
    }

    /**
     * While playing or preparing the service runs in the foreground with pause and stop; paused,
     * the notification stays with play and stop; stopped, it goes.
     */
    private void updateNotification()
    {
        if (playbackState == PlaybackState.Stopped)
        {
            stopForeground(true);
            return;
        }
        boolean paused = playbackState == PlaybackState.Paused;
        // The list screen is named by the playlist's ownerName.
        Intent open = new Intent().setClassName(this, getPackageName() + "." + playlist.ownerName);
        open.putExtra("fromNotification", true);
        Notification notification = new NotificationCompat.Builder(this, CHANNEL_ID)
                .setSmallIcon(R.drawable.ic_audio_notification)
                .setContentTitle(nowPlayingText)
                .setContentIntent(PendingIntent.getActivity(this, 0, open, PENDING_FLAGS))
                .addAction(0, getString(paused ? R.string.audio_player_play : R.string.audio_player_pause),
                        actionIntent(paused ? getPlayAction() : getPauseAction()))
                .addAction(0, getString(R.string.audio_player_stop), actionIntent(getStopAction()))
                .setOnlyAlertOnce(true)
                .build();
        if (paused)
        {
            stopForeground(false);
            ((NotificationManager)getSystemService(NOTIFICATION_SERVICE)).notify(NOTIFICATION_ID, notification);
        }
        else
        {
            startForeground(NOTIFICATION_ID, notification);
        }
    }

    private PendingIntent actionIntent(String action)
    {
        return PendingIntent.getService(this, action.hashCode(), new Intent(action, null, this, AudioService.class), PENDING_FLAGS);
    }

    private Intent newBroadcast(String name)
    {
        Intent intent = new Intent(BROADCAST_PREFIX + name);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        return intent;
    }

    private void broadcastTrack()
    {
        Intent intent = newBroadcast("TRACK_CHANGED");
        intent.putExtra(EXTRA_PREFIX + "TRACK_INDEX", currentIndex);
        broadcastManager.sendBroadcast(intent);
    }

    private void broadcastPosition()
    {
        Intent intent = newBroadcast("POSITION_CHANGED");
        intent.putExtra(EXTRA_PREFIX + "SEEK_POSITION", getPosition());
        intent.putExtra(EXTRA_PREFIX + "FILE", getCurrentItem().url);
        broadcastManager.sendBroadcast(intent);
    }

    private void setNowPlayingText(String text)
    {
        nowPlayingText = text;
        Intent intent = newBroadcast("NOW_PLAYING_TEXT_CHANGED");
        intent.putExtra(EXTRA_PREFIX + "NOW_PLAYING_TEXT", text);
        broadcastManager.sendBroadcast(intent);
    }

    public Playlist getPlaylist()
    {
        return playlist;
    }

    /**
     * The playlist becomes the shared one: the service takes the index of the track it holds in it
     * (its current index while the service holds none; a screen may have moved that cursor on)
     * and writes its own state into it. The track playing now plays on.
     */
    public void setPlaylist(Playlist playlist)
    {
        AudioItem held = getCurrentItem();
        this.playlist = playlist;
        if (playlist != null)
        {
            currentIndex = held != AudioItem.empty() ? playlist.indexOf(held.url) : playlist.getCurrentIndex();
            playlist.playerState = playbackState;
        }
    }

    public AudioItem getCurrentItem()
    {
        return playlist != null && playlist.isValidIndex(currentIndex) ? playlist.getItem(currentIndex) : AudioItem.empty();
    }

    public boolean hasTrack()
    {
        return getCurrentItem() != AudioItem.empty();
    }

    public String getNowPlayingText()
    {
        return nowPlayingText;
    }

    public PlaybackState getState()
    {
        return playbackState;
    }

    public boolean isPlaying()
    {
        return playbackState == PlaybackState.Playing;
    }

    public boolean isPaused()
    {
        return playbackState == PlaybackState.Paused;
    }

    public boolean isStopped()
    {
        return playbackState == PlaybackState.Stopped;
    }

    public boolean isPrepared()
    {
        return prepared;
    }

    public boolean isStreaming()
    {
        return !isStopped() && streaming;
    }

    /**
     * True while a local copy plays rather than a stream.
     */
    public boolean isPlayingFromCache()
    {
        return !isStopped() && !streaming;
    }

    public void setAutoStart(boolean autoStart)
    {
        this.autoStart = autoStart;
    }

    public int getPlayerType()
    {
        return playerType;
    }

    public Playlist.ShuffleMode getShuffleMode()
    {
        return playlist != null ? playlist.shuffleMode : Playlist.ShuffleMode.SEQUENTIAL;
    }

    public Playlist.RepeatMode getRepeatMode()
    {
        return playlist != null ? playlist.repeatMode : Playlist.RepeatMode.OFF;
    }

    public void setRepeatMode(Playlist.RepeatMode repeatMode)
    {
        if (playlist != null)
        {
            playlist.repeatMode = repeatMode;
        }
    }

    /**
     * In milliseconds; before the track is prepared the seek applies once it is.
     */
    public void seekTo(int ms)
    {
        if (prepared)
        {
            player.seekTo(ms);
        }
        else
        {
            seekOnPrepare = ms;
        }
    }

    public int getPosition()
    {
        return prepared ? player.getCurrentPosition() : -1;
    }

    public int getDuration()
    {
        return prepared ? player.getDuration() : -1;
    }

    public String getPlayAction()
    {
        return ACTION_PREFIX + "PLAY";
    }

    public String getPauseAction()
    {
        return ACTION_PREFIX + "PAUSE";
    }

    public String getStopAction()
    {
        return ACTION_PREFIX + "STOP";
    }

    public String getNextAction()
    {
        return ACTION_PREFIX + "NEXT";
    }

    public String getPreviousAction()
    {
        return ACTION_PREFIX + "PREVIOUS";
    }
}

/*
 * Drives AudioService as a Robolectric test by calling its onStartCommand with action intents and
 * advancing the main looper in simulated time. ShadowMediaPlayer plays three track URLs, and a
 * LocalBroadcastManager receiver keeps the service's broadcasts in arrival order. Setup builds the
 * service, reaches the instance through the binder it returns, starts the local feed server,
 * builds the feed's playlist from resource arrays and hands it over, so every test starts from the
 * same three-track playlist. Helpers filter the kept broadcasts by action, and the tests check
 * state, position, notifications, repeat modes, errors and the hand-over to a playlist manager.
 */
package com.mivorio.dev661033.app945972;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.media.MediaPlayer;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

/**
 * AudioService bound with START and driven by intents as Podcast36443 does, over the feed's three
 * episodes (2 s each here, 100 ms to prepare) played by ShadowMediaPlayer.
 */
@RunWith(RobolectricTestRunner.class)
public class AudioServiceTest
{
    private static final String EXTRA = "com.mivorio.dev661033.app945972.extra.";
    private static final String BROADCAST = "com.mivorio.dev661033.app945972.broadcast.";
    /**
     * Track URLs are this prefix, a 1-based number and ".mp3", so playlist index 1 is the URL
     * ending in 2.mp3, which the CURRENT_ITEM and FILE assertions expect.
     */
    private static final String TRACK = "http://localhost:8089/podcast36443_";

    private final Context app = RuntimeEnvironment.getApplication();
    private final List<Intent> received = new ArrayList<>();
    private final BroadcastReceiver receiver = new BroadcastReceiver()
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            received.add(intent);
        }
    };
    private ServiceController<AudioService> controller;
    private AudioService service;
    private Playlist playlist;

    @Before
    public void bindAndHandOverThePlaylist() throws Exception
    {
        for (int i = 1; i<=3; i++)
        {
            // Each of the three URLs gets a 2000 ms length and a 100 ms preparation delay, the
            // figures the tests' idle times are worked out from.
            ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(TRACK + i + ".mp3"), new ShadowMediaPlayer.MediaInfo(2000, 100));
        }
        IntentFilter filter = new IntentFilter();
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        for (String name : new String[]{"STATE_CHANGED", "POSITION_CHANGED", "TRACK_CHANGED", "NOW_PLAYING_TEXT_CHANGED", "ERROR"})
        {
            filter.addAction(BROADCAST + name);
        }
        LocalBroadcastManager.getInstance(app).registerReceiver(receiver, filter);

        Intent start = new Intent("com.mivorio.dev661033.app945972.audio.action.START", null, app, AudioService.class);
        controller = Robolectric.buildService(AudioService.class, start).create();
        // onBind returns a ServiceBinder whose serviceReference yields the service instance, so
        // the tests call its methods directly rather than going through the controller.
        service = ((ServiceBinder<AudioService>)controller.get().onBind(start)).serviceReference.get();

        FeedServer.start();
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(app);
        expander.id = "Podcast36443/podcast_playlist_945972_661033_36443";
        expander.itemClassName = "com.mivorio.dev661033.app945972.Podcast36443_Episode";
        playlist = expander.addTracks(app, R.array.Podcast36443_track_files, R.array.Podcast36443_track_titles,
                R.array.Podcast36443_track_descriptions, R.array.Podcast36443_track_types).build();
        service.setPlaylist(playlist);
        service.playerType = 2;
    }

    @After
    public void tearDown()
    {
        LocalBroadcastManager.getInstance(app).unregisterReceiver(receiver);
        controller.destroy();
    }

    private Intent intent(String action)
    {
        return new Intent(action, null, app, AudioService.class);
    }

    private void send(Intent intent, int millis)
    {
        // Calls onStartCommand directly with flags 0 and start id 1, then runs the main-looper
        // tasks due within the next millis of simulated time; with 0 only what is already due
        // runs, so a 100 ms preparation is still pending.
        service.onStartCommand(intent, 0, 1);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
    }

    private void play(int index, int millis)
    {
        // A PLAY of the given index without SEEK_TO; the caller's millis decide how far it gets,
        // e.g. 600 gives 100 ms of preparation and 500 ms of playback.
        send(intent(service.getPlayAction()).putExtra(EXTRA + "TRACK_INDEX", index).putExtra(EXTRA + "PLAYER_TYPE", 2), millis);
    }

    private List<String> received(String name, String extra)
    {
        List<String> values = new ArrayList<>();
        for (Intent intent : received)
        {
            if (intent.getAction().equals(BROADCAST + name))
            {
                // Each value is String.valueOf of the extra, so integers such as TRACK_INDEX
                // compare as strings and an absent extra shows as "null".
                values.add(String.valueOf(intent.getExtras().get(extra)));
            }
        }
        return values;
    }

    private Intent last(String name)
    {
        Intent last = null;
        for (Intent intent : received)
        {
            last = intent.getAction().equals(BROADCAST + name) ? intent : last;
        }
        return last;
    }

    @Test
    public void playPreparesThenPlaysFromSeekTo()
    {
        send(intent(service.getPlayAction()).putExtra(EXTRA + "TRACK_INDEX", 1).putExtra(EXTRA + "SEEK_TO", 1500)
                .putExtra(EXTRA + "PLAYER_TYPE", 2), 0);
        // With no time advanced the player is still inside its 100 ms preparation, and the
        // position reads -1 until it is prepared.
        assertEquals(AudioService.PlaybackState.Preparing, playlist.playerState);
        assertEquals(-1, service.getPosition());

        // Advancing exactly the preparation delay finishes it with no playing time elapsed, so the
        // position equals SEEK_TO, 1500, and TRACK_INDEX 1 plays the URL ending in 2.mp3.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));

        assertEquals(Arrays.asList("Preparing", "Playing"), received("STATE_CHANGED", EXTRA + "STATE"));
        assertEquals(AudioService.PlaybackState.Playing, playlist.playerState);
        assertEquals(1, playlist.getCurrentIndex());
        assertEquals(1, service.currentIndex);
        assertEquals(1500, service.getPosition());
        Intent state = last("STATE_CHANGED");
        assertEquals(2, state.getIntExtra(EXTRA + "PLAYER_TYPE", 0));
        assertEquals(TRACK + "2.mp3", ((AudioItem)state.getParcelableExtra(EXTRA + "CURRENT_ITEM")).url);
        assertEquals(Arrays.asList("1"), received("TRACK_CHANGED", EXTRA + "TRACK_INDEX"));
        assertEquals(Arrays.asList("Episode 2: Longer tone"), received("NOW_PLAYING_TEXT_CHANGED", EXTRA + "NOW_PLAYING_TEXT"));
        assertEquals(TRACK + "2.mp3", last("POSITION_CHANGED").getStringExtra(EXTRA + "FILE"));
        assertEquals(1500, last("POSITION_CHANGED").getIntExtra(EXTRA + "SEEK_POSITION", 0));
    }

    @Test
    public void pauseKeepsThePositionForPlayAndStopEndsTheTrackAndItsNotification()
    {
        // 600 ms is 100 ms of preparation plus 500 ms of playback, the 500 the pause then reports.
        play(0, 600);
        Notification playing = shadowOf(service).getLastForegroundNotification();
        // The saved intent behind the notification's content PendingIntent targets the
        // Podcast36443 class with fromNotification set; action 0 sends pause and action 1 sends
        // stop.
        Intent open = shadowOf(playing.contentIntent).getSavedIntent();
        assertEquals("com.mivorio.dev661033.app945972.Podcast36443", open.getComponent().getClassName());
        assertTrue(open.getBooleanExtra("fromNotification", false));
        assertEquals(service.getPauseAction(), shadowOf(playing.actions[0].actionIntent).getSavedIntent().getAction());
        assertEquals(service.getStopAction(), shadowOf(playing.actions[1].actionIntent).getSavedIntent().getAction());

        send(intent(service.getPauseAction()), 1000);
        assertEquals(AudioService.PlaybackState.Paused, playlist.playerState);
        assertEquals(500, service.getPosition());
        assertTrue(shadowOf(service).isForegroundStopped());

        // A PLAY of the same index resumes from 500 with no second Preparing state, so after 300
        // ms the position is 800; the 1000 ms idle before it shows a paused position does not
        // move.
        play(0, 300);
        assertEquals(AudioService.PlaybackState.Playing, playlist.playerState);
        assertEquals(800, service.getPosition());

        send(intent(service.getStopAction()), 0);
        assertEquals(Arrays.asList("Preparing", "Playing", "Paused", "Playing", "Stopped"), received("STATE_CHANGED", EXTRA + "STATE"));
        assertEquals(AudioService.PlaybackState.Stopped, playlist.playerState);
        assertEquals(-1, service.getPosition());
        assertTrue(shadowOf(service).getNotificationShouldRemoved());
    }

    @Test
    public void nextAndPreviousPlayTheNeighbouringTracks()
    {
        // 100 ms lets track 0 finish preparing; each later send idles another 100 ms so the
        // neighbour has prepared before isPlaying is checked.
        play(0, 100);
        send(intent(service.getNextAction()), 100);
        assertEquals(1, playlist.getCurrentIndex());
        assertTrue(service.isPlaying());
        send(intent(service.getPreviousAction()), 100);
        assertEquals(0, playlist.getCurrentIndex());
        assertTrue(service.isPlaying());
        assertEquals(Arrays.asList("0", "1", "0"), received("TRACK_CHANGED", EXTRA + "TRACK_INDEX"));
    }

    @Test
    public void completionFollowsTheRepeatMode()
    {
        // OFF: on to the next track, then stop after the last.
        play(1, 5000);
        // Index 1 prepares for 100 ms and plays 2000 ms, then index 2 does the same and ends near
        // 4200 ms, inside the 5000 ms idle; with repeat off nothing follows the last track, so the
        // service stops and stays on index 2.
        assertEquals(Arrays.asList("1", "2"), received("TRACK_CHANGED", EXTRA + "TRACK_INDEX"));
        assertTrue(service.isStopped());
        assertEquals(2, playlist.getCurrentIndex());

        received.clear();
        service.setRepeatMode(Playlist.RepeatMode.ONE_TRACK);
        // 100 ms of preparation plus 2000 ms of playback end track 2 at 2100 ms; the last 100 ms
        // leave room for it to start again, hence TRACK_CHANGED for 2 twice and still playing.
        play(2, 2200);
        assertEquals(Arrays.asList("2", "2"), received("TRACK_CHANGED", EXTRA + "TRACK_INDEX"));
        assertTrue(service.isPlaying());

        received.clear();
        service.setRepeatMode(Playlist.RepeatMode.ALL_TRACKS);
        // Track 2 is still playing from the step above; 2100 ms more pass its end, and with
        // ALL_TRACKS playback wraps to index 0.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(2100));
        assertEquals(Arrays.asList("0"), received("TRACK_CHANGED", EXTRA + "TRACK_INDEX"));
        assertTrue(service.isPlaying());
    }

    @Test
    public void aMediaPlayerErrorIsBroadcastAndStops()
    {
        ShadowMediaPlayer.MediaInfo failing = new ShadowMediaPlayer.MediaInfo(2000, 100);
        failing.scheduleErrorAtOffset(500, MediaPlayer.MEDIA_ERROR_UNKNOWN, MediaPlayer.MEDIA_ERROR_IO);
        // Registered after setUp for the same URL, this info takes the place of track 3's for this
        // test only.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(TRACK + "3.mp3"), failing);

        // 1000 ms covers the 100 ms preparation and the error 500 ms into playback; the message
        // names the track's title.
        play(2, 1000);

        assertEquals(Arrays.asList("Unable to play Episode 3: Last tone"), received("ERROR", EXTRA + "ERROR_MESSAGE"));
        assertTrue(service.isStopped());
    }

    /**
     * Sends a PLAY of track 1 of the playlist, which the service does not hold, carrying this load
     * intent; runs the manager it starts until the playlist it hands over plays.
     */
    private void handOver(Intent load) throws Exception
    {
        service.setPlaylist(new Playlist.PlaylistExpander("Podcast36447/other", "Other").build());
        send(intent(service.getPlayAction()).putExtra(EXTRA + "TRACK_INDEX", 1).putExtra(EXTRA + "PLAYER_TYPE", 2)
                .putExtra(EXTRA + "PLAYLIST_ID", playlist.id).putExtra(EXTRA + "TITLE", "Episode 2")
                .putExtra(EXTRA + "PLAYLIST_LOAD_INTENT", PendingIntent.getService(app, 0, load, PendingIntent.FLAG_IMMUTABLE)), 0);

        // The service starts the wrapped load intent instead of playing and shows the TITLE as
        // now-playing text while it waits.
        Intent sent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
        assertEquals(load.getAction(), sent.getAction());
        assertFalse(service.isPlaying());
        assertEquals("Episode 2", service.getNowPlayingText());

        ServiceController<Podcast36443_PlaylistManager> manager = Robolectric.buildService(Podcast36443_PlaylistManager.class, sent);
        manager.create().startCommand(0, 1);
        // The manager's work may finish off the main thread, so each round sleeps 10 ms in real
        // time and then runs 100 ms of the looper, for at most 500 rounds, stopping as soon as the
        // service plays.
        for (int i = 0; i<500 && !service.isPlaying(); i++)
        {
            Thread.sleep(10);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        }
        manager.destroy();

        assertTrue(service.isPlaying());
        assertEquals(playlist.id, service.getPlaylist().id);
        assertEquals(1, service.getPlaylist().getCurrentIndex());
        assertSame(service.getPlaylist().getItem(1), service.getCurrentItem());
    }

    @Test
    public void playForAnotherPlaylistLoadsOrExpandsItAndPlaysAfterTheHandOver() throws Exception
    {
        new Playlist.PlaylistLoader(playlist).save(app, "Podcast36443_playlist.json");
        handOver(Podcast36443_PlaylistManager.createLoadIntent(app, "Podcast36443_playlist.json"));

        // After a stop, the manager expands its playlist of the feed; the service gets the expanded one.
        send(intent(service.getStopAction()), 0);
        // The manager's current playlist becomes an empty one under the same id, so the EXPAND
        // below fills it from the feed arrays; FILENAME is left empty.
        Podcast36443_PlaylistManager.setCurrentPlaylist(new Playlist.PlaylistExpander(playlist.id, "Podcast 36443").build());
        String extra = "com.mivorio.dev661033.app945972.PlaylistManager.extra.";
        handOver(new Intent(Podcast36443_PlaylistManager.getActionPrefix() + "action.EXPAND", null, app, Podcast36443_PlaylistManager.class)
                .putExtra(extra + "FILES_RES_ID", R.array.Podcast36443_track_files)
                .putExtra(extra + "TITLES_RES_ID", R.array.Podcast36443_track_titles)
                .putExtra(extra + "DESCRIPTIONS_RES_ID", R.array.Podcast36443_track_descriptions)
                .putExtra(extra + "TRACK_TYPES_RES_ID", R.array.Podcast36443_track_types)
                .putExtra(extra + "FILENAME", ""));
        assertEquals(TRACK + "2.mp3", service.getCurrentItem().url);
    }
}

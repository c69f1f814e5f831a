package com.mivorio.dev661033.app945972;

import static com.mivorio.dev661033.app945972.AppHost.isCurrent;
import static com.mivorio.dev661033.app945972.AppHost.menuItem;
import static com.mivorio.dev661033.app945972.AppHost.row;
import static com.mivorio.dev661033.app945972.AppHost.rowView;
import static com.mivorio.dev661033.app945972.AppHost.text;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.media.MediaPlayer;
import android.support.v7.preference.PreferenceManager;
import android.view.MenuItem;
import com.mivorio.dev661033.app945972.CacheItem.CacheStatus;
import java.util.Arrays;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

/** Podcast36443, the episode list, opened from the dashboard (or the notification) over the served feed. */
@RunWith(RobolectricTestRunner.class)
public class Podcast36443Test
{
    private static final String EPISODE = "http://localhost:8089/podcast36443_";
    private static final String MANAGER = Podcast36443_PlaylistManager.getActionPrefix() + "action.";

    private AppHost host;
    private Activity screen;

    @Before
    public void setUp() throws Exception
    {
        host = new AppHost();
    }

    @After
    public void tearDown()
    {
        host.close();
    }

    @Test
    public void theListExpandsTheFeedFirstThenLoadsTheSavedPlaylist() throws Exception
    {
        screen = host.open("Podcast 36443");
        assertEquals(Arrays.asList("Podcast 36443", "Episode 1: Tone | Mon, 01 Jun 2026 08:00:00 GMT  0:02",
                "Episode 2: Longer tone | Mon, 08 Jun 2026 08:00:00 GMT  0:03"), AppHost.shown(screen));
        assertTrue(host.ran.contains(MANAGER + "EXPAND"));

        host.ran.clear();
        screen = host.open("Podcast 36443");
        assertTrue(host.ran.contains(MANAGER + "LOAD"));
        assertFalse(host.ran.contains(MANAGER + "EXPAND"));
        assertEquals("Episode 2: Longer tone | Mon, 08 Jun 2026 08:00:00 GMT  0:03", row(screen, 1));
    }

    @Test
    public void refreshExpandsTheFeedAgainWhileItsSpinnerTurns() throws Exception
    {
        screen = host.open("Podcast 36443");
        host.ran.clear();
        MenuItem refresh = menuItem(screen, R.id.refresh);

        shadowOf(screen).clickMenuItem(R.id.refresh);
        assertNotNull(refresh.getActionView());
        host.run(300);

        assertEquals(MANAGER + "EXPAND", host.ran.get(0));
        assertNull(refresh.getActionView());
    }

    @Test
    public void aFreshStartPlaysTheFirstEpisodeAndTheControlsPausePlayStepAndStop() throws Exception
    {
        screen = host.open("Podcast 36443");
        assertTrue(host.audio.isPlaying());
        assertTrue(isCurrent(screen, 0));

        host.tap(screen, R.id.pause);
        assertTrue(host.audio.isPaused());
        host.tap(screen, R.id.play);
        assertTrue(host.audio.isPlaying());
        host.tap(screen, R.id.next);
        assertEquals(1, host.audio.currentIndex);
        assertTrue(isCurrent(screen, 1) && !isCurrent(screen, 0));
        host.tap(screen, R.id.prev);
        assertEquals(0, host.audio.currentIndex);
        host.tap(screen, R.id.stop);
        assertTrue(host.audio.isStopped());

        // The default play mode, STREAM, streams.
        host.tap(screen, R.id.play);
        assertTrue(host.audio.isStreaming());
    }

    @Test
    public void fromTheNotificationNothingStartsUntilTheMenuStreamsAnEpisodeWhosePlayerErrorIsShown() throws Exception
    {
        ShadowMediaPlayer.MediaInfo failing = new ShadowMediaPlayer.MediaInfo(2000, 100);
        failing.scheduleErrorAtOffset(500, MediaPlayer.MEDIA_ERROR_UNKNOWN, MediaPlayer.MEDIA_ERROR_IO);
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(EPISODE + "2.mp3"), failing);
        screen = host.fromNotification(Podcast36443.class);
        assertTrue(host.audio.isStopped());

        host.contextMenu(screen, 1, "Stream");
        assertTrue(host.audio.isStreaming());
        assertTrue(isCurrent(screen, 1));

        host.run(500);
        assertTrue(host.audio.isStopped());
        assertEquals("Unable to play Episode 2: Longer tone", text(screen, R.id.track_title));
    }

    @Test
    public void theRepeatItemsSetTheModeAndTheRepeatButtonSaysSo() throws Exception
    {
        screen = host.open("Podcast 36443");
        host.menu(screen, R.id.repeat_mode_all);
        assertEquals(Playlist.RepeatMode.ALL_TRACKS, host.audio.getPlaylist().repeatMode);
        assertEquals("ALL_TRACKS", screen.getSharedPreferences("com.mivorio.dev661033.app945972.SoundBoardActivity", 0)
                .getString("REPEAT_MODE", null));

        host.tap(screen, R.id.indicator_repeat);
        assertEquals(Playlist.RepeatMode.ONE_TRACK, host.audio.getPlaylist().repeatMode);
        assertEquals("Repeating the current track", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void aDownloadShowsInItsRowPlaysFromItsFileAndIsDeleted() throws Exception
    {
        screen = host.fromNotification(Podcast36443.class);
        host.contextMenu(screen, 1, "Download");
        assertEquals(CacheStatus.DOWNLOADED, host.cache.getState(EPISODE + "2.mp3"));
        assertTrue(row(screen, 1).endsWith("Downloaded"));

        host.contextMenu(screen, 1, "Play");
        assertTrue(host.audio.isPlayingFromCache());

        host.contextMenu(screen, 1, "Delete download");
        assertFalse(host.cache.isCached(EPISODE + "2.mp3"));
        assertEquals("The downloaded file was deleted", ShadowToast.getTextOfLatestToast());
        assertTrue(row(screen, 1).endsWith("Ready"));
    }

    @Test
    public void downloadAndPlayPlaysTheEpisodeFromItsFile() throws Exception
    {
        screen = host.fromNotification(Podcast36443.class);
        host.contextMenu(screen, 0, "Download and play");

        assertTrue(host.cache.isCached(EPISODE + "1.mp3"));
        assertTrue(host.audio.isPlayingFromCache());
        assertTrue(isCurrent(screen, 0));
    }

    @Test
    public void aDownloadCancelledFromTheMenuShowsCancelled() throws Exception
    {
        String url = host.slowEpisode(36443);
        host.half.countDown();
        screen = host.fromNotification(Podcast36443.class);
        host.contextMenu(rowView(screen, 0), "Download", false);
        host.download(() -> host.cache.getState(url)==CacheStatus.DOWNLOADING);

        host.contextMenu(rowView(screen, 0), "Cancel download", false);
        host.download(() -> host.cache.getState(url)==CacheStatus.CANCELLED);
        assertEquals(CacheStatus.CANCELLED, host.cache.getState(url));
        assertEquals("Slow | Cancelled", row(screen, 0));
    }

    @Test
    public void shareSendsTheEpisodePlaying() throws Exception
    {
        screen = host.open("Podcast 36443");
        host.menu(screen, R.id.share);

        Intent share = shadowOf(screen).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, share.getAction());
        assertEquals("Listening to Episode 1: Tone " + EPISODE + "1.mp3", share.getStringExtra(Intent.EXTRA_TEXT));
    }

    @Test
    public void thePreferencesItemOpensPodcastPreferences() throws Exception
    {
        screen = host.open("Podcast 36443");
        host.menu(screen, R.id.preferences);

        assertEquals(PodcastPreferences.class.getName(), shadowOf(screen).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void inDownloadModePlayDownloadsTheEpisodeThenPlaysItsFile() throws Exception
    {
        PreferenceManager.getDefaultSharedPreferences(host.app).edit().putString("DEFAULT_PLAY_MODE", "DOWNLOAD").commit();
        screen = host.open("Podcast 36443");
        host.tap(screen, R.id.stop);

        host.tap(screen, R.id.play);
        assertTrue(host.cache.isCached(EPISODE + "1.mp3"));
        assertTrue(host.audio.isPlayingFromCache());
    }
}

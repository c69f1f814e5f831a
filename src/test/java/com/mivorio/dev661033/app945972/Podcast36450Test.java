package com.mivorio.dev661033.app945972;

import static com.mivorio.dev661033.app945972.AppHost.isCurrent;
import static com.mivorio.dev661033.app945972.AppHost.menuItem;
import static com.mivorio.dev661033.app945972.AppHost.offered;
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
import android.os.Looper;
import android.support.v7.preference.PreferenceManager;
import android.view.MenuItem;
import android.view.View;
import android.widget.ProgressBar;
import android.widget.SeekBar;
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

/** Podcast36450, its episode screen and their jobs, reached from the dashboard over the served feed. */
@RunWith(RobolectricTestRunner.class)
public class Podcast36450Test
{
    private static final String EPISODE = "http://localhost:8089/podcast36450_";
    private static final String MANAGER = Podcast36450_PlaylistManager.getActionPrefix() + "action.";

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
    public void theListExpandsTheFeedThenLoadsTheSavedPlaylistAndRefreshExpandsItAgain() throws Exception
    {
        screen = host.open("Podcast 36450");
        assertEquals(Arrays.asList("Podcast 36450", "Episode 1: Tone | Mon, 01 Jun 2026 08:00:00 GMT  0:02",
                "Episode 2: Last tone | Mon, 08 Jun 2026 08:00:00 GMT  0:03"), AppHost.shown(screen));
        assertTrue(host.ran.contains(MANAGER + "EXPAND"));

        host.ran.clear();
        screen = host.open("Podcast 36450");
        assertTrue(host.ran.contains(MANAGER + "LOAD"));
        assertFalse(host.ran.contains(MANAGER + "EXPAND"));
        assertEquals("Episode 2: Last tone | Mon, 08 Jun 2026 08:00:00 GMT  0:03", row(screen, 1));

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
        screen = host.open("Podcast 36450");
        assertTrue(host.audio.isPlaying());
        assertTrue(isCurrent(screen, 0));

        host.tap(screen, R.id.pause);
        assertTrue(host.audio.isPaused());
        host.tap(screen, R.id.play);
        assertTrue(host.audio.isStreaming());
        host.tap(screen, R.id.next);
        assertEquals(1, host.audio.currentIndex);
        assertTrue(isCurrent(screen, 1) && !isCurrent(screen, 0));
        host.tap(screen, R.id.prev);
        assertEquals(0, host.audio.currentIndex);
        host.tap(screen, R.id.stop);
        assertTrue(host.audio.isStopped());
    }

    @Test
    public void fromTheNotificationNothingStartsUntilTheRowMenuStreamsPausesAndStopsAndAPlayerErrorIsShown() throws Exception
    {
        ShadowMediaPlayer.MediaInfo failing = new ShadowMediaPlayer.MediaInfo(2000, 100);
        failing.scheduleErrorAtOffset(500, MediaPlayer.MEDIA_ERROR_UNKNOWN, MediaPlayer.MEDIA_ERROR_IO);
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(EPISODE + "1.mp3"), failing);
        screen = host.fromNotification(Podcast36450.class);
        assertTrue(host.audio.isStopped());

        host.contextMenu(screen, 1, "Stream");
        assertTrue(host.audio.isStreaming());
        assertTrue(isCurrent(screen, 1));
        host.contextMenu(screen, 1, "Pause");
        assertTrue(host.audio.isPaused());
        host.contextMenu(screen, 1, "Stop");
        assertTrue(host.audio.isStopped());

        host.contextMenu(screen, 0, "Stream");
        host.run(500);
        assertTrue(host.audio.isStopped());
        assertEquals("Unable to play Episode 1: Tone", text(screen, R.id.track_title));
    }

    @Test
    public void theRepeatItemsSetTheModeAndTheRepeatButtonSaysSo() throws Exception
    {
        screen = host.open("Podcast 36450");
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
        screen = host.fromNotification(Podcast36450.class);
        host.contextMenu(screen, 1, "Download");
        assertEquals(CacheStatus.DOWNLOADED, host.cache.getState(EPISODE + "2.mp3"));
        assertTrue(row(screen, 1).endsWith("Downloaded"));

        host.contextMenu(screen, 1, "Play");
        assertTrue(host.audio.isPlayingFromCache());

        host.contextMenu(screen, 1, "Delete download");
        assertFalse(host.cache.isCached(EPISODE + "2.mp3"));
        assertEquals("The downloaded file was deleted", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void downloadAndPlayPlaysTheEpisodeFromItsFile() throws Exception
    {
        screen = host.fromNotification(Podcast36450.class);
        host.contextMenu(screen, 0, "Download and play");

        assertTrue(host.cache.isCached(EPISODE + "1.mp3"));
        assertTrue(host.audio.isPlayingFromCache());
        assertTrue(isCurrent(screen, 0));
    }

    @Test
    public void shareSendsTheEpisodePlayingAndTheRowMenuSharesItsEpisode() throws Exception
    {
        screen = host.open("Podcast 36450");
        host.menu(screen, R.id.share);
        Intent share = shadowOf(screen).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, share.getAction());
        assertEquals("Listening to Episode 1: Tone " + EPISODE + "1.mp3", share.getStringExtra(Intent.EXTRA_TEXT));

        host.contextMenu(screen, 1, "Share");
        assertEquals("Listening to Episode 2: Last tone (Mivorio, Jun 8, 2026) " + EPISODE + "2.mp3",
                shadowOf(screen).getNextStartedActivity().getStringExtra(Intent.EXTRA_TEXT));
    }

    @Test
    public void thePreferencesItemOpensPodcastPreferences() throws Exception
    {
        screen = host.open("Podcast 36450");
        host.menu(screen, R.id.preferences);
        assertEquals(PodcastPreferences.class.getName(), shadowOf(screen).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void inDownloadModeTheListsPlayDownloadsTheEpisodeThenPlaysItsFile() throws Exception
    {
        PreferenceManager.getDefaultSharedPreferences(host.app).edit().putString("DEFAULT_PLAY_MODE", "DOWNLOAD").commit();
        screen = host.open("Podcast 36450");
        host.tap(screen, R.id.stop);

        host.tap(screen, R.id.play);
        assertTrue(host.cache.isCached(EPISODE + "1.mp3"));
        assertTrue(host.audio.isPlayingFromCache());
    }

    @Test
    public void goToCurrentTrackOpensTheEpisodePlayingWithItsDetails() throws Exception
    {
        screen = host.open("Podcast 36450");
        host.tap(screen, R.id.next);
        shadowOf(screen).clickMenuItem(R.id.goto_current_track);
        Activity episode = host.start(shadowOf(screen).getNextStartedActivity());
        assertEquals("Episode 2: Last tone", text(episode, R.id.title_text));
        assertEquals("2 of 2", text(episode, R.id.track_text));
        assertFalse(text(episode, R.id.date_text).isEmpty());
        assertEquals("A three-second tone.", text(episode, R.id.description_text));
        // The player's duration of the track playing: 2 s for every track here.
        assertEquals("0:02", text(episode, R.id.time_total));
    }

    @Test
    public void theEpisodeControlsPlaySeekPauseAndStop() throws Exception
    {
        screen = host.fromNotification(Podcast36450.class);
        Activity episode = host.openEpisode(screen, 0);
        host.tap(episode, R.id.play);
        assertTrue(host.audio.isStreaming());
        assertEquals(View.VISIBLE, episode.findViewById(R.id.pause).getVisibility());
        assertEquals("Playing", text(episode, R.id.status_text));

        SeekBar seekBar = (SeekBar)episode.findViewById(R.id.seekbar);
        shadowOf(seekBar).getOnSeekBarChangeListener().onProgressChanged(seekBar, 1000, true);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(1000, host.audio.getPosition(), 100);

        host.tap(episode, R.id.pause);
        assertTrue(host.audio.isPaused());
        assertEquals("Paused", text(episode, R.id.status_text));
        host.menu(episode, R.id.stop);
        assertTrue(host.audio.isStopped());
    }

    @Test
    public void theEpisodeMenuDownloadsDeletesAndShares() throws Exception
    {
        screen = host.fromNotification(Podcast36450.class);
        Activity episode = host.openEpisode(screen, 1);
        assertTrue(offered(episode, R.id.download));
        host.menu(episode, R.id.download);
        assertTrue(host.cache.isCached(EPISODE + "2.mp3"));
        assertEquals("Downloaded", text(episode, R.id.status_text));
        assertTrue(offered(episode, R.id.delete));

        host.menu(episode, R.id.delete);
        assertFalse(host.cache.isCached(EPISODE + "2.mp3"));
        assertEquals("Deleted", text(episode, R.id.status_text));

        assertEquals("The downloaded file was deleted", ShadowToast.getTextOfLatestToast());

        host.menu(episode, R.id.share);
        assertEquals("Listening to Episode 2: Last tone (Mivorio, Jun 8, 2026) " + EPISODE + "2.mp3",
                shadowOf(episode).getNextStartedActivity().getStringExtra(Intent.EXTRA_TEXT));
    }

    @Test
    public void aDownloadCancelledFromTheRowMenuShowsCancelled() throws Exception
    {
        String url = host.slowEpisode(36450);
        screen = host.fromNotification(Podcast36450.class);
        host.contextMenu(rowView(screen, 0), "Download", false);
        host.download(() -> host.cache.getState(url)==CacheStatus.DOWNLOADING);
        host.half.countDown();
        host.download(() -> row(screen, 0).endsWith("Downloading"));

        host.contextMenu(rowView(screen, 0), "Cancel download", false);
        host.download(() -> host.cache.getState(url)==CacheStatus.CANCELLED);
        assertEquals(CacheStatus.CANCELLED, host.cache.getState(url));
        assertEquals("Slow | Cancelled", row(screen, 0));
    }

    @Test
    public void theEpisodeShowsTheDownloadsProgressAndItsMenuCancelsIt() throws Exception
    {
        String url = host.slowEpisode(36450);
        screen = host.fromNotification(Podcast36450.class);
        Activity episode = host.openEpisode(screen, 0);
        ProgressBar progress = host.downloadHalf(episode, url);
        assertTrue(offered(episode, R.id.cancel_download));

        shadowOf(episode).clickMenuItem(R.id.cancel_download);
        host.download(() -> host.cache.getState(url)==CacheStatus.CANCELLED);
        assertEquals("Cancelled", text(episode, R.id.status_text));
        assertEquals(View.GONE, progress.getVisibility());
    }
}

package com.mivorio.dev661033.app945972;

import static com.mivorio.dev661033.app945972.AppHost.menuItem;
import static com.mivorio.dev661033.app945972.AppHost.offered;
import static com.mivorio.dev661033.app945972.AppHost.row;
import static com.mivorio.dev661033.app945972.AppHost.rowView;
import static com.mivorio.dev661033.app945972.AppHost.text;
import static com.mivorio.dev661033.app945972.AppHost.trackInfo;
import static com.mivorio.dev661033.app945972.AppHost.visible;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.media.MediaPlayer;
import android.os.Looper;
import android.support.v7.preference.PreferenceManager;
import android.support.v7.widget.Toolbar;
import android.view.View;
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

/** Podcast36454 and its episode screen, opened from the dashboard over the served feed. */
@RunWith(RobolectricTestRunner.class)
public class Podcast36454Test
{
    private static final String EPISODE = "http://localhost:8089/podcast36454_";
    private static final String MANAGER = Podcast36454_PlaylistManager.getActionPrefix() + "action.";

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

    private String sent()
    {
        Intent share = shadowOf(screen).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, share.getAction());
        return share.getStringExtra(Intent.EXTRA_TEXT);
    }

    @Test
    public void theListExpandsTheFeedThenLoadsItAndRefreshExpandsAgainWhileItsSpinnerTurns() throws Exception
    {
        screen = host.open("Podcast 36454");
        assertEquals(Arrays.asList("Podcast 36454", "Episode 1: Tone | Mon, 01 Jun 2026 08:00:00 GMT  0:02",
                "Episode 2: Last tone | Mon, 08 Jun 2026 08:00:00 GMT  0:03"), AppHost.shown(screen));
        assertTrue(host.ran.contains(MANAGER + "EXPAND"));

        host.ran.clear();
        screen = host.open("Podcast 36454");
        assertTrue(host.ran.contains(MANAGER + "LOAD"));
        assertFalse(host.ran.contains(MANAGER + "EXPAND"));
        assertEquals("Episode 2: Last tone | Mon, 08 Jun 2026 08:00:00 GMT  0:03", row(screen, 1));

        host.ran.clear();
        shadowOf(screen).clickMenuItem(R.id.refresh);
        assertNotNull(menuItem(screen, R.id.refresh).getActionView());
        host.run(300);
        assertEquals(MANAGER + "EXPAND", host.ran.get(0));
        assertNull(menuItem(screen, R.id.refresh).getActionView());
    }

    @Test
    public void aFreshStartPlaysTheFirstEpisodeAndTheControlsPausePlayStepAndStop() throws Exception
    {
        screen = host.open("Podcast 36454");
        assertTrue(host.audio.isPlaying());
        host.tap(screen, R.id.pause);
        assertTrue(host.audio.isPaused());
        host.tap(screen, R.id.play);
        assertTrue(host.audio.isPlaying());
        host.tap(screen, R.id.next);
        assertEquals(1, host.audio.currentIndex);
        host.tap(screen, R.id.prev);
        assertEquals(0, host.audio.currentIndex);
        host.tap(screen, R.id.stop);
        assertTrue(host.audio.isStopped());
    }

    @Test
    public void fromTheNotificationNothingStartsUntilTheRowStreamsAnEpisodeWhosePlayerErrorIsShown() throws Exception
    {
        ShadowMediaPlayer.MediaInfo failing = new ShadowMediaPlayer.MediaInfo(3000, 100);
        failing.scheduleErrorAtOffset(500, MediaPlayer.MEDIA_ERROR_UNKNOWN, MediaPlayer.MEDIA_ERROR_IO);
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(EPISODE + "2.mp3"), failing);
        screen = host.fromNotification(Podcast36454.class);
        assertTrue(host.audio.isStopped());

        host.contextMenu(screen, 1, "Stream");
        assertTrue(host.audio.isStreaming());
        assertEquals(1, host.audio.currentIndex);

        host.run(500);
        assertTrue(host.audio.isStopped());
        assertEquals("Unable to play Episode 2: Last tone", text(screen, R.id.track_title));
    }

    @Test
    public void theRepeatItemsSetTheModeAndTheRepeatButtonSaysSo() throws Exception
    {
        screen = host.open("Podcast 36454");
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
        screen = host.fromNotification(Podcast36454.class);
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
        screen = host.fromNotification(Podcast36454.class);
        host.contextMenu(screen, 0, "Download and play");

        assertTrue(host.cache.isCached(EPISODE + "1.mp3"));
        assertTrue(host.audio.isPlayingFromCache());
        assertEquals(0, host.audio.currentIndex);
    }

    @Test
    public void aDownloadCancelledFromTheRowShowsCancelled() throws Exception
    {
        String url = host.slowEpisode(36454);
        host.half.countDown();
        screen = host.fromNotification(Podcast36454.class);
        host.contextMenu(rowView(screen, 0), "Download", false);
        host.download(() -> host.cache.getState(url)==CacheStatus.DOWNLOADING);

        host.contextMenu(rowView(screen, 0), "Cancel download", false);
        host.download(() -> host.cache.getState(url)==CacheStatus.CANCELLED);
        assertEquals("Slow | Cancelled", row(screen, 0));
    }

    @Test
    public void shareSendsThePlayingEpisodeFromTheMenuAndAnyEpisodeFromItsRow() throws Exception
    {
        screen = host.open("Podcast 36454");
        host.menu(screen, R.id.share);
        assertEquals("Listening to Episode 1: Tone " + EPISODE + "1.mp3", sent());

        host.contextMenu(screen, 1, "Share");
        assertEquals("Listening to Episode 2: Last tone (Jun 8, 2026) " + EPISODE + "2.mp3", sent());
    }

    @Test
    public void trackInfoShowsAFilesTitleAndDescription() throws Exception
    {
        screen = host.fromNotification(Podcast36454.class);
        Dialog info = trackInfo(screen, 0);
        assertEquals("Episode 1: Tone", text(info, R.id.title_text));
        assertEquals("A two-second tone.", text(info, R.id.description_text));
        assertFalse(info.findViewById(R.id.shoutcast_text).getVisibility()==View.VISIBLE);
    }

    @Test
    public void trackInfoShowsALiveStreamsShoutcastStatusAndSaysWhenNoneIsFound() throws Exception
    {
        host.savePlaylist(36454, new String[]{"http://localhost:8089/live", "http://localhost:1/live"}, new String[]{"Live", "Gone"},
                new String[]{"News", ""}, new String[]{"live", "live"});
        screen = host.fromNotification(Podcast36454.class);
        Dialog info = trackInfo(screen, 0);
        String line = System.getProperty("line.separator");
        assertEquals("Live" + line + line + "Morning News & Weather", text(info, R.id.title_text));
        assertEquals(String.join(line, "Stream online", "Listeners: 3 (2 unique)", "Peak listeners: 12", "Maximum listeners: 32",
                "Bitrate: 128 kbps"), text(info, R.id.shoutcast_text));

        trackInfo(screen, 1);
        assertEquals("No track info found", text(screen, R.id.track_title));
    }

    @Test
    public void inDownloadModeTheListsPlayDownloadsTheEpisodeThenPlaysItsFile() throws Exception
    {
        PreferenceManager.getDefaultSharedPreferences(host.app).edit().putString("DEFAULT_PLAY_MODE", "DOWNLOAD").commit();
        screen = host.open("Podcast 36454");
        host.tap(screen, R.id.stop);

        host.tap(screen, R.id.play);
        assertTrue(host.cache.isCached(EPISODE + "1.mp3"));
        assertTrue(host.audio.isPlayingFromCache());
    }

    @Test
    public void thePreferencesItemOpensPodcastPreferences() throws Exception
    {
        screen = host.open("Podcast 36454");
        host.menu(screen, R.id.preferences);
        assertEquals(PodcastPreferences.class.getName(), shadowOf(screen).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void goToCurrentTrackOpensTheEpisodePlaying() throws Exception
    {
        screen = host.open("Podcast 36454");
        host.tap(screen, R.id.next);
        host.menu(screen, R.id.goto_current_track);
        screen = host.start(shadowOf(screen).getNextStartedActivity());
        assertEquals("Episode 2: Last tone", text(screen, R.id.title_text));
    }

    @Test
    public void theEpisodeShowsItsTitlePlaceDateDescriptionAndDuration() throws Exception
    {
        screen = host.fromNotification(Podcast36454.class);
        screen = host.openEpisode(screen, 1);
        assertEquals("Podcast 36454", ((Toolbar)screen.findViewById(R.id.toolbar)).getTitle());
        assertEquals("Episode 2: Last tone", text(screen, R.id.title_text));
        assertEquals("2 of 2", text(screen, R.id.track_text));
        assertFalse(text(screen, R.id.date_text).isEmpty());
        assertEquals("A three-second tone.", text(screen, R.id.description_text));
        assertEquals("0:03", text(screen, R.id.time_total));
    }

    @Test
    public void theEpisodesPlaySeekAndPauseDriveThePlayerAndTheControlsFollowIt() throws Exception
    {
        screen = host.fromNotification(Podcast36454.class);
        screen = host.openEpisode(screen, 0);
        host.tap(screen, R.id.play);
        assertTrue(host.audio.isPlaying());
        assertTrue(visible(screen, R.id.pause));
        assertFalse(visible(screen, R.id.play));
        assertEquals("Playing", text(screen, R.id.status_text));

        SeekBar seekBar = (SeekBar)screen.findViewById(R.id.seekbar);
        shadowOf(seekBar).getOnSeekBarChangeListener().onProgressChanged(seekBar, 1000, true);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(1000, host.audio.getPosition(), 100);
        assertEquals("0:01", text(screen, R.id.time_current));

        host.tap(screen, R.id.pause);
        assertTrue(host.audio.isPaused());
        assertTrue(visible(screen, R.id.play));
        assertEquals("Paused", text(screen, R.id.status_text));
    }

    @Test
    public void theEpisodesDownloadShowsItsProgressAndCancelEndsIt() throws Exception
    {
        String url = host.slowEpisode(36454);
        screen = host.fromNotification(Podcast36454.class);
        screen = host.openEpisode(screen, 0);
        assertTrue(offered(screen, R.id.download));
        host.downloadHalf(screen, url);
        assertTrue(offered(screen, R.id.cancel_download));

        shadowOf(screen).clickMenuItem(R.id.cancel_download);
        host.download(() -> host.cache.getState(url)==CacheStatus.CANCELLED);
        assertEquals("Cancelled", text(screen, R.id.status_text));
        assertFalse(visible(screen, R.id.download_progress));
    }

    @Test
    public void theEpisodesMenuDownloadsRewindsStopsAndDeletes() throws Exception
    {
        screen = host.fromNotification(Podcast36454.class);
        screen = host.openEpisode(screen, 0);
        host.menu(screen, R.id.download);
        host.download(() -> host.cache.isCached(EPISODE + "1.mp3"));
        assertEquals("Downloaded", text(screen, R.id.status_text));
        assertFalse(offered(screen, R.id.download));

        host.tap(screen, R.id.play);
        assertTrue(host.audio.isPlayingFromCache());
        host.run(1000);
        shadowOf(screen).clickMenuItem(R.id.rewind);
        host.run(0);
        assertEquals(0, host.audio.getPosition(), 50);
        assertEquals("0:00", text(screen, R.id.time_current));
        host.menu(screen, R.id.stop);
        assertTrue(host.audio.isStopped());

        assertTrue(offered(screen, R.id.delete));
        host.menu(screen, R.id.delete);
        assertFalse(host.cache.isCached(EPISODE + "1.mp3"));
        assertEquals("The downloaded file was deleted", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void theEpisodesControlsDownloadAndPlayTheEpisodeFromItsFile() throws Exception
    {
        screen = host.fromNotification(Podcast36454.class);
        screen = host.openEpisode(screen, 1);
        host.contextMenu(screen.findViewById(R.id.play), "Download and play", true);
        assertTrue(host.cache.isCached(EPISODE + "2.mp3"));
        assertTrue(host.audio.isPlayingFromCache());
        assertEquals(1, host.audio.currentIndex);
        assertTrue(visible(screen, R.id.pause));
    }

    @Test
    public void theEpisodesShareSendsItsTitleAuthorDateAndUrl() throws Exception
    {
        screen = host.fromNotification(Podcast36454.class);
        screen = host.openEpisode(screen, 1);
        host.menu(screen, R.id.share);
        assertEquals("Listening to Episode 2: Last tone (Mivorio, Jun 8, 2026) " + EPISODE + "2.mp3", sent());
    }

    @Test
    public void inDownloadModeTheEpisodesPlayDownloadsIt() throws Exception
    {
        PreferenceManager.getDefaultSharedPreferences(host.app).edit().putString("DEFAULT_PLAY_MODE", "DOWNLOAD").commit();
        screen = host.fromNotification(Podcast36454.class);
        screen = host.openEpisode(screen, 0);
        host.menu(screen, R.id.preferences);
        assertEquals(PodcastPreferences.class.getName(), shadowOf(screen).getNextStartedActivity().getComponent().getClassName());

        host.tap(screen, R.id.play);
        host.download(() -> host.cache.isCached(EPISODE + "1.mp3"));
        assertTrue(host.audio.isStopped());
        assertEquals("Downloaded", text(screen, R.id.status_text));
    }
}

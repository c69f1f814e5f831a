package com.mivorio.dev661033.app945972;

import static com.mivorio.dev661033.app945972.AppHost.isCurrent;
import static com.mivorio.dev661033.app945972.AppHost.menuItem;
import static com.mivorio.dev661033.app945972.AppHost.offered;
import static com.mivorio.dev661033.app945972.AppHost.row;
import static com.mivorio.dev661033.app945972.AppHost.text;
import static com.mivorio.dev661033.app945972.AppHost.trackInfo;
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
import android.support.v7.preference.PreferenceManager;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.widget.ProgressBar;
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

/** Podcast36453's list and episode screens, reached from the dashboard (or the notification) over its served feed. */
@RunWith(RobolectricTestRunner.class)
public class Podcast36453Test
{
    private static final String EPISODE = "http://localhost:8089/podcast36453_";
    private static final String MANAGER = Podcast36453_PlaylistManager.getActionPrefix() + "action.";

    private AppHost host;
    private Activity list;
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
    public void theListExpandsItsFeedThenLoadsTheSavedPlaylistAndRefreshExpandsAgain() throws Exception
    {
        screen = list = host.open("Podcast 36453");
        assertEquals(Arrays.asList("Podcast 36453", "Episode 1: Tone | Mon, 01 Jun 2026 08:00:00 GMT  0:03",
                "Episode 2: Short tone | Mon, 08 Jun 2026 08:00:00 GMT  0:02"), AppHost.shown(list));
        assertTrue(host.ran.contains(MANAGER + "EXPAND"));

        host.ran.clear();
        screen = list = host.open("Podcast 36453");
        assertTrue(host.ran.contains(MANAGER + "LOAD"));
        assertFalse(host.ran.contains(MANAGER + "EXPAND"));
        assertEquals(3, AppHost.shown(list).size());

        host.ran.clear();
        shadowOf(list).clickMenuItem(R.id.refresh);
        assertNotNull(menuItem(screen, R.id.refresh).getActionView());
        host.run(300);
        assertEquals(MANAGER + "EXPAND", host.ran.get(0));
        assertNull(menuItem(screen, R.id.refresh).getActionView());
    }

    @Test
    public void aFreshStartStreamsTheFirstEpisodeAndTheButtonsPausePlayStepAndStop() throws Exception
    {
        screen = list = host.open("Podcast 36453");
        assertTrue(host.audio.isPlaying() && host.audio.isStreaming());
        assertTrue(isCurrent(list, 0));

        host.tap(screen, R.id.pause);
        assertTrue(host.audio.isPaused());
        host.tap(screen, R.id.play);
        assertTrue(host.audio.isPlaying());
        host.tap(screen, R.id.next);
        assertEquals(1, host.audio.currentIndex);
        assertTrue(isCurrent(list, 1) && !isCurrent(list, 0));
        host.tap(screen, R.id.prev);
        assertEquals(0, host.audio.currentIndex);
        host.tap(screen, R.id.stop);
        assertTrue(host.audio.isStopped());
    }

    @Test
    public void streamFromTheMenuPlaysTheEpisodeAndAPlayerErrorIsShown() throws Exception
    {
        ShadowMediaPlayer.MediaInfo failing = new ShadowMediaPlayer.MediaInfo(2000, 100);
        failing.scheduleErrorAtOffset(500, MediaPlayer.MEDIA_ERROR_UNKNOWN, MediaPlayer.MEDIA_ERROR_IO);
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(EPISODE + "2.mp3"), failing);
        screen = list = host.fromNotification(Podcast36453.class);
        assertTrue(host.audio.isStopped());

        host.contextMenu(list, 1, "Stream");
        assertTrue(host.audio.isStreaming());
        assertTrue(isCurrent(list, 1));
        host.run(500);
        assertTrue(host.audio.isStopped());
        assertEquals("Unable to play Episode 2: Short tone", text(screen, R.id.track_title));
    }

    @Test
    public void theRepeatItemsSetTheModeAndTheRepeatButtonSaysSo() throws Exception
    {
        screen = list = host.open("Podcast 36453");
        host.menu(screen, R.id.repeat_mode_all);
        assertEquals(Playlist.RepeatMode.ALL_TRACKS, host.audio.getPlaylist().repeatMode);
        assertEquals("ALL_TRACKS", list.getSharedPreferences("com.mivorio.dev661033.app945972.SoundBoardActivity", 0)
                .getString("REPEAT_MODE", null));

        host.tap(screen, R.id.indicator_repeat);
        assertEquals(Playlist.RepeatMode.ONE_TRACK, host.audio.getPlaylist().repeatMode);
        assertEquals("Repeating the current track", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void aDownloadShowsInItsRowPlaysFromItsFileAndIsDeleted() throws Exception
    {
        screen = list = host.fromNotification(Podcast36453.class);
        host.contextMenu(list, 1, "Download");
        assertEquals(CacheStatus.DOWNLOADED, host.cache.getState(EPISODE + "2.mp3"));
        assertTrue(row(list, 1).endsWith("Downloaded"));

        host.contextMenu(list, 1, "Play");
        assertTrue(host.audio.isPlayingFromCache());

        host.contextMenu(list, 1, "Delete download");
        assertFalse(host.cache.isCached(EPISODE + "2.mp3"));
        assertEquals("The downloaded file was deleted", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void downloadAndPlayPlaysTheEpisodeFromItsFile() throws Exception
    {
        screen = list = host.fromNotification(Podcast36453.class);
        host.contextMenu(list, 0, "Download and play");

        assertTrue(host.cache.isCached(EPISODE + "1.mp3"));
        assertTrue(host.audio.isPlayingFromCache());
        assertTrue(isCurrent(list, 0));
    }

    @Test
    public void shareSendsTheEpisodePlayingOrTheEpisodeOfTheRow() throws Exception
    {
        screen = list = host.open("Podcast 36453");
        host.menu(screen, R.id.share);
        assertEquals("Listening to Episode 1: Tone " + EPISODE + "1.mp3", shadowOf(list).getNextStartedActivity().getStringExtra(Intent.EXTRA_TEXT));

        host.contextMenu(list, 1, "Share");
        Intent share = shadowOf(list).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, share.getAction());
        assertTrue(share.getStringExtra(Intent.EXTRA_TEXT).matches("Listening to Episode 2: Short tone \\(.+\\) " + EPISODE + "2.mp3"));
    }

    @Test
    public void trackInfoShowsAFilesDescriptionAndALiveStreamsStatus() throws Exception
    {
        host.savePlaylist(36453, new String[]{EPISODE + "1.mp3", "http://localhost:8089/live"}, new String[]{"Tone", "Live"},
                new String[]{"A tone.", "News"}, new String[]{"remote", "live"});
        screen = list = host.fromNotification(Podcast36453.class);

        Dialog info = trackInfo(list, 0);
        assertEquals("Tone", text(info, R.id.title_text));
        assertEquals("(hidden)", text(info, R.id.shoutcast_text));
        assertEquals("A tone.", text(info, R.id.description_text));

        info = trackInfo(list, 1);
        String line = System.getProperty("line.separator");
        assertEquals("Live" + line + line + "Morning News & Weather", text(info, R.id.title_text));
        assertEquals(String.join(line, "Stream online", "Listeners: 3 (2 unique)", "Peak listeners: 12", "Maximum listeners: 32",
                "Bitrate: 128 kbps"), text(info, R.id.shoutcast_text));
    }

    @Test
    public void thePreferencesItemOpensThemAndInDownloadModeTheEpisodesPlayDownloads() throws Exception
    {
        screen = list = host.open("Podcast 36453");
        host.menu(screen, R.id.preferences);
        assertEquals(PodcastPreferences.class.getName(), shadowOf(list).getNextStartedActivity().getComponent().getClassName());

        PreferenceManager.getDefaultSharedPreferences(host.app).edit().putString("DEFAULT_PLAY_MODE", "DOWNLOAD").commit();
        screen = host.openEpisode(list, 1);
        host.tap(screen, R.id.play);
        assertTrue(host.cache.isCached(EPISODE + "2.mp3"));
        assertEquals(0, host.audio.currentIndex);
    }

    @Test
    public void inDownloadModeTheListsPlayDownloadsTheEpisodeThenPlaysItsFile() throws Exception
    {
        PreferenceManager.getDefaultSharedPreferences(host.app).edit().putString("DEFAULT_PLAY_MODE", "DOWNLOAD").commit();
        screen = list = host.open("Podcast 36453");
        host.tap(screen, R.id.stop);

        host.tap(screen, R.id.play);
        assertTrue(host.cache.isCached(EPISODE + "1.mp3"));
        assertTrue(host.audio.isPlayingFromCache());
    }

    @Test
    public void theEpisodeShowsItsTitlePlaceDateDescriptionAndDuration() throws Exception
    {
        list = host.fromNotification(Podcast36453.class);
        screen = host.openEpisode(list, 1);
        assertEquals("Podcast 36453", String.valueOf(((Toolbar)screen.findViewById(R.id.toolbar)).getTitle()));
        assertEquals("Episode 2: Short tone", text(screen, R.id.title_text));
        assertEquals("2 of 2", text(screen, R.id.track_text));
        assertFalse(text(screen, R.id.date_text).isEmpty());
        assertEquals("A two-second tone.", text(screen, R.id.description_text));
        assertEquals("0:02", text(screen, R.id.time_total));
    }

    @Test
    public void theEpisodesPlayAndPauseButtonsDriveThePlayer() throws Exception
    {
        list = host.fromNotification(Podcast36453.class);
        screen = host.openEpisode(list, 1);
        host.tap(screen, R.id.play);
        assertTrue(host.audio.isPlaying());
        assertEquals(1, host.audio.currentIndex);
        assertEquals(View.VISIBLE, screen.findViewById(R.id.pause).getVisibility());
        assertEquals("Playing", text(screen, R.id.status_text));

        host.tap(screen, R.id.pause);
        assertTrue(host.audio.isPaused());
        assertEquals(View.VISIBLE, screen.findViewById(R.id.play).getVisibility());
        assertEquals("Paused", text(screen, R.id.status_text));
    }

    @Test
    public void theEpisodesMenuGoesToTheCurrentTrackAndDownloadsAndDeletesTheEpisode() throws Exception
    {
        list = host.open("Podcast 36453");
        screen = host.openEpisode(list, 1);
        assertTrue(offered(screen, R.id.goto_current_track));
        host.menu(screen, R.id.goto_current_track);
        assertEquals("Episode 1: Tone", text(screen, R.id.title_text));

        host.menu(screen, R.id.download);
        assertTrue(host.cache.isCached(EPISODE + "1.mp3"));
        assertEquals("Downloaded", text(screen, R.id.status_text));
        assertTrue(offered(screen, R.id.delete));
        host.menu(screen, R.id.delete);
        assertFalse(host.cache.isCached(EPISODE + "1.mp3"));
        assertEquals("Deleted", text(screen, R.id.status_text));
    }

    @Test
    public void theEpisodesShareSendsItsTitleDateAndUrl() throws Exception
    {
        list = host.fromNotification(Podcast36453.class);
        screen = host.openEpisode(list, 0);
        host.menu(screen, R.id.share);
        assertEquals("Listening to Episode 1: Tone (Mivorio, Jun 1, 2026) " + EPISODE + "1.mp3",
                shadowOf(screen).getNextStartedActivity().getStringExtra(Intent.EXTRA_TEXT));
    }

    @Test
    public void theEpisodeShowsADownloadsProgressAndCancelEndsIt() throws Exception
    {
        String url = host.slowEpisode(36453);
        list = host.fromNotification(Podcast36453.class);
        screen = host.openEpisode(list, 0);
        ProgressBar progress = host.downloadHalf(screen, url);

        shadowOf(screen).clickMenuItem(R.id.cancel_download);
        host.download(() -> host.cache.getState(url)==CacheStatus.CANCELLED);
        assertEquals("Cancelled", text(screen, R.id.status_text));
        assertEquals(View.GONE, progress.getVisibility());
    }
}

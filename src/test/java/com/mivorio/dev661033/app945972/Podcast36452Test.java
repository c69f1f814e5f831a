package com.mivorio.dev661033.app945972;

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

/** Podcast36452 and its episode screen, opened from the dashboard (or the notification) over the served feed. */
@RunWith(RobolectricTestRunner.class)
public class Podcast36452Test
{
    private static final String EPISODE = "http://localhost:8089/podcast36452_";
    private static final String MANAGER = Podcast36452_PlaylistManager.getActionPrefix() + "action.";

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
    public void theListExpandsTheFeedThenLoadsTheSavedPlaylistAndRefreshExpandsItAgain() throws Exception
    {
        screen = list = host.open("Podcast 36452");
        assertEquals(Arrays.asList("Podcast 36452", "Episode 1: Tone | Mon, 01 Jun 2026 08:00:00 GMT  0:02",
                "Episode 2: Second tone | Mon, 08 Jun 2026 08:00:00 GMT  0:03"), AppHost.shown(list));
        assertTrue(host.ran.contains(MANAGER + "EXPAND"));

        host.ran.clear();
        MenuItem refresh = menuItem(list, R.id.refresh);
        shadowOf(list).clickMenuItem(R.id.refresh);
        assertNotNull(refresh.getActionView());
        host.run(300);
        assertEquals(MANAGER + "EXPAND", host.ran.get(0));
        assertNull(refresh.getActionView());

        host.ran.clear();
        screen = list = host.open("Podcast 36452");
        assertTrue(host.ran.contains(MANAGER + "LOAD"));
        assertFalse(host.ran.contains(MANAGER + "EXPAND"));
        assertEquals("Episode 2: Second tone | Mon, 08 Jun 2026 08:00:00 GMT  0:03", row(list, 1));
    }

    @Test
    public void aFreshStartStreamsTheFirstEpisodeAndTheControlsPausePlayStepAndStop() throws Exception
    {
        screen = list = host.open("Podcast 36452");
        assertTrue(host.audio.isPlaying() && host.audio.isStreaming());
        assertEquals(0, host.audio.currentIndex);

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
    public void fromTheNotificationNothingStartsUntilARowIsStreamedWhosePlayerErrorIsShown() throws Exception
    {
        ShadowMediaPlayer.MediaInfo failing = new ShadowMediaPlayer.MediaInfo(2000, 100);
        failing.scheduleErrorAtOffset(500, MediaPlayer.MEDIA_ERROR_UNKNOWN, MediaPlayer.MEDIA_ERROR_IO);
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(EPISODE + "2.mp3"), failing);
        screen = list = host.fromNotification(Podcast36452.class);
        assertTrue(host.audio.isStopped());

        host.contextMenu(list, 1, "Stream");
        assertTrue(host.audio.isStreaming());
        assertEquals(1, host.audio.currentIndex);

        host.run(500);
        assertTrue(host.audio.isStopped());
        assertEquals("Unable to play Episode 2: Second tone", text(screen, R.id.track_title));
    }

    @Test
    public void theRepeatItemsSetTheModeAndTheRepeatButtonRepeatsTheTrack() throws Exception
    {
        screen = list = host.open("Podcast 36452");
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
        screen = list = host.fromNotification(Podcast36452.class);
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
        screen = list = host.fromNotification(Podcast36452.class);
        host.contextMenu(list, 1, "Download and play");

        assertTrue(host.cache.isCached(EPISODE + "2.mp3"));
        assertTrue(host.audio.isPlayingFromCache());
        assertEquals(1, host.audio.currentIndex);
    }

    @Test
    public void shareSendsTheEpisodePlayingAndARowsShareItsEpisode() throws Exception
    {
        screen = list = host.open("Podcast 36452");
        host.menu(screen, R.id.share);
        assertEquals("Listening to Episode 1: Tone " + EPISODE + "1.mp3",
                shadowOf(list).getNextStartedActivity().getStringExtra(Intent.EXTRA_TEXT));

        host.contextMenu(list, 1, "Share");
        assertEquals("Listening to Episode 2: Second tone (Mivorio, Jun 8, 2026) " + EPISODE + "2.mp3",
                shadowOf(list).getNextStartedActivity().getStringExtra(Intent.EXTRA_TEXT));
    }

    @Test
    public void trackInfoShowsTheEpisodesTitleAndDescriptionAfterItsProgressDialog() throws Exception
    {
        screen = list = host.fromNotification(Podcast36452.class);
        Dialog info = trackInfo(list, 0);
        assertEquals("Episode 1: Tone", text(info, R.id.title_text));
        assertEquals("A two-second tone.", text(info, R.id.description_text));
        assertEquals(View.GONE, info.findViewById(R.id.shoutcast_text).getVisibility());
    }

    @Test
    public void thePreferencesItemOpensPodcastPreferences() throws Exception
    {
        screen = list = host.open("Podcast 36452");
        host.menu(screen, R.id.preferences);

        assertEquals(PodcastPreferences.class.getName(), shadowOf(list).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void inDownloadModePlayDownloadsTheEpisodeThenPlaysItsFile() throws Exception
    {
        PreferenceManager.getDefaultSharedPreferences(host.app).edit().putString("DEFAULT_PLAY_MODE", "DOWNLOAD").commit();
        screen = list = host.open("Podcast 36452");
        host.tap(screen, R.id.stop);
        host.tap(screen, R.id.play);
        assertTrue(host.cache.isCached(EPISODE + "1.mp3"));
        assertTrue(host.audio.isPlayingFromCache());

        // The episode's play only downloads; the next play plays the file.
        list = host.fromNotification(Podcast36452.class);
        screen = host.openEpisode(list, 1);
        host.tap(screen, R.id.play);
        assertTrue(host.cache.isCached(EPISODE + "2.mp3"));
        assertEquals(0, host.audio.currentIndex);
        host.tap(screen, R.id.play);
        assertTrue(host.audio.isPlayingFromCache());
        assertEquals(1, host.audio.currentIndex);
    }

    @Test
    public void tappingAnEpisodeShowsItsTitlePlaceDateDescriptionAndDuration() throws Exception
    {
        list = host.fromNotification(Podcast36452.class);
        screen = host.openEpisode(list, 1);

        assertEquals("Podcast 36452", ((Toolbar)screen.findViewById(R.id.toolbar)).getTitle());
        assertEquals("Episode 2: Second tone", text(screen, R.id.title_text));
        assertEquals("2 of 3", text(screen, R.id.track_text));
        assertFalse(text(screen, R.id.date_text).isEmpty());
        assertEquals("A three-second tone.", text(screen, R.id.description_text));
        assertEquals("0:03", text(screen, R.id.time_total));
    }

    @Test
    public void theEpisodesPlaySeekAndPauseDriveThePlayer() throws Exception
    {
        list = host.fromNotification(Podcast36452.class);
        screen = host.openEpisode(list, 1);
        host.tap(screen, R.id.play);
        assertTrue(host.audio.isPlaying());
        assertEquals(1, host.audio.currentIndex);
        assertEquals(View.VISIBLE, screen.findViewById(R.id.pause).getVisibility());
        assertEquals("Playing", text(screen, R.id.status_text));

        SeekBar seekBar = (SeekBar)screen.findViewById(R.id.seekbar);
        shadowOf(seekBar).getOnSeekBarChangeListener().onProgressChanged(seekBar, 1000, true);
        host.run(0);
        assertEquals(1000, host.audio.getPosition(), 100);
        assertEquals("0:01", text(screen, R.id.time_current));

        host.tap(screen, R.id.pause);
        assertTrue(host.audio.isPaused());
        assertEquals("Paused", text(screen, R.id.status_text));
    }

    @Test
    public void anEpisodesDownloadShowsItsProgressAndCancelEndsIt() throws Exception
    {
        // As the list opens it: the playlist handed over through the manager.
        String url = host.slowFile();
        Podcast36452_PlaylistManager.setLoadedPlaylist(new Playlist.PlaylistExpander("Podcast36452/slow", "Slow")
                .expand(new String[]{url}, new String[]{"Slow"}, new String[]{""}, new String[]{"remote"}).build());
        screen = host.start(new Intent(host.app, Podcast36452_Episode.class).putExtra("TRACK_INDEX", 0));
        ProgressBar progress = host.downloadHalf(screen, url);
        assertTrue(offered(screen, R.id.cancel_download));

        shadowOf(screen).clickMenuItem(R.id.cancel_download);
        host.download(() -> host.cache.getState(url)==CacheStatus.CANCELLED);
        assertEquals("Cancelled", text(screen, R.id.status_text));
        assertEquals(View.GONE, progress.getVisibility());
    }

    @Test
    public void anEpisodeDownloadedFromItsMenuIsDeletedFromIt() throws Exception
    {
        list = host.fromNotification(Podcast36452.class);
        screen = host.openEpisode(list, 0);
        host.menu(screen, R.id.download);
        assertEquals("Downloaded", text(screen, R.id.status_text));
        assertTrue(offered(screen, R.id.delete));

        host.menu(screen, R.id.delete);
        assertFalse(host.cache.isCached(EPISODE + "1.mp3"));
        assertEquals("Deleted", text(screen, R.id.status_text));
    }

    @Test
    public void theEpisodesShareSendsItsTitleArtistDateAndUrl() throws Exception
    {
        list = host.fromNotification(Podcast36452.class);
        screen = host.openEpisode(list, 1);
        host.menu(screen, R.id.share);
        assertEquals("Listening to Episode 2: Second tone (Mivorio, Jun 8, 2026) " + EPISODE + "2.mp3",
                shadowOf(screen).getNextStartedActivity().getStringExtra(Intent.EXTRA_TEXT));
    }

    @Test
    public void goToCurrentTrackShowsTheEpisodeThePlayerIsOn() throws Exception
    {
        list = host.open("Podcast 36452");
        screen = host.openEpisode(list, 1);
        assertTrue(offered(screen, R.id.goto_current_track));

        host.menu(screen, R.id.goto_current_track);
        assertEquals("Episode 1: Tone", text(screen, R.id.title_text));
        assertEquals("1 of 3", text(screen, R.id.track_text));
    }
}

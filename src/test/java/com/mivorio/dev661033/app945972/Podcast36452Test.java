package com.mivorio.dev661033.app945972;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Intent;
import android.media.MediaPlayer;
import android.os.Looper;
import android.support.v7.preference.PreferenceManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.text.format.Formatter;
import android.view.MenuItem;
import android.view.View;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.SeekBar;
import android.widget.TextView;
import com.mivorio.dev661033.app945972.CacheItem.CacheStatus;
import com.sun.net.httpserver.HttpServer;
import java.net.InetSocketAddress;
import java.util.Arrays;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.IntentServiceController;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowDialog;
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
    private Podcast36452 list;
    private Activity screen;

    @Before
    public void setUp() throws Exception
    {
        host = new AppHost();
        AudioCacheService.registerCacheMap("Podcast36452_cache.dat", null);
    }

    @After
    public void tearDown()
    {
        host.close();
    }

    /** From the dashboard: the list shows its episodes and starts the first. */
    private void open() throws Exception
    {
        screen = list = (Podcast36452)host.open("Podcast 36452");
    }

    /** As the playback notification opens it: nothing starts. */
    private void openFromNotification() throws Exception
    {
        screen = list = (Podcast36452)host.start(new Intent(host.app, Podcast36452.class).putExtra("fromNotification", true));
    }

    /** Taps the episode's row in the list opened from the notification. */
    private void openEpisode(int row) throws Exception
    {
        openFromNotification();
        ((RecyclerView)list.findViewById(R.id.recycler)).getChildAt(row).performClick();
        screen = host.start(shadowOf(list).getNextStartedActivity());
    }

    private void tap(int view) throws Exception
    {
        screen.findViewById(view).performClick();
        host.run(300);
    }

    private void menu(int item) throws Exception
    {
        shadowOf(screen).clickMenuItem(item);
        host.run(300);
    }

    /** Long-presses the row and picks the item of its context menu. */
    private void contextMenu(int row, String item) throws Exception
    {
        ((RecyclerView)list.findViewById(R.id.recycler)).getChildAt(row).performLongClick();
        ListView items = ((AlertDialog)ShadowDialog.getLatestDialog()).getListView();
        for (int i = 0; i<items.getCount(); i++)
        {
            if (item.equals(items.getItemAtPosition(i).toString()))
            {
                items.performItemClick(null, i, i);
                host.run(300);
                return;
            }
        }
        throw new AssertionError("no " + item + " in the menu of row " + row);
    }

    private String row(int row)
    {
        return AppHost.shown(list).get(row+1);
    }

    private String text(int id)
    {
        return ((TextView)screen.findViewById(id)).getText().toString();
    }

    /** Lets the main looper run until done, while a download runs on its own thread. */
    private static void waitFor(BooleanSupplier done) throws InterruptedException
    {
        for (int i = 0; i<500 && !done.getAsBoolean(); i++)
        {
            Thread.sleep(10);
            shadowOf(Looper.getMainLooper()).idle();
        }
    }

    private boolean offered(int item)
    {
        return ((Toolbar)screen.findViewById(R.id.toolbar)).getMenu().findItem(item).isVisible();
    }

    @Test
    public void theListExpandsTheFeedThenLoadsTheSavedPlaylistAndRefreshExpandsItAgain() throws Exception
    {
        open();
        assertEquals(Arrays.asList("Podcast 36452", "Episode 1: Tone | Mon, 01 Jun 2026 08:00:00 GMT  0:02",
                "Episode 2: Second tone | Mon, 08 Jun 2026 08:00:00 GMT  0:03"), AppHost.shown(list));
        assertTrue(host.ran.contains(MANAGER + "EXPAND"));

        host.ran.clear();
        MenuItem refresh = ((Toolbar)list.findViewById(R.id.toolbar)).getMenu().findItem(R.id.refresh);
        shadowOf(list).clickMenuItem(R.id.refresh);
        assertNotNull(refresh.getActionView());
        host.run(300);
        assertEquals(MANAGER + "EXPAND", host.ran.get(0));
        assertNull(refresh.getActionView());

        host.ran.clear();
        open();
        assertTrue(host.ran.contains(MANAGER + "LOAD"));
        assertFalse(host.ran.contains(MANAGER + "EXPAND"));
        assertEquals("Episode 2: Second tone | Mon, 08 Jun 2026 08:00:00 GMT  0:03", row(1));
    }

    @Test
    public void aFreshStartStreamsTheFirstEpisodeAndTheControlsPausePlayStepAndStop() throws Exception
    {
        open();
        assertTrue(host.audio.isPlaying() && host.audio.isStreaming());
        assertEquals(0, host.audio.currentIndex);

        tap(R.id.pause);
        assertTrue(host.audio.isPaused());
        tap(R.id.play);
        assertTrue(host.audio.isPlaying());
        tap(R.id.next);
        assertEquals(1, host.audio.currentIndex);
        tap(R.id.prev);
        assertEquals(0, host.audio.currentIndex);
        tap(R.id.stop);
        assertTrue(host.audio.isStopped());
    }

    @Test
    public void fromTheNotificationNothingStartsUntilARowIsStreamedWhosePlayerErrorIsShown() throws Exception
    {
        ShadowMediaPlayer.MediaInfo failing = new ShadowMediaPlayer.MediaInfo(2000, 100);
        failing.scheduleErrorAtOffset(500, MediaPlayer.MEDIA_ERROR_UNKNOWN, MediaPlayer.MEDIA_ERROR_IO);
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(EPISODE + "2.mp3"), failing);
        openFromNotification();
        assertTrue(host.audio.isStopped());

        contextMenu(1, "Stream");
        assertTrue(host.audio.isStreaming());
        assertEquals(1, host.audio.currentIndex);

        host.run(500);
        assertTrue(host.audio.isStopped());
        assertEquals("Unable to play Episode 2: Second tone", text(R.id.track_title));
    }

    @Test
    public void theRepeatItemsSetTheModeAndTheRepeatButtonRepeatsTheTrack() throws Exception
    {
        open();
        menu(R.id.repeat_mode_all);
        assertEquals(Playlist.RepeatMode.ALL_TRACKS, host.audio.getPlaylist().repeatMode);
        assertEquals("ALL_TRACKS", list.getSharedPreferences("com.mivorio.dev661033.app945972.SoundBoardActivity", 0)
                .getString("REPEAT_MODE", null));

        tap(R.id.indicator_repeat);
        assertEquals(Playlist.RepeatMode.ONE_TRACK, host.audio.getPlaylist().repeatMode);
        assertEquals("Repeating the current track", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void aDownloadShowsInItsRowPlaysFromItsFileAndIsDeleted() throws Exception
    {
        openFromNotification();
        contextMenu(1, "Download");
        assertEquals(CacheStatus.DOWNLOADED, host.cache.getState(EPISODE + "2.mp3"));
        assertTrue(row(1).endsWith("Downloaded"));

        contextMenu(1, "Play");
        assertTrue(host.audio.isPlayingFromCache());

        contextMenu(1, "Delete download");
        assertFalse(host.cache.isCached(EPISODE + "2.mp3"));
        assertEquals("The downloaded file was deleted", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void downloadAndPlayPlaysTheEpisodeFromItsFile() throws Exception
    {
        openFromNotification();
        contextMenu(1, "Download and play");

        assertTrue(host.cache.isCached(EPISODE + "2.mp3"));
        assertTrue(host.audio.isPlayingFromCache());
        assertEquals(1, host.audio.currentIndex);
    }

    @Test
    public void shareSendsTheEpisodePlayingAndARowsShareItsEpisode() throws Exception
    {
        open();
        menu(R.id.share);
        assertEquals("Listening to Episode 1: Tone " + EPISODE + "1.mp3",
                shadowOf(list).getNextStartedActivity().getStringExtra(Intent.EXTRA_TEXT));

        contextMenu(1, "Share");
        assertEquals("Listening to Episode 2: Second tone (Mivorio, Jun 8, 2026) " + EPISODE + "2.mp3",
                shadowOf(list).getNextStartedActivity().getStringExtra(Intent.EXTRA_TEXT));
    }

    @Test
    public void trackInfoShowsTheEpisodesTitleAndDescriptionAfterItsProgressDialog() throws Exception
    {
        // No row menu adds the track info group (6): its handler is called as the menu would.
        openFromNotification();
        RoboMenuItem item = new RoboMenuItem(0);
        item.setGroupId(6);
        list.onContextItemSelected(item);
        assertEquals("Getting track info…", shadowOf((ProgressDialog)ShadowDialog.getLatestDialog()).getMessage().toString());
        host.run(0);
        Dialog info = ShadowDialog.getLatestDialog();
        assertEquals("Episode 1: Tone", ((TextView)info.findViewById(R.id.title_text)).getText().toString());
        assertEquals("A two-second tone.", ((TextView)info.findViewById(R.id.description_text)).getText().toString());
        assertEquals(View.GONE, info.findViewById(R.id.shoutcast_text).getVisibility());
    }

    @Test
    public void thePreferencesItemOpensPodcastPreferences() throws Exception
    {
        open();
        menu(R.id.preferences);

        assertEquals(PodcastPreferences.class.getName(), shadowOf(list).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void inDownloadModePlayDownloadsTheEpisodeThenPlaysItsFile() throws Exception
    {
        PreferenceManager.getDefaultSharedPreferences(host.app).edit().putString("DEFAULT_PLAY_MODE", "DOWNLOAD").commit();
        open();
        tap(R.id.stop);
        tap(R.id.play);
        assertTrue(host.cache.isCached(EPISODE + "1.mp3"));
        assertTrue(host.audio.isPlayingFromCache());

        // The episode's play only downloads; the next play plays the file.
        openEpisode(1);
        tap(R.id.play);
        assertTrue(host.cache.isCached(EPISODE + "2.mp3"));
        assertEquals(0, host.audio.currentIndex);
        tap(R.id.play);
        assertTrue(host.audio.isPlayingFromCache());
        assertEquals(1, host.audio.currentIndex);
    }

    @Test
    public void tappingAnEpisodeShowsItsTitlePlaceDateDescriptionAndDuration() throws Exception
    {
        openEpisode(1);

        assertEquals("Podcast 36452", ((Toolbar)screen.findViewById(R.id.toolbar)).getTitle());
        assertEquals("Episode 2: Second tone", text(R.id.title_text));
        assertEquals("2 of 3", text(R.id.track_text));
        assertFalse(text(R.id.date_text).isEmpty());
        assertEquals("A three-second tone.", text(R.id.description_text));
        assertEquals("0:03", text(R.id.time_total));
    }

    @Test
    public void theEpisodesPlaySeekAndPauseDriveThePlayer() throws Exception
    {
        openEpisode(1);
        tap(R.id.play);
        assertTrue(host.audio.isPlaying());
        assertEquals(1, host.audio.currentIndex);
        assertEquals(View.VISIBLE, screen.findViewById(R.id.pause).getVisibility());
        assertEquals("Playing", text(R.id.status_text));

        SeekBar seekBar = (SeekBar)screen.findViewById(R.id.seekbar);
        shadowOf(seekBar).getOnSeekBarChangeListener().onProgressChanged(seekBar, 1000, true);
        host.run(0);
        assertEquals(1000, host.audio.getPosition(), 100);
        assertEquals("0:01", text(R.id.time_current));

        tap(R.id.pause);
        assertTrue(host.audio.isPaused());
        assertEquals("Paused", text(R.id.status_text));
    }

    @Test
    public void anEpisodesDownloadShowsItsProgressAndCancelEndsIt() throws Exception
    {
        // A server that sends the first half when the test says so (the downloader tells progress
        // per 2 MiB), then waits.
        final int HALF = 2*1024*1024;
        CountDownLatch half = new CountDownLatch(1);
        CountDownLatch finish = new CountDownLatch(1);
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", exchange -> {
            exchange.getResponseHeaders().set("Content-Type", "audio/mpeg");
            exchange.sendResponseHeaders(200, 2*HALF);
            try
            {
                half.await(10, TimeUnit.SECONDS);
                exchange.getResponseBody().write(new byte[HALF]);
                exchange.getResponseBody().flush();
                finish.await(10, TimeUnit.SECONDS);
            }
            catch (InterruptedException ignored)
            {
            }
            exchange.close();
        });
        server.start();
        String url = "http://127.0.0.1:" + server.getAddress().getPort() + "/slow.mp3";
        IntentServiceController<FileDownloader> downloader = null;
        try
        {
            // As the list opens it: the playlist handed over through the manager.
            Podcast36452_PlaylistManager.setLoadedPlaylist(new Playlist.PlaylistExpander("Podcast36452/slow", "Slow")
                    .expand(new String[]{url}, new String[]{"Slow"}, new String[]{""}, new String[]{"remote"}).build());
            screen = host.start(new Intent(host.app, Podcast36452_Episode.class).putExtra("TRACK_INDEX", 0));
            shadowOf(screen).clickMenuItem(R.id.download);
            Intent download = shadowOf(host.app).getNextStartedService();
            downloader = Robolectric.buildIntentService(FileDownloader.class, download).create();
            downloader.get().onStartCommand(download, 0, 1); // downloads on its worker thread
            waitFor(() -> host.cache.getState(url)==CacheStatus.DOWNLOADING);
            half.countDown();
            ProgressBar progress = (ProgressBar)screen.findViewById(R.id.download_progress);
            waitFor(() -> progress.getVisibility()==View.VISIBLE);
            assertEquals(progress.getMax()/2, progress.getProgress());
            assertEquals("Downloading " + Formatter.formatFileSize(host.app, HALF) + " of " + Formatter.formatFileSize(host.app, 2*HALF),
                    text(R.id.status_text));
            assertTrue(offered(R.id.cancel_download));

            shadowOf(screen).clickMenuItem(R.id.cancel_download);
            downloader.get().onStartCommand(shadowOf(host.app).getNextStartedService(), 0, 2);
            shadowOf(Looper.getMainLooper()).idle();
            assertEquals("Cancelled", text(R.id.status_text));
            assertEquals(View.GONE, progress.getVisibility());
        }
        finally
        {
            finish.countDown();
            server.stop(0);
            if (downloader!=null)
            {
                downloader.destroy();
            }
        }
    }

    @Test
    public void anEpisodeDownloadedFromItsMenuIsDeletedFromIt() throws Exception
    {
        openEpisode(0);
        menu(R.id.download);
        assertEquals("Downloaded", text(R.id.status_text));
        assertTrue(offered(R.id.delete));

        menu(R.id.delete);
        assertFalse(host.cache.isCached(EPISODE + "1.mp3"));
        assertEquals("Deleted", text(R.id.status_text));
    }

    @Test
    public void theEpisodesShareSendsItsTitleArtistDateAndUrl() throws Exception
    {
        openEpisode(1);
        menu(R.id.share);
        assertEquals("Listening to Episode 2: Second tone (Mivorio, Jun 8, 2026) " + EPISODE + "2.mp3",
                shadowOf(screen).getNextStartedActivity().getStringExtra(Intent.EXTRA_TEXT));
    }

    @Test
    public void goToCurrentTrackShowsTheEpisodeThePlayerIsOn() throws Exception
    {
        open();
        ((RecyclerView)list.findViewById(R.id.recycler)).getChildAt(1).performClick();
        screen = host.start(shadowOf(list).getNextStartedActivity());
        assertTrue(offered(R.id.goto_current_track));

        menu(R.id.goto_current_track);
        assertEquals("Episode 1: Tone", text(R.id.title_text));
        assertEquals("1 of 3", text(R.id.track_text));
    }
}

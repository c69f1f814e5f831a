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
import android.view.Menu;
import android.view.View;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;
import com.mivorio.dev661033.app945972.CacheItem.CacheStatus;
import com.sun.net.httpserver.HttpServer;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.util.Arrays;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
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

/** Podcast36453's list and episode screens, reached from the dashboard (or the notification) over its served feed. */
@RunWith(RobolectricTestRunner.class)
public class Podcast36453Test
{
    private static final String EPISODE = "http://localhost:8089/podcast36453_";
    private static final String MANAGER = Podcast36453_PlaylistManager.getActionPrefix() + "action.";

    private AppHost host;
    private Podcast36453 list;
    private Activity screen;

    @Before
    public void setUp() throws Exception
    {
        host = new AppHost();
        AudioCacheService.registerCacheMap("Podcast36453_cache.dat", null);
    }

    @After
    public void tearDown()
    {
        host.close();
    }

    private void open() throws Exception
    {
        screen = list = (Podcast36453)host.open("Podcast 36453");
    }

    /** As the playback notification opens the list: nothing starts playing. */
    private void openFromNotification() throws Exception
    {
        screen = list = (Podcast36453)host.start(new Intent(host.app, Podcast36453.class).putExtra("fromNotification", true));
    }

    /** Taps the row of the list and returns the episode screen it opens. */
    private Podcast36453_Episode episode(int row) throws Exception
    {
        ((RecyclerView)list.findViewById(R.id.recycler)).getChildAt(row).performClick();
        screen = host.start(shadowOf(list).getNextStartedActivity());
        return (Podcast36453_Episode)screen;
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

    private Menu toolbarMenu()
    {
        return ((Toolbar)screen.findViewById(R.id.toolbar)).getMenu();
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

    private String text(int view)
    {
        return ((TextView)screen.findViewById(view)).getText().toString();
    }

    private boolean isCurrent(int row)
    {
        return ((RecyclerView)list.findViewById(R.id.recycler)).getChildAt(row).isActivated();
    }

    @Test
    public void theListExpandsItsFeedThenLoadsTheSavedPlaylistAndRefreshExpandsAgain() throws Exception
    {
        open();
        assertEquals(Arrays.asList("Podcast 36453", "Episode 1: Tone | Mon, 01 Jun 2026 08:00:00 GMT  0:03",
                "Episode 2: Short tone | Mon, 08 Jun 2026 08:00:00 GMT  0:02"), AppHost.shown(list));
        assertTrue(host.ran.contains(MANAGER + "EXPAND"));

        host.ran.clear();
        open();
        assertTrue(host.ran.contains(MANAGER + "LOAD"));
        assertFalse(host.ran.contains(MANAGER + "EXPAND"));
        assertEquals(3, AppHost.shown(list).size());

        host.ran.clear();
        shadowOf(list).clickMenuItem(R.id.refresh);
        assertNotNull(toolbarMenu().findItem(R.id.refresh).getActionView());
        host.run(300);
        assertEquals(MANAGER + "EXPAND", host.ran.get(0));
        assertNull(toolbarMenu().findItem(R.id.refresh).getActionView());
    }

    @Test
    public void aFreshStartStreamsTheFirstEpisodeAndTheButtonsPausePlayStepAndStop() throws Exception
    {
        open();
        assertTrue(host.audio.isPlaying() && host.audio.isStreaming());
        assertTrue(isCurrent(0));

        tap(R.id.pause);
        assertTrue(host.audio.isPaused());
        tap(R.id.play);
        assertTrue(host.audio.isPlaying());
        tap(R.id.next);
        assertEquals(1, host.audio.currentIndex);
        assertTrue(isCurrent(1) && !isCurrent(0));
        tap(R.id.prev);
        assertEquals(0, host.audio.currentIndex);
        tap(R.id.stop);
        assertTrue(host.audio.isStopped());
    }

    @Test
    public void streamFromTheMenuPlaysTheEpisodeAndAPlayerErrorIsShown() throws Exception
    {
        ShadowMediaPlayer.MediaInfo failing = new ShadowMediaPlayer.MediaInfo(2000, 100);
        failing.scheduleErrorAtOffset(500, MediaPlayer.MEDIA_ERROR_UNKNOWN, MediaPlayer.MEDIA_ERROR_IO);
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(EPISODE + "2.mp3"), failing);
        openFromNotification();
        assertTrue(host.audio.isStopped());

        contextMenu(1, "Stream");
        assertTrue(host.audio.isStreaming());
        assertTrue(isCurrent(1));
        host.run(500);
        assertTrue(host.audio.isStopped());
        assertEquals("Unable to play Episode 2: Short tone", text(R.id.track_title));
    }

    @Test
    public void theRepeatItemsSetTheModeAndTheRepeatButtonSaysSo() throws Exception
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
        assertTrue(AppHost.shown(list).get(2).endsWith("Downloaded"));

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
        contextMenu(0, "Download and play");

        assertTrue(host.cache.isCached(EPISODE + "1.mp3"));
        assertTrue(host.audio.isPlayingFromCache());
        assertTrue(isCurrent(0));
    }

    @Test
    public void shareSendsTheEpisodePlayingOrTheEpisodeOfTheRow() throws Exception
    {
        open();
        menu(R.id.share);
        assertEquals("Listening to Episode 1: Tone " + EPISODE + "1.mp3", shadowOf(list).getNextStartedActivity().getStringExtra(Intent.EXTRA_TEXT));

        contextMenu(1, "Share");
        Intent share = shadowOf(list).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, share.getAction());
        assertTrue(share.getStringExtra(Intent.EXTRA_TEXT).matches("Listening to Episode 2: Short tone \\(.+\\) " + EPISODE + "2.mp3"));
    }

    /** Calls the handler of the track info group (6) for the row, as a menu would: no menu of the list adds it. */
    private Dialog trackInfo(int row)
    {
        RoboMenuItem item = new RoboMenuItem(row);
        item.setGroupId(6);
        list.onContextItemSelected(item);
        assertEquals("Getting track info…", shadowOf((ProgressDialog)ShadowDialog.getLatestDialog()).getMessage().toString());
        shadowOf(Looper.getMainLooper()).idle();
        return ShadowDialog.getLatestDialog();
    }

    private static String text(Dialog dialog, int view)
    {
        View shown = dialog.findViewById(view);
        return shown.getVisibility()==View.VISIBLE ? ((TextView)shown).getText().toString() : "(hidden)";
    }

    @Test
    public void trackInfoShowsAFilesDescriptionAndALiveStreamsStatus() throws Exception
    {
        new Playlist.PlaylistLoader(new Playlist.PlaylistExpander("Podcast36453/podcast_playlist_945972_661033_36453", "Podcast 36453")
                .expand(new String[]{EPISODE + "1.mp3", "http://localhost:8089/live"}, new String[]{"Tone", "Live"},
                        new String[]{"A tone.", "News"}, new String[]{"remote", "live"}).build())
                .save(host.app, "Podcast36453_playlist.json");
        openFromNotification();

        Dialog info = trackInfo(0);
        assertEquals("Tone", text(info, R.id.title_text));
        assertEquals("(hidden)", text(info, R.id.shoutcast_text));
        assertEquals("A tone.", text(info, R.id.description_text));

        openFromNotification(); // Robolectric prepares a managed dialog only once per screen
        info = trackInfo(1);
        String line = System.getProperty("line.separator");
        assertEquals("Live" + line + line + "Morning News & Weather", text(info, R.id.title_text));
        assertEquals(String.join(line, "Stream online", "Listeners: 3 (2 unique)", "Peak listeners: 12", "Maximum listeners: 32",
                "Bitrate: 128 kbps"), text(info, R.id.shoutcast_text));
    }

    @Test
    public void thePreferencesItemOpensThemAndInDownloadModeTheEpisodesPlayDownloads() throws Exception
    {
        open();
        menu(R.id.preferences);
        assertEquals(PodcastPreferences.class.getName(), shadowOf(list).getNextStartedActivity().getComponent().getClassName());

        PreferenceManager.getDefaultSharedPreferences(host.app).edit().putString("DEFAULT_PLAY_MODE", "DOWNLOAD").commit();
        episode(1);
        tap(R.id.play);
        assertTrue(host.cache.isCached(EPISODE + "2.mp3"));
        assertEquals(0, host.audio.currentIndex);
    }

    @Test
    public void inDownloadModeTheListsPlayDownloadsTheEpisodeThenPlaysItsFile() throws Exception
    {
        PreferenceManager.getDefaultSharedPreferences(host.app).edit().putString("DEFAULT_PLAY_MODE", "DOWNLOAD").commit();
        open();
        tap(R.id.stop);

        tap(R.id.play);
        assertTrue(host.cache.isCached(EPISODE + "1.mp3"));
        assertTrue(host.audio.isPlayingFromCache());
    }

    @Test
    public void theEpisodeShowsItsTitlePlaceDateDescriptionAndDuration() throws Exception
    {
        openFromNotification();
        episode(1);
        assertEquals("Podcast 36453", String.valueOf(((Toolbar)screen.findViewById(R.id.toolbar)).getTitle()));
        assertEquals("Episode 2: Short tone", text(R.id.title_text));
        assertEquals("2 of 2", text(R.id.track_text));
        assertFalse(text(R.id.date_text).isEmpty());
        assertEquals("A two-second tone.", text(R.id.description_text));
        assertEquals("0:02", text(R.id.time_total));
    }

    @Test
    public void theEpisodesPlayAndPauseButtonsDriveThePlayer() throws Exception
    {
        openFromNotification();
        episode(1);
        tap(R.id.play);
        assertTrue(host.audio.isPlaying());
        assertEquals(1, host.audio.currentIndex);
        assertEquals(View.VISIBLE, screen.findViewById(R.id.pause).getVisibility());
        assertEquals("Playing", text(R.id.status_text));

        tap(R.id.pause);
        assertTrue(host.audio.isPaused());
        assertEquals(View.VISIBLE, screen.findViewById(R.id.play).getVisibility());
        assertEquals("Paused", text(R.id.status_text));
    }

    @Test
    public void theEpisodesMenuGoesToTheCurrentTrackAndDownloadsAndDeletesTheEpisode() throws Exception
    {
        open();
        episode(1);
        assertTrue(toolbarMenu().findItem(R.id.goto_current_track).isVisible());
        menu(R.id.goto_current_track);
        assertEquals("Episode 1: Tone", text(R.id.title_text));

        menu(R.id.download);
        assertTrue(host.cache.isCached(EPISODE + "1.mp3"));
        assertEquals("Downloaded", text(R.id.status_text));
        assertTrue(toolbarMenu().findItem(R.id.delete).isVisible());
        menu(R.id.delete);
        assertFalse(host.cache.isCached(EPISODE + "1.mp3"));
        assertEquals("Deleted", text(R.id.status_text));
    }

    @Test
    public void theEpisodesShareSendsItsTitleDateAndUrl() throws Exception
    {
        openFromNotification();
        episode(0);
        menu(R.id.share);
        assertEquals("Listening to Episode 1: Tone (Mivorio, Jun 1, 2026) " + EPISODE + "1.mp3",
                shadowOf(screen).getNextStartedActivity().getStringExtra(Intent.EXTRA_TEXT));
    }

    @Test
    public void theEpisodeShowsADownloadsProgressAndCancelEndsIt() throws Exception
    {
        // A saved playlist whose episode's server sends half the file (progress is told per 2 MiB)
        // and then waits for the test.
        final int half = 2*1024*1024;
        CountDownLatch finish = new CountDownLatch(1);
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", exchange -> {
            exchange.getResponseHeaders().set("Content-Type", "audio/mpeg");
            exchange.sendResponseHeaders(200, 2*half);
            try (OutputStream body = exchange.getResponseBody())
            {
                body.write(new byte[half]);
                body.flush();
                finish.await(10, TimeUnit.SECONDS);
            }
            catch (Exception ignored)
            {
            }
        });
        server.start();
        String url = "http://127.0.0.1:" + server.getAddress().getPort() + "/slow.mp3";
        new Playlist.PlaylistLoader(new Playlist.PlaylistExpander("Podcast36453/podcast_playlist_945972_661033_36453", "Podcast 36453")
                .expand(new String[]{url}, new String[]{"Slow"}, new String[]{""}, new String[]{"remote"}).build())
                .save(host.app, "Podcast36453_playlist.json");
        IntentServiceController<FileDownloader> downloader = null;
        try
        {
            openFromNotification();
            episode(0);
            shadowOf(screen).clickMenuItem(R.id.download);
            Intent download = shadowOf(host.app).getNextStartedService();
            downloader = Robolectric.buildIntentService(FileDownloader.class, download).create();
            downloader.get().onStartCommand(download, 0, 1); // downloads on its worker thread
            ProgressBar progress = (ProgressBar)screen.findViewById(R.id.download_progress);
            for (int i = 0; i<500 && progress.getVisibility()!=View.VISIBLE; i++)
            {
                Thread.sleep(10);
                shadowOf(Looper.getMainLooper()).idle();
            }
            // The byte counts show unless the cache's DOWNLOADING status arrives after them.
            assertTrue(text(R.id.status_text).startsWith("Downloading"));
            assertEquals(progress.getMax()/2, progress.getProgress());

            shadowOf(screen).clickMenuItem(R.id.cancel_download);
            downloader.get().onStartCommand(shadowOf(host.app).getNextStartedService(), 0, 2);
            finish.countDown();
            for (int i = 0; i<500 && host.cache.getState(url)!=CacheStatus.CANCELLED; i++)
            {
                Thread.sleep(10);
                shadowOf(Looper.getMainLooper()).idle();
            }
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
}

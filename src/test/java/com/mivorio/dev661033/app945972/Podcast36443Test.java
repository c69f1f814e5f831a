package com.mivorio.dev661033.app945972;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.media.MediaPlayer;
import android.os.Looper;
import android.support.v7.preference.PreferenceManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.view.MenuItem;
import android.widget.ListView;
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
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;
import org.robolectric.util.ReflectionHelpers;

/** Podcast36443, the episode list, opened from the dashboard (or the notification) over the served feed. */
@RunWith(RobolectricTestRunner.class)
public class Podcast36443Test
{
    private static final String EPISODE = "http://localhost:8089/podcast36443_";
    private static final String MANAGER = Podcast36443_PlaylistManager.getActionPrefix() + "action.";

    private AppHost host;
    private Podcast36443 screen;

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

    /** From the dashboard: the list shows its episodes and starts the first. */
    private void open() throws Exception
    {
        screen = (Podcast36443)host.open("Podcast 36443");
    }

    /** As the playback notification opens it: nothing starts. */
    private void openFromNotification() throws Exception
    {
        screen = (Podcast36443)host.start(new Intent(host.app, Podcast36443.class).putExtra("fromNotification", true));
    }

    private void tap(int button) throws Exception
    {
        screen.findViewById(button).performClick();
        host.run(300);
    }

    private void menu(int item) throws Exception
    {
        shadowOf(screen).clickMenuItem(item);
        host.run(300);
    }

    /** Long-presses the row and picks the item of its context menu; the services run only if asked. */
    private void contextMenu(int row, String item, boolean run) throws Exception
    {
        ((RecyclerView)screen.findViewById(R.id.recycler)).getChildAt(row).performLongClick();
        ListView items = ((AlertDialog)ShadowDialog.getLatestDialog()).getListView();
        for (int i = 0; i<items.getCount(); i++)
        {
            if (item.equals(items.getItemAtPosition(i).toString()))
            {
                items.performItemClick(null, i, i);
                if (run)
                {
                    host.run(300);
                }
                return;
            }
        }
        throw new AssertionError("no " + item + " in the menu of row " + row);
    }

    private String row(int row)
    {
        return AppHost.shown(screen).get(row+1);
    }

    private boolean isCurrent(int row)
    {
        return ((RecyclerView)screen.findViewById(R.id.recycler)).getChildAt(row).isActivated();
    }

    @Test
    public void theListExpandsTheFeedFirstThenLoadsTheSavedPlaylist() throws Exception
    {
        open();
        assertEquals(Arrays.asList("Podcast 36443", "Episode 1: Tone | Mon, 01 Jun 2026 08:00:00 GMT  0:02",
                "Episode 2: Longer tone | Mon, 08 Jun 2026 08:00:00 GMT  0:03"), AppHost.shown(screen));
        assertTrue(host.ran.contains(MANAGER + "EXPAND"));

        host.ran.clear();
        open();
        assertTrue(host.ran.contains(MANAGER + "LOAD"));
        assertFalse(host.ran.contains(MANAGER + "EXPAND"));
        assertEquals("Episode 2: Longer tone | Mon, 08 Jun 2026 08:00:00 GMT  0:03", row(1));
    }

    @Test
    public void refreshExpandsTheFeedAgainWhileItsSpinnerTurns() throws Exception
    {
        open();
        host.ran.clear();
        MenuItem refresh = ((Toolbar)screen.findViewById(R.id.toolbar)).getMenu().findItem(R.id.refresh);

        shadowOf(screen).clickMenuItem(R.id.refresh);
        assertNotNull(refresh.getActionView());
        host.run(300);

        assertEquals(MANAGER + "EXPAND", host.ran.get(0));
        assertNull(refresh.getActionView());
    }

    @Test
    public void aFreshStartPlaysTheFirstEpisodeAndTheControlsPausePlayStepAndStop() throws Exception
    {
        open();
        assertTrue(host.audio.isPlaying());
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

        // The default play mode, STREAM, streams.
        tap(R.id.play);
        assertTrue(host.audio.isStreaming());
    }

    @Test
    public void fromTheNotificationNothingStartsUntilTheMenuStreamsAnEpisodeWhosePlayerErrorIsShown() throws Exception
    {
        ShadowMediaPlayer.MediaInfo failing = new ShadowMediaPlayer.MediaInfo(2000, 100);
        failing.scheduleErrorAtOffset(500, MediaPlayer.MEDIA_ERROR_UNKNOWN, MediaPlayer.MEDIA_ERROR_IO);
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(EPISODE + "2.mp3"), failing);
        openFromNotification();
        assertTrue(host.audio.isStopped());

        contextMenu(1, "Stream", true);
        assertTrue(host.audio.isStreaming());
        assertTrue(isCurrent(1));

        host.run(500);
        assertTrue(host.audio.isStopped());
        assertEquals("Unable to play Episode 2: Longer tone", ((TextView)screen.findViewById(R.id.track_title)).getText());
    }

    @Test
    public void theRepeatItemsSetTheModeAndTheRepeatButtonSaysSo() throws Exception
    {
        open();
        menu(R.id.repeat_mode_all);
        assertEquals(Playlist.RepeatMode.ALL_TRACKS, host.audio.getPlaylist().repeatMode);
        assertEquals("ALL_TRACKS", screen.getSharedPreferences("com.mivorio.dev661033.app945972.SoundBoardActivity", 0)
                .getString("REPEAT_MODE", null));

        tap(R.id.indicator_repeat);
        assertEquals(Playlist.RepeatMode.ONE_TRACK, host.audio.getPlaylist().repeatMode);
        assertEquals("Repeating the current track", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void aDownloadShowsInItsRowPlaysFromItsFileAndIsDeleted() throws Exception
    {
        openFromNotification();
        contextMenu(1, "Download", true);
        assertEquals(CacheStatus.DOWNLOADED, host.cache.getState(EPISODE + "2.mp3"));
        assertTrue(row(1).endsWith("Downloaded"));

        contextMenu(1, "Play", true);
        assertTrue(host.audio.isPlayingFromCache());

        contextMenu(1, "Delete download", true);
        assertFalse(host.cache.isCached(EPISODE + "2.mp3"));
        assertEquals("The downloaded file was deleted", ShadowToast.getTextOfLatestToast());
        assertTrue(row(1).endsWith("Ready"));
    }

    @Test
    public void downloadAndPlayPlaysTheEpisodeFromItsFile() throws Exception
    {
        openFromNotification();
        contextMenu(0, "Download and play", true);

        assertTrue(host.cache.isCached(EPISODE + "1.mp3"));
        assertTrue(host.audio.isPlayingFromCache());
        assertTrue(isCurrent(0));
    }

    @Test
    public void aDownloadCancelledFromTheMenuShowsCancelled() throws Exception
    {
        // A saved playlist whose episode's server sends one byte, then waits for the test.
        CountDownLatch finish = new CountDownLatch(1);
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", exchange -> {
            exchange.getResponseHeaders().set("Content-Type", "audio/mpeg");
            exchange.sendResponseHeaders(200, 2);
            OutputStream body = exchange.getResponseBody();
            body.write(1);
            body.flush();
            try
            {
                finish.await(10, TimeUnit.SECONDS);
            }
            catch (InterruptedException ignored)
            {
            }
            body.write(2);
            body.close();
        });
        server.start();
        String url = "http://127.0.0.1:" + server.getAddress().getPort() + "/slow.mp3";
        Playlist saved = new Playlist.PlaylistExpander("Podcast36443/podcast_playlist_945972_661033_36443", "Podcast 36443")
                .expand(new String[]{url}, new String[]{"Slow"}, new String[]{""}, new String[]{"remote"}).build();
        new Playlist.PlaylistLoader(saved).save(host.app, "Podcast36443_playlist.json");
        try
        {
            openFromNotification();
            contextMenu(0, "Download", false);
            Intent download = shadowOf(host.app).getNextStartedService();
            IntentServiceController<FileDownloader> downloader = Robolectric.buildIntentService(FileDownloader.class, download).create();
            downloader.get().onStartCommand(download, 0, 1); // downloads on its worker thread
            for (int i = 0; i<500 && host.cache.getState(url)!=CacheStatus.DOWNLOADING; i++)
            {
                Thread.sleep(10);
                shadowOf(Looper.getMainLooper()).idle();
            }

            contextMenu(0, "Cancel download", false);
            downloader.get().onStartCommand(shadowOf(host.app).getNextStartedService(), 0, 2);
            downloader.destroy();
            finish.countDown();
            ((Looper)ReflectionHelpers.getField(downloader.get(), "mServiceLooper")).getThread().join(10000);
            host.run(300);

            assertEquals(CacheStatus.CANCELLED, host.cache.getState(url));
            assertEquals("Slow | Cancelled", row(0));
        }
        finally
        {
            server.stop(0);
        }
    }

    @Test
    public void shareSendsTheEpisodePlaying() throws Exception
    {
        open();
        menu(R.id.share);

        Intent share = shadowOf(screen).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, share.getAction());
        assertEquals("Listening to Episode 1: Tone " + EPISODE + "1.mp3", share.getStringExtra(Intent.EXTRA_TEXT));
    }

    @Test
    public void thePreferencesItemOpensPodcastPreferences() throws Exception
    {
        open();
        menu(R.id.preferences);

        assertEquals(PodcastPreferences.class.getName(), shadowOf(screen).getNextStartedActivity().getComponent().getClassName());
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
    }
}

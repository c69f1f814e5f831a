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
import android.view.MenuItem;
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
import org.robolectric.util.ReflectionHelpers;

/** Podcast36447 and its episode screen, opened from the dashboard over the served feed. */
@RunWith(RobolectricTestRunner.class)
public class Podcast36447Test
{
    private static final String EPISODE = "http://localhost:8089/podcast36447_";
    private static final String MANAGER = Podcast36447_PlaylistManager.getActionPrefix() + "action.";

    private AppHost host;
    private Activity screen;

    @Before
    public void setUp() throws Exception
    {
        host = new AppHost();
        AudioCacheService.registerCacheMap("Podcast36447_cache.dat", null);
    }

    @After
    public void tearDown()
    {
        host.close();
    }

    /** From the dashboard: the list shows its episodes and starts the first. */
    private void open() throws Exception
    {
        screen = host.open("Podcast 36447");
    }

    /** As the playback notification opens it: nothing starts. */
    private void openFromNotification() throws Exception
    {
        screen = host.start(new Intent(host.app, Podcast36447.class).putExtra("fromNotification", true));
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

    /** Long-presses the row and picks the item of its context menu. */
    private void contextMenu(int row, String item) throws Exception
    {
        ((RecyclerView)screen.findViewById(R.id.recycler)).getChildAt(row).performLongClick();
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

    /** Taps the row and returns the episode screen it opens. */
    private void openEpisode(int row) throws Exception
    {
        ((RecyclerView)screen.findViewById(R.id.recycler)).getChildAt(row).performClick();
        screen = host.start(shadowOf(screen).getNextStartedActivity());
    }

    /** The info dialog of the row, after the progress dialog, through the handler of the context group 6 no menu adds. */
    private Dialog trackInfo(int row)
    {
        RoboMenuItem item = new RoboMenuItem(row);
        item.setGroupId(6);
        screen.onContextItemSelected(item);
        assertEquals("Getting track info…", shadowOf((ProgressDialog)ShadowDialog.getLatestDialog()).getMessage().toString());
        shadowOf(Looper.getMainLooper()).idle();
        return ShadowDialog.getLatestDialog();
    }

    private static String text(Dialog dialog, int id)
    {
        View view = dialog.findViewById(id);
        return view.getVisibility()==View.VISIBLE ? ((TextView)view).getText().toString() : "(hidden)";
    }

    private String row(int row)
    {
        return AppHost.shown(screen).get(row+1);
    }

    private boolean isCurrent(int row)
    {
        return ((RecyclerView)screen.findViewById(R.id.recycler)).getChildAt(row).isActivated();
    }

    private boolean offered(int item)
    {
        return ((Toolbar)screen.findViewById(R.id.toolbar)).getMenu().findItem(item).isVisible();
    }

    private String text(int view)
    {
        return ((TextView)screen.findViewById(view)).getText().toString();
    }

    @Test
    public void theListExpandsTheFeedFirstThenLoadsTheSavedPlaylist() throws Exception
    {
        open();
        assertEquals(Arrays.asList("Podcast 36447", "Episode 1: Low tone | Mon, 01 Jun 2026 08:00:00 GMT  0:02",
                "Episode 2: Middle tone | Mon, 08 Jun 2026 08:00:00 GMT  0:03"), AppHost.shown(screen));
        assertTrue(host.ran.contains(MANAGER + "EXPAND"));

        host.ran.clear();
        open();
        assertTrue(host.ran.contains(MANAGER + "LOAD"));
        assertFalse(host.ran.contains(MANAGER + "EXPAND"));
        assertEquals("Episode 2: Middle tone | Mon, 08 Jun 2026 08:00:00 GMT  0:03", row(1));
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

        contextMenu(1, "Stream");
        assertTrue(host.audio.isStreaming());
        assertTrue(isCurrent(1));

        host.run(500);
        assertTrue(host.audio.isStopped());
        assertEquals("Unable to play Episode 2: Middle tone", text(R.id.track_title));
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
        contextMenu(1, "Download");
        assertEquals(CacheStatus.DOWNLOADED, host.cache.getState(EPISODE + "2.mp3"));
        assertTrue(row(1).endsWith("Downloaded"));

        contextMenu(1, "Play");
        assertTrue(host.audio.isPlayingFromCache());

        contextMenu(1, "Delete download");
        assertFalse(host.cache.isCached(EPISODE + "2.mp3"));
        assertEquals("The downloaded file was deleted", ShadowToast.getTextOfLatestToast());
        assertTrue(row(1).endsWith("Ready"));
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
    public void shareSendsTheEpisodePlaying() throws Exception
    {
        open();
        menu(R.id.share);

        Intent share = shadowOf(screen).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, share.getAction());
        assertEquals("Listening to Episode 1: Low tone " + EPISODE + "1.mp3", share.getStringExtra(Intent.EXTRA_TEXT));
    }

    @Test
    public void thePreferencesItemOpensPodcastPreferences() throws Exception
    {
        open();
        menu(R.id.preferences);

        assertEquals(PodcastPreferences.class.getName(), shadowOf(screen).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void trackInfoShowsAFilesDescriptionAndALiveStreamsShoutcastStatus() throws Exception
    {
        new Playlist.PlaylistLoader(new Playlist.PlaylistExpander("Podcast36447/podcast_playlist_945972_661033_36447", "Podcast 36447")
                .expand(new String[]{EPISODE + "1.mp3", "http://localhost:8089/live"}, new String[]{"Tone", "Live"},
                        new String[]{"A tone.", "News"}, new String[]{"remote", "live"}).build()).save(host.app, "Podcast36447_playlist.json");
        openFromNotification();

        Dialog info = trackInfo(0);
        assertEquals(Arrays.asList("Tone", "(hidden)", "A tone."),
                Arrays.asList(text(info, R.id.title_text), text(info, R.id.shoutcast_text), text(info, R.id.description_text)));
        // Robolectric prepares a managed dialog only when it creates it.
        screen.removeDialog(2);
        info = trackInfo(1);
        String line = System.lineSeparator();
        assertEquals("Live" + line + line + "Morning News & Weather", text(info, R.id.title_text));
        assertEquals(String.join(line, "Stream online", "Listeners: 3 (2 unique)", "Peak listeners: 12", "Maximum listeners: 32",
                "Bitrate: 128 kbps"), text(info, R.id.shoutcast_text));
    }

    @Test
    public void theEpisodeShowsItsDetailsAndItsButtonsPlayAndPauseIt() throws Exception
    {
        openFromNotification();
        openEpisode(1);
        assertEquals("Podcast 36447", String.valueOf(((Toolbar)screen.findViewById(R.id.toolbar)).getTitle()));
        assertEquals(Arrays.asList("Episode 2: Middle tone", "2 of 2", "A three-second tone.", "0:03"),
                Arrays.asList(text(R.id.title_text), text(R.id.track_text), text(R.id.description_text), text(R.id.time_total)));

        tap(R.id.play);
        assertTrue(host.audio.isStreaming());
        assertEquals(1, host.audio.currentIndex);
        assertEquals("Playing", text(R.id.status_text));
        tap(R.id.pause);
        assertTrue(host.audio.isPaused());
        assertEquals("Paused", text(R.id.status_text));
        menu(R.id.stop);
        assertTrue(host.audio.isStopped());
    }

    @Test
    public void theEpisodeMenuGoesToTheCurrentTrackAndShares() throws Exception
    {
        open();
        openEpisode(1);
        menu(R.id.goto_current_track);
        assertEquals("1 of 2", text(R.id.track_text));

        menu(R.id.share);
        Intent share = shadowOf(screen).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, share.getAction());
        assertEquals("Listening to Episode 1: Low tone (Mivorio, Jun 1, 2026) " + EPISODE + "1.mp3", share.getStringExtra(Intent.EXTRA_TEXT));
    }

    @Test
    public void theEpisodeMenuDownloadsAndDeletesTheEpisode() throws Exception
    {
        openFromNotification();
        openEpisode(0);
        assertTrue(offered(R.id.download) && !offered(R.id.delete));
        menu(R.id.download);
        assertTrue(host.cache.isCached(EPISODE + "1.mp3"));
        assertEquals("Downloaded", text(R.id.status_text));
        assertTrue(offered(R.id.delete) && !offered(R.id.download));

        menu(R.id.delete);
        assertFalse(host.cache.isCached(EPISODE + "1.mp3"));
        assertEquals("Deleted", text(R.id.status_text));
    }

    @Test
    public void theEpisodeShowsTheDownloadsProgressUntilItsMenuCancelsIt() throws Exception
    {
        // A saved playlist whose episode's server sends 2 of its 4 MiB, then waits for the test.
        CountDownLatch finish = new CountDownLatch(1);
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", exchange -> {
            exchange.getResponseHeaders().set("Content-Type", "audio/mpeg");
            exchange.sendResponseHeaders(200, 4 << 20);
            OutputStream body = exchange.getResponseBody();
            body.write(new byte[2 << 20]);
            body.flush();
            try
            {
                finish.await(10, TimeUnit.SECONDS);
            }
            catch (InterruptedException ignored)
            {
            }
            body.write(new byte[2 << 20]);
            body.close();
        });
        server.start();
        String url = "http://127.0.0.1:" + server.getAddress().getPort() + "/slow.mp3";
        Playlist saved = new Playlist.PlaylistExpander("Podcast36447/podcast_playlist_945972_661033_36447", "Podcast 36447")
                .expand(new String[]{url}, new String[]{"Slow"}, new String[]{""}, new String[]{"remote"}).build();
        new Playlist.PlaylistLoader(saved).save(host.app, "Podcast36447_playlist.json");
        try
        {
            openFromNotification();
            openEpisode(0);
            shadowOf(screen).clickMenuItem(R.id.download);
            Intent download = shadowOf(host.app).getNextStartedService();
            IntentServiceController<FileDownloader> downloader = Robolectric.buildIntentService(FileDownloader.class, download).create();
            downloader.get().onStartCommand(download, 0, 1); // downloads on its worker thread
            ProgressBar progress = (ProgressBar)screen.findViewById(R.id.download_progress);
            for (int i = 0; i<500 && progress.getVisibility()!=View.VISIBLE; i++)
            {
                Thread.sleep(10);
                shadowOf(Looper.getMainLooper()).idle();
            }
            assertEquals(Arrays.asList(2048, 4096), Arrays.asList(progress.getProgress(), progress.getMax()));
            // The cache's DOWNLOADING status may arrive after the progress and reset the text.
            assertTrue(text(R.id.status_text).startsWith("Downloading"));

            shadowOf(screen).clickMenuItem(R.id.cancel_download);
            downloader.get().onStartCommand(shadowOf(host.app).getNextStartedService(), 0, 2);
            downloader.destroy();
            finish.countDown();
            ((Looper)ReflectionHelpers.getField(downloader.get(), "mServiceLooper")).getThread().join(10000);
            host.run(300);

            assertEquals(CacheStatus.CANCELLED, host.cache.getState(url));
            assertEquals("Cancelled", text(R.id.status_text));
            assertEquals(View.GONE, progress.getVisibility());
        }
        finally
        {
            server.stop(0);
        }
    }

    @Test
    public void inDownloadModePlayInTheListDownloadsTheEpisodeThenPlaysItsFile() throws Exception
    {
        PreferenceManager.getDefaultSharedPreferences(host.app).edit().putString("DEFAULT_PLAY_MODE", "DOWNLOAD").commit();
        open();
        tap(R.id.stop);

        tap(R.id.play);
        assertTrue(host.cache.isCached(EPISODE + "1.mp3"));
        assertTrue(host.audio.isPlayingFromCache());
    }

    @Test
    public void inDownloadModePlayInTheEpisodeDownloadsItInsteadOfStreaming() throws Exception
    {
        PreferenceManager.getDefaultSharedPreferences(host.app).edit().putString("DEFAULT_PLAY_MODE", "DOWNLOAD").commit();
        openFromNotification();
        openEpisode(1);

        tap(R.id.play);
        assertTrue(host.cache.isCached(EPISODE + "2.mp3"));
        assertEquals("Downloaded", text(R.id.status_text));
        assertFalse(host.audio.isStreaming());
    }
}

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
import java.util.function.BooleanSupplier;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.android.controller.IntentServiceController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;
import org.robolectric.util.ReflectionHelpers;

/** Podcast36448 and its episode screen, opened from the dashboard over the served feed. */
@RunWith(RobolectricTestRunner.class)
public class Podcast36448Test
{
    private static final String EPISODE = "http://localhost:8089/podcast36448_";
    private static final String MANAGER = Podcast36448_PlaylistManager.getActionPrefix() + "action.";

    private AppHost host;
    private Activity screen;
    private HttpServer server;
    private final CountDownLatch finish = new CountDownLatch(1);
    private IntentServiceController<FileDownloader> downloader;

    @Before
    public void setUp() throws Exception
    {
        AudioCacheService.registerCacheMap("Podcast36448_cache.dat", null);
        host = new AppHost();
    }

    @After
    public void tearDown()
    {
        host.close();
        finish.countDown();
        if (server!=null)
        {
            server.stop(0);
        }
        if (downloader!=null)
        {
            downloader.destroy();
        }
    }

    /** From the dashboard: the list shows its episodes and starts the first. */
    private void open() throws Exception
    {
        screen = host.open("Podcast 36448");
    }

    /** As the playback notification opens it: nothing starts. */
    private void openFromNotification() throws Exception
    {
        screen = host.start(new Intent(host.app, Podcast36448.class).putExtra("fromNotification", true));
    }

    /** Taps the row, which opens its episode screen. */
    private void openEpisode(int row) throws Exception
    {
        ((RecyclerView)screen.findViewById(R.id.recycler)).getChildAt(row).performClick();
        screen = host.start(shadowOf(screen).getNextStartedActivity());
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

    private boolean offered(int item)
    {
        return ((Toolbar)screen.findViewById(R.id.toolbar)).getMenu().findItem(item).isVisible();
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

    private String text(int id)
    {
        return ((TextView)screen.findViewById(id)).getText().toString();
    }

    private boolean shown(int id)
    {
        return screen.findViewById(id).getVisibility()==View.VISIBLE;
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

    /**
     * Saves the list's playlist as one episode whose server sends half its bytes, then waits until
     * the test ends; returns the episode's URL.
     */
    private String slowEpisode() throws Exception
    {
        final int half = 2*1024*1024; // the download tells its progress per 2 MiB
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", exchange -> {
            exchange.getResponseHeaders().set("Content-Type", "audio/mpeg");
            exchange.sendResponseHeaders(200, 2*half);
            OutputStream body = exchange.getResponseBody();
            body.write(new byte[half]);
            body.flush();
            try
            {
                finish.await(10, TimeUnit.SECONDS);
            }
            catch (InterruptedException ignored)
            {
            }
            exchange.close();
        });
        server.start();
        String url = "http://127.0.0.1:" + server.getAddress().getPort() + "/slow.mp3";
        save(new String[]{url}, new String[]{"Slow"}, new String[]{""}, new String[]{"remote"});
        return url;
    }

    /** Saves these tracks as the list's playlist, which it then loads instead of the feed. */
    private void save(String[] files, String[] titles, String[] descriptions, String[] types) throws Exception
    {
        new Playlist.PlaylistLoader(new Playlist.PlaylistExpander("Podcast36448/podcast_playlist_945972_661033_36448", "Podcast 36448")
                .expand(files, titles, descriptions, types).build()).save(host.app, "Podcast36448_playlist.json");
    }

    /**
     * The info dialog of the row, through the list's handler of context group 6 (no menu of the list
     * adds that group), once its lookup under the progress dialog ends. Robolectric prepares a
     * managed dialog only when it creates it, Android on each show: the last info dialog is dropped.
     */
    private Dialog trackInfo(int row)
    {
        screen.removeDialog(2);
        RoboMenuItem item = new RoboMenuItem(row);
        item.setGroupId(6);
        screen.onContextItemSelected(item);
        assertTrue(ShadowDialog.getLatestDialog() instanceof ProgressDialog);
        shadowOf(Looper.getMainLooper()).idle();
        return ShadowDialog.getLatestDialog();
    }

    private static String text(Dialog dialog, int id)
    {
        View view = dialog.findViewById(id);
        return view.getVisibility()==View.VISIBLE ? ((TextView)view).getText().toString() : "(hidden)";
    }

    /** Runs the download asked for, on the downloader's own thread, until it is under way. */
    private void startDownload(String url) throws Exception
    {
        Intent download = shadowOf(host.app).getNextStartedService();
        downloader = Robolectric.buildIntentService(FileDownloader.class, download).create();
        downloader.get().onStartCommand(download, 0, 1);
        waitFor(() -> host.cache.getState(url)==CacheStatus.DOWNLOADING);
    }

    /** Hands the cancel asked for to the downloader, whose stopSelf ends it as the system would. */
    private void cancelDownload() throws Exception
    {
        downloader.get().onStartCommand(shadowOf(host.app).getNextStartedService(), 0, 2);
        downloader.destroy();
        finish.countDown();
        ((Looper)ReflectionHelpers.getField(downloader.get(), "mServiceLooper")).getThread().join(10000);
        downloader = null;
        host.run(300);
    }

    @Test
    public void theListExpandsTheFeedThenLoadsItSavedAndRefreshExpandsItAgainWhileItsSpinnerTurns() throws Exception
    {
        open();
        assertEquals(Arrays.asList("Podcast 36448", "Episode 1: Tone | Mon, 01 Jun 2026 08:00:00 GMT  0:02",
                "Episode 2: Higher tone | Mon, 08 Jun 2026 08:00:00 GMT  0:02"), AppHost.shown(screen));
        assertTrue(host.ran.contains(MANAGER + "EXPAND"));

        host.ran.clear();
        open();
        assertTrue(host.ran.contains(MANAGER + "LOAD"));
        assertFalse(host.ran.contains(MANAGER + "EXPAND"));
        assertEquals("Episode 2: Higher tone | Mon, 08 Jun 2026 08:00:00 GMT  0:02", row(1));

        MenuItem refresh = ((Toolbar)screen.findViewById(R.id.toolbar)).getMenu().findItem(R.id.refresh);
        shadowOf(screen).clickMenuItem(R.id.refresh);
        assertNotNull(refresh.getActionView());
        host.run(300);
        assertTrue(host.ran.contains(MANAGER + "EXPAND"));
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
        assertEquals("Unable to play Episode 2: Higher tone", text(R.id.track_title));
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
    public void aDownloadCancelledFromTheListShowsCancelled() throws Exception
    {
        String url = slowEpisode();
        openFromNotification();
        contextMenu(0, "Download", false);
        startDownload(url);

        contextMenu(0, "Cancel download", false);
        cancelDownload();
        assertEquals(CacheStatus.CANCELLED, host.cache.getState(url));
        assertEquals("Slow | Cancelled", row(0));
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
    public void trackInfoShowsAFilesTitleAndDescriptionAndALiveStreamsStatus() throws Exception
    {
        save(new String[]{EPISODE + "1.mp3", "http://localhost:8089/live"}, new String[]{"Tone", "Live"},
                new String[]{"A tone.", "News"}, new String[]{"remote", "live"});
        openFromNotification();

        Dialog info = trackInfo(0);
        assertEquals("Tone", text(info, R.id.title_text));
        assertEquals("(hidden)", text(info, R.id.artist_text));
        assertEquals("(hidden)", text(info, R.id.shoutcast_text));
        assertEquals("A tone.", text(info, R.id.description_text));

        info = trackInfo(1);
        String line = System.getProperty("line.separator");
        assertEquals("Live" + line + line + "Morning News & Weather", text(info, R.id.title_text));
        assertEquals(String.join(line, "Stream online", "Listeners: 3 (2 unique)", "Peak listeners: 12", "Maximum listeners: 32",
                "Bitrate: 128 kbps"), text(info, R.id.shoutcast_text));
    }

    @Test
    public void tappingAnEpisodeShowsItsDetailsAndItsControlsPlayAndPauseIt() throws Exception
    {
        openFromNotification();
        openEpisode(1);
        assertEquals("Episode 2: Higher tone", text(R.id.title_text));
        assertEquals("2 of 3", text(R.id.track_text));
        assertTrue(shown(R.id.date_text));
        assertEquals("A two-second higher tone.", text(R.id.description_text));

        tap(R.id.play);
        assertTrue(host.audio.isPlaying());
        assertEquals(1, host.audio.currentIndex);
        assertTrue(shown(R.id.pause));
        assertEquals("0:02", text(R.id.time_total));
        tap(R.id.pause);
        assertTrue(host.audio.isPaused());
        assertTrue(shown(R.id.play));
    }

    @Test
    public void inDownloadModeTheEpisodesPlayDownloadsItAndThenPlaysItsFile() throws Exception
    {
        PreferenceManager.getDefaultSharedPreferences(host.app).edit().putString("DEFAULT_PLAY_MODE", "DOWNLOAD").commit();
        openFromNotification();
        openEpisode(0);

        tap(R.id.play);
        assertTrue(host.cache.isCached(EPISODE + "1.mp3"));
        assertTrue(host.audio.isStopped());
        tap(R.id.play);
        assertTrue(host.audio.isPlayingFromCache());
    }

    @Test
    public void theEpisodeShowsItsDownloadProgressAndCancelEndsIt() throws Exception
    {
        String url = slowEpisode();
        openFromNotification();
        openEpisode(0);
        assertTrue(offered(R.id.download));
        shadowOf(screen).clickMenuItem(R.id.download);
        startDownload(url);
        ProgressBar progress = (ProgressBar)screen.findViewById(R.id.download_progress);
        waitFor(() -> progress.getVisibility()==View.VISIBLE);
        assertEquals(progress.getMax()/2, progress.getProgress());
        assertTrue(offered(R.id.cancel_download));

        shadowOf(screen).clickMenuItem(R.id.cancel_download);
        cancelDownload();
        assertEquals("Cancelled", text(R.id.status_text));
        assertFalse(shown(R.id.download_progress));
    }

    @Test
    public void theEpisodeMenuDownloadsDeletesAndSharesTheEpisode() throws Exception
    {
        openFromNotification();
        openEpisode(0);
        menu(R.id.download);
        assertEquals("Downloaded", text(R.id.status_text));
        assertTrue(offered(R.id.delete));

        menu(R.id.delete);
        assertFalse(host.cache.isCached(EPISODE + "1.mp3"));
        assertEquals("Deleted", text(R.id.status_text));

        menu(R.id.share);
        Intent share = shadowOf(screen).getNextStartedActivity();
        assertEquals("Listening to Episode 1: Tone (Mivorio, Jun 1, 2026) " + EPISODE + "1.mp3", share.getStringExtra(Intent.EXTRA_TEXT));
    }

    @Test
    public void goToCurrentTrackOpensTheEpisodePlaying() throws Exception
    {
        open();
        tap(R.id.next);
        menu(R.id.goto_current_track);
        screen = host.start(shadowOf(screen).getNextStartedActivity());
        assertEquals("Episode 2: Higher tone", text(R.id.title_text));
        assertTrue(shown(R.id.pause));
    }
}

package com.mivorio.dev661033.app945972;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.media.MediaPlayer;
import android.os.Looper;
import android.support.v7.preference.PreferenceManager;
import android.text.format.Formatter;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.view.MenuItem;
import android.view.View;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.SeekBar;
import android.widget.TextView;
import com.mivorio.dev661033.app945972.CacheItem.CacheStatus;
import com.sun.net.httpserver.HttpServer;
import java.io.IOException;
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
import org.robolectric.android.controller.IntentServiceController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;
import org.robolectric.util.ReflectionHelpers;

/** Podcast36450, its episode screen and their jobs, reached from the dashboard over the served feed. */
@RunWith(RobolectricTestRunner.class)
public class Podcast36450Test
{
    private static final String EPISODE = "http://localhost:8089/podcast36450_";
    private static final String MANAGER = Podcast36450_PlaylistManager.getActionPrefix() + "action.";

    private AppHost host;
    private Podcast36450 screen;
    private final CountDownLatch begin = new CountDownLatch(1);
    private final CountDownLatch finish = new CountDownLatch(1);
    private HttpServer slowServer;
    private IntentServiceController<FileDownloader> downloader;

    @Before
    public void setUp() throws Exception
    {
        host = new AppHost();
        AudioCacheService.registerCacheMap("Podcast36450_cache.dat", null);
    }

    @After
    public void tearDown()
    {
        finish.countDown();
        if (slowServer!=null)
        {
            slowServer.stop(0);
        }
        host.close();
    }

    /** From the dashboard: the list shows its episodes and starts the first. */
    private void open() throws Exception
    {
        screen = (Podcast36450)host.open("Podcast 36450");
    }

    /** As the playback notification opens it: nothing starts. */
    private void openFromNotification() throws Exception
    {
        screen = (Podcast36450)host.start(new Intent(host.app, Podcast36450.class).putExtra("fromNotification", true));
    }

    private void tap(Activity on, int view) throws Exception
    {
        on.findViewById(view).performClick();
        host.run(300);
    }

    private void menu(Activity on, int item) throws Exception
    {
        shadowOf(on).clickMenuItem(item);
        host.run(300);
    }

    private MenuItem menuItem(Activity on, int item)
    {
        return ((Toolbar)on.findViewById(R.id.toolbar)).getMenu().findItem(item);
    }

    private void contextMenu(int row, String item) throws Exception
    {
        contextMenu(row, item, true);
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

    /** Taps the row and returns the episode screen it opens. */
    private Podcast36450_Episode episode(int row) throws Exception
    {
        ((RecyclerView)screen.findViewById(R.id.recycler)).getChildAt(row).performClick();
        return (Podcast36450_Episode)host.start(shadowOf(screen).getNextStartedActivity());
    }

    /**
     * Saves the list's playlist as one episode of 4 MiB whose server sends half of it once the
     * download is under way, then waits until the test ends. The downloader reports its progress
     * every 2 MiB.
     */
    private String slowEpisode() throws Exception
    {
        slowServer = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        slowServer.createContext("/", exchange -> {
            exchange.getResponseHeaders().set("Content-Type", "audio/mpeg");
            exchange.sendResponseHeaders(200, 4 << 20);
            OutputStream body = exchange.getResponseBody();
            try
            {
                begin.await(10, TimeUnit.SECONDS);
                body.write(new byte[2 << 20]);
                body.flush();
                finish.await(10, TimeUnit.SECONDS);
                body.write(new byte[2 << 20]);
            }
            catch (InterruptedException | IOException ignored)
            {
            }
            exchange.close();
        });
        slowServer.start();
        String url = "http://127.0.0.1:" + slowServer.getAddress().getPort() + "/slow.mp3";
        Playlist saved = new Playlist.PlaylistExpander("Podcast36450/podcast_playlist_945972_661033_36450", "Podcast 36450")
                .expand(new String[]{url}, new String[]{"Slow"}, new String[]{""}, new String[]{"remote"}).build();
        new Playlist.PlaylistLoader(saved).save(host.app, "Podcast36450_playlist.json");
        return url;
    }

    /**
     * Runs the download the screen asked for on the downloader's own thread: once it is under way,
     * half of it comes, until the screen shows it.
     */
    private void downloading(String url, BooleanSupplier shown) throws Exception
    {
        Intent download = shadowOf(host.app).getNextStartedService();
        downloader = Robolectric.buildIntentService(FileDownloader.class, download).create();
        downloader.get().onStartCommand(download, 0, 1);
        idleUntil(() -> host.cache.getState(url)==CacheStatus.DOWNLOADING);
        begin.countDown();
        idleUntil(shown);
    }

    private static void idleUntil(BooleanSupplier done) throws InterruptedException
    {
        for (int i = 0; i<500 && !done.getAsBoolean(); i++)
        {
            Thread.sleep(10);
            shadowOf(Looper.getMainLooper()).idle();
        }
    }

    /** Hands the cancel the screen asked for to the downloader and lets its download end. */
    private void cancelled() throws Exception
    {
        downloader.get().onStartCommand(shadowOf(host.app).getNextStartedService(), 0, 2);
        downloader.destroy();
        finish.countDown();
        ((Looper)ReflectionHelpers.getField(downloader.get(), "mServiceLooper")).getThread().join(10000);
        host.run(300);
    }

    private static String text(Activity on, int view)
    {
        return ((TextView)on.findViewById(view)).getText().toString();
    }

    @Test
    public void theListExpandsTheFeedThenLoadsTheSavedPlaylistAndRefreshExpandsItAgain() throws Exception
    {
        open();
        assertEquals(Arrays.asList("Podcast 36450", "Episode 1: Tone | Mon, 01 Jun 2026 08:00:00 GMT  0:02",
                "Episode 2: Last tone | Mon, 08 Jun 2026 08:00:00 GMT  0:03"), AppHost.shown(screen));
        assertTrue(host.ran.contains(MANAGER + "EXPAND"));

        host.ran.clear();
        open();
        assertTrue(host.ran.contains(MANAGER + "LOAD"));
        assertFalse(host.ran.contains(MANAGER + "EXPAND"));
        assertEquals("Episode 2: Last tone | Mon, 08 Jun 2026 08:00:00 GMT  0:03", row(1));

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
        open();
        assertTrue(host.audio.isPlaying());
        assertTrue(isCurrent(0));

        tap(screen, R.id.pause);
        assertTrue(host.audio.isPaused());
        tap(screen, R.id.play);
        assertTrue(host.audio.isStreaming());
        tap(screen, R.id.next);
        assertEquals(1, host.audio.currentIndex);
        assertTrue(isCurrent(1) && !isCurrent(0));
        tap(screen, R.id.prev);
        assertEquals(0, host.audio.currentIndex);
        tap(screen, R.id.stop);
        assertTrue(host.audio.isStopped());
    }

    @Test
    public void fromTheNotificationNothingStartsUntilTheRowMenuStreamsPausesAndStopsAndAPlayerErrorIsShown() throws Exception
    {
        ShadowMediaPlayer.MediaInfo failing = new ShadowMediaPlayer.MediaInfo(2000, 100);
        failing.scheduleErrorAtOffset(500, MediaPlayer.MEDIA_ERROR_UNKNOWN, MediaPlayer.MEDIA_ERROR_IO);
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(EPISODE + "1.mp3"), failing);
        openFromNotification();
        assertTrue(host.audio.isStopped());

        contextMenu(1, "Stream");
        assertTrue(host.audio.isStreaming());
        assertTrue(isCurrent(1));
        contextMenu(1, "Pause");
        assertTrue(host.audio.isPaused());
        contextMenu(1, "Stop");
        assertTrue(host.audio.isStopped());

        contextMenu(0, "Stream");
        host.run(500);
        assertTrue(host.audio.isStopped());
        assertEquals("Unable to play Episode 1: Tone", text(screen, R.id.track_title));
    }

    @Test
    public void theRepeatItemsSetTheModeAndTheRepeatButtonSaysSo() throws Exception
    {
        open();
        menu(screen, R.id.repeat_mode_all);
        assertEquals(Playlist.RepeatMode.ALL_TRACKS, host.audio.getPlaylist().repeatMode);
        assertEquals("ALL_TRACKS", screen.getSharedPreferences("com.mivorio.dev661033.app945972.SoundBoardActivity", 0)
                .getString("REPEAT_MODE", null));

        tap(screen, R.id.indicator_repeat);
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
        contextMenu(0, "Download and play");

        assertTrue(host.cache.isCached(EPISODE + "1.mp3"));
        assertTrue(host.audio.isPlayingFromCache());
        assertTrue(isCurrent(0));
    }

    @Test
    public void shareSendsTheEpisodePlayingAndTheRowMenuSharesItsEpisode() throws Exception
    {
        open();
        menu(screen, R.id.share);
        Intent share = shadowOf(screen).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, share.getAction());
        assertEquals("Listening to Episode 1: Tone " + EPISODE + "1.mp3", share.getStringExtra(Intent.EXTRA_TEXT));

        contextMenu(1, "Share");
        assertEquals("Listening to Episode 2: Last tone (Mivorio, Jun 8, 2026) " + EPISODE + "2.mp3",
                shadowOf(screen).getNextStartedActivity().getStringExtra(Intent.EXTRA_TEXT));
    }

    @Test
    public void thePreferencesItemOpensPodcastPreferences() throws Exception
    {
        open();
        menu(screen, R.id.preferences);
        assertEquals(PodcastPreferences.class.getName(), shadowOf(screen).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void inDownloadModeTheListsPlayDownloadsTheEpisodeThenPlaysItsFile() throws Exception
    {
        PreferenceManager.getDefaultSharedPreferences(host.app).edit().putString("DEFAULT_PLAY_MODE", "DOWNLOAD").commit();
        open();
        tap(screen, R.id.stop);

        tap(screen, R.id.play);
        assertTrue(host.cache.isCached(EPISODE + "1.mp3"));
        assertTrue(host.audio.isPlayingFromCache());
    }

    @Test
    public void goToCurrentTrackOpensTheEpisodePlayingWithItsDetails() throws Exception
    {
        open();
        tap(screen, R.id.next);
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
        openFromNotification();
        Podcast36450_Episode episode = episode(0);
        tap(episode, R.id.play);
        assertTrue(host.audio.isStreaming());
        assertEquals(View.VISIBLE, episode.findViewById(R.id.pause).getVisibility());
        assertEquals("Playing", text(episode, R.id.status_text));

        SeekBar seekBar = (SeekBar)episode.findViewById(R.id.seekbar);
        shadowOf(seekBar).getOnSeekBarChangeListener().onProgressChanged(seekBar, 1000, true);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(1000, host.audio.getPosition(), 100);

        tap(episode, R.id.pause);
        assertTrue(host.audio.isPaused());
        assertEquals("Paused", text(episode, R.id.status_text));
        menu(episode, R.id.stop);
        assertTrue(host.audio.isStopped());
    }

    @Test
    public void theEpisodeMenuDownloadsDeletesAndShares() throws Exception
    {
        openFromNotification();
        Podcast36450_Episode episode = episode(1);
        assertTrue(menuItem(episode, R.id.download).isVisible());
        menu(episode, R.id.download);
        assertTrue(host.cache.isCached(EPISODE + "2.mp3"));
        assertEquals("Downloaded", text(episode, R.id.status_text));
        assertTrue(menuItem(episode, R.id.delete).isVisible());

        menu(episode, R.id.delete);
        assertFalse(host.cache.isCached(EPISODE + "2.mp3"));
        assertEquals("Deleted", text(episode, R.id.status_text));

        assertEquals("The downloaded file was deleted", ShadowToast.getTextOfLatestToast());

        menu(episode, R.id.share);
        assertEquals("Listening to Episode 2: Last tone (Mivorio, Jun 8, 2026) " + EPISODE + "2.mp3",
                shadowOf(episode).getNextStartedActivity().getStringExtra(Intent.EXTRA_TEXT));
    }

    @Test
    public void aDownloadCancelledFromTheRowMenuShowsCancelled() throws Exception
    {
        String url = slowEpisode();
        openFromNotification();
        contextMenu(0, "Download", false);
        downloading(url, () -> row(0).endsWith("Downloading"));

        contextMenu(0, "Cancel download", false);
        cancelled();
        assertEquals(CacheStatus.CANCELLED, host.cache.getState(url));
        assertEquals("Slow | Cancelled", row(0));
    }

    @Test
    public void theEpisodeShowsTheDownloadsProgressAndItsMenuCancelsIt() throws Exception
    {
        String url = slowEpisode();
        openFromNotification();
        Podcast36450_Episode episode = episode(0);
        ProgressBar progress = (ProgressBar)episode.findViewById(R.id.download_progress);
        shadowOf(episode).clickMenuItem(R.id.download);
        downloading(url, () -> progress.getVisibility()==View.VISIBLE);
        assertEquals("Downloading " + Formatter.formatFileSize(host.app, 2 << 20) + " of " + Formatter.formatFileSize(host.app, 4 << 20),
                text(episode, R.id.status_text));
        assertEquals(progress.getMax()/2, progress.getProgress());
        assertTrue(menuItem(episode, R.id.cancel_download).isVisible());

        shadowOf(episode).clickMenuItem(R.id.cancel_download);
        cancelled();
        assertEquals("Cancelled", text(episode, R.id.status_text));
        assertEquals(View.GONE, progress.getVisibility());
    }
}

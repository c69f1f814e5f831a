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
import android.view.Menu;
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
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;
import org.robolectric.util.ReflectionHelpers;

/** Podcast36454 and its episode screen, opened from the dashboard over the served feed. */
@RunWith(RobolectricTestRunner.class)
public class Podcast36454Test
{
    private static final String EPISODE = "http://localhost:8089/podcast36454_";
    private static final String MANAGER = Podcast36454_PlaylistManager.getActionPrefix() + "action.";

    private AppHost host;
    private Activity screen;
    private IntentServiceController<FileDownloader> downloader;

    @Before
    public void setUp() throws Exception
    {
        host = new AppHost();
        AudioCacheService.registerCacheMap("Podcast36454_cache.dat", null);
    }

    @After
    public void tearDown()
    {
        host.close();
        if (downloader!=null)
        {
            downloader.destroy();
            try
            {
                ((Looper)ReflectionHelpers.getField(downloader.get(), "mServiceLooper")).getThread().join(10000);
            }
            catch (InterruptedException ignored)
            {
            }
        }
    }

    private void open() throws Exception
    {
        screen = host.open("Podcast 36454");
    }

    /** As the playback notification opens the list: nothing starts. */
    private void openFromNotification() throws Exception
    {
        screen = host.start(new Intent(host.app, Podcast36454.class).putExtra("fromNotification", true));
    }

    /** Taps the row of the list opened from the notification, then shows the episode screen it opens. */
    private void openEpisode(int row) throws Exception
    {
        openFromNotification();
        rowView(row).performClick();
        screen = host.start(shadowOf(screen).getNextStartedActivity());
    }

    private void tap(int view) throws Exception
    {
        screen.findViewById(view).performClick();
        host.run(300);
    }

    private Menu menu()
    {
        return ((Toolbar)screen.findViewById(R.id.toolbar)).getMenu();
    }

    private void menu(int item) throws Exception
    {
        shadowOf(screen).clickMenuItem(item);
        host.run(300);
    }

    private View rowView(int row)
    {
        return ((RecyclerView)screen.findViewById(R.id.recycler)).getChildAt(row);
    }

    /** Long-presses the view and picks the item of its context menu; the services run only if asked. */
    private void contextMenu(View view, String item, boolean run) throws Exception
    {
        view.performLongClick();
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
        throw new AssertionError("no " + item + " in the context menu");
    }

    private String row(int row)
    {
        return AppHost.shown(screen).get(row+1);
    }

    private String text(int id)
    {
        return ((TextView)screen.findViewById(id)).getText().toString();
    }

    private boolean shown(int id)
    {
        return screen.findViewById(id).getVisibility()==View.VISIBLE;
    }

    private String sent()
    {
        Intent share = shadowOf(screen).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, share.getAction());
        return share.getStringExtra(Intent.EXTRA_TEXT);
    }

    /** Hands what the cache asks of FileDownloader to one downloader on its worker thread, runs the rest, until done. */
    private void download(BooleanSupplier done) throws Exception
    {
        for (int i = 0; i<500 && !done.getAsBoolean(); i++)
        {
            for (Intent intent; (intent = shadowOf(host.app).peekNextStartedService())!=null
                    && intent.getComponent().getClassName().equals(FileDownloader.class.getName()); )
            {
                shadowOf(host.app).getNextStartedService();
                downloader = downloader!=null ? downloader : Robolectric.buildIntentService(FileDownloader.class, intent).create();
                downloader.get().onStartCommand(intent, 0, 1);
            }
            Thread.sleep(10);
            host.run(0);
        }
    }

    /** A server whose one slow.mp3 sends half of its 4 MiB on the first count down, the rest on the second. */
    private static HttpServer slowServer(CountDownLatch half, CountDownLatch finish) throws IOException
    {
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", exchange -> {
            exchange.getResponseHeaders().set("Content-Type", "audio/mpeg");
            exchange.sendResponseHeaders(200, 4 << 20);
            OutputStream body = exchange.getResponseBody();
            try
            {
                for (CountDownLatch next : new CountDownLatch[]{half, finish})
                {
                    next.await(10, TimeUnit.SECONDS);
                    body.write(new byte[2 << 20]);
                    body.flush();
                }
            }
            catch (InterruptedException | IOException ignored)
            {
            }
            exchange.close();
        });
        server.start();
        return server;
    }

    /** Saves the playlist the list loads on its next start. */
    private void savePlaylist(String[] urls, String[] titles, String[] descriptions, String[] types) throws Exception
    {
        new Playlist.PlaylistLoader(new Playlist.PlaylistExpander("Podcast36454/podcast_playlist_945972_661033_36454", "Podcast 36454")
                .expand(urls, titles, descriptions, types).build()).save(host.app, "Podcast36454_playlist.json");
    }

    /** Runs the list's handler of the track info group (6), which no context menu of the list adds, for the row. */
    private Dialog trackInfo(int row)
    {
        RoboMenuItem item = new RoboMenuItem(row);
        item.setGroupId(6);
        screen.onContextItemSelected(item);
        assertEquals("Getting track info…", shadowOf((ProgressDialog)ShadowDialog.getLatestDialog()).getMessage().toString());
        shadowOf(Looper.getMainLooper()).idle();
        return ShadowDialog.getLatestDialog();
    }

    @Test
    public void theListExpandsTheFeedThenLoadsItAndRefreshExpandsAgainWhileItsSpinnerTurns() throws Exception
    {
        open();
        assertEquals(Arrays.asList("Podcast 36454", "Episode 1: Tone | Mon, 01 Jun 2026 08:00:00 GMT  0:02",
                "Episode 2: Last tone | Mon, 08 Jun 2026 08:00:00 GMT  0:03"), AppHost.shown(screen));
        assertTrue(host.ran.contains(MANAGER + "EXPAND"));

        host.ran.clear();
        open();
        assertTrue(host.ran.contains(MANAGER + "LOAD"));
        assertFalse(host.ran.contains(MANAGER + "EXPAND"));
        assertEquals("Episode 2: Last tone | Mon, 08 Jun 2026 08:00:00 GMT  0:03", row(1));

        host.ran.clear();
        shadowOf(screen).clickMenuItem(R.id.refresh);
        assertNotNull(menu().findItem(R.id.refresh).getActionView());
        host.run(300);
        assertEquals(MANAGER + "EXPAND", host.ran.get(0));
        assertNull(menu().findItem(R.id.refresh).getActionView());
    }

    @Test
    public void aFreshStartPlaysTheFirstEpisodeAndTheControlsPausePlayStepAndStop() throws Exception
    {
        open();
        assertTrue(host.audio.isPlaying());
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
    public void fromTheNotificationNothingStartsUntilTheRowStreamsAnEpisodeWhosePlayerErrorIsShown() throws Exception
    {
        ShadowMediaPlayer.MediaInfo failing = new ShadowMediaPlayer.MediaInfo(3000, 100);
        failing.scheduleErrorAtOffset(500, MediaPlayer.MEDIA_ERROR_UNKNOWN, MediaPlayer.MEDIA_ERROR_IO);
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(EPISODE + "2.mp3"), failing);
        openFromNotification();
        assertTrue(host.audio.isStopped());

        contextMenu(rowView(1), "Stream", true);
        assertTrue(host.audio.isStreaming());
        assertEquals(1, host.audio.currentIndex);

        host.run(500);
        assertTrue(host.audio.isStopped());
        assertEquals("Unable to play Episode 2: Last tone", text(R.id.track_title));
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
        contextMenu(rowView(1), "Download", true);
        assertEquals(CacheStatus.DOWNLOADED, host.cache.getState(EPISODE + "2.mp3"));
        assertTrue(row(1).endsWith("Downloaded"));

        contextMenu(rowView(1), "Play", true);
        assertTrue(host.audio.isPlayingFromCache());

        contextMenu(rowView(1), "Delete download", true);
        assertFalse(host.cache.isCached(EPISODE + "2.mp3"));
        assertEquals("The downloaded file was deleted", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void downloadAndPlayPlaysTheEpisodeFromItsFile() throws Exception
    {
        openFromNotification();
        contextMenu(rowView(0), "Download and play", true);

        assertTrue(host.cache.isCached(EPISODE + "1.mp3"));
        assertTrue(host.audio.isPlayingFromCache());
        assertEquals(0, host.audio.currentIndex);
    }

    @Test
    public void aDownloadCancelledFromTheRowShowsCancelled() throws Exception
    {
        CountDownLatch finish = new CountDownLatch(1);
        HttpServer server = slowServer(new CountDownLatch(0), finish);
        String url = "http://127.0.0.1:" + server.getAddress().getPort() + "/slow.mp3";
        savePlaylist(new String[]{url}, new String[]{"Slow"}, new String[]{""}, new String[]{"remote"});
        try
        {
            openFromNotification();
            contextMenu(rowView(0), "Download", false);
            download(() -> host.cache.getState(url)==CacheStatus.DOWNLOADING);

            contextMenu(rowView(0), "Cancel download", false);
            download(() -> host.cache.getState(url)==CacheStatus.CANCELLED);
            assertEquals("Slow | Cancelled", row(0));
        }
        finally
        {
            finish.countDown();
            server.stop(0);
        }
    }

    @Test
    public void shareSendsThePlayingEpisodeFromTheMenuAndAnyEpisodeFromItsRow() throws Exception
    {
        open();
        menu(R.id.share);
        assertEquals("Listening to Episode 1: Tone " + EPISODE + "1.mp3", sent());

        contextMenu(rowView(1), "Share", true);
        assertEquals("Listening to Episode 2: Last tone (Jun 8, 2026) " + EPISODE + "2.mp3", sent());
    }

    @Test
    public void trackInfoShowsAFilesTitleAndDescription() throws Exception
    {
        openFromNotification();
        Dialog info = trackInfo(0);
        assertEquals("Episode 1: Tone", ((TextView)info.findViewById(R.id.title_text)).getText().toString());
        assertEquals("A two-second tone.", ((TextView)info.findViewById(R.id.description_text)).getText().toString());
        assertFalse(info.findViewById(R.id.shoutcast_text).getVisibility()==View.VISIBLE);
    }

    @Test
    public void trackInfoShowsALiveStreamsShoutcastStatusAndSaysWhenNoneIsFound() throws Exception
    {
        savePlaylist(new String[]{"http://localhost:8089/live", "http://localhost:1/live"}, new String[]{"Live", "Gone"},
                new String[]{"News", ""}, new String[]{"live", "live"});
        openFromNotification();
        Dialog info = trackInfo(0);
        String line = System.getProperty("line.separator");
        assertEquals("Live" + line + line + "Morning News & Weather", ((TextView)info.findViewById(R.id.title_text)).getText().toString());
        assertEquals(String.join(line, "Stream online", "Listeners: 3 (2 unique)", "Peak listeners: 12", "Maximum listeners: 32",
                "Bitrate: 128 kbps"), ((TextView)info.findViewById(R.id.shoutcast_text)).getText().toString());

        trackInfo(1);
        assertEquals("No track info found", text(R.id.track_title));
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
    public void thePreferencesItemOpensPodcastPreferences() throws Exception
    {
        open();
        menu(R.id.preferences);
        assertEquals(PodcastPreferences.class.getName(), shadowOf(screen).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void goToCurrentTrackOpensTheEpisodePlaying() throws Exception
    {
        open();
        tap(R.id.next);
        menu(R.id.goto_current_track);
        screen = host.start(shadowOf(screen).getNextStartedActivity());
        assertEquals("Episode 2: Last tone", text(R.id.title_text));
    }

    @Test
    public void theEpisodeShowsItsTitlePlaceDateDescriptionAndDuration() throws Exception
    {
        openEpisode(1);
        assertEquals("Podcast 36454", ((Toolbar)screen.findViewById(R.id.toolbar)).getTitle());
        assertEquals("Episode 2: Last tone", text(R.id.title_text));
        assertEquals("2 of 2", text(R.id.track_text));
        assertFalse(text(R.id.date_text).isEmpty());
        assertEquals("A three-second tone.", text(R.id.description_text));
        assertEquals("0:03", text(R.id.time_total));
    }

    @Test
    public void theEpisodesPlaySeekAndPauseDriveThePlayerAndTheControlsFollowIt() throws Exception
    {
        openEpisode(0);
        tap(R.id.play);
        assertTrue(host.audio.isPlaying());
        assertTrue(shown(R.id.pause));
        assertFalse(shown(R.id.play));
        assertEquals("Playing", text(R.id.status_text));

        SeekBar seekBar = (SeekBar)screen.findViewById(R.id.seekbar);
        shadowOf(seekBar).getOnSeekBarChangeListener().onProgressChanged(seekBar, 1000, true);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(1000, host.audio.getPosition(), 100);
        assertEquals("0:01", text(R.id.time_current));

        tap(R.id.pause);
        assertTrue(host.audio.isPaused());
        assertTrue(shown(R.id.play));
        assertEquals("Paused", text(R.id.status_text));
    }

    @Test
    public void theEpisodesDownloadShowsItsProgressAndCancelEndsIt() throws Exception
    {
        CountDownLatch half = new CountDownLatch(1);
        CountDownLatch finish = new CountDownLatch(1);
        HttpServer server = slowServer(half, finish);
        String url = "http://127.0.0.1:" + server.getAddress().getPort() + "/slow.mp3";
        savePlaylist(new String[]{url}, new String[]{"Slow"}, new String[]{""}, new String[]{"remote"});
        try
        {
            openEpisode(0);
            assertTrue(menu().findItem(R.id.download).isVisible());
            shadowOf(screen).clickMenuItem(R.id.download);
            download(() -> host.cache.getState(url)==CacheStatus.DOWNLOADING);
            half.countDown();
            ProgressBar progress = (ProgressBar)screen.findViewById(R.id.download_progress);
            download(() -> progress.getVisibility()==View.VISIBLE);
            assertEquals("Downloading " + Formatter.formatFileSize(host.app, 2 << 20) + " of " + Formatter.formatFileSize(host.app, 4 << 20),
                    text(R.id.status_text));
            assertEquals(progress.getMax()/2, progress.getProgress());
            assertTrue(menu().findItem(R.id.cancel_download).isVisible());

            shadowOf(screen).clickMenuItem(R.id.cancel_download);
            download(() -> host.cache.getState(url)==CacheStatus.CANCELLED);
            assertEquals("Cancelled", text(R.id.status_text));
            assertFalse(shown(R.id.download_progress));
        }
        finally
        {
            finish.countDown();
            server.stop(0);
        }
    }

    @Test
    public void theEpisodesMenuDownloadsRewindsStopsAndDeletes() throws Exception
    {
        openEpisode(0);
        menu(R.id.download);
        download(() -> host.cache.isCached(EPISODE + "1.mp3"));
        assertEquals("Downloaded", text(R.id.status_text));
        assertFalse(menu().findItem(R.id.download).isVisible());

        tap(R.id.play);
        assertTrue(host.audio.isPlayingFromCache());
        host.run(1000);
        shadowOf(screen).clickMenuItem(R.id.rewind);
        host.run(0);
        assertEquals(0, host.audio.getPosition(), 50);
        assertEquals("0:00", text(R.id.time_current));
        menu(R.id.stop);
        assertTrue(host.audio.isStopped());

        assertTrue(menu().findItem(R.id.delete).isVisible());
        menu(R.id.delete);
        assertFalse(host.cache.isCached(EPISODE + "1.mp3"));
        assertEquals("The downloaded file was deleted", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void theEpisodesControlsDownloadAndPlayTheEpisodeFromItsFile() throws Exception
    {
        openEpisode(1);
        contextMenu(screen.findViewById(R.id.play), "Download and play", true);
        assertTrue(host.cache.isCached(EPISODE + "2.mp3"));
        assertTrue(host.audio.isPlayingFromCache());
        assertEquals(1, host.audio.currentIndex);
        assertTrue(shown(R.id.pause));
    }

    @Test
    public void theEpisodesShareSendsItsTitleAuthorDateAndUrl() throws Exception
    {
        openEpisode(1);
        menu(R.id.share);
        assertEquals("Listening to Episode 2: Last tone (Mivorio, Jun 8, 2026) " + EPISODE + "2.mp3", sent());
    }

    @Test
    public void inDownloadModeTheEpisodesPlayDownloadsIt() throws Exception
    {
        PreferenceManager.getDefaultSharedPreferences(host.app).edit().putString("DEFAULT_PLAY_MODE", "DOWNLOAD").commit();
        openEpisode(0);
        menu(R.id.preferences);
        assertEquals(PodcastPreferences.class.getName(), shadowOf(screen).getNextStartedActivity().getComponent().getClassName());

        tap(R.id.play);
        download(() -> host.cache.isCached(EPISODE + "1.mp3"));
        assertTrue(host.audio.isStopped());
        assertEquals("Downloaded", text(R.id.status_text));
    }
}

package com.mivorio.dev661033.app945972;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.IntentService;
import android.app.Service;
import android.content.Intent;
import android.os.Environment;
import android.os.Looper;
import android.text.format.Formatter;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.view.View;
import android.widget.ProgressBar;
import android.widget.SeekBar;
import android.widget.TextView;
import com.sun.net.httpserver.HttpServer;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.time.Duration;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.IntentServiceController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

/**
 * Podcast36443_Episode over the feed's episodes, opened as the list opens it, with AudioService and
 * AudioCacheService bound; the services it starts are run here.
 */
@RunWith(RobolectricTestRunner.class)
public class EpisodeScreenTest
{
    private static final String TRACK = "http://localhost:8089/podcast36443_";

    private final Application app = RuntimeEnvironment.getApplication();
    private ServiceController<AudioService> player;
    private ServiceController<AudioCacheService> cache;
    private ActivityController<Podcast36443_Episode> screen;
    private IntentServiceController<FileDownloader> downloader;
    private Playlist playlist;

    @Before
    public void setUp() throws Exception
    {
        FeedServer.start();
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        for (int i = 1; i<=3; i++)
        {
            ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(TRACK + i + ".mp3"), new ShadowMediaPlayer.MediaInfo(3000, 100));
        }
        player = Robolectric.buildService(AudioService.class).create();
        cache = Robolectric.buildService(AudioCacheService.class).create();
        bindable(AudioService.class, "audio.action.START", player.get());
        bindable(AudioCacheService.class, "AudioCache.action.START", cache.get());
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(app);
        expander.id = "Podcast36443/podcast_playlist_945972_661033_36443";
        expander.itemClassName = Podcast36443_Episode.class.getName();
        playlist = expander.addTracks(app, R.array.Podcast36443_track_files, R.array.Podcast36443_track_titles,
                R.array.Podcast36443_track_descriptions, R.array.Podcast36443_track_types).build();
        Podcast36443_PlaylistManager.setCurrentPlaylist(playlist);
    }

    @After
    public void tearDown()
    {
        // Its receivers leave the LocalBroadcastManager, which outlives the test.
        screen.pause().stop().destroy();
        player.destroy();
        cache.destroy();
        if (downloader!=null)
        {
            downloader.destroy();
        }
    }

    private void bindable(Class<?> type, String action, Service service)
    {
        Intent intent = new Intent("com.mivorio.dev661033.app945972." + action, null, app, type);
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(intent, intent.getComponent(), service.onBind(intent));
    }

    private Podcast36443_Episode open(int index)
    {
        screen = Robolectric.buildActivity(Podcast36443_Episode.class,
                new Intent(app, Podcast36443_Episode.class).putExtra("TRACK_INDEX", index)).setup();
        runStartedServices(0);
        return screen.get();
    }

    /** Runs the services started so far, as the system would, then lets the main looper run for millis. */
    private void runStartedServices(int millis)
    {
        for (Intent intent; (intent = shadowOf(app).getNextStartedService())!=null; )
        {
            String name = intent.getComponent().getClassName();
            if (name.equals(AudioService.class.getName()))
            {
                player.get().onStartCommand(intent, 0, 1);
            }
            else if (name.equals(AudioCacheService.class.getName()))
            {
                cache.get().onStartCommand(intent, 0, 1);
            }
            else if (name.equals(FileDownloader.class.getName()))
            {
                downloader = downloader!=null ? downloader : Robolectric.buildIntentService(FileDownloader.class, intent).create();
                downloader.get().onStartCommand(intent, 0, 1); // downloads on its worker thread
            }
            else
            {
                try
                {
                    Robolectric.buildIntentService(Class.forName(name).asSubclass(IntentService.class), intent).create().handleIntent().destroy();
                }
                catch (ClassNotFoundException e)
                {
                    throw new AssertionError(e);
                }
            }
            shadowOf(Looper.getMainLooper()).idle();
        }
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
    }

    private void waitFor(BooleanSupplier done) throws InterruptedException
    {
        for (int i = 0; i<500 && !done.getAsBoolean(); i++)
        {
            Thread.sleep(10);
            runStartedServices(0);
        }
        runStartedServices(0);
    }

    private String text(int id)
    {
        return ((TextView)screen.get().findViewById(id)).getText().toString();
    }

    private boolean shown(int id)
    {
        return screen.get().findViewById(id).getVisibility()==View.VISIBLE;
    }

    private Menu menu()
    {
        return ((Toolbar)screen.get().findViewById(R.id.toolbar)).getMenu();
    }

    private void select(int id)
    {
        menu().performIdentifierAction(id, 0);
        runStartedServices(0);
    }

    @Test
    public void theEpisodeShowsItsTitlePlaceDateDescriptionAndDuration()
    {
        open(1);
        assertEquals("Episode 2: Longer tone", text(R.id.title_text));
        assertEquals("2 of 3", text(R.id.track_text));
        assertTrue(shown(R.id.date_text));
        assertFalse(text(R.id.date_text).isEmpty());
        assertEquals("A three-second tone.", text(R.id.description_text));
        assertEquals("0:03", text(R.id.time_total));
        assertEquals(3000, ((SeekBar)screen.get().findViewById(R.id.seekbar)).getMax());
    }

    @Test
    public void playSeekAndPauseDriveThePlayerAndTheControlsFollowIt()
    {
        open(0).findViewById(R.id.play).performClick();
        runStartedServices(200);
        assertTrue(player.get().isPlaying());
        assertEquals(0, playlist.getCurrentIndex());
        assertTrue(shown(R.id.pause));
        assertFalse(shown(R.id.play));
        assertEquals("Playing", text(R.id.status_text));

        SeekBar seekBar = (SeekBar)screen.get().findViewById(R.id.seekbar);
        shadowOf(seekBar).getOnSeekBarChangeListener().onProgressChanged(seekBar, 2000, true);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(2000, player.get().getPosition(), 100);
        assertEquals("0:02", text(R.id.time_current));

        screen.get().findViewById(R.id.pause).performClick();
        runStartedServices(0);
        assertTrue(player.get().isPaused());
        assertTrue(shown(R.id.play));
        assertEquals("Paused", text(R.id.status_text));
    }

    @Test
    public void aDownloadShowsItsProgressAndCancelEndsIt() throws Exception
    {
        // A server that sends half of the file when the test says so (progress is told per
        // 2 MiB), then waits until the test lets it finish.
        final int HALF = 2*1024*1024;
        CountDownLatch half = new CountDownLatch(1);
        CountDownLatch finish = new CountDownLatch(1);
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", exchange -> {
            exchange.getResponseHeaders().set("Content-Type", "audio/mpeg");
            exchange.sendResponseHeaders(200, 2*HALF);
            OutputStream body = exchange.getResponseBody();
            try
            {
                for (CountDownLatch next : new CountDownLatch[]{half, finish})
                {
                    next.await(10, TimeUnit.SECONDS);
                    body.write(new byte[HALF]);
                    body.flush();
                }
            }
            catch (InterruptedException | IOException ignored)
            {
            }
            exchange.close();
        });
        server.start();
        String url = "http://127.0.0.1:" + server.getAddress().getPort() + "/slow.mp3";
        Podcast36443_PlaylistManager.setCurrentPlaylist(new Playlist.PlaylistExpander("Podcast36443/slow", "Slow")
                .expand(new String[]{url}, new String[]{"Slow"}, new String[]{""}, new String[]{"remote"}).build());
        try
        {
            open(0);
            assertTrue(menu().findItem(R.id.download).isVisible());
            select(R.id.download);
            waitFor(() -> cache.get().getState(url)==CacheItem.CacheStatus.DOWNLOADING);
            half.countDown();
            ProgressBar progress = (ProgressBar)screen.get().findViewById(R.id.download_progress);
            waitFor(() -> progress.getVisibility()==View.VISIBLE);
            assertEquals("Downloading " + Formatter.formatFileSize(app, HALF) + " of " + Formatter.formatFileSize(app, 2*HALF),
                    text(R.id.status_text));
            assertEquals(progress.getMax()/2, progress.getProgress());
            assertTrue(menu().findItem(R.id.cancel_download).isVisible());

            select(R.id.cancel_download);
            assertEquals("Cancelled", text(R.id.status_text));
            assertEquals(View.GONE, progress.getVisibility());
            assertEquals(CacheItem.CacheStatus.CANCELLED, cache.get().getState(url));
        }
        finally
        {
            finish.countDown();
            server.stop(0);
        }
    }

    @Test
    public void aDownloadedEpisodeIsDeletedFromTheMenu() throws Exception
    {
        String url = TRACK + "1.mp3";
        open(0);
        select(R.id.download);
        waitFor(() -> cache.get().isCached(url));
        assertEquals("Downloaded", text(R.id.status_text));
        assertFalse(menu().findItem(R.id.download).isVisible());
        assertTrue(menu().findItem(R.id.delete).isVisible());

        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
        select(R.id.delete);
        assertFalse(cache.get().isCached(url));
        assertEquals("Deleted", text(R.id.status_text));
        assertEquals("The downloaded file was deleted", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void shareSendsTheEpisodesTitleDateAndUrl()
    {
        open(1);
        select(R.id.share);
        Intent share = shadowOf(screen.get()).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, share.getAction());
        assertEquals("Listening to Episode 2: Longer tone (Mivorio, Jun 8, 2026) " + TRACK + "2.mp3", share.getStringExtra(Intent.EXTRA_TEXT));
    }

    @Test
    public void goToCurrentTrackShowsTheTrackThePlayerIsOn()
    {
        player.get().setPlaylist(playlist);
        player.get().onStartCommand(new Intent(player.get().getPlayAction()).putExtra("com.mivorio.dev661033.app945972.extra.TRACK_INDEX", 2)
                .putExtra("com.mivorio.dev661033.app945972.extra.PLAYER_TYPE", 2), 0, 1);
        open(0);
        assertTrue(menu().findItem(R.id.goto_current_track).isVisible());
        select(R.id.goto_current_track);
        assertEquals("Episode 3: Last tone", text(R.id.title_text));
        assertEquals("3 of 3", text(R.id.track_text));
    }
}

package com.mivorio.dev661033.app945972;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.text.format.Formatter;
import android.view.Menu;
import android.view.View;
import android.widget.ProgressBar;
import android.widget.SeekBar;
import android.widget.TextView;
import com.mivorio.dev661033.app945972.CacheItem.CacheStatus;
import com.sun.net.httpserver.HttpServer;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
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
import org.robolectric.shadows.ShadowToast;

/**
 * Podcast36443_Episode over the feed's episodes, opened from the list, or by its intent as the list
 * opens it.
 */
@RunWith(RobolectricTestRunner.class)
public class EpisodeScreenTest
{
    private static final String EPISODE = "http://localhost:8089/podcast36443_";

    private AppHost host;
    private Activity screen;
    private IntentServiceController<FileDownloader> downloader;

    @Before
    public void setUp() throws Exception
    {
        host = new AppHost();
    }

    @After
    public void tearDown()
    {
        host.close();
        if (downloader!=null)
        {
            downloader.destroy();
        }
    }

    /** As the list opens it: the playlist handed over through the manager, the index as TRACK_INDEX. */
    private void open(Playlist playlist, int index) throws Exception
    {
        Podcast36443_PlaylistManager.setCurrentPlaylist(playlist);
        screen = host.start(new Intent(host.app, Podcast36443_Episode.class).putExtra("TRACK_INDEX", index));
    }

    private Playlist feed()
    {
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(host.app);
        expander.id = "Podcast36443/podcast_playlist_945972_661033_36443";
        expander.itemClassName = Podcast36443_Episode.class.getName();
        return expander.addTracks(host.app, R.array.Podcast36443_track_files, R.array.Podcast36443_track_titles,
                R.array.Podcast36443_track_descriptions, R.array.Podcast36443_track_types).build();
    }

    private void menu(int item) throws Exception
    {
        shadowOf(screen).clickMenuItem(item);
        host.run(0);
    }

    private boolean offered(int item)
    {
        return ((Toolbar)screen.findViewById(R.id.toolbar)).getMenu().findItem(item).isVisible();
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

    @Test
    public void tappingAnEpisodeInTheListShowsItsTitlePlaceDateDescriptionAndDuration() throws Exception
    {
        Activity list = host.open("Podcast 36443");
        ((RecyclerView)list.findViewById(R.id.recycler)).getChildAt(1).performClick();
        screen = host.start(shadowOf(list).getNextStartedActivity());

        assertEquals("Episode 2: Longer tone", text(R.id.title_text));
        assertEquals("2 of 3", text(R.id.track_text));
        assertTrue(shown(R.id.date_text));
        assertFalse(text(R.id.date_text).isEmpty());
        assertEquals("A three-second tone.", text(R.id.description_text));
        assertEquals("0:03", text(R.id.time_total));
        assertEquals(3000, ((SeekBar)screen.findViewById(R.id.seekbar)).getMax());
    }

    @Test
    public void playSeekAndPauseDriveThePlayerAndTheControlsFollowIt() throws Exception
    {
        Playlist playlist = feed();
        open(playlist, 0);
        screen.findViewById(R.id.play).performClick();
        host.run(200);
        assertTrue(host.audio.isPlaying());
        assertEquals(0, playlist.getCurrentIndex());
        assertTrue(shown(R.id.pause));
        assertFalse(shown(R.id.play));
        assertEquals("Playing", text(R.id.status_text));

        SeekBar seekBar = (SeekBar)screen.findViewById(R.id.seekbar);
        shadowOf(seekBar).getOnSeekBarChangeListener().onProgressChanged(seekBar, 1000, true);
        host.run(0);
        assertEquals(1000, host.audio.getPosition(), 100);
        assertEquals("0:01", text(R.id.time_current));

        screen.findViewById(R.id.pause).performClick();
        host.run(0);
        assertTrue(host.audio.isPaused());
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
        try
        {
            open(new Playlist.PlaylistExpander("Podcast36443/slow", "Slow")
                    .expand(new String[]{url}, new String[]{"Slow"}, new String[]{""}, new String[]{"remote"}).build(), 0);
            assertTrue(offered(R.id.download));
            shadowOf(screen).clickMenuItem(R.id.download);
            Intent download = shadowOf(host.app).getNextStartedService();
            downloader = Robolectric.buildIntentService(FileDownloader.class, download).create();
            downloader.get().onStartCommand(download, 0, 1); // downloads on its worker thread
            waitFor(() -> host.cache.getState(url)==CacheStatus.DOWNLOADING);
            half.countDown();
            ProgressBar progress = (ProgressBar)screen.findViewById(R.id.download_progress);
            waitFor(() -> progress.getVisibility()==View.VISIBLE);
            assertEquals("Downloading " + Formatter.formatFileSize(host.app, HALF) + " of " + Formatter.formatFileSize(host.app, 2*HALF),
                    text(R.id.status_text));
            assertEquals(progress.getMax()/2, progress.getProgress());
            assertTrue(offered(R.id.cancel_download));

            shadowOf(screen).clickMenuItem(R.id.cancel_download);
            downloader.get().onStartCommand(shadowOf(host.app).getNextStartedService(), 0, 2);
            shadowOf(Looper.getMainLooper()).idle();
            assertEquals("Cancelled", text(R.id.status_text));
            assertFalse(shown(R.id.download_progress));
            assertEquals(CacheStatus.CANCELLED, host.cache.getState(url));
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
        open(feed(), 0);
        menu(R.id.download);
        assertEquals("Downloaded", text(R.id.status_text));
        assertFalse(offered(R.id.download));
        assertTrue(offered(R.id.delete));

        menu(R.id.delete);
        assertFalse(host.cache.isCached(EPISODE + "1.mp3"));
        assertEquals("Deleted", text(R.id.status_text));
        assertEquals("The downloaded file was deleted", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void shareSendsTheEpisodesTitleArtistDateAndUrl() throws Exception
    {
        open(feed(), 1);
        menu(R.id.share);
        Intent share = shadowOf(screen).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, share.getAction());
        assertEquals("Listening to Episode 2: Longer tone (Mivorio, Jun 8, 2026) " + EPISODE + "2.mp3",
                share.getStringExtra(Intent.EXTRA_TEXT));
    }

    @Test
    public void goToCurrentTrackShowsTheTrackThePlayerIsOn() throws Exception
    {
        Playlist playlist = feed();
        host.audio.setPlaylist(playlist);
        host.audio.onStartCommand(new Intent(host.audio.getPlayAction()).putExtra("com.mivorio.dev661033.app945972.extra.TRACK_INDEX", 2)
                .putExtra("com.mivorio.dev661033.app945972.extra.PLAYER_TYPE", 2), 0, 1);
        open(playlist, 0);
        assertTrue(offered(R.id.goto_current_track));
        menu(R.id.goto_current_track);
        assertEquals("Episode 3: Last tone", text(R.id.title_text));
        assertEquals("3 of 3", text(R.id.track_text));
    }
}

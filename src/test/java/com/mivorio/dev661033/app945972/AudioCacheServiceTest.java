/*
 * Tests AudioCacheService as a bound screen uses it: each test binds a created instance, calls its
 * public methods, then runs by hand each IntentService the cache starts, since Robolectric only
 * records the starts. A local receiver registered in setUp keeps every status, error and deletion
 * broadcast in arrival order, and the tests compare those sequences with the cache's own state.
 * The cases are a full download and delete, an HTML answer turned down, a cancel during a download
 * with another one queued, and a cache map saved by one instance and loaded by another.
 */
package com.mivorio.dev661033.app945972;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.IntentService;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Environment;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;
import com.mivorio.dev661033.app945972.CacheItem.CacheStatus;
import com.sun.net.httpserver.HttpServer;
import java.io.File;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.IntentServiceController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.util.ReflectionHelpers;

/** AudioCacheService as a screen uses it: bound, then its public calls; the services it starts are run here. */
@RunWith(RobolectricTestRunner.class)
public class AudioCacheServiceTest
{
    /**
     * The size check below compares the download with stubs/feeds/podcast36443_1.mp3, so the feed
     * server must answer this URL with that file.
     */
    private static final String EPISODE = "http://127.0.0.1:8089/podcast36443_1.mp3";
    /**
     * heard appends the extra's own name to this, as in EXTRA + "STATUS" or EXTRA + "FROM_URI".
     */
    private static final String EXTRA = "com.mivorio.dev661033.app945972.extra.";

    private final Application app = RuntimeEnvironment.getApplication();
    private final List<ServiceController<AudioCacheService>> services = new ArrayList<>();
    /**
     * Filled on the main looper as LocalBroadcastManager delivers, so a test idles the looper
     * before reading it.
     */
    private final List<Intent> heard = new ArrayList<>();
    private final BroadcastReceiver listener = new BroadcastReceiver()
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            heard.add(intent);
        }
    };

    @Before
    public void setUp() throws Exception
    {
        FeedServer.start();
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        IntentFilter filter = new IntentFilter("com.mivorio.dev661033.app945972.AudioCache.broadcast.STATUS_CHANGE");
        filter.addAction("com.mivorio.dev661033.app945972.AudioCache.broadcast.ERROR");
        filter.addAction("com.mivorio.dev661033.app945972.AudioCache.broadcast.DELETED");
        // A broadcast matches only if every category it carries is in the filter; adding DEFAULT
        // lets those sent with it through.
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(app).registerReceiver(listener, filter);
    }

    @After
    public void tearDown()
    {
        // LocalBroadcastManager outlives the test: its receivers go with it.
        for (ServiceController<AudioCacheService> service : services)
        {
            service.destroy();
        }
        LocalBroadcastManager.getInstance(app).unregisterReceiver(listener);
    }

    private AudioCacheService bind()
    {
        ServiceController<AudioCacheService> controller = Robolectric.buildService(AudioCacheService.class).create();
        services.add(controller);
        // onBind gets a plain Intent; the cache is read back through the binder's
        // serviceReference, as a bound screen would get it, and its controller is kept so tearDown
        // destroys it.
        ServiceBinder<?> binder = (ServiceBinder<?>)controller.get().onBind(new Intent());
        return (AudioCacheService)binder.serviceReference.get();
    }

    /** Runs the next service started, as the system would, and delivers its broadcasts. */
    private void runStartedService() throws Exception
    {
        // Takes the oldest start still recorded, so the calls run the services in the order the
        // cache started them.
        Intent intent = shadowOf(app).getNextStartedService();
        Class<? extends IntentService> type = Class.forName(intent.getComponent().getClassName())
                .asSubclass(IntentService.class);
        // handleIntent runs onHandleIntent on the test thread, so the work is done before the next
        // line.
        Robolectric.buildIntentService(type, intent).create().handleIntent().destroy();
        // Delivers the broadcasts the service posted through LocalBroadcastManager, which waits
        // for the main looper.
        shadowOf(Looper.getMainLooper()).idle();
    }

    private List<String> heard(String action, String extra)
    {
        List<String> values = new ArrayList<>();
        for (Intent intent : heard)
        {
            // Matched by suffix, so "ERROR" takes only the error broadcast; values keep arrival
            // order and are null where the extra is missing.
            if (intent.getAction().endsWith(action))
            {
                values.add(intent.getStringExtra(EXTRA + extra));
            }
        }
        return values;
    }

    @Test
    public void downloadEndsDownloadedInTheDownloadFolderAndDeleteRemovesIt() throws Exception
    {
        AudioCacheService cache = bind();
        assertTrue(cache.queueDownload(EPISODE, false));
        runStartedService();

        File file = new File(cache.getFilePath(EPISODE));
        assertEquals(CacheStatus.DOWNLOADED, cache.getState(EPISODE));
        assertTrue(cache.isCached(EPISODE));
        assertEquals(new File("stubs/feeds/podcast36443_1.mp3").length(), file.length());
        // One broadcast per step, in this exact order; a repeated or missing status fails the list
        // comparison.
        assertEquals(Arrays.asList("QUEUED", "DOWNLOADING", "DOWNLOADED"), heard("STATUS_CHANGE", "STATUS"));
        assertTrue(shadowOf(cache).isForegroundStopped());

        // Asked again, the file is served from the cache and no download notification stays up.
        assertTrue(cache.queueDownload(EPISODE, false));
        // A null here means the second request started no new FileDownloader.
        assertNull(shadowOf(app).getNextStartedService());
        assertTrue(shadowOf(cache).isForegroundStopped());

        // The delete's AsyncTask then runs at once on the test thread; the idle after it delivers
        // the DELETED broadcast.
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
        assertTrue(cache.deleteCachedFile(EPISODE));
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(file.exists());
        assertFalse(cache.isCached(EPISODE));
        assertEquals(Arrays.asList(EPISODE), heard("DELETED", "FROM_URI"));
    }

    @Test
    public void aTextHtmlAnswerEndsInErrorAndLeavesNoFile() throws Exception
    {
        String page = "http://127.0.0.1:8089/not_audio.html";
        AudioCacheService cache = bind();
        cache.queueDownload(page, false);
        runStartedService();

        assertEquals(CacheStatus.ERROR, cache.getState(page));
        assertEquals(Arrays.asList(page), heard("ERROR", "FROM_URI"));
        assertTrue(heard("ERROR", "ERROR_MESSAGE").get(0).contains("text/html"));
        // The download folder, the parent of the page's would-be path, must hold no entry at all,
        // so no partial file is left behind.
        assertEquals(0, new File(cache.getFilePath(page)).getParentFile().list().length);
        assertTrue(shadowOf(cache).isForegroundStopped());
    }

    @Test
    public void cancelDuringADownloadEndsCancelledWithNoFileAndTheNextQueuedOneStillDownloads() throws Exception
    {
        // A server that sends the first byte, then waits until the test lets it finish.
        CountDownLatch started = new CountDownLatch(1);
        CountDownLatch finish = new CountDownLatch(1);
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", exchange -> {
            exchange.getResponseHeaders().set("Content-Type", "audio/mpeg");
            // Two bytes are declared and only the first is sent, so the downloader stays inside
            // the transfer until finish counts down.
            exchange.sendResponseHeaders(200, 2);
            OutputStream body = exchange.getResponseBody();
            body.write(1);
            body.flush();
            started.countDown();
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
        try
        {
            AudioCacheService cache = bind();
            cache.queueDownload(url, false);
            Intent download = shadowOf(app).getNextStartedService();
            IntentServiceController<FileDownloader> downloader = Robolectric.buildIntentService(FileDownloader.class, download).create();
            downloader.get().onStartCommand(download, 0, 1); // downloads on its worker thread
            // Waits until the first byte has left, so the cancel below hits a download in
            // progress.
            assertTrue(started.await(10, TimeUnit.SECONDS));
            // Delivers the DOWNLOADING status broadcast before the state is read.
            shadowOf(Looper.getMainLooper()).idle();
            assertEquals(CacheStatus.DOWNLOADING, cache.getState(url));

            cache.queueDownload(EPISODE, false);
            // The queued episode reaches the same downloader as start 2 while start 1 is still
            // running.
            downloader.get().onStartCommand(shadowOf(app).getNextStartedService(), 0, 2);
            cache.cancelDownload(url);
            // The cancel, too, reaches the downloader as a start, id 3.
            downloader.get().onStartCommand(shadowOf(app).getNextStartedService(), 0, 3);
            finish.countDown();
            // The system's stop, after the downloader's stopSelf, comes through another process:
            // the worker may take the queued download first.
            for (int i = 0; i<500 && cache.getState(EPISODE)!=CacheStatus.DOWNLOADED; i++)
            {
                Thread.sleep(10);
                shadowOf(Looper.getMainLooper()).idle();
            }
            downloader.destroy();
            Looper worker = ReflectionHelpers.getField(downloader.get(), "mServiceLooper");
            // Joining the worker thread, ten seconds at most, makes sure it writes nothing after
            // the checks below.
            worker.getThread().join(10000);
            shadowOf(Looper.getMainLooper()).idle();

            assertEquals(CacheStatus.CANCELLED, cache.getState(url));
            assertEquals(CacheStatus.DOWNLOADED, cache.getState(EPISODE));
            // Only the episode's file may remain in the download folder: the cancelled download
            // leaves none.
            assertEquals(Arrays.asList(new File(cache.getFilePath(EPISODE)).getName()),
                    Arrays.asList(new File(cache.getFilePath(url)).getParentFile().list()));
        }
        finally
        {
            server.stop(0);
        }
    }

    @Test
    public void theSavedCacheIsLoadedBackByANewInstanceWithADownloadThatEndedAfterTheSave() throws Exception
    {
        String paused = "http://127.0.0.1:8089/podcast36443_2.mp3";
        AudioCacheService first = bind();
        first.selectFile("test_cache.dat");
        runStartedService(); // the loader: no file yet
        // A paused download of 61000 and its saved flag are set in test_cache.dat only; the reload
        // below must bring both back.
        first.setProgressState(paused, 61000, CacheStatus.PAUSED);
        first.setSaved(paused, true);
        first.queueDownload(EPISODE, false);
        // The episode's download is held back until the cache has moved to other_cache.dat, so the
        // updater must mark it in test_cache.dat, no longer the selected map.
        Intent download = shadowOf(app).getNextStartedService();
        first.selectFile("other_cache.dat");
        runStartedService(); // the saver of test_cache.dat
        runStartedService(); // the loader of other_cache.dat
        Robolectric.buildIntentService(FileDownloader.class, download).create().handleIntent().destroy();
        runStartedService(); // the updater marks the download in test_cache.dat
        runStartedService(); // the saver of other_cache.dat, as no download is left

        AudioCacheService.registerCacheMap("test_cache.dat", null); // a new process holds no map
        AudioCacheService second = bind();
        second.selectFile("test_cache.dat");
        // selectFile alone loads nothing; the state comes only once the loader service has run.
        assertEquals(CacheStatus.NONE, second.getState(paused));
        runStartedService(); // the loader

        assertEquals(CacheStatus.PAUSED, second.getState(paused));
        assertEquals(61000, second.getProgress(paused));
        assertTrue(second.isCached(paused));
        assertEquals(CacheStatus.DOWNLOADED, second.getState(EPISODE));
        assertTrue(new File(second.getFilePath(EPISODE)).exists());
    }
}

package com.mivorio.dev661033.app945972;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.app.Dialog;
import android.app.IntentService;
import android.app.ProgressDialog;
import android.app.Service;
import android.content.Intent;
import android.os.Environment;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;
import com.mivorio.dev661033.app945972.CacheItem.CacheStatus;
import com.sun.net.httpserver.HttpServer;
import java.io.IOException;
import java.net.InetSocketAddress;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ComponentController;
import org.robolectric.android.controller.IntentServiceController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowService;
import org.robolectric.util.ReflectionHelpers;

/**
 * The device around the app in Robolectric: the feeds served on localhost:8089, mounted storage,
 * every track 2 s long (100 ms to prepare), AudioService and AudioCacheService answering the
 * screens' binds, and each started service run as the system would.
 */
final class AppHost
{
    final Application app = RuntimeEnvironment.getApplication();
    final AudioService audio;
    final AudioCacheService cache;
    /** The actions of the services run, in order. */
    final List<String> ran = new ArrayList<>();
    /** Counted down by a test: the slow file sends the first half of its bytes. */
    final CountDownLatch half = new CountDownLatch(1);
    private final CountDownLatch closed = new CountDownLatch(1);
    private final List<ActivityController<?>> screens = new ArrayList<>();
    private final List<ServiceController<?>> services = new ArrayList<>();
    private HttpServer slowServer;
    /** Every downloader created, and the one that takes the next download, with its last start id. */
    private final List<IntentServiceController<FileDownloader>> downloaders = new ArrayList<>();
    private IntentServiceController<FileDownloader> downloader;
    private int downloaderStartId;

    AppHost() throws Exception
    {
        FeedServer.start();
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(2000, 100));
        // The cache registry is static: no map of an earlier run is left in it.
        AudioCacheService.registerCacheMap("audio_cache.dat", null);
        for (int screen : new int[]{36443, 36447, 36448, 36450, 36452, 36453, 36454})
        {
            AudioCacheService.registerCacheMap("Podcast" + screen + "_cache.dat", null);
        }
        audio = bind(AudioService.class, "com.mivorio.dev661033.app945972.audio.action.START");
        cache = bind(AudioCacheService.class, "com.mivorio.dev661033.app945972.AudioCache.action.START");
    }

    private <T extends Service> T bind(Class<T> type, String action)
    {
        ServiceController<T> controller = Robolectric.buildService(type).create();
        services.add(controller);
        Intent intent = new Intent(action, null, app, type);
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(intent, intent.getComponent(), controller.get().onBind(intent));
        return controller.get();
    }

    /** Runs the started services and the main looper until both are idle, then lets millis pass. */
    void run(int millis) throws Exception
    {
        shadowOf(Looper.getMainLooper()).idle();
        for (Intent intent; (intent = shadowOf(app).getNextStartedService())!=null; shadowOf(Looper.getMainLooper()).idle())
        {
            ran.add(intent.getAction());
            String type = intent.getComponent().getClassName();
            if (type.equals(AudioService.class.getName()))
            {
                audio.onStartCommand(intent, 0, 1);
            }
            else if (type.equals(AudioCacheService.class.getName()))
            {
                cache.onStartCommand(intent, 0, 1);
            }
            else
            {
                Robolectric.buildIntentService(Class.forName(type).asSubclass(IntentService.class), intent).create().handleIntent().destroy();
            }
        }
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
    }

    /** Starts the screen of this intent and runs what it starts. */
    Activity start(Intent intent) throws Exception
    {
        ActivityController<?> controller = Robolectric.buildActivity(Class.forName(intent.getComponent().getClassName())
                .asSubclass(Activity.class), intent).setup();
        screens.add(controller);
        run(300);
        return controller.get();
    }

    /** Starts the dashboard, taps the entry with this title and returns the screen it opens. */
    Activity open(String title) throws Exception
    {
        Activity dashboard = start(new Intent(app, Dashboard.class));
        ListView list = (ListView)dashboard.findViewById(R.id.dashboard_list);
        for (int i = 0; i<list.getCount(); i++)
        {
            if (title.equals(list.getItemAtPosition(i)))
            {
                list.performItemClick(null, i, i);
                return start(shadowOf(dashboard).getNextStartedActivity());
            }
        }
        throw new IllegalArgumentException("no screen " + title);
    }

    /** As the playback notification opens the list: nothing starts. */
    Activity fromNotification(Class<? extends Activity> list) throws Exception
    {
        return start(new Intent(app, list).putExtra("fromNotification", true));
    }

    /** Taps the row of the list and returns the episode screen it opens. */
    Activity openEpisode(Activity list, int row) throws Exception
    {
        rowView(list, row).performClick();
        return start(shadowOf(list).getNextStartedActivity());
    }

    /** Taps the view of the screen and runs what it starts. */
    void tap(Activity screen, int view) throws Exception
    {
        screen.findViewById(view).performClick();
        run(300);
    }

    /** Clicks the item of the screen's options menu and runs what it starts. */
    void menu(Activity screen, int item) throws Exception
    {
        shadowOf(screen).clickMenuItem(item);
        run(300);
    }

    /** Long-presses the row of the list, picks the item of its context menu and runs what it starts. */
    void contextMenu(Activity list, int row, String item) throws Exception
    {
        contextMenu(rowView(list, row), item, true);
    }

    /** Long-presses the view and picks the item of its context menu; the services run only if asked. */
    void contextMenu(View view, String item, boolean run) throws Exception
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
                    run(300);
                }
                return;
            }
        }
        throw new AssertionError("no " + item + " in the context menu");
    }

    /** Saves the playlist that the list PodcastN loads on its next start instead of its feed. */
    void savePlaylist(int screen, String[] urls, String[] titles, String[] descriptions, String[] types) throws Exception
    {
        new Playlist.PlaylistLoader(new Playlist.PlaylistExpander("Podcast" + screen + "/podcast_playlist_945972_661033_" + screen,
                "Podcast " + screen).expand(urls, titles, descriptions, types).build()).save(app, "Podcast" + screen + "_playlist.json");
    }

    /**
     * Serves a file of 4 MiB on a local port that sends nothing until half counts down, then its
     * first half (the downloader tells its progress per 2 MiB), then nothing more; returns its URL.
     */
    String slowFile() throws IOException
    {
        slowServer = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        slowServer.createContext("/", exchange -> {
            exchange.getResponseHeaders().set("Content-Type", "audio/mpeg");
            exchange.sendResponseHeaders(200, 4 << 20);
            try
            {
                half.await(10, TimeUnit.SECONDS);
                exchange.getResponseBody().write(new byte[2 << 20]);
                exchange.getResponseBody().flush();
                closed.await(10, TimeUnit.SECONDS);
            }
            catch (InterruptedException | IOException ignored)
            {
            }
            exchange.close();
        });
        slowServer.start();
        return "http://127.0.0.1:" + slowServer.getAddress().getPort() + "/slow.mp3";
    }

    /** Saves the list's playlist as one episode, Slow, the slow file; returns its URL. */
    String slowEpisode(int screen) throws Exception
    {
        String url = slowFile();
        savePlaylist(screen, new String[]{url}, new String[]{"Slow"}, new String[]{""}, new String[]{"remote"});
        return url;
    }

    /**
     * Hands what the cache asks of FileDownloader to the downloader on its worker thread, runs the
     * rest and the main looper, until done. A downloader that has stopped itself is destroyed, as
     * the system does, and the next download creates a new one.
     */
    void download(BooleanSupplier done) throws Exception
    {
        for (int i = 0; i<500 && !done.getAsBoolean(); i++)
        {
            for (Intent intent; (intent = shadowOf(app).peekNextStartedService())!=null
                    && intent.getComponent().getClassName().equals(FileDownloader.class.getName()); )
            {
                shadowOf(app).getNextStartedService();
                if (downloader==null)
                {
                    downloader = Robolectric.buildIntentService(FileDownloader.class, intent).create();
                    downloaders.add(downloader);
                    downloaderStartId = 0;
                }
                downloader.get().onStartCommand(intent, 0, ++downloaderStartId);
                if (destroyIfStopped(downloader, downloaderStartId))
                {
                    downloader = null;
                }
            }
            Thread.sleep(10);
            if (downloader!=null && destroyIfStopped(downloader, downloaderStartId))
            {
                downloader = null;
            }
            run(0);
        }
    }

    /**
     * Destroys the started service if it has stopped itself as the system counts it, by stopSelf()
     * or by stopSelf(id) with the id of its last start; returns whether it did.
     */
    static boolean destroyIfStopped(ComponentController<?, ? extends Service> service, int lastStartId)
    {
        ShadowService shadow = shadowOf(service.get());
        boolean stopped = shadow.isStoppedBySelf() && (shadow.getStopSelfId()==0 || shadow.getStopSelfId()==lastStartId);
        if (stopped)
        {
            service.destroy();
        }
        return stopped;
    }

    /**
     * Clicks the download item of the episode screen showing the slow file at url, lets half of it
     * come and checks that the progress bar shows that half; returns the bar. The status text may
     * show only its start, "Downloading": the cache's DOWNLOADING status, handled after the
     * downloader's progress, resets "Downloading x of y".
     */
    ProgressBar downloadHalf(Activity episode, String url) throws Exception
    {
        shadowOf(episode).clickMenuItem(R.id.download);
        download(() -> cache.getState(url)==CacheStatus.DOWNLOADING);
        half.countDown();
        ProgressBar progress = (ProgressBar)episode.findViewById(R.id.download_progress);
        download(() -> progress.getVisibility()==View.VISIBLE);
        assertEquals(Arrays.asList(2048, 4096), Arrays.asList(progress.getProgress(), progress.getMax()));
        assertTrue(text(episode, R.id.status_text).startsWith("Downloading"));
        return progress;
    }

    /**
     * The info dialog of the row, through the list's handler of the track info group (6), which no
     * context menu of the list adds, once the lookup under its progress dialog ends. Robolectric
     * prepares a managed dialog only when it creates it, Android on each show: the last info dialog
     * (2) is dropped first.
     */
    static Dialog trackInfo(Activity list, int row)
    {
        list.removeDialog(2);
        RoboMenuItem item = new RoboMenuItem(row);
        item.setGroupId(6);
        list.onContextItemSelected(item);
        assertEquals("Getting track info…", shadowOf((ProgressDialog)ShadowDialog.getLatestDialog()).getMessage().toString());
        shadowOf(Looper.getMainLooper()).idle();
        return ShadowDialog.getLatestDialog();
    }

    static View rowView(Activity list, int row)
    {
        return ((RecyclerView)list.findViewById(R.id.recycler)).getChildAt(row);
    }

    /** The texts of the row of the list. */
    static String row(Activity list, int row)
    {
        return shown(list).get(row+1);
    }

    static boolean isCurrent(Activity list, int row)
    {
        return rowView(list, row).isActivated();
    }

    static String text(Activity screen, int view)
    {
        return ((TextView)screen.findViewById(view)).getText().toString();
    }

    /** The text of the dialog's view, "(hidden)" for a view not shown. */
    static String text(Dialog dialog, int view)
    {
        View found = dialog.findViewById(view);
        return found.getVisibility()==View.VISIBLE ? ((TextView)found).getText().toString() : "(hidden)";
    }

    static boolean visible(Activity screen, int view)
    {
        return screen.findViewById(view).getVisibility()==View.VISIBLE;
    }

    /** The item of the screen's toolbar menu. */
    static MenuItem menuItem(Activity screen, int item)
    {
        return ((Toolbar)screen.findViewById(R.id.toolbar)).getMenu().findItem(item);
    }

    static boolean offered(Activity screen, int item)
    {
        return menuItem(screen, item).isVisible();
    }

    /** What the screen shows: its toolbar title, then the texts of each visible row of its list. */
    static List<String> shown(Activity screen)
    {
        List<String> lines = new ArrayList<>();
        lines.add(String.valueOf(((Toolbar)screen.findViewById(R.id.toolbar)).getTitle()));
        ViewGroup list = (ViewGroup)screen.findViewById(R.id.recycler);
        list = list!=null ? list : (ViewGroup)screen.findViewById(R.id.dashboard_list);
        for (int i = 0; i<list.getChildCount(); i++)
        {
            lines.add(texts(list.getChildAt(i)));
        }
        return lines;
    }

    private static String texts(View view)
    {
        if (view instanceof TextView)
        {
            return ((TextView)view).getText().toString();
        }
        StringBuilder texts = new StringBuilder();
        for (int i = 0; view instanceof ViewGroup && i<((ViewGroup)view).getChildCount(); i++)
        {
            String text = texts(((ViewGroup)view).getChildAt(i));
            texts.append(texts.length()>0 && !text.isEmpty() ? " | " : "").append(text);
        }
        return texts.toString();
    }

    /**
     * Closes the screens and services, whose local receivers would outlive the test, the downloader
     * and the slow file's server, then waits for the worker thread of every downloader to end.
     */
    void close()
    {
        for (ActivityController<?> screen : screens)
        {
            screen.pause().stop().destroy();
        }
        for (ServiceController<?> service : services)
        {
            service.destroy();
        }
        if (downloader!=null)
        {
            downloader.destroy();
        }
        half.countDown();
        closed.countDown();
        if (slowServer!=null)
        {
            slowServer.stop(0);
        }
        for (IntentServiceController<FileDownloader> created : downloaders)
        {
            try
            {
                ((Looper)ReflectionHelpers.getField(created.get(), "mServiceLooper")).getThread().join(10000);
            }
            catch (InterruptedException ignored)
            {
            }
        }
    }
}

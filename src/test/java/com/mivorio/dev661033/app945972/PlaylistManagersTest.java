/*
 * Runs the expand, save, load and cancel scenarios over ten more playlist manager services, each
 * described by a Manager entry in MANAGERS. An entry holds the action namespace, a subclass to
 * start, the prefix of the resource arrays it expands, the expected track count, and method
 * references to its static playlist setter, getter and load-intent factory. Every subclass routes
 * getResources through withFeed, so the static feed field can redirect a track files array to a
 * test socket. One receiver hears all managers' broadcasts, await claims them by exact action, and
 * each test ends by checking none is left unclaimed.
 */
package com.mivorio.dev661033.app945972;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotSame;
import static org.robolectric.Shadows.shadowOf;

import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.Resources;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;
import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.function.BiFunction;
import java.util.function.Consumer;
import java.util.function.Supplier;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;

/** The other ten playlist managers started by intent, each answering with its own broadcasts. */
@RunWith(RobolectricTestRunner.class)
public class PlaylistManagersTest
{
    /**
     * Unlike the actions, the extra keys share one prefix across all managers.
     */
    private static final String EXTRA = "com.mivorio.dev661033.app945972.PlaylistManager.extra.";
    private static final String[] BROADCASTS = {"ERROR", "PLAYLIST_LOADED", "PLAYLIST_EXPANDED", "PLAYLIST_SAVED", "PLAYLIST_NOT_LOADED"};

    /** When set, R.array.Podcast36443_track_files names this feed instead, for each manager below. */
    static String feed;

    /**
     * Only a lookup of Podcast36443_track_files is redirected, and only while feed is set, which
     * is why the cancel test expands every manager with the Podcast36443 arrays.
     */
    static Resources withFeed(Resources res)
    {
        return new Resources(res.getAssets(), res.getDisplayMetrics(), res.getConfiguration())
        {
            @Override
            public String[] getStringArray(int id)
            {
                return id==R.array.Podcast36443_track_files && feed!=null ? new String[]{feed} : super.getStringArray(id);
            }
        };
    }

    /**
     * These subclasses differ only in their base class; starting them instead of the bases puts
     * each manager's resource lookups through withFeed.
     */
    public static class M47 extends Podcast36447_PlaylistManager { @Override public Resources getResources() { return withFeed(super.getResources()); } }
    public static class M48 extends Podcast36448_PlaylistManager { @Override public Resources getResources() { return withFeed(super.getResources()); } }
    public static class M50 extends Podcast36450_PlaylistManager { @Override public Resources getResources() { return withFeed(super.getResources()); } }
    public static class M52 extends Podcast36452_PlaylistManager { @Override public Resources getResources() { return withFeed(super.getResources()); } }
    public static class M53 extends Podcast36453_PlaylistManager { @Override public Resources getResources() { return withFeed(super.getResources()); } }
    public static class M54 extends Podcast36454_PlaylistManager { @Override public Resources getResources() { return withFeed(super.getResources()); } }
    public static class A05 extends Audio505505_PlaylistManager { @Override public Resources getResources() { return withFeed(super.getResources()); } }
    public static class A91 extends Audio505491_PlaylistManager { @Override public Resources getResources() { return withFeed(super.getResources()); } }
    public static class A01 extends Audio505501_PlaylistManager { @Override public Resources getResources() { return withFeed(super.getResources()); } }
    public static class A34 extends Audio505734_PlaylistManager { @Override public Resources getResources() { return withFeed(super.getResources()); } }

    /** A manager, the arrays it expands (its screen's) and the number of tracks they give. */
    private static final class Manager
    {
        /**
         * name is both the action namespace and the prefix of the saved file's name; arrays is a
         * resource prefix, which for the last three entries belongs to another manager.
         */
        final String name, arrays;
        final Class<? extends Service> service;
        final int tracks;
        /**
         * The setter, getter and load factory are named differently from one manager to another,
         * so they are held as method references.
         */
        final Consumer<Playlist> set;
        final Supplier<Playlist> get;
        final BiFunction<Context, String, Intent> load;

        Manager(String name, Class<? extends Service> service, String arrays, int tracks, Consumer<Playlist> set,
                Supplier<Playlist> get, BiFunction<Context, String, Intent> load)
        {
            this.name = name;
            this.service = service;
            this.arrays = arrays;
            this.tracks = tracks;
            this.set = set;
            this.get = get;
            this.load = load;
        }

        String action(String name)
        {
            // For example, Podcast36448 and broadcast.ERROR give
            // com.mivorio.dev661033.app945972.Podcast36448.PlaylistManager.broadcast.ERROR.
            return "com.mivorio.dev661033.app945972." + this.name + ".PlaylistManager." + name;
        }
    }

    /**
     * Four entries expand the Audio505505 arrays and give 4 tracks each; the Podcast entries give
     * 2 or 3 feed episodes.
     */
    private static final List<Manager> MANAGERS = Arrays.asList(
            new Manager("Podcast36447", M47.class, "Podcast36447", 2, Podcast36447_PlaylistManager::setSharedPlaylist,
                    Podcast36447_PlaylistManager::getSharedPlaylist, Podcast36447_PlaylistManager::createLoadIntent),
            new Manager("Podcast36448", M48.class, "Podcast36448", 3, Podcast36448_PlaylistManager::setCurrentPlaylist,
                    Podcast36448_PlaylistManager::getCurrentPlaylist, Podcast36448_PlaylistManager::createLoadIntent),
            new Manager("Podcast36450", M50.class, "Podcast36450", 2, Podcast36450_PlaylistManager::setCurrentPlaylist,
                    Podcast36450_PlaylistManager::getCurrentPlaylist, Podcast36450_PlaylistManager::createLoadIntent),
            new Manager("Podcast36452", M52.class, "Podcast36452", 3, Podcast36452_PlaylistManager::setLoadedPlaylist,
                    Podcast36452_PlaylistManager::getLoadedPlaylist, Podcast36452_PlaylistManager::createLoadIntent),
            new Manager("Podcast36453", M53.class, "Podcast36453", 2, Podcast36453_PlaylistManager::setCurrentPlaylist,
                    Podcast36453_PlaylistManager::getCurrentPlaylist, Podcast36453_PlaylistManager::createLoadIntent),
            new Manager("Podcast36454", M54.class, "Podcast36454", 2, Podcast36454_PlaylistManager::setCurrentPlaylist,
                    Podcast36454_PlaylistManager::getCurrentPlaylist, Podcast36454_PlaylistManager::createLoadIntent),
            new Manager("Audio505505", A05.class, "Audio505505", 4, Audio505505_PlaylistManager::setCurrentPlaylist,
                    Audio505505_PlaylistManager::getCurrentPlaylist, Audio505505_PlaylistManager::createLoadIntent),
            new Manager("Audio505491", A91.class, "Audio505505", 4, Audio505491_PlaylistManager::setCurrentPlaylist,
                    Audio505491_PlaylistManager::getCurrentPlaylist, Audio505491_PlaylistManager::createLoadIntent),
            new Manager("Audio505501", A01.class, "Audio505505", 4, Audio505501_PlaylistManager::setPlaylist,
                    Audio505501_PlaylistManager::getPlaylist, Audio505501_PlaylistManager::createLoadIntent),
            new Manager("Audio505734", A34.class, "Audio505505", 4, Audio505734_PlaylistManager::setCurrentPlaylist,
                    Audio505734_PlaylistManager::getCurrentPlaylist, Audio505734_PlaylistManager::createLoadIntent));

    private final Context app = RuntimeEnvironment.getApplication();
    private final List<Intent> received = new ArrayList<>();
    /**
     * Holds each controller made by start, destroyed in tearDown unless a cancel already destroyed
     * it.
     */
    private final List<ServiceController<? extends Service>> started = new ArrayList<>();
    private final BroadcastReceiver receiver = new BroadcastReceiver()
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            received.add(intent);
        }
    };

    @Before
    public void setUp() throws Exception
    {
        FeedServer.start();
        IntentFilter filter = new IntentFilter();
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        // Ten managers by five broadcast names put 50 actions on the one filter.
        for (Manager manager : MANAGERS)
        {
            for (String name : BROADCASTS)
            {
                filter.addAction(manager.action("broadcast." + name));
            }
        }
        LocalBroadcastManager.getInstance(app).registerReceiver(receiver, filter);
    }

    @After
    public void tearDown()
    {
        // Clearing the static feed keeps a redirect from leaking into later tests.
        feed = null;
        LocalBroadcastManager.getInstance(app).unregisterReceiver(receiver);
        for (ServiceController<? extends Service> controller : started)
        {
            controller.destroy();
        }
    }

    /** A new instance of the manager. */
    private ServiceController<? extends Service> start(Manager manager)
    {
        // Built without an intent, as each step attaches its own through withIntent; every call
        // makes a fresh instance, whose first start uses start id 1.
        ServiceController<? extends Service> controller = Robolectric.buildService(manager.service).create();
        started.add(controller);
        return controller;
    }

    private Intent expandIntent(Manager manager, String arrays)
    {
        return new Intent(manager.action("action.EXPAND"))
                .putExtra(EXTRA + "FILES_RES_ID", array(arrays + "_track_files"))
                .putExtra(EXTRA + "TITLES_RES_ID", array(arrays + "_track_titles"))
                .putExtra(EXTRA + "DESCRIPTIONS_RES_ID", array(arrays + "_track_descriptions"))
                .putExtra(EXTRA + "TRACK_TYPES_RES_ID", array(arrays + "_track_types"))
                .putExtra(EXTRA + "FILENAME", manager.name + "_test.json")
                .putExtra(EXTRA + "SAVE_AFTER_EXPANDING", true);
    }

    private int array(String name)
    {
        // getIdentifier resolves the name at run time and returns 0 when no such array exists.
        return app.getResources().getIdentifier(name, "array", app.getPackageName());
    }

    /** Waits for the broadcast with this action and returns it. */
    private Intent await(String action) throws InterruptedException
    {
        // Polls up to 1000 rounds of idling the main looper and sleeping 10 ms; the match is
        // removed before returning, so later awaits and the final size checks do not see it again.
        for (int i = 0; i<1000; i++)
        {
            shadowOf(Looper.getMainLooper()).idle();
            for (Intent intent : received)
            {
                if (intent.getAction().equals(action))
                {
                    received.remove(intent);
                    return intent;
                }
            }
            Thread.sleep(10);
        }
        throw new AssertionError("no " + action + " broadcast");
    }

    private static List<String> urls(Playlist playlist)
    {
        List<String> urls = new ArrayList<>();
        for (int i = 0; i<playlist.size(); i++)
        {
            urls.add(playlist.urlAt(i));
        }
        return urls;
    }

    /** The tracks a manager's arrays give: the feed's episodes, or the arrays' files. */
    private List<String> expected(Manager manager)
    {
        // Podcast arrays give feed episode URLs on the local server named from the lowercased
        // prefix, e.g. Podcast36448 with 3 tracks gives podcast36448_1.mp3 to podcast36448_3.mp3;
        // the Audio505505 arrays give their own files in order.
        List<String> urls = new ArrayList<>();
        for (int i = 1; i<=manager.tracks; i++)
        {
            urls.add(manager.arrays.startsWith("Podcast") ? "http://localhost:8089/" + manager.arrays.toLowerCase() + "_" + i + ".mp3"
                    : app.getResources().getStringArray(R.array.Audio505505_track_files)[i-1]);
        }
        return urls;
    }

    @Test
    public void eachExpandsItsArraysSavesThemAndLoadsThemBackButNotAMalformedFile() throws Exception
    {
        for (Manager manager : MANAGERS)
        {
            String file = manager.name + "_test.json";
            // A known empty playlist under name/test lets the PLAYLIST_ID of the broadcasts be
            // checked.
            manager.set.accept(new Playlist.PlaylistExpander(manager.name + "/test", manager.name).build());
            // Each step starts a fresh instance, so the expand, the load and the failed load never
            // share one.
            start(manager).withIntent(expandIntent(manager, manager.arrays)).startCommand(0, 1);

            assertEquals(manager.name + "/test", await(manager.action("broadcast.PLAYLIST_EXPANDED")).getStringExtra(EXTRA + "PLAYLIST_ID"));
            Playlist expanded = manager.get.get();
            assertEquals(expected(manager), urls(expanded));
            assertEquals(file, await(manager.action("broadcast.PLAYLIST_SAVED")).getStringExtra(EXTRA + "FILENAME"));

            start(manager).withIntent(manager.load.apply(app, file)).startCommand(0, 1);

            Intent loaded = await(manager.action("broadcast.PLAYLIST_LOADED"));
            assertEquals(file, loaded.getStringExtra(EXTRA + "FILENAME"));
            assertEquals(manager.name + "/test", loaded.getStringExtra(EXTRA + "PLAYLIST_ID"));
            // The load replaces the expanded object with a new one holding the same URLs.
            assertNotSame(expanded, manager.get.get());
            assertEquals(urls(expanded), urls(manager.get.get()));

            // Plain text in place of the saved file must give ERROR_LOADING.
            try (OutputStream out = app.openFileOutput(file, Context.MODE_PRIVATE))
            {
                out.write("not a playlist".getBytes(StandardCharsets.UTF_8));
            }
            start(manager).withIntent(manager.load.apply(app, file)).startCommand(0, 1);
            Intent notLoaded = await(manager.action("broadcast.PLAYLIST_NOT_LOADED"));
            assertEquals(manager.name, "ERROR_LOADING", notLoaded.getStringExtra(EXTRA + "STATUS"));
        }
        // All broadcasts of all ten managers were claimed, so none sent an extra one.
        assertEquals(0, received.size());
    }

    @Test
    public void eachCancelStopsItsExpandInProgress() throws Exception
    {
        for (Manager manager : MANAGERS)
        {
            manager.set.accept(new Playlist.PlaylistExpander(manager.name + "/test", manager.name).build());
            ServiceController<? extends Service> controller = start(manager);
            // The silent socket accepts the connection but never answers, so the expansion waits
            // on it.
            try (ServerSocket silent = new ServerSocket(0))
            {
                feed = "http://localhost:" + silent.getLocalPort() + "/feed.xml";
                // The Podcast36443 array ids are the ones withFeed redirects, so every manager
                // fetches from the silent socket.
                controller.withIntent(expandIntent(manager, "Podcast36443")).startCommand(0, 1);
                try (Socket fetch = silent.accept())
                {
                    // Cancelled once its request is sent, while it waits for the feed.
                    BufferedReader request = new BufferedReader(new InputStreamReader(fetch.getInputStream()));
                    // Reads the request's header lines up to the blank line that ends them, so the
                    // request has been sent in full before the cancel.
                    while (!request.readLine().isEmpty())
                    {
                    }
                    // Start id 2 follows the EXPAND's 1 on the same instance.
                    controller.withIntent(new Intent(manager.action("action.CANCEL"))).startCommand(0, 2);
                    if (AppHost.destroyIfStopped(controller, 2))
                    {
                        // A controller already destroyed is dropped from started, so tearDown does
                        // not destroy it again.
                        started.remove(controller);
                    }
                }
            }

            // The ERROR must name the cancel and carry the id of the playlist set above.
            Intent error = await(manager.action("broadcast.ERROR"));
            assertEquals(manager.name, "CANCELLED_EXPANDING", error.getStringExtra(EXTRA + "STATUS"));
            assertEquals(manager.name + "/test", error.getStringExtra(EXTRA + "PLAYLIST_ID"));
        }
        // No broadcast other than the claimed ERRORs arrived for any manager.
        assertEquals(0, received.size());
    }
}

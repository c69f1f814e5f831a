/*
 * Starts Podcast36443_PlaylistManager through a ServiceController with EXPAND, SAVE, LOAD and
 * CANCEL intents, and checks the broadcasts it answers with, which a LocalBroadcastManager
 * receiver collects. The manager fetches its feed from the local server and may answer off the
 * main thread, so await polls the collected list while idling the main looper. OtherFeedManager
 * swaps the feed array through a Resources wrapper, letting tests point expansion at a malformed
 * feed, a closed port or a socket that never answers. setUp resets the manager's static current
 * playlist before each test.
 */
package com.mivorio.dev661033.app945972;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotSame;
import static org.robolectric.Shadows.shadowOf;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.Resources;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;
import java.io.OutputStream;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;

/** Podcast36443_PlaylistManager started by intent, the feed served on localhost:8089. */
@RunWith(RobolectricTestRunner.class)
public class PlaylistManagerTest
{
    /**
     * Actions are this prefix plus "action." and a name; broadcasts are this prefix plus
     * "broadcast." and a name.
     */
    private static final String PREFIX = Podcast36443_PlaylistManager.getActionPrefix();
    private static final String EXTRA = "com.mivorio.dev661033.app945972.PlaylistManager.extra.";
    private static final String FILE = "Podcast36443_playlist.json";

    /** The manager with another feed url in place of the one in R.array.Podcast36443_track_files. */
    public static class OtherFeedManager extends Podcast36443_PlaylistManager
    {
        /**
         * Static and read on every array lookup, so each test sets it before starting the
         * subclass.
         */
        static String feed;

        @Override
        public Resources getResources()
        {
            Resources res = super.getResources();
            // Wraps the same assets, metrics and configuration and replaces only the track files
            // array, with a single entry holding the feed.
            return new Resources(res.getAssets(), res.getDisplayMetrics(), res.getConfiguration())
            {
                @Override
                public String[] getStringArray(int id)
                {
                    return id==R.array.Podcast36443_track_files ? new String[]{feed} : super.getStringArray(id);
                }
            };
        }
    }

    private final Context app = RuntimeEnvironment.getApplication();
    private final List<Intent> received = new ArrayList<>();
    private final BroadcastReceiver receiver = new BroadcastReceiver()
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            received.add(intent);
        }
    };
    /**
     * Null when no instance is held; send builds one on demand.
     */
    private ServiceController<? extends Podcast36443_PlaylistManager> manager;
    private int startId;

    @Before
    public void setUp() throws Exception
    {
        FeedServer.start();
        IntentFilter filter = new IntentFilter();
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        for (String name : new String[]{"ERROR", "PLAYLIST_LOADED", "PLAYLIST_EXPANDED", "PLAYLIST_SAVED", "PLAYLIST_NOT_LOADED"})
        {
            filter.addAction(PREFIX + "broadcast." + name);
        }
        LocalBroadcastManager.getInstance(app).registerReceiver(receiver, filter);
        // Gives each test a known empty playlist under a fixed id for EXPAND to fill and SAVE to
        // write.
        Podcast36443_PlaylistManager.setCurrentPlaylist(new Playlist.PlaylistExpander("Podcast36443/test", "Podcast 36443").build());
    }

    @After
    public void tearDown()
    {
        LocalBroadcastManager.getInstance(app).unregisterReceiver(receiver);
        if (manager!=null)
        {
            manager.destroy();
        }
    }

    /** Starts the manager with the intent; one that has stopped itself is destroyed, as the system does. */
    private void send(Class<? extends Podcast36443_PlaylistManager> service, Intent intent)
    {
        if (manager==null)
        {
            manager = Robolectric.buildService(service, intent).create();
            startId = 0;
        }
        // Each start gets the next start id, counting from 1 for a fresh instance; while an
        // instance is held, the class argument is not used.
        manager.withIntent(intent).startCommand(0, ++startId);
        // Once it reports true the field is cleared, so the next send builds a new instance.
        if (AppHost.destroyIfStopped(manager, startId))
        {
            manager = null;
        }
    }

    private void send(Intent intent)
    {
        send(Podcast36443_PlaylistManager.class, intent);
    }

    private Intent expandIntent()
    {
        // With SAVE_AFTER_EXPANDING set, a PLAYLIST_SAVED for FILE is awaited after the
        // PLAYLIST_EXPANDED.
        return new Intent(PREFIX + "action.EXPAND")
                .putExtra(EXTRA + "FILES_RES_ID", R.array.Podcast36443_track_files)
                .putExtra(EXTRA + "TITLES_RES_ID", R.array.Podcast36443_track_titles)
                .putExtra(EXTRA + "DESCRIPTIONS_RES_ID", R.array.Podcast36443_track_descriptions)
                .putExtra(EXTRA + "TRACK_TYPES_RES_ID", R.array.Podcast36443_track_types)
                .putExtra(EXTRA + "FILENAME", FILE)
                .putExtra(EXTRA + "SAVE_AFTER_EXPANDING", true);
    }

    /** Waits for the manager's broadcast of this name and returns it. */
    private Intent await(String name) throws InterruptedException
    {
        // Up to 1000 rounds of idling the main looper and sleeping 10 ms, about ten seconds of
        // real time, before failing.
        for (int i = 0; i<1000; i++)
        {
            shadowOf(Looper.getMainLooper()).idle();
            for (Intent intent : received)
            {
                if (intent.getAction().equals(PREFIX + "broadcast." + name))
                {
                    // The match is removed so it is never returned twice and the final size checks
                    // see only unclaimed broadcasts; returning right after the removal keeps the
                    // loop from iterating a modified list.
                    received.remove(intent);
                    return intent;
                }
            }
            Thread.sleep(10);
        }
        throw new AssertionError("no " + name + " broadcast");
    }

    private static String status(Intent broadcast)
    {
        return broadcast.getStringExtra(EXTRA + "STATUS");
    }

    private static List<String> tracks(Playlist playlist)
    {
        List<String> tracks = new ArrayList<>();
        for (int i = 0; i<playlist.size(); i++)
        {
            AudioItem item = playlist.getItem(i);
            // Title, URL and duration joined with spaces, so two playlists compare item by item.
            tracks.add(item.title + " " + item.url + " " + item.duration);
        }
        return tracks;
    }

    @Test
    public void expandReadsTheFeedAndSavesItForLoad() throws Exception
    {
        send(expandIntent());

        await("PLAYLIST_EXPANDED");
        Playlist expanded = Podcast36443_PlaylistManager.getCurrentPlaylist();
        assertEquals(Arrays.asList("Episode 1: Tone http://localhost:8089/podcast36443_1.mp3 2",
                "Episode 2: Longer tone http://localhost:8089/podcast36443_2.mp3 3",
                "Episode 3: Last tone http://localhost:8089/podcast36443_3.mp3 2"), tracks(expanded));
        await("PLAYLIST_SAVED");

        send(Podcast36443_PlaylistManager.createLoadIntent(app, FILE));

        await("PLAYLIST_LOADED");
        Playlist loaded = Podcast36443_PlaylistManager.getCurrentPlaylist();
        // The loaded playlist is a new object read from the file, yet it lists the same tracks.
        assertNotSame(expanded, loaded);
        assertEquals(tracks(expanded), tracks(loaded));
    }

    @Test
    public void loadRefusesAMissingStaleOrMalformedFile() throws Exception
    {
        send(Podcast36443_PlaylistManager.createLoadIntent(app, "missing.json"));
        assertEquals("NOT_FOUND", status(await("PLAYLIST_NOT_LOADED")));

        // SAVE writes the current empty playlist; sleeping 20 ms makes the file older than the 10
        // ms MAX_AGE_MILLISECS, hence STALE.
        send(new Intent(PREFIX + "action.SAVE").putExtra(EXTRA + "FILENAME", FILE));
        await("PLAYLIST_SAVED");
        Thread.sleep(20);
        send(Podcast36443_PlaylistManager.createLoadIntent(app, FILE).putExtra(EXTRA + "MAX_AGE_MILLISECS", 10L));
        assertEquals("STALE", status(await("PLAYLIST_NOT_LOADED")));

        // Overwriting the saved file with plain text makes it unreadable as a playlist, hence
        // ERROR_LOADING.
        try (OutputStream out = app.openFileOutput(FILE, Context.MODE_PRIVATE))
        {
            out.write("not a playlist".getBytes(StandardCharsets.UTF_8));
        }
        send(Podcast36443_PlaylistManager.createLoadIntent(app, FILE));
        assertEquals("ERROR_LOADING", status(await("PLAYLIST_NOT_LOADED")));
    }

    @Test
    public void aMalformedOrUnreachableFeedEndsInAnExpandError() throws Exception
    {
        // Opening and closing a server socket yields a port nothing listens on, so that fetch is
        // refused.
        ServerSocket closed = new ServerSocket(0);
        closed.close();
        for (String feed : new String[]{"http://localhost:8089/malformed.xml", "http://localhost:" + closed.getLocalPort() + "/feed.xml"})
        {
            OtherFeedManager.feed = feed;
            send(OtherFeedManager.class, expandIntent());
            assertEquals(feed, "ERROR_EXPANDING", status(await("ERROR")));
        }
        // Every broadcast was claimed by await, so neither feed produced anything besides its
        // ERROR.
        assertEquals(0, received.size());
    }

    @Test
    public void cancelStopsAnExpandInProgress() throws Exception
    {
        // The silent socket accepts the fetch but never answers, keeping the expansion waiting
        // while the CANCEL arrives.
        try (ServerSocket silent = new ServerSocket(0))
        {
            OtherFeedManager.feed = "http://localhost:" + silent.getLocalPort() + "/feed.xml";
            send(OtherFeedManager.class, expandIntent());
            try (Socket fetch = silent.accept())
            {
                send(OtherFeedManager.class, new Intent(PREFIX + "action.CANCEL"));
            }
        }

        // The status names the cancel, not ERROR_EXPANDING, and no other broadcast is left.
        assertEquals("CANCELLED_EXPANDING", status(await("ERROR")));
        assertEquals(0, received.size());
    }
}

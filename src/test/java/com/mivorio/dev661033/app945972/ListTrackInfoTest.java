package com.mivorio.dev661033.app945972;

import static com.mivorio.dev661033.app945972.AppHost.text;
import static com.mivorio.dev661033.app945972.AppHost.trackInfo;
import static org.junit.Assert.assertEquals;

import android.app.Activity;
import android.app.Dialog;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * Podcast36443's track info, through its handler of the context group 6 ("track info"): the
 * progress dialog, then the info dialog. No context menu of the list adds that group.
 */
@RunWith(RobolectricTestRunner.class)
public class ListTrackInfoTest
{
    private AppHost host;
    private Activity list;

    @Before
    public void setUp() throws Exception
    {
        host = new AppHost();
        host.savePlaylist(36443, new String[]{"http://localhost:8089/podcast36443_1.mp3", "http://localhost:8089/live",
                "http://localhost:1/live"}, new String[]{"Tone", "Live", "Gone"}, new String[]{"A tone.", "News", ""},
                new String[]{"remote", "live", "live"});
        list = host.open("Podcast 36443");
    }

    @After
    public void tearDown()
    {
        host.close();
    }

    @Test
    public void aRemoteFileShowsItsTitleAndDescription()
    {
        Dialog info = trackInfo(list, 0);
        assertEquals("Tone", text(info, R.id.title_text));
        assertEquals("(hidden)", text(info, R.id.shoutcast_text));
        assertEquals("A tone.", text(info, R.id.description_text));
    }

    @Test
    public void aLiveStreamShowsItsSongAndShoutcastStatus()
    {
        Dialog info = trackInfo(list, 1);
        String line = System.getProperty("line.separator");
        assertEquals("Live" + line + line + "Morning News & Weather", text(info, R.id.title_text));
        assertEquals(String.join(line, "Stream online", "Listeners: 3 (2 unique)", "Peak listeners: 12", "Maximum listeners: 32",
                "Bitrate: 128 kbps"), text(info, R.id.shoutcast_text));
    }

    @Test
    public void aFailedLookupShowsNoStatus()
    {
        Dialog info = trackInfo(list, 2);
        assertEquals("Gone", text(info, R.id.title_text));
        assertEquals("(hidden)", text(info, R.id.shoutcast_text));
    }
}

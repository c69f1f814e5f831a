package com.mivorio.dev661033.app945972;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotSame;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.app.ProgressDialog;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowDialog;

/**
 * Podcast36443's track info, through its handler of the context group 6 ("track info"): the
 * progress dialog, then the info dialog. No context menu of the list adds that group.
 */
@RunWith(RobolectricTestRunner.class)
public class ListTrackInfoTest
{
    private AppHost host;
    private Podcast36443 list;

    @Before
    public void setUp() throws Exception
    {
        host = new AppHost();
        new Playlist.PlaylistLoader(new Playlist.PlaylistExpander("Podcast36443/podcast_playlist_945972_661033_36443", "Podcast 36443")
                .expand(new String[]{"http://localhost:8089/podcast36443_1.mp3", "http://localhost:8089/live", "http://localhost:1/live"},
                        new String[]{"Tone", "Live", "Gone"}, new String[]{"A tone.", "News", ""}, new String[]{"remote", "live", "live"})
                .build()).save(host.app, "Podcast36443_playlist.json");
        list = (Podcast36443)host.open("Podcast 36443");
    }

    @After
    public void tearDown()
    {
        host.close();
    }

    /** The info dialog shown once the lookup of the row, under the progress dialog, ends. */
    private Dialog trackInfo(int row)
    {
        RoboMenuItem item = new RoboMenuItem(row);
        item.setGroupId(6);
        list.onContextItemSelected(item);
        Dialog progress = ShadowDialog.getLatestDialog();
        assertEquals("Getting track info…", shadowOf((ProgressDialog)progress).getMessage().toString());
        shadowOf(Looper.getMainLooper()).idle();
        assertNotSame(progress, ShadowDialog.getLatestDialog());
        return ShadowDialog.getLatestDialog();
    }

    private static String text(Dialog dialog, int id)
    {
        View view = dialog.findViewById(id);
        return view.getVisibility()==View.VISIBLE ? ((TextView)view).getText().toString() : "(hidden)";
    }

    @Test
    public void aRemoteFileShowsItsTitleAndDescription()
    {
        Dialog info = trackInfo(0);
        assertEquals("Tone", text(info, R.id.title_text));
        assertEquals("(hidden)", text(info, R.id.shoutcast_text));
        assertEquals("A tone.", text(info, R.id.description_text));
    }

    @Test
    public void aLiveStreamShowsItsSongAndShoutcastStatus()
    {
        Dialog info = trackInfo(1);
        String line = System.getProperty("line.separator");
        assertEquals("Live" + line + line + "Morning News & Weather", text(info, R.id.title_text));
        assertEquals(String.join(line, "Stream online", "Listeners: 3 (2 unique)", "Peak listeners: 12", "Maximum listeners: 32",
                "Bitrate: 128 kbps"), text(info, R.id.shoutcast_text));
    }

    @Test
    public void aFailedLookupShowsNoStatus()
    {
        Dialog info = trackInfo(2);
        assertEquals("Gone", text(info, R.id.title_text));
        assertEquals("(hidden)", text(info, R.id.shoutcast_text));
    }
}

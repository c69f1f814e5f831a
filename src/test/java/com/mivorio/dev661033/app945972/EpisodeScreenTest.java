package com.mivorio.dev661033.app945972;

import static com.mivorio.dev661033.app945972.AppHost.offered;
import static com.mivorio.dev661033.app945972.AppHost.text;
import static com.mivorio.dev661033.app945972.AppHost.visible;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.widget.SeekBar;
import com.mivorio.dev661033.app945972.CacheItem.CacheStatus;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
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

    @Before
    public void setUp() throws Exception
    {
        host = new AppHost();
    }

    @After
    public void tearDown()
    {
        host.close();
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

    @Test
    public void tappingAnEpisodeInTheListShowsItsTitlePlaceDateDescriptionAndDuration() throws Exception
    {
        Activity list = host.open("Podcast 36443");
        screen = host.openEpisode(list, 1);

        assertEquals("Episode 2: Longer tone", text(screen, R.id.title_text));
        assertEquals("2 of 3", text(screen, R.id.track_text));
        assertTrue(visible(screen, R.id.date_text));
        assertFalse(text(screen, R.id.date_text).isEmpty());
        assertEquals("A three-second tone.", text(screen, R.id.description_text));
        assertEquals("0:03", text(screen, R.id.time_total));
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
        assertTrue(visible(screen, R.id.pause));
        assertFalse(visible(screen, R.id.play));
        assertEquals("Playing", text(screen, R.id.status_text));

        SeekBar seekBar = (SeekBar)screen.findViewById(R.id.seekbar);
        shadowOf(seekBar).getOnSeekBarChangeListener().onProgressChanged(seekBar, 1000, true);
        host.run(0);
        assertEquals(1000, host.audio.getPosition(), 100);
        assertEquals("0:01", text(screen, R.id.time_current));

        screen.findViewById(R.id.pause).performClick();
        host.run(0);
        assertTrue(host.audio.isPaused());
        assertTrue(visible(screen, R.id.play));
        assertEquals("Paused", text(screen, R.id.status_text));
    }

    @Test
    public void aDownloadShowsItsProgressAndCancelEndsIt() throws Exception
    {
        String url = host.slowFile();
        open(new Playlist.PlaylistExpander("Podcast36443/slow", "Slow")
                .expand(new String[]{url}, new String[]{"Slow"}, new String[]{""}, new String[]{"remote"}).build(), 0);
        assertTrue(offered(screen, R.id.download));
        host.downloadHalf(screen, url);
        assertTrue(offered(screen, R.id.cancel_download));

        shadowOf(screen).clickMenuItem(R.id.cancel_download);
        host.download(() -> host.cache.getState(url)==CacheStatus.CANCELLED);
        assertEquals("Cancelled", text(screen, R.id.status_text));
        assertFalse(visible(screen, R.id.download_progress));
        assertEquals(CacheStatus.CANCELLED, host.cache.getState(url));
    }

    @Test
    public void aDownloadedEpisodeIsDeletedFromTheMenu() throws Exception
    {
        open(feed(), 0);
        host.menu(screen, R.id.download);
        assertEquals("Downloaded", text(screen, R.id.status_text));
        assertFalse(offered(screen, R.id.download));
        assertTrue(offered(screen, R.id.delete));

        host.menu(screen, R.id.delete);
        assertFalse(host.cache.isCached(EPISODE + "1.mp3"));
        assertEquals("Deleted", text(screen, R.id.status_text));
        assertEquals("The downloaded file was deleted", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void shareSendsTheEpisodesTitleArtistDateAndUrl() throws Exception
    {
        open(feed(), 1);
        host.menu(screen, R.id.share);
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
        assertTrue(offered(screen, R.id.goto_current_track));
        host.menu(screen, R.id.goto_current_track);
        assertEquals("Episode 3: Last tone", text(screen, R.id.title_text));
        assertEquals("3 of 3", text(screen, R.id.track_text));
    }
}

/*
 * Runs the same scenarios against each of seven podcast list activities, one run per row of
 * screens(). Each run is driven through AppHost, which opens screens, taps controls and menus,
 * runs queued work for a number of milliseconds, and collects in ran the action names the playlist
 * manager received. The constructor turns a row into expected strings: title, episode URL stem,
 * action prefix, episode titles and the list's visible rows. setUp gives every test a new host,
 * and tearDown closes it. The tests cover feed expansion and playlist loading, playback controls,
 * repeat mode, downloads, sharing, track info, preferences and the episode detail screen.
 */
package com.mivorio.dev661033.app945972;

import static com.mivorio.dev661033.app945972.AppHost.isCurrent;
import static com.mivorio.dev661033.app945972.AppHost.menuItem;
import static com.mivorio.dev661033.app945972.AppHost.offered;
import static com.mivorio.dev661033.app945972.AppHost.row;
import static com.mivorio.dev661033.app945972.AppHost.rowView;
import static com.mivorio.dev661033.app945972.AppHost.text;
import static com.mivorio.dev661033.app945972.AppHost.trackInfo;
import static com.mivorio.dev661033.app945972.AppHost.visible;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.media.MediaPlayer;
import android.support.v7.preference.PreferenceManager;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.widget.ProgressBar;
import android.widget.SeekBar;
import com.mivorio.dev661033.app945972.CacheItem.CacheStatus;
import java.util.Arrays;
import java.util.List;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.ParameterizedRobolectricTestRunner;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

/**
 * Each of the seven podcast screens, the episode list and its episode screen, opened from the dashboard (or the
 * notification) over its served feed.
 */
@RunWith(ParameterizedRobolectricTestRunner.class)
public class PodcastScreensTest
{
    /**
     * The name pattern labels each run by its podcast number, for example "Podcast36443". The "#"
     * format stops the number from being printed with grouping separators such as 36,443.
     */
    @ParameterizedRobolectricTestRunner.Parameters(name = "Podcast{0,number,#}")
    public static List<Object[]> screens()
    {
        // Each row follows the constructor's order: podcast number, list activity, action prefix,
        // first and second episode titles, their displayed durations, the playlist's track count,
        // and the second episode's description.
        return Arrays.asList(
                new Object[]{36443, Podcast36443.class, Podcast36443_PlaylistManager.getActionPrefix(),
                        "Tone", "Longer tone", "0:02", "0:03", 3, "A three-second tone."},
                new Object[]{36447, Podcast36447.class, Podcast36447_PlaylistManager.getActionPrefix(),
                        "Low tone", "Middle tone", "0:02", "0:03", 2, "A three-second tone."},
                new Object[]{36448, Podcast36448.class, Podcast36448_PlaylistManager.getActionPrefix(),
                        "Tone", "Higher tone", "0:02", "0:02", 3, "A two-second higher tone."},
                new Object[]{36450, Podcast36450.class, Podcast36450_PlaylistManager.getActionPrefix(),
                        "Tone", "Last tone", "0:02", "0:03", 2, "A three-second tone."},
                new Object[]{36452, Podcast36452.class, Podcast36452_PlaylistManager.getActionPrefix(),
                        "Tone", "Second tone", "0:02", "0:03", 3, "A three-second tone."},
                new Object[]{36453, Podcast36453.class, Podcast36453_PlaylistManager.getActionPrefix(),
                        "Tone", "Short tone", "0:03", "0:02", 2, "A two-second tone."},
                new Object[]{36454, Podcast36454.class, Podcast36454_PlaylistManager.getActionPrefix(),
                        "Tone", "Last tone", "0:02", "0:03", 2, "A three-second tone."});
    }

    private final int number;
    private final Class<? extends Activity> list;
    private final String title;
    private final String episode;
    private final String manager;
    private final String first;
    private final String second;
    /**
     * The list's expected visible text: the title row, then one row per episode made of its title,
     * its publication line and its duration.
     */
    private final List<String> shown;
    private final String secondTime;
    private final int tracks;
    private final String description;

    private AppHost host;
    private Activity screen;

    /**
     * firstTime is only folded into shown. secondTime is kept for the episode screen's duration
     * text and seek bar maximum.
     */
    public PodcastScreensTest(int number, Class<? extends Activity> list, String prefix, String first, String second, String firstTime,
            String secondTime, int tracks, String description)
    {
        this.number = number;
        this.list = list;
        title = "Podcast " + number;
        // Appending "1.mp3" or "2.mp3" to this stem gives the first or second episode's address,
        // as used in the cache checks, media setup and share text.
        episode = "http://localhost:8089/podcast" + number + "_";
        // Action names are this prefix plus a verb, so prefix + "action.EXPAND" is what ran holds
        // after the feed is expanded.
        manager = prefix + "action.";
        this.first = "Episode 1: " + first;
        this.second = "Episode 2: " + second;
        this.secondTime = secondTime;
        this.tracks = tracks;
        this.description = description;
        shown = Arrays.asList(title, this.first + " | Mon, 01 Jun 2026 08:00:00 GMT  " + firstTime,
                this.second + " | Mon, 08 Jun 2026 08:00:00 GMT  " + secondTime);
    }

    @Before
    public void setUp() throws Exception
    {
        // A new host per test keeps recorded actions and player state from one test out of the
        // next.
        host = new AppHost();
    }

    @After
    public void tearDown()
    {
        host.close();
    }

    /**
     * Takes the activity Robolectric recorded as started next and asserts it is a send intent.
     * Reading it removes it from the queue, so each share needs exactly one call.
     */
    private String sent()
    {
        Intent share = shadowOf(screen).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, share.getAction());
        return share.getStringExtra(Intent.EXTRA_TEXT);
    }

    @Test
    public void theListExpandsTheFeedThenLoadsTheSavedPlaylistAndRefreshExpandsItAgainWhileItsSpinnerTurns() throws Exception
    {
        // The first open expands the feed. The second open of the same title loads the saved
        // playlist instead and does not expand, yet shows the same rows.
        screen = host.open(title);
        assertEquals(shown, AppHost.shown(screen));
        assertTrue(host.ran.contains(manager + "EXPAND"));

        // Clearing ran between steps makes each contains check see only the actions of the step
        // that follows.
        host.ran.clear();
        screen = host.open(title);
        assertTrue(host.ran.contains(manager + "LOAD"));
        assertFalse(host.ran.contains(manager + "EXPAND"));
        assertEquals(shown, AppHost.shown(screen));

        host.ran.clear();
        // While refreshing, the menu item carries an action view (the spinner). Running queued
        // work for 300 ms lets the expand finish, which removes the view.
        shadowOf(screen).clickMenuItem(R.id.refresh);
        assertNotNull(menuItem(screen, R.id.refresh).getActionView());
        host.run(300);
        assertEquals(manager + "EXPAND", host.ran.get(0));
        assertNull(menuItem(screen, R.id.refresh).getActionView());
    }

    @Test
    public void aFreshStartStreamsTheFirstEpisodeAndTheControlsPausePlayStepAndStop() throws Exception
    {
        screen = host.open(title);
        // Opening by title with no play mode saved starts streaming track 0 straight away.
        assertTrue(host.audio.isPlaying() && host.audio.isStreaming());
        assertEquals(0, host.audio.currentIndex);
        assertTrue(isCurrent(screen, 0));

        host.tap(screen, R.id.pause);
        assertTrue(host.audio.isPaused());
        host.tap(screen, R.id.play);
        assertTrue(host.audio.isPlaying() && host.audio.isStreaming());
        host.tap(screen, R.id.next);
        assertEquals(1, host.audio.currentIndex);
        assertTrue(isCurrent(screen, 1) && !isCurrent(screen, 0));
        host.tap(screen, R.id.prev);
        assertEquals(0, host.audio.currentIndex);
        host.tap(screen, R.id.stop);
        assertTrue(host.audio.isStopped());

        // The default play mode, STREAM, streams.
        host.tap(screen, R.id.play);
        assertTrue(host.audio.isStreaming());
    }

    @Test
    public void fromTheNotificationNothingStartsUntilTheRowMenuStreamsPausesAndStopsAndAPlayerErrorIsShown() throws Exception
    {
        // MediaInfo(2000, 100) gives the second episode a 2000 ms duration and a 100 ms
        // preparation delay. The scheduled error fires 500 ms into playback.
        ShadowMediaPlayer.MediaInfo failing = new ShadowMediaPlayer.MediaInfo(2000, 100);
        failing.scheduleErrorAtOffset(500, MediaPlayer.MEDIA_ERROR_UNKNOWN, MediaPlayer.MEDIA_ERROR_IO);
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(episode + "2.mp3"), failing);
        // Opened from the notification, the list leaves the player stopped, unlike opening by
        // title.
        screen = host.fromNotification(list);
        assertTrue(host.audio.isStopped());

        // Row index 1 is the second episode, so the URL ends "2.mp3" and currentIndex becomes 1.
        host.contextMenu(screen, 1, "Stream");
        assertTrue(host.audio.isStreaming());
        assertEquals(1, host.audio.currentIndex);
        assertTrue(isCurrent(screen, 1));
        host.contextMenu(screen, 1, "Pause");
        assertTrue(host.audio.isPaused());
        host.contextMenu(screen, 1, "Stop");
        assertTrue(host.audio.isStopped());

        // Streaming again and running 500 ms reaches the scheduled error. The player stops, and
        // the status line names the episode that failed.
        host.contextMenu(screen, 1, "Stream");
        host.run(500);
        assertTrue(host.audio.isStopped());
        assertEquals("Unable to play " + second, text(screen, R.id.track_title));
    }

    @Test
    public void theRepeatItemsSetTheModeAndTheRepeatButtonSaysSo() throws Exception
    {
        screen = host.open(title);
        // Repeat-all sets the playlist's mode and also stores its name under REPEAT_MODE in the
        // preference file named after SoundBoardActivity.
        host.menu(screen, R.id.repeat_mode_all);
        assertEquals(Playlist.RepeatMode.ALL_TRACKS, host.audio.getPlaylist().repeatMode);
        assertEquals("ALL_TRACKS", screen.getSharedPreferences("com.mivorio.dev661033.app945972.SoundBoardActivity", 0)
                .getString("REPEAT_MODE", null));

        // From ALL_TRACKS, a tap on the indicator gives OFF and announces the new mode in a toast.
        host.tap(screen, R.id.indicator_repeat);
        assertEquals(Playlist.RepeatMode.OFF, host.audio.getPlaylist().repeatMode);
        assertEquals("Repeat is off", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void aDownloadShowsInItsRowPlaysFromItsFileAndIsDeleted() throws Exception
    {
        screen = host.fromNotification(list);
        host.contextMenu(screen, 1, "Download");
        assertEquals(CacheStatus.DOWNLOADED, host.cache.getState(episode + "2.mp3"));
        // A row's text ends with its cache status, so it reads Downloaded here and Ready after the
        // delete.
        assertTrue(row(screen, 1).endsWith("Downloaded"));

        host.contextMenu(screen, 1, "Play");
        assertTrue(host.audio.isPlayingFromCache());

        host.contextMenu(screen, 1, "Delete download");
        assertFalse(host.cache.isCached(episode + "2.mp3"));
        assertEquals("The downloaded file was deleted", ShadowToast.getTextOfLatestToast());
        assertTrue(row(screen, 1).endsWith("Ready"));
    }

    @Test
    public void downloadAndPlayPlaysTheEpisodeFromItsFile() throws Exception
    {
        screen = host.fromNotification(list);
        host.contextMenu(screen, 1, "Download and play");

        assertTrue(host.cache.isCached(episode + "2.mp3"));
        assertTrue(host.audio.isPlayingFromCache());
        assertEquals(1, host.audio.currentIndex);
        assertTrue(isCurrent(screen, 1));
    }

    @Test
    public void aDownloadCancelledFromTheRowMenuShowsCancelled() throws Exception
    {
        // The slow episode becomes row 0, titled "Slow". host.download waits until its condition
        // holds. The state is first seen as DOWNLOADING, and only after host.half is counted down
        // is the row text checked to end with Downloading.
        String url = host.slowEpisode(number);
        screen = host.fromNotification(list);
        host.contextMenu(rowView(screen, 0), "Download", false);
        host.download(() -> host.cache.getState(url)==CacheStatus.DOWNLOADING);
        host.half.countDown();
        host.download(() -> row(screen, 0).endsWith("Downloading"));

        host.contextMenu(rowView(screen, 0), "Cancel download", false);
        host.download(() -> host.cache.getState(url)==CacheStatus.CANCELLED);
        assertEquals(CacheStatus.CANCELLED, host.cache.getState(url));
        assertEquals("Slow | Cancelled", row(screen, 0));
    }

    @Test
    public void shareSendsTheEpisodePlayingAndTheRowMenuSharesItsEpisode() throws Exception
    {
        screen = host.open(title);
        // The toolbar share sends the episode now playing, which is the first one since the open
        // streams track 0, followed by its URL.
        host.menu(screen, R.id.share);
        assertEquals("Listening to " + first + " " + episode + "1.mp3", sent());

        host.contextMenu(screen, 1, "Share");
        // Podcast36454's row share alone leaves the artist out.
        String artist = number==36454 ? "" : "Mivorio, ";
        // The row share puts the parenthesised artist and publication date between the title and
        // the URL.
        assertEquals("Listening to " + second + " (" + artist + "Jun 8, 2026) " + episode + "2.mp3", sent());
    }

    @Test
    public void thePreferencesItemOpensPodcastPreferences() throws Exception
    {
        screen = host.open(title);
        host.menu(screen, R.id.preferences);

        assertEquals(PodcastPreferences.class.getName(), shadowOf(screen).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void inDownloadModeTheListsPlayDownloadsTheEpisodeThenPlaysItsFile() throws Exception
    {
        // commit writes synchronously, so DOWNLOAD is in place before the list opens.
        PreferenceManager.getDefaultSharedPreferences(host.app).edit().putString("DEFAULT_PLAY_MODE", "DOWNLOAD").commit();
        screen = host.open(title);
        // Stopping ends the stream the open started. The next play then goes through DOWNLOAD
        // mode, caching episode 1 before playing it from the file.
        host.tap(screen, R.id.stop);

        host.tap(screen, R.id.play);
        assertTrue(host.cache.isCached(episode + "1.mp3"));
        assertTrue(host.audio.isPlayingFromCache());
    }

    /**
     * Through the list's handler of the track info group (6): a file's title and description, a live
     * stream's song and Shoutcast status, and no status where the lookup fails.
     */
    @Test
    public void trackInfoShowsAFilesTitleAndDescriptionALiveStreamsStatusAndNoneWhereTheLookupFails() throws Exception
    {
        // Replaces the playlist with three tracks whose arrays line up by index (URL, title,
        // description, kind): the first episode's file, a live stream on the local test server,
        // and a live URL on port 1 where the lookup fails.
        host.savePlaylist(number, new String[]{episode + "1.mp3", "http://localhost:8089/live", "http://localhost:1/live"},
                new String[]{"Tone", "Live", "Gone"}, new String[]{"A tone.", "News", ""}, new String[]{"remote", "live", "live"});
        screen = host.fromNotification(list);

        Dialog info = trackInfo(screen, 0);
        // The file shows its own title and description. Artist and Shoutcast fields read
        // "(hidden)" for it.
        assertEquals(Arrays.asList("Tone", "(hidden)", "(hidden)", "A tone."), Arrays.asList(text(info, R.id.title_text),
                text(info, R.id.artist_text), text(info, R.id.shoutcast_text), text(info, R.id.description_text)));

        info = trackInfo(screen, 1);
        String line = System.lineSeparator();
        // A live stream's title is followed by a blank line and the current song. Its Shoutcast
        // text joins the status lines with the platform line separator.
        assertEquals("Live" + line + line + "Morning News & Weather", text(info, R.id.title_text));
        assertEquals(String.join(line, "Stream online", "Listeners: 3 (2 unique)", "Peak listeners: 12", "Maximum listeners: 32",
                "Bitrate: 128 kbps"), text(info, R.id.shoutcast_text));

        info = trackInfo(screen, 2);
        if (number==36454)
        {
            // Podcast36454 alone says so in its status line instead of showing the dialog.
            assertEquals("No track info found", text(screen, R.id.track_title));
            return;
        }
        // For the failed lookup, the dialog keeps the saved title but shows no status.
        assertEquals("Gone", text(info, R.id.title_text));
        assertEquals("(hidden)", text(info, R.id.shoutcast_text));
    }

    @Test
    public void theListsGoToCurrentTrackOpensTheEpisodePlayingWithItsDetails() throws Exception
    {
        screen = host.open(title);
        host.tap(screen, R.id.next);
        shadowOf(screen).clickMenuItem(R.id.goto_current_track);
        // Go-to-current-track records an intent for the episode screen, and host.start launches it
        // so its views can be read.
        screen = host.start(shadowOf(screen).getNextStartedActivity());
        assertEquals(second, text(screen, R.id.title_text));
        assertEquals("2 of " + tracks, text(screen, R.id.track_text));
        assertFalse(text(screen, R.id.date_text).isEmpty());
        assertEquals(description, text(screen, R.id.description_text));
        // The player's duration of the track playing: 2 s for every track here.
        assertEquals("0:02", text(screen, R.id.time_total));
        assertTrue(visible(screen, R.id.pause));
    }

    @Test
    public void tappingAnEpisodeShowsItsTitlePlaceDateDescriptionAndDuration() throws Exception
    {
        screen = host.fromNotification(list);
        screen = host.openEpisode(screen, 1);
        // The toolbar carries the podcast's name while the body describes the episode.
        assertEquals(title, String.valueOf(((Toolbar)screen.findViewById(R.id.toolbar)).getTitle()));
        assertEquals(second, text(screen, R.id.title_text));
        assertEquals("2 of " + tracks, text(screen, R.id.track_text));
        assertTrue(visible(screen, R.id.date_text));
        assertFalse(text(screen, R.id.date_text).isEmpty());
        assertEquals(description, text(screen, R.id.description_text));
        assertEquals(secondTime, text(screen, R.id.time_total));
        // The seek bar's maximum is the duration in ms derived from the "0:ss" text. For example,
        // "0:03" gives substring(2) "03", then 3, then 3000. This only holds for durations under a
        // minute.
        assertEquals(Integer.parseInt(secondTime.substring(2))*1000, ((SeekBar)screen.findViewById(R.id.seekbar)).getMax());
    }

    @Test
    public void theEpisodesPlaySeekPauseAndStopDriveThePlayerAndTheControlsFollowIt() throws Exception
    {
        screen = host.fromNotification(list);
        screen = host.openEpisode(screen, 1);
        host.tap(screen, R.id.play);
        assertTrue(host.audio.isPlaying() && host.audio.isStreaming());
        assertEquals(1, host.audio.currentIndex);
        assertTrue(visible(screen, R.id.pause));
        assertFalse(visible(screen, R.id.play));
        assertEquals("Playing", text(screen, R.id.status_text));

        SeekBar seekBar = (SeekBar)screen.findViewById(R.id.seekbar);
        // The listener is called directly as if the user dragged to 1000 ms. run(0) lets the seek
        // take effect, and the position may be off by up to 100 ms.
        shadowOf(seekBar).getOnSeekBarChangeListener().onProgressChanged(seekBar, 1000, true);
        host.run(0);
        assertEquals(1000, host.audio.getPosition(), 100);
        assertEquals("0:01", text(screen, R.id.time_current));

        host.tap(screen, R.id.pause);
        assertTrue(host.audio.isPaused());
        assertTrue(visible(screen, R.id.play));
        assertEquals("Paused", text(screen, R.id.status_text));
        host.menu(screen, R.id.stop);
        assertTrue(host.audio.isStopped());
    }

    @Test
    public void theEpisodesMenuDownloadsRewindsStopsAndDeletesTheEpisode() throws Exception
    {
        screen = host.fromNotification(list);
        screen = host.openEpisode(screen, 0);
        // offered tells whether a menu item is available. Download is offered before the file is
        // cached, and delete only after.
        assertTrue(offered(screen, R.id.download) && !offered(screen, R.id.delete));
        host.menu(screen, R.id.download);
        host.download(() -> host.cache.isCached(episode + "1.mp3"));
        assertTrue(host.cache.isCached(episode + "1.mp3"));
        assertEquals("Downloaded", text(screen, R.id.status_text));
        assertTrue(offered(screen, R.id.delete) && !offered(screen, R.id.download));

        host.tap(screen, R.id.play);
        assertTrue(host.audio.isPlayingFromCache());
        // Playing for 1000 ms gives the rewind something to undo. The position must then be back
        // at 0 within 50 ms.
        host.run(1000);
        shadowOf(screen).clickMenuItem(R.id.rewind);
        host.run(0);
        assertEquals(0, host.audio.getPosition(), 50);
        assertEquals("0:00", text(screen, R.id.time_current));
        host.menu(screen, R.id.stop);
        assertTrue(host.audio.isStopped());

        host.menu(screen, R.id.delete);
        assertFalse(host.cache.isCached(episode + "1.mp3"));
        assertEquals("Deleted", text(screen, R.id.status_text));
        assertEquals("The downloaded file was deleted", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void theEpisodesDownloadShowsItsProgressAndCancelEndsIt() throws Exception
    {
        String url = host.slowEpisode(number);
        screen = host.fromNotification(list);
        screen = host.openEpisode(screen, 0);
        assertTrue(offered(screen, R.id.download));
        // downloadHalf brings the slow download partway and returns the progress bar. Cancel hides
        // it as GONE.
        ProgressBar progress = host.downloadHalf(screen, url);
        assertTrue(offered(screen, R.id.cancel_download));

        shadowOf(screen).clickMenuItem(R.id.cancel_download);
        host.download(() -> host.cache.getState(url)==CacheStatus.CANCELLED);
        assertEquals(CacheStatus.CANCELLED, host.cache.getState(url));
        assertEquals("Cancelled", text(screen, R.id.status_text));
        assertEquals(View.GONE, progress.getVisibility());
    }

    @Test
    public void theEpisodesControlsDownloadAndPlayTheEpisodeFromItsFile() throws Exception
    {
        screen = host.fromNotification(list);
        screen = host.openEpisode(screen, 1);
        // The play button has its own context menu holding "Download and play", like the rows.
        host.contextMenu(screen.findViewById(R.id.play), "Download and play", true);
        assertTrue(host.cache.isCached(episode + "2.mp3"));
        assertTrue(host.audio.isPlayingFromCache());
        assertEquals(1, host.audio.currentIndex);
        assertTrue(visible(screen, R.id.pause));
    }

    @Test
    public void theEpisodesShareSendsItsTitleArtistDateAndUrl() throws Exception
    {
        screen = host.fromNotification(list);
        screen = host.openEpisode(screen, 1);
        host.menu(screen, R.id.share);
        assertEquals("Listening to " + second + " (Mivorio, Jun 8, 2026) " + episode + "2.mp3", sent());
    }

    @Test
    public void theEpisodesGoToCurrentTrackShowsTheEpisodeThePlayerIsOn() throws Exception
    {
        screen = host.open(title);
        // The screen shows index 1, but the player is still on track 0 from the open. Going to the
        // current track therefore switches the screen to the first episode.
        screen = host.openEpisode(screen, 1);
        assertTrue(offered(screen, R.id.goto_current_track));
        host.menu(screen, R.id.goto_current_track);
        assertEquals(first, text(screen, R.id.title_text));
        assertEquals("1 of " + tracks, text(screen, R.id.track_text));
    }

    @Test
    public void inDownloadModeTheEpisodesPlayDownloadsItAndTheNextPlayPlaysItsFile() throws Exception
    {
        PreferenceManager.getDefaultSharedPreferences(host.app).edit().putString("DEFAULT_PLAY_MODE", "DOWNLOAD").commit();
        screen = host.fromNotification(list);
        screen = host.openEpisode(screen, 1);
        host.menu(screen, R.id.preferences);
        // The preferences intent is read off the queue here, so it is not left waiting among the
        // started activities.
        assertEquals(PodcastPreferences.class.getName(), shadowOf(screen).getNextStartedActivity().getComponent().getClassName());

        // In DOWNLOAD mode the first play only downloads: the player stays stopped and nothing
        // streams. The second play then plays the cached file at index 1.
        host.tap(screen, R.id.play);
        host.download(() -> host.cache.isCached(episode + "2.mp3"));
        assertTrue(host.cache.isCached(episode + "2.mp3"));
        assertEquals("Downloaded", text(screen, R.id.status_text));
        assertTrue(host.audio.isStopped());
        assertFalse(host.audio.isStreaming());
        host.tap(screen, R.id.play);
        assertTrue(host.audio.isPlayingFromCache());
        assertEquals(1, host.audio.currentIndex);
    }
}

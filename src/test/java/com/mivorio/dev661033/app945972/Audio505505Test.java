/*
 * Drives the Audio505505 screen through AppHost, which binds AudioService and runs every service
 * the screen starts, so each tap or menu pick is followed by a run before anything is checked.
 * Each test opens the screen from the dashboard in setUp, then compares what the screen shows (its
 * rows, its music controls, its shuffle and repeat indicators, its dialogs) with the player's
 * state in host.audio. Reopening the screen builds a new activity against the same bound
 * AudioService, which is how the tests check state across a restart.
 */
package com.mivorio.dev661033.app945972;

import static com.mivorio.dev661033.app945972.AppHost.isCurrent;
import static com.mivorio.dev661033.app945972.AppHost.menuItem;
import static com.mivorio.dev661033.app945972.AppHost.rowView;
import static com.mivorio.dev661033.app945972.AppHost.text;
import static com.mivorio.dev661033.app945972.AppHost.visible;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.AppOpsManager;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffColorFilter;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Process;
import android.provider.Settings;
import android.widget.ImageView;
import android.widget.SeekBar;
import java.io.InputStream;
import java.util.Arrays;
import java.util.List;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/** Audio505505, the audio list with its music controls, opened from the dashboard. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "h960dp") // a screen tall enough for the four tracks below the controls
public class Audio505505Test
{
    /**
     * The fourth row's URL; the streaming and share tests compare the player's current item and
     * the shared text with it.
     */
    private static final String REMOTE = "http://localhost:8089/audio505505_remote.mp3";
    /** The tints of Audio505505Theme's toolbar theme: on, off. */
    private static final PorterDuffColorFilter ON = new PorterDuffColorFilter(0xFF1565C0, PorterDuff.Mode.SRC_IN);
    private static final PorterDuffColorFilter OFF = new PorterDuffColorFilter(0xFF9E9E9E, PorterDuff.Mode.SRC_IN);

    private AppHost host;
    /**
     * Reassigned whenever a test reopens the screen, so the helpers below always read the newest
     * instance.
     */
    private Audio505505 screen;

    @Before
    public void setUp() throws Exception
    {
        host = new AppHost();
        // open runs 300 ms of the started services and the main looper, so the first test already
        // finds the first bundled track playing.
        screen = (Audio505505)host.open("Audio 505505");
    }

    @After
    public void tearDown()
    {
        // Each test builds a new AppHost, so closing here keeps one test's screens, services and
        // downloader threads out of the next.
        host.close();
    }

    private ImageView indicator(int id)
    {
        return (ImageView)screen.findViewById(id);
    }

    private static byte[] read(InputStream in) throws Exception
    {
        // The stream is closed even when the read fails; readAllBytes reads up to the end.
        try (InputStream stream = in)
        {
            return stream.readAllBytes();
        }
    }

    @Test
    public void theListShowsTheTracksAndAFreshStartPlaysTheFirstBundledOneUnlessAnotherListPlays() throws Exception
    {
        // The first entry is the toolbar title, then one entry per row on screen: five entries for
        // four tracks, which needs the tall screen of the class's Config.
        assertEquals(Arrays.asList("Audio 505505", "Track 1: A", "Track 2: C sharp", "Track 3: E", "Track 4: Remote F sharp"), AppHost.shown(screen));
        assertTrue(host.audio.isPlaying() && !host.audio.isStreaming());
        assertTrue(isCurrent(screen, 0));

        // A fresh start while another list's episode plays leaves it playing.
        host.contextMenu(host.open("Podcast 36443"), 0, "Stream");
        // Kept before the reopen so the check below can tell that the playing item was not
        // replaced.
        String episode = host.audio.getCurrentItem().url;
        assertTrue(host.audio.isStreaming() && episode.startsWith("http://localhost:8089/podcast36443_"));
        host.open("Audio 505505");
        assertTrue(host.audio.isPlaying());
        assertEquals(episode, host.audio.getCurrentItem().url);
    }

    @Test
    public void tappingTheRemoteTrackStreamsItThroughTheAudioPlayer() throws Exception
    {
        // Row 3 is the fourth, remote track; the run delivers the start that the click sends to
        // AudioService.
        rowView(screen, 3).performClick();
        host.run(300);

        assertTrue(host.audio.isPlaying() && host.audio.isStreaming());
        assertEquals(REMOTE, host.audio.getCurrentItem().url);
        assertEquals(0, host.audio.getPlayerType());
        assertTrue(isCurrent(screen, 3));
    }

    @Test
    public void theMusicControlsFollowTheService() throws Exception
    {
        // With each track 2000 ms long, a run of 1000 ms leaves the player one second in: 0:01 of
        // 0:02.
        host.run(1000);
        assertEquals("Track 1: A", text(screen, R.id.track_title));
        assertEquals("0:01", text(screen, R.id.time_current));
        assertEquals("0:02", text(screen, R.id.time_total));
        assertTrue(visible(screen, R.id.pause) && !visible(screen, R.id.play));

        host.tap(screen, R.id.pause);
        assertTrue(host.audio.isPaused());
        assertTrue(visible(screen, R.id.play) && !visible(screen, R.id.pause));
        SeekBar seekBar = (SeekBar)screen.findViewById(R.id.seekbar);
        // The listener is called directly with fromUser true, as a drag would; 500 ms then shows
        // as 0:00, so the time shows whole seconds without rounding up.
        shadowOf(seekBar).getOnSeekBarChangeListener().onProgressChanged(seekBar, 500, true);
        // The run delivers the seek and the controls' update with no time passing.
        host.run(0);
        assertEquals(500, host.audio.getPosition());
        assertEquals("0:00", text(screen, R.id.time_current));

        host.tap(screen, R.id.play);
        assertTrue(host.audio.isPlaying());
        host.tap(screen, R.id.next);
        assertEquals(1, host.audio.currentIndex);
        assertEquals("Track 2: C sharp", text(screen, R.id.track_title));
        host.tap(screen, R.id.prev);
        assertEquals(0, host.audio.currentIndex);
    }

    @Test
    public void theShuffleAndRepeatModesAreSetShownAndKeptAcrossARestart() throws Exception
    {
        assertEquals(OFF, indicator(R.id.indicator_shuffle).getColorFilter());
        // The indicators change only after the run delivers the mode change to the service and its
        // answer back to the screen.
        host.menu(screen, R.id.shuffle_mode_on);
        assertEquals(Playlist.ShuffleMode.SHUFFLE, host.audio.getShuffleMode());
        assertEquals(ON, indicator(R.id.indicator_shuffle).getColorFilter());
        host.tap(screen, R.id.indicator_repeat);
        assertEquals(Playlist.RepeatMode.ONE_TRACK, host.audio.getRepeatMode());
        assertEquals("Repeating the current track", ShadowToast.getTextOfLatestToast());
        assertEquals(R.drawable.ic_repeat_one_black_24dp, shadowOf(indicator(R.id.indicator_repeat).getDrawable()).getCreatedFromResId());

        // The new screen must read both modes back, in its indicators and in the checked items of
        // its toolbar menu.
        screen = (Audio505505)host.open("Audio 505505");
        assertEquals(ON, indicator(R.id.indicator_shuffle).getColorFilter());
        assertEquals(R.drawable.ic_repeat_one_black_24dp, shadowOf(indicator(R.id.indicator_repeat).getDrawable()).getCreatedFromResId());
        assertTrue(menuItem(screen, R.id.shuffle_mode_on).isChecked() && menuItem(screen, R.id.repeat_mode_single).isChecked());

        host.menu(screen, R.id.repeat_mode_all);
        assertEquals(Playlist.RepeatMode.ALL_TRACKS, host.audio.getRepeatMode());
        assertEquals(R.drawable.ic_repeat_black_24dp, shadowOf(indicator(R.id.indicator_repeat).getDrawable()).getCreatedFromResId());
    }

    @Test
    public void afterShuffleOnEachRowsTapPlaysTheTrackThatTheRowShows() throws Exception
    {
        List<String> unshuffled = AppHost.shown(screen);
        List<String> shown = unshuffled;
        // A shuffle may keep the order: Shuffle → On is chosen again until the rows change.
        for (int i = 0; i<20 && shown.equals(unshuffled); i++)
        {
            shadowOf(screen).clickMenuItem(R.id.shuffle_mode_on);
            host.run(0);
            shown = AppHost.shown(screen);
        }
        // Index 0 of shown is the toolbar title, so row r's text is at r+1; each tap must play the
        // track whose title is exactly that text.
        for (int row = 0; row<4; row++)
        {
            rowView(screen, row).performClick();
            host.run(300);
            assertEquals(shown.get(row+1), host.audio.getCurrentItem().title);
        }
    }

    @Test
    public void stopStopsThePlayerAndResetsTheControls() throws Exception
    {
        host.menu(screen, R.id.stop);

        assertTrue(host.audio.isStopped());
        assertTrue(visible(screen, R.id.play) && !visible(screen, R.id.pause));
        assertEquals("0:00", text(screen, R.id.time_current));
    }

    @Test
    public void shareSendsTheTrackPlayingOrTheRemoteTrackWithItsUrl() throws Exception
    {
        host.menu(screen, R.id.share);
        // The bundled track playing is shared by title only; below, the remote one carries its URL
        // too.
        assertEquals("Listening to Track 1: A", shadowOf(screen).getNextStartedActivity().getStringExtra(Intent.EXTRA_TEXT));

        host.contextMenu(screen, 3, "Share");
        Intent share = shadowOf(screen).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, share.getAction());
        assertEquals("Listening to Track 4: Remote F sharp " + REMOTE, share.getStringExtra(Intent.EXTRA_TEXT));
    }

    @Test
    public void bundledTracksBecomeRingtoneOnceSettingsMayBeWrittenThenNotificationAndAlarmSound() throws Exception
    {
        shadowOf(host.app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        AppOpsManager appOps = (AppOpsManager)host.app.getSystemService(Context.APP_OPS_SERVICE);
        String app = host.app.getPackageName();
        // Write-settings is refused first, so the screen must send the user to the system screen
        // that grants it.
        shadowOf(appOps).setMode(AppOpsManager.OPSTR_WRITE_SETTINGS, Process.myUid(), app, AppOpsManager.MODE_ERRORED);
        host.contextMenu(screen, 0, "Set as ringtone");
        ((android.support.v7.app.AlertDialog)ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        host.run(0);
        Intent ask = shadowOf(screen).getNextStartedActivityForResult().intent;
        assertEquals(Settings.ACTION_MANAGE_WRITE_SETTINGS, ask.getAction());
        // Allowed before the result is delivered, as the system would have it once the user grants
        // it.
        shadowOf(appOps).setMode(AppOpsManager.OPSTR_WRITE_SETTINGS, Process.myUid(), app, AppOpsManager.MODE_ALLOWED);
        shadowOf(screen).receiveResult(ask, Activity.RESULT_OK, null);
        host.run(300);
        host.contextMenu(screen, 1, "Set as notification sound");
        host.contextMenu(screen, 2, "Set as alarm sound");

        // The order matches rows 0 to 2 and the assets track_1 to track_3, so sound i must hold
        // the bytes of asset i+1.
        int[] types = {RingtoneManager.TYPE_RINGTONE, RingtoneManager.TYPE_NOTIFICATION, RingtoneManager.TYPE_ALARM};
        for (int i = 0; i<3; i++)
        {
            Uri sound = RingtoneManager.getActualDefaultRingtoneUri(host.app, types[i]);
            assertArrayEquals(read(host.app.getAssets().open("audio505505/track_" + (i+1) + ".mp3")),
                    read(host.app.getContentResolver().openInputStream(sound)));
        }
    }

    @Test
    public void trackInfoShowsABundledAndARemoteTracksTitleAndDescription() throws Exception
    {
        host.contextMenu(screen, 0, "Track info");
        Dialog info = ShadowDialog.getLatestDialog();
        // A hidden view reads "(hidden)", so a missing description fails here instead of matching
        // an empty text.
        assertEquals("Track 1: A", text(info, R.id.title_text));
        assertEquals("A two-second tone", text(info, R.id.description_text));

        // Robolectric prepares a dialog only when it creates it: the screen is opened again.
        screen = (Audio505505)host.open("Audio 505505");
        host.contextMenu(screen, 3, "Track info");
        info = ShadowDialog.getLatestDialog();
        assertEquals("Track 4: Remote F sharp", text(info, R.id.title_text));
        assertEquals("A two-second tone on the server", text(info, R.id.description_text));
    }
}

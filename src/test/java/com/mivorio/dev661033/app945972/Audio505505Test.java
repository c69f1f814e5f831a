package com.mivorio.dev661033.app945972;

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
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.SeekBar;
import android.widget.TextView;
import java.io.InputStream;
import java.util.Arrays;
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
    private static final String REMOTE = "http://localhost:8089/audio505505_remote.mp3";
    /** The tints of Audio505505Theme's toolbar theme: on, off. */
    private static final PorterDuffColorFilter ON = new PorterDuffColorFilter(0xFF1565C0, PorterDuff.Mode.SRC_IN);
    private static final PorterDuffColorFilter OFF = new PorterDuffColorFilter(0xFF9E9E9E, PorterDuff.Mode.SRC_IN);

    private AppHost host;
    private Audio505505 screen;

    @Before
    public void setUp() throws Exception
    {
        host = new AppHost();
        screen = (Audio505505)host.open("Audio 505505");
    }

    @After
    public void tearDown()
    {
        host.close();
    }

    private void tap(int button) throws Exception
    {
        screen.findViewById(button).performClick();
        host.run(300);
    }

    private void menu(int item) throws Exception
    {
        shadowOf(screen).clickMenuItem(item);
        host.run(300);
    }

    private View row(int row)
    {
        return ((RecyclerView)screen.findViewById(R.id.recycler)).getChildAt(row);
    }

    /** Long-presses the row and picks the item of its context menu. */
    private void contextMenu(int row, String item) throws Exception
    {
        row(row).performLongClick();
        ListView items = ((AlertDialog)ShadowDialog.getLatestDialog()).getListView();
        for (int i = 0; i<items.getCount(); i++)
        {
            if (item.equals(items.getItemAtPosition(i).toString()))
            {
                items.performItemClick(null, i, i);
                host.run(300);
                return;
            }
        }
        throw new AssertionError("no " + item + " in the menu of row " + row);
    }

    private static String text(Object screenOrDialog, int id)
    {
        View view = screenOrDialog instanceof Activity ? ((Activity)screenOrDialog).findViewById(id) : ((Dialog)screenOrDialog).findViewById(id);
        return ((TextView)view).getText().toString();
    }

    private boolean shows(int id)
    {
        return screen.findViewById(id).getVisibility()==View.VISIBLE;
    }

    private ImageView indicator(int id)
    {
        return (ImageView)screen.findViewById(id);
    }

    private static byte[] read(InputStream in) throws Exception
    {
        try (InputStream stream = in)
        {
            return stream.readAllBytes();
        }
    }

    @Test
    public void theListShowsTheTracksAndAFreshStartPlaysTheFirstBundledOne() throws Exception
    {
        assertEquals(Arrays.asList("Audio 505505", "Track 1: A", "Track 2: C sharp", "Track 3: E", "Track 4: Remote F sharp"), AppHost.shown(screen));
        assertTrue(host.audio.isPlaying() && !host.audio.isStreaming());
        assertTrue(row(0).isActivated());
    }

    @Test
    public void tappingTheRemoteTrackStreamsItThroughTheAudioPlayer() throws Exception
    {
        row(3).performClick();
        host.run(300);

        assertTrue(host.audio.isPlaying() && host.audio.isStreaming());
        assertEquals(REMOTE, host.audio.getCurrentItem().url);
        assertEquals(0, host.audio.getPlayerType());
        assertTrue(row(3).isActivated());
    }

    @Test
    public void theMusicControlsFollowTheService() throws Exception
    {
        host.run(1000);
        assertEquals("Track 1: A", text(screen, R.id.track_title));
        assertEquals("0:01", text(screen, R.id.time_current));
        assertEquals("0:02", text(screen, R.id.time_total));
        assertTrue(shows(R.id.pause) && !shows(R.id.play));

        tap(R.id.pause);
        assertTrue(host.audio.isPaused());
        assertTrue(shows(R.id.play) && !shows(R.id.pause));
        SeekBar seekBar = (SeekBar)screen.findViewById(R.id.seekbar);
        shadowOf(seekBar).getOnSeekBarChangeListener().onProgressChanged(seekBar, 500, true);
        host.run(0);
        assertEquals(500, host.audio.getPosition());
        assertEquals("0:00", text(screen, R.id.time_current));

        tap(R.id.play);
        assertTrue(host.audio.isPlaying());
        tap(R.id.next);
        assertEquals(1, host.audio.currentIndex);
        assertEquals("Track 2: C sharp", text(screen, R.id.track_title));
        tap(R.id.prev);
        assertEquals(0, host.audio.currentIndex);
    }

    @Test
    public void theShuffleAndRepeatModesAreSetShownAndKeptAcrossARestart() throws Exception
    {
        assertEquals(OFF, indicator(R.id.indicator_shuffle).getColorFilter());
        menu(R.id.shuffle_mode_on);
        assertEquals(Playlist.ShuffleMode.SHUFFLE, host.audio.getShuffleMode());
        assertEquals(ON, indicator(R.id.indicator_shuffle).getColorFilter());
        tap(R.id.indicator_repeat);
        assertEquals(Playlist.RepeatMode.ONE_TRACK, host.audio.getRepeatMode());
        assertEquals("Repeating the current track", ShadowToast.getTextOfLatestToast());
        assertEquals(R.drawable.ic_repeat_one_black_24dp, shadowOf(indicator(R.id.indicator_repeat).getDrawable()).getCreatedFromResId());

        screen = (Audio505505)host.open("Audio 505505");
        assertEquals(ON, indicator(R.id.indicator_shuffle).getColorFilter());
        assertEquals(R.drawable.ic_repeat_one_black_24dp, shadowOf(indicator(R.id.indicator_repeat).getDrawable()).getCreatedFromResId());
        Menu menu = ((Toolbar)screen.findViewById(R.id.toolbar)).getMenu();
        assertTrue(menu.findItem(R.id.shuffle_mode_on).isChecked() && menu.findItem(R.id.repeat_mode_single).isChecked());

        menu(R.id.repeat_mode_all);
        assertEquals(Playlist.RepeatMode.ALL_TRACKS, host.audio.getRepeatMode());
        assertEquals(R.drawable.ic_repeat_black_24dp, shadowOf(indicator(R.id.indicator_repeat).getDrawable()).getCreatedFromResId());
    }

    @Test
    public void stopStopsThePlayerAndResetsTheControls() throws Exception
    {
        menu(R.id.stop);

        assertTrue(host.audio.isStopped());
        assertTrue(shows(R.id.play) && !shows(R.id.pause));
        assertEquals("0:00", text(screen, R.id.time_current));
    }

    @Test
    public void shareSendsTheTrackPlayingOrTheRemoteTrackWithItsUrl() throws Exception
    {
        menu(R.id.share);
        assertEquals("Listening to Track 1: A", shadowOf(screen).getNextStartedActivity().getStringExtra(Intent.EXTRA_TEXT));

        contextMenu(3, "Share");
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
        shadowOf(appOps).setMode(AppOpsManager.OPSTR_WRITE_SETTINGS, Process.myUid(), app, AppOpsManager.MODE_ERRORED);
        contextMenu(0, "Set as ringtone");
        ((android.support.v7.app.AlertDialog)ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        host.run(0);
        Intent ask = shadowOf(screen).getNextStartedActivityForResult().intent;
        assertEquals(Settings.ACTION_MANAGE_WRITE_SETTINGS, ask.getAction());
        shadowOf(appOps).setMode(AppOpsManager.OPSTR_WRITE_SETTINGS, Process.myUid(), app, AppOpsManager.MODE_ALLOWED);
        shadowOf(screen).receiveResult(ask, Activity.RESULT_OK, null);
        host.run(300);
        contextMenu(1, "Set as notification sound");
        contextMenu(2, "Set as alarm sound");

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
        contextMenu(0, "Track info");
        Dialog info = ShadowDialog.getLatestDialog();
        assertEquals("Track 1: A", text(info, R.id.title_text));
        assertEquals("A two-second tone", text(info, R.id.description_text));

        // Robolectric prepares a dialog only when it creates it: the screen is opened again.
        screen = (Audio505505)host.open("Audio 505505");
        contextMenu(3, "Track info");
        info = ShadowDialog.getLatestDialog();
        assertEquals("Track 4: Remote F sharp", text(info, R.id.title_text));
        assertEquals("A two-second tone on the server", text(info, R.id.description_text));
    }
}

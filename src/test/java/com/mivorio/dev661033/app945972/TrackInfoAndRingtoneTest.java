/*
 * Checks two background jobs through what they report back: a stream lookup that fills in listener
 * and bitrate figures for a live stream, and an intent service that copies a device file into the
 * alarm sound and answers with a local broadcast. Each lookup runs a fetch task, waits for it,
 * then drains the main looper so the listener's delivery lands in the shared results list. The
 * ringtone check listens for both answer actions, feeds the service two items in order, and reads
 * the stored alarm back through the content resolver.
 */
package com.mivorio.dev661033.app945972;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.media.RingtoneManager;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;
import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class TrackInfoAndRingtoneTest
{
    /**
     * Holds every result the listener delivers during a test; lookUp reads only the newest entry,
     * so earlier lookups stay in the list.
     */
    private final List<AudioResult> results = new ArrayList<>();

    private AudioResult lookUp(String streamUrl) throws Exception
    {
        HtmlFetchTask task = new HtmlFetchTask(new InfoTask.Listener()
        {
            @Override
            public void onInfoLoaded(AudioResult r)
            {
                results.add(r);
            }
        });
        // Waiting on get() alone does not run callbacks posted to the main thread; idling the main
        // looper next lets the listener's call run before the list is read.
        task.execute(streamUrl).get();
        shadowOf(Looper.getMainLooper()).idle();
        // The newest entry belongs to this lookup as long as the listener is called once per
        // lookup.
        return results.get(results.size() - 1);
    }

    @Test
    public void aLiveStreamsStatusPageIsReadFromItsServerAndAnUnreachableServerFails() throws Exception
    {
        // Both lookups below point at localhost:8089, so the local feed server has to be running
        // first.
        FeedServer.start();
        AudioResult status = lookUp("http://localhost:8089/live");
        // Six figures are compared in one fixed order: current listeners, status, peak, max,
        // unique listeners, bitrate.
        assertArrayEquals(new int[]{3, 1, 12, 32, 2, 128}, new int[]{status.currentListeners, status.streamStatus,
                status.peakListeners, status.maxListeners, status.uniqueListeners, status.bitrate});
        assertEquals("Morning News & Weather", status.getSongTitle());

        // Nothing is expected to answer on port 1; the failed lookup has to deliver null rather
        // than a status.
        assertNull(lookUp("http://localhost:1/live"));
    }

    @Test
    public void aDeviceFileBecomesTheAlarmSoundAndAMissingCopyAnswersError() throws Exception
    {
        Context app = RuntimeEnvironment.getApplication();
        final List<String> answers = new ArrayList<>();
        IntentFilter filter = new IntentFilter("com.mivorio.dev661033.app945972.SetRingtoneService.RINGTONE_SET");
        filter.addAction("com.mivorio.dev661033.app945972.SetRingtoneService.ERROR");
        // An intent carrying the default category only matches a filter that lists it, so adding
        // it keeps such answers from being dropped.
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(app).registerReceiver(new BroadcastReceiver()
        {
            @Override
            public void onReceive(Context context, Intent intent)
            {
                // Keeps the text after the last dot, so "...SetRingtoneService.ERROR" becomes
                // "ERROR" and the answers' order can be compared as one string.
                answers.add(intent.getAction().substring(intent.getAction().lastIndexOf('.') + 1));
            }
        }, filter);
        File file = new File(app.getFilesDir(), "bell.mp3");
        try (FileOutputStream out = new FileOutputStream(file))
        {
            // Three known bytes let the stored copy be checked byte for byte afterwards.
            out.write(new byte[]{1, 2, 3});
        }
        // The service is created once and onHandleIntent is called directly, so both items run
        // synchronously in the order listed.
        SetRingtoneService service = Robolectric.buildIntentService(SetRingtoneService.class).create().get();
        // The file item is expected to succeed; the remote item has no local copy, so it is
        // expected to answer ERROR.
        for (AudioItem item : new AudioItem[]{
                new AudioItem(file.getPath(), "Bell", "", "", "", "", "", 0, AudioItem.TrackType.FILE),
                new AudioItem("http://localhost:8089/podcast36443_1.mp3", "Not downloaded", "", "", "", "", "", 0, AudioItem.TrackType.REMOTE)})
        {
            Intent intent = new Intent(app, SetRingtoneService.class);
            intent.putExtra("com.mivorio.dev661033.app945972.SetRingtoneService.AUDIO_ITEM", item);
            intent.putExtra("com.mivorio.dev661033.app945972.SetRingtoneService.RINGTONE_TYPE", RingtoneManager.TYPE_ALARM);
            service.onHandleIntent(intent);
        }
        // The answers are delivered only once the main looper is idled.
        shadowOf(Looper.getMainLooper()).idle();

        assertEquals("[RINGTONE_SET, ERROR]", answers.toString());
        try (InputStream alarm = app.getContentResolver().openInputStream(
                RingtoneManager.getActualDefaultRingtoneUri(app, RingtoneManager.TYPE_ALARM)))
        {
            // The fourth read returns -1 at end of stream, which stays -1 when cast to byte, so
            // this also proves the copy holds exactly three bytes.
            assertArrayEquals(new byte[]{1, 2, 3, -1}, new byte[]{(byte)alarm.read(), (byte)alarm.read(), (byte)alarm.read(), (byte)alarm.read()});
        }
    }
}

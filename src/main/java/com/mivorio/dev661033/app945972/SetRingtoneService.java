/*
 * Handles each request on the IntentService worker thread. It reads the track, type and asset
 * folder from extras keyed by PREFIX, copies the audio into a new MediaStore row, then sets that
 * row's uri as the system default for the type. Any IOException or RuntimeException along the way,
 * missing extras included, turns the reply into ERROR, so one broadcast follows each intent.
 */
package com.mivorio.dev661033.app945972;

import android.app.IntentService;
import android.content.ContentValues;
import android.content.Intent;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.provider.MediaStore;
import android.support.v4.content.LocalBroadcastManager;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * Sets a track as the ringtone, notification or alarm sound (RINGTONE_TYPE, a RingtoneManager
 * TYPE_*): adds the track to MediaStore in the matching public folder (Ringtones, Notifications,
 * Alarms), copies into it the bundled asset (under AUDIO_FOLDER), the device file or the downloaded
 * copy, and makes it the default of that type.
 * Answers with the local broadcast RINGTONE_SET or ERROR.
 */
public class SetRingtoneService extends IntentService
{
    /**
     * Extra keys and reply actions all begin with this prefix, so callers must build theirs the
     * same way.
     */
    private static final String PREFIX = "com.mivorio.dev661033.app945972.SetRingtoneService.";

    public SetRingtoneService()
    {
        super("SetRingtoneService");
    }

    @Override
    protected void onHandleIntent(Intent intent)
    {
        // Becomes RINGTONE_SET only after the default has been set, so a failure at any earlier
        // step leaves ERROR.
        String answer = "ERROR";
        try
        {
            AudioItem item = intent.getParcelableExtra(PREFIX + "AUDIO_ITEM");
            // Without this extra the track becomes the phone ringtone.
            int type = intent.getIntExtra(PREFIX + "RINGTONE_TYPE", RingtoneManager.TYPE_RINGTONE);
            Uri uri = copyToMediaStore(item, intent.getStringExtra(PREFIX + "AUDIO_FOLDER"), type);
            // A SecurityException here is a RuntimeException, so it also ends in ERROR.
            RingtoneManager.setActualDefaultRingtoneUri(this, type, uri);
            answer = "RINGTONE_SET";
        }
        catch (IOException | RuntimeException e)
        {
            e.printStackTrace();
        }
        LocalBroadcastManager.getInstance(this).sendBroadcast(new Intent(PREFIX + answer).addCategory(Intent.CATEGORY_DEFAULT));
    }

    private Uri copyToMediaStore(AudioItem item, String folder, int type) throws IOException
    {
        // Any type other than notification or alarm uses the Ringtones folder.
        String dir = type==RingtoneManager.TYPE_NOTIFICATION ? Environment.DIRECTORY_NOTIFICATIONS
                : type==RingtoneManager.TYPE_ALARM ? Environment.DIRECTORY_ALARMS : Environment.DIRECTORY_RINGTONES;
        // The last segment of the url, e.g. "a/b/tone.mp3" gives "tone.mp3".
        String name = new File(item.url).getName();
        ContentValues values = new ContentValues();
        values.put(MediaStore.MediaColumns.TITLE, item.title);
        // For a type other than the three TYPE constants, all three flags are false.
        values.put(MediaStore.Audio.AudioColumns.IS_RINGTONE, type==RingtoneManager.TYPE_RINGTONE);
        values.put(MediaStore.Audio.AudioColumns.IS_NOTIFICATION, type==RingtoneManager.TYPE_NOTIFICATION);
        values.put(MediaStore.Audio.AudioColumns.IS_ALARM, type==RingtoneManager.TYPE_ALARM);
        values.put(MediaStore.Audio.AudioColumns.IS_MUSIC, false);
        // From API 29, MediaStore places the file by RELATIVE_PATH and DISPLAY_NAME. Earlier
        // versions take an absolute path in DATA, so the public folder is created first.
        if (Build.VERSION.SDK_INT>=29)
        {
            values.put(MediaStore.MediaColumns.DISPLAY_NAME, name);
            values.put(MediaStore.MediaColumns.RELATIVE_PATH, dir);
        }
        else
        {
            File publicDir = Environment.getExternalStoragePublicDirectory(dir);
            publicDir.mkdirs();
            values.put(MediaStore.MediaColumns.DATA, new File(publicDir, name).getPath());
        }
        // An asset is opened under the folder when one is given, e.g. folder "audio" and url
        // "x.mp3" give "audio/x.mp3". A device file is read directly, and otherwise the downloaded
        // copy is read.
        try (InputStream in = item.isAsset()
                ? getAssets().open(folder!=null && !"".equals(folder) ? folder + "/" + item.url : item.url)
                : new FileInputStream(item.isLocalFile() ? item.url : AudioCacheService.getCachedFilePath(item.url)))
        {
            // The row is inserted only after the source has opened, so a missing source adds no
            // entry.
            Uri uri = getContentResolver().insert(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, values);
            try (OutputStream out = getContentResolver().openOutputStream(uri))
            {
                byte[] buffer = new byte[8192];
                // Copies in 8 KiB chunks until the end of the stream.
                for (int n; (n = in.read(buffer))>0; )
                {
                    out.write(buffer, 0, n);
                }
            }
            return uri;
        }
    }
}

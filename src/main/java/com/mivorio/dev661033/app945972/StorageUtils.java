package com.mivorio.dev661033.app945972;

import android.os.Environment;

/**
 * The state of the external storage that holds the downloads.
 */
public final class StorageUtils
{
    /** Readable: mounted, read-only or not. */
    public static boolean isExternalStorageAllowed()
    {
        String state = Environment.getExternalStorageState();
        return Environment.MEDIA_MOUNTED.equals(state) || Environment.MEDIA_MOUNTED_READ_ONLY.equals(state);
    }

    /** Writable: mounted read-write. */
    public static boolean isExternalStorageAvailable()
    {
        return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
    }
}

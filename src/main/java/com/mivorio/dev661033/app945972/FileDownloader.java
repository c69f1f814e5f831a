package com.mivorio.dev661033.app945972;

import android.app.IntentService;
import android.content.Context;
import android.content.Intent;
import android.net.wifi.WifiManager;
import android.support.v4.content.LocalBroadcastManager;
import android.webkit.URLUtil;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collection;

/**
 * An IntentService for downloading files to the device.
 * The start, progress, completion, errors and cancellation of a download are reported as local broadcasts,
 * each carrying the extras of the Intent that started the download.<br />
 * A download that is already underway can be <u>cancelled</u> by calling Context.startService(Intent) with
 * ACTION_CANCEL and the EXTRA_FROM_URI and EXTRA_TIMESTAMP that it was started with. Without EXTRA_FROM_URI,
 * the current download is cancelled.
 */
public class FileDownloader extends IntentService {

    public static final String ACTION_CANCEL = "com.mivorio.dev661033.app945972.FileDownloader.action.CANCEL";
    public static final String BROADCAST_DOWNLOADED = "com.mivorio.dev661033.app945972.FileDownloader.broadcast.DOWNLOADED";
    public static final String BROADCAST_DOWNLOADING = "com.mivorio.dev661033.app945972.FileDownloader.broadcast.DOWNLOADING";
    public static final String BROADCAST_PROGRESS ="com.mivorio.dev661033.app945972.FileDownloader.broadcast.PROGRESS";
    public static final String BROADCAST_ERROR = "com.mivorio.dev661033.app945972.FileDownloader.broadcast.ERROR";
    public static final String BROADCAST_CANCELLED = "com.mivorio.dev661033.app945972.FileDownloader.broadcast.CANCELLED";
    public static final String EXTRA_TIMESTAMP = "com.mivorio.dev661033.app945972.extra.TIMESTAMP";
    public static final String EXTRA_FROM_URI = "com.mivorio.dev661033.app945972.extra.FROM_URI";
    public static final String EXTRA_TO_PATH = "com.mivorio.dev661033.app945972.extra.TO_PATH";
    public static final String EXTRA_ERROR_MESSAGE = "com.mivorio.dev661033.app945972.extra.ERROR_MESSAGE";
    public static final String EXTRA_ACCEPT_HEADER = "com.mivorio.dev661033.app945972.extra.ACCEPT_HEADER";
    public static final String EXTRA_UNACCEPTABLE_MIME_TYPES = "com.mivorio.dev661033.app945972.extra.UNACCEPTABLE_MIME_TYPES";
    public static final String EXTRA_OVERWRITE = "com.mivorio.dev661033.app945972.extra.OVERWRITE";
    public static final String EXTRA_PROGRESS_BYTES = "com.mivorio.dev661033.app945972.extra.PROGRESS_BYTES";
    public static final String EXTRA_TOTAL_BYTES = "com.mivorio.dev661033.app945972.extra.TOTAL_BYTES";

    /**
     * The downloadUri of the request most recently handled inside {@link #onHandleIntent(Intent)}
     */
    private volatile String sourceUri;

    /**
     * The Timestamp of the request most recently handled inside {@link #onHandleIntent(Intent)}
     */
    private volatile long requestTimestamp;

    /**
     * Set when the download is cancelled or this service is destroyed, cleared when the next
     * download starts
     */
    private volatile boolean cancelled;

    /**
     * Set when a cancel request has already reported CANCELLED, so the download reports it only once
     */
    private volatile boolean cancelReported;

    /**
     * A progress listener to be used while downloading
     */
    volatile ProgressListener progressListener;

    /**
     * A broadcastManager instance for sending the local broadcasts about downloads
     */
    LocalBroadcastManager broadcastManager;

    public FileDownloader() {
        super("FileDownloader");
    }

    /**
     * Streams to the device at a predetermined filePath the contents of the given url.
     * @param url the url to download from
     * @param filePath the filePath to save to, or a directory to save into
     * @param acceptHeader an acceptHeader to include in the connection request
     * @param unacceptableMimeTypes a Collection of content-types that should not be accepted
     * @param overwrite whether or not to overwrite an existing file
     * @param originalIntent an {@link android.content.Intent} that can be forwarded into broadcasts
     * @return a java.io.File pointing to the filePath if the request successfully completed or the file already exists
     *         and is not to be overwritten, or null otherwise (ie. the filePath or url is null, or the download failed)
     */
    private File downloadFile(String url, String filePath, String acceptHeader, Collection<String> unacceptableMimeTypes, boolean overwrite, Intent originalIntent) {
        //Check for null filePath and/or downloadUri
        if (url != null && filePath != null) {
            final File destination = new File(filePath);
            File result = null;
            // A directory destination gets a file name guessed from the url alone, with no
            // Content-Disposition or MIME type.
            if (destination.isDirectory()) {
                //Guess a file name from the url
                String fileName = URLUtil.guessFileName(url, null, null);
                if (fileName != null) {
                    result = new File(destination, fileName);
                } else {
                    //Can't infer a filename.
                    throw new IllegalArgumentException(getString(R.string.unable_to_determine_filename));
                }
            } else {
                //The destination file path already contains the filename.
                result = destination;
            }

            // With overwrite off, an existing file is returned untouched. No DOWNLOADING broadcast
            // is sent, but onHandleIntent still reports DOWNLOADED.
            if (!overwrite && result.exists()) {
                //If the destination file already exists, don't do anything
                return result;
            }

            //Keep the wifi connection from being disabled while we download.
            WifiManager manager = (WifiManager)getApplicationContext().getSystemService(Context.WIFI_SERVICE);
            WifiManager.WifiLock wifiLock = manager.createWifiLock(WifiManager.WIFI_MODE_FULL, "Mivorio-FileDownloader");
            try {
                if (wifiLock != null) {
                    // The lock is not reference counted, so a single release frees it however
                    // often it was acquired.
                    wifiLock.setReferenceCounted(false);
                    try {
                        wifiLock.acquire();
                    } catch (UnsupportedOperationException ignored) {
                        // The download goes on without the lock.
                        ignored.printStackTrace();
                    }
                }

                String destinationPath = result.getAbsolutePath();

                //Send a 'starting to download' notice
                Intent broadcastIntent = new Intent()
                        .setAction(BROADCAST_DOWNLOADING)
                        .addCategory(Intent.CATEGORY_DEFAULT);
                if (originalIntent != null) {
                    // Request extras are copied first so the url and resolved path put below
                    // replace theirs. The request's EXTRA_TO_PATH may have named a directory
                    // rather than the file.
                    broadcastIntent.putExtras(originalIntent.getExtras());
                }
                broadcastIntent.putExtra(EXTRA_FROM_URI, url);
                broadcastIntent.putExtra(EXTRA_TO_PATH, destinationPath);
                broadcastManager.sendBroadcast(broadcastIntent); //Inform that the download has started

                //Perform the download
                progressListener = new ProgressListener(url, new Intent(originalIntent));
                // Progress and cancellation for this transfer go through progressListener, which
                // onStartCommand and onDestroy flag from other threads.
                UrlDownloader.download(url, result, acceptHeader, unacceptableMimeTypes, progressListener);
            } catch (IOException e) {
                //Report the exception message.
                e.printStackTrace();
                broadcastError(url, e.getMessage(), originalIntent);
                // Null keeps onHandleIntent from reporting DOWNLOADED after the error broadcast.
                result = null;
            } finally {
                // isHeld covers the case where acquire threw and the lock was never taken.
                if (wifiLock != null && wifiLock.isHeld()) {
                    wifiLock.release();
                }
            }
            return result;
        } else {
            return null;
        }
    }

    /**
     * Sends an intent for BROADCAST_CANCELLED with EXTRA_FROM_URI
     */
    private void broadcastCancelled(String uri, Intent originalIntent) {
        Intent broadcastIntent = new Intent()
                .setAction(BROADCAST_CANCELLED)
                .addCategory(Intent.CATEGORY_DEFAULT);
        if (originalIntent != null && originalIntent.getExtras() != null) {
            broadcastIntent.putExtras(originalIntent.getExtras());
        }
        broadcastIntent.putExtra(EXTRA_FROM_URI, uri);
        broadcastManager.sendBroadcast(broadcastIntent);
    }

    /**
     * Sends an intent for BROADCAST_ERROR with EXTRA_FROM_URI and EXTRA_ERROR_MESSAGE
     */
    private void broadcastError(String uri, String error, Intent originalIntent) {
        Intent broadcastIntent = new Intent()
                .setAction(BROADCAST_ERROR)
                .addCategory(Intent.CATEGORY_DEFAULT);
        if (originalIntent != null) {
            broadcastIntent.putExtras(originalIntent.getExtras());
        }
        broadcastIntent.putExtra(EXTRA_FROM_URI, uri);
        broadcastIntent.putExtra(EXTRA_ERROR_MESSAGE, error);
        broadcastManager.sendBroadcast(broadcastIntent);
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Every broadcast goes through this, so it must be set before any intent is handled.
        this.broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // This is set before super.onDestroy so a download still running on the worker thread sees
        // it.
        this.cancelled = true;
        if (progressListener != null) {
            progressListener.cancelled = true;
        }
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (ACTION_CANCEL.equals(intent.getAction())) {
            return;
        }
        this.cancelled = false;
        this.cancelReported = false;
        // These are written here on the worker thread and read by onStartCommand on the main
        // thread, which is why they are volatile.
        this.sourceUri = intent.getStringExtra(EXTRA_FROM_URI);
        // 0 means no timestamp and turns off the time check in onStartCommand.
        this.requestTimestamp = intent.getLongExtra(EXTRA_TIMESTAMP, 0);
        String filePath = intent.getStringExtra(EXTRA_TO_PATH);
        String acceptHeader = intent.getStringExtra(EXTRA_ACCEPT_HEADER);
        ArrayList<String> unacceptableMimeTypes = intent.getStringArrayListExtra(EXTRA_UNACCEPTABLE_MIME_TYPES);
        // Without EXTRA_OVERWRITE an existing file is replaced.
        boolean overwrite = intent.getBooleanExtra(EXTRA_OVERWRITE, true);
        if (sourceUri != null && filePath != null) {
            File result = downloadFile(sourceUri, filePath, acceptHeader, unacceptableMimeTypes, overwrite, intent);
            // The cancel flag is checked before the result. A download that finished after a
            // cancel reports CANCELLED rather than DOWNLOADED, once: a cancel request has reported
            // it already. A failed one sends both ERROR and CANCELLED.
            if (cancelled) {
                if (!cancelReported) {
                    this.broadcastCancelled(sourceUri, intent);
                }
            } else if (result != null) {
                this.onDownloadComplete(sourceUri, result.getAbsolutePath(), intent);
            }
        } else {
            // sourceUri may be null here, and the broadcast carries it as is.
            this.broadcastError(sourceUri, getString(R.string.error_invalid_parameters), intent);
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null) {
            String action = intent.getAction();
            // The cancel is handled here on the main thread because onHandleIntent only gets the
            // next intent after the current download returns.
            if (action != null && action.equals(ACTION_CANCEL)) {
                String requestUrl = intent.getStringExtra(EXTRA_FROM_URI);
                long requestTimestamp = intent.getLongExtra(EXTRA_TIMESTAMP, 0);
                // A timestamp of 0 on either side passes. Otherwise the cancel must be no older
                // than the running request: with a download stamped 1000, a cancel stamped 900 is
                // ignored and one stamped 1000 or later applies.
                boolean cancelTimeIsOK = requestTimestamp == 0 || this.requestTimestamp == 0 || requestTimestamp >= this.requestTimestamp;
                // A missing EXTRA_FROM_URI cancels whatever is running. An empty one never
                // matches.
                if (requestUrl == null || (requestUrl.length() > 0 && requestUrl.equals(this.sourceUri) && cancelTimeIsOK)) {
                    //Only cancel the download if the timestamp of the original download is not later than the time the cancellation was requested.
                    this.cancelled = true;
                    // The listener is flagged too, so its next onProgress returns true and tells
                    // the downloader to stop.
                    if (progressListener != null) {
                        progressListener.cancelled = true;
                    }
                    cancelReported = true;
                    broadcastCancelled(this.sourceUri, intent);
                    stopSelf();
                }
            }
        }
        // The cancel intent is still passed to super, so it is also queued for onHandleIntent, which skips it.
        return super.onStartCommand(intent, flags, startId);
    }

    /**
     * Sends an intent for BROADCAST_DOWNLOADED with EXTRA_FROM_URI and EXTRA_TO_PATH
     */
    private void onDownloadComplete(String url, String absoluteFilePath, Intent originalIntent) {
        Intent broadcastIntent = new Intent()
                .setAction(BROADCAST_DOWNLOADED)
                .addCategory(Intent.CATEGORY_DEFAULT);
        if (originalIntent != null) {
            broadcastIntent.putExtras(originalIntent.getExtras());
        }
        broadcastIntent.putExtra(EXTRA_FROM_URI, url);
        broadcastIntent.putExtra(EXTRA_TO_PATH, absoluteFilePath);
        broadcastManager.sendBroadcast(broadcastIntent); //Inform that the download has completed
    }

    /**
     * An implementation of {@link UrlDownloader.Listener} that notifies any local receivers of progress
     * for the file being downloaded, and tells the downloader to stop once the download has been cancelled.
     * The progress updates are sent per BROADCAST_PROGRESS with EXTRA_FROM_URI,
     * EXTRA_PROGRESS_BYTES, and EXTRA_TOTAL_BYTES.
     */
    private final class ProgressListener implements UrlDownloader.Listener {
        /**
         * the uri being downloaded
         */
        private String fromUri;

        /**
         * The total size of the file to be downloaded
         */
        private long totalBytes;

        /**
         * The original intent whose extras are forwarded into progress broadcasts
         */
        private Intent originalIntent;

        /**
         * Whether or not the download has been cancelled
         */
        volatile boolean cancelled;

        ProgressListener(String fromUri, Intent originalIntent) {
            this.fromUri = fromUri;
            this.originalIntent = originalIntent;
        }

        /**
         * This is 5% of totalBytes, with a floor of 2 MiB. 100 MiB gives 5 MiB, 10 MiB gives 2
         * MiB, and 0 before setTotalBytes gives 2 MiB. The double-to-int cast saturates at
         * Integer.MAX_VALUE instead of wrapping.
         */
        @Override
        public final int getBufferSize() {
            //5% of the total file size, but at least 2mb.
            return Math.max((int)((double)totalBytes*0.05d), 2*1024*1024);
        }

        @Override
        public final void setTotalBytes(long size) {
            totalBytes = size;
        }

        @Override
        public final boolean onProgress(long progressBytes) {
            // Once cancelled, no further PROGRESS broadcasts go out.
            if (!this.cancelled) {
                FileDownloader.this.onProgress(fromUri, progressBytes, totalBytes, originalIntent);
            }
            // Returning true asks the downloader to stop.
            return this.cancelled;
        }

    }

    /**
     * Sends an intent for BROADCAST_PROGRESS with EXTRA_FROM_URI, EXTRA_PROGRESS_BYTES, and EXTRA_TOTAL_BYTES
     */
    private void onProgress(String fromUri, long progressBytes, long totalBytes, Intent originalIntent) {
        Intent intent = new Intent()
            .setAction(FileDownloader.BROADCAST_PROGRESS)
            .addCategory(Intent.CATEGORY_DEFAULT);
        if (originalIntent != null) {
            intent.putExtras(originalIntent.getExtras());
        }
        intent.putExtra(FileDownloader.EXTRA_FROM_URI, fromUri);
        intent.putExtra(FileDownloader.EXTRA_PROGRESS_BYTES, progressBytes);
        intent.putExtra(FileDownloader.EXTRA_TOTAL_BYTES, totalBytes);
        broadcastManager.sendBroadcast(intent);
    }
}

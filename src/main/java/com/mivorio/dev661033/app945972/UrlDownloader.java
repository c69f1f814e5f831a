package com.mivorio.dev661033.app945972;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Collection;
import java.util.Locale;

/**
 * Downloads a url to a file with an HTTP GET. The body goes to a temporary file beside the
 * destination, renamed to it only when the whole body has arrived, so a partial file never counts
 * as downloaded.
 */
public final class UrlDownloader
{
    public interface Listener
    {
        /** The number of bytes between two progress reports. */
        int getBufferSize();

        /** The size of the body, 0 when the server does not tell it. */
        void setTotalBytes(long totalBytes);

        /** Bytes received so far, after every buffer and at the end; returning true stops the download. */
        boolean onProgress(long progressBytes);
    }

    /**
     * @throws IOException when the connection fails, the server answers with an error, the content
     *         type is one of unacceptableMimeTypes, or the file cannot be written
     */
    public static void download(String url, File to, String acceptHeader, Collection<String> unacceptableMimeTypes,
            Listener listener) throws IOException
    {
        HttpURLConnection connection = (HttpURLConnection)new URL(url).openConnection();
        File temp = new File(to.getPath() + ".part");
        boolean complete = false;
        try
        {
            if (acceptHeader != null)
            {
                connection.setRequestProperty("Accept", acceptHeader);
            }
            String contentType = connection.getContentType();
            String mimeType = contentType == null ? "" : contentType.split(";")[0].trim().toLowerCase(Locale.ROOT);
            if (unacceptableMimeTypes != null && unacceptableMimeTypes.contains(mimeType))
            {
                throw new IOException("Unacceptable content type " + mimeType + " from " + url);
            }
            listener.setTotalBytes(Math.max(connection.getContentLength(), 0));
            long step = listener.getBufferSize();
            long done = 0;
            long nextReport = step;
            boolean stopped = false;
            InputStream in = connection.getInputStream();
            OutputStream out = new FileOutputStream(temp);
            try
            {
                byte[] buffer = new byte[8192];
                for (int count; !stopped && (count = in.read(buffer)) != -1; )
                {
                    out.write(buffer, 0, count);
                    done += count;
                    if (done >= nextReport)
                    {
                        nextReport = done + step;
                        stopped = listener.onProgress(done);
                    }
                }
            }
            finally
            {
                out.close();
                in.close();
            }
            if (!stopped && !listener.onProgress(done))
            {
                if (!temp.renameTo(to))
                {
                    throw new IOException("Unable to rename " + temp + " to " + to);
                }
                complete = true;
            }
        }
        finally
        {
            connection.disconnect();
            if (!complete)
            {
                temp.delete();
            }
        }
    }
}

/*
 * Runs as an InfoTask with the stream url as its only parameter. doInBackground downloads the
 * status page and parses its fields into an AudioResult. The base class hands that result, or
 * null, to the listener on the main thread.
 */
package com.mivorio.dev661033.app945972;

import android.text.Html;
import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Reads a live stream's SHOUTCAST status page, /7.html on the stream's server, whose body is
 * "current listeners,stream status,peak listeners,max listeners,unique listeners,bitrate,song
 * title". Null when the page can't be had or read.
 */
public class HtmlFetchTask extends InfoTask<String>
{
    public HtmlFetchTask(Listener listener)
    {
        super(listener);
    }

    @Override
    protected AudioResult doInBackground(String... streamUrls)
    {
        try
        {
            HttpURLConnection connection = (HttpURLConnection)new URL(new URL(streamUrls[0]), "/7.html").openConnection();
            // SHOUTCAST answers other clients with the stream itself.
            connection.setRequestProperty("User-Agent", "Mozilla/5.0");
            ByteArrayOutputStream page = new ByteArrayOutputStream();
            try (InputStream in = connection.getInputStream())
            {
                byte[] buffer = new byte[4096];
                // A cancel stops reading early. The base class never reports a cancelled task's
                // result.
                for (int n; (n = in.read(buffer))>0 && !isCancelled(); )
                {
                    page.write(buffer, 0, n);
                }
            }
            finally
            {
                connection.disconnect();
            }
            // fromHtml strips the page's tags. The limit of 7 keeps any commas in the song title
            // inside the last field, so "3,1,5,100,4,128,A, B" gives the title "A, B".
            String[] fields = Html.fromHtml(page.toString("UTF-8")).toString().trim().split(",", 7);
            // Fewer than seven fields leaves no title to read, so the page is refused before any
            // number is parsed.
            if (fields.length<7)
            {
                return null;
            }
            AudioResult result = new AudioResult();
            result.currentListeners = Integer.parseInt(fields[0].trim());
            result.streamStatus = Integer.parseInt(fields[1].trim());
            result.peakListeners = Integer.parseInt(fields[2].trim());
            result.maxListeners = Integer.parseInt(fields[3].trim());
            result.uniqueListeners = Integer.parseInt(fields[4].trim());
            result.bitrate = Integer.parseInt(fields[5].trim());
            result.songTitle = fields[6].trim();
            return result;
        }
        catch (Exception e)
        {
            return null;
        }
    }
}

package com.mivorio.dev661033.app945972;

import android.content.Context;
import android.content.res.Resources;
import android.util.Xml;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InterruptedIOException;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

/**
 * The tracks of a list screen, with a cursor on the current one. A PlaylistExpander builds it from
 * the screen's resource arrays, fetching the podcast feeds they name; a PlaylistLoader saves it to
 * an app-private file and reads it back.
 */
public class Playlist
{
    public enum RepeatMode
    {
        OFF,
        ONE_TRACK,
        ALL_TRACKS
    }

    public enum ShuffleMode
    {
        SEQUENTIAL,
        SHUFFLE
    }

    public enum ExpandMode
    {
        MANUAL,
        AUTOMATIC
    }

    public enum AdvanceMode
    {
        MANUAL
    }

    public String id;
    public String title;
    /** The assets folder of the ASSET tracks. */
    public String folder;
    public RepeatMode repeatMode = RepeatMode.OFF;
    public ShuffleMode shuffleMode = ShuffleMode.SEQUENTIAL;
    public AudioService.PlaybackState playerState = AudioService.PlaybackState.Stopped;
    /** The episode screen of the tracks. */
    public String ownerClassName;
    /** The list screen's name, the first part of the id: its episode screen's name contains it. */
    public String ownerName;
    /** Playback position in the current track, in milliseconds. */
    public int currentPosition;
    public String description;
    public String author;
    public String imageUrl;
    public String link;
    public String album;
    public String genre;
    public String mediaType;
    public String parentId;
    public String sourcePath;
    /** The resource arrays the tracks were made from. */
    public String[] files;
    public String[] titles;
    public String[] descriptions;
    public String[] trackTypes;

    private final List<AudioItem> items;
    private int currentIndex = -1;

    Playlist(String id, String title, List<AudioItem> items)
    {
        this.id = id;
        this.title = title;
        this.items = items;
    }

    /** Whether the resource arrays name a podcast feed, which only a playlist manager expands. */
    public static boolean isExpandable(Context context, int typesId, int filesId)
    {
        Resources res = context.getResources();
        String[] types = res.getStringArray(typesId);
        int count = Math.min(types.length, res.getStringArray(filesId).length);
        for (int i = 0; i<count; i++)
        {
            if (AudioItem.TrackType.FEED.name().equalsIgnoreCase(types[i]))
            {
                return true;
            }
        }
        return false;
    }

    /** Nothing to bring in step: a playlist holds all its state itself. */
    public static void sync()
    {
    }

    public int size()
    {
        return items.size();
    }

    /** Null for an index outside the playlist. */
    public AudioItem getItem(int index)
    {
        return isValidIndex(index) ? items.get(index) : null;
    }

    /** -1 when no track is current. */
    public int getCurrentIndex()
    {
        return currentIndex;
    }

    public AudioItem getCurrentItem()
    {
        return getItem(currentIndex);
    }

    public void setCurrentIndex(int index)
    {
        currentIndex = index;
    }

    public boolean isValidIndex(int index)
    {
        return index>=0 && index<items.size();
    }

    public boolean isCurrentIndex(int index)
    {
        return index==currentIndex;
    }

    public String urlAt(int index)
    {
        AudioItem item = getItem(index);
        return item!=null ? item.url : null;
    }

    /** The index of this very item, -1 when absent. */
    public int indexOf(AudioItem item)
    {
        return items.indexOf(item);
    }

    /** The index of the first track with this url, -1 when absent. */
    public int indexOf(String url)
    {
        for (int i = 0; i<items.size(); i++)
        {
            if (items.get(i).url.equals(url))
            {
                return i;
            }
        }
        return -1;
    }

    /** Same id: the same list, possibly loaded or expanded again. */
    public boolean isSamePlaylist(Playlist other)
    {
        return other!=null && id!=null && id.equals(other.id);
    }

    /** The very same object. */
    public boolean sameAs(Object other)
    {
        return this==other;
    }

    /** Moves the cursor back, to the last track from the first one when repeating all tracks. */
    public void previous()
    {
        if (currentIndex>0)
        {
            currentIndex--;
        }
        else if (repeatMode==RepeatMode.ALL_TRACKS && !items.isEmpty())
        {
            currentIndex = items.size()-1;
        }
    }

    /** Moves the cursor on, to the first track from the last one when repeating all tracks. */
    public void next(AdvanceMode mode)
    {
        if (currentIndex+1<items.size())
        {
            currentIndex++;
        }
        else if (repeatMode==RepeatMode.ALL_TRACKS && !items.isEmpty())
        {
            currentIndex = 0;
        }
    }

    /** Puts the tracks in a random order; the current track stays current. */
    public void shuffle()
    {
        AudioItem current = getCurrentItem();
        Collections.shuffle(items);
        if (current!=null)
        {
            currentIndex = items.indexOf(current);
        }
    }

    /**
     * Saves a playlist to an app-private JSON file and reads one back in two steps: load reads the
     * save time into timestamp, createPlaylist the tracks. Setting cancelMode stops either.
     */
    public static class PlaylistLoader
    {
        public enum CancelMode
        {
            CANCEL
        }

        public volatile CancelMode cancelMode;
        /** When the file read by load was saved, in milliseconds since the epoch. */
        public long timestamp;

        private final Playlist playlist;
        private JSONObject saved;
        private volatile boolean loading;
        private volatile boolean saving;
        private volatile boolean failed;

        public PlaylistLoader()
        {
            this(null);
        }

        /** A loader that saves this playlist. */
        public PlaylistLoader(Playlist playlist)
        {
            this.playlist = playlist;
        }

        /**
         * Reads the file and its save time. Throws FileNotFoundException when there is no such
         * file; a file that holds no saved playlist makes the loader fail.
         */
        public void load(Context context, String file) throws IOException
        {
            loading = true;
            try (InputStream in = context.openFileInput(file))
            {
                ByteArrayOutputStream text = new ByteArrayOutputStream();
                byte[] buffer = new byte[8192];
                for (int n; !isCancelled() && (n = in.read(buffer))>0; )
                {
                    text.write(buffer, 0, n);
                }
                if (!isCancelled())
                {
                    saved = new JSONObject(text.toString("UTF-8"));
                    timestamp = saved.getLong("timestamp");
                }
            }
            catch (JSONException e)
            {
                failed = true;
            }
            finally
            {
                loading = false;
            }
        }

        /** The playlist read by load; null when it is cancelled or the file is not a playlist. */
        public Playlist createPlaylist(Context context) throws IOException
        {
            loading = true;
            try
            {
                if (saved==null)
                {
                    return null;
                }
                JSONArray tracks = saved.getJSONArray("items");
                List<AudioItem> items = new ArrayList<>();
                for (int i = 0; i<tracks.length(); i++)
                {
                    if (isCancelled())
                    {
                        return null;
                    }
                    JSONObject t = tracks.getJSONObject(i);
                    items.add(new AudioItem(t.getString("url"), t.optString("title", null), t.optString("description", null),
                            t.optString("artist", null), t.optString("album", null), t.optString("date", null),
                            t.optString("genre", null), t.optInt("duration"), AudioItem.TrackType.valueOf(t.getString("type"))));
                }
                Playlist p = new Playlist(saved.optString("id", null), saved.optString("title", null), items);
                p.folder = saved.optString("folder", null);
                p.repeatMode = RepeatMode.valueOf(saved.getString("repeatMode"));
                p.shuffleMode = ShuffleMode.valueOf(saved.getString("shuffleMode"));
                p.ownerClassName = saved.optString("ownerClassName", null);
                p.ownerName = saved.optString("ownerName", null);
                p.currentIndex = saved.getInt("currentIndex");
                p.currentPosition = saved.getInt("currentPosition");
                p.description = saved.optString("description", null);
                p.author = saved.optString("author", null);
                p.imageUrl = saved.optString("imageUrl", null);
                p.link = saved.optString("link", null);
                p.album = saved.optString("album", null);
                p.genre = saved.optString("genre", null);
                p.mediaType = saved.optString("mediaType", null);
                p.parentId = saved.optString("parentId", null);
                p.sourcePath = saved.optString("sourcePath", null);
                p.files = strings(saved.optJSONArray("files"));
                p.titles = strings(saved.optJSONArray("titles"));
                p.descriptions = strings(saved.optJSONArray("descriptions"));
                p.trackTypes = strings(saved.optJSONArray("trackTypes"));
                return p;
            }
            catch (JSONException|IllegalArgumentException e)
            {
                failed = true;
                return null;
            }
            finally
            {
                loading = false;
            }
        }

        /** Writes the playlist with the current time; a cancel stops it with an IOException. */
        public void save(Context context, String file) throws IOException
        {
            saving = true;
            try
            {
                JSONArray tracks = new JSONArray();
                for (AudioItem item : playlist.items)
                {
                    if (isCancelled())
                    {
                        throw new InterruptedIOException("Saving " + file + " was cancelled");
                    }
                    tracks.put(new JSONObject().put("url", item.url).put("title", item.title)
                            .put("description", item.description).put("artist", item.artist).put("album", item.album)
                            .put("date", item.date).put("genre", item.genre).put("duration", item.duration)
                            .put("type", item.type.name()));
                }
                JSONObject json = new JSONObject().put("timestamp", System.currentTimeMillis()).put("id", playlist.id)
                        .put("title", playlist.title).put("folder", playlist.folder)
                        .put("repeatMode", playlist.repeatMode.name()).put("shuffleMode", playlist.shuffleMode.name())
                        .put("ownerClassName", playlist.ownerClassName).put("ownerName", playlist.ownerName)
                        .put("currentIndex", playlist.currentIndex).put("currentPosition", playlist.currentPosition)
                        .put("description", playlist.description).put("author", playlist.author)
                        .put("imageUrl", playlist.imageUrl).put("link", playlist.link).put("album", playlist.album)
                        .put("genre", playlist.genre).put("mediaType", playlist.mediaType)
                        .put("parentId", playlist.parentId).put("sourcePath", playlist.sourcePath)
                        .put("files", json(playlist.files)).put("titles", json(playlist.titles))
                        .put("descriptions", json(playlist.descriptions)).put("trackTypes", json(playlist.trackTypes))
                        .put("items", tracks);
                try (OutputStream out = context.openFileOutput(file, Context.MODE_PRIVATE))
                {
                    out.write(json.toString().getBytes("UTF-8"));
                }
            }
            catch (JSONException e)
            {
                failed = true;
                throw new IOException(e);
            }
            finally
            {
                saving = false;
            }
        }

        public boolean hasFailed()
        {
            return failed;
        }

        public boolean isCancelled()
        {
            return cancelMode==CancelMode.CANCEL;
        }

        public boolean isLoading()
        {
            return loading;
        }

        public boolean isSaving()
        {
            return saving;
        }

        private static JSONArray json(String[] values)
        {
            return values!=null ? new JSONArray(Arrays.asList(values)) : null;
        }

        private static String[] strings(JSONArray array)
        {
            if (array==null)
            {
                return null;
            }
            String[] values = new String[array.length()];
            for (int i = 0; i<values.length; i++)
            {
                values[i] = array.optString(i, null);
            }
            return values;
        }
    }

    /**
     * Builds a playlist from a screen's four parallel resource arrays. A FEED entry is fetched over
     * HTTP and read as RSS 2.0: one REMOTE track per item with an enclosure. Every other entry is
     * one track of its type. The metadata fields are handed on to the playlist; author, album and
     * genre are also the tracks' defaults.
     */
    public static class PlaylistExpander
    {
        private static final String ITUNES = "http://www.itunes.com/dtds/podcast-1.0.dtd";
        private static final List<String> ITEM_TEXTS = Arrays.asList("title", "description", "pubDate", "author",
                "itunes:author", "itunes:duration");

        /** Becomes Playlist.id; its first part, up to a '/', becomes Playlist.ownerName. */
        public String id;
        public String title;
        /** The episode screen of the tracks: becomes Playlist.ownerClassName. */
        public String itemClassName;
        public ExpandMode expandMode = ExpandMode.MANUAL;
        public ShuffleMode shuffleMode = ShuffleMode.SEQUENTIAL;
        public RepeatMode repeatMode = RepeatMode.OFF;
        public int currentIndex = -1;
        public int currentPosition;
        public String description;
        public String author;
        public String imageUrl;
        public String link;
        public String album;
        public String genre;
        public String folder;
        public String mediaType;
        public String parentId;
        public String sourcePath;
        public String[] files;
        public String[] titles;
        public String[] descriptions;
        public String[] trackTypes;

        private final List<AudioItem> items = new ArrayList<>();
        private volatile boolean started;
        private volatile boolean running;
        private volatile boolean cancelled;
        private volatile boolean failed;
        private volatile HttpURLConnection connection;

        public PlaylistExpander(String id, String title)
        {
            this.id = id;
            this.title = title;
        }

        /** The lists start with their own context and set the id and modes as fields. */
        public PlaylistExpander(Context context)
        {
            this(null, null);
        }

        /** expand() over the arrays with these resource ids. */
        public PlaylistExpander addTracks(Context context, int filesId, int titlesId, int descriptionsId, int typesId)
        {
            Resources res = context.getResources();
            return expand(res.getStringArray(filesId), res.getStringArray(titlesId), res.getStringArray(descriptionsId),
                    res.getStringArray(typesId));
        }

        /**
         * Adds the tracks of these arrays; blocks while a feed is fetched. A feed that can't be
         * fetched or read makes the expansion fail.
         */
        public PlaylistExpander expand(String[] files, String[] titles, String[] descriptions, String[] types)
        {
            this.files = files;
            this.titles = titles;
            this.descriptions = descriptions;
            this.trackTypes = types;
            started = true;
            running = true;
            try
            {
                for (int i = 0; i<files.length && !cancelled; i++)
                {
                    AudioItem.TrackType type = AudioItem.TrackType.valueOf(types[i].toUpperCase(Locale.US));
                    if (type==AudioItem.TrackType.FEED)
                    {
                        readFeed(files[i]);
                    }
                    else
                    {
                        items.add(new AudioItem(files[i], titles[i], descriptions[i], author, album, null, genre, 0, type));
                    }
                }
            }
            catch (IOException|XmlPullParserException e)
            {
                failed = true;
            }
            catch (NullPointerException e)
            {
                // The JDK's HttpURLConnection can throw this when cancel() disconnects it while it
                // is sending the request or reading the answer's headers.
                if (!cancelled)
                {
                    throw e;
                }
                failed = true;
            }
            finally
            {
                running = false;
                connection = null;
            }
            return this;
        }

        private void readFeed(String url) throws IOException, XmlPullParserException
        {
            HttpURLConnection feed = (HttpURLConnection)new URL(url).openConnection();
            connection = feed;
            if (cancelled)
            {
                return;
            }
            try (InputStream in = feed.getInputStream())
            {
                XmlPullParser parser = Xml.newPullParser();
                parser.setFeature(XmlPullParser.FEATURE_PROCESS_NAMESPACES, true);
                parser.setInput(in, null);
                // The text of the current item's elements by name; null outside an item.
                Map<String, String> item = null;
                for (int event = parser.next(); event!=XmlPullParser.END_DOCUMENT && !cancelled; event = parser.next())
                {
                    // Plain RSS names, and "itunes:" ones: other namespaces are not read.
                    String name = "".equals(parser.getNamespace()) ? parser.getName()
                            : ITUNES.equals(parser.getNamespace()) ? "itunes:" + parser.getName() : null;
                    boolean start = event==XmlPullParser.START_TAG;
                    if (start && "item".equals(name))
                    {
                        item = new HashMap<>();
                    }
                    else if (start && item!=null && "enclosure".equals(name))
                    {
                        item.put(name, parser.getAttributeValue(null, "url"));
                    }
                    else if (start && item!=null && ITEM_TEXTS.contains(name))
                    {
                        item.put(name, parser.nextText());
                    }
                    else if (event==XmlPullParser.END_TAG && item!=null && "item".equals(name))
                    {
                        String artist = item.containsKey("itunes:author") ? item.get("itunes:author")
                                : item.containsKey("author") ? item.get("author") : author;
                        if (item.get("enclosure")!=null)
                        {
                            items.add(new AudioItem(item.get("enclosure"), item.get("title"), item.get("description"), artist,
                                    album, item.get("pubDate"), genre, seconds(item.get("itunes:duration")),
                                    AudioItem.TrackType.REMOTE));
                        }
                        item = null;
                    }
                }
            }
            finally
            {
                feed.disconnect();
            }
        }

        /** itunes:duration: seconds, or [h:]m:s; 0 when missing or unreadable. */
        private static int seconds(String text)
        {
            int seconds = 0;
            try
            {
                for (String part : (text!=null ? text.trim().split(":") : new String[0]))
                {
                    seconds = seconds*60+Integer.parseInt(part.trim());
                }
            }
            catch (NumberFormatException e)
            {
                return 0;
            }
            return seconds;
        }

        /** The playlist of the tracks added so far; null when an expansion failed. */
        public Playlist build()
        {
            if (failed)
            {
                return null;
            }
            Playlist playlist = new Playlist(id, title, new ArrayList<>(items));
            playlist.ownerClassName = itemClassName;
            playlist.ownerName = id!=null ? id.split("/")[0] : null;
            playlist.repeatMode = repeatMode;
            playlist.shuffleMode = shuffleMode;
            playlist.currentIndex = playlist.isValidIndex(currentIndex) ? currentIndex : -1;
            playlist.currentPosition = currentPosition;
            playlist.description = description;
            playlist.author = author;
            playlist.imageUrl = imageUrl;
            playlist.link = link;
            playlist.album = album;
            playlist.genre = genre;
            playlist.folder = folder;
            playlist.mediaType = mediaType;
            playlist.parentId = parentId;
            playlist.sourcePath = sourcePath;
            playlist.files = files;
            playlist.titles = titles;
            playlist.descriptions = descriptions;
            playlist.trackTypes = trackTypes;
            return playlist;
        }

        /** Stops a running expansion, breaking off a feed being fetched. */
        public void cancel()
        {
            cancelled = true;
            HttpURLConnection feed = connection;
            if (feed!=null)
            {
                feed.disconnect();
            }
        }

        public boolean isCancelled()
        {
            return cancelled;
        }

        /** Not started yet. */
        public boolean isPending()
        {
            return !started && !cancelled;
        }

        public boolean isRunning()
        {
            return running;
        }
    }
}

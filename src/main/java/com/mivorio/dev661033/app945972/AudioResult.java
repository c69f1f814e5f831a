package com.mivorio.dev661033.app945972;

/**
 * Track info of a live stream, read from its SHOUTCAST status page. A file lookup answers with
 * empty(), which the lists compare by identity.
 */
public class AudioResult
{
    private static final AudioResult EMPTY = new AudioResult();

    public int bitrate;
    public int currentListeners;
    public int uniqueListeners;
    public int peakListeners;
    public int maxListeners;
    /** 0 = offline. */
    public int streamStatus;
    /** Set by the lookup that fills this result. */
    String songTitle = "";

    public static AudioResult empty()
    {
        return EMPTY;
    }

    public String getSongTitle()
    {
        return songTitle;
    }
}

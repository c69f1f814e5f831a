package com.mivorio.dev661033.app945972;

/**
 * How a podcast episode is played: streamed from its url, or downloaded first. The names are the
 * values of the DEFAULT_PLAY_MODE preference.
 */
public enum PlayMode
{
    STREAM,
    DOWNLOAD
}

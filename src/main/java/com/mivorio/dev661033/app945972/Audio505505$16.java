/*
 * Passes a metadata load result for one AudioItem back to its Audio505505 activity.
 */
package com.mivorio.dev661033.app945972;

final class Audio505505$16
implements MetadataTask.LoadListener {
    final AudioItem item;
    final Audio505505 activity;

    Audio505505$16(Audio505505 audio505505, AudioItem audioItem) {
        this.activity = audio505505;
        this.item = audioItem;
    }

    @Override
    public final void onLoaded(ShoutcastInfo shoutcastInfo) {
        Audio505505.access$3300(this.activity, this.item, shoutcastInfo);
    }

    @Override
    public final void onError(String message, int code) {
        // Only codes -3 and -1 fall through to store the message; any other code returns and
        // leaves metadataError as it was.
        switch (code) {
            default: {
                return;
            }
            case -3: 
            case -1: 
        }
        this.activity.metadataError = message;
    }
}

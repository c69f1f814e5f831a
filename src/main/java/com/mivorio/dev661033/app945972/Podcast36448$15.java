/*
 * Listens for one track's fetch result: results go to the owner through access$2700 together with
 * the stored track. Error codes -3 and -1 store the message in owner.trackInfoError; -2 and any
 * other code are ignored.
 */
package com.mivorio.dev661033.app945972;

final class Podcast36448$15 implements HtmlFetchTask.DownloadListener {
    final Podcast36448 owner;
    final AudioItem track;

    Podcast36448$15(Podcast36448 podcast36448, AudioItem audioItem) {
        this.owner = podcast36448;
        this.track = audioItem;
    }

    @Override
    public final void onResult(AudioResult audioResult) {
        Podcast36448.access$2700(this.owner, this.track, audioResult);
    }

    @Override
    public final void onError(String str, int i) {
        switch (i) {
            case -3:
            case -1:
                this.owner.trackInfoError = str;
                return;
            case -2:
            default:
                return;
        }
    }
}

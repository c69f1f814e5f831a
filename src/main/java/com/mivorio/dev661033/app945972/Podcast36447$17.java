/*
 * Shows the same track-info dialog as the info listener, but with only the item's title and
 * description, clearing artist, album, year and the shoutcast field. Unlike the listener, it calls
 * access$4900 before filling the fields.
 */
package com.mivorio.dev661033.app945972;

final class Podcast36447$17 implements Runnable {
  final Podcast36447 this$0;
  final AudioItem val$item;

  Podcast36447$17(Podcast36447 paramPodcast36447, AudioItem paramAudioItem) {
    this$0 = paramPodcast36447;
    val$item = paramAudioItem;
  }

  @Override
  public final void run() {
    this$0.removeDialog(3);
    Podcast36447.access$4700(this$0);
    Podcast36447.access$4900(this$0);
    this$0.trackInfoTitle = val$item.title;
    this$0.trackInfoArtist = "";
    this$0.trackInfoAlbum = "";
    this$0.trackInfoYear = "";
    this$0.trackInfoShoutcast = "";
    this$0.trackInfoDescription = val$item.description;
    Podcast36447.access$4500(this$0);
    this$0.trackInfoVisible = true;
    this$0.showDialog(2);
  }
}

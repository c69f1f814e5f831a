/*
 * Fills the owning Podcast36447's track-info fields when info for one audio item arrives, then
 * shows dialog 2. Title and description come from the item itself; artist, album and year come
 * from the loaded TrackInfo, or become empty strings when it is null.
 */
package com.mivorio.dev661033.app945972;

final class Podcast36447$16 implements InfoListener {
  final Podcast36447 this$0;
  final AudioItem val$item;

  Podcast36447$16(Podcast36447 paramPodcast36447, AudioItem paramAudioItem) {
    this$0 = paramPodcast36447;
    val$item = paramAudioItem;
  }

  @Override
  public final void onInfoLoaded(TrackInfo paramTrackInfo) {
    // Dialog 3 is removed before dialog 2 is shown with the new fields.
    this$0.removeDialog(3);
    Podcast36447.access$4700(this$0);
    this$0.trackInfoTitle = val$item.title;
    if (paramTrackInfo != null) {
      this$0.trackInfoArtist = paramTrackInfo.artist;
      this$0.trackInfoAlbum = paramTrackInfo.album;
      this$0.trackInfoYear = paramTrackInfo.year;
    } else {
      this$0.trackInfoArtist = "";
      this$0.trackInfoAlbum = "";
      this$0.trackInfoYear = "";
    }
    this$0.trackInfoShoutcast = "";
    this$0.trackInfoDescription = val$item.description;
    Podcast36447.access$4500(this$0);
    this$0.trackInfoVisible = true;
    Podcast36447.access$4900(this$0);
    this$0.showDialog(2);
  }
}

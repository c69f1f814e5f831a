/*
 * Receives the result of loading one audio item and passes a success, with that item, to the
 * owning Podcast36447 through access$2700.
 */
package com.mivorio.dev661033.app945972;

final class Podcast36447$15 implements AudioLoader.LoadListener {
  final Podcast36447 this$0;
  final AudioItem val$item;

  Podcast36447$15(Podcast36447 paramPodcast36447, AudioItem paramAudioItem) {
    this$0 = paramPodcast36447;
    val$item = paramAudioItem;
  }

  @Override
  public final void onLoaded(AudioResult paramAudioResult) {
    Podcast36447.access$2700(this$0, val$item, paramAudioResult);
  }

  @Override
  public final void onError(String html, int errorCode) {
    // Only error codes -3 and -1 keep the HTML in lastBadHtml; other errors are dropped.
    if ((errorCode == -3) || (errorCode == -1)) {
      this$0.lastBadHtml = html;
    }
  }
}

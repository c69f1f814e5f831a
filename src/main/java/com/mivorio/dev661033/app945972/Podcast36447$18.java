/*
 * Removes dialog 3 and shows the unable_to_get_track_info string as a long toast.
 */
package com.mivorio.dev661033.app945972;

import android.widget.Toast;

final class Podcast36447$18 implements Runnable {

  final Podcast36447 outer;

  Podcast36447$18(Podcast36447 outer) {
    this.outer = outer;
  }

  @Override
  public final void run() {
    outer.removeDialog(3);
    Toast.makeText(outer, R.string.unable_to_get_track_info, 1).show();
  }
}

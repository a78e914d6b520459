/*
 * Click handler for the camera glyph; it starts a picture save through DrawOnTop.takePicture.
 */
package net.elverio.vision.alienview;

import android.view.View;

final class CaptureListener implements View.OnClickListener {
  final DrawOnTop drawView;

  CaptureListener(DrawOnTop view) {
    drawView = view;
  }

  @Override
  public final void onClick(View v) {
    drawView.takePicture();
  }
}

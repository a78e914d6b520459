/*
 * Click handler for a filter glyph. It switches DrawOnTop to that filter, highlights it and plays
 * sound 0, and ignores a click on the filter already active.
 */
package net.elverio.vision.alienview;

import android.view.View;

final class FilterClickListener implements View.OnClickListener {
  final DrawOnTop drawView;
  int filterId;

  public FilterClickListener(DrawOnTop view, GlyphButton button) {
    drawView = view;
    // The id is copied here, so setFilterId must be called before the listener is created.
    filterId = button.getFilterId();
  }

  @Override
  public final void onClick(View view) {
    if (drawView.effectMode != filterId) {
      drawView.effectMode = filterId;
      drawView.overlay.selectButton(filterId);
      drawView.soundPrefs.playSound(0);
    }
  }
}

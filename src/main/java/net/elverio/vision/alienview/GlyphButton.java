/*
 * A clickable image that ButtonOverlay draws into a movable rectangle, hit-tests against touch
 * points and fires when touched. The drawn alpha and colour filter go straight to the wrapped
 * image.
 */
package net.elverio.vision.alienview;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.ColorFilter;
import android.graphics.PixelFormat;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.view.View;

/**
 * A button drawn from a glyph image into bounds. ButtonOverlay places it and fires it on a hit;
 * color is the tint the overlay uses when this button is selected.
 */
final class GlyphButton extends Drawable {
  final Drawable image;
  final int width, height;
  final int color;
  final Rect bounds;
  int filterId;
  private View.OnClickListener listener;
  private boolean enabled = true;

  GlyphButton(Context context, int drawableId, int color) {
    // mutate gives this button its own drawable state, so alpha or colour filter set on one button
    // does not show on other drawables loaded from the same resource.
    image = context.getResources().getDrawable(drawableId).mutate();
    width = image.getIntrinsicWidth();
    height = image.getIntrinsicHeight();
    this.color = color;
    // Bounds start at the image's intrinsic size at the origin; the overlay moves this same Rect,
    // and draw and contains both read it.
    bounds = new Rect(0, 0, width, height);
  }

  void setFilterId(int id) {
    filterId = id;
  }

  int getFilterId() {
    return filterId;
  }

  void setOnClickListener(View.OnClickListener l) {
    listener = l;
  }

  void setEnabled(boolean enabled) {
    this.enabled = enabled;
  }

  boolean contains(int x, int y) {
    return bounds.contains(x, y);
  }

  void fire() {
    if (enabled) {
      // A listener must be set before an enabled button is fired; no View is passed to it.
      listener.onClick(null);
    }
  }

  @Override
  public void draw(Canvas canvas) {
    // Bounds are pushed into the image on every draw, so moving the Rect takes effect on the next
    // frame.
    image.setBounds(bounds);
    image.draw(canvas);
  }

  @Override
  public void setAlpha(int alpha) {
    image.setAlpha(alpha);
  }

  @Override
  public void setColorFilter(ColorFilter filter) {
    image.setColorFilter(filter);
  }

  @Override
  public int getOpacity() {
    return PixelFormat.TRANSLUCENT;
  }
}

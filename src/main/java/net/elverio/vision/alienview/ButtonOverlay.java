/*
 * Draws a column of GlyphButtons, plus any child overlays on top of them, as one Drawable. Each
 * added button is placed under the previous one. layoutButtons right-aligns the buttons once the
 * width is known. hitTest finds the button under a touch, fires it and returns its filter id, or
 * -1 when nothing is hit. selectButton marks the chosen button by tinting everything in its colour
 * and leaving it brighter than the rest.
 */
package net.elverio.vision.alienview;

import android.graphics.Canvas;
import android.graphics.ColorFilter;
import android.graphics.PixelFormat;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffColorFilter;
import android.graphics.drawable.Drawable;

import java.util.Vector;

public final class ButtonOverlay extends Drawable {
  private final Vector<GlyphButton> buttons;
  private Vector<ButtonOverlay> childOverlays = null;
  /**
   * Top edge for the next added button: the running sum of the heights added so far.
   */
  private int layoutY = 0;
  private int buttonCount = 0;

  public ButtonOverlay() {
    super();
    buttons = new Vector<GlyphButton>();
  }

  public void addChild(ButtonOverlay overlay) {
    if (childOverlays == null) {
      childOverlays = new Vector<ButtonOverlay>();
    }
    childOverlays.add(overlay);
  }

  public void addButton(GlyphButton button) {
    buttons.add(button);

    // Buttons stack downward. For heights 64 and 64, the first spans 0 to 64 and the second 64 to
    // 128.
    button.bounds.top = layoutY;
    button.bounds.bottom = layoutY + button.height;
    layoutY += button.height;
    buttonCount++;
  }

  public void layoutButtons(int width) {
    for (GlyphButton button : buttons) {
      // Sets only the horizontal bounds, pinning each button to the right edge; the vertical
      // bounds come from addButton. DrawOnTop calls this from onSizeChanged.
      button.bounds.right = width;
      button.bounds.left = width - button.width;
    }
  }

  @Override
  public void draw(Canvas canvas) {
    // Children are drawn after this overlay's own buttons, so they appear above them.
    for (GlyphButton button : buttons) {
      button.draw(canvas);
    }
    if (childOverlays != null) {
      for (ButtonOverlay overlay : childOverlays) {
        overlay.draw(canvas);
      }
    }
  }

  @Override
  public int getOpacity() {
    return PixelFormat.UNKNOWN;
  }

  @Override
  public void setAlpha(int alpha) {
    // Reaches only this overlay's own buttons; selectButton sets the alpha on child overlays
    // separately.
    for (GlyphButton button : buttons) {
      button.setAlpha(alpha);
    }
  }

  @Override
  public void setColorFilter(ColorFilter filter) {
    for (GlyphButton button : buttons) {
      button.setColorFilter(filter);
    }
  }

  public int hitTest(float x, float y) {
    int finalX = (int) x;
    int finalY = (int) y;

    // An overlay with no buttons of its own returns -1 without checking its children. Own buttons
    // are tested before child buttons, each in insertion order, and the first match wins.
    if (buttonCount != 0) {
      for (GlyphButton button : buttons) {
        if (button.contains(finalX, finalY)) {
          button.fire();
          return button.filterId;
        }
      }
      if (childOverlays != null) {
        for (ButtonOverlay overlay : childOverlays) {
          // Only the direct children's own buttons are checked, not their children's.
          for (GlyphButton child : overlay.buttons) {
            if (child.contains(finalX, finalY)) {
              child.fire();
              return child.filterId;
            }
          }
        }
      }
    }

    return -1;
  }

  public void selectButton(int filterId) {
    try {
      // The filter id is used as a position in this overlay's list, so ids must match the order in
      // which buttons were added. An id past the end leaves every button unchanged.
      GlyphButton selectedButton = buttons.elementAt(filterId);

      // MULTIPLY tints every button, including the children's, by the selected colour. All are
      // dimmed to alpha 95, and then the selected button alone is raised to 191.
      ColorFilter filter = new PorterDuffColorFilter(selectedButton.color,
          PorterDuff.Mode.MULTIPLY);
      for (GlyphButton button : buttons) {
        button.setAlpha(95);
        button.setColorFilter(filter);
      }

      if (childOverlays != null) {
        for (ButtonOverlay overlay : childOverlays) {
          overlay.setAlpha(95);
          overlay.setColorFilter(filter);
        }
      }

      selectedButton.setAlpha(191);
    } catch (ArrayIndexOutOfBoundsException e) {
      // No button at this index
    }
  }
}

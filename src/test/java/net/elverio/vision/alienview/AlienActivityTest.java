/*
 * Drives AlienActivity through Robolectric and checks what the user sees: the view stack it
 * builds, filter buttons and taps that change the effect, the crank that opens the options menu,
 * the about screen and its back routes, and the sound switch that survives a restart. Private
 * fields and the window's panel state are read by reflection, because the overlay buttons and
 * prepared menu are not reachable through public calls.
 */
package net.elverio.vision.alienview;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.text.style.URLSpan;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MotionEvent;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.TextView;
import java.util.List;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowSoundPool;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

/** The activity's jobs, with Robolectric as the host that starts it, delivers touches and opens menus. */
@RunWith(RobolectricTestRunner.class)
public class AlienActivityTest {

  static DrawOnTop drawView(AlienActivity activity) {
    ViewGroup content = activity.findViewById(android.R.id.content);
    // The content's first child is the camera preview, which holds the overlay view drawn over it.
    return ((CameraPreview) content.getChildAt(0)).drawView;
  }

  static List<GlyphButton> filterButtons(DrawOnTop drawView) {
    // Reads the overlay's private button list, in filter order.
    return ReflectionHelpers.getField(drawView.overlay, "buttons");
  }

  static void tap(DrawOnTop drawView, int x, int y) {
    // Only a down event is sent; idling the main looper then runs whatever the tap posted, so its
    // effects are done before any assertion.
    drawView.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, x, y, 0));
    shadowOf(Looper.getMainLooper()).idle();
  }

  static void tap(DrawOnTop drawView, GlyphButton button) {
    // Hits the middle of the button's current bounds, which the overlay has already laid out.
    tap(drawView, button.bounds.centerX(), button.bounds.centerY());
  }

  /** The window's options panel, which holds the menu as the activity last prepared it. */
  static Object optionsPanel(AlienActivity activity) {
    // The false argument asks for an existing panel state without creating one.
    return ReflectionHelpers.callInstanceMethod(activity.getWindow(), "getPanelState",
        ClassParameter.from(int.class, Window.FEATURE_OPTIONS_PANEL), ClassParameter.from(boolean.class, false));
  }

  static Menu openMenu(AlienActivity activity) {
    activity.openOptionsMenu();
    // The menu field holds the items as onPrepareOptionsMenu last left them, including visibility
    // and checked state.
    return ReflectionHelpers.getField(optionsPanel(activity), "menu");
  }

  static ShadowSoundPool sounds() {
    return shadowOf(SoundPrefs.soundPool);
  }

  @Test
  public void startShowsPreviewUnderOverlayWithSoundOnWhenNoneStored() {
    // Sound is switched off first, so the final assertion shows that starting with nothing stored
    // turns it back on.
    SoundPrefs.setSoundOn(false);
    AlienActivity activity = Robolectric.buildActivity(AlienActivity.class).setup().get();

    ViewGroup content = activity.findViewById(android.R.id.content);
    assertEquals(2, content.getChildCount());
    // The overlay is added as a second content child and is the same object the preview draws
    // into.
    assertSame(((CameraPreview) content.getChildAt(0)).drawView, content.getChildAt(1));
    assertTrue(SoundPrefs.isSoundOn());
  }

  @Test
  public void filterButtonSelectsItsFilterOnce() {
    DrawOnTop drawView = drawView(Robolectric.buildActivity(AlienActivity.class).setup().get());
    List<GlyphButton> buttons = filterButtons(drawView);

    tap(drawView, buttons.get(3));
    assertEquals(3, drawView.effectMode);
    for (GlyphButton button : buttons) {
      // The selected button is drawn at alpha 191 and every other one at 95.
      assertEquals(button == buttons.get(3) ? 191 : 95, button.image.getAlpha());
    }
    assertTrue(sounds().wasResourcePlayed(R.raw.changeview));

    sounds().clearPlayed();
    // Tapping the filter that is already selected keeps the mode and plays no change sound.
    tap(drawView, buttons.get(3));
    assertEquals(3, drawView.effectMode);
    assertFalse(sounds().wasResourcePlayed(R.raw.changeview));
  }

  @Test
  public void tapOutsideButtonsCyclesToNextFilterAndWraps() {
    DrawOnTop drawView = drawView(Robolectric.buildActivity(AlienActivity.class).setup().get());
    List<GlyphButton> buttons = filterButtons(drawView);
    // The bottom centre is taken to lie outside every button, so a tap there steps to the next
    // filter.
    int x = drawView.getWidth() / 2, y = drawView.getHeight() - 1;

    tap(drawView, x, y);
    assertEquals(1, drawView.effectMode);
    tap(drawView, buttons.get(4));
    // From the last of the five filters, index 4, a tap outside wraps to 0, and button 0 is
    // highlighted again.
    tap(drawView, x, y);
    assertEquals(0, drawView.effectMode);
    assertEquals(191, buttons.get(0).image.getAlpha());
  }

  @Test
  public void crankOpensMenuWithAboutOnCameraAndBackOnInfo() {
    AlienActivity activity = Robolectric.buildActivity(AlienActivity.class).setup().get();
    DrawOnTop drawView = drawView(activity);
    List<GlyphButton> menuButtons =
        ReflectionHelpers.getField(ReflectionHelpers.getField(drawView, "menuOverlay"), "buttons");

    tap(drawView, menuButtons.get(0));
    assertTrue(ReflectionHelpers.<Boolean>getField(optionsPanel(activity), "isOpen"));
    Menu menu = ReflectionHelpers.getField(optionsPanel(activity), "menu");
    // Tapping the crank opens the menu without stepping the filter.
    assertEquals(0, drawView.effectMode);
    assertTrue(menu.findItem(R.id.about).isVisible());
    assertFalse(menu.findItem(R.id.back).isVisible());

    menu.performIdentifierAction(R.id.about, 0);
    // Reopening prepares the menu again, now offering back instead of about.
    menu = openMenu(activity);
    assertFalse(menu.findItem(R.id.about).isVisible());
    assertTrue(menu.findItem(R.id.back).isVisible());
  }

  @Test
  public void aboutShowsLinkedInfoAndBothBacksReturnToCamera() {
    AlienActivity activity = Robolectric.buildActivity(AlienActivity.class).setup().get();
    DrawOnTop drawView = drawView(activity);

    shadowOf(activity).clickMenuItem(R.id.about);
    for (int id : new int[] {R.id.furfur, R.id.elverio, R.id.dafont, R.id.ycrcb}) {
      // Each of the four info lines carries exactly one link.
      assertEquals(1, ((TextView) activity.findViewById(id)).getUrls().length);
    }
    URLSpan mail = ((TextView) activity.findViewById(R.id.furfur)).getUrls()[0];
    assertTrue(mail.getURL().startsWith("mailto:"));

    assertTrue(activity.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK)));
    // Back returns to the same overlay object, so the camera screen is restored rather than
    // rebuilt.
    assertSame(drawView, drawView(activity));

    shadowOf(activity).clickMenuItem(R.id.about);
    // The menu's back item leads to the same place as the back key.
    shadowOf(activity).clickMenuItem(R.id.back);
    assertSame(drawView, drawView(activity));
  }

  @Test
  public void soundSwitchIsStoredOnStopAndSilencesTheApp() {
    ActivityController<AlienActivity> controller = Robolectric.buildActivity(AlienActivity.class).setup();
    // Toggling the sound item turns the switch off at once.
    openMenu(controller.get()).performIdentifierAction(R.id.sound, 0);
    assertFalse(SoundPrefs.isSoundOn());
    DrawOnTop drawView = drawView(controller.get());
    tap(drawView, filterButtons(drawView).get(2));
    assertEquals(2, drawView.effectMode);
    assertFalse(sounds().wasResourcePlayed(R.raw.changeview));
    controller.pause().stop().destroy();
    // Destroying the activity shuts down the overlay's worker executor.
    assertTrue(drawView.executor.isShutdown());

    // The static switch is forced on, so reading off after the restart can only come from the
    // value stored on stop.
    SoundPrefs.setSoundOn(true);
    AlienActivity activity = Robolectric.buildActivity(AlienActivity.class).setup().get();
    assertFalse(SoundPrefs.isSoundOn());
    Menu menu = openMenu(activity);
    // The checkbox reflects the loaded off state.
    assertFalse(menu.findItem(R.id.sound).isChecked());
    menu.performIdentifierAction(R.id.sound, 0);
    assertTrue(SoundPrefs.isSoundOn());
    tap(drawView(activity), filterButtons(drawView(activity)).get(2));
    // Turned back on, a filter change plays its sound again.
    assertTrue(sounds().wasResourcePlayed(R.raw.changeview));
  }
}

/*
 * Checks the live camera path end to end: the preview size and frame rate picked from the camera,
 * frames decoded by the chosen filter into the overlay's bitmap, the buffer handed back to the
 * camera, and a tap on the photo button saving the filtered frame and passing it to the media
 * scanner. The static decoders are also run directly on tiny NV21 frames with known answers. A
 * fake media provider and a shadow camera whose display setup throws let scanning order and camera
 * failure be forced.
 */
package net.elverio.vision.alienview;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.database.Cursor;
import android.graphics.PixelFormat;
import android.hardware.Camera;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.view.SurfaceHolder;
import android.view.ViewGroup;
import java.io.File;
import java.io.IOException;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import javax.imageio.ImageIO;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowCamera;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowSurfaceView;
import org.robolectric.shadows.ShadowToast;

/**
 * The live filtered preview and taking a picture, with Robolectric's ShadowCamera as the camera,
 * and the decoders and camera choices they rest on.
 */
@RunWith(RobolectricTestRunner.class)
public class CameraTest {

  /**
   * Stands in for the device's media provider, which MediaScannerConnection hands files to. The
   * first scan waits until the test has taken its second picture.
   */
  public static class MediaProvider extends ContentProvider {
    static final List<String> scanned = new CopyOnWriteArrayList<>();
    /**
     * The list is written from the scanner's thread and read by the test, hence a thread-safe
     * list; the two latches order the first scan against the second picture.
     */
    static final CountDownLatch firstScanStarted = new CountDownLatch(1), secondPictureTaken = new CountDownLatch(1);

    @Override
    public Bundle call(String method, String arg, Bundle extras) {
      firstScanStarted.countDown();
      try {
        // A timeout is not treated as an error; the scan just goes on after five seconds.
        secondPictureTaken.await(5, TimeUnit.SECONDS);
      } catch (InterruptedException e) {
        throw new IllegalStateException(e);
      }
      // arg is the scanned file's path, which the test compares with the saved file's canonical
      // path.
      scanned.add(arg);
      return new Bundle();
    }

    @Override public boolean onCreate() { return true; }
    @Override public Cursor query(Uri uri, String[] p, String s, String[] a, String o) { return null; }
    @Override public String getType(Uri uri) { return null; }
    @Override public Uri insert(Uri uri, ContentValues values) { return null; }
    @Override public int delete(Uri uri, String s, String[] a) { return 0; }
    @Override public int update(Uri uri, ContentValues v, String s, String[] a) { return 0; }
  }

  /** A camera that can't show its preview on the surface. */
  @Implements(Camera.class)
  public static class CameraWithoutDisplay extends ShadowCamera {
    @Override
    @Implementation
    protected void setPreviewDisplay(SurfaceHolder holder) {
      // IOException is checked, but the generic cast lets it escape a method that does not declare
      // it, as the real camera method does.
      CameraTest.<RuntimeException>sneakyThrow(new IOException("setPreviewDisplay failed"));
    }
  }

  @SuppressWarnings("unchecked")
  static <T extends Throwable> void sneakyThrow(Throwable t) throws T {
    // The cast to T is erased at runtime, so any Throwable is rethrown unchanged.
    throw (T) t;
  }

  /** Starts the activity and does what Android does when its preview surface appears. */
  static CameraPreview preview(int width, int height) {
    AlienActivity activity = Robolectric.buildActivity(AlienActivity.class).setup().get();
    CameraPreview preview = (CameraPreview) ((ViewGroup) activity.findViewById(android.R.id.content)).getChildAt(0);
    ShadowSurfaceView.FakeSurfaceHolder holder = ((ShadowSurfaceView) Shadow.extract(preview)).getFakeSurfaceHolder();
    // Each surface callback first sees the surface created and then sized as given, in that order.
    for (SurfaceHolder.Callback callback : holder.getCallbacks()) {
      callback.surfaceCreated(holder);
      callback.surfaceChanged(holder, PixelFormat.RGBA_8888, width, height);
    }
    return preview;
  }

  static void deliverFrame(CameraPreview preview, byte[] frame) throws InterruptedException {
    shadowOf(preview.getCamera()).invokePreviewCallback(frame);
    // Decoding happens off the calling thread; this polls up to 500 times 10 ms, 5 s, for the
    // pending count to drop to zero.
    for (int i = 0; i < 500 && preview.drawView.pendingFrames > 0; i++) {
      Thread.sleep(10);
    }
    assertEquals(0, preview.drawView.pendingFrames);
  }

  /** A grey NV21 frame: every luma byte is luma, every chroma byte 128. */
  static byte[] greyFrame(byte[] frame, int luma, int width, int height) {
    // NV21 puts the width*height luma bytes first; the remaining half-size block is interleaved V
    // and U, and 128 there means no colour.
    Arrays.fill(frame, 0, width * height, (byte) luma);
    Arrays.fill(frame, width * height, frame.length, (byte) 128);
    return frame;
  }

  static int[] decode(int effect, byte[] frame, int width, int height) {
    int[] out = new int[width * height];
    // Effect numbers follow the filter buttons; any number from 4 up takes the infrared decoder.
    switch (effect) {
      case 0: DrawOnTop.decodeYUV(out, frame, width, height); break;
      case 1: DrawOnTop.decodePredator(out, frame, width, height); break;
      case 2: DrawOnTop.decodeInvert(out, frame, width, height); break;
      case 3: DrawOnTop.decodeSobel(out, frame, width, height); break;
      default: DrawOnTop.decodeInfrared(out, frame, width, height); break;
    }
    return out;
  }

  @Test
  public void previewDecodesEachFrameWithTheSelectedFilter() throws Exception {
    CameraPreview preview = preview(640, 480);
    ShadowCamera camera = shadowOf(preview.getCamera());
    assertTrue(camera.isPreviewing());
    List<byte[]> buffers = camera.getAddedCallbackBuffers();
    // One NV21 buffer is 640*480*3/2 = 460800 bytes.
    assertEquals(640 * 480 * 3 / 2, buffers.get(0).length);

    List<GlyphButton> buttons = AlienActivityTest.filterButtons(preview.drawView);
    // Centre pixels of a luma-200 grey frame: plain grey 0xc8 = 200, inverted 0x37 = 255 - 200,
    // Sobel black on a flat frame, infrared red 200.
    int[] expected = {0xffc8c8c8, 0xffffff20, 0xff373737, 0xff000000, 0xffc80000};
    // Counting down from 4 means every tap picks a filter other than the current one.
    for (int effect = 4; effect >= 0; effect--) {
      AlienActivityTest.tap(preview.drawView, buttons.get(effect));
      byte[] frame = greyFrame(buffers.get(0), 200, 640, 480);
      // The buffer count before delivery is where the returned frame should land, proving the same
      // array is given back to the camera.
      int returned = buffers.size();
      deliverFrame(preview, frame);
      assertEquals(expected[effect], preview.drawView.frameBitmap.getPixel(320, 240));
      assertSame(frame, buffers.get(returned));
    }
  }

  @Test
  public void photoButtonSavesTheFilteredFrame() throws Exception {
    ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
    // Async tasks run inline on the caller, so the save has finished when tap returns.
    ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
    // The provider is registered under the media authority, where the media scanner calls it.
    Robolectric.setupContentProvider(MediaProvider.class, "media");
    CameraPreview preview = preview(320, 240);
    // Infrared filter, so the saved picture should be dark red.
    AlienActivityTest.tap(preview.drawView, AlienActivityTest.filterButtons(preview.drawView).get(4));
    deliverFrame(preview, greyFrame(new byte[320 * 240 * 3 / 2], 200, 320, 240));

    AlienActivityTest.tap(preview.drawView, preview.drawView.cameraButton);
    // Pictures are written to DCIM/AlienView under external storage.
    File[] saved = new File(Environment.getExternalStorageDirectory(), "DCIM/AlienView").listFiles();
    assertEquals(1, saved.length);
    assertEquals(preview.getContext().getString(R.string.saved_successful, saved[0].getName()),
        ShadowToast.getTextOfLatestToast());
    int rgb = ImageIO.read(saved[0]).getRGB(160, 120);
    // The saved pixel must be red within 8 of 200 and nearly free of green and blue, leaving room
    // for small changes made by encoding.
    assertTrue(Math.abs((rgb >> 16 & 0xff) - 200) < 8 && (rgb >> 8 & 0xff) < 8 && (rgb & 0xff) < 8);

    // The second picture is taken while the first is still being scanned; both are scanned.
    assertTrue(MediaProvider.firstScanStarted.await(5, TimeUnit.SECONDS));
    AlienActivityTest.tap(preview.drawView, preview.drawView.cameraButton);
    // The second save finishes and shows its toast while the first scan is still blocked.
    assertEquals(2, ShadowToast.shownToastCount());
    MediaProvider.secondPictureTaken.countDown();
    // Polls up to 5 s for both scans to arrive.
    for (int i = 0; i < 500 && MediaProvider.scanned.size() < 2; i++) {
      Thread.sleep(10);
    }
    assertEquals(saved[0].getCanonicalPath(), MediaProvider.scanned.get(0));
    assertEquals(2, MediaProvider.scanned.size());
  }

  @Test
  public void failedSaveShowsErrorAndEnablesThePhotoButtonAgain() throws Exception {
    // A plain file used as the storage root makes creating the picture folder under it fail.
    File notADirectory = File.createTempFile("storage", null);
    ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
    ShadowEnvironment.setExternalStorageDirectory(notADirectory.toPath());
    ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
    CameraPreview preview = preview(320, 240);

    // Two failures in a row each show the error, so the photo button works again after a failed
    // save.
    for (int save = 1; save <= 2; save++) {
      AlienActivityTest.tap(preview.drawView, preview.drawView.cameraButton);
      assertEquals(preview.getContext().getString(R.string.error_save_picture), ShadowToast.getTextOfLatestToast());
      assertEquals(save, ShadowToast.shownToastCount());
    }

    // With no frame yet, as when the camera could not be opened, saving fails the same way.
    DrawOnTop noFrame = AlienActivityTest.drawView(Robolectric.buildActivity(AlienActivity.class).setup().get());
    AlienActivityTest.tap(noFrame, noFrame.cameraButton);
    assertEquals(3, ShadowToast.shownToastCount());
    // Removes the temporary file standing in for storage.
    notADirectory.delete();
  }

  @Test
  @Config(shadows = CameraWithoutDisplay.class)
  public void previewThatCannotReachTheSurfaceReleasesTheCamera() {
    // When the preview cannot be attached to the surface, the camera is released and the preview
    // keeps none.
    assertNull(preview(320, 240).getCamera());
  }

  @Test
  public void previewSizeFollowsSurfaceAspectThenHeightAndFpsRangeIncludes30() {
    CameraPreview preview = preview(400, 300);
    // A 400x300 surface, 4:3, gets a 320x240 preview.
    assertEquals(320, preview.previewWidth);
    assertEquals(240, preview.previewHeight);
    int[] fps = new int[2];
    preview.getCamera().getParameters().getPreviewFpsRange(fps);
    // Frame rates are in thousandths of a frame per second, so this range is 10 to 30 fps.
    assertArrayEquals(new int[] {10000, 30000}, fps);
    // This camera lists no scene modes, so none is set.
    assertNull(preview.getCamera().getParameters().getSceneMode());

    preview = preview(800, 480);
    // An 800x480 surface gets 640x480.
    assertEquals(640, preview.previewWidth);
    assertEquals(480, preview.previewHeight);
  }

  @Test
  public void colourDecodersOnKnownValues() {
    // Two 2x2 blocks of mid grey luma: the left one full Cr (V), the right one full Cb (U).
    byte[] chroma = {(byte) 128, (byte) 128, (byte) 128, (byte) 128, (byte) 128, (byte) 128, (byte) 128,
        (byte) 128, (byte) 255, (byte) 128, (byte) 128, (byte) 255};
    // Plain decoding of the full-V block and the full-U block, two pixels each from the top row.
    int[] plain = {0xffff2680, 0xffff2680, 0xff8055ff, 0xff8055ff};
    assertArrayEquals(plain, Arrays.copyOf(decode(0, chroma, 4, 2), 4));
    // Each channel is 255 minus plain: 0xff2680 becomes 0x00d97f.
    int[] negative = {0xff00d97f, 0xff00d97f, 0xff7faa00, 0xff7faa00};
    assertArrayEquals(negative, Arrays.copyOf(decode(2, chroma, 4, 2), 4));

    byte[] lumas = {0, (byte) 128, (byte) 191, (byte) 255, 100, 100, 100, 100, 0, 0, 0, 0};
    // Top-row lumas 0, 128, 191 and 255 map to dark blue, red, yellow and white.
    int[] heat = {0xff000080, 0xffff0000, 0xffffff00, 0xffffffff};
    assertArrayEquals(heat, Arrays.copyOf(decode(1, lumas, 4, 2), 4));
    // Infrared turns luma 100 into red 0x64 = 100.
    assertEquals(0xff640000, decode(4, lumas, 4, 2)[4]);
  }

  @Test
  public void sobelMarksEdgesAndLeavesFlatAreasBlack() {
    byte[] frame = new byte[6 * 4 * 3 / 2];
    for (int i = 0; i < 24; i++) {
      // Columns 0 to 2 are black and 3 to 5 white in every row; the chroma bytes stay zero.
      frame[i] = (byte) (i % 6 < 3 ? 0 : 255);
    }
    int[] out = decode(3, frame, 6, 4);
    int black = 0xff000000, white = 0xffffffff;
    // In the second row the two pixels either side of the step become white and the rest stay
    // black.
    assertArrayEquals(new int[] {black, black, white, white, black, black}, Arrays.copyOfRange(out, 6, 12));
    // The top row comes out all black.
    assertArrayEquals(new int[] {black, black, black, black, black, black}, Arrays.copyOfRange(out, 0, 6));
  }
}

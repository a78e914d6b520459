/*
 * Owns the camera through the SurfaceHolder callbacks. surfaceCreated opens the camera.
 * surfaceChanged chooses the preview and picture sizes, frame rate and modes, allocates
 * DrawOnTop's buffers, queues them with the camera and starts a buffered preview feeding
 * PreviewFrameCallback. surfaceDestroyed stops and releases the camera. previewWidth and
 * previewHeight hold the chosen size, which the frame callback passes on with every frame. A null
 * camera after a failed open or start makes later setup steps skip or swallow their work.
 */
package net.elverio.vision.alienview;

import android.annotation.TargetApi;
import android.content.Context;
import android.graphics.Point;
import android.hardware.Camera;
import android.os.Build;
import android.view.Display;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.view.WindowManager;
import android.widget.Toast;

import java.io.IOException;
import java.util.List;

public final class CameraPreview extends SurfaceView implements
        SurfaceHolder.Callback {
    /**
     * Read once and used to choose between APIs across platform levels.
     */
    public static final int sdkVersion = Build.VERSION.SDK_INT;
    private Camera camera;
    private Camera.Parameters cameraParams;
    private final SurfaceHolder holder;
    private final AlienActivity activity;
    final DrawOnTop drawView;
    public Camera.Size pictureSize;

    /**
     * Zero until surfaceChanged picks a size.
     */
    int previewWidth, previewHeight;

    public CameraPreview(AlienActivity context) {
        super(context);
        activity = context;

        holder = getHolder();
        holder.addCallback(this);
        // Before Honeycomb a camera preview surface must be of the push-buffer type. Later
        // versions set this themselves.
        if(sdkVersion < Build.VERSION_CODES.HONEYCOMB){
            holder.setType(SurfaceHolder.SURFACE_TYPE_PUSH_BUFFERS);
        }

        // The overlay is built here, so it exists before any surface callback arrives.
        drawView = new DrawOnTop(context, this);
    }

  @Override
    public final void surfaceCreated(SurfaceHolder holder) {
        try {
            // Opening fails with a RuntimeException when no camera is available or another app
            // holds it. camera then stays null and surfaceChanged does nothing.
            camera = Camera.open();
            cameraParams = camera.getParameters();
        } catch (RuntimeException e) {
            camera = null;
            cameraParams = null;
            Toast.makeText(activity, R.string.error_camera, Toast.LENGTH_LONG)
                    .show();
        }
    }

    @Override
    public final void surfaceChanged(SurfaceHolder holder, int format,
            int width, int height) {
        if (camera != null) {
          previewWidth = 0;
          previewHeight = 0;

          List<Camera.Size> sizes;
          Camera.Size optimalSize = null;
          
          sizes = cameraParams.getSupportedPreviewSizes();
          final double ASPECT_TOLERANCE = 0.05;
          // Example: a 1280x720 surface gives a ratio of about 1.778. A 1280x720 size matches
          // within 0.05, while 640x480, at 1.333, is skipped.
          double targetRatio = (double) width / height;
          if (sizes != null) {
              double minDiff = Double.MAX_VALUE;

              // Try to find an size match aspect ratio and size
              for (Camera.Size size : sizes) {
                  double ratio = (double) size.width / size.height;
                  if (Math.abs(ratio - targetRatio) > ASPECT_TOLERANCE)
                      continue;
                  // Among sizes with the right shape, the height closest to the surface height
                  // wins. The strict comparison keeps the earlier entry on a tie.
                  if (Math.abs(size.height - height) < minDiff) {
                      optimalSize = size;
                      minDiff = Math.abs(size.height - height);
                  }
              }

              // Cannot find the one match the aspect ratio, ignore the
              // requirement
              if (optimalSize == null) {
                  // Second pass over every size, keeping only the height rule.
                  minDiff = Double.MAX_VALUE;
                  for (Camera.Size size : sizes) {
                      if (Math.abs(size.height - height) < minDiff) {
                          optimalSize = size;
                          minDiff = Math.abs(size.height - height);
                      }
                  }
              }
          }

          if (optimalSize != null) {
              previewWidth = optimalSize.width;
              previewHeight = optimalSize.height;
          } else {
              // With no size list, the preview size falls back to the display size.
              Display display = ((WindowManager) activity.getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
              if(sdkVersion < Build.VERSION_CODES.HONEYCOMB_MR2){
                  //getWidth and getHeight are deprecated, but suppressing compile warnings wouldn't suppress runtime warnings.
                  previewWidth = display.getWidth();
                  previewHeight = display.getHeight();
              } else{
                  //Point is api level 13, but we won't be running this code with sdk version < 13.
                  // Suppressing warnings won't suppress run time warnings
                  Point size = new Point();
                  display.getSize(size);
                  previewWidth = size.x;
                  previewHeight = size.y;
              }
          }

          sizes = cameraParams.getSupportedPictureSizes();
          if(sizes != null){
              // Takes the last entry of the supported list as the picture size.
              pictureSize = sizes.get(sizes.size() - 1);
              cameraParams.setPictureSize(pictureSize.width, pictureSize.height);
          }

          cameraParams.setPreviewSize(previewWidth, previewHeight);
          // Done with all logics

          // ************************************
          // Now set everything
          // ************************************

          drawView.allocateBuffers(previewWidth, previewHeight);

            // Must run before setParameters below, which applies everything gathered in
            // cameraParams in one call.
            configureFpsRange();

          // Auto scene and focus modes are set only where the camera lists them, as setParameters
          // rejects unsupported modes.
          List<String> modes = cameraParams.getSupportedSceneModes();
          if (modes != null && modes.contains(Camera.Parameters.SCENE_MODE_AUTO)) {
              cameraParams.setSceneMode(Camera.Parameters.SCENE_MODE_AUTO);
          }
          modes = cameraParams.getSupportedFocusModes();
          if (modes != null && modes.contains(Camera.Parameters.FOCUS_MODE_AUTO)) {
              cameraParams.setFocusMode(Camera.Parameters.FOCUS_MODE_AUTO);
          }
          camera.setParameters(cameraParams);

          try {
              // Buffers allocated above are handed to the camera, and the callback is installed,
              // before startPreview, so frames can be delivered from the first one.
              camera.setPreviewDisplay(holder);
              drawView.returnBuffers();
              setPreviewCallbackWithBuffer(new PreviewFrameCallback(this));
              camera.startPreview();
          } catch (IOException e) {
              // A failed preview setup frees the camera. Later addCallbackBuffer calls then meet a
              // null camera and swallow the error.
              camera.release();
              camera = null;
          }
        }
    }
    
    @TargetApi(Build.VERSION_CODES.GINGERBREAD)
    private void configureFpsRange() {
        // Picks the first range that includes 30 fps, in units of fps*1000, both ends included.
        // For example, [15000, 30000] is taken. If none matches, the first range is used.
        if (sdkVersion >= Build.VERSION_CODES.GINGERBREAD) {
            List<int[]> fpsRanges = cameraParams.getSupportedPreviewFpsRange();
            if (fpsRanges != null && fpsRanges.size() > 0) {
                int peakFrameRate = 30;
                boolean foundFps = false;
                for (int[] fps : fpsRanges) {
                    if (peakFrameRate * 1000 >= fps[0] && peakFrameRate * 1000 <= fps[1]) {
                        cameraParams.setPreviewFpsRange(fps[0], fps[1]);
                        foundFps = true;
                        break;
                    }
                }
                if (!foundFps) {
                    int[] fps = fpsRanges.get(0);
                    cameraParams.setPreviewFpsRange(fps[0], fps[1]);
                }
            }
        } else if (sdkVersion > Build.VERSION_CODES.ECLAIR_MR1) {
            cameraParams.setPreviewFrameRate(25);
        } else {
            cameraParams.setPreviewFrameRate(10);
        }
    }

    public final Camera getCamera() {
        return camera;
    }

    @Override
    public final void surfaceDestroyed(SurfaceHolder holder) {
        if (camera != null) {
            // The callback is removed before stopping and releasing, so no frame is delivered for
            // a released camera.
            camera.setPreviewCallback(null);
            camera.stopPreview();
            camera.release();
            camera = null;
        }
    }

    @TargetApi(Build.VERSION_CODES.FROYO)
    public final void addCallbackBuffer(byte[] buffer) {
        // Buffered callbacks exist only from Froyo on, so older versions skip this step. A null
        // camera throws NullPointerException, which is ignored, so a FrameTask finishing after
        // release does no harm.
        if(sdkVersion > Build.VERSION_CODES.ECLAIR_MR1){
            try {
                camera.addCallbackBuffer(buffer);
            } catch (NullPointerException e) {
                // Do nothing
            }
        }
    }
    
    public final View getOverlayView() {
        return drawView;
    }
    
    @TargetApi(Build.VERSION_CODES.FROYO)
    public final void setPreviewCallbackWithBuffer(Camera.PreviewCallback callback){
        // Before Froyo the plain callback is used. It passes arrays that are not in frameBuffers,
        // so drawFrame falls back to slot 0.
        if(sdkVersion > Build.VERSION_CODES.ECLAIR_MR1){
            camera.setPreviewCallbackWithBuffer(callback);
        } else{
            camera.setPreviewCallback(callback);
        }
    }
}

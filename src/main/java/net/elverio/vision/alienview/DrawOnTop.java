/*
 * Draws a transparent surface above the camera preview, showing each frame passed through the
 * native filter chosen by effectMode, with the glyph buttons on top. Frames go from
 * PreviewFrameCallback to queueFrame, then to a FrameTask on a pool sized to the core count, then
 * to drawFrame. drawFrame decodes into that frame's own int buffer and then, under the view's
 * lock, copies the result into frameBitmap and draws it scaled to the view. pendingFrames caps the
 * frames in flight at the core count. SavePictureTask copies frameBitmap under the same lock.
 * Filter buttons set effectMode directly, and a tap that misses every button cycles it.
 */
package net.elverio.vision.alienview;

import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.media.MediaPlayer;
import android.media.MediaScannerConnection;
import android.os.Build;
import android.os.Handler;
import android.view.MotionEvent;
import android.view.SurfaceView;
import android.view.View;

import java.io.File;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

@SuppressLint("ViewConstructor")
public class DrawOnTop extends SurfaceView implements View.OnTouchListener {
    /**
     * Filter index 0 to 4, matching the button filter ids and the decoder cases in drawFrame. Any
     * other value decodes as 0.
     */
    int                 effectMode = 0;
    private volatile boolean running = true;
    Bitmap frameBitmap;
    private Rect srcRect, dstRect;
    /**
     * Frames queued but not yet drawn. Changed only under this object's lock, in queueFrame and
     * FrameTask.
     */
    int   pendingFrames;
    MediaScannerConnection scanner = null;
    final MediaPlayer player;
    final Handler  handler;
    final AlienActivity activity;
    final CameraPreview cameraView;
    private final Paint paint;
    /**
     * One camera callback buffer per core. drawFrame matches the incoming array by reference to
     * pick the pixelBuffers slot at the same index.
     */
    private final byte[][] frameBuffers;
    private final int[][]  pixelBuffers;
    final ExecutorService executor;
    private final int coreCount;
    private final ButtonOverlay menuOverlay;
    final ButtonOverlay overlay;
    final SoundPrefs soundPrefs;
    final GlyphButton cameraButton;

    /**
     * Native methods implemented by the 'ndk1' native library, which is packaged with this application.
     */

    static {
        // The library is loaded when the class initialises. Any decode call needs it.
        System.loadLibrary("ndk1");
    }

    /**
     * Each decoder reads a preview frame of width by height pixels and writes one int per pixel
     * into output, which setPixels then copies into frameBitmap.
     */
    public static native void decodeYUV(int[] output, byte[] input, int width, int height);

    public static native void decodePredator(int[] output, byte[] input, int width, int height);

    public static native void decodeInvert(int[] output, byte[] input, int width, int height);

    public static native void decodeSobel(int[] output, byte[] input, int width, int height);

    public static native void decodeInfrared(int[] output, byte[] input, int width, int height);
    
    public DrawOnTop(AlienActivity context, CameraPreview preview) {
        super(context);
        cameraView = preview;
        activity = context;
        handler = new Handler();
        paint = new Paint();
        paint.setStyle(Paint.Style.FILL);
        paint.setColor(Color.BLACK);
        player = MediaPlayer.create(context, R.raw.changeview);
        soundPrefs = new SoundPrefs(context);
        // Sound 0 plays on filter changes and sound 1 on the shutter, matching the playSound calls
        // here and in FilterClickListener.
        SoundPrefs.loadSound(0, R.raw.changeview);
        SoundPrefs.loadSound(1, R.raw.shutter);

        overlay = new ButtonOverlay();


        GlyphButton humanButton = new GlyphButton(context, R.drawable.glyphhuman, Color.CYAN);
        GlyphButton predatorButton = new GlyphButton(context, R.drawable.glyphpredator, Color.GREEN);
        GlyphButton alienButton = new GlyphButton(context, R.drawable.glyphalien, 0xff320774);
        GlyphButton sobelButton = new GlyphButton(context, R.drawable.glyphsobel, Color.WHITE);
        GlyphButton redButton = new GlyphButton(context, R.drawable.glyphred, Color.RED);

        // Ids follow the order in which buttons are added, because selectButton uses the id as a
        // list index and drawFrame uses it as the effect number.
        humanButton.setFilterId(0);
        predatorButton.setFilterId(1);
        alienButton.setFilterId(2);
        sobelButton.setFilterId(3);
        redButton.setFilterId(4);

        humanButton.setOnClickListener(new FilterClickListener(this, humanButton));
        predatorButton.setOnClickListener(new FilterClickListener(this, predatorButton));
        alienButton.setOnClickListener(new FilterClickListener(this, alienButton));
        sobelButton.setOnClickListener(new FilterClickListener(this, sobelButton));
        redButton.setOnClickListener(new FilterClickListener(this, redButton));

        overlay.addButton(humanButton);
        overlay.addButton(predatorButton);
        overlay.addButton(alienButton);
        overlay.addButton(sobelButton);
        overlay.addButton(redButton);

        GlyphButton menuButton = new GlyphButton(context, R.drawable.crank, Color.BLACK);
        menuButton.setOnClickListener(new OpenMenuListener(this));

        cameraButton = new GlyphButton(context, R.drawable.camera, Color.BLACK);
        cameraButton.setOnClickListener(new CaptureListener(this));

        menuOverlay = new ButtonOverlay();
        menuOverlay.addButton(menuButton);
        menuOverlay.addButton(cameraButton);

        // The crank and camera buttons live in a child overlay. They are drawn over the filter
        // buttons, hit-tested through overlay, and right-aligned in onSizeChanged.
        overlay.addChild(menuOverlay);

        // Highlights the first filter, matching the initial effectMode of 0.
        overlay.selectButton(0);

        coreCount = getNumCores();
        // Lets up to one frame per core decode in parallel, the same count as the buffer pairs and
        // the canAcceptFrame limit.
        executor = Executors.newFixedThreadPool(coreCount);
        
        frameBuffers = new byte[coreCount][];
        pixelBuffers = new int[coreCount][];

        // Places this surface above the camera preview surface, so the overlay shows over the
        // video.
        setZOrderMediaOverlay(true);
    }

    /**
     * Counts the entries in the sysfs cpu directory accepted by CpuDirFilter. listFiles returns
     * null when the directory can't be read, and the resulting exception selects the runtime's
     * processor count.
     */
    private int getNumCores() {
        int coreCount;
        try {
            // Get directory containing CPU info
            File dir = new File("/sys/devices/system/cpu/");
            // Filter to only list the devices we care about
            File[] files = dir.listFiles(new CpuDirFilter(this));
            // Return the number of cores (virtual CPU devices)
            coreCount = files.length;
        } catch (Exception e) {
            // Fall back to the processor count reported by the runtime
            e.printStackTrace();
            coreCount = Runtime.getRuntime().availableProcessors();
        }
        return coreCount;
    }

    public final void allocateBuffers(int width, int height) {
      // The bitmap has the preview's size. dstRect uses the view's current size, so drawBitmap
      // scales each frame to fill the view.
      frameBitmap = Bitmap.createBitmap(width, height, Bitmap.Config.RGB_565);
      srcRect = new Rect(0, 0, width, height);
      dstRect = new Rect(0, 0, getWidth(), getHeight());
      for (int i = 0; i < frameBuffers.length; i++) {
          // The default NV21 preview format uses 12 bits per pixel. For 640x480 that is 460800
          // bytes per frame and 307200 ints of output.
          frameBuffers[i] = new byte[width * height * 3 / 2];
          pixelBuffers[i] = new int[width * height];
      }
      System.gc();
    }

    public final void drawFrame(byte[] data, int width,
            int height) {
        int threadIndex = 0;
        
        // Matching by reference gives each buffer its own output array, so parallel decodes never
        // write into the same ints.
        for (threadIndex = 0; threadIndex < coreCount; threadIndex++) {
            if (data == frameBuffers[threadIndex]) break;
        }
        // Unknown buffer: use the first output slot
        if (threadIndex >= coreCount) {
            threadIndex = 0;
        }
        
        int[] output = pixelBuffers[threadIndex];
        
        // Decoding runs outside the lock, so several frames can decode at once.
        switch (effectMode) {
        case 0:
            decodeYUV(output, data, width, height);
            break;
        case 1:
            decodePredator(output, data, width, height);
            break;
        case 2:
            decodeInvert(output, data, width, height);
            break;
        case 3:
            decodeSobel(output, data, width, height);
            break;
        case 4:
            decodeInfrared(output, data, width, height);
            break;

        default:
            decodeYUV(output, data, width, height);
            break;
        }
        // The lock covers only the bitmap write and the drawing. This keeps SavePictureTask's copy
        // from seeing a half-written frame.
        synchronized (this) {
            
            frameBitmap.setPixels(output, 0, width, 0, 0, width, height);

            // lockCanvas returns null while the surface is unavailable, and the frame is then
            // dropped.
            Canvas canvas = getHolder().lockCanvas();
            if (canvas != null) {
                try {
                    if (frameBitmap != null) {
                        canvas.drawBitmap(frameBitmap, srcRect, dstRect, paint);
                    }
                    overlay.draw(canvas);
                } finally {
                    // Posts the canvas even if drawing throws, so the surface is not left locked.
                    getHolder().unlockCanvasAndPost(canvas);
                }
            }
        }
    }

    public synchronized final boolean canAcceptFrame() {
        // With 4 cores, a fifth frame arriving while 4 are pending is refused and dropped by
        // PreviewFrameCallback.
        return pendingFrames < coreCount;
    }

    public final void returnBuffers() {
        // Called by surfaceChanged after allocateBuffers, giving the camera every buffer to fill.
        if(cameraView != null){
            for (byte[] buffer : frameBuffers) {
                cameraView.addCallbackBuffer(buffer);
            }
        }
    }

    public synchronized final void queueFrame(byte[] data, int width,
            int height) {
        // Counted before the task is submitted, so the task's decrement can never run first.
        pendingFrames++;
        executor.execute(new FrameTask(this, data, width, height));
    }

    @TargetApi(Build.VERSION_CODES.FROYO)
    public final void takePicture() {
        // The button stays disabled until SavePictureTask finishes, which blocks overlapping
        // saves.
        cameraButton.setEnabled(false);
        soundPrefs.playSound(1);
        new SavePictureTask(this).execute();
    }
    
    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
      super.onSizeChanged(w, h, oldw, oldh);
      
      // The buttons need the final width before they can be right-aligned.
      menuOverlay.layoutButtons(w);
    }

    @Override
    public boolean onTouch(View v, MotionEvent ev) {
        // Only a press that hits no button cycles the filter, from 0 through 4 and back to 0.
        // Presses on a button are handled by that button's listener. All touches are consumed.
        if(ev.getAction() == MotionEvent.ACTION_DOWN && overlay.hitTest(ev.getX(), ev.getY()) == -1){
            effectMode = (effectMode + 1) % 5;
            overlay.selectButton(effectMode);
            soundPrefs.playSound(0);
        }
        return true;
    }
}

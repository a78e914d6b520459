package net.elverio.vision.alienview;

/**
 * Decodes and draws one preview frame on a pool thread, then hands its buffer back to the camera
 * for reuse.
 */
final class FrameTask implements Runnable {
    final DrawOnTop   drawView;
    private final byte[] frame;
    private final int width;
    private final int height;

    FrameTask(DrawOnTop view, byte[] data, int w, int h) {
        drawView = view;
        frame = data;
        width = w;
        height = h;
    }

    @Override
    public final void run() {
        // Captured so that if the filter changes during decoding, the invalidate below is skipped.
        int modAtStart = drawView.effectMode;
        
        drawView.drawFrame(frame, width, height);
        
        // Frees a slot counted by canAcceptFrame, under the lock queueFrame counts up under.
        synchronized (drawView) {
            drawView.pendingFrames--;
        }
        
        if(drawView.cameraView != null){
            drawView.cameraView.addCallbackBuffer(frame);
        }
        
        if (modAtStart == drawView.effectMode) {
            // The mode didn't change while we were processing, it's safe to go
            // ahead
            drawView.postInvalidate();
        }
    }
}

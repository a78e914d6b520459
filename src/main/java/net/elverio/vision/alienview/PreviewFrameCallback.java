/*
 * Camera callback that queues each frame while DrawOnTop has a free slot and drops it otherwise,
 * using CameraPreview's current preview size.
 */
package net.elverio.vision.alienview;

import android.hardware.Camera;

final class PreviewFrameCallback implements Camera.PreviewCallback {
    final CameraPreview cameraView;

    PreviewFrameCallback(CameraPreview view) {
        cameraView = view;
    }

    @Override
    public final void onPreviewFrame(byte[] data, Camera camera) {
        if (cameraView.drawView.canAcceptFrame()) {
            cameraView.drawView.queueFrame(data, cameraView.previewWidth, cameraView.previewHeight);
        }
    }

}

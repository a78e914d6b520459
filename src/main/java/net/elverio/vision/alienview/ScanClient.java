package net.elverio.vision.alienview;

import android.media.MediaScannerConnection;
import android.net.Uri;
import android.util.Log;

import java.io.File;

/**
 * Scans the saved file once the scanner connects, and disconnects when the scan completes.
 */
final class ScanClient implements MediaScannerConnection.MediaScannerConnectionClient {
    final SavePictureTask saveTask;
    private final File file;

    ScanClient(SavePictureTask task, File f) {
        saveTask = task;
        file = f;
    }

    @Override
    public final void onMediaScannerConnected() {
        // Uses the scanner stored on drawView, the connection this client was created for.
        saveTask.drawView.scanner.scanFile(file.getAbsolutePath(), null);
    }

    @Override
    public final void onScanCompleted(String path, Uri uri) {
        Log.i("DrawOnTop", "Scanned " + path + ":");
        Log.i("DrawOnTop", "-> uri=" + uri);
        saveTask.drawView.scanner.disconnect();
    }
}

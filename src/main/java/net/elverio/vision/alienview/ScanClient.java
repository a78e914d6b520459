/*
 * Media-scanner client for one saved picture. Once connected, it asks for that file to be scanned,
 * logs the path and URI, and disconnects.
 */
package net.elverio.vision.alienview;

import android.media.MediaScannerConnection;
import android.net.Uri;
import android.util.Log;

import java.io.File;

final class ScanClient implements MediaScannerConnection.MediaScannerConnectionClient {
    final SavePictureTask saveTask;
    private final File file;
    /**
     * The connection this client was created for; drawView.scanner may already hold a newer one.
     */
    MediaScannerConnection scanner;

    ScanClient(SavePictureTask task, File f) {
        saveTask = task;
        file = f;
    }

    @Override
    public final void onMediaScannerConnected() {
        // Relies on scanner being set before connect, which SavePictureTask does.
        scanner.scanFile(file.getAbsolutePath(), null);
    }

    @Override
    public final void onScanCompleted(String path, Uri uri) {
        Log.i("DrawOnTop", "Scanned " + path + ":");
        Log.i("DrawOnTop", "-> uri=" + uri);
        // Closes this client's own connection, not whatever drawView.scanner holds now.
        scanner.disconnect();
    }
}

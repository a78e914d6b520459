/*
 * Runs on a background thread. It copies the latest filtered frame, writes it as a JPEG into a
 * dated file under DCIM/AlienView, and starts a media scan for it. Success and failure are
 * reported by toasts posted to DrawOnTop's main-thread handler. The camera button is re-enabled
 * after either outcome.
 */
package net.elverio.vision.alienview;

import android.graphics.Bitmap;
import android.media.MediaScannerConnection;
import android.os.AsyncTask;
import android.os.Environment;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

final class SavePictureTask extends AsyncTask {
    final DrawOnTop drawView;

    SavePictureTask(DrawOnTop view) {
        super();
        drawView = view;
    }

    private Void saveImage() {
        File path = null;
        
        // Uses external storage when it is mounted. Otherwise the path is relative to the
        // process's working directory.
        if (Environment.getExternalStorageState().equals(
                Environment.MEDIA_MOUNTED)) {
            path = new File(Environment.getExternalStorageDirectory(), "DCIM");
        } else {
            path = new File("DCIM");
        }
        
        File dir = new File(path, "AlienView");
        // The result is not checked. A directory that could not be made shows up as a failure to
        // open the output stream, which the catch reports.
        dir.mkdirs();

        // Create image name
        final String fileName = "IMG_"
                + new SimpleDateFormat("yyyyMMdd_HHmmss", Locale.getDefault())
                        .format(new Date()) + ".jpg";

        Bitmap bitmap;

        try {
            // Clone the bitmap while no frame is being written into it
            synchronized (drawView) {
                // The ARGB_8888 copy is taken under the same lock drawFrame holds while writing.
                // frameBitmap is null until the preview has started, which the catch reports.
                bitmap = drawView.frameBitmap.copy(Bitmap.Config.ARGB_8888, false);
            }

            // Save image
            File f = new File(dir, fileName);

            FileOutputStream fOut;
            fOut = new FileOutputStream(f);
            // JPEG quality is 90.
            boolean compressed = bitmap.compress(Bitmap.CompressFormat.JPEG, 90, fOut);
            
            // The stream is closed before the result is checked, so the file handle is released
            // even when compression reports failure.
            fOut.close();
            if (!compressed) {
                throw new IOException("JPEG compression failed");
            }

            // Any earlier scanner connection is dropped before it is replaced.
            if (drawView.scanner != null) {
                drawView.scanner.disconnect();
            }
            ScanClient client = new ScanClient(this, f);
            drawView.scanner = new MediaScannerConnection(drawView.activity, client);
            // The client needs its connection to call scanFile once connected, so it is set before
            // connect.
            client.scanner = drawView.scanner;
            drawView.scanner.connect();

            drawView.handler.post(new SavedToastTask(this, fileName));
        } catch (Exception e) {
            e.printStackTrace();
            drawView.handler.post(new ErrorToastTask(this));
        }
        drawView.cameraButton.setEnabled(true);
        return null;
    }

    @Override
    protected final Object doInBackground(Object... v) {
        // AsyncTask runs this on its worker thread.
        return saveImage();
    }
}

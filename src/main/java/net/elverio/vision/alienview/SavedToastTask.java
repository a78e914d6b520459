/*
 * Posted by SavePictureTask to the main-thread handler after a successful save. It fills the file
 * name into the success string and shows it as a long toast.
 */
package net.elverio.vision.alienview;

import android.widget.Toast;

final class SavedToastTask implements Runnable {
    final SavePictureTask saveTask;
    private final String fileName;

    SavedToastTask(SavePictureTask task, String name) {
        saveTask = task;
        fileName = name;
    }

    @Override
    public final void run() {
        String message = String.format(saveTask.drawView.activity.getString(R.string.saved_successful), fileName);
        Toast.makeText(saveTask.drawView.activity, message, Toast.LENGTH_LONG)
                .show();
    }
}

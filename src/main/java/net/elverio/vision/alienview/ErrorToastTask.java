/*
 * Posted by SavePictureTask to the main-thread handler when saving fails; it shows a short error
 * toast.
 */
package net.elverio.vision.alienview;

import android.widget.Toast;

final class ErrorToastTask implements Runnable {
  final SavePictureTask saveTask;

  ErrorToastTask(SavePictureTask task) {
    saveTask = task;
  }

  @Override
  public final void run() {
    Toast.makeText(saveTask.drawView.activity,
        saveTask.drawView.activity.getString(R.string.error_save_picture),
        Toast.LENGTH_SHORT).show();
  }
}

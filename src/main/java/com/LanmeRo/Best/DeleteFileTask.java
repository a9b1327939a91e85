package com.LanmeRo.Best;

import android.os.AsyncTask;

import java.io.File;

/**
 * Deletes one file off the main thread and reports on the main thread whether it is gone.
 */
public class DeleteFileTask extends AsyncTask<String, Void, Boolean> {

  public interface FileDeleteCallback {
    void onComplete(boolean doneOK);
  }

  private final FileDeleteCallback callback;

  public DeleteFileTask(FileDeleteCallback callback) {
    this.callback = callback;
  }

  @Override
  protected Boolean doInBackground(String... paths) {
    File file = new File(paths[0]);
    return file.delete() || !file.exists();
  }

  @Override
  protected void onPostExecute(Boolean doneOK) {
    if (null != callback)
      callback.onComplete(doneOK);
  }
}

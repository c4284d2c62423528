/*
 * Removes a file off the main thread through AsyncTask, then hands the outcome to an optional
 * DeleteCallback on the main thread.
 */
package com.zalvador.newsongs;

import android.os.AsyncTask;

import java.io.File;

/**
 * Deletes one file in the background and reports on the main thread.
 */
public class FileDeleteTask extends AsyncTask<String, Void, Boolean> {

  public interface DeleteCallback {
    /**
     * @param deleted true when the file is gone
     */
    void onDeleted(boolean deleted);
  }

  private final DeleteCallback callback;

  public FileDeleteTask(DeleteCallback callback) {
    this.callback = callback;
  }

  /**
   * Takes one path. A file that vanished before the delete counts as deleted; an empty path does
   * not.
   */
  @Override
  protected Boolean doInBackground(String... paths) {
    if (paths == null || paths.length == 0 || paths[0] == null || paths[0].length() == 0) {
      return Boolean.FALSE;
    }
    File file = new File(paths[0]);
    // delete() is tried first; when it fails, exists() decides, so a file removed by someone else
    // still reports true.
    return Boolean.valueOf(file.delete() || !file.exists());
  }

  @Override
  protected void onPostExecute(Boolean deleted) {
    // A null callback makes the task fire-and-forget.
    if (callback != null) {
      callback.onDeleted(deleted.booleanValue());
    }
  }
}

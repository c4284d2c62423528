/*
 * Loads a saved cache file on the IntentService worker thread and reports the outcome as a local
 * broadcast. The result name is added to the action prefix, so listeners register for actions such
 * as ...AudioCacheLoader.broadcast.LOADED. MERGE_AND_DELETE is only passed back for the receiver
 * to act on.
 */
package com.zalvador.newsongs;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * Reads the app file FILENAME into a new AudioCacheMap, registers it under that name
 * (AudioCacheService.registerCache) and broadcasts LOADED, FILE_NOT_FOUND, CANCELLED (the service
 * was stopped first) or ERROR with FILENAME and MERGE_AND_DELETE passed back.
 */
public class AudioCacheLoader extends IntentService {

  /**
   * Written by onDestroy on the main thread and read on the worker thread, which is why it is
   * volatile.
   */
  private volatile boolean destroyed;

  public AudioCacheLoader() {
    super("AudioCacheLoader");
  }

  @Override
  public void onDestroy() {
    destroyed = true;
    super.onDestroy();
  }

  @Override
  protected void onHandleIntent(Intent intent) {
    if (intent == null) return;
    String filename = intent.getStringExtra("com.zalvador.newsongs.extra.FILENAME");
    boolean mergeAndDelete = intent.getBooleanExtra("com.zalvador.newsongs.extra.MERGE_AND_DELETE", false);
    String result;
    if (filename == null || filename.length() == 0) {
      result = "ERROR";
    } else {
      try {
        AudioCacheMap map = AudioCacheMap.loadFrom(this, filename, null);
        // Checked after the read, so a map that finishes loading while the service is being
        // stopped is not registered.
        if (destroyed) {
          result = "CANCELLED";
        } else {
          AudioCacheService.registerCache(filename, map);
          result = "LOADED";
        }
      } catch (FileNotFoundException e) {
        result = "FILE_NOT_FOUND";
      } catch (IOException | IllegalArgumentException e) {
        result = "ERROR";
      }
    }
    // Every non-null intent gets exactly one broadcast, even when the filename is missing, so a
    // receiver waiting for the result always hears back.
    Intent broadcast = new Intent("com.zalvador.newsongs.AudioCacheLoader.broadcast." + result);
    broadcast.addCategory(Intent.CATEGORY_DEFAULT);
    broadcast.putExtra("com.zalvador.newsongs.extra.FILENAME", filename);
    broadcast.putExtra("com.zalvador.newsongs.extra.MERGE_AND_DELETE", mergeAndDelete);
    LocalBroadcastManager.getInstance(this).sendBroadcast(broadcast);
  }
}

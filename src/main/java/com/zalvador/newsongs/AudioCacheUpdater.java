/*
 * Records a finished download in a cache file on the IntentService worker thread, and goes
 * foreground on each start as AudioCacheSaver does. It prefers the map registered with
 * AudioCacheService, so the file and that in-memory map are changed together. If no map is
 * registered, it reads the file or starts an empty map. The autoplay extras are passed through
 * unchanged to the broadcast receiver.
 */
package com.zalvador.newsongs;

import android.app.IntentService;
import android.content.Intent;
import android.os.Parcelable;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * Records a finished download in a cache file that is not the current one. Action SET_DOWNLOADED
 * with AUDIO_CACHE_FILENAME, KEY (url) and PATH: takes that file's map (the registered one, else
 * the one in the file, else a new one), marks KEY pinned and DOWNLOADED at PATH, saves the map to
 * the file and broadcasts SAVED, CANCELLED (the service was stopped first) or ERROR with KEY, PATH,
 * AUTOPLAY and AUTOPLAY_INTENT.
 */
public class AudioCacheUpdater extends IntentService {

  private static final int NOTIFICATION_ID = 1002;

  private volatile boolean destroyed;

  public AudioCacheUpdater() {
    super("AudioCacheUpdater");
  }

  @Override
  public int onStartCommand(Intent intent, int flags, int startId) {
    AudioCacheSaver.goForeground(this, NOTIFICATION_ID);
    return super.onStartCommand(intent, flags, startId);
  }

  @Override
  public void onDestroy() {
    destroyed = true;
    super.onDestroy();
  }

  @Override
  protected void onHandleIntent(Intent intent) {
    // Intents with any other action are dropped without a broadcast.
    if (intent == null
        || !"com.zalvador.newsongs.AudioCacheUpdater.action.SET_DOWNLOADED".equals(intent.getAction())) {
      return;
    }
    String filename = intent.getStringExtra("com.zalvador.newsongs.extra.AUDIO_CACHE_FILENAME");
    String key = intent.getStringExtra("com.zalvador.newsongs.extra.KEY");
    String path = intent.getStringExtra("com.zalvador.newsongs.extra.PATH");
    String result;
    // A missing filename, key or path still gets an ERROR broadcast, so the sender always hears
    // back.
    if (filename == null || filename.length() == 0 || key == null || key.length() == 0
        || path == null || path.length() == 0) {
      result = "ERROR";
    } else {
      try {
        AudioCacheMap map = AudioCacheService.getCache(filename);
        if (map == null) {
          // When no map is registered, the file is read first so the entries already saved in it
          // are kept when it is rewritten.
          try {
            map = AudioCacheMap.loadFrom(this, filename, null);
          } catch (FileNotFoundException e) {
            // When there is no file yet, an empty map is used and saveTo creates the file.
            map = new AudioCacheMap(null);
          }
        }
        // Checked before any change, so a stopped service neither changes the map nor writes the
        // file.
        if (destroyed) {
          result = "CANCELLED";
        } else {
          // setPath runs first, so a different file the key named before is deleted; e.g. PATH
          // "/x/a.mp3" stores the name "a.mp3". With a registered map, setStatus calls its
          // statusListener on this worker thread.
          map.setPath(key, path);
          map.setPinned(key, true);
          map.setStatus(key, CacheItem.Status.DOWNLOADED);
          map.saveTo(this, filename);
          result = "SAVED";
        }
      } catch (IOException | IllegalArgumentException e) {
        result = "ERROR";
      }
    }
    Intent broadcast = new Intent("com.zalvador.newsongs.AudioCacheUpdater.broadcast." + result);
    broadcast.addCategory(Intent.CATEGORY_DEFAULT);
    broadcast.putExtra("com.zalvador.newsongs.extra.KEY", key);
    broadcast.putExtra("com.zalvador.newsongs.extra.PATH", path);
    broadcast.putExtra("com.zalvador.newsongs.extra.AUTOPLAY",
                       intent.getBooleanExtra("com.zalvador.newsongs.extra.AUTOPLAY", false));
    // AUTOPLAY_INTENT is copied only when present, so the broadcast lacks the extra rather than
    // carrying null.
    Parcelable autoplayIntent = intent.getParcelableExtra("com.zalvador.newsongs.extra.AUTOPLAY_INTENT");
    if (autoplayIntent != null) {
      broadcast.putExtra("com.zalvador.newsongs.extra.AUTOPLAY_INTENT", autoplayIntent);
    }
    LocalBroadcastManager.getInstance(this).sendBroadcast(broadcast);
  }
}

/*
 * Writes one registered cache map to its app file on the IntentService worker thread and reports
 * the result as a local broadcast. It goes foreground on every start command so it can be started
 * with startForegroundService. goForeground is shared with AudioCacheUpdater.
 */
package com.zalvador.newsongs;

import android.app.IntentService;
import android.app.Notification;
import android.app.Service;
import android.content.Intent;
import android.os.Build;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;

import java.io.IOException;

/**
 * Writes the map registered under FILENAME (AudioCacheService.getCache) to that app file and
 * broadcasts SAVED, CANCELLED (the service was stopped first) or ERROR with FILENAME.
 */
public class AudioCacheSaver extends IntentService {

  /**
   * Different from AudioCacheUpdater's 1002, so each service shows its own foreground
   * notification.
   */
  private static final int NOTIFICATION_ID = 1001;

  private volatile boolean destroyed;

  public AudioCacheSaver() {
    super("AudioCacheSaver");
  }

  /**
   * A service started with startForegroundService must go foreground at once from API 26 on. It
   * uses the "audio_cache" channel AudioCacheService creates, and leaves the foreground when the
   * service stops.
   */
  static void goForeground(Service service, int notificationId) {
    // Below API 26 no notification is built and the service stays in the background.
    if (Build.VERSION.SDK_INT >= 26) { // Build.VERSION_CODES.O
      Notification notification = new NotificationCompat.Builder(service, "audio_cache")
          .setSmallIcon(android.R.drawable.stat_notify_sync)
          .setCategory(Notification.CATEGORY_SERVICE)
          .setOnlyAlertOnce(true)
          .setShowWhen(false)
          .build();
      service.startForeground(notificationId, notification);
    }
  }

  @Override
  public int onStartCommand(Intent intent, int flags, int startId) {
    // Runs on every start, before the superclass queues the intent for onHandleIntent, so the
    // service is foreground while the start call is still being handled.
    goForeground(this, NOTIFICATION_ID);
    return super.onStartCommand(intent, flags, startId);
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
    String result;
    // A filename with no registered map ends in ERROR and the file is left untouched.
    AudioCacheMap map = AudioCacheService.getCache(filename);
    if (map == null) {
      result = "ERROR";
    } else if (destroyed) {
      result = "CANCELLED";
    } else {
      try {
        map.saveTo(this, filename);
        result = "SAVED";
      } catch (IOException | IllegalArgumentException e) {
        result = "ERROR";
      }
    }
    // The action ends in the result name, so a listener registers separately for SAVED, CANCELLED
    // and ERROR.
    Intent broadcast = new Intent("com.zalvador.newsongs.AudioCacheSaver.broadcast." + result);
    broadcast.addCategory(Intent.CATEGORY_DEFAULT);
    broadcast.putExtra("com.zalvador.newsongs.extra.FILENAME", filename);
    LocalBroadcastManager.getInstance(this).sendBroadcast(broadcast);
  }
}

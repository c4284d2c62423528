/*
 * Runs an Android service that keeps the audio cache map of one current cache file, starts
 * downloads of its items and relays every change to the app as local broadcasts. Loading and
 * saving cache files goes through the AudioCacheLoader and AudioCacheSaver services, and downloads
 * go through FileDownloader. Results for downloads tagged with a different cache file go through
 * AudioCacheUpdater, and four receivers registered in onCreate take the replies and drive the
 * state. That shared state is the static filename-to-map registry, the current map and file name,
 * the set of pending download URLs and an active-download count. enqueueDownload raises the count
 * and goes foreground, and a finished, cancelled or failed download that is pending or tagged with
 * the current file lowers it through finishDownload. At zero, unsaved changes are written and the
 * foreground notification is removed.
 */
package com.zalvador.newsongs;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.IBinder;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.util.ArraySet;

import java.io.File;
import java.util.ArrayList;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Clients reach the instance through the ServiceBinder returned by onBind, or send actions that
 * onStartCommand dispatches. The item accessors and setters act on whatever map is current at call
 * time, and they do nothing or return a default when there is none.
 */
public class AudioCacheService extends Service
    implements CacheCallbacks {

  /**
   * Name of the cache file that currentCache belongs to; it stays empty until a switch.
   * enqueueDownload tags each download with it, and the downloader receiver compares that tag
   * against it at result time to tell current results from those for a file that was switched away
   * from.
   */
  String currentFile = "";
  LocalBroadcastManager broadcaster;

  /**
   * Static registry from cache file name to its map, shared by every instance of the service and
   * kept after onDestroy; it is null until the first registerCache. A ConcurrentHashMap allows no
   * null keys or values, which is why registerCache removes the entry for a null map instead of
   * storing it.
   */
  private static Map<String, AudioCacheMap> cacheMap = null;

  /**
   * Downloads started by enqueueDownload and not yet settled by finishDownload. Each call that
   * passes the duplicate check adds one before any other test, so every early exit there calls
   * finishDownload to balance it.
   */
  private int activeDownloads;
  /**
   * Dirty tracking compares these times. A change in the millisecond a save starts counts as
   * saved (1000 > 1000 is false).
   */
  private long lastChangeTime;
  /**
   * Set from saveStartTime, not from the time the save finished. Example: a change at 1000, a save
   * started at 1005, another change at 1010 and SAVED arriving at 1020 leave lastSaveTime at 1005.
   * Because 1010 > 1005, the cache stays dirty for the next save.
   */
  private long lastSaveTime;
  /**
   * When the running save was handed its map; a change after that is not counted as saved.
   */
  private long saveStartTime;
  /**
   * Name of the file whose save is in flight, or empty. save() drops a second request for the same
   * name, and only saver results for this name are acted on.
   */
  private String savingFile;
  /**
   * Name of the file whose load is in flight, or empty. load() drops a repeat for the same name,
   * and the loader receiver reports cancels and plain errors only for it.
   */
  private String loadingFile;
  private String queuedFile = "";

  /**
   * One builder is reused for the foreground notification and for progress updates, so each build
   * carries the content text and progress set by the latest caller.
   */
  private NotificationCompat.Builder notificationBuilder;
  private NotificationManager notificationManager;

  /**
   * URLs with a download in flight; it becomes null rather than empty once the last one is
   * removed. It keeps a download from being enqueued twice and decides whether a result lowers
   * activeDownloads, so a result seen by two receivers lowers it once.
   */
  private Set<String> pendingDownloads;

  /**
   * Each of the four receivers is non-null exactly while registered with the local broadcaster:
   * onCreate registers them and onDestroy unregisters and nulls them.
   */
  private FileDownloaderReceiver downloaderReceiver;
  private AudioCacheSaverReceiver saverReceiver;
  private AudioCacheLoaderReceiver loaderReceiver;
  private AudioCacheUpdaterReceiver updaterReceiver;

  private StatusListener listener;

  /**
   * Installed on every map the service makes current and cleared from them in onDestroy. It turns
   * a map's report of a file deletion into a DELETED broadcast, or into an ERROR broadcast
   * carrying the failing path.
   */
  private AudioCacheMap.MapCallback mapCallback = new AudioCacheMap.MapCallback() {
    @Override
    public final void onFileDeleted(String file, String path, boolean success) {
      if (success) {
        broadcastDeleted(file, path);
      } else {
        broadcastErrorMessage(file,
                              getString(R.string.unable_to_delete_file, path));
      }
    }
  };
  /**
   * Starts without a status listener. onCreate attaches one, or replaces this map when it is null
   * or the shared EMPTY map.
   */
  AudioCacheMap currentCache = new AudioCacheMap(mapCallback);

  /**
   * Hooked on the current map. Each status change marks the cache dirty before rebroadcasting it
   * as STATUS_CHANGE with the status name and the item, then forwards it to listener when one is
   * set.
   */
  private StatusListener statusListener = new StatusListener() {

    @Override
    public final void onStatusChanged(String file, CacheItem.Status status) {
      markChanged();
      Intent intent = new Intent();
      intent.setAction("com.zalvador.newsongs.AudioCache.broadcast.STATUS_CHANGE");
      intent.addCategory(Intent.CATEGORY_DEFAULT);
      intent.putExtra("com.zalvador.newsongs.extra.STATUS", status.name());
      intent.putExtra("com.zalvador.newsongs.extra.FILE", file);
      broadcaster.sendBroadcast(intent);

      if (listener != null) {
        listener.onStatusChanged(file, status);
      }
    }
  };


  private void markChanged() {
    lastChangeTime = System.currentTimeMillis();
  }

  /**
   * Uses the start time of the save that just finished, so changes made while it ran still count
   * as unsaved.
   */
  private void markSaved() {
    lastSaveTime = saveStartTime;
  }

  /**
   * Both times start at zero, so a fresh instance reports no changes until markChanged runs.
   */
  private boolean isChanged() {
    return lastChangeTime > lastSaveTime;
  }

  /**
   * Returns null for a null or empty name, before anything was registered, or when the name has no
   * entry.
   */
  public static AudioCacheMap getCache(String filename) {
    if (filename != null && filename.length() > 0 && cacheMap != null) {
      return cacheMap.get(filename);
    }
    return null;
  }

  /**
   * A null or empty name is ignored, and a null map removes the name's entry.
   */
  public static void registerCache(String filename, AudioCacheMap map) {
    if (filename == null || filename.length() <= 0) return;
    if (cacheMap == null) {
      cacheMap = new ConcurrentHashMap<String, AudioCacheMap>();
    }
    if (cacheMap != null) {
      if (map != null) {
        cacheMap.put(filename, map);
      } else {
        cacheMap.remove(filename);
      }
    }
  }

  /**
   * Reads the flag that markNotFound writes under "notfound_" plus the name in the private
   * AudioCacheService preferences. The name must not be null; an empty name returns false without
   * reading preferences.
   */
  static boolean isNotFound(Context context, String filename) {
    boolean result = false;
    if (filename.length() > 0) {
      SharedPreferences preferences = context.getSharedPreferences("AudioCacheService", Context.MODE_PRIVATE);
      if (preferences != null) {
        result = preferences.getBoolean("notfound_" + filename, false);
      }
    }
    return result;
  }

  /**
   * Only ever sets the flag to true. apply() commits the edit asynchronously while updating the
   * in-memory preferences at once, so an isNotFound right after sees it.
   */
  private static void markNotFound(Context context, String filename) {
    if (filename == null) return;
    if (filename.length() <= 0) return;
    SharedPreferences preferences = context.getSharedPreferences("AudioCacheService", Context.MODE_PRIVATE);
    if (preferences != null) {
      SharedPreferences.Editor editor = preferences.edit();
      if (editor != null) {
        editor.putBoolean("notfound_" + filename, true);
        editor.apply();
      }
    }
  }


  // save to file, don't switch current
  private void save(String filename, AudioCacheMap map) {
    // Requests with no name or map, or for the file already being saved, return without starting a
    // service. A change made during the running save stays dirty because saveStartTime is not
    // moved.
    if (filename == null || filename.length() <= 0) return;
    if (map == null) return;
    if (filename.equals(savingFile)) return;

    Intent intent = new Intent(this, AudioCacheSaver.class);
    // The intent carries only the file name; the map itself is put in the static registry under
    // that name before the saver is started.
    AudioCacheService.registerCache(filename, map);
    intent.putExtra("com.zalvador.newsongs.extra.FILENAME", filename);
    savingFile = filename;
    // Taken before the saver starts, so markSaved on its SAVED result covers only changes made up
    // to this moment.
    saveStartTime = System.currentTimeMillis();
    ContextCompat.startForegroundService(this, intent);
  }

  // save to file, don't switch current
  void saveFile(String filename) {
    // Always writes the current map, whatever name is given, and registers it under that name as
    // well.
    save(filename, currentCache);
  }

  private void saveIfChanged() {
    // With no current file the name is empty, and save() returns without saving.
    if (isChanged()) {
      saveFile(currentFile);
    }
  }

  // makes the given file's cache the current one, loading it first if it is not in memory
  final void switchCurrent(String filename, boolean merge) {
    // If the name has no map yet, an empty map is made current, registered and loaded, and merge
    // has no effect; the loader receiver handles the result for this name later. If a map is
    // registered, it gets this service's hooks and, with merge, takes in the items of the map
    // being left before it becomes current.
    AudioCacheMap map = getCache(filename);
    if (map == null) {
      currentCache = new AudioCacheMap(mapCallback);
      currentCache.statusListener = statusListener;
      registerCache(filename, currentCache);
      load(filename);
    } else {
      map.callback = mapCallback;
      map.statusListener = statusListener;
      // The identity check keeps a map from being merged into itself when the registered map is
      // already current.
      if (merge && currentCache != null && map != currentCache) {
        map.mergeFrom(currentCache);
      }
      currentCache = map;
    }
    currentFile = filename;
  }

  /**
   * Folds another file's cache into the current one. The registered map for filename takes in the
   * current map's items, becomes current and is registered under currentFile. Then filename's file
   * on disk is deleted, flagged as not found and dropped from the registry. Returns false and
   * changes nothing for an empty name, the current file's own name, or a name with no registered
   * map.
   */
  private boolean mergeCache(String filename) {
    if (filename == null || filename.length() <= 0) return false;
    if (filename.equals(currentFile)) return false;

    AudioCacheMap loadedCache = getCache(filename);
    if (loadedCache != null) {
      loadedCache.callback = mapCallback;
      loadedCache.statusListener = statusListener;
      if (loadedCache != currentCache && currentCache != null) {
        loadedCache.mergeFrom(currentCache);
      }
      currentCache = loadedCache;
      registerCache(currentFile, currentCache);
    } else {
      return false;
    }

    // getFileStreamPath resolves the name inside the app's private files directory. Deletion runs
    // asynchronously and its outcome is not used.
    final File currentCacheFile = getFileStreamPath(filename);
    final String currentCachePath = currentCacheFile.getAbsolutePath();
    if (currentCacheFile.exists()) {
      new FileDeleteTask(new FileDeleteTask.DeleteCallback() {
        @Override
        public final void onDeleted(boolean deleted) {
          // nothing to do once the merged file is gone
        }
      }).execute(currentCachePath);
    }

    // Writes the preference flag that isNotFound reads, then removes the old name's registry
    // entry. The same map stays registered under the current file's name when that name is
    // non-empty.
    markNotFound(this, filename);
    if (filename != null && filename.length() > 0
        && cacheMap != null) {
      cacheMap.remove(filename);
    }

    return true;
  }

  /**
   * Takes AudioCacheLoader results. A plain load is accepted only for the current file, while a
   * merge-and-delete load is folded into whatever file is current. Not-found and error results for
   * merge loads never raise an error broadcast.
   */
  public class AudioCacheLoaderReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
      String action = intent.getAction();
      if ("com.zalvador.newsongs.AudioCacheLoader.broadcast.LOADED".equals(action)) {
        String filename = intent.getStringExtra("com.zalvador.newsongs.extra.FILENAME");
        if (filename != null && filename.length() > 0) {
          // For a merge load, loadingFile is left as it is, and nothing is broadcast when
          // mergeCache returns false.
          final boolean mergeAndDelete = intent.getBooleanExtra("com.zalvador.newsongs.extra.MERGE_AND_DELETE", false);
          if (mergeAndDelete) {
            if (mergeCache(filename)) {
              markChanged();
              broadcastLoaded(filename);
            }
          } else if (filename.equals(currentFile)) {
            // filename is current here, so switchCurrent looks it up in the registry. If that
            // entry is now a different map from the current one, the current map's items merge
            // into it and it becomes current. If it is the same map, nothing is merged. If there
            // is no entry, an empty map replaces the current one.
            switchCurrent(filename, true);
            if (filename.equals(queuedFile)) queuedFile = "";
            // Marked dirty so that the merged result is written by the next saveIfChanged.
            markChanged();
            broadcastLoaded(filename);
            loadingFile = "";
          }
        }
      } else if ("com.zalvador.newsongs.AudioCacheLoader.broadcast.CANCELLED".equals(action)) {
        String filename = intent.getStringExtra("com.zalvador.newsongs.extra.FILENAME");
        // A cancel is reported whether or not the load was a merge, but only for the file still
        // being loaded.
        if (filename != null && filename.equals(loadingFile)) {
          broadcastCancelled(filename);
          loadingFile = "";
        }
      } else if ("com.zalvador.newsongs.AudioCacheLoader.broadcast.FILE_NOT_FOUND".equals(action)) {
        String filename = intent.getStringExtra("com.zalvador.newsongs.extra.FILENAME");
        boolean mergeAndDelete = intent.getBooleanExtra("com.zalvador.newsongs.extra.MERGE_AND_DELETE", false);
        if (mergeAndDelete) {
          // For a missing merge source, the not-found flag is stored and no error is broadcast.
          markNotFound(AudioCacheService.this, filename);
        } else {
          if (filename != null && filename.equals(loadingFile)) {
            broadcastError();
            loadingFile = "";
          }
        }
      } else if ("com.zalvador.newsongs.AudioCacheLoader.broadcast.ERROR".equals(action)) {
        String filename = intent.getStringExtra("com.zalvador.newsongs.extra.FILENAME");
        boolean mergeAndDelete = intent.getBooleanExtra("com.zalvador.newsongs.extra.MERGE_AND_DELETE", false);
        if (!mergeAndDelete) {
          if (filename != null && filename.equals(loadingFile)) {
            broadcastError();
            loadingFile = "";
          }
        }
      }
    }
  }

  // fire off intent to load
  final void load(String filename) {
    // Null, empty and already-loading names are ignored.
    if (filename == null) return;
    if (filename.length() <= 0) return;
    if (filename.equals(loadingFile)) return;

    Intent intent = new Intent(this, AudioCacheLoader.class);
    intent.putExtra("com.zalvador.newsongs.extra.FILENAME", filename);
    // Set before startService so that a repeat call in the meantime is dropped by the check above.
    loadingFile = filename;
    startService(intent);
    if (filename.equals(queuedFile)) queuedFile = "";
  }

  /**
   * Takes AudioCacheSaver results, acting only on the file being saved. Only SAVED calls
   * markSaved; after a cancel or error the timestamps still show changes, so the next
   * saveIfChanged tries again.
   */
  public class AudioCacheSaverReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
      String action = intent.getAction();
      if ("com.zalvador.newsongs.AudioCacheSaver.broadcast.SAVED".equals(action)) {
        String filename = intent.getStringExtra("com.zalvador.newsongs.extra.FILENAME");
        if (filename != null && filename.equals(savingFile)) {
          markSaved();
          Intent savedIntent = new Intent();
          savedIntent.setAction("com.zalvador.newsongs.AudioCache.broadcast.SAVED");
          savedIntent.addCategory(Intent.CATEGORY_DEFAULT);
          savedIntent.putExtra("com.zalvador.newsongs.extra.FILENAME", filename);
          broadcaster.sendBroadcast(savedIntent);
          savingFile = "";
          // load the queued file, if any
          if (queuedFile != null && queuedFile.length() > 0) {
            load(queuedFile);
            queuedFile = "";
          }
        }
      } else if ("com.zalvador.newsongs.AudioCacheSaver.broadcast.CANCELLED".equals(action)) {
        String filename = intent.getStringExtra("com.zalvador.newsongs.extra.FILENAME");
        if (filename != null && filename.equals(savingFile)) {
          broadcastCancelled(filename);
          savingFile = "";
          if (queuedFile != null && queuedFile.length() > 0) {
            load(queuedFile);
            queuedFile = "";
          }
        }
      } else if ("com.zalvador.newsongs.AudioCacheSaver.broadcast.ERROR".equals(action)) {
        String filename = intent.getStringExtra("com.zalvador.newsongs.extra.FILENAME");
        if (filename != null && filename.equals(savingFile)) {
          broadcastError();
          savingFile = "";
          if (queuedFile != null && queuedFile.length() > 0) {
            load(queuedFile);
            queuedFile = "";
          }
        }
      }
    }
  }

  // tracks downloads started for the current cache or for items it holds
  public class FileDownloaderReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
      String action = intent.getAction();

      // The cache file name that enqueueDownload tagged the download with. A result counts for
      // this service when that tag is the current file or the URL is an item of the current map.
      String filename = intent.getStringExtra("com.zalvador.newsongs.extra.AUDIO_CACHE_FILENAME");
      boolean fileIsCurrent = (filename != null && filename.equals(currentFile));

      if ("com.zalvador.newsongs.FileDownloader.broadcast.DOWNLOADING".equals(action)) {
        String url = intent.getStringExtra("com.zalvador.newsongs.extra.FROM_URI");
        if (url != null && url.length() > 0) {
          if (fileIsCurrent || currentCache.hasItem(url)) {
            String destPath = intent.getStringExtra("com.zalvador.newsongs.extra.TO_PATH");

            currentCache.setStatus(url, CacheItem.Status.DOWNLOADING);
            // A set keeps one copy, so a URL already tracked by enqueueDownload is not added
            // twice.
            trackPending(url);
            Intent downloadingIntent = new Intent();
            downloadingIntent.setAction("com.zalvador.newsongs.AudioCache.broadcast.DOWNLOADING");
            downloadingIntent.addCategory(Intent.CATEGORY_DEFAULT);
            downloadingIntent.putExtra("com.zalvador.newsongs.extra.FROM_URI", url);
            downloadingIntent.putExtra("com.zalvador.newsongs.extra.TO_PATH", destPath);
            broadcaster.sendBroadcast(downloadingIntent);
          }
        }
      }

      if ("com.zalvador.newsongs.FileDownloader.broadcast.DOWNLOADED".equals(action)) {
        String url = intent.getStringExtra("com.zalvador.newsongs.extra.FROM_URI");
        if (url != null && url.length() > 0) {
          if (fileIsCurrent || currentCache.hasItem(url)) {
            String destPath = intent.getStringExtra("com.zalvador.newsongs.extra.TO_PATH");
            // A finished download is pinned first, then marked DOWNLOADED.
            currentCache.setPinned(url, true);
            currentCache.setStatus(url, CacheItem.Status.DOWNLOADED);

            boolean autoplay = intent.getBooleanExtra("com.zalvador.newsongs.extra.AUTOPLAY", false);
            // With AUTOPLAY set, the PendingIntent that enqueueDownload passed as its retry intent
            // is sent; if it was cancelled, the exception is swallowed and nothing plays.
            if (autoplay) {
              PendingIntent pendingIntent = intent.getParcelableExtra("com.zalvador.newsongs.extra.AUTOPLAY_INTENT");
              if (pendingIntent != null) {
                try {
                  pendingIntent.send();
                } catch (PendingIntent.CanceledException e) {
                  // ignored
                }
              }
            }

            // Only a download tagged with the current file or still pending lowers
            // activeDownloads. Untracking it keeps the updater's later reply for the same URL from
            // lowering the count again; any other download is only rebroadcast.
            boolean wasPending = isPending(url);
            if (fileIsCurrent || wasPending) {
              untrackPending(url);
              broadcastDownloaded(url, destPath);
              finishDownload();
            } else {
              broadcastDownloaded(url, destPath);
            }
          }

          // A download tagged with another cache file is handed to AudioCacheUpdater with that
          // file's name so its record is updated. This runs even when the URL is not in the
          // current map, and notifyUpdater returns early when the tag or the path is missing.
          if (!fileIsCurrent) {
            String destPath = intent.getStringExtra("com.zalvador.newsongs.extra.TO_PATH");
            notifyUpdater(filename, url, destPath, intent);
          }
        }
      }

      if ("com.zalvador.newsongs.FileDownloader.broadcast.PROGRESS".equals(action)) {
        String url = intent.getStringExtra("com.zalvador.newsongs.extra.FROM_URI");
        if (url != null && url.length() > 0) {
          if (fileIsCurrent || currentCache.hasItem(url)) {
            // Byte counts are cast to int for the notification, so values above Integer.MAX_VALUE
            // wrap. Missing extras read as 0.
            long progress = intent.getLongExtra("com.zalvador.newsongs.extra.PROGRESS_BYTES", 0);
            long max = intent.getLongExtra("com.zalvador.newsongs.extra.TOTAL_BYTES", 0);
            String destPath = intent.getStringExtra("com.zalvador.newsongs.extra.TO_PATH");
            String destFile = "";
            // Only the last path segment is shown; "/data/audio/track.mp3" gives "track.mp3".
            if (destPath != null) destFile = fileNameOf(destPath);

            Notification n = getNotificationBuilder()
                .setContentText(destFile)
                .setProgress((int) max, (int) progress, false)
                .build();
            notificationManager.notify(R.id.audio_download_notification, n);
          }
        }
      }

      if ("com.zalvador.newsongs.FileDownloader.broadcast.CANCELLED".equals(action)) {
        String url = intent.getStringExtra("com.zalvador.newsongs.extra.FROM_URI");
        if (url != null && url.length() > 0) {
          // The status is set only for a URL the current map knows; the count below follows the
          // tag and the pending set instead.
          if (fileIsCurrent || currentCache.hasItem(url)) {
            currentCache.setStatus(url, CacheItem.Status.CANCELLED);
          }
          // A download queued before a switch to another cache file still ends its count.
          if (fileIsCurrent || isPending(url)) {
            untrackPending(url);
            finishDownload();
          }
        }
      }

      if ("com.zalvador.newsongs.FileDownloader.broadcast.ERROR".equals(action)) {
        String url = intent.getStringExtra("com.zalvador.newsongs.extra.FROM_URI");
        if (url != null && url.length() > 0) {
          if (fileIsCurrent || currentCache.hasItem(url)) {
            currentCache.setStatus(url, CacheItem.Status.ERROR);
            String errorMessage = intent.getStringExtra("com.zalvador.newsongs.extra.ERROR_MESSAGE");
            // A non-empty message is forwarded with the URL. Otherwise the generic error broadcast
            // goes out with an empty FILE extra.
            if (errorMessage != null && errorMessage.length() > 0) {
              Intent errorIntent = new Intent();
              errorIntent.setAction("com.zalvador.newsongs.AudioCache.broadcast.ERROR");
              errorIntent.addCategory(Intent.CATEGORY_DEFAULT);
              errorIntent.putExtra("com.zalvador.newsongs.extra.ERROR_MESSAGE", errorMessage);
              errorIntent.putExtra("com.zalvador.newsongs.extra.FILE", url);
              broadcaster.sendBroadcast(errorIntent);
            } else {
              broadcastError();
            }
          }

          if (fileIsCurrent || isPending(url)) {
            untrackPending(url);
            finishDownload();
          }
        }
      }
    }
  }

  /**
   * Takes AudioCacheUpdater replies for downloads that belonged to another cache file; KEY is the
   * download URL that notifyUpdater set. A download already settled by FileDownloaderReceiver was
   * untracked there, so isPending is false here and activeDownloads is not lowered a second time.
   */
  public class AudioCacheUpdaterReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
      String action = intent.getAction();

      if ("com.zalvador.newsongs.AudioCacheUpdater.broadcast.SAVED".equals(action)) {
        String key = intent.getStringExtra("com.zalvador.newsongs.extra.KEY");

        if (key != null && key.length() > 0) {
          String path = intent.getStringExtra("com.zalvador.newsongs.extra.PATH");

          boolean autoplay = intent.getBooleanExtra("com.zalvador.newsongs.extra.AUTOPLAY", false);
          if (autoplay) {
            PendingIntent pendingIntent = intent.getParcelableExtra("com.zalvador.newsongs.extra.AUTOPLAY_INTENT");
            if (pendingIntent != null) {
              try {
                pendingIntent.send();
              } catch (PendingIntent.CanceledException e) {
                // ignored
              }
            }
          }

          if (isPending(key)) {
            untrackPending(key);
            broadcastDownloaded(key, path);
            finishDownload();
          } else {
            broadcastDownloaded(key, path);
          }
        }
      }

      // Cancel and error only settle a pending download; neither changes a map nor broadcasts.
      if ("com.zalvador.newsongs.AudioCacheUpdater.broadcast.CANCELLED".equals(action)) {
        String key = intent.getStringExtra("com.zalvador.newsongs.extra.KEY");

        if (key != null && key.length() > 0) {
          if (isPending(key)) {
            untrackPending(key);
            finishDownload();
          }
        }
      }

      if ("com.zalvador.newsongs.AudioCacheUpdater.broadcast.ERROR".equals(action)) {
        String key = intent.getStringExtra("com.zalvador.newsongs.extra.KEY");

        if (key != null && key.length() > 0) {
          if (isPending(key)) {
            untrackPending(key);
            finishDownload();
          }
        }
      }
    }
  }

  /**
   * Needs a non-empty cache file name, key and path, or nothing is sent. The downloader's extras
   * are copied first so autoplay and similar settings travel along, and then the file name, key
   * and path are written over any copies.
   */
  private void notifyUpdater(String filename, final String key, final String path, final Intent intent) {
    if (filename == null || filename.isEmpty() || key == null || key.isEmpty() || path == null || path.isEmpty()) {
      return;
    }

    Intent send = new Intent("com.zalvador.newsongs.AudioCacheUpdater.action.SET_DOWNLOADED",
                             null, getApplicationContext(),
                             AudioCacheUpdater.class);

    // copy additional extras
    if (intent != null) {
      send.putExtras(intent.getExtras());
    }

    // replace EXTRAs
    send.putExtra("com.zalvador.newsongs.extra.AUDIO_CACHE_FILENAME",
                  filename);
    send.putExtra("com.zalvador.newsongs.extra.KEY", key);
    send.putExtra("com.zalvador.newsongs.extra.PATH", path);

    ContextCompat.startForegroundService(this,
                                         send);
  }

  /**
   * Built once on the "audio_cache" channel that onCreate creates on Android O and later. Callers
   * set their own content text because the builder keeps the last one.
   */
  private NotificationCompat.Builder getNotificationBuilder() {
    if (notificationBuilder == null) {
      notificationBuilder = new NotificationCompat.Builder(getApplicationContext(),
                                                           "audio_cache")
          .setContentTitle(getString(R.string.status_downloading))
          .setCategory(Notification.CATEGORY_SERVICE)
          .setSmallIcon(android.R.drawable.stat_sys_download)
          .setTicker("")
          .setOnlyAlertOnce(true)
          .setOngoing(true)
          .setShowWhen(false);
    }
    return notificationBuilder;
  }

  /**
   * These setters do nothing while there is no current map, such as after onDestroy.
   */
  public final void setPinned(String url, boolean pinned) {
    if (currentCache != null) {
      currentCache.setPinned(url, pinned);
    }
  }

  public final void setProgress(String url, int progress) {
    if (currentCache != null) {
      currentCache.setProgress(url, progress);
    }
  }

  public final void setStatus(String url, CacheItem.Status status) {
    if (currentCache != null) {
      currentCache.setStatus(url, status);
    }
  }

  /**
   * The set is created on first use and dropped again in untrackPending when it empties, which is
   * why isPending checks for null.
   */
  private void trackPending(String url) {
    if (pendingDownloads == null) {
      pendingDownloads = new ArraySet<String>();
    }
    pendingDownloads.add(url);
  }

  private void untrackPending(String url) {
    if (pendingDownloads != null) {
      pendingDownloads.remove(url);
      if (pendingDownloads.isEmpty()) {
        pendingDownloads = null;
      }
    }
  }

  final boolean isPending(String url) {
    return pendingDownloads != null && url != null && pendingDownloads.contains(url);
  }

  /**
   * Each enqueueDownload that passed its duplicate check raised the count once. Example: two
   * enqueued downloads give 2. The first result brings it to 1 and nothing else happens; the
   * second brings it to 0, so unsaved changes are written and the foreground notification is
   * removed. An extra call at 0 is clamped back to 0 instead of going negative.
   */
  private void finishDownload() {
    --activeDownloads;
    if (activeDownloads <= 0) {
      activeDownloads = 0;
      saveIfChanged();
      stopForeground(true);
    }
  }

  /**
   * Takes the text after the last '/', or after the last '\' only when there is no '/'.
   * "C:\music\a.ogg" gives "a.ogg", a name with neither separator is returned whole, and null
   * gives an empty string.
   */
  private static String fileNameOf(String path) {
    if (path == null) {
      return "";
    }
    int last = path.lastIndexOf('/');
    if (last < 0) {
      last = path.lastIndexOf('\\');
    }
    if (last >= 0) {
      path = path.substring(last + 1);
    }
    return path;
  }

  /**
   * Generic error with an empty FILE extra and no message. Like every broadcast here, it goes
   * through LocalBroadcastManager, so only receivers in this app's process see it.
   */
  final void broadcastError() {
    Intent intent = new Intent();
    intent.setAction("com.zalvador.newsongs.AudioCache.broadcast.ERROR");
    intent.addCategory(Intent.CATEGORY_DEFAULT);
    intent.putExtra("com.zalvador.newsongs.extra.FILE", "");
    broadcaster.sendBroadcast(intent);
  }

  final void broadcastDownloaded(String url, String path) {
    Intent intent = new Intent();
    intent.setAction("com.zalvador.newsongs.AudioCache.broadcast.DOWNLOADED");
    intent.addCategory(Intent.CATEGORY_DEFAULT);
    intent.putExtra("com.zalvador.newsongs.extra.FROM_URI", url);
    intent.putExtra("com.zalvador.newsongs.extra.TO_PATH", path);
    broadcaster.sendBroadcast(intent);
  }

  final void broadcastDeleted(String url, String path) {
    Intent intent = new Intent();
    intent.setAction("com.zalvador.newsongs.AudioCache.broadcast.DELETED");
    intent.addCategory(Intent.CATEGORY_DEFAULT);
    intent.putExtra("com.zalvador.newsongs.extra.FROM_URI", url);
    intent.putExtra("com.zalvador.newsongs.extra.TO_PATH", path);
    broadcaster.sendBroadcast(intent);
  }

  final void broadcastErrorMessage(String file, String message) {
    Intent intent = new Intent();
    intent.setAction("com.zalvador.newsongs.AudioCache.broadcast.ERROR");
    intent.addCategory(Intent.CATEGORY_DEFAULT);
    intent.putExtra("com.zalvador.newsongs.extra.ERROR_MESSAGE", message);
    intent.putExtra("com.zalvador.newsongs.extra.FILE", file);
    broadcaster.sendBroadcast(intent);
  }

  final void broadcastLoaded(String filename) {
    Intent intent = new Intent();
    intent.setAction("com.zalvador.newsongs.AudioCache.broadcast.LOADED");
    intent.addCategory(Intent.CATEGORY_DEFAULT);
    intent.putExtra("com.zalvador.newsongs.extra.FILENAME", filename);
    broadcaster.sendBroadcast(intent);
  }

  final void broadcastCancelled(String filename) {
    Intent intent = new Intent();
    intent.setAction("com.zalvador.newsongs.AudioCache.broadcast.CANCELLED");
    intent.addCategory(Intent.CATEGORY_DEFAULT);
    intent.putExtra("com.zalvador.newsongs.extra.FILENAME", filename);
    broadcaster.sendBroadcast(intent);
  }


  // fire off intent to download
  public final boolean download(String url) {
    // A plain request: no forced re-download, no autoplay and no retry intent.
    return enqueueDownload(url, false, false, null);
  }
  public final boolean delete(final String filename) {
    // Returns false when there is no current map, the name is empty, NetworkChecker reports no
    // connection, or the item is not in the cache. Every other case returns true.
    if (currentCache == null || filename == null || filename.length() <= 0 || !NetworkChecker.isConnected()
        || !currentCache.isInCache(filename)) {
      return false;
    }
    final String path = currentCache.getPath(filename);
    // The callback updates the map the file was deleted from, even after a switch or destroy.
    final AudioCacheMap cache = currentCache;
    // An empty path returns true with nothing changed. When the file exists, it is deleted
    // asynchronously and the callback resets the entry. When it is already gone, the entry is
    // unpinned and reset to READY at once, with no DELETED broadcast.
    if (path != null && path.length() > 0) {
      if (new File(path).exists()) {
        new FileDeleteTask(new FileDeleteTask.DeleteCallback() {
            @Override
            public final void onDeleted(boolean deleted) {
              if (deleted) {
                cache.setPinned(filename, false);
                cache.setStatus(filename, CacheItem.Status.READY);
                broadcastDeleted(filename, path);
              } else {
                broadcastErrorMessage(filename,
                                      getString(R.string.unable_to_delete_file, path));
              }
            }
          }).execute(path);
        return true;
      }
      currentCache.setPinned(filename, false);
      currentCache.setStatus(filename, CacheItem.Status.READY);
    }

    return true;
  }
  public final boolean enqueueDownload(String url, boolean force, boolean autoplay, PendingIntent retryIntent) {
    // A URL already in flight returns true without touching the count or the notification;
    // isPending is false for null.
    if (isPending(url)) return true;

    Notification n = getNotificationBuilder()
        .setContentText("")
        .build();
    // Counted and made foreground before any other check, so every path below either hands the
    // download to FileDownloader or calls finishDownload. finishDownload stops the foreground
    // again when the count reaches zero.
    activeDownloads++;
    startForeground(R.id.audio_download_notification, n);

    if (currentCache != null && url != null && url.length() > 0) {
      // Unless forced, an item that is cached and whose file exists is reported as
      // ALREADY_IN_CACHE with status READY, and the method returns true without downloading. A
      // cached item whose file is missing falls through and is downloaded again.
      if (!force && currentCache.isInCache(url)) {
        final String existingPath = currentCache.getPath(url);
        if (new File(existingPath).exists()) {
          currentCache.setStatus(url, CacheItem.Status.READY);
          Intent alreadyIntent = new Intent();
          alreadyIntent.setAction("com.zalvador.newsongs.AudioCache.broadcast.ALREADY_IN_CACHE");
          alreadyIntent.addCategory(Intent.CATEGORY_DEFAULT);
          alreadyIntent.putExtra("com.zalvador.newsongs.extra.FROM_URI", url);
          alreadyIntent.putExtra("com.zalvador.newsongs.extra.TO_PATH", existingPath);
          broadcaster.sendBroadcast(alreadyIntent);
          finishDownload();
          return true;
        }
      }

      // Without a connection nothing is queued and false is returned.
      if (!NetworkChecker.isConnected()) {
        finishDownload();
        return false;
      } else {
        currentCache.setStatus(url, CacheItem.Status.QUEUED);
      }

      // The target directory is created if needed, and a fresh path is chosen and stored for the
      // URL before the intent reads it back.
      final String dirname = currentCache.getDirectory();
      File dir = new File(dirname);
      dir.mkdirs();

      final String filename = currentCache.createPath(url);
      currentCache.setPath(url, filename);

      Intent intent = new Intent(this, FileDownloader.class);
      intent.putExtra("com.zalvador.newsongs.extra.FROM_URI", url);
      intent.putExtra("com.zalvador.newsongs.extra.TO_PATH", currentCache.getPath(url));
      intent.putExtra("com.zalvador.newsongs.extra.ACCEPT_HEADER",
                      "audio/*");
      intent.putExtra("com.zalvador.newsongs.extra.AUTOPLAY", autoplay);
      // Tags the download with the file that is current now. If the current file changes before
      // the result arrives, the receiver routes the result to AudioCacheUpdater instead.
      intent.putExtra("com.zalvador.newsongs.extra.AUDIO_CACHE_FILENAME", currentFile);
      intent.putExtra("com.zalvador.newsongs.extra.TIMESTAMP", System.currentTimeMillis());
      if (retryIntent != null) {
        intent.putExtra("com.zalvador.newsongs.extra.AUTOPLAY_INTENT", retryIntent);
      }
      intent.putExtra("com.zalvador.newsongs.extra.OVERWRITE", false);
      ArrayList<String> unacceptables =
          new ArrayList<String>();
      unacceptables.add("text/html");
      intent.putStringArrayListExtra("com.zalvador.newsongs.extra.UNACCEPTABLE_MIME_TYPES",
                                     unacceptables);

      startService(intent);

      // Tracked after the start call; the DOWNLOADING broadcast adds the same URL again without
      // effect.
      trackPending(url);

      return true;
    }
    // With no current map, or with a null or empty URL, the count raised above is given back at
    // once.
    finishDownload();
    return false;
  }
  public final boolean hasItem(String url){
    return (currentCache != null) ? currentCache.hasItem(url) : false;
  }
  public final boolean isInCache(String url){
    return (currentCache != null) ? currentCache.isInCache(url) : false;
  }
  public final String getPath(String url){
    return (currentCache != null) ? currentCache.getPath(url) : "";
  }
  public final CacheItem getItem(String url){
    return (currentCache != null) ? currentCache.getItem(url) : CacheItem.empty();
  }

  @Override
  public IBinder onBind(Intent intent) {
    // Each bind gets a new binder wrapping this instance.
    return new ServiceBinder<AudioCacheService>(this);
  }

  @Override
  public boolean onUnbind(Intent intent) {
    return true; // to call onRebind
  }

  @Override
  public void onCreate() {
    super.onCreate();

    // Set first because every broadcast helper and every receiver registration uses it.
    broadcaster = LocalBroadcastManager.getInstance(this);
    notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);

    // Notification channels exist from Android O on. This low-importance channel is hidden on the
    // lock screen and shows no badge, light or vibration.
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
      NotificationChannel channel = new NotificationChannel("audio_cache",
                                                            getString(R.string.audio_manager_notification_channel),
                                                            NotificationManager.IMPORTANCE_LOW);
      channel.setLockscreenVisibility(Notification.VISIBILITY_SECRET);
      channel.setShowBadge(false);
      channel.enableLights(false);
      channel.enableVibration(false);
      notificationManager.createNotificationChannel(channel);
    }

    // The shared EMPTY map is never given this service's listener; a fresh map replaces it.
    if (currentCache == null
        || currentCache == AudioCacheMap.EMPTY) {
      currentCache = new AudioCacheMap(mapCallback);
    }
    currentCache.statusListener = statusListener;

    // Receivers are registered only when not already held. The saver and loader registrations also
    // reset their in-flight names, so a new instance starts with no save or load in progress.
    if (downloaderReceiver == null) {
      IntentFilter intentFilter = new IntentFilter("com.zalvador.newsongs.FileDownloader.broadcast.DOWNLOADED");
      intentFilter.addAction("com.zalvador.newsongs.FileDownloader.broadcast.DOWNLOADING");
      intentFilter.addAction("com.zalvador.newsongs.FileDownloader.broadcast.PROGRESS");
      intentFilter.addAction("com.zalvador.newsongs.FileDownloader.broadcast.CANCELLED");
      intentFilter.addAction("com.zalvador.newsongs.FileDownloader.broadcast.ERROR");
      intentFilter.addCategory(Intent.CATEGORY_DEFAULT);

      downloaderReceiver = new FileDownloaderReceiver();
      if (downloaderReceiver != null) {
        broadcaster.registerReceiver(downloaderReceiver, intentFilter);
      }
    }

    if (saverReceiver == null) {
      IntentFilter intentFilter = new IntentFilter("com.zalvador.newsongs.AudioCacheSaver.broadcast.SAVED");
      intentFilter.addAction("com.zalvador.newsongs.AudioCacheSaver.broadcast.CANCELLED");
      intentFilter.addAction("com.zalvador.newsongs.AudioCacheSaver.broadcast.ERROR");
      intentFilter.addCategory(Intent.CATEGORY_DEFAULT);

      saverReceiver = new AudioCacheSaverReceiver();
      if (saverReceiver != null) {
        broadcaster.registerReceiver(saverReceiver, intentFilter);
        savingFile = "";
      }
    }

    if (loaderReceiver == null) {
      IntentFilter intentFilter = new IntentFilter("com.zalvador.newsongs.AudioCacheLoader.broadcast.LOADED");
      intentFilter.addAction("com.zalvador.newsongs.AudioCacheLoader.broadcast.FILE_NOT_FOUND");
      intentFilter.addAction("com.zalvador.newsongs.AudioCacheLoader.broadcast.CANCELLED");
      intentFilter.addAction("com.zalvador.newsongs.AudioCacheLoader.broadcast.ERROR");
      intentFilter.addCategory(Intent.CATEGORY_DEFAULT);

      loaderReceiver = new AudioCacheLoaderReceiver();
      if (loaderReceiver != null) {
        broadcaster.registerReceiver(loaderReceiver, intentFilter);
        loadingFile = "";
      }
    }

    if (updaterReceiver == null) {
      IntentFilter intentFilter = new IntentFilter("com.zalvador.newsongs.AudioCacheUpdater.broadcast.SAVED");
      intentFilter.addAction("com.zalvador.newsongs.AudioCacheUpdater.broadcast.CANCELLED");
      intentFilter.addAction("com.zalvador.newsongs.AudioCacheUpdater.broadcast.ERROR");
      intentFilter.addCategory(Intent.CATEGORY_DEFAULT);

      updaterReceiver = new AudioCacheUpdaterReceiver();
      if (updaterReceiver != null) {
        broadcaster.registerReceiver(updaterReceiver, intentFilter);
      }
    }
  }

  @Override
  public void onDestroy() {
    // Receivers go first so that no result reaches this instance while it is being torn down, and
    // the in-flight names are reset with them. The flush below therefore never gets its SAVED
    // reply here.
    if (downloaderReceiver != null) {
      broadcaster.unregisterReceiver(downloaderReceiver);
      downloaderReceiver = null;
    }

    if (saverReceiver != null) {
      broadcaster.unregisterReceiver(saverReceiver);
      saverReceiver = null;
      savingFile = "";
    }

    if (loaderReceiver != null) {
      broadcaster.unregisterReceiver(loaderReceiver);
      loaderReceiver = null;
      loadingFile = "";
    }

    if (updaterReceiver != null) {
      broadcaster.unregisterReceiver(updaterReceiver);
      updaterReceiver = null;
    }

    // flush pending changes to file
    saveIfChanged();
    // The maps may stay in the static registry, so their hooks are cleared to stop them calling
    // into this destroyed service.
    if (cacheMap != null) {
      // Only hooks that belong to this instance are cleared, so a map hooked by another instance
      // keeps its hooks.
      for (AudioCacheMap map : cacheMap.values()) {
        if (map.statusListener == statusListener) map.statusListener = null;
        if (map.callback == mapCallback) map.callback = null;
      }
    }
    if (currentCache != null) {
      currentCache.statusListener = null;
      currentCache.callback = null;
    }
    // The maps themselves stay registered, so a later instance can pick them up again through
    // getCache in switchCurrent.
    currentCache = null;

    super.onDestroy();
  }

  @Override
  public void onLowMemory() {
    super.onLowMemory();
  }

  @Override
  public int onStartCommand(Intent intent, int flags, int startId) {
    boolean force;

    // Assumes a non-null intent and action. START_NOT_STICKY below keeps the system from
    // restarting the service with a null intent after it is killed.
    final String action = intent.getAction();
    // START and SET_ITEM do nothing beyond creating the service if needed, and unknown actions are
    // ignored as well.
    if (action.equals("com.zalvador.newsongs.AudioCache.action.START")) {
      // nothing to do
    } else if (action.equals("com.zalvador.newsongs.AudioCache.action.SAVE_CACHE")) {
      String filename = intent.getStringExtra("com.zalvador.newsongs.extra.FILENAME");
      // An empty name falls back to the current file; with neither, save() returns without saving.
      if (filename == null || filename.length() == 0) {
        filename = (currentFile != null && currentFile.length() > 0) ? currentFile : "";
      }
      final boolean onlyIfChanged = intent.getBooleanExtra("com.zalvador.newsongs.extra.ONLY_IF_CHANGED", false);
      // ONLY_IF_CHANGED skips the save when the timestamps show nothing new. Otherwise the current
      // map is written under the given name, even when that is not the current file.
      if (!onlyIfChanged || isChanged()) {
        saveFile(filename);
      }
    } else if (action.equals("com.zalvador.newsongs.AudioCache.action.LOAD_CACHE")) {
      String filename = intent.getStringExtra("com.zalvador.newsongs.extra.FILENAME");
      if (filename == null || filename.length() == 0) {
        filename = (currentFile != null && currentFile.length() > 0) ? currentFile : "";
      }
      // The loaded result is only taken for the current file.
      if (!filename.equals(currentFile)) {
        // Example: the current file is "a" and "b" has no registered map. switchCurrent makes an
        // empty map current for "b" and starts its load, so the load call below sees loadingFile
        // "b" and returns. If "b" was registered, it becomes current without merging, and this
        // call loads it from file.
        switchCurrent(filename, false);
      }
      load(filename);
    } else if (action.equals("com.zalvador.newsongs.AudioCache.action.SET_ITEM")) {
      // nothing to do
    } else if (action.equals("com.zalvador.newsongs.AudioCache.action.DOWNLOAD")) {
      String url = intent.getStringExtra("com.zalvador.newsongs.extra.FROM_URI");
      // OVERWRITE becomes force, which only bypasses the already-cached shortcut in
      // enqueueDownload.
      force = intent.getBooleanExtra("com.zalvador.newsongs.extra.OVERWRITE", false);
      boolean autoplay = intent.getBooleanExtra("com.zalvador.newsongs.extra.AUTOPLAY", false);
      PendingIntent retryIntent = intent.getParcelableExtra("com.zalvador.newsongs.extra.AUTOPLAY_INTENT");
      enqueueDownload(url, force, autoplay, retryIntent);
    } else if (action.equals("com.zalvador.newsongs.AudioCache.action.DELETE")) {
      String url = intent.getStringExtra("com.zalvador.newsongs.extra.FROM_URI");
      // Removes the cached file of the given URL through the current map; the boolean result is
      // dropped.
      delete(url);
    }

    return START_NOT_STICKY;
  }

  @Override
  public void onTaskRemoved(Intent rootIntent) {
    super.onTaskRemoved(rootIntent);
  }
}

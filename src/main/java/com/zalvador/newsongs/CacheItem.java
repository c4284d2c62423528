/*
 * Holds the cache state of one url: download status, progress, pinned flag and file name. copy
 * gives a snapshot whose later edits leave the original untouched, and isCached decides whether a
 * file is kept.
 */
package com.zalvador.newsongs;

/**
 * One url's entry in an AudioCacheMap. Fields are volatile because list sync tasks and the
 * cache services change them from worker threads.
 */
public class CacheItem {

  public enum Status {
    NONE, QUEUED, DOWNLOADING, DOWNLOADED, READY, PLAYING, STREAMING, PAUSED, STOPPED, CANCELLED, ERROR
  }

  /**
   * True while the downloaded file is kept for the url.
   */
  public volatile boolean pinned;
  public volatile Status status = Status.NONE;
  /**
   * The file's name in the cache directory, "" when none.
   */
  public volatile String fileName = "";
  public volatile int progress;

  /**
   * A fresh item with status NONE, so a caller that changes it changes no map.
   */
  public static CacheItem empty() {
    return new CacheItem();
  }

  /**
   * True when the item keeps a file: pinned or DOWNLOADED.
   */
  final boolean isCached() {
    // A pinned item counts as cached whatever its status, e.g. pinned while DOWNLOADING.
    return pinned || status == Status.DOWNLOADED;
  }

  final CacheItem copy() {
    CacheItem item = new CacheItem();
    item.pinned = pinned;
    item.status = status;
    item.fileName = fileName;
    item.progress = progress;
    return item;
  }
}

package com.zalvador.newsongs;

/**
 * Told when an AudioCacheMap changes the status of one of its items.
 */
public interface StatusListener {

  /**
   * @param file the url of the item
   * @param status its new status
   */
  void onStatusChanged(String file, CacheItem.Status status);
}

package com.zalvador.newsongs;

/**
 * Marks the object that owns the audio cache, AudioCacheService. Nothing calls through it.
 */
public interface CacheCallbacks {
}

package com.LanmeRo.Best;

/**
 * Read access to the cache states and saved progress of the episodes, keyed by their uri.
 */
public interface CacheSnapshot {
  CacheItem.CacheState getStatus(String key);

  int getProgress(String key);

  interface StatusListener {
    void onStatusChanged(String key, CacheItem.CacheState newState);
  }
}

package com.LanmeRo.Best;

/** What the screens read from the audio cache: an episode's cache state and stored position. */
public interface CacheSnapshot {

    CacheItem.CacheState getStatus(String key);

    int getProgress(String key);

    interface StatusListener {
        void onStatusChanged(String key, CacheItem.CacheState newState);
    }
}

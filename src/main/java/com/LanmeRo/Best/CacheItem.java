package com.LanmeRo.Best;

import android.content.Context;

/** The cache entry of one episode: its cache file, its state and whether the file is kept. */
public class CacheItem {

    /** The state of an episode in the cache and player; names arrive as broadcast extras. */
    public enum CacheState {
        NONE(R.string.cache_state_none),
        QUEUED(R.string.cache_state_queued),
        DOWNLOADING(R.string.cache_state_downloading),
        DOWNLOADED(R.string.cache_state_downloaded),
        READY(R.string.cache_state_ready),
        STREAMING(R.string.cache_state_streaming),
        PLAYING(R.string.cache_state_playing),
        PAUSED(R.string.cache_state_paused),
        STOPPED(R.string.cache_state_stopped),
        ERROR(R.string.cache_state_error),
        CANCELLED(R.string.cache_state_cancelled);

        private final int labelRes;

        CacheState(int labelRes) {
            this.labelRes = labelRes;
        }

        /** The text the screens show for this state. */
        public String getLabel(Context context) {
            return context.getString(labelRes);
        }
    }

    public String fileName;
    public CacheState state = CacheState.NONE;
    public boolean retained;

    /** An entry with no file, state NONE. */
    public static CacheItem empty() {
        return new CacheItem();
    }
}

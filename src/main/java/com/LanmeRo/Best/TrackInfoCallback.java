package com.LanmeRo.Best;

/**
 * Receives the tags that AssetInfoTask or RemoteInfoTask read; null when the file's tags could not be read.
 */
interface TrackInfoCallback {
    void onTrackInfo(TrackInfo info);
}

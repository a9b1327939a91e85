package com.LanmeRo.Best;

import android.media.MediaMetadataRetriever;

/**
 * The tags of one audio file. Missing tags are empty strings, never null.
 */
final class TrackInfo {
    private static final TrackInfo EMPTY = new TrackInfo("", "", "", "", "", "");

    final String title;
    final String artist;
    final String album;
    final String year;
    final String genre;
    final String description;

    TrackInfo(String title, String artist, String album, String year, String genre, String description) {
        this.title = title;
        this.artist = artist;
        this.album = album;
        this.year = year;
        this.genre = genre;
        this.description = description;
    }

    /** The one instance that stands for "no tags"; callers compare it by identity. */
    static TrackInfo empty() {
        return EMPTY;
    }

    /** Reads the tags of the file the retriever was set to. The retriever has no key for a description. */
    static TrackInfo from(MediaMetadataRetriever retriever) {
        return new TrackInfo(tag(retriever, MediaMetadataRetriever.METADATA_KEY_TITLE),
                tag(retriever, MediaMetadataRetriever.METADATA_KEY_ARTIST),
                tag(retriever, MediaMetadataRetriever.METADATA_KEY_ALBUM),
                tag(retriever, MediaMetadataRetriever.METADATA_KEY_YEAR),
                tag(retriever, MediaMetadataRetriever.METADATA_KEY_GENRE), "");
    }

    private static String tag(MediaMetadataRetriever retriever, int key) {
        String value = retriever.extractMetadata(key);
        return value != null ? value : "";
    }
}

package com.LanmeRo.Best;

import android.content.Context;
import android.content.res.Resources;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Random;

/**
 * A screen's list of episodes with its current track and its shuffle and repeat modes.
 *
 * <p>Made by {@link PlaylistBuilder#build()} or {@link PlaylistLoader#getPlaylist(Context)}. Its id is
 * the builder's key, "&lt;variant&gt;/podcast_playlist_N"; its {@link #folder}, the prefix of the
 * paths of its asset tracks in the app's assets, is the key's last part, "podcast_playlist_N".
 */
public class Playlist {

    public enum ShuffleMode { SEQUENTIAL, SHUFFLE }

    /** Cycled OFF, ONE_TRACK, ALL_TRACKS; stored by name. */
    public enum RepeatMode { OFF, ONE_TRACK, ALL_TRACKS }

    /** How a playlist is expanded: MANUAL, by the playlist manager on request. */
    public enum ExpandMode { MANUAL }

    /** Why the playlist moves on: the listener asked (MANUAL) or the track ended (COMPLETED). */
    public enum AdvanceReason { MANUAL, COMPLETED }

    public String id;
    public String title;
    public String description;
    public String author;
    public String imageUrl;
    public String link;
    /** More metadata that expanding carries over from the base playlist. */
    public boolean autoExpand, autoShuffle, autoAllocateTrackTypes;
    /** Other metadata that expanding carries over from the base playlist. */
    public String artist, album, year, genre, type, trackTypes, copyright;
    public String metadata, settings, options, extras;
    /** The prefix of the asset tracks' paths; null or "" leaves their uris as they are. */
    public String folder;
    /** The class name of the screen that shows one item of this playlist. */
    public String className;
    /** A part of the class names of the screens this playlist belongs to: the id's first part. */
    public String classNameFragment;
    /** Metadata that expanding carries over from the base playlist. */
    public String tag, tags, expiryDate, basepath, bookmark;
    public ExpandMode expandMode = ExpandMode.MANUAL;
    public ShuffleMode shuffleMode = ShuffleMode.SEQUENTIAL;
    public RepeatMode repeatMode = RepeatMode.OFF;
    /** Metadata that expanding carries over from the base playlist. */
    public String category, language;
    public String topic, startDate, endDate, filenameExt;
    public AudioService.PlaybackState playbackState = AudioService.PlaybackState.Stopped;
    /** Carried by a builder into the list it builds (the expanded copy resumes where it was). */
    public Object currentTrack, trackPosition;

    private final List<AudioItem> items;
    private int currentIndex;
    /** The shuffled order of the indices, made when first needed. */
    private int[] shuffleOrder;

    Playlist(String id, String title, List<AudioItem> items) {
        this.id = id;
        this.title = title;
        this.items = items;
        this.folder = folderOf(id);
        this.classNameFragment = fragmentOf(id);
    }

    static String folderOf(String id) {
        if (id == null)
            return null;
        return id.substring(id.lastIndexOf('/') + 1);
    }

    static String fragmentOf(String id) {
        if (id == null)
            return null;
        int slash = id.indexOf('/');
        return slash < 0 ? id : id.substring(0, slash);
    }

    /** A hook callers run before comparing playlists; nothing needs preparing. */
    public static void prepare() {
    }

    /**
     * A playlist is expandable (built by its playlist manager and kept in a JSON file) only when
     * both the track type array and the track file array are present as resources.
     */
    public static boolean isExpandable(Context context, int trackTypesResId, int filesResId) {
        try {
            Resources res = context.getResources();
            res.getStringArray(trackTypesResId);
            res.getStringArray(filesResId);
            return true;
        } catch (Resources.NotFoundException e) {
            return false;
        }
    }

    public int size() {
        return items.size();
    }

    public AudioItem getItem(int index) {
        return items.get(index);
    }

    public String getUri(int index) {
        return items.get(index).uri;
    }

    public boolean isValidIndex(int index) {
        return index >= 0 && index < items.size();
    }

    public int getCurrentIndex() {
        return currentIndex;
    }

    public void setCurrentIndex(int index) {
        currentIndex = index;
    }

    public boolean isCurrentIndex(int index) {
        return isValidIndex(index) && index == currentIndex;
    }

    /** The current item, or {@link AudioItem#empty()} when the current index is not valid. */
    public AudioItem getCurrentItem() {
        return isValidIndex(currentIndex) ? items.get(currentIndex) : AudioItem.empty();
    }

    /** The index of the first item with this uri, or -1. */
    public int indexOfUri(String uri) {
        if (uri != null) {
            for (int i = 0; i < items.size(); i++) {
                if (uri.equals(items.get(i).uri))
                    return i;
            }
        }
        return -1;
    }

    /** The index of the first item that is the same track, or -1. */
    public int indexOf(AudioItem item) {
        for (int i = 0; i < items.size(); i++) {
            if (items.get(i).isSameAs(item))
                return i;
        }
        return -1;
    }

    /** The same playlist: the same id. */
    public boolean isSameAs(Playlist other) {
        return other != null && id != null && id.equals(other.id);
    }

    /** The same tracks in the same order, compared by uri. */
    public boolean isSameTrackList(Playlist other) {
        if (other == null || other.size() != size())
            return false;
        for (int i = 0; i < items.size(); i++) {
            String uri = items.get(i).uri;
            if (uri == null ? other.getUri(i) != null : !uri.equals(other.getUri(i)))
                return false;
        }
        return true;
    }

    /**
     * Moves to the next track in play order (the list's order, or the shuffled one). A COMPLETED
     * track under ONE_TRACK stays current. At the end of the order the playlist starts over if a
     * repeat mode is on; with repeat OFF it stays on the last track.
     *
     * @return false when the current track stays (an empty list, or the end with repeat OFF)
     */
    public boolean advance(AdvanceReason reason) {
        if (items.isEmpty())
            return false;
        if (reason == AdvanceReason.COMPLETED && repeatMode == RepeatMode.ONE_TRACK)
            return isValidIndex(currentIndex);
        return step(1);
    }

    /**
     * Moves to the track before the current one in play order; at the start it goes to the last
     * track if a repeat mode is on, otherwise it stays.
     *
     * @return false when the current track stays
     */
    public boolean previous() {
        if (items.isEmpty())
            return false;
        return step(-1);
    }

    private boolean step(int direction) {
        int n = items.size();
        int[] order = playOrder();
        int pos = -1;
        for (int i = 0; i < n; i++) {
            if (order[i] == currentIndex)
                pos = i;
        }
        int next;
        if (pos < 0) {
            next = direction > 0 ? 0 : n - 1;
        } else {
            next = pos + direction;
            if (next < 0 || next >= n) {
                if (repeatMode == RepeatMode.OFF)
                    return false;
                next = (next + n) % n;
            }
        }
        currentIndex = order[next];
        return true;
    }

    private int[] playOrder() {
        int n = items.size();
        if (shuffleMode != ShuffleMode.SHUFFLE) {
            int[] order = new int[n];
            for (int i = 0; i < n; i++)
                order[i] = i;
            return order;
        }
        if (shuffleOrder == null || shuffleOrder.length != n) {
            // The current track comes first, so a shuffled pass plays every other track once.
            List<Integer> rest = new ArrayList<>();
            for (int i = 0; i < n; i++) {
                if (i != currentIndex)
                    rest.add(i);
            }
            Collections.shuffle(rest, new Random());
            shuffleOrder = new int[n];
            int k = 0;
            if (isValidIndex(currentIndex))
                shuffleOrder[k++] = currentIndex;
            for (int i : rest)
                shuffleOrder[k++] = i;
        }
        return shuffleOrder;
    }

    /** Makes playlists: from the four track arrays, from a screen's resources, or empty. */
    public static class PlaylistBuilder {

        /** Becomes the playlist's id: "&lt;variant&gt;/podcast_playlist_N". */
        public String key;
        public String title;
        public String description;
        public String author;
        public String imageUrl;
        public String link;
        public boolean autoExpand, autoShuffle, autoAllocateTrackTypes;
        public String artist, album, year, genre, type, trackTypes, copyright;
        public String metadata, settings, options, extras;
        /** The class name of the screen that shows one item. */
        public String itemClassName;
        public String tag, tags, expiryDate, basepath, bookmark;
        public ExpandMode expandMode = ExpandMode.MANUAL;
        public ShuffleMode shuffleMode = ShuffleMode.SEQUENTIAL;
        public RepeatMode repeatMode = RepeatMode.OFF;
        public String category, language;
        public String topic, startDate, endDate, filenameExt;
        public Object currentTrack, trackPosition;

        private final List<AudioItem> items = new ArrayList<>();
        private volatile PlaylistLoader.LoaderState state = PlaylistLoader.LoaderState.PENDING;

        public PlaylistBuilder(Context context) {
        }

        public PlaylistBuilder(String id, String title) {
            this.key = id;
            this.title = title;
        }

        /**
         * Adds one item per file: its uri is files[i], with titles[i], descriptions[i] and the
         * kind named by trackTypes[i]. Missing entries stay null. A cancelled builder adds nothing more.
         */
        public PlaylistBuilder addTracks(String[] files, String[] titles, String[] descriptions, String[] trackTypes) {
            if (state == PlaylistLoader.LoaderState.PENDING)
                state = PlaylistLoader.LoaderState.RUNNING;
            if (files != null) {
                for (int i = 0; i < files.length && !isCancelled(); i++) {
                    AudioItem item = new AudioItem();
                    item.uri = files[i];
                    item.title = at(titles, i);
                    item.description = at(descriptions, i);
                    item.type = AudioItem.TrackType.fromWord(at(trackTypes, i));
                    items.add(item);
                }
            }
            return this;
        }

        private static String at(String[] array, int i) {
            return array != null && i < array.length ? array[i] : null;
        }

        /** Adds the tracks of the four string arrays of a screen's resources. */
        public PlaylistBuilder withResources(Context context, int filesResId, int titlesResId, int descriptionsResId, int trackTypesResId) {
            Resources res = context.getResources();
            return addTracks(res.getStringArray(filesResId), res.getStringArray(titlesResId),
                    res.getStringArray(descriptionsResId), res.getStringArray(trackTypesResId));
        }

        public void cancel() {
            state = PlaylistLoader.LoaderState.CANCELLED;
        }

        public boolean isCancelled() {
            return state == PlaylistLoader.LoaderState.CANCELLED;
        }

        public boolean isPending() {
            return state == PlaylistLoader.LoaderState.PENDING;
        }

        public boolean isRunning() {
            return state == PlaylistLoader.LoaderState.RUNNING;
        }

        /** The playlist of the tracks added so far, its first track current. */
        public Playlist build() {
            Playlist playlist = new Playlist(key, title, new ArrayList<>(items));
            playlist.description = description;
            playlist.author = author;
            playlist.imageUrl = imageUrl;
            playlist.link = link;
            playlist.autoExpand = autoExpand;
            playlist.autoShuffle = autoShuffle;
            playlist.autoAllocateTrackTypes = autoAllocateTrackTypes;
            playlist.artist = artist;
            playlist.album = album;
            playlist.year = year;
            playlist.genre = genre;
            playlist.type = type;
            playlist.trackTypes = trackTypes;
            playlist.copyright = copyright;
            playlist.metadata = metadata;
            playlist.settings = settings;
            playlist.options = options;
            playlist.extras = extras;
            playlist.className = itemClassName;
            playlist.tag = tag;
            playlist.tags = tags;
            playlist.expiryDate = expiryDate;
            playlist.basepath = basepath;
            playlist.bookmark = bookmark;
            playlist.expandMode = expandMode;
            playlist.shuffleMode = shuffleMode;
            playlist.repeatMode = repeatMode;
            playlist.category = category;
            playlist.language = language;
            playlist.topic = topic;
            playlist.startDate = startDate;
            playlist.endDate = endDate;
            playlist.filenameExt = filenameExt;
            playlist.currentTrack = currentTrack;
            playlist.trackPosition = trackPosition;
            if (!isCancelled())
                state = PlaylistLoader.LoaderState.FINISHED;
            return playlist;
        }
    }

    /**
     * Loads a playlist from, or saves one to, a JSON file in the app's private files
     * ("&lt;variant&gt;_playlist.json"). {@link #timestamp} is when the file was saved.
     */
    public static class PlaylistLoader {

        public enum LoaderState { PENDING, RUNNING, FINISHED, FAILED, CANCELLED }

        /** Set to CANCELLED from another thread to stop a load. */
        public volatile LoaderState state = LoaderState.PENDING;
        /** When the loaded or saved file was saved, in ms since the epoch. */
        public long timestamp;

        private Playlist playlist;
        private JSONObject json;
        private boolean saving;

        /** A loader that loads. */
        public PlaylistLoader() {
        }

        /** A loader that saves this playlist. */
        public PlaylistLoader(Playlist playlist) {
            this.playlist = playlist;
            this.saving = true;
        }

        public boolean isPending() {
            return state == LoaderState.PENDING;
        }

        public boolean isRunning() {
            return state == LoaderState.RUNNING;
        }

        public boolean isFailed() {
            return state == LoaderState.FAILED;
        }

        public boolean isCancelled() {
            return state == LoaderState.CANCELLED;
        }

        public boolean isLoading() {
            return isRunning() && !saving;
        }

        public boolean isSaving() {
            return isRunning() && saving;
        }

        /**
         * Reads the file. A missing file throws FileNotFoundException, a read error IOException; a
         * file that is not a saved playlist leaves the loader FAILED.
         */
        public void load(Context context, String fileName) throws IOException {
            if (isCancelled())
                return;
            saving = false;
            state = LoaderState.RUNNING;
            String text;
            try (InputStream in = context.openFileInput(fileName)) {
                ByteArrayOutputStream buffer = new ByteArrayOutputStream();
                byte[] chunk = new byte[8192];
                int n;
                while ((n = in.read(chunk)) > 0) {
                    if (isCancelled())
                        return;
                    buffer.write(chunk, 0, n);
                }
                text = new String(buffer.toByteArray(), StandardCharsets.UTF_8);
            }
            if (isCancelled())
                return;
            try {
                JSONObject read = new JSONObject(text);
                timestamp = read.getLong("timestamp");
                read.getJSONArray("items");
                json = read;
                state = LoaderState.FINISHED;
            } catch (JSONException e) {
                state = LoaderState.FAILED;
            }
        }

        /** The playlist the loader read, or the one it saves; null when there is none. */
        public Playlist getPlaylist(Context context) {
            if (json == null)
                return playlist;
            try {
                JSONArray array = json.getJSONArray("items");
                List<AudioItem> items = new ArrayList<>();
                for (int i = 0; i < array.length(); i++) {
                    JSONObject o = array.getJSONObject(i);
                    AudioItem item = new AudioItem();
                    item.uri = string(o, "uri");
                    item.title = string(o, "title");
                    item.description = string(o, "description");
                    item.artist = string(o, "artist");
                    item.album = string(o, "album");
                    item.author = string(o, "author");
                    item.date = string(o, "date");
                    item.year = string(o, "year");
                    item.category = string(o, "category");
                    item.subtitle = string(o, "subtitle");
                    item.duration = o.optInt("duration", 0);
                    item.type = AudioItem.TrackType.fromWord(string(o, "type"));
                    items.add(item);
                }
                Playlist p = new Playlist(string(json, "id"), string(json, "title"), items);
                p.description = string(json, "description");
                p.author = string(json, "author");
                p.imageUrl = string(json, "imageUrl");
                p.link = string(json, "link");
                p.className = string(json, "className");
                p.expandMode = ExpandMode.valueOf(json.optString("expandMode", ExpandMode.MANUAL.name()));
                p.shuffleMode = ShuffleMode.valueOf(json.optString("shuffleMode", ShuffleMode.SEQUENTIAL.name()));
                p.repeatMode = RepeatMode.valueOf(json.optString("repeatMode", RepeatMode.OFF.name()));
                p.currentIndex = json.optInt("currentIndex", 0);
                playlist = p;
                return p;
            } catch (JSONException | IllegalArgumentException e) {
                state = LoaderState.FAILED;
                return null;
            }
        }

        private static String string(JSONObject o, String name) {
            return o.isNull(name) ? null : o.optString(name);
        }

        /** Writes the playlist to the file, stamped with the current time. */
        public void save(Context context, String fileName) throws IOException {
            saving = true;
            state = LoaderState.RUNNING;
            try {
                if (playlist == null)
                    throw new IOException("No playlist to save");
                long now = System.currentTimeMillis();
                JSONObject o = new JSONObject();
                o.put("timestamp", now);
                o.put("id", playlist.id);
                o.put("title", playlist.title);
                o.put("description", playlist.description);
                o.put("author", playlist.author);
                o.put("imageUrl", playlist.imageUrl);
                o.put("link", playlist.link);
                o.put("className", playlist.className);
                o.put("expandMode", playlist.expandMode.name());
                o.put("shuffleMode", playlist.shuffleMode.name());
                o.put("repeatMode", playlist.repeatMode.name());
                o.put("currentIndex", playlist.currentIndex);
                JSONArray array = new JSONArray();
                for (AudioItem item : playlist.items) {
                    JSONObject i = new JSONObject();
                    i.put("uri", item.uri);
                    i.put("title", item.title);
                    i.put("description", item.description);
                    i.put("artist", item.artist);
                    i.put("album", item.album);
                    i.put("author", item.author);
                    i.put("date", item.date);
                    i.put("year", item.year);
                    i.put("category", item.category);
                    i.put("subtitle", item.subtitle);
                    i.put("duration", item.duration);
                    i.put("type", item.type == null ? null : item.type.word);
                    array.put(i);
                }
                o.put("items", array);
                try (OutputStream out = context.openFileOutput(fileName, Context.MODE_PRIVATE)) {
                    out.write(o.toString().getBytes(StandardCharsets.UTF_8));
                }
                timestamp = now;
                state = LoaderState.FINISHED;
            } catch (JSONException e) {
                state = LoaderState.FAILED;
                throw new IOException(e);
            } catch (IOException e) {
                state = LoaderState.FAILED;
                throw e;
            }
        }
    }
}

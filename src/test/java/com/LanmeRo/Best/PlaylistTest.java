/*
 * Exercises Playlist through its builder, its JSON loader and its navigation. Playlists come
 * either from the app's track resource arrays (fromResources) or from n generated remote URIs with
 * a chosen shuffle and repeat mode (numbered). The tests check indexing and track kinds,
 * save-and-load round trips through the app's private files, cancelled builders and loaders, and
 * how advance and previous move the current index under each mode. They treat identity in two
 * ways: isSameAs follows the id, isSameTrackList follows the URIs.
 */
package com.LanmeRo.Best;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import android.content.Context;

import org.robolectric.RuntimeEnvironment;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.util.HashSet;
import java.util.Set;

@RunWith(RobolectricTestRunner.class)
public class PlaylistTest {

    /**
     * The id has the form "prefix/folder"; the test expects folder to be the part after the slash,
     * here "podcast_playlist_16".
     */
    private static final String KEY = "Podcast_1620301687_065a830e3c/podcast_playlist_16";

    private final Context context = RuntimeEnvironment.getApplication();

    /**
     * key and itemClassName are set on the builder before withResources and build, because the
     * built playlist's id and class-name fields come from them.
     */
    private Playlist fromResources() {
        Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(context);
        builder.key = KEY;
        builder.itemClassName = "com.LanmeRo.Best.Podcast_1620301687_065a830e3c_Episode";
        return builder.withResources(context, R.array.Podcast_1620301687_065a830e3c_track_files,
                R.array.Podcast_1620301687_065a830e3c_track_titles,
                R.array.Podcast_1620301687_065a830e3c_track_descriptions,
                R.array.Podcast_1620301687_065a830e3c_track_types).build();
    }

    /**
     * Each generated URI also serves as the track's title and description, and the types array
     * holds one entry whatever n is; n = 0 gives the empty playlist.
     */
    private static Playlist numbered(int n, Playlist.ShuffleMode shuffle, Playlist.RepeatMode repeat) {
        String[] files = new String[n];
        for (int i = 0; i < n; i++)
            files[i] = "http://localhost:8765/episodes/" + i + ".mp3";
        Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder("V/podcast_playlist_1", "V");
        builder.shuffleMode = shuffle;
        builder.repeatMode = repeat;
        return builder.addTracks(files, files, files, new String[]{"remote"}).build();
    }

    @Test
    public void buildsTheScreenListFromItsResources() {
        Playlist playlist = fromResources();
        assertEquals(KEY, playlist.id);
        assertEquals("podcast_playlist_16", playlist.folder);
        // Only containment is checked: the fragment must be a substring of the full episode class
        // name.
        assertTrue(("com.LanmeRo.Best.Podcast_1620301687_065a830e3c_Episode").contains(playlist.classNameFragment));
        assertEquals(3, playlist.size());
        assertEquals("episode.mp3", playlist.getItem(0).uri);
        assertEquals("Bundled episode", playlist.getItem(0).title);
        assertTrue(playlist.getItem(0).isAsset());
        // The resource tracks are, in order, a bundled asset, a remote episode and a live stream;
        // a remote file is not counted as a live stream.
        assertTrue(playlist.getItem(1).isRemote());
        assertFalse(playlist.getItem(1).isLiveStream());
        assertTrue(playlist.getItem(2).isLiveStream());
        assertEquals(0, playlist.getCurrentIndex());
        assertTrue(playlist.getCurrentItem().isSameAs(playlist.getItem(0)));
        // An absent URI gives -1, not an exception.
        assertEquals(1, playlist.indexOfUri("http://localhost:8765/episodes/episode.mp3"));
        assertEquals(-1, playlist.indexOfUri("http://localhost:8765/other.mp3"));
    }

    @Test
    public void expandableOnlyWhenBothArraysArePresent() {
        assertTrue(Playlist.isExpandable(context, R.array.Podcast_1620301687_065a830e3c_track_types,
                R.array.Podcast_1620301687_065a830e3c_track_files));
        // Passing 0 as the files array id makes the playlist not expandable, even when the types
        // array exists.
        assertFalse(Playlist.isExpandable(context, R.array.Podcast_1620301687_065a830e3c_track_types, 0));
    }

    @Test
    public void aSavedPlaylistLoadsBackEqual() throws Exception {
        Playlist saved = fromResources();
        saved.title = "Title";
        saved.description = "Description";
        saved.author = "Author";
        saved.imageUrl = "http://localhost:8765/image.png";
        saved.repeatMode = Playlist.RepeatMode.ALL_TRACKS;
        saved.shuffleMode = Playlist.ShuffleMode.SHUFFLE;
        saved.setCurrentIndex(2);
        AudioItem first = saved.getItem(0);
        first.date = "Tue, 15 Dec 2026 13:29:06 GMT";
        first.duration = 2;
        first.artist = "Best Podcasts";

        // The loader's timestamp must fall between the clock readings taken just before and just
        // after the save.
        long before = System.currentTimeMillis();
        new Playlist.PlaylistLoader(saved).save(context, "v_playlist.json");
        long after = System.currentTimeMillis();

        Playlist.PlaylistLoader loader = new Playlist.PlaylistLoader();
        loader.load(context, "v_playlist.json");
        assertFalse(loader.isFailed());
        assertFalse(loader.isCancelled());
        assertTrue(loader.timestamp >= before && loader.timestamp <= after);
        Playlist loaded = loader.getPlaylist(context);

        assertTrue(loaded.isSameAs(saved));
        assertTrue(loaded.isSameTrackList(saved));
        assertEquals(saved.folder, loaded.folder);
        assertEquals(saved.classNameFragment, loaded.classNameFragment);
        assertEquals(saved.className, loaded.className);
        assertEquals("Title", loaded.title);
        assertEquals("Description", loaded.description);
        assertEquals("Author", loaded.author);
        assertEquals(saved.imageUrl, loaded.imageUrl);
        // link was never set before saving, and it must come back as null rather than as an empty
        // value.
        assertNull(loaded.link);
        assertEquals(Playlist.RepeatMode.ALL_TRACKS, loaded.repeatMode);
        assertEquals(Playlist.ShuffleMode.SHUFFLE, loaded.shuffleMode);
        assertEquals(2, loaded.getCurrentIndex());
        for (int i = 0; i < saved.size(); i++) {
            AudioItem a = saved.getItem(i), b = loaded.getItem(i);
            assertEquals(a.title, b.title);
            assertEquals(a.description, b.description);
            assertEquals(a.type, b.type);
            assertEquals(a.date, b.date);
            assertEquals(a.duration, b.duration);
            assertEquals(a.artist, b.artist);
            assertEquals(a.album, b.album);
        }
    }

    @Test
    public void aMissingFileThrowsFileNotFound() throws Exception {
        try {
            // An absent file surfaces as FileNotFoundException from load, unlike a file with bad
            // content, which only marks the loader failed.
            new Playlist.PlaylistLoader().load(context, "missing_playlist.json");
            fail();
        } catch (FileNotFoundException expected) {
        }
    }

    @Test
    public void aFileThatIsNoPlaylistFailsAndACancelledLoadReadsNothing() throws Exception {
        // The content is not JSON, so load ends in the failed state and getPlaylist returns null
        // without throwing.
        try (FileOutputStream out = context.openFileOutput("bad_playlist.json", Context.MODE_PRIVATE)) {
            out.write("not json".getBytes("UTF-8"));
        }
        Playlist.PlaylistLoader loader = new Playlist.PlaylistLoader();
        loader.load(context, "bad_playlist.json");
        assertTrue(loader.isFailed());
        assertNull(loader.getPlaylist(context));

        new Playlist.PlaylistLoader(fromResources()).save(context, "v_playlist.json");
        Playlist.PlaylistLoader cancelled = new Playlist.PlaylistLoader();
        // The state is set to cancelled before load; the loader stays cancelled and yields no
        // playlist, even though the file is valid.
        cancelled.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
        cancelled.load(context, "v_playlist.json");
        assertTrue(cancelled.isCancelled());
        assertNull(cancelled.getPlaylist(context));
    }

    @Test
    public void aCancelledBuilderAddsNoTracks() {
        Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder("V/podcast_playlist_1", "V");
        assertTrue(builder.isPending());
        builder.cancel();
        assertTrue(builder.isCancelled());
        // After cancel, addTracks adds nothing, even with null title, description and type arrays.
        assertEquals(0, builder.addTracks(new String[]{"a"}, null, null, null).build().size());
    }

    @Test
    public void sequentialAdvanceAndPreviousUnderEachRepeatMode() {
        // OFF trace: 0 to 1 (manual), 1 to 2 (completed); at 2 advance returns false and stays
        // put; previous goes 2 to 1 to 0, then returns false at 0.
        Playlist off = numbered(3, Playlist.ShuffleMode.SEQUENTIAL, Playlist.RepeatMode.OFF);
        assertTrue(off.advance(Playlist.AdvanceReason.MANUAL));
        assertTrue(off.advance(Playlist.AdvanceReason.COMPLETED));
        assertEquals(2, off.getCurrentIndex());
        assertFalse(off.advance(Playlist.AdvanceReason.COMPLETED));
        assertEquals(2, off.getCurrentIndex());
        assertTrue(off.previous());
        assertTrue(off.previous());
        assertFalse(off.previous());
        assertEquals(0, off.getCurrentIndex());

        // ALL_TRACKS wraps both ways: previous from 0 goes to 2, and a completed advance from 2
        // goes to 0.
        Playlist all = numbered(3, Playlist.ShuffleMode.SEQUENTIAL, Playlist.RepeatMode.ALL_TRACKS);
        assertTrue(all.previous());
        assertEquals(2, all.getCurrentIndex());
        assertTrue(all.advance(Playlist.AdvanceReason.COMPLETED));
        assertEquals(0, all.getCurrentIndex());

        // ONE_TRACK replays index 2 when a track completes, but a manual advance moves on and
        // wraps from 2 to 0.
        Playlist one = numbered(3, Playlist.ShuffleMode.SEQUENTIAL, Playlist.RepeatMode.ONE_TRACK);
        one.setCurrentIndex(2);
        assertTrue(one.advance(Playlist.AdvanceReason.COMPLETED));
        assertEquals(2, one.getCurrentIndex());
        assertTrue(one.advance(Playlist.AdvanceReason.MANUAL));
        assertEquals(0, one.getCurrentIndex());

        // With no tracks both moves return false, and the current index is not a valid index.
        Playlist empty = numbered(0, Playlist.ShuffleMode.SEQUENTIAL, Playlist.RepeatMode.ALL_TRACKS);
        assertFalse(empty.advance(Playlist.AdvanceReason.MANUAL));
        assertFalse(empty.previous());
        assertFalse(empty.isValidIndex(empty.getCurrentIndex()));
    }

    @Test
    public void shuffledAdvanceAndPreviousUnderEachRepeatMode() {
        int n = 8;
        // Shuffle with OFF, starting at 3: seven completed advances must each reach an index not
        // seen before, covering all 8, and then advancing stops.
        Playlist off = numbered(n, Playlist.ShuffleMode.SHUFFLE, Playlist.RepeatMode.OFF);
        off.setCurrentIndex(3);
        Set<Integer> seen = new HashSet<>();
        seen.add(3);
        int[] visited = new int[n];
        visited[0] = 3;
        for (int i = 1; i < n; i++) {
            assertTrue(off.advance(Playlist.AdvanceReason.COMPLETED));
            visited[i] = off.getCurrentIndex();
            assertTrue(seen.add(visited[i]));
        }
        assertFalse(off.advance(Playlist.AdvanceReason.MANUAL));
        // previous must retrace the shuffled order exactly in reverse, back to 3, and then refuse
        // to go further.
        for (int i = n - 2; i >= 0; i--) {
            assertTrue(off.previous());
            assertEquals(visited[i], off.getCurrentIndex());
        }
        assertFalse(off.previous());

        // Shuffle with ALL_TRACKS, starting at 0: eight advances must touch all 8 indices, and the
        // eighth must land on 0 again, so one round ends where it began.
        Playlist all = numbered(n, Playlist.ShuffleMode.SHUFFLE, Playlist.RepeatMode.ALL_TRACKS);
        Set<Integer> round = new HashSet<>();
        for (int i = 0; i < n; i++) {
            assertTrue(all.advance(Playlist.AdvanceReason.COMPLETED));
            round.add(all.getCurrentIndex());
        }
        assertEquals(n, round.size());
        assertEquals(0, all.getCurrentIndex());

        // Shuffle with ONE_TRACK: a completed track replays index 5, while a manual advance must
        // leave it.
        Playlist one = numbered(n, Playlist.ShuffleMode.SHUFFLE, Playlist.RepeatMode.ONE_TRACK);
        one.setCurrentIndex(5);
        assertTrue(one.advance(Playlist.AdvanceReason.COMPLETED));
        assertEquals(5, one.getCurrentIndex());
        assertTrue(one.advance(Playlist.AdvanceReason.MANUAL));
        assertFalse(one.getCurrentIndex() == 5);
    }

    @Test
    public void sameTrackListComparesUrisAndSameAsComparesIds() {
        // a and b differ only in modes, and their track lists still match.
        Playlist a = numbered(3, Playlist.ShuffleMode.SEQUENTIAL, Playlist.RepeatMode.OFF);
        Playlist b = numbered(3, Playlist.ShuffleMode.SHUFFLE, Playlist.RepeatMode.ALL_TRACKS);
        assertTrue(a.isSameTrackList(b));
        // c shares the id "V/podcast_playlist_1" with a but has 9.mp3 as its third URI, so it is
        // the same playlist without the same track list.
        Playlist.PlaylistBuilder other = new Playlist.PlaylistBuilder("V/podcast_playlist_1", "V");
        other.addTracks(new String[]{"http://localhost:8765/episodes/0.mp3", "http://localhost:8765/episodes/1.mp3",
                "http://localhost:8765/episodes/9.mp3"}, null, null, null);
        Playlist c = other.build();
        assertTrue(a.isSameAs(c));
        assertFalse(a.isSameTrackList(c));
        // A shorter list of the same URIs is not the same track list, another id is not the same
        // playlist, and null compares false rather than throwing.
        assertFalse(a.isSameTrackList(numbered(2, Playlist.ShuffleMode.SEQUENTIAL, Playlist.RepeatMode.OFF)));
        assertFalse(a.isSameAs(fromResources()));
        assertFalse(a.isSameAs(null));
    }
}

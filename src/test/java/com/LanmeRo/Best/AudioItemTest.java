/*
 * Builds one-track playlists whose track type word decides the AudioItem's kind. It checks those
 * kinds, how items compare, and that an item comes back whole from an Intent written to and read
 * from a Parcel.
 */
package com.LanmeRo.Best;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Intent;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class AudioItemTest {

    @Test
    public void trackTypeWordsGiveTheKinds() {
        assertTrue(item("asset").isAsset());
        assertTrue(item("local").isLocal());
        AudioItem remote = item("remote");
        // A remote item is not live; "stream" is both remote and live, on the item and on its
        // type.
        assertTrue(remote.isRemote() && !remote.isLiveStream() && !remote.type.isLiveStream());
        AudioItem stream = item("stream");
        assertTrue(stream.isRemote() && stream.isLiveStream() && stream.type.isLiveStream());
        // An unknown word such as "video" gives a restricted item that is none of the three kinds.
        AudioItem unknown = item("video");
        assertTrue(unknown.isRestricted());
        assertFalse(unknown.isRemote() || unknown.isLocal() || unknown.isAsset());
        assertFalse(remote.isRestricted());
    }

    @Test
    public void noItemIsTheSameAsTheEmptyOne() {
        AudioItem a = item("remote");
        assertTrue(a.isSameAs(item("remote")));
        assertFalse(a.isSameAs(AudioItem.empty()));
        // The empty item does not count as the same as itself, so isSameAs gives no match for it.
        assertFalse(AudioItem.empty().isSameAs(AudioItem.empty()));
        assertTrue(AudioItem.empty().isPlaceholder());
        assertFalse(a.isPlaceholder());
    }

    @Test
    public void travelsInAnIntent() {
        AudioItem a = item("stream");
        a.title = "Live stream";
        a.date = "2026-12-15";
        a.duration = 2;
        Intent intent = new Intent().putExtra("com.LanmeRo.Best.SetRingtoneService.AUDIO_ITEM", a);
        android.os.Parcel parcel = android.os.Parcel.obtain();
        intent.writeToParcel(parcel, 0);
        // Rewinds the parcel so reading starts where writing began.
        parcel.setDataPosition(0);
        Intent read = Intent.CREATOR.createFromParcel(parcel);
        // The extras need the app's class loader to rebuild the AudioItem.
        read.setExtrasClassLoader(AudioItem.class.getClassLoader());
        AudioItem b = read.getParcelableExtra("com.LanmeRo.Best.SetRingtoneService.AUDIO_ITEM");
        assertTrue(b.isSameAs(a));
        assertEquals("Live stream", b.title);
        assertEquals("2026-12-15", b.date);
        assertEquals(2, b.duration);
        assertTrue(b.isLiveStream());
    }

    /**
     * One URL, no titles or descriptions, and the given word as the only track type; the first
     * item is returned.
     */
    private static AudioItem item(String word) {
        return new Playlist.PlaylistBuilder("V/podcast_playlist_1", "V")
                .addTracks(new String[]{"http://localhost:8765/episodes/episode.mp3"}, null, null, new String[]{word})
                .build().getItem(0);
    }
}

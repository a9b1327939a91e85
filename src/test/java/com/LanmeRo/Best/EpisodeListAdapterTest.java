/*
 * Renders a two-track Playlist through EpisodeListAdapter in a RecyclerView sized 480 by 800 and
 * checks what each row shows and where its taps go. setUp builds the playlist, a fixed cache
 * snapshot and two listeners that only record positions, then lays the list out. Rows are read by
 * child index, so any change to playlist state needs notifyDataSetChanged and a new layout before
 * the rows reflect it.
 */
package com.LanmeRo.Best;

import static org.junit.Assert.assertEquals;

import android.app.Activity;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.ContextMenu;
import android.view.View;
import android.widget.TextView;
import java.util.ArrayList;
import java.util.List;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class EpisodeListAdapterTest {

    private Activity activity;
    private RecyclerView recycler;
    private Playlist playlist;
    /**
     * Positions the row-click listener received, in order.
     */
    private final List<Integer> clicked = new ArrayList<>();
    /**
     * Positions the context-menu listener received, in order.
     */
    private final List<Integer> menus = new ArrayList<>();

    /**
     * Marks any key beginning with "http" as downloaded and every other key as not cached, so only
     * the remote row has a status to show.
     */
    private final CacheSnapshot cache = new CacheSnapshot() {
        @Override
        public CacheItem.CacheState getStatus(String key) {
            return key.startsWith("http") ? CacheItem.CacheState.DOWNLOADED : CacheItem.CacheState.NONE;
        }

        @Override
        public int getProgress(String key) {
            return 0;
        }
    };

    @Before
    public void setUp() {
        activity = Robolectric.buildActivity(Activity.class).setup().get();
        activity.setTheme(R.style.AppTheme);
        // Row 0 is the bundled file "episode.mp3" and row 1 the remote URL; the arrays are files,
        // titles, descriptions and types, matched by index.
        playlist = new Playlist.PlaylistBuilder("test/podcast_playlist_1", "Test")
                .addTracks(new String[] {"episode.mp3", "http://localhost:8765/episodes/episode.mp3"},
                        new String[] {"Bundled", "Remote"}, new String[] {"", ""},
                        new String[] {"asset", "remote"})
                .build();
        recycler = new RecyclerView(activity);
        recycler.setLayoutManager(new LinearLayoutManager(activity));
        recycler.setAdapter(new EpisodeListAdapter(activity,
                position -> clicked.add(position),
                (menu, position) -> menus.add(position),
                playlist, cache, R.layout.podcast_list_row));
        activity.setContentView(recycler);
        layOut();
    }

    /**
     * RecyclerView creates no child views until it is measured and laid out; 800 px holds both
     * rows, so child 0 and child 1 are positions 0 and 1.
     */
    private void layOut() {
        recycler.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
        recycler.layout(0, 0, 480, 800);
    }

    private TextView text(int row, int id) {
        return (TextView) recycler.getChildAt(row).findViewById(id);
    }

    @Test
    public void rowShowsTitleAndCacheStateAndTapReachesTrackClick() {
        assertEquals("Remote", text(1, R.id.title).getText().toString());
        // Row 1's URI starts with "http", so the snapshot reports DOWNLOADED and the row shows
        // that state's label.
        assertEquals(CacheItem.CacheState.DOWNLOADED.getLabel(activity), text(1, R.id.status).getText().toString());
        // Row 0 is NONE in the snapshot, and its status view is hidden rather than left empty.
        assertEquals(View.GONE, text(0, R.id.status).getVisibility());

        recycler.getChildAt(1).performClick();
        assertEquals(List.of(1), clicked);
    }

    @Test
    public void currentTrackShowsPlayStateAndMarker() {
        // The adapter reads the current index and play state only when it binds a row, which is
        // why the data change is announced and the list laid out again.
        playlist.setCurrentIndex(1);
        playlist.playbackState = AudioService.PlaybackState.Paused;
        recycler.getAdapter().notifyDataSetChanged();
        layOut();

        // The current row shows the playback state's label in place of its cache state.
        assertEquals(CacheItem.CacheState.PAUSED.getLabel(activity), text(1, R.id.status).getText().toString());
        assertEquals(View.VISIBLE, recycler.getChildAt(1).findViewById(R.id.now_playing).getVisibility());
        assertEquals(View.INVISIBLE, recycler.getChildAt(0).findViewById(R.id.now_playing).getVisibility());
    }

    @Test
    public void longPressFillsTheRowsContextMenu() {
        // A long press reaches the menu listener with the row's position, just as a tap reaches
        // the click listener.
        recycler.getChildAt(1).performLongClick();
        assertEquals(List.of(1), menus);
    }
}

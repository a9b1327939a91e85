/*
 * Drives AudioService through start commands that carry a track index and player type 2.
 * Robolectric's MediaPlayer is set so that every source lasts 2 s and prepares at once. A receiver
 * records each state broadcast with its player type, and each error message, so tests check both
 * the service's state and what it announced. The cases are a bundled episode, moving on at track
 * end under two repeat modes, a missing asset, and a play that waits for its playlist to load.
 */
package com.LanmeRo.Best;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowMediaPlayer;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class AudioServiceTest {

    private final Context context = RuntimeEnvironment.getApplication();
    private final List<String> states = new ArrayList<>();
    private final List<Integer> playerTypes = new ArrayList<>();
    private final List<String> errors = new ArrayList<>();
    private ServiceController<AudioService> controller;
    private AudioService service;
    private BroadcastReceiver receiver;

    /** LocalBroadcastManager is a process-wide singleton: what a test registers, it removes. */
    @After
    public void tearDown() {
        controller.destroy();
        LocalBroadcastManager.getInstance(context).unregisterReceiver(receiver);
    }

    @Before
    public void setUp() {
        // Every data source plays 2 s and prepares at once.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(2000, 0));
        IntentFilter filter = new IntentFilter("com.LanmeRo.Best.broadcast.STATE_CHANGED");
        filter.addAction("com.LanmeRo.Best.broadcast.ERROR");
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        // The receiver field is assigned inside the call so that tearDown unregisters this same
        // instance.
        LocalBroadcastManager.getInstance(context).registerReceiver(receiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context c, Intent intent) {
                if ("com.LanmeRo.Best.broadcast.ERROR".equals(intent.getAction()))
                    errors.add(intent.getStringExtra("com.LanmeRo.Best.extra.ERROR_MESSAGE"));
                else {
                    states.add(intent.getStringExtra("com.LanmeRo.Best.extra.STATE"));
                    // -1 is recorded when a state broadcast carries no player type.
                    playerTypes.add(intent.getIntExtra("com.LanmeRo.Best.extra.PLAYER_TYPE", -1));
                }
            }
        }, filter);
        controller = Robolectric.buildService(AudioService.class).create();
        service = controller.get();
    }

    /** The variant 1620301687's playlist: a bundled episode, a remote one and a live stream. */
    private Playlist variantPlaylist() {
        // The key is set by hand, then the variant's resource arrays for files, titles,
        // descriptions and types are read.
        Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(context);
        builder.key = "Podcast_1620301687_065a830e3c/podcast_playlist_16";
        return builder.withResources(context, R.array.Podcast_1620301687_065a830e3c_track_files,
                R.array.Podcast_1620301687_065a830e3c_track_titles,
                R.array.Podcast_1620301687_065a830e3c_track_descriptions,
                R.array.Podcast_1620301687_065a830e3c_track_types).build();
    }

    private void play(int trackIndex) {
        // Uses the play action the service itself reports, so the test holds no literal for it.
        Intent play = new Intent(service.getPlayAction(), null, context, AudioService.class)
                .putExtra("com.LanmeRo.Best.extra.TRACK_INDEX", trackIndex)
                .putExtra("com.LanmeRo.Best.extra.PLAYER_TYPE", 2);
        // withIntent swaps the controller's intent, so each call restarts the same service
        // instance with a new track.
        controller.withIntent(play).startCommand(0, 1);
        // Idling lets the prepare and the broadcasts posted to the main looper run before the
        // asserts.
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void playOfAnAssetItemReachesPlayingAndBroadcastsIt() {
        service.setPlaylist(variantPlaylist());
        service.playerType = 2;

        play(0);

        assertEquals(AudioService.PlaybackState.Playing, service.getState());
        assertTrue(service.isPlaying());
        assertFalse(service.isStreaming());
        // The first track's uri is the bare asset file name.
        assertEquals("episode.mp3", service.getCurrentItem().uri);
        assertEquals(2000, service.getDuration());
        // Exactly two states are announced, in this order, each carrying player type 2.
        assertEquals(List.of("Preparing", "Playing"), states);
        assertEquals(List.of(2, 2), playerTypes);
        assertTrue(errors.isEmpty());
    }

    @Test
    public void trackEndMovesOnByRepeatModeAndStopsAtTheEndWithRepeatOff() {
        Playlist playlist = variantPlaylist();
        service.setPlaylist(playlist);
        play(1);
        assertTrue(service.isPlaying());
        // Track 1 of the variant counts as streaming.
        assertTrue(service.isStreaming());

        // Repeat ALL_TRACKS: after the last track the first one plays.
        service.setRepeatMode(Playlist.RepeatMode.ALL_TRACKS);
        play(2);
        // onCompletion is called by hand, with no player, to end track 2, the last of the three.
        service.onCompletion(null);
        shadowOf(Looper.getMainLooper()).idle();
        // With three tracks, ALL_TRACKS wraps from index 2 to 0.
        assertEquals(0, service.trackIndex);
        assertTrue(service.isPlaying());

        // Repeat OFF: at the end of the list the player stops.
        service.setRepeatMode(Playlist.RepeatMode.OFF);
        play(2);
        service.onCompletion(null);
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(service.isStopped());
    }

    @Test
    public void anAssetThatIsMissingEndsStoppedWithAnError() {
        Playlist playlist = new Playlist.PlaylistBuilder("Podcast_x/podcast_playlist_16", "x")
                .addTracks(new String[] { "missing.mp3" }, new String[] { "Missing" },
                        new String[] { "" }, new String[] { "asset" })
                .build();
        service.setPlaylist(playlist);

        play(0);

        assertTrue(service.isStopped());
        // Stopped is the only state announced; no Preparing comes before it.
        assertEquals(List.of("Stopped"), states);
        assertEquals(List.of(context.getString(R.string.error_track_file_not_found)), errors);
    }

    @Test
    public void playOfAPlaylistTheServiceLacksWaitsForItsLoadThenPlays() {
        // Stands in for the screen's playlist manager load request; it is only recorded here.
        Intent load = new Intent("load", null, context, AudioCacheLoader.class);
        // The PendingIntent wraps the load request, so the service can send it when it lacks the
        // named playlist.
        Intent play = new Intent(service.getPlayAction(), null, context, AudioService.class)
                .putExtra("com.LanmeRo.Best.extra.TRACK_INDEX", 1)
                .putExtra("com.LanmeRo.Best.extra.PLAYER_TYPE", 2)
                .putExtra("com.LanmeRo.Best.extra.PLAYLIST_ID", "Podcast_1620301687_065a830e3c/podcast_playlist_16")
                .putExtra("com.LanmeRo.Best.extra.PLAYLIST_LOAD_INTENT",
                        PendingIntent.getService(context, 1, load, PendingIntent.FLAG_IMMUTABLE));
        controller.withIntent(play).startCommand(0, 1);
        shadowOf(Looper.getMainLooper()).idle();

        // Without the playlist the service stays stopped, and the last started service is the
        // wrapped load intent.
        assertTrue(service.isStopped());
        List<Intent> started = shadowOf((Application) context).getAllStartedServices();
        assertEquals("load", started.get(started.size() - 1).getAction());

        // The playlist manager reports the fresh playlist from its worker thread.
        AudioService.onPlaylistLoaded(variantPlaylist());
        // Once the looper idles, the service plays index 1 from the earlier request and shows that
        // track's title.
        shadowOf(Looper.getMainLooper()).idle();

        assertTrue(service.isPlaying());
        assertEquals(1, service.trackIndex);
        assertEquals("Remote episode", service.getNowPlayingText());
    }
}

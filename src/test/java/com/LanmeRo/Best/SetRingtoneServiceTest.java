/*
 * Drives SetRingtoneService under Robolectric with an intent carrying an audio item, its playlist
 * folder and a sound type. It then checks which action the local broadcast it answers with
 * carries, and what the system holds as the default sound for that type. setUp registers one
 * receiver for the RINGTONE_SET and ERROR actions, and tearDown removes it. setSound starts the
 * service and waits until the receiver has appended the first reply to replies.
 */
package com.LanmeRo.Best;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.provider.MediaStore;
import android.support.v4.content.LocalBroadcastManager;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowEnvironment;

import java.io.File;
import java.io.InputStream;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class SetRingtoneServiceTest {

    private final Context context = RuntimeEnvironment.getApplication();
    /**
     * Actions of the broadcasts received, in arrival order; each test compares it with a
     * one-element list, so a second or a missing reply fails the test.
     */
    private final List<String> replies = new ArrayList<>();
    private final BroadcastReceiver receiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context c, Intent intent) {
            replies.add(intent.getAction());
        }
    };

    @Before
    public void setUp() {
        // Marks external storage mounted; the copy the first test checks must land in the
        // Ringtones folder of external storage.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        IntentFilter filter = new IntentFilter("com.LanmeRo.Best.SetRingtoneService.RINGTONE_SET");
        filter.addAction("com.LanmeRo.Best.SetRingtoneService.ERROR");
        // An intent matches only if each of its categories is in the filter, so this also lets
        // replies carrying CATEGORY_DEFAULT through.
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(context).registerReceiver(receiver, filter);
    }

    /** LocalBroadcastManager is a process-wide singleton: what a test registers, it removes. */
    @After
    public void tearDown() {
        LocalBroadcastManager.getInstance(context).unregisterReceiver(receiver);
    }

    /** The bundled episode of variant 1620301687 (its playlist folder podcast_playlist_16). */
    private Playlist variantPlaylist() {
        Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(context);
        builder.key = "Podcast_1620301687_065a830e3c/podcast_playlist_16";
        return builder.withResources(context, R.array.Podcast_1620301687_065a830e3c_track_files,
                R.array.Podcast_1620301687_065a830e3c_track_titles,
                R.array.Podcast_1620301687_065a830e3c_track_descriptions,
                R.array.Podcast_1620301687_065a830e3c_track_types).build();
    }

    private void setSound(AudioItem item, String folder, int type) throws InterruptedException {
        Intent i = new Intent(context, SetRingtoneService.class);
        i.putExtra("com.LanmeRo.Best.SetRingtoneService.AUDIO_ITEM", item);
        i.putExtra("com.LanmeRo.Best.SetRingtoneService.AUDIO_FOLDER", folder);
        i.putExtra("com.LanmeRo.Best.SetRingtoneService.RINGTONE_TYPE", type);
        // Starts the service with flags 0 and start id 1. LocalBroadcastManager delivers sent
        // broadcasts through the main looper, so the loop idles it every 10 ms and stops at the
        // first reply. It runs at most 1000 rounds, about ten seconds; if no reply comes, it
        // returns quietly and the caller's assertion fails.
        Robolectric.buildService(SetRingtoneService.class, i).create().startCommand(0, 1);
        for (int n = 0; n < 1000 && replies.isEmpty(); n++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(10);
        }
    }

    @Test
    public void ringtoneFromABundledEpisodePointsAtItsCopy() throws Exception {
        Playlist playlist = variantPlaylist();

        setSound(playlist.getItem(0), playlist.folder, RingtoneManager.TYPE_RINGTONE);

        assertEquals(List.of("com.LanmeRo.Best.SetRingtoneService.RINGTONE_SET"), replies);
        // Reads the default ringtone setting that the service is expected to have written.
        Uri ringtone = RingtoneManager.getActualDefaultRingtoneUri(context, RingtoneManager.TYPE_RINGTONE);
        assertNotNull(ringtone);
        // The MediaStore row the ringtone points at names the copied file.
        File copy;
        // Column 0 is the file path, and column 1 is the ringtone flag, which must be 1.
        try (Cursor row = context.getContentResolver().query(ringtone,
                new String[] { MediaStore.MediaColumns.DATA, MediaStore.Audio.Media.IS_RINGTONE }, null, null, null)) {
            assertTrue(row.moveToFirst());
            copy = new File(row.getString(0));
            assertEquals(1, row.getInt(1));
        }
        // The copy must sit directly in the Ringtones folder of external storage.
        assertEquals(new File(Environment.getExternalStorageDirectory(), Environment.DIRECTORY_RINGTONES),
                copy.getParentFile());
        // The copy must match the bundled asset byte for byte.
        try (InputStream asset = context.getAssets().open("podcast_playlist_16/episode.mp3")) {
            assertArrayEquals(asset.readAllBytes(), Files.readAllBytes(copy.toPath()));
        }
    }

    @Test
    public void anotherTypeThanRingtoneNotificationOrAlarmIsRefused() throws Exception {
        Playlist playlist = variantPlaylist();

        // 3 is none of TYPE_RINGTONE (1), TYPE_NOTIFICATION (2) and TYPE_ALARM (4), though its
        // bits are the union of the first two.
        setSound(playlist.getItem(0), playlist.folder, 3);

        assertEquals(List.of("com.LanmeRo.Best.SetRingtoneService.ERROR"), replies);
        // Nothing may be stored as the default for the refused type.
        assertNull(RingtoneManager.getActualDefaultRingtoneUri(context, 3));
    }
}

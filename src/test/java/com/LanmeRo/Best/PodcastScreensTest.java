/*
 * Runs the same end-to-end checks once for each entry of main_screen_classes; the constructor
 * receives the class's simple name and its row index. Every test opens its screen through
 * MainActivity (openScreen), acts on views, menus and dialogs, and then calls settle. settle lets
 * the AndroidHost device run until a condition holds, or else fails with the service actions
 * delivered so far. Each opened activity controller is recorded in opened, and closeScreens tears
 * them all down newest first.
 */
package com.LanmeRo.Best;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.app.Dialog;
import android.app.Service;
import android.content.DialogInterface;
import android.content.Intent;
import android.media.MediaMetadataRetriever;
import android.os.Environment;
import android.os.Looper;
import android.preference.ListPreference;
import android.support.v7.widget.RecyclerView;
import android.view.MenuItem;
import android.view.View;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;
import java.io.File;
import java.io.IOException;
import java.net.BindException;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;
import javax.xml.parsers.DocumentBuilderFactory;
import org.junit.After;
import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.ParameterizedRobolectricTestRunner;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;
import podcasthost.PodcastHost;

/**
 * The jobs of every podcast screen that MainActivity lists, each started from MainActivity as a user does it: tap
 * the screen's row, then use its list rows, their context menu, the control bar and the options menu. The podcast
 * host stand-in serves the remote episode and the live stream on localhost:8765. Services run as Android runs them:
 * one instance per service class, bound and started through the test's {@link #settle} loop.
 */
@RunWith(ParameterizedRobolectricTestRunner.class)
public class PodcastScreensTest {
    /** Context menu groups of the list screens (onContextItemSelected). */
    private static final int TRACK_INFO = 6, DOWNLOAD = 12, PLAY = 15, DELETE = 19;
    /**
     * Positions of the three tracks in each screen's arrays; every screen's arrays must hold a
     * bundled file, a remote episode and a live stream, in that order.
     */
    private static final int BUNDLED = 0, REMOTE = 1, LIVE = 2;

    /**
     * A JVM-wide system property rather than a static field marks the running host, since each
     * copy of this class loaded for a screen run has its own host field, left null.
     */
    private static final String HOST_RUNNING = "podcastscreenstest.host";
    private static PodcastHost host;

    /** MainActivity's rows: R.array.main_screen_classes of the app's resources (res/values/main_screens.xml). */
    @ParameterizedRobolectricTestRunner.Parameters(name = "{0}")
    public static List<Object[]> screens() throws Exception {
        NodeList arrays = DocumentBuilderFactory.newInstance().newDocumentBuilder()
                .parse(new File("src/main/res/values/main_screens.xml")).getElementsByTagName("string-array");
        List<Object[]> rows = new ArrayList<>();
        for (int a = 0; a < arrays.getLength(); a++) {
            Element array = (Element) arrays.item(a);
            if (!array.getAttribute("name").equals("main_screen_classes")) continue;
            NodeList items = array.getElementsByTagName("item");
            for (int i = 0; i < items.getLength(); i++) {
                String name = items.item(i).getTextContent().trim();
                rows.add(new Object[] {name.substring(name.lastIndexOf('.') + 1), i});
            }
        }
        return rows;
    }

    private final String screen;
    private final int row;
    private final Application app = RuntimeEnvironment.getApplication();
    private final List<ActivityController<? extends Activity>> opened = new ArrayList<>();
    private AndroidHost device;
    /** The actions of the service intents delivered so far. */
    private List<String> delivered;

    public PodcastScreensTest(String screen, int row) {
        this.screen = screen;
        this.row = row;
    }

    /**
     * The host runs once for the class: the parameterized suite calls this outside the sandbox, and each screen's
     * runner calls it again inside, where the host is already up. The tracks' URLs name port 8765; another build's
     * test run may hold it for a while, so this waits for it.
     */
    @BeforeClass
    public static void startHost() throws IOException, InterruptedException {
        if (System.getProperty(HOST_RUNNING) != null) return;
        // Retries every 500 ms: 600 sleeps, up to 300 s in all, before the BindException of the
        // 601st attempt is rethrown.
        for (int tries = 0; ; tries++) {
            try {
                host = PodcastHost.start(8765, Paths.get("stubs/episodes"), Paths.get("stubs/episodes/episode.mp3"));
                // Set only after a successful bind, so a run whose start failed leaves later runs
                // free to try again.
                System.setProperty(HOST_RUNNING, "8765");
                return;
            } catch (BindException e) {
                if (tries == 600) throw e;
                Thread.sleep(500);
            }
        }
    }

    @AfterClass
    public static void stopHost() {
        // Only the copy that started the host holds it, so the per-screen copies return here and
        // leave it serving the next screen.
        if (host == null) return;
        host.stop();
        System.clearProperty(HOST_RUNNING);
    }

    /** The device: storage mounted, settings writable, and the platform's audio decoder stood in for. */
    @Before
    public void setUpDevice() {
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        shadowOf(app).grantPermissions("android.permission.WRITE_EXTERNAL_STORAGE",
                "android.permission.READ_EXTERNAL_STORAGE");
        // Robolectric decodes no audio: every source plays for 2 s, and the bundled file (read through a file
        // descriptor) reports the ID3 tags that stubs/episodes/episode.mp3 holds.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(2000, 0));
        // Every file-descriptor source is keyed "bundled", so the tags below are what any track
        // opened through a descriptor reports.
        DataSource.setFileDescriptorTransform((fd, offset) -> "bundled");
        ShadowMediaMetadataRetriever.addMetadata("bundled", MediaMetadataRetriever.METADATA_KEY_TITLE, "Silent Episode");
        ShadowMediaMetadataRetriever.addMetadata("bundled", MediaMetadataRetriever.METADATA_KEY_ARTIST, "Best Podcasts");
        ShadowMediaMetadataRetriever.addMetadata("bundled", MediaMetadataRetriever.METADATA_KEY_ALBUM, "Bundled Episodes");
        ShadowMediaMetadataRetriever.addMetadata("bundled", MediaMetadataRetriever.METADATA_KEY_YEAR, "2021");
        device = new AndroidHost();
        delivered = device.delivered;
    }

    @After
    public void closeScreens() {
        // Newest first, so an episode or settings screen is destroyed before the list screen that
        // started it; idling the main looper then runs whatever the destroys posted.
        for (int i = opened.size() - 1; i >= 0; i--) opened.get(i).pause().stop().destroy();
        shadowOf(Looper.getMainLooper()).idle();
        // The cache maps are static, and Android starts each test's process anew: no download outlives its test.
        AudioCacheService.registerCache("audio_cache.dat", null);
        AudioCacheService.registerCache(screen + "_cache.dat", null);
    }

    @Test
    public void listsItsThreeEpisodesFromTheArraysThenFromTheSavedFile() {
        Activity list = openScreen();
        // List.of on a String[] spreads the array, so this compares the row titles with the titles
        // array element by element.
        assertEquals(List.of(trackArray("titles")), rowTitles(list));
        // On the first open there is no saved file yet, so the playlist must be expanded from the
        // arrays (an EXPAND action).
        assertTrue(delivered.stream().anyMatch(a -> a.endsWith(".action.EXPAND")));
        File saved = new File(app.getFilesDir(), screen + "_playlist.json");
        // The file is written after the list appears, so the test waits for it before closing, or
        // the second open would find nothing to load.
        settle("the playlist file is saved", saved::exists);
        close(list);
        // Cleared so the checks below see only the actions of the second open.
        delivered.clear();
        Activity again = openScreen();
        assertEquals(List.of(trackArray("titles")), rowTitles(again));
        // The second open must read the saved file (LOAD) and must not expand again.
        assertTrue(delivered.stream().anyMatch(a -> a.endsWith(".action.LOAD")));
        assertFalse(delivered.stream().anyMatch(a -> a.endsWith(".action.EXPAND")));
    }

    @Test
    public void aRowsPlayStartsTheEpisodeAndTheControlBarControlsIt() {
        Activity list = openScreen();
        // Next and previous are checked by the current item's URI: the bundled episode to the
        // remote one, then back.
        AudioService audio = playRow(list, BUNDLED);
        click(list, R.id.pause);
        settle("paused", audio::isPaused);
        click(list, R.id.play);
        settle("playing again", audio::isPlaying);
        click(list, R.id.next);
        settle("the next episode plays", () -> audio.isPlaying() && uri(REMOTE).equals(audio.getCurrentItem().uri));
        click(list, R.id.prev);
        settle("the previous episode plays", () -> audio.isPlaying() && uri(BUNDLED).equals(audio.getCurrentItem().uri));
        click(list, R.id.stop);
        settle("stopped", audio::isStopped);
    }

    @Test
    public void theContextMenuDownloadsTheRemoteEpisodeAndDeletesIt() {
        Activity list = openScreen();
        // Taken before the download, so the polled instance is the one the screen uses; there is
        // one instance per service class.
        AudioCacheService cache = service(AudioCacheService.class);
        chooseFromContextMenu(list, REMOTE, DOWNLOAD);
        settle("downloaded into the cache", () -> cache.isAvailable(uri(REMOTE)));
        File file = new File(cache.getFilePath(uri(REMOTE)));
        // The host serves stubs/episodes/episode.mp3, so a complete download has exactly that
        // file's length.
        assertEquals(new File("stubs/episodes/episode.mp3").length(), file.length());
        chooseFromContextMenu(list, REMOTE, DELETE);
        // Deleting must both drop the cache entry and remove the file from storage.
        settle("deleted from the cache", () -> !cache.isAvailable(uri(REMOTE)) && !file.exists());
    }

    @Test
    public void tappingARowOpensTheEpisodeScreenWherePlayAndPauseWork() {
        Activity list = openScreen();
        rowView(list, BUNDLED).performClick();
        // A row tap starts the screen's own episode activity, named by adding "_Episode" to the
        // screen's class name.
        Activity episode = openStarted(list);
        assertEquals(screen + "_Episode", episode.getClass().getSimpleName());
        // The title appears some time after the screen starts, so the test waits for it before
        // reading the description.
        settle("the episode's title shows", () -> trackArray("titles")[BUNDLED].equals(text(episode, R.id.title_text)));
        assertEquals(trackArray("descriptions")[BUNDLED], text(episode, R.id.description_text));
        AudioService audio = service(AudioService.class);
        click(episode, R.id.play);
        settle("playing", () -> audio.isPlaying() && uri(BUNDLED).equals(audio.getCurrentItem().uri));
        click(episode, R.id.pause);
        settle("paused", audio::isPaused);
    }

    @Test
    @SuppressWarnings("deprecation")
    public void withDownloadFirstTheEpisodeScreensPlayCachesTheRemoteEpisodeInsteadOfStreamingIt() {
        Activity list = openScreen();
        // The settings screen comes from the options menu; player_type is changed and the settings
        // closed before the episode screen opens, so that screen starts with the new value.
        menu(list, R.id.preferences);
        PodcastPreferences settings = (PodcastPreferences) openStarted(list);
        ((ListPreference) settings.findPreference("player_type")).setValue(PlayerType.DOWNLOAD.name());
        close(settings);
        rowView(list, REMOTE).performClick();
        Activity episode = openStarted(list);
        AudioService audio = service(AudioService.class);
        AudioCacheService cache = service(AudioCacheService.class);
        click(episode, R.id.play);
        // With the download player type, play must never stream the remote episode: not right
        // after the tap and not once the file is cached.
        assertFalse(audio.isStreaming());
        settle("downloaded into the cache", () -> cache.isAvailable(uri(REMOTE)));
        assertFalse(audio.isStreaming());
        // Once the episode is cached, the episode screen's options menu must offer delete.
        assertTrue("delete is offered for the cached episode",
                shadowOf(episode).getOptionsMenu().findItem(R.id.delete).isVisible());
    }

    @Test
    public void trackInfoShowsTheBundledTagsAndTheStreamStatus() {
        Activity list = openScreen();
        chooseFromContextMenu(list, BUNDLED, TRACK_INFO);
        // Waits until the title view of the latest dialog has text, as the bundled file's tags
        // arrive after the dialog opens.
        Dialog tags = settleOnDialog("the bundled episode's info", R.id.title_text);
        // Some screens leave a file's tags out of the dialog on purpose (their comments say so); those that show
        // them show the file's own.
        if (tags.findViewById(R.id.artist_text).getVisibility() == View.VISIBLE) {
            // These values are the ones registered for "bundled" in setUpDevice.
            assertEquals("Best Podcasts", text(tags, R.id.artist_text));
            assertEquals("Bundled Episodes", text(tags, R.id.album_text));
        }
        ((android.support.v7.app.AlertDialog) tags).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Closing through the positive button must dismiss the dialog before the second info
        // request.
        settle("the dialog closes", () -> !tags.isShowing());
        // Robolectric prepares a managed dialog only when it creates it; Android prepares it on every showDialog.
        list.removeDialog(2);
        // The live stream's info shows its status text in place of file tags.
        chooseFromContextMenu(list, LIVE, TRACK_INFO);
        Dialog status = settleOnDialog("the stream's status", R.id.shoutcast_text);
        // The status must contain the online string and the bitrate string formatted with 32.
        assertTrue(text(status, R.id.shoutcast_text).contains(list.getString(R.string.metadata_status_online)));
        assertTrue(text(status, R.id.shoutcast_text).contains(list.getString(R.string.metadata_bitrate, 32)));
    }

    @Test
    public void shareHandsOutTheListeningToText() {
        Activity list = openScreen();
        // Something must be playing before share, because the shared text names the current
        // episode.
        playRow(list, BUNDLED);
        assertTrue(shadowOf(list).clickMenuItem(R.id.share));
        Intent sent = shadowOf(list).getNextStartedActivity();
        // The send intent may come wrapped in a chooser, so it is unwrapped before its action is
        // checked.
        if (Intent.ACTION_CHOOSER.equals(sent.getAction())) sent = sent.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, sent.getAction());
        String text = sent.getStringExtra(Intent.EXTRA_TEXT);
        // The message includes the whole text, which must begin with the listening_to string
        // formatted with the bundled title.
        assertTrue(text, text.startsWith(list.getString(R.string.listening_to, trackArray("titles")[BUNDLED])));
    }

    @Test
    public void theMenusRepeatGoToCurrentAndRefreshAct() {
        Activity list = openScreen();
        AudioService audio = playRow(list, BUNDLED);
        // Each repeat menu item sets the playing playlist's repeat mode directly.
        menu(list, R.id.repeat_mode_all);
        assertEquals(Playlist.RepeatMode.ALL_TRACKS, audio.getPlaylist().repeatMode);
        menu(list, R.id.repeat_mode_single);
        assertEquals(Playlist.RepeatMode.ONE_TRACK, audio.getPlaylist().repeatMode);
        menu(list, R.id.repeat_mode_off);
        assertEquals(Playlist.RepeatMode.OFF, audio.getPlaylist().repeatMode);
        // The repeat indicator steps on from the current mode.
        click(list, R.id.indicator_repeat);
        // Starting from OFF, the indicator cycles OFF, ONE_TRACK, ALL_TRACKS and back to OFF.
        assertEquals(Playlist.RepeatMode.ONE_TRACK, audio.getPlaylist().repeatMode);
        click(list, R.id.indicator_repeat);
        assertEquals(Playlist.RepeatMode.ALL_TRACKS, audio.getPlaylist().repeatMode);
        click(list, R.id.indicator_repeat);
        assertEquals(Playlist.RepeatMode.OFF, audio.getPlaylist().repeatMode);
        // Go-to-current must open the episode screen with TRACK_INDEX set to the playing track,
        // here 0.
        menu(list, R.id.goto_current_track);
        Intent current = shadowOf(list).getNextStartedActivity();
        // The short class name may keep a package part; the regex removes everything up to its
        // last dot before comparing.
        assertEquals(screen + "_Episode", current.getComponent().getShortClassName().replaceFirst(".*\\.", ""));
        assertEquals(BUNDLED, current.getIntExtra("TRACK_INDEX", -1));
        // Cleared so that only an EXPAND caused by refresh can satisfy the wait below.
        delivered.clear();
        menu(list, R.id.refresh);
        settle("the playlist is expanded again", () -> delivered.stream().anyMatch(a -> a.endsWith(".action.EXPAND")));
    }

    @Test
    public void leavingAScreenBeforeItsServicesConnectUnbindsThemAndComingBackBindsThemAgain() {
        Activity list = openScreen();
        rowView(list, BUNDLED).performClick();
        // Runs twice: first for the episode screen the row tap queued, then for the list screen's
        // own intent.
        for (Intent intent : new Intent[] {shadowOf(list).getNextStartedActivity(), list.getIntent()}) {
            List<?> before = new ArrayList<>(shadowOf(app).getBoundServiceConnections());
            // Created, started and stopped without settling in between, so the services never
            // connect before the screen leaves.
            ActivityController<? extends Activity> left = controller(intent).create().start();
            left.stop();
            // After the stop, the bound connections must equal those from before the start; the
            // message names the screen.
            assertEquals(intent.getComponent().getShortClassName(), before, shadowOf(app).getBoundServiceConnections());
            left.start();
            opened.add(left);
            // Restarting must bind again: the test expects two connections more than before.
            settle("the services are bound again", () -> shadowOf(app).getBoundServiceConnections().size() == before.size() + 2);
        }
    }

    // Screens

    /** Taps this screen's row in MainActivity and waits until the screen lists its episodes. */
    private Activity openScreen() {
        // Tapping MainActivity's row at this screen's index; position and id are both the row.
        Activity main = open(new Intent(app, MainActivity.class));
        ((ListView) main.findViewById(android.R.id.list)).performItemClick(null, row, row);
        Activity list = openStarted(main);
        assertEquals(screen, list.getClass().getSimpleName());
        // Both conditions are needed: the adapter may be missing at first, and its count must
        // reach the number of track files.
        settle("the screen lists its episodes", () -> recycler(list).getAdapter() != null
                && recycler(list).getAdapter().getItemCount() == trackArray("files").length);
        return list;
    }

    private Activity openStarted(Activity from) {
        // Takes the intent most recently queued by from and fails if none was started.
        Intent intent = shadowOf(from).getNextStartedActivity();
        assertNotNull("no screen started", intent);
        return open(intent);
    }

    private Activity open(Intent intent) {
        // setup takes the activity through create, start and resume; the controller is recorded so
        // close or closeScreens can destroy it.
        ActivityController<? extends Activity> controller = controller(intent).setup();
        opened.add(controller);
        // The condition holds at once; the call is made because services are bound and started
        // only inside the device's settle.
        settle("the screen starts", () -> true);
        return controller.get();
    }

    @SuppressWarnings("unchecked")
    private ActivityController<? extends Activity> controller(Intent intent) {
        // Loads the activity class named by the intent's component; an unknown class becomes an
        // AssertionError, failing the test with the cause.
        try {
            return Robolectric.buildActivity(
                    (Class<? extends Activity>) Class.forName(intent.getComponent().getClassName()), intent);
        } catch (ClassNotFoundException e) {
            throw new AssertionError(e);
        }
    }

    private void close(Activity activity) {
        // Iterates over a copy, because matching controllers are removed from opened inside the
        // loop.
        for (ActivityController<? extends Activity> controller : new ArrayList<>(opened)) {
            if (controller.get() == activity) {
                controller.pause().stop().destroy();
                opened.remove(controller);
            }
        }
        settle("the screen closes", () -> true);
    }

    private RecyclerView recycler(Activity list) {
        // Measured and laid out on every lookup, 1600 px tall, so rows exist as views after any
        // data change; findViewByPosition sees only laid-out rows.
        RecyclerView recycler = list.findViewById(R.id.recycler);
        recycler.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(1600, View.MeasureSpec.EXACTLY));
        recycler.layout(0, 0, 480, 1600);
        return recycler;
    }

    private View rowView(Activity list, int index) {
        // Returns null if the row is not laid out, and callers then fail with a
        // NullPointerException.
        return recycler(list).getLayoutManager().findViewByPosition(index);
    }

    private List<String> rowTitles(Activity list) {
        List<String> titles = new ArrayList<>();
        for (int i = 0; i < recycler(list).getAdapter().getItemCount(); i++) {
            titles.add(((TextView) rowView(list, i).findViewById(R.id.title)).getText().toString());
        }
        return titles;
    }

    private void click(Activity activity, int id) {
        View view = activity.findViewById(id);
        assertNotNull("no view " + activity.getResources().getResourceEntryName(id), view);
        // performClick returns true only when the view had a click listener to run.
        assertTrue(view.performClick());
        settle("the click is handled", () -> true);
    }

    private void menu(Activity activity, int id) {
        assertTrue(shadowOf(activity).clickMenuItem(id));
        settle("the menu item is handled", () -> true);
    }

    /** Long-presses the row and picks the context menu item of the group from the menu dialog. */
    private void chooseFromContextMenu(Activity list, int index, int group) {
        assertTrue(rowView(list, index).performLongClick());
        // The long press shows the context menu as an AlertDialog whose list items are MenuItems;
        // items are matched by group id, not by title or position.
        AlertDialog menu = (AlertDialog) ShadowDialog.getLatestDialog();
        ListView items = menu.getListView();
        ListAdapter adapter = items.getAdapter();
        List<String> offered = new ArrayList<>();
        for (int i = 0; i < adapter.getCount(); i++) {
            MenuItem item = (MenuItem) adapter.getItem(i);
            if (item.getGroupId() == group) {
                items.performItemClick(null, i, i);
                settle("the context menu item is handled", () -> true);
                return;
            }
            // Only items that did not match are recorded, as "group title", for the failure
            // message.
            offered.add(item.getGroupId() + " " + item.getTitle());
        }
        fail("row " + index + "'s context menu has no group " + group + ": " + offered);
    }

    private AudioService playRow(Activity list, int index) {
        AudioService audio = service(AudioService.class);
        // The play item is chosen from the context menu, and the wait checks the current item's
        // URI against the row's file.
        chooseFromContextMenu(list, index, PLAY);
        settle("episode " + index + " plays", () -> audio.isPlaying() && uri(index).equals(audio.getCurrentItem().uri));
        return audio;
    }

    /** Waits for the info dialog to show a text in the view (the dialog is reused, so an old one shows first). */
    private Dialog settleOnDialog(String what, int id) {
        // The dialog is reused, so an older one counts only once it is showing, has the view and
        // that view holds text.
        settle(what, () -> ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().isShowing()
                && ShadowDialog.getLatestDialog().findViewById(id) != null
                && text(ShadowDialog.getLatestDialog(), id).length() > 0);
        return ShadowDialog.getLatestDialog();
    }

    private static String text(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    private static String text(Dialog dialog, int id) {
        return ((TextView) dialog.findViewById(id)).getText().toString();
    }

    /** The screen's track array ("files", "titles", "descriptions", "types"). */
    private String[] trackArray(String kind) {
        // The array name is "<screen>_track_<kind>", found at run time; an absent name gives id 0,
        // and getStringArray then throws Resources.NotFoundException.
        int id = app.getResources().getIdentifier(screen + "_track_" + kind, "array", app.getPackageName());
        return app.getResources().getStringArray(id);
    }

    private String uri(int index) {
        return trackArray("files")[index];
    }

    private <T extends Service> T service(Class<T> type) {
        return device.service(type);
    }

    private void settle(String what, BooleanSupplier done) {
        // On a timeout the message names the screen, the awaited condition and every service
        // action delivered so far.
        if (!device.settle(done)) fail(screen + ": timed out waiting until " + what + "; services started: " + delivered);
    }
}

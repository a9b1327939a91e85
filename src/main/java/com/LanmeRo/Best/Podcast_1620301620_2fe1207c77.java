/*
 * Runs the screen that lists podcast episodes and controls their playback, downloads, sharing and
 * system-sound settings. onCreate either builds the episode list straight from resource arrays or
 * asks a playlist-manager service to load or expand it. Loaded and expanded lists come back as
 * local broadcasts, and PlaylistManagerReceiver adopts them. onStart binds the playback service
 * and the download-cache service and registers four local broadcast receivers; onStop saves,
 * unbinds and unregisters them again. Context-menu entries carry the action in their group id and
 * the track index in their item id, and onContextItemSelected dispatches on that pair. Track
 * details use two dialogs: id 3 shows progress while an async task fetches tags, and id 2 shows
 * the result.
 */
package com.LanmeRo.Best;

import android.Manifest;
import android.app.Dialog;
import android.app.PendingIntent;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.AssetFileDescriptor;
import android.media.AudioManager;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.IBinder;
import android.provider.Settings;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.telephony.TelephonyManager;
import android.text.format.DateUtils;
import android.view.ContextMenu;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.WindowManager;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.io.IOException;
import java.util.Date;

/**
 * Activity that lists the podcast episodes and controls their playback, caching and sharing.
 */
public class Podcast_1620301620_2fe1207c77 extends AndromoActivity implements View.OnClickListener, EpisodeListAdapter.TrackClickListener, EpisodeListAdapter.ContextMenuListener {

    //region == Static settings ==

    /**
     * Indicates whether to display cache functions on context menu
     */
    private static boolean showDownloadActions = true;

    /**
     * Shared helper used to check whether the parent activity can be reached.
     */
    private static AndromoActivity.ActivityHelper sharedState = new AndromoActivity.ActivityHelper();

    //endregion

    //region == Members ==


    private LocalBroadcastManager localBroadcastManager;

    /**
     * Last text written by showTrackTitle (for example a playback error message). It is saved in
     * the instance state and shown again by onCreate, so the message survives recreation.
     */
    private String statusText;

    /**
     * Set only in the audio ServiceConnection's onServiceConnected and cleared in onDestroy. It is
     * null until binding completes, so every use below checks it first.
     */
    private AudioService audioService;
    /**
     * Created in onStart. playTrack reuses it to bind again, and onStop needs the same object to
     * unbind.
     */
    private ServiceConnection audioConnection;
    private AudioServiceReceiver audioServiceReceiver;
    /**
     * Bound cache service, or null before it connects and after onStop. CacheRefreshTask reads it
     * from a background thread.
     */
    private AudioCacheService audioCacheService;
    private ServiceConnection cacheConnection;
    private AudioCacheServiceReceiver audioCacheReceiver;
    /**
     * cacheBound and cacheBindRequested together keep onStart from binding twice and keep onStop
     * from unbinding when no bind was ever requested.
     */
    private boolean cacheBound;
    private boolean cacheBindRequested;
    /**
     * At most one refresh task runs at a time: every place that starts one cancels the previous
     * task first, and onStop cancels it and clears this field.
     */
    private Podcast_1620301620_2fe1207c77.CacheRefreshTask cacheRefreshTask;
    private SetRingtoneReceiver setRingtoneReceiver;
    private PlaylistManagerReceiver playlistManagerReceiver;

    private int toolbarColor;

    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;

    private MenuItem refreshMenuItem;

    /**
     * Set by startRefreshAnimation when the refresh menu item does not exist yet.
     * onCreateOptionsMenu then starts the animation once the item is available. It is saved across
     * recreation.
     */
    private boolean progressActive;

    /**
     * Decides whether onCreateOptionsMenu keeps or removes the refresh item. It is true only for
     * expandable playlists.
     */
    private boolean needRefreshAction;

    /**
     * True when the resource arrays describe a playlist that the manager service must expand. Such
     * a playlist is then loaded from, and saved to, the JSON playlist file instead of being built
     * directly.
     */
    private boolean playlistExpandable;
    /**
     * When set, the next adapter refresh or service connection starts track 0, provided the
     * service is stopped or paused on another list. onCreate clears it.
     */
    private boolean playlistRefreshPending;
    /**
     * Set in onRetainCustomNonConfigurationInstance and cleared again in onPause.
     */
    private boolean configChanging;
    private CacheSnapshot adapterCache;

    /**
     * Position of the playlist item to play automatically once the service is ready, or -1.
     */
    private int autoPlayTrack = -1;

    /**
     * Rotation of the default display read in onCreate. It stays -1 when no display is returned.
     */
    private int displayRotation = -1;

    /**
     * Null while no seek bar is attached. seekBarUpdater and position broadcasts skip their
     * updates while it is null, and onStop clears it.
     */
    private SeekBar seekBar;

    /**
     * Looked up lazily by setCurrentTime on first use.
     */
    private TextView timeCurrentView;

    /**
     * Cached by showTrackTitle. It is cleared in onStop and playTrack, so the next showTrackTitle
     * looks the view up again.
     */
    private TextView trackTitleView;

    /**
     * True while the result dialog (id 2) is meant to be visible. It is cleared by the dialog's OK
     * or cancel and is saved so the dialog can be restored after recreation.
     */
    boolean showingTrackInfo;
    /**
     * The dialog 2 content view, inflated in onCreateDialog. onPrepareDialog fills it, and
     * onSaveInstanceState reads its scroll offset.
     */
    private View trackInfoView;
    /**
     * Vertical scroll offset of the track info text. onPrepareDialog applies it after layout, and
     * onSaveInstanceState refreshes it from the view.
     */
    int trackInfoScrollY;
    /**
     * Text pieces of the result dialog. showTrackInfo and TrackInfoCallback fill them,
     * onPrepareDialog renders them, and every piece is saved in the instance state. An empty or
     * null piece hides its section.
     */
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    /**
     * Uri of the last stream whose status request ended with error code -1 or -3. It is volatile
     * because the stream task's error callback writes it. isNewBadHtml skips a new request for
     * that uri.
     */
    volatile String lastBadHtml;
    /**
     * Item whose details are being fetched. It is set before showDialog(3) and cleared when a
     * result arrives. onSaveInstanceState keeps it, so a recreated activity restarts the fetch.
     */
    AudioItem trackInfoItem;
    /**
     * The running info task. The progress dialog's cancel and onDestroy cancel it with
     * interruption.
     */
    TrackInfoTask trackInfoTask;

    private Playlist playlist;

    /**
     * -1 means the theme color has not been resolved yet; onCreate reads it once from resources.
     */
    int themeColor = -1;

    /**
     * Pending system-sound request: type 1 is ringtone, 2 is notification and 3 is alarm, plus the
     * track index. Both are -1 when nothing is pending. They carry the choice across the
     * permission dialogs and the settings screen round trip.
     */
    private int pendingPermissionType = -1;
    private int pendingPermissionTrack = -1;

    /**
     * Read from the podcast preferences on each onStart.
     */
    private PlayerType playerType = PlayerType.STREAM;

    /**
     * A single reused Toast, so quick repeat-mode changes replace the text on screen instead of
     * queuing new toasts.
     */
    private Toast toast = null;

    private int ringtoneVolumeFlag = 0xDFFFFFFF;
    private int notificationVolumeFlag = 0xDFFFFFFF;

    /**
     * serviceBound becomes true on connection. serviceBinding marks a bind already requested, so
     * onStart and playTrack do not bind twice and onStop knows to unbind.
     */
    private boolean serviceBound = false;
    private boolean serviceBinding = false;

    /**
     * Each flag gates one context action in onContextItemSelected: groups 1, 2 and 3 (system
     * sounds) and group 4 (share). populateContextMenu adds the share entry only while
     * shareEnabled is true.
     */
    private boolean allowRingtoneSet = false;
    private boolean allowNotificationSet = false;
    private boolean alarmEnabled = false;
    private boolean shareEnabled = true;
    private boolean allowShareMenu = true;

    /**
     * Current phase of the time-label blink; each tick of blinkTimer shows or hides the label and
     * flips this flag.
     */
    private boolean blinkVisible = false;
    /**
     * Each run applies the current blinkVisible state and then inverts it, so successive ticks
     * alternate visible and invisible. Nothing happens before the time view is found.
     */
    private BlinkTimer blinkTimer = new BlinkTimer(new Runnable() {
        @Override
        public void run() {
            if (timeCurrentView != null) {
                timeCurrentView.setVisibility(blinkVisible ? View.VISIBLE : View.INVISIBLE);
                blinkVisible = !blinkVisible;
            }
        }
    });

    /**
     * Updates the seek bar and the current time once a second while playing.
     */
    private Runnable seekBarUpdater = new Runnable() {
        // Shows the service position on the seek bar and the time label. It reposts itself after
        // 1000 ms only while the service reports playing, so the loop stops by itself on pause or
        // stop.
        @Override
        public void run() {
            if (audioService != null) {
                if (seekBar != null) {
                    int position = audioService.getPosition();
                    seekBar.setProgress(position);
                    // -1 is treated as no position and shown as 0:00, although the bar itself
                    // receives -1.
                    if (position != -1) {
                        setCurrentTime(TimeFormatter.formatTime(position));
                    } else {
                        setCurrentTime("0:00");
                    }
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(seekBarUpdater, 1000L);
                    }
                }
            }
        }
    };

    String trackInfoShoutcast;
    String trackInfoDescription;

    final private Handler handler = new Handler();

    /**
     * Builds a PendingIntent to send a play intent to AudioService
     * that will start playing the specified track.
     *
     * @param context       The hosting Context object
     * @param playlist      The Playlist object containing the track to play.
     * @param trackIndex    The index of the track to play in the tracks array
     * @param trackName     An optional name for the track to be played from LockScreen controls.
     * @param requestId     A unique request ID value returned by RequestCodes.next()
     * @return              A new PendingIntent object configured to send a play intent
     *                      to an AudioService instance
     */
    static PendingIntent buildPlayPendingIntent(Context context,
                                                Playlist playlist, int trackIndex,
                                                String trackName, int requestId) {
        // requestId should be distinct for each call. PendingIntent matching ignores extras, so
        // two play intents for different tracks created with the same request code would resolve
        // to the same PendingIntent.
        Intent intent = buildPlayIntent(context, playlist, trackIndex, trackName);
        return PendingIntent.getService(context, requestId, intent, 0);
    }

    private static Intent buildPlayIntent(Context context, Playlist playlist, int trackIndex,
                                          String trackName) {
        // Explicit PLAY intent for AudioService. Player type 2 is the value this screen also
        // writes into audioService.playerType everywhere else.
        Intent intent = new Intent("com.LanmeRo.Best.audio.action.PLAY", null, context, AudioService.class);
        intent.putExtra("com.LanmeRo.Best.extra.TRACK_INDEX", trackIndex);
        intent.putExtra("com.LanmeRo.Best.extra.PLAYER_TYPE", 2);
        if (playlist != null) {
            intent.putExtra("com.LanmeRo.Best.extra.PLAYLIST_ID", playlist.id);
        }
        intent.putExtra("com.LanmeRo.Best.extra.PLAYLIST_MANAGER_PREFIX", Podcast_1620301620_2fe1207c77_PlaylistManager.getActionPrefix());
        // The title extra is omitted for a null or empty name.
        if (trackName != null && !trackName.isEmpty()) {
            intent.putExtra("com.LanmeRo.Best.extra.TITLE", trackName);
        }
        // Embeds a second PendingIntent that starts the playlist manager loading the saved JSON
        // file. Each one gets a fresh request code from RequestCodes.next().
        Intent playlistIntent = Podcast_1620301620_2fe1207c77_PlaylistManager.createLoadIntent(
                context, "Podcast_1620301620_2fe1207c77_playlist.json");
        PendingIntent playlistPendingIntent = PendingIntent.getService(
                context, RequestCodes.next(), playlistIntent, 0);
        intent.putExtra("com.LanmeRo.Best.extra.PLAYLIST_LOAD_INTENT", playlistPendingIntent);
        return intent;
    }

    /**
     * Builds the share sentence for an item: the title, then album, artist and an abbreviated date
     * in parentheses, then the uri. For example, title Ep 1, artist Ann and uri u with no album or
     * year give "Ep 1 (Ann) u". An item without a title contributes only its uri. A null item or
     * empty uri passes an empty string. The result is always wrapped in the listening_to resource
     * string.
     */
    private String describeItem(AudioItem item) {
        String shareText = "";
        if (item != null) {
            String title = item.title;
            if (title != null && title.length() > 0) {
                String album = item.album;
                String artist = item.artist;
                String year = item.year;
                boolean hasAlbum = album != null && album.length() > 0;
                boolean hasArtist = artist != null && artist.length() > 0;
                boolean hasYear = year != null && year.length() > 0;
                // The parentheses are written only when at least one of album, artist or year is
                // present. The first present part opens the list and the others are joined with ",
                // ".
                if (hasAlbum || hasArtist || hasYear) {
                    title += " (";
                    if (hasAlbum) {
                        title += album;
                        if (hasArtist) {
                            title += ", " + artist;
                        }
                        if (hasYear) {
                            Date yearDate = DateParser.parse(year);
                            title += ", " + DateUtils.formatDateTime(this, yearDate.getTime(),
                                    DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL);
                        }
                    } else if (hasArtist) {
                        title += artist;
                        if (hasYear) {
                            Date yearDate = DateParser.parse(year);
                            title += ", " + DateUtils.formatDateTime(this, yearDate.getTime(),
                                    DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL);
                        }
                    } else if (hasYear) {
                        Date yearDate = DateParser.parse(year);
                        title += DateUtils.formatDateTime(this, yearDate.getTime(),
                                DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL);
                    }
                    title += ")";
                }
                if (title.length() > 0) title += " ";
                title += item.uri;
                shareText = title;
            } else {
                String url = item.uri;
                if (url != null && url.length() > 0) {
                    shareText = item.uri;
                }
            }
        }
        return getString(R.string.listening_to, shareText);
    }

    /**
     * Stores the request as pending, then checks the storage write permission. If it is missing,
     * the code shows a rationale dialog when Android asks for one, or requests the permission
     * directly. The requestCode doubles as the permission request code, so
     * onRequestPermissionsResult receives 1, 2 or 3 and uses pendingPermissionTrack. If the
     * permission is already granted, the sound is set at once and the pending state is cleared.
     */
    private void requestStorageThenSet(int requestCode, int trackIndex) {
        pendingPermissionType = requestCode;
        pendingPermissionTrack = trackIndex;
        int permissionCheck = ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE);
        if (permissionCheck != PackageManager.PERMISSION_GRANTED) {
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                DialogInterface.OnClickListener okListener = new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int id) {
                        // Only the positive button requests the permission. Negative or any other
                        // button discards the pending request, so a later result cannot act on a
                        // stale track.
                        switch (id) {
                            case DialogInterface.BUTTON_POSITIVE:
                                ActivityCompat.requestPermissions(Podcast_1620301620_2fe1207c77.this,
                                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                        pendingPermissionType);
                                break;
                            case DialogInterface.BUTTON_NEGATIVE:
                                pendingPermissionType = -1;
                                pendingPermissionTrack = -1;
                                break;
                            default:
                                pendingPermissionType = -1;
                                pendingPermissionTrack = -1;
                                break;
                        }
                    }
                };
                DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        pendingPermissionType = -1;
                        pendingPermissionTrack = -1;
                    }
                };
                showPermissionDialog(getString(R.string.file_save_permission_request),
                        okListener, cancelListener);
            } else {
                ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                        requestCode);
            }
        } else {
            int type;
            // Maps request codes 1, 2 and 3 to ringtone, notification and alarm. Any other code
            // sets nothing but still clears the pending state.
            switch (requestCode) {
                case 1:
                    type = RingtoneManager.TYPE_RINGTONE;
                    setAsSound(trackIndex, type);
                    break;
                case 2:
                    type = RingtoneManager.TYPE_NOTIFICATION;
                    setAsSound(trackIndex, type);
                    break;
                case 3:
                    type = RingtoneManager.TYPE_ALARM;
                    setAsSound(trackIndex, type);
                    break;
                default:
                    break;
            }
            pendingPermissionType = -1;
            pendingPermissionTrack = -1;
        }
    }

    /**
     * Asks the playlist manager to load the JSON playlist file, passing maxAgeMS as the
     * maximum-age extra. Its outcome arrives as a local broadcast handled by
     * PlaylistManagerReceiver, for example PLAYLIST_LOADED or PLAYLIST_NOT_LOADED.
     */
    private void loadPlaylist(long maxAgeMS) {
        Intent playlistIntent = new Intent("com.LanmeRo.Best.Podcast_1620301620_2fe1207c77.PlaylistManager.action.LOAD", null,
                this, Podcast_1620301620_2fe1207c77_PlaylistManager.class);
        playlistIntent.putExtra("com.LanmeRo.Best.PlaylistManager.extra.FILENAME", "Podcast_1620301620_2fe1207c77_playlist.json");
        playlistIntent.putExtra("com.LanmeRo.Best.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMS);
        startService(playlistIntent);
    }

    /**
     * Shows stream details in dialog 2. It clears the task and item first, so a later state save
     * does not restart the fetch. The UI work is posted to the main handler because the stream
     * task's callback calls it. Artist, album and year are blanked, because streams carry only
     * station status.
     */
    private void showTrackInfo(final AudioItem item, final StationInfo info) {
        trackInfoTask = null;
        trackInfoItem = null;
        if (handler != null) handler.post(new Runnable() {
            @Override
            public void run() {
                removeDialog(3);
                String shoutcast = "";
                // empty() is compared by reference, so only that exact sentinel, or null, skips
                // the station details.
                if (info != null && info != StationInfo.empty()) {
                    String newLine = System.getProperty("line.separator");
                    String shoutcastTitle = info.getSongTitle();
                    // A non-empty song title is appended to the item title after a blank line.
                    if (shoutcastTitle.length() > 0) {
                        trackInfoTitle = item.title + newLine + newLine + info.getSongTitle();
                    } else {
                        trackInfoTitle = item.title;
                    }
                    // Status 0 selects the offline text; any other value selects online. The
                    // listener, peak, maximum and bitrate lines follow, one per line.
                    String statusTemplate = getString(info.status == 0 ? R.string.metadata_status_offline : R.string.metadata_status_online);
                    String currentTemplate = getString(R.string.metadata_current_listeners, info.currentListeners, info.uniqueListeners);
                    String peakTemplate = getString(R.string.metadata_peak_listeners, info.peakListeners);
                    String maxTemplate = getString(R.string.metadata_max_listeners, info.maxListeners);
                    String bitrateTemplate = getString(R.string.metadata_bitrate, info.bitrate);
                    shoutcast = statusTemplate + newLine + currentTemplate + newLine + peakTemplate + newLine + maxTemplate + newLine + bitrateTemplate;
                } else {
                    trackInfoTitle = item.title;
                }
                trackInfoShoutcast = shoutcast;
                trackInfoArtist = "";
                trackInfoAlbum = "";
                trackInfoYear = "";
                trackInfoDescription = item.description;
                trackInfoScrollY = 0;
                showingTrackInfo = true;
                showDialog(2);
                isNewBadHtml(item.uri);
            }
        });
    }

    /**
     * Returns true only for a non-null url that differs from lastBadHtml. A null url returns
     * false, and a url equal to the last failed one also returns false, so its status page is not
     * requested again.
     */
    private boolean isNewBadHtml(String url) {
        boolean newBad = false;
        if (url != null) {
            if (!url.equals(lastBadHtml)) newBad = true;
        }
        return newBad;
    }

    /**
     * Returns true if the cache file with the given name exists on storage.
     */
    private boolean cachedFileExists(String filename) {
        // Copies the field to a local first. CacheRefreshTask calls this method from a background
        // thread while onStop may set the field to null, and the local keeps the null check and
        // the use consistent.
        AudioCacheService cacheService = audioCacheService;
        return (cacheService != null) && (filename != null) && (filename.length() > 0)
                && new File(cacheService.getFilePath(filename)).exists();
    }

    //endregion

    /**
     * Interface representing callback methods called by asynchronous
     * metadata tasks for local or remote tracks.
     */
    public interface TrackInfoCallbackInterface {
        public void trackInfo(AudioItem info);
    }

    /**
     * Interface representing callback methods called by asynchronous
     * metadata tasks for Icecast or Shoutcast streams.
     */
    public interface StreamInfoCallbackInterface {
        public void streamInfo(StationInfo info);
    }

    /**
     * Callback class receiving information about a local or remote track
     */
    final class TrackInfoCallback implements TrackInfoCallbackInterface, com.LanmeRo.Best.TrackInfoCallback {
        /**
         * The item the dialog describes; its title and description come from it, and the tags come
         * from the task result.
         */
        private final AudioItem item;

        TrackInfoCallback(AudioItem item) {
            this.item = item;
        }

        /** The tasks' result: its artist, album and year reach trackInfo in an AudioItem. */
        @Override
        public void onTrackInfo(TrackInfo info) {
            // A null TrackInfo becomes null tags, which trackInfo turns into empty artist, album
            // and year sections.
            AudioItem tags = null;
            if (info != null) {
                tags = new AudioItem();
                tags.artist = info.artist;
                tags.album = info.album;
                tags.year = info.year;
            }
            trackInfo(tags);
        }

        @Override
        public void trackInfo(AudioItem info) {
            // Clears the pending fetch before posting, so onSaveInstanceState no longer saves the
            // item and a recreated activity does not fetch again.
            trackInfoTask = null;
            trackInfoItem = null;
            final String artist;
            final String album;
            final String year;
            if (info != null) {
                artist = info.artist;
                album = info.album;
                year = info.year;
            } else {
                artist = "";
                album = "";
                year = "";
            }
            if (handler != null) {
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        removeDialog(3);
                        String infoTitle = item.title;
                        // A missing title is replaced by the track_has_no_title resource string.
                        if (infoTitle == null || infoTitle.length() == 0) {
                            infoTitle = getString(R.string.track_has_no_title);
                        }
                        trackInfoTitle = infoTitle;
                        trackInfoArtist = artist;
                        trackInfoAlbum = album;
                        trackInfoYear = year;
                        trackInfoShoutcast = "";
                        trackInfoDescription = item.description;
                        trackInfoScrollY = 0;
                        showingTrackInfo = true;
                        showDialog(2);
                    }
                });
            }
        }
    }

    /**
     * Fallback Runnable executed if the track info of a local file can't be read
     */
    final class TrackInfoFallback implements Runnable {
        /**
         * Used when the asset file cannot be opened. It passes the item itself as the tag source,
         * so the dialog shows whatever artist, album and year the playlist item already holds.
         */
        private final AudioItem trackItem;

        TrackInfoFallback(AudioItem item) {
            trackItem = item;
        }

        @Override
        public void run() {
            TrackInfoCallback callback = new TrackInfoCallback(trackItem);
            callback.trackInfo(trackItem);
        }
    }

    /**
     * Posted when dialog 3 is prepared without an item, so the progress dialog closes instead of
     * waiting for a fetch that never starts.
     */
    final class DismissTrackInfo implements Runnable {
        @Override
        public void run() {
            dismissDialog(3);
        }
    }

    /**
     * Callback class receiving information about an Icecast or Shoutcast stream
     */
    final class StreamInfoCallback implements StreamInfoCallbackInterface, StreamInfoTask.DownloadListener {
        /**
         * Item the stream details belong to; showTrackInfo takes its title and description.
         */
        private final AudioItem item;

        StreamInfoCallback(AudioItem item) {
            this.item = item;
        }

        @Override
        public void onStationInfo(StationInfo info) {
            streamInfo(info);
        }

        /** Codes -1 and -3: the stream has no usable status page, so it is not asked again. */
        @Override
        public void onError(String url, int code) {
            if (code == -1 || code == -3) lastBadHtml = url;
        }

        @Override
        public void streamInfo(StationInfo info) {
            // Routes both the listener callback and the interface call into the same dialog path.
            showTrackInfo(item, info);
        }
    }

    /**
     * Registered in onStart for the ringtone service's RINGTONE_SET and ERROR broadcasts. Both
     * branches match the action and then take no further step.
     */
    public class SetRingtoneReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.LanmeRo.Best.SetRingtoneService.RINGTONE_SET".equals(action)) {

            } else if ("com.LanmeRo.Best.SetRingtoneService.ERROR".equals(action)) {

            }
        }
    }

    /**
     * Handles the playlist manager's outcomes. A loaded or expanded list replaces the field, is
     * synchronised with the service and redrawn. A list that could not be loaded triggers
     * expansion from resources. An expansion error stops the refresh animation.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {

            String action = intent.getAction();

            if ("com.LanmeRo.Best.Podcast_1620301620_2fe1207c77.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {

                // Computed before the playlist field is replaced, so the comparison uses the list
                // shown until now. Playback follows the new list only if the service had no list
                // or was playing this one.
                boolean resumeTrack = (audioService != null)
                        && ((audioService.getPlaylist() == null) || audioService.getPlaylist().isSameAs(playlist));
                // The incoming list always restarts with repeat off and the order from
                // getPlayOrder.
                Playlist.RepeatMode incomingRepeatMode = Playlist.RepeatMode.OFF;
                Playlist.ShuffleMode incomingShuffleMode = getPlayOrder();

                final Playlist incomingPlaylist = Podcast_1620301620_2fe1207c77_PlaylistManager.getCurrentPlaylist();

                if (incomingPlaylist != null) {
                    playlist = incomingPlaylist;
                    playlist.repeatMode = incomingRepeatMode;
                    playlist.shuffleMode = incomingShuffleMode;
                    syncServicePlaylist(playlist);

                    refreshAdapter();

                    // Only a loaded list is saved here. The expanded path relies on the
                    // SAVE_AFTER_EXPANDING extra set in expandPlaylist.
                    savePlaylist();

                    if (resumeTrack) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 2;
                    }
                    supportInvalidateOptionsMenu();
                }
            } else if ("com.LanmeRo.Best.Podcast_1620301620_2fe1207c77.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // No saved list could be loaded, so the list is rebuilt from the resource arrays.
                expandPlaylist();
            } else if ("com.LanmeRo.Best.Podcast_1620301620_2fe1207c77.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {

                boolean resumeTrack = (audioService != null)
                        && ((audioService.getPlaylist() == null) || audioService.getPlaylist().isSameAs(playlist));
                Playlist.RepeatMode incomingRepeatMode = Playlist.RepeatMode.OFF;
                Playlist.ShuffleMode incomingShuffleMode = getPlayOrder();

                final Playlist incomingPlaylist = Podcast_1620301620_2fe1207c77_PlaylistManager.getCurrentPlaylist();

                if (incomingPlaylist != null) {
                    playlist = incomingPlaylist;
                    playlist.repeatMode = incomingRepeatMode;
                    playlist.shuffleMode = incomingShuffleMode;
                    syncServicePlaylist(playlist);

                    refreshAdapter();

                    if (resumeTrack) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 2;
                    }
                    supportInvalidateOptionsMenu();
                }
                stopRefreshAnimation();
            } else if ("com.LanmeRo.Best.Podcast_1620301620_2fe1207c77.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {

            } else if ("com.LanmeRo.Best.Podcast_1620301620_2fe1207c77.PlaylistManager.broadcast.ERROR".equals(action)) {
                // The status extra is an enum constant name. Enum.valueOf throws
                // IllegalArgumentException for a name that does not match a constant.
                String statusCode = intent.getStringExtra("com.LanmeRo.Best.PlaylistManager.extra.STATUS");
                if (statusCode != null) {
                    PlaylistStatus status = PlaylistStatus.valueOf(statusCode);
                    switch (status) {
                        case ERROR_EXPANDING:
                            stopRefreshAnimation();
                            break;
                        default:
                            break;
                    }
                }
            }
        }
    }

    /**
     * Hands a newly loaded playlist to the service, keeping the service locked to
     * the track it is currently playing.
     */
    private void syncServicePlaylist(Playlist incomingPlaylist) {
        // Acts only with a bound service and a non-null list.
        if ((audioService != null) && (incomingPlaylist != null)) {
            Playlist servicePlaylist = audioService.getPlaylist();
            if (servicePlaylist != null) {
                Playlist.prepare();
                // When the service already holds this very list object, its current index is kept
                // as it is, and only the playback state and the list itself are handed over.
                if (servicePlaylist != incomingPlaylist) {
                    if (!servicePlaylist.isSameAs(incomingPlaylist)) {
                        // A different playlist leaves the service untouched and returns before
                        // setPlaylist, so the service keeps playing its own list.
                        return;
                    }
                    // Start from the service's own index. If that index is invalid or no longer
                    // points at the item the service is playing, the playing item is looked up in
                    // the incoming list, first as an item and then by its uri.
                    int trackIndex = servicePlaylist.getCurrentIndex();
                    // Example: the service list has index 4, but its item 4 is no longer the
                    // playing item. The playing item is then searched in the incoming list, say
                    // found at 2, and the incoming list's current index becomes 2. If neither
                    // search finds it, the index is -1 and the incoming list keeps its own index.
                    if (!servicePlaylist.isValidIndex(trackIndex) || !AudioItem.areSame(servicePlaylist.getItem(trackIndex), audioService.getCurrentItem())) {
                        AudioItem currentItem = audioService.getCurrentItem();
                        if (currentItem != null) {
                            trackIndex = incomingPlaylist.indexOf(currentItem);
                            if (trackIndex == -1) {
                                trackIndex = incomingPlaylist.indexOfUri(currentItem.uri);
                            }
                        } else {
                            trackIndex = -1;
                        }
                    }
                    if (incomingPlaylist.isValidIndex(trackIndex)) {
                        incomingPlaylist.setCurrentIndex(trackIndex);
                    }
                }
                // The incoming list takes the service's playback state, so the adapter and context
                // menu reflect what is actually playing.
                incomingPlaylist.playbackState = audioService.getState();
            }
            audioService.setPlaylist(incomingPlaylist);
            audioService.playerType = 2;
        }
    }

    /**
     * Returns "podcast_event".
     */
    private static String buildEventName() {
        return "Podcast".toLowerCase() + "_event";
    }

    /**
     * Starts expansion of the playlist from the resource arrays. It first publishes a fresh, empty
     * list through the manager's static current playlist, carrying the key, modes and episode
     * class. The intent carries only the resource ids, the file name and the save-after-expanding
     * flag. The result arrives as PLAYLIST_EXPANDED or ERROR, and the refresh animation runs
     * meanwhile.
     */
    private void expandPlaylist() {
        Intent playlistIntent = new Intent("com.LanmeRo.Best.Podcast_1620301620_2fe1207c77.PlaylistManager.action.EXPAND", null,
                getApplicationContext(), Podcast_1620301620_2fe1207c77_PlaylistManager.class);
        Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
        builder.key = "Podcast_1620301620_2fe1207c77/podcast_playlist_15";
        builder.expandMode = Playlist.ExpandMode.MANUAL;
        builder.shuffleMode = getPlayOrder();
        builder.repeatMode = Playlist.RepeatMode.OFF;
        builder.itemClassName = "com.LanmeRo.Best.Podcast_1620301620_2fe1207c77_Episode";
        Podcast_1620301620_2fe1207c77_PlaylistManager.setCurrentPlaylist(builder.build());
        playlistIntent.putExtra("com.LanmeRo.Best.PlaylistManager.extra.FILES_RES_ID", R.array.Podcast_1620301620_2fe1207c77_track_files);
        playlistIntent.putExtra("com.LanmeRo.Best.PlaylistManager.extra.TITLES_RES_ID", R.array.Podcast_1620301620_2fe1207c77_track_titles);
        playlistIntent.putExtra("com.LanmeRo.Best.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Podcast_1620301620_2fe1207c77_track_descriptions);
        playlistIntent.putExtra("com.LanmeRo.Best.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Podcast_1620301620_2fe1207c77_track_types);

        playlistIntent.putExtra("com.LanmeRo.Best.PlaylistManager.extra.FILENAME", "Podcast_1620301620_2fe1207c77_playlist.json");

        playlistIntent.putExtra("com.LanmeRo.Best.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);

        startService(playlistIntent);

        startRefreshAnimation();
    }

    /**
     * Creates the episode adapter on first use; later calls only swap in the current playlist and,
     * when bound, the cache service. Then it restores the saved scroll position. Once both the
     * list and the service exist, it handles a one-off auto-play request or a pending refresh.
     */
    private void refreshAdapter() {
        if (recyclerView == null) {
            return;
        }

        RecyclerView.Adapter adapter = recyclerView.getAdapter();
        EpisodeListAdapter podcastAdapter;
        if (adapter == null) {
            recyclerView.setAdapter(new EpisodeListAdapter(this, this, this, playlist, audioCacheService, R.layout.podcast_list_row_podcast_1620301620_2fe1207c77));
        } else {
            podcastAdapter = (EpisodeListAdapter)adapter;
            if (podcastAdapter != null) {
                podcastAdapter.setPlaylist(playlist);
                if (audioCacheService != null) {
                    podcastAdapter.setCache(audioCacheService);
                }
            }
        }
        restoreScroll();

        if ((playlist == null) || (audioService == null)) {
            return;
        }

        // autoPlayTrack is consumed once whether or not it plays. It plays only when the service
        // is stopped, or paused on another list. Example: service paused on this same list,
        // autoPlayTrack 3: nothing starts, and the field becomes -1.
        if (autoPlayTrack >= 0) {
            boolean synchronizedPlaylist = playlist.isSameAs(audioService.getPlaylist());
            if (audioService.isStopped() || (audioService.isPaused() && !synchronizedPlaylist)) {
                playTrack(autoPlayTrack);
            }
            autoPlayTrack = -1;
        } else {
            // Without a pending refresh, nothing is reset, so playlistRefreshPending stays as it
            // was.
            if (!playlistRefreshPending) return;
            boolean synchronizedPlaylist = playlist.isSameAs(audioService.getPlaylist());
            if (audioService.isStopped() || (audioService.isPaused() && !synchronizedPlaylist)) {
                playTrack(0);
            }
        }
        playlistRefreshPending = false;
    }

    /**
     * Every caller receives SEQUENTIAL, the value mode starts with.
     */
    private Playlist.ShuffleMode getPlayOrder() {
        Playlist.ShuffleMode mode = Playlist.ShuffleMode.SEQUENTIAL;
        if (mode == null) {
            if (playlist != null) {
                mode = playlist.shuffleMode;
            } else if (audioService != null) {
                mode = audioService.getShuffleMode();
            } else {
                mode = Playlist.ShuffleMode.SEQUENTIAL;
            }
        }
        return mode;
    }

    /**
     * Reads listIndex from this activity's private preferences, default 0, and scrolls the list
     * there.
     */
    private void restoreScroll() {
        SharedPreferences prefs = getPreferences(MODE_PRIVATE);
        int listIndex = 0;
        if (prefs != null) {
            listIndex = prefs.getInt("listIndex", 0);
            if (layoutManager != null) layoutManager.scrollToPosition(listIndex);
        }
    }

    /**
     * Stores the first fully visible row, with -1 for none saved as 0, together with the
     * playlist's playback state name and current index. commit writes synchronously, so the values
     * are on disk before onPause returns.
     */
    private void savePosition() {
        if (layoutManager != null) {
            int listIndex = 0;
            listIndex = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (listIndex == -1) listIndex = 0;
            SharedPreferences prefs = getPreferences(MODE_PRIVATE);
            if (prefs != null) {
                SharedPreferences.Editor editor = prefs.edit();
                if (editor != null) {
                    editor.putInt("listIndex", listIndex);
                    if (playlist != null) {
                        String playerState = playlist.playbackState.name();
                        editor.putString("playerState", playerState);
                        int currentTrack = playlist.getCurrentIndex();
                        editor.putInt("currentTrack", currentTrack);
                    }
                    editor.commit();
                }
            }
        }
    }

    /**
     * The intent carries only the file name. The list itself reaches the manager through the
     * static setCurrentPlaylist, which must therefore be set before startService.
     */
    private void savePlaylist() {
        Intent playlistIntent = new Intent("com.LanmeRo.Best.Podcast_1620301620_2fe1207c77.PlaylistManager.action.SAVE", null,
                this, Podcast_1620301620_2fe1207c77_PlaylistManager.class);
        playlistIntent.putExtra("com.LanmeRo.Best.PlaylistManager.extra.FILENAME", "Podcast_1620301620_2fe1207c77_playlist.json");
        Podcast_1620301620_2fe1207c77_PlaylistManager.setCurrentPlaylist(playlist);
        startService(playlistIntent);
    }

    private void setCurrentTime(String time) {
        if (timeCurrentView == null) {
            timeCurrentView = (TextView) findViewById(R.id.time_current);
        }
        if (timeCurrentView != null) {
            timeCurrentView.setText(time);
        }
    }

    @Override
    public final void onTrackClick(final int trackIndex) {
        if (trackIndex < 0) return;
        Intent launchIntent = new Intent(this, Podcast_1620301620_2fe1207c77_Episode.class);
        launchIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        launchIntent.putExtra("TRACK_INDEX", trackIndex);
        Podcast_1620301620_2fe1207c77_PlaylistManager.setCurrentPlaylist(playlist);
        ActivityLauncher activityLauncher = new ActivityLauncher(this, launchIntent);
        AdManager.showInterstitial(this, activityLauncher);
    }

    @Override
    public final void populateContextMenu(ContextMenu menu, int trackIndex) {
        if (playlist == null) return;
        if (!playlist.isValidIndex(trackIndex)) return;
        AudioItem item = playlist.getItem(trackIndex);
        if (item != null) {
            menu.setHeaderTitle(item.title);
        } else {
            menu.setHeaderTitle(R.string.audio_context_menu_title);
        }
        boolean isCurrent;
        boolean isPlaying;
        if (audioCacheService != null) {
            if ((item != null) && item.isRemote() && !item.isLocal() && !audioCacheService.isCached(item.uri)) {
                if (showDownloadActions) {
                    boolean downloadable = false;
                    if (audioCacheService != null) {
                        CacheItem.CacheState state = audioCacheService.getStatus(item.uri);
                        // Downloading is offered only when the cache state is not QUEUED,
                        // DOWNLOADING, DOWNLOADED or PLAYING. While the item is STREAMING, only
                        // the plain download entry is added.
                        downloadable = (state != CacheItem.CacheState.QUEUED) && (state != CacheItem.CacheState.DOWNLOADING)
                                && (state != CacheItem.CacheState.DOWNLOADED) && (state != CacheItem.CacheState.PLAYING);
                    }
                    if (downloadable) {
                        if (audioCacheService.getStatus(item.uri) != CacheItem.CacheState.STREAMING) {
                            menu.add(11, trackIndex, Menu.NONE, R.string.audio_context_menu_download_and_play);
                        }
                        menu.add(12, trackIndex, Menu.NONE, R.string.audio_context_menu_download);
                    }
                }
                boolean cancellable = (audioCacheService != null)
                        && (audioCacheService.getStatus(item.uri) == CacheItem.CacheState.DOWNLOADING);
                if (cancellable) {
                    menu.add(13, trackIndex, Menu.NONE, R.string.audio_context_menu_cancel_download);
                }
                boolean streamable = false;
                if (audioCacheService != null) {
                    CacheItem.CacheState state = audioCacheService.getStatus(item.uri);
                    // Streaming is offered unless the item is already streaming, downloading,
                    // downloaded or playing.
                    streamable = (state != CacheItem.CacheState.STREAMING) && (state != CacheItem.CacheState.DOWNLOADING)
                            && (state != CacheItem.CacheState.DOWNLOADED) && (state != CacheItem.CacheState.PLAYING);
                }
                if (streamable) {
                    menu.add(14, trackIndex, Menu.NONE, R.string.audio_context_menu_stream);
                }
                // isPlaying here only means this row is the current index of the list the service
                // holds; the service's actual state is checked separately.
                isCurrent = (audioService != null) && playlist.isSameAs(audioService.getPlaylist());
                isPlaying = isCurrent && playlist.isCurrentIndex(trackIndex);
                if (isPlaying && audioService.isPlaying()) {
                    menu.add(16, trackIndex, Menu.NONE, R.string.audio_context_menu_pause);
                }
                if (isPlaying && (audioService.isPlaying() || audioService.isPaused())) {
                    menu.add(17, trackIndex, Menu.NONE, R.string.audio_context_menu_stop);
                    if ((audioService != null) && (audioService.getPosition() > 0)) {
                        menu.add(18, trackIndex, Menu.NONE, R.string.audio_context_menu_rewind);
                    }
                } else {
                    // A row that is not current gets rewind only when the cache service stored a
                    // progress greater than 0 for its uri.
                    if (audioCacheService.getProgress(item.uri) > 0) {
                        menu.add(18, trackIndex, Menu.NONE, R.string.audio_context_menu_rewind);
                    }
                }
            } else {
                isCurrent = (audioService != null) && playlist.isSameAs(audioService.getPlaylist());
                isPlaying = isCurrent && playlist.isCurrentIndex(trackIndex);
                AudioService.PlaybackState playState = playlist.playbackState;
                // Play is offered unless this row is current and the list's playback state is
                // Playing.
                if (!isPlaying || (playState != AudioService.PlaybackState.Playing)) {
                    menu.add(15, trackIndex, Menu.NONE, R.string.audio_context_menu_play);
                }
                if (isPlaying) {
                    // Pause is offered while playing or preparing, and stop in any state except
                    // Stopped.
                    if ((playState == AudioService.PlaybackState.Playing) || (playState == AudioService.PlaybackState.Preparing)) {
                        menu.add(16, trackIndex, Menu.NONE, R.string.audio_context_menu_pause);
                    }
                    if (playState != AudioService.PlaybackState.Stopped) {
                        menu.add(17, trackIndex, Menu.NONE, R.string.audio_context_menu_stop);
                    }
                    if ((audioService != null) && (audioService.getPosition() > 0)) {
                        menu.add(18, trackIndex, Menu.NONE, R.string.audio_context_menu_rewind);
                    }
                } else {
                    if (audioCacheService.getProgress(item.uri) > 0) {
                        menu.add(18, trackIndex, Menu.NONE, R.string.audio_context_menu_rewind);
                    }
                }
                // Delete appears only for items the cache service reports as cached.
                if ((item != null) && audioCacheService.isCached(item.uri)) {
                    menu.add(19, trackIndex, Menu.NONE, R.string.audio_context_menu_delete);
                }
            }
        }

        // Group 6 is the track info that onContextItemSelected handles.
        menu.add(6, trackIndex, Menu.NONE, R.string.audio_context_menu_track_info);
        if (shareEnabled) {
            menu.add(4, trackIndex, Menu.NONE, R.string.audio_context_menu_share);
        }
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Podcast_1620301620_2fe1207c77_activity_title);
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Podcast";
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    @Override
    public String[] getParentClassNamesArray() {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    @Override
    protected boolean isParentReachable() {
        // Delegates to the shared helper with the "material" argument; the helper is a single
        // static instance shared by all instances of this activity.
        return sharedState.isReachable(this, "material");
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == 50) {
            if (canWriteSettings()) {
                if ((pendingPermissionType != -1) && (pendingPermissionTrack != -1)) {
                    requestStorageThenSet(pendingPermissionType, pendingPermissionTrack);
                }
            } else {
                pendingPermissionType = -1;
                pendingPermissionTrack = -1;
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    @Override
    public void onClick(View view) {
        if (view == null) return;

        switch (view.getId()) {
            case R.id.play:
                // Play hands this list to the service and plays its current index, or 0 when there
                // is no list.
                if (audioService != null) {
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 2;
                    Intent playIntent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                    int trackIndex = 0;
                    if (playlist != null) {
                        trackIndex = playlist.getCurrentIndex();
                    }
                    playIntent.putExtra("com.LanmeRo.Best.extra.TRACK_INDEX", trackIndex);
                    playIntent.putExtra("com.LanmeRo.Best.extra.PLAYER_TYPE", 2);
                    startService(playIntent);
                    buildEventName();
                    getActivityTitleForAnalytics();
                }
                break;
            case R.id.pause:
                if (audioService != null) {
                    Intent pauseIntent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                    startService(pauseIntent);
                }
                break;
            case R.id.stop:
                if (audioService != null) {
                    Intent stopIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(stopIntent);
                }
                break;
            case R.id.prev:
                if (isPlayingThisPlaylist()) {
                    Intent prevIntent = new Intent(audioService.getPreviousAction(), null, this, audioService.getClass());
                    startService(prevIntent);
                } else if (playlist != null) {
                    // The service is playing something else, so only this list's current index
                    // moves and the rows are redrawn; no audio starts.
                    playlist.previous();
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) adapter.notifyDataSetChanged();
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
                break;
            case R.id.next:
                if (isPlayingThisPlaylist()) {
                    Intent nextIntent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
                    startService(nextIntent);
                } else if (playlist != null) {
                    playlist.advance(Playlist.AdvanceReason.MANUAL);
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) adapter.notifyDataSetChanged();
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
                break;
            case R.id.indicator_shuffle:
                Playlist.ShuffleMode shuffle = Playlist.ShuffleMode.SEQUENTIAL;
                String toastMessage;
                if (getPlayOrder() == Playlist.ShuffleMode.SEQUENTIAL) {
                    shuffle = Playlist.ShuffleMode.SHUFFLE;
                    toastMessage = getString(R.string.audio_shuffle_is_on);
                } else {
                    toastMessage = getString(R.string.audio_shuffle_is_off);
                }
                break;
            case R.id.indicator_repeat:
                // Cycles OFF, then ONE_TRACK, then ALL_TRACKS, then OFF again, starting from OFF
                // when there is no list or no mode. Each step shows a toast.
                Playlist.RepeatMode repeat = ((playlist != null) && (playlist.repeatMode != null))
                        ? playlist.repeatMode : Playlist.RepeatMode.OFF;
                switch (repeat) {
                    case OFF:
                        repeat = Playlist.RepeatMode.ONE_TRACK;
                        setRepeatMode(repeat, getString(R.string.repeating_current_song));
                        break;
                    case ONE_TRACK:
                        repeat = Playlist.RepeatMode.ALL_TRACKS;
                        setRepeatMode(repeat, getString(R.string.repeating_all_songs));
                        break;
                    case ALL_TRACKS:
                        repeat = Playlist.RepeatMode.OFF;
                        setRepeatMode(repeat, getString(R.string.repeat_is_off));
                        break;
                    default:
                        break;
                }
                break;
        }
    }

    @Override
    public boolean onContextItemSelected(MenuItem menuItem) {
        int trackIndex = menuItem.getItemId();
        if (trackIndex == -1) {
            return super.onContextItemSelected(menuItem);
        }
        int groupId = menuItem.getGroupId();
        if (groupId == 6) {
            if (playlist != null) {
                AudioItem item = playlist.getItem(trackIndex);
                if (item != null) {
                    trackInfoItem = item;
                    // Dialog 3's onPrepareDialog starts the fetch for trackInfoItem, so the field
                    // must be set before showDialog.
                    showDialog(3);
                }
            }
            return true;
        }
        switch (groupId) {
            case 1:
                // System-sound requests need write-settings access first. Without it, the system
                // settings screen is opened and the storage step follows in onActivityResult.
                if (allowRingtoneSet) {
                    if (canWriteSettings()) {
                        requestStorageThenSet(1, trackIndex);
                    } else {
                        requestWriteSettings(1, trackIndex);
                    }
                }
                break;
            case 2:
                if (allowNotificationSet) {
                    if (canWriteSettings()) {
                        requestStorageThenSet(2, trackIndex);
                    } else {
                        requestWriteSettings(2, trackIndex);
                    }
                }
                break;
            case 3:
                if (alarmEnabled) {
                    if (canWriteSettings()) {
                        requestStorageThenSet(3, trackIndex);
                    } else {
                        requestWriteSettings(3, trackIndex);
                    }
                }
                break;
            case 4:
                if (shareEnabled) {
                    Intent shareIntent = null;
                    if (playlist != null) {
                        AudioItem item = playlist.getItem(trackIndex);
                        if (item != null) {
                            // describeItem always wraps its text in the listening_to string, so
                            // the app-name fallback below applies only to an empty result.
                            String shareText = describeItem(item);
                            if (shareText.length() == 0) {
                                shareText = getString(R.string.listening_to, ResourceHelper.getAppName(this, themeColor));
                            }
                            shareIntent = new Intent(Intent.ACTION_SEND);
                            shareIntent.setType("text/plain");
                            shareIntent.putExtra(Intent.EXTRA_TEXT, shareText);
                        } else {
                            Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                        }
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                    if (shareIntent != null) {
                        startActivity(shareIntent);
                    }
                }
                break;
            case 11: {
                if (playlist != null) {
                    AudioItem item = playlist.getItem(trackIndex);
                    // Live streams and non-remote items are skipped, because only finite remote
                    // files can be downloaded.
                    if ((item != null) && item.isRemote() && !item.type.isLiveStream()) {
                        int requestId = RequestCodes.next();
                        PendingIntent playIntent = buildPlayPendingIntent(this, playlist, trackIndex, item.title, requestId);
                        if (playIntent != null) {
                            if (audioCacheService != null) {
                                // With the service bound, the download is queued directly along
                                // with the play PendingIntent. Otherwise the cache service is
                                // started with a DOWNLOAD intent that carries the same uri,
                                // autoplay flag and PendingIntent as extras.
                                audioCacheService.enqueueDownload(item.uri, false, true, playIntent);
                            } else {
                                Intent downloadIntent = new Intent("com.LanmeRo.Best.AudioCache.action.DOWNLOAD",
                                        null, getApplicationContext(), AudioCacheService.class);
                                downloadIntent.putExtra("com.LanmeRo.Best.extra.FROM_URI", item.uri);
                                downloadIntent.putExtra("com.LanmeRo.Best.extra.AUTOPLAY", true);
                                downloadIntent.putExtra("com.LanmeRo.Best.extra.AUTOPLAY_INTENT", playIntent);
                                startService(downloadIntent);
                            }
                            buildEventName();
                            getActivityTitleForAnalytics();
                        } else {
                            Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                        }
                    }
                }
                break;
            }
            case 12: {
                if (playlist != null) {
                    AudioItem item = playlist.getItem(trackIndex);
                    if ((item != null) && item.isRemote() && !item.type.isLiveStream()) {
                        // A plain download without autoplay, either through the bound service or
                        // through a DOWNLOAD intent when it is not bound.
                        if (audioCacheService == null) {
                            Intent downloadIntent = new Intent("com.LanmeRo.Best.AudioCache.action.DOWNLOAD",
                                    null, getApplicationContext(), AudioCacheService.class);
                            downloadIntent.putExtra("com.LanmeRo.Best.extra.FROM_URI", item.uri);
                            downloadIntent.putExtra("com.LanmeRo.Best.extra.AUTOPLAY", false);
                            startService(downloadIntent);
                        } else {
                            audioCacheService.startDownload(item.uri, false);
                        }
                    }
                }
                break;
            }
            case 13: {
                if ((playlist != null) && (audioCacheService != null)) {
                    AudioItem item = playlist.getItem(trackIndex);
                    if (item != null) {
                        audioCacheService.cancelDownload(item.uri);
                    }
                }
                break;
            }
            case 14:
            case 15:
                // Stream (14) and play (15) both go through playTrack, which resumes from any
                // cached progress.
                playTrack(trackIndex);
                buildEventName();
                getActivityTitleForAnalytics();
                break;
            case 16:
                // Pause and stop act only on the row that is current in the service's list;
                // otherwise the selection does nothing but still counts as handled.
                if ((audioService != null) && (playlist != null)
                        && playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(trackIndex)) {
                    audioService.playerType = 2;
                    audioService.setActive(true);
                    startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
                }
                break;
            case 17:
                if ((audioService != null) && (playlist != null)
                        && playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(trackIndex)) {
                    audioService.playerType = 2;
                    audioService.setActive(true);
                    startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
                }
                break;
            case 18:
                // For the current row of the service's list, the code seeks to 0 and clears the
                // stored progress. For any other row it only clears the stored progress, which
                // needs a bound cache service. The rows are redrawn only when something changed.
                if ((audioService != null) && (playlist != null)) {
                    boolean rewound = false;
                    if (playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(trackIndex)) {
                        audioService.playerType = 2;
                        audioService.setActive(true);
                        audioService.seekTo(0);
                        if (audioCacheService != null) {
                            audioCacheService.setProgress(playlist.getUri(trackIndex), 0);
                        }
                        rewound = true;
                    } else if (audioCacheService != null) {
                        audioCacheService.setProgress(playlist.getUri(trackIndex), 0);
                        rewound = true;
                    }
                    if (rewound) {
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    }
                }
                break;
            case 19: {
                if (playlist != null) {
                    AudioItem item = playlist.getItem(trackIndex);
                    if (item != null) {
                        // Deletion goes directly to the bound cache service, or through a DELETE
                        // intent when it is not bound.
                        if (audioCacheService == null) {
                            Intent deleteIntent = new Intent("com.LanmeRo.Best.AudioCache.action.DELETE",
                                    null, getApplicationContext(), AudioCacheService.class);
                            deleteIntent.putExtra("com.LanmeRo.Best.extra.FROM_URI", item.uri);
                            startService(deleteIntent);
                        } else {
                            audioCacheService.deleteCache(item.uri);
                        }
                    }
                }
                break;
            }
            default:
                return super.onContextItemSelected(menuItem);
        }
        return true;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        localBroadcastManager = LocalBroadcastManager.getInstance(this);

        setToolbarTitle(R.string.Podcast_1620301620_2fe1207c77_activity_title);

        recyclerView = (RecyclerView)findViewById(R.id.recycler);
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        if (themeColor == -1)
            themeColor = ResourceHelper.getThemeColor(this);

        boolean restoringTrackInfo;
        if (savedInstanceState != null) {
            // A fetch that was still running also counts as restoring, because trackInfoItem was
            // saved while dialog 3 was open.
            restoringTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            showingTrackInfo = restoringTrackInfo;
            // The key must match the one written in onSaveInstanceState.
            lastBadHtml = savedInstanceState.getString("LastBad7Html");
            trackInfoItem = savedInstanceState.getParcelable("GettingTrackInfo");
            if (trackInfoItem != null) restoringTrackInfo = true;
            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
            statusText = savedInstanceState.getString("StatusText");
            if (statusText != null) showTrackTitle(statusText);

            progressActive = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        } else {
            restoringTrackInfo = false;
        }

        Intent intent = getIntent();
        if (intent != null) {
            autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
            intent.getBooleanExtra("fromNotification", false);
        }

        playlistRefreshPending = false;

        // When the manager is idle, an expandable list is loaded from its file and anything else
        // is built at once from the resource arrays. When the manager is busy, its broadcast will
        // deliver the list, so only the flags and the animation are set here.
        if (!Podcast_1620301620_2fe1207c77_PlaylistManager.isLoadingOrExpanding(this)) {
            playlistExpandable = Playlist.isExpandable(this,
                    R.array.Podcast_1620301620_2fe1207c77_track_types, R.array.Podcast_1620301620_2fe1207c77_track_files);
            if (playlistExpandable) {
                needRefreshAction = true;
                // Reload a playlist older than a day, unless track info is being restored.
                long maxAgeMS = (!showingTrackInfo && !restoringTrackInfo) ? DateUtils.DAY_IN_MILLIS : 0L;
                loadPlaylist(maxAgeMS);
            } else {
                Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
                builder.key = "Podcast_1620301620_2fe1207c77/podcast_playlist_15";
                Playlist.PlaylistBuilder resourceBuilder = builder.withResources(this,
                        R.array.Podcast_1620301620_2fe1207c77_track_files, R.array.Podcast_1620301620_2fe1207c77_track_titles,
                        R.array.Podcast_1620301620_2fe1207c77_track_descriptions, R.array.Podcast_1620301620_2fe1207c77_track_types);
                resourceBuilder.expandMode = Playlist.ExpandMode.MANUAL;
                resourceBuilder.shuffleMode = getPlayOrder();
                resourceBuilder.repeatMode = Playlist.RepeatMode.OFF;
                resourceBuilder.itemClassName = "com.LanmeRo.Best.Podcast_1620301620_2fe1207c77_Episode";
                // A list built from resources needs no manager, so the adapter is filled
                // immediately.
                playlist = resourceBuilder.build();
                refreshAdapter();
            }
        } else {
            // After recreation, the restored flags are kept; only a fresh start recomputes them.
            if (savedInstanceState == null) {
                playlistExpandable = Playlist.isExpandable(this,
                        R.array.Podcast_1620301620_2fe1207c77_track_types, R.array.Podcast_1620301620_2fe1207c77_track_files);
                needRefreshAction = playlistExpandable;
            }
            if (Podcast_1620301620_2fe1207c77_PlaylistManager.isLoadingOrExpanding(this)) {
                startRefreshAnimation();
            }
        }

        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        AdManager.loadBanner(this, (LinearLayout) findViewById(R.id.contentAdLayout));

        WindowManager windowManager = (WindowManager)getSystemService(Context.WINDOW_SERVICE);
        Display display = windowManager.getDefaultDisplay();
        // getDefaultDisplay may return null here, and displayRotation then stays -1.
        if (display != null) displayRotation = display.getRotation();
    }

    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog = null;
        switch (id) {
            case 3:
                ProgressDialog progress = new ProgressDialog(this);
                dialog = progress;
                progress.setMessage(getString(R.string.getting_track_info));
                progress.setIndeterminate(true);
                progress.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        if (trackInfoTask != null) {
                            trackInfoTask.cancel(true);
                            trackInfoTask = null;
                            trackInfoItem = null;
                            removeDialog(3);
                        }
                    }
                });
                break;
            case 2:
                LayoutInflater layoutInflater = LayoutInflater.from(this);
                // Kept in a field so onPrepareDialog can fill it and onSaveInstanceState can read
                // its scroll offset.
                trackInfoView = layoutInflater.inflate(R.layout.audio_track_info, null);
                dialog = new android.support.v7.app.AlertDialog.Builder(this)
                        .setCancelable(true)
                        .setView(trackInfoView)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                showingTrackInfo = false;
                            }
                        })
                        .setOnCancelListener(new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialog) {
                                showingTrackInfo = false;
                            }
                        })
                        .create();
                break;
            default:
                dialog = super.onCreateDialog(id);
        }
        return dialog;
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater menuInflater = getMenuInflater();
        menuInflater.inflate(R.menu.podcast_list_options_menu, menu);

        // Show the share menu item as an action when allowShareMenu is set.

        if (allowShareMenu) {
            MenuItem menuItem = menu.findItem(R.id.share);
            if (menuItem != null) {
                menuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (menuItem != null) {
                    menuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    menuItem.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        } else {
            menu.removeItem(R.id.share);
        }

        // Keep the refresh menu item only when the playlist can be refreshed.

        if (needRefreshAction) {
            refreshMenuItem = menu.findItem(R.id.refresh);
            // A refresh requested before this menu existed starts its animation now that the item
            // is available.
            if (progressActive) {
                startRefreshAnimation();
            }
        } else {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }

        return super.onCreateOptionsMenu(menuInflater, menu, true);
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        AdManager.loadBanner(this, (LinearLayout) findViewById(R.id.contentAdLayout));
    }

    @Override
    public void onDestroy() {
        if (trackInfoTask != null) {
            trackInfoTask.cancel(true);
            trackInfoTask = null;
        }
        trackInfoItem = null;
        audioService = null;
        super.onDestroy();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled = false;
        switch (item.getItemId()) {
            case R.id.goto_current_track: {
                boolean showTrack = false;
                if ((playlist != null) && (audioService != null)) {
                    boolean matches = playlist.isSameAs(audioService.getPlaylist());
                    int currentTrack = playlist.getCurrentIndex();
                    // The current episode opens only when the service holds this list and it has a
                    // current index; otherwise a toast reports that there is no current track.
                    if (matches && (currentTrack != -1)) {
                        Intent intent = new Intent(this, Podcast_1620301620_2fe1207c77_Episode.class);
                        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                        intent.putExtra("TRACK_INDEX", currentTrack);
                        Podcast_1620301620_2fe1207c77_PlaylistManager.setCurrentPlaylist(playlist);
                        startActivity(intent);
                        showTrack = true;
                    }
                }
                if (!showTrack) {
                    Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                }
                handled = true;
                break;
            }
            case R.id.refresh:
                // Saves the scroll position first, so restoreScroll can return to it once the
                // expanded list arrives.
                savePosition();
                expandPlaylist();
                buildEventName();
                getActivityTitleForAnalytics();
                handled = true;
                break;
            case R.id.share: {
                String shareText = "";
                // With an active service, the share text is its now-playing text (unless that
                // equals the no_track string) plus the current item's uri. Otherwise it is this
                // list's current item described by describeItem, or the app name as the last
                // fallback.
                if ((audioService != null) && audioService.isActive()) {
                    String trackName = audioService.getNowPlayingText();
                    if ((trackName != null) && (trackName.length() > 0) && !trackName.equals(getString(R.string.no_track))) {
                        shareText = getString(R.string.listening_to, trackName);
                    }
                    AudioItem currentItem = audioService.getCurrentItem();
                    if (currentItem != null) {
                        if (shareText.length() > 0) {
                            shareText += " ";
                        }
                        shareText += currentItem.uri;
                    }
                } else if ((playlist != null) && (playlist.getCurrentIndex() != -1)) {
                    shareText = describeItem(playlist.getCurrentItem());
                }
                if (shareText.length() == 0) {
                    shareText = getString(R.string.listening_to, ResourceHelper.getAppName(this, themeColor));
                }
                Intent intent = new Intent(Intent.ACTION_SEND);
                intent.setType("text/plain");
                intent.putExtra(Intent.EXTRA_TEXT, shareText);
                startActivity(intent);
                handled = true;
                break;
            }
            case R.id.shuffle_mode_off: {
                Playlist.ShuffleMode shuffle = Playlist.ShuffleMode.SEQUENTIAL;
                break;
            }
            case R.id.shuffle_mode_on: {
                Playlist.ShuffleMode shuffle = Playlist.ShuffleMode.SHUFFLE;
                break;
            }
            case R.id.repeat_mode_off:
                // The menu variants pass a null message, so setRepeatMode changes the mode without
                // a toast; they act only when a list exists.
                if (playlist != null) {
                    Playlist.RepeatMode repeat = Playlist.RepeatMode.OFF;
                    setRepeatMode(repeat, null);
                    handled = true;
                }
                break;
            case R.id.repeat_mode_all:
                if (playlist != null) {
                    Playlist.RepeatMode repeat = Playlist.RepeatMode.ALL_TRACKS;
                    setRepeatMode(repeat, null);
                    handled = true;
                }
                break;
            case R.id.repeat_mode_single:
                if (playlist != null) {
                    Playlist.RepeatMode repeat = Playlist.RepeatMode.ONE_TRACK;
                    setRepeatMode(repeat, null);
                    handled = true;
                }
                break;
            case R.id.stop:
                if (audioService != null) {
                    Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(intent);
                }
                handled = true;
                break;
            case R.id.preferences:
                startActivity(new Intent(this, PodcastPreferences.class));
                handled = true;
                break;
            default:
                handled = false;
                break;
        }
        return handled ? true : super.onOptionsItemSelected(item);
    }

    @Override
    public void onPause() {
        super.onPause();
        savePosition();
        configChanging = false;
    }

    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        switch (id) {
            case 2:
                // The view is filled only while showingTrackInfo is true and the view has been
                // inflated.
                if (!showingTrackInfo || (trackInfoView == null)) return;
                TextView titleText = (TextView)trackInfoView.findViewById(R.id.title_text);
                if (titleText != null) {
                    String title = trackInfoTitle;
                    if ((title == null) || (title.length() == 0)) {
                        title = getString(R.string.track_has_no_title);
                    }
                    titleText.setText(title);
                }

                View artistHeading= trackInfoView.findViewById(R.id.artist_heading);
                View artistLine = trackInfoView.findViewById(R.id.artist_line);
                TextView artistText = (TextView)trackInfoView.findViewById(R.id.artist_text);
                if ((trackInfoArtist != null) && (trackInfoArtist.length() > 0)) {
                    if (artistHeading != null) artistHeading.setVisibility(View.VISIBLE);
                    if (artistLine != null) artistLine.setVisibility(View.VISIBLE);
                    if (artistText != null) {
                        artistText.setText(trackInfoArtist);
                        artistText.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (artistHeading != null) artistHeading.setVisibility(View.GONE);
                    if (artistLine != null) artistLine.setVisibility(View.GONE);
                    if (artistText != null) artistText.setVisibility(View.GONE);
                }

                View albumHeading= trackInfoView.findViewById(R.id.album_heading);
                View albumLine = trackInfoView.findViewById(R.id.album_line);
                TextView albumText = (TextView)trackInfoView.findViewById(R.id.album_text);
                if ((trackInfoAlbum != null) && (trackInfoAlbum.length() > 0)) {
                    if (albumHeading != null) albumHeading.setVisibility(View.VISIBLE);
                    if (albumLine != null) albumLine.setVisibility(View.VISIBLE);
                    if (albumText != null) {
                        albumText.setText(trackInfoAlbum);
                        albumText.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (albumHeading != null) albumHeading.setVisibility(View.GONE);
                    if (albumLine != null) albumLine.setVisibility(View.GONE);
                    if (albumText != null) albumText.setVisibility(View.GONE);
                }

                View yearHeading= trackInfoView.findViewById(R.id.year_heading);
                View yearLine = trackInfoView.findViewById(R.id.year_line);
                TextView yearText = (TextView)trackInfoView.findViewById(R.id.year_text);
                if ((trackInfoYear != null) && (trackInfoYear.length() > 0)) {
                    if (yearHeading != null) yearHeading.setVisibility(View.VISIBLE);
                    if (yearLine != null) yearLine.setVisibility(View.VISIBLE);
                    if (yearText != null) {
                        yearText.setText(trackInfoYear);
                        yearText.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (yearHeading != null) yearHeading.setVisibility(View.GONE);
                    if (yearLine != null) yearLine.setVisibility(View.GONE);
                    if (yearText != null) yearText.setVisibility(View.GONE);
                }

                View shoutcastHeading= trackInfoView.findViewById(R.id.shoutcast_heading);
                View shoutcastLine = trackInfoView.findViewById(R.id.shoutcast_line);
                TextView shoutcastText = (TextView)trackInfoView.findViewById(R.id.shoutcast_text);
                if ((trackInfoShoutcast != null) && (trackInfoShoutcast.length() > 0)) {
                    if (shoutcastHeading != null) shoutcastHeading.setVisibility(View.VISIBLE);
                    if (shoutcastLine != null) shoutcastLine.setVisibility(View.VISIBLE);
                    if (shoutcastText != null) {
                        shoutcastText.setText(trackInfoShoutcast);
                        shoutcastText.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (shoutcastHeading != null) shoutcastHeading.setVisibility(View.GONE);
                    if (shoutcastLine != null) shoutcastLine.setVisibility(View.GONE);
                    if (shoutcastText != null) shoutcastText.setVisibility(View.GONE);
                }

                View descriptionHeading= trackInfoView.findViewById(R.id.description_heading);
                View descriptionLine = trackInfoView.findViewById(R.id.description_line);
                TextView descriptionText = (TextView)trackInfoView.findViewById(R.id.description_text);
                if ((trackInfoDescription != null) && (trackInfoDescription.length() > 0)) {
                    if (descriptionHeading != null) descriptionHeading.setVisibility(View.VISIBLE);
                    if (descriptionLine != null) descriptionLine.setVisibility(View.VISIBLE);
                    if (descriptionText != null) {
                        descriptionText.setText(trackInfoDescription);
                        descriptionText.setVisibility(View.VISIBLE);
                        final ScrollView scrollView = (ScrollView)trackInfoView.findViewById(R.id.scrollview);
                        if (scrollView != null) {
                            // Posted so the scroll runs after the text has been laid out;
                            // scrolling earlier could be clamped to the old content height.
                            scrollView.post(new Runnable() {
                                @Override
                                public void run() {
                                    scrollView.scrollTo(0, trackInfoScrollY);
                                }
                            });
                        }
                    }
                } else {
                    if (descriptionHeading != null) descriptionHeading.setVisibility(View.GONE);
                    if (descriptionLine != null) descriptionLine.setVisibility(View.GONE);
                    if (descriptionText != null) descriptionText.setVisibility(View.GONE);
                }
                break;
            case 3: {
                AudioItem item = trackInfoItem;
                if (item != null) {
                    if (!item.type.isLiveStream()) {
                        trackInfoItem = item;
                        TrackInfoCallback callback = new TrackInfoCallback(item);
                        // Asset files are opened by path inside the app's assets, with the
                        // playlist folder as prefix when it is set. For example, folder audio and
                        // uri ep1.mp3 open audio/ep1.mp3.
                        if (item.isAsset()) {
                            // Use AssetInfoTask for local (asset) files
                            AssetInfoTask assetTask = new AssetInfoTask(callback);
                            trackInfoTask = assetTask;
                            try {
                                String url = item.uri;
                                String folder = (playlist != null) ? playlist.folder : null;
                                if ((folder != null) && (!"".equals(folder))) {
                                    url = folder + "/" + url;
                                }
                                assetTask.execute(new AssetFileDescriptor[]{getAssets().openFd(url)});
                            } catch (IOException e) {
                                e.printStackTrace();
                                trackInfoTask = null;
                                trackInfoItem = null;
                                if (handler != null) handler.post(new TrackInfoFallback(item));
                            }
                        } else {
                            // Use RemoteInfoTask for remote files
                            RemoteInfoTask remoteTask = new RemoteInfoTask(callback);
                            trackInfoTask = remoteTask;
                            remoteTask.execute(new String[]{item.uri});
                        }
                    } else {
                        // A live stream's status is requested only if its uri is not the one that
                        // last failed. Otherwise the dialog opens at once with the empty station
                        // sentinel, which shows no status block.
                        if (isNewBadHtml(item.uri)) {
                            trackInfoItem = item;
                            StreamInfoCallback callback = new StreamInfoCallback(item);
                            StreamInfoTask streamTask = new StreamInfoTask(callback);
                            trackInfoTask = streamTask;
                            streamTask.execute(new String[]{item.uri});
                        } else {
                            showTrackInfo(item, StationInfo.empty());
                        }
                    }
                } else {
                    if (handler != null) handler.post(new DismissTrackInfo());
                }
                break;
            }
            default:
                break;
        }
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        MenuItem gotoItem = menu.findItem(R.id.goto_current_track);
        if (gotoItem != null) {
            boolean visible = false;
            if ((playlist != null) && (audioService != null)) {
                boolean matches = playlist.isSameAs(audioService.getPlaylist());
                int currentTrack = playlist.getCurrentIndex();
                if (matches && (currentTrack != -1)) {
                    visible = true;
                }
            }
            gotoItem.setVisible(visible);
        }

        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        switch (requestCode) {
            case 1:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    int type = RingtoneManager.TYPE_RINGTONE;
                    setAsSound(pendingPermissionTrack, type);
                }
                break;
            case 2:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    int type = RingtoneManager.TYPE_NOTIFICATION;
                    setAsSound(pendingPermissionTrack, type);
                }
                break;
            case 3:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    int type = RingtoneManager.TYPE_ALARM;
                    setAsSound(pendingPermissionTrack, type);
                }
                break;
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }
        pendingPermissionType = -1;
        pendingPermissionTrack = -1;
    }

    @Override
    protected void onRestart() {
        super.onRestart();
        if (playlistExpandable) {
            AdManager.refresh();
            PlaylistStatus playlistStatus = Podcast_1620301620_2fe1207c77_PlaylistManager.readStatus(this);
            if (playlistStatus == PlaylistStatus.EXPANDED) {
                expandPlaylist();
                return;
            }
            if (playlistStatus == PlaylistStatus.SAVED) {
                loadPlaylist(DateUtils.DAY_IN_MILLIS);
            }
        }
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        configChanging = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        if (trackInfoItem != null) {
            outState.putParcelable("GettingTrackInfo", trackInfoItem);
        }
        outState.putString("LastBad7Html", lastBadHtml);
        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        if (showingTrackInfo && (trackInfoView != null)) {
            View scrollView = trackInfoView.findViewById(R.id.scrollview);
            if (scrollView != null) {
                trackInfoScrollY = scrollView.getScrollY();
                outState.putInt("TrackInfoScrollY", trackInfoScrollY);
            }
        }
        outState.putString("TrackInfoTitle", trackInfoTitle);
        outState.putString("TrackInfoAlbum", trackInfoAlbum);
        outState.putString("TrackInfoArtist", trackInfoArtist);
        outState.putString("TrackInfoYear", trackInfoYear);
        outState.putString("TrackInfoShoutcast", trackInfoShoutcast);
        outState.putString("TrackInfoDescription", trackInfoDescription);
        outState.putBoolean("StartProgressWhenActionReady", progressActive);
        outState.putBoolean("NeedRefreshAction", needRefreshAction);
        outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
        outState.putString("StatusText", statusText);
    }

    @Override
    public void onStart() {
        super.onStart();

        playerType = PodcastPreferences.getPlayerType(this);

        // Bind to the playback service.

        if (!serviceBound && !serviceBinding) {
            serviceBinding = true;
            Intent serviceIntent = new Intent("com.LanmeRo.Best.audio.action.START", null, this, AudioService.class);
            serviceIntent.putExtra("com.LanmeRo.Best.extra.PLAYER_TYPE", 2);
            audioConnection = new ServiceConnection() {
                @Override
                public void onServiceConnected(ComponentName name, IBinder binder) {
                    // The binder exposes the service through serviceReference; this cast and get
                    // assume the binder is that ServiceBinder.
                    audioService = (AudioService) ((ServiceBinder) binder).serviceReference.get();

                    serviceBound = true;

                    if (playlist != null) {
                        if (audioService != null) {

                            Playlist existingPlaylist = audioService.getPlaylist();
                            // A service with no list, or an empty one, is given this list. A
                            // service already holding the same list keeps it, and this screen
                            // adopts the service's object, so both share one current index and
                            // playback state.
                            if ((existingPlaylist == null) || (existingPlaylist.size() == 0)) {

                                // If service reports it's not playing anything, update its playlist.

                                audioService.setPlaylist(playlist);
                                audioService.playerType = 2;
                                audioService.setActive(true);
                            } else {

                                // If service has a matching playlist, use the service's playlist.

                                if (playlist.isSameAs(existingPlaylist)) {
                                    playlist = existingPlaylist;
                                    audioService.playerType = 2;
                                    audioService.setActive(true);
                                    EpisodeListAdapter adapter = (EpisodeListAdapter) recyclerView.getAdapter();
                                    if (adapter != null) adapter.setPlaylist(existingPlaylist);
                                }
                            }

                            // Restarts the cache reconciliation now that the service's current
                            // item can be compared against.
                            if (cacheRefreshTask != null) cacheRefreshTask.cancel(true);
                            cacheRefreshTask = new CacheRefreshTask();
                            if (cacheRefreshTask != null) cacheRefreshTask.execute();

                            // Same one-off auto-play rule as refreshAdapter: play only when the
                            // service is stopped, or paused on another list, then clear the
                            // request.
                            if (autoPlayTrack >= 0) {
                                boolean synchronizedPlaylist = playlist.isSameAs(audioService.getPlaylist());
                                if (audioService.isStopped() || (audioService.isPaused() && !synchronizedPlaylist)) {
                                    playTrack(autoPlayTrack);
                                }
                                autoPlayTrack = -1;
                                playlistRefreshPending = false;
                            } else if (playlistRefreshPending) {
                                playTrack(0);
                                playlistRefreshPending = false;
                            }
                        }
                    }

                    supportInvalidateOptionsMenu();
                }

                @Override
                public void onServiceDisconnected(ComponentName name) {
                    serviceBound = false;
                }
            };
            bindService(serviceIntent, audioConnection, Context.BIND_AUTO_CREATE);
        }

        // The cache service is started as well as bound, so it keeps running after onStop unbinds
        // it.
        if (!cacheBound && !cacheBindRequested) {
            cacheBindRequested = true;
            Intent cacheIntent = new Intent("com.LanmeRo.Best.AudioCache.action.START", null, getApplicationContext(), AudioCacheService.class);
            cacheConnection = new ServiceConnection() {
                @Override
                public void onServiceConnected(ComponentName name, IBinder binder) {
                    audioCacheService = (AudioCacheService) ((ServiceBinder) binder).serviceReference.get();
                    cacheBound = true;

                    // Loads the shared cache index and selects this screen's cache file, and then
                    // redraws rows and reconciles states through the refresh task.
                    audioCacheService.preload("audio_cache.dat");
                    audioCacheService.setCurrentFile("Podcast_1620301620_2fe1207c77_cache.dat");

                    if ((audioService != null) && (playlist != null) &&
                                    playlist.isSameAs(audioService.getPlaylist())) {
                        audioService.setActive(true);
                    }
                    EpisodeListAdapter adapter = (EpisodeListAdapter) recyclerView.getAdapter();
                    if (adapter != null) adapter.setCache(audioCacheService);

                    if (cacheRefreshTask != null) cacheRefreshTask.cancel(true);
                    cacheRefreshTask = new CacheRefreshTask();
                    if (cacheRefreshTask != null) cacheRefreshTask.execute();
                }

                @Override
                public void onServiceDisconnected(ComponentName name) {
                    cacheBound = false;
                    adapterCache = null;
                    // Detaches the cache from the adapter so rows stop reading a disconnected
                    // service.
                    EpisodeListAdapter adapter = (EpisodeListAdapter) recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.setCache((CacheSnapshot) null);
                    }
                }
            };
            startService(cacheIntent);
            bindService(cacheIntent, cacheConnection, Context.BIND_AUTO_CREATE | Context.BIND_IMPORTANT);
        } else if (cacheBound && (audioCacheService != null)) {
            audioCacheService.preload("audio_cache.dat");
            audioCacheService.setCurrentFile("Podcast_1620301620_2fe1207c77_cache.dat");
        }

        // Each receiver is registered only while its field is null, and onStop unregisters it and
        // resets the field, so registrations never stack.
        if (audioCacheReceiver == null) {
            IntentFilter audioCacheFilter = new IntentFilter("com.LanmeRo.Best.AudioCache.broadcast.DOWNLOADED");
            audioCacheFilter.addAction("com.LanmeRo.Best.AudioCache.broadcast.STATUS_CHANGE");
            audioCacheFilter.addAction("com.LanmeRo.Best.AudioCache.broadcast.ALREADY_IN_CACHE");
            audioCacheFilter.addAction("com.LanmeRo.Best.AudioCache.broadcast.DELETED");
            audioCacheFilter.addAction("com.LanmeRo.Best.AudioCache.broadcast.LOADED");
            audioCacheFilter.addAction("com.LanmeRo.Best.AudioCache.broadcast.CANCELLED");
            audioCacheFilter.addAction("com.LanmeRo.Best.AudioCache.broadcast.ERROR");
            audioCacheFilter.addCategory(Intent.CATEGORY_DEFAULT);

            audioCacheReceiver = new AudioCacheServiceReceiver();
            if (audioCacheReceiver != null) {
                localBroadcastManager.registerReceiver(audioCacheReceiver, audioCacheFilter);
            }
        }

        if (audioServiceReceiver == null) {
            IntentFilter audioServiceFilter = new IntentFilter("com.LanmeRo.Best.broadcast.STATE_CHANGED");
            audioServiceFilter.addAction("com.LanmeRo.Best.broadcast.NOW_PLAYING_TEXT_CHANGED");
            audioServiceFilter.addAction("com.LanmeRo.Best.broadcast.POSITION_CHANGED");
            audioServiceFilter.addAction("com.LanmeRo.Best.broadcast.TRACK_CHANGED");
            audioServiceFilter.addAction("com.LanmeRo.Best.broadcast.ERROR");
            audioServiceFilter.addCategory(Intent.CATEGORY_DEFAULT);
            audioServiceReceiver = new AudioServiceReceiver();
            if (audioServiceReceiver != null) {
                localBroadcastManager.registerReceiver(audioServiceReceiver, audioServiceFilter);
            }
        }

        if (setRingtoneReceiver == null) {
            IntentFilter setRingtoneFilter = new IntentFilter("com.LanmeRo.Best.SetRingtoneService.RINGTONE_SET");
            setRingtoneFilter.addAction("com.LanmeRo.Best.SetRingtoneService.ERROR");
            setRingtoneFilter.addCategory(Intent.CATEGORY_DEFAULT);
            setRingtoneReceiver = new SetRingtoneReceiver();
            if (setRingtoneReceiver != null) {
                localBroadcastManager.registerReceiver(setRingtoneReceiver, setRingtoneFilter);
            }
        }

        if (playlistManagerReceiver == null) {
            IntentFilter playlistFilter = new IntentFilter("com.LanmeRo.Best.Podcast_1620301620_2fe1207c77.PlaylistManager.broadcast.PLAYLIST_LOADED");
            playlistFilter.addAction("com.LanmeRo.Best.Podcast_1620301620_2fe1207c77.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            playlistFilter.addAction("com.LanmeRo.Best.Podcast_1620301620_2fe1207c77.PlaylistManager.broadcast.PLAYLIST_SAVED");
            playlistFilter.addAction("com.LanmeRo.Best.Podcast_1620301620_2fe1207c77.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            playlistFilter.addAction("com.LanmeRo.Best.Podcast_1620301620_2fe1207c77.PlaylistManager.broadcast.ERROR");
            playlistFilter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistManagerReceiver = new PlaylistManagerReceiver();
            if (playlistManagerReceiver != null) {
                localBroadcastManager.registerReceiver(playlistManagerReceiver, playlistFilter);
            }
        }
    }

    @Override
    public void onStop() {
        super.onStop();

        // Save the playlist unless the playlist manager reports it as already saved.

        if (playlistExpandable) {
            if (!Podcast_1620301620_2fe1207c77_PlaylistManager.isSavingOrExpanding(this)) savePlaylist();
        }

        if (cacheRefreshTask != null) {
            cacheRefreshTask.cancel(true);
            cacheRefreshTask = null;
        }

        if (serviceBound || serviceBinding) {
            unbindService(audioConnection);
            serviceBound = false;
            serviceBinding = false;
        }

        EpisodeListAdapter adapter = (EpisodeListAdapter) recyclerView.getAdapter();
        if (adapter != null) adapter.setCache((CacheSnapshot) null);
        // Called while audioCacheService still holds the bound instance; the unbind below clears
        // it.
        AudioCacheService.requestSave(this, audioCacheService);

        if (cacheBound || cacheBindRequested) {
            unbindService(cacheConnection);
            cacheBound = false;
            cacheBindRequested = false;
            audioCacheService = null;
        }

        if (audioCacheReceiver != null) {
            localBroadcastManager.unregisterReceiver(audioCacheReceiver);
            audioCacheReceiver = null;
        }

        if (audioServiceReceiver != null) {
            localBroadcastManager.unregisterReceiver(audioServiceReceiver);
            audioServiceReceiver = null;
        }

        if (setRingtoneReceiver != null) {
            localBroadcastManager.unregisterReceiver(setRingtoneReceiver);
            setRingtoneReceiver = null;
        }

        if (playlistManagerReceiver != null) {
            localBroadcastManager.unregisterReceiver(playlistManagerReceiver);
            playlistManagerReceiver = null;
        }

        trackTitleView = null;
        seekBar = null;

        stopRefreshAnimation();
    }

    @Override
    protected void onToolbarSwatchReady(int color, int titleColor) {
        if (color != -1) {
            toolbarColor = color;
        }
    }

    @Override
    protected void onUserLeaveHint() {
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    /**
     * Reconciles the cache state of every playlist item with the files on storage
     * and with the service's playback state.
     */
    final class CacheRefreshTask extends AsyncTask<Void, String, Boolean> {
        /**
         * Runs on a background thread and reads the playlist and service fields without locking.
         * For each cached item it checks the files on storage, queues waiting downloads, and sets
         * the current item's state from the service. The result says whether anything changed, so
         * onPostExecute can redraw.
         */
        @Override
        protected Boolean doInBackground(Void ... params) {
            AudioCacheService audioCacheService = Podcast_1620301620_2fe1207c77.this.audioCacheService;
            AudioItem item;
            String uri;
            AudioItem currentTrack;

            boolean updated = false;
            if ((playlist != null) && (audioCacheService != null)) {
                boolean storageReadable = StorageUtils.isReadable();
                boolean storageWritable = StorageUtils.isWritable();
                if (audioService != null) {

                    boolean synchronizedPlaylist = playlist.isSameAs(audioService.getPlaylist());
                    // When the service holds another list, the empty sentinel stands in for the
                    // current track, so the current-item checks below apply only to this list.
                    currentTrack = synchronizedPlaylist ? audioService.getCurrentItem() : AudioItem.empty();
                    int trackCount = playlist.size();
                    for (int i = 0; (i < trackCount) && !isCancelled(); i++) {
                        item = playlist.getItem(i);
                        if (item != null) {
                            uri = item.uri;
                            boolean isCurrentItem = item.isSameAs(currentTrack);
                            if (audioCacheService.isCached(uri)) {
                                CacheItem cacheItem = audioCacheService.getCacheItem(uri);
                                // A retained entry whose file is missing, or whose storage is
                                // unreadable, loses its retained flag.
                                if (cacheItem.retained) {
                                    boolean exists = storageReadable && cachedFileExists(cacheItem.fileName);
                                    if (!exists) {
                                        audioCacheService.setRetained(uri, false);
                                        updated = true;
                                    }
                                } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                    boolean exists = storageReadable && cachedFileExists(cacheItem.fileName);
                                    if (exists) audioCacheService.setRetained(uri, true);
                                    else audioCacheService.setStatus(uri, CacheItem.CacheState.NONE);
                                    updated = true;
                                }
                                CacheItem.CacheState state = cacheItem.state;
                                // QUEUED entries start downloading only while storage is writable,
                                // and only for remote non-live items.
                                if (storageWritable && (state == CacheItem.CacheState.QUEUED)) {
                                    if (item.isRemote() && (!item.type.isLiveStream())) {
                                        audioCacheService.startDownload(item.uri, false);
                                    }
                                } else if ((state == CacheItem.CacheState.PLAYING) || (state == CacheItem.CacheState.STREAMING)) {
                                    // A PLAYING or STREAMING mark on an item the service is not
                                    // currently playing from this list becomes STOPPED.
                                    if (!synchronizedPlaylist || !isCurrentItem) {
                                        audioCacheService.setStatus(uri, CacheItem.CacheState.STOPPED);
                                        updated = true;
                                    }
                                }
                            }

                            // The current item's state mirrors the service: STREAMING or PLAYING
                            // while it plays, PAUSED while it is paused. Any other service state
                            // leaves the entry as it is.
                            if (synchronizedPlaylist && isCurrentItem) {
                                if (audioService.isPlaying()) {
                                    if (audioService.isStreaming()) {
                                        audioCacheService.setStatus(uri, CacheItem.CacheState.STREAMING);
                                    } else {
                                        audioCacheService.setStatus(uri, CacheItem.CacheState.PLAYING);
                                    }
                                    updated = true;
                                } else if (audioService.isPaused()) {
                                    audioCacheService.setStatus(uri, CacheItem.CacheState.PAUSED);
                                    updated = true;
                                }
                            }
                        }
                    }
                } else {
                    // Without a playback service, only the file checks run.
                    int trackCount = playlist.size();
                    for (int i = 0; (i < trackCount) && !isCancelled(); i++) {
                        item = playlist.getItem(i);
                        if (item != null) {
                            uri = item.uri;
                            if (audioCacheService.isCached(uri)) {
                                CacheItem cacheItem = audioCacheService.getCacheItem(uri);
                                if (cacheItem.retained) {
                                    boolean exists = storageReadable && cachedFileExists(cacheItem.fileName);
                                    if (!exists) {
                                        audioCacheService.setRetained(uri, false);
                                        updated = true;
                                    }
                                } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                    boolean exists = storageReadable && cachedFileExists(cacheItem.fileName);
                                    if (exists) audioCacheService.setRetained(uri, true);
                                    else audioCacheService.setStatus(uri, CacheItem.CacheState.NONE);
                                    updated = true;
                                }
                            }
                        }
                    }
                }
            }

            return Boolean.valueOf(updated);
        }

        @Override
        protected void onCancelled() {
        }

        @Override
        protected void onPostExecute(Boolean updated) {
            // A cancelled task does not touch the views, so a task replaced or stopped in onStop
            // draws nothing.
            if (isCancelled()) return;
            if (updated && (recyclerView != null)) {
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }

    /**
     * Redraws rows on status changes, shows a toast when a file from this list is deleted, and
     * restarts reconciliation when either cache file finishes loading. It also shows the service's
     * error message.
     */
    public class AudioCacheServiceReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.LanmeRo.Best.AudioCache.broadcast.STATUS_CHANGE".equals(action)) {
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else if ("com.LanmeRo.Best.AudioCache.broadcast.DOWNLOADED".equals(action) || "com.LanmeRo.Best.AudioCache.broadcast.ALREADY_IN_CACHE".equals(action)) {
                String uri = intent.getStringExtra("com.LanmeRo.Best.extra.FROM_URI");
                if ((uri != null) && (uri.length() > 0) && (playlist != null)) {
                    playlist.indexOfUri(uri);
                }
            } else if ("com.LanmeRo.Best.AudioCache.broadcast.DELETED".equals(action)) {
                String uri = intent.getStringExtra("com.LanmeRo.Best.extra.FROM_URI");
                if ((uri != null) && (uri.length() > 0) && (playlist != null)) {
                    int trackIndex = playlist.indexOfUri(uri);
                    if (trackIndex != -1) {
                        Toast.makeText(Podcast_1620301620_2fe1207c77.this, R.string.downloaded_file_deleted, Toast.LENGTH_LONG).show();
                    }
                }
            } else if ("com.LanmeRo.Best.AudioCache.broadcast.LOADED".equals(action)) {
                String filename = intent.getStringExtra("com.LanmeRo.Best.extra.FILENAME");
                // Only the shared cache file and this screen's cache file trigger a refresh; other
                // files are ignored.
                if ((filename != null) && (filename.equals("audio_cache.dat") || filename.equals("Podcast_1620301620_2fe1207c77_cache.dat"))) {
                    if (cacheRefreshTask != null) cacheRefreshTask.cancel(true);
                    cacheRefreshTask = new CacheRefreshTask();
                    if (cacheRefreshTask != null) cacheRefreshTask.execute();
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) adapter.notifyDataSetChanged();
                }
            } else if ("com.LanmeRo.Best.AudioCache.broadcast.CANCELLED".equals(action)) {

            } else if ("com.LanmeRo.Best.AudioCache.broadcast.ERROR".equals(action)) {
                String message = intent.getStringExtra("com.LanmeRo.Best.extra.ERROR_MESSAGE");
                if ((message != null) && (message.length() > 0)) {
                    Toast.makeText(Podcast_1620301620_2fe1207c77.this, message, Toast.LENGTH_LONG).show();
                }
            }
        }
    }

    /**
     * Drops every broadcast while the service is playing another list. Otherwise, state changes
     * redraw the rows, position changes move the seek bar and time label, and errors replace the
     * track title text.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if (!isPlayingThisPlaylist()) {
                return;
            }
            if ("com.LanmeRo.Best.broadcast.STATE_CHANGED".equals(action)) {
                String state = intent.getStringExtra("com.LanmeRo.Best.extra.STATE");
                int playerType = intent.getIntExtra("com.LanmeRo.Best.extra.PLAYER_TYPE", 0);
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) adapter.notifyDataSetChanged();
            } else if ("com.LanmeRo.Best.broadcast.POSITION_CHANGED".equals(action)) {
                if (seekBar != null) {
                    int position = intent.getIntExtra("com.LanmeRo.Best.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(position);
                    setCurrentTime(TimeFormatter.formatTime(position));
                }
            } else if ("com.LanmeRo.Best.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {

            } else if ("com.LanmeRo.Best.broadcast.TRACK_CHANGED".equals(action)) {

            } else if ("com.LanmeRo.Best.broadcast.ERROR".equals(action)) {
                String errorMessage = intent.getStringExtra("com.LanmeRo.Best.extra.ERROR_MESSAGE");
                if (errorMessage != null) {
                    showTrackTitle(errorMessage);
                }
            }
        }
    }

    /**
     * Stores the text first, so it is saved and restored even when the title view is absent.
     */
    private void showTrackTitle(String text) {

        statusText = text;

        if (trackTitleView == null) trackTitleView = (TextView)findViewById(R.id.track_title);
        if (trackTitleView != null) trackTitleView.setText(text);
    }

    /**
     * Marks the index as current, looks the item up through the adapter, and sends a PLAY intent
     * with that index to the service. When the cache service holds a progress of 0 or more for the
     * item, a SEEK_TO extra resumes from it. If the service is not yet bound, it is bound again
     * with the same intent. Nothing is sent without an item or a service.
     */
    private void playTrack(int trackIndex) {
        if (playlist != null) playlist.setCurrentIndex(trackIndex);
        EpisodeListAdapter adapter = (EpisodeListAdapter)recyclerView.getAdapter();
        AudioItem item = null;
        if (adapter != null) {
            item = adapter.getItem(trackIndex);
        }
        if ((item != null) && (audioService != null)) {
            audioService.setPlaylist(playlist);
            audioService.playerType = 2;
            audioService.setActive(true);
            Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
            intent.putExtra("com.LanmeRo.Best.extra.TRACK_INDEX", trackIndex);
            if (audioCacheService != null) {
                int cachePos = audioCacheService.getProgress(item.uri);
                if (cachePos >= 0) {
                    intent.putExtra("com.LanmeRo.Best.extra.SEEK_TO", cachePos);
                }
            }
            startService(intent);
            // Cleared so the next showTrackTitle looks the view up again.
            trackTitleView = null;
            if (!serviceBound) {
                serviceBinding = true;
                bindService(intent, audioConnection, Context.BIND_AUTO_CREATE);
            }
        }
    }

    /**
     * Sets the item as a ringtone, notification or alarm sound through SetRingtoneService. This
     * needs mounted external storage, a list, a valid index and a non-live item. Ringtones also
     * need a phone radio. Each failure shows a toast naming the sound type.
     */
    private void setAsSound(int trackIndex, int type) {
        if (isExternalStorageMounted()) {
            AudioItem item;
            if (playlist != null) {
                item = playlist.isValidIndex(trackIndex) ? playlist.getItem(trackIndex) : null;
                if (item != null) {
                    if (item.type.isLiveStream()) {
                        Toast.makeText(this, getString(R.string.unable_to_set_live_stream,
                                soundTypeName(type)), Toast.LENGTH_LONG).show();
                        return;
                    }
                    if (!hasTelephony() && (type == RingtoneManager.TYPE_RINGTONE)) {
                        Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                    } else {
                        Intent intent = new Intent(Podcast_1620301620_2fe1207c77.this, SetRingtoneService.class);
                        intent.putExtra("com.LanmeRo.Best.SetRingtoneService.AUDIO_ITEM", item);
                        intent.putExtra("com.LanmeRo.Best.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                        intent.putExtra("com.LanmeRo.Best.SetRingtoneService.RINGTONE_TYPE", type);
                        startService(intent);
                    }
                } else {
                    Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                }
            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        } else {
            Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage,
                    soundTypeName(type)), Toast.LENGTH_LONG).show();
        }
    }

    private boolean canWriteSettings() {
        // Before Android 6.0, write-settings access needs no runtime grant, so it counts as
        // granted.
        return (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) ? Settings.System.canWrite(this) : true;
    }

    /**
     * Returns the readable name for the three RingtoneManager types and throws
     * IllegalArgumentException for any other value.
     */
    private String soundTypeName(int type) {
        int strRes;
        switch (type) {
            case RingtoneManager.TYPE_RINGTONE:
                strRes = R.string.ringtone;
                break;
            case RingtoneManager.TYPE_NOTIFICATION:
                strRes = R.string.notification_sound;
                break;
            case RingtoneManager.TYPE_ALARM:
                strRes = R.string.alarm_sound;
                break;
            default:
                throw new IllegalArgumentException("Invalid type: " + type);
        }
        return getString(strRes);
    }

    /*
     * Returns true unless the device reports that it has no phone radio.
     */

    private boolean hasTelephony() {
        // A null TelephonyManager counts as having telephony; only PHONE_TYPE_NONE reports that
        // there is no radio.
        TelephonyManager telephony = (TelephonyManager)this.getSystemService(TELEPHONY_SERVICE);
        boolean hasTelephony = (telephony == null) || (telephony.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE);
        return hasTelephony;
    }

    /**
     * Applies the mode to the service and the list and stores its name under REPEAT_MODE in the
     * shared preferences file. A non-empty message is shown in the reused toast.
     */
    private void setRepeatMode(Playlist.RepeatMode repeatMode, String message) {
        if (audioService != null) audioService.setRepeatMode(repeatMode);
        if (playlist != null) playlist.repeatMode = repeatMode;
        SharedPreferences noPlaylistPrefs = getSharedPreferences("com.LanmeRo.Best.SoundBoardActivity", MODE_PRIVATE);
        if (noPlaylistPrefs != null) {
            SharedPreferences.Editor noPlaylistPrefsEditor = noPlaylistPrefs.edit();
            if (noPlaylistPrefsEditor != null) {
                noPlaylistPrefsEditor.putString("REPEAT_MODE", repeatMode.name());
                noPlaylistPrefsEditor.commit();
            }
        }
        if ((message != null) && (message.length() > 0) && (message != null) && (message.length() > 0)) {
            if (toast == null) toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            if (toast != null) {
                toast.setText(message);
                toast.show();
            }
        }
    }

    /**
     * Compares with "mounted", the value of Environment.MEDIA_MOUNTED.
     */
    private static boolean isExternalStorageMounted() {
        return "mounted".equals(Environment.getExternalStorageState());
    }

    /**
     * True only when both the service and the list exist and the service holds this same list
     * according to isSameAs.
     */
    private boolean isPlayingThisPlaylist() {
        return ((audioService != null) && (playlist != null) &&
                playlist.isSameAs(audioService.getPlaylist()));
    }

    /**
     * Starts the progress animation of the refresh action. Sets the progressActive
     * member to true if the refresh action item is not available at call time. Otherwise,
     * sets progressActive to false.
     */
    private void startRefreshAnimation() {
        boolean progressWhenActionAvailable = false;
        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.expandActionView(refreshMenuItem);
        } else {
            progressWhenActionAvailable = true;
        }
        progressActive = progressWhenActionAvailable;
    }

    /**
     * Stops the progress animation of the refresh action. Sets the progressActive
     * member to false whether the refresh action item was available at call time or not.
     */
    private void stopRefreshAnimation() {
        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.collapseActionView(refreshMenuItem);
        }
        progressActive = false;
    }

    /**
     * One listener serves both buttons, so it must tell them apart by the which argument,
     * BUTTON_POSITIVE or BUTTON_NEGATIVE.
     */
    private void showPermissionDialog(String message, DialogInterface.OnClickListener listener,
                                      DialogInterface.OnCancelListener cancelListener) {
        new android.support.v7.app.AlertDialog.Builder(this)
                .setMessage(message)
                .setPositiveButton(android.R.string.ok, listener)
                .setNegativeButton(android.R.string.cancel, listener)
                .setOnCancelListener(cancelListener)
                .create()
                .show();
    }

    /**
     * Stores the pending request and asks the user to grant write-settings access. OK opens the
     * system screen for this app's package with request code 50, which onActivityResult handles.
     * Cancel or dismissal discards the request.
     */
    private void requestWriteSettings(int requestCode, int trackIndex) {
        pendingPermissionType = requestCode;
        pendingPermissionTrack = trackIndex;

        DialogInterface.OnClickListener okListener = new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int id) {
                switch (id) {
                    case DialogInterface.BUTTON_POSITIVE:
                        Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                        intent.setData(Uri.parse("package:com.LanmeRo.Best"));
                        startActivityForResult(intent, 50);
                        break;
                    case DialogInterface.BUTTON_NEGATIVE:
                        pendingPermissionType = -1;
                        pendingPermissionTrack = -1;
                        break;
                    default:
                        pendingPermissionType = -1;
                        pendingPermissionTrack = -1;
                        break;
                }
            }
        };
        DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
                pendingPermissionType = -1;
                pendingPermissionTrack = -1;
            }
        };
        showPermissionDialog(getString(R.string.write_settings_permission_request),
                okListener, cancelListener);
    }
}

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
 * Activity listing one podcast's episodes; it is its own click handler for the transport buttons
 * and the adapter's track-click and context-menu listener.
 */
public class Podcast_1620301738_0f21a8c1dc
    extends AndromoActivity
    implements View.OnClickListener,
               EpisodeListAdapter.TrackClickListener,
               EpisodeListAdapter.ContextMenuListener {

    /**
     * Gates the Download and Download-and-play context menu entries; it is static, so it is shared
     * by every instance of this activity.
     */
    private static boolean downloadMenuEnabled = true;
    /**
     * Shared helper that isParentReachable asks whether the parent named "material" can be
     * navigated to.
     */
    private static AndromoActivity.ActivityHelper parentLookup = new AndromoActivity.ActivityHelper();

    /**
     * The episode list. Many receiver and service callbacks dereference it without a null check,
     * so it must be set in onCreate before any of them can run.
     */
    protected RecyclerView    episodeList = null;
    /**
     * Used both by restoreScrollPosition to scroll and by saveState to read the first fully
     * visible row, so both work on the same vertical list.
     */
    protected LinearLayoutManager episodeLayoutManager = null;

    /**
     * Playlist shown in the list. It is replaced by playlist manager broadcasts, and when the
     * audio service already holds an equivalent list the service's own instance is adopted so both
     * share one object.
     */
    private Playlist          playlist = null;
    /**
     * Cache view held by the adapter; cleared when the cache service disconnects.
     */
    private CacheSnapshot     cacheSnapshot;
    /**
     * Seek bar that both progressUpdater and POSITION_CHANGED broadcasts write to; onStop clears
     * it, and both writers skip the update while it is null.
     */
    private SeekBar           seekBar = null;
    /**
     * Looked up lazily by getCurrentTimeView and then reused, including by blinkTimer.
     */
    private TextView          currentTimeView = null;
    /**
     * Looked up lazily by setTrackTitle; playTrack and onStop reset it to null so the next title
     * write searches the layout again.
     */
    private TextView          titleView = null;
    /**
     * Toolbar primary colour reported by onToolbarSwatchReady; -1 reports leave the previous
     * value.
     */
    private int               toolbarColor;
    /**
     * -1 means not resolved yet; onCreate fills it from the theme, and it is later passed to
     * ResourceHelper.getAppName for share text.
     */
    int accentColor = -1;

    /**
     * Receiver for audio service broadcasts. Like the three receivers below it, it is registered
     * in onStart only while null and unregistered and nulled in onStop, so non-null means
     * registered.
     */
    private AudioServiceReceiver audioServiceReceiver;
    private AudioCacheServiceReceiver audioCacheReceiver;
    private SetRingtoneReceiver ringtoneReceiver;
    private PlaylistManagerReceiver playlistReceiver;
    /**
     * Local broadcast manager every receiver here is registered with and unregistered from;
     * onCreate sets it before onStart can use it.
     */
    private LocalBroadcastManager broadcastManager;
    /**
     * Most recent cache reconciliation task. Each trigger replaces it with a fresh task, since an
     * AsyncTask instance can be executed only once, and onStop cancels whichever one is current.
     */
    private CacheRefreshTask metadataTask;

    /**
     * Menu group whose permission request is in flight; -1 means none. It is set before asking and
     * cleared on denial, dialog cancel or when the result arrives.
     */
    private int               pendingPermissionGroup = -1;
    /**
     * Track index paired with pendingPermissionGroup; onRequestPermissionsResult reads it to know
     * which track to apply, then both are reset to -1.
     */
    private int               pendingPermissionTrack = -1;

    /**
     * Refreshed from PodcastPreferences on each onStart.
     */
    private PlayerType        playerType = PlayerType.STREAM;

    /**
     * Playback service obtained from the binder in audioConnection; null until the first
     * connection and again after onDestroy.
     */
    private AudioService      audioService;
    /**
     * Single toast reused by DisplayMessage, so a new message replaces the text of the one on
     * screen instead of queueing another toast.
     */
    private Toast             toast = null;

    private int               trackIndexA = -536870913;
    private int               trackIndexB = -536870913;

    /**
     * True after onServiceConnected for the audio service; onServiceDisconnected clears it.
     */
    private boolean           serviceBound = false;
    /**
     * Set when a bind to the audio service is requested; onStop unbinds when either this or
     * serviceBound is set, which covers a bind that has not connected yet.
     */
    private boolean           serviceStarting = false;
    /**
     * True between the cache service connecting and disconnecting or onStop.
     */
    private boolean           cacheBound;
    /**
     * Set when onStart starts and binds the cache service; together with cacheBound it decides
     * whether onStop must unbind, and both stop onStart from binding twice.
     */
    private boolean           cacheStarted;
    private AudioCacheService audioCacheService;
    /**
     * These three flags are only read in onContextItemSelected; while false, the matching
     * ringtone, notification and alarm menu groups do nothing.
     */
    private boolean           allowRingtone = false;
    private boolean           allowNotification = false;
    private boolean           allowAlarm = false;
    /**
     * Controls both the Share context menu entry and its handling in onContextItemSelected.
     */
    private boolean           shareEnabled = true;
    /**
     * Controls the toolbar Share item: when false, onCreateOptionsMenu removes it from the menu.
     */
    private boolean           shareMenuEnabled = true;
    /**
     * Visibility state for the next blinkTimer tick; each tick applies it and then flips it.
     */
    private boolean           blinkVisible = false;

    /**
     * Marks this as the list screen rather than a detail screen for the base activity.
     */
    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    /**
     * The base activity is told not to apply its own window colour handling here.
     */
    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    /**
     * Inflates the audio_main layout, which holds the recycler, time label, title and ad container
     * this class looks up by id.
     */
    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    /**
     * Delegates to the shared helper, passing the fixed "material" identifier.
     */
    @Override
    protected boolean isParentReachable() {
        return parentLookup.isReachable(this, "material");
    }

    /**
     * Parent activity class names come from a string-array resource rather than being listed in
     * code.
     */
    @Override
    public String[] getParentClassNamesArray() {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    /**
     * Same string resource as the toolbar title set in onCreate.
     */
    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Podcast_1620301738_0f21a8c1dc_activity_title);
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Podcast";
    }

    /**
     * Created while the activity is constructed on the main thread, so posts run on that thread;
     * info task callbacks post dialog work through it.
     */
    private final Handler handler = new Handler();
    /**
     * Scroll offset of the track info dialog; onSaveInstanceState reads it from the live dialog,
     * and onPrepareDialog reapplies it after layout.
     */
    int trackInfoScrollY;
    /**
     * Item whose info is being fetched. It is saved in the bundle when non-null, and onCreate
     * treats its presence as an info fetch that was interrupted; lastBadHtml, declared above, is
     * the last stream URL whose status lookup failed with code -3 or -1.
     */
    AudioItem pendingInfoItem;
    /**
     * Running info task; cancelled in onDestroy and when the progress dialog is cancelled.
     */
    TrackInfoTask trackInfoTask;

    // Preserved across instances
    volatile String lastBadHtml;
    /**
     * True while the track info dialog is meant to be visible; its OK button and cancel clear it,
     * and onPrepareDialog fills the dialog only while it is set.
     */
    boolean showingTrackInfo;
    /**
     * This and the next five fields hold the text sections of the info dialog; showTrackInfo or
     * the TrackInfoCallback fill them, and empty values hide their section in onPrepareDialog.
     */
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;

    // Preserved across instances
    private boolean playlistExpandable;
    /**
     * Request to start playing from track 0 once the service and playlist are ready; onCreate
     * resets it and refreshAdapter or onServiceConnected consume it.
     */
    private boolean autoPlayPending;
    /**
     * Whether the toolbar keeps its Refresh item; it is set for expandable playlists and survives
     * recreation through the bundle.
     */
    private boolean needRefreshAction;
    /**
     * True when a spinner was requested before the Refresh menu item existed; onCreateOptionsMenu
     * starts the spinner once the item is there.
     */
    private boolean refreshSpinnerActive;
    /**
     * Refresh item found in the last inflated menu, or null when the menu has none; the spinner
     * methods expand and collapse its action view.
     */
    private MenuItem refreshMenuItem;
    /**
     * Track to auto-play, read from the launching intent's "AutoPlayTrack" extra; -1 means none.
     * It is reset once the playback decision has been made.
     */
    private int autoPlayTrack = -1;
    /**
     * Set in onRetainCustomNonConfigurationInstance and reset in onPause.
     */
    private boolean retainingInstance;
    /**
     * Last text shown in the title view; saved in the bundle so a recreated activity can show it
     * again.
     */
    String statusText;
    /**
     * Inflated body of the info dialog, kept so onPrepareDialog and onSaveInstanceState can reach
     * its child views.
     */
    private View trackInfoView;
    /**
     * Display rotation recorded at the end of onCreate; -1 until then.
     */
    private int displayRotation = -1;

    /**
     * Wraps the play intent in a service PendingIntent. Android treats pending intents that differ
     * only in extras as the same one, so callers pass a distinct requestCode to keep one
     * download's autoplay intent from replacing another's.
     */
    static PendingIntent createPlayPendingIntent(Context context, Playlist playlist,
            int trackIndex, String title, int requestCode) {
        Intent intent = createPlayIntent(context, playlist, trackIndex, title);
        return PendingIntent.getService(context, requestCode, intent, 0);
    }

    /**
     * Builds a PLAY intent for AudioService with the track index, player type 2, this playlist's
     * id when present and the manager's action prefix. It also attaches a PendingIntent that
     * starts the manager's load of this podcast's playlist JSON, which the service may fire.
     */
    private static Intent createPlayIntent(Context context, Playlist playlist, int trackIndex,
            String title) {
        Intent intent = new Intent("com.LanmeRo.Best.audio.action.PLAY", null, context,
                AudioService.class);
        intent.putExtra("com.LanmeRo.Best.extra.TRACK_INDEX", trackIndex);
        intent.putExtra("com.LanmeRo.Best.extra.PLAYER_TYPE", 2);
        if (playlist != null) {
            intent.putExtra("com.LanmeRo.Best.extra.PLAYLIST_ID", playlist.id);
        }

        intent.putExtra("com.LanmeRo.Best.extra.PLAYLIST_MANAGER_PREFIX",
                Podcast_1620301738_0f21a8c1dc_PlaylistManager.getActionPrefix());
        // The title extra is added only when non-empty, so an empty title leaves the extra absent
        // rather than blank.
        if (title != null && !title.isEmpty()) {
            intent.putExtra("com.LanmeRo.Best.extra.TITLE", title);
        }
        // The load intent names the same playlist file that loadPlaylist, savePlaylist and
        // refreshPlaylist use.
        Intent loadIntent = Podcast_1620301738_0f21a8c1dc_PlaylistManager.createLoadIntent(context,
                "Podcast_1620301738_0f21a8c1dc_playlist.json");
        PendingIntent loadPending = PendingIntent.getService(context, RequestCodes.next(),
                loadIntent, 0);
        intent.putExtra("com.LanmeRo.Best.extra.PLAYLIST_LOAD_INTENT", loadPending);
        return intent;
    }

    /**
     * Builds share text for an item. A titled item yields the title, then any of artist, album and
     * formatted date in parentheses separated by commas, then the URI. For example, title "Ep 1",
     * artist "Ann", no album and no year gives "Ep 1 (Ann) " followed by the URI. An untitled item
     * yields only its URI, and a null item yields empty text; every result is passed through the
     * listening_to string.
     */
    private String describeItem(AudioItem item) {
        String text = "";
        if (item != null) {
            String title = item.title;
            // Only a non-empty title gets the parenthesised details; an untitled item falls
            // through to the URI-only branch below.
            if (title != null && title.length() > 0) {

                boolean gotArtist = false;
                boolean gotAlbum = false;
                boolean gotYear = false;
                String artist = item.artist;
                String album = item.album;
                String year = item.year;
                if (artist != null && artist.length() > 0) {
                    gotArtist = true;
                }
                if (album != null && album.length() > 0) {
                    gotAlbum = true;
                }
                if (year != null && year.length() > 0) {
                    gotYear = true;
                }

                // Parentheses are added only when at least one of artist, album and year is
                // non-empty, so a bare title is not followed by "()".
                if (gotArtist || gotAlbum || gotYear) {
                    title += " (";

                    // The first present field opens the parentheses without a comma, and later
                    // fields are joined with ", ": artist then album then date, album then date,
                    // or date alone.
                    if (gotArtist) {
                        title += artist;
                        if (gotAlbum) {
                            title += ", " + album;
                        }
                        if (gotYear) {
                            // The year string is parsed by DateParser and shown as a date with an
                            // abbreviated month in the device's locale.
                            Date date = DateParser.parse(year);
                            title += ", " + DateUtils.formatDateTime(this, date.getTime(),
                                    DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_MONTH);
                        }
                    } else if (gotAlbum) {
                        title += album;
                        if (gotYear) {
                            Date date = DateParser.parse(year);
                            title += ", " + DateUtils.formatDateTime(this, date.getTime(),
                                    DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_MONTH);
                        }
                    } else if (gotYear) {
                        Date date = DateParser.parse(year);
                        title += DateUtils.formatDateTime(this, date.getTime(),
                                DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_MONTH);
                    }
                    title += ")";
                }

                if (title.length() > 0) {
                    title += " ";
                }
                title += item.uri;
                text = title;
            } else {
                // Without a title the share text is the URI alone, or empty when the URI is empty
                // too.
                String uri = item.uri;
                if (uri != null && uri.length() > 0) {
                    text = item.uri;
                }
            }
        }
        // Every result is inserted into the listening_to format string, including the empty one.
        text = getString(R.string.listening_to, text);
        return text;
    }

    /**
     * Runs a ringtone-type action once storage permission is available. If it is already granted,
     * the action runs at once and the pending fields are cleared. Otherwise either a rationale
     * dialog or the system request is shown, with the menu group (1, 2 or 3) as the request code,
     * so onRequestPermissionsResult can tell which ringtone type was asked for.
     */
    private void requestStoragePermission(int menuGroup, int trackIndex) {
        // Stored first, because the rationale dialog's listener and onRequestPermissionsResult
        // read these fields later rather than the arguments.
        pendingPermissionGroup = menuGroup;
        pendingPermissionTrack = trackIndex;
        if (ContextCompat.checkSelfPermission(this,
                Manifest.permission.WRITE_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED) {
            // The switch maps each menu group to its RingtoneManager type; groups other than the
            // three ringtone groups do nothing here but still clear the pending fields.
            switch (menuGroup) {
                case MenuGroups.SET_RINGTONE:
                    setAsRingtone(trackIndex, RingtoneManager.TYPE_RINGTONE);
                    break;

                case MenuGroups.SET_NOTIFICATION:
                    setAsRingtone(trackIndex, RingtoneManager.TYPE_NOTIFICATION);
                    break;

                case MenuGroups.SET_ALARM:
                    setAsRingtone(trackIndex, RingtoneManager.TYPE_ALARM);
                    break;
            }
            // The action completed synchronously, so nothing is left pending.
            pendingPermissionGroup = -1;
            pendingPermissionTrack = -1;
            return;
        }

        // When the platform says a rationale should be shown, the system request is deferred until
        // the user accepts the explanation dialog.
        if (ActivityCompat.shouldShowRequestPermissionRationale(this,
                Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
            showPermissionDialog(
                    getString(R.string.file_save_permission_request),
                    new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            // One listener serves both dialog buttons, so the button id decides
                            // the outcome: positive asks for the permission, anything else drops
                            // the pending request.
                            switch (which) {
                                case DialogInterface.BUTTON_POSITIVE:
                                    // Uses pendingPermissionGroup as the request code; it still
                                    // holds the menu group set at the top of this method.
                                    ActivityCompat.requestPermissions(
                                            Podcast_1620301738_0f21a8c1dc.this,
                                            new String[] { Manifest.permission.WRITE_EXTERNAL_STORAGE },
                                            pendingPermissionGroup);
                                    break;
                                case DialogInterface.BUTTON_NEGATIVE:
                                default:
                                    pendingPermissionGroup = -1;
                                    pendingPermissionTrack = -1;
                                    break;
                            }
                        }
                    },
                    new DialogInterface.OnCancelListener() {
                        @Override
                        public void onCancel(DialogInterface dialog) {
                            pendingPermissionGroup = -1;
                            pendingPermissionTrack = -1;
                        }
                    });
            return;
        }

        // No explanation is needed; request the permission.
        ActivityCompat.requestPermissions(this,
                new String[] { Manifest.permission.WRITE_EXTERNAL_STORAGE }, menuGroup);
    }

    /**
     * Asks the playlist manager service to load this podcast's saved playlist JSON, passing a
     * maximum age. The outcome arrives later as a PLAYLIST_LOADED or PLAYLIST_NOT_LOADED broadcast
     * handled by PlaylistManagerReceiver. onCreate passes a day normally and 0 when a track info
     * dialog is being restored, and onRestart passes a day.
     */
    private void loadPlaylist(long maxAgeMilliseconds) {
        Intent intent = new Intent(
                "com.LanmeRo.Best.Podcast_1620301738_0f21a8c1dc.PlaylistManager.action.LOAD",
                null, this, Podcast_1620301738_0f21a8c1dc_PlaylistManager.class);
        intent.putExtra("com.LanmeRo.Best.PlaylistManager.extra.FILENAME",
                "Podcast_1620301738_0f21a8c1dc_playlist.json");
        intent.putExtra("com.LanmeRo.Best.PlaylistManager.extra.MAX_AGE_MILLISECS",
                maxAgeMilliseconds);
        startService(intent);
    }

    /**
     * Shows stream details in the info dialog. The task fields are cleared immediately, and the
     * dialog work is posted to the main-thread handler so it runs on the UI thread even when
     * called from a task listener.
     */
    private void showTrackInfo(final AudioItem item, final StationInfo info) {
        trackInfoTask = null;
        pendingInfoItem = null;

        if (handler != null) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    // Removes the progress dialog before the info dialog is shown, so the two are
                    // not on screen together.
                    removeDialog(DialogIds.SHOUTCAST_INFO);
                    String shoutcast;
                    // Station details are shown only for real info; StationInfo.empty() is
                    // compared by reference and counts as no info.
                    if (info != null && info != StationInfo.empty()) {
                        String lineSeparator = System.getProperty("line.separator");
                        // A non-empty song title is appended below the item title after a blank
                        // line; otherwise the item title stands alone.
                        if (info.getSongTitle().length() > 0) {
                            trackInfoTitle = item.title + lineSeparator + lineSeparator
                                    + info.getSongTitle();
                        } else {
                            trackInfoTitle = item.title;
                        }

                        // The station block is built line by line: online or offline status from a
                        // non-zero status, current and unique listeners, peak, maximum and
                        // bitrate.
                        shoutcast = getString(info.status != 0 ? R.string.metadata_status_online
                                : R.string.metadata_status_offline) + lineSeparator;
                        shoutcast += getString(R.string.metadata_current_listeners,
                                info.currentListeners, info.uniqueListeners) + lineSeparator;
                        shoutcast += getString(R.string.metadata_peak_listeners,
                                info.peakListeners) + lineSeparator;
                        shoutcast += getString(R.string.metadata_max_listeners, info.maxListeners)
                                + lineSeparator;
                        shoutcast += getString(R.string.metadata_bitrate, info.bitrate);
                    } else {
                        trackInfoTitle = item.title;
                        shoutcast = "";
                    }
                    trackInfoShoutcast = shoutcast;
                    // Streams have no tag data, so artist, album and year are blanked and
                    // onPrepareDialog hides those sections.
                    trackInfoArtist = "";
                    trackInfoAlbum = "";
                    trackInfoYear = "";
                    trackInfoDescription = item.description;
                    // A freshly opened dialog starts scrolled to the top rather than at a previous
                    // dialog's offset.
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    // showDialog triggers onPrepareDialog, which reads the fields set above, so
                    // they must be assigned first.
                    showDialog(DialogIds.SHOW_TRACK_INFO);
                    isNewBadHtml(item.uri);
                }
            });
        }
    }

    /**
     * Ids of the two managed dialogs: 2 is the info dialog and 3 is the progress dialog whose
     * preparation starts the info fetch.
     */
    private static class DialogIds {
        public static final int SHOW_TRACK_INFO = 2;
        public static final int SHOUTCAST_INFO = 3;
    }

    /**
     * Applies a repeat mode to the audio service and the local playlist, whichever are present,
     * and persists the mode's enum name under REPEAT_MODE. A non-empty message is then shown as a
     * toast; callers from the options menu pass null to stay silent.
     */
    private void setRepeatMode(Playlist.RepeatMode newMode, String message) {
        if (audioService != null) {
            audioService.setRepeatMode(newMode);
        }
        if (playlist != null) {
            playlist.repeatMode = newMode;
        }
        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString(SharedPrefsKeys.REPEAT_MODE, newMode.name());
                // commit writes synchronously, so the value is on disk before the toast appears.
                editor.commit();
            }
        }
        if (message != null && message.length() > 0) {
            DisplayMessage(message);
        }
    }

    /**
     * Shows text in the shared toast; null or empty text shows nothing. The toast is created on
     * first use with empty text and then only has its text replaced.
     */
    private void DisplayMessage(String text) {
        if (text != null && text.length() > 0) {
            if (toast == null) {
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }
            if (toast != null) {
                toast.setText(text);
                toast.show();
            }
        }
    }

    /**
     * Builds an OK/Cancel dialog in which both buttons share one click listener, so that listener
     * must branch on the button id; dismissing by back or outside touch goes to cancelListener
     * instead.
     */
    private void showPermissionDialog(String message, DialogInterface.OnClickListener listener,
            DialogInterface.OnCancelListener cancelListener) {
        android.support.v7.app.AlertDialog.Builder builder = new android.support.v7.app.AlertDialog.Builder(this);
        builder.setMessage(message)
                .setPositiveButton(android.R.string.ok, listener)
                .setNegativeButton(android.R.string.cancel, listener)
                .setOnCancelListener(cancelListener)
                .create()
                .show();
    }

    /**
     * True when the URL is non-null and differs from the last stream URL that failed its status
     * lookup. For example, with lastBadHtml equal to "u", an item whose URI is "u" returns false
     * and onPrepareDialog shows empty station info without fetching.
     */
    private boolean isNewBadHtml(String html) {
        return html != null && !html.equals(lastBadHtml);
    }

    /**
     * Key for the repeat mode stored by setRepeatMode in the file returned by getPrefs.
     */
    private static class SharedPrefsKeys {
        public static final String REPEAT_MODE = "REPEAT_MODE";
    }

    /**
     * Private shared preferences file, named by a fixed string, that holds the repeat mode.
     */
    private SharedPreferences getPrefs() {
        return getSharedPreferences("com.LanmeRo.Best.SoundBoardActivity",
                Context.MODE_PRIVATE);
    }

    /**
     * Stores the text before showing it so onSaveInstanceState can persist it even when the view
     * is missing.
     */
    private void setTrackTitle(String title) {
        statusText = title;
        if (titleView == null) {
            titleView = (TextView) findViewById(R.id.track_title);
        }
        if (titleView != null) {
            titleView.setText(title);
        }
    }

    /**
     * Keys in the activity's own getPreferences file, written by saveState and read by
     * restoreScrollPosition.
     */
    private static class PrefsKeys {
        public static final String LIST_POSITION = "listIndex";
        public static final String PLAYER_STATE = "playerState";
        public static final String CURRENT_TRACK = "currentTrack";
    }

    /**
     * Used when the app may not change system settings. After the user agrees, it opens the system
     * screen for this package. The result comes back to onActivityResult with
     * REQUEST_WRITE_SETTINGS, which then continues with the storage permission step using the
     * pending fields set here.
     */
    private void requestWriteSettingsPermission(int menuGroup, int trackIndex) {
        pendingPermissionGroup = menuGroup;
        pendingPermissionTrack = trackIndex;
        showPermissionDialog(
                getString(R.string.write_settings_permission_request),
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_POSITIVE: {
                                Intent intent = new Intent("android.settings.action.MANAGE_WRITE_SETTINGS");
                                intent.setData(Uri.parse("package:com.LanmeRo.Best"));
                                // Started for a result so onActivityResult can resume the pending
                                // ringtone action when the user returns.
                                startActivityForResult(intent, Activities.REQUEST_WRITE_SETTINGS);
                                break;
                            }

                            case DialogInterface.BUTTON_NEGATIVE:
                            default:
                                // Declining or cancelling drops the pending action, so a later
                                // settings result finds nothing to resume.
                                pendingPermissionGroup = -1;
                                pendingPermissionTrack = -1;
                                break;
                        }
                    }
                },
                new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        pendingPermissionGroup = -1;
                        pendingPermissionTrack = -1;
                    }
                });
    }

    /**
     * Finds the time label on first use and caches it; it returns null while the layout has no
     * such view.
     */
    private TextView getCurrentTimeView() {
        if (currentTimeView == null) {
            currentTimeView = (TextView) findViewById(R.id.time_current);
        }
        return currentTimeView;
    }

    /**
     * Silently does nothing when the time label cannot be found.
     */
    private void setCurrentTimeText(String text) {
        TextView textView = getCurrentTimeView();
        if (textView != null) {
            textView.setText(text);
        }
    }

    /**
     * Each tick applies blinkVisible to the cached time label and flips it, so consecutive ticks
     * alternate visible and invisible. It does nothing until getCurrentTimeView has cached the
     * view.
     */
    private BlinkTimer blinkTimer = new BlinkTimer(new Runnable() {
        @Override
        public void run() {
            if (currentTimeView != null) {
                currentTimeView.setVisibility(blinkVisible ? View.VISIBLE : View.INVISIBLE);
                blinkVisible = !blinkVisible;
            }
        }
    });

    /**
     * Polls the service position and mirrors it on the seek bar and time label. It reposts itself
     * once a second only while the service is playing, so pausing or stopping ends the polling
     * until it is posted again.
     */
    private Runnable progressUpdater = new Runnable() {
        @Override
        public void run() {
            // Without a bound service there is no position to read, and the loop ends.
            if (audioService == null) {
                return;
            }
            if (seekBar != null) {
                int position = audioService.getPosition();
                // A position of -1 means the service has none; the label then reads "0:00" instead
                // of a formatted time.
                if (position != -1) {
                    seekBar.setProgress(position);
                    setCurrentTimeText(TimeFormatter.formatTime(position));
                } else {
                    seekBar.setProgress(position);
                    setCurrentTimeText("0:00");
                }
                if (audioService.isPlaying()) {
                    // Posting through the seek bar ties the next tick to that view's message
                    // queue.
                    seekBar.postDelayed(progressUpdater, 1000);
                }
            }
        }
    };

    /**
     * Starts playback of one track. The local playlist's current index is moved first. The item is
     * looked up through the adapter, and the method returns when there is none. It then hands the
     * playlist to the service, sends a play intent with the index, and binds if the service is not
     * bound yet. Requires episodeList to be set.
     */
    private void playTrack(int trackIndex) {
        if (playlist != null) {
            playlist.setCurrentIndex(trackIndex);
        }
        final EpisodeListAdapter adapter = (EpisodeListAdapter) episodeList.getAdapter();
        final AudioItem item = adapter != null ? adapter.getItem(trackIndex) : null;
        // Nothing is sent for an index the adapter cannot resolve, although the playlist's current
        // index has already moved.
        if (item == null) {
            return;
        }
        if (audioService != null) {
            // The service is given this playlist before the play intent so the index refers to
            // this podcast's tracks.
            audioService.setPlaylist(playlist);
            audioService.playerType = 2;
            audioService.setActive(true);
            Intent intent = new Intent(audioService.getPlayAction(), null, this,
                    audioService.getClass());
            intent.putExtra("com.LanmeRo.Best.extra.TRACK_INDEX", trackIndex);
            // A saved progress of 0 or more from the cache is passed as SEEK_TO so playback
            // resumes where it stopped; negative values mean nothing was saved.
            if (audioCacheService != null) {
                int seekPosition = audioCacheService.getProgress(item.uri);
                if (seekPosition >= 0) {
                    intent.putExtra("com.LanmeRo.Best.extra.SEEK_TO", seekPosition);
                }
            }
            startService(intent);
            // Dropped so the next setTrackTitle looks the view up again.
            titleView = null;
            // Binding with BIND_AUTO_CREATE here covers a play request made before the onStart
            // bind has connected.
            if (!serviceBound) {
                serviceStarting = true;
                bindService(intent, audioConnection, Context.BIND_AUTO_CREATE);
            }
        }
    }

    /**
     * Reacts to cache service broadcasts: status changes and loaded cache files redraw the list,
     * deletions of this podcast's files show a toast, and errors show their message.
     */
    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            // A status change of any cached item redraws every row, since the broadcast is not
            // matched to a row here.
            if ("com.LanmeRo.Best.AudioCache.broadcast.STATUS_CHANGE".equals(action)) {
                // Refresh the whole list when a cached item's status changes.
                RecyclerView.Adapter adapter = episodeList.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else if ("com.LanmeRo.Best.AudioCache.broadcast.DOWNLOADED".equals(action)
                    || "com.LanmeRo.Best.AudioCache.broadcast.ALREADY_IN_CACHE".equals(action)) {
                String fromUri = intent.getStringExtra("com.LanmeRo.Best.extra.FROM_URI");
                if (fromUri != null && fromUri.length() > 0 && playlist != null) {
                    playlist.indexOfUri(fromUri);
                }
            } else if ("com.LanmeRo.Best.AudioCache.broadcast.DELETED".equals(action)) {
                String fromUri = intent.getStringExtra("com.LanmeRo.Best.extra.FROM_URI");
                if (fromUri != null && fromUri.length() > 0 && playlist != null) {
                    // The toast appears only when the deleted URI belongs to this playlist; -1
                    // means it belongs elsewhere.
                    int index = playlist.indexOfUri(fromUri);
                    if (index != -1) {
                        Toast.makeText(Podcast_1620301738_0f21a8c1dc.this,
                                R.string.downloaded_file_deleted, Toast.LENGTH_LONG)
                                .show();
                    }
                }
            } else if ("com.LanmeRo.Best.AudioCache.broadcast.LOADED".equals(action)) {
                String filename = intent.getStringExtra("com.LanmeRo.Best.extra.FILENAME");
                // Only the shared cache file and this podcast's cache file matter; loads of other
                // podcasts' cache files are ignored.
                if (filename != null
                        && (filename.equals("audio_cache.dat")
                                || filename.equals("Podcast_1620301738_0f21a8c1dc_cache.dat"))) {
                    // A new task is needed because an AsyncTask can run only once; it reconciles
                    // the freshly loaded cache with files and playback.
                    metadataTask = new CacheRefreshTask();
                    if (metadataTask != null) {
                        metadataTask.execute();
                    }
                    RecyclerView.Adapter adapter = episodeList.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                }
            } else if ("com.LanmeRo.Best.AudioCache.broadcast.CANCELLED".equals(action)) {
                // Nothing to do
            } else if ("com.LanmeRo.Best.AudioCache.broadcast.ERROR".equals(action)) {
                // Error broadcasts without a message show nothing.
                String errorMessage = intent.getStringExtra("com.LanmeRo.Best.extra.ERROR_MESSAGE");
                if (errorMessage != null && errorMessage.length() > 0) {
                    Toast.makeText(Podcast_1620301738_0f21a8c1dc.this, errorMessage,
                            Toast.LENGTH_LONG).show();
                }
            }
        }
    }

    /**
     * Connection to the cache service. On connect it wires the service into the adapter and starts
     * a reconciliation; on disconnect it detaches the cache from the adapter.
     */
    private ServiceConnection cacheConnection = new ServiceConnection() {

        @Override
        public void onServiceDisconnected(ComponentName name) {
            // The adapter is detached from the cache so rows stop reading from a service that is
            // gone.
            cacheBound = false;
            cacheSnapshot = null;
            EpisodeListAdapter adapter = (EpisodeListAdapter) episodeList.getAdapter();
            if (adapter != null) {
                adapter.setCache((CacheSnapshot) null);
            }
        }

        @Override
        public void onServiceConnected(ComponentName className, IBinder service) {
            // The binder holds a reference to the service, which is read once here and kept in the
            // field.
            audioCacheService = (AudioCacheService) ((ServiceBinder) service).serviceReference.get();
            cacheBound = true;
            // The shared cache file is preloaded and this podcast's cache file is made current;
            // onStart repeats the same pair when the service is already bound.
            audioCacheService.preload("audio_cache.dat");
            audioCacheService.setCurrentFile("Podcast_1620301738_0f21a8c1dc_cache.dat");

            // If the audio service already holds an equivalent playlist it is marked active again.
            if (audioService != null && playlist != null) {
                Playlist serviceList = audioService.getPlaylist();
                if (playlist.isSameAs(serviceList)) {
                    audioService.setActive(true);
                }
            }

            // The adapter may not exist yet when the cache connects first; refreshAdapter then
            // passes the service when it creates the adapter.
            EpisodeListAdapter adapter = (EpisodeListAdapter) episodeList.getAdapter();
            if (adapter != null) {
                adapter.setCache(audioCacheService);
            }

            // Each connection starts a new reconciliation pass.
            metadataTask = new CacheRefreshTask();
            if (metadataTask != null) {
                metadataTask.execute();
            }
        }
    };

    /**
     * Background pass over the playlist that brings cache records in line with storage and
     * playback. Retained records whose file is missing lose the retained mark. Downloaded records
     * become retained or reset to NONE depending on whether the file exists. With an audio
     * service, it also starts queued downloads, stops stale playing states and mirrors the current
     * item's playback state. It returns whether anything changed.
     */
    final class CacheRefreshTask extends AsyncTask<Void, Void, Boolean> {

        public CacheRefreshTask() {
            super();
        }

        @Override
        protected Boolean doInBackground(Void... args) {
            boolean changed = false;
            // A local copy keeps the service reference stable for the whole loop.
            AudioCacheService audioCacheService = Podcast_1620301738_0f21a8c1dc.this.audioCacheService;

            // Nothing is done without a playlist or a cache service, and the pass then reports no
            // change.
            if (playlist != null && audioCacheService != null) {
                // Storage state is read once per pass, so a mount change during the loop is seen
                // only by the next pass.
                boolean mounted = StorageUtils.isExternalStorageAvailable();
                boolean writable = StorageUtils.isWritable();

                // With an audio service the pass also syncs playback states; without one, only
                // file presence is checked in the loop further down.
                if (audioService != null) {
                    // When the service plays another playlist, the empty item stands in for the
                    // current one, so no item here takes the current-item path.
                    boolean sameList = playlist.isSameAs(audioService.getPlaylist());
                    AudioItem currentItem = sameList ? audioService.getCurrentItem() : AudioItem.empty();

                    int count = playlist.size();
                    // Checking isCancelled each iteration lets onStop's cancel stop the loop
                    // between items.
                    for (int i = 0; !isCancelled() && i < count; i++) {
                        AudioItem item = playlist.getItem(i);
                        if (item != null) {
                            String uri = item.uri;
                            boolean current = item.isSameAs(currentItem);
                            // Items without a cache record skip the file checks but can still
                            // receive the playback state below.
                            if (audioCacheService.isCached(uri)) {
                                CacheItem cacheItem = audioCacheService.getCacheItem(uri);
                                boolean exists;
                                // A retained record keeps that mark only while storage is mounted
                                // and its named file exists on disk.
                                if (cacheItem.retained) {
                                    exists = mounted
                                            && audioCacheService != null
                                            && cacheItem.fileName != null
                                            && cacheItem.fileName.length() > 0
                                            && new File(
                                                    audioCacheService.getFilePath(cacheItem.fileName)
                                                    ).exists();
                                    if (!exists) {
                                        // File is no longer on storage
                                        audioCacheService.setRetained(uri, false);
                                        changed = true;
                                    }
                                } else {
                                    // A DOWNLOADED record without the retained mark is resolved
                                    // either way: retained when the file is present, reset to NONE
                                    // when it is not, and both count as a change.
                                    if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                        // We have downloaded it but it is not retained
                                        exists = mounted
                                                && audioCacheService != null
                                                && cacheItem.fileName != null
                                                && cacheItem.fileName.length() > 0
                                                && new File(
                                                        audioCacheService.getFilePath(cacheItem.fileName)
                                                        ).exists();
                                        if (exists) {
                                            // We have the file so mark it as retained for later
                                            audioCacheService.setRetained(uri, true);
                                        } else {
                                            audioCacheService.setStatus(uri, CacheItem.CacheState.NONE);
                                        }
                                        changed = true;
                                    }
                                }

                                CacheItem.CacheState state = cacheItem.state;
                                // A QUEUED record starts downloading only on writable storage, and
                                // only for remote items that are not live streams.
                                if (writable && state == CacheItem.CacheState.QUEUED) {
                                    if (item.isRemote() && !item.type.isLiveStream()) {
                                        audioCacheService.startDownload(item.uri, false);
                                    }
                                } else if (state == CacheItem.CacheState.PLAYING
                                        || state == CacheItem.CacheState.STREAMING) {
                                    // A PLAYING or STREAMING record that is not the service's
                                    // current item of this playlist is demoted to STOPPED.
                                    if (!sameList || !current) {
                                        audioCacheService.setStatus(uri, CacheItem.CacheState.STOPPED);
                                        changed = true;
                                    }
                                }
                            }

                            // The current item's record follows the service: STREAMING or PLAYING
                            // while playing, PAUSED while paused, and left as it is in any other
                            // state.
                            if (sameList && current) {
                                CacheItem.CacheState state;
                                if (audioService.isPlaying()) {
                                    if (audioService.isStreaming()) {
                                        state = CacheItem.CacheState.STREAMING;
                                    } else {
                                        state = CacheItem.CacheState.PLAYING;
                                    }
                                } else if (audioService.isPaused()) {
                                    state = CacheItem.CacheState.PAUSED;
                                } else {
                                    // Leave unchanged
                                    continue;
                                }
                                audioCacheService.setStatus(uri, state);
                                changed = true;
                            }
                        }
                    }
                } else {
                    // Without an audio service only the file checks run; records that are neither
                    // retained nor DOWNLOADED are skipped.
                    int count = playlist.size();
                    for (int i = 0; !isCancelled() && i < count; i++) {
                        AudioItem item = playlist.getItem(i);
                        if (item != null) {
                            String uri = item.uri;
                            if (audioCacheService.isCached(uri)) {
                                CacheItem cacheItem = audioCacheService.getCacheItem(uri);
                                boolean exists;
                                if (cacheItem.retained) {
                                    exists = mounted
                                            && audioCacheService != null
                                            && cacheItem.fileName != null
                                            && cacheItem.fileName.length() > 0
                                            && new File(
                                                    audioCacheService.getFilePath(cacheItem.fileName)
                                                    ).exists();
                                    if (!exists) {
                                        // File is no longer on storage
                                        audioCacheService.setRetained(uri, false);
                                        changed = true;
                                    }
                                } else {
                                    if (cacheItem.state != CacheItem.CacheState.DOWNLOADED) {
                                        continue;
                                    }
                                    // We have downloaded it but it is not retained
                                    exists = mounted
                                            && audioCacheService != null
                                            && cacheItem.fileName != null
                                            && cacheItem.fileName.length() > 0
                                            && new File(
                                                    audioCacheService.getFilePath(cacheItem.fileName)
                                                    ).exists();
                                    if (exists) {
                                        // We have the file so mark it as retained for later
                                        audioCacheService.setRetained(uri, true);
                                    } else {
                                        audioCacheService.setStatus(uri, CacheItem.CacheState.NONE);
                                    }
                                    changed = true;
                                }
                            }
                        }
                    }
                }
            }
            // True when any record was changed, which makes onPostExecute redraw the list.
            return changed;
        }

        /**
         * Runs on the UI thread; the list is redrawn only when the pass changed something and was
         * not cancelled.
         */
        @Override
        protected void onPostExecute(Boolean result) {
            if (!isCancelled()) {
                if (result && episodeList != null) {
                    RecyclerView.Adapter adapter = episodeList.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }

                }
            }
        }

        /**
         * Nothing to undo on cancellation; the loop simply stops early.
         */
        @Override
        protected void onCancelled() {
        }
    }

    /**
     * Reacts to audio service broadcasts while the service plays this activity's playlist: state
     * changes redraw rows, position changes move the seek bar, and errors replace the title.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            // Broadcasts about another playlist are dropped before the action is inspected.
            if (!isPlayingThisPlaylist()) {
                return;
            }

            if ("com.LanmeRo.Best.broadcast.STATE_CHANGED".equals(action)) {
                intent.getStringExtra("com.LanmeRo.Best.extra.STATE");
                intent.getIntExtra("com.LanmeRo.Best.extra.PLAYER_TYPE", 0);

                // Rows show per-track playback state, so any state change redraws the list.
                RecyclerView.Adapter adapter = episodeList.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }

            } else if ("com.LanmeRo.Best.broadcast.POSITION_CHANGED".equals(action)) {
                if (seekBar != null) {
                    // A missing position extra counts as 0, so the bar and label reset to the
                    // start.
                    int position = intent.getIntExtra("com.LanmeRo.Best.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(position);
                    setCurrentTimeText(TimeFormatter.formatTime(position));
                }

            } else if ("com.LanmeRo.Best.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                // Nothing to do
            } else if ("com.LanmeRo.Best.broadcast.TRACK_CHANGED".equals(action)) {
                // Nothing to do
            } else if ("com.LanmeRo.Best.broadcast.ERROR".equals(action)) {
                String message = intent.getStringExtra("com.LanmeRo.Best.extra.ERROR_MESSAGE");
                // Only non-null messages replace the title, keeping the previous text otherwise.
                if (message != null) {
                    // Show in status box
                    setTrackTitle(message);
                }
            }
        }
    }

    /**
     * Connection to the audio service. On connect it reconciles the service's playlist with this
     * one, starts a cache reconciliation and performs any pending auto-play.
     */
    private ServiceConnection audioConnection = new ServiceConnection() {

        @Override
        public void onServiceDisconnected(ComponentName name) {
            // Only the bound flag is cleared; audioService keeps its last reference until
            // onDestroy.
            serviceBound = false;
        }

        @Override
        public void onServiceConnected(ComponentName className, IBinder service) {
            // The binder holds a reference to the service, which is read once here and kept in the
            // field.
            audioService = (AudioService) ((ServiceBinder) service).serviceReference.get();
            serviceBound = true;

            // An empty service receives this playlist; an equivalent one replaces the local
            // instance so activity, adapter and service share one object. A different playlist in
            // the service is left untouched.
            if (playlist != null && audioService != null) {
                Playlist serviceList = audioService.getPlaylist();
                if (serviceList == null || serviceList.size() == 0) {
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 2;
                    audioService.setActive(true);
                } else if (playlist.isSameAs(serviceList)) {
                    playlist = serviceList;
                    audioService.playerType = 2;
                    audioService.setActive(true);
                    EpisodeListAdapter adapter = (EpisodeListAdapter) episodeList.getAdapter();
                    if (adapter != null) {
                        adapter.setPlaylist(serviceList);
                    }
                }

                // Playback state may differ from the cache records, so a reconciliation pass runs
                // after every connect.
                metadataTask = new CacheRefreshTask();
                if (metadataTask != null) {
                    metadataTask.execute();
                }

                // The launch intent's track plays only when the service is stopped, or paused on
                // another playlist, so an ongoing session of this playlist is not restarted. The
                // request is cleared either way.
                if (autoPlayTrack >= 0) {
                    boolean isPlaylistPlaying = playlist.isSameAs(audioService.getPlaylist());
                    if (audioService.isStopped() || (audioService.isPaused() && !isPlaylistPlaying))
                        playTrack(autoPlayTrack);
                    autoPlayTrack = -1;
                    autoPlayPending = false;
                } else if (autoPlayPending) {
                    // A pending auto-play without a specific track starts from the first one.
                    playTrack(0);
                    autoPlayPending = false;
                }
            }
            // Rebuilds the menu so goto_current_track visibility reflects the new connection.
            supportInvalidateOptionsMenu();
        }
    };

    /**
     * Hands one track to SetRingtoneService as a ringtone, notification or alarm sound. It stops
     * with a toast when storage is not mounted, there is no playlist, the index is invalid, the
     * item is a live stream, or a ringtone is requested on a device without telephony.
     */
    private void setAsRingtone(int index, int ringtoneType) {
        if (isExternalStorageMounted()) {
            AudioItem item = null;
            if (playlist != null) {
                // An invalid index is treated like a missing item and leads to the
                // could-not-get-item toast.
                item = playlist.isValidIndex(index) ? playlist.getItem(index) : null;
                if (item != null) {
                    if (item.type.isLiveStream()) {
                        Toast.makeText(this,
                                getString(R.string.unable_to_set_live_stream,
                                        ringtoneTypeName(ringtoneType)),
                                Toast.LENGTH_LONG).show();
                        return;
                    }
                    // Only the ringtone type needs telephony; notification and alarm sounds pass
                    // this check on any device.
                    if (!hasPhoneHardware() && ringtoneType == RingtoneManager.TYPE_RINGTONE) {
                        Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi,
                                Toast.LENGTH_LONG).show();
                        return;
                    }

                    // The service receives the item, the playlist's folder and the ringtone type;
                    // its result is broadcast back to SetRingtoneReceiver.
                    Intent setIntent = new Intent(this, SetRingtoneService.class);
                    setIntent.putExtra("com.LanmeRo.Best.SetRingtoneService.AUDIO_ITEM", item);
                    setIntent.putExtra("com.LanmeRo.Best.SetRingtoneService.AUDIO_FOLDER",
                            playlist.folder);
                    setIntent.putExtra("com.LanmeRo.Best.SetRingtoneService.RINGTONE_TYPE",
                            ringtoneType);
                    startService(setIntent);
                } else {
                    Toast.makeText(this, R.string.error_could_not_get_selected_item,
                            Toast.LENGTH_LONG).show();
                }
            } else {
                Toast.makeText(this, R.string.error_no_playlist,
                        Toast.LENGTH_LONG).show();
            }
        } else {
            Toast.makeText(this,
                    getString(R.string.unable_to_set_no_external_storage,
                            ringtoneTypeName(ringtoneType)),
                    Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Maps a RingtoneManager type to its display name for toasts. Only ringtone, notification and
     * alarm are accepted; any other type throws IllegalArgumentException.
     */
    private String ringtoneTypeName(int type) {
        int nameId;
        switch (type) {
            case RingtoneManager.TYPE_RINGTONE:
                nameId = R.string.ringtone;
                break;

            case RingtoneManager.TYPE_NOTIFICATION:
                nameId = R.string.notification_sound;
                break;

            case RingtoneManager.TYPE_ALARM:
                nameId = R.string.alarm_sound;
                break;

            default:
                throw new IllegalArgumentException("Invalid type: " + type);
        }

        return getString(nameId);
    }

    /**
     * Receives the ringtone service's success and error broadcasts; both are accepted and ignored.
     */
    public class SetRingtoneReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.LanmeRo.Best.SetRingtoneService.RINGTONE_SET".equals(action)) {
                // No operation
            } else if ("com.LanmeRo.Best.SetRingtoneService.ERROR".equals(action)) {
                // No operation
            }
        }
    }

    /**
     * True only when external storage reports MEDIA_MOUNTED; read-only or removed storage counts
     * as not mounted.
     */
    private static boolean isExternalStorageMounted() {
        return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    /**
     * Hands a newly loaded playlist to the audio service while keeping its place. If the service
     * holds a list unrelated to both the current and the new one, nothing is changed. If the
     * service's list is equivalent to the new one, the current index is carried over. Then the
     * service's playback state is copied and the new list is set on the service.
     */
    private void updateServicePlaylist(Playlist newPlaylist) {
        if (audioService != null && newPlaylist != null) {
            Playlist oldPlaylist = audioService.getPlaylist();
            if (oldPlaylist != null) {
                Playlist.prepare();
                // A service busy with another podcast's list keeps it untouched.
                if (!oldPlaylist.isSameAs(playlist) && !oldPlaylist.isSameAs(newPlaylist)) {
                    return;
                }
                if (oldPlaylist.isSameAs(newPlaylist)) {
                    // The old index is kept when it is valid and still points at the service's
                    // current item; otherwise the item is searched for in the new list.
                    int index = oldPlaylist.getCurrentIndex();
                    if (!oldPlaylist.isValidIndex(index)
                            || !AudioItem.areSame(oldPlaylist.getItem(index),
                                    audioService.getCurrentItem())) {
                        AudioItem currentItem = audioService.getCurrentItem();
                        if (currentItem != null) {
                            // The search tries item equality first and falls back to URI. For
                            // example, if the current item's object differs but its URI is at
                            // position 4, the index becomes 4; when both searches fail it stays -1
                            // and the new list's index is left unchanged.
                            index = newPlaylist.indexOf(currentItem);
                            if (index == -1) {
                                index = newPlaylist.indexOfUri(currentItem.uri);
                            }
                        } else {
                            index = -1;
                        }
                    }
                    // Only a valid index is applied, so a track missing from the new list leaves
                    // the new list's own index.
                    if (newPlaylist.isValidIndex(index)) {
                        newPlaylist.setCurrentIndex(index);
                    }
                }
                // The new list takes over the service's playback state so rows draw the right
                // state at once.
                newPlaylist.playbackState = audioService.getState();
            }
            audioService.setPlaylist(newPlaylist);
            audioService.playerType = 2;
        }
    }

    /**
     * Handles playlist manager results. Loaded and expanded lists replace the local one, are
     * pushed to the service and shown; a failed load triggers an expansion; expansion errors stop
     * the refresh spinner.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if ("com.LanmeRo.Best.Podcast_1620301738_0f21a8c1dc.PlaylistManager.broadcast.PLAYLIST_LOADED"
                    .equals(action)) {
                // Computed before the playlist is replaced: the service may take the new list only
                // when it holds none or holds this playlist.
                boolean shouldPlay = audioService != null
                        && (audioService.getPlaylist() == null
                                || audioService.getPlaylist().isSameAs(playlist));
                // The current repeat and shuffle defaults are carried onto the freshly loaded
                // list.
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();

                Playlist newList = Podcast_1620301738_0f21a8c1dc_PlaylistManager.getCurrentPlaylist();
                if (newList != null) {
                    playlist = newList;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;

                    // Must run after the field is replaced, since updateServicePlaylist compares
                    // the service's list with both the field and the argument.
                    updateServicePlaylist(playlist);

                    refreshAdapter();

                    // Saving writes the list back to the playlist file through the manager.
                    savePlaylist();
                    if (shouldPlay) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 2;
                    }
                    supportInvalidateOptionsMenu();
                }
            } else if ("com.LanmeRo.Best.Podcast_1620301738_0f21a8c1dc.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED"
                    .equals(action)) {
                // When no saved list can be loaded, the track list is expanded from resources
                // instead; that also starts the spinner.
                refreshPlaylist();

            } else if ("com.LanmeRo.Best.Podcast_1620301738_0f21a8c1dc.PlaylistManager.broadcast.PLAYLIST_EXPANDED"
                    .equals(action)) {
                // Same replacement as a load, without an explicit save: the expansion request
                // already asked the manager to save after expanding.
                boolean shouldPlay = audioService != null
                        && (audioService.getPlaylist() == null
                                || audioService.getPlaylist().isSameAs(playlist));
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();

                Playlist newList = Podcast_1620301738_0f21a8c1dc_PlaylistManager.getCurrentPlaylist();
                if (newList != null) {
                    playlist = newList;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;

                    updateServicePlaylist(playlist);

                    refreshAdapter();
                    if (shouldPlay) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 2;
                    }
                    supportInvalidateOptionsMenu();
                }
                // The spinner started by refreshPlaylist stops when expansion finishes.
                stopRefreshSpinner();
            } else if ("com.LanmeRo.Best.Podcast_1620301738_0f21a8c1dc.PlaylistManager.broadcast.PLAYLIST_SAVED"
                    .equals(action)) {
                // Nothing to do
            } else if ("com.LanmeRo.Best.Podcast_1620301738_0f21a8c1dc.PlaylistManager.broadcast.ERROR"
                    .equals(action)) {
                String statusName = intent.getStringExtra("com.LanmeRo.Best.PlaylistManager.extra.STATUS");
                if (statusName != null) {
                    // The status extra is an enum name; Enum.valueOf throws
                    // IllegalArgumentException for a name that is not a PlaylistStatus constant.
                    PlaylistStatus status = Enum.valueOf(PlaylistStatus.class, statusName);
                    switch (status) {
                        case ERROR_EXPANDING:
                            // Only a failed expansion ends the spinner; other errors leave it
                            // running.
                            stopRefreshSpinner();
                            break;
                        default:
                            break;
                    }
                }
            }
        }
    }

    /**
     * Lower-cases the fixed type name and appends "_event", giving "podcast_event".
     */
    private static String getEventName() {
        String eventName = "Podcast";
        return eventName.toLowerCase() + "_event";
    }

    /**
     * Handles the transport and mode buttons. Play, pause and stop go to the audio service only
     * when it is bound. Previous and next go to the service when it plays this playlist and
     * otherwise just move the local cursor. Repeat cycles through its three modes.
     */
    @Override
    public void onClick(View v) {
        if (v != null) {
            int id = v.getId();
            if (id == R.id.play) {
                if (audioService != null) {
                    // The service is given this playlist first, so the index sent below refers to
                    // it.
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 2;
                    Intent intent = new Intent(audioService.getPlayAction(), null, this,
                            audioService.getClass());
                    // Without a playlist the play request names track 0.
                    int currentIndex = playlist != null ? playlist.getCurrentIndex() : 0;
                    intent.putExtra("com.LanmeRo.Best.extra.TRACK_INDEX", currentIndex);
                    intent.putExtra("com.LanmeRo.Best.extra.PLAYER_TYPE", 2);
                    startService(intent);

                    getEventName();
                    getActivityTitleForAnalytics();
                }
            } else if (id == R.id.pause) {
                if (audioService != null) {
                    Intent intent = new Intent(audioService.getPauseAction(), null, this,
                            audioService.getClass());
                    startService(intent);
                }
            } else if (id == R.id.stop) {
                if (audioService != null) {
                    Intent intent = new Intent(audioService.getStopAction(), null, this,
                            audioService.getClass());
                    startService(intent);
                }
            } else if (id == R.id.prev) {
                // While this playlist is playing, the service changes track; otherwise only the
                // highlighted row moves and the list is redrawn.
                if (isPlayingThisPlaylist()) {
                    Intent intent = new Intent(audioService.getPreviousAction(), null, this,
                            audioService.getClass());
                    startService(intent);
                } else if (playlist != null) {
                    playlist.previous();
                    RecyclerView.Adapter adapter = episodeList.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    // Neither the service nor a local playlist can take the request, so the user
                    // is told there is no playlist.
                    Toast.makeText(Podcast_1620301738_0f21a8c1dc.this, R.string.error_no_playlist,
                            Toast.LENGTH_LONG).show();
                }
            } else if (id == R.id.next) {
                if (isPlayingThisPlaylist()) {
                    Intent intent = new Intent(audioService.getNextAction(), null, this,
                            audioService.getClass());
                    startService(intent);
                } else if (playlist != null) {
                    // A manual advance of the local cursor, reported with the MANUAL reason.
                    playlist.advance(Playlist.AdvanceReason.MANUAL);
                    RecyclerView.Adapter adapter = episodeList.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(Podcast_1620301738_0f21a8c1dc.this, R.string.error_no_playlist,
                            Toast.LENGTH_LONG).show();
                }
            } else if (id == R.id.indicator_shuffle) {
                String message;
                if (getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) {
                    Playlist.ShuffleMode newMode = Playlist.ShuffleMode.SHUFFLE;
                    message = getString(R.string.audio_shuffle_is_on);
                } else {
                    Playlist.ShuffleMode newMode = Playlist.ShuffleMode.SEQUENTIAL;
                    message = getString(R.string.audio_shuffle_is_off);
                }
            } else if (id == R.id.indicator_repeat) {
                String message;
                // Cycles OFF to ONE_TRACK to ALL_TRACKS and back to OFF, starting from the
                // playlist's mode, or from getRepeatMode when there is no playlist or it has no
                // mode. Each step announces the new mode.
                switch (playlist != null && playlist.repeatMode != null ? playlist.repeatMode : getRepeatMode()) {
                    case OFF:
                        message = getString(R.string.repeating_current_song);
                        setRepeatMode(Playlist.RepeatMode.ONE_TRACK, message);
                        break;

                    case ONE_TRACK:
                        message = getString(R.string.repeating_all_songs);
                        setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, message);
                        break;

                    case ALL_TRACKS:
                        message = getString(R.string.repeat_is_off);
                        setRepeatMode(Playlist.RepeatMode.OFF, message);
                        break;

                    default:
                        break;
                }
            }
        }
    }

    /**
     * True only when the service is bound, a playlist exists and the service holds an equivalent
     * playlist.
     */
    private boolean isPlayingThisPlaylist() {
        return audioService != null && playlist != null
                && playlist.isSameAs(audioService.getPlaylist());
    }

    /**
     * Before Android M apps may write system settings without asking, so true is returned there;
     * from M on, Settings.System.canWrite decides.
     */
    private boolean canWriteSettings() {
        boolean granted = true;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            granted = Settings.System.canWrite(this);
        }
        return granted;
    }

    /**
     * Reports whether the device can take calls; used to refuse setting a ringtone on devices
     * without telephony.
     */
    private boolean hasPhoneHardware() {
        boolean hasPhone = false;
        TelephonyManager manager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        // A missing telephony service counts as having a phone, so the ringtone check lets the
        // request through.
        if (manager == null) {
            hasPhone = true;
        } else {
            int type = manager.getPhoneType();
            // PHONE_TYPE_NONE means no voice radio, the only case reported as no phone.
            if (type != TelephonyManager.PHONE_TYPE_NONE) {
                hasPhone = true;
            }
        }
        return hasPhone;
    }

    /**
     * Saves the current playlist through the manager service. The intent carries only the file
     * name, so the list is handed over through setCurrentPlaylist before the service is started.
     */
    private void savePlaylist() {
        Intent intent = new Intent(
                "com.LanmeRo.Best.Podcast_1620301738_0f21a8c1dc.PlaylistManager.action.SAVE",
                null, this, Podcast_1620301738_0f21a8c1dc_PlaylistManager.class);
        intent.putExtra("com.LanmeRo.Best.PlaylistManager.extra.FILENAME",
                "Podcast_1620301738_0f21a8c1dc_playlist.json");
        Podcast_1620301738_0f21a8c1dc_PlaylistManager.setCurrentPlaylist(playlist);
        startService(intent);
    }

    /**
     * Request code used for the write-settings screen and matched in onActivityResult.
     */
    private static class Activities {
        public static final int REQUEST_WRITE_SETTINGS = 50;
    }

    /**
     * Rebuilds the playlist by expanding the track resources in the manager service. An empty list
     * with this podcast's key, manual expansion, the current shuffle mode, repeat OFF and the
     * episode item class is installed as current first. The EXPAND intent then names the four
     * resource arrays and the playlist file and asks for a save afterwards; the result arrives as
     * PLAYLIST_EXPANDED or ERROR.
     */
    private void refreshPlaylist() {
        Intent intent = new Intent(
                "com.LanmeRo.Best.Podcast_1620301738_0f21a8c1dc.PlaylistManager.action.EXPAND",
                null, getApplicationContext(), Podcast_1620301738_0f21a8c1dc_PlaylistManager.class);
        Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
        // The same key as the fixed resource playlist built in onCreate, so both forms describe
        // one playlist.
        builder.key = "Podcast_1620301738_0f21a8c1dc/podcast_playlist_13";
        builder.expandMode = Playlist.ExpandMode.MANUAL;
        builder.shuffleMode = getShuffleMode();
        builder.repeatMode = Playlist.RepeatMode.OFF;
        builder.itemClassName = "com.LanmeRo.Best.Podcast_1620301738_0f21a8c1dc_Episode";
        Podcast_1620301738_0f21a8c1dc_PlaylistManager.setCurrentPlaylist(builder.build());
        intent.putExtra("com.LanmeRo.Best.PlaylistManager.extra.FILES_RES_ID",
                R.array.Podcast_1620301738_0f21a8c1dc_track_files);
        intent.putExtra("com.LanmeRo.Best.PlaylistManager.extra.TITLES_RES_ID",
                R.array.Podcast_1620301738_0f21a8c1dc_track_titles);
        intent.putExtra("com.LanmeRo.Best.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
                R.array.Podcast_1620301738_0f21a8c1dc_track_descriptions);
        intent.putExtra("com.LanmeRo.Best.PlaylistManager.extra.TRACK_TYPES_RES_ID",
                R.array.Podcast_1620301738_0f21a8c1dc_track_types);
        intent.putExtra("com.LanmeRo.Best.PlaylistManager.extra.FILENAME",
                "Podcast_1620301738_0f21a8c1dc_playlist.json");
        intent.putExtra("com.LanmeRo.Best.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(intent);

        // The spinner runs until PlaylistManagerReceiver sees the expansion finish or fail.
        startRefreshSpinner();
    }

    /**
     * Shows the current playlist. The adapter is created on first use and afterwards only has its
     * playlist and cache swapped. The saved scroll position is then restored, and any pending
     * auto-play is performed once the service is bound.
     */
    private void refreshAdapter() {
        if (episodeList == null) {
            return;
        }
        // The first adapter is built with this activity as context and both listeners, the row
        // layout, and the cache service, which may still be null.
        if (episodeList.getAdapter() == null) {
            episodeList.setAdapter(
                    new EpisodeListAdapter(this, this, this, playlist, audioCacheService,
                            R.layout.podcast_list_row_podcast_1620301738_0f21a8c1dc));
        } else {
            EpisodeListAdapter adapter = (EpisodeListAdapter) episodeList.getAdapter();
            if (adapter != null) {
                adapter.setPlaylist(playlist);
                // A null cache service is not pushed, so an adapter keeps the cache it already
                // has.
                if (audioCacheService != null) {
                    adapter.setCache(audioCacheService);
                }
            }
        }
        // Restored on every refresh, so a reload or expansion returns to the position saved by
        // saveState.
        restoreScrollPosition();

        if (playlist != null && audioService != null) {
            // A specific auto-play track plays when the service is preparing, or paused on another
            // playlist; the request is then consumed.
            if (pendingItemIndex()) {
                boolean samePlaylist = playlist.isSameAs(audioService.getPlaylist());
                if (audioService.isPreparing() || (audioService.isPaused() && !samePlaylist)) {
                    playTrack(autoPlayTrack);
                }
                autoPlayTrack = -1;
            } else if (autoPlayPending) {
                // A generic auto-play request starts at track 0 under the same conditions.
                boolean samePlaylist = playlist.isSameAs(audioService.getPlaylist());
                if (audioService.isPreparing() || (audioService.isPaused() && !samePlaylist)) {
                    playTrack(0);
                }
            } else {
                // No auto-play was requested, so the flag reset below is skipped.
                return;
            }
            autoPlayPending = false;
        }
    }

    /**
     * True while an auto-play track from the launch intent is still waiting.
     */
    private boolean pendingItemIndex() {
        return autoPlayTrack >= 0;
    }

    /**
     * The repeat mode given to freshly loaded playlists; it is fixed at OFF.
     */
    private static Playlist.RepeatMode getRepeatMode() {
        return Playlist.RepeatMode.OFF;
    }

    /**
     * Returns SEQUENTIAL. The fallback chain of playlist, then service, then SEQUENTIAL runs only
     * when the starting value is null.
     */
    private Playlist.ShuffleMode getShuffleMode() {
        Playlist.ShuffleMode shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
        if (shuffleMode == null) {
            if (playlist != null) {
                shuffleMode = playlist.shuffleMode;
            } else if (audioService != null) {
                shuffleMode = audioService.getShuffleMode();
            } else {
                shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
            }
        }
        return shuffleMode;
    }

    /**
     * Scrolls to the first visible row saved by saveState, or to row 0 when nothing was saved.
     */
    private void restoreScrollPosition() {
        SharedPreferences prefs = getPreferences(MODE_PRIVATE);
        if (prefs != null) {
            int firstVisiblePosition = prefs.getInt(PrefsKeys.LIST_POSITION, 0);
            if (episodeLayoutManager != null) {
                episodeLayoutManager.scrollToPosition(firstVisiblePosition);
            }
        }
    }

    /**
     * Persists the first fully visible row and, with a playlist, its playback state name and
     * current index, in the activity's private preferences. Nothing is saved until the layout
     * manager exists.
     */
    private void saveState() {
        if (episodeLayoutManager != null) {
            int position = episodeLayoutManager.findFirstCompletelyVisibleItemPosition();
            // -1 means no row is fully visible, as with an empty list, and is stored as 0.
            if (position == -1) {
                position = 0;
            }
            SharedPreferences preferences = this.getPreferences(MODE_PRIVATE);
            if (preferences != null) {
                SharedPreferences.Editor editor = preferences.edit();
                if (editor != null) {
                    editor.putInt(PrefsKeys.LIST_POSITION, position);
                    if (playlist != null) {
                        editor.putString(PrefsKeys.PLAYER_STATE, playlist.playbackState.name());
                        editor.putInt(PrefsKeys.CURRENT_TRACK, playlist.getCurrentIndex());
                    }
                    // commit writes synchronously, so onPause has finished saving before the
                    // activity moves on.
                    editor.commit();
                }
            }
        }
    }

    /**
     * Handles toolbar items. Activity targets are collected in intent and started after the
     * switch, and items not handled here fall through to the base activity.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled = false;
        Intent intent = null;

        switch (item.getItemId()) {
            // Opens the episode screen for the service's current track of this playlist; otherwise
            // a no-current-track toast is shown. The item counts as handled in both cases.
            case R.id.goto_current_track: {
                if (playlist != null && audioService != null) {
                    boolean isSame = playlist.isSameAs(audioService.getPlaylist());
                    int currentTrack = playlist.getCurrentIndex();
                    if (isSame && currentTrack != -1) {
                        intent = new Intent(this, Podcast_1620301738_0f21a8c1dc_Episode.class);
                        // CLEAR_TOP reuses an existing episode screen in the task instead of
                        // stacking another.
                        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                        intent.putExtra("TRACK_INDEX", currentTrack);
                        // The episode screen receives the playlist through the manager rather than
                        // through the intent.
                        Podcast_1620301738_0f21a8c1dc_PlaylistManager.setCurrentPlaylist(playlist);
                        handled = true;
                        break;
                    }
                }
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG)
                        .show();
                handled = true;
                break;
            }

            // Stop goes to the service only when bound, but the item is treated as handled either
            // way.
            case R.id.stop: {
                if (audioService != null) {
                    startService(new Intent(audioService.getStopAction(), null, this,
                            audioService.getClass()));
                }
                handled = true;
                break;
            }

            case R.id.preferences: {
                intent = new Intent(this, PodcastPreferences.class);
                handled = true;
                break;
            }

            // Shares what is playing. With a service track: the now-playing text inside
            // listening_to, unless it is the no-track placeholder, followed by the current item's
            // URI. Without one: the description of the playlist's current item. When both are
            // empty, listening_to with the app name.
            case R.id.share: {
                String message = "";
                if (audioService != null && audioService.hasTrack()) {
                    String title = audioService.getNowPlayingText();
                    // The no_track placeholder is skipped so the share text does not read as
                    // listening to no track.
                    if (title != null && title.length() > 0
                            && !title.equals(getString(R.string.no_track))) {
                        message = getString(R.string.listening_to, title);
                    }
                    AudioItem currentItem = audioService.getCurrentItem();
                    if (currentItem != null) {
                        if (message.length() > 0) {
                            message += " ";
                        }
                        message += currentItem.uri;
                    }
                } else {
                    if (playlist != null && playlist.getCurrentIndex() != -1) {
                        AudioItem currentItem = playlist.getCurrentItem();
                        message = describeItem(currentItem);
                    }
                }
                if (message.length() == 0) {
                    message = getString(R.string.listening_to,
                            ResourceHelper.getAppName(this, accentColor));
                }
                Intent shareIntent = new Intent(Intent.ACTION_SEND);
                shareIntent.setType("text/plain");
                shareIntent.putExtra(Intent.EXTRA_TEXT, message);
                startActivity(shareIntent);

                handled = true;
                break;
            }

            case R.id.shuffle_mode_off: {
                Playlist.ShuffleMode newMode = Playlist.ShuffleMode.SEQUENTIAL;
                break;
            }

            case R.id.shuffle_mode_on: {
                Playlist.ShuffleMode newMode = Playlist.ShuffleMode.SHUFFLE;
                break;
            }

            // Repeat items are handled only with a playlist; without one they fall through to the
            // base activity.
            case R.id.repeat_mode_off:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                    handled = true;
                }
                break;

            case R.id.repeat_mode_all:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    handled = true;
                }
                break;

            case R.id.repeat_mode_single:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    handled = true;
                }
                break;

            case R.id.refresh: {
                // The scroll position is saved first so refreshAdapter can restore it once the
                // expanded list arrives.
                saveState();

                refreshPlaylist();

                getEventName();
                getActivityTitleForAnalytics();
                handled = true;
                break;
            }

            default:
                break;
        }

        if (intent != null) {
            startActivity(intent);
        }

        // Unhandled items, including the shuffle items, go to the base activity.
        return handled ? handled : super.onOptionsItemSelected(item);
    }

    /**
     * Inflates the podcast options menu and adjusts it: Share is pinned as an action with its icon
     * or removed, and Refresh is kept only when needRefreshAction is set. A spinner requested
     * before the menu existed starts now.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater menuInflater = getMenuInflater();
        menuInflater.inflate(R.menu.podcast_list_options_menu, menu);

        if (shareMenuEnabled) {
            MenuItem shareItem = menu.findItem(R.id.share);
            if (shareItem != null) {
                shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (shareItem != null) {
                    shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    shareItem.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        } else {
            menu.removeItem(R.id.share);
        }

        if (needRefreshAction) {
            refreshMenuItem = menu.findItem(R.id.refresh);
            // Picks up a spinner request made while the Refresh item did not exist yet.
            if (refreshSpinnerActive) {
                startRefreshSpinner();
            }
        } else {
            // Without a Refresh item the spinner methods have nothing to expand or collapse.
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }

        // Delegates to the base activity's three-argument overload with the same inflater and
        // menu.
        return super.onCreateOptionsMenu(menuInflater, menu, true);
    }

    /**
     * Shows the refresh progress by expanding the Refresh action view. When the item does not
     * exist yet, refreshSpinnerActive is set so onCreateOptionsMenu can start it later; after a
     * successful expand the flag is false, because nothing is left pending.
     */
    private void startRefreshSpinner() {
        boolean havePending;
        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.expandActionView(refreshMenuItem);
            havePending = false;
        } else {
            havePending = true;
        }
        refreshSpinnerActive = havePending;
    }

    /**
     * Collapses the Refresh action view when present and clears any pending spinner request.
     */
    private void stopRefreshSpinner() {
        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.collapseActionView(refreshMenuItem);
        }

        refreshSpinnerActive = false;
    }

    /**
     * Shows goto_current_track only when the service plays this playlist and its current index is
     * not -1, matching the check onOptionsItemSelected makes.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        boolean prepared;
        MenuItem trackMenuItem = menu.findItem(R.id.goto_current_track);
        if (trackMenuItem != null) {
            boolean gotCurrent = false;
            if (playlist != null && audioService != null) {
                boolean isSame = playlist.isSameAs(audioService.getPlaylist());
                int currentTrack = playlist.getCurrentIndex();
                if (isSame && currentTrack != -1) {
                    gotCurrent = true;
                }
            }
            trackMenuItem.setVisible(gotCurrent);
        }

        prepared = super.onPrepareOptionsMenu(menu);

        return prepared;
    }

    /**
     * Returning from the write-settings screen resumes the pending ringtone action with the
     * storage permission step when the permission was granted, and drops it otherwise.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent intent) {
        if (requestCode == Activities.REQUEST_WRITE_SETTINGS) {
            if (canWriteSettings()) {
                // Both pending fields must be set; a cleared request does nothing even when
                // permission was granted.
                if (pendingPermissionGroup != -1 && pendingPermissionTrack != -1) {
                    requestStoragePermission(pendingPermissionGroup, pendingPermissionTrack);
                }
            } else {
                pendingPermissionGroup = -1;
                pendingPermissionTrack = -1;
            }
        }
        super.onActivityResult(requestCode, resultCode, intent);
    }

    /**
     * Saves list position and playback state each time the activity leaves the foreground.
     */
    @Override
    public void onPause() {
        super.onPause();

        saveState();

        retainingInstance = false;
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    /**
     * Cancels any info fetch and drops the service reference so late callbacks find nothing to act
     * on.
     */
    @Override
    public void onDestroy() {
        if (trackInfoTask != null) {
            trackInfoTask.cancel(true);
            trackInfoTask = null;
        }
        pendingInfoItem = null;
        audioService = null;
        super.onDestroy();
    }

    /**
     * Releases what onStart acquired. In order: the playlist is saved, the reconciliation task is
     * cancelled, the audio service is unbound, the cache is detached from the adapter, a cache
     * save is requested, the cache service is unbound, receivers are unregistered, views are
     * dropped and the spinner is stopped.
     */
    @Override
    public void onStop() {
        super.onStop();

        // Only expandable playlists are saved, and not while the manager is still expanding.
        if (playlistExpandable && !Podcast_1620301738_0f21a8c1dc_PlaylistManager.isExpanding(this)) {
            savePlaylist();
        }

        if (metadataTask != null) {
            metadataTask.cancel(true);
            metadataTask = null;
        }

        // Unbinds when a bind was only requested as well as when it connected.
        if (serviceBound || serviceStarting) {
            unbindService(audioConnection);
            serviceBound = false;
            serviceStarting = false;
        }
        // The adapter stops reading the cache before the service is released below.
        EpisodeListAdapter adapter = (EpisodeListAdapter) episodeList.getAdapter();
        if (adapter != null) {
            adapter.setCache((CacheSnapshot) null);
        }

        // Runs before the field is cleared below, so the save request still receives the bound
        // service.
        AudioCacheService.requestSave(this, audioCacheService);
        // The started cache service is unbound here but not stopped.
        if (cacheBound || cacheStarted) {
            unbindService(cacheConnection);
            cacheBound = false;
            cacheStarted = false;
            audioCacheService = null;
        }

        // Each receiver is unregistered only if onStart registered it, then nulled so the next
        // onStart registers a fresh one.
        if (audioCacheReceiver != null) {
            broadcastManager.unregisterReceiver(audioCacheReceiver);
            audioCacheReceiver = null;
        }

        if (audioServiceReceiver != null) {
            broadcastManager.unregisterReceiver(audioServiceReceiver);
            audioServiceReceiver = null;
        }

        if (ringtoneReceiver != null) {
            broadcastManager.unregisterReceiver(ringtoneReceiver);
            ringtoneReceiver = null;
        }

        if (playlistReceiver != null) {
            broadcastManager.unregisterReceiver(playlistReceiver);
            playlistReceiver = null;
        }

        // Cleared views are looked up again or skipped by their null checks after a restart.
        titleView = null;
        seekBar = null;

        stopRefreshSpinner();
    }

    @Override
    protected void onUserLeaveHint() {
    }

    /**
     * For expandable playlists, returning to the activity refreshes ads and resyncs with the
     * manager: an EXPANDED status triggers a new expansion and SAVED a load with a one-day maximum
     * age. Any other status does nothing here.
     */
    @Override
    protected void onRestart() {
        super.onRestart();

        if (playlistExpandable) {
            AdManager.refresh();

            PlaylistStatus status = Podcast_1620301738_0f21a8c1dc_PlaylistManager.readStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                refreshPlaylist();
            } else if (status == PlaylistStatus.SAVED) {
                loadPlaylist(DateUtils.DAY_IN_MILLIS);
            }
        }
    }

    /**
     * Sets up the list, restores dialog and spinner state from the bundle, reads the auto-play
     * request and chooses the playlist source. When the manager is idle, an expandable playlist is
     * requested from it and a fixed one is built from resources and shown at once. When it is
     * busy, the next broadcast delivers the list.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Must be set before onStart registers receivers with it.
        broadcastManager = LocalBroadcastManager.getInstance(this);

        setToolbarTitle(R.string.Podcast_1620301738_0f21a8c1dc_activity_title);

        episodeList = (RecyclerView) findViewById(R.id.recycler);
        // Rows do not change the recycler's own size, so setHasFixedSize lets it skip relayout
        // when the adapter changes.
        episodeList.setHasFixedSize(true);
        episodeLayoutManager = new LinearLayoutManager(this);
        episodeList.setLayoutManager(episodeLayoutManager);

        // The theme colour is read only while unset.
        if (accentColor == -1) {
            accentColor = ResourceHelper.getThemeColor(this);
        }
        boolean gettingTrackInfo = false;
        if (savedInstanceState != null) {
            showingTrackInfo = savedInstanceState
                    .getBoolean(BundleKeys.SHOWING_TRACK_INFO);
            // Info counts as in progress when the dialog was showing or a fetch was interrupted
            // with its item saved.
            gettingTrackInfo = showingTrackInfo;
            lastBadHtml = savedInstanceState.getString(BundleKeys.LAST_BAD7_HTML);
            pendingInfoItem = (AudioItem) savedInstanceState.getParcelable(BundleKeys.GETTING_TRACK_INFO);
            if (pendingInfoItem != null) {
                gettingTrackInfo = true;
            }
            trackInfoTitle = savedInstanceState.getString(BundleKeys.TRACK_INFO_TITLE);
            trackInfoAlbum = savedInstanceState.getString(BundleKeys.TRACK_INFO_ALBUM);
            trackInfoArtist = savedInstanceState.getString(BundleKeys.TRACK_INFO_ARTIST);
            trackInfoYear = savedInstanceState
                    .getString(BundleKeys.TRACK_INFO_YEAR);
            trackInfoShoutcast = savedInstanceState.getString(BundleKeys.TRACK_INFO_SHOUTCAST);
            trackInfoDescription = savedInstanceState
                    .getString(BundleKeys.TRACK_INFO_DESCRIPTION);
            trackInfoScrollY = savedInstanceState.getInt(BundleKeys.TRACK_INFO_SCROLL_Y, 0);
            statusText = savedInstanceState.getString(BundleKeys.STATUS_TEXT);
            // Only a saved text replaces the title; a null one leaves the layout's text.
            if (statusText != null) {
                setTrackTitle(statusText);
            }
            // Spinner, Refresh item and expandable flags come back from the bundle so the toolbar
            // matches the previous instance.
            refreshSpinnerActive = savedInstanceState.getBoolean(BundleKeys.REFRESH_SPINNER_ACTIVE);
            needRefreshAction = savedInstanceState.getBoolean(BundleKeys.NEED_REFRESH_ACTION);
            playlistExpandable = savedInstanceState.getBoolean(BundleKeys.PLAYLIST_IS_EXPANDABLE);
        }

        Intent intent = getIntent();
        if (intent != null) {
            // -1 when the launch intent has no auto-play track.
            autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
            intent.getBooleanExtra("fromNotification", false);
        }
        // Reset on every creation, so only the launch intent's track can trigger auto-play here.
        autoPlayPending = false;

        // The manager is checked first, so a load or expansion already underway is not duplicated.
        if (!Podcast_1620301738_0f21a8c1dc_PlaylistManager.isLoadingOrExpanding(this)) {
            playlistExpandable = Playlist.isExpandable(this,
                    R.array.Podcast_1620301738_0f21a8c1dc_track_types, R.array.Podcast_1620301738_0f21a8c1dc_track_files);
            if (playlistExpandable) {
                // Special playlist, get it from the playlist manager
                needRefreshAction = true;

                long maxAgeMilliseconds;
                // Without track info involved, a saved list up to a day old is requested;
                // otherwise 0 is passed as the maximum age.
                if (!showingTrackInfo && !gettingTrackInfo) {
                    maxAgeMilliseconds = DateUtils.DAY_IN_MILLIS;
                } else {
                    maxAgeMilliseconds = 0;
                }

                loadPlaylist(maxAgeMilliseconds);
            } else {
                // Fixed playlist, built from resources
                Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
                // Same key and modes as refreshPlaylist uses, so the fixed list and an expanded
                // one describe the same playlist.
                builder.key = "Podcast_1620301738_0f21a8c1dc/podcast_playlist_13";
                Playlist.PlaylistBuilder resourceBuilder = builder.withResources(this,
                        R.array.Podcast_1620301738_0f21a8c1dc_track_files,
                        R.array.Podcast_1620301738_0f21a8c1dc_track_titles,
                        R.array.Podcast_1620301738_0f21a8c1dc_track_descriptions,
                        R.array.Podcast_1620301738_0f21a8c1dc_track_types);
                resourceBuilder.expandMode = Playlist.ExpandMode.MANUAL;
                resourceBuilder.shuffleMode = getShuffleMode();
                resourceBuilder.repeatMode = Playlist.RepeatMode.OFF;
                resourceBuilder.itemClassName = "com.LanmeRo.Best.Podcast_1620301738_0f21a8c1dc_Episode";
                playlist = resourceBuilder.build();
                // A fixed list needs no broadcast, so the adapter is filled right away.
                refreshAdapter();
            }
        } else {
            // On a first launch the flags are computed; after recreation they were already
            // restored from the bundle.
            if (savedInstanceState == null) {
                playlistExpandable = Playlist.isExpandable(this,
                        R.array.Podcast_1620301738_0f21a8c1dc_track_types, R.array.Podcast_1620301738_0f21a8c1dc_track_files);
                needRefreshAction = playlistExpandable;
            }

            // A save or expansion in progress shows the spinner until its broadcast arrives.
            if (Podcast_1620301738_0f21a8c1dc_PlaylistManager.isSavingOrExpanding(this)) {
                startRefreshSpinner();
            }
        }

        // Hardware volume keys adjust music volume on this screen.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        LinearLayout adLayout = (LinearLayout) findViewById(R.id.contentAdLayout);
        AdManager.loadBanner(this, adLayout);

        // The rotation is read from the default display at the end of creation.
        Display display = ((WindowManager) getSystemService(WINDOW_SERVICE)).getDefaultDisplay();
        if (display != null) {
            displayRotation = display.getRotation();
        }
    }

    /**
     * Saves the info dialog state, an interrupted info fetch, the spinner and Refresh flags and
     * the title text, so onCreate can rebuild them under the same keys.
     */
    @Override
    public void onSaveInstanceState(Bundle savedInstanceState) {
        super.onSaveInstanceState(savedInstanceState);

        // Stored only when a fetch is in flight; onCreate treats its presence as a fetch to
        // resume.
        if (pendingInfoItem != null) {
            savedInstanceState.putParcelable(BundleKeys.GETTING_TRACK_INFO, pendingInfoItem);
        }

        savedInstanceState.putString(BundleKeys.LAST_BAD7_HTML, lastBadHtml);
        savedInstanceState.putBoolean(BundleKeys.SHOWING_TRACK_INFO, showingTrackInfo);

        // The scroll offset is read from the live dialog only while it is showing; otherwise the
        // stored offset keeps its last value and is not saved.
        if (showingTrackInfo && trackInfoView != null) {
            View scrollView = trackInfoView.findViewById(R.id.scrollview);
            if (scrollView != null) {
                trackInfoScrollY = scrollView.getScrollY();
                savedInstanceState.putInt(BundleKeys.TRACK_INFO_SCROLL_Y, trackInfoScrollY);
            }
        }
        savedInstanceState.putString(BundleKeys.TRACK_INFO_TITLE, trackInfoTitle);
        savedInstanceState.putString(BundleKeys.TRACK_INFO_ALBUM, trackInfoAlbum);
        savedInstanceState.putString(BundleKeys.TRACK_INFO_ARTIST, trackInfoArtist);
        savedInstanceState.putString(BundleKeys.TRACK_INFO_YEAR, trackInfoYear);
        savedInstanceState.putString(BundleKeys.TRACK_INFO_SHOUTCAST, trackInfoShoutcast);
        savedInstanceState.putString(BundleKeys.TRACK_INFO_DESCRIPTION, trackInfoDescription);
        savedInstanceState.putBoolean(BundleKeys.REFRESH_SPINNER_ACTIVE, refreshSpinnerActive);
        savedInstanceState.putBoolean(BundleKeys.NEED_REFRESH_ACTION, needRefreshAction);
        savedInstanceState.putBoolean(BundleKeys.PLAYLIST_IS_EXPANDABLE, playlistExpandable);
        savedInstanceState.putString(BundleKeys.STATUS_TEXT, statusText);
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    /**
     * Marks that the instance is retained for a configuration change; onPause resets the flag.
     */
    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        retainingInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    /**
     * Bundle keys shared by onSaveInstanceState and onCreate; each save key must match its read
     * key for state to survive recreation.
     */
    private static class BundleKeys {
        public static final String SHOWING_TRACK_INFO = "ShowingTrackInfo";
        public static final String LAST_BAD7_HTML = "LastBad7Html";
        public static final String GETTING_TRACK_INFO = "GettingTrackInfo";
        public static final String TRACK_INFO_TITLE = "TrackInfoTitle";
        public static final String TRACK_INFO_ALBUM = "TrackInfoAlbum";
        public static final String TRACK_INFO_ARTIST = "TrackInfoArtist";
        public static final String TRACK_INFO_YEAR = "TrackInfoYear";
        public static final String TRACK_INFO_SHOUTCAST = "TrackInfoShoutcast";
        public static final String TRACK_INFO_DESCRIPTION = "TrackInfoDescription";
        public static final String TRACK_INFO_SCROLL_Y = "TrackInfoScrollY";
        public static final String REFRESH_SPINNER_ACTIVE = "StartProgressWhenActionReady";
        public static final String NEED_REFRESH_ACTION = "NeedRefreshAction";
        public static final String PLAYLIST_IS_EXPANDABLE = "PlaylistIsExpandable";
        public static final String STATUS_TEXT = "StatusText";
    }

    /**
     * Binds the audio service with a START action unless already bound or binding. It starts and
     * binds the cache service, or reloads its files if already bound, and registers the four
     * receivers that onStop unregisters.
     */
    @Override
    public void onStart() {
        super.onStart();

        // Read from PodcastPreferences on every start so a change made in preferences applies when
        // the user returns.
        playerType = PodcastPreferences.getPlayerType(this);

        // Prevents a second bind when onStop did not run between starts.
        if (!serviceBound && !serviceStarting) {
            serviceStarting = true;
            Intent intent = new Intent("com.LanmeRo.Best.audio.action.START", null, this,
                    AudioService.class);
            intent.putExtra("com.LanmeRo.Best.extra.PLAYER_TYPE", 2);
            bindService(intent, audioConnection, Context.BIND_AUTO_CREATE);
        }

        if (!cacheBound && !cacheStarted) {
            // The cache service is both started and bound, so it keeps running after onStop
            // unbinds it.
            cacheStarted = true;
            Intent intent = new Intent("com.LanmeRo.Best.AudioCache.action.START", null,
                    getApplicationContext(), AudioCacheService.class);
            startService(intent);
            // BIND_IMPORTANT asks the system to treat the cache service as important to this
            // client when ranking processes.
            bindService(intent, cacheConnection,
                    Context.BIND_AUTO_CREATE | Context.BIND_IMPORTANT);
        } else {
            // An already bound cache service is told again which cache files belong to this
            // screen.
            if (cacheBound && audioCacheService != null) {
                audioCacheService.preload("audio_cache.dat");
                audioCacheService.setCurrentFile("Podcast_1620301738_0f21a8c1dc_cache.dat");
            }
        }
        // Registered only while null; onStop unregisters and nulls it, so each start gets exactly
        // one registration.
        if (audioCacheReceiver == null) {
            IntentFilter filter = new IntentFilter("com.LanmeRo.Best.AudioCache.broadcast.DOWNLOADED");
            filter.addAction("com.LanmeRo.Best.AudioCache.broadcast.STATUS_CHANGE");
            filter.addAction("com.LanmeRo.Best.AudioCache.broadcast.ALREADY_IN_CACHE");
            filter.addAction("com.LanmeRo.Best.AudioCache.broadcast.DELETED");
            filter.addAction("com.LanmeRo.Best.AudioCache.broadcast.LOADED");
            filter.addAction("com.LanmeRo.Best.AudioCache.broadcast.CANCELLED");
            filter.addAction("com.LanmeRo.Best.AudioCache.broadcast.ERROR");
            // Local broadcasts here use the default category, matching the filters below.
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            audioCacheReceiver = new AudioCacheServiceReceiver();
            if (audioCacheReceiver != null) {
                broadcastManager.registerReceiver(audioCacheReceiver, filter);
            }
        }

        // Listens for the five playback broadcasts handled by AudioServiceReceiver.
        if (audioServiceReceiver == null) {
            IntentFilter filter = new IntentFilter("com.LanmeRo.Best.broadcast.STATE_CHANGED");
            filter.addAction("com.LanmeRo.Best.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.LanmeRo.Best.broadcast.POSITION_CHANGED");
            filter.addAction("com.LanmeRo.Best.broadcast.TRACK_CHANGED");
            filter.addAction("com.LanmeRo.Best.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            audioServiceReceiver = new AudioServiceReceiver();
            if (audioServiceReceiver != null) {
                broadcastManager.registerReceiver(audioServiceReceiver, filter);
            }
        }

        // Listens for the ringtone service's success and error results.
        if (ringtoneReceiver == null) {
            IntentFilter filter = new IntentFilter(
                    "com.LanmeRo.Best.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.LanmeRo.Best.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            ringtoneReceiver = new SetRingtoneReceiver();
            if (ringtoneReceiver != null) {
                broadcastManager.registerReceiver(ringtoneReceiver, filter);
            }
        }
        // Listens for the playlist manager's load, expansion, save and error results for this
        // podcast.
        if (playlistReceiver == null) {
            IntentFilter filter = new IntentFilter(
                    "com.LanmeRo.Best.Podcast_1620301738_0f21a8c1dc.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.LanmeRo.Best.Podcast_1620301738_0f21a8c1dc.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.LanmeRo.Best.Podcast_1620301738_0f21a8c1dc.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.LanmeRo.Best.Podcast_1620301738_0f21a8c1dc.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.LanmeRo.Best.Podcast_1620301738_0f21a8c1dc.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            playlistReceiver = new PlaylistManagerReceiver();
            if (playlistReceiver != null) {
                broadcastManager.registerReceiver(playlistReceiver, filter);
            }
        }
    }

    /**
     * Creates the two managed dialogs. The info dialog keeps its inflated view in trackInfoView
     * for onPrepareDialog, and its OK and cancel clear showingTrackInfo. The progress dialog is
     * indeterminate, and cancelling it stops the running info fetch.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog;
        switch (id) {
            case DialogIds.SHOW_TRACK_INFO: {
                // Inflated without a parent because the dialog supplies its own container.
                trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info,
                        null);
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
            }

            // The progress dialog is only a waiting indicator; the fetch itself starts in
            // onPrepareDialog.
            case DialogIds.SHOUTCAST_INFO: {
                ProgressDialog progress = new ProgressDialog(this);
                dialog = progress;
                progress.setMessage(getString(R.string.getting_track_info));
                progress.setIndeterminate(true);
                progress.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        // Only a running task is cancelled; cancelling the progress dialog with no
                        // task leaves the state as it is.
                        if (trackInfoTask != null) {
                            trackInfoTask.cancel(true);
                            trackInfoTask = null;
                            pendingInfoItem = null;
                            removeDialog(DialogIds.SHOUTCAST_INFO);
                        }
                    }
                });

                break;
            }

            default:
                dialog = super.onCreateDialog(id);
                break;
        }

        return dialog;
    }

    /**
     * Runs before each showing. For the info dialog it fills the title and five optional sections
     * from the trackInfo fields; for the progress dialog it starts the info fetch for
     * pendingInfoItem.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        switch (id) {
            case DialogIds.SHOW_TRACK_INFO: {
                // Sections are filled only while the dialog should be showing and its view exists.
                if (showingTrackInfo && trackInfoView != null) {
                    TextView titleText = (TextView) trackInfoView.findViewById(R.id.title_text);
                    if (titleText != null) {
                        // An empty or missing title is replaced by the track_has_no_title text.
                        titleText.setText(trackInfoTitle != null && trackInfoTitle.length() > 0 ? trackInfoTitle
                                : getString(R.string.track_has_no_title));
                    }

                    View heading;
                    View line;
                    TextView text;
                    // Each optional section is a heading, a divider and a text; all three are
                    // shown with a non-empty value and removed with GONE otherwise, so an empty
                    // section takes no space.
                    heading = trackInfoView.findViewById(R.id.artist_heading);
                    line = trackInfoView.findViewById(R.id.artist_line);
                    text = (TextView) trackInfoView.findViewById(R.id.artist_text);
                    if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
                        if (heading != null) {
                            heading.setVisibility(View.VISIBLE);
                        }
                        if (line != null) {
                            line.setVisibility(View.VISIBLE);
                        }
                        if (text != null) {
                            text.setText(trackInfoArtist);
                            text.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (heading != null) {
                            heading.setVisibility(View.GONE);
                        }
                        if (line != null) {
                            line.setVisibility(View.GONE);
                        }
                        if (text != null) {
                            text.setVisibility(View.GONE);
                        }
                    }

                    heading = trackInfoView.findViewById(R.id.album_heading);
                    line = trackInfoView.findViewById(R.id.album_line);
                    text = (TextView) trackInfoView.findViewById(R.id.album_text);
                    if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
                        if (heading != null) {
                            heading.setVisibility(View.VISIBLE);
                        }
                        if (line != null) {
                            line.setVisibility(View.VISIBLE);
                        }
                        if (text != null) {
                            text.setText(trackInfoAlbum);
                            text.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (heading != null) {
                            heading.setVisibility(View.GONE);
                        }
                        if (line != null) {
                            line.setVisibility(View.GONE);
                        }
                        if (text != null) {
                            text.setVisibility(View.GONE);
                        }
                    }

                    heading = trackInfoView.findViewById(R.id.year_heading);
                    line = trackInfoView.findViewById(R.id.year_line);
                    text = (TextView) trackInfoView.findViewById(R.id.year_text);
                    if (trackInfoYear != null && trackInfoYear.length() > 0) {
                        if (heading != null) {
                            heading.setVisibility(View.VISIBLE);
                        }
                        if (line != null) {
                            line.setVisibility(View.VISIBLE);
                        }
                        if (text != null) {
                            text.setText(trackInfoYear);
                            text.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (heading != null) {
                            heading.setVisibility(View.GONE);
                        }
                        if (line != null) {
                            line.setVisibility(View.GONE);
                        }
                        if (text != null) {
                            text.setVisibility(View.GONE);
                        }
                    }

                    heading = trackInfoView.findViewById(R.id.shoutcast_heading);
                    line = trackInfoView.findViewById(R.id.shoutcast_line);
                    text = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
                    if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
                        if (heading != null) {
                            heading.setVisibility(View.VISIBLE);
                        }
                        if (line != null) {
                            line.setVisibility(View.VISIBLE);
                        }
                        if (text != null) {
                            text.setText(trackInfoShoutcast);
                            text.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (heading != null) {
                            heading.setVisibility(View.GONE);
                        }
                        if (line != null) {
                            line.setVisibility(View.GONE);
                        }
                        if (text != null) {
                            text.setVisibility(View.GONE);
                        }
                    }

                    heading = trackInfoView.findViewById(R.id.description_heading);
                    line = trackInfoView.findViewById(R.id.description_line);
                    text = (TextView) trackInfoView.findViewById(R.id.description_text);
                    if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
                        if (heading != null) {
                            heading.setVisibility(View.VISIBLE);
                        }
                        if (line != null) {
                            line.setVisibility(View.VISIBLE);
                        }
                        if (text != null) {
                            text.setText(trackInfoDescription);
                            text.setVisibility(View.VISIBLE);

                            // Only the description section restores scrolling, so the saved offset
                            // is applied only when a description is present.
                            final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
                            if (scrollView != null) {
                                // Posted so the scroll runs after the new text is laid out;
                                // scrolling earlier would be clamped to the old content height.
                                scrollView.post(new Runnable() {

                                    @Override
                                    public void run() {
                                        scrollView.scrollTo(0, trackInfoScrollY);
                                    }
                                });
                            }
                        }
                    } else {
                        if (heading != null) {
                            heading.setVisibility(View.GONE);
                        }
                        if (line != null) {
                            line.setVisibility(View.GONE);
                        }
                        if (text != null) {
                            text.setVisibility(View.GONE);
                        }
                    }
                }
                break;
            }

            // Starts the info fetch for pendingInfoItem. Live streams query their status page
            // unless the URL is the last one that failed. Assets are read through a file
            // descriptor, and other items through a remote tag reader. Every path ends with the
            // progress dialog being removed.
            case DialogIds.SHOUTCAST_INFO: {
                final AudioItem item = pendingInfoItem;
                if (item != null) {
                    // Live streams get station details instead of file tags.
                    if (item.type.isLiveStream()) {
                        // A stream whose URL last failed with codes -3 or -1 skips the network
                        // request and shows no station details.
                        if (isNewBadHtml(item.uri)) {
                            pendingInfoItem = item;
                            StreamInfoTask.DownloadListener listener = new StreamInfoTask.DownloadListener() {
                                @Override
                                public void onStationInfo(StationInfo result) {
                                    showTrackInfo(item, result);
                                }

                                @Override
                                public void onError(String url, int code) {
                                    // Codes -3 and -1: the stream has no usable status page.
                                    if (code == -3 || code == -1)
                                        lastBadHtml = url;
                                }
                            };
                            // The task is stored so dialog cancellation and onDestroy can cancel
                            // it.
                            StreamInfoTask streamTask = new StreamInfoTask(listener);
                            trackInfoTask = streamTask;
                            streamTask.execute(new String[] { item.uri });
                        } else {
                            // Empty station info leaves only the title and description in the
                            // dialog.
                            showTrackInfo(item, StationInfo.empty());
                        }
                    } else {
                        pendingInfoItem = item;

                        // Shared by the asset and remote readers: removes the progress dialog,
                        // clears the fetch state and opens the info dialog with the item's title
                        // and description plus the tag values.
                        TrackInfoCallback listener = new TrackInfoCallback() {
                            @Override
                            public void onTrackInfo(TrackInfo result) {
                                // The file's tags fill artist, album and year; without tags they stay empty.
                                removeDialog(DialogIds.SHOUTCAST_INFO);
                                trackInfoTask = null;
                                pendingInfoItem = null;
                                trackInfoTitle = item.title;
                                // A null result leaves artist, album and year empty, which hides
                                // those sections.
                                trackInfoArtist = result != null ? result.artist : "";
                                trackInfoAlbum = result != null ? result.album : "";
                                trackInfoYear = result != null ? result.year : "";
                                trackInfoShoutcast = "";
                                trackInfoDescription = item.description;
                                trackInfoScrollY = 0;
                                showingTrackInfo = true;
                                showDialog(DialogIds.SHOW_TRACK_INFO);
                            }
                        };

                        // Bundled assets are read from the app's assets; other items are fetched
                        // by URI.
                        if (item.isAsset()) {
                            AssetInfoTask assetTask = new AssetInfoTask(listener);
                            trackInfoTask = assetTask;

                            try {
                                String uri = item.uri;
                                String folder = playlist != null ? playlist.folder : null;
                                // A non-empty playlist folder is prefixed to the asset path:
                                // folder "audio" and URI "ep1.mp3" open "audio/ep1.mp3".
                                if (folder != null && !"".equals(folder)) {
                                    uri = folder + "/" + uri;
                                }
                                // openFd can throw IOException, for example when the asset is
                                // stored compressed or is missing; the catch below handles that.
                                assetTask.execute(new AssetFileDescriptor[] { getAssets().openFd(uri) });
                            } catch (IOException e) {
                                e.printStackTrace();
                                // On failure the fetch state is cleared and the progress dialog is
                                // removed on the next main-thread turn, with the item's URI shown
                                // as the title.
                                trackInfoTask = null;
                                pendingInfoItem = null;
                                if (handler != null) {
                                    handler.post(new Runnable() {

                                        @Override
                                        public void run() {
                                            removeDialog(DialogIds.SHOUTCAST_INFO);
                                            setTrackTitle(item.uri);
                                        }
                                    });
                                }
                            }
                        } else {
                            // Non-asset files go to the remote tag reader with the item's URI.
                            RemoteInfoTask remoteTask = new RemoteInfoTask(listener);
                            trackInfoTask = remoteTask;
                            remoteTask.execute(new String[] { item.uri });
                        }
                    }
                } else {
                    // Without an item there is nothing to fetch; the removal is posted so it runs
                    // after this preparation returns.
                    if (handler != null) {
                        handler.post(new Runnable() {

                            @Override
                            public void run() {
                                removeDialog(DialogIds.SHOUTCAST_INFO);
                            }
                        });
                    }
                }
                break;
            }
        }
    }

    /**
     * Keeps the toolbar primary colour unless the reported value is -1; the accent parameter is
     * not stored here.
     */
    @Override
    protected void onToolbarSwatchReady(int primaryColor, int accentColor) {
        if (primaryColor != -1) {
            toolbarColor = primaryColor;
        }
    }

    /**
     * Opens the episode screen for the clicked row after an interstitial ad. The playlist is
     * handed over through the manager and the index through the intent.
     */
    @Override
    public final void onTrackClick(int position) {
        // Negative positions, such as RecyclerView's NO_POSITION of -1, are ignored.
        if (position < 0) {
            return;
        }

        Intent intent = new Intent(this, Podcast_1620301738_0f21a8c1dc_Episode.class);
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        intent.putExtra("TRACK_INDEX", position);
        Podcast_1620301738_0f21a8c1dc_PlaylistManager.setCurrentPlaylist(playlist);
        // ActivityLauncher starts the prepared intent once the ad flow lets it.
        AdManager.showInterstitial(this, new ActivityLauncher(this, intent));
    }

    /**
     * Loads the banner into the same container as onCreate once the base activity signals delayed
     * ad loading.
     */
    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        AdManager.loadBanner(this,
                (LinearLayout) findViewById(R.id.contentAdLayout));
    }

    /**
     * Fills a row's context menu. Each entry's group id names the action and its item id is the
     * track index, which onContextItemSelected decodes. Remote items not yet available get
     * download, stream and control entries; available items get play, control and delete entries.
     * Info is always added, and Share when enabled.
     */
    @Override
    public final void populateContextMenu(ContextMenu menu, int trackIndex) {
        // Invalid indexes get no menu entries at all.
        if (playlist != null && playlist.isValidIndex(trackIndex)) {
            AudioItem item = playlist.getItem(trackIndex);
            if (item != null) {
                menu.setHeaderTitle(item.title);
            } else {
                // A row whose item cannot be read still gets a generic header.
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }

            // Without a bound cache service only Info and Share are offered.
            if (audioCacheService != null) {
                // This branch covers remote items the cache cannot play locally yet.
                if (item != null && item.isRemote() && !item.isLocal()
                        && !audioCacheService.isAvailable(item.uri)) {
                    if (downloadMenuEnabled) {
                        CacheItem.CacheState status = audioCacheService.getStatus(item.uri);
                        // Downloading is offered only when no download is queued, running or
                        // finished and the track is not playing from cache.
                        boolean canDownload = status != CacheItem.CacheState.QUEUED
                                && status != CacheItem.CacheState.DOWNLOADING
                                && status != CacheItem.CacheState.DOWNLOADED
                                && status != CacheItem.CacheState.PLAYING;
                        if (canDownload) {
                            // Download-and-play is also hidden while the track is streaming,
                            // leaving plain Download.
                            if (audioCacheService.getStatus(item.uri) != CacheItem.CacheState.STREAMING) {
                                menu.add(MenuGroups.DOWNLOAD_AND_PLAY, trackIndex, 0,
                                        R.string.audio_context_menu_download_and_play);
                            }
                            menu.add(MenuGroups.DOWNLOAD, trackIndex, 0,
                                    R.string.audio_context_menu_download);
                        }
                    }
                    // Cancel appears only while a download is running.
                    boolean stopDownload = audioCacheService.getStatus(item.uri)
                            == CacheItem.CacheState.DOWNLOADING;
                    if (stopDownload) {
                        menu.add(MenuGroups.CANCEL_DOWNLOAD, trackIndex, 0,
                                R.string.audio_context_menu_cancel_download);
                    }
                    CacheItem.CacheState streamStatus = audioCacheService.getStatus(item.uri);
                    // Streaming is offered unless the track is already streaming, downloading,
                    // downloaded or playing.
                    boolean canStream = streamStatus != CacheItem.CacheState.STREAMING
                            && streamStatus != CacheItem.CacheState.DOWNLOADING
                            && streamStatus != CacheItem.CacheState.DOWNLOADED
                            && streamStatus != CacheItem.CacheState.PLAYING;
                    if (canStream) {
                        menu.add(MenuGroups.STREAM, trackIndex, 0,
                                R.string.audio_context_menu_stream);
                    }
                    boolean isSame = audioService != null
                            && playlist.isSameAs(audioService.getPlaylist());
                    // Pause and stop apply only to this playlist's current track in the service.
                    boolean isCurrentTrack = isSame && playlist.isCurrentIndex(trackIndex);
                    // Pause needs the track to be playing; stop and rewind also accept paused.
                    if (isCurrentTrack && audioService.isPlaying()) {
                        menu.add(MenuGroups.PAUSE, trackIndex, 0,
                                R.string.audio_context_menu_pause);
                    }
                    if (isCurrentTrack && (audioService.isPlaying() || audioService.isPaused())) {
                        menu.add(MenuGroups.STOP, trackIndex, 0,
                                R.string.audio_context_menu_stop);
                        // Rewind is offered only once playback has moved past position 0.
                        if (audioService != null && audioService.getPosition() > 0) {
                            menu.add(MenuGroups.REWIND, trackIndex, 0,
                                    R.string.audio_context_menu_rewind);
                        }
                    } else {
                        // A track other than the current one can still be rewound when the cache
                        // holds a saved position above 0.
                        if (audioCacheService.getProgress(item.uri) > 0) {
                            menu.add(MenuGroups.REWIND, trackIndex, 0,
                                    R.string.audio_context_menu_rewind);
                        }
                    }
                } else {
                    // This branch covers local or already available items.
                    boolean isSame = audioService != null
                            && playlist.isSameAs(audioService.getPlaylist());
                    boolean isCurrentTrack = isSame && playlist.isCurrentIndex(trackIndex);
                    // Uses the playlist's stored playback state rather than asking the service.
                    AudioService.PlaybackState playbackState = playlist.playbackState;
                    // Play is hidden only for the current track while it is Playing.
                    if (!isCurrentTrack || playbackState != AudioService.PlaybackState.Playing) {
                        menu.add(MenuGroups.PLAY, trackIndex, 0,
                                R.string.audio_context_menu_play);
                    }
                    if (isCurrentTrack) {
                        // Preparing counts as playing for pause, so a track still buffering can be
                        // paused.
                        if (playbackState == AudioService.PlaybackState.Playing
                                || playbackState == AudioService.PlaybackState.Preparing) {
                            menu.add(MenuGroups.PAUSE, trackIndex, 0,
                                    R.string.audio_context_menu_pause);
                        }
                        // Any state but Stopped offers Stop for the current track.
                        if (playbackState != AudioService.PlaybackState.Stopped) {
                            menu.add(MenuGroups.STOP, trackIndex, 0,
                                    R.string.audio_context_menu_stop);
                        }
                        if (audioService != null && audioService.getPosition() > 0) {
                            menu.add(MenuGroups.REWIND, trackIndex, 0,
                                    R.string.audio_context_menu_rewind);
                        }
                    } else {
                        if (audioCacheService.getProgress(item.uri) > 0) {
                            menu.add(MenuGroups.REWIND, trackIndex, 0,
                                    R.string.audio_context_menu_rewind);
                        }
                    }

                    // Delete appears only for items the cache holds.
                    if (item != null && audioCacheService.isAvailable(item.uri)) {
                        menu.add(MenuGroups.DELETE, trackIndex, 0,
                                R.string.audio_context_menu_delete);
                    }
                }
            }

            // Group 6 is the track info that onContextItemSelected handles.
            menu.add(MenuGroups.INFO, trackIndex, 0, R.string.audio_context_menu_track_info);
            // Share is added after Info, so it is listed last.
            if (shareEnabled) {
                menu.add(MenuGroups.SHARE, trackIndex, 0, R.string.audio_context_menu_share);
            }
        }
    }

    /**
     * Runs a context menu choice. The item id is the track index and the group id is the action.
     * Service intents built by a case are started after the switch, and any recognised group
     * returns true. Unknown groups and an item id of -1 go to the base activity.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item) {
        boolean handled;
        int trackIndex = item.getItemId();
        if (trackIndex != -1) {
            int menuGroup = item.getGroupId();
            Intent intent = null;
            switch (menuGroup) {
                // Playing and streaming both use playTrack; the play intent also carries any saved
                // cache position to resume from.
                case MenuGroups.PLAY: {
                    playTrack(trackIndex);
                    getEventName();
                    getActivityTitleForAnalytics();
                    break;
                }

                // Pause and stop are sent only when the track is this playlist's current track in
                // the service; otherwise nothing is sent but the item is still handled.
                case MenuGroups.PAUSE: {
                    if (audioService != null && playlist != null
                            && playlist.isSameAs(audioService.getPlaylist())
                            && playlist.isCurrentIndex(trackIndex)) {
                        audioService.playerType = 2;
                        audioService.setActive(true);
                        intent = new Intent(audioService.getPauseAction(), null,
                                this, audioService.getClass());
                    }
                    break;
                }

                case MenuGroups.STOP: {
                    if (audioService != null && playlist != null
                            && playlist.isSameAs(audioService.getPlaylist())
                            && playlist.isCurrentIndex(trackIndex)) {
                        audioService.playerType = 2;
                        audioService.setActive(true);
                        intent = new Intent(audioService.getStopAction(), null,
                                this, audioService.getClass());
                    }
                    break;
                }

                // Rewinding the current track seeks the service to 0 and clears its saved cache
                // position; for another track only the saved position is cleared. The list is
                // redrawn when either happened.
                case MenuGroups.REWIND: {
                    boolean didReset = false;
                    if (audioService != null && playlist != null) {
                        boolean isSame = playlist.isSameAs(audioService.getPlaylist())
                                && playlist.isCurrentIndex(trackIndex);
                        if (isSame) {
                            audioService.playerType = 2;
                            audioService.setActive(true);
                            // Seeking alone would leave the cache's stored progress, so it is
                            // reset as well.
                            audioService.seekTo(0);
                            if (audioCacheService != null) {
                                audioCacheService.setProgress(playlist.getUri(trackIndex), 0);
                            }
                            didReset = true;
                        } else {
                            // Without a cache service nothing is reset for a non-current track,
                            // and the list is not redrawn.
                            if (audioCacheService != null) {
                                audioCacheService.setProgress(playlist.getUri(trackIndex), 0);
                                didReset = true;
                            }
                        }
                        if (didReset) {
                            RecyclerView.Adapter adapter = episodeList.getAdapter();
                            if (adapter != null) {
                                adapter.notifyDataSetChanged();
                            }
                        }
                    }
                    break;
                }

                case MenuGroups.STREAM:
                    playTrack(trackIndex);
                    getEventName();
                    getActivityTitleForAnalytics();
                    break;

                // Remote non-live items are downloaded without autoplay: directly when the cache
                // service is bound, otherwise by an intent started after the switch.
                case MenuGroups.DOWNLOAD:
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(trackIndex);
                        if (audioItem != null && audioItem.isRemote()
                                && !audioItem.type.isLiveStream()) {
                            if (audioCacheService == null) {
                                intent = new Intent("com.LanmeRo.Best.AudioCache.action.DOWNLOAD", null,
                                        getApplicationContext(), AudioCacheService.class);
                                intent.putExtra("com.LanmeRo.Best.extra.FROM_URI", audioItem.uri);
                                intent.putExtra("com.LanmeRo.Best.extra.AUTOPLAY", false);
                            } else {
                                audioCacheService.startDownload(audioItem.uri, false);
                            }
                        }
                    }
                    break;

                // Downloads and then plays through a pending play intent. A fresh request code
                // keeps concurrent downloads from sharing one pending intent.
                case MenuGroups.DOWNLOAD_AND_PLAY:
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(trackIndex);
                        if (audioItem != null && audioItem.isRemote()
                                && !audioItem.type.isLiveStream()) {
                            int requestCode = RequestCodes.next();
                            PendingIntent pending = createPlayPendingIntent(this, playlist, trackIndex,
                                    audioItem.title, requestCode);
                            if (pending != null) {
                                // A bound cache service queues the download with the pending
                                // intent; otherwise a DOWNLOAD intent carries AUTOPLAY and the
                                // pending intent.
                                if (audioCacheService != null) {
                                    audioCacheService.enqueueDownload(audioItem.uri, false, true,
                                            pending);
                                } else {
                                    Intent downloadIntent = new Intent("com.LanmeRo.Best.AudioCache.action.DOWNLOAD", null,
                                            getApplicationContext(), AudioCacheService.class);
                                    downloadIntent.putExtra("com.LanmeRo.Best.extra.FROM_URI", audioItem.uri);
                                    downloadIntent.putExtra("com.LanmeRo.Best.extra.AUTOPLAY", true);
                                    downloadIntent.putExtra("com.LanmeRo.Best.extra.AUTOPLAY_INTENT", pending);
                                    startService(downloadIntent);
                                }
                                getEventName();
                                getActivityTitleForAnalytics();
                            } else {
                                // Shown when no pending play intent could be created, so nothing
                                // is downloaded.
                                Toast.makeText(this, R.string.error_unable_to_start_audio_service,
                                        Toast.LENGTH_LONG).show();
                            }
                        }
                    }
                    break;

                // Cancelling needs the bound cache service; without it the choice does nothing.
                case MenuGroups.CANCEL_DOWNLOAD:
                    if (playlist != null && audioCacheService != null) {
                        AudioItem audioItem = playlist.getItem(trackIndex);
                        if (audioItem != null) {
                            audioCacheService.cancelDownload(audioItem.uri);
                        }
                    }
                    break;

                // Setting a ringtone needs write-settings permission first and storage permission
                // second; the pending fields carry the request between the two steps.
                case MenuGroups.SET_RINGTONE:
                    if (allowRingtone) {
                        if (canWriteSettings()) {
                            requestStoragePermission(menuGroup, trackIndex);
                        } else {
                            requestWriteSettingsPermission(menuGroup, trackIndex);
                        }
                    }
                    break;

                case MenuGroups.SET_NOTIFICATION:
                    if (allowNotification) {
                        if (canWriteSettings()) {
                            requestStoragePermission(menuGroup, trackIndex);
                        } else {
                            requestWriteSettingsPermission(menuGroup, trackIndex);
                        }
                    }
                    break;

                case MenuGroups.SET_ALARM:
                    if (allowAlarm) {
                        if (canWriteSettings()) {
                            requestStoragePermission(menuGroup, trackIndex);
                        } else {
                            requestWriteSettingsPermission(menuGroup, trackIndex);
                        }
                    }
                    break;

                // Deletion goes directly to a bound cache service, or otherwise through a DELETE
                // intent started after the switch.
                case MenuGroups.DELETE:
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(trackIndex);
                        if (audioItem != null) {
                            if (audioCacheService == null) {
                                intent = new Intent("com.LanmeRo.Best.AudioCache.action.DELETE", null,
                                        getApplicationContext(), AudioCacheService.class);
                                intent.putExtra("com.LanmeRo.Best.extra.FROM_URI", audioItem.uri);
                            } else {
                                audioCacheService.deleteCache(audioItem.uri);
                            }
                        }
                    }
                    break;

                // Shares the item's description, using the app-name text when it comes back empty.
                // Missing playlist or item shows an error toast instead.
                case MenuGroups.SHARE: {
                    if (shareEnabled) {
                        Intent shareIntent = null;
                        String message = "";
                        if (playlist != null) {
                            AudioItem audioItem = playlist.getItem(trackIndex);
                            if (audioItem != null) {
                                message = describeItem(audioItem);
                                if (message.length() == 0) {
                                    message = getString(R.string.listening_to,
                                            ResourceHelper.getAppName(this, accentColor));
                                }
                                shareIntent = new Intent(Intent.ACTION_SEND);
                                shareIntent.setType("text/plain");
                                shareIntent.putExtra(Intent.EXTRA_TEXT, message);
                            } else {
                                Toast.makeText(this, R.string.error_could_not_get_selected_item,
                                        Toast.LENGTH_LONG).show();
                            }
                        } else {
                            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG)
                                    .show();
                        }
                        if (shareIntent != null) {
                            startActivity(shareIntent);
                        }
                    }
                    break;
                }

                // The progress dialog's preparation starts the fetch for pendingInfoItem, so the
                // item is set before showDialog.
                case MenuGroups.INFO:
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(trackIndex);
                        if (audioItem != null) {
                            pendingInfoItem = audioItem;
                            showDialog(DialogIds.SHOUTCAST_INFO);
                        }
                    }
                    break;

                // Unrecognised groups return the base activity's result at once, skipping the
                // intent start below.
                default:
                    handled = super.onContextItemSelected(item);
                    return handled;

            }
            // Intents built above target services, so they are started rather than launched as
            // activities.
            if (intent != null) {
                startService(intent);
            }
            handled = true;
        } else {
            handled = super.onContextItemSelected(item);
        }
        return handled;
    }

    /**
     * Menu group ids; each value must be distinct. SET_RINGTONE, SET_NOTIFICATION and SET_ALARM
     * (1, 2 and 3) are also used as permission request codes.
     */
    private static class MenuGroups {
        public static final int SHARE = 4;
        public static final int SET_RINGTONE = 1;
        public static final int SET_NOTIFICATION = 2;
        public static final int SET_ALARM = 3;
        public static final int INFO = 6;
        public static final int DOWNLOAD = 12;
        public static final int DOWNLOAD_AND_PLAY = 11;
        public static final int CANCEL_DOWNLOAD = 13;
        public static final int STREAM = 14;
        public static final int PLAY = 15;
        public static final int PAUSE = 16;
        public static final int STOP = 17;
        public static final int REWIND = 18;
        public static final int DELETE = 19;
    }

    /**
     * Finishes a storage permission request whose code is a ringtone menu group. When granted, the
     * matching ringtone type is applied to pendingPermissionTrack: a grant for code 2 sets that
     * track as the notification sound. Other codes go to the base activity, and the pending fields
     * are cleared in every case.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode,
            String permissions[], int[] grantResults) {
        boolean handled = false;
        switch (requestCode) {
            case MenuGroups.SET_RINGTONE: {
                // An empty result array, as when the request is interrupted, counts as denied.
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsRingtone(pendingPermissionTrack, RingtoneManager.TYPE_RINGTONE);
                }
                handled = true;

                break;
            }

            case MenuGroups.SET_NOTIFICATION: {
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsRingtone(pendingPermissionTrack, RingtoneManager.TYPE_NOTIFICATION);
                }
                handled = true;

                break;
            }

            case MenuGroups.SET_ALARM: {
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsRingtone(pendingPermissionTrack, RingtoneManager.TYPE_ALARM);
                }
                handled = true;

                break;
            }
        }

        // Only request codes not matched above reach the base activity.
        if (!handled) {
            super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        }

        // Cleared after any result so a later request starts from a clean state.
        pendingPermissionGroup = -1;
        pendingPermissionTrack = -1;
    }
}

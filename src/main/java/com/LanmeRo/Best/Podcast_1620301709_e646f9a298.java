/*
 * Drives a podcast episode list screen. It builds or loads a playlist of episodes, shows it in a
 * RecyclerView through EpisodeListAdapter, and turns row taps, context-menu choices, button clicks
 * and option-menu choices into intents for AudioService, AudioCacheService, SetRingtoneService and
 * the playlist manager service. onStart binds the player and cache services and registers four
 * local broadcast receivers; onStop saves, unbinds and unregisters them, so the service fields are
 * usable only between those two calls. Playlist loading is asynchronous: the manager broadcasts
 * loaded, not-loaded or expanded results, and the receiver merges the new playlist with whatever
 * the player holds before redrawing. CacheSyncTask brings each track's cache record into line with
 * storage and player state in the background.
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
import android.support.v4.view.MenuItemCompat;
import android.support.v7.app.AlertDialog;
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

public class Podcast_1620301709_e646f9a298 extends AndromoActivity
    implements View.OnClickListener, EpisodeListAdapter.TrackClickListener,
    EpisodeListAdapter.ContextMenuListener {

    /**
     * Static, so one value is shared by every instance of this activity; when false,
     * populateContextMenu adds neither the Download nor the Download-and-play entry, though
     * cancel, stream and playback entries still appear.
     */
    private static boolean downloadMenuEnabled = true;

    /**
     * Static helper shared across instances; isParentReachable asks it whether the parent screen
     * can be reached, passing this activity and the "material" key.
     */
    private static AndromoActivity.ActivityHelper activityHelper = new AndromoActivity.ActivityHelper();

    /**
     * The playlist shown in the list. It is replaced whole when the manager broadcasts a load or
     * expand result, and swapped for the service's own instance when the bound player already
     * holds a playlist that isSameAs this one, so that the list and the player then share one
     * current index and playback state.
     */
    private Playlist playlist;
    private CacheSnapshot adapterData;
    private int accentColor = -1;
    /**
     * Request code (1 ringtone, 2 notification, 3 alarm) and track index of a sound-setting
     * request waiting on a permission; -1 in both means nothing is pending. They must survive the
     * round trip through the permission prompt or the system settings screen, and every exit path
     * (grant handled, denial, cancel, dismissal, failed settings result) puts both back to -1.
     */
    private int pendingRequestCode = -1;
    private int pendingTrackIndex = -1;
    private PlayerType playerType = PlayerType.STREAM; // gets set in onStart()
    private Toast toast = null;
    private int defaultSentinel = -536870913;
    private int defaultSentinelAlt = -536870913;
    private String statusText;
    private int toolbarSwatchColor;
    private AudioService audioService;
    /**
     * serviceBound turns true in onServiceConnected; serviceBinding marks a bindService call made
     * but not yet answered. onStart binds only when both are false and onStop unbinds when either
     * is true, so a bind still in flight is undone too and never duplicated.
     */
    private boolean serviceBound = false;
    private boolean serviceBinding = false;
    private boolean ringtoneAllowed = false;
    private boolean notificationAllowed = false;
    private boolean alarmAllowed = false;
    private boolean shareEnabled = true;
    private boolean shareMenuItemEnabled = true;
    private LocalBroadcastManager localBroadcastManager;
    private AudioCacheService audioCacheService;
    /**
     * Same pair of flags as for the player, but for the cache service: bound once connected,
     * starting from the bindService call in onStart until onStop clears both.
     */
    private boolean audioCacheBound;
    private boolean audioCacheStarting;
    private AudioCacheServiceReceiver audioCacheReceiver;
    private AudioServiceReceiver audioServiceReceiver;
    private SetRingtoneReceiver setRingtoneReceiver;
    private PlaylistManagerReceiver playlistManagerReceiver;
    /**
     * At most one reconcile pass is kept here; every place that starts one first cancels the
     * previous instance, and onStop cancels and clears it so no pass outlives the bound cache
     * service.
     */
    private Podcast_1620301709_e646f9a298.CacheSyncTask cacheSyncTask;

    /* Player views */
    private SeekBar seekBar;
    private TextView currentTimeView;
    private TextView titleView;

    /* BlinkTimer handling */
    private boolean titleBlinkVisible = false;
    /**
     * Created during activity construction on the main thread, so runnables posted to it
     * (track-info results, dialog removal) run on the UI thread where dialogs and views may be
     * touched.
     */
    private final Handler handler = new Handler();
    /**
     * Each tick flips currentTimeView between visible and invisible so the elapsed time blinks;
     * titleBlinkVisible holds the visibility the next tick applies, and nothing happens until the
     * time view has been looked up.
     */
    private BlinkTimer titleBlinker = new BlinkTimer(new Runnable() {
        @Override
        public void run() {
            if (currentTimeView != null) {
                currentTimeView.setVisibility(titleBlinkVisible ? View.VISIBLE : View.INVISIBLE);
                titleBlinkVisible = !titleBlinkVisible;
            }
        }
    });

    // Updates the seek bar and current time once a second while playing
    private Runnable progressUpdater = new Runnable() {
        @Override
        public void run() {
            if (audioService != null) {
                if (seekBar != null) {
                    // getPosition yields -1 when there is no position; the bar is still set to
                    // that value and the clock text reset to 0:00. The runnable reposts itself
                    // after 1000 ms only while the service reports playing, so once playback
                    // pauses or stops the updates end until it is posted again; without a seek bar
                    // or service it ends at once.
                    int position = audioService.getPosition();
                    if (position != -1) {
                        seekBar.setProgress(position);
                        setCurrentTimeText(TimeFormatter.formatTime(position));
                    } else {
                        seekBar.setProgress(position);
                        setCurrentTimeText("0:00");
                    }
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressUpdater, 1000L);
                    }
                }
            }
        }
    };

    /**
     * Display rotation captured at the end of onCreate; -1 until then or when no default display
     * exists.
     */
    private int lastRotation = -1;

    /**
     * Track index from the launching intent's AutoPlayTrack extra, -1 for none. Whichever comes
     * first, the player connection or a refreshAdapter call with both playlist and service
     * present, consumes it and resets it to -1, so a launch starts at most one auto-play.
     */
    private int autoPlayTrack = -1;
    /**
     * When true, track 0 is started once the player service and a playlist are both available;
     * onCreate sets it false and it is cleared after use.
     */
    private boolean playFirstOnConnect;

    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;

    /////////////////////////////////////////////////////////////////////
    //
    //  Init Service connection
    //
    /////////////////////////////////////////////////////////////////////

    private ServiceConnection playerConnection = new ServiceConnection() {
        // The service's playlist falls into one of three cases: missing or empty, so ours is
        // handed over and the service activated; equal to ours by isSameAs, so our field takes the
        // service's instance and the adapter is repointed to it; or a different playlist, which is
        // left playing untouched. The reconcile pass then reruns, since cache play states depend
        // on the service's current track.
        @Override
        public void onServiceConnected(ComponentName name, IBinder binder) {
            ServiceBinder serviceBinder = (ServiceBinder) binder;
            // serviceReference.get() can yield null; then the guard below skips all playlist work
            // and only the options menu is invalidated, though serviceBound is already true.
            audioService = (AudioService) (serviceBinder.serviceReference.get());
            serviceBound = true;

            if (playlist != null && audioService != null) {
                Playlist servicePlaylist = audioService.getPlaylist();
                if (servicePlaylist == null || servicePlaylist.size() == 0) {
                    audioService.setPlaylist(playlist);
                    // Player type 2 is the value this screen sends in every play intent and
                    // service update; it goes on the service before activation.
                    audioService.playerType = 2;
                    audioService.setActive(true);
                } else {
                    if (playlist.isSameAs(servicePlaylist)) {
                        playlist = servicePlaylist;
                        audioService.playerType = 2;
                        audioService.setActive(true);
                        EpisodeListAdapter adapter = (EpisodeListAdapter) recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.setPlaylist(servicePlaylist);
                        }
                    }
                }

                // The earlier pass may have run without a service, when only file presence was
                // checked, so it is cancelled and a new pass started now that play states can be
                // synced.
                if (cacheSyncTask != null) {
                    cacheSyncTask.cancel(true);
                }
                cacheSyncTask = new Podcast_1620301709_e646f9a298.CacheSyncTask();
                if (cacheSyncTask != null) {
                    cacheSyncTask.execute();
                }

                // A requested track starts only when the service is stopped, or is paused on some
                // other playlist; a pause on our own playlist is left for the user to resume. For
                // example, launching with AutoPlayTrack 4 while the service is paused on another
                // screen's playlist plays track 4 here, then both requests are cleared.
                if (autoPlayTrack >= 0) {
                    boolean serviceHasOurPlaylist = playlist.isSameAs(audioService.getPlaylist());
                    if (audioService.isStopped() || (audioService.isPaused() && !serviceHasOurPlaylist)) {
                        playTrack(autoPlayTrack);
                    }
                    autoPlayTrack = -1;
                    playFirstOnConnect = false;
                } else if (playFirstOnConnect) {
                    playTrack(0);
                    playFirstOnConnect = false;
                }
            }

            // Rebuilt because the go-to-current-track item's visibility depends on the bound
            // service and its playlist.
            supportInvalidateOptionsMenu();
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            // Only the flag is cleared; audioService keeps its last reference until onDestroy, and
            // a later onStart sees serviceBound false and binds again.
            serviceBound = false;
        }
    };

    /**
     * On connect the cache selects the shared cache file and preloads this screen's own file, the
     * player is reactivated if it holds our playlist, the adapter receives the cache so rows can
     * show download states, and the reconcile pass restarts. On disconnect the adapter's cache is
     * set to null and adapterData dropped.
     */
    private ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder binder) {
            ServiceBinder serviceBinder = (ServiceBinder) binder;
            audioCacheService = (AudioCacheService) (serviceBinder.serviceReference.get());
            audioCacheBound = true;

            // The shared file name "audio_cache.dat" is also what the LOADED broadcast handler
            // compares against, along with this screen's own preload file; the three places must
            // agree.
            audioCacheService.setCurrentFile("audio_cache.dat");
            audioCacheService.preload("Podcast_1620301709_e646f9a298_cache.dat");

            if (audioService != null && playlist != null) {
                if (playlist.isSameAs(audioService.getPlaylist())) {
                    audioService.setActive(true);
                }
            }

            // The adapter may not exist yet if the playlist is still loading; refreshAdapter then
            // passes the cache when it creates the adapter.
            EpisodeListAdapter adapter = (EpisodeListAdapter) recyclerView.getAdapter();
            if (adapter != null) {
                adapter.setCache(audioCacheService);
            }

            if (cacheSyncTask != null) {
                cacheSyncTask.cancel(true);
            }
            cacheSyncTask = new Podcast_1620301709_e646f9a298.CacheSyncTask();
            if (cacheSyncTask != null) {
                cacheSyncTask.execute();
            }
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            audioCacheBound = false;
            adapterData = null;
            EpisodeListAdapter adapter = (EpisodeListAdapter) recyclerView.getAdapter();
            if (adapter != null) {
                adapter.setCache((CacheSnapshot) null);
            }
        }
    };

    /////////////////////////////////////////////////////////////////////
    //
    //  Handle the "Getting track info" dialog
    //
    /////////////////////////////////////////////////////////////////////

    private static final int DIALOG_TRACK_INFO = 2;
    /**
     * Ids of the two managed dialogs: DIALOG_TRACK_INFO shows fetched details and
     * DIALOG_GETTING_TRACK_INFO is the indeterminate progress shown while a fetch runs.
     */
    private static final int DIALOG_GETTING_TRACK_INFO = 3;
    /**
     * Dialog state kept in fields so onSaveInstanceState can store it and onCreate restore it; the
     * trackInfo strings are what onPrepareDialog copies into the details view, and
     * showingTrackInfo is true while that dialog is up.
     */
    boolean showingTrackInfo;
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * Item whose details are being fetched; non-null from the Track info choice until the result
     * or a cancel, and saved across recreation so onCreate treats the progress dialog as already
     * present.
     */
    AudioItem gettingTrackInfo;
    private View trackInfoView;
    /**
     * Vertical scroll of the description in the details dialog, captured in onSaveInstanceState
     * and reapplied by a posted scrollTo; reset to 0 for each new fetch.
     */
    int trackInfoScrollY;
    /**
     * The running fetch, kept so cancelling the progress dialog or destroying the activity can
     * cancel it; cleared as soon as a result arrives.
     */
    TrackInfoTask trackInfoTask;
    /**
     * Last live-stream URL whose status fetch failed with code -1 or -3; hasNewHtml compares
     * against it so that URL is not fetched again. Saved and restored with the instance state.
     * Being volatile, a write from any thread is visible to reads on the UI thread.
     */
    volatile String lastBadHtml;

    /* Playlist preparation */
    private boolean playlistIsExpandable;

    /* Options Menu */
    private boolean retainingInstance;
    /**
     * Refresh item of the options menu, or null while the menu is not built or the refresh entry
     * was removed; showRefreshAction expands its action view to show progress.
     */
    private MenuItem refreshMenuItem;

    /* Delayed refresh button display */
    private boolean startProgressWhenReady;
    /**
     * startProgressWhenReady remembers a request to show refresh progress made before the menu
     * existed; needRefreshAction decides whether the refresh item stays in the menu at all. Both
     * are saved across recreation so a load in progress keeps its indicator.
     */
    private boolean needRefreshAction;

    /**
     * After the superclass handles the delayed ad load, the banner is loaded into the content ad
     * layout.
     */
    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        AdManager.loadBanner(this, (LinearLayout)findViewById(R.id.contentAdLayout));
    }

    /////////////////////////////////////////////////////////////////////
    //
    //  UTILITY METHODS
    //
    /////////////////////////////////////////////////////////////////////

    static PendingIntent createPlayPendingIntent(Context context, Playlist playlist, int trackIndex, String trackTitle, int requestCode) {
        // Wraps the play intent in a service PendingIntent with flags 0. Callers pass a fresh code
        // from RequestCodes.next() because intents that differ only in extras and share a request
        // code resolve to the same PendingIntent, which with flags 0 keeps the first extras.
        Intent intent = buildPlayIntent(context, playlist, trackIndex, trackTitle);
        return PendingIntent.getService(context, requestCode, intent, 0);
    }

    /**
     * Builds the PLAY intent for AudioService with track index, player type, playlist id (only
     * when a playlist is given), the manager's action prefix and the title when it is non-empty.
     * It also nests a service PendingIntent that loads the saved playlist JSON, so whoever fires
     * the play request carries a way to load the playlist from its file.
     */
    private static Intent buildPlayIntent(Context context, Playlist playlist, int trackIndex, String trackTitle) {
        Intent intent = new Intent("com.LanmeRo.Best.audio.action.PLAY", null, context, AudioService.class);
        intent.putExtra("com.LanmeRo.Best.extra.TRACK_INDEX", trackIndex);
        intent.putExtra("com.LanmeRo.Best.extra.PLAYER_TYPE", 2);
        if (playlist != null) {
            intent.putExtra("com.LanmeRo.Best.extra.PLAYLIST_ID", playlist.id);
        }
        intent.putExtra("com.LanmeRo.Best.extra.PLAYLIST_MANAGER_PREFIX",
            Podcast_1620301709_e646f9a298_PlaylistManager.getActionPrefix());
        if (trackTitle != null && !trackTitle.isEmpty()) {
            intent.putExtra("com.LanmeRo.Best.extra.TITLE", trackTitle);
        }
        // The file name must match the one the manager loads, saves and expands with in
        // requestPlaylistLoad, expandPlaylist and savePlaylist.
        Intent loadIntent = Podcast_1620301709_e646f9a298_PlaylistManager.createLoadIntent(context,
            "Podcast_1620301709_e646f9a298_playlist.json");
        int flags = 0;
        int loadRequestCode = RequestCodes.next();
        PendingIntent loadPendingIntent = PendingIntent.getService(context, loadRequestCode, loadIntent, flags);
        intent.putExtra("com.LanmeRo.Best.extra.PLAYLIST_LOAD_INTENT", loadPendingIntent);
        return intent;
    }

    /**
     * Formats share text: the title, then artist, album and a formatted date in parentheses, each
     * only if present, then a space and the URI, all wrapped in the listening_to string. For
     * example title "Ep 1", artist "Ann", no album and a year value give "Ep 1 (Ann, <date>) "
     * followed by the URI. An item with no title but a URI gives just the URI; a null item leaves
     * the inner text empty.
     */
    private String buildTrackDescription(AudioItem item) {
        String title = "";
        if (item != null && item.title != null && item.title.length() > 0) {
            title = item.title;
            String artist = item.artist;
            String album = item.album;
            String year = item.year;
            boolean hasArtist = artist != null && artist.length() > 0;
            boolean hasAlbum = album != null && album.length() > 0;
            boolean hasYear = year != null && year.length() > 0;
            if (hasArtist || hasAlbum || hasYear) {
                title += " (";
                Date yearDate;
                if (hasArtist) {
                    title += artist;
                    if (hasAlbum) {
                        title += ", " + album;
                    }
                    if (hasYear) {
                        // The year string goes through DateParser and is shown as an abbreviated
                        // date, so a full date stored there appears as day and month as well as
                        // year.
                        yearDate = DateParser.parse(year);
                        title += ", " + DateUtils.formatDateTime(this, yearDate.getTime(), DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL);
                    }
                } else if (hasAlbum) {
                    title += album;
                    if (hasYear) {
                        yearDate = DateParser.parse(year);
                        title += ", " + DateUtils.formatDateTime(this, yearDate.getTime(), DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL);
                    }
                } else {
                    if (hasYear) {
                        yearDate = DateParser.parse(year);
                        title += DateUtils.formatDateTime(this, yearDate.getTime(), DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL);
                    }
                }
                title += ")";
            }
            // title is non-empty on this path, so the URI is always separated from the title text
            // by one space.
            if (title.length() > 0) {
                title += " ";
            }
            title += item.uri;
        } else if (item != null && item.uri != null && item.uri.length() > 0) {
            title = item.uri;
        }
        return getString(R.string.listening_to, title);
    }

    /**
     * Stores the pending pair first, since the dialog and permission callbacks read it back.
     * Without WRITE_EXTERNAL_STORAGE it asks for the permission, through a rationale dialog when
     * the platform says one should be shown; with it already granted it dispatches code 1, 2 or 3
     * to setAsRingtone with the matching RingtoneManager type and clears the pair. Any other code
     * just clears it.
     */
    private void saveWithStoragePermission(int requestCode, int trackIndex) {
        pendingRequestCode = requestCode;
        pendingTrackIndex = trackIndex;
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                showPermissionDialog(getString(R.string.file_save_permission_request),
                    new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            switch (which) {
                                case Dialog.BUTTON_POSITIVE:
                                    // The code passed here is what onRequestPermissionsResult
                                    // switches on, so it has to stay 1, 2 or 3 for the sound to be
                                    // set after the grant.
                                    ActivityCompat.requestPermissions(Podcast_1620301709_e646f9a298.this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, pendingRequestCode);
                                    break;
                                case Dialog.BUTTON_NEGATIVE:
                                    // fall through
                                default:
                                    pendingRequestCode = -1;
                                    pendingTrackIndex = -1;
                                    break;
                            }
                        }
                    },
                    new DialogInterface.OnCancelListener() {
                        @Override
                        public void onCancel(DialogInterface dialogInterface) {
                            pendingRequestCode = -1;
                            pendingTrackIndex = -1;
                        }
                    });
            } else {
                ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, requestCode);
            }
        } else {
            // Same code-to-type mapping as onRequestPermissionsResult; changing one without the
            // other would set a different kind of sound depending on whether the permission was
            // already granted.
            switch (requestCode) {
                case 1:
                    setAsRingtone(trackIndex, RingtoneManager.TYPE_RINGTONE);
                    break;
                case 2:
                    setAsRingtone(trackIndex, RingtoneManager.TYPE_NOTIFICATION);
                    break;
                case 3:
                    setAsRingtone(trackIndex, RingtoneManager.TYPE_ALARM);
                    break;
            }
            // permission was already granted, so we're done
            pendingRequestCode = -1;
            pendingTrackIndex = -1;
        }
    }

    /**
     * Asks the playlist manager service to load the saved playlist JSON, passing the allowed age
     * of the saved copy in milliseconds. PlaylistManagerReceiver handles the PLAYLIST_LOADED and
     * PLAYLIST_NOT_LOADED broadcasts that answer it.
     */
    private void requestPlaylistLoad(long maxAgeMillis) {
        Intent intent = new Intent("com.LanmeRo.Best.Podcast_1620301709_e646f9a298.PlaylistManager.action.LOAD",
            null, this, Podcast_1620301709_e646f9a298_PlaylistManager.class);
        intent.putExtra("com.LanmeRo.Best.PlaylistManager.extra.FILENAME",
            "Podcast_1620301709_e646f9a298_playlist.json");
        intent.putExtra("com.LanmeRo.Best.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);
        startService(intent);
    }

    /**
     * Handles the result of a live-stream status fetch, or an empty StationInfo when the URL
     * failed before. The task fields are cleared at once; the dialog work is posted to the handler
     * so it runs on the UI thread: the progress dialog is removed, the title gains the station's
     * current song after a blank line when one is known, and status, listener counts and bitrate
     * form the station block. Artist, album and year are blanked.
     */
    private void loadTrackInfo(final AudioItem item, final StationInfo stationInfo) {
        trackInfoTask = null;
        gettingTrackInfo = null;
        if (handler != null) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    removeDialog(DIALOG_GETTING_TRACK_INFO);
                    String shoutcast = "";
                    // Comparing with StationInfo.empty() by reference skips the station block for
                    // that empty object as well as for null, leaving the plain item title and an
                    // empty station block.
                    if (stationInfo != null && stationInfo != StationInfo.empty()) {
                        String newLine = System.getProperty("line.separator");
                        // With a current song "Song" and item title "Radio" the title reads
                        // "Radio", two line separators, then "Song".
                        if (stationInfo.getSongTitle().length() > 0) {
                            trackInfoTitle = item.title + newLine + newLine + stationInfo.getSongTitle();
                        } else {
                            trackInfoTitle = item.title;
                        }
                        shoutcast += getString(stationInfo.status != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline)
                                + newLine;
                        shoutcast += getString(R.string.metadata_current_listeners, stationInfo.currentListeners, stationInfo.uniqueListeners) + newLine;
                        shoutcast += getString(R.string.metadata_peak_listeners, stationInfo.peakListeners) + newLine;
                        shoutcast += getString(R.string.metadata_max_listeners, stationInfo.maxListeners) + newLine;
                        shoutcast += getString(R.string.metadata_bitrate, stationInfo.bitrate);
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
                    showDialog(DIALOG_TRACK_INFO);
                    hasNewHtml(item.uri);
                }
            });
        }
    }

    /**
     * OK and Cancel share one click listener that tells them apart by its which argument;
     * back-button or outside-touch dismissal goes to the separate cancel listener, so callers must
     * reset state in both.
     */
    private void showPermissionDialog(String message, DialogInterface.OnClickListener listener, DialogInterface.OnCancelListener cancelListener) {
        new AlertDialog.Builder(this)
        .setMessage(message)
        .setPositiveButton(android.R.string.ok, listener)
        .setNegativeButton(android.R.string.cancel, listener)
        .setOnCancelListener(cancelListener)
        .create().show();
    }

    /**
     * True for any non-null URL other than the last one whose stream status fetch failed, so a
     * failing stream is tried once and afterwards shown straight away with empty station info.
     */
    private boolean hasNewHtml(String html) {
        return html != null && !html.equals(lastBadHtml);
    }

    /**
     * Records the pending pair and, on OK, opens the system screen for this package's
     * write-settings permission with request code 50. onActivityResult then continues with
     * saveWithStoragePermission if the permission was granted. Cancel or dismissal clears the
     * pending pair.
     */
    private void requestWriteSettingsPermission(int requestCode, int trackIndex) {
        pendingRequestCode = requestCode;
        pendingTrackIndex = trackIndex;
        showPermissionDialog(getString(R.string.write_settings_permission_request),
            new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    switch (which) {
                        case Dialog.BUTTON_POSITIVE:
                            Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                            intent.setData(Uri.parse("package:com.LanmeRo.Best"));
                            startActivityForResult(intent, 50);
                            break;
                        case Dialog.BUTTON_NEGATIVE:
                            // fall through
                        default:
                            pendingRequestCode = -1;
                            pendingTrackIndex = -1;
                            break;
                    }
                }
            },
            new DialogInterface.OnCancelListener() {
                @Override
                public void onCancel(DialogInterface dialogInterface) {
                    pendingRequestCode = -1;
                    pendingTrackIndex = -1;
                }
            });
    }

    /**
     * Keeps the text in statusText so it is saved and restored across recreation; the title view
     * is looked up lazily because playTrack and onStop clear the cached reference.
     */
    private void setStatusText(String text) {
        statusText = text;
        if (titleView == null) {
            titleView = (TextView) findViewById(R.id.track_title);
        }
        if (titleView != null) {
            titleView.setText(text);
        }
    }

    /**
     * The current-time view is looked up on first use and cached; a layout without it drops the
     * text silently.
     */
    private void setCurrentTimeText(String text) {
        if (currentTimeView == null) {
            currentTimeView = (TextView) findViewById(R.id.time_current);
        }
        if (currentTimeView != null) {
            currentTimeView.setText(text);
        }
    }

    /**
     * Marks the track current in our playlist first, so the choice is kept even when nothing can
     * be played yet. With an item and a service it hands the playlist to the service, sends the
     * play action with the index, and adds SEEK_TO when the cache holds progress of 0 or more for
     * the URI so playback resumes there. If the player is not bound yet, it binds with the same
     * intent.
     */
    private void playTrack(int trackIndex) {
        if (playlist != null) {
            playlist.setCurrentIndex(trackIndex);
        }
        AudioItem item = null;
        EpisodeListAdapter adapter = (EpisodeListAdapter) recyclerView.getAdapter();
        if (adapter != null) {
            item = adapter.getItem(trackIndex);
        }
        if (item == null || audioService == null) {
            return;
        }
        audioService.setPlaylist(playlist);
        audioService.playerType = 2;
        audioService.setActive(true);
        Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
        intent.putExtra("com.LanmeRo.Best.extra.TRACK_INDEX", trackIndex);
        if (audioCacheService != null) {
            // A negative progress means none is stored and the track starts from the beginning;
            // rewinding from the context menu sets it to 0 for that reason.
            int progress = audioCacheService.getProgress(item.uri);
            if (progress >= 0) {
                intent.putExtra("com.LanmeRo.Best.extra.SEEK_TO", progress);
            }
        }
        startService(intent);
        // Dropping the cached view makes the next setStatusText look it up again.
        titleView = null;
        if (!serviceBound) {
            serviceBinding = true;
            bindService(intent, playerConnection, Context.BIND_AUTO_CREATE);
        }
    }

    /**
     * Checks in order that external storage is mounted, a playlist exists, the index is valid with
     * an item, the item is not a live stream, and for TYPE_RINGTONE that isNotTelephony() is true;
     * each failure shows its own toast. Only when all pass is SetRingtoneService started with the
     * item, the playlist folder and the sound type.
     */
    private void setAsRingtone(int trackIndex, int ringtoneType) {
        if (isExternalStorageMounted()) {
            if (playlist != null) {
                AudioItem item = null;
                if (playlist.isValidIndex(trackIndex)) {
                    item = playlist.getItem(trackIndex);
                }
                if (item != null) {
                    if (item.type.isLiveStream()) {
                        Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getRingtoneTypeName(ringtoneType)), Toast.LENGTH_LONG).show();
                    } else if (!isNotTelephony() && ringtoneType == RingtoneManager.TYPE_RINGTONE) {
                        Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                    } else {
                        Intent intent = new Intent(this, SetRingtoneService.class);
                        intent.putExtra("com.LanmeRo.Best.SetRingtoneService.AUDIO_ITEM", item);
                        intent.putExtra("com.LanmeRo.Best.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                        intent.putExtra("com.LanmeRo.Best.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
                        startService(intent);
                    }
                } else {
                    Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                }
            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        } else {
            Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getRingtoneTypeName(ringtoneType)), Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Maps the three RingtoneManager types used here to display names; any other value throws
     * IllegalArgumentException, so callers must pass only TYPE_RINGTONE, TYPE_NOTIFICATION or
     * TYPE_ALARM.
     */
    private String getRingtoneTypeName(int type) {
        int resId;
        switch (type) {
            case RingtoneManager.TYPE_RINGTONE:
                resId = R.string.ringtone;
                break;
            case RingtoneManager.TYPE_NOTIFICATION:
                resId = R.string.notification_sound;
                break;
            case RingtoneManager.TYPE_ALARM:
                resId = R.string.alarm_sound;
                break;
            default:
                throw new IllegalArgumentException("Invalid type: " + String.valueOf(type));
        }
        return getString(resId);
    }

    /**
     * Lower-cases the type name and appends a suffix, giving "podcast_event".
     */
    private static String analyticsEventName() {
        return "Podcast".toLowerCase() + "_event";
    }

    /**
     * Starts a full rebuild: a fresh playlist with manual expansion, the current shuffle mode and
     * repeat off becomes the manager's current playlist, and the manager service receives the
     * resource array ids for files, titles, descriptions and types with a request to save the JSON
     * after expanding. The refresh progress shows at once; PLAYLIST_EXPANDED or an ERROR_EXPANDING
     * status later hides it.
     */
    private void expandPlaylist() {
        Intent intent = new Intent("com.LanmeRo.Best.Podcast_1620301709_e646f9a298.PlaylistManager.action.EXPAND",
            null, getApplicationContext(), Podcast_1620301709_e646f9a298_PlaylistManager.class);
        Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
        // The same key is used when building from resources in onCreate, so playlists built either
        // way carry one identity.
        builder.key = "Podcast_1620301709_e646f9a298/podcast_playlist_25";
        builder.expandMode = Playlist.ExpandMode.MANUAL;
        builder.shuffleMode = currentShuffleMode();
        builder.repeatMode = Playlist.RepeatMode.OFF;
        builder.itemClassName = "com.LanmeRo.Best.Podcast_1620301709_e646f9a298_Episode";
        Playlist workPlaylist = builder.build();
        // The intent carries only resource ids and the file name, so the playlist settings reach
        // the manager through its current playlist, which must be set before the service is
        // started.
        Podcast_1620301709_e646f9a298_PlaylistManager.setCurrentPlaylist(workPlaylist);
        intent.putExtra("com.LanmeRo.Best.PlaylistManager.extra.FILES_RES_ID", R.array.Podcast_1620301709_e646f9a298_track_files);
        intent.putExtra("com.LanmeRo.Best.PlaylistManager.extra.TITLES_RES_ID", R.array.Podcast_1620301709_e646f9a298_track_titles);
        intent.putExtra("com.LanmeRo.Best.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Podcast_1620301709_e646f9a298_track_descriptions);
        intent.putExtra("com.LanmeRo.Best.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Podcast_1620301709_e646f9a298_track_types);
        intent.putExtra("com.LanmeRo.Best.PlaylistManager.extra.FILENAME", "Podcast_1620301709_e646f9a298_playlist.json");
        intent.putExtra("com.LanmeRo.Best.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(intent);
        showRefreshAction();
    }

    /**
     * Creates the adapter on the first call and otherwise points it at the current playlist and,
     * when bound, the cache; then restores the saved scroll. With both playlist and service
     * present it also consumes a pending auto-play or play-first request, under the same
     * stopped-or-paused-elsewhere rule as the player connection. With neither request pending it
     * returns early.
     */
    private void refreshAdapter() {
        if (recyclerView == null) {
            return;
        }
        if (recyclerView.getAdapter() == null) {
            recyclerView.setAdapter(new EpisodeListAdapter(this, this, this, playlist, audioCacheService,
                R.layout.podcast_list_row_podcast_1620301709_e646f9a298));
        } else {
            EpisodeListAdapter adapter = (EpisodeListAdapter) recyclerView.getAdapter();
            if (adapter != null) {
                adapter.setPlaylist(playlist);
                if (audioCacheService != null) {
                    adapter.setCache(audioCacheService);
                }
            }
        }
        restoreScrollPosition();
        if (playlist != null && audioService != null) {
            if (autoPlayTrack >= 0) {
                boolean serviceHasOurPlaylist = playlist.isSameAs(audioService.getPlaylist());
                if (audioService.isStopped() || (audioService.isPaused() && !serviceHasOurPlaylist)) {
                    playTrack(autoPlayTrack);
                }
                // Cleared whether or not the track started, so a later refresh does not retry an
                // old request.
                autoPlayTrack = -1;
            } else if (playFirstOnConnect){
                boolean serviceHasOurPlaylist = playlist.isSameAs(audioService.getPlaylist());
                if (audioService.isStopped() || (audioService.isPaused() && !serviceHasOurPlaylist)) {
                    playTrack(0);
                }
            } else {
                return;
            }
            playFirstOnConnect = false;
        }
    }

    /**
     * The local starts as SEQUENTIAL, so this returns SEQUENTIAL; expandPlaylist, the resource
     * build in onCreate and the playlist receiver stamp the result onto their playlists.
     */
    private Playlist.ShuffleMode currentShuffleMode() {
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
     * Scrolls to the row stored under listIndex in this activity's private preferences by
     * saveScrollAndPlaylistState, or to row 0 when nothing is stored.
     */
    private void restoreScrollPosition() {
        SharedPreferences prefs = getPreferences(MODE_PRIVATE);
        if (prefs == null) {
            return;
        }
        int pos = prefs.getInt("listIndex", 0);
        if (layoutManager != null) {
            layoutManager.scrollToPosition(pos);
        }
    }

    /**
     * Stores the first fully visible row as listIndex, or 0 when none is fully visible, together
     * with the playlist's playback state name and current index. It returns without saving if the
     * layout manager does not exist. commit writes synchronously; it runs from onPause and before
     * a refresh.
     */
    private void saveScrollAndPlaylistState() {
        int index;
        if (layoutManager != null) {
            index = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (index == RecyclerView.NO_POSITION) {
                index = 0;
            }
        } else {
            return;
        }
        SharedPreferences prefs = getPreferences(MODE_PRIVATE);
        if (prefs == null) {
            return;
        }
        SharedPreferences.Editor editor = prefs.edit();
        if (editor == null) {
            return;
        }
        editor.putInt("listIndex", index);
        if (playlist != null) {
            // The state is stored by enum name, so renaming a PlaybackState constant makes saved
            // values unreadable to code that maps them back.
            editor.putString("playerState", playlist.playbackState.name());
            int currentTrack = playlist.getCurrentIndex();
            editor.putInt("currentTrack", currentTrack);
        }
        editor.commit();
    }

    /**
     * True when the service holds a playlist that isSameAs ours; playing, paused and stopped all
     * count, since the play state is not checked.
     */
    private boolean isCurrentPlaylistPlaying() {
        return audioService != null && playlist != null && playlist.isSameAs(audioService.getPlaylist());
    }

    /**
     * Settings.System.canWrite exists from API 23 (M); on older releases the write-settings
     * permission is granted at install time, so true is returned.
     */
    private boolean canWriteSettings() {
        if (android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            return Settings.System.canWrite(this);
        } else {
            return true;
        }
    }

    /**
     * True when there is no TelephonyManager or its phone type is anything other than
     * PHONE_TYPE_NONE; setAsRingtone refuses ringtones when this is false.
     */
    private boolean isNotTelephony() {
        TelephonyManager telManager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        return telManager == null || telManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
    }

    /**
     * Only MEDIA_MOUNTED counts; read-only, removed or shared storage returns false.
     */
    private static boolean isExternalStorageMounted() {
        String state = Environment.getExternalStorageState();
        return Environment.MEDIA_MOUNTED.equals(state);
    }

    /**
     * Expands the refresh item's action view to show progress. If the options menu has not been
     * created yet it only sets startProgressWhenReady, and onCreateOptionsMenu calls this method
     * again once the item exists.
     */
    private void showRefreshAction() {
        if (refreshMenuItem != null) {
            MenuItemCompat.expandActionView(refreshMenuItem);
            startProgressWhenReady = false;
        } else {
            startProgressWhenReady = true;
        }
    }

    /**
     * Collapses the action view if present and always clears the deferred request, so a later menu
     * build does not expand it again.
     */
    private void hideRefreshAction() {
        if (refreshMenuItem != null) {
            MenuItemCompat.collapseActionView(refreshMenuItem);
        }
        startProgressWhenReady = false;
    }

    /**
     * Our playlist is made the manager's current one before the SAVE request starts, because the
     * intent itself carries only the file name.
     */
    private void savePlaylist() {
        Intent savePlaylistIntent = new Intent("com.LanmeRo.Best.Podcast_1620301709_e646f9a298.PlaylistManager.action.SAVE",
            null, this, Podcast_1620301709_e646f9a298_PlaylistManager.class);
        String filename = "Podcast_1620301709_e646f9a298_playlist.json";
        savePlaylistIntent.putExtra("com.LanmeRo.Best.PlaylistManager.extra.FILENAME", filename);
        Podcast_1620301709_e646f9a298_PlaylistManager.setCurrentPlaylist(playlist);
        startService(savePlaylistIntent);
    }

    // Hands a newly loaded playlist to the running service, keeping the service's current track and state
    private void mergeServicePlaylist(Playlist newPlaylist) {
        // Nothing happens without a service or a new playlist. If the service holds a playlist
        // that is ours, only its playback state is copied onto the new one; if it matches neither
        // ours nor the new one, the method returns and the service keeps its playlist. If it
        // matches the new one, the service's current index carries over, or, when that index no
        // longer points at the item playing, the playing item is found in the new list by
        // identity, then by URI.
        if (audioService != null && newPlaylist != null) {
            Playlist servicePlaylist = audioService.getPlaylist();
            if (servicePlaylist != null) {
                Playlist.prepare();
                if (!servicePlaylist.isSameAs(playlist)) {
                    if (!servicePlaylist.isSameAs(newPlaylist)) {
                        return;
                    }
                    int trackOnEntry = servicePlaylist.getCurrentIndex();
                    if (!servicePlaylist.isValidIndex(trackOnEntry) || !AudioItem.areSame(servicePlaylist.getItem(trackOnEntry), audioService.getCurrentItem())) {
                        // Find the playing item in the new playlist
                        AudioItem playingTrack = audioService.getCurrentItem();
                        if (playingTrack != null) {
                            // For example, if the service's index is 3 but the item playing sits
                            // at index 5 of the new list, index 5 becomes current; if it is found
                            // nowhere the index stays -1, which is invalid, so the new playlist
                            // keeps its own current index.
                            trackOnEntry = newPlaylist.indexOf(playingTrack);
                            if (trackOnEntry == -1) {
                                trackOnEntry = newPlaylist.indexOfUri(playingTrack.uri);
                            }
                        } else {
                            trackOnEntry = -1;
                        }
                    }
                    if (newPlaylist.isValidIndex(trackOnEntry)) {
                        newPlaylist.setCurrentIndex(trackOnEntry);
                    }
                }
                // Copied whenever the service had a playlist, so the adopted playlist reports the
                // player's real state to the list rows and the context menu.
                newPlaylist.playbackState = audioService.getState();
            }
            audioService.setPlaylist(newPlaylist);
            audioService.playerType = 2;
        }
    }

    /**
     * Background pass over every playlist track that brings cache records into line with files on
     * storage and, when the player is bound, with what the player is doing. It returns true if any
     * record changed, and only then does onPostExecute redraw the list. Each starter cancels the
     * previous instance, and the loops check isCancelled between tracks.
     */
    final class CacheSyncTask extends AsyncTask<Void, Void, Boolean> {
        public CacheSyncTask() { }

        // Where the expensive work is done
        @Override
        protected Boolean doInBackground(Void... args) {
            // A local copy, so the service field being cleared by onStop during the pass does not
            // affect the checks below.
            final AudioCacheService audioCacheService = Podcast_1620301709_e646f9a298.this.audioCacheService;
            if (playlist == null || audioCacheService == null) {
                return false;
            }

            // Both flags come from StorageUtils.canDownload(). When it is false no file counts as
            // present, so retained items are released, downloaded items fall back to NONE, and
            // queued downloads are not started.
            boolean useCachedFiles = StorageUtils.canDownload();
            boolean downloadFiles = StorageUtils.canDownload();

            boolean cacheChanged = false;
            if (audioService != null) {
                boolean playlistIsCurrent = playlist.isSameAs(audioService.getPlaylist());
                // When the service plays another playlist, playlistIsCurrent is false, so the
                // current-track block below is skipped and every PLAYING or STREAMING record is
                // set to STOPPED.
                AudioItem audioItem = playlistIsCurrent ? audioService.getCurrentItem() : AudioItem.empty();
                int trackCount = playlist.size();
                for (int i = 0; i < trackCount; i++) {
                    if (isCancelled()) {
                        break;
                    }
                    AudioItem track = playlist.getItem(i);
                    if (track == null) {
                        continue;
                    }
                    String uri = track.uri;
                    boolean isCurrent = track.isSameAs(audioItem);
                    // A retained record whose file is gone is released; a downloaded record
                    // becomes retained when its file exists and is reset to NONE when it does not.
                    // The file path comes from the cache service and the record's file name, and
                    // an empty name counts as missing.
                    if (audioCacheService.isCached(uri)) {
                        CacheItem cacheItem = audioCacheService.getCacheItem(uri);
                        if (cacheItem.retained) {
                            boolean isInStorage = useCachedFiles && audioCacheService != null &&
                                cacheItem.fileName != null && cacheItem.fileName.length() > 0 &&
                                new File(audioCacheService.getFilePath(cacheItem.fileName)).exists();
                            if (!isInStorage) {
                                audioCacheService.setRetained(uri, false);
                                cacheChanged = true;
                            }
                        } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                            boolean isInStorage = useCachedFiles && audioCacheService != null &&
                                cacheItem.fileName != null && cacheItem.fileName.length() > 0 &&
                                new File(audioCacheService.getFilePath(cacheItem.fileName)).exists();
                            if (isInStorage) {
                                audioCacheService.setRetained(uri, true);
                            } else {
                                audioCacheService.setStatus(uri, CacheItem.CacheState.NONE);
                            }
                            cacheChanged = true;
                        }

                        // Uses the state read when the record was fetched: a queued remote track
                        // that is not a live stream has its download started when downloads are
                        // allowed, and a PLAYING or STREAMING record that is not the player's
                        // current track is marked STOPPED.
                        CacheItem.CacheState state = cacheItem.state;
                        // Finish queued download if downloading audio files is allowed
                        if (downloadFiles && state == CacheItem.CacheState.QUEUED) {
                            if (track.isRemote() && !track.type.isLiveStream()) {
                                audioCacheService.startDownload(track.uri, false);
                            }
                        } else if ((state == CacheItem.CacheState.PLAYING || state == CacheItem.CacheState.STREAMING)) {
                            // If not the current track, mark it stopped
                            if (!playlistIsCurrent || !isCurrent) {
                                audioCacheService.setStatus(uri, CacheItem.CacheState.STOPPED);
                                cacheChanged = true;
                            }
                        }
                    }

                    if (playlistIsCurrent) {
                        if (isCurrent) {
                            // The current track: set its status to streaming, playing or paused
                            if (audioService.isPlaying()) {
                                // The current track's record follows the player: STREAMING or
                                // PLAYING while playing, PAUSED while paused. A stopped player
                                // leaves the record as it is and does not mark the cache changed.
                                if (audioService.isStreaming()) {
                                    audioCacheService.setStatus(uri, CacheItem.CacheState.STREAMING);
                                } else {
                                    audioCacheService.setStatus(uri, CacheItem.CacheState.PLAYING);
                                }
                            } else if (audioService.isPaused()) {
                                audioCacheService.setStatus(uri, CacheItem.CacheState.PAUSED);
                            } else {
                                // stopped; do nothing
                                continue;
                            }
                            cacheChanged = true;
                        }
                    }
                }
            } else {
                // No audio service; do simplified sync of playlist and cache
                // Just update the retained status
                int trackCount = playlist.size();
                // Without a player only file presence is checked, by the same two rules as the
                // branch above; play states and queued downloads are left alone.
                for (int i = 0; i < trackCount; i++) {
                    if (isCancelled()) {
                        break;
                    }
                    AudioItem track = playlist.getItem(i);
                    if (track == null) {
                        continue;
                    }
                    String collectedUri = track.uri;
                    if (audioCacheService.isCached(collectedUri)) {
                        CacheItem cacheItem = audioCacheService.getCacheItem(collectedUri);
                        if (cacheItem.retained) {
                            // Retained item - release it if its file is missing
                            boolean isInStorage = useCachedFiles && audioCacheService != null &&
                                cacheItem.fileName != null && cacheItem.fileName.length() > 0 &&
                                new File(audioCacheService.getFilePath(cacheItem.fileName)).exists();
                            if (!isInStorage) {
                                audioCacheService.setRetained(collectedUri, false);
                                cacheChanged = true;
                            }
                        } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                            // Downloaded item - check for missing file
                            boolean isInStorage = useCachedFiles && audioCacheService != null &&
                                cacheItem.fileName != null && cacheItem.fileName.length() > 0 &&
                                new File(audioCacheService.getFilePath(cacheItem.fileName)).exists();
                            if (isInStorage) {
                                audioCacheService.setRetained(collectedUri, true);
                            }
                            else {
                                audioCacheService.setStatus(collectedUri, CacheItem.CacheState.NONE);
                            }
                            cacheChanged = true;
                        }
                    }
                }
            }
            return cacheChanged;
        }

        // Called when task is cancelled
        @Override
        protected void onCancelled() {
        }

        // Runs on UI thread and only if not cancelled
        @Override
        protected void onPostExecute(Boolean cacheChanged) {
            // A cancelled pass or an unchanged cache skips the redraw; the adapter is redrawn
            // whole because any row may have changed.
            if (isCancelled() || !cacheChanged) {
                return;
            }

            if (recyclerView != null) {
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }

    /////////////////////////////////////////////////////////////////////
    //
    //  TrackClickListener, ContextMenuListener callback methods
    //
    /////////////////////////////////////////////////////////////////////

    @Override
    public final void onTrackClick(int position) {
        // Opens the episode detail screen for the tapped row, after making our playlist the
        // manager's current one; negative positions are ignored. CLEAR_TOP brings an existing
        // detail screen in the task forward instead of stacking another. The launch goes through
        // AdManager.showInterstitial with the launcher.
        if (position < 0) {
            return;
        }
        Intent detailIntent = new Intent(this, Podcast_1620301709_e646f9a298_Episode.class);
        detailIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        detailIntent.putExtra("TRACK_INDEX", position);
        Podcast_1620301709_e646f9a298_PlaylistManager.setCurrentPlaylist(playlist);
        ActivityLauncher activityLauncher = new ActivityLauncher(this, detailIntent);
        AdManager.showInterstitial(this, activityLauncher);
    }

    /**
     * Every entry's item id is the row position and its group id picks the action. With Menu.FIRST
     * being 1 the groups are: 11 download and play, 12 download, 13 cancel download, 14 stream, 15
     * play, 16 pause, 17 stop, 18 rewind, 19 delete, 6 track info and 4 share, matching the cases
     * of onContextItemSelected. Nothing is added for an invalid position.
     */
    @Override
    public final void populateContextMenu(ContextMenu menu, int position) {
        if (playlist != null && playlist.isValidIndex(position)) {
            AudioItem item = playlist.getItem(position);
            if (item != null) {
                menu.setHeaderTitle(item.title);
            } else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }
            if (audioCacheService != null) {
                // Remote tracks that are not local and not yet available from the cache get
                // download, stream and playback entries; local or cached tracks get play controls
                // and delete. Without a cache service only track info and share appear.
                if (item != null && item.isRemote() && !item.isLocal() && !audioCacheService.isAvailable(item.uri)) {
                    if (downloadMenuEnabled) {
                        boolean canDownload = audioCacheService != null && canDownloadTrack(item.uri);
                        if (canDownload) {
                            // Download and play is left out while the cache reports STREAMING;
                            // plain Download is still offered whenever canDownloadTrack allows.
                            if (audioCacheService.getStatus(item.uri) != CacheItem.CacheState.STREAMING) {
                                menu.add(Menu.FIRST + 10, position, 0, R.string.audio_context_menu_download_and_play);
                            }
                            menu.add(Menu.FIRST + 11, position, 0, R.string.audio_context_menu_download);
                        }
                    }
                    boolean isDownloading = (audioCacheService != null && audioCacheService.getStatus(item.uri) == CacheItem.CacheState.DOWNLOADING);
                    if (isDownloading) {
                        menu.add(Menu.FIRST + 12, position, 0, R.string.audio_context_menu_cancel_download);
                    }
                    boolean canStream = (audioCacheService != null && canStreamTrack(item.uri));
                    if (canStream) {
                        menu.add(Menu.FIRST + 13, position, 0, R.string.audio_context_menu_stream);
                    }
                    boolean serviceHasOurPlaylist = (audioService != null) && playlist.isSameAs(audioService.getPlaylist());
                    boolean thisTrackIsCurrent = serviceHasOurPlaylist && playlist.isCurrentIndex(position);
                    // Pause and stop here follow the live service state, while the branch below
                    // uses the playlist's stored playbackState.
                    if (thisTrackIsCurrent && audioService.isPlaying()) {
                        menu.add(Menu.FIRST + 15, position, 0, R.string.audio_context_menu_pause);
                    }
                    if (thisTrackIsCurrent && (audioService.isPlaying() || audioService.isPaused())) {
                        menu.add(Menu.FIRST + 16, position, 0, R.string.audio_context_menu_stop);
                        if (audioService != null && audioService.getPosition() > 0) {
                            menu.add(Menu.FIRST + 17, position, 0, R.string.audio_context_menu_rewind);
                        }
                    } else if (audioCacheService.getProgress(item.uri) > 0) {
                        menu.add(Menu.FIRST + 17, position, 0, R.string.audio_context_menu_rewind);
                    }
                } else {
                    boolean serviceHasOurPlaylist = (audioService != null) && playlist.isSameAs(audioService.getPlaylist());
                    boolean thisTrackIsCurrent = serviceHasOurPlaylist && playlist.isCurrentIndex(position);
                    // The playlist's state is shared with the service's playlist once they are the
                    // same instance, so it reflects the player after the connection swap.
                    AudioService.PlaybackState playerState = playlist.playbackState;
                    // Show Play menu item for position in playlist
                    if (!thisTrackIsCurrent || playerState != AudioService.PlaybackState.Playing) {
                        menu.add(Menu.FIRST + 14, position, 0, R.string.audio_context_menu_play);
                    }
                    // Show Pause, Stop, and Rewind menu items if current playing or paused
                    if (thisTrackIsCurrent) {
                        if (playerState == AudioService.PlaybackState.Playing || playerState == AudioService.PlaybackState.Preparing) {
                            menu.add(Menu.FIRST + 15, position, 0, R.string.audio_context_menu_pause);
                        }
                        if (playerState != AudioService.PlaybackState.Stopped) {
                            menu.add(Menu.FIRST + 16, position, 0, R.string.audio_context_menu_stop);
                        }
                        if (audioService != null && audioService.getPosition() > 0) {
                            menu.add(Menu.FIRST + 17, position, 0, R.string.audio_context_menu_rewind);
                        }
                    } else {
                        if (audioCacheService.getProgress(item.uri) > 0) {
                            // Not first play - this track has progress so show Rewind
                            menu.add(Menu.FIRST + 17, position, 0, R.string.audio_context_menu_rewind);
                        }
                    }
                    // Delete is offered only when the cache can supply the track, so local files
                    // outside the cache never get it.
                    if (item != null && audioCacheService.isAvailable(item.uri)) {
                        menu.add(Menu.FIRST + 18, position, 0, R.string.audio_context_menu_delete);
                    }
                }
            }
            // Track info is group 6 (Menu.FIRST + 5), which onContextItemSelected handles.
            menu.add(Menu.FIRST + 5, position, 0, R.string.audio_context_menu_track_info);
            if (shareEnabled) {
                menu.add(Menu.FIRST + 3, position, 0, R.string.audio_context_menu_share);
            }
        }
    }

    /////////////////////////////////////////////////////////////////////
    //
    //  Main implementation
    //
    /////////////////////////////////////////////////////////////////////

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // Sets up the list, restores dialog and refresh state, reads the auto-play request, then
        // gets a playlist in one of three ways: wait for a load already running, ask the manager
        // to load an expandable playlist, or build a fixed one from resource arrays and show it at
        // once.
        super.onCreate(savedInstanceState);

        localBroadcastManager = LocalBroadcastManager.getInstance(this);

        setToolbarTitle(R.string.Podcast_1620301709_e646f9a298_activity_title);

        // Set up RecyclerView with layout manager
        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        // Fixed size lets RecyclerView skip relayout of the view itself when rows change.
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        // The theme color is later used when naming the app in share text.
        if (accentColor == -1) {
            accentColor = ResourceHelper.getThemeColor(this);
        }

        boolean alreadyHasDialog = false;
        if (savedInstanceState != null) {
            // A restored details dialog or a fetch in progress both count as an existing dialog,
            // which makes the playlist load below accept no saved copy older than 0 ms.
            alreadyHasDialog = showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            // The bundle key must stay identical to the one written in onSaveInstanceState.
            lastBadHtml = savedInstanceState.getString("LastBad7Html");
            gettingTrackInfo = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
            if (gettingTrackInfo != null) {
                alreadyHasDialog = true;
            }
            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
            statusText = savedInstanceState.getString("StatusText");
            if (statusText != null) {
                setStatusText(statusText);
            }
            startProgressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistIsExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }

        // Read extras from the launching intent
        Intent intent = getIntent();
        if (intent != null) {
            autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
            intent.getBooleanExtra("fromNotification", false);
        }

        playFirstOnConnect = false;

        // While the manager is still loading, no new request is sent; its loaded or expanded
        // broadcast delivers the playlist. Expandability is computed only on a fresh start,
        // otherwise the restored value stands, and progress shows only if the manager is
        // expanding.
        if (Podcast_1620301709_e646f9a298_PlaylistManager.isLoading(this)) {
            if (savedInstanceState == null) {
                needRefreshAction = playlistIsExpandable = Playlist.isExpandable(this,
                    R.array.Podcast_1620301709_e646f9a298_track_types, R.array.Podcast_1620301709_e646f9a298_track_files);
            }
            if (Podcast_1620301709_e646f9a298_PlaylistManager.isExpanding(this)) {
                showRefreshAction();
            }
        } else {
            playlistIsExpandable = Playlist.isExpandable(this,
                R.array.Podcast_1620301709_e646f9a298_track_types, R.array.Podcast_1620301709_e646f9a298_track_files);
            if (playlistIsExpandable) {

                needRefreshAction = true;
                // 86_400_000 ms is 24 hours, the allowed age of the saved playlist; with a dialog
                // being restored the age drops to 0.
                long maxAgeMillis = 86_400_000;
                if (showingTrackInfo || alreadyHasDialog) {
                    maxAgeMillis = 0;
                }
                requestPlaylistLoad(maxAgeMillis);
            } else {
                // A playlist that cannot expand comes straight from the four resource arrays and
                // is shown synchronously, with no manager round trip.
                Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
                builder.key = "Podcast_1620301709_e646f9a298/podcast_playlist_25";
                Playlist.PlaylistBuilder stepBuilder = builder.withResources(this,
                    R.array.Podcast_1620301709_e646f9a298_track_files, R.array.Podcast_1620301709_e646f9a298_track_titles,
                    R.array.Podcast_1620301709_e646f9a298_track_descriptions, R.array.Podcast_1620301709_e646f9a298_track_types);
                stepBuilder.expandMode = Playlist.ExpandMode.MANUAL;
                Playlist.ShuffleMode shuffleMode = currentShuffleMode();
                stepBuilder.shuffleMode = shuffleMode;
                stepBuilder.repeatMode = Playlist.RepeatMode.OFF;
                stepBuilder.itemClassName = "com.LanmeRo.Best.Podcast_1620301709_e646f9a298_Episode";
                playlist = stepBuilder.build();

                refreshAdapter();
            }
        }

        // Hardware volume keys adjust the music stream while this screen is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        AdManager.loadBanner(this, (LinearLayout) findViewById(R.id.contentAdLayout));

        // Remember the display rotation
        WindowManager wm = (WindowManager) getSystemService(Context.WINDOW_SERVICE);
        // getDefaultDisplay can yield null, which leaves lastRotation at -1.
        Display display = wm.getDefaultDisplay();
        if (display != null) {
            lastRotation = display.getRotation();
        }
    }

    /**
     * Codes 1, 2 and 3 match those passed by saveWithStoragePermission; an empty result array
     * means the prompt was cancelled and no sound is set. The pending pair is cleared for every
     * code, including ones passed on to the superclass, so it is used once at most.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults) {
        switch (requestCode) {
            case 1:
                // If request is cancelled, the result arrays are empty
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    // pendingTrackIndex is still set here because the pair is cleared only after
                    // the switch.
                    setAsRingtone(pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            case 2:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsRingtone(pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            case 3:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsRingtone(pendingTrackIndex, RingtoneManager.TYPE_ALARM);
                }
                break;
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }
        pendingRequestCode = -1;
        pendingTrackIndex = -1;
    }

    /**
     * Code 50 is the return from the write-settings screen opened by
     * requestWriteSettingsPermission. If the permission is now granted and a request is pending,
     * the flow moves on to the storage-permission step; otherwise the pending pair is dropped.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == 50) {
            if (canWriteSettings()) {
                if (pendingRequestCode != -1 && pendingTrackIndex != -1) {
                    saveWithStoragePermission(pendingRequestCode, pendingTrackIndex);
                }
            } else {
                pendingRequestCode = -1;
                pendingTrackIndex = -1;
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    @Override
    protected boolean isParentReachable() {
        return activityHelper.isReachable(this, "material");
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    @Override
    public String[] getParentClassNamesArray() {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Podcast_1620301709_e646f9a298_activity_title);
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Podcast";
    }

    /////////////////////////////////////////////////////////////////////
    //
    //  Main indicator help methods
    //
    /////////////////////////////////////////////////////////////////////

    private void setRepeatMode(Playlist.RepeatMode repeatMode, String msg) {
        // Applies the mode to both the service and our playlist so they agree, stores its enum
        // name under REPEAT_MODE in the shared preferences file named below, and shows msg in one
        // reused toast; a null or empty msg shows nothing. Reusing the toast replaces the text of
        // one still on screen instead of queueing another.
        if (audioService != null) {
            audioService.setRepeatMode(repeatMode);
        }
        if (playlist != null) {
            playlist.repeatMode = repeatMode;
        }
        SharedPreferences prefs = getSharedPreferences("com.LanmeRo.Best.SoundBoardActivity",
            Context.MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("REPEAT_MODE", repeatMode.name());
                editor.commit();
            }
        }
        if (msg != null && msg.length() > 0) {
            if (msg != null && msg.length() > 0) {
                if (toast == null) {
                    toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
                }
                if (toast != null) {
                    toast.setText(msg);
                    toast.show();
                }
            }
        }
    }

    /////////////////////////////////////////////////////////////////////
    //
    //  CLICK Handler and dispatcher
    //
    /////////////////////////////////////////////////////////////////////

    @Override
    public void onClick(View v) {
        // Play needs a bound service and starts our playlist's current index, or 0 without a
        // playlist. Pause and stop likewise need the service. Previous and next go through the
        // service when it holds our playlist; otherwise they only move our playlist's current
        // index and redraw the list. Repeat cycles OFF, ONE_TRACK, ALL_TRACKS and back to OFF,
        // treating a missing playlist or mode as OFF.
        if (v != null) {
            int id = v.getId();
            if (id == R.id.play) {
                if (audioService == null) {
                    return;
                }
                // The service is given our playlist before the play intent, so the index refers to
                // this list even if the service was playing another.
                audioService.setPlaylist(playlist);
                audioService.playerType = 2;
                Intent startIntent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                startIntent.putExtra("com.LanmeRo.Best.extra.TRACK_INDEX", playlist != null ? playlist.getCurrentIndex() : 0);
                startIntent.putExtra("com.LanmeRo.Best.extra.PLAYER_TYPE", 2);
                startService(startIntent);
                analyticsEventName();
                getActivityTitleForAnalytics();
            } else if (id == R.id.pause) {
                if (audioService == null) {
                    return;
                }
                Intent pauseIntent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                startService(pauseIntent);
            } else if (id == R.id.stop) {
                if (audioService == null) {
                    return;
                }
                Intent stopIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                startService(stopIntent);
            } else if (id == R.id.prev) {
                if (isCurrentPlaylistPlaying()) {
                    Intent prevIntent = new Intent(audioService.getPreviousAction(), null, this, audioService.getClass());
                    startService(prevIntent);
                } else if (playlist != null) {
                    // Only the selection moves here; no audio starts until a play request.
                    playlist.previous();
                    RecyclerView.Adapter currentAdapter = recyclerView.getAdapter();
                    if (currentAdapter != null) {
                        currentAdapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            } else if (id == R.id.next) {
                if (isCurrentPlaylistPlaying()) {
                    Intent nextIntent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
                    startService(nextIntent);
                } else if (playlist != null) {
                    playlist.advance(Playlist.AdvanceReason.MANUAL);
                    RecyclerView.Adapter currentAdapter = recyclerView.getAdapter();
                    if (currentAdapter != null) {
                        currentAdapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            } else if (id == R.id.indicator_shuffle) {
                if (currentShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) {
                    Playlist.ShuffleMode shuffleMode = Playlist.ShuffleMode.SHUFFLE;
                    getString(R.string.audio_shuffle_is_on);
                } else {
                    Playlist.ShuffleMode shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
                    getString(R.string.audio_shuffle_is_off);
                }
            } else if (id == R.id.indicator_repeat){
                Playlist.RepeatMode repeatMode = playlist != null && playlist.repeatMode != null ? playlist.repeatMode : Playlist.RepeatMode.OFF;
                switch (repeatMode) {
                    case OFF:
                        setRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
                        break;
                    case ONE_TRACK:
                        setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
                        break;
                    case ALL_TRACKS:
                        setRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
                        break;
                }
            }
        }
    }

    /**
     * Dispatches on the group id set by populateContextMenu, with the row position in the item id.
     * Groups 14 (stream) and 15 (play) both call playTrack; 16 pauses and 17 stops only when the
     * row is the current track of the service's playlist; 18 rewinds through the player for the
     * current track and through the cache otherwise.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item) {
        // Position -1 means the item was not built by populateContextMenu, so it goes to the
        // superclass.
        int position = item.getItemId();
        if (position == -1) {
            return super.onContextItemSelected(item);
        }
        boolean handled = true;
        switch (item.getGroupId()) {
            case 1:
                // Groups 1 to 3 run only when their flag allows it; each first ensures the
                // write-settings permission, then the storage permission, then sets the sound.
                if (ringtoneAllowed) {
                    if (canWriteSettings()) {
                        saveWithStoragePermission(1, position);
                    } else {
                        requestWriteSettingsPermission(1, position);
                    }
                }
                break;

            case 2:
                if (notificationAllowed) {
                    if (canWriteSettings()) {
                        saveWithStoragePermission(2, position);
                    } else {
                        requestWriteSettingsPermission(2, position);
                    }
                }
                break;

            case 3:
                if (alarmAllowed) {
                    if (canWriteSettings()) {
                        saveWithStoragePermission(3, position);
                    } else {
                        requestWriteSettingsPermission(3, position);
                    }
                }
                break;

            case 4:
                if (shareEnabled) {
                    Intent intent = null;
                    if (playlist != null) {
                        AudioItem selectedItem = playlist.getItem(position);
                        if (selectedItem != null) {
                            String title = buildTrackDescription(selectedItem);
                            // A title that comes back empty is replaced by a line naming the app.
                            if (title.length() == 0) {
                                title = getString(R.string.listening_to, ResourceHelper.getAppName(this, accentColor));
                            }
                            intent = new Intent(Intent.ACTION_SEND);
                            intent.setType("text/plain");
                            intent.putExtra(Intent.EXTRA_TEXT, title);
                        } else {
                            Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                        }
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                    if (intent != null) {
                        startActivity(intent);
                    }
                }
                break;

            case 6:
                if (playlist != null) {
                    AudioItem selectedItem = playlist.getItem(position);
                    if (selectedItem != null) {
                        gettingTrackInfo = selectedItem;
                        // The fetch itself starts in onPrepareDialog when this progress dialog is
                        // prepared, using gettingTrackInfo.
                        showDialog(DIALOG_GETTING_TRACK_INFO);
                    }
                }
                break;

            case 11:
                if (playlist != null) {
                    AudioItem selectedItem = playlist.getItem(position);
                    if (selectedItem != null && selectedItem.isRemote() && !selectedItem.type.isLiveStream()) {
                        // A fresh request code per launch keeps each track's play PendingIntent
                        // separate.
                        int launchRequestCode = RequestCodes.next();
                        PendingIntent playIntent = createPlayPendingIntent(this, playlist, position, selectedItem.title, launchRequestCode);
                        if (playIntent != null) {
                            if (audioCacheService != null) {
                                // With a bound cache the download is queued directly with the play
                                // PendingIntent for auto-play; otherwise the cache service is
                                // started with a DOWNLOAD intent carrying the same URI, auto-play
                                // flag and PendingIntent.
                                audioCacheService.enqueueDownload(selectedItem.uri, false, true, playIntent);
                            } else {
                                Intent downloadIntent = new Intent("com.LanmeRo.Best.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                                downloadIntent.putExtra("com.LanmeRo.Best.extra.FROM_URI", selectedItem.uri);
                                downloadIntent.putExtra("com.LanmeRo.Best.extra.AUTOPLAY", true);
                                downloadIntent.putExtra("com.LanmeRo.Best.extra.AUTOPLAY_INTENT", playIntent);
                                startService(downloadIntent);
                            }
                            analyticsEventName();
                            getActivityTitleForAnalytics();
                        } else {
                            Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                        }
                    }
                }
                break;

            case 12:
                if (playlist != null) {
                    AudioItem selectedItem = playlist.getItem(position);
                    // Live streams and local tracks cannot be downloaded, so the choice is ignored
                    // for them.
                    if (selectedItem != null && selectedItem.isRemote() && !selectedItem.type.isLiveStream()) {
                        if (audioCacheService != null) {
                            audioCacheService.startDownload(selectedItem.uri, false);
                        } else {
                            Intent downloadIntent = new Intent("com.LanmeRo.Best.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                            downloadIntent.putExtra("com.LanmeRo.Best.extra.FROM_URI", selectedItem.uri);
                            downloadIntent.putExtra("com.LanmeRo.Best.extra.AUTOPLAY", false);
                            startService(downloadIntent);
                        }
                    }
                }
                break;

            case 13:
                if (playlist != null && audioCacheService != null) {
                    AudioItem selectedItem = playlist.getItem(position);
                    if (selectedItem != null) {
                        audioCacheService.cancelDownload(selectedItem.uri);
                    }
                }
                break;

            case 14:
            case 15:
                playTrack(position);
                analyticsEventName();
                getActivityTitleForAnalytics();
                break;

            case 16:
                {
                    // The row must be the current track of the service's own playlist; pausing any
                    // other row would pause unrelated audio.
                    boolean thisTrackIsCurrent = audioService != null && playlist != null && playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(position);
                    if (thisTrackIsCurrent) {
                        audioService.playerType = 2;
                        audioService.setActive(true);
                        Intent pauseIntent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                        startService(pauseIntent);
                    }
                }
                break;

            case 17:
                {
                    boolean thisTrackIsCurrent = audioService != null && playlist != null && playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(position);
                    if (thisTrackIsCurrent) {
                        audioService.playerType = 2;
                        audioService.setActive(true);
                        Intent stopIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                        startService(stopIntent);
                    }
                }
                break;

            case 18:
                {
                    if (audioService != null && playlist != null) {
                        boolean rewound = false;
                        boolean thisTrackIsCurrent = playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(position);
                        if (thisTrackIsCurrent) {
                            audioService.playerType = 2;
                            audioService.setActive(true);
                            // Rewinding the current track seeks the player and also zeroes the
                            // cached progress, so a later playTrack does not resume from the old
                            // spot through SEEK_TO.
                            audioService.seekTo(0);
                            if (audioCacheService != null) {
                                audioCacheService.setProgress(playlist.getUri(position), 0);
                            }
                            rewound = true;
                        } else if (audioCacheService != null) {
                            // This is not the current track so simply set its progress to zero in cache
                            audioCacheService.setProgress(playlist.getUri(position), 0);
                            rewound = true;
                        }
                        if (rewound) {
                            RecyclerView.Adapter currentAdapter = recyclerView.getAdapter();
                            if (currentAdapter != null) {
                                currentAdapter.notifyDataSetChanged();
                            }
                        }
                    }
                }
                break;

            case 19:
                if (playlist != null) {
                    AudioItem selectedItem = playlist.getItem(position);
                    if (selectedItem != null) {
                        if (audioCacheService != null) {
                            // Without a bound cache the deletion is sent as a DELETE intent; the
                            // DELETED broadcast then shows a toast if the URI is in our playlist.
                            audioCacheService.deleteCache(selectedItem.uri);
                        } else {
                            Intent deleteIntent = new Intent("com.LanmeRo.Best.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
                            deleteIntent.putExtra("com.LanmeRo.Best.extra.FROM_URI", selectedItem.uri);
                            startService(deleteIntent);
                        }
                    }
                }
                break;

            default:
                handled = false;
                break;
        }
        // Unhandled groups, and items with position -1, go to the superclass.
        if (handled) {
            return true;
        }
        return super.onContextItemSelected(item);
    }

    // Whether the track is in a state that allows it to be downloaded
    private boolean canDownloadTrack(String uri) {
        // Download is refused while the track is queued, downloading, downloaded or playing; every
        // other state, including STREAMING, allows it.
        if (audioCacheService == null) {
            return false;
        }
        CacheItem.CacheState trackState = audioCacheService.getStatus(uri);
        return trackState != CacheItem.CacheState.QUEUED &&
            trackState != CacheItem.CacheState.DOWNLOADING &&
            trackState != CacheItem.CacheState.DOWNLOADED &&
            trackState != CacheItem.CacheState.PLAYING;
    }

    /**
     * Streaming is refused while the track is already streaming, downloading, downloaded or
     * playing; a paused or stopped track may stream again.
     */
    private boolean canStreamTrack(String uri) {
        if (audioCacheService == null) {
            return false;
        }
        CacheItem.CacheState trackState = audioCacheService.getStatus(uri);
        return trackState != CacheItem.CacheState.STREAMING &&
            trackState != CacheItem.CacheState.DOWNLOADING &&
            trackState != CacheItem.CacheState.DOWNLOADED &&
            trackState != CacheItem.CacheState.PLAYING;
    }

    /**
     * Managed dialogs are created once per id and reused until removed; the details view is kept
     * in trackInfoView so onPrepareDialog and onSaveInstanceState can reach its children.
     * Dismissing the details either way clears showingTrackInfo so it is not restored. Cancelling
     * the progress dialog cancels a running fetch and removes the dialog, so the next request
     * builds a fresh one.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        final Dialog dialog;
        switch(id) {
            case DIALOG_TRACK_INFO:
                trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
                dialog = new AlertDialog.Builder(this)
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
            case DIALOG_GETTING_TRACK_INFO:
                ProgressDialog progressDialog = new ProgressDialog(this);
                dialog = progressDialog;
                progressDialog.setMessage(getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        if (trackInfoTask != null) {
                            trackInfoTask.cancel(true);
                            trackInfoTask = null;
                            gettingTrackInfo = null;
                            removeDialog(DIALOG_GETTING_TRACK_INFO);
                        }
                    }
                });
                break;
            default:
                dialog = super.onCreateDialog(id);
        }
        return dialog;
    }

    /**
     * Runs every time a managed dialog is shown. For the details dialog it fills the title, or the
     * no-title string, and shows artist, album, year, station block and description each only when
     * non-empty, hiding heading, divider and text otherwise. For the progress dialog it starts the
     * fetch matching gettingTrackInfo, or posts the dialog's removal when there is nothing to
     * fetch.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        if (id == DIALOG_TRACK_INFO) {
            if (showingTrackInfo && trackInfoView != null) {
                TextView trackTitleText = (TextView) trackInfoView.findViewById(R.id.title_text);
                if (trackTitleText != null) {
                    String unknownTitle = getString(R.string.track_has_no_title);
                    if (trackInfoTitle != null && trackInfoTitle.length() > 0) {
                        unknownTitle = trackInfoTitle;
                    }
                    trackTitleText.setText(unknownTitle);
                }

                View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
                View artistLine = trackInfoView.findViewById(R.id.artist_line);
                TextView artistText = (TextView) trackInfoView.findViewById(R.id.artist_text);
                if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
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

                View albumHeading = trackInfoView.findViewById(R.id.album_heading);
                View albumLine = trackInfoView.findViewById(R.id.album_line);
                TextView albumText = (TextView) trackInfoView.findViewById(R.id.album_text);
                if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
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

                View yearHeading = trackInfoView.findViewById(R.id.year_heading);
                View yearLine = trackInfoView.findViewById(R.id.year_line);
                TextView yearText = (TextView) trackInfoView.findViewById(R.id.year_text);
                if (trackInfoYear != null && trackInfoYear.length() > 0) {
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

                View shoutcastHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
                View shoutcastLine = trackInfoView.findViewById(R.id.shoutcast_line);
                TextView shoutcastText = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
                if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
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

                View descriptionHeading = trackInfoView.findViewById(R.id.description_heading);
                View descriptionLine = trackInfoView.findViewById(R.id.description_line);
                TextView descriptionText = (TextView) trackInfoView.findViewById(R.id.description_text);
                if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
                    if (descriptionHeading != null) descriptionHeading.setVisibility(View.VISIBLE);
                    if (descriptionLine != null) descriptionLine.setVisibility(View.VISIBLE);
                    if (descriptionText != null) {
                        descriptionText.setText(trackInfoDescription);
                        descriptionText.setVisibility(View.VISIBLE);
                        // The scroll is posted so it runs after layout, once the description text
                        // has a height to scroll within.
                        final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
                        if (scrollView != null) {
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
            }
        } else if (id == DIALOG_GETTING_TRACK_INFO) {
            if (gettingTrackInfo != null) {
                final AudioItem item = gettingTrackInfo;
                // Live streams fetch station status from the stream URL unless that URL failed
                // before, in which case the details show at once with empty station info.
                if (item.type.isLiveStream()) {
                    if (hasNewHtml(item.uri)) {
                        gettingTrackInfo = item;
                        StreamInfoTask task = new StreamInfoTask(new StreamInfoTask.DownloadListener() {
                            @Override
                            public void onStationInfo(StationInfo stationInfo) {
                                loadTrackInfo(item, stationInfo);
                            }

                            @Override
                            public void onError(String url, int code) {
                                // Only codes -3 and -1 (no usable status page) mark the stream.
                                if (code == -3 || code == -1) {
                                    lastBadHtml = url;
                                }
                            }
                        });
                        trackInfoTask = task;
                        task.execute(item.uri);
                    }
                    else {
                        loadTrackInfo(item, StationInfo.empty());
                    }
                }
                else {
                    gettingTrackInfo = item;
                    // Shared by the asset and remote fetchers: tag title and description replace
                    // the playlist item's only when non-empty, while artist, album and year come
                    // from the tags alone.
                    TrackInfoCallback callback = new TrackInfoCallback() {
                        @Override
                        public void onTrackInfo(TrackInfo info) {
                            // null when the tags cannot be read: then every tag counts as empty.
                            if (info == null) info = TrackInfo.empty();
                            String title = info.title, artist = info.artist, album = info.album, year = info.year, description = info.description;
                            trackInfoTask = null;
                            gettingTrackInfo = null;
                            removeDialog(DIALOG_GETTING_TRACK_INFO);
                            trackInfoTitle = title != null && title.length() > 0 ? title : item.title;
                            trackInfoArtist = artist;
                            trackInfoAlbum = album;
                            trackInfoYear = year;
                            trackInfoShoutcast = "";
                            trackInfoDescription = description != null && description.length() > 0 ? description : item.description;
                            trackInfoScrollY = 0;
                            showingTrackInfo = true;
                            showDialog(DIALOG_TRACK_INFO);
                        }
                    };
                    if (item.isAsset()) {
                        AssetInfoTask task = new AssetInfoTask(callback);
                        trackInfoTask = task;
                        try {
                            // Assets are opened relative to the playlist folder when one is set:
                            // folder "audio" and URI "ep1.mp3" open "audio/ep1.mp3".
                            String filename = item.uri;
                            String folder = playlist != null ? playlist.folder : null;
                            if (folder != null && !"".equals(folder)) {
                                filename = folder + "/" + filename;
                            }
                            AssetFileDescriptor afd = getAssets().openFd(filename);
                            task.execute(afd);
                        } catch (IOException e) {
                            e.printStackTrace();
                            trackInfoTask = null;
                            gettingTrackInfo = null;
                            if (handler != null) {
                                handler.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        removeDialog(DIALOG_GETTING_TRACK_INFO);
                                        trackInfoTitle = item.title;
                                        trackInfoShoutcast = "";
                                        trackInfoArtist = "";
                                        trackInfoAlbum = "";
                                        trackInfoYear = "";
                                        trackInfoDescription = item.description;
                                        trackInfoScrollY = 0;
                                        showingTrackInfo = true;
                                        showDialog(DIALOG_TRACK_INFO);
                                    }
                                });
                            }
                        }
                    } else {
                        RemoteInfoTask task = new RemoteInfoTask(callback);
                        trackInfoTask = task;
                        task.execute(item.uri);
                    }
                }
            } else {
                // The removal is posted rather than done inside the prepare callback.
                if (handler != null) {
                    handler.post(new Runnable() {
                        @Override
                        public void run() {
                            removeDialog(DIALOG_GETTING_TRACK_INFO);
                        }
                    });
                }
            }
        }
    }

    /////////////////////////////////////////////////////////////////////
    //
    //  Options menu
    //
    /////////////////////////////////////////////////////////////////////

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Keeps the share item as an always-shown icon or removes it, and keeps the refresh item
        // only when needRefreshAction is set. A refresh progress request that arrived before the
        // menu existed is applied here through showRefreshAction.
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.podcast_list_options_menu, menu);
        if (shareMenuItemEnabled) {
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
            if (startProgressWhenReady) showRefreshAction();
        } else {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }
        return super.onCreateOptionsMenu(inflater, menu, true);
    }

    /**
     * Go-to-current-track is visible only when the service holds our playlist and it has a current
     * index; the player connection invalidates the menu after binding so this is evaluated again.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        MenuItem item = menu.findItem(R.id.goto_current_track);
        if (item != null) {
            boolean visible = false;
            if (playlist != null && audioService != null) {
                boolean thisPlaylistIsCurrent = playlist.isSameAs(audioService.getPlaylist());
                int currentIndex = playlist.getCurrentIndex();
                visible = thisPlaylistIsCurrent && currentIndex != -1;
            }
            item.setVisible(visible);
        }
        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * Items marked unhandled go to the superclass, among them both shuffle items and the repeat
     * items when there is no playlist. Refresh saves scroll and state first, then starts a full
     * expansion; go-to-current-track applies the same test as onPrepareOptionsMenu and shows a
     * toast when it fails.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem menuItem) {
        boolean handled;
        Intent intent;
        handled = true;
        int id = menuItem.getItemId();
        if (id == R.id.shuffle_mode_on) {
            Playlist.ShuffleMode shuffleMode = Playlist.ShuffleMode.SHUFFLE;
            handled = false;
        } else if (id == R.id.shuffle_mode_off) {
            Playlist.ShuffleMode shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
            handled = false;
        } else if (id == R.id.repeat_mode_all) {
            if (playlist != null) {
                setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
            } else {
                handled = false;
            }
        } else if (id == R.id.repeat_mode_single) {
            if (playlist != null) {
                setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
            } else {
                handled = false;
            }
        } else if (id == R.id.repeat_mode_off) {
            if (playlist != null) {
                setRepeatMode(Playlist.RepeatMode.OFF, null);
            } else {
                handled = false;
            }
        } else if (id == R.id.goto_current_track) {
            intent = null;
            boolean valid = false;
            if (playlist != null && audioService != null) {
                boolean thisPlaylistIsCurrent = playlist.isSameAs(audioService.getPlaylist());
                int currentIndex = playlist.getCurrentIndex();
                valid = thisPlaylistIsCurrent && currentIndex != -1;
                if (valid) {
                    Intent detailIntent = new Intent(this, Podcast_1620301709_e646f9a298_Episode.class);
                    detailIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                    detailIntent.putExtra("TRACK_INDEX", currentIndex);
                    Podcast_1620301709_e646f9a298_PlaylistManager.setCurrentPlaylist(playlist);
                    intent = detailIntent;
                }
            }
            if (valid) {
                startActivity(intent);
            } else {
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
            }
        } else if (id == R.id.refresh) {
            saveScrollAndPlaylistState();
            expandPlaylist();
            analyticsEventName();
            getActivityTitleForAnalytics();
        } else if (id == R.id.stop) {
            if (audioService != null) {
                Intent stopIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                startService(stopIntent);
            }
        } else if (id == R.id.preferences) {
            Intent prefsIntent = new Intent(this, PodcastPreferences.class);
            startActivity(prefsIntent);
        } else if (id == R.id.share) {
            String desc = "";
            if (audioService != null && audioService.isActive()) {
                String trackTitle = audioService.getNowPlayingText();
                // Share text comes from the service while it is active: its now-playing text
                // unless it equals the no_track string, followed by the current item's URI.
                // Otherwise it is built from our playlist's current item, and as a last resort
                // names the app.
                if (trackTitle != null && trackTitle.length() > 0 && !trackTitle.equals(getString(R.string.no_track))) {
                    desc = getString(R.string.listening_to, trackTitle);
                }
                AudioItem trackItem = audioService.getCurrentItem();
                if (trackItem != null) {
                    if (desc.length() > 0) {
                        desc += " ";
                    }
                    desc += trackItem.uri;
                }
            } else if (playlist != null && playlist.getCurrentIndex() != -1) {
                AudioItem item = playlist.getCurrentItem();
                desc = buildTrackDescription(item);
            }
            if (desc.length() == 0) {
                desc = getString(R.string.listening_to, ResourceHelper.getAppName(this, accentColor));
            }
            intent = new Intent(Intent.ACTION_SEND);
            intent.setType("text/plain");
            intent.putExtra(Intent.EXTRA_TEXT, desc);
            startActivity(intent);
        } else {
            handled = false;
        }
        return handled || super.onOptionsItemSelected(menuItem);
    }

    /////////////////////////////////////////////////////////////////////
    //
    //  Activity lifecycle
    //
    /////////////////////////////////////////////////////////////////////

    @Override
    public void onSaveInstanceState(Bundle outState) {
        // Saves the details dialog state, the last failed stream URL, the refresh flags and the
        // status text. The description scroll is read from the live view only while the details
        // show; otherwise no value is written and onCreate falls back to 0.
        super.onSaveInstanceState(outState);

        // Saving the pending item lets onCreate treat the progress dialog as already present and
        // skip the saved playlist copy.
        if (gettingTrackInfo != null) {
            outState.putParcelable("GettingTrackInfo", gettingTrackInfo);
        }

        outState.putString("LastBad7Html", lastBadHtml);

        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        if (showingTrackInfo && trackInfoView != null) {
            View sv = trackInfoView.findViewById(R.id.scrollview);
            if (sv != null) {
                trackInfoScrollY = sv.getScrollY();
                outState.putInt("TrackInfoScrollY", trackInfoScrollY);
            }
        }
        // From getting track info or dialog fields
        outState.putString("TrackInfoTitle", trackInfoTitle);
        outState.putString("TrackInfoAlbum", trackInfoAlbum);
        outState.putString("TrackInfoArtist", trackInfoArtist);
        outState.putString("TrackInfoYear", trackInfoYear);
        outState.putString("TrackInfoShoutcast", trackInfoShoutcast);
        outState.putString("TrackInfoDescription", trackInfoDescription);

        // These flags let a recreated activity keep the refresh item and its progress while a load
        // or expansion started before recreation is still running.
        outState.putBoolean("StartProgressWhenActionReady", startProgressWhenReady);
        outState.putBoolean("NeedRefreshAction", needRefreshAction);
        outState.putBoolean("PlaylistIsExpandable", playlistIsExpandable);

        outState.putString("StatusText", statusText);
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    @Override
    protected void onUserLeaveHint() { }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    /**
     * A swatch of -1 is ignored and the previous color kept.
     */
    @Override
    protected void onToolbarSwatchReady(int swatch, int contentScrimColor) {
        if (swatch != -1) {
            this.toolbarSwatchColor = swatch;
        }
    }

    /**
     * Saves scroll position and playlist state each time the screen leaves the foreground, so
     * restoreScrollPosition can return to the same row.
     */
    @Override
    public void onPause() {
        super.onPause();
        saveScrollAndPlaylistState();
        retainingInstance = false;
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    /**
     * Only for expandable playlists: refreshes ads, then reads the manager's stored status;
     * EXPANDED starts a new expansion and SAVED a load that accepts a copy up to 24 hours old.
     * Other statuses do nothing.
     */
    @Override
    protected void onRestart() {
        super.onRestart();
        if (playlistIsExpandable) {
            AdManager.refresh();
            PlaylistStatus status = Podcast_1620301709_e646f9a298_PlaylistManager.readStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            } else if (status == PlaylistStatus.SAVED){
                requestPlaylistLoad(86_400_000);
            }
        }
    }

    /**
     * Binds the player and cache services unless already bound or binding, and registers the four
     * local receivers unless already registered; onStop reverses each step. The cache service is
     * also started, so it keeps running after unbinding until it is stopped, and BIND_IMPORTANT
     * raises its priority while bound. When already bound, the cache file selection and preload
     * are repeated.
     */
    @Override
    public void onStart() {
        super.onStart();

        playerType = PodcastPreferences.getPlayerType(this);

        if (!serviceBound && !serviceBinding) {
            serviceBinding = true;
            Intent playerIntent = new Intent("com.LanmeRo.Best.audio.action.START", null, this, AudioService.class);
            playerIntent.putExtra("com.LanmeRo.Best.extra.PLAYER_TYPE", 2);
            bindService(playerIntent, playerConnection, Context.BIND_AUTO_CREATE);
        }
        if (!audioCacheBound && !audioCacheStarting) {
            audioCacheStarting = true;
            Intent cacheStartIntent = new Intent("com.LanmeRo.Best.AudioCache.action.START", null, getApplicationContext(), AudioCacheService.class);
            startService(cacheStartIntent);
            bindService(cacheStartIntent, cacheConnection, Context.BIND_AUTO_CREATE | Context.BIND_IMPORTANT);
        } else if (audioCacheBound && audioCacheService != null) {
            audioCacheService.setCurrentFile("audio_cache.dat");
            audioCacheService.preload("Podcast_1620301709_e646f9a298_cache.dat");
        }

        // The null checks keep a receiver from being registered twice; onStop nulls each field
        // after unregistering so the next onStart registers afresh.
        if (audioCacheReceiver == null) {
            IntentFilter audioCacheReceiverFilter = new IntentFilter("com.LanmeRo.Best.AudioCache.broadcast.DOWNLOADED");
            audioCacheReceiverFilter.addAction("com.LanmeRo.Best.AudioCache.broadcast.STATUS_CHANGE");
            audioCacheReceiverFilter.addAction("com.LanmeRo.Best.AudioCache.broadcast.ALREADY_IN_CACHE");
            audioCacheReceiverFilter.addAction("com.LanmeRo.Best.AudioCache.broadcast.DELETED");
            audioCacheReceiverFilter.addAction("com.LanmeRo.Best.AudioCache.broadcast.LOADED");
            audioCacheReceiverFilter.addAction("com.LanmeRo.Best.AudioCache.broadcast.CANCELLED");
            audioCacheReceiverFilter.addAction("com.LanmeRo.Best.AudioCache.broadcast.ERROR");
            audioCacheReceiverFilter.addCategory(Intent.CATEGORY_DEFAULT);
            audioCacheReceiver = new AudioCacheServiceReceiver();
            if (audioCacheReceiver != null) {
                localBroadcastManager.registerReceiver(audioCacheReceiver, audioCacheReceiverFilter);
            }
        }

        if (audioServiceReceiver == null) {
            IntentFilter audioServiceReceiverFilter = new IntentFilter("com.LanmeRo.Best.broadcast.STATE_CHANGED");
            audioServiceReceiverFilter.addAction("com.LanmeRo.Best.broadcast.NOW_PLAYING_TEXT_CHANGED");
            audioServiceReceiverFilter.addAction("com.LanmeRo.Best.broadcast.POSITION_CHANGED");
            audioServiceReceiverFilter.addAction("com.LanmeRo.Best.broadcast.TRACK_CHANGED");
            audioServiceReceiverFilter.addAction("com.LanmeRo.Best.broadcast.ERROR");
            audioServiceReceiverFilter.addCategory(Intent.CATEGORY_DEFAULT);
            audioServiceReceiver = new AudioServiceReceiver();
            if (audioServiceReceiver != null) {
                localBroadcastManager.registerReceiver(audioServiceReceiver, audioServiceReceiverFilter);
            }
        }

        if (setRingtoneReceiver == null) {
            IntentFilter setRingtoneReceiverFilter = new IntentFilter("com.LanmeRo.Best.SetRingtoneService.RINGTONE_SET");
            setRingtoneReceiverFilter.addAction("com.LanmeRo.Best.SetRingtoneService.ERROR");
            setRingtoneReceiverFilter.addCategory(Intent.CATEGORY_DEFAULT);
            setRingtoneReceiver = new SetRingtoneReceiver();
            if (setRingtoneReceiver != null) {
                localBroadcastManager.registerReceiver(setRingtoneReceiver, setRingtoneReceiverFilter);
            }
        }

        if (playlistManagerReceiver == null) {
            IntentFilter playlistManagerReceiverFilter = new IntentFilter("com.LanmeRo.Best.Podcast_1620301709_e646f9a298.PlaylistManager.broadcast.PLAYLIST_LOADED");
            playlistManagerReceiverFilter.addAction("com.LanmeRo.Best.Podcast_1620301709_e646f9a298.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            playlistManagerReceiverFilter.addAction("com.LanmeRo.Best.Podcast_1620301709_e646f9a298.PlaylistManager.broadcast.PLAYLIST_SAVED");
            playlistManagerReceiverFilter.addAction("com.LanmeRo.Best.Podcast_1620301709_e646f9a298.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            playlistManagerReceiverFilter.addAction("com.LanmeRo.Best.Podcast_1620301709_e646f9a298.PlaylistManager.broadcast.ERROR");
            playlistManagerReceiverFilter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistManagerReceiver = new Podcast_1620301709_e646f9a298.PlaylistManagerReceiver();
            if (playlistManagerReceiver != null) {
                localBroadcastManager.registerReceiver(playlistManagerReceiver, playlistManagerReceiverFilter);
            }
        }
    }

    /**
     * Saves an expandable playlist unless a save is already running, cancels the reconcile pass,
     * unbinds both services, drops cached views and unregisters the receivers, so none of their
     * callbacks reach a stopped activity. The cache save is requested before unbinding, while
     * audioCacheService still refers to the bound service.
     */
    @Override
    public void onStop() {
        super.onStop();

        if (playlistIsExpandable && !Podcast_1620301709_e646f9a298_PlaylistManager.isSaving(this)) {
            savePlaylist();
        }

        if (cacheSyncTask != null) {
            cacheSyncTask.cancel(true);
            cacheSyncTask = null;
        }
        if (serviceBound || serviceBinding) {
            unbindService(playerConnection);
            serviceBound = false;
            serviceBinding = false;
        }

        // The adapter stops using the cache before it is unbound; the next cache connection gives
        // it back.
        EpisodeListAdapter adapter = (EpisodeListAdapter) recyclerView.getAdapter();
        if (adapter != null) {
            adapter.setCache((CacheSnapshot) null);
        }

        AudioCacheService.requestSave(this, audioCacheService);
        if (audioCacheBound || audioCacheStarting) {
            unbindService(cacheConnection);
            audioCacheBound = false;
            audioCacheStarting = false;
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

        // Views are looked up again on the next use, since the cached references are dropped here.
        titleView = null;
        seekBar = null;

        hideRefreshAction();
    }

    /**
     * Marks that this instance is being carried across a configuration change; onPause clears the
     * flag.
     */
    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        retainingInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    /**
     * Cancels any running track-info fetch and drops the pending item and the service reference
     * before the superclass finishes destruction.
     */
    @Override
    public void onDestroy() {
        if (trackInfoTask != null) {
            trackInfoTask.cancel(true);
            trackInfoTask = null;
        }
        gettingTrackInfo = null;
        audioService = null;
        super.onDestroy();
    }

    /////////////////////////////////////////////////////////////////////
    //
    //  Broadcast Receivers
    //
    /////////////////////////////////////////////////////////////////////

    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        /**
         * STATUS_CHANGE redraws the list; DELETED shows a toast only for URIs found in our
         * playlist; LOADED of the shared or this screen's cache file reruns the reconcile pass and
         * redraws; ERROR shows a non-empty message. Other actions in the filter change nothing on
         * screen.
         */
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.LanmeRo.Best.AudioCache.broadcast.STATUS_CHANGE".equals(action)) {
                // Status changes might affect display state, so refresh list view
                RecyclerView.Adapter currentAdapter = recyclerView.getAdapter();
                if (currentAdapter != null) {
                    currentAdapter.notifyDataSetChanged();
                }
            } else if ("com.LanmeRo.Best.AudioCache.broadcast.DOWNLOADED".equals(action) ||
                "com.LanmeRo.Best.AudioCache.broadcast.ALREADY_IN_CACHE".equals(action)) {
                String fromUri = intent.getStringExtra("com.LanmeRo.Best.extra.FROM_URI");
                if (fromUri != null && fromUri.length() > 0 && playlist != null) {
                    playlist.indexOfUri(fromUri);
                }
            } else if ("com.LanmeRo.Best.AudioCache.broadcast.DELETED".equals(action)) {
                String fromUri = intent.getStringExtra("com.LanmeRo.Best.extra.FROM_URI");
                if (fromUri != null && fromUri.length() > 0 && playlist != null) {
                    int index = playlist.indexOfUri(fromUri);
                    if (index != -1) {
                        Toast.makeText(Podcast_1620301709_e646f9a298.this, R.string.downloaded_file_deleted, Toast.LENGTH_LONG).show();
                    }
                }
            } else if ("com.LanmeRo.Best.AudioCache.broadcast.LOADED".equals(action)) {
                String filename = intent.getStringExtra("com.LanmeRo.Best.extra.FILENAME");
                if (filename != null) {
                    // Other cache files loaded for other screens are ignored.
                    if (filename.equals("audio_cache.dat") ||
                        filename.equals("Podcast_1620301709_e646f9a298_cache.dat")) {
                        if (cacheSyncTask != null) {
                            cacheSyncTask.cancel(true);
                        }
                        cacheSyncTask = new Podcast_1620301709_e646f9a298.CacheSyncTask();
                        if (cacheSyncTask != null) {
                            cacheSyncTask.execute();
                        }
                        // Status changes might affect display state, so refresh list view
                        RecyclerView.Adapter currentAdapter = recyclerView.getAdapter();
                        if (currentAdapter != null) {
                            currentAdapter.notifyDataSetChanged();
                        }
                    }
                }
            } else if ("com.LanmeRo.Best.AudioCache.broadcast.CANCELLED".equals(action)) {
            } else if ("com.LanmeRo.Best.AudioCache.broadcast.ERROR".equals(action)) {
                String errorMessage = intent.getStringExtra("com.LanmeRo.Best.extra.ERROR_MESSAGE");
                if (errorMessage != null && errorMessage.length() > 0) {
                    Toast.makeText(Podcast_1620301709_e646f9a298.this, errorMessage, Toast.LENGTH_LONG).show();
                }
            }
        }
    }

    /**
     * Ignores every broadcast unless the service holds our playlist, so another screen's playback
     * does not move this seek bar or redraw this list. STATE_CHANGED redraws the rows,
     * POSITION_CHANGED moves the seek bar and clock when the bar exists, and ERROR shows the
     * message as status text.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (!isCurrentPlaylistPlaying()) {
                return;
            }
            if ("com.LanmeRo.Best.broadcast.STATE_CHANGED".equals(action)) {
                intent.getStringExtra("com.LanmeRo.Best.extra.STATE");
                intent.getIntExtra("com.LanmeRo.Best.extra.PLAYER_TYPE", 0);
                // Status changes might affect display state, so refresh list view
                RecyclerView.Adapter currentAdapter = recyclerView.getAdapter();
                if (currentAdapter != null) {
                    currentAdapter.notifyDataSetChanged();
                }
            } else if ("com.LanmeRo.Best.broadcast.POSITION_CHANGED".equals(action)) {
                if (seekBar != null) {
                    // A missing position extra reads as 0, which resets the bar and shows the
                    // clock at zero.
                    int seekPosition = intent.getIntExtra("com.LanmeRo.Best.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(seekPosition);
                    setCurrentTimeText(TimeFormatter.formatTime(seekPosition));
                }
            } else if ("com.LanmeRo.Best.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
            } else if ("com.LanmeRo.Best.broadcast.TRACK_CHANGED".equals(action)) {
            } else if ("com.LanmeRo.Best.broadcast.ERROR".equals(action)) {
                String errorMessage = intent.getStringExtra("com.LanmeRo.Best.extra.ERROR_MESSAGE");
                if (errorMessage != null) {
                    setStatusText(errorMessage);
                }
            }
        }
    }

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
     * PLAYLIST_LOADED and PLAYLIST_EXPANDED both adopt the manager's current playlist after
     * merging it with the service's, set repeat to OFF and shuffle to currentShuffleMode(), redraw
     * the list and rebuild the menu. Only the loaded case saves it again, and only the expanded
     * case hides the refresh progress. PLAYLIST_NOT_LOADED falls back to a full expansion.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.LanmeRo.Best.Podcast_1620301709_e646f9a298.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // Computed before playlist is replaced: true when the service has no playlist or
                // one equal to the old one, and in that case the service is pointed at the new
                // playlist after the adapter refresh.
                boolean wasPlaying = audioService != null && (audioService.getPlaylist() == null || audioService.getPlaylist().isSameAs(playlist));
                Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
                Playlist.ShuffleMode shuffleMode = currentShuffleMode();
                Playlist loadedPlaylist = Podcast_1620301709_e646f9a298_PlaylistManager.getCurrentPlaylist();
                if (loadedPlaylist != null) {
                    // Merging runs while playlist still holds the old list, since
                    // mergeServicePlaylist compares the service's playlist with it.
                    mergeServicePlaylist(loadedPlaylist);
                    playlist = loadedPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    refreshAdapter();
                    savePlaylist();
                    if (wasPlaying) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 2;
                    }
                    supportInvalidateOptionsMenu();
                }
            } else if ("com.LanmeRo.Best.Podcast_1620301709_e646f9a298.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                expandPlaylist();
            } else if ("com.LanmeRo.Best.Podcast_1620301709_e646f9a298.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                boolean wasPlaying = audioService != null && (audioService.getPlaylist() == null || audioService.getPlaylist().isSameAs(playlist));
                Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
                Playlist.ShuffleMode shuffleMode = currentShuffleMode();
                Playlist loadedPlaylist = Podcast_1620301709_e646f9a298_PlaylistManager.getCurrentPlaylist();
                if (loadedPlaylist != null) {
                    mergeServicePlaylist(loadedPlaylist);
                    playlist = loadedPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    refreshAdapter();
                    if (wasPlaying) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 2;
                    }
                    supportInvalidateOptionsMenu();
                }
                hideRefreshAction();
            } else if ("com.LanmeRo.Best.Podcast_1620301709_e646f9a298.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
            } else if ("com.LanmeRo.Best.Podcast_1620301709_e646f9a298.PlaylistManager.broadcast.ERROR".equals(action)) {
                String status = intent.getStringExtra("com.LanmeRo.Best.PlaylistManager.extra.STATUS");
                if (status != null) {
                    // valueOf throws IllegalArgumentException for a name that is not a
                    // PlaylistStatus constant; among valid statuses only ERROR_EXPANDING has an
                    // effect here.
                    PlaylistStatus playlistStatus = PlaylistStatus.valueOf(status);
                    switch (playlistStatus) {
                        case ERROR_EXPANDING:
                            hideRefreshAction();
                            break;
                        default:
                            break;
                    }
                }
            }
        }
    }
}

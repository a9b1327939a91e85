/*
 * Shows a podcast episode list in a RecyclerView and drives playback and downloading through two
 * bound services: AudioService plays tracks and AudioCacheService downloads and tracks cached
 * files. A separate playlist-manager service loads, expands and saves the episode list, and
 * reports back through local broadcasts that replace the activity's playlist, sync it into the
 * playback service and refresh the list adapter. onStart binds both services and registers four
 * local receivers, and onStop saves, cancels, unbinds and unregisters them, so code that reads
 * audioService or audioCacheService must cope with null between those calls. A per-episode context
 * menu chooses its actions from cache state and playback state, and each chosen action comes back
 * through onContextItemSelected with the list position carried as the menu item id. Track details
 * are fetched by background tasks started from onPrepareDialog and shown in a dialog whose text
 * survives recreation through the saved-state bundle.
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
 * Acts as its own click listener for the player buttons and as the adapter's track-click and
 * context-menu callback, so EpisodeListAdapter calls back into onTrackClick and
 * populateContextMenu with a list position.
 */
public class Podcast_1620301756_da886b5061 extends AndromoActivity
        implements View.OnClickListener, EpisodeListAdapter.TrackClickListener, EpisodeListAdapter.ContextMenuListener {

    /**
     * Key set on both playlist builders in this class, the resource-built one in onCreate and the
     * template built in expandPlaylist, so the two carry the same key.
     */
    static final String PLAYLIST_KEY = "Podcast_1620301756_da886b5061/podcast_playlist_32";
    /**
     * Playlist file name handed to the playlist manager for load, save and expand requests, and
     * inside the load pending intent that buildPlayIntent attaches to play requests.
     */
    static final String PLAYLIST_FILENAME = "Podcast_1620301756_da886b5061_playlist.json";
    /**
     * Cache file preloaded into the cache service on every connect and start; a LOADED broadcast
     * naming this file or the shared one triggers a cache-status refresh.
     */
    static final String CACHE_FILENAME = "Podcast_1620301756_da886b5061_cache.dat";
    /**
     * Cache file set as the cache service's current file before the activity-specific file is
     * preloaded.
     */
    static final String SHARED_CACHE_FILENAME = "audio_cache.dat";
    /**
     * Preference key under which setRepeatMode stores the repeat mode's enum name.
     */
    static final String REPEAT_MODE_KEY = "REPEAT_MODE";
    /**
     * Launch-intent extra holding a track index to start once the playback service is connected;
     * onCreate reads it with -1 as the default meaning no auto-play.
     */
    static final String INTENT_EXTRA_AUTOPLAY_TRACK = "AutoPlayTrack";
    static final String INTENT_EXTRA_FROM_NOTIFICATION = "fromNotification";
    /**
     * Extra key carrying the selected list position to the episode activity, used by both
     * onTrackClick and the go-to-current-track menu action.
     */
    private static final String TRACK_INDEX = "TRACK_INDEX";
    /**
     * Class name given to the playlist builders as itemClassName.
     */
    private static final String EPISODE_CLASS_NAME = "com.LanmeRo.Best.Podcast_1620301756_da886b5061_Episode";
    /**
     * Player type written into play intents and onto audioService.playerType every time this
     * activity hands its playlist to the service.
     */
    private static final int AUDIO_PLAYER_TYPE = 2;
    // One day.
    private static final long PLAYLIST_MAX_AGE_MILLIS = 86400000L;
    /**
     * Request code for the system write-settings screen; onActivityResult matches it to resume a
     * pending ringtone request.
     */
    private static final int REQUEST_WRITE_SETTINGS = 50;
    /**
     * Shared helper that isParentReachable asks whether the parent screen can be reached.
     */
    private static AndromoActivity.ActivityHelper navigator = new AndromoActivity.ActivityHelper();
    /**
     * Gates the Download and Download-and-play entries in populateContextMenu.
     */
    private static boolean showDownloadActions = true;
    /**
     * Dialog ids passed to showDialog and removeDialog; onCreateDialog and onPrepareDialog switch
     * on them.
     */
    private static final int TRACK_INFO_DIALOG = 2;
    private static final int GETTING_TRACK_INFO_DIALOG = 3;
    /**
     * Context-menu group ids; the first three also serve as permission request codes, so
     * onRequestPermissionsResult can tell which sound type to set from the request code alone.
     */
    private static final int CONTEXT_MENU_RINGTONE = 1;
    private static final int CONTEXT_MENU_NOTIFICATION = 2;
    private static final int CONTEXT_MENU_ALARM = 3;
    private static final int CONTEXT_MENU_SHARE = 4;
    private static final int CONTEXT_MENU_TRACK_INFO = 6;
    /**
     * Group ids for cache and playback actions; onContextItemSelected switches on the group and
     * reads the list position from the item id.
     */
    private static final int CONTEXT_MENU_DOWNLOAD_AND_PLAY = 11;
    private static final int CONTEXT_MENU_DOWNLOAD_ONLY = 12;
    private static final int CONTEXT_MENU_CANCEL_DOWNLOAD = 13;
    private static final int CONTEXT_MENU_STREAM = 14;
    private static final int CONTEXT_MENU_PLAY = 15;
    private static final int CONTEXT_MENU_PAUSE = 16;
    private static final int CONTEXT_MENU_STOP = 17;
    private static final int CONTEXT_MENU_REWIND = 18;
    private static final int CONTEXT_MENU_DELETE_CACHE_ITEM = 19;
    /**
     * Theme colour, -1 until onCreate resolves it from the theme; passed to
     * ResourceHelper.getAppName when building fallback share text.
     */
    int defaultColor;
    /**
     * Track-info dialog text: filled by showTrackInfoDialog, drawn by onPrepareDialog and saved
     * and restored across recreation under matching bundle keys.
     */
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * Track whose details the progress dialog is fetching; onPrepareDialog starts a fetch only
     * while this is non-null, and it is saved as a parcelable so a rotation restarts the fetch.
     */
    AudioItem pendingTrackInfo;
    /**
     * Background fetch currently running for pendingTrackInfo; cancelled when the progress dialog
     * is cancelled or the activity is destroyed.
     */
    TrackInfoTask pendingInfoTask;
    /**
     * Stream URI compared by isNewBadHtml; volatile so a write from any thread is visible to the
     * UI thread.
     */
    volatile String lastBadHtml;
    /**
     * True while the track-info dialog is open; cleared by its OK button and cancel, and used in
     * onCreate to pick a zero max age for the playlist load.
     */
    boolean showingTrackInfo;
    /**
     * Handler bound to the thread that builds the activity, which is the main thread;
     * showTrackInfoDialog and the asset-failure path post UI work through it.
     */
    private final Handler handler = new Handler();
    /**
     * Last text given to setTrackTitle, kept so it can be saved and redrawn after recreation even
     * if the title view was missing.
     */
    private String statusText;
    /**
     * Views looked up lazily on first use and dropped in onStop so the next start looks them up
     * again.
     */
    private TextView trackTitleView;
    private TextView currentTimeView;
    private SeekBar progressBar;
    private AudioService audioService;
    /**
     * audioServiceBound is set by the connection callback; audioServiceStarting marks a bind still
     * in flight, and together they stop onStart and playTrack from binding twice.
     */
    private boolean audioServiceBound;
    private boolean audioServiceStarting;
    /**
     * Receives the playback service once bound and reconciles the activity's playlist with
     * whatever the service is already holding.
     */
    private ServiceConnection audioServiceConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName className, IBinder binder) {
            // The binder exposes the service through a reference that can come back null, so every
            // use below is guarded.
            audioService = (AudioService) ((ServiceBinder) binder).serviceReference.get();
            audioServiceBound = true;
            if (playlist != null && audioService != null) {
                Playlist currentPlaylist = audioService.getPlaylist();
                // A service with no playlist or an empty one simply takes this activity's playlist
                // and is marked active.
                if (currentPlaylist == null || currentPlaylist.size() == 0) {
                    audioService.setPlaylist(playlist);
                    audioService.playerType = AUDIO_PLAYER_TYPE;
                    audioService.setActive(true);
                } else if (playlist.isSameAs(currentPlaylist)) {
                    playlist = currentPlaylist;
                    audioService.playerType = AUDIO_PLAYER_TYPE;
                    audioService.setActive(true);
                    EpisodeListAdapter adapter = (EpisodeListAdapter) recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.setPlaylist(currentPlaylist);
                    }
                }
                // Recomputes cache states now that playback state is known, since the task reads
                // audioService to mark the current track.
                cacheStatusTask = new CacheStatusTask();
                if (cacheStatusTask != null) {
                    cacheStatusTask.execute();
                }
                // Auto-play fires only when the service is stopped, or paused on a different
                // playlist, so reopening the screen does not restart a track already playing; the
                // index is consumed either way.
                if (autoPlayTrackIndex >= 0) {
                    boolean isPlaylistPlaying = playlist.isSameAs(audioService.getPlaylist());
                    if (audioService.isStopped() || (audioService.isPaused() && !isPlaylistPlaying))
                        playTrack(autoPlayTrackIndex);
                    autoPlayTrackIndex = -1;
                    pendingAutoPlay = false;
                } else if (pendingAutoPlay) {
                    playTrack(0);
                    pendingAutoPlay = false;
                }
            }
            // Rebuilds the options menu so the go-to-current-track entry reflects the newly known
            // service playlist.
            supportInvalidateOptionsMenu();
        }

        @Override
        public final void onServiceDisconnected(ComponentName className) {
            // Only the flag is cleared; audioService still points at the old object until
            // onDestroy.
            audioServiceBound = false;
        }
    };
    private AudioCacheService audioCacheService;
    private boolean cacheServiceBound;
    private boolean cacheServiceStarting;
    private CacheSnapshot cacheContent;
    /**
     * Receives the cache service once bound, points it at this activity's cache files and hands it
     * to the list adapter.
     */
    private ServiceConnection cacheServiceConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName className, IBinder binder) {
            audioCacheService = (AudioCacheService) ((ServiceBinder) binder).serviceReference.get();
            cacheServiceBound = true;
            // The shared file becomes the current cache file first, then this activity's own file
            // is preloaded; the service answers with LOADED broadcasts handled by
            // AudioCacheServiceReceiver.
            audioCacheService.setCurrentFile(SHARED_CACHE_FILENAME);
            audioCacheService.preload(CACHE_FILENAME);
            // Marks the playback service active again when it is playing this same playlist.
            if (audioService != null && playlist != null && playlist.isSameAs(audioService.getPlaylist())) {
                audioService.setActive(true);
            }
            EpisodeListAdapter adapter = (EpisodeListAdapter) recyclerView.getAdapter();
            if (adapter != null) {
                adapter.setCache(audioCacheService);
            }
            // Runs a status pass now that the cache is reachable, so cached and playing badges are
            // corrected.
            cacheStatusTask = new CacheStatusTask();
            if (cacheStatusTask != null) {
                cacheStatusTask.execute();
            }
        }

        @Override
        public final void onServiceDisconnected(ComponentName className) {
            cacheServiceBound = false;
            // Drops the snapshot and detaches the cache from the adapter so rows stop querying a
            // disconnected service.
            cacheContent = null;
            EpisodeListAdapter adapter = (EpisodeListAdapter) recyclerView.getAdapter();
            if (adapter != null) {
                adapter.setCache(null);
            }
        }
    };
    /**
     * Player type read from preferences in onStart.
     */
    private PlayerType playerType = PlayerType.STREAM;
    /**
     * Toggles the current-time label between visible and invisible on each tick.
     */
    private BlinkTimer timeBlinker;
    private boolean timeVisible;
    private int toolbarColor;
    private Runnable progressUpdater;
    /**
     * Screen rotation captured at the end of onCreate; -1 until then.
     */
    private int displayRotation;
    /**
     * Set when a configuration change retains state and cleared again in onPause.
     */
    private boolean configChanging;
    /**
     * Requests playback of track 0 once the service and playlist are both ready; checked in the
     * service connection and updateListAdapter.
     */
    private boolean pendingAutoPlay;
    /**
     * Vertical scroll offset of the track-info text, saved with the bundle and reapplied when the
     * dialog is prepared.
     */
    int infoScrollY;
    /**
     * Refresh action item; null until the options menu is built or when the refresh entry was
     * removed, in which case spinner requests are deferred through progressStartPending.
     */
    private MenuItem refreshMenuItem;
    /**
     * Whether the options menu keeps the refresh entry; true for expandable playlists and saved
     * across recreation.
     */
    private boolean needRefreshAction;
    /**
     * True when the track resources describe a playlist that must be expanded by the playlist
     * manager instead of built directly; decides load, save and restart behaviour.
     */
    private boolean playlistExpandable;
    /**
     * One toast reused by setRepeatMode so repeated taps replace the message instead of queuing
     * new toasts.
     */
    private Toast toast;
    private int customColor;
    private int customTitleColor;
    /**
     * Gate the ringtone, notification and alarm actions in onContextItemSelected.
     */
    private boolean ringtoneEnabled;
    private boolean notificationEnabled;
    private boolean alarmEnabled;
    private boolean shareEnabled;
    /**
     * Controls whether the share entry is pinned to the toolbar or removed from the options menu.
     */
    private boolean showShareAction;
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    /**
     * Local Broadcast receiver for the audio playback service (AudioService)
     */
    private AudioServiceReceiver audioServiceReceiver;
    /**
     * Local broadcast receiver for the audio cache service.
     */
    private AudioCacheServiceReceiver audioCacheReceiver;
    private SetRingtoneReceiver ringtoneReceiver;
    private PlaylistManagerReceiver playlistManagerReceiver;
    private LocalBroadcastManager localBroadcastManager;
    private View infoDialogView;
    /**
     * The playlist shown in the list; replaced on each load or expand broadcast and sometimes
     * swapped for the service's own instance.
     */
    private Playlist playlist;
    /**
     * Track to auto-play once both playlist and service are ready, or -1 for none.
     */
    private int autoPlayTrackIndex;
    /**
     * Remembers a spinner start requested before the refresh menu item existed; saved across
     * recreation.
     */
    private boolean progressStartPending;
    /**
     * Sound-type group and list position of a ringtone request waiting on a permission dialog or
     * the settings screen; -1 in both means nothing is pending.
     */
    private int pendingPermissionGroup;
    private int pendingPermissionTrack;
    /**
     * Most recent cache-status task, kept so onStop can cancel it.
     */
    private CacheStatusTask cacheStatusTask;

    /**
     * Sets every index-like field to its -1 sentinel and builds the blink and progress runnables,
     * which capture the activity's views and services.
     */
    public Podcast_1620301756_da886b5061() {
        super();
        autoPlayTrackIndex = -1;
        displayRotation = -1;
        pendingPermissionGroup = -1;
        pendingPermissionTrack = -1;
        customColor = -536870913;
        customTitleColor = -536870913;
        shareEnabled = true;
        showShareAction = true;
        // Each run applies the current flag and then flips it, so the label alternates visible and
        // invisible on successive ticks.
        timeBlinker = new BlinkTimer(new Runnable() {
            @Override
            public final void run() {
                if (currentTimeView != null) {
                    currentTimeView.setVisibility(timeVisible ? View.VISIBLE : View.INVISIBLE);
                    timeVisible = !timeVisible;
                }
            }
        });
        // Reads the playback position from the service and draws it; a position of -1 means none
        // is available and is shown as 0:00.
        progressUpdater = new Runnable() {
            @Override
            public final void run() {
                if (audioService != null && progressBar != null) {
                    int position = audioService.getPosition();
                    if (position != -1) {
                        progressBar.setProgress(position);
                        String formatted = TimeFormatter.formatTime(position);
                        if (currentTimeView == null) {
                            currentTimeView = (TextView) findViewById(R.id.time_current);
                        }
                        if (currentTimeView != null) {
                            currentTimeView.setText(formatted);
                        }
                    } else {
                        // The -1 position is passed to the bar unchanged here; only the label is
                        // replaced with 0:00.
                        progressBar.setProgress(position);
                        String formatted = "0:00";
                        if (currentTimeView == null) {
                            currentTimeView = (TextView) findViewById(R.id.time_current);
                        }
                        if (currentTimeView != null) {
                            currentTimeView.setText(formatted);
                        }
                    }
                    // Reschedules itself one second later only while the service is playing, so
                    // the update chain ends by itself when playback pauses or stops.
                    if (audioService.isPlaying()) {
                        progressBar.postDelayed(progressUpdater, 1000);
                    }
                }
            }
        };
        defaultColor = -1;
    }

    /**
     * Builds a pending intent that starts playback of the given track in the audio service.
     *
     * @param requestCode Request code for the pending intent.
     * @return The pending intent for the play action.
     */
    static PendingIntent createPlayPendingIntent(Context context, Playlist playlist, int trackIndex, String trackTitle, int requestCode) {
        // PendingIntents that differ only in extras would be merged by the system, so callers pass
        // a fresh request code per track to keep each play action distinct.
        Intent playIntent = buildPlayIntent(context, playlist, trackIndex, trackTitle);
        return PendingIntent.getService(context, requestCode, playIntent, 0);
    }

    private static Intent buildPlayIntent(
            Context context,
            Playlist playlist,
            int trackIndex,
            String trackTitle) {
        // Targets AudioService explicitly with the PLAY action; the track index, player type and
        // playlist-manager prefix tell the service what to play and where the playlist comes from.
        Intent playIntent = new Intent("com.LanmeRo.Best.audio.action.PLAY", null, context, AudioService.class);
        playIntent.putExtra("com.LanmeRo.Best.extra.TRACK_INDEX", trackIndex);
        playIntent.putExtra("com.LanmeRo.Best.extra.PLAYER_TYPE", AUDIO_PLAYER_TYPE);
        // The playlist id is attached only when a playlist is supplied; the title only when
        // non-empty.
        if (playlist != null) {
            playIntent.putExtra("com.LanmeRo.Best.extra.PLAYLIST_ID", playlist.id);
        } // if
        playIntent.putExtra("com.LanmeRo.Best.extra.PLAYLIST_MANAGER_PREFIX",
                Podcast_1620301756_da886b5061_PlaylistManager.getActionPrefix());
        if ((trackTitle != null) && (!trackTitle.isEmpty())) {
            playIntent.putExtra("com.LanmeRo.Best.extra.TITLE", trackTitle);
        } // if

        // A second pending intent, a load request for PLAYLIST_FILENAME aimed at the playlist
        // manager with its own request code from RequestCodes.next(), travels inside the play
        // intent's extras.
        Intent loadIntent = Podcast_1620301756_da886b5061_PlaylistManager.newLoadIntent(context, PLAYLIST_FILENAME);
        PendingIntent loadPendingIntent =
                PendingIntent.getService(context, RequestCodes.next(), loadIntent, 0);
        playIntent.putExtra("com.LanmeRo.Best.extra.PLAYLIST_LOAD_INTENT", loadPendingIntent);
        return playIntent;
    }

    /**
     * Builds and returns a string that describes an audio track, for sharing.
     *
     * @param item The item to be described; may be null.
     * @return The "listening to" text for the item.
     */
    private String buildTrackSummary(AudioItem item) {
        // Builds the share text: with a title, album, artist and year follow in parentheses and
        // the URI comes last, so title "Ep 1", album "A", artist "B" and URI "u" give "Ep 1 (A, B)
        // u"; with no title the URI alone is used; a null item yields an empty summary.
        String songInfo = "";
        if (item != null) {
            songInfo = item.title;
            if (songInfo == null || songInfo.length() <= 0) {
                if (item.uri != null && item.uri.length() > 0) {
                    songInfo = item.uri;
                } else {
                    songInfo = "";
                }
            } else {
                String album = item.album;
                String artist = item.artist;
                String year = item.year;
                boolean hasAlbum = album != null && album.length() > 0;
                boolean hasArtist = artist != null && artist.length() > 0;
                boolean hasYear = year != null && year.length() > 0;
                if (hasAlbum || hasArtist || hasYear) {
                    songInfo += " (";
                    if (hasAlbum) {
                        songInfo += album;
                        if (hasArtist) {
                            songInfo += ", " + artist;
                        }
                        if (hasYear) {
                            // The year string is parsed into a date and formatted as an
                            // abbreviated locale date rather than shown raw.
                            Date date = DateParser.parse(year);
                            songInfo += ", " + DateUtils.formatDateTime(this, date.getTime(), DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL);
                        }
                    } else if (hasArtist) {
                        songInfo += artist;
                        if (hasYear) {
                            Date date = DateParser.parse(year);
                            songInfo += ", " + DateUtils.formatDateTime(this, date.getTime(), DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL);
                        }
                    } else if (hasYear) {
                        Date date = DateParser.parse(year);
                        songInfo += DateUtils.formatDateTime(this, date.getTime(), DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL);
                    }
                    songInfo += ")";
                }
                // The title is non-empty on this branch, so a single space always separates the
                // details from the URI.
                if (songInfo.length() > 0) {
                    songInfo += " ";
                }
                songInfo += item.uri;
            }
        } // if
        // The summary is wrapped in the localized listening-to format string.
        return getString(R.string.listening_to, songInfo);
    }

    /**
     * Runs a ringtone, notification or alarm request once storage write permission is available,
     * otherwise asks for it; the group doubles as the permission request code.
     */
    private void requestStorageAndSave(int group, int position) {
        // Stored first because the result arrives later in a dialog callback or
        // onRequestPermissionsResult, which reads these fields.
        pendingPermissionGroup = group;
        pendingPermissionTrack = position;
        // Check if we have permission first.
        int permissionResult = ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE);
        if (permissionResult != PackageManager.PERMISSION_GRANTED) {
            // No permission yet.
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                // Explain required permission and re-request to continue.
                showConfirmDialog(
                        getString(R.string.file_save_permission_request),
                        new DialogInterface.OnClickListener() {
                            @Override
                            public final void onClick(DialogInterface dialog, int which) {
                                switch (which) {
                                    case Dialog.BUTTON_POSITIVE:
                                        // The request code is the pending group, letting
                                        // onRequestPermissionsResult choose the sound type to set.
                                        ActivityCompat.requestPermissions(Podcast_1620301756_da886b5061.this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, pendingPermissionGroup);
                                        break;
                                    case Dialog.BUTTON_NEGATIVE:
                                        // Declining or dismissing the explanation abandons the
                                        // request by resetting both fields to -1.
                                        pendingPermissionGroup = -1;
                                        pendingPermissionTrack = -1;
                                        break;
                                    default:
                                        pendingPermissionGroup = -1;
                                        pendingPermissionTrack = -1;
                                        break;
                                } // switch
                            } // onClick
                        },
                        new DialogInterface.OnCancelListener() {
                            @Override
                            public final void onCancel(DialogInterface dialog) {
                                pendingPermissionGroup = -1;
                                pendingPermissionTrack = -1;
                            }
                        });
            } else {
                // No explanation needed, just request it.
                ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, group);
            }
        } else {
            // Already have permission.
            switch (group) {
                // Permission already granted: act at once with the matching RingtoneManager type;
                // unknown groups do nothing.
                case CONTEXT_MENU_RINGTONE:
                    setAsRingtone(position, RingtoneManager.TYPE_RINGTONE);
                    break;
                case CONTEXT_MENU_NOTIFICATION:
                    setAsRingtone(position, RingtoneManager.TYPE_NOTIFICATION);
                    break;
                case CONTEXT_MENU_ALARM:
                    setAsRingtone(position, RingtoneManager.TYPE_ALARM);
                    break;
                default:
                    break;
            } // switch
            // Cleared after acting so a later settings or permission result cannot repeat the
            // request.
            pendingPermissionGroup = -1;
            pendingPermissionTrack = -1;
        }
    }

    /**
     * Asks the playlist manager to load the saved playlist file, treating copies older than
     * maxAgeMillis as stale; it answers with PLAYLIST_LOADED or PLAYLIST_NOT_LOADED, and the
     * latter leads to expandPlaylist.
     */
    private void loadPlaylist(long maxAgeMillis) {
        Intent intent = new Intent("com.LanmeRo.Best.Podcast_1620301756_da886b5061.PlaylistManager.action.LOAD",
                null, this, Podcast_1620301756_da886b5061_PlaylistManager.class);
        intent.putExtra("com.LanmeRo.Best.PlaylistManager.extra.FILENAME", PLAYLIST_FILENAME);
        intent.putExtra("com.LanmeRo.Best.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);
        startService(intent);
    }

    /**
     * Fills the track-info fields and shows the info dialog; the pending fetch is cleared first,
     * and the UI work is posted through handler so callers on any thread can use it.
     */
    void showTrackInfoDialog(final AudioItem track, final StationInfo metadata) {
        pendingInfoTask = null;
        pendingTrackInfo = null;
        if (handler != null) {
            handler.post(new Runnable() {
                @Override
                public final void run() {
                    // The progress dialog is removed, not just dismissed, so onCreateDialog builds
                    // a fresh one for the next request.
                    removeDialog(GETTING_TRACK_INFO_DIALOG);
                    String newLine = System.getProperty("line.separator");
                    // The empty StationInfo is compared by reference; anything else is treated as
                    // real station data.
                    if (metadata != null && metadata != StationInfo.empty()) {
                        StringBuilder description = new StringBuilder();
                        trackInfoTitle = track.title;
                        if (metadata.getSongTitle().length() > 0) {
                            // A current song title goes below the track title after two line
                            // separators, e.g. "Station" and "Song" become "Station", a blank
                            // line, then "Song".
                            trackInfoTitle += newLine + newLine + metadata.getSongTitle();
                        }
                        // A non-zero status shows the online string, zero the offline string,
                        // followed by listener counts and bitrate on separate lines.
                        description.append(getString(metadata.status != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline));
                        description.append(newLine);
                        description.append(getString(R.string.metadata_current_listeners, metadata.currentListeners, metadata.uniqueListeners));
                        description.append(newLine);
                        description.append(getString(R.string.metadata_peak_listeners, metadata.peakListeners));
                        description.append(newLine);
                        description.append(getString(R.string.metadata_max_listeners, metadata.maxListeners));
                        description.append(newLine);
                        description.append(getString(R.string.metadata_bitrate, metadata.bitrate));
                        trackInfoShoutcast = description.toString();
                    } else {
                        trackInfoTitle = track.title;
                        trackInfoShoutcast = "";
                    }
                    // Artist, album and year are blanked so onPrepareDialog hides those sections
                    // for this dialog.
                    trackInfoArtist = "";
                    trackInfoAlbum = "";
                    trackInfoYear = "";
                    trackInfoDescription = track.description;
                    infoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(TRACK_INFO_DIALOG);
                    isNewBadHtml(track.uri);
                } // run
            });
        }
    }

    /**
     * Shows a two-button confirmation; the same click listener serves both buttons and tells them
     * apart by the which argument, while back-press cancel goes to cancelListener.
     */
    private void showConfirmDialog(
            String message,
            DialogInterface.OnClickListener actionClickListener,
            DialogInterface.OnCancelListener cancelListener) {
        android.support.v7.app.AlertDialog.Builder builder = new android.support.v7.app.AlertDialog.Builder(this);
        builder.setMessage(message)
                .setPositiveButton(android.R.string.ok, actionClickListener)
                .setNegativeButton(android.R.string.cancel, actionClickListener)
                .setOnCancelListener(cancelListener)
                .create()
                .show();
    }

    /**
     * Tells whether the given string is not null and differs from the last bad HTML seen.
     */
    private boolean isNewBadHtml(final String html) {
        // Null input gives false; any non-null string that differs from lastBadHtml, including
        // when lastBadHtml is null, gives true.
        boolean isNew = false;
        if (html != null) {
            if (!html.equals(lastBadHtml)) {
                isNew = true;
            } // if
        } // if
        return isNew;
    }

    /**
     * Tells whether a cached file exists for the given cache path.
     */
    private static boolean isCachedFile(AudioCacheService service, String path) {
        // Null service, null path or empty path short-circuit to false before the file system is
        // touched.
        return service != null && path != null && path.length() > 0
                && new File(service.getFilePath(path)).exists();
    }

    /* Set text of track's title. */
    private void setTrackTitle(final String title) {
        // statusText is stored even when the title view cannot be found, so the text is still
        // saved and reapplied later.
        statusText = title;
        if (trackTitleView == null) {
            trackTitleView = (TextView) findViewById(R.id.track_title);
        }
        if (trackTitleView != null) {
            trackTitleView.setText(title);
        }
    }

    /**
     * Start playback at the specified track. If it's already playing or paused, it will switch to that track.
     *
     * @param position Index of the track to play, in the current playlist.
     */
    private void playTrack(int position) {
        // Moves the playlist cursor, then hands the playlist to the service and sends a play
        // request for that index; nothing is sent if the adapter has no item at the position or
        // the service is not bound yet.
        if (playlist != null) {
            playlist.setCurrentIndex(position);
        } // if
        // The item is taken from the adapter, so a position outside the adapter's list leaves item
        // null and skips playback.
        EpisodeListAdapter recyclerViewAdapter = (EpisodeListAdapter) recyclerView.getAdapter();
        AudioItem item = null;
        if (recyclerViewAdapter != null) {
            item = recyclerViewAdapter.getItem(position);
        }
        if ((item != null) && (audioService != null)) {
            audioService.setPlaylist(playlist);
            audioService.playerType = AUDIO_PLAYER_TYPE;
            audioService.setActive(true);
            Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
            intent.putExtra("com.LanmeRo.Best.extra.TRACK_INDEX", position);
            // Resumes from the cache service's saved progress; any value of zero or more is sent
            // as a seek target, a negative value means none.
            if (audioCacheService != null) {
                int currentPosition = audioCacheService.getProgress(item.uri);
                if (currentPosition >= 0) {
                    intent.putExtra("com.LanmeRo.Best.extra.SEEK_TO", currentPosition);
                }
            }
            // Starting the service, not just binding, keeps playback running after this activity
            // unbinds in onStop.
            startService(intent);
            // Dropping the view forces setTrackTitle to look it up again.
            trackTitleView = null;

            // Now bind to the running service, so we can do the necessary updates (progress bar, etc.)
            if (!audioServiceBound) {
                // Marked as starting so onStart does not issue a second bind while this one is
                // pending.
                audioServiceStarting = true;
                bindService(intent, audioServiceConnection, Context.BIND_AUTO_CREATE);
            }
        }
    }

    /**
     * Set an audio track as ringtone, notification sound or alarm sound.
     *
     * @param position Position of the item in the playlist.
     * @param type     Type of ringtone (notification, ringtone, alarm).
     */
    private void setAsRingtone(int position, int type) {
        // Checks run in order: external storage mounted, playlist present, valid track, not a live
        // stream, and for ringtones a phone radio; each failure shows its own toast.
        if (isExternalStorageMounted()) {
            AudioItem track = null;
            if (playlist != null) {
                if (playlist.isValidIndex(position)) {
                    track = playlist.getItem(position);
                } // if
                if (track != null) {
                    if (track.type.isLiveStream()) {
                        Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getSoundTypeName(type)), Toast.LENGTH_LONG).show();
                    } else if ((!hasTelephony()) && (type == RingtoneManager.TYPE_RINGTONE)) {
                        Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                    } else {
                        // The work is delegated to SetRingtoneService with the track, its folder
                        // and the sound type; outcomes arrive as broadcasts to
                        // SetRingtoneReceiver.
                        Intent intent = new Intent(this, SetRingtoneService.class);
                        intent.putExtra("com.LanmeRo.Best.SetRingtoneService.AUDIO_ITEM", track);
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
            Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getSoundTypeName(type)), Toast.LENGTH_LONG).show();
        }
    }

    @SuppressWarnings("ConstantConditions")
    private String getSoundTypeName(int type) {
        int stringRes = -1;
        switch (type) {
            case RingtoneManager.TYPE_NOTIFICATION:
                stringRes = R.string.notification_sound;
                break;
            case RingtoneManager.TYPE_RINGTONE:
                stringRes = R.string.ringtone;
                break;
            case RingtoneManager.TYPE_ALARM:
                stringRes = R.string.alarm_sound;
                break;
            default:
                throw new IllegalArgumentException("Invalid type: " + String.valueOf(type));
        }
        return getString(stringRes);
    }

    /**
     * Lower-cases the activity type and appends a suffix, giving "podcast_event".
     */
    private static String getAnalyticsEventName() {
        return ("Podcast".toLowerCase() + "_event");
    }

    /**
     * Requests a fresh expansion: a template playlist with the shared key, manual expand mode and
     * repeat off is placed in the manager's static slot, then the intent names the four track
     * resource arrays to expand from.
     */
    private void expandPlaylist() {
        Intent intent = new Intent("com.LanmeRo.Best.Podcast_1620301756_da886b5061.PlaylistManager.action.EXPAND",
                null, getApplicationContext(), Podcast_1620301756_da886b5061_PlaylistManager.class);

        Playlist.PlaylistBuilder playlistBuilder = new Playlist.PlaylistBuilder(this);
        playlistBuilder.key = PLAYLIST_KEY;
        playlistBuilder.expandMode = Playlist.ExpandMode.MANUAL;
        playlistBuilder.shuffleMode = getPlaybackOrder();
        playlistBuilder.repeatMode = Playlist.RepeatMode.OFF;
        playlistBuilder.itemClassName = EPISODE_CLASS_NAME;
        // The template must be set before startService, because the manager reads the current
        // playlist when handling the EXPAND action.
        Podcast_1620301756_da886b5061_PlaylistManager.setCurrentPlaylist(playlistBuilder.build());

        intent.putExtra("com.LanmeRo.Best.PlaylistManager.extra.FILES_RES_ID", R.array.Podcast_1620301756_da886b5061_track_files);
        intent.putExtra("com.LanmeRo.Best.PlaylistManager.extra.TITLES_RES_ID", R.array.Podcast_1620301756_da886b5061_track_titles);
        intent.putExtra("com.LanmeRo.Best.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Podcast_1620301756_da886b5061_track_descriptions);
        intent.putExtra("com.LanmeRo.Best.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Podcast_1620301756_da886b5061_track_types);
        intent.putExtra("com.LanmeRo.Best.PlaylistManager.extra.FILENAME", PLAYLIST_FILENAME);
        // Asks the manager to write the expanded playlist to PLAYLIST_FILENAME, which is why the
        // EXPANDED handler does not save again.
        intent.putExtra("com.LanmeRo.Best.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(intent);

        // The spinner runs until the EXPANDED or ERROR_EXPANDING broadcast stops it, or onStop.
        startRefreshSpinner();
    }

    /**
     * Creates the adapter on first use and otherwise pushes the current playlist and cache into
     * it, restores the saved scroll position, then runs any pending auto-play.
     */
    private void updateListAdapter() {
        if (recyclerView == null) {
            return;
        }
        if (recyclerView.getAdapter() == null) {
            // The activity itself is passed three times, as context, track-click listener and
            // context-menu listener.
            recyclerView.setAdapter(
                    new EpisodeListAdapter(
                            this, this, this, playlist, audioCacheService, R.layout.podcast_list_row_podcast_1620301756_da886b5061));
        } else {
            EpisodeListAdapter adapter = (EpisodeListAdapter) recyclerView.getAdapter();
            if (adapter != null) {
                adapter.setPlaylist(playlist);
                if (audioCacheService != null) {
                    adapter.setCache(audioCacheService);
                } // if
            } // if
        } // if-else
        restoreListScroll();
        if ((playlist != null) && (audioService != null)) {
            if (autoPlayTrackIndex >= 0) {
                boolean isCurrentPlaylist = playlist.isSameAs(audioService.getPlaylist());

                // Plays when the service is active or paused on a different playlist; the index is
                // consumed even when playback is not started.
                if (audioService.isActive() ||
                        (audioService.isPaused() && (!isCurrentPlaylist))) {
                    playTrack(autoPlayTrackIndex);
                } // if
                autoPlayTrackIndex = -1;
            } else if (pendingAutoPlay) {
                boolean isCurrentPlaylist = playlist.isSameAs(audioService.getPlaylist());

                if (audioService.isActive() ||
                        (audioService.isPaused() && (!isCurrentPlaylist))) {
                    playTrack(0);
                } // if
            } else {
                // With no auto-play request, returns before pendingAutoPlay is reset.
                return;
            } // if-else
            pendingAutoPlay = false;
        } // if
    }

    /**
     * Supplies the shuffle mode used by both playlist builders, the shuffle indicator and the
     * playlist-manager receiver.
     */
    private Playlist.ShuffleMode getPlaybackOrder() {
        Playlist.ShuffleMode playbackOrder = Playlist.ShuffleMode.SEQUENTIAL;
        if (playbackOrder == null) {
            if (playlist != null) {
                playbackOrder = playlist.shuffleMode;
            } else if (audioService != null) {
                playbackOrder = audioService.getShuffleMode();
            } else {
                playbackOrder = Playlist.ShuffleMode.SEQUENTIAL;
            } // if-else
        } // if
        return playbackOrder;
    }

    /**
     * Scrolls to the index saved by saveListState in the activity's private preferences,
     * defaulting to the top.
     */
    private void restoreListScroll() {
        SharedPreferences pref = getPreferences(Context.MODE_PRIVATE);

        if (pref != null) {
            int position = pref.getInt("listIndex", 0);
            if (layoutManager != null) {
                layoutManager.scrollToPosition(position);
            }
        } // if
    }

    /**
     * Saves the first fully visible row, or 0 when none is fully visible, plus the playlist's
     * playback state name and current index.
     */
    private void saveListState() {
        if (layoutManager != null) {
            int position = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (position == RecyclerView.NO_POSITION) {
                position = 0;
            } // if
            SharedPreferences pref = getPreferences(Context.MODE_PRIVATE);

            if (pref != null) {
                SharedPreferences.Editor editor = pref.edit();
                if (editor != null) {
                    editor.putInt("listIndex", position);
                    if (playlist != null) {
                        editor.putString("playerState", playlist.playbackState.name());
                        editor.putInt("currentTrack", playlist.getCurrentIndex());
                    }
                    // commit writes synchronously, so the saved scroll index is on disk before the
                    // refresh that follows it in onOptionsItemSelected.
                    editor.commit();
                } // if
            } // if
        } // if
    }

    /**
     * True whenever the service holds an equivalent playlist, whether it is playing, paused or
     * stopped.
     */
    private boolean isCurrentPlaylistPlaying() {
        return ((audioService != null) &&
                (playlist != null) &&
                (playlist.isSameAs(audioService.getPlaylist())));
    }

    /**
     * System-settings write access needs a user grant only from API 23; older versions always
     * report true here.
     */
    private boolean canWriteSettings() {
        boolean canWrite = true;
        if (Build.VERSION.SDK_INT >= 23) {
            canWrite = Settings.System.canWrite(this);
        } // if
        return canWrite;
    }

    /**
     * Each call starts a new task and overwrites cacheStatusTask, so onStop can cancel only the
     * latest one.
     */
    private void startCacheStatusTask() {
        cacheStatusTask = new CacheStatusTask();
        if (cacheStatusTask != null) {
            cacheStatusTask.execute();
        }
    }

    /**
     * A missing TelephonyManager is treated as telephony present, so only a reported phone type of
     * none blocks ringtones.
     */
    private boolean hasTelephony() {
        TelephonyManager manager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        return ((manager == null) || (manager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE));
    }

    /**
     * "mounted" is the value of Environment.MEDIA_MOUNTED.
     */
    private static boolean isExternalStorageMounted() {
        return ("mounted".equals(Environment.getExternalStorageState()));
    }

    /**
     * Brings the service's playlist state over to a newly loaded playlist and hands it to the service.
     */
    private void syncPlaylistWithService(Playlist newPlaylist) {
        // When the service holds a different playlist, it returns early and the service keeps its
        // own; otherwise the current track and playback state are carried over before the new
        // playlist is handed to the service.
        if ((audioService != null) && (newPlaylist != null)) {
            Playlist serviceCurrentPlaylist = audioService.getPlaylist();
            if (serviceCurrentPlaylist != null) {
                Playlist.prepare();
                // Nothing is carried over when the service already holds this very instance.
                if (serviceCurrentPlaylist != newPlaylist) {
                    // A non-equivalent service playlist ends the method before setPlaylist, so
                    // loading a different list never interrupts what is playing.
                    if (!serviceCurrentPlaylist.isSameAs(newPlaylist)) {
                        return;
                    }
                    // If the service's index no longer points at the item actually playing, the
                    // item is looked up in the new playlist, first by identity and then by URI; a
                    // missing item leaves index -1.
                    int index = serviceCurrentPlaylist.getCurrentIndex();
                    if ((!serviceCurrentPlaylist.isValidIndex(index)) || (!AudioItem.areSame(serviceCurrentPlaylist.getItem(index), audioService.getCurrentItem()))) {
                        AudioItem currentItem = audioService.getCurrentItem();
                        if (currentItem != null) {
                            index = newPlaylist.indexOf(currentItem);
                            if (index == -1) {
                                index = newPlaylist.indexOfUri(currentItem.uri);
                            } // if
                        } else {
                            index = -1;
                        }
                    } // if
                    // An invalid index leaves the new playlist's cursor where it was.
                    if (newPlaylist.isValidIndex(index)) {
                        newPlaylist.setCurrentIndex(index);
                    }
                }
                // The new playlist takes the service's playback state so menus and rows show the
                // right play or pause state.
                newPlaylist.playbackState = audioService.getState();
            } // if
            // Reached also when the service had no playlist at all, so a first load is always
            // handed over.
            audioService.setPlaylist(newPlaylist);
            audioService.playerType = AUDIO_PLAYER_TYPE;
        } // if
    }

    @Override
    public final void onTrackClick(int position) {
        if (position < 0) {
            return;
        }

        Intent intent = new Intent(this, Podcast_1620301756_da886b5061_Episode.class);
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);

        intent.putExtra(TRACK_INDEX, position);
        Podcast_1620301756_da886b5061_PlaylistManager.setCurrentPlaylist(playlist);
        AdManager.showInterstitial(this, new ActivityLauncher(this, intent));
    }

    /**
     * Allows download-and-play unless the file is queued, downloading, downloaded or playing;
     * returns false without a cache service. The assignment inside the condition lets one lookup
     * feed every comparison.
     */
    private boolean mayAddDownloadAndPlay(AudioItem track) {
        CacheItem.CacheState state;
        return (audioCacheService != null)
                && ((state = audioCacheService.getStatus(track.uri)) != CacheItem.CacheState.QUEUED)
                && (state != CacheItem.CacheState.DOWNLOADING)
                && (state != CacheItem.CacheState.DOWNLOADED)
                && (state != CacheItem.CacheState.PLAYING);
    }

    /**
     * Cancel is offered only while a download is actually running.
     */
    private boolean mayCancelDownload(AudioItem track) {
        return (audioCacheService != null)
                && (audioCacheService.getStatus(track.uri) == CacheItem.CacheState.DOWNLOADING);
    }

    /**
     * Stream is offered unless the track is already streaming, downloading, downloaded or playing;
     * a queued track can still be streamed.
     */
    private boolean mayAddStream(AudioItem track) {
        CacheItem.CacheState state;
        return (audioCacheService != null)
                && ((state = audioCacheService.getStatus(track.uri)) != CacheItem.CacheState.STREAMING)
                && (state != CacheItem.CacheState.DOWNLOADING)
                && (state != CacheItem.CacheState.DOWNLOADED)
                && (state != CacheItem.CacheState.PLAYING);
    }

    @Override
    public final void populateContextMenu(ContextMenu menu, int position) {
        if ((playlist != null) && playlist.isValidIndex(position)) {
            AudioItem track = playlist.getItem(position);

            if (track != null) {
                menu.setHeaderTitle(track.title);
            } else {
                int strRes = R.string.audio_context_menu_title;
                menu.setHeaderTitle(strRes);
            } // if-else
            if (audioCacheService != null) {
                boolean isCurrentItem;
                AudioService.PlaybackState playbackState;
                // Remote tracks not available locally get download and stream actions; available
                // remote tracks and local tracks get the play and delete set below.
                if ((track != null) && (track.isRemote()) && (!track.isLocal())) {
                    if (!audioCacheService.isAvailable(track.uri)) {
                        if (showDownloadActions) {
                            if (mayAddDownloadAndPlay(track)) {
                                // A track already streaming can still be downloaded but is not
                                // offered Download and play.
                                if (audioCacheService.getStatus(track.uri) !=
                                        CacheItem.CacheState.STREAMING) {
                                    menu.add(CONTEXT_MENU_DOWNLOAD_AND_PLAY, position, 0, R.string.audio_context_menu_download_and_play);
                                }
                                menu.add(CONTEXT_MENU_DOWNLOAD_ONLY, position, 0, R.string.audio_context_menu_download);
                            }
                        } // if
                        boolean isInProgress = mayCancelDownload(track);

                        if (isInProgress) {
                            menu.add(CONTEXT_MENU_CANCEL_DOWNLOAD, position, 0, R.string.audio_context_menu_cancel_download);
                        } // if
                        if (mayAddStream(track)) {
                            menu.add(CONTEXT_MENU_STREAM, position, 0, R.string.audio_context_menu_stream);
                        } // if
                        // The row counts as current only when the service holds this playlist and
                        // the playlist cursor sits on this position.
                        isCurrentItem = ((audioService != null) &&
                                playlist.isSameAs(audioService.getPlaylist()) &&
                                (playlist.isCurrentIndex(position)));
                        if (isCurrentItem && audioService.isPlaying()) {
                            menu.add(CONTEXT_MENU_PAUSE, position, 0, R.string.audio_context_menu_pause);
                        } // if
                        // Stop is shown when the current track is playing or paused, with Rewind
                        // added once playback has moved past zero; for other rows Rewind appears
                        // when the cache holds saved progress.
                        if (isCurrentItem &&
                                (audioService.isPlaying() || audioService.isPaused())) {
                            menu.add(CONTEXT_MENU_STOP, position, 0, R.string.audio_context_menu_stop);
                            if ((audioService != null) && (audioService.getPosition() > 0)) {
                                menu.add(CONTEXT_MENU_REWIND, position, 0, R.string.audio_context_menu_rewind);
                            } // if
                        } else if (audioCacheService.getProgress(track.uri) > 0) {
                            menu.add(CONTEXT_MENU_REWIND, position, 0, R.string.audio_context_menu_rewind);
                        } // if-else
                    } else {
                        isCurrentItem = ((audioService != null) &&
                                playlist.isSameAs(audioService.getPlaylist()) &&
                                (playlist.isCurrentIndex(position)));
                        playbackState = playlist.playbackState;
                        // Play is offered unless this row is the one currently playing.
                        if ((!isCurrentItem) || (playbackState != AudioService.PlaybackState.Playing)) {
                            menu.add(CONTEXT_MENU_PLAY, position, 0, R.string.audio_context_menu_play);
                        }
                        if (isCurrentItem) {
                            // Pause appears while playing or still preparing, Stop in any state
                            // but stopped.
                            if ((playbackState == AudioService.PlaybackState.Playing) ||
                                    (playbackState == AudioService.PlaybackState.Preparing)) {
                                menu.add(CONTEXT_MENU_PAUSE, position, 0, R.string.audio_context_menu_pause);
                            } // if
                            if (playbackState != AudioService.PlaybackState.Stopped) {
                                menu.add(CONTEXT_MENU_STOP, position, 0, R.string.audio_context_menu_stop);
                            } // if
                            if ((audioService != null) && (audioService.getPosition() > 0)) {
                                menu.add(CONTEXT_MENU_REWIND, position, 0, R.string.audio_context_menu_rewind);
                            } // if
                        } else if (audioCacheService.getProgress(track.uri) > 0) {
                            menu.add(CONTEXT_MENU_REWIND, position, 0, R.string.audio_context_menu_rewind);
                        } // if-else
                        // Delete appears only when a cached copy is available.
                        if ((track != null) && (audioCacheService.isAvailable(track.uri))) {
                            menu.add(CONTEXT_MENU_DELETE_CACHE_ITEM, position, 0, R.string.audio_context_menu_delete);
                        } // if
                    } // if-else
                } else {
                    // Local and non-remote tracks follow the same rules as available remote
                    // tracks.
                    isCurrentItem = ((audioService != null) &&
                            playlist.isSameAs(audioService.getPlaylist()) &&
                            (playlist.isCurrentIndex(position)));
                    playbackState = playlist.playbackState;
                    if ((!isCurrentItem) || (playbackState != AudioService.PlaybackState.Playing)) {
                        menu.add(CONTEXT_MENU_PLAY, position, 0, R.string.audio_context_menu_play);
                    }
                    if (isCurrentItem) {
                        if ((playbackState == AudioService.PlaybackState.Playing) ||
                                (playbackState == AudioService.PlaybackState.Preparing)) {
                            menu.add(CONTEXT_MENU_PAUSE, position, 0, R.string.audio_context_menu_pause);
                        } // if
                        if (playbackState != AudioService.PlaybackState.Stopped) {
                            menu.add(CONTEXT_MENU_STOP, position, 0, R.string.audio_context_menu_stop);
                        } // if
                        if ((audioService != null) && (audioService.getPosition() > 0)) {
                            menu.add(CONTEXT_MENU_REWIND, position, 0, R.string.audio_context_menu_rewind);
                        } // if
                    } else if (audioCacheService.getProgress(track.uri) > 0) {
                        menu.add(CONTEXT_MENU_REWIND, position, 0, R.string.audio_context_menu_rewind);
                    } // if-else
                    if ((track != null) && (audioCacheService.isAvailable(track.uri))) {
                        menu.add(CONTEXT_MENU_DELETE_CACHE_ITEM, position, 0, R.string.audio_context_menu_delete);
                    } // if
                } // if-else
            } // if
            // Share depends on shareEnabled; Track info is added for every valid row.
            if ((shareEnabled)) {
                menu.add(CONTEXT_MENU_SHARE, position, 0, R.string.audio_context_menu_share);
            }
            menu.add(CONTEXT_MENU_TRACK_INFO, position, 0, R.string.audio_context_menu_track_info);
        }
    }

    /**
     * Gets the name of this activity, for use in analytics.
     *
     * @return The activity title.
     */
    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Podcast_1620301756_da886b5061_activity_title);
    }

    /**
     * Gets the name of this activity type, for use in analytics.
     *
     * @return The activity type name.
     */
    @Override
    protected String getActivityTypeForAnalytics() {
        return "Podcast";
    }

    /**
     * Gets whether this activity should handle custom window colors for the status and navigation bars.
     *
     * @return Whether this activity should handle custom window colors for the status and navigation bars.
     */
    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    /**
     * Gets the parent class names.
     *
     * @return An array of parent class names.
     */
    @Override
    public String[] getParentClassNamesArray() {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    /**
     * Gets whether the current activity is a detail activity.
     *
     * @return Whether the current activity is a detail activity.
     */
    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    /**
     * Gets whether the parent activity is reachable from this activity.
     *
     * @return Whether the parent activities is reachable from this activity.
     */
    @Override
    protected boolean isParentReachable() {
        return navigator.isReachable(this, "material");
    }

    /**
     * Gets whether the toolbar is enabled for this activity.
     *
     * @return Whether the toolbar is enabled for this activity.
     */
    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == REQUEST_WRITE_SETTINGS) {
            if (canWriteSettings()) {
                if ((pendingPermissionGroup != -1) && (pendingPermissionTrack != -1)) {
                    requestStorageAndSave(pendingPermissionGroup, pendingPermissionTrack);
                } // if
            } else {
                pendingPermissionGroup = -1;
                pendingPermissionTrack = -1;
            }
        } // if
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    /**
     * Handles clicks on the player controls.
     */
    @Override
    public void onClick(View caller) {
        // Dispatches player button taps by view id; prev and next control the service when it
        // holds this playlist and otherwise only move the local cursor.
        if (caller != null) {
            int id = caller.getId();
            if (id == R.id.play) {
                if (audioService != null) {
                    // The play button hands over the playlist before requesting playback, so the
                    // service plays this list even if it held another.
                    audioService.setPlaylist(playlist);
                    audioService.playerType = AUDIO_PLAYER_TYPE;

                    Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                    // Plays from the playlist's cursor, or from index 0 when there is no playlist.
                    intent.putExtra("com.LanmeRo.Best.extra.TRACK_INDEX",
                            (playlist != null) ? playlist.getCurrentIndex() : 0);
                    intent.putExtra("com.LanmeRo.Best.extra.PLAYER_TYPE", AUDIO_PLAYER_TYPE);
                    startService(intent);

                    getAnalyticsEventName();
                    getActivityTitleForAnalytics();
                } // if
            } else if (id == R.id.pause) {
                if (audioService != null) {
                    Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                    startService(intent);
                } // if
            } else if (id == R.id.stop) {
                if (audioService != null) {
                    Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(intent);
                } // if
            } else if (id == R.id.prev) {
                // Sends the previous action to the service when it owns this playlist; otherwise
                // steps the cursor back and redraws so the highlight moves without starting
                // playback.
                if (isCurrentPlaylistPlaying()) {
                    Intent intent = new Intent(audioService.getPreviousAction(), null, this, audioService.getClass());
                    startService(intent);
                } else if (playlist != null) {
                    playlist.previous();
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    } // if
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                } // if-else
            } else if (id == R.id.next) {
                if (isCurrentPlaylistPlaying()) {
                    Intent intent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
                    startService(intent);
                } else if (playlist != null) {
                    // Manual advance moves the cursor the same way the service would on a next
                    // request.
                    playlist.advance(Playlist.AdvanceReason.MANUAL);
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    } // if
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                } // if-else
            } else if (id == R.id.indicator_shuffle) {
                Playlist.ShuffleMode order = getPlaybackOrder();
                int stringRes;
                if (order == Playlist.ShuffleMode.SEQUENTIAL) {
                    order = Playlist.ShuffleMode.SHUFFLE;
                    stringRes = R.string.audio_shuffle_is_on;
                } else {
                    order = Playlist.ShuffleMode.SEQUENTIAL;
                    stringRes = R.string.audio_shuffle_is_off;
                } // if-else
                getString(stringRes);
            } else if (id == R.id.indicator_repeat) {
                // Cycles OFF, ONE_TRACK, ALL_TRACKS and back to OFF; a missing playlist or mode
                // counts as OFF, so the first tap turns on single-track repeat.
                Playlist.RepeatMode repeatMode = (playlist != null && playlist.repeatMode != null) ? playlist.repeatMode : Playlist.RepeatMode.OFF;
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
                    default:
                        break;
                } // switch
            } // if
        } // if
    }

    /**
     * Applies the mode to the service and the playlist, persists it and shows repeatText in a
     * toast; a null or empty text, as the options-menu paths pass, skips the toast.
     */
    private void setRepeatMode(Playlist.RepeatMode repeatMode, String repeatText) {
        if (audioService != null) {
            audioService.setRepeatMode(repeatMode);
        } // if
        if (playlist != null) {
            playlist.repeatMode = repeatMode;
        } // if
        SharedPreferences pref = getSharedPreferences("com.LanmeRo.Best.SoundBoardActivity", Context.MODE_PRIVATE);
        if (pref != null) {
            SharedPreferences.Editor editor = pref.edit();
            if (editor != null) {
                // Stored as the enum name, e.g. ALL_TRACKS, in the named preferences file.
                editor.putString(REPEAT_MODE_KEY, repeatMode.name());
                editor.commit();
            } // if
        } // if
        if ((repeatText != null) && (repeatText.length() > 0)) {
            if ((repeatText != null) && (repeatText.length() > 0)) {
                if (toast == null) {
                    toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
                }
                if (toast != null) {
                    toast.setText(repeatText);
                    toast.show();
                } // if
            } // if
        } // if
    }

    @Override
    public boolean onContextItemSelected(MenuItem item) {
        boolean isItemOK = false;
        int position = item.getItemId();
        if (position != -1) {
            // Default.
            isItemOK = true;
            int group = item.getGroupId();
            switch (group) {
                case CONTEXT_MENU_RINGTONE:
                    if (ringtoneEnabled) {
                        // Write-settings access is checked first; only with it does the request
                        // move on to the storage permission step.
                        if (canWriteSettings()) {
                            requestStorageAndSave(CONTEXT_MENU_RINGTONE, position);
                        } else {
                            requestWriteSettingsAndSave(CONTEXT_MENU_RINGTONE, position);
                        } // if-else
                    } // if
                    break;
                case CONTEXT_MENU_NOTIFICATION:
                    if (notificationEnabled) {
                        if (canWriteSettings()) {
                            requestStorageAndSave(CONTEXT_MENU_NOTIFICATION, position);
                        } else {
                            requestWriteSettingsAndSave(CONTEXT_MENU_NOTIFICATION, position);
                        } // if-else
                    } // if
                    break;
                case CONTEXT_MENU_ALARM:
                    if (alarmEnabled) {
                        if (canWriteSettings()) {
                            requestStorageAndSave(CONTEXT_MENU_ALARM, position);
                        } else {
                            requestWriteSettingsAndSave(CONTEXT_MENU_ALARM, position);
                        } // if-else
                    } // if
                    break;
                case CONTEXT_MENU_SHARE:
                    if (shareEnabled) {
                        int errorMessageRes;
                        AudioItem track;
                        Intent sendIntent = null;
                        if (playlist != null) {
                            track = playlist.getItem(position);
                            if (track != null) {
                                // Builds plain-text share content for the chosen track, falling
                                // back to the app name when the summary comes out empty.
                                String msg = buildTrackSummary(track);
                                if (msg.length() == 0) {
                                    msg = getString(R.string.listening_to, ResourceHelper.getAppName(this, defaultColor));
                                } // if
                                sendIntent = new Intent(Intent.ACTION_SEND);
                                sendIntent.setType("text/plain");
                                sendIntent.putExtra(Intent.EXTRA_TEXT, msg);
                            } else {
                                errorMessageRes = R.string.error_could_not_get_selected_item;
                                Toast.makeText(this, errorMessageRes, Toast.LENGTH_LONG).show();
                            } // if-else
                        } else {
                            errorMessageRes = R.string.error_no_playlist;
                            Toast.makeText(this, errorMessageRes, Toast.LENGTH_LONG).show();
                        } // if-else
                        // Launch ACTION_SEND.
                        if (sendIntent != null) {
                            startActivity(sendIntent);
                        } // if
                    }
                    break;
                case CONTEXT_MENU_TRACK_INFO:
                    if (playlist != null) {
                        AudioItem track = playlist.getItem(position);

                        if (track != null) {
                            // Stores the track and shows the progress dialog; onPrepareDialog then
                            // starts the matching fetch.
                            pendingTrackInfo = track;
                            showDialog(GETTING_TRACK_INFO_DIALOG);
                        } // if
                    } // if
                    break;
                case CONTEXT_MENU_DOWNLOAD_AND_PLAY:
                    if (playlist != null) {
                        AudioItem track = playlist.getItem(position);

                        // Only remote, non-live tracks can be downloaded.
                        if ((track != null) && (track.isRemote()) && (!track.type.isLiveStream())) {
                            // A fresh request code keeps this track's auto-play pending intent
                            // from replacing another track's.
                            int requestCode = RequestCodes.next();
                            PendingIntent autoPlayIntent = createPlayPendingIntent(this, playlist, position, track.title, requestCode);
                            if (autoPlayIntent != null) {
                                // A bound cache service is called directly; without one, the
                                // request is sent as a DOWNLOAD intent that starts the service.
                                if (audioCacheService != null) {
                                    audioCacheService.enqueueDownload(track.uri, false, true, autoPlayIntent);
                                } else {
                                    Intent intent =
                                            new Intent("com.LanmeRo.Best.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                                    intent.putExtra("com.LanmeRo.Best.extra.FROM_URI", track.uri);
                                    intent.putExtra("com.LanmeRo.Best.extra.AUTOPLAY", true);
                                    intent.putExtra("com.LanmeRo.Best.extra.AUTOPLAY_INTENT", autoPlayIntent);
                                    startService(intent);
                                } // if-else
                                getAnalyticsEventName();
                                getActivityTitleForAnalytics();
                            } else {
                                Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                            } // if-else
                        } // if
                    } // if
                    break;
                case CONTEXT_MENU_DOWNLOAD_ONLY:
                    if (playlist != null) {
                        AudioItem track = playlist.getItem(position);
                        if ((track != null) && (track.isRemote()) && (!track.type.isLiveStream())) {
                            if (audioCacheService == null) {
                                Intent intent =
                                        new Intent("com.LanmeRo.Best.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                                intent.putExtra("com.LanmeRo.Best.extra.FROM_URI", track.uri);
                                intent.putExtra("com.LanmeRo.Best.extra.AUTOPLAY", false);
                                startService(intent);
                            } else {
                                // Starts the download without auto-play, matching the AUTOPLAY
                                // false of the intent path.
                                audioCacheService.startDownload(track.uri, false);
                            } // if-else
                        } // if
                    } // if
                    break;
                case CONTEXT_MENU_CANCEL_DOWNLOAD:
                    if ((playlist != null) && (audioCacheService != null)) {
                        AudioItem track = playlist.getItem(position);
                        if (track != null) {
                            audioCacheService.cancelDownload(track.uri);
                        }
                    } // if
                    break;
                case CONTEXT_MENU_STREAM:
                // Stream and Play both go through playTrack.
                case CONTEXT_MENU_PLAY:
                    playTrack(position);
                    getAnalyticsEventName();
                    getActivityTitleForAnalytics();
                    break;
                case CONTEXT_MENU_PAUSE:
                    if (audioService != null) {
                        // Pause and stop act only if the row is still the current track of the
                        // service's playlist, since the menu may have been built before playback
                        // moved on.
                        if ((playlist != null) && (playlist.isSameAs(audioService.getPlaylist()) &&
                                (playlist.isCurrentIndex(position)))) {
                            audioService.playerType = AUDIO_PLAYER_TYPE;
                            audioService.setActive(true);
                            Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                            startService(intent);
                        } // if
                    } // if
                    break;
                case CONTEXT_MENU_STOP:
                    if (audioService != null) {
                        if ((playlist != null) && (playlist.isSameAs(audioService.getPlaylist()) &&
                                (playlist.isCurrentIndex(position)))) {
                            audioService.playerType = AUDIO_PLAYER_TYPE;
                            audioService.setActive(true);
                            Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                            startService(intent);
                        } // if
                    } // if
                    break;
                case CONTEXT_MENU_REWIND:
                    if ((audioService != null) && (playlist != null)) {
                        // For the current track the player seeks to zero and the saved progress is
                        // reset; for other tracks only the saved progress is reset, which needs
                        // the cache service.
                        boolean isCurrentItem = playlist.isSameAs(audioService.getPlaylist()) &&
                                (playlist.isCurrentIndex(position));
                        boolean isUpdated = false;
                        if (isCurrentItem) {
                            audioService.playerType = AUDIO_PLAYER_TYPE;
                            audioService.setActive(true);
                            audioService.seekTo(0);
                            if (audioCacheService != null) {
                                String uri = playlist.getUri(position);
                                audioCacheService.setProgress(uri, 0);
                            } // if
                            isUpdated = true;
                        } else if (audioCacheService != null) {
                            String uri = playlist.getUri(position);
                            audioCacheService.setProgress(uri, 0);
                            isUpdated = true;
                        } // if-else
                        // The list is redrawn only when something was reset so progress badges
                        // update.
                        if (isUpdated) {
                            RecyclerView.Adapter adapter = recyclerView.getAdapter();
                            if (adapter != null) {
                                adapter.notifyDataSetChanged();
                            } // if
                        } // if
                    } // if
                    break;
                case CONTEXT_MENU_DELETE_CACHE_ITEM:
                    if (playlist != null) {
                        AudioItem track = playlist.getItem(position);

                        if (track != null) {
                            // Without a bound cache service the delete is sent as an intent;
                            // otherwise the service deletes directly. The DELETED broadcast then
                            // triggers a toast.
                            if (audioCacheService == null) {
                                Intent deleteIntent =
                                        new Intent("com.LanmeRo.Best.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
                                deleteIntent.putExtra("com.LanmeRo.Best.extra.FROM_URI", track.uri);
                                startService(deleteIntent);
                            } else {
                                audioCacheService.deleteCache(track.uri);
                            } // if-else
                        } // if
                    } // if
                    break;
                default:
                    isItemOK = super.onContextItemSelected(item);
                    break;
            }
        } else {
            isItemOK = super.onContextItemSelected(item);
        } // if-else
        return isItemOK;
    }

    /**
     * When the activity is created, set up the list and restore or load the playlist.
     *
     * @param savedInstanceState Saved state bundle for this activity.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        boolean trackInfoPending;
        Intent intent;

        super.onCreate(savedInstanceState);
        localBroadcastManager = LocalBroadcastManager.getInstance(this);

        setToolbarTitle(R.string.Podcast_1620301756_da886b5061_activity_title);

        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        // use this setting to improve performance if you know that changes
        // in content do not change the layout size of the RecyclerView
        recyclerView.setHasFixedSize(true);
        // use a linear layout manager
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        // The theme colour is resolved only once per activity instance.
        if (defaultColor == -1) {
            defaultColor = ResourceHelper.getThemeColor(this);
        }

        if (savedInstanceState != null) {
            trackInfoPending = savedInstanceState.getBoolean("ShowingTrackInfo");
            this.showingTrackInfo = trackInfoPending;
            // Bundle keys here must match the ones written in onSaveInstanceState, including the
            // spelling of "LastBad7Html".
            lastBadHtml = savedInstanceState.getString("LastBad7Html");
            pendingTrackInfo = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
            if (pendingTrackInfo != null) {
                // A fetch in progress when the activity was destroyed also counts as track info
                // pending, so the progress dialog restarts it.
                trackInfoPending = true;
            }
            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            infoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
            statusText = savedInstanceState.getString("StatusText");
            if (statusText != null) {
                setTrackTitle(statusText);
            }
            progressStartPending = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        } else {
            trackInfoPending = false;
        }

        intent = getIntent();
        if (intent != null) {
            // -1 when the launch intent has no auto-play extra.
            autoPlayTrackIndex = intent.getIntExtra(INTENT_EXTRA_AUTOPLAY_TRACK, -1);
            intent.getBooleanExtra(INTENT_EXTRA_FROM_NOTIFICATION, false);
        }
        pendingAutoPlay = false;

        // While the manager is loading or expanding, no new request is made; the result arrives as
        // a broadcast. On a fresh start expandability is computed here, since there is no saved
        // value.
        if (Podcast_1620301756_da886b5061_PlaylistManager.isLoadingOrExpanding(this)) {
            if (savedInstanceState == null) {
                playlistExpandable = Playlist.isExpandable(this, R.array.Podcast_1620301756_da886b5061_track_types, R.array.Podcast_1620301756_da886b5061_track_files);
                needRefreshAction = playlistExpandable;
            }
            if (Podcast_1620301756_da886b5061_PlaylistManager.isExpanding(this)) {
                startRefreshSpinner();
            }
        } else {
            playlistExpandable =
                    Playlist.isExpandable(this, R.array.Podcast_1620301756_da886b5061_track_types, R.array.Podcast_1620301756_da886b5061_track_files);
            if (playlistExpandable) {
                needRefreshAction = true;
                // A zero max age is passed when a track-info dialog is open or pending; otherwise
                // saved playlists up to PLAYLIST_MAX_AGE_MILLIS old are reused.
                long maxAge = (!this.showingTrackInfo && !trackInfoPending) ? PLAYLIST_MAX_AGE_MILLIS : 0L;
                loadPlaylist(maxAge);
            } else {
                // A non-expandable playlist is built directly from the four track resource arrays
                // and shown immediately, with no manager round trip.
                Playlist.PlaylistBuilder playlistBuilder = new Playlist.PlaylistBuilder(this);
                playlistBuilder.key = PLAYLIST_KEY;

                Playlist.PlaylistBuilder resourceBuilder = playlistBuilder.withResources(this,
                        R.array.Podcast_1620301756_da886b5061_track_files,
                        R.array.Podcast_1620301756_da886b5061_track_titles,
                        R.array.Podcast_1620301756_da886b5061_track_descriptions,
                        R.array.Podcast_1620301756_da886b5061_track_types);
                resourceBuilder.expandMode = Playlist.ExpandMode.MANUAL;
                resourceBuilder.shuffleMode = getPlaybackOrder();
                resourceBuilder.repeatMode = Playlist.RepeatMode.OFF;
                resourceBuilder.itemClassName = EPISODE_CLASS_NAME;
                playlist = resourceBuilder.build();
                updateListAdapter();
            }
        }

        // Turn on the system volume control.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        // Loads a banner into the content ad container.
        final LinearLayout adView = (LinearLayout) findViewById(R.id.contentAdLayout);
        AdManager.loadBanner(this, adView);

        // Records the display rotation at creation time.
        WindowManager windowManager = ((WindowManager) getSystemService(Context.WINDOW_SERVICE));
        Display display = windowManager.getDefaultDisplay();
        if (display != null) {
            displayRotation = display.getRotation();
        }
    }

    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog = null;
        switch (id) {
            case TRACK_INFO_DIALOG:
                infoDialogView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
                dialog = new android.support.v7.app.AlertDialog.Builder(Podcast_1620301756_da886b5061.this).setCancelable(true)
                        .setView(infoDialogView)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                            @Override
                            public final void onClick(DialogInterface dialogInterface, int which) {
                                showingTrackInfo = false;
                            }
                        })
                        .setOnCancelListener(new DialogInterface.OnCancelListener() {
                            @Override
                            public final void onCancel(DialogInterface dialogInterface) {
                                showingTrackInfo = false;
                            }
                        })
                        .create();
                break;
            case GETTING_TRACK_INFO_DIALOG:
                ProgressDialog progressDialog = new ProgressDialog(this);
                dialog = progressDialog;
                progressDialog.setMessage(getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface unused) {
                        // Cancelling the progress dialog interrupts the running fetch and removes
                        // the dialog so a later request creates a new one.
                        if (pendingInfoTask != null) {
                            pendingInfoTask.cancel(true);
                            pendingInfoTask = null;
                            pendingTrackInfo = null;
                            removeDialog(GETTING_TRACK_INFO_DIALOG);
                        } // if
                    }
                });
                break;
            default:
                dialog = super.onCreateDialog(id);
                break;
        }
        return dialog;
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        MenuItem item;
        inflater.inflate(R.menu.podcast_list_options_menu, menu);

        if (showShareAction) {
            item = menu.findItem(R.id.share);
            if (item != null) {
                item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (item != null) {
                    item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    item.setIcon(R.drawable.ic_share_black_24dp);
                }
            } // if
        } else {
            menu.removeItem(R.id.share);
        }

        if (needRefreshAction) {
            refreshMenuItem = menu.findItem(R.id.refresh);
            if (progressStartPending) {
                startRefreshSpinner();
            }
        } else {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }

        return (super.onCreateOptionsMenu(inflater, menu, true));
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        final LinearLayout adView = (LinearLayout) findViewById(R.id.contentAdLayout);
        AdManager.loadBanner(this, adView);
    }

    /* Called right before activity is destroyed. */
    @Override
    public void onDestroy() {
        // Cancels an outstanding track-info fetch so it cannot post into a destroyed activity.
        if (pendingInfoTask != null) {
            pendingInfoTask.cancel(true);
            pendingInfoTask = null;
        } // if
        pendingTrackInfo = null;

        audioService = null;
        super.onDestroy();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled = true;
        Intent intent;
        switch (item.getItemId()) {
            case R.id.goto_current_track:
                boolean trackFound = false;
                if ((playlist != null) && (audioService != null)) {
                    boolean isCurrentPlaylist = playlist.isSameAs(audioService.getPlaylist());
                    int position = playlist.getCurrentIndex();

                    // Opens the episode screen only when the service holds this playlist and a
                    // current index exists; otherwise a toast reports no current track.
                    if (isCurrentPlaylist && (position != -1)) {
                        trackFound = true;
                        intent = new Intent(this, Podcast_1620301756_da886b5061_Episode.class);
                        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);

                        intent.putExtra(TRACK_INDEX, position);
                        Podcast_1620301756_da886b5061_PlaylistManager.setCurrentPlaylist(playlist);
                        startActivity(intent);
                    } // if
                } // if
                if (!trackFound) {
                    Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                } // if
                break;
            case R.id.refresh:
                // The scroll position is saved before the expansion replaces the playlist, so
                // updateListAdapter can restore it.
                saveListState();
                expandPlaylist();
                getAnalyticsEventName();
                getActivityTitleForAnalytics();
                break;
            case R.id.share:
                String msg = "";
                // Prefers the service's now-playing text, skipping the placeholder string for no
                // track, and appends the current item's URI; without a service track it summarizes
                // the playlist's current item.
                if ((audioService != null) && (audioService.hasTrack())) {
                    String nowPlayingText = audioService.getNowPlayingText();
                    if ((nowPlayingText != null) && (nowPlayingText.length() > 0) &&
                            (!nowPlayingText.equals(getString(R.string.no_track)))) {
                        msg += getString(R.string.listening_to, nowPlayingText);
                    } // if
                    AudioItem currentItem = audioService.getCurrentItem();
                    if (currentItem != null) {
                        if (msg.length() > 0) {
                            msg += " ";
                        }
                        msg += currentItem.uri;
                    } // if
                } else if ((playlist != null) && (playlist.getCurrentIndex() != -1)) {
                    msg += buildTrackSummary(playlist.getCurrentItem());
                } // if-else
                // An empty message falls back to the listening-to text with the app name.
                if (msg.length() == 0) {
                    msg = getString(R.string.listening_to, ResourceHelper.getAppName(this, defaultColor));
                } // if
                Intent sendIntent = new Intent(Intent.ACTION_SEND);
                sendIntent.setType("text/plain");
                sendIntent.putExtra(Intent.EXTRA_TEXT, msg);
                startActivity(sendIntent);
                break;
            // Shuffle entries are reported as unhandled so the base class receives them.
            case R.id.shuffle_mode_off: {
                Playlist.ShuffleMode shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
                handled = false;
                break;
            }
            case R.id.shuffle_mode_on: {
                Playlist.ShuffleMode shuffleMode = Playlist.ShuffleMode.SHUFFLE;
                handled = false;
                break;
            }
            // Repeat entries change the mode without a toast and count as unhandled when there is
            // no playlist.
            case R.id.repeat_mode_off:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                } else {
                    handled = false;
                }
                break;
            case R.id.repeat_mode_all:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                } else {
                    handled = false;
                }
                break;
            case R.id.repeat_mode_single:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                } else {
                    handled = false;
                }
                break;
            case R.id.preferences:
                intent = new Intent(this, PodcastPreferences.class);
                startActivity(intent);
                break;
            case R.id.stop:
                if (audioService != null) {
                    intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(intent);
                } // if
                break;
            default:
                handled = false;
                break;
        }
        // The base class is consulted only for items not handled here.
        return handled || super.onOptionsItemSelected(item);
    }

    @Override
    public void onPause() {
        // Saves the list position on each pause and marks the configuration change as finished.
        super.onPause();
        saveListState();
        configChanging = false;
    }

    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        if (id == TRACK_INFO_DIALOG) {
            if ((showingTrackInfo) && (infoDialogView != null)) {
                // Set the title.
                TextView titleText = (TextView) infoDialogView.findViewById(R.id.title_text);
                if (titleText != null) {
                    String title = trackInfoTitle;
                    // An empty title is replaced by the no-title string.
                    if ((title == null) || (title.length() == 0)) {
                        title = getString(R.string.track_has_no_title);
                    }
                    titleText.setText(title);
                }

                View headingView = null;
                // Set the artist.
                headingView = infoDialogView.findViewById(R.id.artist_heading);
                View lineView = infoDialogView.findViewById(R.id.artist_line);
                TextView textView = (TextView) infoDialogView.findViewById(R.id.artist_text);
                // Each section's heading, divider line and text are shown or hidden together, so
                // an empty value leaves no blank heading.
                if ((trackInfoArtist != null) && (trackInfoArtist.length() > 0)) {
                    if (headingView != null) {
                        headingView.setVisibility(View.VISIBLE);
                    } // if
                    if (lineView != null) {
                        lineView.setVisibility(View.VISIBLE);
                    } // if
                    if (textView != null) {
                        textView.setText(trackInfoArtist);
                        textView.setVisibility(View.VISIBLE);
                    } // if
                } else {
                    if (headingView != null) {
                        headingView.setVisibility(View.GONE);
                    } // if
                    if (lineView != null) {
                        lineView.setVisibility(View.GONE);
                    } // if
                    if (textView != null) {
                        textView.setVisibility(View.GONE);
                    } // if
                } // if-else
                // Set the album.
                headingView = infoDialogView.findViewById(R.id.album_heading);
                lineView = infoDialogView.findViewById(R.id.album_line);
                textView = (TextView) infoDialogView.findViewById(R.id.album_text);
                if ((trackInfoAlbum != null) && (trackInfoAlbum.length() > 0)) {
                    if (headingView != null) {
                        headingView.setVisibility(View.VISIBLE);
                    } // if
                    if (lineView != null) {
                        lineView.setVisibility(View.VISIBLE);
                    } // if
                    if (textView != null) {
                        textView.setText(trackInfoAlbum);
                        textView.setVisibility(View.VISIBLE);
                    } // if
                } else {
                    if (headingView != null) {
                        headingView.setVisibility(View.GONE);
                    } // if
                    if (lineView != null) {
                        lineView.setVisibility(View.GONE);
                    } // if
                    if (textView != null) {
                        textView.setVisibility(View.GONE);
                    } // if
                } // if-else
                // Set the year.
                headingView = infoDialogView.findViewById(R.id.year_heading);
                lineView = infoDialogView.findViewById(R.id.year_line);
                textView = (TextView) infoDialogView.findViewById(R.id.year_text);
                if ((trackInfoYear != null) && (trackInfoYear.length() > 0)) {
                    if (headingView != null) {
                        headingView.setVisibility(View.VISIBLE);
                    } // if
                    if (lineView != null) {
                        lineView.setVisibility(View.VISIBLE);
                    } // if
                    if (textView != null) {
                        textView.setText(trackInfoYear);
                        textView.setVisibility(View.VISIBLE);
                    } // if
                } else {
                    if (headingView != null) {
                        headingView.setVisibility(View.GONE);
                    } // if
                    if (lineView != null) {
                        lineView.setVisibility(View.GONE);
                    } // if
                    if (textView != null) {
                        textView.setVisibility(View.GONE);
                    } // if
                } // if-else
                // Set the shoutcast.
                headingView = infoDialogView.findViewById(R.id.shoutcast_heading);
                lineView = infoDialogView.findViewById(R.id.shoutcast_line);
                textView = (TextView) infoDialogView.findViewById(R.id.shoutcast_text);
                if ((trackInfoShoutcast != null) && (trackInfoShoutcast.length() > 0)) {
                    if (headingView != null) {
                        headingView.setVisibility(View.VISIBLE);
                    } // if
                    if (lineView != null) {
                        lineView.setVisibility(View.VISIBLE);
                    } // if
                    if (textView != null) {
                        textView.setText(trackInfoShoutcast);
                        textView.setVisibility(View.VISIBLE);
                    } // if
                } else {
                    if (headingView != null) {
                        headingView.setVisibility(View.GONE);
                    } // if
                    if (lineView != null) {
                        lineView.setVisibility(View.GONE);
                    } // if
                    if (textView != null) {
                        textView.setVisibility(View.GONE);
                    } // if
                } // if-else
                // Set the description.
                headingView = infoDialogView.findViewById(R.id.description_heading);
                lineView = infoDialogView.findViewById(R.id.description_line);
                textView = (TextView) infoDialogView.findViewById(R.id.description_text);
                if ((trackInfoDescription != null) && (trackInfoDescription.length() > 0)) {
                    if (headingView != null) {
                        headingView.setVisibility(View.VISIBLE);
                    } // if
                    if (lineView != null) {
                        lineView.setVisibility(View.VISIBLE);
                    } // if
                    if (textView != null) {
                        textView.setText(trackInfoDescription);
                        textView.setVisibility(View.VISIBLE);
                        // The scroll is posted so it runs after the new text is laid out,
                        // restoring the offset saved across recreation.
                        final ScrollView scrollView = (ScrollView) infoDialogView.findViewById(R.id.scrollview);
                        if (scrollView != null) {
                            scrollView.post(new Runnable() {
                                @Override
                                public final void run() {
                                    scrollView.scrollTo(0, infoScrollY);
                                }
                            });
                        } // if
                    } // if
                } else {
                    if (headingView != null) {
                        headingView.setVisibility(View.GONE);
                    } // if
                    if (lineView != null) {
                        lineView.setVisibility(View.GONE);
                    } // if
                    if (textView != null) {
                        textView.setVisibility(View.GONE);
                    } // if
                } // if-else
            } // if
        } else if (id == GETTING_TRACK_INFO_DIALOG) {
            // Captured in a final local so the callbacks and the failure runnable keep the track
            // even after the field is cleared.
            final AudioItem retained = pendingTrackInfo;
            if (retained != null) {
                // For live streams, station info is fetched only when the URI differs from
                // lastBadHtml; otherwise the dialog opens at once with empty station info.
                if (retained.type.isLiveStream()) {
                    if (isNewBadHtml(retained.uri)) {
                        pendingTrackInfo = retained;

                        StreamTaskCallback callback = new StreamTaskCallback(this, retained);
                        StreamInfoTask streamInfoTask = new StreamInfoTask(callback);
                        pendingInfoTask = streamInfoTask;
                        streamInfoTask.execute(new String[]{retained.uri});
                    } else {
                        showTrackInfoDialog(retained, StationInfo.empty());
                    } // if
                } else {
                    pendingTrackInfo = retained;

                    AssetTaskCallback assetTaskCallback = new AssetTaskCallback(this, retained);
                    // Asset tracks are read through a file descriptor; with a playlist folder the
                    // path is prefixed, so folder "audio" and URI "ep1.mp3" open "audio/ep1.mp3".
                    if (retained.isAsset()) {
                        AssetInfoTask assetInfoTask = new AssetInfoTask(assetTaskCallback);
                        pendingInfoTask = assetInfoTask;
                        try {
                            String uri = retained.uri;
                            String folder = (playlist != null) ? playlist.folder : null;
                            if ((folder != null) && (!"".equals(folder))) {
                                uri = folder + "/" + uri;
                            } // if
                            AssetFileDescriptor fd = getAssets().openFd(uri);
                            assetInfoTask.execute(new AssetFileDescriptor[]{fd});
                        } catch (IOException e) {
                            e.printStackTrace();
                            pendingInfoTask = null;
                            pendingTrackInfo = null;
                            if (handler != null) {
                                handler.post(new Runnable() {
                                    @Override
                                    public final void run() {
                                        showTrackInfoDialog(retained, StationInfo.empty());
                                    } // run
                                });
                            }
                        }
                    } else {
                        // Remote tracks are fetched from their URI.
                        RemoteInfoTask remoteInfoTask = new RemoteInfoTask(assetTaskCallback);
                        pendingInfoTask = remoteInfoTask;
                        remoteInfoTask.execute(new String[]{retained.uri});
                    } // if-else
                } // if-else
            } else {
                if (handler != null) {
                    handler.post(new Runnable() {
                        @Override
                        public final void run() {
                            removeDialog(GETTING_TRACK_INFO_DIALOG);
                        }
                    });
                } // if
            } // if-else
        } // if
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        MenuItem gotoCurrentItem = menu.findItem(R.id.goto_current_track);
        if (gotoCurrentItem != null) {
            boolean trackExists = false;
            if ((playlist != null) && (audioService != null)) {
                boolean isCurrent = playlist.isSameAs(audioService.getPlaylist());
                int currIndex = playlist.getCurrentIndex();

                if (isCurrent && (currIndex != -1)) {
                    trackExists = true;
                } // if
            } // if
            gotoCurrentItem.setVisible(trackExists);
        } // if (gotoCurrentItem)
        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        switch (requestCode) {
            case CONTEXT_MENU_RINGTONE: {
                // If request is cancelled, the result arrays are empty.
                if ((grantResults.length > 0) &&
                        (grantResults[0] == PackageManager.PERMISSION_GRANTED)) {
                    // Permission granted.
                    setAsRingtone(pendingPermissionTrack, RingtoneManager.TYPE_RINGTONE);
                } // if
                break;
            }
            case CONTEXT_MENU_NOTIFICATION: {
                // If request is cancelled, the result arrays are empty.
                if ((grantResults.length > 0) &&
                        (grantResults[0] == PackageManager.PERMISSION_GRANTED)) {
                    // Permission granted.
                    setAsRingtone(pendingPermissionTrack, RingtoneManager.TYPE_NOTIFICATION);
                } // if
                break;
            }
            case CONTEXT_MENU_ALARM: {
                // If request is cancelled, the result arrays are empty.
                if ((grantResults.length > 0) &&
                        (grantResults[0] == PackageManager.PERMISSION_GRANTED)) {
                    // Permission granted.
                    setAsRingtone(pendingPermissionTrack, RingtoneManager.TYPE_ALARM);
                } // if
                break;
            }
            default: {
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
            }
        } // switch (requestCode)
        pendingPermissionGroup = -1;
        pendingPermissionTrack = -1;
    }

    @Override
    protected void onRestart() {
        super.onRestart();

        if (playlistExpandable) {
            AdManager.refresh();
            PlaylistStatus status = Podcast_1620301756_da886b5061_PlaylistManager.readStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            } else if (status == PlaylistStatus.SAVED) {
                loadPlaylist(PLAYLIST_MAX_AGE_MILLIS);
            } // if
        } // if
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
        return (super.onRetainCustomNonConfigurationInstance());
    }

    @Override
    public void onSaveInstanceState(Bundle bundle) {
        super.onSaveInstanceState(bundle);

        if (pendingTrackInfo != null) {
            bundle.putParcelable("GettingTrackInfo", pendingTrackInfo);
        } // if
        bundle.putString("LastBad7Html", lastBadHtml);
        bundle.putBoolean("ShowingTrackInfo", showingTrackInfo);
        if ((showingTrackInfo) && (infoDialogView != null)) {
            View scrollView = infoDialogView.findViewById(R.id.scrollview);
            if (scrollView != null) {
                infoScrollY = scrollView.getScrollY();
                bundle.putInt("TrackInfoScrollY", infoScrollY);
            } // if
        } // if
        bundle.putString("TrackInfoTitle", trackInfoTitle);
        bundle.putString("TrackInfoAlbum", trackInfoAlbum);
        bundle.putString("TrackInfoArtist", trackInfoArtist);
        bundle.putString("TrackInfoYear", trackInfoYear);
        bundle.putString("TrackInfoShoutcast", trackInfoShoutcast);
        bundle.putString("TrackInfoDescription", trackInfoDescription);
        bundle.putBoolean("StartProgressWhenActionReady", progressStartPending);
        bundle.putBoolean("NeedRefreshAction", needRefreshAction);
        bundle.putBoolean("PlaylistIsExpandable", playlistExpandable);
        bundle.putString("StatusText", statusText);
    }

    /**
     * Binds to AudioService and AudioCacheService and registers the four local receivers. The
     * starting flags block a second bind while a connection is still pending. They are reset in
     * onStop.
     */
    @Override
    public void onStart() {
        super.onStart();

        // Read the player type from the preferences.
        PlayerType requestedType = PodcastPreferences.getPlayerType(this);

        playerType = requestedType;

        // Connect to AudioService and AudioCacheService, and create local broadcast receivers.
        if ((!audioServiceBound) && (!audioServiceStarting)) {
            audioServiceStarting = true;
            // The playback service is only bound here, not started; playTrack starts it when
            // playback is requested.
            Intent intent = new Intent("com.LanmeRo.Best.audio.action.START", null, this, AudioService.class);
            intent.putExtra("com.LanmeRo.Best.extra.PLAYER_TYPE", AUDIO_PLAYER_TYPE);
            bindService(intent, audioServiceConnection, Context.BIND_AUTO_CREATE);
        } // if
        if ((!cacheServiceBound) && (!cacheServiceStarting)) {
            cacheServiceStarting = true;
            // The cache service is both started and bound, so it keeps running after onStop
            // unbinds; BIND_IMPORTANT raises its priority while bound.
            Intent intent = new Intent("com.LanmeRo.Best.AudioCache.action.START", null, getApplicationContext(), AudioCacheService.class);
            startService(intent);
            bindService(intent, cacheServiceConnection, Context.BIND_AUTO_CREATE | Context.BIND_IMPORTANT);
        } else if (cacheServiceBound && audioCacheService != null) {
            audioCacheService.setCurrentFile(SHARED_CACHE_FILENAME);
            audioCacheService.preload(CACHE_FILENAME);
        } // if

        // Create the broadcast receivers; they are unregistered in onStop().

        // ... audio cache receiver.
        if (audioCacheReceiver == null) {
            // Each receiver is created only while its field is null, and onStop unregisters and
            // nulls it, so every start registers exactly one instance of each.
            IntentFilter intentFilter = new IntentFilter("com.LanmeRo.Best.AudioCache.broadcast.DOWNLOADED");
            intentFilter.addAction("com.LanmeRo.Best.AudioCache.broadcast.STATUS_CHANGE");
            intentFilter.addAction("com.LanmeRo.Best.AudioCache.broadcast.ALREADY_IN_CACHE");
            intentFilter.addAction("com.LanmeRo.Best.AudioCache.broadcast.DELETED");
            intentFilter.addAction("com.LanmeRo.Best.AudioCache.broadcast.LOADED");
            intentFilter.addAction("com.LanmeRo.Best.AudioCache.broadcast.CANCELLED");
            intentFilter.addAction("com.LanmeRo.Best.AudioCache.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);

            audioCacheReceiver = new AudioCacheServiceReceiver();
            if (audioCacheReceiver != null) {
                localBroadcastManager.registerReceiver(audioCacheReceiver, intentFilter);
            }
        } // if
        // ... audio playback receiver.
        if (audioServiceReceiver == null) {
            // Playback broadcasts: state, now-playing text, position, track change and error.
            IntentFilter intentFilter = new IntentFilter("com.LanmeRo.Best.broadcast.STATE_CHANGED");
            intentFilter.addAction("com.LanmeRo.Best.broadcast.NOW_PLAYING_TEXT_CHANGED");
            intentFilter.addAction("com.LanmeRo.Best.broadcast.POSITION_CHANGED");
            intentFilter.addAction("com.LanmeRo.Best.broadcast.TRACK_CHANGED");
            intentFilter.addAction("com.LanmeRo.Best.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);

            audioServiceReceiver = new AudioServiceReceiver();
            if (audioServiceReceiver != null) {
                localBroadcastManager.registerReceiver(audioServiceReceiver, intentFilter);
            }
        }
        // ... set ringtone receiver.
        if (ringtoneReceiver == null) {
            // Results from SetRingtoneService.
            IntentFilter intentFilter = new IntentFilter("com.LanmeRo.Best.SetRingtoneService.RINGTONE_SET");
            intentFilter.addAction("com.LanmeRo.Best.SetRingtoneService.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);

            ringtoneReceiver = new SetRingtoneReceiver();
            if (ringtoneReceiver != null) {
                localBroadcastManager.registerReceiver(ringtoneReceiver, intentFilter);
            }
        }
        // ... playlist manager receiver.
        if (playlistManagerReceiver == null) {
            // Playlist-manager results: loaded, not loaded, saved, expanded and error.
            IntentFilter intentFilter = new IntentFilter("com.LanmeRo.Best.Podcast_1620301756_da886b5061.PlaylistManager.broadcast.PLAYLIST_LOADED");
            intentFilter.addAction("com.LanmeRo.Best.Podcast_1620301756_da886b5061.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            intentFilter.addAction("com.LanmeRo.Best.Podcast_1620301756_da886b5061.PlaylistManager.broadcast.PLAYLIST_SAVED");
            intentFilter.addAction("com.LanmeRo.Best.Podcast_1620301756_da886b5061.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            intentFilter.addAction("com.LanmeRo.Best.Podcast_1620301756_da886b5061.PlaylistManager.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);

            playlistManagerReceiver = new PlaylistManagerReceiver();
            if (playlistManagerReceiver != null) {
                localBroadcastManager.registerReceiver(playlistManagerReceiver, intentFilter);
            }
        }
    }

    @Override
    public void onStop() {
        super.onStop();

        if (playlistExpandable) {
            // Skips saving while the manager is already saving or expanding, so a save cannot
            // overlap an expansion's own write.
            if (!Podcast_1620301756_da886b5061_PlaylistManager.isSavingOrExpanding(this)) {
                savePlaylist();
            } // if
        } // if
        if (cacheStatusTask != null) {
            cacheStatusTask.cancel(true);
            cacheStatusTask = null;
        } // if
        // Unbinds even while a bind is still pending, since bindService was called for it.
        if (audioServiceBound || audioServiceStarting) {
            unbindService(audioServiceConnection);
            audioServiceBound = false;
            audioServiceStarting = false;
        }
        EpisodeListAdapter adapter = (EpisodeListAdapter) recyclerView.getAdapter();
        if (adapter != null) {
            // The cache is detached from the adapter before the service reference is dropped, so
            // rows stop querying it.
            adapter.setCache(null);
        } // if
        // Asks for the cache index to be saved, with the service reference still set at this
        // point.
        AudioCacheService.requestSave(this, audioCacheService);
        if (cacheServiceBound || cacheServiceStarting) {
            unbindService(cacheServiceConnection);
            cacheServiceBound = false;
            cacheServiceStarting = false;
            audioCacheService = null;
        }
        if (audioCacheReceiver != null) {
            localBroadcastManager.unregisterReceiver(audioCacheReceiver);
            audioCacheReceiver = null;
        } // if
        if (audioServiceReceiver != null) {
            localBroadcastManager.unregisterReceiver(audioServiceReceiver);
            audioServiceReceiver = null;
        } // if
        if (ringtoneReceiver != null) {
            localBroadcastManager.unregisterReceiver(ringtoneReceiver);
            ringtoneReceiver = null;
        } // if
        if (playlistManagerReceiver != null) {
            localBroadcastManager.unregisterReceiver(playlistManagerReceiver);
            playlistManagerReceiver = null;
        } // if

        // Views are dropped and the spinner stopped; the next start looks the views up again.
        trackTitleView = null;
        progressBar = null;
        stopRefreshSpinner();
    }

    @Override
    protected void onToolbarSwatchReady(int swatchColor, int swatchTitleColor) {
        // A swatch colour of -1 is ignored, keeping the previous toolbar colour.
        if (swatchColor != -1) {
            toolbarColor = swatchColor;
        }
    }

    @Override
    protected void onUserLeaveHint() {

    }

    @Override
    protected void setContentView() {
        // Supplies the screen layout to the base activity.
        setContentView(R.layout.audio_main);
    }

    /**
     * Records the pending request and asks the user to open the write-settings screen for this
     * package; the result returns to onActivityResult under REQUEST_WRITE_SETTINGS.
     */
    private void requestWriteSettingsAndSave(final int group, final int position) {
        pendingPermissionGroup = group;
        pendingPermissionTrack = position;

        showConfirmDialog(
                getString(R.string.write_settings_permission_request),
                new DialogInterface.OnClickListener() {
                    @Override
                    public final void onClick(DialogInterface dialog, int which) {
                        Intent intent;
                        switch (which) {
                            case Dialog.BUTTON_POSITIVE:
                                intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                                intent.setData(Uri.parse("package:com.LanmeRo.Best"));
                                startActivityForResult(intent, REQUEST_WRITE_SETTINGS);
                                break;
                            case Dialog.BUTTON_NEGATIVE:
                                pendingPermissionGroup = -1;
                                pendingPermissionTrack = -1;
                                break;
                            default:
                                pendingPermissionGroup = -1;
                                pendingPermissionTrack = -1;
                                break;
                        }
                    }
                },
                new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialog) {
                        pendingPermissionGroup = -1;
                        pendingPermissionTrack = -1;
                    }
                });
    }

    /**
     * Expands the refresh item's action view when the item exists; otherwise leaves
     * progressStartPending set so onCreateOptionsMenu starts the spinner later.
     */
    private void startRefreshSpinner() {
        boolean startPending = true;
        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.expandActionView(refreshMenuItem);
            startPending = false;
        }
        progressStartPending = startPending;
    }

    /**
     * Collapses the refresh action view and clears any deferred start.
     */
    private void stopRefreshSpinner() {
        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.collapseActionView(refreshMenuItem);
        }
        progressStartPending = false;
    }

    /**
     * Hands the current playlist to the manager's static slot and asks it to write
     * PLAYLIST_FILENAME; the slot must be set before the intent is sent.
     */
    private void savePlaylist() {
        Intent intent = new Intent("com.LanmeRo.Best.Podcast_1620301756_da886b5061.PlaylistManager.action.SAVE",
                null, this, Podcast_1620301756_da886b5061_PlaylistManager.class);
        intent.putExtra("com.LanmeRo.Best.PlaylistManager.extra.FILENAME", PLAYLIST_FILENAME);
        Podcast_1620301756_da886b5061_PlaylistManager.setCurrentPlaylist(playlist);
        startService(intent);
    }

    public class SetRingtoneReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();
            if ("com.LanmeRo.Best.SetRingtoneService.RINGTONE_SET".equals(action)) {
            } else if ("com.LanmeRo.Best.SetRingtoneService.ERROR".equals(action)) {
            } // if-else
        }

    }

    /**
     * Applies playlist-manager results: a loaded or expanded playlist replaces the activity's one,
     * a not-loaded result triggers expansion, and an expansion error stops the spinner.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if ("com.LanmeRo.Best.Podcast_1620301756_da886b5061.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // Decided against the old playlist before replacement: true when the service has
                // no playlist or an equivalent one, meaning it should receive the new instance.
                boolean playing = false;
                if ((audioService != null) &&
                        ((audioService.getPlaylist() == null) ||
                                (audioService.getPlaylist().isSameAs(playlist)))) {
                    playing = true;
                } // if
                // A loaded playlist always starts with repeat off and the default shuffle mode.
                Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
                Playlist.ShuffleMode shuffleMode = getPlaybackOrder();
                // New playlist loaded.
                Playlist loadedPlaylist = Podcast_1620301756_da886b5061_PlaylistManager.getCurrentPlaylist();
                if (loadedPlaylist != null) {
                    playlist = loadedPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    // Sync first, so the current index and state are carried over before the
                    // adapter redraws.
                    syncPlaylistWithService(playlist);
                    updateListAdapter();

                    // A loaded playlist is saved back at once; the expanded path does not, because
                    // the expand request already asked the manager to save.
                    savePlaylist();
                    if (playing) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = AUDIO_PLAYER_TYPE;
                    } // if
                    supportInvalidateOptionsMenu();
                } // if
            } else if ("com.LanmeRo.Best.Podcast_1620301756_da886b5061.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // Playlist not loaded, so expand it.
                expandPlaylist();
            } else if ("com.LanmeRo.Best.Podcast_1620301756_da886b5061.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                // Same decision as for a load, taken before the playlist is replaced.
                boolean playing = false;
                if ((audioService != null) &&
                        ((audioService.getPlaylist() == null) ||
                                (audioService.getPlaylist().isSameAs(playlist)))) {
                    playing = true;
                } // if
                Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
                Playlist.ShuffleMode shuffleMode = getPlaybackOrder();
                // New playlist expanded.
                Playlist loadedPlaylist = Podcast_1620301756_da886b5061_PlaylistManager.getCurrentPlaylist();
                if (loadedPlaylist != null) {
                    playlist = loadedPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    syncPlaylistWithService(playlist);
                    updateListAdapter();

                    if (playing) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = AUDIO_PLAYER_TYPE;
                    } // if
                    supportInvalidateOptionsMenu();
                } // if
                // The spinner stops after any expansion result, even when no playlist came back.
                stopRefreshSpinner();
            } else if ("com.LanmeRo.Best.Podcast_1620301756_da886b5061.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
            } else if ("com.LanmeRo.Best.Podcast_1620301756_da886b5061.PlaylistManager.broadcast.ERROR".equals(action)) {
                final PlaylistStatus errorStatus;
                final String errorStatusStr = intent.getStringExtra("com.LanmeRo.Best.PlaylistManager.extra.STATUS");
                if (errorStatusStr != null) {
                    // Enum.valueOf throws for a status name the enum does not contain.
                    errorStatus = PlaylistStatus.valueOf(errorStatusStr);
                    switch (errorStatus) {
                        case ERROR_EXPANDING:
                            stopRefreshSpinner();
                            break;
                        default:
                            break;
                    } // switch
                } // if
            } // if
        }

    }

    /**
     * Reacts to playback broadcasts only while the service holds this playlist; others are
     * ignored.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (!isCurrentPlaylistPlaying()) {
                return;
            } // if
            if ("com.LanmeRo.Best.broadcast.STATE_CHANGED".equals(action)) {
                intent.getStringExtra("com.LanmeRo.Best.extra.STATE");
                intent.getIntExtra("com.LanmeRo.Best.extra.PLAYER_TYPE", 0);

                // A state change redraws the list so play and pause badges follow playback.
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                } // if
            } else if ("com.LanmeRo.Best.broadcast.POSITION_CHANGED".equals(action)) {
                if (progressBar != null) {
                    // The position extra defaults to 0 and is drawn only when a progress bar is
                    // present.
                    int position = intent.getIntExtra("com.LanmeRo.Best.extra.SEEK_POSITION", 0);
                    progressBar.setProgress(position);
                    String time = TimeFormatter.formatTime(position);
                    if (currentTimeView == null) {
                        currentTimeView = (TextView) findViewById(R.id.time_current);
                    }
                    if (currentTimeView != null) {
                        currentTimeView.setText(time);
                    }
                } // if
            } else if ("com.LanmeRo.Best.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
            } else if ("com.LanmeRo.Best.broadcast.TRACK_CHANGED".equals(action)) {
            } else if ("com.LanmeRo.Best.broadcast.ERROR".equals(action)) {
                // A playback error message replaces the title text.
                String message = intent.getStringExtra("com.LanmeRo.Best.extra.ERROR_MESSAGE");
                if (message != null) {
                    setTrackTitle(message);
                } // if
            } // if
        }

    }

    /**
     * Reacts to cache-service broadcasts by redrawing rows, notifying about deletions and
     * re-running the status pass when this activity's cache files finish loading.
     */
    public class AudioCacheServiceReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            // Any cache status change redraws the list so download badges update.
            if ("com.LanmeRo.Best.AudioCache.broadcast.STATUS_CHANGE".equals(action)) {
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                } // if
            } else if ("com.LanmeRo.Best.AudioCache.broadcast.DOWNLOADED".equals(action) ||
                    "com.LanmeRo.Best.AudioCache.broadcast.ALREADY_IN_CACHE".equals(action)) {
                String uri = intent.getStringExtra("com.LanmeRo.Best.extra.FROM_URI");

                if ((uri != null) && (uri.length() > 0)) {
                    if (playlist != null) {
                        playlist.indexOfUri(uri);
                    } // if
                } // if
            } else if ("com.LanmeRo.Best.AudioCache.broadcast.DELETED".equals(action)) {
                String uri = intent.getStringExtra("com.LanmeRo.Best.extra.FROM_URI");

                if ((uri != null) && (uri.length() > 0)) {
                    if (playlist != null) {
                        // The deletion toast appears only when the deleted URI belongs to this
                        // playlist.
                        int index = playlist.indexOfUri(uri);
                        if (index != -1) {
                            Toast.makeText(Podcast_1620301756_da886b5061.this, R.string.downloaded_file_deleted, Toast.LENGTH_LONG).show();
                        } // if
                    } // if
                } // if
            } else if ("com.LanmeRo.Best.AudioCache.broadcast.LOADED".equals(action)) {
                String filename = intent.getStringExtra("com.LanmeRo.Best.extra.FILENAME");

                if (filename != null) {
                    // Only loads of the shared file or this activity's own file trigger a status
                    // pass and redraw.
                    boolean isCachesAvailable = ((filename.equals(SHARED_CACHE_FILENAME)) ||
                            (filename.equals(CACHE_FILENAME)));

                    if (isCachesAvailable) {
                        startCacheStatusTask();

                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        } // if
                    } // if
                } // if
            } else if ("com.LanmeRo.Best.AudioCache.broadcast.CANCELLED".equals(action)) {
            } else if ("com.LanmeRo.Best.AudioCache.broadcast.ERROR".equals(action)) {
                // Non-empty cache error messages are shown as a long toast.
                String errorMessage = intent.getStringExtra("com.LanmeRo.Best.extra.ERROR_MESSAGE");
                if ((errorMessage != null) && (errorMessage.length() > 0)) {
                    Toast.makeText(Podcast_1620301756_da886b5061.this, errorMessage, Toast.LENGTH_LONG).show();
                } // if
            }
        }

    }

    /**
     * Reconciles cache entries with files on storage and with playback in the background,
     * returning whether any entry changed; onPostExecute redraws the list when it did.
     */
    final class CacheStatusTask extends AsyncTask<Void, Void, Boolean> {

        @Override
        protected final Boolean doInBackground(Void... params) {
            boolean isChanged = false;
            // The service is read once, because onStop may clear the field while this runs.
            AudioCacheService cacheService = audioCacheService;

            // Both the playlist and a cache service are needed; otherwise nothing is changed and
            // false is returned.
            if ((playlist != null) && (cacheService != null)) {
                // Storage availability and download permission are read once for the whole pass.
                boolean isMounted = StorageUtils.isExternalStorageAvailable();
                boolean canDownload = StorageUtils.canDownload();

                boolean isCurrentPlaylist = false;
                AudioItem currentTrack = null;
                int size;
                // With a playback service the pass also sets playing, streaming and paused states;
                // without one only file presence is checked.
                if (audioService != null) {
                    isCurrentPlaylist = playlist.isSameAs(audioService.getPlaylist());
                    if (isCurrentPlaylist) {
                        currentTrack = audioService.getCurrentItem();
                    } else {
                        // When another playlist is playing, tracks are compared against
                        // AudioItem.empty() instead of the service's current item.
                        currentTrack = AudioItem.empty();
                    } // if-else

                    size = playlist.size();
                    // The loop stops early once the task is cancelled, which onStop does.
                    for (int index = 0; (index < size) && (!isCancelled()); index++) {
                        AudioItem track = playlist.getItem(index);
                        if (track != null) {
                            String uri = track.uri;
                            boolean sameTrack = track.isSameAs(currentTrack);
                            CacheItem item = null;
                            CacheItem.CacheState state = null;
                            if (cacheService.isCached(uri)) {
                                item = cacheService.getCacheItem(uri);
                                // A retained entry whose file is gone, or whose storage is
                                // unmounted, loses its retained flag.
                                if (item.retained) {
                                    if (!isMounted || !isCachedFile(cacheService, item.fileName)) {
                                        cacheService.setRetained(uri, false);
                                        isChanged = true;
                                    } // if
                                } else if (item.state == CacheItem.CacheState.DOWNLOADED) {
                                    if (isMounted && isCachedFile(cacheService, item.fileName)) {
                                        cacheService.setRetained(uri, true);
                                    } else {
                                        cacheService.setStatus(uri, CacheItem.CacheState.NONE);
                                    } // if-else
                                    isChanged = true;
                                } // if
                                state = item.state;
                                // A queued remote, non-live track starts downloading when
                                // downloads are allowed.
                                if ((canDownload) && (state == CacheItem.CacheState.QUEUED)) {
                                    if ((track.isRemote()) && (!track.type.isLiveStream())) {
                                        cacheService.startDownload(track.uri, false);
                                    } // if
                                } else if ((state == CacheItem.CacheState.PLAYING) || (state == CacheItem.CacheState.STREAMING)) {
                                    if ((!isCurrentPlaylist) || (!sameTrack)) {
                                        cacheService.setStatus(uri, CacheItem.CacheState.STOPPED);
                                        isChanged = true;
                                    } // if
                                } // if-else
                            } // if
                            // The current track's entry follows the service: streaming or playing
                            // while playing, paused while paused; in any other state it is left as
                            // is.
                            if ((isCurrentPlaylist) && (sameTrack)) {
                                CacheItem.CacheState newState;
                                if (audioService.isPlaying()) {
                                    if (audioService.isStreaming()) {
                                        newState = CacheItem.CacheState.STREAMING;
                                    } else {
                                        newState = CacheItem.CacheState.PLAYING;
                                    } // if-else
                                } else if (audioService.isPaused()) {
                                    newState = CacheItem.CacheState.PAUSED;
                                } else {
                                    continue;
                                } // if-else
                                cacheService.setStatus(uri, newState);
                                isChanged = true;
                            } // if
                        } // if
                    } // for
                } else {
                    // Without the playback service only retained and downloaded entries are
                    // reconciled against storage.
                    size = playlist.size();
                    for (int index = 0; (index < size) && (!isCancelled()); index++) {
                        AudioItem track = playlist.getItem(index);
                        if (track != null) {
                            String uri = track.uri;
                            if (cacheService.isCached(uri)) {
                                CacheItem item = cacheService.getCacheItem(uri);

                                if (item.retained) {
                                    if (!isMounted || !isCachedFile(cacheService, item.fileName)) {
                                        cacheService.setRetained(uri, false);
                                    } else {
                                        // A retained entry whose file is still present needs no
                                        // change and is skipped.
                                        continue;
                                    } // if-else
                                } else if (item.state == CacheItem.CacheState.DOWNLOADED) {
                                    if (isMounted && isCachedFile(cacheService, item.fileName)) {
                                        cacheService.setRetained(uri, true);
                                    } else {
                                        cacheService.setStatus(uri, CacheItem.CacheState.NONE);
                                    } // if-else
                                } else {
                                    continue;
                                } // if-else
                                // Reached only after one of the retained or downloaded fixes
                                // above, so each such fix counts as a change.
                                isChanged = true;
                            } // if
                        } // if
                    } // for
                } // if-else
            } else if (playlist != null) {
                AudioCacheService service = audioCacheService;
            } // if-else
            return (isChanged);
        }

        @Override
        protected final void onCancelled() {
        }

        @Override
        protected final void onPostExecute(Boolean isChanged) {
            if (!isCancelled() && isChanged) {
                if (recyclerView != null) {
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    } // if
                } // if
            } // if
        }

    }

}

/*
 * Shows a podcast's episode list and controls playback through a bound AudioService and downloads
 * through a bound AudioCacheService. The playlist comes either from resource arrays or, for an
 * expandable feed, from the playlist manager service, whose loaded or expanded result arrives by
 * local broadcast and replaces the playlist field. onStart binds both services and registers four
 * local receivers, and onStop saves state and undoes both, so services and receivers are live only
 * between those calls. Each context menu entry carries the list position as its item id and the
 * action as its group id. A CacheSyncTask reconciles each episode's cache state with stored files
 * and current playback.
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

/** Activity that uses the AudioService */
public class Podcast_1620301638_860b884b3f extends AndromoActivity
        implements View.OnClickListener, EpisodeListAdapter.TrackClickListener, EpisodeListAdapter.ContextMenuListener
{
    /** Private cache use allowed? */
    private static boolean cacheMenuEnabled = true;
    /** activity parameters needed if activity is part of a parent_navigation activity group */
    private static AndromoActivity.ActivityHelper parentNavigator = new AndromoActivity.ActivityHelper();

    /** Id for the track info dialog */
    private static final int TRACK_INFO_DIALOG = 2;
    /** Id for the getting track info dialog */
    private static final int GETTING_TRACK_INFO_DIALOG = 3;
    /** Codes for permissions callbacks */
    private static final int SET_RINGTONE_WRITE_PERMISSIONS_REQUEST = 1;
    /**
     * Each of these codes is both the request code handed to requestPermissions and the value kept
     * in pendingPermissionRequest, so handleStoragePermission and onRequestPermissionsResult
     * switch on the same numbers; -1 means nothing is pending.
     */
    private static final int SET_NOTIFICATION_SOUND_WRITE_PERMISSIONS_REQUEST = 2;
    private static final int SET_ALARM_SOUND_WRITE_PERMISSIONS_REQUEST = 3;
    /**
     * An activity-result code rather than a permission code, so it comes back through
     * onActivityResult; it is kept apart from the values 1 to 3 that onRequestPermissionsResult
     * sees.
     */
    private static final int REQUEST_WRITE_SETTINGS = 50;
    /** Player type passed to the audio service */
    private static final int PLAYER_TYPE = 2;
    /** Maximum age of a cached playlist */
    private static final long ONE_DAY_MILLIS = 86400000L;
    /** Context menu groups */
    private static final int CONTEXT_MENU_GROUP_RINGTONE = 1;
    /**
     * populateContextMenu adds every entry with one of these as its group and the list position as
     * its item id, and onContextItemSelected switches on the group, so each value must stay
     * distinct from the others.
     */
    private static final int CONTEXT_MENU_GROUP_NOTIFICATION_SOUND = 2;
    private static final int CONTEXT_MENU_GROUP_ALARM_SOUND = 3;
    private static final int CONTEXT_MENU_GROUP_SHARE = 4;
    private static final int CONTEXT_MENU_GROUP_TRACK_INFO = 6;
    private static final int CONTEXT_MENU_GROUP_DOWNLOAD_AND_PLAY = 11;
    private static final int CONTEXT_MENU_GROUP_DOWNLOAD = 12;
    private static final int CONTEXT_MENU_GROUP_CANCEL = 13;
    private static final int CONTEXT_MENU_GROUP_STREAM = 14;
    private static final int CONTEXT_MENU_GROUP_PLAY = 15;
    private static final int CONTEXT_MENU_GROUP_PAUSE = 16;
    private static final int CONTEXT_MENU_GROUP_STOP = 17;
    private static final int CONTEXT_MENU_GROUP_REWIND = 18;
    private static final int CONTEXT_MENU_GROUP_DELETE = 19;

    // keys for saved state, intent extras and preferences
    static final String KEY_AUTO_PLAY_TRACK = "AutoPlayTrack";
    /**
     * Intent extras read in onCreate; KEY_AUTO_PLAY_TRACK defaults to -1 when absent, which means
     * no track is to be played automatically.
     */
    static final String KEY_FROM_NOTIFICATION = "fromNotification";
    static final String KEY_SHOWING_TRACK_INFO = "ShowingTrackInfo";
    static final String KEY_TRACK_INFO_TITLE = "TrackInfoTitle";
    static final String KEY_TRACK_INFO_ALBUM = "TrackInfoAlbum";
    static final String KEY_TRACK_INFO_ARTIST = "TrackInfoArtist";
    static final String KEY_TRACK_INFO_YEAR = "TrackInfoYear";
    static final String KEY_TRACK_INFO_SHOUTCAST = "TrackInfoShoutcast";
    static final String KEY_TRACK_INFO_DESCRIPTION = "TrackInfoDescription";
    static final String KEY_TRACK_INFO_SCROLL_Y = "TrackInfoScrollY";
    static final String KEY_GETTING_TRACK_INFO = "GettingTrackInfo";
    /**
     * Saved-state key for lastHtml, so a live stream that already reported an unusable status page
     * is still skipped after the activity is recreated.
     */
    static final String KEY_LAST_BAD7_HTML = "LastBad7Html";
    static final String KEY_STATUS_TEXT = "StatusText";
    /**
     * Holds refreshSpinning across recreation, so a refresh spinner requested before the menu
     * existed still starts once onCreateOptionsMenu runs.
     */
    static final String KEY_START_PROGRESS_WHEN_ACTION_READY = "StartProgressWhenActionReady";
    static final String KEY_NEED_REFRESH_ACTION = "NeedRefreshAction";
    static final String KEY_PLAYLIST_IS_EXPANDABLE = "PlaylistIsExpandable";
    /**
     * Repeat mode is written to this named preferences file, while list position and playback
     * state go to the activity's own getPreferences file under the keys below.
     */
    public static final String SHARED_PREFS_NAME = "com.LanmeRo.Best" + ".SoundBoardActivity";
    public static final String REPEAT_MODE_KEY = "REPEAT_MODE";
    /**
     * Written by savePlaybackState: the playback state enum name, the first fully visible list
     * row, and the playlist's current index.
     */
    static final String KEY_PLAYER_STATE = "playerState";
    static final String KEY_LIST_INDEX = "listIndex";
    static final String KEY_CURRENT_TRACK = "currentTrack";

    /** Placeholder for text in track label */
    private String statusText;
    /**
     * Set in onServiceConnected and cleared in onDestroy; it stays null until the bind completes,
     * so callers test it before use.
     */
    private AudioService audioService;
    /** Broadcast receiver for audio service events */
    private AudioServiceReceiver audioServiceReceiver;
    /**
     * cacheBinding turns true when bindService is called and only onStop clears it; with
     * cacheBound it keeps onStart from binding twice and lets onStop unbind even if the connection
     * has not yet arrived.
     */
    private boolean cacheBound;
    private boolean cacheBinding;
    private AudioCacheService cacheService;
    /**
     * Each receiver field is non-null exactly while the receiver is registered with
     * localBroadcastManager: onStart creates and registers it, onStop unregisters it and sets it
     * back to null.
     */
    private AudioCacheServiceReceiver cacheReceiver;
    private SetRingtoneReceiver ringtoneReceiver;
    private PlaylistManagerReceiver playlistReceiver;
    private LocalBroadcastManager localBroadcastManager;
    /**
     * Holds only the most recently started sync; startCacheSync replaces it with a new task, and
     * onStop cancels whichever one it holds.
     */
    private CacheSyncTask cacheSyncTask;
    /** View for the track info dialog */
    private View trackInfoView;
    /** Current y scroll position for track info */
    int trackInfoScrollY;
    /** Message text for track info dialog */
    String trackInfoTitle;
    /**
     * These strings are filled by setTrackInfo or the listener's onTrackInfo, read by
     * onPrepareDialog for TRACK_INFO_DIALOG, and written to and read from saved state so the
     * dialog survives recreation.
     */
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /** Item whose track info is being fetched */
    AudioItem pendingAudioItem;
    /** Task used to fetch track info */
    TrackInfoTask trackInfoTask;
    /** Hears all three track info tasks: a stream's station info and a file's tags */
    interface TrackInfoListener extends StreamInfoTask.DownloadListener, TrackInfoCallback
    {
    }
    /** Last checked live stream uri */
    volatile String lastHtml;
    /**
     * True when the resource arrays describe a playlist the manager must load or expand; it
     * decides whether onRestart reloads and whether onStop saves the playlist.
     */
    private boolean playlistExpandable;
    /**
     * Consumed at most once: when it is set and no autoplay index is pending, the first point that
     * has both playlist and service plays track 0 and then clears it.
     */
    private boolean playFirstOnConnect;
    /**
     * Set in onRetainCustomNonConfigurationInstance and cleared in onPause.
     */
    private boolean configChanging;
    /**
     * Assigned in onCreate from R.id.recycler; later methods call episodeList.getAdapter()
     * directly, so they rely on that lookup having succeeded.
     */
    protected RecyclerView episodeList;
    protected LinearLayoutManager layoutManager;
    /**
     * Null until the options menu is built, and kept null when the refresh item is removed because
     * no refresh action is needed.
     */
    private MenuItem refreshMenuItem;
    /** Animate refresh spinner flag */
    private boolean refreshSpinning;
    /**
     * Decides whether onCreateOptionsMenu keeps the refresh item; it is set when the playlist is
     * expandable and saved across recreation.
     */
    private boolean needRefreshAction;
    /** Flag to indicate whether track info is showing */
    boolean showingTrackInfo;
    /** The playlist */
    private Playlist playlist;
    /**
     * Dropped when the cache service disconnects, together with the adapter's cache reference.
     */
    private CacheSnapshot itemCache;
    /** Controls for the embedded player */
    private SeekBar seekBar;
    /**
     * Both views are looked up lazily on first use and set back to null when the layout may have
     * changed, so the next use finds them again.
     */
    private TextView currentTimeView;
    private TextView titleView;
    /** Swatch color for the toolbar */
    private int toolbarColor;
    /** Color to use for the UI elements */
    int themeColor = -1;
    /** Pending permission request code */
    private int pendingPermissionRequest = -1;
    /** Pending track index */
    private int pendingTrackIndex = -1;
    /**
     * Re-read from PodcastPreferences on every onStart, so a preference change takes effect when
     * the activity comes back.
     */
    private PlayerType cacheMode = PlayerType.STREAM;
    /**
     * One Toast is reused by setRepeatMode, so quick repeated taps replace its text instead of
     * queuing a new toast per tap.
     */
    private Toast toast = null;
    private int initialSeekFlags = -536870913;
    private int lastSeekFlags = -536870913;
    /**
     * audioBindRequested covers the gap between bindService and onServiceConnected; onStart and
     * playTrack test both flags so a second bind is not issued while the first is pending.
     */
    private boolean audioBound = false;
    private boolean audioBindRequested = false;
    /**
     * These three flags gate the ringtone, notification and alarm branches in
     * onContextItemSelected; each starts out false.
     */
    private boolean ringtoneEnabled = false;
    private boolean notificationEnabled = false;
    private boolean alarmEnabled = false;
    /**
     * shareEnabled controls the share entry of the context menu, showShareAction the share item of
     * the options menu.
     */
    private boolean shareEnabled = true;
    private boolean showShareAction = true;
    /**
     * Flipped by timeBlinker on every run to alternate the current time view between shown and
     * hidden.
     */
    private boolean timeVisible = false;
    // Handler for UI actions
    private final Handler uiHandler = new Handler();
    /**
     * Captured from the default display at the end of onCreate.
     */
    private int displayRotation = -1;
    /**
     * Track index from the KEY_AUTO_PLAY_TRACK extra, or -1; whichever of onServiceConnected or
     * refreshEpisodeList first has both a playlist and the service consumes it and resets it to
     * -1.
     */
    private int autoPlayTrackIndex = -1;

    /**
     * Connects the activity's playlist with the audio service once it binds: hands the playlist
     * over or adopts the service's equal one, starts a cache sync, then runs any pending autoplay.
     */
    private ServiceConnection audioConnection = new ServiceConnection()
    {
        /** Save reference to service, update the UI to reflect the current playlist */
        @Override
        public final void onServiceConnected(ComponentName name, IBinder binder)
        {
            // The binder is expected to be a ServiceBinder whose serviceReference holds the
            // AudioService; a different binder type would fail this cast.
            audioService = (AudioService) ((ServiceBinder) binder).serviceReference.get();
            audioBound = true;
            // If the playlist is not built yet, only the bound flag and the menu are updated here;
            // the playlist receiver handles the service once the playlist arrives.
            if (playlist != null && audioService != null)
            {
                Playlist otherPlaylist = audioService.getPlaylist();
                // A service with no playlist, or an empty one, takes over this activity's playlist
                // and is marked active for this player type.
                if (otherPlaylist == null || otherPlaylist.size() == 0)
                {
                    // configure service to use the current playlist
                    audioService.setPlaylist(playlist);
                    audioService.playerType = PLAYER_TYPE;
                    audioService.setActive(true);
                } else
                {
                    // A service already playing a different playlist is left alone; only an equal
                    // one is adopted, and the adapter is repointed so list rows reflect the
                    // service's instance and its current index.
                    if (playlist.isSameAs(otherPlaylist))
                    {
                        // service has a playlist that is equal, use that one instead
                        playlist = otherPlaylist;
                        audioService.playerType = PLAYER_TYPE;
                        audioService.setActive(true);
                        EpisodeListAdapter adapter = (EpisodeListAdapter) episodeList.getAdapter();
                        if (adapter != null)
                            adapter.setPlaylist(otherPlaylist);
                    }
                }
                // Cache state of list rows depends on the service's current track, so the sync
                // runs once the service is known.
                startCacheSync();
                if (autoPlayTrackIndex >= 0)
                {
                    boolean isSame = playlist.isSameAs(audioService.getPlaylist());
                    // && binds tighter than ||, so the track plays when the service is stopped, or
                    // when it is paused on a different playlist; a paused playback of this same
                    // playlist is not restarted.
                    if (audioService.isStopped() || audioService.isPaused() && !isSame)
                    {
                        playTrack(autoPlayTrackIndex);
                    }
                    // Both autoplay requests are cleared here so neither fires again on a later
                    // reconnect.
                    autoPlayTrackIndex = -1;
                    playFirstOnConnect = false;
                } else if (playFirstOnConnect)
                {
                    playTrack(0);
                    playFirstOnConnect = false;
                }
            }
            // Rebuilds the options menu so onPrepareOptionsMenu can recompute whether
            // goto_current_track is visible now that the service is known.
            supportInvalidateOptionsMenu();
        }

        @Override
        public final void onServiceDisconnected(ComponentName name)
        {
            // Only the flag is cleared; audioService keeps its last reference until onDestroy.
            audioBound = false;
        }
    };

    /**
     * Hands the cache service to the adapter and starts a sync when bound; on loss of the
     * connection, it clears the cache reference and the adapter's snapshot.
     */
    private ServiceConnection cacheConnection = new ServiceConnection()
    {
        /** Save reference to service, update the UI to reflect the current playlist */
        @Override
        public final void onServiceConnected(ComponentName name, IBinder binder)
        {
            cacheService = (AudioCacheService) ((ServiceBinder) binder).serviceReference.get();
            cacheBound = true;
            // These two file names are the same ones AudioCacheServiceReceiver matches in its
            // LOADED broadcast, which triggers a fresh sync once either file has been read.
            cacheService.setCurrentFile("audio_cache.dat");
            cacheService.preload("Podcast_1620301638_860b884b3f_cache.dat");
            // Marking the service active again is limited to the case where it holds this
            // activity's playlist.
            if (audioService != null && playlist != null && playlist.isSameAs(audioService.getPlaylist()))
            {
                audioService.setActive(true);
            }
            // set the cache service reference in the UI adapter
            EpisodeListAdapter adapter = (EpisodeListAdapter) episodeList.getAdapter();
            if (adapter != null)
                adapter.setCache(cacheService);
            // Runs a sync even if one started from audioConnection, since this is the first point
            // at which cache entries can be read.
            startCacheSync();
        }

        @Override
        public final void onServiceDisconnected(ComponentName name)
        {
            // The adapter is told to drop its cache too, so rows no longer read from a service
            // that is gone.
            cacheBound = false;
            itemCache = null;
            EpisodeListAdapter adapter = (EpisodeListAdapter) episodeList.getAdapter();
            if (adapter != null)
                adapter.setCache((CacheSnapshot) null);
        }
    };

    /** Switch time shown on and off */
    private BlinkTimer timeBlinker = new BlinkTimer(new Runnable()
    {
        // Each run shows or hides the time according to timeVisible and then flips it; since
        // timeVisible starts false, the first run hides the view and the second shows it.
        @Override
        public final void run()
        {
            if (currentTimeView != null)
            {
                currentTimeView.setVisibility(timeVisible ? View.VISIBLE : View.INVISIBLE);
                timeVisible = !timeVisible;
            }
        }
    });

    /** Runnable to update the progress bar */
    private Runnable progressUpdater = new Runnable()
    {
        // Copies the service's playback position into the seek bar and time label, then re-posts
        // itself every 1000 ms for as long as the service reports playing, so the loop stops on
        // its own once playback stops.
        @Override
        public final void run()
        {
            if (audioService != null)
            {
                if (seekBar != null)
                {
                    int position = audioService.getPosition();
                    // A position of -1 means the service has none; the bar still receives -1 but
                    // the label shows 0:00 instead of a formatted time.
                    if (position != -1)
                    {
                        seekBar.setProgress(position);
                        setCurrentTimeText(formatTime(position));
                    } else
                    {
                        seekBar.setProgress(position);
                        setCurrentTimeText("0:00");
                    }
                    if (audioService.isPlaying())
                    {
                        seekBar.postDelayed(progressUpdater, 1000L);
                    }
                }
            }
        }
    };

    /** Create a pending intent to play the media (so it can be called from another process) */
    static PendingIntent createPlayPendingIntent(Context context, Playlist playlist, int position, String message,
            int requestCode)
    {
        // The service PendingIntent uses flags 0, and the caller supplies a fresh request code so
        // it does not collide with an earlier one for another track.
        return PendingIntent.getService(context, requestCode, createPlayIntent(context, playlist, position, message), 0);
    }

    /** Create an intent to play the media */
    private static Intent createPlayIntent(Context context, Playlist playlist, int position, String message)
    {
        // Builds the PLAY intent to AudioService with the track index, player type, playlist id,
        // the manager's action prefix and an optional title, plus a nested PendingIntent that asks
        // the manager to load the playlist JSON.
        Intent playIntent = new Intent("com.LanmeRo.Best.audio.action.PLAY", null, context,
                AudioService.class);
        playIntent.putExtra("com.LanmeRo.Best.extra.TRACK_INDEX", position);
        playIntent.putExtra("com.LanmeRo.Best.extra.PLAYER_TYPE", PLAYER_TYPE);
        if (playlist != null)
        {
            playIntent.putExtra("com.LanmeRo.Best.extra.PLAYLIST_ID", playlist.id);
        }
        // set the playlist manager's action prefix so the audio service
        // knows how to communicate with it
        playIntent.putExtra("com.LanmeRo.Best.extra.PLAYLIST_MANAGER_PREFIX",
                Podcast_1620301638_860b884b3f_PlaylistManager.getActionPrefix());
        // The title extra is added only for a non-empty message; a null or empty message leaves it
        // out entirely.
        if (message != null && !message.isEmpty())
            playIntent.putExtra("com.LanmeRo.Best.extra.TITLE", message);
        // add an intent to load the current playlist
        Intent getPlaylistIntent = Podcast_1620301638_860b884b3f_PlaylistManager.createLoadIntent(context,
                "Podcast_1620301638_860b884b3f_playlist.json");
        // A fresh code from RequestCodes.next() stops this PendingIntent from matching an earlier
        // one, since intents that differ only in extras would otherwise resolve to the same
        // PendingIntent.
        playIntent.putExtra("com.LanmeRo.Best.extra.PLAYLIST_LOAD_INTENT",
                PendingIntent.getService(context, RequestCodes.next(), getPlaylistIntent, 0));
        return playIntent;
    }

    /** Come up with a share text based on the given track */
    private String buildListeningText(AudioItem audioItem)
    {
        // Builds the text from title, album, artist and year, then uri. Example: title "Episode
        // 4", album "Season 2", artist "The Host" and a year give "Episode 4 (Season 2, The Host,
        // <date>) <uri>"; title alone gives "Episode 4 <uri>"; no title gives just the uri. The
        // result is always passed through R.string.listening_to.
        String shareText = "";
        if (audioItem != null)
        {
            String title = audioItem.title;
            if (title != null && title.length() > 0)
            {
                String album = audioItem.album;
                String artist = audioItem.artist;
                String year = audioItem.year;
                boolean hasAlbum = album != null && album.length() > 0;
                boolean hasArtist = artist != null && artist.length() > 0;
                boolean hasYear = year != null && year.length() > 0;
                // The parenthesised part is built only if at least one of album, artist or year is
                // non-empty; otherwise the title stays bare.
                if (hasAlbum || hasArtist || hasYear)
                {
                    String text = title + " (";
                    if (hasAlbum)
                    {
                        text += album;
                        if (hasArtist)
                        {
                            text += ", " + artist;
                        }
                        if (hasYear)
                        {
                            // The year string goes through DateParser and is then shown as an
                            // abbreviated date in the device's locale by DateUtils.
                            Date yearDate = DateParser.parse(year);
                            text += ", " + DateUtils.formatDateTime(this, yearDate.getTime(),
                                    DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL);
                        }
                    } else if (!hasArtist)
                    {
                        // With neither album nor artist, the parentheses hold only the date, as in
                        // "Episode 4 (<date>)".
                        if (hasYear)
                        {
                            // just year
                            Date yearDate = DateParser.parse(year);
                            text += DateUtils.formatDateTime(this, yearDate.getTime(),
                                    DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL);
                        }
                    } else
                    {
                        text += artist;
                        if (hasYear)
                        {
                            Date yearDate = DateParser.parse(year);
                            text += ", " + DateUtils.formatDateTime(this, yearDate.getTime(),
                                    DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL);
                        }
                    }
                    title = text + ")";
                }
                // The title is never empty inside this branch, so a single space always separates
                // it from the uri.
                shareText = (title.length() > 0 ? title + " " : title) + audioItem.uri;
            } else
            {
                // try the uri
                String uri = audioItem.uri;
                // With no title, only a non-empty uri is used; an item with neither leaves
                // shareText empty.
                if (uri != null && uri.length() > 0)
                {
                    shareText = audioItem.uri;
                }
            }
        }
        return getString(R.string.listening_to, shareText);
    }

    /**
     * Records the request type and track so that both permission callbacks can finish the work
     * later. If storage write access is missing, it shows a rationale or asks the system directly
     * and returns; if access is granted, it sets the sound at once and clears the pending pair.
     */
    private void handleStoragePermission(int requestType, int position)
    {
        // Stored before any dialog appears because the rationale's OK button and
        // onRequestPermissionsResult both read these fields rather than the arguments.
        pendingPermissionRequest = requestType;
        pendingTrackIndex = position;
        // check write permission
        if (ContextCompat.checkSelfPermission(this,
                Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED)
        {
            // Should we show an explanation?
            if (ActivityCompat.shouldShowRequestPermissionRationale(this,
                    Manifest.permission.WRITE_EXTERNAL_STORAGE))
            {
                // Cancel, back-out and any other button all reset the pending pair to -1, so a
                // refused rationale leaves nothing pending behind it.
                showPermissionRationale(getString(R.string.file_save_permission_request),
                        new DialogInterface.OnClickListener()
                        {
                            @Override
                            public final void onClick(DialogInterface dialog, int which)
                            {
                                switch (which)
                                {
                                case DialogInterface.BUTTON_NEGATIVE:
                                    pendingPermissionRequest = -1;
                                    pendingTrackIndex = -1;
                                    return;
                                case DialogInterface.BUTTON_POSITIVE:
                                    // The pending type doubles as the request code, so
                                    // onRequestPermissionsResult receives 1, 2 or 3 and knows
                                    // which sound type to set.
                                    ActivityCompat.requestPermissions(Podcast_1620301638_860b884b3f.this,
                                            new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                            pendingPermissionRequest);
                                    return;
                                default:
                                    pendingPermissionRequest = -1;
                                    pendingTrackIndex = -1;
                                    return;
                                }
                            }
                        },
                        new DialogInterface.OnCancelListener()
                        {
                            @Override
                            public final void onCancel(DialogInterface dialog)
                            {
                                pendingPermissionRequest = -1;
                                pendingTrackIndex = -1;
                            }
                        });
                return;
            }
            // No explanation needed, we can request the permission.
            ActivityCompat.requestPermissions(this,
                    new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                    requestType);
            return;
        }
        // already have permission
        switch (requestType)
        {
        // Each request type maps to its RingtoneManager type; an unknown type does nothing but
        // still clears the pending pair below.
        case SET_RINGTONE_WRITE_PERMISSIONS_REQUEST:
            setAsRingtone(position, RingtoneManager.TYPE_RINGTONE);
            break;
        case SET_NOTIFICATION_SOUND_WRITE_PERMISSIONS_REQUEST:
            setAsRingtone(position, RingtoneManager.TYPE_NOTIFICATION);
            break;
        case SET_ALARM_SOUND_WRITE_PERMISSIONS_REQUEST:
            setAsRingtone(position, RingtoneManager.TYPE_ALARM);
            break;
        default:
            break;
        }
        // Cleared after the direct path, since no callback will come to do it.
        pendingPermissionRequest = -1;
        pendingTrackIndex = -1;
    }

    /** Request the PlaylistManager to load the current playlist */
    private void requestPlaylistLoad(long maxAge)
    {
        // Asks the playlist manager to load the saved JSON playlist; the maxAge extra gives how
        // old, in milliseconds, a saved copy may be. The answer arrives as PLAYLIST_LOADED or
        // PLAYLIST_NOT_LOADED in PlaylistManagerReceiver.
        Intent loadPlaylistIntent = new Intent(
                "com.LanmeRo.Best.Podcast_1620301638_860b884b3f.PlaylistManager.action.LOAD", null, this,
                Podcast_1620301638_860b884b3f_PlaylistManager.class);
        loadPlaylistIntent.putExtra("com.LanmeRo.Best.PlaylistManager.extra.FILENAME",
                "Podcast_1620301638_860b884b3f_playlist.json");
        loadPlaylistIntent.putExtra("com.LanmeRo.Best.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAge);
        startService(loadPlaylistIntent);
    }

    /** Complete displaying track info */
    private void applyTrackInfo(final AudioItem item, final StationInfo info)
    {
        // Cleared at once so a later cancel of the progress dialog finds no task to cancel.
        trackInfoTask = null;
        pendingAudioItem = null;
        // display the dialog on the UI thread
        if (uiHandler != null)
        {
            // The dialog work is posted because this is reached from fetch callbacks; the progress
            // dialog is removed before TRACK_INFO_DIALOG is shown, and the scroll position is
            // reset for the new item.
            uiHandler.post(new Runnable()
            {
                @Override
                public final void run()
                {
                    removeDialog(GETTING_TRACK_INFO_DIALOG);
                    setTrackInfo(item, info);
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(TRACK_INFO_DIALOG);
                    isDifferentFromLastHtml(item.uri);
                }
            });
        }
    }

    /** Set up the track info dialog contents */
    private void setTrackInfo(AudioItem item, StationInfo info)
    {
        // Fills the track info fields for a live stream. Station info other than
        // StationInfo.empty() adds the current song and station statistics; otherwise only title
        // and description are set. Artist, album and year always become empty here, so
        // onPrepareDialog hides those sections.
        String shoutcastInfo;
        if (info != null && info != StationInfo.empty())
        {
            String nl = System.getProperty("line.separator");
            // Example: item title "Morning Show" with song title "Song A" gives "Morning Show", a
            // blank line, then "Song A"; an empty song title leaves just "Morning Show".
            trackInfoTitle = info.getSongTitle().length() > 0 ? item.title + nl + nl + info.getSongTitle()
                    : item.title;
            // A status of 0 reads as offline, any other value as online; the remaining lines give
            // current and unique listeners, peak, maximum and bitrate, one per line.
            shoutcastInfo = getString(info.status != 0 ? R.string.metadata_status_online
                    : R.string.metadata_status_offline)
                    + nl
                    + getString(R.string.metadata_current_listeners, info.currentListeners, info.uniqueListeners)
                    + nl
                    + getString(R.string.metadata_peak_listeners, info.peakListeners)
                    + nl
                    + getString(R.string.metadata_max_listeners, info.maxListeners)
                    + nl
                    + getString(R.string.metadata_bitrate, info.bitrate);
        } else
        {
            trackInfoTitle = item.title;
            shoutcastInfo = "";
        }
        trackInfoShoutcast = shoutcastInfo;
        trackInfoArtist = "";
        trackInfoAlbum = "";
        trackInfoYear = "";
        trackInfoDescription = item.description;
    }

    /** Handle a repeat mode change */
    private void setRepeatMode(Playlist.RepeatMode mode, String message)
    {
        // Applies the mode to the service and the playlist, when present, then persists its enum
        // name under REPEAT_MODE_KEY. A null or empty message skips the toast, which is how the
        // options menu changes the mode silently.
        if (audioService != null)
            audioService.setRepeatMode(mode);
        if (playlist != null)
            playlist.repeatMode = mode;
        // persist the repeat mode
        SharedPreferences prefs = getSharedPreferences(SHARED_PREFS_NAME, Context.MODE_PRIVATE);
        if (prefs != null)
        {
            SharedPreferences.Editor prefsEd = prefs.edit();
            if (prefsEd != null)
            {
                prefsEd.putString(REPEAT_MODE_KEY, mode.name());
                // commit writes synchronously, so the new mode is on disk before the toast
                // appears.
                prefsEd.commit();
            }
        }
        // show toast if message is non-empty
        if (message != null && message.length() > 0)
        {
            if (message != null && message.length() > 0)
            {
                // The toast is created once with empty text and then only has its text replaced.
                if (toast == null)
                {
                    toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
                }
                if (toast != null)
                {
                    toast.setText(message);
                    toast.show();
                }
            }
        }
    }

    /** Display a request permission dialog */
    private void showPermissionRationale(String text, DialogInterface.OnClickListener clickHandler,
            DialogInterface.OnCancelListener cancelHandler)
    {
        // OK and Cancel share one click handler, which tells them apart by the which argument; the
        // cancel handler covers dismissal by back or outside touch.
        new AlertDialog.Builder(this)
                .setMessage(text)
                .setPositiveButton(android.R.string.ok, clickHandler)
                .setNegativeButton(android.R.string.cancel, clickHandler)
                .setOnCancelListener(cancelHandler)
                .create().show();
    }

    /** Is the downloaded file with the given name present? */
    private boolean isCachedFileAvailable(String fileName)
    {
        // The field is copied into a local so the null test and the later getFilePath call see the
        // same service even if onStop clears the field meanwhile; CacheSyncTask calls this from a
        // worker thread.
        AudioCacheService cacheService = this.cacheService;
        return cacheService != null && fileName != null && fileName.length() > 0
                && new File(cacheService.getFilePath(fileName)).exists();
    }

    /** Is the given uri different from the last checked one? */
    private boolean isDifferentFromLastHtml(String html)
    {
        // Returns false for a null uri and for one equal to lastHtml, the last stream recorded as
        // having no usable status page.
        return html != null && !html.equals(lastHtml);
    }

    private static String formatTime(int position)
    {
        // Delegates to TimeFormatter; both progressUpdater and the POSITION_CHANGED handler format
        // positions through here.
        return TimeFormatter.formatTime(position);
    }

    /** Show dialog asking for the WRITE_SETTINGS
     * permission (needed for ringtone, alarm and notification sound) */
    private void handleWriteSettingsPermission(int requestType, int position)
    {
        // Used when the app may not write system settings: stores the pending pair, then on OK
        // opens the system screen for this package with REQUEST_WRITE_SETTINGS. onActivityResult
        // then resumes through handleStoragePermission, which may still ask for storage access.
        pendingPermissionRequest = requestType;
        pendingTrackIndex = position;

        showPermissionRationale(getString(R.string.write_settings_permission_request),
                new DialogInterface.OnClickListener()
                {
                    @Override
                    public final void onClick(DialogInterface dialog, int which)
                    {
                        switch (which)
                        {
                        case DialogInterface.BUTTON_NEGATIVE:
                            pendingPermissionRequest = -1;
                            pendingTrackIndex = -1;
                            return;
                        case DialogInterface.BUTTON_POSITIVE:
                        {
                            // The package: uri limits the settings screen to this app's own
                            // write-settings toggle.
                            Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                            intent.setData(Uri.parse("package:com.LanmeRo.Best"));
                            startActivityForResult(intent, REQUEST_WRITE_SETTINGS);
                            return;
                        }
                        default:
                            pendingPermissionRequest = -1;
                            pendingTrackIndex = -1;
                            return;
                        }
                    }
                },
                new DialogInterface.OnCancelListener()
                {
                    @Override
                    public final void onCancel(DialogInterface dialog)
                    {
                        // cancelled, so clear pending operation
                        pendingPermissionRequest = -1;
                        pendingTrackIndex = -1;
                    }
                });
    }

    /** Hand the new playlist to the audio service, keeping the service's current track */
    private void syncPlaylistWithService(Playlist newPlaylist)
    {
        // Hands newPlaylist to the service while carrying over which track the service is on. When
        // the service holds a different instance with the same content, the current index is taken
        // from that instance, or found again in newPlaylist by item then by uri; a playlist of
        // different content returns early and the service keeps its own.
        if (audioService != null && newPlaylist != null)
        {
            Playlist servicePlaylist = audioService.getPlaylist();
            if (servicePlaylist != null)
            {
                Playlist.prepare();
                // The index carry-over below runs only when the service holds a playlist instance
                // other than newPlaylist.
                if (servicePlaylist != newPlaylist)
                {
                    // A content mismatch returns before setPlaylist, so the service's own playlist
                    // is left untouched.
                    if (!servicePlaylist.isSameAs(newPlaylist))
                    {
                        return;
                    }
                    // Example: the service's instance has index 2 and its item 2 equals the
                    // service's current item, so index 2 is reused. If they differ, the current
                    // item is searched in newPlaylist, say found at 5, and 5 is used; -1 is left
                    // when it is not found.
                    int index = servicePlaylist.getCurrentIndex();
                    if (!servicePlaylist.isValidIndex(index)
                            || !AudioItem.areSame(servicePlaylist.getItem(index), audioService.getCurrentItem()))
                    {
                        AudioItem currentItem = audioService.getCurrentItem();
                        if (currentItem != null)
                        {
                            // Lookup by item equality comes first and by uri only as a fallback,
                            // so an item whose other fields changed on refresh is still matched.
                            index = newPlaylist.indexOf(currentItem);
                            if (index == -1)
                            {
                                index = newPlaylist.indexOfUri(currentItem.uri);
                            }
                        } else
                        {
                            index = -1;
                        }
                    }
                    // An invalid index leaves newPlaylist's own current index unchanged instead of
                    // setting -1.
                    if (newPlaylist.isValidIndex(index))
                    {
                        newPlaylist.setCurrentIndex(index);
                    }
                }
                // newPlaylist inherits the service's playback state, so context menu entries that
                // read playlist.playbackState match what is actually playing.
                newPlaylist.playbackState = audioService.getState();
            }
            // When the service has no playlist, it skips the carry-over and receives newPlaylist
            // directly.
            audioService.setPlaylist(newPlaylist);
            audioService.playerType = PLAYER_TYPE;
        }
    }

    /** Set status text */
    private void setStatusText(String text)
    {
        // Kept in statusText as well as shown, so onSaveInstanceState can restore the message
        // after recreation.
        statusText = text;
        if (titleView == null)
            titleView = (TextView) findViewById(R.id.track_title);
        if (titleView != null)
            titleView.setText(text);
    }

    /** Play the selected track in the current playlist */
    private void playTrack(int position)
    {
        // Marks the track current, then, when both the adapter row and the service exist, hands
        // the playlist to the service and starts a play intent for that index. Without a service,
        // only the index changes.
        if (playlist != null)
            playlist.setCurrentIndex(position);
        EpisodeListAdapter adapter = (EpisodeListAdapter) episodeList.getAdapter();
        AudioItem item = null;
        if (adapter != null)
            item = adapter.getItem(position);
        if (item != null && audioService != null)
        {
            audioService.setPlaylist(playlist);
            audioService.playerType = PLAYER_TYPE;
            audioService.setActive(true);
            // The intent uses the service's own play action and class, so it reaches the instance
            // this activity is bound to.
            Intent playIntent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
            playIntent.putExtra("com.LanmeRo.Best.extra.TRACK_INDEX", position);
            // resume from the saved position if there is one
            if (cacheService != null)
            {
                // Resumes from the saved progress: a value of 0 or more, such as 0 after a rewind,
                // is passed as SEEK_TO; a negative value means none is stored and the extra is
                // omitted.
                int seekTo = cacheService.getProgress(item.uri);
                if (seekTo >= 0)
                    playIntent.putExtra("com.LanmeRo.Best.extra.SEEK_TO", seekTo);
            }
            startService(playIntent);
            // Cleared so the next setStatusText looks the view up again.
            titleView = null;
            // Binding here covers a play started before onStart's bind existed, and the flag stops
            // onStart from binding again.
            if (!audioBound)
            {
                audioBindRequested = true;
                bindService(playIntent, audioConnection, Context.BIND_AUTO_CREATE);
            }
        }
    }

    /** Set the track as a ringtone/notification/alarm sound */
    private void setAsRingtone(int position, int type)
    {
        // check external storage availability
        if (isExternalStorageMounted())
        {
            // Checks run in order: external storage mounted, playlist present, valid index, not a
            // live stream, and for ringtones only, a phone radio. Each failure shows its own toast
            // and stops; success hands item, folder and type to SetRingtoneService.
            if (playlist != null)
            {
                AudioItem item = null;
                if (playlist.isValidIndex(position))
                    item = playlist.getItem(position);
                if (item != null)
                {
                    // Live streams have no fixed file, so the toast names the requested sound
                    // type, taken from getRingtoneTypeName.
                    if (item.type.isLiveStream())
                    {
                        Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getRingtoneTypeName(type)),
                                Toast.LENGTH_LONG).show();
                        return;
                    }
                    // Only TYPE_RINGTONE needs a phone radio; notification and alarm sounds go
                    // through on devices without one.
                    if (!hasPhoneRadio() && type == RingtoneManager.TYPE_RINGTONE)
                    {
                        // cannot set ringtone on a device that can't make phone calls
                        Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                        return;
                    }
                    Intent setServiceIntent = new Intent(this, SetRingtoneService.class);
                    setServiceIntent.putExtra("com.LanmeRo.Best.SetRingtoneService.AUDIO_ITEM", item);
                    setServiceIntent.putExtra("com.LanmeRo.Best.SetRingtoneService.AUDIO_FOLDER",
                            playlist.folder);
                    setServiceIntent.putExtra("com.LanmeRo.Best.SetRingtoneService.RINGTONE_TYPE", type);
                    startService(setServiceIntent);
                    return;
                }
                Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                return;
            }
            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            return;
        }
        Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getRingtoneTypeName(type)),
                Toast.LENGTH_LONG).show();
    }

    /** Preset repeat mode */
    private static Playlist.RepeatMode getRepeatMode()
    {
        // A fixed OFF; the playlist broadcasts apply this value to each new playlist.
        return Playlist.RepeatMode.OFF;
    }

    /** Get a name to display for a ringtone type */
    private String getRingtoneTypeName(int type)
    {
        // Maps the three RingtoneManager types to display names; any other type throws, so callers
        // may pass only those three.
        int nameId;
        switch (type)
        {
        case RingtoneManager.TYPE_ALARM:
            nameId = R.string.alarm_sound;
            break;
        case RingtoneManager.TYPE_RINGTONE:
            nameId = R.string.ringtone;
            break;
        case RingtoneManager.TYPE_NOTIFICATION:
            nameId = R.string.notification_sound;
            break;
        default:
            throw new IllegalArgumentException("Invalid type: " + type);
        }
        return getString(nameId);
    }

    private static String getAnalyticsEvent()
    {
        // Lower-cases the activity type, giving "podcast_event".
        return "Podcast".toLowerCase() + "_event";
    }

    /** Expand the playlist (populate with tracks) */
    private void expandPlaylist()
    {
        // Builds an empty playlist with the same key and modes as the resource-built one and parks
        // it in the manager, then sends EXPAND with the resource array ids so the manager can fill
        // it in. The result comes back as PLAYLIST_EXPANDED or ERROR, either of which stops the
        // spinner started here.
        Intent intent = new Intent(
                "com.LanmeRo.Best.Podcast_1620301638_860b884b3f.PlaylistManager.action.EXPAND", null,
                getApplicationContext(), Podcast_1620301638_860b884b3f_PlaylistManager.class);
        // store temp playlist in the PlaylistManager, so it can use it to do its work
        Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
        // The same key as in onCreate, so playlists built either way compare as the same playlist.
        builder.key = "Podcast_1620301638_860b884b3f/podcast_playlist_3";
        builder.expandMode = Playlist.ExpandMode.MANUAL;
        builder.shuffleMode = getShuffleMode();
        builder.repeatMode = Playlist.RepeatMode.OFF;
        builder.itemClassName = "com.LanmeRo.Best.Podcast_1620301638_860b884b3f_Episode";
        // Set before startService so the manager finds the playlist when it handles the EXPAND
        // action.
        Podcast_1620301638_860b884b3f_PlaylistManager.setCurrentPlaylist(builder.build());
        // pass the resource IDs to the PlaylistManager
        intent.putExtra("com.LanmeRo.Best.PlaylistManager.extra.FILES_RES_ID",
                R.array.Podcast_1620301638_860b884b3f_track_files);
        intent.putExtra("com.LanmeRo.Best.PlaylistManager.extra.TITLES_RES_ID",
                R.array.Podcast_1620301638_860b884b3f_track_titles);
        intent.putExtra("com.LanmeRo.Best.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
                R.array.Podcast_1620301638_860b884b3f_track_descriptions);
        intent.putExtra("com.LanmeRo.Best.PlaylistManager.extra.TRACK_TYPES_RES_ID",
                R.array.Podcast_1620301638_860b884b3f_track_types);
        intent.putExtra("com.LanmeRo.Best.PlaylistManager.extra.FILENAME",
                "Podcast_1620301638_860b884b3f_playlist.json");
        // tell the PlaylistManager to save the playlist after the expand operation completes
        intent.putExtra("com.LanmeRo.Best.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        // SAVE_AFTER_EXPANDING asks the manager to write the JSON file so a later load can skip
        // expanding.
        startService(intent);
        startRefreshAnimation();
    }

    /** Update the episode list with the current playlist */
    private void refreshEpisodeList()
    {
        // Creates the adapter on first call or repoints the existing one at the current playlist
        // and cache, restores the saved scroll row, then runs any pending autoplay, with the same
        // rule as onServiceConnected.
        if (episodeList == null)
        {
            return;
        }
        if (episodeList.getAdapter() == null)
        {
            // On first creation cacheService may still be null; the cacheConnection callback
            // supplies it to the adapter later.
            episodeList.setAdapter(new EpisodeListAdapter(this, this, this, playlist, cacheService,
                    R.layout.podcast_list_row_podcast_1620301638_860b884b3f));
        } else
        {
            EpisodeListAdapter adapter = (EpisodeListAdapter) episodeList.getAdapter();
            if (adapter != null)
            {
                adapter.setPlaylist(playlist);
                if (cacheService != null)
                {
                    adapter.setCache(cacheService);
                }
            }
        }
        // Scrolls to the row stored in the activity's preferences, so a reload does not jump back
        // to the top.
        restoreListScrollPosition();
        if (playlist != null && audioService != null)
        {
            // The pending index is cleared even when nothing plays, so a playlist refresh never
            // triggers a late autoplay.
            if (autoPlayTrackIndex >= 0)
            {
                boolean isSame = playlist.isSameAs(audioService.getPlaylist());
                if (audioService.isStopped() || audioService.isPaused() && !isSame)
                {
                    playTrack(autoPlayTrackIndex);
                }
                autoPlayTrackIndex = -1;
            } else
            {
                // Without an autoplay index or a play-first request there is nothing more to do,
                // and the flag below is left untouched.
                if (!playFirstOnConnect)
                {
                    return;
                }
                boolean isSame = playlist.isSameAs(audioService.getPlaylist());
                if (audioService.isStopped() || audioService.isPaused() && !isSame)
                {
                    playTrack(0);
                }
            }
            playFirstOnConnect = false;
        }
    }

    /**
     * Supplies the shuffle mode for the resource-built playlist, for expandPlaylist and for both
     * playlist broadcasts; the preset value is SEQUENTIAL.
     */
    private Playlist.ShuffleMode getShuffleMode()
    {
        // preset value, then playlist, then audioService, then a default
        Playlist.ShuffleMode mode = Playlist.ShuffleMode.SEQUENTIAL;
        if (mode == null)
        {
            if (playlist != null)
            {
                mode = playlist.shuffleMode;
            } else if (audioService != null)
            {
                mode = audioService.getShuffleMode();
            } else
            {
                mode = Playlist.ShuffleMode.SEQUENTIAL;
            }
        }
        return mode;
    }

    /** Restore the list scroll position */
    private void restoreListScrollPosition()
    {
        // The row comes from the activity's own preferences, where savePlaybackState wrote it;
        // with nothing stored it scrolls to row 0.
        SharedPreferences prefs = getPreferences(MODE_PRIVATE);
        if (prefs != null)
        {
            int listIdx = prefs.getInt(KEY_LIST_INDEX, 0);
            if (layoutManager != null)
                layoutManager.scrollToPosition(listIdx);
        }
    }

    private void setCurrentTimeText(String text)
    {
        // Looked up on first use because the view may not exist when this is first needed.
        if (currentTimeView == null)
        {
            currentTimeView = (TextView) findViewById(R.id.time_current);
        }
        if (currentTimeView != null)
        {
            currentTimeView.setText(text);
        }
    }

    /** Save the list position and the current playback state */
    private void savePlaybackState()
    {
        // Stores the first fully visible row, with -1 for an empty or unlaid list turned into 0,
        // plus the playlist's playback state and current index. Nothing is written until
        // layoutManager exists.
        if (layoutManager != null)
        {
            int firstCompleteItem = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (firstCompleteItem == -1)
                firstCompleteItem = 0;
            SharedPreferences prefs = getPreferences(MODE_PRIVATE);
            if (prefs != null)
            {
                SharedPreferences.Editor prefsEd = prefs.edit();
                if (prefsEd != null)
                {
                    prefsEd.putInt(KEY_LIST_INDEX, firstCompleteItem);
                    if (playlist != null)
                    {
                        // Stored only when a playlist exists; the list row is written either way.
                        prefsEd.putString(KEY_PLAYER_STATE, playlist.playbackState.name());
                        prefsEd.putInt(KEY_CURRENT_TRACK, playlist.getCurrentIndex());
                    }
                    prefsEd.commit();
                }
            }
        }
    }

    /** Is the current playlist the same as the active playlist (in the AudioService)? */
    private boolean isCurrentPlaylistActive()
    {
        // True only when the service is bound and holds a playlist with the same content;
        // AudioServiceReceiver and the prev and next buttons use it to decide who owns playback.
        return audioService != null && playlist != null && playlist.isSameAs(audioService.getPlaylist());
    }

    /** Can write to system settings? (needed for ringtones, alarm and notification sounds) */
    private boolean canWriteSettings()
    {
        // Below API 23 writing system settings needs no runtime grant, so it returns true there.
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.M ? Settings.System.canWrite(this) : true;
    }

    /** Start syncing the playlist with the audio cache */
    private void startCacheSync()
    {
        // Starts a new AsyncTask; doInBackground reads the playlist and services off the main
        // thread and onPostExecute refreshes the list when anything changed.
        cacheSyncTask = new CacheSyncTask();
        if (cacheSyncTask != null)
            cacheSyncTask.execute(new Void[0]);
    }

    /** Return true unless the device reports no phone radio */
    private boolean hasPhoneRadio()
    {
        // A missing TelephonyManager is treated as having a radio; only an explicit
        // PHONE_TYPE_NONE returns false.
        TelephonyManager man = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        return man == null || man.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
    }

    /** Check whether the external storage is available */
    private static boolean isExternalStorageMounted()
    {
        // Only the MEDIA_MOUNTED state counts; read-only or absent storage returns false.
        return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
    }

    /** Start a refresh animation */
    private void startRefreshAnimation()
    {
        // With the menu item present it expands the action view now and clears refreshSpinning;
        // without it, refreshSpinning stays true so onCreateOptionsMenu starts the spinner later.
        boolean spinning;
        if (refreshMenuItem != null)
        {
            MenuItemCompat.expandActionView(refreshMenuItem);
            spinning = false;
        } else
        {
            // start it once the menu item is ready
            spinning = true;
        }
        refreshSpinning = spinning;
    }

    /** Stop a refresh animation */
    private void stopRefreshAnimation()
    {
        // Clears refreshSpinning even without a menu item, so a deferred start is cancelled too.
        if (refreshMenuItem != null)
        {
            MenuItemCompat.collapseActionView(refreshMenuItem);
        }
        refreshSpinning = false;
    }

    /** Save the current playlist */
    private void savePlaylist()
    {
        // The playlist is handed over through the manager's static slot, then the SAVE action
        // tells it to write the JSON file; the reply is PLAYLIST_SAVED.
        Intent intent = new Intent(
                "com.LanmeRo.Best.Podcast_1620301638_860b884b3f.PlaylistManager.action.SAVE", null, this,
                Podcast_1620301638_860b884b3f_PlaylistManager.class);
        intent.putExtra("com.LanmeRo.Best.PlaylistManager.extra.FILENAME",
                "Podcast_1620301638_860b884b3f_playlist.json");
        Podcast_1620301638_860b884b3f_PlaylistManager.setCurrentPlaylist(playlist);
        startService(intent);
    }

    @Override
    public final void onTrackClick(int position)
    {
        // A negative position, as for a row with no adapter position, is ignored.
        if (position < 0)
        {
            return;
        }
        // start the episode screen for the selected track
        Intent intent = new Intent(this, Podcast_1620301638_860b884b3f_Episode.class);
        // CLEAR_TOP reuses an episode screen already on the back stack instead of stacking another
        // one.
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        intent.putExtra("TRACK_INDEX", position);
        // The episode screen reads the playlist from the manager's static slot, so it is set
        // before launching and TRACK_INDEX indexes into it.
        Podcast_1620301638_860b884b3f_PlaylistManager.setCurrentPlaylist(playlist);
        // The episode screen is started by ActivityLauncher once AdManager has handled its
        // interstitial.
        AdManager.showInterstitial(this, new ActivityLauncher(this, intent));
    }

    /** Add actions as appropriate to the context menu */
    @Override
    public final void populateContextMenu(ContextMenu menu, int position)
    {
        // Builds the menu for one row. Remote items not yet downloaded get download, cancel,
        // stream and transport entries; all others get play, transport and delete. Track info and,
        // when enabled, share come last. Example: long-pressing row 4 makes every entry carry item
        // id 4.
        if (playlist == null || !playlist.isValidIndex(position))
            return;
        AudioItem item = playlist.getItem(position);
        if (item != null)
            menu.setHeaderTitle(item.title);
        else
            menu.setHeaderTitle(R.string.audio_context_menu_title);
        // Without a bound cache service, only the track info and share entries are added.
        if (cacheService != null)
        {
            // This branch is for items that must be fetched: remote, not local, and not yet
            // available in the cache.
            if (item != null && item.isRemote() && !item.isLocal() && !cacheService.isAvailable(item.uri))
            {
                if (cacheMenuEnabled)
                {
                    String uri = item.uri;
                    boolean canDownload = false;
                    if (cacheService != null)
                    {
                        CacheItem.CacheState status = cacheService.getStatus(uri);
                        // Downloading is offered only from states that are not already queued,
                        // downloading, downloaded or playing. Example: a STREAMING item gets
                        // "Download" but not "Download and play", since the check below drops that
                        // entry.
                        canDownload = status != CacheItem.CacheState.QUEUED
                                && status != CacheItem.CacheState.DOWNLOADING
                                && status != CacheItem.CacheState.DOWNLOADED
                                && status != CacheItem.CacheState.PLAYING;
                    }
                    if (canDownload)
                    {
                        if (cacheService.getStatus(item.uri) != CacheItem.CacheState.STREAMING)
                            menu.add(CONTEXT_MENU_GROUP_DOWNLOAD_AND_PLAY, position, 0,
                                    R.string.audio_context_menu_download_and_play);
                        menu.add(CONTEXT_MENU_GROUP_DOWNLOAD, position, 0, R.string.audio_context_menu_download);
                    }
                }
                // cancel download if downloading
                String uri = item.uri;
                // Cancel appears only while the status is exactly DOWNLOADING.
                boolean canCancel = cacheService != null
                        && cacheService.getStatus(uri) == CacheItem.CacheState.DOWNLOADING;
                if (canCancel)
                {
                    menu.add(CONTEXT_MENU_GROUP_CANCEL, position, 0, R.string.audio_context_menu_cancel_download);
                }
                // ...or stream
                boolean canStream = false;
                if (cacheService != null)
                {
                    CacheItem.CacheState status = cacheService.getStatus(uri);
                    // Streaming is offered unless the item is already streaming, downloading,
                    // downloaded or playing; a QUEUED item can therefore be streamed while it
                    // waits.
                    canStream = status != CacheItem.CacheState.STREAMING
                            && status != CacheItem.CacheState.DOWNLOADING
                            && status != CacheItem.CacheState.DOWNLOADED
                            && status != CacheItem.CacheState.PLAYING;
                }
                if (canStream)
                {
                    menu.add(CONTEXT_MENU_GROUP_STREAM, position, 0, R.string.audio_context_menu_stream);
                }
                // An entry counts as the current track only when the service holds an equal
                // playlist and this row is its current index.
                boolean isCurrentTrack = audioService != null && playlist.isSameAs(audioService.getPlaylist())
                        && playlist.isCurrentIndex(position);
                if (isCurrentTrack && audioService.isPlaying())
                    menu.add(CONTEXT_MENU_GROUP_PAUSE, position, 0, R.string.audio_context_menu_pause);
                // Stop appears for the current track when it is playing or paused, and rewind
                // appears as well once the position is past 0.
                if (isCurrentTrack && (audioService.isPlaying() || audioService.isPaused()))
                {
                    menu.add(CONTEXT_MENU_GROUP_STOP, position, 0, R.string.audio_context_menu_stop);
                    // show rewind for playing track
                    if (audioService != null && audioService.getPosition() > 0)
                    {
                        menu.add(CONTEXT_MENU_GROUP_REWIND, position, 0, R.string.audio_context_menu_rewind);
                    }
                } else if (cacheService.getProgress(item.uri) > 0)
                {
                    // For any other track, rewind appears when the cache service stores progress
                    // greater than 0, and choosing it resets that progress.
                    menu.add(CONTEXT_MENU_GROUP_REWIND, position, 0, R.string.audio_context_menu_rewind);
                }
            } else
            {
                // Local or already cached items are controlled by the playlist's recorded playback
                // state instead of the service queries used above.
                boolean isCurrentTrack = audioService != null && playlist.isSameAs(audioService.getPlaylist())
                        && playlist.isCurrentIndex(position);
                // Play is offered for every row except the current one while it is playing.
                AudioService.PlaybackState playbackState = playlist.playbackState;
                // show play if not playing
                if (!isCurrentTrack || playbackState != AudioService.PlaybackState.Playing)
                    menu.add(CONTEXT_MENU_GROUP_PLAY, position, 0, R.string.audio_context_menu_play);
                // Pause appears while playing or preparing, stop for any state other than Stopped,
                // and rewind once the position is past 0.
                if (isCurrentTrack)
                {
                    if (playbackState == AudioService.PlaybackState.Playing
                            || playbackState == AudioService.PlaybackState.Preparing)
                        menu.add(CONTEXT_MENU_GROUP_PAUSE, position, 0, R.string.audio_context_menu_pause);
                    if (playbackState != AudioService.PlaybackState.Stopped)
                        menu.add(CONTEXT_MENU_GROUP_STOP, position, 0, R.string.audio_context_menu_stop);
                    // show rewind for playing track
                    if (audioService != null && audioService.getPosition() > 0)
                    {
                        menu.add(CONTEXT_MENU_GROUP_REWIND, position, 0, R.string.audio_context_menu_rewind);
                    }
                } else if (item != null && cacheService.getProgress(item.uri) > 0)
                {
                    menu.add(CONTEXT_MENU_GROUP_REWIND, position, 0, R.string.audio_context_menu_rewind);
                }
                // delete copy if present
                if (item != null && cacheService.isAvailable(item.uri))
                {
                    // Delete appears only when a cached copy exists for the uri.
                    menu.add(CONTEXT_MENU_GROUP_DELETE, position, 0, R.string.audio_context_menu_delete);
                }
            }
        }
        // Group 6 is the track info that onContextItemSelected handles.
        menu.add(CONTEXT_MENU_GROUP_TRACK_INFO, position, 0, R.string.audio_context_menu_track_info);
        // Track info is always added, whether or not the cache service is bound.
        if (shareEnabled)
        {
            menu.add(CONTEXT_MENU_GROUP_SHARE, position, 0, R.string.audio_context_menu_share);
        }
    }

    @Override
    protected String getActivityTitleForAnalytics()
    {
        return getString(R.string.Podcast_1620301638_860b884b3f_activity_title);
    }

    @Override
    protected String getActivityTypeForAnalytics()
    {
        return "Podcast";
    }

    @Override
    protected boolean getHandleCustomWindowColor()
    {
        return false;
    }

    /**
     * The parent activity classes come from the activity_000_classes array resource.
     */
    @Override
    public String[] getParentClassNamesArray()
    {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected boolean isDetailActivity()
    {
        return false;
    }

    /**
     * parentNavigator is static, so it is shared by every instance of this activity.
     */
    @Override
    protected boolean isParentReachable()
    {
        return parentNavigator.isReachable(this, "material");
    }

    @Override
    protected boolean isToolbarEnabled()
    {
        return true;
    }

    /**
     * Only REQUEST_WRITE_SETTINGS is handled here: if the user granted write access in the
     * settings screen and a request is pending, the flow resumes with the storage step; otherwise
     * the pending pair is cleared.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        switch (requestCode)
        {
        case REQUEST_WRITE_SETTINGS:
            // returning from settings
            if (canWriteSettings())
            {
                // look for a pending operation
                if (pendingPermissionRequest != -1 && pendingTrackIndex != -1)
                {
                    // Both pending values must be set; -1 in either means the dialog was cancelled
                    // or the work already finished.
                    handleStoragePermission(pendingPermissionRequest, pendingTrackIndex);
                }
            } else
            {
                // don't have permission, clear pending operation
                pendingPermissionRequest = -1;
                pendingTrackIndex = -1;
            }
            break;
        default:
            break;
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    /** Handle back button */
    @Override
    public void onBackPressed()
    {
        super.onBackPressed();
    }

    /** View.OnClickListener.onClick */
    @Override
    public void onClick(View view)
    {
        // Handles the embedded player's buttons and the shuffle and repeat indicators; a null view
        // does nothing.
        if (view != null)
        {
            int viewId = view.getId();
            if (viewId == R.id.play)
            {
                if (audioService != null)
                {
                    // Play always hands this playlist to the service and resumes at its current
                    // index, or index 0 without a playlist.
                    audioService.setPlaylist(playlist);
                    audioService.playerType = PLAYER_TYPE;
                    Intent playIntent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                    playIntent.putExtra("com.LanmeRo.Best.extra.TRACK_INDEX",
                            playlist != null ? playlist.getCurrentIndex() : 0);
                    playIntent.putExtra("com.LanmeRo.Best.extra.PLAYER_TYPE", PLAYER_TYPE);
                    startService(playIntent);
                    getAnalyticsEvent();
                    getActivityTitleForAnalytics();
                }
            } else if (viewId == R.id.pause)
            {
                if (audioService != null)
                    startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
            } else if (viewId == R.id.stop)
            {
                if (audioService != null)
                    startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
            } else if (viewId == R.id.prev)
            {
                // When the service owns this playlist, it is told to step; otherwise only the
                // local current index moves and the list redraws, without starting playback.
                if (isCurrentPlaylistActive())
                {
                    startService(new Intent(audioService.getPreviousAction(), null, this, audioService.getClass()));
                } else if (playlist != null)
                {
                    playlist.previous();
                    // notify the list that its content has changed
                    RecyclerView.Adapter adapter = episodeList.getAdapter();
                    if (adapter != null)
                        adapter.notifyDataSetChanged();
                } else
                {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            } else if (viewId == R.id.next)
            {
                if (isCurrentPlaylistActive())
                {
                    startService(new Intent(audioService.getNextAction(), null, this, audioService.getClass()));
                } else if (playlist != null)
                {
                    playlist.advance(Playlist.AdvanceReason.MANUAL);
                    // notify the list that its content has changed
                    RecyclerView.Adapter adapter = episodeList.getAdapter();
                    if (adapter != null)
                        adapter.notifyDataSetChanged();
                } else
                {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            } else if (viewId == R.id.indicator_shuffle)
            {
                if (getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL)
                {
                    getString(R.string.audio_shuffle_is_on);
                } else
                {
                    getString(R.string.audio_shuffle_is_off);
                }
            } else if (viewId == R.id.indicator_repeat)
            {
                // Each tap cycles OFF, ONE_TRACK, ALL_TRACKS and back to OFF, with a toast for the
                // new mode; a missing playlist or mode counts as OFF.
                switch (playlist != null && playlist.repeatMode != null ? playlist.repeatMode : Playlist.RepeatMode.OFF)
                {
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
                }
            }
        }
    }

    /** Take action for the selected context menu item */
    @Override
    public boolean onContextItemSelected(MenuItem item)
    {
        // the item id holds the position selected for the context menu
        int contextPosition = item.getItemId();
        // The item id carries the list position set in populateContextMenu; -1 means an entry
        // not built there.
        if (contextPosition == -1)
        {
            // Entries not built by populateContextMenu go to the base class.
            return super.onContextItemSelected(item);
        }
        // Track info is handled before the switch: storing pendingAudioItem and showing
        // GETTING_TRACK_INFO_DIALOG makes onPrepareDialog start the fetch.
        int groupId = item.getGroupId();
        if (groupId == CONTEXT_MENU_GROUP_TRACK_INFO)
        {
            if (playlist != null)
            {
                AudioItem audioItem = playlist.getItem(contextPosition);
                if (audioItem != null)
                {
                    // onPrepareDialog reads this field, so it must be set before showDialog.
                    pendingAudioItem = audioItem;
                    showDialog(GETTING_TRACK_INFO_DIALOG);
                }
            }
            return true;
        }
        switch (groupId)
        {
        case CONTEXT_MENU_GROUP_RINGTONE:
            // The three sound branches work alike: with write-settings access they go straight to
            // the storage permission step, otherwise they first ask for write-settings access;
            // nothing happens while the matching enabled flag is false.
            if (ringtoneEnabled)
            {
                if (canWriteSettings())
                {
                    handleStoragePermission(SET_RINGTONE_WRITE_PERMISSIONS_REQUEST, contextPosition);
                } else
                {
                    handleWriteSettingsPermission(SET_RINGTONE_WRITE_PERMISSIONS_REQUEST, contextPosition);
                }
            }
            break;
        case CONTEXT_MENU_GROUP_NOTIFICATION_SOUND:
            if (notificationEnabled)
            {
                if (canWriteSettings())
                {
                    handleStoragePermission(SET_NOTIFICATION_SOUND_WRITE_PERMISSIONS_REQUEST, contextPosition);
                } else
                {
                    handleWriteSettingsPermission(SET_NOTIFICATION_SOUND_WRITE_PERMISSIONS_REQUEST, contextPosition);
                }
            }
            break;
        case CONTEXT_MENU_GROUP_ALARM_SOUND:
            if (alarmEnabled)
            {
                if (canWriteSettings())
                {
                    handleStoragePermission(SET_ALARM_SOUND_WRITE_PERMISSIONS_REQUEST, contextPosition);
                } else
                {
                    handleWriteSettingsPermission(SET_ALARM_SOUND_WRITE_PERMISSIONS_REQUEST, contextPosition);
                }
            }
            break;
        case CONTEXT_MENU_GROUP_SHARE:
            {
                // With sharing disabled, the entry is ignored but still reported as handled.
                if (!shareEnabled)
                {
                    break;
                }
                // share the item with other apps
                Intent shareIntent = null;
                if (playlist != null)
                {
                    AudioItem audioItem = playlist.getItem(contextPosition);
                    if (audioItem != null)
                    {
                        String shareText = buildListeningText(audioItem);
                        if (shareText.length() == 0)
                            shareText = getString(R.string.listening_to,
                                    ResourceHelper.getAppName(this, themeColor));
                        // A plain-text ACTION_SEND lets the user pick the receiving app.
                        shareIntent = new Intent(Intent.ACTION_SEND);
                        shareIntent.setType("text/plain");
                        shareIntent.putExtra(Intent.EXTRA_TEXT, shareText);
                    } else
                    {
                        Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                    }
                } else
                {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
                if (shareIntent != null)
                    startActivity(shareIntent);
            }
            break;
        case CONTEXT_MENU_GROUP_DOWNLOAD_AND_PLAY:
            if (playlist != null)
            {
                AudioItem audioItem = playlist.getItem(contextPosition);
                // live streams are not downloaded
                if (audioItem != null && audioItem.isRemote() && !audioItem.type.isLiveStream())
                {
                    // The autoplay PendingIntent is built before the download starts, so the cache
                    // service can launch playback when the download finishes.
                    int requestCode = RequestCodes.next();
                    PendingIntent autoplayIntent = createPlayPendingIntent(this, playlist, contextPosition,
                            audioItem.title, requestCode);
                    if (autoplayIntent != null)
                    {
                        // A bound cache service is called directly; otherwise the same download is
                        // requested through a DOWNLOAD intent, which also starts the service.
                        if (cacheService != null)
                        {
                            cacheService.enqueueDownload(audioItem.uri, false, true, autoplayIntent);
                        } else
                        {
                            Intent downloadIntent = new Intent("com.LanmeRo.Best.AudioCache.action.DOWNLOAD",
                                    null, getApplicationContext(), AudioCacheService.class);
                            downloadIntent.putExtra("com.LanmeRo.Best.extra.FROM_URI", audioItem.uri);
                            downloadIntent.putExtra("com.LanmeRo.Best.extra.AUTOPLAY", true);
                            downloadIntent.putExtra("com.LanmeRo.Best.extra.AUTOPLAY_INTENT",
                                    autoplayIntent);
                            startService(downloadIntent);
                        }
                        getAnalyticsEvent();
                        getActivityTitleForAnalytics();
                    } else
                    {
                        Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                    }
                }
            }
            break;
        case CONTEXT_MENU_GROUP_DOWNLOAD:
            if (playlist != null)
            {
                AudioItem audioItem = playlist.getItem(contextPosition);
                // live streams are not downloaded
                if (audioItem != null && audioItem.isRemote() && !audioItem.type.isLiveStream())
                {
                    // A plain download mirrors download-and-play but without autoplay: a direct
                    // call when bound, a DOWNLOAD intent otherwise.
                    if (cacheService == null)
                    {
                        Intent downloadIntent = new Intent("com.LanmeRo.Best.AudioCache.action.DOWNLOAD",
                                null, getApplicationContext(), AudioCacheService.class);
                        downloadIntent.putExtra("com.LanmeRo.Best.extra.FROM_URI", audioItem.uri);
                        downloadIntent.putExtra("com.LanmeRo.Best.extra.AUTOPLAY", false);
                        startService(downloadIntent);
                    } else
                    {
                        cacheService.startDownload(audioItem.uri, false);
                    }
                }
            }
            break;
        case CONTEXT_MENU_GROUP_CANCEL:
            // Cancel needs a bound service and sends no fallback intent.
            if (playlist != null && cacheService != null)
            {
                AudioItem audioItem = playlist.getItem(contextPosition);
                if (audioItem != null)
                {
                    cacheService.cancelDownload(audioItem.uri);
                }
            }
            break;
        case CONTEXT_MENU_GROUP_STREAM:
        // Stream and play both go through playTrack, which picks up any saved progress as the seek
        // target.
        case CONTEXT_MENU_GROUP_PLAY:
            // start playback of the selected track
            playTrack(contextPosition);
            getAnalyticsEvent();
            getActivityTitleForAnalytics();
            break;
        case CONTEXT_MENU_GROUP_PAUSE:
            // Pause is sent only if this row is still the service's current track of an equal
            // playlist; a stale menu for another row does nothing.
            if (audioService != null && playlist != null)
            {
                if (playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(contextPosition))
                {
                    audioService.playerType = PLAYER_TYPE;
                    audioService.setActive(true);
                    startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
                }
            }
            break;
        case CONTEXT_MENU_GROUP_STOP:
            if (audioService != null && playlist != null)
            {
                if (playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(contextPosition))
                {
                    audioService.playerType = PLAYER_TYPE;
                    audioService.setActive(true);
                    startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
                }
            }
            break;
        case CONTEXT_MENU_GROUP_REWIND:
            // Rewinding the current track seeks the service to 0 and clears saved progress. For
            // another track it clears only the saved progress, so its next playTrack starts at 0.
            // Rows redraw only when something changed.
            if (audioService != null && playlist != null)
            {
                boolean changed = false;
                if (playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(contextPosition))
                {
                    // seek to beginning
                    audioService.playerType = PLAYER_TYPE;
                    audioService.setActive(true);
                    audioService.seekTo(0);
                    if (cacheService != null)
                        cacheService.setProgress(playlist.getUri(contextPosition), 0);
                    changed = true;
                } else if (cacheService != null)
                {
                    cacheService.setProgress(playlist.getUri(contextPosition), 0);
                    changed = true;
                }
                if (changed)
                {
                    RecyclerView.Adapter adapter = episodeList.getAdapter();
                    if (adapter != null)
                        adapter.notifyDataSetChanged();
                }
            }
            break;
        case CONTEXT_MENU_GROUP_DELETE:
            if (playlist != null)
            {
                AudioItem audioItem = playlist.getItem(contextPosition);
                if (audioItem != null)
                {
                    // Deletion works like the download cases: direct when bound, otherwise through
                    // a DELETE intent.
                    if (cacheService == null)
                    {
                        Intent deleteIntent = new Intent("com.LanmeRo.Best.AudioCache.action.DELETE",
                                null, getApplicationContext(), AudioCacheService.class);
                        deleteIntent.putExtra("com.LanmeRo.Best.extra.FROM_URI", audioItem.uri);
                        startService(deleteIntent);
                    } else
                    {
                        cacheService.deleteCache(audioItem.uri);
                    }
                }
            }
            break;
        default:
            // Unknown groups go to the base class; every handled group returns true below.
            return super.onContextItemSelected(item);
        }
        return true;
    }

    /**
     * Sets up the list, restores saved state, reads the autoplay extra, then gets a playlist in
     * one of three ways: wait for a load or expand already running in the manager, request a load
     * of an expandable playlist, or build it from resources.
     */
    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        // Needed before onStart, which registers all four receivers on it.
        localBroadcastManager = LocalBroadcastManager.getInstance(this);
        setToolbarTitle(R.string.Podcast_1620301638_860b884b3f_activity_title);
        episodeList = (RecyclerView) findViewById(R.id.recycler);
        episodeList.setHasFixedSize(true);
        // use a linear layout manager
        layoutManager = new LinearLayoutManager(this);
        episodeList.setLayoutManager(layoutManager);
        // get theme color
        if (themeColor == -1)
        {
            // Looked up only while still the -1 sentinel.
            themeColor = ResourceHelper.getThemeColor(this);
        }
        // restore state
        boolean trackInfoPending;
        // The track info dialog counts as pending if it was showing or its fetch was still
        // running, which affects how old a saved playlist may be below.
        if (savedInstanceState != null)
        {
            // restore the state of the track info dialog
            trackInfoPending = savedInstanceState.getBoolean(KEY_SHOWING_TRACK_INFO);
            showingTrackInfo = trackInfoPending;
            // Restoring lastHtml keeps streams already found without a usable status page from
            // being queried again.
            lastHtml = savedInstanceState.getString(KEY_LAST_BAD7_HTML);
            // A fetch that was running is not resumed as a task; onPrepareDialog starts a new
            // fetch when the dialog is restored.
            pendingAudioItem = (AudioItem) savedInstanceState.getParcelable(KEY_GETTING_TRACK_INFO);
            if (pendingAudioItem != null)
                trackInfoPending = true;
            trackInfoTitle = savedInstanceState.getString(KEY_TRACK_INFO_TITLE);
            trackInfoAlbum = savedInstanceState.getString(KEY_TRACK_INFO_ALBUM);
            trackInfoArtist = savedInstanceState.getString(KEY_TRACK_INFO_ARTIST);
            trackInfoYear = savedInstanceState.getString(KEY_TRACK_INFO_YEAR);
            trackInfoShoutcast = savedInstanceState.getString(KEY_TRACK_INFO_SHOUTCAST);
            trackInfoDescription = savedInstanceState.getString(KEY_TRACK_INFO_DESCRIPTION);
            // restore the track info dialog scroll position
            trackInfoScrollY = savedInstanceState.getInt(KEY_TRACK_INFO_SCROLL_Y, 0);
            // restore status text
            statusText = savedInstanceState.getString(KEY_STATUS_TEXT);
            // A message restored from state is written back to the title view at once.
            if (statusText != null)
            {
                setStatusText(statusText);
            }
            // The spinner flag is restored before any menu exists, so onCreateOptionsMenu can
            // start it.
            refreshSpinning = savedInstanceState.getBoolean(KEY_START_PROGRESS_WHEN_ACTION_READY);
            needRefreshAction = savedInstanceState.getBoolean(KEY_NEED_REFRESH_ACTION);
            playlistExpandable = savedInstanceState.getBoolean(KEY_PLAYLIST_IS_EXPANDABLE);
        } else
        {
            trackInfoPending = false;
        }
        // if we were called with a request to go straight
        // to a particular track then store it here for later use
        Intent intent = getIntent();
        if (intent != null)
        {
            // -1 when the activity was not opened for a specific track.
            autoPlayTrackIndex = intent.getIntExtra(KEY_AUTO_PLAY_TRACK, -1);
            intent.getBooleanExtra(KEY_FROM_NOTIFICATION, false);
        }
        this.playFirstOnConnect = false;
        // While the manager is busy, no new request is sent; its broadcast will deliver the
        // playlist.
        if (Podcast_1620301638_860b884b3f_PlaylistManager.isLoadingOrExpanding(this))
        {
            if (savedInstanceState == null)
            {
                // On a fresh start these flags are computed from resources; after recreation the
                // saved values restored above are kept.
                needRefreshAction = playlistExpandable = Playlist.isExpandable(this,
                        R.array.Podcast_1620301638_860b884b3f_track_types,
                        R.array.Podcast_1620301638_860b884b3f_track_files);
            }
            // Only an expand shows the spinner, not a plain load.
            if (Podcast_1620301638_860b884b3f_PlaylistManager.isExpanding(this))
            {
                startRefreshAnimation();
            }
        } else
        {
            // check if playlist expand is needed
            playlistExpandable = Playlist.isExpandable(this,
                    R.array.Podcast_1620301638_860b884b3f_track_types,
                    R.array.Podcast_1620301638_860b884b3f_track_files);
            if (playlistExpandable)
            {
                // With the dialog showing or pending, the maximum age becomes 0 instead of
                // ONE_DAY_MILLIS (86,400,000 ms, 24 hours).
                needRefreshAction = true;
                // use cached playlist if the info dialog is not showing
                requestPlaylistLoad(!showingTrackInfo && !trackInfoPending ? ONE_DAY_MILLIS : 0L);
            } else
            {
                // build the playlist from resources
                Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
                builder.key = "Podcast_1620301638_860b884b3f/podcast_playlist_3";
                // Files, titles, descriptions and types come from four parallel resource arrays,
                // and the key matches the one in expandPlaylist.
                Playlist.PlaylistBuilder resourceBuilder = builder.withResources(this,
                        R.array.Podcast_1620301638_860b884b3f_track_files,
                        R.array.Podcast_1620301638_860b884b3f_track_titles,
                        R.array.Podcast_1620301638_860b884b3f_track_descriptions,
                        R.array.Podcast_1620301638_860b884b3f_track_types);
                resourceBuilder.expandMode = Playlist.ExpandMode.MANUAL;
                resourceBuilder.shuffleMode = getShuffleMode();
                resourceBuilder.repeatMode = Playlist.RepeatMode.OFF;
                resourceBuilder.itemClassName = "com.LanmeRo.Best.Podcast_1620301638_860b884b3f_Episode";
                // Assigned before refreshEpisodeList so the new adapter shows it; the service gets
                // it when audioConnection binds.
                playlist = resourceBuilder.build();
                // update the UI
                refreshEpisodeList();
            }
        }
        // Makes the hardware volume keys adjust media volume while this screen is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);
        AdManager.loadBanner(this, (LinearLayout) findViewById(R.id.contentAdLayout));
        // save rotation
        Display display = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        if (display != null)
        {
            // Stays -1 if no display is returned.
            displayRotation = display.getRotation();
        }
    }

    /** Create the track info dialogs */
    @SuppressWarnings("deprecation")
    @Override
    protected Dialog onCreateDialog(int id)
    {
        // Managed dialogs are created once per id and kept until removeDialog; their content is
        // filled each time in onPrepareDialog.
        Dialog dialog;

        switch (id)
        {
        case TRACK_INFO_DIALOG:
            // The inflated view is kept in trackInfoView so onPrepareDialog and
            // onSaveInstanceState can find its text and scroll views.
            trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
            dialog = new AlertDialog.Builder(this)
                    .setCancelable(true)
                    .setView(trackInfoView)
                    .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener()
                    {
                        @Override
                        public final void onClick(DialogInterface dialog, int which)
                        {
                            // Closing by OK or by cancelling both clear showingTrackInfo, so the
                            // dialog is not restored after recreation.
                            showingTrackInfo = false;
                        }
                    })
                    .setOnCancelListener(new DialogInterface.OnCancelListener()
                    {
                        @Override
                        public final void onCancel(DialogInterface dialog)
                        {
                            showingTrackInfo = false;
                        }
                    })
                    .create();
            break;
        case GETTING_TRACK_INFO_DIALOG:
            {
                // An indeterminate spinner; the fetch itself starts in onPrepareDialog, not here.
                ProgressDialog progressDialog = new ProgressDialog(this);
                dialog = progressDialog;
                progressDialog.setMessage(getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                // cancellable
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener()
                {
                    @Override
                    public final void onCancel(DialogInterface dialog)
                    {
                        // Cancelling stops the running fetch and removes the dialog; because
                        // onCreateDialog then runs again, the next showDialog builds a fresh
                        // dialog and onPrepareDialog starts a new fetch.
                        if (trackInfoTask != null)
                        {
                            trackInfoTask.cancel(true);
                            trackInfoTask = null;
                            pendingAudioItem = null;
                            // must remove the dialog so it can be shown again
                            removeDialog(GETTING_TRACK_INFO_DIALOG);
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
     * Inflates the options menu, keeps the share item always in the toolbar or removes it, and
     * keeps or removes refresh according to needRefreshAction.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu)
    {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.podcast_list_options_menu, menu);
        if (showShareAction)
        {
            MenuItem shareItem = menu.findItem(R.id.share);
            if (shareItem != null)
            {
                shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (shareItem != null)
                {
                    shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    shareItem.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        } else
        {
            menu.removeItem(R.id.share);
        }
        // refresh action depends on if it's needed
        if (needRefreshAction)
        {
            // When refresh stays, a spinner deferred by startRefreshAnimation starts now that the
            // item exists.
            refreshMenuItem = menu.findItem(R.id.refresh);
            if (refreshSpinning)
                startRefreshAnimation();
        } else
        {
            // refreshMenuItem is nulled along with removing the item, so later spinner calls only
            // touch the flag.
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }
        return super.onCreateOptionsMenu(inflater, menu, true);
    }

    @Override
    public void onDelayedAdLoad()
    {
        super.onDelayedAdLoad();
        // The banner is reloaded into the same container used in onCreate.
        AdManager.loadBanner(this, (LinearLayout) findViewById(R.id.contentAdLayout));
    }

    @Override
    public void onDestroy()
    {
        // Cancels any track info fetch and drops the service reference; unbinding has already
        // happened in onStop.
        if (trackInfoTask != null)
        {
            trackInfoTask.cancel(true);
            trackInfoTask = null;
        }
        pendingAudioItem = null;
        audioService = null;
        super.onDestroy();
    }

    /**
     * Returns true for every item handled here and passes the rest to the base class, except the
     * shuffle items, which are consumed without being marked handled.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        boolean handled = false;
        switch (item.getItemId())
        {
        case R.id.goto_current_track:
            {
                // Opening the current track needs the service on an equal playlist and a current
                // index; otherwise a toast reports that there is none.
                boolean playlistIsCurrent = false;
                int trackIdx = -1;
                if (playlist != null && audioService != null)
                {
                    playlistIsCurrent = playlist.isSameAs(audioService.getPlaylist());
                    trackIdx = playlist.getCurrentIndex();
                }
                if (!playlistIsCurrent || trackIdx == -1)
                {
                    Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                } else
                {
                    Intent intent = new Intent(this, Podcast_1620301638_860b884b3f_Episode.class);
                    intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                    intent.putExtra("TRACK_INDEX", trackIdx);
                    Podcast_1620301638_860b884b3f_PlaylistManager.setCurrentPlaylist(playlist);
                    startActivity(intent);
                }
                handled = true;
            }
            break;
        case R.id.preferences:
            {
                Intent intent = new Intent(this, PodcastPreferences.class);
                startActivity(intent);
                handled = true;
            }
            break;
        case R.id.refresh:
            // The list position and playback state are saved first so the refreshed list can
            // scroll back to them.
            savePlaybackState();
            // fetch playlist info again
            expandPlaylist();
            getAnalyticsEvent();
            getActivityTitleForAnalytics();
            handled = true;
            break;
        // The menu's repeat choices set the mode directly and, passing null, show no toast;
        // without a playlist they are left to the base class.
        case R.id.repeat_mode_all:
            if (playlist != null)
            {
                setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                handled = true;
            }
            break;
        case R.id.repeat_mode_off:
            if (playlist != null)
            {
                setRepeatMode(Playlist.RepeatMode.OFF, null);
                handled = true;
            }
            break;
        case R.id.repeat_mode_single:
            if (playlist != null)
            {
                setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                handled = true;
            }
            break;
        case R.id.share:
            {
                // share the current track with other apps
                String shareText = "";
                // With a track in the service, the text is "listening to <now playing>" plus the
                // current item's uri. Example: now playing "Episode 4" gives that text, a space,
                // then the uri; the no_track placeholder text is skipped, leaving just the uri.
                if (audioService != null && audioService.hasTrack())
                {
                    String trackTitle = audioService.getNowPlayingText();
                    if (trackTitle != null && trackTitle.length() > 0
                            && !trackTitle.equals(getString(R.string.no_track)))
                    {
                        shareText = getString(R.string.listening_to, trackTitle);
                    }
                    AudioItem audioItem = audioService.getCurrentItem();
                    if (audioItem != null)
                    {
                        if (shareText.length() > 0)
                            shareText += " ";
                        shareText += audioItem.uri;
                    }
                } else if (playlist != null && playlist.getCurrentIndex() != -1)
                {
                    // Without a service track, the playlist's current item is used, built by
                    // buildListeningText.
                    shareText = buildListeningText(playlist.getCurrentItem());
                }
                if (shareText.length() == 0)
                    // no current track is known, use static text
                    shareText = getString(R.string.listening_to, ResourceHelper.getAppName(this, themeColor));
                Intent shareIntent = new Intent(Intent.ACTION_SEND);
                shareIntent.setType("text/plain");
                shareIntent.putExtra(Intent.EXTRA_TEXT, shareText);
                startActivity(shareIntent);
                handled = true;
            }
            break;
        case R.id.shuffle_mode_off:
        case R.id.shuffle_mode_on:
            break;
        case R.id.stop:
            // Stop is sent only when the service is bound, but the item counts as handled either
            // way.
            if (audioService != null)
                startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
            handled = true;
            break;
        default:
            break;
        }
        return handled || super.onOptionsItemSelected(item);
    }

    @Override
    public void onPause()
    {
        // Saves list position and playback state each time the screen leaves the foreground, so
        // restoreListScrollPosition sees a fresh value.
        super.onPause();
        // save list state and current playback state
        savePlaybackState();
        configChanging = false;
    }

    /** Update the dialog contents each time it is shown */
    @SuppressWarnings("deprecation")
    @Override
    protected void onPrepareDialog(int id, Dialog dialog)
    {
        // TRACK_INFO_DIALOG is filled from the trackInfo fields; GETTING_TRACK_INFO_DIALOG starts
        // the fetch for pendingAudioItem. Since this runs on every showDialog, showing the
        // progress dialog is what starts a fetch.
        super.onPrepareDialog(id, dialog);
        String label;

        switch (id)
        {
        case TRACK_INFO_DIALOG:
            // Nothing is filled while the dialog is not meant to show or its view was never
            // inflated.
            if (!showingTrackInfo || trackInfoView == null)
            {
                return;
            }
            // title
            TextView titleTextView = (TextView) trackInfoView.findViewById(R.id.title_text);
            if (titleTextView != null)
            {
                // An empty or null title shows the track_has_no_title text.
                label = trackInfoTitle != null && trackInfoTitle.length() > 0 ? trackInfoTitle
                        : getString(R.string.track_has_no_title);
                titleTextView.setText(label);
            }
            // artist
            View artistHeaderView = trackInfoView.findViewById(R.id.artist_heading);
            View artistLineView = trackInfoView.findViewById(R.id.artist_line);
            TextView artistTextView = (TextView) trackInfoView.findViewById(R.id.artist_text);
            // Artist, album, year, the station text and the description each have a heading, a
            // line and a text view; all three are shown when the field is non-empty and set to
            // GONE otherwise, so empty fields leave no gap.
            if (trackInfoArtist != null && trackInfoArtist.length() > 0)
            {
                if (artistHeaderView != null)
                {
                    artistHeaderView.setVisibility(View.VISIBLE);
                }
                if (artistLineView != null)
                {
                    artistLineView.setVisibility(View.VISIBLE);
                }
                if (artistTextView != null)
                {
                    artistTextView.setText(trackInfoArtist);
                    artistTextView.setVisibility(View.VISIBLE);
                }
            } else
            {
                if (artistHeaderView != null)
                {
                    artistHeaderView.setVisibility(View.GONE);
                }
                if (artistLineView != null)
                {
                    artistLineView.setVisibility(View.GONE);
                }
                if (artistTextView != null)
                {
                    artistTextView.setVisibility(View.GONE);
                }
            }
            // album
            View albumHeaderView = trackInfoView.findViewById(R.id.album_heading);
            View albumLineView = trackInfoView.findViewById(R.id.album_line);
            TextView albumTextView = (TextView) trackInfoView.findViewById(R.id.album_text);
            if (trackInfoAlbum != null && trackInfoAlbum.length() > 0)
            {
                if (albumHeaderView != null)
                {
                    albumHeaderView.setVisibility(View.VISIBLE);
                }
                if (albumLineView != null)
                {
                    albumLineView.setVisibility(View.VISIBLE);
                }
                if (albumTextView != null)
                {
                    albumTextView.setText(trackInfoAlbum);
                    albumTextView.setVisibility(View.VISIBLE);
                }
            } else
            {
                if (albumHeaderView != null)
                {
                    albumHeaderView.setVisibility(View.GONE);
                }
                if (albumLineView != null)
                {
                    albumLineView.setVisibility(View.GONE);
                }
                if (albumTextView != null)
                {
                    albumTextView.setVisibility(View.GONE);
                }
            }
            // year
            View yearHeaderView = trackInfoView.findViewById(R.id.year_heading);
            View yearLineView = trackInfoView.findViewById(R.id.year_line);
            TextView yearTextView = (TextView) trackInfoView.findViewById(R.id.year_text);
            if (trackInfoYear != null && trackInfoYear.length() > 0)
            {
                if (yearHeaderView != null)
                {
                    yearHeaderView.setVisibility(View.VISIBLE);
                }
                if (yearLineView != null)
                {
                    yearLineView.setVisibility(View.VISIBLE);
                }
                if (yearTextView != null)
                {
                    yearTextView.setText(trackInfoYear);
                    yearTextView.setVisibility(View.VISIBLE);
                }
            } else
            {
                if (yearHeaderView != null)
                {
                    yearHeaderView.setVisibility(View.GONE);
                }
                if (yearLineView != null)
                {
                    yearLineView.setVisibility(View.GONE);
                }
                if (yearTextView != null)
                {
                    yearTextView.setVisibility(View.GONE);
                }
            }
            // shoutcast
            View shoutcastHeaderView = trackInfoView.findViewById(R.id.shoutcast_heading);
            View shoutcastLineView = trackInfoView.findViewById(R.id.shoutcast_line);
            TextView shoutcastTextView = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
            if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0)
            {
                if (shoutcastHeaderView != null)
                {
                    shoutcastHeaderView.setVisibility(View.VISIBLE);
                }
                if (shoutcastLineView != null)
                {
                    shoutcastLineView.setVisibility(View.VISIBLE);
                }
                if (shoutcastTextView != null)
                {
                    shoutcastTextView.setText(trackInfoShoutcast);
                    shoutcastTextView.setVisibility(View.VISIBLE);
                }
            } else
            {
                if (shoutcastHeaderView != null)
                {
                    shoutcastHeaderView.setVisibility(View.GONE);
                }
                if (shoutcastLineView != null)
                {
                    shoutcastLineView.setVisibility(View.GONE);
                }
                if (shoutcastTextView != null)
                {
                    shoutcastTextView.setVisibility(View.GONE);
                }
            }
            // description
            View descriptionHeaderView = trackInfoView.findViewById(R.id.description_heading);
            View descriptionLineView = trackInfoView.findViewById(R.id.description_line);
            TextView descriptionTextView = (TextView) trackInfoView.findViewById(R.id.description_text);
            if (trackInfoDescription != null && trackInfoDescription.length() > 0)
            {
                if (descriptionHeaderView != null)
                {
                    descriptionHeaderView.setVisibility(View.VISIBLE);
                }
                if (descriptionLineView != null)
                {
                    descriptionLineView.setVisibility(View.VISIBLE);
                }
                if (descriptionTextView != null)
                {
                    descriptionTextView.setText(trackInfoDescription);
                    descriptionTextView.setVisibility(View.VISIBLE);
                    // scroll description to last saved position
                    final ScrollView scroll = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
                    if (scroll != null)
                    {
                        // The scroll is posted so it runs after this preparation returns and the
                        // description text is in place, restoring the offset saved in
                        // onSaveInstanceState.
                        scroll.post(new Runnable()
                        {
                            @Override
                            public final void run()
                            {
                                scroll.scrollTo(0, trackInfoScrollY);
                            }
                        });
                    }
                }
            } else
            {
                if (descriptionHeaderView != null)
                {
                    descriptionHeaderView.setVisibility(View.GONE);
                }
                if (descriptionLineView != null)
                {
                    descriptionLineView.setVisibility(View.GONE);
                }
                if (descriptionTextView != null)
                {
                    descriptionTextView.setVisibility(View.GONE);
                }
            }
            break;
        case GETTING_TRACK_INFO_DIALOG:
            // The item is read into a final local because the listener and posted runnables below
            // use it after pendingAudioItem is cleared.
            final AudioItem item = pendingAudioItem;
            // Recreation can show this dialog with no item; it is then removed by a post, as it
            // cannot be removed during its own preparation.
            if (item == null)
            {
                if (uiHandler != null)
                {
                    uiHandler.post(new Runnable()
                    {
                        @Override
                        public final void run()
                        {
                            removeDialog(GETTING_TRACK_INFO_DIALOG);
                        }
                    });
                }
                return;
            }
            // get metadata or other info for the track
            final TrackInfoListener listener = new TrackInfoListener()
            {
                // Station info for a live stream goes through applyTrackInfo, which posts the
                // dialog change to uiHandler.
                @Override
                public void onStationInfo(StationInfo info)
                {
                    applyTrackInfo(item, info);
                }

                @Override
                public void onError(String url, int code)
                {
                    // Codes -3 and -1: the stream has no usable status page.
                    if (code == -3 || code == -1)
                    {
                        lastHtml = url;
                    }
                }

                @Override
                public void onTrackInfo(TrackInfo info)
                {
                    // A file's tags: its artist, album and year (blank when unread), no station
                    // lines.
                    trackInfoTask = null;
                    // The task and pending item are cleared first so a later cancel of the
                    // progress dialog does nothing.
                    pendingAudioItem = null;
                    removeDialog(GETTING_TRACK_INFO_DIALOG);
                    trackInfoTitle = item.title;
                    // A null info leaves artist, album and year empty, so only title and
                    // description show.
                    trackInfoArtist = info != null ? info.artist : "";
                    trackInfoAlbum = info != null ? info.album : "";
                    trackInfoYear = info != null ? info.year : "";
                    trackInfoShoutcast = "";
                    trackInfoDescription = item.description;
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(TRACK_INFO_DIALOG);
                }
            };
            // The source depends on the item: live streams ask the station, assets are read from
            // the APK's assets, and everything else is fetched by uri.
            if (item.type.isLiveStream())
            {
                // A stream matching lastHtml already reported no usable status page, so the dialog
                // opens at once with empty station info.
                if (isDifferentFromLastHtml(item.uri))
                {
                    // start fetching metadata
                    pendingAudioItem = item;
                    StreamInfoTask streamTask = new StreamInfoTask(listener);
                    trackInfoTask = streamTask;
                    // The task is stored in trackInfoTask so the progress dialog's cancel and
                    // onDestroy can cancel it.
                    streamTask.execute(new String[]{item.uri});
                } else
                {
                    applyTrackInfo(item, StationInfo.empty());
                }
            } else
            {
                pendingAudioItem = item;
                if (item.isAsset())
                {
                    AssetInfoTask assetTask = new AssetInfoTask(listener);
                    trackInfoTask = assetTask;
                    try
                    {
                        String uriStr = item.uri;
                        String folder = playlist != null ? playlist.folder : null;
                        // The asset path joins the playlist folder and uri. Example: folder
                        // "audio" and uri "ep1.mp3" give "audio/ep1.mp3"; a null or empty folder
                        // leaves "ep1.mp3".
                        String path = folder != null && !"".equals(folder) ? folder + "/" + uriStr : uriStr;
                        assetTask.execute(new AssetFileDescriptor[]{getAssets().openFd(path)});
                    } catch (IOException e)
                    {
                        // If the asset cannot be opened, the fetch is dropped and the dialog shows
                        // the item's title and description with empty station info.
                        e.printStackTrace();
                        trackInfoTask = null;
                        pendingAudioItem = null;
                        if (uiHandler != null)
                        {
                            uiHandler.post(new Runnable()
                            {
                                @Override
                                public final void run()
                                {
                                    applyTrackInfo(item, StationInfo.empty());
                                }
                            });
                        }
                    }
                } else
                {
                    // Items that are neither assets nor live streams have their tags read from the
                    // uri.
                    RemoteInfoTask remoteTask = new RemoteInfoTask(listener);
                    trackInfoTask = remoteTask;
                    remoteTask.execute(new String[]{item.uri});
                }
            }
            break;
        default:
            break;
        }
    }

    /** Show the current track menu item only when there is a current track */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu)
    {
        // goto_current_track is visible only when the service holds an equal playlist with a
        // current index, the same test onOptionsItemSelected applies.
        MenuItem currentTrackMenuItem = menu.findItem(R.id.goto_current_track);
        if (currentTrackMenuItem != null)
        {
            boolean currentTrackShowing = false;
            if (playlist != null && audioService != null)
            {
                boolean playlistIsCurrent = playlist.isSameAs(audioService.getPlaylist());
                int trackIdx = playlist.getCurrentIndex();
                if (playlistIsCurrent && trackIdx != -1)
                {
                    currentTrackShowing = true;
                }
            }
            currentTrackMenuItem.setVisible(currentTrackShowing);
        }
        return super.onPrepareOptionsMenu(menu);
    }

    /** Respond to the result of the permission request */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults)
    {
        switch (requestCode)
        {
        case SET_RINGTONE_WRITE_PERMISSIONS_REQUEST:
            // If the request is cancelled, the result arrays are empty.
            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
            {
                // The track index comes from pendingTrackIndex, stored when the request was made,
                // because the callback carries only the code.
                setAsRingtone(pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
            }
            break;
        case SET_NOTIFICATION_SOUND_WRITE_PERMISSIONS_REQUEST:
            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
            {
                setAsRingtone(pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
            }
            break;
        case SET_ALARM_SOUND_WRITE_PERMISSIONS_REQUEST:
            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
            {
                setAsRingtone(pendingTrackIndex, RingtoneManager.TYPE_ALARM);
            }
            break;
        default:
            // Codes other than the three sound requests go to the base class.
            super.onRequestPermissionsResult(requestCode, permissions, grantResults);
            break;
        }
        // clear pending action regardless
        pendingPermissionRequest = -1;
        // Cleared after any result, granted or not, so a later request never picks up a stale
        // track.
        pendingTrackIndex = -1;
    }

    /** Reload or expand the playlist when the user returns to the activity */
    @Override
    protected void onRestart()
    {
        // Returning to an expandable playlist refreshes the ads and then reacts to the manager's
        // status: EXPANDED expands again, SAVED reloads the saved copy with a one-day maximum age,
        // and any other status does nothing.
        super.onRestart();
        if (playlistExpandable)
        {
            AdManager.refresh();
            PlaylistStatus status = Podcast_1620301638_860b884b3f_PlaylistManager.readStatus(this);
            if (status == PlaylistStatus.EXPANDED)
            {
                expandPlaylist();
                return;
            }
            if (status == PlaylistStatus.SAVED)
            {
                // load the saved playlist, don't need to expand again
                requestPlaylistLoad(ONE_DAY_MILLIS);
            }
        }
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState)
    {
        super.onRestoreInstanceState(savedInstanceState);
    }

    @Override
    public void onResume()
    {
        super.onResume();
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance()
    {
        // Marks that the activity is being kept across a configuration change; onPause clears it.
        configChanging = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    @Override
    public void onSaveInstanceState(Bundle outState)
    {
        // Saves the track info fields, the pending fetch item, lastHtml, the spinner and refresh
        // flags, and the status text for onCreate to restore.
        super.onSaveInstanceState(outState);
        // The pending item is saved only while a fetch runs; on restore a non-null item marks the
        // dialog as pending.
        if (pendingAudioItem != null)
            outState.putParcelable(KEY_GETTING_TRACK_INFO, pendingAudioItem);
        outState.putString(KEY_LAST_BAD7_HTML, lastHtml);
        // save state of track info dialog
        outState.putBoolean(KEY_SHOWING_TRACK_INFO, showingTrackInfo);
        // The scroll offset is read live from the dialog's view; when it is not showing, the key
        // is left out and onCreate falls back to 0.
        if (showingTrackInfo && trackInfoView != null)
        {
            // remember the current track info scroll position
            View scrollView = trackInfoView.findViewById(R.id.scrollview);
            if (scrollView != null)
            {
                trackInfoScrollY = scrollView.getScrollY();
                outState.putInt(KEY_TRACK_INFO_SCROLL_Y, trackInfoScrollY);
            }
        }
        outState.putString(KEY_TRACK_INFO_TITLE, trackInfoTitle);
        outState.putString(KEY_TRACK_INFO_ALBUM, trackInfoAlbum);
        outState.putString(KEY_TRACK_INFO_ARTIST, trackInfoArtist);
        outState.putString(KEY_TRACK_INFO_YEAR, trackInfoYear);
        outState.putString(KEY_TRACK_INFO_SHOUTCAST, trackInfoShoutcast);
        outState.putString(KEY_TRACK_INFO_DESCRIPTION, trackInfoDescription);
        outState.putBoolean(KEY_START_PROGRESS_WHEN_ACTION_READY, refreshSpinning);
        outState.putBoolean(KEY_NEED_REFRESH_ACTION, needRefreshAction);
        outState.putBoolean(KEY_PLAYLIST_IS_EXPANDABLE, playlistExpandable);
        outState.putString(KEY_STATUS_TEXT, statusText);
    }

    @Override
    public void onStart()
    {
        // Binds the audio service, starts and binds the cache service, and registers the four
        // local receivers; each step is guarded so a repeated onStart adds no second binding or
        // receiver.
        super.onStart();
        cacheMode = PodcastPreferences.getPlayerType(this);
        // bind to the audio service if not bound
        if (!audioBound && !audioBindRequested)
        {
            // The audio service is bound only, not started, so binding alone does not keep it
            // running once unbound.
            audioBindRequested = true;
            Intent startIntent = new Intent("com.LanmeRo.Best.audio.action.START", null, this,
                    AudioService.class);
            startIntent.putExtra("com.LanmeRo.Best.extra.PLAYER_TYPE", PLAYER_TYPE);
            bindService(startIntent, audioConnection, Context.BIND_AUTO_CREATE);
        }
        // bind to AudioCacheService if not bound
        if (!cacheBound && !cacheBinding)
        {
            // cacheBinding is set before bindService so a second onStart before the connection
            // arrives does not bind again.
            cacheBinding = true;
            Intent startIntent = new Intent("com.LanmeRo.Best.AudioCache.action.START", null,
                    getApplicationContext(), AudioCacheService.class);
            // The cache service is started as well as bound, so it keeps running after onStop
            // unbinds.
            startService(startIntent);
            bindService(startIntent, cacheConnection, Context.BIND_AUTO_CREATE | Context.BIND_IMPORTANT);
        } else if (cacheBound && cacheService != null)
        {
            // When already bound, the cache files are selected again, as after a restart of the
            // activity.
            cacheService.setCurrentFile("audio_cache.dat");
            cacheService.preload("Podcast_1620301638_860b884b3f_cache.dat");
        }
        // set up the broadcast receivers
        if (cacheReceiver == null)
        {
            // Every cache broadcast AudioCacheServiceReceiver handles is listed here; an action
            // left out of the filter would never reach it.
            IntentFilter cacheFilter = new IntentFilter("com.LanmeRo.Best.AudioCache.broadcast.DOWNLOADED");
            cacheFilter.addAction("com.LanmeRo.Best.AudioCache.broadcast.STATUS_CHANGE");
            cacheFilter.addAction("com.LanmeRo.Best.AudioCache.broadcast.ALREADY_IN_CACHE");
            cacheFilter.addAction("com.LanmeRo.Best.AudioCache.broadcast.DELETED");
            cacheFilter.addAction("com.LanmeRo.Best.AudioCache.broadcast.LOADED");
            cacheFilter.addAction("com.LanmeRo.Best.AudioCache.broadcast.CANCELLED");
            cacheFilter.addAction("com.LanmeRo.Best.AudioCache.broadcast.ERROR");
            cacheFilter.addCategory(Intent.CATEGORY_DEFAULT);
            cacheReceiver = new AudioCacheServiceReceiver();
            if (cacheReceiver != null)
                localBroadcastManager.registerReceiver(cacheReceiver, cacheFilter);
        }
        if (audioServiceReceiver == null)
        {
            // STATE_CHANGED, POSITION_CHANGED and ERROR are acted on; the other two actions are
            // received and ignored.
            IntentFilter playerFilter = new IntentFilter("com.LanmeRo.Best.broadcast.STATE_CHANGED");
            playerFilter.addAction("com.LanmeRo.Best.broadcast.NOW_PLAYING_TEXT_CHANGED");
            playerFilter.addAction("com.LanmeRo.Best.broadcast.POSITION_CHANGED");
            playerFilter.addAction("com.LanmeRo.Best.broadcast.TRACK_CHANGED");
            playerFilter.addAction("com.LanmeRo.Best.broadcast.ERROR");
            playerFilter.addCategory(Intent.CATEGORY_DEFAULT);
            audioServiceReceiver = new AudioServiceReceiver();
            if (audioServiceReceiver != null)
                localBroadcastManager.registerReceiver(audioServiceReceiver, playerFilter);
        }
        if (ringtoneReceiver == null)
        {
            IntentFilter ringtoneFilter = new IntentFilter(
                    "com.LanmeRo.Best.SetRingtoneService.RINGTONE_SET");
            ringtoneFilter.addAction("com.LanmeRo.Best.SetRingtoneService.ERROR");
            ringtoneFilter.addCategory(Intent.CATEGORY_DEFAULT);
            ringtoneReceiver = new SetRingtoneReceiver();
            if (ringtoneReceiver != null)
                localBroadcastManager.registerReceiver(ringtoneReceiver, ringtoneFilter);
        }
        if (playlistReceiver == null)
        {
            // Every playlist manager result is listed, including PLAYLIST_NOT_LOADED, which
            // triggers an expand.
            IntentFilter playlistFilter = new IntentFilter(
                    "com.LanmeRo.Best.Podcast_1620301638_860b884b3f.PlaylistManager.broadcast.PLAYLIST_LOADED");
            playlistFilter.addAction(
                    "com.LanmeRo.Best.Podcast_1620301638_860b884b3f.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            playlistFilter.addAction(
                    "com.LanmeRo.Best.Podcast_1620301638_860b884b3f.PlaylistManager.broadcast.PLAYLIST_SAVED");
            playlistFilter.addAction(
                    "com.LanmeRo.Best.Podcast_1620301638_860b884b3f.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            playlistFilter.addAction(
                    "com.LanmeRo.Best.Podcast_1620301638_860b884b3f.PlaylistManager.broadcast.ERROR");
            playlistFilter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistReceiver = new PlaylistManagerReceiver();
            if (playlistReceiver != null)
                localBroadcastManager.registerReceiver(playlistReceiver, playlistFilter);
        }
    }

    @Override
    public void onStop()
    {
        // Saves the playlist if the manager is idle, cancels the sync, unbinds both services,
        // unregisters the four receivers and drops view references, mirroring onStart.
        super.onStop();
        // Saving is skipped while the manager is already saving or expanding, since an expand
        // started by expandPlaylist saves by itself.
        if (playlistExpandable && !Podcast_1620301638_860b884b3f_PlaylistManager.isSavingOrExpanding(this))
        {
            // save playlist so it doesn't have to be expanded again next time
            savePlaylist();
        }
        // The sync is cancelled before unbinding so it stops reading services that are about to go
        // away.
        if (cacheSyncTask != null)
        {
            cacheSyncTask.cancel(true);
            cacheSyncTask = null;
        }
        // unbind from the audio service
        if (audioBound || audioBindRequested)
        {
            // A bind that was only requested must be undone too, or the connection would stay
            // registered.
            unbindService(audioConnection);
            audioBound = false;
            audioBindRequested = false;
        }
        // The adapter drops its cache reference before the service does, so rows cannot read from
        // an unbound service.
        EpisodeListAdapter adapter = (EpisodeListAdapter) episodeList.getAdapter();
        if (adapter != null)
            adapter.setCache((CacheSnapshot) null);
        // The save request is made while cacheService is still set, before it is cleared below.
        AudioCacheService.requestSave(this, cacheService);
        // unbind from AudioCacheService
        if (cacheBound || cacheBinding)
        {
            unbindService(cacheConnection);
            cacheBound = false;
            cacheBinding = false;
            // Nulling cacheService here makes every later cache check fall back to its intent or
            // no-service path.
            cacheService = null;
        }
        // tear down the broadcast receivers
        if (cacheReceiver != null)
        {
            localBroadcastManager.unregisterReceiver(cacheReceiver);
            cacheReceiver = null;
        }
        if (audioServiceReceiver != null)
        {
            localBroadcastManager.unregisterReceiver(audioServiceReceiver);
            audioServiceReceiver = null;
        }
        if (ringtoneReceiver != null)
        {
            localBroadcastManager.unregisterReceiver(ringtoneReceiver);
            ringtoneReceiver = null;
        }
        if (playlistReceiver != null)
        {
            localBroadcastManager.unregisterReceiver(playlistReceiver);
            playlistReceiver = null;
        }
        // clear references to activity views
        titleView = null;
        seekBar = null;
        // Collapses the spinner and clears refreshSpinning; a running expand shows the spinner
        // again on the next onCreate only if the manager is still expanding.
        stopRefreshAnimation();
    }

    @Override
    protected void onToolbarSwatchReady(int swatchColor, int titleColor)
    {
        // -1 means no swatch color was found, and then the previous color stays.
        if (swatchColor != -1)
        {
            this.toolbarColor = swatchColor;
        }
    }

    @Override
    protected void onUserLeaveHint()
    {
    }

    @Override
    protected void setContentView()
    {
        // The layout must contain R.id.recycler, which onCreate looks up right after the base
        // class sets this view.
        setContentView(R.layout.audio_main);
    }

    /** Receives broadcasts from the Set Ringtone service. */
    public class SetRingtoneReceiver extends BroadcastReceiver
    {
        /**
         * Both actions are accepted with no visible reaction.
         */
        @Override
        public void onReceive(Context context, Intent intent)
        {
            final String action = intent.getAction();
            if ("com.LanmeRo.Best.SetRingtoneService.RINGTONE_SET".equals(action))
            {
                // no action required, ringtone has been set
            } else if ("com.LanmeRo.Best.SetRingtoneService.ERROR".equals(action))
            {
                // no action required
            }
        }
    }

    /** Receives broadcasts from the PlaylistManager. */
    public class PlaylistManagerReceiver extends BroadcastReceiver
    {
        /**
         * A loaded or expanded playlist replaces the activity's playlist, takes the preset repeat
         * and shuffle modes, and is synced to the service and shown; NOT_LOADED falls back to an
         * expand, and an expand error stops the spinner.
         */
        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();
            if ("com.LanmeRo.Best.Podcast_1620301638_860b884b3f.PlaylistManager.broadcast.PLAYLIST_LOADED"
                    .equals(action))
            {
                // use the loaded playlist, and hand it to the audio service if
                // the service has no other playlist
                boolean usePlaylist = audioService != null && (audioService.getPlaylist() == null
                        || audioService.getPlaylist().isSameAs(playlist));
                // usePlaylist is computed before the playlist field is replaced, so it compares
                // the service with the old playlist.
                Playlist.RepeatMode repeat = getRepeatMode();
                Playlist.ShuffleMode shuffle = getShuffleMode();
                // The manager passes the result through its static slot; a null slot leaves the
                // current playlist untouched.
                Playlist tempList = Podcast_1620301638_860b884b3f_PlaylistManager.getCurrentPlaylist();
                if (tempList != null)
                {
                    playlist = tempList;
                    playlist.repeatMode = repeat;
                    playlist.shuffleMode = shuffle;
                    // syncPlaylistWithService carries the service's current track into the new
                    // instance before the list is redrawn from it.
                    syncPlaylistWithService(playlist);
                    refreshEpisodeList();
                    // Only a loaded playlist is saved here; an expanded one was saved by the
                    // manager because expandPlaylist asked for that.
                    savePlaylist();
                    // The service gets the new instance when it had no playlist or one equal to
                    // the old one, even if the sync above returned early.
                    if (usePlaylist)
                    {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = PLAYER_TYPE;
                    }
                    // Rebuilds the menu so the goto_current_track visibility follows the new
                    // playlist.
                    supportInvalidateOptionsMenu();
                }
            } else if ("com.LanmeRo.Best.Podcast_1620301638_860b884b3f.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED"
                    .equals(action))
            {
                // No saved copy was usable, so the playlist is expanded from scratch, which also
                // starts the spinner.
                expandPlaylist();
            } else if ("com.LanmeRo.Best.Podcast_1620301638_860b884b3f.PlaylistManager.broadcast.PLAYLIST_EXPANDED"
                    .equals(action))
            {
                boolean usePlaylist = audioService != null && (audioService.getPlaylist() == null
                        || audioService.getPlaylist().isSameAs(playlist));
                Playlist.RepeatMode repeat = getRepeatMode();
                Playlist.ShuffleMode shuffle = getShuffleMode();
                Playlist tempList = Podcast_1620301638_860b884b3f_PlaylistManager.getCurrentPlaylist();
                if (tempList != null)
                {
                    playlist = tempList;
                    playlist.repeatMode = repeat;
                    playlist.shuffleMode = shuffle;
                    syncPlaylistWithService(playlist);
                    refreshEpisodeList();
                    if (usePlaylist)
                    {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = PLAYER_TYPE;
                    }
                    supportInvalidateOptionsMenu();
                }
                // The spinner stops whether or not a playlist came back.
                stopRefreshAnimation();
            } else if ("com.LanmeRo.Best.Podcast_1620301638_860b884b3f.PlaylistManager.broadcast.PLAYLIST_SAVED"
                    .equals(action))
            {
                // nothing to do
            } else if ("com.LanmeRo.Best.Podcast_1620301638_860b884b3f.PlaylistManager.broadcast.ERROR"
                    .equals(action))
            {
                String statusString = intent.getStringExtra("com.LanmeRo.Best.PlaylistManager.extra.STATUS");
                if (statusString != null)
                {
                    // valueOf throws for a string that is not a PlaylistStatus name, so the
                    // manager must send an exact enum name.
                    PlaylistStatus status = PlaylistStatus.valueOf(statusString);
                    switch (status)
                    {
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

    /** Receives broadcasts from the AudioCacheService. */
    public class AudioCacheServiceReceiver extends BroadcastReceiver
    {
        /**
         * Keeps list rows in step with the cache: status and load changes redraw, deletions of
         * playlist items show a toast, and errors show their message.
         */
        @Override
        public void onReceive(Context context, Intent intent)
        {
            final String action = intent.getAction();
            // Any status change redraws the whole list.
            if ("com.LanmeRo.Best.AudioCache.broadcast.STATUS_CHANGE".equals(action))
            {
                // notify the list that its cache state has changed
                RecyclerView.Adapter adapter = episodeList.getAdapter();
                if (adapter != null)
                    adapter.notifyDataSetChanged();
            } else if ("com.LanmeRo.Best.AudioCache.broadcast.DOWNLOADED".equals(action)
                    || "com.LanmeRo.Best.AudioCache.broadcast.ALREADY_IN_CACHE".equals(action))
            {
                String fromUri = intent.getStringExtra("com.LanmeRo.Best.extra.FROM_URI");
                if (fromUri != null && fromUri.length() > 0 && playlist != null)
                {
                    playlist.indexOfUri(fromUri);
                }
            } else if ("com.LanmeRo.Best.AudioCache.broadcast.DELETED".equals(action))
            {
                // The toast appears only for uris in the current playlist, so deletions made from
                // other screens stay silent.
                String fromUri = intent.getStringExtra("com.LanmeRo.Best.extra.FROM_URI");
                if (fromUri != null && fromUri.length() > 0 && playlist != null
                        && playlist.indexOfUri(fromUri) != -1)
                {
                    // item in playlist, notify the user
                    Toast.makeText(Podcast_1620301638_860b884b3f.this, R.string.downloaded_file_deleted,
                            Toast.LENGTH_LONG).show();
                }
            } else if ("com.LanmeRo.Best.AudioCache.broadcast.LOADED".equals(action))
            {
                // Only the two cache files this activity selects in cacheConnection and onStart
                // trigger a new sync and a redraw.
                String filename = intent.getStringExtra("com.LanmeRo.Best.extra.FILENAME");
                if (filename != null && (filename.equals("audio_cache.dat")
                        || filename.equals("Podcast_1620301638_860b884b3f_cache.dat")))
                {
                    startCacheSync();
                    RecyclerView.Adapter adapter = episodeList.getAdapter();
                    if (adapter != null)
                        adapter.notifyDataSetChanged();
                }
            } else if ("com.LanmeRo.Best.AudioCache.broadcast.CANCELLED".equals(action))
            {
                // nothing to do
            } else if ("com.LanmeRo.Best.AudioCache.broadcast.ERROR".equals(action))
            {
                // An empty or missing message shows no toast.
                String message = intent.getStringExtra("com.LanmeRo.Best.extra.ERROR_MESSAGE");
                if (message != null && message.length() > 0)
                {
                    Toast.makeText(Podcast_1620301638_860b884b3f.this, message, Toast.LENGTH_LONG).show();
                }
            }
        }
    }

    /** Receives broadcasts from the AudioService. */
    public class AudioServiceReceiver extends BroadcastReceiver
    {
        /**
         * Updates the list and the embedded player for events about this activity's playlist;
         * while the service plays another playlist, every broadcast is ignored.
         */
        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();
            // ignore all broadcasts that are not about the current playlist
            if (!isCurrentPlaylistActive())
                return;
            // A state change redraws the list so play, pause and stop indicators follow.
            if ("com.LanmeRo.Best.broadcast.STATE_CHANGED".equals(action))
            {
                intent.getStringExtra("com.LanmeRo.Best.extra.STATE");
                intent.getIntExtra("com.LanmeRo.Best.extra.PLAYER_TYPE", 0);
                RecyclerView.Adapter adapter = episodeList.getAdapter();
                if (adapter != null)
                    adapter.notifyDataSetChanged();
            } else if ("com.LanmeRo.Best.broadcast.POSITION_CHANGED".equals(action))
            {
                // Position updates need the seek bar; without it even the time label is not
                // updated.
                if (seekBar != null)
                {
                    int position = intent.getIntExtra("com.LanmeRo.Best.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(position);
                    setCurrentTimeText(formatTime(position));
                }
            } else if ("com.LanmeRo.Best.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action))
            {
                // nothing to do
            } else if ("com.LanmeRo.Best.broadcast.TRACK_CHANGED".equals(action))
            {
                // nothing to do
            } else if ("com.LanmeRo.Best.broadcast.ERROR".equals(action))
            {
                // Service errors replace the status text shown in the title view.
                String msg = intent.getStringExtra("com.LanmeRo.Best.extra.ERROR_MESSAGE");
                if (msg != null)
                {
                    setStatusText(msg);
                }
            }
        }
    }

    /** Task to sync the cache state of the playlist items with the AudioCacheService
     * and the files in external storage. */
    final class CacheSyncTask extends AsyncTask
    {
        /**
         * Runs one pass over the playlist per execution; startCacheSync creates a new instance
         * each time, since an AsyncTask can be executed only once.
         */
        public CacheSyncTask()
        {
        }

        /**
         * With the service bound, each cached item is checked against storage and, for the current
         * track, against the service's play state; without it, only the storage checks run. It
         * returns whether anything changed, for onPostExecute.
         */
        @Override
        protected final Object doInBackground(Object[] params)
        {
            // Runs on a worker thread. cacheService is read once into a local, while the playlist
            // and audioService fields are read directly. It returns whether the list needs a refresh.
            final AudioCacheService cacheService = Podcast_1620301638_860b884b3f.this.cacheService;
            boolean needNotifyListChanged = false;
            // Entries are only read when both a playlist and the cache service are present;
            // otherwise nothing changes and false is returned.
            Playlist currentPlaylist = playlist;
            if (currentPlaylist != null && cacheService != null)
            {
                // Read once per pass, so every item is judged by the same storage state.
                boolean storageAvailable = StorageUtils.isExternalStorageAvailable();
                boolean downloadAllowed = StorageUtils.canDownload();
                if (audioService != null)
                {
                    boolean isCurrentPlaylist = playlist.isSameAs(audioService.getPlaylist());
                    // Outside the service's playlist, AudioItem.empty() stands in as the current
                    // item, so no row counts as current.
                    AudioItem currentItem = isCurrentPlaylist ? audioService.getCurrentItem() : AudioItem.empty();
                    int size = playlist.size();
                    // isCancelled is checked on every item, so cancelling in onStop stops the pass
                    // within one item.
                    for (int idx = 0; idx < size && !isCancelled(); idx++)
                    {
                        AudioItem item = playlist.getItem(idx);
                        if (item != null)
                        {
                            String uri = item.uri;
                            boolean isCurrent = item.isSameAs(currentItem);
                            // Retention follows the file. Example: a DOWNLOADED item whose file
                            // exists becomes retained; a retained item whose file vanished loses
                            // retention; a DOWNLOADED item with no file drops to NONE.
                            if (cacheService.isCached(uri))
                            {
                                CacheItem cacheItem = cacheService.getCacheItem(uri);
                                if (cacheItem.retained)
                                {
                                    // retained, but has the file been removed?
                                    if (!(storageAvailable && isCachedFileAvailable(cacheItem.fileName)))
                                    {
                                        cacheService.setRetained(uri, false);
                                        needNotifyListChanged = true;
                                    }
                                } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED)
                                {
                                    if (storageAvailable && isCachedFileAvailable(cacheItem.fileName))
                                    {
                                        cacheService.setRetained(uri, true);
                                    } else
                                    {
                                        cacheService.setStatus(uri, CacheItem.CacheState.NONE);
                                    }
                                    needNotifyListChanged = true;
                                }
                                CacheItem.CacheState status = cacheItem.state;
                                // A queued download is resumed only where downloading is allowed
                                // and only for remote, non-live items.
                                if (downloadAllowed && status == CacheItem.CacheState.QUEUED)
                                {
                                    // resume queued download
                                    if (item.isRemote() && !item.type.isLiveStream())
                                    {
                                        cacheService.startDownload(item.uri, false);
                                    }
                                } else if ((status == CacheItem.CacheState.PLAYING
                                        || status == CacheItem.CacheState.STREAMING)
                                        && (!isCurrentPlaylist || !isCurrent))
                                {
                                    // no longer playing, mark it stopped
                                    cacheService.setStatus(uri, CacheItem.CacheState.STOPPED);
                                    // An item still marked PLAYING or STREAMING that is no longer
                                    // the service's current track is marked STOPPED.
                                    needNotifyListChanged = true;
                                }
                            }
                            // check for current track
                            if (isCurrentPlaylist && isCurrent)
                            {
                                // The current track gets STREAMING or PLAYING when playing,
                                // according to isStreaming, or PAUSED when paused; a stopped
                                // current track is skipped by continue and keeps its status.
                                CacheItem.CacheState newStatus;
                                if (audioService.isPlaying())
                                {
                                    if (audioService.isStreaming())
                                        newStatus = CacheItem.CacheState.STREAMING;
                                    else
                                        newStatus = CacheItem.CacheState.PLAYING;
                                } else
                                {
                                    if (!audioService.isPaused())
                                        continue;
                                    newStatus = CacheItem.CacheState.PAUSED;
                                }
                                cacheService.setStatus(uri, newStatus);
                                needNotifyListChanged = true;
                            }
                        }
                    }
                } else
                {
                    // Without the audio service, only retention is reconciled: retained items keep
                    // it while their file exists, and DOWNLOADED items gain it or fall back to
                    // NONE.
                    int size = playlist.size();
                    for (int idx = 0; idx < size && !isCancelled(); idx++)
                    {
                        AudioItem item = playlist.getItem(idx);
                        if (item != null)
                        {
                            String uri = item.uri;
                            if (cacheService.isCached(uri))
                            {
                                CacheItem cacheItem = cacheService.getCacheItem(uri);
                                if (cacheItem.retained)
                                {
                                    if (storageAvailable && isCachedFileAvailable(cacheItem.fileName))
                                        continue;
                                    cacheService.setRetained(uri, false);
                                } else
                                {
                                    if (cacheItem.state != CacheItem.CacheState.DOWNLOADED)
                                        continue;
                                    if (storageAvailable && isCachedFileAvailable(cacheItem.fileName))
                                    {
                                        cacheService.setRetained(uri, true);
                                    } else
                                    {
                                        cacheService.setStatus(uri, CacheItem.CacheState.NONE);
                                    }
                                }
                                needNotifyListChanged = true;
                            }
                        }
                    }
                }
            } else if (playlist != null)
            {
                AudioCacheService service = cacheService;
            }
            // The Boolean crosses to onPostExecute on the main thread, which decides whether to
            // redraw.
            return needNotifyListChanged;
        }

        @Override
        protected final void onCancelled()
        {
        }

        @Override
        protected final void onPostExecute(Object needNotifyListChanged)
        {
            // No redraw after cancellation or when nothing changed, and the list must still exist.
            Boolean notifyList = (Boolean) needNotifyListChanged;
            // notify the list that its content has changed
            if (!isCancelled() && notifyList && episodeList != null)
            {
                RecyclerView.Adapter adapter = episodeList.getAdapter();
                if (adapter != null)
                    adapter.notifyDataSetChanged();
            }
        }
    }
}

/*
 * Shows episodes in a RecyclerView and drives playback, downloads, sharing, track-info dialogs and
 * ringtone setting through services. The playlist is built from resource arrays in onCreate or,
 * when expandable, requested from the playlist manager service, whose broadcasts
 * PlaylistManagerReceiver turns into a synced playlist and a refreshed adapter. onStart binds the
 * audio and cache services and registers the receivers; onStop saves, unbinds and unregisters, so
 * the bindings and receivers exist only in between. Context menu items carry the action in their
 * group id and the track index in their item id. Ringtone requests keep pendingRequestCode and
 * pendingItemIndex across permission dialogs.
 */
package com.LanmeRo.Best;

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
import android.content.res.AssetFileDescriptor;
import android.media.AudioManager;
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
 * Implements the view click listener for the transport buttons and the adapter's track-click and
 * context-menu callbacks, so rows built by EpisodeListAdapter route taps and long presses back to
 * onTrackClick, populateContextMenu and onContextItemSelected here.
 */
public class Podcast_1620301646_399b096c30 extends AndromoActivity
        implements View.OnClickListener,
        EpisodeListAdapter.TrackClickListener,
        EpisodeListAdapter.ContextMenuListener
{
    /**
     * Set by audioServiceConnection when the bind completes and cleared only in onDestroy, not in
     * onStop; until the first connection it is null, so the code checks it before use and skips
     * most playback commands while it is missing.
     */
    private AudioService audioService;
    /**
     * Obtained once in onCreate; the four receivers here are registered and unregistered through
     * it, so their broadcasts stay inside the app's process.
     */
    private LocalBroadcastManager localBroadcastManager;
    /**
     * Each of the four receiver fields is non-null exactly while registered: onStart creates and
     * registers one only when the field is null, and onStop unregisters it and sets it back to
     * null, so repeated onStart calls do not register the same kind twice.
     */
    private AudioServiceReceiver audioServiceReceiver;
    /**
     * Bound through cacheServiceConnection after onStart and set to null by onStop after
     * unbinding. PlaylistCacheSyncTask copies it into a local at the start of its pass and
     * isFileCached reads it from the background thread; onStop cancels the task before clearing
     * this field.
     */
    private AudioCacheService audioCacheService;

    /**
     * cacheBinding is set when bindService is issued and cacheBound when the connection arrives;
     * onStart binds only when both are false and onStop unbinds when either is true, so a bind
     * still in flight is released as well.
     */
    private boolean cacheBound, cacheBinding;
    private AudioCacheServiceReceiver audioCacheReceiver;
    /**
     * Replaced by each startCacheSyncTask call and cancelled in onStop; an AsyncTask instance
     * executes only once, so every sync needs a new object.
     */
    private PlaylistCacheSyncTask cacheSyncTask;
    private CacheSnapshot cacheListener;
    private SetRingtoneReceiver ringtoneReceiver;
    private PlaylistManagerReceiver playlistReceiver;

    /**
     * Inflated anew whenever dialog 2 is created; onPrepareDialog writes the track fields into it
     * and onSaveInstanceState reads its scroll view's offset.
     */
    private View trackInfoView;
    /**
     * Saved scroll offset of the track-info text; reset to 0 for each new lookup and applied after
     * layout when dialog 2 is prepared.
     */
    int trackInfoScrollY;
    /**
     * Contents of the track-info dialog, filled by the TrackInfoCallback in onPrepareDialog or by
     * fillTrackInfo, and round-tripped through the instance bundle so dialog 2 can be rebuilt with
     * the same text after the activity is recreated.
     */
    String trackInfoTitle, trackInfoAlbum, trackInfoArtist, trackInfoYear;
    String trackInfoShoutcast, trackInfoDescription;
    /**
     * Item whose info is being fetched while dialog 3 shows; saved under "GettingTrackInfo", where
     * a restored non-null value makes onCreate treat track info as in progress, and cleared when
     * the fetch finishes, fails or is cancelled.
     */
    AudioItem pendingTrackItem;
    /**
     * The running lookup, of whichever of the three info task kinds applies; cancelled with
     * interruption when dialog 3 is cancelled and in onDestroy.
     */
    TrackInfoTask trackInfoTask;
    /**
     * Html string handed to the stream lookup's onError; isNewHtml compares a stream's uri against
     * it, and a live stream whose uri equals it skips the lookup and shows empty station info
     * straight away. It is saved under "LastBad7Html".
     */
    volatile String lastBadHtml;

    /**
     * playlistExpandable records whether the resource arrays call for the playlist manager; it
     * gates the save in onStop and the reload in onRestart. autoPlayPending asks for track 0 once
     * the playlist and audio service are both ready. resumeFromRetain is set when a
     * non-configuration instance is retained and cleared in onPause.
     */
    private boolean playlistExpandable, autoPlayPending, resumeFromRetain;
    /**
     * Last text put in the track title view, kept so onSaveInstanceState can store it and onCreate
     * can show it again.
     */
    private String statusText;

    /**
     * Track index from the launching intent's "AutoPlayTrack" extra, -1 meaning none; whichever of
     * refreshEpisodeList or the audio service connection first has both a playlist and a service
     * consumes it and resets it to -1, whether or not playback was started.
     */
    private int autoPlayTrack = -1;

    /**
     * The refresh item found in onCreateOptionsMenu, or null when the menu has not been built or
     * the item was removed; showRefreshProgress and hideRefreshProgress expand or collapse its
     * action view.
     */
    private MenuItem refreshMenuItem;
    /**
     * needsRefresh decides whether the options menu keeps the refresh item. refreshing remembers
     * that progress should be showing while the item does not exist yet, so onCreateOptionsMenu
     * can start it; both are saved across recreation.
     */
    private boolean needsRefresh, refreshing;
    /**
     * True while dialog 2 is up; its OK button and cancel listener clear it, and a saved true
     * value makes onCreate load the playlist with a max age of 0.
     */
    boolean showingTrackInfo;

    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;

    /**
     * Static helper shared by all instances; isParentReachable asks it whether the parent screen
     * can be reached.
     */
    private static AndromoActivity.ActivityHelper parentChecker = new AndromoActivity.ActivityHelper();

    /**
     * The list on screen; replaced by the manager's playlist on load or expand, and by the audio
     * service's own instance when the connection finds the two the same, so later cursor and state
     * changes land on the object the service holds.
     */
    private Playlist playlist;
    private SeekBar seekBar;
    /**
     * Looked up lazily by setCurrentTimeText and setStatusText; trackTitleView is reset to null in
     * playTrack and onStop so the next status text finds it again.
     */
    private TextView currentTimeView, trackTitleView;

    /**
     * -1 means the theme color is not resolved yet; onCreate fills it from
     * ResourceHelper.getThemeColor, and it is passed to ResourceHelper.getAppName for the share
     * fallback text.
     */
    int toolbarColor = -1;
    /**
     * pendingRequestCode and pendingItemIndex hold a ringtone request (code 1 to 3 and the track
     * index) while permission dialogs and the system settings screen are open; -1 in both means
     * nothing is pending, and refusals, cancels and completed saves put them back to -1.
     */
    private int toolbarSwatch, pendingRequestCode = -1, pendingItemIndex = -1;

    /**
     * Read from PodcastPreferences in onStart.
     */
    private PlayerType playerType = PlayerType.STREAM;
    /**
     * One Toast reused by setRepeatMode, so quick repeated toggles replace the shown text rather
     * than creating a new toast each time.
     */
    private Toast toast = null;
    private int defaultSentinel = -536870913;
    private int defaultSentinelAlt = -536870913;

    /**
     * Same pair of flags as cacheBound and cacheBinding, for the audio service; playTrack also
     * sets serviceBinding when it binds, so onStart does not bind a second time.
     */
    private boolean serviceBound = false, serviceBinding = false;
    /**
     * Static switch for the download entries of the context menu; when false, groups 11 and 12 are
     * not added.
     */
    private static boolean downloadEnabled = true;

    /**
     * Gate context groups 1, 2 and 3 in onContextItemSelected; a false flag makes that group do
     * nothing.
     */
    private boolean canSetRingtone = false, canSetNotification = false, canSetAlarm = false;
    /**
     * showShareItem controls the per-track share entry (group 4) and its handling; showShareOption
     * keeps or removes the share action in the options menu.
     */
    private boolean showShareItem = true, showShareOption = true;

    /**
     * Next visibility for the blinking current-time view, flipped on each blink.
     */
    private boolean progressTimeVisible = false;
    /**
     * Created with the activity, so it posts to the main thread's looper; dialogs are shown and
     * removed through it from lookup callbacks and from inside onPrepareDialog.
     */
    private final Handler handler = new Handler();
    /**
     * Display rotation recorded in onCreate, -1 when no display was returned.
     */
    private int displayRotation = -1;

    /**
     * Wraps the play intent in a service PendingIntent, handed to the cache service with a
     * download request in group 11. Intents that differ only in extras match each other for
     * PendingIntent purposes, and with flags 0 an existing match is returned with its old extras,
     * so callers pass a fresh RequestCodes.next() value to keep one request's track index from
     * standing in for another's.
     */
    static PendingIntent createPlaylistPendingIntent(final Context context, final Playlist playlist,
            final int trackIndex, final String title, final int requestCode) {
        final Intent playIntent = buildPlayIntent(context, playlist, trackIndex, title);
        return PendingIntent.getService(context, requestCode, playIntent, 0);
    }

    /**
     * Builds the PLAY intent for AudioService: track index, player type, playlist id when there is
     * a playlist, the manager's action prefix, the title when non-empty, and a PendingIntent for
     * the manager's load of the saved playlist file, so the receiving side has the means to reload
     * the list itself.
     */
    private static Intent buildPlayIntent(final Context context, final Playlist playlist,
            final int trackIndex, final String title) {
        final Intent playIntent = new Intent("com.LanmeRo.Best.audio.action.PLAY",
                null, context, AudioService.class);
        playIntent.putExtra("com.LanmeRo.Best.extra.TRACK_INDEX", trackIndex);
        playIntent.putExtra("com.LanmeRo.Best.extra.PLAYER_TYPE", 2);
        if (playlist != null) {
            playIntent.putExtra("com.LanmeRo.Best.extra.PLAYLIST_ID", playlist.id);
        }
        playIntent.putExtra("com.LanmeRo.Best.extra.PLAYLIST_MANAGER_PREFIX",
                Podcast_1620301646_399b096c30_PlaylistManager.getActionPrefix());
        if (title != null && !title.isEmpty()) {
            playIntent.putExtra("com.LanmeRo.Best.extra.TITLE", title);
        }
        final Intent loadIntent = Podcast_1620301646_399b096c30_PlaylistManager.createLoadIntent(context,
                "Podcast_1620301646_399b096c30_playlist.json");
        // The nested load PendingIntent takes its own request code from RequestCodes.next(), so it
        // is not matched against load intents created with other codes.
        final PendingIntent loadPendingIntent = PendingIntent.getService(context, RequestCodes.next(), loadIntent, 0);
        playIntent.putExtra("com.LanmeRo.Best.extra.PLAYLIST_LOAD_INTENT", loadPendingIntent);
        return playIntent;
    }

    /**
     * Builds share text "title (album, artist, date) uri", dropping missing parts and the brackets
     * when none exist, then passes it through the listening_to string. Example: title "Intro",
     * album "Vol", no artist or date, uri "a.mp3" gives "Intro (Vol) a.mp3"; with no title only
     * the uri is used, and a null item passes an empty string.
     */
    private String describeTrack(final AudioItem item) {
        String trackInfo = "";
        if (item != null) {
            trackInfo = item.title;
            if (trackInfo == null || trackInfo.length() <= 0) {
                trackInfo = "";
                if (item.uri != null && item.uri.length() > 0) {
                    trackInfo = item.uri;
                }
            } else {
                final String album = item.album;
                final String artist = item.artist;
                final String yearStr = item.date;
                final boolean hasAlbum = (album != null && album.length() > 0);
                final boolean hasArtist = (artist != null && artist.length() > 0);
                final boolean hasYear = (yearStr != null && yearStr.length() > 0);
                if (hasAlbum || hasArtist || hasYear) {
                    trackInfo += " (";
                    if (hasAlbum) {
                        trackInfo += album;
                        if (hasArtist) {
                            trackInfo += ", " + artist;
                        }
                        if (hasYear) {
                            // The date string is parsed by DateParser and formatted by DateUtils
                            // as a date with abbreviated names in the current locale.
                            final Date yearDate = DateParser.parse(yearStr);
                            trackInfo += ", " + DateUtils.formatDateTime(this, yearDate.getTime(),
                                    DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL);
                        }
                    } else if (hasArtist) {
                        trackInfo += artist;
                        if (hasYear) {
                            final Date yearDate = DateParser.parse(yearStr);
                            trackInfo += ", " + DateUtils.formatDateTime(this, yearDate.getTime(),
                                    DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL);
                        }
                    } else {
                        if (hasYear) {
                            final Date yearDate = DateParser.parse(yearStr);
                            trackInfo += DateUtils.formatDateTime(this, yearDate.getTime(),
                                    DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL);
                        }
                    }
                    trackInfo += ')';
                }
                if (trackInfo.length() > 0) {
                    trackInfo += ' ';
                }
                trackInfo += item.uri;
            }
        }
        return getString(R.string.listening_to, trackInfo);
    }

    /**
     * Records the request, then saves only if storage write permission is already granted (0 is
     * PERMISSION_GRANTED). Otherwise it shows a rationale dialog whose OK asks for the permission,
     * or asks directly; either way the answer reaches onRequestPermissionsResult under the same
     * request code, which reads pendingItemIndex, so these fields must stay set until then.
     */
    private void ensureStoragePermissionThenSave(final int requestCode, final int itemIndex) {
        boolean save = true;
        pendingRequestCode = requestCode;
        pendingItemIndex = itemIndex;
        if (ContextCompat.checkSelfPermission(this, "android.permission.WRITE_EXTERNAL_STORAGE") != 0) {
            save = false;
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, "android.permission.WRITE_EXTERNAL_STORAGE")) {
                showPermissionDialog(getString(R.string.file_save_permission_request),
                        new DialogInterface.OnClickListener() {
                            @Override
                            public final void onClick(final DialogInterface dialog, final int which) {
                                switch (which) {
                                    case DialogInterface.BUTTON_POSITIVE:
                                        ActivityCompat.requestPermissions(Podcast_1620301646_399b096c30.this,
                                                new String[]{"android.permission.WRITE_EXTERNAL_STORAGE"},
                                                pendingRequestCode);
                                        break;
                                    case DialogInterface.BUTTON_NEGATIVE:
                                    default:
                                        pendingRequestCode = -1;
                                        pendingItemIndex = -1;
                                        break;
                                }
                            }

                        },
                        new DialogInterface.OnCancelListener() {
                            @Override
                            public final void onCancel(final DialogInterface dialog) {
                                pendingRequestCode = -1;
                                pendingItemIndex = -1;
                            }
                        }
                );
            } else {
                ActivityCompat.requestPermissions(this,
                        new String[]{"android.permission.WRITE_EXTERNAL_STORAGE"}, requestCode);
            }
        }
        if (save) {
            // request codes 1-3 map to ringtone types 1, 2 and 4
            switch (requestCode) {
                case 1:
                    setAsRingtone(itemIndex, 1);
                    break;
                case 2:
                    setAsRingtone(itemIndex, 2);
                    break;
                case 3:
                    setAsRingtone(itemIndex, 4);
                    break;
            }
            // Cleared once the save has been started, so a later return from the settings screen
            // in onActivityResult finds nothing pending and does not repeat it.
            pendingRequestCode = -1;
            pendingItemIndex = -1;
        }
    }

    /**
     * Starts a full rebuild of the playlist: an empty playlist with the same key, item class and
     * modes is published as the manager's current playlist, then the manager's EXPAND intent
     * carries the resource array ids and the JSON file name and asks for a save once expanded. The
     * outcome arrives as PLAYLIST_EXPANDED or ERROR in PlaylistManagerReceiver, which also stops
     * the refresh progress started here.
     */
    private void expandPlaylist() {
        final Intent loadIntent = new Intent("com.LanmeRo.Best.Podcast_1620301646_399b096c30.PlaylistManager.action.EXPAND",
                null, getApplicationContext(), Podcast_1620301646_399b096c30_PlaylistManager.class);
        final Playlist.ExpandMode expandMode = Playlist.ExpandMode.MANUAL;
        final Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
        final Playlist.ShuffleMode shuffleMode = getShuffleMode();
        final String key = "Podcast_1620301646_399b096c30/podcast_playlist_6";
        final String playlistClassName = "com.LanmeRo.Best.Podcast_1620301646_399b096c30_Episode";
        final Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
        builder.key = key;
        builder.expandMode = expandMode;
        builder.shuffleMode = shuffleMode;
        builder.repeatMode = repeatMode;
        builder.itemClassName = playlistClassName;
        final Playlist emptyPlaylist = builder.build();
        // Published before startService, whose intent is handled later on the service's side, so
        // the manager already holds this empty list when the EXPAND intent is processed.
        Podcast_1620301646_399b096c30_PlaylistManager.setCurrentPlaylist(emptyPlaylist);
        loadIntent.putExtra("com.LanmeRo.Best.PlaylistManager.extra.FILES_RES_ID", R.array.Podcast_1620301646_399b096c30_track_files);
        loadIntent.putExtra("com.LanmeRo.Best.PlaylistManager.extra.TITLES_RES_ID", R.array.Podcast_1620301646_399b096c30_track_titles);
        loadIntent.putExtra("com.LanmeRo.Best.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Podcast_1620301646_399b096c30_track_descriptions);
        loadIntent.putExtra("com.LanmeRo.Best.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Podcast_1620301646_399b096c30_track_types);
        loadIntent.putExtra("com.LanmeRo.Best.PlaylistManager.extra.FILENAME", "Podcast_1620301646_399b096c30_playlist.json");
        loadIntent.putExtra("com.LanmeRo.Best.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(loadIntent);
        showRefreshProgress();
    }

    /**
     * Asks the manager to load the saved JSON playlist with an age limit in milliseconds: onCreate
     * passes 0 while track info is being restored and 24*60*60*1000 = 86,400,000 (one day)
     * otherwise, and onRestart passes the same day. A PLAYLIST_NOT_LOADED reply makes
     * PlaylistManagerReceiver call expandPlaylist instead.
     */
    private void loadPlaylist(final long maxAgeMillis) {
        final Intent loadIntent = new Intent("com.LanmeRo.Best.Podcast_1620301646_399b096c30.PlaylistManager.action.LOAD",
                null, this, Podcast_1620301646_399b096c30_PlaylistManager.class);
        loadIntent.putExtra("com.LanmeRo.Best.PlaylistManager.extra.FILENAME",
                "Podcast_1620301646_399b096c30_playlist.json");
        loadIntent.putExtra("com.LanmeRo.Best.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);
        startService(loadIntent);
    }

    /**
     * Puts the current playlist into the list, creating the adapter the first time and afterwards
     * swapping its playlist and cache, then restores the scroll position and consumes a pending
     * auto-play. It needs recyclerView, so a call before onCreate found it returns at once.
     */
    private void refreshEpisodeList() {
        if (recyclerView == null) {
            return;
        }
        if (recyclerView.getAdapter() == null) {
            // The activity serves as context, track-click listener and context-menu listener;
            // audioCacheService may still be null here, in which case cacheServiceConnection hands
            // the cache to the adapter later.
            recyclerView.setAdapter(new EpisodeListAdapter(this, this, this, playlist, audioCacheService, R.layout.podcast_list_row_podcast_1620301646_399b096c30));
        } else {
            final EpisodeListAdapter adapter = (EpisodeListAdapter) recyclerView.getAdapter();
            if (adapter != null) {
                adapter.setPlaylist(playlist);
                if (audioCacheService != null) {
                    adapter.setCache(audioCacheService);
                }
            }
        }
        // Run after the adapter has its data so the saved index refers to rows that exist.
        restoreScrollPosition();
        if (playlist != null && audioService != null) {
            // Auto-play runs only when the service is stopped, or paused on another playlist, so a
            // paused session on this same list is left for the user to resume. Example:
            // AutoPlayTrack 3 with the service paused on this list plays nothing, yet
            // autoPlayTrack still drops to -1.
            if (autoPlayTrack >= 0) {
                boolean isSamePlaylist = playlist.isSameAs(audioService.getPlaylist());
                if (audioService.isStopped() || (audioService.isPaused() && !isSamePlaylist)) {
                    playTrack(autoPlayTrack);
                }
                autoPlayTrack = -1;
                autoPlayPending = false;
            } else if (autoPlayPending) {
                boolean isSamePlaylist = playlist.isSameAs(audioService.getPlaylist());
                if (audioService.isStopped() || (audioService.isPaused() && !isSamePlaylist)) {
                    playTrack(0);
                }
                autoPlayPending = false;
            }
        }
    }

    /**
     * Returns SEQUENTIAL; expandPlaylist, onCreate and PlaylistManagerReceiver apply it to each
     * playlist they build or adopt, and the shuffle button reads it.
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
     * Scrolls to the row index saved by saveListPosition in the activity's private preferences
     * (mode 0), defaulting to the top row when none is stored.
     */
    private void restoreScrollPosition() {
        final SharedPreferences prefs = getPreferences(0);
        if (prefs != null) {
            final int firstVisibleItem = prefs.getInt("listIndex", 0);
            if (layoutManager != null) {
                layoutManager.scrollToPosition(firstVisibleItem);
            }
        }
    }

    /**
     * Stores the first fully visible row, plus the playlist's playback state name and current
     * index when there is a playlist, with a synchronous commit. NO_POSITION, returned when no row
     * is fully visible, is stored as 0. Called from onPause and before a refresh, so
     * restoreScrollPosition can put the list back after it is rebuilt.
     */
    private void saveListPosition() {
        if (layoutManager != null) {
            int firstVisibleItem = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (firstVisibleItem == RecyclerView.NO_POSITION) {
                firstVisibleItem = 0;
            }
            final SharedPreferences prefs = getPreferences(0);
            if (prefs != null) {
                final SharedPreferences.Editor edit = prefs.edit();
                if (edit != null) {
                    edit.putInt("listIndex", firstVisibleItem);
                    if (playlist != null) {
                        edit.putString("playerState", playlist.playbackState.name());
                        edit.putInt("currentTrack", playlist.getCurrentIndex());
                    }
                    edit.commit();
                }
            }
        }
    }

    /**
     * Applies a repeat mode to the service and the local playlist, stores its name under
     * REPEAT_MODE in the named shared preferences file, and shows toastMsg when it is non-empty.
     * The options-menu items pass null and change the mode silently; the repeat button passes a
     * message.
     */
    private void setRepeatMode(final Playlist.RepeatMode mode, final String toastMsg) {
        if (audioService != null) {
            audioService.setRepeatMode(mode);
        }
        if (playlist != null) {
            playlist.repeatMode = mode;
        }
        final SharedPreferences prefs = getSharedPreferences("com.LanmeRo.Best.SoundBoardActivity", 0);
        if (prefs != null) {
            final SharedPreferences.Editor edit = prefs.edit();
            if (edit != null) {
                edit.putString("REPEAT_MODE", mode.name());
                edit.commit();
            }
        }
        if (toastMsg != null && toastMsg.length() > 0) {
            if (toastMsg != null && toastMsg.length() > 0) {
                if (toast == null) {
                    toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
                }
                if (toast != null) {
                    toast.setText(toastMsg);
                    toast.show();
                }
            }
        }
    }

    /**
     * False unless both the service and the playlist exist and the playlist isSameAs the
     * service's; this gates AudioServiceReceiver and chooses between service commands and local
     * cursor moves for prev and next.
     */
    private boolean isPlayingThisPlaylist() {
        boolean playing = false;
        if (audioService != null && playlist != null) {
            playing = playlist.isSameAs(audioService.getPlaylist());
        }
        return playing;
    }

    /**
     * Settings.System.canWrite exists from API 23 (M), where writing system settings needs a grant
     * the user gives on a system screen; below that no runtime check is made and it returns true.
     */
    private boolean canWriteSettings() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            return Settings.System.canWrite(this);
        }
        return true;
    }

    /**
     * True only in the MEDIA_MOUNTED state; a read-only mount reports MEDIA_MOUNTED_READ_ONLY and
     * counts as not mounted.
     */
    private static boolean isExternalStorageMounted() {
        return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
    }

    /**
     * Static so the background sync task can call it with the activity; false when the cache
     * service is unbound or the name is null or empty, otherwise it maps the cache file name to a
     * path through the cache service and checks that the file exists.
     */
    private static boolean isFileCached(final Podcast_1620301646_399b096c30 activity, final String filePath) {
        final AudioCacheService cacheService = activity.audioCacheService;
        return cacheService != null
                && filePath != null && filePath.length() > 0
                && (new File(cacheService.getFilePath(filePath)).exists());
    }

    /**
     * Creates a new PlaylistCacheSyncTask on each call, since one AsyncTask runs only once, and
     * starts it with execute(), which queues it on AsyncTask's default serial executor. Called
     * when either service connects and when a cache file finishes loading.
     */
    static void startCacheSyncTask(final Podcast_1620301646_399b096c30 context) {
        context.cacheSyncTask = context.new PlaylistCacheSyncTask();
        if (context.cacheSyncTask != null) {
            context.cacheSyncTask.execute();
        }
    }

    /**
     * If the refresh item exists, its action view is expanded to show progress and refreshing is
     * cleared; otherwise refreshing is set so onCreateOptionsMenu starts the progress once the
     * item exists. Example: expandPlaylist run from a PLAYLIST_NOT_LOADED broadcast before the
     * menu is built sets refreshing, and the later menu build calls this again with the item in
     * place.
     */
    private void showRefreshProgress() {
        boolean start = true;
        if (refreshMenuItem != null) {
            start = false;
            android.support.v4.view.MenuItemCompat.expandActionView(refreshMenuItem);
        }
        refreshing = start;
    }

    /**
     * Collapses the refresh action view when present and clears refreshing in every case, so a
     * saved state does not restart the progress after recreation.
     */
    private void hideRefreshProgress() {
        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.collapseActionView(refreshMenuItem);
        }
        refreshing = false;
    }

    /**
     * Both buttons share one click listener, which tells them apart by its which argument; the
     * cancel listener covers dismissal without a button, such as a back press.
     */
    private void showPermissionDialog(final String message,
                                      final DialogInterface.OnClickListener listener,
                                      final DialogInterface.OnCancelListener cancelListener) {
        new android.support.v7.app.AlertDialog.Builder(this)
                .setMessage(message)
                .setPositiveButton(android.R.string.ok, listener)
                .setNegativeButton(android.R.string.cancel, listener)
                .setOnCancelListener(cancelListener)
                .create()
                .show();
    }

    /**
     * True when the device reports a phone type, and also when no TelephonyManager is returned;
     * setAsRingtone uses it to refuse ringtones (type 1) on devices without telephony.
     */
    private boolean hasPhoneService() {
        final TelephonyManager tm = (TelephonyManager) getSystemService(TELEPHONY_SERVICE);
        return tm == null || tm.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
    }

    /**
     * Sets the playlist cursor and reads the item through the adapter; when both an item and the
     * service exist, hands the playlist to the service and sends its play action for this index,
     * binding to it if not yet bound. Non-negative saved download progress goes along as SEEK_TO.
     * Without a service or item nothing is sent.
     */
    private void playTrack(final int index) {
        if (playlist != null) {
            playlist.setCurrentIndex(index);
        }
        final EpisodeListAdapter adapter = (EpisodeListAdapter) recyclerView.getAdapter();
        AudioItem item = null;
        if (adapter != null) {
            item = adapter.getItem(index);
        }
        if (item != null) {
            if (audioService != null) {
                audioService.setPlaylist(playlist);
                audioService.playerType = 2;
                audioService.setActive(true);
                final Intent newIntent = new Intent(audioService.getPlayAction(), null,
                        this, audioService.getClass());
                newIntent.putExtra("com.LanmeRo.Best.extra.TRACK_INDEX", index);
                if (audioCacheService != null) {
                    final int startFrom = audioCacheService.getProgress(item.uri);
                    if (startFrom >= 0) {
                        newIntent.putExtra("com.LanmeRo.Best.extra.SEEK_TO", startFrom);
                    }
                }
                startService(newIntent);
                // Dropped so setStatusText looks up the title view again.
                trackTitleView = null;
                if (!serviceBound) {
                    serviceBinding = true;
                    bindService(newIntent, audioServiceConnection, BIND_AUTO_CREATE);
                }
            }
        }
    }

    /**
     * Checks in order: external storage mounted, a playlist exists, the index is valid and gives
     * an item, the item is not a live stream, and a phone exists when the type is ringtone (1).
     * The first failed check shows a long toast and stops; otherwise SetRingtoneService gets the
     * item, the playlist folder and the type.
     */
    private void setAsRingtone(final int selectedIndex, final int type) {
        boolean canSet = true;
        if (!isExternalStorageMounted()) {
            canSet = false;
            Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getRingtoneTypeName(type)), Toast.LENGTH_LONG).show();
        }
        if (canSet && playlist != null) {
            AudioItem item = null;
            if (playlist.isValidIndex(selectedIndex)) {
                item = playlist.getItem(selectedIndex);
            }
            if (canSet && item != null) {
                if (item.type.isLiveStream()) {
                    canSet = false;
                    Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getRingtoneTypeName(type)), Toast.LENGTH_LONG).show();
                } else if (canSet && !hasPhoneService() && type == 1) {
                    canSet = false;
                    Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                } else if (canSet) {
                    final Intent intent = new Intent(this, SetRingtoneService.class);
                    intent.putExtra("com.LanmeRo.Best.SetRingtoneService.AUDIO_ITEM", item);
                    intent.putExtra("com.LanmeRo.Best.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                    intent.putExtra("com.LanmeRo.Best.SetRingtoneService.RINGTONE_TYPE", type);
                    startService(intent);
                }
            } else if (canSet) {
                canSet = false;
                Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
            }
        } else if (canSet) {
            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Maps types 1, 2 and 4 to the ringtone, notification and alarm sound labels used in the error
     * toasts; any other value throws IllegalArgumentException.
     */
    private String getRingtoneTypeName(final int type) {
        final int resId;
        switch (type) {
            case 1:
                resId = R.string.ringtone;
                break;
            case 2:
                resId = R.string.notification_sound;
                break;
            case 4:
                resId = R.string.alarm_sound;
                break;
            default:
                throw new IllegalArgumentException("Invalid type: " + type);
        }
        return getString(resId);
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Podcast_1620301646_399b096c30_activity_title);
    }

    /**
     * Lowercases "Podcast" and appends a suffix, giving "podcast_event".
     */
    private static String getAnalyticsEventName() {
        return "Podcast".toLowerCase() + "_event";
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Podcast";
    }

    /**
     * Reads the parent classes from a string array resource.
     */
    @Override
    public String[] getParentClassNamesArray() {
        return getResources().getStringArray(R.array.activity_000_classes);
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
        // Delegates to the shared static helper with the "material" argument.
        return parentChecker.isReachable(this, "material");
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    /**
     * The views this class later finds by id come from this layout; onCreate uses the recycler
     * view without a null check, so the layout must contain it.
     */
    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    /**
     * Overrides without calling super, so any superclass handling of the leave hint does not run.
     */
    @Override
    protected void onUserLeaveHint() {
    }

    @Override
    public void onActivityResult(final int requestCode, final int resultCode, final Intent data) {
        // 50: returning from the system "modify system settings" screen
        if (requestCode == 50) {
            // With the grant now present and a request still pending, continues to the storage
            // permission step with the same code and index; if the user came back without
            // granting, the request is dropped.
            if (canWriteSettings()) {
                if (pendingRequestCode != -1 && pendingItemIndex != -1) {
                    ensureStoragePermissionThenSave(pendingRequestCode, pendingItemIndex);
                }
            } else {
                pendingRequestCode = -1;
                pendingItemIndex = -1;
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    /**
     * Handles the transport buttons. Play hands the playlist to the service and sends play for the
     * current index, or 0 without a playlist. Prev and next go to the service when it plays this
     * playlist, otherwise they move the local cursor and redraw the rows. Commands that need the
     * service do nothing before it is bound.
     */
    @Override
    public void onClick(final View view) {
        if (view != null) {
            final int id = view.getId();
            if (id == R.id.play) {
                if (audioService != null) {
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 2;
                    final Intent newIntent = new Intent(audioService.getPlayAction(), null,
                            this, audioService.getClass());
                    newIntent.putExtra("com.LanmeRo.Best.extra.TRACK_INDEX",
                            playlist != null ? playlist.getCurrentIndex() : 0);
                    newIntent.putExtra("com.LanmeRo.Best.extra.PLAYER_TYPE", 2);
                    startService(newIntent);
                    getAnalyticsEventName();
                    getActivityTitleForAnalytics();
                }
            } else if (id == R.id.pause) {
                if (audioService != null) {
                    startService(new Intent(audioService.getPauseAction(), null,
                            this, audioService.getClass()));
                }
            } else if (id == R.id.stop) {
                if (audioService != null) {
                    startService(new Intent(audioService.getStopAction(), null,
                            this, audioService.getClass()));
                }
            } else if (id == R.id.prev) {
                if (isPlayingThisPlaylist()) {
                    startService(new Intent(audioService.getPreviousAction(), null,
                            this, audioService.getClass()));
                } else if (playlist != null) {
                    playlist.previous();
                    final RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            } else if (id == R.id.next) {
                if (isPlayingThisPlaylist()) {
                    startService(new Intent(audioService.getNextAction(), null,
                            this, audioService.getClass()));
                } else if (playlist != null) {
                    playlist.advance(Playlist.AdvanceReason.MANUAL);
                    final RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            } else if (id == R.id.indicator_shuffle) {
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                String toastMessage = null;
                if (shuffleMode == Playlist.ShuffleMode.SEQUENTIAL) {
                    shuffleMode = Playlist.ShuffleMode.SHUFFLE;
                    toastMessage = getString(R.string.audio_shuffle_is_on);
                } else {
                    shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
                    toastMessage = getString(R.string.audio_shuffle_is_off);
                }
            } else if (id == R.id.indicator_repeat) {
                // A missing playlist or repeat mode counts as OFF, so presses cycle OFF,
                // ONE_TRACK, ALL_TRACKS and back to OFF, starting with ONE_TRACK.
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
                    default:
                        break;
                }
            }
        }
    }

    /**
     * Negative indexes are ignored. Otherwise the episode screen opens at this track: the playlist
     * is published as the manager's static current playlist, CLEAR_TOP brings back an episode
     * screen already in the task instead of stacking another, and the launch goes through
     * AdManager.showInterstitial wrapped in an ActivityLauncher rather than a direct
     * startActivity.
     */
    @Override
    public void onTrackClick(final int trackIndex) {
        if (trackIndex < 0) {
            return;
        }
        final Intent trackIntent = new Intent(this, Podcast_1620301646_399b096c30_Episode.class);
        trackIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        trackIntent.putExtra("TRACK_INDEX", trackIndex);
        Podcast_1620301646_399b096c30_PlaylistManager.setCurrentPlaylist(playlist);
        AdManager.showInterstitial(this, new ActivityLauncher(this, trackIntent));
    }

    /**
     * Builds the menu only for a valid index. Items that are remote, not local and not available
     * in the cache get download, download-and-play, cancel and stream entries; other items get
     * play and delete entries; both kinds get pause, stop and rewind for the right states. These
     * cache-based entries need the cache service, while share and track info do not.
     */
    @Override
    public void populateContextMenu(final ContextMenu menu, final int menuItemIndex) {
        // menu group ids select the action, item ids carry the track index
        if (playlist != null && playlist.isValidIndex(menuItemIndex)) {
            final AudioItem item = playlist.getItem(menuItemIndex);
            if (item != null) {
                menu.setHeaderTitle(item.title);
            } else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }
            if (audioCacheService != null) {
                boolean isActiveTrack;
                // The first branch covers items only reachable over the network; each of its
                // entries depends on the cache state the cache service reports for the uri.
                if (item != null && item.isRemote() && !item.isLocal() && !audioCacheService.isAvailable(item.uri)) {
                    if (downloadEnabled) {
                        boolean downloadable = false;
                        if (audioCacheService != null) {
                            CacheItem.CacheState state = audioCacheService.getStatus(item.uri);
                            // Downloadable only when the uri is not queued, downloading,
                            // downloaded or playing; download-and-play is further hidden while the
                            // uri is streaming.
                            if (state != CacheItem.CacheState.QUEUED
                                    && state != CacheItem.CacheState.DOWNLOADING
                                    && state != CacheItem.CacheState.DOWNLOADED
                                    && state != CacheItem.CacheState.PLAYING) {
                                downloadable = true;
                            }
                        }
                        if (downloadable) {
                            if (audioCacheService.getStatus(item.uri) != CacheItem.CacheState.STREAMING) {
                                menu.add(11, menuItemIndex, 0, R.string.audio_context_menu_download_and_play);
                            }
                            menu.add(12, menuItemIndex, 0, R.string.audio_context_menu_download);
                        }
                    }
                    if (audioCacheService != null) {
                        CacheItem.CacheState state = audioCacheService.getStatus(item.uri);
                        boolean downloading = (state == CacheItem.CacheState.DOWNLOADING);
                        if (downloading) {
                            menu.add(13, menuItemIndex, 0, R.string.audio_context_menu_cancel_download);
                        }
                    }
                    boolean streamingAllowed = false;
                    if (audioCacheService != null) {
                        CacheItem.CacheState state = audioCacheService.getStatus(item.uri);
                        // Stream is offered unless the uri is streaming, downloading, downloaded
                        // or playing.
                        if (state != CacheItem.CacheState.STREAMING
                                && state != CacheItem.CacheState.DOWNLOADING
                                && state != CacheItem.CacheState.DOWNLOADED
                                && state != CacheItem.CacheState.PLAYING) {
                            streamingAllowed = true;
                        }
                    }
                    if (streamingAllowed) {
                        menu.add(14, menuItemIndex, 0, R.string.audio_context_menu_stream);
                    }
                    // The row is the active track only when the service holds this playlist and
                    // the row is its current index; pause then needs the service playing, and stop
                    // needs it playing or paused.
                    isActiveTrack = audioService != null && playlist.isSameAs(audioService.getPlaylist())
                            && playlist.isCurrentIndex(menuItemIndex);
                    if (isActiveTrack && audioService.isPlaying()) {
                        menu.add(16, menuItemIndex, 0, R.string.audio_context_menu_pause);
                    }
                    // Rewind appears for the active track once the service position is past 0, and
                    // for other tracks once the cache holds saved progress above 0.
                    if (isActiveTrack && (audioService.isPlaying() || audioService.isPaused())) {
                        menu.add(17, menuItemIndex, 0, R.string.audio_context_menu_stop);
                        if (audioService != null && audioService.getPosition() > 0) {
                            menu.add(18, menuItemIndex, 0, R.string.audio_context_menu_rewind);
                        }
                    } else if (audioCacheService.getProgress(item.uri) > 0) {
                        menu.add(18, menuItemIndex, 0, R.string.audio_context_menu_rewind);
                    }
                } else {
                    isActiveTrack = audioService != null && playlist.isSameAs(audioService.getPlaylist())
                            && playlist.isCurrentIndex(menuItemIndex);
                    // Here the state comes from the playlist's playbackState, which
                    // syncPlaylistWithService copies from the service, rather than from the
                    // service itself. Play is hidden only for the active track while Playing;
                    // pause shows while Playing or Preparing, and stop in any state but Stopped.
                    AudioService.PlaybackState state = playlist.playbackState;
                    if (!isActiveTrack || state != AudioService.PlaybackState.Playing) {
                        menu.add(15, menuItemIndex, 0, R.string.audio_context_menu_play);
                    }
                    if (isActiveTrack) {
                        if (state == AudioService.PlaybackState.Playing || state == AudioService.PlaybackState.Preparing) {
                            menu.add(16, menuItemIndex, 0, R.string.audio_context_menu_pause);
                        }
                        if (state != AudioService.PlaybackState.Stopped) {
                            menu.add(17, menuItemIndex, 0, R.string.audio_context_menu_stop);
                        }
                        if (audioService != null && audioService.getPosition() > 0) {
                            menu.add(18, menuItemIndex, 0, R.string.audio_context_menu_rewind);
                        }
                    } else if (audioCacheService.getProgress(item.uri) > 0) {
                        menu.add(18, menuItemIndex, 0, R.string.audio_context_menu_rewind);
                    }
                    // Delete is offered only when the cache reports the uri available.
                    if (item != null && audioCacheService.isAvailable(item.uri)) {
                        menu.add(19, menuItemIndex, 0, R.string.audio_context_menu_delete);
                    }
                }
            }
            if (showShareItem) {
                menu.add(4, menuItemIndex, 0, R.string.audio_context_menu_share);
            }
            // Track info (group 6) is added for every valid index, with or without the cache
            // service.
            menu.add(6, menuItemIndex, 0, R.string.audio_context_menu_track_info);
        }
    }

    /**
     * Dispatches on the group id set by populateContextMenu, reading the track index from the item
     * id. Groups 1 to 3 pass a write-settings check, then the storage step, using the group number
     * as request code; unknown groups go to the superclass.
     */
    @Override
    public boolean onContextItemSelected(final MenuItem item) {
        boolean processed = true;
        // Item ids carry the track index. -1 marks an item not built by populateContextMenu, and
        // it goes to the superclass.
        final int selectedIndex = item.getItemId();
        if (selectedIndex != -1) {
            final int groupId = item.getGroupId();
            // Group 6 shows the progress dialog; its onPrepareDialog starts the fetch for
            // pendingTrackItem.
            if (groupId == 6) {
                if (playlist != null) {
                    final AudioItem audioItem = playlist.getItem(selectedIndex);
                    if (audioItem != null) {
                        pendingTrackItem = audioItem;
                        showDialog(3);
                    }
                }
            } else if (groupId == 1) {
                // When system settings cannot be written yet, the request detours through the
                // system settings screen and resumes in onActivityResult; otherwise it goes
                // straight to the storage permission step.
                if (canSetRingtone) {
                    if (!canWriteSettings()) {
                        requestSettingsPermission(1, selectedIndex);
                    } else {
                        ensureStoragePermissionThenSave(1, selectedIndex);
                    }
                }
            } else if (groupId == 2) {
                if (canSetNotification) {
                    if (!canWriteSettings()) {
                        requestSettingsPermission(2, selectedIndex);
                    } else {
                        ensureStoragePermissionThenSave(2, selectedIndex);
                    }
                }
            } else if (groupId == 3) {
                if (canSetAlarm) {
                    if (!canWriteSettings()) {
                        requestSettingsPermission(3, selectedIndex);
                    } else {
                        ensureStoragePermissionThenSave(3, selectedIndex);
                    }
                }
            } else if (groupId == 4) {
                // Shares describeTrack's text as plain text, or a listening_to line with the app
                // name when that text is empty; a missing playlist or item shows a toast and sends
                // nothing.
                if (showShareItem) {
                    Intent sendIntent = null;
                    if (playlist != null) {
                        final AudioItem audioItem = playlist.getItem(selectedIndex);
                        if (audioItem != null) {
                            String trackInfo = describeTrack(audioItem);
                            if (trackInfo.length() == 0) {
                                final String appName = ResourceHelper.getAppName(this, toolbarColor);
                                trackInfo = getString(R.string.listening_to, appName);
                            }
                            sendIntent = new Intent(Intent.ACTION_SEND);
                            sendIntent.setType("text/plain");
                            sendIntent.putExtra(Intent.EXTRA_TEXT, trackInfo);
                        } else {
                            Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                        }
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                    if (sendIntent != null) {
                        startActivity(sendIntent);
                    }
                }
            } else if (groupId == 11) {
                // Group 11 downloads and then plays, skipping live streams and non-remote items.
                // The PendingIntent goes to the bound cache service through enqueueDownload or,
                // when the cache is unbound, in a DOWNLOAD intent with AUTOPLAY true that starts
                // the cache service.
                if (playlist != null) {
                    final AudioItem audioItem = playlist.getItem(selectedIndex);
                    if (audioItem != null && audioItem.isRemote()) {
                        if (!audioItem.type.isLiveStream()) {
                            // A fresh request code keeps this PendingIntent from matching one made
                            // for another track.
                            final int requestCode = RequestCodes.next();
                            final PendingIntent pendingIntent = createPlaylistPendingIntent(this, playlist, selectedIndex, audioItem.title, requestCode);
                            if (pendingIntent != null) {
                                if (audioCacheService != null) {
                                    audioCacheService.enqueueDownload(audioItem.uri, false, true, pendingIntent);
                                } else {
                                    final Intent downloadIntent = new Intent("com.LanmeRo.Best.AudioCache.action.DOWNLOAD",
                                            null, getApplicationContext(), AudioCacheService.class);
                                    downloadIntent.putExtra("com.LanmeRo.Best.extra.FROM_URI", audioItem.uri);
                                    downloadIntent.putExtra("com.LanmeRo.Best.extra.AUTOPLAY", true);
                                    downloadIntent.putExtra("com.LanmeRo.Best.extra.AUTOPLAY_INTENT", pendingIntent);
                                    startService(downloadIntent);
                                }
                                getAnalyticsEventName();
                                getActivityTitleForAnalytics();
                            } else {
                                Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                            }
                        }
                    }
                }
            } else if (groupId == 12) {
                // Group 12 downloads without playing, through the bound cache service or a
                // DOWNLOAD intent with AUTOPLAY false when it is unbound.
                if (playlist != null) {
                    final AudioItem audioItem = playlist.getItem(selectedIndex);
                    if (audioItem != null && audioItem.isRemote()) {
                        if (!audioItem.type.isLiveStream()) {
                            if (audioCacheService == null) {
                                final Intent downloadIntent = new Intent("com.LanmeRo.Best.AudioCache.action.DOWNLOAD",
                                        null, getApplicationContext(), AudioCacheService.class);
                                downloadIntent.putExtra("com.LanmeRo.Best.extra.FROM_URI", audioItem.uri);
                                downloadIntent.putExtra("com.LanmeRo.Best.extra.AUTOPLAY", false);
                                startService(downloadIntent);
                            } else {
                                audioCacheService.startDownload(audioItem.uri, false);
                            }
                        }
                    }
                }
            } else if (groupId == 14 || groupId == 15) {
                // Streaming (14) and playing (15) both go through playTrack, which passes any
                // saved progress as the seek point.
                playTrack(selectedIndex);
                getAnalyticsEventName();
                getActivityTitleForAnalytics();
            } else if (groupId == 13) {
                if (playlist != null && audioCacheService != null) {
                    final AudioItem audioItem = playlist.getItem(selectedIndex);
                    if (audioItem != null) {
                        audioCacheService.cancelDownload(audioItem.uri);
                    }
                }
            } else if (groupId == 16) {
                // Pause and stop act only when the row is the service's current track on this same
                // playlist, so a menu opened for another row does nothing.
                if (audioService != null && playlist != null && playlist.isSameAs(audioService.getPlaylist())
                        && playlist.isCurrentIndex(selectedIndex)) {
                    audioService.playerType = 2;
                    audioService.setActive(true);
                    final Intent pauseIntent = new Intent(audioService.getPauseAction(),
                            null, this, audioService.getClass());
                    startService(pauseIntent);
                }
            } else if (groupId == 17) {
                if (audioService != null && playlist != null && playlist.isSameAs(audioService.getPlaylist())
                        && playlist.isCurrentIndex(selectedIndex)) {
                    audioService.playerType = 2;
                    audioService.setActive(true);
                    final Intent stopIntent = new Intent(audioService.getStopAction(),
                            null, this, audioService.getClass());
                    startService(stopIntent);
                }
            } else if (groupId == 18) {
                // Rewind seeks the service to 0 when the row is its current track, and resets the
                // cache's saved progress to 0 in either case when the cache is bound, so
                // playTrack's next SEEK_TO is 0; rows redraw only if something changed.
                if (audioService != null && playlist != null) {
                    boolean updateUI = false;
                    if (playlist.isSameAs(audioService.getPlaylist())
                            && playlist.isCurrentIndex(selectedIndex)) {
                        audioService.playerType = 2;
                        audioService.setActive(true);
                        audioService.seekTo(0);
                        if (audioCacheService != null) {
                            audioCacheService.setProgress(playlist.getUri(selectedIndex), 0);
                        }
                        updateUI = true;
                    } else if (audioCacheService != null) {
                        audioCacheService.setProgress(playlist.getUri(selectedIndex), 0);
                        updateUI = true;
                    }
                    if (updateUI) {
                        final RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    }
                }
            } else if (groupId == 19) {
                // Delete goes through the bound cache service, or as a DELETE intent that starts
                // it when unbound.
                if (playlist != null) {
                    final AudioItem audioItem = playlist.getItem(selectedIndex);
                    if (audioItem != null) {
                        if (audioCacheService == null) {
                            final Intent deleteIntent = new Intent("com.LanmeRo.Best.AudioCache.action.DELETE",
                                    null, getApplicationContext(), AudioCacheService.class);
                            deleteIntent.putExtra("com.LanmeRo.Best.extra.FROM_URI", audioItem.uri);
                            startService(deleteIntent);
                        } else {
                            audioCacheService.deleteCache(audioItem.uri);
                        }
                    }
                }
            } else {
                processed = super.onContextItemSelected(item);
            }
        } else {
            processed = super.onContextItemSelected(item);
        }
        return processed;
    }

    /**
     * Sets up the list, restores saved state, then picks the playlist source. When the manager is
     * idle, an expandable playlist is requested with loadPlaylist and arrives later by broadcast;
     * otherwise the playlist is built from the resource arrays and shown at once. When the manager
     * is busy, its result is left to arrive by broadcast and only the refresh state is set.
     */
    @Override
    public void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        localBroadcastManager = LocalBroadcastManager.getInstance(this);
        setToolbarTitle(R.string.Podcast_1620301646_399b096c30_activity_title);
        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);
        if (toolbarColor == -1) {
            toolbarColor = ResourceHelper.getThemeColor(this);
        }
        boolean restoringTrackInfo;
        if (savedInstanceState != null) {
            // Track info counts as being restored when the dialog was showing or a fetch was
            // pending; this selects the zero age limit for the load below.
            restoringTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            showingTrackInfo = restoringTrackInfo;
            // The keys match those written in onSaveInstanceState, including the spelling
            // "LastBad7Html".
            lastBadHtml = savedInstanceState.getString("LastBad7Html");
            pendingTrackItem = savedInstanceState.getParcelable("GettingTrackInfo");
            if (pendingTrackItem != null) {
                restoringTrackInfo = true;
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
            refreshing = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needsRefresh = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        } else {
            restoringTrackInfo = false;
        }
        final Intent receivedIntent = getIntent();
        if (receivedIntent != null) {
            // -1 when the extra is absent, meaning no auto-play.
            autoPlayTrack = receivedIntent.getIntExtra("AutoPlayTrack", -1);
            receivedIntent.getBooleanExtra("fromNotification", false);
        }
        autoPlayPending = false;
        if (!Podcast_1620301646_399b096c30_PlaylistManager.isLoadingOrExpanding(this)) {
            final int trackTypeResID = R.array.Podcast_1620301646_399b096c30_track_types;
            final int fileResID = R.array.Podcast_1620301646_399b096c30_track_files;
            // Decided from the track types and files arrays; true sends the playlist through the
            // manager and keeps the refresh item in the menu.
            playlistExpandable = Playlist.isExpandable(this, trackTypeResID, fileResID);
            if (playlistExpandable) {
                needsRefresh = true;
                // 0 when track info is showing or being restored, else 24*60*60*1000 = 86,400,000
                // ms, one day.
                loadPlaylist(showingTrackInfo || restoringTrackInfo ? 0 : 24 * 60 * 60 * 1000L);
            } else {
                final int titleResId = R.array.Podcast_1620301646_399b096c30_track_titles;
                final int descResId = R.array.Podcast_1620301646_399b096c30_track_descriptions;
                final String key = "Podcast_1620301646_399b096c30/podcast_playlist_6";
                final String playlistClassName = "com.LanmeRo.Best.Podcast_1620301646_399b096c30_Episode";
                final Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
                builder.key = key;
                // withResources returns the builder that takes the files, titles, descriptions and
                // types arrays; the key, item class and modes match those expandPlaylist uses.
                final Playlist.PlaylistBuilder resourceBuilder = builder.withResources(this, fileResID, titleResId, descResId, trackTypeResID);
                resourceBuilder.expandMode = Playlist.ExpandMode.MANUAL;
                resourceBuilder.shuffleMode = getShuffleMode();
                resourceBuilder.repeatMode = Playlist.RepeatMode.OFF;
                resourceBuilder.itemClassName = playlistClassName;
                playlist = resourceBuilder.build();
                refreshEpisodeList();
            }
        } else {
            // Only a fresh start recomputes these; after recreation the saved values read above
            // stand.
            if (savedInstanceState == null) {
                final int trackTypesResID = R.array.Podcast_1620301646_399b096c30_track_types;
                final int fileResID = R.array.Podcast_1620301646_399b096c30_track_files;
                playlistExpandable = Playlist.isExpandable(this, trackTypesResID, fileResID);
                needsRefresh = playlistExpandable;
            }
            // Shows progress if an expansion is still running, for instance one begun before a
            // rotation.
            if (Podcast_1620301646_399b096c30_PlaylistManager.isExpanding(this)) {
                showRefreshProgress();
            }
        }
        // Hardware volume keys adjust the music stream while this activity is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);
        AdManager.loadBanner(this, (LinearLayout) findViewById(R.id.contentAdLayout));
        final Display display = ((WindowManager) getSystemService(WINDOW_SERVICE)).getDefaultDisplay();
        if (display != null) {
            displayRotation = display.getRotation();
        }
    }

    /**
     * Managed dialogs: onCreateDialog runs once per id until removeDialog, while onPrepareDialog
     * runs on every showDialog, so removing dialog 3 after each fetch makes the next request build
     * it afresh. Cancelling dialog 3 cancels a running fetch and drops the pending item; with no
     * running task the cancel only dismisses it.
     */
    @Override
    protected Dialog onCreateDialog(final int id) {
        Dialog dialog = null;
        // 3: progress while track info is fetched, 2: track info
        switch (id) {
            case 3:
                final ProgressDialog progressDialog = new ProgressDialog(this);
                dialog = progressDialog;
                progressDialog.setMessage(getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(final DialogInterface dialog) {
                        if (trackInfoTask != null) {
                            trackInfoTask.cancel(true);
                            trackInfoTask = null;
                            pendingTrackItem = null;
                            removeDialog(3);
                        }
                    }
                });
                break;
            case 2:
                // A new view is inflated whenever dialog 2 is rebuilt, and onPrepareDialog fills
                // it.
                trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
                dialog = new android.support.v7.app.AlertDialog.Builder(this)
                        .setCancelable(true)
                        .setView(trackInfoView)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                            @Override
                            public final void onClick(final DialogInterface dialog, final int which) {
                                showingTrackInfo = false;
                            }
                        })
                        .setOnCancelListener(new DialogInterface.OnCancelListener() {
                            @Override
                            public final void onCancel(final DialogInterface dialog) {
                                showingTrackInfo = false;
                            }
                        })
                        .create();
                break;
            default:
                dialog = super.onCreateDialog(id);
                break;
        }
        return dialog;
    }

    /**
     * Share is shown as an action with an icon (2 is SHOW_AS_ACTION_ALWAYS) or removed. The
     * refresh item stays and is remembered only when needsRefresh, and a refresh that started
     * before the menu existed begins its progress here.
     */
    @Override
    public boolean onCreateOptionsMenu(final Menu menu) {
        final MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.podcast_list_options_menu, menu);
        if (showShareOption) {
            final MenuItem shareItem = menu.findItem(R.id.share);
            if (shareItem != null) {
                shareItem.setShowAsAction(2);
                if (shareItem != null) {
                    shareItem.setShowAsAction(2);
                    shareItem.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        } else {
            menu.removeItem(R.id.share);
        }
        if (needsRefresh) {
            refreshMenuItem = menu.findItem(R.id.refresh);
            if (refreshing) {
                showRefreshProgress();
            }
        } else {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }
        return super.onCreateOptionsMenu(inflater, menu, true);
    }

    /**
     * Loads the banner into the same container onCreate uses, after the superclass's delayed ad
     * load.
     */
    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        AdManager.loadBanner(this, (LinearLayout) findViewById(R.id.contentAdLayout));
    }

    /**
     * Cancels a running info fetch and drops the pending item and the service reference; unbinding
     * happens in onStop.
     */
    @Override
    public void onDestroy() {
        if (trackInfoTask != null) {
            trackInfoTask.cancel(true);
            trackInfoTask = null;
        }
        pendingTrackItem = null;
        audioService = null;
        super.onDestroy();
    }

    /**
     * Repeat entries change the mode silently, but only with a playlist; repeat entries without a
     * playlist, shuffle entries and unknown ids fall through to the superclass.
     */
    @Override
    public boolean onOptionsItemSelected(final MenuItem item) {
        boolean processed = true;
        final int id = item.getItemId();
        if (id == R.id.repeat_mode_off) {
            if (playlist != null) {
                setRepeatMode(Playlist.RepeatMode.OFF, null);
            } else {
                processed = false;
            }
        } else if (id == R.id.repeat_mode_single) {
            if (playlist != null) {
                setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
            } else {
                processed = false;
            }
        } else if (id == R.id.repeat_mode_all) {
            if (playlist != null) {
                setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
            } else {
                processed = false;
            }
        } else if (id == R.id.shuffle_mode_on) {
            final Playlist.ShuffleMode shuffleMode = Playlist.ShuffleMode.SHUFFLE;
            processed = false;
        } else if (id == R.id.shuffle_mode_off) {
            final Playlist.ShuffleMode shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
            processed = false;
        } else if (id == R.id.goto_current_track) {
            // Opens the episode screen at the playlist's current index only when the service plays
            // this playlist and an index is set, the same rule onPrepareOptionsMenu uses for the
            // item's visibility.
            boolean playingThisPlaylist = false;
            int currentTrack = -1;
            if (playlist != null && audioService != null) {
                playingThisPlaylist = playlist.isSameAs(audioService.getPlaylist());
                currentTrack = playlist.getCurrentIndex();
            }
            boolean canGoToTrack = true;
            if (!playingThisPlaylist || currentTrack == -1) {
                canGoToTrack = false;
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
            }
            if (canGoToTrack) {
                final Intent trackIntent = new Intent(this, Podcast_1620301646_399b096c30_Episode.class);
                trackIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                trackIntent.putExtra("TRACK_INDEX", currentTrack);
                Podcast_1620301646_399b096c30_PlaylistManager.setCurrentPlaylist(playlist);
                startActivity(trackIntent);
            }
        } else if (id == R.id.share) {
            // Share text prefers the service's now-playing text wrapped in listening_to, followed
            // by the current item's uri, treating empty or "no track" text as missing. Without a
            // service track it describes the playlist's current item; empty text falls back to
            // listening_to with the app name.
            String trackInfo = "";
            if (audioService != null && audioService.hasTrack()) {
                trackInfo = audioService.getNowPlayingText();
                if (trackInfo == null || trackInfo.length() <= 0 || trackInfo.equals(getString(R.string.no_track))) {
                    trackInfo = "";
                } else {
                    trackInfo = getString(R.string.listening_to, trackInfo);
                }
                final AudioItem audioItem = audioService.getCurrentItem();
                if (audioItem != null) {
                    if (trackInfo.length() > 0) {
                        trackInfo += " ";
                    }
                    trackInfo += audioItem.uri;
                }
            } else if (playlist != null && playlist.getCurrentIndex() != -1) {
                final AudioItem audioItem = playlist.getCurrentItem();
                trackInfo = describeTrack(audioItem);
            }
            if (trackInfo.length() == 0) {
                final String appName = ResourceHelper.getAppName(this, toolbarColor);
                trackInfo = getString(R.string.listening_to, appName);
            }
            final Intent sendIntent = new Intent(Intent.ACTION_SEND);
            sendIntent.setType("text/plain");
            sendIntent.putExtra(Intent.EXTRA_TEXT, trackInfo);
            startActivity(sendIntent);
        } else if (id == R.id.refresh) {
            // Saving first lets restoreScrollPosition bring the list back to the same row once the
            // expanded playlist arrives.
            saveListPosition();
            expandPlaylist();
            getAnalyticsEventName();
            getActivityTitleForAnalytics();
        } else if (id == R.id.preferences) {
            final Intent settingsIntent = new Intent(this, PodcastPreferences.class);
            startActivity(settingsIntent);
        } else if (id == R.id.stop) {
            if (audioService != null) {
                startService(new Intent(audioService.getStopAction(), null,
                        this, audioService.getClass()));
            }
        } else {
            processed = false;
        }
        if (!processed) {
            processed = super.onOptionsItemSelected(item);
        }
        return processed;
    }

    /**
     * Saves the scroll position each time the activity leaves the foreground.
     */
    @Override
    public void onPause() {
        super.onPause();
        saveListPosition();
        resumeFromRetain = false;
    }

    /**
     * Dialog 3 starts a fetch each time it is shown; dialog 2 fills the info view from the
     * trackInfo fields.
     */
    @Override
    protected void onPrepareDialog(final int id, final Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        switch (id) {
            case 3:
                final AudioItem audioItem = pendingTrackItem;
                if (audioItem != null) {
                    // Live streams use a station lookup unless their uri equals lastBadHtml, in
                    // which case empty station info is shown without a request.
                    if (audioItem.type.isLiveStream()) {
                        if (isNewHtml(audioItem.uri)) {
                            pendingTrackItem = audioItem;
                            final StreamInfoTask.DownloadListener callback = new StreamInfoTask.DownloadListener() {
                                @Override
                                public final void onError(final String html, final int code) {
                                    // A failed lookup stores the returned html in lastBadHtml.
                                    lastBadHtml = html;
                                }

                                @Override
                                public final void onStationInfo(final StationInfo info) {
                                    showTrackInfo(audioItem, info);
                                }
                            };
                            final StreamInfoTask streamInfoTask = new StreamInfoTask(callback);
                            trackInfoTask = streamInfoTask;
                            streamInfoTask.execute(new String[]{audioItem.uri});
                        } else {
                            showTrackInfo(audioItem, StationInfo.empty());
                        }
                    } else {
                        pendingTrackItem = audioItem;
                        final TrackInfoCallback infoCallback = new TrackInfoCallback() {
                            @Override
                            public final void onTrackInfo(final TrackInfo tags) {
                                // The tags fill artist, album and year; without them they stay empty.
                                removeDialog(3);
                                trackInfoTask = null;
                                pendingTrackItem = null;
                                trackInfoTitle = audioItem.title;
                                trackInfoArtist = tags != null ? tags.artist : "";
                                trackInfoAlbum = tags != null ? tags.album : "";
                                trackInfoYear = tags != null ? tags.year : "";
                                trackInfoShoutcast = "";
                                trackInfoDescription = audioItem.description;
                                trackInfoScrollY = 0;
                                showingTrackInfo = true;
                                showDialog(2);
                            }
                        };
                        // Assets are opened through the AssetManager, prefixed with the playlist
                        // folder when it is set; example: folder "audio" and uri "ep1.mp3" open
                        // "audio/ep1.mp3". Anything not an asset is fetched from its uri by
                        // RemoteInfoTask.
                        if (audioItem.isAsset()) {
                            final AssetInfoTask assetInfoTask = new AssetInfoTask(infoCallback);
                            trackInfoTask = assetInfoTask;
                            try {
                                String assetUrl = audioItem.uri;
                                final String assetFolder = playlist != null ? playlist.folder : null;
                                if (assetFolder != null && !"".equals(assetFolder)) {
                                    assetUrl = assetFolder + '/' + assetUrl;
                                }
                                final AssetFileDescriptor afd = getAssets().openFd(assetUrl);
                                assetInfoTask.execute(new AssetFileDescriptor[]{afd});
                            } catch (IOException ioe) {
                                // When the asset cannot be opened, the fetch state is cleared and
                                // the dialog swap is posted, showing the item with empty station
                                // info.
                                ioe.printStackTrace();
                                trackInfoTask = null;
                                pendingTrackItem = null;
                                if (handler != null) {
                                    handler.post(new Runnable() {
                                        @Override
                                        public final void run() {
                                            removeDialog(3);
                                            showTrackInfo(audioItem, StationInfo.empty());
                                        }
                                    });
                                }
                            }
                        } else {
                            final RemoteInfoTask remoteInfoTask = new RemoteInfoTask(infoCallback);
                            trackInfoTask = remoteInfoTask;
                            remoteInfoTask.execute(new String[]{audioItem.uri});
                        }
                    }
                } else if (handler != null) {
                    // With no pending item the progress dialog is removed on a later pass of the
                    // looper, after this prepare call has returned.
                    handler.post(new Runnable() {
                        @Override
                        public final void run() {
                            removeDialog(3);
                        }
                    });
                }
                break;
            case 2:
                // Each field shows its heading, divider line and text together when non-empty and
                // hides all three otherwise; an empty title shows track_has_no_title instead.
                if (showingTrackInfo && trackInfoView != null) {
                    final TextView heading = (TextView) trackInfoView.findViewById(R.id.title_text);
                    if (heading != null) {
                        String title = trackInfoTitle;
                        if (title == null || title.length() <= 0) {
                            title = getString(R.string.track_has_no_title);
                        }
                        heading.setText(title);
                    }
                    final View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
                    final View artistLine = trackInfoView.findViewById(R.id.artist_line);
                    final TextView artist = (TextView) trackInfoView.findViewById(R.id.artist_text);
                    if (trackInfoArtist == null || trackInfoArtist.length() <= 0) {
                        if (artistHeading != null) {
                            artistHeading.setVisibility(View.GONE);
                        }
                        if (artistLine != null) {
                            artistLine.setVisibility(View.GONE);
                        }
                        if (artist != null) {
                            artist.setVisibility(View.GONE);
                        }
                    } else {
                        if (artistHeading != null) {
                            artistHeading.setVisibility(View.VISIBLE);
                        }
                        if (artistLine != null) {
                            artistLine.setVisibility(View.VISIBLE);
                        }
                        if (artist != null) {
                            artist.setText(trackInfoArtist);
                            artist.setVisibility(View.VISIBLE);
                        }
                    }
                    final View albumHeading = trackInfoView.findViewById(R.id.album_heading);
                    final View albumLine = trackInfoView.findViewById(R.id.album_line);
                    final TextView album = (TextView) trackInfoView.findViewById(R.id.album_text);
                    if (trackInfoAlbum == null || trackInfoAlbum.length() <= 0) {
                        if (albumHeading != null) {
                            albumHeading.setVisibility(View.GONE);
                        }
                        if (albumLine != null) {
                            albumLine.setVisibility(View.GONE);
                        }
                        if (album != null) {
                            album.setVisibility(View.GONE);
                        }
                    } else {
                        if (albumHeading != null) {
                            albumHeading.setVisibility(View.VISIBLE);
                        }
                        if (albumLine != null) {
                            albumLine.setVisibility(View.VISIBLE);
                        }
                        if (album != null) {
                            album.setText(trackInfoAlbum);
                            album.setVisibility(View.VISIBLE);
                        }
                    }
                    final View yearHeading = trackInfoView.findViewById(R.id.year_heading);
                    final View yearLine = trackInfoView.findViewById(R.id.year_line);
                    final TextView year = (TextView) trackInfoView.findViewById(R.id.year_text);
                    if (trackInfoYear == null || trackInfoYear.length() <= 0) {
                        if (yearHeading != null) {
                            yearHeading.setVisibility(View.GONE);
                        }
                        if (yearLine != null) {
                            yearLine.setVisibility(View.GONE);
                        }
                        if (year != null) {
                            year.setVisibility(View.GONE);
                        }
                    } else {
                        if (yearHeading != null) {
                            yearHeading.setVisibility(View.VISIBLE);
                        }
                        if (yearLine != null) {
                            yearLine.setVisibility(View.VISIBLE);
                        }
                        if (year != null) {
                            year.setText(trackInfoYear);
                            year.setVisibility(View.VISIBLE);
                        }
                    }
                    final View shoutcastHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
                    final View shoutcastLine = trackInfoView.findViewById(R.id.shoutcast_line);
                    final TextView shoutcastText = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
                    if (trackInfoShoutcast == null || trackInfoShoutcast.length() <= 0) {
                        if (shoutcastHeading != null) {
                            shoutcastHeading.setVisibility(View.GONE);
                        }
                        if (shoutcastLine != null) {
                            shoutcastLine.setVisibility(View.GONE);
                        }
                        if (shoutcastText != null) {
                            shoutcastText.setVisibility(View.GONE);
                        }
                    } else {
                        if (shoutcastHeading != null) {
                            shoutcastHeading.setVisibility(View.VISIBLE);
                        }
                        if (shoutcastLine != null) {
                            shoutcastLine.setVisibility(View.VISIBLE);
                        }
                        if (shoutcastText != null) {
                            shoutcastText.setText(trackInfoShoutcast);
                            shoutcastText.setVisibility(View.VISIBLE);
                        }
                    }
                    final View descriptionHeading = trackInfoView.findViewById(R.id.description_heading);
                    final View descriptionLine = trackInfoView.findViewById(R.id.description_line);
                    final TextView descriptionText = (TextView) trackInfoView.findViewById(R.id.description_text);
                    if (trackInfoDescription == null || trackInfoDescription.length() <= 0) {
                        if (descriptionHeading != null) {
                            descriptionHeading.setVisibility(View.GONE);
                        }
                        if (descriptionLine != null) {
                            descriptionLine.setVisibility(View.GONE);
                        }
                        if (descriptionText != null) {
                            descriptionText.setVisibility(View.GONE);
                        }
                    } else {
                        if (descriptionHeading != null) {
                            descriptionHeading.setVisibility(View.VISIBLE);
                        }
                        if (descriptionLine != null) {
                            descriptionLine.setVisibility(View.VISIBLE);
                        }
                        if (descriptionText != null) {
                            descriptionText.setText(trackInfoDescription);
                            descriptionText.setVisibility(View.VISIBLE);
                            final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
                            if (scrollView != null) {
                                // Posted so the saved offset is applied after the view has laid
                                // out the new description text.
                                scrollView.post(new Runnable() {
                                    @Override
                                    public final void run() {
                                        scrollView.scrollTo(0, trackInfoScrollY);
                                    }
                                });
                            }
                        }
                    }
                }
                break;
            default:
                break;
        }
    }

    /**
     * Hides "go to current track" unless the service plays this playlist and it has a current
     * index; the supportInvalidateOptionsMenu calls in the connection and the playlist receiver
     * re-run this.
     */
    @Override
    public boolean onPrepareOptionsMenu(final Menu menu) {
        final MenuItem goToItem = menu.findItem(R.id.goto_current_track);
        if (goToItem != null) {
            boolean playingThisPlaylist = false;
            int currentTrack = -1;
            if (playlist != null && audioService != null) {
                playingThisPlaylist = playlist.isSameAs(audioService.getPlaylist());
                currentTrack = playlist.getCurrentIndex();
            }
            final boolean canGoToTrack = playingThisPlaylist && currentTrack != -1;
            goToItem.setVisible(canGoToTrack);
        }
        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * Request codes 1, 2 and 3 map to ringtone types 1, 2 and 4 applied to pendingItemIndex, only
     * if the first result is granted (0); an interrupted request can deliver empty arrays, which
     * count as denied. Pending state is cleared afterwards for every code.
     */
    @Override
    public void onRequestPermissionsResult(final int requestCode,
            final String permissions[], final int[] grantResults) {
        switch (requestCode) {
            case 1:
                if (grantResults.length > 0 && grantResults[0] == 0) {
                    setAsRingtone(pendingItemIndex, 1);
                }
                break;
            case 2:
                if (grantResults.length > 0 && grantResults[0] == 0) {
                    setAsRingtone(pendingItemIndex, 2);
                }
                break;
            case 3:
                if (grantResults.length > 0 && grantResults[0] == 0) {
                    setAsRingtone(pendingItemIndex, 4);
                }
                break;
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }
        pendingRequestCode = -1;
        pendingItemIndex = -1;
    }

    /**
     * On return to a stopped activity with an expandable playlist, ads refresh and the playlist
     * follows the manager's status: EXPANDED triggers a new expansion, SAVED a load with a one-day
     * age limit (86,400,000 ms), and other statuses change nothing.
     */
    @Override
    protected void onRestart() {
        super.onRestart();
        if (playlistExpandable) {
            AdManager.refresh();
            final PlaylistStatus playlistStatus = Podcast_1620301646_399b096c30_PlaylistManager.getStatus(this);
            if (playlistStatus == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            } else if (playlistStatus == PlaylistStatus.SAVED) {
                loadPlaylist(86400000L);
            }
        }
    }

    @Override
    protected void onRestoreInstanceState(final Bundle outState) {
        super.onRestoreInstanceState(outState);
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    /**
     * Marks that an instance is being retained across a configuration change; onPause clears it
     * again.
     */
    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        resumeFromRetain = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    /**
     * Saves the keys onCreate reads. The dialog scroll offset is re-read only while track info is
     * showing; pendingTrackItem is stored only when set, so its absence restores as null.
     */
    @Override
    public void onSaveInstanceState(final Bundle outState) {
        super.onSaveInstanceState(outState);
        if (pendingTrackItem != null) {
            outState.putParcelable("GettingTrackInfo", pendingTrackItem);
        }
        outState.putString("LastBad7Html", lastBadHtml);
        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        if (showingTrackInfo) {
            if (trackInfoView != null) {
                final View scrollView = trackInfoView.findViewById(R.id.scrollview);
                if (scrollView != null) {
                    trackInfoScrollY = scrollView.getScrollY();
                    outState.putInt("TrackInfoScrollY", trackInfoScrollY);
                }
            }
        }
        outState.putString("TrackInfoTitle", trackInfoTitle);
        outState.putString("TrackInfoAlbum", trackInfoAlbum);
        outState.putString("TrackInfoArtist", trackInfoArtist);
        outState.putString("TrackInfoYear", trackInfoYear);
        outState.putString("TrackInfoShoutcast", trackInfoShoutcast);
        outState.putString("TrackInfoDescription", trackInfoDescription);
        outState.putBoolean("StartProgressWhenActionReady", refreshing);
        outState.putBoolean("NeedRefreshAction", needsRefresh);
        outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
        outState.putString("StatusText", statusText);
    }

    /**
     * Binds the audio service with a START intent and BIND_AUTO_CREATE, starts and binds the cache
     * service, and registers the receivers. Because the cache service is also started with
     * startService, it keeps running after onStop unbinds. If the cache is already bound, its
     * files are selected and preloaded again instead.
     */
    @Override
    public void onStart() {
        super.onStart();
        playerType = PodcastPreferences.getPlayerType(this);
        if (!serviceBound && !serviceBinding) {
            serviceBinding = true;
            final Intent startIntent = new Intent("com.LanmeRo.Best.audio.action.START",
                    null, this, AudioService.class);
            startIntent.putExtra("com.LanmeRo.Best.extra.PLAYER_TYPE", 2);
            bindService(startIntent, audioServiceConnection, BIND_AUTO_CREATE);
        }
        if (!cacheBound && !cacheBinding) {
            cacheBinding = true;
            final Intent startIntent = new Intent("com.LanmeRo.Best.AudioCache.action.START",
                    null, getApplicationContext(), AudioCacheService.class);
            startService(startIntent);
            bindService(startIntent, cacheServiceConnection, BIND_AUTO_CREATE | BIND_IMPORTANT);
        } else if (cacheBound && audioCacheService != null) {
            audioCacheService.setCurrentFile("audio_cache.dat");
            audioCacheService.preload("Podcast_1620301646_399b096c30_cache.dat");
        }
        // Download, status, already-cached, delete, load, cancel and error events from the cache
        // service reach AudioCacheServiceReceiver through this filter.
        if (audioCacheReceiver == null) {
            final IntentFilter filter = new IntentFilter("com.LanmeRo.Best.AudioCache.broadcast.DOWNLOADED");
            filter.addAction("com.LanmeRo.Best.AudioCache.broadcast.STATUS_CHANGE");
            filter.addAction("com.LanmeRo.Best.AudioCache.broadcast.ALREADY_IN_CACHE");
            filter.addAction("com.LanmeRo.Best.AudioCache.broadcast.DELETED");
            filter.addAction("com.LanmeRo.Best.AudioCache.broadcast.LOADED");
            filter.addAction("com.LanmeRo.Best.AudioCache.broadcast.CANCELLED");
            filter.addAction("com.LanmeRo.Best.AudioCache.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            audioCacheReceiver = new AudioCacheServiceReceiver();
            if (audioCacheReceiver != null) {
                localBroadcastManager.registerReceiver(audioCacheReceiver, filter);
            }
        }
        if (audioServiceReceiver == null) {
            final IntentFilter filter = new IntentFilter("com.LanmeRo.Best.broadcast.STATE_CHANGED");
            filter.addAction("com.LanmeRo.Best.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.LanmeRo.Best.broadcast.POSITION_CHANGED");
            filter.addAction("com.LanmeRo.Best.broadcast.TRACK_CHANGED");
            filter.addAction("com.LanmeRo.Best.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            audioServiceReceiver = new AudioServiceReceiver();
            if (audioServiceReceiver != null) {
                localBroadcastManager.registerReceiver(audioServiceReceiver, filter);
            }
        }
        if (ringtoneReceiver == null) {
            final IntentFilter filter = new IntentFilter("com.LanmeRo.Best.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.LanmeRo.Best.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            ringtoneReceiver = new SetRingtoneReceiver();
            if (ringtoneReceiver != null) {
                localBroadcastManager.registerReceiver(ringtoneReceiver, filter);
            }
        }
        if (playlistReceiver == null) {
            final IntentFilter filter = new IntentFilter("com.LanmeRo.Best.Podcast_1620301646_399b096c30.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.LanmeRo.Best.Podcast_1620301646_399b096c30.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.LanmeRo.Best.Podcast_1620301646_399b096c30.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.LanmeRo.Best.Podcast_1620301646_399b096c30.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.LanmeRo.Best.Podcast_1620301646_399b096c30.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistReceiver = new PlaylistManagerReceiver();
            if (playlistReceiver != null) {
                localBroadcastManager.registerReceiver(playlistReceiver, filter);
            }
        }
    }

    /**
     * Steps run in this order: the playlist is saved unless the manager is already saving or
     * expanding, the sync task is cancelled before the cache reference goes away, the adapter
     * drops its cache before the cache service is unbound, and the cache save is requested while
     * audioCacheService still holds the bound instance. Receivers are then unregistered and cached
     * views and refresh progress cleared.
     */
    @Override
    public void onStop() {
        super.onStop();
        if (playlistExpandable && !Podcast_1620301646_399b096c30_PlaylistManager.isSavingOrExpanding(this)) {
            savePlaylist();
        }
        if (cacheSyncTask != null) {
            cacheSyncTask.cancel(true);
            cacheSyncTask = null;
        }
        if (serviceBound || serviceBinding) {
            unbindService(audioServiceConnection);
            serviceBound = false;
            serviceBinding = false;
        }
        final EpisodeListAdapter adapter = (EpisodeListAdapter) recyclerView.getAdapter();
        if (adapter != null) {
            adapter.setCache((CacheSnapshot) null);
        }
        // Passed the bound instance, or null if the cache never connected.
        AudioCacheService.requestSave(this, audioCacheService);
        if (cacheBound || cacheBinding) {
            unbindService(cacheServiceConnection);
            cacheBound = false;
            cacheBinding = false;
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
        if (ringtoneReceiver != null) {
            localBroadcastManager.unregisterReceiver(ringtoneReceiver);
            ringtoneReceiver = null;
        }
        if (playlistReceiver != null) {
            localBroadcastManager.unregisterReceiver(playlistReceiver);
            playlistReceiver = null;
        }
        trackTitleView = null;
        seekBar = null;
        hideRefreshProgress();
    }

    /**
     * Clears the fetch state at once, then posts the dialog swap to the main looper so it runs
     * there whatever thread the caller is on: dialog 3 goes, fillTrackInfo writes the fields, the
     * scroll resets and dialog 2 shows.
     */
    private void showTrackInfo(final AudioItem audioItem, final StationInfo info) {
        trackInfoTask = null;
        pendingTrackItem = null;
        if (handler != null) {
            handler.post(new Runnable() {
                @Override
                public final void run() {
                    removeDialog(3);
                    fillTrackInfo(Podcast_1620301646_399b096c30.this, audioItem, info);
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(2);
                    isNewHtml(audioItem.uri);
                }
            });
        }
    }

    /**
     * True when the string is non-null and differs from lastBadHtml; null gives false. Example:
     * while lastBadHtml is still null, any non-null uri counts as new, so the first stream lookup
     * runs.
     */
    private boolean isNewHtml(final String html) {
        boolean newHtml = false;
        if (html != null) {
            newHtml = !html.equals(lastBadHtml);
        }
        return newHtml;
    }

    /**
     * Static writer of the trackInfo fields for streams. Real station info (compared by identity
     * with StationInfo.empty()) adds the song title after two line separators and builds the
     * station block: online or offline (non-zero status is online), current and unique listeners,
     * peak, maximum and bitrate, one per line. Example: title "Radio" and song "Tune" give
     * "Radio", two separators, "Tune". Artist, album and year are cleared.
     */
    static void fillTrackInfo(final Podcast_1620301646_399b096c30 context, final AudioItem audioItem,
            final StationInfo info) {
        String shoutcastText = "";
        if (info != null && info != StationInfo.empty()) {
            final String separator = System.getProperty("line.separator");
            context.trackInfoTitle = audioItem.title;
            if (info.getSongTitle().length() > 0) {
                context.trackInfoTitle += separator + separator + info.getSongTitle();
            }
            shoutcastText += context.getString(info.status != 0 ? R.string.metadata_status_online :
                    R.string.metadata_status_offline);
            shoutcastText += separator;
            shoutcastText += context.getString(R.string.metadata_current_listeners,
                    info.currentListeners, info.uniqueListeners);
            shoutcastText += separator;
            shoutcastText += context.getString(R.string.metadata_peak_listeners,
                    info.peakListeners);
            shoutcastText += separator;
            shoutcastText += context.getString(R.string.metadata_max_listeners,
                    info.maxListeners);
            shoutcastText += separator;
            shoutcastText += context.getString(R.string.metadata_bitrate,
                    info.bitrate);
        } else {
            context.trackInfoTitle = audioItem.title;
        }
        context.trackInfoShoutcast = shoutcastText;
        context.trackInfoArtist = "";
        context.trackInfoAlbum = "";
        context.trackInfoYear = "";
        context.trackInfoDescription = audioItem.description;
    }

    /**
     * Records the request and asks the user to allow system settings writes; OK opens the system
     * write-settings screen for this app's package with request code 50, whose result lands in
     * onActivityResult, while any other answer or a cancel drops the request.
     */
    private void requestSettingsPermission(final int requestCode, final int itemIndex) {
        pendingRequestCode = requestCode;
        pendingItemIndex = itemIndex;
        showPermissionDialog(getString(R.string.write_settings_permission_request),
                new DialogInterface.OnClickListener() {
                    @Override
                    public final void onClick(final DialogInterface dialog, final int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_POSITIVE:
                                final Intent settingsIntent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                                settingsIntent.setData(Uri.parse("package:com.LanmeRo.Best"));
                                startActivityForResult(settingsIntent, 50);
                                break;
                            case DialogInterface.BUTTON_NEGATIVE:
                            default:
                                pendingRequestCode = -1;
                                pendingItemIndex = -1;
                                break;
                        }
                    }

                },
                new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(final DialogInterface dialog) {
                        pendingRequestCode = -1;
                        pendingItemIndex = -1;
                    }
                }
                                );
    }

    /**
     * Hands newPlaylist to the service while keeping the service's current track. Example: the
     * service's list points at index 4 but the service plays item Y; Y sits at index 2 in
     * newPlaylist, found by indexOf or else by uri, so newPlaylist's cursor moves to 2. The
     * service's playback state is copied over; with no service playlist the list is handed over as
     * is.
     */
    static void syncPlaylistWithService(final Podcast_1620301646_399b096c30 context,
            final Playlist newPlaylist) {
        if (context.audioService != null && newPlaylist != null) {
            final Playlist servicePlaylist = context.audioService.getPlaylist();
            if (servicePlaylist != null) {
                Playlist.prepare();
                // When the service holds a list instance other than the new one, go on only if it
                // is the same as the new list. Otherwise the service is on another playlist and
                // is left untouched, playlist included.
                if (servicePlaylist != newPlaylist) {
                    if (!servicePlaylist.isSameAs(newPlaylist)) {
                        return;
                    }
                    // The service list's own cursor is trusted only if it is valid and points at
                    // the item the service reports; otherwise the service's item is searched in
                    // the new list, and -1 leaves newPlaylist's cursor unchanged.
                    int index = servicePlaylist.getCurrentIndex();
                    if (!servicePlaylist.isValidIndex(index) || !AudioItem.areSame(servicePlaylist.getItem(index),
                            context.audioService.getCurrentItem())) {
                        final AudioItem serviceItem = context.audioService.getCurrentItem();
                        if (serviceItem != null) {
                            index = newPlaylist.indexOf(serviceItem);
                            if (index == -1) {
                                index = newPlaylist.indexOfUri(serviceItem.uri);
                            }
                        } else {
                            index = -1;
                        }
                    }
                    if (newPlaylist.isValidIndex(index)) {
                        newPlaylist.setCurrentIndex(index);
                    }
                }
                newPlaylist.playbackState = context.audioService.getState();
            }
            context.audioService.setPlaylist(newPlaylist);
            context.audioService.playerType = 2;
        }
    }

    /**
     * A color of -1 is ignored, keeping the previous swatch.
     */
    @Override
    protected void onToolbarSwatchReady(final int color, final int swatchID) {
        if (color != -1) {
            toolbarSwatch = color;
        }
    }

    /**
     * Reacts to cache broadcasts: status changes redraw the rows, a deletion toasts only if the
     * uri belongs to this playlist, an error toasts its non-empty message, and loading either
     * cache file this screen uses starts a sync and redraws.
     */
    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(final Context context, final Intent intent) {
            final String action = intent.getAction();
            if ("com.LanmeRo.Best.AudioCache.broadcast.STATUS_CHANGE".equals(action)) {
                final RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else if ("com.LanmeRo.Best.AudioCache.broadcast.DOWNLOADED".equals(action)
                    || "com.LanmeRo.Best.AudioCache.broadcast.ALREADY_IN_CACHE".equals(action)) {
                final String fromUri = intent.getStringExtra("com.LanmeRo.Best.extra.FROM_URI");
                if (fromUri != null && fromUri.length() > 0 && playlist != null) {
                    playlist.indexOfUri(fromUri);
                }
            } else if ("com.LanmeRo.Best.AudioCache.broadcast.DELETED".equals(action)) {
                final String fromUri = intent.getStringExtra("com.LanmeRo.Best.extra.FROM_URI");
                if (fromUri != null && fromUri.length() > 0) {
                    if (playlist != null) {
                        if (playlist.indexOfUri(fromUri) != -1) {
                            Toast.makeText(Podcast_1620301646_399b096c30.this, R.string.downloaded_file_deleted, Toast.LENGTH_LONG).show();
                        }
                    }
                }
            } else if ("com.LanmeRo.Best.AudioCache.broadcast.LOADED".equals(action)) {
                final String path = intent.getStringExtra("com.LanmeRo.Best.extra.FILENAME");
                if (path != null) {
                    // The two names match the files passed to setCurrentFile and preload, so loads
                    // of other cache files are ignored.
                    if (path.equals("audio_cache.dat")
                            || path.equals("Podcast_1620301646_399b096c30_cache.dat")) {
                        startCacheSyncTask(Podcast_1620301646_399b096c30.this);
                        final RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    }
                }
            } else if ("com.LanmeRo.Best.AudioCache.broadcast.CANCELLED".equals(action)) {
            } else if ("com.LanmeRo.Best.AudioCache.broadcast.ERROR".equals(action)) {
                final String message = intent.getStringExtra("com.LanmeRo.Best.extra.ERROR_MESSAGE");
                if (message != null && message.length() > 0) {
                    Toast.makeText(Podcast_1620301646_399b096c30.this, message, Toast.LENGTH_LONG).show();
                }
            }
        }
    }

    /**
     * Ignores every broadcast unless the service plays this playlist. State changes redraw the
     * rows, position changes update the seek bar and time text when a seek bar exists, and errors
     * become the status text.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(final Context context, final Intent intent) {
            final String action = intent.getAction();
            final boolean isPlayingThisPlaylist = isPlayingThisPlaylist();
            if (!isPlayingThisPlaylist) {
                return;
            }
            if ("com.LanmeRo.Best.broadcast.STATE_CHANGED".equals(action)) {
                intent.getStringExtra("com.LanmeRo.Best.extra.STATE");
                intent.getIntExtra("com.LanmeRo.Best.extra.PLAYER_TYPE", 0);
                final RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else if ("com.LanmeRo.Best.broadcast.POSITION_CHANGED".equals(action)) {
                if (seekBar != null) {
                    final int position = intent.getIntExtra("com.LanmeRo.Best.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(position);
                    setCurrentTimeText(Podcast_1620301646_399b096c30.this, TimeFormatter.formatTime(position));
                }
            } else if ("com.LanmeRo.Best.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
            } else if ("com.LanmeRo.Best.broadcast.TRACK_CHANGED".equals(action)) {
            } else if ("com.LanmeRo.Best.broadcast.ERROR".equals(action)) {
                final String errorMessage = intent.getStringExtra("com.LanmeRo.Best.extra.ERROR_MESSAGE");
                if (errorMessage != null) {
                    setStatusText(errorMessage);
                }
            }
        }

    }

    /**
     * Brings the cache states of the playlist items in line with the files on disk
     * and with what the audio service is playing.
     */
    final class PlaylistCacheSyncTask extends AsyncTask<Void, AudioItem, Boolean> {

        public PlaylistCacheSyncTask() {
        }

        /**
         * Runs on a background thread. For each cached item: a retained item whose file is gone,
         * or whose storage is unavailable, loses retention; a DOWNLOADED item becomes retained if
         * its file exists, else NONE; QUEUED remote non-stream items start downloading when
         * downloads are allowed; PLAYING or STREAMING items not current in the service become
         * STOPPED. The service's current item then takes STREAMING, PLAYING or PAUSED. Without a
         * service only the file checks run. Returns whether anything changed.
         */
        @Override
        protected final Boolean doInBackground(final Void... params) {
            boolean dataSetChanged = false;
            final AudioCacheService audioCacheService = Podcast_1620301646_399b096c30.this.audioCacheService;
            if (playlist != null && audioCacheService != null) {
                final boolean cacheAllowed = StorageUtils.isExternalStorageAvailable();
                final boolean syncAllowed = StorageUtils.canDownload();
                if (audioService != null) {
                    final Playlist servicePlaylist = audioService.getPlaylist();
                    final boolean isPlayingPlaylist = playlist.isSameAs(servicePlaylist);
                    // A placeholder item stands in when the service plays another list, so
                    // isCurrentItem is compared against it instead of that list's item.
                    final AudioItem serviceItem = isPlayingPlaylist ? audioService.getCurrentItem() : AudioItem.empty();
                    final int size = playlist.size();
                    // isCancelled is checked per item, so onStop's cancel ends the loop between
                    // items.
                    for (int i = 0; i < size && !isCancelled(); i++) {
                        AudioItem audioItem = playlist.getItem(i);
                        if (audioItem != null) {
                            final String key = audioItem.uri;
                            final boolean isCurrentItem = (audioItem.isSameAs(serviceItem));
                            if (audioCacheService.isCached(key)) {
                                final CacheItem cacheItem = audioCacheService.getCacheItem(key);
                                if (cacheItem.retained) {
                                    // cacheAllowed false means the file is treated as absent.
                                    // Example: with external storage unavailable, each retained
                                    // item loses retention on this pass.
                                    boolean isAlreadyCached = cacheAllowed && isFileCached(Podcast_1620301646_399b096c30.this, cacheItem.fileName);
                                    if (!isAlreadyCached) {
                                        audioCacheService.setRetained(key, false);
                                        dataSetChanged = true;
                                    }
                                } else {
                                    if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                        boolean isAlreadyCached = cacheAllowed && isFileCached(Podcast_1620301646_399b096c30.this, cacheItem.fileName);
                                        if (!isAlreadyCached) {
                                            audioCacheService.setStatus(key, CacheItem.CacheState.NONE);
                                        } else {
                                            audioCacheService.setRetained(key, true);
                                        }
                                        dataSetChanged = true;
                                    }
                                }
                                CacheItem.CacheState state = cacheItem.state;
                                if (syncAllowed && state == CacheItem.CacheState.QUEUED) {
                                    if (audioItem.isRemote() && !audioItem.type.isLiveStream()) {
                                        audioCacheService.startDownload(audioItem.uri, false);
                                    }
                                } else if ((state == CacheItem.CacheState.PLAYING || state == CacheItem.CacheState.STREAMING)
                                        && (!isPlayingPlaylist || !isCurrentItem)) {
                                    audioCacheService.setStatus(key, CacheItem.CacheState.STOPPED);
                                    dataSetChanged = true;
                                }
                            }
                            if (isPlayingPlaylist && isCurrentItem) {
                                if (audioService.isPlaying()) {
                                    if (audioService.isStreaming()) {
                                        audioCacheService.setStatus(key, CacheItem.CacheState.STREAMING);
                                    } else {
                                        audioCacheService.setStatus(key, CacheItem.CacheState.PLAYING);
                                    }
                                } else {
                                    // A current item that is neither playing nor paused keeps its
                                    // state and does not mark the set changed.
                                    if (!audioService.isPaused()) continue;
                                    audioCacheService.setStatus(key, CacheItem.CacheState.PAUSED);
                                }
                                dataSetChanged = true;
                            }
                        }
                    }
                } else {
                    final int size = playlist.size();
                    for (int i = 0; i < size && !isCancelled(); i++) {
                        AudioItem audioItem = playlist.getItem(i);
                        if (audioItem != null) {
                            final String key = audioItem.uri;
                            if (!audioCacheService.isCached(key)) continue;
                            final CacheItem cacheItem = audioCacheService.getCacheItem(key);
                            if (cacheItem.retained) {
                                boolean isAlreadyCached = cacheAllowed && isFileCached(Podcast_1620301646_399b096c30.this, cacheItem.fileName);
                                if (isAlreadyCached) continue;
                                audioCacheService.setRetained(key, false);
                                dataSetChanged = true;
                            } else {
                                if (cacheItem.state != CacheItem.CacheState.DOWNLOADED) continue;
                                boolean isAlreadyCached = cacheAllowed && isFileCached(Podcast_1620301646_399b096c30.this, cacheItem.fileName);
                                if (isAlreadyCached) {
                                    audioCacheService.setRetained(key, true);
                                } else {
                                    audioCacheService.setStatus(key, CacheItem.CacheState.NONE);
                                }
                                dataSetChanged = true;
                            }
                        }
                    }
                }
            } else if (playlist != null) {
                AudioCacheService cacheService = audioCacheService;
            }
            return dataSetChanged;
        }

        @Override
        protected final void onCancelled() {
        }

        /**
         * Runs on the main thread; redraws only if the pass changed something, was not cancelled,
         * and the list view exists.
         */
        @Override
        protected final void onPostExecute(final Boolean dataSetChanged) {
            if (!isCancelled() && dataSetChanged && recyclerView != null) {
                final RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }

    /**
     * On connect, a service with no or an empty playlist receives this one; a service already on
     * the same playlist has its instance adopted here and in the adapter, so both share one
     * object. A cache sync then starts and any auto-play runs: AutoPlayTrack only when the service
     * is stopped or paused on another list, the pending track-0 request without that check. The
     * menu is invalidated to re-check "go to current track".
     */
    private ServiceConnection audioServiceConnection = new ServiceConnection() {

        @Override
        public final void onServiceConnected(ComponentName className, IBinder binder) {
            audioService = (AudioService) ((ServiceBinder) binder).serviceReference.get();
            serviceBound = true;
            if (playlist != null && audioService != null) {
                final Playlist servicePlaylist = audioService.getPlaylist();
                if (servicePlaylist == null || servicePlaylist.size() == 0) {
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 2;
                    audioService.setActive(true);
                } else if (playlist.isSameAs(servicePlaylist)) {
                    playlist = servicePlaylist;
                    audioService.playerType = 2;
                    audioService.setActive(true);
                    final EpisodeListAdapter adapter = (EpisodeListAdapter) recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.setPlaylist(servicePlaylist);
                    }
                }
                startCacheSyncTask(Podcast_1620301646_399b096c30.this);
                if (autoPlayTrack >= 0) {
                    boolean isSamePlaylist = playlist.isSameAs(audioService.getPlaylist());
                    if (audioService.isStopped() || (audioService.isPaused() && !isSamePlaylist)) {
                        playTrack(autoPlayTrack);
                    }
                    autoPlayTrack = -1;
                    autoPlayPending = false;
                } else if (autoPlayPending) {
                    playTrack(0);
                    autoPlayPending = false;
                }
            }
            supportInvalidateOptionsMenu();
        }

        // Only the bound flag is cleared; audioService keeps its last reference.
        @Override
        public final void onServiceDisconnected(ComponentName arg0) {
            serviceBound = false;
        }
    };

    /**
     * On connect the cache selects its current file and preloads this screen's file, and a LOADED
     * broadcast naming either file starts another sync in AudioCacheServiceReceiver; the adapter
     * receives the cache and a sync starts at once. On disconnect the adapter loses the cache.
     */
    private ServiceConnection cacheServiceConnection = new ServiceConnection() {

        @Override
        public final void onServiceConnected(ComponentName className, IBinder binder) {
            audioCacheService = (AudioCacheService) ((ServiceBinder) binder).serviceReference.get();
            cacheBound = true;
            audioCacheService.setCurrentFile("audio_cache.dat");
            audioCacheService.preload("Podcast_1620301646_399b096c30_cache.dat");
            if (audioService != null && playlist != null) {
                if (playlist.isSameAs(audioService.getPlaylist())) {
                    audioService.setActive(true);
                }
            }
            final EpisodeListAdapter adapter = (EpisodeListAdapter) recyclerView.getAdapter();
            if (adapter != null) {
                adapter.setCache(audioCacheService);
            }
            startCacheSyncTask(Podcast_1620301646_399b096c30.this);
        }

        @Override
        public final void onServiceDisconnected(ComponentName arg0) {
            cacheBound = false;
            cacheListener = null;
            final EpisodeListAdapter adapter = (EpisodeListAdapter) recyclerView.getAdapter();
            if (adapter != null) {
                adapter.setCache((CacheSnapshot) null);
            }
        }
    };

    /**
     * Handles playlist manager replies. LOADED and EXPANDED adopt the manager's current playlist
     * with repeat OFF and the chosen shuffle, sync it with the service, and refresh the list and
     * menu; LOADED also saves it and EXPANDED stops the refresh progress. NOT_LOADED starts an
     * expansion, and an ERROR with status ERROR_EXPANDING stops the progress.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(final Context context, final Intent intent) {
            final String action = intent.getAction();
            if ("com.LanmeRo.Best.Podcast_1620301646_399b096c30.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // Decided before the playlist is replaced: the service takes the new list when it
                // has none or holds one that isSameAs the list being replaced.
                final boolean isPlayingAudioService = audioService == null ? false :
                        (audioService.getPlaylist() == null || audioService.getPlaylist().isSameAs(playlist));
                final Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
                final Playlist.ShuffleMode shuffleMode = getShuffleMode();
                final Playlist loadedPlaylist = Podcast_1620301646_399b096c30_PlaylistManager.getCurrentPlaylist();
                if (loadedPlaylist != null) {
                    playlist = loadedPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    syncPlaylistWithService(Podcast_1620301646_399b096c30.this, playlist);
                    refreshEpisodeList();
                    savePlaylist();
                    if (isPlayingAudioService) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 2;
                    }
                    supportInvalidateOptionsMenu();
                }
            } else if ("com.LanmeRo.Best.Podcast_1620301646_399b096c30.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                expandPlaylist();
            } else if ("com.LanmeRo.Best.Podcast_1620301646_399b096c30.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                final boolean isPlayingAudioService = audioService == null ? false :
                        (audioService.getPlaylist() == null || audioService.getPlaylist().isSameAs(playlist));
                final Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
                final Playlist.ShuffleMode shuffleMode = getShuffleMode();
                final Playlist loadedPlaylist = Podcast_1620301646_399b096c30_PlaylistManager.getCurrentPlaylist();
                if (loadedPlaylist != null) {
                    playlist = loadedPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    syncPlaylistWithService(Podcast_1620301646_399b096c30.this, playlist);
                    refreshEpisodeList();
                    if (isPlayingAudioService) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 2;
                    }
                    supportInvalidateOptionsMenu();
                }
                hideRefreshProgress();
            } else if ("com.LanmeRo.Best.Podcast_1620301646_399b096c30.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
            } else if ("com.LanmeRo.Best.Podcast_1620301646_399b096c30.PlaylistManager.broadcast.ERROR".equals(action)) {
                final String statusString = intent.getStringExtra("com.LanmeRo.Best.PlaylistManager.extra.STATUS");
                if (statusString != null) {
                    // PlaylistStatus.valueOf throws IllegalArgumentException for a name that is
                    // not one of its constants.
                    final PlaylistStatus status = PlaylistStatus.valueOf(statusString);
                    switch (status) {
                    case ERROR_EXPANDING:
                        hideRefreshProgress();
                        break;
                    default:
                        break;
                    }
                }
            }
        }
    }

    public class SetRingtoneReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(final Context context, final Intent intent) {
            final String action = intent.getAction();
            if ("com.LanmeRo.Best.SetRingtoneService.RINGTONE_SET".equals(action)) {
            } else if ("com.LanmeRo.Best.SetRingtoneService.ERROR".equals(action)) {
            }
        }
    }

    /**
     * Publishes the playlist as the manager's current one, then asks the manager to save it to the
     * JSON file that load and expand also use.
     */
    private void savePlaylist() {
        final Intent saveIntent = new Intent("com.LanmeRo.Best.Podcast_1620301646_399b096c30.PlaylistManager.action.SAVE",
                null, this, Podcast_1620301646_399b096c30_PlaylistManager.class);
        saveIntent.putExtra("com.LanmeRo.Best.PlaylistManager.extra.FILENAME",
                "Podcast_1620301646_399b096c30_playlist.json");
        Podcast_1620301646_399b096c30_PlaylistManager.setCurrentPlaylist(playlist);
        startService(saveIntent);
    }

    /**
     * Records the text for onSaveInstanceState and shows it in the track title view, looked up
     * once and then cached.
     */
    private void setStatusText(final String text) {
        statusText = text;
        if (trackTitleView == null) {
            trackTitleView = (TextView) findViewById(R.id.track_title);
        }
        if (trackTitleView != null) {
            trackTitleView.setText(text);
        }
    }

    /**
     * Static; finds the current-time view on first use and does nothing when the layout has none.
     */
    static void setCurrentTimeText(Podcast_1620301646_399b096c30 context, String text) {
        if (context.currentTimeView == null) {
            context.currentTimeView = (TextView) context.findViewById(R.id.time_current);
        }
        if (context.currentTimeView != null) {
            context.currentTimeView.setText(text);
        }
    }

    /**
     * Each run shows or hides the current-time view and flips the flag, making it blink; nothing
     * happens before the view has been looked up.
     */
    private BlinkTimer progressBlinkTask = new BlinkTimer(new Runnable() {
        @Override
        public final void run() {
            if (currentTimeView != null) {
                currentTimeView.setVisibility(progressTimeVisible ? View.VISIBLE : View.INVISIBLE);
                progressTimeVisible = !progressTimeVisible;
            }
        }
    });
    /**
     * Copies the service position into the seek bar and time text, showing "0:00" when the
     * position is -1, and re-posts itself on the seek bar every 1000 ms while the service is
     * playing; it stops once playback stops or the service or seek bar is gone.
     */
    private Runnable progressUpdater = new Runnable() {
        @Override
        public final void run() {
            if (audioService == null) {
                return;
            }
            if (seekBar != null) {
                final int position = audioService.getPosition();
                if (position != -1) {
                    seekBar.setProgress(position);
                    setCurrentTimeText(Podcast_1620301646_399b096c30.this, TimeFormatter.formatTime(position));
                } else {
                    seekBar.setProgress(position);
                    setCurrentTimeText(Podcast_1620301646_399b096c30.this, "0:00");
                }
                if (audioService.isPlaying()) {
                    seekBar.postDelayed(progressUpdater, 1000L);
                }
            }
        }
    };
}

/*
 * Lists podcast episodes in a RecyclerView and drives playback, downloads and track-info lookups
 * for them through two bound services, AudioService and AudioCacheService, plus a playlist manager
 * service that loads, expands and saves the playlist as a JSON file. onCreate either builds the
 * playlist from resource arrays or asks the manager to load or expand it, and
 * PlaylistManagerReceiver later installs the result, reconciles it with the service and attaches
 * the adapter. onStart binds both services and registers four local broadcast receivers, and
 * onStop saves, unbinds and unregisters them again. The playlist, audioService and audioCache
 * fields are shared by the click handlers, the receivers and CacheRefreshTask, and user actions
 * check them for null because a service may not be connected yet. Context-menu actions encode the
 * action in the menu group id and the list position in the item id.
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
 * Receives transport button clicks through onClick, and row taps and context-menu requests from
 * EpisodeListAdapter, which setupAdapter constructs with this activity as both of those listeners.
 */
public class Podcast_1620301641_bf1053bb67 extends AndromoActivity implements
                                                        View.OnClickListener,
                                                        EpisodeListAdapter.TrackClickListener,
                                                        EpisodeListAdapter.ContextMenuListener
{
    /**
     * Dialog ids for the showDialog API; onCreateDialog builds each dialog once and
     * onPrepareDialog fills it on every show. Preparing the progress dialog is what starts the
     * metadata fetch.
     */
    private static final int DIALOG_AUDIO_TRACK_INFO = 2;
    private static final int DIALOG_AUDIO_GETTING_TRACK_INFO = 3;
    /**
     * Request code for the system write-settings screen; onActivityResult matches it and resumes
     * the pending ringtone request when the permission was granted.
     */
    private static final int WRITE_SETTINGS_REQUEST = 50;

    /**
     * Static, so shared by all instances; when false, populateContextMenu adds neither download
     * entry.
     */
    private static boolean downloadEnabled = true;

    //**************************************
    // Private members
    //**************************************
    protected RecyclerView episodeList;
    /**
     * Kept so savePlaybackState can read the first fully visible row and restoreScrollPosition can
     * scroll back to it.
     */
    protected LinearLayoutManager episodeLayoutManager;

    /**
     * Static helper that answers isParentReachable for the "material" navigation style.
     */
    private static AndromoActivity.ActivityHelper parentNavigation =
            new AndromoActivity.ActivityHelper();

    /**
     * Starts at -1 and is filled once in onCreate from ResourceHelper.getThemeColor; both share
     * handlers pass it to ResourceHelper.getAppName when they have no other text to share.
     */
    int defaultTitleResId = -1;
    /**
     * Request code (1, 2 or 3) and list position carried across the asynchronous permission
     * dialogs, the settings screen and the permission callback; -1 means nothing is pending, and
     * the decline paths and the permission callback reset both.
     */
    private int pendingPermissionType = -1;
    private int pendingTrackIndex = -1;
    /**
     * Playlist shown in the list; replaced wholesale when the playlist manager broadcasts a loaded
     * or expanded playlist, and swapped for the service's own instance when the service already
     * holds an equivalent one.
     */
    private Playlist playlist;
    /**
     * Cleared when the cache service disconnects.
     */
    private CacheSnapshot cacheSource;
    /**
     * Refresh action found in onCreateOptionsMenu; null while refresh is unavailable or before the
     * menu is built, in which case startRefreshAnimation only records refreshAnimating.
     */
    private MenuItem refreshMenuItem;

    /**
     * autoPlayTrack comes from the launching intent's "AutoPlayTrack" extra and stays -1 when
     * absent; whichever of onServiceConnected or setupAdapter first sees both a playlist and a
     * service consumes and resets it, so the track is started at most once.
     */
    private boolean autoPlayPending;
    private int autoPlayTrack = -1;
    /**
     * These three flags survive recreation through onSaveInstanceState and are read back in
     * onCreate before the playlist logic uses them.
     */
    private boolean playlistExpandable;
    private boolean refreshAvailable;
    private boolean refreshAnimating;


    /**
     * Copy of the text last put into the track title view, so it can be written to the bundle and
     * reapplied in onCreate.
     */
    private String statusText;
    private TextView trackTitleView;
    private SeekBar seekBar;
    private TextView timeCurrentView;
    /**
     * Created on first use in setRepeatMode and then reused, so successive repeat messages replace
     * the text of one Toast instead of queueing several.
     */
    private Toast toast = null;
    /**
     * Updated from the toolbar palette in onToolbarSwatchReady unless the swatch reports -1.
     */
    private int themeColor;

    /**
     * Overwritten in onStart from PodcastPreferences.
     */
    private PlayerType playerType = PlayerType.STREAM;

    private int pendingSeekFlag = -536870913;
    private int pendingVolumeFlag = -536870913;

    //**************************************
    // Audio service support
    //**************************************
    private LocalBroadcastManager broadcastManager;

    /**
     * audioBinding is set when bindService is called and audioBound when the connection arrives;
     * onStart checks both so no second bind is issued while one is in flight, and onStop unbinds
     * if either is set.
     */
    private boolean audioBinding = false;
    private boolean audioBound = false;
    /**
     * Taken from the binder in onServiceConnected; onServiceDisconnected leaves it in place and
     * onDestroy clears it.
     */
    private AudioService audioService;

    /**
     * Same pair of binding flags for the cache service; onStop also clears audioCache itself after
     * unbinding.
     */
    private boolean audioCacheBinding = false;
    private boolean audioCacheBound = false;
    private AudioCacheService audioCache;

    /**
     * Gate the set-as ringtone, notification and alarm actions in onContextItemSelected; while a
     * flag is false its menu action is consumed with no effect.
     */
    private boolean ringtoneAllowed = false;
    private boolean notificationAllowed = false;
    private boolean alarmAllowed = false;


    /**
     * shareEnabled gates the Share context entry and its handler; shareMenuEnabled decides whether
     * the options menu keeps its share item.
     */
    private boolean shareEnabled = true;
    private boolean shareMenuEnabled = true;

    //**************************************
    // Blink handler stuff
    //**************************************
    private boolean blinkVisible = false;

    // Toggles the visibility of the current time text
    private BlinkTimer blinkHandlerTask = new BlinkTimer(new Runnable()
    {
        @Override
        public void run()
        {
            // timeCurrentView is looked up lazily by setTimeText, so the task does nothing until
            // the first time text has been set.
            if (null != timeCurrentView)
            {
                if (blinkVisible)
                {
                    timeCurrentView.setVisibility(View.VISIBLE);
                }
                else
                {
                    timeCurrentView.setVisibility(View.INVISIBLE);
                }

                // Flipped after applying, so consecutive runs alternate between VISIBLE and
                // INVISIBLE.
                blinkVisible = !blinkVisible;
            }
        }
    });

    //**************************************
    // Message handlers and runnables
    //**************************************
    private final Handler mainHandler = new Handler();

    /**
     * Polls the service position and mirrors it in the seek bar and time label. It reschedules
     * itself only while the service reports playing, so after a pause or stop the loop ends and
     * has to be posted again to resume.
     */
    private Runnable progressUpdater = new Runnable()
    {
        public void run()
        {
            if ((null != audioService) && (null != seekBar))
            {
                int currentMsecs;

                currentMsecs = audioService.getPosition();

                // A position of -1 means the service has none; the label then shows 0:00 instead
                // of a formatted time.
                if (-1 != currentMsecs)
                {
                    seekBar.setProgress(currentMsecs);
                    setTimeText(TimeFormatter.formatTime(currentMsecs));
                }
                else
                {
                    seekBar.setProgress(currentMsecs);
                    setTimeText("0:00");
                }

                if (audioService.isPlaying())
                {
                    // Posted through the seek bar's handler with a one-second delay, so each
                    // update runs on the UI thread.
                    seekBar.postDelayed(progressUpdater, 1000L);
                }
            }
        }
    };

    //**************************************
    // Screen orientation stuff
    //**************************************
    private int displayRotation = -1;

    //**************************************
    // Service support
    //**************************************
    private ServiceConnection audioConnection = new ServiceConnection()
    {
        // Takes the service instance from the binder's serviceReference, then merges playlists:
        // when the service already holds a non-empty playlist that isSameAs ours, the activity
        // adopts the service's instance; a non-empty but different service playlist is left
        // untouched; an empty or missing one is replaced by ours.
        public void onServiceConnected(ComponentName className,
                                       IBinder binder)
        {
            audioService = (AudioService) (((ServiceBinder) binder).serviceReference.get());
            audioBound = true;

            if ((null != playlist) && (null != audioService))
            {
                Playlist servicePlaylist = audioService.getPlaylist();

                if ((null != servicePlaylist) && (0 != servicePlaylist.size()))
                {
                    if (playlist.isSameAs(servicePlaylist))
                    {
                        // Sharing the service's instance means later changes to its current index
                        // or playback state are seen by the list without copying.
                        playlist = servicePlaylist;
                        audioService.playerType = 2;
                        audioService.setActive(true);


                        // The adapter is pointed at the adopted instance so rows read the same
                        // current index the service uses.
                        EpisodeListAdapter adapter = (EpisodeListAdapter)episodeList.getAdapter();

                        if (null != adapter)
                        {
                            adapter.setPlaylist(servicePlaylist);
                        }
                    }

                }
                else
                {
                    // With no usable playlist in the service, ours is installed and the service is
                    // marked active.
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 2;
                    audioService.setActive(true);
                }

                // Runs after the playlist merge so the cache task compares entries against the
                // playlist the service now holds.
                refreshCache();

                // Plays the requested track only when the service is stopped, or paused on a
                // different playlist. For example, with the service paused on this same playlist
                // and autoPlayTrack 5, nothing starts, and autoPlayTrack is still reset to -1 so
                // the paused episode is kept.
                if (autoPlayTrack >= 0)
                {
                    boolean isPlaylistPlaying = playlist.isSameAs(audioService.getPlaylist());

                    if (audioService.isStopped() || (audioService.isPaused() && !isPlaylistPlaying))
                        playEpisode(autoPlayTrack);

                    autoPlayTrack = -1;
                    autoPlayPending = false;
                }
                else if (autoPlayPending)
                {
                    playEpisode(0);
                    autoPlayPending = false;
                }
            }

            // Rebuilds the options menu so onPrepareOptionsMenu can show goto_current_track now
            // that the service is known.
            supportInvalidateOptionsMenu();
        }

        public void onServiceDisconnected(ComponentName className)
        {
            // Only the bound flag is cleared; the audioService reference remains until onDestroy.
            audioBound = false;
        }
    };

    /**
     * Connects the download cache service, points it at its data files and hands it to the adapter
     * so rows can show download state.
     */
    private ServiceConnection audioCacheConnection = new ServiceConnection()
    {
        public void onServiceConnected(ComponentName className,
                                       IBinder binder)
        {
            audioCache = (AudioCacheService) (((ServiceBinder) binder).serviceReference
                    .get());
            audioCacheBound = true;
            // The shared cache file is selected before the activity-specific file is preloaded;
            // onStart repeats the same pair of calls when the service is already bound.
            audioCache.setCurrentFile("audio_cache.dat");
            audioCache.preload("Podcast_1620301641_bf1053bb67_cache.dat");

            // If the audio service is already playing an equivalent playlist, it is marked active
            // again now that the cache is available.
            if ((audioService != null) && (playlist != null))
            {
                if (playlist.isSameAs(audioService.getPlaylist()))
                {
                    audioService.setActive(true);
                }
            }

            EpisodeListAdapter adapter = (EpisodeListAdapter)episodeList.getAdapter();

            if (null != adapter)
            {
                adapter.setCache(audioCache);
            }

            // Re-runs the cache reconciliation now that audioCache is non-null; before this the
            // task finds no cache and returns false.
            refreshCache();
        }

        public void onServiceDisconnected(ComponentName className)
        {
            audioCacheBound = false;
            // Detaches the adapter from the cache so rows stop querying a service that is gone.
            cacheSource = null;

            EpisodeListAdapter adapter = (EpisodeListAdapter)episodeList.getAdapter();

            if (null != adapter)
            {
                adapter.setCache((CacheSnapshot) null);
            }
        }
    };

    /**
     * Holds only the most recently started refresh task; refreshCache replaces it on every call
     * and onStop cancels whatever it holds.
     */
    private CacheRefreshTask cacheRefreshTask;

    //**************************************
    // Receivers
    //**************************************
    private AudioCacheServiceReceiver audioCacheReceiver;

    /**
     * Receiver fields are non-null exactly while registered: onStart creates and registers each
     * one only when it is null, and onStop unregisters and nulls it.
     */
    private PlaylistManagerReceiver playlistReceiver;

    private AudioServiceReceiver audioServiceReceiver;
    //**************************************
    // Track info support
    //**************************************
    private View trackInfoView;
    /**
     * Track-info dialog state. The strings are filled by the metadata callbacks, rendered by
     * onPrepareDialog and written to the bundle, so a dialog open during rotation comes back with
     * the same content and scroll position.
     */
    boolean showingTrackInfo;
    int trackInfoScrollY;
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * Item whose metadata is being fetched; non-null while the progress dialog is up, and saved in
     * the bundle so a recreated activity can restart the fetch.
     */
    AudioItem trackInfoItem;
    /**
     * Running fetch task, cancelled from the progress dialog's cancel listener and in onDestroy.
     */
    TrackInfoTask metadataTask;
    /**
     * Last stream URL whose status query failed with code -3 or -1; isNewHtml skips querying that
     * URL again. Volatile because the stream task's error callback writes it while the UI thread
     * reads it.
     */
    volatile String lastBadHtml;

    private SetRingtoneReceiver ringtoneReceiver;

    /**
     * Set in onRetainCustomNonConfigurationInstance and cleared in onPause.
     */
    private boolean retainingInstance;

    //**************************************
    // Methods
    //**************************************

    static PendingIntent createPendingIntent(final Context context, Playlist playlist, int trackIndex, final String title, int nextPendingRequestId)
    {
        // Wraps the play intent in a service PendingIntent. The caller supplies a fresh code from
        // RequestCodes.next(), because with flags 0 a PendingIntent matching an existing one by
        // code and intent would return that existing one with its old extras.
        final Intent playIntent = createPlayIntent(context, playlist, trackIndex, title);
        final int flags = 0;
        PendingIntent resultIntent;

        resultIntent = PendingIntent.getService(context, nextPendingRequestId, playIntent, flags);

        return resultIntent;
    }

    /**
     * Builds an explicit PLAY intent for AudioService carrying the track index, player type 2, the
     * playlist id when known, the playlist manager's action prefix and an optional title. It also
     * nests a PendingIntent that loads the playlist JSON through the manager, so whoever receives
     * the play intent can get the playlist loaded from its file.
     */
    private static Intent createPlayIntent(Context context, Playlist playlist, int trackIndex, final String title)
    {
        final Intent result;

        result = new Intent("com.LanmeRo.Best.audio.action.PLAY",
                null,
                context,
                AudioService.class);

        result.putExtra("com.LanmeRo.Best.extra.TRACK_INDEX", trackIndex);
        result.putExtra("com.LanmeRo.Best.extra.PLAYER_TYPE", 2);

        if (null != playlist)
        {
            result.putExtra("com.LanmeRo.Best.extra.PLAYLIST_ID", playlist.id);
        }

        result.putExtra("com.LanmeRo.Best.extra.PLAYLIST_MANAGER_PREFIX", Podcast_1620301641_bf1053bb67_PlaylistManager.getActionPrefix());

        // A null or empty title adds no extra at all, so the receiver finds the title key only
        // when it has text.
        if ((null != title) && !title.isEmpty())
        {
            result.putExtra("com.LanmeRo.Best.extra.TITLE", title);
        }

        Intent playlistLoadIntent = Podcast_1620301641_bf1053bb67_PlaylistManager.createLoadIntent(context, "Podcast_1620301641_bf1053bb67_playlist.json");

        // Uses its own request code so this load PendingIntent does not match the play
        // PendingIntent built around it.
        PendingIntent playlistLoadPendingIntent = PendingIntent.getService(context, RequestCodes.next(), playlistLoadIntent, 0);

        result.putExtra("com.LanmeRo.Best.extra.PLAYLIST_LOAD_INTENT", playlistLoadPendingIntent);

        return result;
    }

    //**************************************
    // Utility methods
    //**************************************
    private String describeItem(AudioItem item)
    {
        // Builds the share line. With a title it is "title (artist, album, date) uri", where the
        // parenthesis lists only the parts present, in that order, comma-separated; the result is
        // then wrapped in the listening_to string. Example: title "Ep 1", artist "Ann", no album
        // and a year give "Ep 1 (Ann, <date>) <uri>".
        String desc = "";

        if (null != item)
        {
            String localTitle = item.title;

            if ((null != localTitle) && (localTitle.length() > 0))
            {
                desc = localTitle;

                String localArtist = item.artist;
                String localAlbum = item.album;
                String localYear = item.year;
                boolean haveArtist = ((null != localArtist) && (localArtist.length() > 0));
                boolean haveAlbum = ((null != localAlbum) && (localAlbum.length() > 0));
                boolean haveYear = ((null != localYear) && (localYear.length() > 0));

                // Each branch below covers one combination of artist, album and year; the year is
                // always parsed by DateParser and formatted as an abbreviated date in the device
                // locale before being appended last.
                if (haveArtist || haveAlbum || haveYear)
                {
                    desc += " (";
                    if (haveArtist)
                    {
                        desc += localArtist;
                        if (haveAlbum)
                        {
                            desc += ", ";
                            desc += localAlbum;
                            if (haveYear)
                            {
                                Date yearDate = DateParser.parse(localYear);
                                String date = DateUtils.formatDateTime(this,
                                        yearDate.getTime(),
                                        (DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL));

                                desc += ", ";
                                desc += date;
                            }
                        }
                        else if (haveYear)
                        {
                            // No album
                            Date yearDate = DateParser.parse(localYear);
                            String date = DateUtils.formatDateTime(this,
                                    yearDate.getTime(),
                                    (DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL));

                            desc += ", ";
                            desc += date;
                        }
                    }
                    else if (haveAlbum)
                    {
                        // no artist
                        desc += localAlbum;
                        if (haveYear)
                        {
                            Date yearDate = DateParser.parse(localYear);
                            String date = DateUtils.formatDateTime(this,
                                    yearDate.getTime(),
                                    (DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL));

                            desc += ", ";
                            desc += date;
                        }
                    }
                    else
                    {
                        // no artist or album
                        if (haveYear)
                        {
                            Date yearDate = DateParser.parse(localYear);
                            String date = DateUtils.formatDateTime(this,
                                    yearDate.getTime(),
                                    (DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL));

                            desc += date;
                        }
                    }

                    desc += ")";
                }

                // Separates the title part from the uri; desc already holds the title at this
                // point, so the space is always added.
                if (desc.length() > 0)
                {
                    desc += " ";
                }
                String uri = item.uri;
                desc += uri;
            }
            else
            {
                // Without a title the description falls back to the bare uri; a null or empty uri
                // leaves desc empty.
                String uri = item.uri;

                if ((null != uri) && (uri.length() > 0))
                {
                    desc = item.uri;
                }
            }
        }

        return getString(R.string.listening_to, desc);
    }

    /**
     * Storage step of the set-sound flow. Records the request so the asynchronous paths can finish
     * it, then checks WRITE_EXTERNAL_STORAGE: if already granted it acts at once; otherwise it
     * either shows a rationale dialog whose OK button requests the permission, or requests it
     * directly. A request's result arrives in onRequestPermissionsResult with the same code.
     */
    private void requestStoragePermission(int requestCode, final int trackIndex)
    {
        // Stored before any dialog because the permission callback receives only the request code,
        // not the track.
        pendingPermissionType = requestCode;
        pendingTrackIndex = trackIndex;

        if (ContextCompat.checkSelfPermission(this,
                Manifest.permission.WRITE_EXTERNAL_STORAGE)
                != PackageManager.PERMISSION_GRANTED)
        {
            // Should we show an explanation?
            if (ActivityCompat.shouldShowRequestPermissionRationale(this,
                    Manifest.permission.WRITE_EXTERNAL_STORAGE))
            {
                String message = getString(R.string.file_save_permission_request);
                DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener()
                {
                    public void onClick(DialogInterface dialog, int which)
                    {
                        switch (which)
                        {
                            case DialogInterface.BUTTON_POSITIVE:
                            {
                                // Uses pendingPermissionType so the system callback comes back
                                // with the code the user started from.
                                ActivityCompat.requestPermissions(Podcast_1620301641_bf1053bb67.this,
                                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                        pendingPermissionType);
                                break;
                            }
                            case DialogInterface.BUTTON_NEGATIVE:
                            {
                                // Declining clears the pending request so a later callback does
                                // nothing with a stale track.
                                pendingPermissionType = -1;
                                pendingTrackIndex = -1;
                                break;
                            }
                            case DialogInterface.BUTTON_NEUTRAL:
                            default:
                            {
                                pendingPermissionType = -1;
                                pendingTrackIndex = -1;
                                break;
                            }
                        }
                    }
                };

                DialogInterface.OnCancelListener cancel = new DialogInterface
                        .OnCancelListener()
                {
                    public void onCancel(DialogInterface dialog)
                    {
                        pendingPermissionType = -1;
                        pendingTrackIndex = -1;
                    }
                };

                showPermissionDialog(message, listener, cancel);
            }
            else
            {
                // No explanation needed, we can request the permission.
                ActivityCompat.requestPermissions(this,
                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                        requestCode);
            }
        }
        else
        {
            // Permission already granted; request code 1 is ringtone, 2 notification, 3 alarm
            switch(requestCode)
            {
                case 1:
                {
                    setRingtoneFromTrack(trackIndex, 1);
                    break;
                }

                case 2:
                {
                    setRingtoneFromTrack(trackIndex, 2);
                    break;
                }

                case 3:
                {
                    // Request code 3 maps to sound type 4; getSoundTypeName accepts only types 1,
                    // 2 and 4 and throws for any other value.
                    setRingtoneFromTrack(trackIndex, 4);
                    break;
                }

                default:
                {
                    break;
                }
            }

            // Cleared after acting directly, since no permission callback follows on this path.
            pendingPermissionType = -1;
            pendingTrackIndex = -1;
        }
    }

    /**
     * Asks the playlist manager service to load the saved JSON playlist, passing maxAgeMillis as
     * its age limit. The answer comes back as a PLAYLIST_LOADED or PLAYLIST_NOT_LOADED broadcast
     * to PlaylistManagerReceiver, which installs the result or falls back to expanding from
     * resources. onRestart passes one day, 24 × 60 × 60 × 1000 = 86,400,000 ms.
     */
    private void startPlaylistLoad(long maxAgeMillis)
    {
        Intent intent = new Intent("com.LanmeRo.Best.Podcast_1620301641_bf1053bb67.PlaylistManager.action.LOAD", null, this, Podcast_1620301641_bf1053bb67_PlaylistManager.class);
        intent.putExtra("com.LanmeRo.Best.PlaylistManager.extra.FILENAME", "Podcast_1620301641_bf1053bb67_playlist.json");
        intent.putExtra("com.LanmeRo.Best.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);
        startService(intent);
    }

    /**
     * Final step of a stream metadata lookup, also used as a fallback when file lookups fail. It
     * can be called from a worker thread (onStationInfo starts one), so it clears the fetch
     * markers at once and posts all dialog and view work to mainHandler.
     */
    void showTrackInfo(final AudioItem item, final StationInfo info)
    {
        metadataTask = null;
        trackInfoItem = null;

        if (null != mainHandler)
        {
            mainHandler.post(new Runnable()
            {
                @Override
                public void run()
                {
                    removeDialog(DIALOG_AUDIO_GETTING_TRACK_INFO);

                    // StationInfo.empty() is compared by reference, as one shared empty instance,
                    // not by content.
                    if ((info != null) && (info != StationInfo.empty()))
                    {
                        final String newline = System.getProperty("line.separator");

                        // A song title goes under the item title after a blank line; for item
                        // "Radio One" and song "Tune" the title reads "Radio One", two line
                        // separators, then "Tune".
                        if (info.getSongTitle().length() > 0)
                        {
                            trackInfoTitle = item.title + newline + newline + info.getSongTitle();
                        }
                        else
                        {
                            trackInfoTitle = item.title;
                        }

                        // Any nonzero status counts as online.
                        String status = getString(info.status != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline);
                        String currentListeners = getString(R.string.metadata_current_listeners,
                                info.currentListeners, info.uniqueListeners);
                        String peakListeners = getString(R.string.metadata_peak_listeners,
                                info.peakListeners);
                        String maxListeners = getString(R.string.metadata_max_listeners,
                                info.maxListeners);
                        String bitrate = getString(R.string.metadata_bitrate,
                                info.bitrate);

                        // The station lines are joined with the platform line separator into one
                        // block for the station section of the dialog.
                        trackInfoShoutcast = status + newline
                                + currentListeners + newline
                                + peakListeners + newline
                                + maxListeners + newline
                                + bitrate;
                    }
                    else
                    {
                        trackInfoTitle = item.title;
                        trackInfoShoutcast = "";
                    }

                    // Streams carry no artist, album or year here; empty strings make
                    // onPrepareDialog hide those sections.
                    trackInfoArtist = "";
                    trackInfoAlbum = "";
                    trackInfoYear = "";
                    trackInfoDescription = item.description;

                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    // showDialog triggers onPrepareDialog, which renders the fields just set.
                    showDialog(DIALOG_AUDIO_TRACK_INFO);
                    setStatusText(item.uri);
                }
            });
        }
    }

    /**
     * Both buttons share one listener that switches on which; back or an outside tap goes to the
     * cancel listener, so every way out of the dialog reaches code that settles the pending
     * request.
     */
    private void showPermissionDialog(String message, DialogInterface.OnClickListener listener, DialogInterface.OnCancelListener cancel)
    {
        new android.support.v7.app.AlertDialog.Builder(this).setMessage(message)
                .setPositiveButton(android.R.string.ok, listener)
                .setNegativeButton(android.R.string.cancel, listener)
                .setOnCancelListener(cancel)
                .create()
                .show();
    }

    // True when the cached copy of the given file exists on storage
    private boolean isCacheFileAvailable(final String fileName)
    {
        // Reads audioCache once into a local, because CacheRefreshTask calls this off the UI
        // thread while onStop may set the field to null between the check and the use.
        final AudioCacheService cache = audioCache;
        return (null != cache) && (null != fileName) && (fileName.length() > 0)
                && new File(cache.getFilePath(fileName)).exists();
    }

    /**
     * Keeps the text in statusText so onSaveInstanceState can store it, and looks the title view
     * up lazily; onStop and playEpisode null the cached view so the next call finds it again.
     */
    private void setStatusText(String text)
    {
        statusText = text;

        if (null == trackTitleView)
        {
            trackTitleView = (TextView) findViewById(R.id.track_title);
        }

        if (null != trackTitleView)
        {
            trackTitleView.setText(text);
        }
    }

    /**
     * Write-settings is a special permission granted on a system screen rather than through
     * requestPermissions. The OK button opens that screen for this package; onActivityResult then
     * re-checks canWriteSettings and, if granted, continues with requestStoragePermission using
     * the saved code and track. Cancel, the neutral button and dismissal clear the pending pair.
     */
    private void requestWriteSettingsPermission(int requestCode, final int trackIndex)
    {
        // Need to request special permission; can't use regular shouldShowRequestPermissionRationale, requestPermissions flow
        pendingPermissionType = requestCode;
        pendingTrackIndex = trackIndex;
        String message = getString(R.string.write_settings_permission_request);
        DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener()
        {
            public void onClick(DialogInterface dialog, int which)
            {
                switch (which)
                {
                    case DialogInterface.BUTTON_POSITIVE:
                    {
                        Intent writeSettingsIntent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);

                        // The package URI makes the settings screen open directly on this app's
                        // toggle.
                        writeSettingsIntent.setData(Uri.parse("package:com.LanmeRo.Best"));

                        startActivityForResult(writeSettingsIntent, WRITE_SETTINGS_REQUEST);

                        break;
                    }
                    case DialogInterface.BUTTON_NEGATIVE:
                    {
                        pendingPermissionType = -1;
                        pendingTrackIndex = -1;
                        break;
                    }
                    case DialogInterface.BUTTON_NEUTRAL:
                    default:
                    {
                        pendingPermissionType = -1;
                        pendingTrackIndex = -1;
                        break;
                    }
                }
            }
        };

        DialogInterface.OnCancelListener cancel = new DialogInterface
                .OnCancelListener()
        {
            public void onCancel(DialogInterface dialog)
            {
                pendingPermissionType = -1;
                pendingTrackIndex = -1;
            }
        };

        showPermissionDialog(message, listener, cancel);
    }

    /**
     * Applies the repeat mode to the service when bound and to the playlist, then records its enum
     * name under REPEAT_MODE in a private preferences file; commit() writes synchronously. A toast
     * appears only for a non-null, non-empty message, so the options-menu path, which passes null,
     * changes the mode silently.
     */
    private void setRepeatMode(Playlist.RepeatMode repeatMode, final String message)
    {
        if (null != audioService)
        {
            audioService.setRepeatMode(repeatMode);
        }

        if (null != playlist)
        {
            playlist.repeatMode = repeatMode;
        }

        // Record this change
        SharedPreferences prefs = getSharedPreferences("com.LanmeRo.Best.SoundBoardActivity", MODE_PRIVATE);

        if (null != prefs)
        {
            SharedPreferences.Editor editor = prefs.edit();

            if (null != editor)
            {
                editor.putString("REPEAT_MODE", repeatMode.name());
                editor.commit();
            }
        }

        if ((null != message) && (message.length() > 0))
        {
            if (null != message)
            {
                if (message.length() > 0)
                {
                    if (null == toast)
                    {
                        toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
                    }

                    if (null != toast)
                    {
                        toast.setText(message);
                        toast.show();
                    }
                }
            }
        }
    }

    /**
     * Looks the time view up on first use and caches it; when the layout has no such view the call
     * has no effect.
     */
    private void setTimeText(String text)
    {
        if (null == timeCurrentView)
        {
            timeCurrentView = (TextView) findViewById(R.id.time_current);
        }

        if (null != timeCurrentView)
        {
            timeCurrentView.setText(text);
        }
    }

    /**
     * True for any non-null URL other than the single remembered failing one. Only one URL is
     * remembered, so after failures on A and then B, A counts as new again.
     */
    private boolean isNewHtml(final String uri)
    {
        boolean available = ((null != uri) && !(uri.equals(lastBadHtml)));

        return available;
    }

    /**
     * Last step of the set-sound flow. It checks storage, the playlist, a valid index and a
     * non-live item, then starts SetRingtoneService with the item, its playlist folder and the
     * sound type (1, 2 or 4). Each failed check shows its own toast. Without a phone radio, type 1
     * is refused with a toast while types 2 and 4 still proceed.
     */
    private void setRingtoneFromTrack(final int trackIndex, final int type)
    {
        if (isExternalStorageMounted())
        {
            if (null != playlist)
            {
                AudioItem item = null;

                if (playlist.isValidIndex(trackIndex))
                {
                    item = playlist.getItem(trackIndex);
                }

                if (null != item)
                {
                    // Live streams cannot become a sound; the toast names the sound type that was
                    // refused.
                    if (!item.type.isLiveStream())
                    {
                        if (hasTelephony())
                        {
                            // Have a phone. Start up service to download the item, if necessary, and set the ringtone, notification, or alarm to it.
                            Intent intent = new Intent(this, SetRingtoneService.class);

                            intent.putExtra("com.LanmeRo.Best.SetRingtoneService.AUDIO_ITEM", item);
                            intent.putExtra("com.LanmeRo.Best.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                            intent.putExtra("com.LanmeRo.Best.SetRingtoneService.RINGTONE_TYPE", type);
                            startService(intent);
                        }
                        else
                        {
                            // WiFi only; can set notification sound or alarm sound, but setting ringtone won't work
                            if (type == 1)
                            {
                                Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                            }
                            else
                            {
                                Intent intent = new Intent(this, SetRingtoneService.class);

                                intent.putExtra("com.LanmeRo.Best.SetRingtoneService.AUDIO_ITEM", item);
                                intent.putExtra("com.LanmeRo.Best.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                                intent.putExtra("com.LanmeRo.Best.SetRingtoneService.RINGTONE_TYPE", type);
                                startService(intent);
                            }
                        }
                    }
                    else
                    {
                        String typeName = getSoundTypeName(type);
                        String text = getString(R.string.unable_to_set_live_stream, typeName);
                        Toast.makeText(this, text, Toast.LENGTH_LONG).show();
                    }
                }
                else
                {
                    Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                }
            }
            else
            {
                // No playlist
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        }
        else
        {
            // Not mounted
            String typeName = getSoundTypeName(type);
            String text = getString(R.string.unable_to_set_no_external_storage, typeName);
            Toast.makeText(this, text, Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Maps a sound type to its display name: 1 ringtone, 2 notification sound, 4 alarm sound. Any
     * other value throws IllegalArgumentException, so callers must pass these types, not the
     * request codes 1 to 3.
     */
    private String getSoundTypeName(final int type)
    {
        int resId;

        switch (type)
        {
            case 1:
            {
                resId = R.string.ringtone;
                break;
            }

            case 2:
            {
                resId = R.string.notification_sound;
                break;
            }

            case 4:
            {
                resId = R.string.alarm_sound;
                break;
            }

            default:
            {
                throw new IllegalArgumentException("Invalid type: " + type);
            }
        }

        String typeName = getString(resId);

        return typeName;
    }

    //**************************************
    // Event listeners and adapters
    //**************************************
    @Override
    public void onTrackClick(final int position)
    {
        // Opens the episode screen for the tapped row; negative positions are ignored. The intent
        // carries only the index, so the playlist itself is handed over through the manager's
        // static setCurrentPlaylist before launch, and the start is passed to
        // AdManager.showInterstitial with an ActivityLauncher wrapping the intent.
        if (position >= 0)
        {
            Intent trackIntent = new Intent(this, Podcast_1620301641_bf1053bb67_Episode.class);
            final int tasks = Intent.FLAG_ACTIVITY_CLEAR_TOP;

            // CLEAR_TOP reuses an existing episode screen in the task instead of stacking another
            // copy.
            trackIntent.addFlags(tasks);
            trackIntent.putExtra("TRACK_INDEX", position);
            Podcast_1620301641_bf1053bb67_PlaylistManager.setCurrentPlaylist(playlist);
            AdManager.showInterstitial(this, new ActivityLauncher(this, trackIntent));
        }
    }

    /**
     * Builds the row's context menu, encoding the action as the group id and the list position as
     * the item id. Groups used: 11 download and play, 12 download, 13 cancel download, 14 stream,
     * 15 play, 16 pause, 17 stop, 18 rewind, 19 delete, 6 track info, 4 share. With no cache
     * service bound, only track info and share are added.
     */
    @Override
    public void populateContextMenu(ContextMenu menu, final int position)
    {
        if ((playlist != null) && playlist.isValidIndex(position))
        {
            AudioItem item = playlist.getItem(position);

            if (null != item)
            {
                menu.setHeaderTitle(item.title);
            }
            else
            {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }

            if (audioCache != null)
            {
                // First branch: a remote item not yet in the cache, which can be downloaded or
                // streamed. A local or already cached item takes the play, pause, stop and delete
                // branch below.
                if ((item != null) && item.isRemote() && !item.isLocal() && !audioCache.isAvailable(item
                        .uri))
                {
                    if (downloadEnabled)
                    {
                        boolean downloadable = false;
                        CacheItem.CacheState status;

                        // Download is offered unless the item is queued, downloading, downloaded
                        // or playing; download-and-play is further hidden while the item is
                        // streaming.
                        if ((audioCache != null)
                                && ((status = audioCache.getStatus(item.uri)) != CacheItem.CacheState.QUEUED)
                                && (status != CacheItem.CacheState.DOWNLOADING)
                                && (status != CacheItem.CacheState.DOWNLOADED)
                                && (status != CacheItem.CacheState.PLAYING))
                        {
                            downloadable = true;
                        }

                        if (downloadable)
                        {
                            if (audioCache.getStatus(item.uri) != CacheItem.CacheState.STREAMING)
                            {
                                menu.add(11,
                                        position,
                                        Menu.NONE,
                                        R.string.audio_context_menu_download_and_play);
                            }

                            menu.add(12,
                                    position,
                                    Menu.NONE,
                                    R.string.audio_context_menu_download);
                        }
                    }

                    // Cancel appears only during an active download.
                    if ((audioCache != null) && (audioCache.getStatus(item.uri) == CacheItem.CacheState.DOWNLOADING))
                    {
                        menu.add(13,
                                position,
                                Menu.NONE,
                                R.string.audio_context_menu_cancel_download);
                    }

                    boolean streamable = false;
                    CacheItem.CacheState streamStatus;

                    // Stream is offered unless the item is already streaming, downloading,
                    // downloaded or playing.
                    if ((audioCache != null)
                            && ((streamStatus = audioCache.getStatus(item.uri)) != CacheItem.CacheState.STREAMING)
                            && (streamStatus != CacheItem.CacheState.DOWNLOADING)
                            && (streamStatus != CacheItem.CacheState.DOWNLOADED)
                            && (streamStatus != CacheItem.CacheState.PLAYING))
                    {
                        streamable = true;
                    }

                    if (streamable)
                    {
                        menu.add(14,
                                position,
                                Menu.NONE,
                                R.string.audio_context_menu_stream);
                    }


                    // samePlaylist means the service is playing this same playlist. Only then can
                    // a row be the service's current track.
                    boolean samePlaylist = false;
                    // A row can be the current track only when the bound service holds an
                    // equivalent playlist; samePlaylist requires a non-null audioService, so
                    // audioService is non-null wherever isCurrentItem is true.
                    if ((audioService != null) &&
                        playlist.isSameAs(audioService.getPlaylist()))
                    {
                        samePlaylist = true;
                    }

                    boolean isCurrentItem = false;

                    if (samePlaylist && playlist.isCurrentIndex(position))
                    {
                        isCurrentItem = true;
                    }

                    if (isCurrentItem && (audioService.isPlaying()))
                    {
                        menu.add(16,
                                position,
                                Menu.NONE,
                                R.string.audio_context_menu_pause);
                    }

                    // Stop needs the current track to be playing or paused, and rewind
                    // additionally needs a position above zero. For a row that is not current,
                    // rewind appears when the cache holds a saved position above zero.
                    if (isCurrentItem && (audioService.isPlaying() ||
                                         audioService.isPaused()))
                    {
                        menu.add(17,
                                position,
                                Menu.NONE,
                                R.string.audio_context_menu_stop);

                        if ((null != audioService) && (audioService.getPosition() > 0))
                        {
                            menu.add(18,
                                    position,
                                    Menu.NONE,
                                    R.string.audio_context_menu_rewind);
                        }
                    }
                    else if (audioCache.getProgress(item.uri) > 0)
                    {
                        menu.add(18,
                                position,
                                Menu.NONE,
                                R.string.audio_context_menu_rewind);
                    }
                }
                else
                {
                    boolean samePlaylist = false;
                    if ((audioService != null) &&
                        playlist.isSameAs(audioService.getPlaylist()))
                    {
                        samePlaylist = true;
                    }

                    boolean isCurrentItem = false;

                    if (samePlaylist && playlist.isCurrentIndex(position))
                    {
                        isCurrentItem = true;
                    }


                    // Uses the playlist's recorded playback state, not a query to the service, to
                    // choose Play, Pause and Stop for the current row.
                    AudioService.PlaybackState state = playlist.playbackState;


                    // Play is hidden only for the current row while it is playing; any other row,
                    // or the current one when paused or stopped, gets it.
                    if (!isCurrentItem || (state != AudioService.PlaybackState.Playing))
                    {
                        menu.add(15,
                                position,
                                Menu.NONE,
                                R.string.audio_context_menu_play);
                    }

                    if (isCurrentItem)
                    {
                        // Pause is also offered while preparing, and Stop in every state except
                        // stopped.
                        if ((state == AudioService.PlaybackState.Playing) ||
                            (state == AudioService.PlaybackState.Preparing))
                        {
                            menu.add(16,
                                position,
                                Menu.NONE,
                                R.string.audio_context_menu_pause);
                        }

                        if (state != AudioService.PlaybackState.Stopped)
                        {
                            menu.add(17,
                                position,
                                Menu.NONE,
                                R.string.audio_context_menu_stop);
                        }

                        if ((null != audioService) && (audioService.getPosition() > 0))
                        {
                            menu.add(18,
                                    position,
                                    Menu.NONE,
                                    R.string.audio_context_menu_rewind);
                        }
                    }
                    else if (audioCache.getProgress(item.uri) > 0)
                    {
                        menu.add(18,
                                position,
                                Menu.NONE,
                                R.string.audio_context_menu_rewind);
                    }

                    // Delete appears only when the cache reports the file available.
                    if ((null != item) && audioCache.isAvailable(item.uri))
                    {
                        menu.add(19,
                                position,
                                Menu.NONE,
                                R.string.audio_context_menu_delete);
                    }
                }
            }

            // Group 6 is the track info that onContextItemSelected handles.
            menu.add(6, position, Menu.NONE, R.string.audio_context_menu_track_info);
            // Share follows track info, and both are added for every valid row whether or not the
            // cache is bound.
            if (shareEnabled)
            {
                menu.add(4,
                        position,
                        Menu.NONE,
                        R.string.audio_context_menu_share);
            }
        }
    }

    //**************************************
    // Menu handling methods
    //**************************************
    @Override
    protected String getActivityTitleForAnalytics()
    {
        // Title and type strings supplied to the analytics hooks of the base activity.
        return getString(R.string.Podcast_1620301641_bf1053bb67_activity_title);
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

    @Override
    public String[] getParentClassNamesArray()
    {
        // Parent activity class names come from the activity_000_classes array.
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    //***************************************
    // Overrides
    //***************************************
    @Override
    protected boolean isDetailActivity()
    {
        return false;
    }

    @Override
    protected boolean isParentReachable()
    {
        // Delegates to the static helper with the "material" style.
        return parentNavigation.isReachable(this, "material");
    }


    @Override
    protected boolean isToolbarEnabled()
    {
        return true;
    }

    /**
     * Only the write-settings result is handled here. The result code is ignored and
     * canWriteSettings is checked directly, because that toggle is the real outcome. Granted with
     * a pending request continues to the storage step; not granted clears the pending pair. Every
     * result is also passed to super.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        // Handle requests that need special permission
        if (requestCode == WRITE_SETTINGS_REQUEST)
        {
            if (canWriteSettings())
            {
                if ((pendingPermissionType != -1) && (pendingTrackIndex != -1))
                {
                    requestStoragePermission(pendingPermissionType, pendingTrackIndex);
                }
            }
            else
            {
                // didn't get permission
                pendingPermissionType = -1;
                pendingTrackIndex = -1;
            }
        }

        super.onActivityResult(requestCode, resultCode, data);
    }


    @Override
    public void onBackPressed()
    {
        super.onBackPressed();
    }

    /**
     * Transport buttons. Play hands the playlist to the bound service and starts it at the
     * playlist's current index; pause and stop forward to the service. Prev and next go through
     * the service only when it holds this playlist; otherwise they move the playlist's own cursor
     * and redraw the list. Repeat cycles through its modes.
     */
    @Override
    public void onClick(View v)
    {
        if (null != v)
        {
            int id = v.getId();

            if (id == R.id.play)
            {
                if (null != audioService)
                {
                    // The playlist is handed over on every Play so the service plays this list
                    // even if it held another.
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 2;
                    Intent playIntent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                    // Falls back to index 0 when there is no playlist to ask.
                    int playlistTrackIndex = 0;

                    if (null != playlist)
                    {
                        playlistTrackIndex = playlist.getCurrentIndex();
                    }
                    playIntent.putExtra("com.LanmeRo.Best.extra.TRACK_INDEX", playlistTrackIndex);
                    playIntent.putExtra("com.LanmeRo.Best.extra.PLAYER_TYPE", 2);
                    startService(playIntent);
                    getEventName();
                    getActivityTitleForAnalytics();
                }
            }
            else if (id == R.id.pause)
            {
                if (null != audioService)
                {
                    Intent pauseIntent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                    startService(pauseIntent);
                }
            }
            else if (id == R.id.stop)
            {
                if (null != audioService)
                {
                    Intent stopIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(stopIntent);
                }
            }
            else if (id == R.id.prev)
            {
                if (isPlaylistPlaying())
                {
                    Intent prevIntent = new Intent(audioService.getPreviousAction(), null, this, audioService.getClass());
                    startService(prevIntent);
                }
                else if (null != playlist)
                {
                    // Moving the local cursor only changes which row the adapter marks as current;
                    // nothing starts playing.
                    playlist.previous();
                    RecyclerView.Adapter adapter = episodeList.getAdapter();
                    if (null != adapter)
                    {
                        adapter.notifyDataSetChanged();
                    }
                }
                else
                {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            }
            else if (id == R.id.next)
            {
                if (isPlaylistPlaying())
                {
                    Intent nextIntent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
                    startService(nextIntent);
                }
                else if (null != playlist)
                {
                    playlist.advance(Playlist.AdvanceReason.MANUAL);
                    RecyclerView.Adapter adapter = episodeList.getAdapter();
                    if (null != adapter)
                    {
                        adapter.notifyDataSetChanged();
                    }
                }
                else
                {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            }
            else if (id == R.id.indicator_shuffle)
            {
                Playlist.ShuffleMode mode = getShuffleMode();

                if (mode == Playlist.ShuffleMode.SEQUENTIAL)
                {
                    mode = Playlist.ShuffleMode.SHUFFLE;
                    String msg = getString(R.string.audio_shuffle_is_on);
                }
                else
                {
                    mode = Playlist.ShuffleMode.SEQUENTIAL;
                    String msg = getString(R.string.audio_shuffle_is_off);
                }
            }
            else if (id == R.id.indicator_repeat)
            {
                // A missing playlist or repeat mode counts as OFF, so the first tap selects
                // ONE_TRACK. The cycle is OFF, ONE_TRACK, ALL_TRACKS, then OFF again, each step
                // with its own toast.
                Playlist.RepeatMode mode = ((null != playlist) && (null != playlist.repeatMode)) ? playlist.repeatMode : Playlist.RepeatMode.OFF;

                switch (mode)
                {
                    case OFF:
                    {
                        mode = Playlist.RepeatMode.ONE_TRACK;
                        String msg = getString(R.string.repeating_current_song);
                        setRepeatMode(mode, msg);
                        break;
                    }

                    case ONE_TRACK:
                    {
                        mode = Playlist.RepeatMode.ALL_TRACKS;
                        String msg = getString(R.string.repeating_all_songs);
                        setRepeatMode(mode, msg);
                        break;
                    }

                    case ALL_TRACKS:
                    {
                        mode = Playlist.RepeatMode.OFF;
                        String msg = getString(R.string.repeat_is_off);
                        setRepeatMode(mode, msg);
                        break;
                    }

                    default:
                    {
                        break;
                    }
                }
            }
        }
    }

    /**
     * The group id carries the action code and the item id carries the list position, exactly as
     * populateContextMenu encodes them. The two methods must keep the same numbers.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item)
    {
        // Decodes the pair set by populateContextMenu. An item id of -1 is not a row and goes to
        // super. Group 6 (track info) is handled in the else branch; every group listed in the
        // switch is consumed even when its action finds nothing to do.
        int position = item.getItemId();
        int menuId = item.getGroupId();
        boolean consumed = false;

        if (position != -1)
        {
            consumed = true;

            if (menuId != 6)
            {
                switch (menuId)
                {
                    case 1:
                    {
                        // Set as ringtone
                        if (ringtoneAllowed)
                        {
                            // The permissions are obtained in order: write-settings first, then
                            // storage, then the sound is set. When write-settings is already
                            // granted the flow starts at the storage step.
                            if (canWriteSettings())
                            {
                                requestStoragePermission(1, position);
                            }
                            else
                            {
                                requestWriteSettingsPermission(1, position);
                            }
                        }
                        break;
                    }

                    case 2:
                    {
                        // Set as notification
                        if (notificationAllowed)
                        {
                            if (canWriteSettings())
                            {
                                requestStoragePermission(2, position);
                            }
                            else
                            {
                                requestWriteSettingsPermission(2, position);
                            }
                        }
                        break;
                    }

                    case 3:
                    {
                        // Set as alarm
                        if (alarmAllowed)
                        {
                            if (canWriteSettings())
                            {
                                requestStoragePermission(3, position);
                            }
                            else
                            {
                                requestWriteSettingsPermission(3, position);
                            }
                        }
                        break;
                    }

                    case 4:
                    {
                        // Share
                        if (shareEnabled)
                        {
                            Intent sendIntent = null;

                            if (null != playlist)
                            {
                                AudioItem audioItem = playlist.getItem(position);

                                if (null != audioItem)
                                {
                                    // describeItem always wraps its text in the listening_to
                                    // string.
                                    String content = describeItem(audioItem);

                                    if (content.length() == 0)
                                    {
                                        content = getString(R.string.listening_to, ResourceHelper.getAppName(this, defaultTitleResId));
                                    }

                                    sendIntent = new Intent();
                                    sendIntent.setAction(Intent.ACTION_SEND);
                                    sendIntent.setType("text/plain");
                                    sendIntent.putExtra(Intent.EXTRA_TEXT, content);
                                }
                                else
                                {
                                    Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                                }
                            }
                            else
                            {
                                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                            }

                            if (sendIntent != null)
                            {
                                startActivity(sendIntent);
                            }
                        }
                        break;
                    }

                    case 11:
                    {
                        // Download and play
                        if (playlist != null)
                        {
                            AudioItem audioItem = playlist.getItem(position);

                            if ((audioItem != null) && audioItem.isRemote() && !audioItem.type.isLiveStream())
                            {
                                // Each download-and-play gets a new request code so its auto-play
                                // PendingIntent stays distinct from earlier ones.
                                int pendingRequestId = RequestCodes.next();
                                PendingIntent autoPlayIntent = createPendingIntent(this, playlist, position, audioItem.title, pendingRequestId);

                                if (null != autoPlayIntent)
                                {
                                    // With the cache bound, the download is queued directly with
                                    // the auto-play intent; otherwise the same request goes out as
                                    // a DOWNLOAD intent that starts AudioCacheService, so the
                                    // action also works before the binding completes.
                                    if (audioCache != null)
                                    {
                                        // save auto-play
                                        audioCache.enqueueDownload(audioItem.uri, false, true, autoPlayIntent);
                                    }
                                    else
                                    {
                                        // save auto-play
                                        Intent downloadIntent = new Intent("com.LanmeRo.Best.AudioCache.action.DOWNLOAD",
                                                null,
                                                getApplicationContext(),
                                                AudioCacheService.class);

                                        downloadIntent.putExtra("com.LanmeRo.Best.extra.FROM_URI",
                                                audioItem.uri);
                                        downloadIntent.putExtra("com.LanmeRo.Best.extra.AUTOPLAY",
                                                true);
                                        downloadIntent.putExtra("com.LanmeRo.Best.extra.AUTOPLAY_INTENT",
                                                autoPlayIntent);

                                        startService(downloadIntent);
                                    }

                                    getEventName();
                                    getActivityTitleForAnalytics();
                                }
                                else
                                {
                                    Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                                }
                            }
                        }
                        break;
                    }

                    case 12:
                    {
                        // Download only
                        if ((playlist != null))
                        {
                            AudioItem audioItem = playlist.getItem(position);

                            if ((audioItem != null) && audioItem.isRemote() && !audioItem.type.isLiveStream())
                            {
                                // Download-only uses the same two routes as download-and-play,
                                // without the auto-play intent and with AUTOPLAY false.
                                if (audioCache != null)
                                {
                                    // don't auto-play
                                    audioCache.startDownload(audioItem.uri, false);
                                }
                                else
                                {
                                    // don't auto-play
                                    Intent downloadIntent = new Intent("com.LanmeRo.Best.AudioCache.action.DOWNLOAD",
                                            null,
                                            getApplicationContext(),
                                            AudioCacheService.class);

                                    downloadIntent.putExtra("com.LanmeRo.Best.extra.FROM_URI",
                                            audioItem.uri);
                                    downloadIntent.putExtra("com.LanmeRo.Best.extra.AUTOPLAY",
                                            false);

                                    startService(downloadIntent);
                                }

                            }
                        }
                        break;
                    }

                    case 13:
                    {
                        // Cancel download
                        if ((playlist != null) && (audioCache != null))
                        {
                            // Cancelling needs the bound cache; this action has no intent route.
                            AudioItem audioItem = playlist.getItem(position);

                            if (null != audioItem)
                            {
                                audioCache.cancelDownload(audioItem.uri);
                            }
                        }
                        break;
                    }

                    case 14:
                    case 15:
                    {
                        // Stream and Play share playEpisode, which passes the service the track
                        // index and any saved position.
                        playEpisode(position);

                        getEventName();
                        getActivityTitleForAnalytics();

                        break;
                    }

                    case 16:
                    {
                        if ((audioService != null) &&
                             (playlist != null))
                        {
                            boolean samePlaylist = false;
                            samePlaylist = playlist.isSameAs(audioService.getPlaylist());

                            boolean isCurrentItem = false;
                            if (samePlaylist)
                            {
                                isCurrentItem = playlist.isCurrentIndex(position);
                            }

                            // Pause and stop act only on the row that is the service's current
                            // track of an equivalent playlist; other rows are ignored.
                            if (isCurrentItem)
                            {
                                audioService.playerType = 2;
                                audioService.setActive(true);
                                Intent pauseIntent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                                startService(pauseIntent);
                            }
                        }
                        break;
                    }

                    case 17:
                    {
                        if ((audioService != null) &&
                            (playlist != null))
                        {
                            boolean samePlaylist = false;
                            samePlaylist = playlist.isSameAs(audioService.getPlaylist());

                            boolean isCurrentItem = false;
                            if (samePlaylist)
                            {
                                isCurrentItem = playlist.isCurrentIndex(position);
                            }

                            if (isCurrentItem)
                            {
                                audioService.playerType = 2;
                                audioService.setActive(true);
                                Intent stopIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                                startService(stopIntent);
                            }
                        }
                        break;
                    }

                    case 18:
                    {
                        boolean refresh = false;
                        boolean samePlaylist = false;

                        if ((null != audioService) && (null != playlist))
                        {
                            samePlaylist = playlist.isSameAs(audioService.getPlaylist());

                            boolean isCurrentItem = false;

                            if (samePlaylist)
                            {
                                isCurrentItem = playlist.isCurrentIndex(position);
                            }

                            // On the current row, rewinding seeks the player to 0 and clears the
                            // saved position; on any other row it only clears the saved position,
                            // which playEpisode would otherwise pass as SEEK_TO. Either way the
                            // list is redrawn to show the reset progress.
                            if (isCurrentItem)
                            {
                                audioService.playerType = 2;
                                audioService.setActive(true);
                                audioService.seekTo(0);
                                if (null != audioCache)
                                {
                                    String fileName = playlist.getUri(position);
                                    audioCache.setProgress(fileName, 0);
                                }
                                refresh = true;
                            }
                            else
                            {
                                if (null != audioCache)
                                {
                                    String fileName = playlist.getUri(position);
                                    audioCache.setProgress(fileName, 0);
                                    refresh = true;
                                }
                            }

                            if (refresh)
                            {
                                RecyclerView.Adapter adapter = episodeList.getAdapter();

                                if (null != adapter)
                                {
                                    adapter.notifyDataSetChanged();
                                }
                            }
                        }

                        break;
                    }

                    case 19:
                    {
                        // Delete downloaded file
                        if (playlist != null)
                        {
                            AudioItem audioItem = playlist.getItem(position);

                            if (null != audioItem)
                            {
                                // Same cache-or-intent split as downloading: a DELETE intent
                                // reaches the cache service when it is not bound yet.
                                if (null != audioCache)
                                {
                                    audioCache.deleteCache(audioItem.uri);
                                }
                                else
                                {
                                    Intent deleteIntent = new Intent("com.LanmeRo.Best.AudioCache.action.DELETE",
                                            null,
                                            getApplicationContext(),
                                            AudioCacheService.class);
                                    deleteIntent.putExtra("com.LanmeRo.Best.extra.FROM_URI", audioItem.uri);
                                    startService(deleteIntent);
                                }
                            }
                        }
                        break;
                    }

                    default:
                    {
                        // Unknown groups are offered to the superclass.
                        consumed = super.onContextItemSelected(item);
                    }
                }
            }
            else
            {
                // Track info
                if (playlist != null)
                {
                    AudioItem audioItem = playlist.getItem(position);

                    if (null != audioItem)
                    {
                        // Records the item and shows the progress dialog; the dialog's
                        // onPrepareDialog starts the actual fetch from trackInfoItem.
                        trackInfoItem = audioItem;
                        showDialog(DIALOG_AUDIO_GETTING_TRACK_INFO);
                    }
                }
            }
        }
        else
        {
            consumed = super.onContextItemSelected(item);
        }

        return (consumed);
    }

    /**
     * Sets up the list, restores saved state, then obtains the playlist. If the manager is already
     * loading or expanding, its result arrives by broadcast and nothing new is started. Otherwise
     * an expandable playlist is requested from the manager, while a plain one is built from
     * resource arrays and shown at once. The adapter is created only in setupAdapter, called
     * either here or when the manager's broadcast arrives.
     */
    @Override
    public void onCreate(Bundle bundle)
    {
        super.onCreate(bundle);

        broadcastManager = LocalBroadcastManager.getInstance(this);

        setToolbarTitle(R.string.Podcast_1620301641_bf1053bb67_activity_title);

        // The recycler comes from the audio_main layout that setContentView() installs for this
        // activity.
        episodeList = (RecyclerView) findViewById(R.id.recycler);

        episodeList.setHasFixedSize(true);

        episodeLayoutManager = new LinearLayoutManager(this);
        episodeList.setLayoutManager(episodeLayoutManager);

        if (-1 == defaultTitleResId)
        {
            defaultTitleResId = ResourceHelper.getThemeColor(this);
        }

        boolean noPlaylist = false;

        if (null != bundle)
        {
            showingTrackInfo = bundle.getBoolean("ShowingTrackInfo");
            // A restored dialog or a fetch in progress marks noPlaylist, which makes the load
            // below pass a maximum age of 0.
            noPlaylist = showingTrackInfo;
            lastBadHtml = bundle.getString("LastBad7Html");
            trackInfoItem = (AudioItem) bundle.getParcelable("GettingTrackInfo");
            if (trackInfoItem != null)
            {
                noPlaylist = true;
            }
            trackInfoTitle = bundle.getString("TrackInfoTitle");
            trackInfoAlbum = bundle.getString("TrackInfoAlbum");
            trackInfoArtist = bundle.getString("TrackInfoArtist");
            trackInfoYear = bundle.getString("TrackInfoYear");
            trackInfoShoutcast = bundle.getString("TrackInfoShoutcast");
            trackInfoDescription = bundle.getString("TrackInfoDescription");
            trackInfoScrollY = bundle.getInt("TrackInfoScrollY", 0);
            statusText = bundle.getString("StatusText");
            if (statusText != null)
            {
                setStatusText(statusText);
            }

            // The saved animation flag is stored under "StartProgressWhenActionReady" and is
            // replayed by onCreateOptionsMenu once the refresh item exists.
            refreshAnimating =
                    bundle.getBoolean("StartProgressWhenActionReady");
            refreshAvailable = bundle.getBoolean("NeedRefreshAction");
            playlistExpandable = bundle.getBoolean("PlaylistIsExpandable");
        }


        // Get the intent for activity
        Intent startingIntent = getIntent();

        // Did we have one?
        if (null != startingIntent)
        {
            // -1 means no track was requested.
            autoPlayTrack = startingIntent.getIntExtra("AutoPlayTrack", -1);
            startingIntent.getBooleanExtra("fromNotification", false);
        }

        autoPlayPending = false;

        // Skips starting a new load when the manager already has one running;
        // PlaylistManagerReceiver picks up its result.
        if (!Podcast_1620301641_bf1053bb67_PlaylistManager.isLoadingOrExpanding(this))
        {
            // Expandability is decided from the track types and track files arrays.
            playlistExpandable = Playlist.isExpandable(this, R.array.Podcast_1620301641_bf1053bb67_track_types, R.array
                    .Podcast_1620301641_bf1053bb67_track_files);
            if (playlistExpandable)
            {
                // May be able to expand playlist
                refreshAvailable = true;

                // Passes one day, 24 × 60 × 60 × 1000 = 86,400,000 ms, as the maximum age, or 0
                // when track-info state is being restored.
                long maxAgeMillis = (showingTrackInfo || noPlaylist) ? 0 : (24L * 60L * 60L * 1000L);

                startPlaylistLoad(maxAgeMillis);
            }
            else
            {
                // Build a playlist from the resources provided.
                Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);

                // Uses the same key, modes and item class as expandPlaylist.
                builder.key = "Podcast_1620301641_bf1053bb67/podcast_playlist_4";
                builder = builder.withResources(this,
                        R.array.Podcast_1620301641_bf1053bb67_track_files,
                        R.array.Podcast_1620301641_bf1053bb67_track_titles,
                        R.array.Podcast_1620301641_bf1053bb67_track_descriptions,
                        R.array.Podcast_1620301641_bf1053bb67_track_types);
                builder.expandMode = Playlist.ExpandMode.MANUAL;
                builder.shuffleMode = getShuffleMode();
                builder.repeatMode = Playlist.RepeatMode.OFF;
                builder.itemClassName = "com.LanmeRo.Best.Podcast_1620301641_bf1053bb67_Episode";

                playlist = builder.build();

                // A resource-built playlist produces no broadcast, so the adapter is attached
                // right away.
                setupAdapter();
            }
        }
        else
        {
            // On first creation during a running load, refresh availability is recomputed; on
            // recreation the values restored from the bundle stand.
            if (null == bundle)
            {
                // Have a playlist. Can still refresh
                refreshAvailable = Playlist.isExpandable(this, R.array.Podcast_1620301641_bf1053bb67_track_types, R.array.Podcast_1620301641_bf1053bb67_track_files);
                playlistExpandable = refreshAvailable;
            }

            if (Podcast_1620301641_bf1053bb67_PlaylistManager.isExpanding(this))
            {
                startRefreshAnimation();
            }
        }

        // Volume control buttons should set MUSIC stream volume
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        // The banner loads into contentAdLayout; onDelayedAdLoad loads it there again.
        AdManager.loadBanner(this, (LinearLayout)findViewById(R.id.contentAdLayout));

        // Keep track of any screen orientation changes
        Display display = ((WindowManager) getSystemService(WINDOW_SERVICE)).getDefaultDisplay();

        if (null != display)
        {
            // displayRotation records the rotation at creation.
            displayRotation = display.getRotation();
        }
    }

    /**
     * Called once per id; the dialog is reused by later showDialog calls until removeDialog
     * discards it. The track-info dialog clears showingTrackInfo on OK or cancel so it is not
     * restored after rotation. The progress dialog's cancel stops a running fetch and removes the
     * dialog, so the next request builds a new one.
     */
    @Override
    protected Dialog onCreateDialog(int id)
    {
        Dialog dialog = null;

        switch (id)
        {
            case DIALOG_AUDIO_TRACK_INFO:
            {
                // trackInfoView is kept so onPrepareDialog and onSaveInstanceState can reach the
                // dialog's child views.
                trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
                dialog = new android.support.v7.app.AlertDialog.Builder(this)
                        .setCancelable(true)
                        .setView(trackInfoView)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener()
                        {
                            @Override
                            public void onClick(DialogInterface dialog, int which)
                            {
                                showingTrackInfo = false;
                            }
                        })
                        .setOnCancelListener(new DialogInterface.OnCancelListener()
                        {
                            @Override
                            public void onCancel(DialogInterface dialog)
                            {
                                showingTrackInfo = false;
                            }
                        })
                        .create();

                break;
            }

            case DIALOG_AUDIO_GETTING_TRACK_INFO:
            {
                ProgressDialog progress = new ProgressDialog(this);

                progress.setMessage(getString(R.string.getting_track_info));
                progress.setIndeterminate(true);

                progress.setOnCancelListener(new DialogInterface.OnCancelListener()
                {
                    @Override
                    public void onCancel(DialogInterface dialog)
                    {
                        // Cancel cleans up only when a task is running; with no task the fields
                        // and dialog are left as they are.
                        if (null != metadataTask)
                        {
                            metadataTask.cancel(true);
                            metadataTask = null;
                            trackInfoItem = null;
                            removeDialog(DIALOG_AUDIO_GETTING_TRACK_INFO);
                        }
                    }
                });

                dialog = progress;
                break;
            }

            default:
            {
                dialog = super.onCreateDialog(id);
                break;
            }
        }

        return dialog;
    }

    /**
     * Inflates the podcast options menu, shows Share as a toolbar action or removes it, and keeps
     * Refresh only when the playlist can be refreshed. A refresh animation requested before the
     * menu existed is started here, once the item is available.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu)
    {
        MenuInflater inflater = getMenuInflater();
        int menuResId = R.menu.podcast_list_options_menu;

        inflater.inflate(menuResId, menu);
        MenuItem item = null;

        if (shareMenuEnabled)
        {
            item = menu.findItem(R.id.share);

            if (null != item)
            {
                item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);

                if (null != item)
                {
                    item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    item.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        }
        else
        {
            menu.removeItem(R.id.share);
        }

        if (refreshAvailable)
        {
            refreshMenuItem = menu.findItem(R.id.refresh);

            if (refreshAnimating)
            {
                startRefreshAnimation();
            }
        }
        else
        {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }

        return super.onCreateOptionsMenu(inflater, menu, true);
    }

    /**
     * Reloads the banner into the same layout after the superclass's delayed ad step.
     */
    @Override
    public void onDelayedAdLoad()
    {
        super.onDelayedAdLoad();
        AdManager.loadBanner(this, (LinearLayout)findViewById(R.id.contentAdLayout));
    }

    /**
     * Cancels any running metadata fetch and drops references before the superclass tears down.
     */
    @Override
    public void onDestroy()
    {
        if (null != metadataTask)
        {
            metadataTask.cancel(true);
            metadataTask = null;
        }

        trackInfoItem = null;
        audioService = null;

        super.onDestroy();
    }

    /**
     * Share builds its text from the service's now-playing title and current item uri when a track
     * is loaded, otherwise from describeItem on the playlist's current item, and falls back to the
     * app name. For example, a now-playing title "Ep 2" and uri "ep2.mp3" give the listening_to
     * text for "Ep 2", a space, then "ep2.mp3".
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        /**True if we handled the menu item; otherwise false*/
        boolean result = false;

        switch (item.getItemId())
        {
            case R.id.share:
            {
                String content = "";

                if ((audioService != null) && (audioService.hasTrack()))
                {
                    // A title equal to the no_track placeholder is treated as absent, so only the
                    // uri is shared.
                    String title = audioService.getNowPlayingText();

                    // Add title if we have it
                    if ((title != null) &&
                        (title.length() > 0) &&
                        !title.equals(getString(R.string.no_track)))
                    {
                        content = getString(R.string.listening_to, title);
                    }

                    // Add URL if we have one
                    AudioItem audioItem = audioService.getCurrentItem();
                    if (null != audioItem)
                    {
                        if (content.length() > 0)
                        {
                            content += " ";
                        }

                        content += audioItem.uri;
                    }
                }
                else
                {
                    // No music playing currently
                    if (null != playlist)
                    {
                        if (playlist.getCurrentIndex() != -1)
                        {
                            AudioItem currentItem = playlist.getCurrentItem();

                            content += describeItem(currentItem);
                        }
                    }
                }

                if (content.length() == 0)
                {
                    content = getString(R.string.listening_to, ResourceHelper.getAppName(this, defaultTitleResId));
                }

                Intent sendIntent = new Intent();

                sendIntent.setAction(Intent.ACTION_SEND);
                sendIntent.setType("text/plain");
                sendIntent.putExtra(Intent.EXTRA_TEXT, content);
                startActivity(sendIntent);

                result = true;
                break;
            }

            case R.id.refresh:
            {
                // Saves the scroll position and playback state first, since expanding replaces the
                // playlist when it completes.
                savePlaybackState();
                expandPlaylist();
                getEventName();
                getActivityTitleForAnalytics();
                result = true;
                break;
            }

            case R.id.stop:
            {
                if (audioService != null)
                {
                    Intent stopIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(stopIntent);
                }

                result = true;
                break;
            }

            case R.id.preferences:
            {
                Intent prefsIntent = new Intent(this, PodcastPreferences.class);

                startActivity(prefsIntent);

                result = true;
                break;
            }

            // These two items leave result false, so they fall through to the superclass.
            case R.id.shuffle_mode_off:
            {
                Playlist.ShuffleMode mode = Playlist.ShuffleMode.SEQUENTIAL;
                break;
            }

            case R.id.shuffle_mode_on:
            {
                Playlist.ShuffleMode mode = Playlist.ShuffleMode.SHUFFLE;
                break;
            }

            case R.id.repeat_mode_all:
            {
                // Repeat items pass no message, so no toast appears, and are consumed only when a
                // playlist exists.
                if (null != playlist)
                {
                    Playlist.RepeatMode repeatMode = Playlist.RepeatMode.ALL_TRACKS;

                    setRepeatMode(repeatMode, null);
                    result = true;
                }
                break;
            }

            case R.id.repeat_mode_single:
            {
                if (null != playlist)
                {
                    Playlist.RepeatMode repeatMode = Playlist.RepeatMode.ONE_TRACK;

                    setRepeatMode(repeatMode, null);
                    result = true;
                }
                break;
            }

            case R.id.repeat_mode_off:
            {
                if (null != playlist)
                {
                    Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;

                    setRepeatMode(repeatMode, null);
                    result = true;
                }
                break;
            }

            case R.id.goto_current_track:
            {
                // Opens the episode screen for the service's current track, with the same intent
                // shape as onTrackClick but launched directly. Without a current track of an
                // equivalent playlist it shows the no_current_track toast; the item is consumed
                // either way.
                boolean opened = false;

                if ((null != playlist) && (null != audioService))
                {
                    boolean samePlaylist = playlist.isSameAs(audioService.getPlaylist());

                    int index = playlist.getCurrentIndex();

                    if (samePlaylist && (index != -1))
                    {
                        Intent trackIntent = new Intent(this, Podcast_1620301641_bf1053bb67_Episode.class);
                        final int tasks = Intent.FLAG_ACTIVITY_CLEAR_TOP;

                        trackIntent.addFlags(tasks);
                        trackIntent.putExtra("TRACK_INDEX", index);
                        Podcast_1620301641_bf1053bb67_PlaylistManager.setCurrentPlaylist(playlist);
                        startActivity(trackIntent);
                        opened = true;
                    }
                }

                if (!opened)
                {
                    Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                }

                result = true;
                break;
            }
            default:
            {
                break;
            }
        }


        // Anything not handled above goes to the superclass.
        if (!result)
        {
            result = super.onOptionsItemSelected(item);
        }


        return result;
    }

    /**
     * Persists scroll position, playback state and current track every time the activity leaves
     * the foreground.
     */
    @Override
    public void onPause()
    {
        super.onPause();
        savePlaybackState();
        retainingInstance = false;
    }

    /**
     * Runs before every show. For the track-info dialog it fills the title and shows each of
     * artist, album, year, station info and description with its heading and divider only when the
     * text is non-empty. For the progress dialog it starts the metadata fetch for trackInfoItem,
     * choosing StreamInfoTask for live streams, AssetInfoTask for bundled assets and
     * RemoteInfoTask for other files.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog)
    {
        super.onPrepareDialog(id, dialog);

        if (id == DIALOG_AUDIO_TRACK_INFO)
        {
            if (showingTrackInfo)
            {
                if (null != trackInfoView)
                {
                    TextView titleText = (TextView) trackInfoView.findViewById(R.id.title_text);

                    if (null != titleText)
                    {
                        String title;

                        // An empty or missing title shows the track_has_no_title text rather than
                        // a blank line.
                        if ((trackInfoTitle != null) && (trackInfoTitle.length() > 0))
                        {
                            title = trackInfoTitle;
                        }
                        else
                        {
                            title = getString(R.string.track_has_no_title);
                        }

                        titleText.setText(title);
                    }

                    View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
                    View artistLine = trackInfoView.findViewById(R.id.artist_line);
                    TextView artistText = (TextView) trackInfoView.findViewById(R.id.artist_text);

                    // Empty sections use GONE rather than INVISIBLE, so they take no space in the
                    // dialog.
                    if ((trackInfoArtist != null) && (trackInfoArtist.length() > 0))
                    {
                        // Show header, line, and text
                        if (null != artistHeading)
                        {
                            artistHeading.setVisibility(View.VISIBLE);
                        }

                        if (null != artistLine)
                        {
                            artistLine.setVisibility(View.VISIBLE);
                        }

                        if (null != artistText)
                        {
                            artistText.setText(trackInfoArtist);
                            artistText.setVisibility(View.VISIBLE);
                        }
                    }
                    else
                    {
                        // Hide header, line, and text
                        if (null != artistHeading)
                        {
                            artistHeading.setVisibility(View.GONE);
                        }

                        if (null != artistLine)
                        {
                            artistLine.setVisibility(View.GONE);
                        }

                        if (null != artistText)
                        {
                            artistText.setVisibility(View.GONE);
                        }
                    }

                    View albumHeading = trackInfoView.findViewById(R.id.album_heading);
                    View albumLine = trackInfoView.findViewById(R.id.album_line);
                    TextView albumText = (TextView) trackInfoView.findViewById(R.id.album_text);

                    if ((trackInfoAlbum != null) && (trackInfoAlbum.length() > 0))
                    {
                        // Show header, line, and text
                        if (null != albumHeading)
                        {
                            albumHeading.setVisibility(View.VISIBLE);
                        }

                        if (null != albumLine)
                        {
                            albumLine.setVisibility(View.VISIBLE);
                        }

                        if (null != albumText)
                        {
                            albumText.setText(trackInfoAlbum);
                            albumText.setVisibility(View.VISIBLE);
                        }
                    }
                    else
                    {
                        // Hide header, line, and text
                        if (null != albumHeading)
                        {
                            albumHeading.setVisibility(View.GONE);
                        }

                        if (null != albumLine)
                        {
                            albumLine.setVisibility(View.GONE);
                        }

                        if (null != albumText)
                        {
                            albumText.setVisibility(View.GONE);
                        }
                    }

                    View yearHeading = trackInfoView.findViewById(R.id.year_heading);
                    View yearLine = trackInfoView.findViewById(R.id.year_line);
                    TextView yearText = (TextView) trackInfoView.findViewById(R.id.year_text);

                    if ((trackInfoYear != null) && (trackInfoYear.length() > 0))
                    {
                        // Show header, line, and text
                        if (null != yearHeading)
                        {
                            yearHeading.setVisibility(View.VISIBLE);
                        }

                        if (null != yearLine)
                        {
                            yearLine.setVisibility(View.VISIBLE);
                        }

                        if (null != yearText)
                        {
                            yearText.setText(trackInfoYear);
                            yearText.setVisibility(View.VISIBLE);
                        }
                    }
                    else
                    {
                        // Hide header, line, and text
                        if (null != yearHeading)
                        {
                            yearHeading.setVisibility(View.GONE);
                        }

                        if (null != yearLine)
                        {
                            yearLine.setVisibility(View.GONE);
                        }

                        if (null != yearText)
                        {
                            yearText.setVisibility(View.GONE);
                        }
                    }

                    View shoutcastHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
                    View shoutcastLine = trackInfoView.findViewById(R.id.shoutcast_line);
                    TextView shoutcastText = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);

                    if ((trackInfoShoutcast != null) && (trackInfoShoutcast.length() > 0))
                    {
                        // Show header, line, and text
                        if (null != shoutcastHeading)
                        {
                            shoutcastHeading.setVisibility(View.VISIBLE);
                        }

                        if (null != shoutcastLine)
                        {
                            shoutcastLine.setVisibility(View.VISIBLE);
                        }

                        if (null != shoutcastText)
                        {
                            shoutcastText.setText(trackInfoShoutcast);
                            shoutcastText.setVisibility(View.VISIBLE);
                        }
                    }
                    else
                    {
                        // Hide header, line, and text
                        if (null != shoutcastHeading)
                        {
                            shoutcastHeading.setVisibility(View.GONE);
                        }

                        if (null != shoutcastLine)
                        {
                            shoutcastLine.setVisibility(View.GONE);
                        }

                        if (null != shoutcastText)
                        {
                            shoutcastText.setVisibility(View.GONE);
                        }
                    }

                    View descriptionHeading = trackInfoView.findViewById(R.id.description_heading);
                    View descriptionLine = trackInfoView.findViewById(R.id.description_line);
                    TextView descriptionText = (TextView) trackInfoView.findViewById(R.id.description_text);

                    if ((trackInfoDescription != null) && (trackInfoDescription.length() > 0))
                    {
                        // Show header, line, and text
                        if (null != descriptionHeading)
                        {
                            descriptionHeading.setVisibility(View.VISIBLE);
                        }

                        if (null != descriptionLine)
                        {
                            descriptionLine.setVisibility(View.VISIBLE);
                        }

                        if (null != descriptionText)
                        {
                            descriptionText.setText(trackInfoDescription);
                            descriptionText.setVisibility(View.VISIBLE);

                            // trackInfoScrollY is 0 for a freshly fetched dialog and the saved
                            // offset after recreation.
                            final ScrollView scrollView = (ScrollView)trackInfoView.findViewById(R.id.scrollview);
                            if (null != scrollView)
                            {
                                // Restore the previous scroll position once laid out
                                scrollView.post(new Runnable()
                                {
                                    public void run()
                                    {
                                        scrollView.scrollTo(0, trackInfoScrollY);
                                    }
                                });
                            }
                        }
                    }
                    else
                    {
                        // Hide header, line, and text
                        if (null != descriptionHeading)
                        {
                            descriptionHeading.setVisibility(View.GONE);
                        }

                        if (null != descriptionLine)
                        {
                            descriptionLine.setVisibility(View.GONE);
                        }

                        if (null != descriptionText)
                        {
                            descriptionText.setVisibility(View.GONE);
                        }
                    }
                }
            }
        }
        else if (id == DIALOG_AUDIO_GETTING_TRACK_INFO)
        {
            // Reads the item recorded by onContextItemSelected or restored from the bundle.
            final AudioItem item = trackInfoItem;

            if (null != item)
            {
                if (item.type.isLiveStream())
                {
                    // Must have a URL that we can query for station information
                    if (isNewHtml(item.uri))
                    {
                        // Kept set while the task runs, so a recreation during the query restarts
                        // it from the bundle.
                        trackInfoItem = item;
                        StreamInfoTask.DownloadListener callbacks = new StreamInfoTask.DownloadListener()
                        {
                            public void onPreExecute()
                            {
                                // Nothing to do for now
                            }

                            @Override
                            public void onError(String url, int code)
                            {
                                // Codes -3 and -1: the stream has no usable status page.
                                if (code == -3 || code == -1)
                                {
                                    lastBadHtml = url;
                                }
                            }

                            @Override
                            public void onStationInfo(final StationInfo result)
                            {
                                // A real result goes to showTrackInfo on a new thread;
                                // showTrackInfo posts its work to the main thread, so either path
                                // ends up updating the UI there.
                                if (result != StationInfo.empty())
                                {
                                    new Thread(new Runnable()
                                    {
                                        @Override
                                        public void run()
                                        {
                                            showTrackInfo(item, result);
                                        }
                                    }).start();
                                }
                                else
                                {
                                    // The empty result takes the same final step directly,
                                    // producing a dialog with only the item's own title and
                                    // description.
                                    showTrackInfo(item, result);
                                }
                            }

                            // Cancellation clears the fetch markers and closes the progress dialog
                            // without showing any info.
                            public void onCancelled()
                            {
                                metadataTask = null;
                                trackInfoItem = null;
                                removeDialog(DIALOG_AUDIO_GETTING_TRACK_INFO);
                            }
                        };

                        StreamInfoTask task;

                        task = new StreamInfoTask(callbacks);

                        metadataTask = task;
                        task.execute(item.uri);
                    }
                    else
                    {
                        // A URL that failed before goes straight to the dialog with empty station
                        // info, without a new query.
                        showTrackInfo(item, StationInfo.empty());
                    }
                }
                else
                {
                    // Item is a (media) file
                    TrackInfoCallback callbacks;

                    trackInfoItem = item;

                    // File callbacks: a result fills the fields from tag data, preferring the tag
                    // title over the item title but the playlist description over the tag
                    // description; an empty result uses the item's own title and description. Both
                    // then show the info dialog on the main thread.
                    callbacks = new TrackInfoCallback()
                    {
                        public void onPreExecute()
                        {
                            // nothing for now
                        }

                        public void onTrackInfo(final TrackInfo result)
                        {
                            if (null != mainHandler)
                            {
                                mainHandler.post(new Runnable()
                                {
                                    @Override
                                    public void run()
                                    {
                                        removeDialog(DIALOG_AUDIO_GETTING_TRACK_INFO);

                                        if ((result != null) && (result != TrackInfo.empty()))
                                        {
                                            if ((result.title != null) && (result.title.length() > 0))
                                            {
                                                trackInfoTitle = result.title;
                                            }
                                            else
                                            {
                                                trackInfoTitle = item.title;
                                            }

                                            trackInfoAlbum = result.album;
                                            trackInfoArtist = result.artist;
                                            trackInfoYear = result.year;
                                            trackInfoShoutcast = "";

                                            if ((item.description != null) && (item.description.length() > 0))
                                            {
                                                trackInfoDescription = item.description;
                                            }
                                            else
                                            {
                                                trackInfoDescription = result.description;
                                            }
                                        }
                                        else
                                        {
                                            trackInfoTitle = item.title;
                                            trackInfoAlbum = "";
                                            trackInfoArtist = "";
                                            trackInfoYear = "";
                                            trackInfoShoutcast = "";
                                            trackInfoDescription = item.description;
                                        }

                                        trackInfoScrollY = 0;
                                        showingTrackInfo = true;
                                        showDialog(DIALOG_AUDIO_TRACK_INFO);
                                        setStatusText(item.uri);
                                    }
                                });
                            }
                        }

                        // A cancelled file lookup still shows the dialog, built by showTrackInfo
                        // from the item's own fields.
                        public void onCancelled()
                        {
                            metadataTask = null;
                            trackInfoItem = null;

                            if (null != mainHandler)
                            {
                                mainHandler.post(new Runnable()
                                {
                                    @Override
                                    public void run()
                                    {
                                        removeDialog(DIALOG_AUDIO_GETTING_TRACK_INFO);
                                        showTrackInfo(item, null);
                                    }
                                });
                            }
                        }
                    };

                    if (item.isAsset())
                    {
                        AssetInfoTask task;

                        task = new AssetInfoTask(callbacks);

                        metadataTask = task;

                        try
                        {
                            // Asset paths are relative to the playlist folder when it is
                            // non-empty: folder "audio" and uri "ep1.mp3" open "audio/ep1.mp3".
                            String folder = (null != playlist) ? playlist.folder : null;
                            String path = item.uri;

                            if ((null != folder) && !"".equals(folder))
                            {
                                path = folder + "/" + path;
                            }

                            AssetFileDescriptor fd = getAssets().openFd(path);

                            task.execute(fd);
                        }
                        catch (IOException e)
                        {
                            // A missing asset clears the markers and falls back to the item's own
                            // fields, as a cancellation does.
                            e.printStackTrace();
                            metadataTask = null;
                            trackInfoItem = null;

                            if (null != mainHandler)
                            {
                                mainHandler.post(new Runnable()
                                {
                                    @Override
                                    public void run()
                                    {
                                        removeDialog(DIALOG_AUDIO_GETTING_TRACK_INFO);
                                        showTrackInfo(item, null);
                                    }
                                });
                            }
                        }
                    }
                    else
                    {
                        RemoteInfoTask task;

                        task = new RemoteInfoTask(callbacks);

                        metadataTask = task;

                        task.execute(item.uri);
                    }
                }
            }
            else
            {
                // no trackInfoItem
                if (null != mainHandler)
                {
                    // With no item to fetch, the progress dialog is removed through a post, so
                    // removal runs after showDialog has finished with it.
                    mainHandler.post(new Runnable()
                    {
                        @Override
                        public void run()
                        {
                            removeDialog(DIALOG_AUDIO_GETTING_TRACK_INFO);
                        }
                    });
                }
            }
        }
    }

    /**
     * goto_current_track is visible only while the bound service holds an equivalent playlist with
     * a current index; supportInvalidateOptionsMenu in onServiceConnected and the playlist
     * receiver makes this check run again.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu)
    {
        MenuItem menuItem = menu.findItem(R.id.goto_current_track);

        if (null != menuItem)
        {
            boolean visible = false;

            if ((null != playlist) && (null != audioService))
            {
                boolean samePlaylist = playlist.isSameAs(audioService.getPlaylist());

                int index = playlist.getCurrentIndex();

                if (samePlaylist && (index != -1))
                {
                    visible = true;
                }
            }

            menuItem.setVisible(visible);
        }
        return (super.onPrepareOptionsMenu(menu));
    }

    /**
     * Finishes a storage request started by requestStoragePermission: codes 1, 2 and 3 set sound
     * types 1, 2 and 4 for the saved track when the first result is granted. Other codes go to the
     * superclass.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode,
                                           String[] permissions, int[] grantResults)
    {
        switch (requestCode)
        {
            case 1:
            {
                // If request is cancelled, the result arrays are empty.
                if (grantResults.length > 0 &&
                    grantResults[0] == PackageManager.PERMISSION_GRANTED)
                {
                    setRingtoneFromTrack(pendingTrackIndex, 1);
                }
                break;
            }
            case 2:
            {
                // If request is cancelled, the result arrays are empty.
                if (grantResults.length > 0 &&
                    grantResults[0] == PackageManager.PERMISSION_GRANTED)
                {
                    setRingtoneFromTrack(pendingTrackIndex, 2);
                }
                break;
            }
            case 3:
            {
                // If request is cancelled, the result arrays are empty.
                if (grantResults.length > 0 &&
                    grantResults[0] == PackageManager.PERMISSION_GRANTED)
                {
                    setRingtoneFromTrack(pendingTrackIndex, 4);
                }
                break;
            }
            default:
            {
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
            }
        }

        // Regardless, reset pending request info
        pendingPermissionType = -1;
        pendingTrackIndex = -1;
    }

    /**
     * Coming back from the stopped state re-syncs an expandable playlist with the manager's saved
     * status: EXPANDED re-expands from resources, SAVED reloads the JSON with a one-day maximum
     * age, and any other status starts nothing.
     */
    @Override
    protected void onRestart()
    {
        super.onRestart();

        if (playlistExpandable)
        {
            AdManager.refresh();
            PlaylistStatus status = Podcast_1620301641_bf1053bb67_PlaylistManager
                    .readStatus(this);

            if (status == PlaylistStatus.EXPANDED)
            {
                expandPlaylist();
            }
            else if (status == PlaylistStatus.SAVED)
            {
                startPlaylistLoad(24L * 60L * 60L * 1000L);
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

    /**
     * Marks that the instance is being retained across a configuration change; onPause clears the
     * mark.
     */
    @Override
    public Object onRetainCustomNonConfigurationInstance()
    {
        retainingInstance = true;
        return (super.onRetainCustomNonConfigurationInstance());
    }

    /**
     * Writes the keys that onCreate reads back, so both sides must keep the same names, including
     * "LastBad7Html". The item being fetched is written only when present, so a restore without it
     * reads null. The dialog's scroll offset is captured only while the dialog is showing.
     */
    @Override
    public void onSaveInstanceState(Bundle outState)
    {
        super.onSaveInstanceState(outState);

        if (null != trackInfoItem)
        {
            outState.putParcelable("GettingTrackInfo", trackInfoItem);
        }

        outState.putString("LastBad7Html", lastBadHtml);
        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);

        if (showingTrackInfo)
        {
            if (null != trackInfoView)
            {
                View scrollView = trackInfoView.findViewById(R.id.scrollview);

                if (null != scrollView)
                {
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
        outState.putBoolean("StartProgressWhenActionReady", refreshAnimating);
        outState.putBoolean("NeedRefreshAction", refreshAvailable);
        outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
        outState.putString("StatusText", statusText);
    }

    /**
     * Binds the playback service with BIND_AUTO_CREATE, and both starts and binds the cache
     * service so it keeps running after onStop unbinds it. When the cache is already bound it only
     * reselects its data files. It then registers each of the four receivers with
     * LocalBroadcastManager if not already registered; onStop undoes each step.
     */
    @Override
    public void onStart()
    {
        super.onStart();

        Intent intent;
        // Reread on every start so a preference change takes effect on return.
        playerType = PodcastPreferences.getPlayerType(this);

        if (!audioBound && !audioBinding)
        {
            final int flags = Context.BIND_AUTO_CREATE;

            audioBinding = true;
            intent = new Intent("com.LanmeRo.Best.audio.action.START",
                                null,
                                this,
                                AudioService.class);
            intent.putExtra("com.LanmeRo.Best.extra.PLAYER_TYPE", 2);

            bindService(intent, audioConnection, flags);
        }

        if (!audioCacheBound && !audioCacheBinding)
        {
            final int flags = Context.BIND_AUTO_CREATE | Context.BIND_IMPORTANT;

            audioCacheBinding = true;
            intent = new Intent("com.LanmeRo.Best.AudioCache.action.START",
                                            null,
                                            getApplicationContext(),
                                            AudioCacheService.class);

            startService(intent);
            bindService(intent, audioCacheConnection, flags);
        }
        else if (audioCacheBound && (audioCache != null))
        {
            audioCache.setCurrentFile("audio_cache.dat");
            audioCache.preload("Podcast_1620301641_bf1053bb67_cache.dat");
        }

        if (audioCacheReceiver == null)
        {
            IntentFilter cacheFilter =
                    new IntentFilter("com.LanmeRo.Best.AudioCache.broadcast.DOWNLOADED");

            cacheFilter.addAction("com.LanmeRo.Best.AudioCache.broadcast.STATUS_CHANGE");
            cacheFilter.addAction("com.LanmeRo.Best.AudioCache.broadcast.ALREADY_IN_CACHE");
            cacheFilter.addAction("com.LanmeRo.Best.AudioCache.broadcast.DELETED");
            cacheFilter.addAction("com.LanmeRo.Best.AudioCache.broadcast.LOADED");
            cacheFilter.addAction("com.LanmeRo.Best.AudioCache.broadcast.CANCELLED");
            cacheFilter.addAction("com.LanmeRo.Best.AudioCache.broadcast.ERROR");

            // Adding CATEGORY_DEFAULT lets broadcasts that carry that category match as well as
            // those with none.
            cacheFilter.addCategory(Intent.CATEGORY_DEFAULT);

            audioCacheReceiver = new AudioCacheServiceReceiver();

            if (audioCacheReceiver != null)
            {
                broadcastManager.registerReceiver(audioCacheReceiver, cacheFilter);
            }
        }

        if (audioServiceReceiver == null)
        {
            IntentFilter audioFilter =
                    new IntentFilter("com.LanmeRo.Best.broadcast.STATE_CHANGED");

            audioFilter.addAction("com.LanmeRo.Best.broadcast.NOW_PLAYING_TEXT_CHANGED");
            audioFilter.addAction("com.LanmeRo.Best.broadcast.POSITION_CHANGED");
            audioFilter.addAction("com.LanmeRo.Best.broadcast.TRACK_CHANGED");
            audioFilter.addAction("com.LanmeRo.Best.broadcast.ERROR");

            audioFilter.addCategory(Intent.CATEGORY_DEFAULT);

            audioServiceReceiver = new AudioServiceReceiver();

            if (audioServiceReceiver != null)
            {
                broadcastManager.registerReceiver(audioServiceReceiver, audioFilter);
            }
        }

        if (ringtoneReceiver == null)
        {
            IntentFilter ringtoneFilter =
                    new IntentFilter("com.LanmeRo.Best.SetRingtoneService.RINGTONE_SET");

            ringtoneFilter.addAction("com.LanmeRo.Best.SetRingtoneService.ERROR");

            ringtoneFilter.addCategory(Intent.CATEGORY_DEFAULT);

            ringtoneReceiver = new Podcast_1620301641_bf1053bb67.SetRingtoneReceiver();

            if (ringtoneReceiver != null)
            {
                broadcastManager.registerReceiver(ringtoneReceiver, ringtoneFilter);
            }
        }

        if (playlistReceiver == null)
        {
            IntentFilter playlistFilter = new IntentFilter("com.LanmeRo.Best.Podcast_1620301641_bf1053bb67.PlaylistManager.broadcast.PLAYLIST_LOADED");

            playlistFilter.addAction("com.LanmeRo.Best.Podcast_1620301641_bf1053bb67.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            playlistFilter.addAction("com.LanmeRo.Best.Podcast_1620301641_bf1053bb67.PlaylistManager.broadcast.PLAYLIST_SAVED");
            playlistFilter.addAction("com.LanmeRo.Best.Podcast_1620301641_bf1053bb67.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            playlistFilter.addAction("com.LanmeRo.Best.Podcast_1620301641_bf1053bb67.PlaylistManager.broadcast.ERROR");

            playlistFilter.addCategory(Intent.CATEGORY_DEFAULT);

            playlistReceiver = new Podcast_1620301641_bf1053bb67.PlaylistManagerReceiver();
            if (playlistReceiver != null)
            {
                broadcastManager.registerReceiver(playlistReceiver, playlistFilter);
            }
        }
    }

    /**
     * Undoes onStart: saves an expandable playlist unless the manager is already saving or
     * expanding, cancels the cache task, unbinds playback, detaches the cache from the adapter,
     * requests a cache save, unbinds the cache, unregisters the receivers and forgets the cached
     * views.
     */
    @Override
    public void onStop()
    {
        super.onStop();

        if (playlistExpandable &&
                !Podcast_1620301641_bf1053bb67_PlaylistManager.isSavingOrExpanding(this))
        {
            savePlaylist();
        }

        if (cacheRefreshTask != null)
        {
            cacheRefreshTask.cancel(true);
            cacheRefreshTask = null;
        }

        if (audioBound || audioBinding)
        {
            unbindService(audioConnection);
            audioBound = false;
            audioBinding = false;
        }

        // The adapter loses its cache before the unbind, so no row queries the service after it is
        // released.
        final EpisodeListAdapter adapter = (EpisodeListAdapter) episodeList.getAdapter();

        if (null != adapter)
        {
            adapter.setCache((CacheSnapshot) null);
        }

        // Runs before audioCache is nulled below, so the save request still receives the bound
        // service, or null if it never connected.
        AudioCacheService.requestSave(this, audioCache);

        if (audioCacheBound || audioCacheBinding)
        {
            unbindService(audioCacheConnection);
            audioCacheBound = false;
            audioCacheBinding = false;
            audioCache = null;
        }

        if (audioCacheReceiver != null)
        {
            broadcastManager.unregisterReceiver(audioCacheReceiver);
            audioCacheReceiver = null;
        }

        if (audioServiceReceiver != null)
        {
            broadcastManager.unregisterReceiver(audioServiceReceiver);
            audioServiceReceiver = null;
        }

        if (ringtoneReceiver != null)
        {
            broadcastManager.unregisterReceiver(ringtoneReceiver);
            ringtoneReceiver = null;
        }

        if (playlistReceiver != null)
        {
            broadcastManager.unregisterReceiver(playlistReceiver);
            playlistReceiver = null;
        }

        // Views are forgotten so the lazy lookups in setStatusText find them again after a
        // restart.
        trackTitleView = null;
        seekBar = null;

        stopRefreshAnimation();
    }

    @Override
    protected void onToolbarSwatchReady(int vibrantLightColor, int darkMutedColor)
    {
        // -1 signals no vibrant color; the previous theme color is kept.
        if (vibrantLightColor != -1)
        {
            themeColor = vibrantLightColor;
        }
    }

    @Override
    protected void onUserLeaveHint()
    {
    }

    /**
     * Installs audio_main, which holds the recycler and ad layout that onCreate looks up.
     */
    @Override
    protected void setContentView()
    {
        setContentView(R.layout.audio_main);
    }

    /**
     * True when the bound service holds a playlist that isSameAs this one, whatever its play
     * state; prev, next and the service receiver use it to decide whether service events concern
     * this list.
     */
    private boolean isPlaylistPlaying()
    {
        boolean result = false;

        if ((null != audioService) &&
            (null != playlist))
        {
            result = playlist.isSameAs(audioService.getPlaylist());
        }

        return result;
    }

    private boolean canWriteSettings()
    {
        boolean result;

        // Before API 23 the permission is granted at install, so true is returned.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
        {
            result = Settings.System.canWrite(this);
        }
        else
        {
            result = true;
        }

        return result;
    }

    // True unless the device reports no phone radio
    private boolean hasTelephony()
    {
        TelephonyManager telephonyManager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);

        // A missing TelephonyManager counts as having telephony; only an explicit PHONE_TYPE_NONE
        // returns false.
        return (null == telephonyManager) || (TelephonyManager.PHONE_TYPE_NONE != telephonyManager.getPhoneType());
    }

    private static boolean isExternalStorageMounted()
    {
        // Only the read-write mounted state counts; a read-only mount returns false.
        return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
    }

    /**
     * Starts a new reconciliation pass on the AsyncTask executor; onPostExecute redraws the list
     * when anything changed.
     */
    private void refreshCache()
    {
        cacheRefreshTask = new CacheRefreshTask();

        // Make sure sync task was created and then execute it
        if (cacheRefreshTask != null)
        {
            cacheRefreshTask.execute();
        }
    }

    /**
     * Builds an empty playlist with the standard key and modes, hands it to the manager through
     * setCurrentPlaylist, and sends an EXPAND intent with the resource array ids for files,
     * titles, descriptions and track types plus the JSON file name, asking the manager to save
     * after expanding. The result arrives as PLAYLIST_EXPANDED, which installs it and stops the
     * refresh animation started here.
     */
    private void expandPlaylist()
    {
        Intent intent = new Intent("com.LanmeRo.Best.Podcast_1620301641_bf1053bb67.PlaylistManager.action.EXPAND",
                null,
                getApplicationContext(),
                Podcast_1620301641_bf1053bb67_PlaylistManager.class);

        Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);

        builder.key = "Podcast_1620301641_bf1053bb67/podcast_playlist_4";
        builder.expandMode = Playlist.ExpandMode.MANUAL;
        builder.shuffleMode = getShuffleMode();
        builder.repeatMode = Playlist.RepeatMode.OFF;
        builder.itemClassName = "com.LanmeRo.Best.Podcast_1620301641_bf1053bb67_Episode";

        // Set up to expand the meta-playlist we found into a playlist
        Podcast_1620301641_bf1053bb67_PlaylistManager.setCurrentPlaylist(builder.build());

        intent.putExtra("com.LanmeRo.Best.PlaylistManager.extra.FILES_RES_ID",
                R.array.Podcast_1620301641_bf1053bb67_track_files);
        intent.putExtra("com.LanmeRo.Best.PlaylistManager.extra.TITLES_RES_ID",
                R.array.Podcast_1620301641_bf1053bb67_track_titles);
        intent.putExtra("com.LanmeRo.Best.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
                R.array.Podcast_1620301641_bf1053bb67_track_descriptions);
        intent.putExtra("com.LanmeRo.Best.PlaylistManager.extra.TRACK_TYPES_RES_ID",
                R.array.Podcast_1620301641_bf1053bb67_track_types);
        intent.putExtra("com.LanmeRo.Best.PlaylistManager.extra.FILENAME", "Podcast_1620301641_bf1053bb67_playlist.json");
        intent.putExtra("com.LanmeRo.Best.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(intent);

        startRefreshAnimation();
    }

    /**
     * Attaches the playlist to the list: creates the adapter on first use, otherwise swaps in the
     * current playlist and cache. It then restores the saved scroll position and, when both
     * playlist and service exist, consumes a pending auto-play request.
     */
    private void setupAdapter()
    {
        if (episodeList != null)
        {
            if (episodeList.getAdapter() == null)
            {
                EpisodeListAdapter adapter = new EpisodeListAdapter(this,
                        this,
                        this,
                        playlist,
                        audioCache,
                        R.layout.podcast_list_row_podcast_1620301641_bf1053bb67);

                episodeList.setAdapter(adapter);
            }
            else
            {
                EpisodeListAdapter adapter = (EpisodeListAdapter) episodeList.getAdapter();

                if (null != adapter)
                {
                    adapter.setPlaylist(playlist);

                    if (audioCache != null)
                    {
                        adapter.setCache(audioCache);
                    }
                }
            }

            restoreScrollPosition();

            if ((playlist != null) && (audioService != null))
            {
                if (autoPlayTrack >= 0)
                {
                    boolean samePlaylist = false;
                    boolean audioServicePlaying = audioService.isActive();
                    boolean audioServicePaused = audioService.isPaused();

                    samePlaylist = playlist.isSameAs(audioService.getPlaylist());

                    // Plays when the service is active, or paused on a different playlist. For
                    // example, with autoPlayTrack 2 and a service that is not active but paused on
                    // this playlist, nothing plays and the request is still dropped.
                    if (audioServicePlaying || (audioServicePaused && !samePlaylist))
                    {
                        playEpisode(autoPlayTrack);
                    }

                    autoPlayTrack = -1;
                    autoPlayPending = false;
                }
                else if (autoPlayPending)
                {
                    boolean samePlaylist = false;
                    boolean audioServicePlaying = audioService.isActive();
                    boolean audioServicePaused = audioService.isPaused();

                    samePlaylist = playlist.isSameAs(audioService.getPlaylist());

                    if (audioServicePlaying || (audioServicePaused && !samePlaylist))
                    {
                        playEpisode(0);
                    }

                    autoPlayPending = false;
                }
            }

        }
    }

    /**
     * Starts playback of one row. It moves the playlist cursor first so the adapter and service
     * agree on the current track, then needs both an adapter item and a service; without either it
     * only moves the cursor. The PLAY intent carries the index and, when the cache has one, the
     * saved position as SEEK_TO, including a saved 0. If the service is not bound, the same intent
     * is used to bind it.
     */
    private void playEpisode(int index)
    {
        if (playlist != null)
        {
            playlist.setCurrentIndex(index);
        }

        EpisodeListAdapter adapter = (EpisodeListAdapter) episodeList.getAdapter();
        AudioItem item = null;

        if (adapter != null)
        {
            item = adapter.getItem(index);
        }

        if ((item != null) && (audioService != null))
        {
            audioService.setPlaylist(playlist);
            audioService.playerType = 2;
            audioService.setActive(true);

            Intent playIntent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());

            playIntent.putExtra("com.LanmeRo.Best.extra.TRACK_INDEX", index);

            if (audioCache != null)
            {
                // Resume from the saved position, if any
                int progress = audioCache.getProgress(item.uri);

                if (progress >= 0)
                {
                    playIntent.putExtra("com.LanmeRo.Best.extra.SEEK_TO", progress);
                }
            }

            startService(playIntent);
            // The title view is forgotten so the next setStatusText looks it up again.
            trackTitleView = null;

            if (!audioBound)
            {
                audioBinding = true;
                bindService(playIntent, audioConnection, Context.BIND_AUTO_CREATE);
            }
        }
    }

    private Playlist.ShuffleMode getShuffleMode()
    {
        // Yields SEQUENTIAL; the playlist builders and the playlist receiver take their shuffle
        // mode from here.
        Playlist.ShuffleMode result = Playlist.ShuffleMode.SEQUENTIAL;

        if (result == null)
        {
            if (playlist != null)
            {
                result = playlist.shuffleMode;
            }
            else if (audioService != null)
            {
                result = audioService.getShuffleMode();
            }
            else
            {
                result = Playlist.ShuffleMode.SEQUENTIAL;
            }
        }

        return (result);
    }

    private void restoreScrollPosition()
    {
        // Reads the activity's own preferences, written by savePlaybackState, and scrolls to row 0
        // when nothing was saved.
        SharedPreferences prefs = getPreferences(MODE_PRIVATE);

        if (null != prefs)
        {
            int listIndex = prefs.getInt("listIndex", 0);

            if (episodeLayoutManager != null)
            {
                episodeLayoutManager.scrollToPosition(listIndex);
            }
        }
    }

    /**
     * Saves the first fully visible row plus the playlist's playback state name and current index
     * to the activity's own preferences, synchronously through commit().
     */
    private void savePlaybackState()
    {
        if (null != episodeLayoutManager)
        {
            int firstVisiblePosition = episodeLayoutManager.findFirstCompletelyVisibleItemPosition();

            if (firstVisiblePosition == -1)
            {
                // Nothing is visible; just save as first item
                firstVisiblePosition = 0;
            }

            SharedPreferences prefs = getPreferences(MODE_PRIVATE);

            if (null != prefs)
            {
                SharedPreferences.Editor editor = prefs.edit();

                if (null != editor)
                {
                    editor.putInt("listIndex", firstVisiblePosition);
                    String preferenceName;
                    String playback;

                    if (playlist != null)
                    {
                        preferenceName = "playerState";
                        playback = playlist.playbackState.name();
                        editor.putString(preferenceName, playback);
                        int currentTrack = playlist.getCurrentIndex();
                        editor.putInt("currentTrack", currentTrack);
                    }
                    editor.commit();

                }
            }
        }
    }

    private static String getEventName()
    {
        // Yields "podcast_event".
        return "Podcast".toLowerCase() + "_event";
    }


    /**
     * Expands the refresh item's action view as a busy indicator. When the menu has not been built
     * yet, refreshAnimating remembers the request and onCreateOptionsMenu starts it later.
     */
    private void startRefreshAnimation()
    {
        if (refreshMenuItem != null)
        {
            android.support.v4.view.MenuItemCompat.expandActionView(refreshMenuItem);
            refreshAnimating = false;
        }
        else
        {
            // No refresh menu item now
            refreshAnimating = true;
        }
    }

    /**
     * Collapses the action view if present and clears the deferred request in every case.
     */
    private void stopRefreshAnimation()
    {
        if (refreshMenuItem != null)
        {
            android.support.v4.view.MenuItemCompat.collapseActionView(refreshMenuItem);
        }

        refreshAnimating = false;
    }

    /**
     * Hands the current playlist to the manager through its static slot, then asks the manager to
     * write it to the JSON file.
     */
    private void savePlaylist()
    {
        Intent intent = new Intent("com.LanmeRo.Best.Podcast_1620301641_bf1053bb67.PlaylistManager.action.SAVE",
                null,
                this,
                Podcast_1620301641_bf1053bb67_PlaylistManager.class);

        intent.putExtra("com.LanmeRo.Best.PlaylistManager.extra.FILENAME", "Podcast_1620301641_bf1053bb67_playlist.json");

        Podcast_1620301641_bf1053bb67_PlaylistManager.setCurrentPlaylist(playlist);

        startService(intent);
    }

    // Keeps the newly loaded playlist in step with what the audio service is playing
    private void syncPlaylistWithService(Playlist loaded)
    {
        // Does nothing unless the service is bound and a loaded playlist exists; the service is
        // then handed the loaded playlist unless it holds a playlist that is not equivalent to it.
        if ((audioService != null) && (loaded != null))
        {
            Playlist activePlaylist = audioService.getPlaylist();

            if (null != activePlaylist)
            {
                Playlist.prepare();

                // This compares the service's playlist with the loaded one by identity. Index and
                // state are carried over only when the service holds another instance.
                if (activePlaylist != loaded)
                {
                    // A playlist that is not isSameAs the loaded one ends the method early, so the
                    // service keeps it and is not handed the loaded playlist.
                    if (!activePlaylist.isSameAs(loaded))
                    {
                        return;
                    }

                    int currentIndex = activePlaylist.getCurrentIndex();

                    // The service's own index is trusted only if its item is the service's current
                    // item; otherwise that item is located in the loaded playlist by item, then by
                    // uri. Example: the service's index 4 points at a different item than the one
                    // playing, the playing item's uri is found at 7 in the loaded list, so the
                    // loaded playlist's current index becomes 7.
                    if (!activePlaylist.isValidIndex(currentIndex) ||
                            !AudioItem.areSame(activePlaylist.getItem(currentIndex), audioService.getCurrentItem()))
                    {
                        final AudioItem currentItem = audioService.getCurrentItem();

                        if (currentItem != null)
                        {
                            currentIndex = loaded.indexOf(currentItem);

                            if (currentIndex == -1)
                            {
                                currentIndex = loaded.indexOfUri(currentItem.uri);
                            }
                        }
                        else
                        {
                            currentIndex = -1;
                        }
                    }

                    // An index still -1 after the searches leaves the loaded playlist's cursor
                    // unchanged.
                    if (loaded.isValidIndex(currentIndex))
                    {
                        loaded.setCurrentIndex(currentIndex);
                    }
                }

                // The playback state is copied whenever the service has a playlist and the method
                // did not return early, including when it already holds this same instance.
                loaded.playbackState = audioService.getState();
            }

            // Also reached when the service had no playlist at all, which installs the loaded one.
            audioService.setPlaylist(loaded);
            audioService.playerType = 2;
        }
    }

    //**************************************
    // Receivers
    //**************************************
    public class AudioCacheServiceReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            // Redraws rows on cache status changes and after the cache reloads either of the two
            // data files this activity uses, and shows a toast when a file of this playlist is
            // deleted or the service reports an error message.
            final String action = intent.getAction();

            if ("com.LanmeRo.Best.AudioCache.broadcast.STATUS_CHANGE".equals(action))
            {
                RecyclerView.Adapter adapter = episodeList.getAdapter();

                if (null != adapter)
                {
                    adapter.notifyDataSetChanged();
                }
            }
            else if ("com.LanmeRo.Best.AudioCache.broadcast.DOWNLOADED".equals(action) ||
                     "com.LanmeRo.Best.AudioCache.broadcast.ALREADY_IN_CACHE".equals(action))
            {
                String fromUri = intent.getStringExtra("com.LanmeRo.Best.extra.FROM_URI");

                if ((fromUri != null) && (fromUri.length() > 0))
                {
                    if (playlist != null)
                    {
                        playlist.indexOfUri(fromUri);
                    }
                }
            }
            else if ("com.LanmeRo.Best.AudioCache.broadcast.DELETED".equals(action))
            {
                String fromUri = intent.getStringExtra("com.LanmeRo.Best.extra.FROM_URI");

                if ((fromUri != null) && (fromUri.length() > 0))
                {
                    if (playlist != null)
                    {
                        int trackIndex = playlist.indexOfUri(fromUri);

                        // Only deletions of files in this playlist produce the toast.
                        if (trackIndex != -1)
                        {
                            Toast.makeText(Podcast_1620301641_bf1053bb67.this, R.string.downloaded_file_deleted, Toast.LENGTH_LONG).show();
                        }
                    }
                }
            }
            else if ("com.LanmeRo.Best.AudioCache.broadcast.LOADED".equals(action))
            {
                String fileName = intent.getStringExtra("com.LanmeRo.Best.extra.FILENAME");

                // LOADED for any other cache file is ignored.
                if ((fileName != null) &&
                        ((fileName.equals("audio_cache.dat") ||
                                (fileName.equals("Podcast_1620301641_bf1053bb67_cache.dat")))))
                {
                    refreshCache();

                    RecyclerView.Adapter adapter = episodeList.getAdapter();

                    if (null != adapter)
                    {
                        adapter.notifyDataSetChanged();
                    }
                }
            }
            else if ("com.LanmeRo.Best.AudioCache.broadcast.CANCELLED".equals(action))
            {
            }
            else if ("com.LanmeRo.Best.AudioCache.broadcast.ERROR".equals(action))
            {
                String errorMessage = intent.getStringExtra("com.LanmeRo.Best.extra.ERROR_MESSAGE");

                if ((errorMessage != null) && (errorMessage.length() > 0))
                {
                    Toast.makeText(Podcast_1620301641_bf1053bb67.this, errorMessage, Toast.LENGTH_LONG).show();
                }
            }
        }
    }

    /**
     * Reacts only while the bound service holds this playlist, so broadcasts about another
     * playlist do not touch this list. State changes redraw the rows, position changes move the
     * seek bar and time label, and errors replace the status text.
     */
    public class AudioServiceReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            final String action = intent.getAction();

            if (isPlaylistPlaying())
            {
                if ("com.LanmeRo.Best.broadcast.STATE_CHANGED".equals(action))
                {
                    intent.getStringExtra("com.LanmeRo.Best.extra.STATE");
                    intent.getIntExtra("com.LanmeRo.Best.extra.PLAYER_TYPE", 0);

                    RecyclerView.Adapter adapter = episodeList.getAdapter();

                    if (null != adapter)
                    {
                        adapter.notifyDataSetChanged();
                    }
                }
                else if ("com.LanmeRo.Best.broadcast.POSITION_CHANGED".equals(action))
                {
                    // The seek bar is null after onStop, so position updates are dropped until it
                    // is set again.
                    if (seekBar != null)
                    {
                        int currentMsecs = intent.getIntExtra("com.LanmeRo.Best.extra.SEEK_POSITION", 0);

                        seekBar.setProgress(currentMsecs);
                        setTimeText(TimeFormatter.formatTime(currentMsecs));
                    }
                }
                else if ("com.LanmeRo.Best.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action))
                {

                }
                else if ("com.LanmeRo.Best.broadcast.TRACK_CHANGED".equals(action))
                {

                }
                else if ("com.LanmeRo.Best.broadcast.ERROR".equals(action))
                {
                    String errorMessage = intent.getStringExtra("com.LanmeRo.Best.extra.ERROR_MESSAGE");

                    if (errorMessage != null)
                    {
                        setStatusText(errorMessage);
                    }
                }
            }
        }
    }

    /**
     * Receives the playlist manager's results. A loaded playlist replaces the current one, is
     * reconciled with the service, attached to the list and saved back; NOT_LOADED triggers an
     * expansion from resources; an expanded playlist is installed the same way without saving and
     * ends the refresh animation, as an ERROR_EXPANDING status also does.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            final String action = intent.getAction();

            if ("com.LanmeRo.Best.Podcast_1620301641_bf1053bb67.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action))
            {
                // Computed before playlist is replaced: true when the service has no playlist or
                // one equivalent to the old playlist, in which case the new one is handed over
                // below.
                boolean audioServicePlaying = ((audioService != null) &&
                        ((audioService.getPlaylist() == null) ||
                                audioService.getPlaylist().isSameAs(playlist)));

                Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
                Playlist.ShuffleMode shuffleMode = getShuffleMode();

                Playlist loaded = Podcast_1620301641_bf1053bb67_PlaylistManager.getCurrentPlaylist();

                if (null != loaded)
                {
                    playlist = loaded;
                    // Repeat is reset to OFF and shuffle taken from getShuffleMode on every load.
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;

                    syncPlaylistWithService(playlist);

                    setupAdapter();

                    // The loaded playlist, now carrying the service's index and state, is written
                    // back through the manager.
                    savePlaylist();

                    if (audioServicePlaying)
                    {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 2;
                    }

                    supportInvalidateOptionsMenu();
                }
            }
            else if ("com.LanmeRo.Best.Podcast_1620301641_bf1053bb67.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action))
            {
                expandPlaylist();
            }
            else if ("com.LanmeRo.Best.Podcast_1620301641_bf1053bb67.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action))
            {
                boolean audioServicePlaying = ((audioService != null) &&
                        ((audioService.getPlaylist() == null) ||
                                audioService.getPlaylist().isSameAs(playlist)));

                Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
                Playlist.ShuffleMode shuffleMode = getShuffleMode();

                Playlist expanded = Podcast_1620301641_bf1053bb67_PlaylistManager.getCurrentPlaylist();

                if (null != expanded)
                {
                    playlist = expanded;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;

                    syncPlaylistWithService(playlist);

                    setupAdapter();

                    if (audioServicePlaying)
                    {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 2;
                    }

                    supportInvalidateOptionsMenu();
                }

                // Stops the animation even when the manager delivered no playlist.
                stopRefreshAnimation();
            }

            else if ("com.LanmeRo.Best.Podcast_1620301641_bf1053bb67.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action))
            {
            }
            else if ("com.LanmeRo.Best.Podcast_1620301641_bf1053bb67.PlaylistManager.broadcast.ERROR".equals(action))
            {
                String statusName = intent.getStringExtra("com.LanmeRo.Best.PlaylistManager.extra.STATUS");

                if (statusName != null)
                {
                    // The status name must match a PlaylistStatus constant, since valueOf throws
                    // IllegalArgumentException otherwise.
                    PlaylistStatus status = PlaylistStatus.valueOf(statusName);

                    switch (status)
                    {
                        case ERROR_EXPANDING:
                        {
                            stopRefreshAnimation();
                            break;
                        }

                        default:
                        {
                            break;
                        }
                    }
                }
            }
        }
    }

    /**
     * Registered for the ringtone service's success and error broadcasts; both are accepted
     * without further action.
     */
    public class SetRingtoneReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            final String action = intent.getAction();

            if ("com.LanmeRo.Best.SetRingtoneService.RINGTONE_SET".equals(action))
            {
                // Nothing additional for now
            }
            else if ("com.LanmeRo.Best.SetRingtoneService.ERROR".equals(action))
            {
                // Nothing additional for now
            }
        }
    }

    //**************************************
    // Misc classes
    //**************************************
    final class CacheRefreshTask extends AsyncTask<Void, Void, Boolean>
    {
        /**
         * Reconciles the cache entry of every playlist item with storage and with the service. An
         * unretained DOWNLOADED entry becomes retained if its file exists on available storage, or
         * is reset to NONE otherwise; a retained entry whose file or storage is gone is released.
         * With the service bound it also starts queued downloads, resets stale PLAYING or
         * STREAMING marks to STOPPED, and stamps the service's current item with its live state.
         * Returns whether anything changed.
         */
        @Override
        protected final Boolean doInBackground(Void... params)
        {
            boolean cacheChanged = false;
            // Copied to a local because onStop nulls the field on the UI thread while this runs in
            // the background.
            final AudioCacheService audioCache = Podcast_1620301641_bf1053bb67.this.audioCache;

            if ((playlist != null) && (audioCache != null))
            {
                boolean storageAvailable = StorageUtils.isExternalStorageAvailable();
                boolean downloadAllowed = StorageUtils.canDownload();

                if (audioService != null)
                {
                    boolean playlistActive = playlist.isSameAs(audioService.getPlaylist());
                    // When the service is on another playlist, nowPlaying is AudioItem.empty(), so
                    // active is false for every row and no row receives live state.
                    AudioItem nowPlaying = playlistActive ? audioService.getCurrentItem() : AudioItem.empty();

                    int limit = playlist.size();

                    // The loop checks isCancelled on each iteration, so a cancel from onStop ends
                    // a long pass between items.
                    for (int trackIndex = 0; (trackIndex < limit) && !isCancelled(); trackIndex++)
                    {
                        AudioItem item = playlist.getItem(trackIndex);

                        if (null != item)
                        {
                            String fileName = item.uri;
                            boolean active = item.isSameAs(nowPlaying);

                            if (audioCache.isCached(fileName))
                            {
                                CacheItem cacheItem = audioCache.getCacheItem(fileName);

                                if (!cacheItem.retained)
                                {
                                    if (cacheItem.state == CacheItem.CacheState.DOWNLOADED)
                                    {
                                        if (storageAvailable && isCacheFileAvailable(cacheItem.fileName))
                                        {
                                            audioCache.setRetained(fileName, true);
                                        }
                                        else
                                        {
                                            audioCache.setStatus(fileName, CacheItem.CacheState.NONE);
                                        }

                                        cacheChanged = true;
                                    }
                                }
                                else
                                {
                                    if (!storageAvailable || !isCacheFileAvailable(cacheItem.fileName))
                                    {
                                        audioCache.setRetained(fileName, false);
                                        cacheChanged = true;
                                    }
                                }

                                CacheItem.CacheState state = cacheItem.state;

                                // Queued downloads start only when StorageUtils.canDownload allows
                                // it, and only for remote, non-live items.
                                if (downloadAllowed && (state == CacheItem.CacheState.QUEUED))
                                {
                                    if (item.isRemote())
                                    {
                                        if (!item.type.isLiveStream())
                                        {
                                            audioCache.startDownload(item.uri, false);
                                        }
                                    }
                                }
                                else if ((state == CacheItem.CacheState.PLAYING) || (state == CacheItem.CacheState.STREAMING))
                                {
                                    // A PLAYING or STREAMING mark left on a row the service is not
                                    // on is reset to STOPPED.
                                    if (!playlistActive || !active)
                                    {
                                        // Clean up
                                        audioCache.setStatus(fileName, CacheItem.CacheState.STOPPED);
                                        cacheChanged = true;
                                    }
                                }
                            }

                            // The service's current row gets STREAMING or PLAYING while playing
                            // and PAUSED while paused; any other service state leaves its entry
                            // unchanged.
                            if (playlistActive && active)
                            {
                                if (audioService.isPlaying())
                                {
                                    if (audioService.isStreaming())
                                    {
                                        audioCache.setStatus(fileName, CacheItem.CacheState.STREAMING);
                                        cacheChanged = true;
                                    }
                                    else
                                    {
                                        audioCache.setStatus(fileName, CacheItem.CacheState.PLAYING);
                                        cacheChanged = true;
                                    }
                                }
                                else if (audioService.isPaused())
                                {
                                    audioCache.setStatus(fileName, CacheItem.CacheState.PAUSED);
                                    cacheChanged = true;
                                }
                            }
                        }
                    }
                }
                else
                {
                    // Audio service not running; just act on unretained files
                    int limit = playlist.size();

                    for (int trackIndex = 0; (trackIndex < limit) && !isCancelled(); trackIndex++)
                    {
                        AudioItem item = playlist.getItem(trackIndex);

                        if (null != item)
                        {
                            String fileName = item.uri;

                            if (audioCache.isCached(fileName))
                            {
                                CacheItem cacheItem = audioCache.getCacheItem(fileName);

                                if (!cacheItem.retained)
                                {
                                    if (cacheItem.state == CacheItem.CacheState.DOWNLOADED)
                                    {
                                        if (storageAvailable && isCacheFileAvailable(cacheItem.fileName))
                                        {
                                            audioCache.setRetained(fileName, true);
                                        }
                                        else
                                        {
                                            audioCache.setStatus(fileName, CacheItem.CacheState.NONE);
                                        }

                                        cacheChanged = true;
                                    }
                                }
                                else
                                {
                                    if (!storageAvailable || !isCacheFileAvailable(cacheItem.fileName))
                                    {
                                        audioCache.setRetained(fileName, false);
                                        cacheChanged = true;
                                    }
                                }
                            }
                        }
                    }
                }
            }
            else if (playlist != null)
            {
                // No cache
                AudioCacheService service = audioCache;
            }

            return (Boolean) cacheChanged;
        }

        @Override
        protected final void onCancelled()
        {
        }

        @Override
        protected final void onPostExecute(Boolean result)
        {
            // A cancelled task or a pass with no changes skips the redraw.
            if (!isCancelled() && result)
            {
                if (episodeList != null)
                {
                    RecyclerView.Adapter adapter = episodeList.getAdapter();
                    if (null != adapter)
                    {
                        adapter.notifyDataSetChanged();
                    }
                }
            }
        }
    }
}

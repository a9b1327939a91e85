/*
 * An activity that lists podcast episodes in a RecyclerView and controls their playback, download
 * caching, track details and use as ringtone or alarm sounds through two bound services. onStart
 * binds the audio service and the cache service and registers four local broadcast receivers.
 * onStop saves state, unbinds the services and unregisters the receivers, so the service fields
 * can be null outside that window. The playlist is either built from resource arrays in onCreate
 * or delivered by the playlist manager service through PlaylistManagerReceiver, then passed to the
 * audio service and the list adapter. CacheRefreshTask brings stored cache states in line with
 * files on disk and the player.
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
 * Also serves as the adapter's click and context-menu listener. Context menu entries carry the
 * list position as item id and the action as group id, and onContextItemSelected decodes both.
 */
public class Podcast_1620301746_6dc4475f6c extends AndromoActivity implements
        View.OnClickListener,
        EpisodeListAdapter.TrackClickListener,
		EpisodeListAdapter.ContextMenuListener {

    /**
     * Static, so every instance shares it. When false, populateContextMenu leaves out the download
     * and download-and-play entries for remote items that are not cached yet. The other entries
     * are unaffected.
     */
    private static boolean cacheMenuEnabled = true;
    /**
     * Static helper that isParentReachable queries with the "material" key to decide whether
     * up-navigation to a parent screen is offered.
     */
    private static AndromoActivity.ActivityHelper navHelper = new AndromoActivity.ActivityHelper();

    /**
     * The last text passed to setTrackTitle. It is written to instance state under StatusText and
     * reapplied in onCreate, so an error shown as the title survives recreation.
     */
    private String statusText;
    /**
     * Filled from the binder in onServiceConnected and cleared in onDestroy. Until the connection
     * arrives, every playback path that checks it does nothing or falls back to local playlist
     * handling.
     */
    private AudioService audioService;
    private AudioServiceReceiver audioServiceReceiver;
    /**
     * True from onServiceConnected until the cache service disconnects or onStop unbinds it.
     */
    private boolean cacheServiceBound;
    /**
     * Set as soon as onStart calls bindService. onStop unbinds when either this or
     * cacheServiceBound is set, so a bind still waiting for its connection is released too.
     */
    private boolean cacheServiceBinding;
    private AudioCacheService audioCacheService;
    private AudioCacheServiceReceiver cacheReceiver;
    private SetRingtoneReceiver ringtoneReceiver;
    private PlaylistManagerReceiver playlistReceiver;
    /**
     * Obtained in onCreate. All four receivers register and unregister through this instance, so
     * they only hear broadcasts sent inside this process.
     */
    private LocalBroadcastManager localBroadcastManager;
    /**
     * Replaced with a new task each time a service connects or the cache service reports a loaded
     * cache file. onStop cancels only the most recent task stored here.
     */
    private CacheRefreshTask cacheRefreshTask;
    /**
     * Content view of the track info dialog, inflated once in onCreateDialog. onPrepareDialog
     * fills it and onSaveInstanceState reads its scroll offset.
     */
    private View trackInfoView;
    /**
     * Vertical scroll offset of the track info dialog. It is saved only while the dialog shows,
     * restored by a posted scrollTo, and reset to 0 whenever details for a new track arrive.
     */
    int trackInfoScrollY;
    /**
     * These text fields feed the track info dialog. onPrepareDialog hides the heading, divider and
     * text of each field that is null or empty, so streams show no artist, album or year rows.
     */
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * The item whose details are being fetched. The context menu sets it, the waiting dialog's
     * onPrepareDialog reads it to start a fetch, and it is parceled into saved state so the fetch
     * restarts after recreation.
     */
    AudioItem pendingTrack;
    /**
     * The running detail fetch. Cancelling the waiting dialog or destroying the activity cancels
     * it, and every completion path sets it back to null.
     */
    TrackInfoTask trackInfoTask;
    /**
     * Holds the value reported by a failed stream-info fetch. isNewBadHtml compares a stream URI
     * against it, and a match skips the fetch. It is volatile, so a write made on another thread
     * is visible to the main thread.
     */
    volatile String lastBadHtml;
    /**
     * Result of Playlist.isExpandable for this activity's resource arrays. When true, the playlist
     * comes from the manager service, onStop saves it and onRestart reloads or re-expands it.
     */
    private boolean playlistExpandable;
    /**
     * When set and no autoPlayTrack is pending, the first row starts playing once both the list
     * and the audio service are ready. Each of those paths clears it after one attempt.
     */
    private boolean playFromStart;
    private boolean retainingConfig;
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    /**
     * The refresh action from the options menu. It stays null before the menu is built and
     * whenever needRefreshAction is false, which is why the refresh animation has to be deferred.
     */
    private MenuItem refreshMenuItem;
    /**
     * Records a refresh-animation request made before the menu existed. onCreateOptionsMenu starts
     * the animation then, and the flag survives recreation through instance state.
     */
    private boolean startProgressWhenReady;
    /**
     * Decides whether the options menu keeps its refresh item. It is true for expandable playlists
     * and is restored from saved state.
     */
    private boolean needRefreshAction;
    /**
     * True while the track info dialog is meant to be visible. The dialog's OK and cancel handlers
     * clear it, and onCreate uses it to load the playlist without an age limit.
     */
    boolean showingTrackInfo;
    /**
     * The playlist shown in the list. The audio service may hold this same instance, in which case
     * index and playback-state changes are shared between them.
     */
    private Playlist playlist;
    private CacheSnapshot cacheSnapshot;
    private SeekBar seekBar;
    private TextView currentTimeView;
    private TextView trackTitleView;
    private int toolbarColor;
    /**
     * -1 means not yet set. onCreate fills it from ResourceHelper.getThemeColor, and the share
     * paths pass it to ResourceHelper.getAppName when they have no other text.
     */
    int appTitleId = -1;
    /**
     * The sound-setting request waiting on a permission prompt or the write-settings screen,
     * paired with pendingTrackIndex. -1 means none. It is reset on completion, refusal or cancel.
     */
    private int pendingRequestCode = -1;
    private int pendingTrackIndex = -1;
    /**
     * Refreshed from PodcastPreferences in every onStart, so a change made on the preferences
     * screen is picked up on return.
     */
    private PlayerType streamMode = PlayerType.STREAM;
    /**
     * Created once by setRepeatMode and then reused, so a quick run of repeat-mode changes updates
     * one toast instead of stacking several.
     */
    private Toast toast = null;
    private int seekMarker = -536870913;
    private int progressMarker = -536870913;
    /**
     * Set in onServiceConnected and cleared on disconnect or in onStop. playTrack binds again only
     * when this is false.
     */
    private boolean audioServiceBound = false;
    /**
     * Set whenever bindService is called for the audio service. onStart checks it so it does not
     * bind twice, and onStop unbinds when it is set even if the connection never arrived.
     */
    private boolean audioBindRequested = false;
    /**
     * The three allow flags start false. onContextItemSelected acts on ringtone (group 1),
     * notification (group 2) and alarm (group 3) only while the matching flag is true.
     */
    private boolean ringtoneAllowed = false;
    private boolean notificationAllowed = false;
    private boolean alarmAllowed = false;
    /**
     * Gates both the share entry (group 4) that populateContextMenu adds and its handling in
     * onContextItemSelected.
     */
    private boolean shareEnabled = true;
    /**
     * When true, onCreateOptionsMenu forces the share item to show as an action with its icon.
     * When false, the item is removed from the menu.
     */
    private boolean showShareMenu = true;
    private boolean timeVisible = false;
    /**
     * Created with the activity on the main thread. Track info work is posted through it so dialog
     * calls run on that thread even when a fetch callback arrives elsewhere.
     */
    private final Handler handler = new Handler();
    private int rotation = -1;
    /**
     * Row index from the launching intent's AutoPlayTrack extra, with -1 for none. Whichever of
     * onServiceConnected or refreshList first sees both the playlist and the service consumes it
     * once.
     */
    private int autoPlayTrack = -1;

    /**
     * Receives the audio service. It hands over or adopts the playlist, refreshes cache states,
     * and performs any pending auto-play once the player is reachable.
     */
    private ServiceConnection audioServiceConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName name, IBinder binder) {
            // The service is taken from the binder's reference. The null check below covers an
            // empty reference and also the case where the playlist has not been built yet.
            audioService = (AudioService) ((ServiceBinder) binder).serviceReference.get();
            audioServiceBound = true;

            if (playlist != null && audioService != null) {
                Playlist audioServicePlaylist = audioService.getPlaylist();

                // an empty or missing playlist on the service gets ours;
                // the same playlist already loaded there is adopted
                if (audioServicePlaylist == null || audioServicePlaylist.size() == 0) {
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 2;
                    audioService.setActive(true);
                }
                else if (playlist.isSameAs(audioServicePlaylist)) {
                    // Adopting the service's instance means later index and state changes made by
                    // the player show up directly in this activity's list and menus.
                    playlist = audioServicePlaylist;
                    audioService.playerType = 2;
                    audioService.setActive(true);

                    EpisodeListAdapter adapter = (EpisodeListAdapter)recyclerView.getAdapter();
                    if (adapter != null)
                        adapter.setPlaylist(audioServicePlaylist);
                }
                // A fresh refresh lets the row the player is on receive its live PLAYING,
                // STREAMING or PAUSED cache state now that the service is known.
                cacheRefreshTask = new CacheRefreshTask();
                if (cacheRefreshTask != null)
                    cacheRefreshTask.execute();

                // Example: the activity is launched with AutoPlayTrack 3 while the service is
                // paused on this same playlist. Nothing is played, but autoPlayTrack is still
                // reset to -1, so the request is not retried.
                if (autoPlayTrack >= 0) {
                    boolean samePlaylist = playlist.isSameAs(audioService.getPlaylist());
                    if (audioService.isStopped()
                        || (audioService.isPaused() && !samePlaylist)) // paused on a different playlist
                        playTrack(autoPlayTrack);
                    autoPlayTrack = -1;
                    playFromStart = false;
                }
                else if (playFromStart) {
                    playTrack(0);
                    playFromStart = false;
                }
            }

            // Rebuilding the menu lets onPrepareOptionsMenu show the go-to-current-track item now
            // that the service can be queried.
            supportInvalidateOptionsMenu();
        }

        @Override
        public final void onServiceDisconnected(ComponentName name) {
            // Only the flag changes. audioService keeps its last reference until onDestroy clears
            // it.
            audioServiceBound = false;
        }
    };

    /**
     * Receives the cache service. It selects the cache files, passes the service to the adapter
     * and starts a refresh of the cache states.
     */
    private ServiceConnection cacheServiceConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName name, IBinder binder) {
            // The binder must be a ServiceBinder, because the cast has no fallback.
            audioCacheService = (AudioCacheService) ((ServiceBinder) binder).serviceReference.get();
            cacheServiceBound = true;

            // set the active cache table before streaming
            audioCacheService.setCurrentFile("audio_cache.dat");
            // This activity's own cache file is preloaded too. When the cache service later
            // broadcasts LOADED for either of these two names, AudioCacheServiceReceiver starts
            // another refresh.
            audioCacheService.preload("Podcast_1620301746_6dc4475f6c_cache.dat");

            // The audio service is reactivated only when it already holds this activity's
            // playlist.
            if (audioService != null && playlist != null
                    && playlist.isSameAs(audioService.getPlaylist()))
                audioService.setActive(true);

            // the adapter may not exist yet
            EpisodeListAdapter adapter = (EpisodeListAdapter) recyclerView.getAdapter();
            // If refreshList built the adapter before this connection arrived, it was given a null
            // cache, so the service is supplied here.
            if (adapter != null)
                adapter.setCache(audioCacheService);

            cacheRefreshTask = new CacheRefreshTask();
            if (cacheRefreshTask != null)
                cacheRefreshTask.execute();
        }

        @Override
        public final void onServiceDisconnected(ComponentName name) {
            // The snapshot and the adapter's cache are cleared so rows stop reading states from a
            // service that is gone. audioCacheService itself is cleared only in onStop.
            cacheServiceBound = false;
            cacheSnapshot = null;
            EpisodeListAdapter adapter = (EpisodeListAdapter) recyclerView.getAdapter();
            if (adapter != null)
                adapter.setCache((CacheSnapshot) null);
        }
    };

    /**
     * Each run swaps the current-time view between visible and invisible. Nothing happens while
     * that view has not been looked up yet.
     */
    private BlinkTimer blinkTimer = new BlinkTimer(new Runnable() {
        @Override
        public final void run() {
            if (currentTimeView != null) {
                // The view takes the current flag and the flag is then inverted, so runs
                // alternate: false gives INVISIBLE, and the next run, with true, gives VISIBLE.
                int visibility = timeVisible ? View.VISIBLE : View.INVISIBLE;
                currentTimeView.setVisibility(visibility);
                timeVisible = !timeVisible;
            }
        }
    });

    /**
     * Copies the player position into the seek bar and time label. It reposts itself only while
     * the service reports playing, so the chain ends on its own when playback stops, when the seek
     * bar is null or when the service is gone.
     */
    private Runnable progressUpdater = new Runnable() {
        @Override
        public final void run() {
            if (audioService == null)
                return;

            if (seekBar != null) {
                int position = audioService.getPosition();
                // A position of -1 means the service has none, and the label shows 0:00 instead of
                // a formatted time.
                if (position != -1) {
                    seekBar.setProgress(position);
                    setCurrentTimeText(TimeFormatter.formatTime(position));
                }
                else {
                    seekBar.setProgress(position);
                    setCurrentTimeText("0:00");
                }

                // call back here if we're still playing
                if (audioService.isPlaying())
                    seekBar.postDelayed(progressUpdater, 1000L);
            }
        }
    };

    /**
     * The caller's request code becomes part of the PendingIntent's identity, so codes from
     * RequestCodes.next() keep separate download-and-play requests from replacing each other.
     */
    static PendingIntent createPendingPlayIntent(Context context, Playlist playlist, int trackIndex, String titleOverride, int requestCode) {
        Intent intent = createPlayIntent(context, playlist, trackIndex, titleOverride);
        return PendingIntent.getService(context, requestCode, intent, 0);
    }

    /**
     * Builds the PLAY intent for AudioService: track index, player type, the playlist id when
     * there is a playlist, and the manager's action prefix. It also nests a PendingIntent that
     * asks the playlist manager to load the saved JSON file, which the receiving service can send.
     */
    private static Intent createPlayIntent(Context context, Playlist playlist, int trackIndex, String titleOverride) {
        Intent intent = new Intent("com.LanmeRo.Best.audio.action.PLAY", null, context, AudioService.class);
        intent.putExtra("com.LanmeRo.Best.extra.TRACK_INDEX", trackIndex);
        intent.putExtra("com.LanmeRo.Best.extra.PLAYER_TYPE", 2);
        if (playlist != null)
            intent.putExtra("com.LanmeRo.Best.extra.PLAYLIST_ID", playlist.id);
        intent.putExtra("com.LanmeRo.Best.extra.PLAYLIST_MANAGER_PREFIX",
                Podcast_1620301746_6dc4475f6c_PlaylistManager.getActionPrefix());
        // The title extra is added only for a non-null, non-empty override, so an absent extra is
        // distinct from an empty title.
        if (titleOverride != null && !titleOverride.isEmpty())
            intent.putExtra("com.LanmeRo.Best.extra.TITLE", titleOverride);
        // The load intent names the same JSON file that loadPlaylistService and savePlaylist use.
        Intent loadIntent = Podcast_1620301746_6dc4475f6c_PlaylistManager.newLoadIntent(context,
                "Podcast_1620301746_6dc4475f6c_playlist.json");
        PendingIntent pendingIntent = PendingIntent.getService(context, RequestCodes.next(), loadIntent, 0);
        intent.putExtra("com.LanmeRo.Best.extra.PLAYLIST_LOAD_INTENT", pendingIntent);
        return intent;
    }

    /**
     * Builds the share text "title (details) uri" inside the listening_to string. Details are
     * artist, album and formatted date, whichever are present, joined by commas. Without a title
     * only the URI is used. Without either, an empty text is formatted.
     */
    private String describeItem(AudioItem item) {
        String text = "";
        // Example: title "Intro", artist "Host", no album, year present. The result is "Intro
        // (Host, <abbreviated date>) " followed by the URI.
        if (item != null && item.title != null && item.title.length() > 0) {
            String _title = item.title;
            String _artist = item.artist;
            String _album = item.album;
            String _year = item.year;
            boolean hasArtist = _artist != null && _artist.length() > 0;
            boolean hasAlbum = _album != null && _album.length() > 0;
            boolean hasYear = _year != null && _year.length() > 0;
            // The bracket is added only when at least one detail exists. A bare title gives "Intro
            // " plus the URI.
            if (hasArtist || hasAlbum || hasYear) {
                String details = _title + " (";
                Date year;
                if (hasArtist) {
                    details += _artist;
                    if (hasAlbum)
                        details += ", " + _album;
                    if (hasYear) {
                        year = DateParser.parse(_year);
                        details += ", " + DateUtils.formatDateTime(this, year.getTime(), DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL);
                    }
                }
                else if (hasAlbum) {
                    details += _album;
                    if (hasYear) {
                        year = DateParser.parse(_year);
                        details += ", " + DateUtils.formatDateTime(this, year.getTime(), DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL);
                    }
                }
                else if (hasYear) {
                    year = DateParser.parse(_year);
                    details += DateUtils.formatDateTime(this, year.getTime(), DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL);
                }
                _title = details + ")";
            }
            // The title is followed by a space before the URI. The length test only guards the
            // separator.
            text = (_title.length() > 0 ? _title + " " : _title) + item.uri;
        }
        else if (item != null && item.uri != null && item.uri.length() > 0) {
            // With no usable title, the URI stands alone with no brackets.
            text = item.uri;
        }
        // Every path goes through the listening_to format, including the empty-text case.
        return getString(R.string.listening_to, text);
    }

    /**
     * Stores the request as pending, then either asks for WRITE_EXTERNAL_STORAGE or, when it is
     * already granted, performs it at once. Answers from the permission dialog arrive in
     * onRequestPermissionsResult, which reads pendingTrackIndex.
     */
    private void saveTrackWithPermission(int requestCode, int trackIndex) {
        pendingRequestCode = requestCode;
        pendingTrackIndex = trackIndex;

        // Without storage permission, the sound is set later from onRequestPermissionsResult, not
        // from this call.
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
            // When the platform says a rationale should be shown, a confirm dialog explains the
            // request first. Its OK starts the real request and its Cancel or back drops the
            // pending values.
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                showConfirmDialog(getString(R.string.file_save_permission_request),
                        new DialogInterface.OnClickListener() {
                    @Override
                    public final void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_POSITIVE:
                                // The stored pendingRequestCode is passed as the request code, so
                                // onRequestPermissionsResult can tell ringtone, notification and
                                // alarm apart.
                                ActivityCompat.requestPermissions(Podcast_1620301746_6dc4475f6c.this,
                                        new String[] { Manifest.permission.WRITE_EXTERNAL_STORAGE },
                                        pendingRequestCode);
                                break;
                            case DialogInterface.BUTTON_NEGATIVE:
                            default:
                                pendingRequestCode = -1;
                                pendingTrackIndex = -1;
                                break;
                        }
                    }
                }, new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialog) {
                        pendingRequestCode = -1;
                        pendingTrackIndex = -1;
                    }
                });
            }
            else {
                // With no rationale needed, the system dialog is requested directly using the
                // caller's code.
                ActivityCompat.requestPermissions(this, new String[] { Manifest.permission.WRITE_EXTERNAL_STORAGE }, requestCode);
            }
        }
        else {
            // Request codes map to sound types: 1 to 1 (ringtone), 2 to 2 (notification), 3 to 4
            // (alarm). Example: code 3 calls setAsSound(index, 4), which getSoundTypeName names
            // alarm_sound. Any other code does nothing.
            switch (requestCode) {
                case 1: setAsSound(trackIndex, 1); break;
                case 2: setAsSound(trackIndex, 2); break;
                case 3: setAsSound(trackIndex, 4); break;
                default: break;
            }
            // The request finished synchronously here, so nothing stays pending.
            pendingRequestCode = -1;
            pendingTrackIndex = -1;
        }
    }

    /**
     * Sends a LOAD request to the playlist manager service for the saved JSON file, with a maximum
     * age in milliseconds. Its answer arrives as PLAYLIST_LOADED, or as PLAYLIST_NOT_LOADED, which
     * triggers expandPlaylist.
     */
    private void loadPlaylistService(long maxAge) {
        Intent intent = new Intent("com.LanmeRo.Best.Podcast_1620301746_6dc4475f6c.PlaylistManager.action.LOAD",
                null, this, Podcast_1620301746_6dc4475f6c_PlaylistManager.class);
        intent.putExtra("com.LanmeRo.Best.PlaylistManager.extra.FILENAME", "Podcast_1620301746_6dc4475f6c_playlist.json");
        intent.putExtra("com.LanmeRo.Best.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAge);

        startService(intent);
    }

    /**
     * Called from stream-info callbacks and the asset error path. It clears the fetch references
     * at once, then on the main thread removes the waiting dialog, fills the track info fields and
     * shows the info dialog.
     */
    private void prepareTrackInfo(final AudioItem item, final StationInfo info) {
        trackInfoTask = null;
        pendingTrack = null;
        if (handler != null) {
            handler.post(new Runnable() {
                @Override
                public final void run() {
                    removeDialog(DIALOG_WAITING_FOR_TRACK_INFO);
                    String newTitle;
                    String newShoutcast;
                    // With no station info, only the item title is shown and the stream statistics
                    // text is empty, so onPrepareDialog hides that section.
                    if (info == null || info == StationInfo.empty()) {
                        newTitle = item.title;
                        newShoutcast = "";
                    }
                    else {
                        String lineBreak = System.getProperty("line.separator");
                        // A known song title is appended after a blank line. Example: station
                        // "Live" playing "Tune" gives "Live", two line separators, then "Tune".
                        newTitle = (info.getSongTitle().length() > 0) ?
                                (item.title + lineBreak + lineBreak + info.getSongTitle()) :
                                item.title;
                        // A non-zero status reads as online, and zero reads as offline.
                        String onlineStatus = getString((info.status != 0) ? R.string.metadata_status_online : R.string.metadata_status_offline);
                        String listeners = getString(R.string.metadata_current_listeners, info.currentListeners, info.maxListeners);
                        String listenersPeak = getString(R.string.metadata_peak_listeners, info.peakListeners);
                        String listenersMax = getString(R.string.metadata_max_listeners, info.maxListeners);
                        String bitrate = getString(R.string.metadata_bitrate, info.bitrate);
                        // The statistics block is the status line followed by current, peak and
                        // maximum listeners and the bitrate, one per line.
                        newShoutcast = onlineStatus + lineBreak +
                                listeners + lineBreak +
                                listenersPeak + lineBreak +
                                listenersMax + lineBreak +
                                bitrate;
                    }
                    trackInfoTitle = newTitle;
                    trackInfoShoutcast = newShoutcast;
                    // File tags do not apply to streams, so artist, album and year are cleared and
                    // their rows are hidden.
                    trackInfoArtist = "";
                    trackInfoAlbum = "";
                    trackInfoYear = "";
                    trackInfoDescription = item.description;
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(DIALOG_TRACK_INFO);

                    isNewBadHtml(item.uri);
                }
            });
        }
    }

    /**
     * Applies the repeat mode to the service and the playlist, stores its name under REPEAT_MODE,
     * and shows the message when one is given. The options menu passes null, so it shows no toast,
     * while the repeat indicator passes text.
     */
    private void setRepeatMode(Playlist.RepeatMode mode, String toastMessage) {
        if (audioService != null)
            audioService.setRepeatMode(mode);

        if (playlist != null)
            playlist.repeatMode = mode;

        // commit() writes the preference synchronously before returning.
        SharedPreferences preferences = getSharedPreferences("com.LanmeRo.Best.SoundBoardActivity", 0);
        if (preferences != null) {
            SharedPreferences.Editor editor = preferences.edit();
            if (editor != null) {
                editor.putString("REPEAT_MODE", mode.name());
                editor.commit();
            }
        }

        if (toastMessage != null && toastMessage.length() > 0) {
            if (toastMessage != null && toastMessage.length() > 0) {
                // The toast is created with empty text once and then retargeted with setText, so a
                // visible toast is updated in place.
                if (toast == null)
                    toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
                if (toast != null) {
                    toast.setText(toastMessage);
                    toast.show();
                }
            }
        }
    }

    /**
     * The same click listener receives both buttons and tells them apart by the which argument.
     * The cancel listener covers back presses and taps outside the dialog.
     */
    private void showConfirmDialog(String message, DialogInterface.OnClickListener listener, DialogInterface.OnCancelListener cancelListener) {
        new android.support.v7.app.AlertDialog.Builder(this)
        .setMessage(message)
        .setPositiveButton(android.R.string.ok, listener)
        .setNegativeButton(android.R.string.cancel, listener)
        .setOnCancelListener(cancelListener)
        .create().show();
    }

    private boolean cachedFileExists(String fileName) {
        return audioCacheService != null && fileName != null && fileName.length() > 0
                && new File(audioCacheService.getFilePath(fileName)).exists();
    }

    /**
     * Returns true for any non-null value that differs from lastBadHtml. Before any failure is
     * recorded, every non-null URI counts as new and a fetch is started.
     */
    private boolean isNewBadHtml(String html) {
        return html != null && !html.equals(lastBadHtml);
    }

    /**
     * Asks, through a confirm dialog, for the permission to modify system settings. OK opens the
     * system screen for this package, and onActivityResult with code 50 resumes the pending
     * request when the permission has been granted.
     */
    private void requestWriteSettings(int requestCode, int trackIndex) {
        pendingRequestCode = requestCode;
        pendingTrackIndex = trackIndex;

        showConfirmDialog(getString(R.string.write_settings_permission_request),
                new DialogInterface.OnClickListener() {
            @Override
            public final void onClick(DialogInterface dialog, int which) {
                switch (which) {
                    case DialogInterface.BUTTON_POSITIVE:
                        // The settings screen returns no result code that is used.
                        // onActivityResult checks canWriteSettings again instead.
                        Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                        intent.setData(Uri.parse("package:com.LanmeRo.Best"));
                        startActivityForResult(intent, 50);
                        break;
                    case DialogInterface.BUTTON_NEGATIVE:
                    default:
                        // Declining or cancelling clears the pending request, so a later settings
                        // result cannot start it.
                        pendingRequestCode = -1;
                        pendingTrackIndex = -1;
                        break;
                }
            }
        }, new DialogInterface.OnCancelListener() {
            @Override
            public final void onCancel(DialogInterface dialog) {
                pendingRequestCode = -1;
                pendingTrackIndex = -1;
            }
        });
    }

    // hands the loaded playlist to the audio service, keeping the current track if it is the same playlist
    private void syncPlaylistWithService(Playlist loaded) {
        // Nothing happens without a service or a loaded playlist. When the service holds no
        // playlist, the loaded one is simply installed.
        if (audioService != null && loaded != null) {
            Playlist audioServicePlaylist = audioService.getPlaylist();
            if (audioServicePlaylist != null) {
                Playlist.prepare();
                // Unless the service already holds this very instance, the index is carried over
                // only if the ids match. A service holding another playlist id is left untouched
                // and gets nothing.
                if (audioServicePlaylist != loaded) {
                    // The early return also skips setPlaylist at the end, so the service keeps
                    // playing its other playlist.
                    if (!audioServicePlaylist.isSameAs(loaded))
                        return;
                    // The service's index is kept only if it is valid and still points at the item
                    // the player is on. Otherwise the player's item is looked up in the loaded
                    // list.
                    int index = audioServicePlaylist.getCurrentIndex();
                    if (!audioServicePlaylist.isValidIndex(index) ||
                            !AudioItem.areSame(audioServicePlaylist.getItem(index), audioService.getCurrentItem())) {
                        AudioItem item = audioService.getCurrentItem();
                        if (item != null) {
                            // The lookup is first by item and then by URI, so an item whose other
                            // fields changed in the reload is still found. Example: the player is
                            // on an item now at row 6, so row 6 becomes current.
                            index = loaded.indexOf(item);
                            if (index == -1)
                                index = loaded.indexOfUri(item.uri);
                        }
                        else {
                            index = -1;
                        }
                    }
                    // If no match was found (-1), the loaded playlist's own index is left
                    // unchanged.
                    if (loaded.isValidIndex(index))
                        loaded.setCurrentIndex(index);
                }
                // The player state is copied onto the playlist because populateContextMenu and the
                // adapter read playlist.playbackState rather than asking the service.
                loaded.playbackState = audioService.getState();
            }
            audioService.setPlaylist(loaded);
            audioService.playerType = 2;
        }
    }

    /**
     * Remembers the text for saved state and looks the title view up lazily. playTrack and onStop
     * clear the cached view, so the next call looks it up again.
     */
    private void setTrackTitle(final String text) {
        statusText = text;
        if (trackTitleView == null)
            trackTitleView = (TextView)findViewById(R.id.track_title);
        if (trackTitleView != null)
            trackTitleView.setText(text);
    }

    private void setCurrentTimeText(String text) {
        if (currentTimeView == null)
            currentTimeView = (TextView) findViewById(R.id.time_current);
        if (currentTimeView != null)
            currentTimeView.setText(text);
    }

    /**
     * Marks the row current in the playlist, even if nothing else happens. It then installs the
     * playlist in the service and starts it at that index, resuming from the cached progress. The
     * item comes from the adapter, so nothing plays before refreshList has created one.
     */
    private void playTrack(int positionList) {
        if (playlist != null)
            playlist.setCurrentIndex(positionList);

        EpisodeListAdapter adapter = (EpisodeListAdapter)recyclerView.getAdapter();
        AudioItem item = (adapter != null) ? adapter.getItem(positionList) : null;

        if (item != null && audioService != null) {
            audioService.setPlaylist(playlist);
            audioService.playerType = 2;
            audioService.setActive(true);

            Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
            intent.putExtra("com.LanmeRo.Best.extra.TRACK_INDEX", positionList);
            // Only a saved progress of 0 or more is forwarded as SEEK_TO. Example: progress 0
            // starts the track from its beginning, and a negative value sends no seek.
            if (audioCacheService != null) {
                int position = audioCacheService.getProgress(item.uri);
                if (position >= 0)
                    intent.putExtra("com.LanmeRo.Best.extra.SEEK_TO", position);
            }
            startService(intent);

            trackTitleView = null;

            // The same PLAY intent is used to bind, so a service started here is also connected
            // and the usual onServiceConnected handling runs.
            if (!audioServiceBound) {
                audioBindRequested = true;
                bindService(intent, audioServiceConnection, BIND_AUTO_CREATE);
            }
        }
    }

    /**
     * Checks storage, playlist, row and track kind before starting SetRingtoneService with the
     * item, the playlist folder and the sound type. Each refusal shows a toast that names the
     * reason.
     */
    private void setAsSound(int positionList, int type) {
        if (isExternalStorageMounted()) {
            if (playlist != null) {
                AudioItem item = (playlist.isValidIndex(positionList)) ? playlist.getItem(positionList) : null;

                if (item != null) {
                    // Live streams cannot be set, and the toast names the sound type through
                    // getSoundTypeName.
                    if (item.type.isLiveStream()) {
                        Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getSoundTypeName(type)), Toast.LENGTH_LONG).show();
                    }
                    else if (!hasPhoneRadio() && type == 1) {
                        Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                    }
                    else {
                        Intent serviceIntent = new Intent(this, SetRingtoneService.class);
                        serviceIntent.putExtra("com.LanmeRo.Best.SetRingtoneService.AUDIO_ITEM", item);
                        serviceIntent.putExtra("com.LanmeRo.Best.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                        serviceIntent.putExtra("com.LanmeRo.Best.SetRingtoneService.RINGTONE_TYPE", type);
                        startService(serviceIntent);
                    }
                }
                else
                    Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
            }
            else
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
        }
        else
            Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getSoundTypeName(type)), Toast.LENGTH_LONG).show();
    }

    /**
     * Accepts exactly 1, 2 and 4. Any other value throws IllegalArgumentException. The callers in
     * this activity pass only these three types.
     */
    private String getSoundTypeName(int type) {
        int id;
        switch (type) {
            case 1: id = R.string.ringtone; break;
            case 2: id = R.string.notification_sound; break;
            case 4: id = R.string.alarm_sound; break;
            default: throw new IllegalArgumentException("Invalid type: " + String.valueOf(type));
        }
        return getString(id);
    }

    /**
     * "Podcast" lower-cased with the suffix gives "podcast_event".
     */
    private static String getEventName() {
        return "Podcast".toLowerCase() + "_event";
    }

    /**
     * Asks the playlist manager service to expand the playlist from the resource arrays, save it
     * afterwards, and starts the refresh animation. The answer is a PLAYLIST_EXPANDED broadcast,
     * or an ERROR carrying ERROR_EXPANDING, and either one stops the animation.
     */
    private void expandPlaylist() {
        Intent intent = new Intent("com.LanmeRo.Best.Podcast_1620301746_6dc4475f6c.PlaylistManager.action.EXPAND",
                null, getApplicationContext(), Podcast_1620301746_6dc4475f6c_PlaylistManager.class);

        // An empty playlist holding the key, modes and item class is stored as the manager's last
        // playlist before the request. The track data itself travels as resource ids in the
        // intent.
        Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
        builder.key = "Podcast_1620301746_6dc4475f6c/podcast_playlist_19";
        builder.expandMode = Playlist.ExpandMode.MANUAL;
        builder.shuffleMode = getShuffleMode();
        builder.repeatMode = Playlist.RepeatMode.OFF;
        builder.itemClassName = "com.LanmeRo.Best.Podcast_1620301746_6dc4475f6c_Episode";
        Podcast_1620301746_6dc4475f6c_PlaylistManager.setLastPlaylist(builder.build());

        intent.putExtra("com.LanmeRo.Best.PlaylistManager.extra.FILES_RES_ID", R.array.Podcast_1620301746_6dc4475f6c_track_files);
        intent.putExtra("com.LanmeRo.Best.PlaylistManager.extra.TITLES_RES_ID", R.array.Podcast_1620301746_6dc4475f6c_track_titles);
        intent.putExtra("com.LanmeRo.Best.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Podcast_1620301746_6dc4475f6c_track_descriptions);
        intent.putExtra("com.LanmeRo.Best.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Podcast_1620301746_6dc4475f6c_track_types);
        intent.putExtra("com.LanmeRo.Best.PlaylistManager.extra.FILENAME", "Podcast_1620301746_6dc4475f6c_playlist.json");
        intent.putExtra("com.LanmeRo.Best.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(intent);

        startRefreshAnimation();
    }

    /**
     * Creates the adapter on first use, with this activity as its three listeners, or hands the
     * current playlist and cache to the existing one. It then restores the scroll position and
     * performs any pending auto-play once the service is known.
     */
    private void refreshList() {
        if (recyclerView == null)
            return;

        // The adapter may be created while audioCacheService is still null. The cache connection
        // supplies the cache later.
        if (recyclerView.getAdapter() == null)
            recyclerView.setAdapter(new EpisodeListAdapter(this, this, this, playlist, audioCacheService,
                    R.layout.podcast_list_row_podcast_1620301746_6dc4475f6c));
        else {
            EpisodeListAdapter adapter = (EpisodeListAdapter) recyclerView.getAdapter();
            if (adapter != null) {
                adapter.setPlaylist(playlist);
                if (audioCacheService != null)
                    adapter.setCache(audioCacheService);
            }
        }

        restoreListPosition();

        // Without a playlist or service, the pending auto-play and playFromStart are kept for
        // onServiceConnected to handle.
        if (playlist != null && audioService != null) {
            if (autoPlayTrack >= 0) {
                boolean samePlaylist = playlist.isSameAs(audioService.getPlaylist());
                if (audioService.isStopped()
                    || (audioService.isPaused() && !samePlaylist)) // paused on a different playlist
                    playTrack(autoPlayTrack);
                autoPlayTrack = -1;
            }
            else {
                // With nothing requested, this returns before playFromStart is written, leaving it
                // false.
                if (!playFromStart)
                    return;
                boolean samePlaylist = playlist.isSameAs(audioService.getPlaylist());
                if (audioService.isStopped()
                        || (audioService.isPaused() && !samePlaylist)) // paused on a different playlist
                    playTrack(0);
            }
            playFromStart = false;
        }
    }

    /**
     * Yields SEQUENTIAL, which expandPlaylist, onCreate and the playlist receiver apply to every
     * playlist they build or receive.
     */
    private Playlist.ShuffleMode getShuffleMode() {
        Playlist.ShuffleMode mode = Playlist.ShuffleMode.SEQUENTIAL;

        if (mode == null) {
            if (playlist != null)
                mode = playlist.shuffleMode;
            else if (audioService != null)
                mode = audioService.getShuffleMode();
            else
                mode = Playlist.ShuffleMode.SEQUENTIAL;
        }
        return mode;
    }

    /**
     * Reads listIndex from this activity's private preferences, defaulting to row 0, and scrolls
     * the list there.
     */
    private void restoreListPosition() {
        SharedPreferences preferences = getPreferences(0);
        if (preferences != null) {
            int topIndex = preferences.getInt("listIndex", 0);
            if (layoutManager != null)
                layoutManager.scrollToPosition(topIndex);
        }
    }

    /**
     * Saves the first fully visible row and the playlist's playback state and current index. It
     * runs on every pause and before a refresh, which recreates the list.
     */
    private void savePlaybackState() {
        if (layoutManager == null)
            return;

        // save the index of the top item visible in the list
        int topIndex = layoutManager.findFirstCompletelyVisibleItemPosition();
        // When no row is fully visible, -1 is stored as 0, so restoreListPosition scrolls to the
        // top.
        if (topIndex == -1)
            topIndex = 0;
        SharedPreferences preferences = getPreferences(0);
        if (preferences != null) {
            SharedPreferences.Editor editor = preferences.edit();
            if (editor != null) {
                editor.putInt("listIndex", topIndex);

                if (playlist != null) {
                    editor.putString("playerState", playlist.playbackState.name());
                    editor.putInt("currentTrack", playlist.getCurrentIndex());
                }

                editor.commit();
            }
        }
    }

    /**
     * True only when both the service and the playlist exist and the service's playlist matches
     * this one.
     */
    private boolean isPlayingThisPlaylist() {
        return audioService != null && playlist != null &&
                playlist.isSameAs(audioService.getPlaylist());
    }

    /**
     * The system-settings permission applies from API 23. On older versions the method returns
     * true without checking.
     */
    private boolean canWriteSettings() {
        boolean canWrite = true;
        if (Build.VERSION.SDK_INT >= 23) {
            if (!Settings.System.canWrite(this))
                canWrite = false;
        }
        return canWrite;
    }

    private boolean hasPhoneRadio() {
        TelephonyManager telephonyManager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        // A missing telephony manager counts as having a radio. Only PHONE_TYPE_NONE makes this
        // false.
        return telephonyManager == null || telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
    }

    private static boolean isExternalStorageMounted() {
        return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
    }

    /**
     * If the menu is not built yet, the request is kept in startProgressWhenReady and
     * onCreateOptionsMenu starts the animation later.
     */
    private void startRefreshAnimation() {
        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.expandActionView(refreshMenuItem);
            startProgressWhenReady = false;
        }
        else
            startProgressWhenReady = true;
    }

    /**
     * Also clears any deferred request, so a menu built afterwards does not start the animation.
     */
    private void stopRefreshAnimation() {
        if (refreshMenuItem != null)
            android.support.v4.view.MenuItemCompat.collapseActionView(refreshMenuItem);
        startProgressWhenReady = false;
    }

    /**
     * Hands the current playlist to the manager through its static last-playlist slot, then asks
     * the manager service to save it to the JSON file. The manager reads that slot, so the order
     * of these steps matters.
     */
    private void savePlaylist() {
        Intent intent = new Intent("com.LanmeRo.Best.Podcast_1620301746_6dc4475f6c.PlaylistManager.action.SAVE",
                null, this, Podcast_1620301746_6dc4475f6c_PlaylistManager.class);
        intent.putExtra("com.LanmeRo.Best.PlaylistManager.extra.FILENAME", "Podcast_1620301746_6dc4475f6c_playlist.json");

        Podcast_1620301746_6dc4475f6c_PlaylistManager.setLastPlaylist(playlist);
        startService(intent);
    }

    /**
     * Opens the episode screen for the clicked row, shown through the ad manager's interstitial.
     * The playlist is passed through the manager's static slot. Negative positions are ignored.
     */
    @Override
    public final void onTrackClick(int position) {
        if (position < 0)
            return;

        // CLEAR_TOP reuses an episode screen that is already in the back stack instead of stacking
        // another one.
        Intent intent = new Intent(this, Podcast_1620301746_6dc4475f6c_Episode.class);
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        intent.putExtra("TRACK_INDEX", position);

        Podcast_1620301746_6dc4475f6c_PlaylistManager.setLastPlaylist(playlist);

        AdManager.showInterstitial(this, new ActivityLauncher(this, intent));
    }

    /**
     * Adds entries whose group id is the action and whose item id is the row. Remote items not yet
     * in the cache get download, cancel and stream entries. Other items get play, pause, stop,
     * rewind and delete entries. Share and track info are added last.
     */
    @Override
    public final void populateContextMenu(ContextMenu menu, int positionList) {
        // Invalid rows get no menu entries at all, including no header.
        if (playlist == null || !playlist.isValidIndex(positionList))
            return;

        AudioItem item = playlist.getItem(positionList);

        if (item != null) {
            menu.setHeaderTitle(item.title);
        }
        else
            menu.setHeaderTitle(R.string.audio_context_menu_title);

        // Without a bound cache service, only share and track info are offered.
        if (audioCacheService != null) {
            boolean playingThisItem;

            // This branch covers remote items that are not local and are not yet available from
            // the cache.
            if (item != null && item.isRemote() && !item.isLocal() && !audioCacheService.isAvailable(item.uri)) {
                if (cacheMenuEnabled) {
                    CacheItem.CacheState state;
                    // Example: a STREAMING item passes this test, but the check below leaves out
                    // download-and-play, so only Download is offered. QUEUED, DOWNLOADING,
                    // DOWNLOADED and PLAYING items get neither entry.
                    boolean canDownload = audioCacheService != null &&
                            (state = audioCacheService.getStatus(item.uri)) != CacheItem.CacheState.QUEUED &&
                            state != CacheItem.CacheState.DOWNLOADING &&
                            state != CacheItem.CacheState.DOWNLOADED &&
                            state != CacheItem.CacheState.PLAYING;

                    if (canDownload) {
                        if (audioCacheService.getStatus(item.uri) != CacheItem.CacheState.STREAMING)
                            menu.add(11, positionList, 0, R.string.audio_context_menu_download_and_play);
                        menu.add(12, positionList, 0, R.string.audio_context_menu_download);
                    }
                }

                // Cancel is offered only while a download is actually running.
                boolean foundCancel = audioCacheService != null &&
                        audioCacheService.getStatus(item.uri) == CacheItem.CacheState.DOWNLOADING;
                if (foundCancel)
                    menu.add(13, positionList, 0, R.string.audio_context_menu_cancel_download);

                CacheItem.CacheState streamState;
                // Stream is offered unless the item is already streaming, downloading, downloaded
                // or playing.
                boolean canStream = audioCacheService != null &&
                        (streamState = audioCacheService.getStatus(item.uri)) != CacheItem.CacheState.STREAMING &&
                        streamState != CacheItem.CacheState.DOWNLOADING &&
                        streamState != CacheItem.CacheState.DOWNLOADED &&
                        streamState != CacheItem.CacheState.PLAYING;

                if (canStream)
                    menu.add(14, positionList, 0, R.string.audio_context_menu_stream);

                // A row counts as playing only when the service holds this playlist and the row is
                // its current index.
                playingThisItem = audioService != null && playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(positionList);

                if (playingThisItem && audioService.isPlaying())
                    menu.add(16, positionList, 0, R.string.audio_context_menu_pause);

                // Stop and rewind apply to the playing row. For other rows, rewind appears when
                // the cache stores a progress above 0, and group 18 then only resets that saved
                // progress.
                if (playingThisItem && (audioService.isPlaying() || audioService.isPaused())) {
                    menu.add(17, positionList, 0, R.string.audio_context_menu_stop);
                    if (audioService != null && audioService.getPosition() > 0)
                        menu.add(18, positionList, 0, R.string.audio_context_menu_rewind);
                }
                else if (audioCacheService.getProgress(item.uri) > 0) {
                    menu.add(18, positionList, 0, R.string.audio_context_menu_rewind);
                }
            }
            else {
                // Here the state comes from playlist.playbackState, which syncPlaylistWithService
                // copies from the player.
                playingThisItem = audioService != null && playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(positionList);
                AudioService.PlaybackState state = playlist.playbackState;

                // Play is offered for every row except the current row while it is playing.
                if (!playingThisItem || state != AudioService.PlaybackState.Playing)
                    menu.add(15, positionList, 0, R.string.audio_context_menu_play);

                // Pause also covers Preparing, and stop covers every state except Stopped.
                if (playingThisItem) {
                    if (state == AudioService.PlaybackState.Playing || state == AudioService.PlaybackState.Preparing)
                        menu.add(16, positionList, 0, R.string.audio_context_menu_pause);

                    if (state != AudioService.PlaybackState.Stopped)
                        menu.add(17, positionList, 0, R.string.audio_context_menu_stop);

                    if (audioService != null && audioService.getPosition() > 0)
                        menu.add(18, positionList, 0, R.string.audio_context_menu_rewind);
                }
                else if (audioCacheService.getProgress(item.uri) > 0) {
                    menu.add(18, positionList, 0, R.string.audio_context_menu_rewind);
                }

                // Delete is offered only when the cache holds this item.
                if (item != null && audioCacheService.isAvailable(item.uri))
                    menu.add(19, positionList, 0, R.string.audio_context_menu_delete);
            }
        }

        // Track info uses group 6, which onContextItemSelected handles before its main switch.
        if (shareEnabled)
            menu.add(4, positionList, 0, R.string.audio_context_menu_share);
        menu.add(6, positionList, 0, R.string.audio_context_menu_track_info);
    }

	@Override
    protected String getActivityTitleForAnalytics() {
       return getString(R.string.Podcast_1620301746_6dc4475f6c_activity_title);
    }

	@Override
	protected String getActivityTypeForAnalytics()
	{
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
        // Up-navigation to the parent screen is allowed only when the shared helper reports it
        // reachable under the "material" key.
        return navHelper.isReachable(this, "material");
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    /**
     * Code 50 is the write-settings screen opened by requestWriteSettings. If the permission is
     * now granted and a request is pending, it resumes. Otherwise the pending request is dropped.
     * super always runs afterwards.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent intent) {
        if (requestCode == 50) {
            if (canWriteSettings()){
                if ((pendingRequestCode != -1) && (pendingTrackIndex != -1))
                    saveTrackWithPermission(pendingRequestCode, pendingTrackIndex);
            }
            else {
                pendingRequestCode = -1;
                pendingTrackIndex = -1;
            }
        }

        super.onActivityResult(requestCode, resultCode, intent);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    /**
     * Play, pause and stop go to the service as intents. Previous and next go to the service only
     * when it plays this playlist. Otherwise they move the playlist's own cursor and redraw the
     * list, or show a toast when there is no playlist.
     */
    @Override
    public void onClick(View view) {
        if (view == null)
            return;

        int id = view.getId();
        // The playlist is installed before the intent, so the index sent refers to this list.
        // Without a playlist, index 0 is sent.
        if (id == R.id.play) {
            if (audioService != null) {
                audioService.setPlaylist(playlist);
                audioService.playerType = 2;
                Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                intent.putExtra("com.LanmeRo.Best.extra.TRACK_INDEX", playlist != null ? playlist.getCurrentIndex() : 0);
                intent.putExtra("com.LanmeRo.Best.extra.PLAYER_TYPE", 2);
                startService(intent);
                getEventName();
                getActivityTitleForAnalytics();
            }
        }
        else if (id == R.id.pause) {
            if (audioService != null)
                startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
        }
        else if (id == R.id.stop) {
            if (audioService != null)
                startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
        }
        else if (id == R.id.prev) {
            // When the service plays another playlist, previous and next only move this list's
            // highlighted row and do not start playback.
            if (isPlayingThisPlaylist()) {
                startService(new Intent(audioService.getPreviousAction(), null, this, audioService.getClass()));
                return;
            }
            if (playlist != null) {
                playlist.previous();
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null)
                    adapter.notifyDataSetChanged();
                return;
            }
            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
        }
        else if (id == R.id.next) {
            if (isPlayingThisPlaylist()) {
                startService(new Intent(audioService.getNextAction(), null, this, audioService.getClass()));
                return;
            }
            if (playlist != null) {
                playlist.advance(Playlist.AdvanceReason.MANUAL);
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null)
                    adapter.notifyDataSetChanged();
                return;
            }
            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
        }
        else if (id == R.id.indicator_shuffle) {
            if (getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) {
                Playlist.ShuffleMode mode = Playlist.ShuffleMode.SHUFFLE;
                getString(R.string.audio_shuffle_is_on);
                return;
            }
            Playlist.ShuffleMode mode = Playlist.ShuffleMode.SEQUENTIAL;
            getString(R.string.audio_shuffle_is_off);
        }
        else if (id == R.id.indicator_repeat) {
            // Each press cycles OFF to ONE_TRACK to ALL_TRACKS and back to OFF. A missing playlist
            // or a null mode counts as OFF.
            Playlist.RepeatMode mode = (playlist != null && playlist.repeatMode != null) ? playlist.repeatMode : Playlist.RepeatMode.OFF;
            switch (mode) {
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

    /**
     * Decodes the row from the item id and the action from the group id set by
     * populateContextMenu. Unknown groups and item id -1 go to super. Handled actions return true.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item) {
        int positionList = item.getItemId();
        if (positionList == -1)
            return super.onContextItemSelected(item);

        int groupId = item.getGroupId();
        // Track info only records the item and opens the waiting dialog. onPrepareDialog for that
        // dialog starts the actual fetch.
        if (groupId == 6) { // track info
            if (playlist != null) {
                AudioItem audioItem = playlist.getItem(positionList);
                if (audioItem != null) {
                    pendingTrack = audioItem;
                    showDialog(DIALOG_WAITING_FOR_TRACK_INFO);
                }
            }
            return true;
        }

        switch (groupId) {
            case 1: // ringtone
                // If system settings cannot be written yet, the write-settings screen comes first.
                // Both routes end in saveTrackWithPermission with the same code.
                if (ringtoneAllowed) {
                    if (canWriteSettings())
                        saveTrackWithPermission(1, positionList);
                    else
                        requestWriteSettings(1, positionList);
                }
                break;
            case 2: // notification
                if (notificationAllowed) {
                    if (canWriteSettings())
                        saveTrackWithPermission(2, positionList);
                    else
                        requestWriteSettings(2, positionList);
                }
                break;
            case 3: // alarm
                if (alarmAllowed) {
                    if (canWriteSettings())
                        saveTrackWithPermission(3, positionList);
                    else
                        requestWriteSettings(3, positionList);
                }
                break;
            case 4: // share
                if (shareEnabled) {
                    // Shares describeItem's text as plain text. An unknown row or a missing
                    // playlist shows a toast instead, and no share sheet opens.
                    Intent shareIntent = null;

                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(positionList);
                        if (audioItem != null) {
                            String shareText = describeItem(audioItem);
                            // An empty description falls back to listening_to with the app name.
                            if (shareText.length() == 0)
                                shareText = getString(R.string.listening_to, ResourceHelper.getAppName(this, appTitleId));
                            shareIntent = new Intent(android.content.Intent.ACTION_SEND);
                            shareIntent.setType("text/plain");
                            shareIntent.putExtra(android.content.Intent.EXTRA_TEXT, shareText);
                        }
                        else {
                            Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                        }
                    }
                    else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }

                    if (shareIntent != null)
                        startActivity(shareIntent);
                }
                break;
            case 11: // download and play
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(positionList);
                    if (audioItem != null && audioItem.isRemote() && !audioItem.type.isLiveStream()) {
                        // A fresh request code keeps this play PendingIntent separate from earlier
                        // ones. The cache service receives it to start playback of this row when
                        // the download finishes.
                        int requestCode = RequestCodes.next();
                        PendingIntent pendingIntent = createPendingPlayIntent(this, playlist, positionList, audioItem.title, requestCode);
                        if (pendingIntent != null) {
                            // Without a bound cache service, the same request is sent as a
                            // DOWNLOAD intent with AUTOPLAY extras, which also starts the service.
                            if (audioCacheService != null) {
                                audioCacheService.enqueueDownload(audioItem.uri, false, /*startDownload:*/true, pendingIntent);
                            }
                            else {
                                Intent intent = new Intent("com.LanmeRo.Best.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                                intent.putExtra("com.LanmeRo.Best.extra.FROM_URI", audioItem.uri);
                                intent.putExtra("com.LanmeRo.Best.extra.AUTOPLAY", true);
                                intent.putExtra("com.LanmeRo.Best.extra.AUTOPLAY_INTENT", pendingIntent);
                                startService(intent);
                            }
                            getEventName();
                            getActivityTitleForAnalytics();
                        }
                        else {
                            Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                        }
                    }
                }
                break;
            case 12: // download
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(positionList);
                    if (audioItem != null && audioItem.isRemote() && !audioItem.type.isLiveStream()) {
                        // A plain download follows the same bound and unbound routes with autoplay
                        // off.
                        if (audioCacheService == null) {
                            Intent intent = new Intent("com.LanmeRo.Best.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                            intent.putExtra("com.LanmeRo.Best.extra.FROM_URI", audioItem.uri);
                            intent.putExtra("com.LanmeRo.Best.extra.AUTOPLAY", false);
                            startService(intent);
                        }
                        else {
                            audioCacheService.startDownload(audioItem.uri, false);
                        }
                    }
                }
                break;
            case 13: // cancel download
                if (playlist != null && audioCacheService != null) {
                    AudioItem audioItem = playlist.getItem(positionList);
                    if (audioItem != null)
                        audioCacheService.cancelDownload(audioItem.uri);
                }
                break;
            // Stream and play share playTrack. Whether the item is fetched as a stream or played
            // from the cache is left to the services.
            case 14: // stream
            case 15: // play
                playTrack(positionList);
                getEventName();
                getActivityTitleForAnalytics();
                break;
            case 16: // pause
                // Pause and stop act only when the chosen row is the player's current row in this
                // playlist. Otherwise the menu entry does nothing.
                if (audioService != null && playlist != null) {
                    boolean samePlaylist = playlist.isSameAs(audioService.getPlaylist());
                    boolean thisItem = samePlaylist && playlist.isCurrentIndex(positionList);
                    if (thisItem) {
                        audioService.playerType = 2;
                        audioService.setActive(true);
                        Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                        startService(intent);
                    }
                }
                break;
            case 17: // stop
                if (audioService != null && playlist != null) {
                    boolean samePlaylist = playlist.isSameAs(audioService.getPlaylist());
                    boolean thisItem = samePlaylist && playlist.isCurrentIndex(positionList);
                    if (thisItem) {
                        audioService.playerType = 2;
                        audioService.setActive(true);
                        Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                        startService(intent);
                    }
                }
                break;
            case 18: // rewind
                if (audioService != null && playlist != null) {
                    boolean samePlaylist = playlist.isSameAs(audioService.getPlaylist());
                    boolean thisItem = samePlaylist && playlist.isCurrentIndex(positionList);
                    boolean doRefresh = false;
                    // Example: rewinding row 5 while row 2 plays only zeroes row 5's saved
                    // progress. Rewinding row 2 also seeks the player to 0. The list is redrawn
                    // when something changed.
                    if (thisItem) {
                        audioService.playerType = 2;
                        audioService.setActive(true);
                        audioService.seekTo(0);

                        if (audioCacheService != null)
                            audioCacheService.setProgress(playlist.getUri(positionList), 0);
                        doRefresh = true;
                    }
                    else {
                        // Without a cache service, a non-playing row has no saved progress to
                        // reset, and nothing is redrawn.
                        if (audioCacheService != null) {
                            audioCacheService.setProgress(playlist.getUri(positionList), 0);
                            doRefresh = true;
                        }
                    }
                    if (doRefresh) {
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null)
                            adapter.notifyDataSetChanged();
                    }
                }
                break;
            case 19: // delete
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(positionList);
                    if (audioItem != null) {
                        // Deletion goes through a DELETE intent when the service is not bound. The
                        // DELETED broadcast then triggers the toast in AudioCacheServiceReceiver.
                        if (audioCacheService == null) {
                            Intent intent = new Intent("com.LanmeRo.Best.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
                            intent.putExtra("com.LanmeRo.Best.extra.FROM_URI", audioItem.uri);
                            startService(intent);
                        }
                        else {
                            audioCacheService.deleteCache(audioItem.uri);
                        }
                    }
                }
                break;
            default:
                return super.onContextItemSelected(item);
        }
        return true;
    }

    /**
     * Sets up the list, restores saved fields, reads the auto-play request and then obtains the
     * playlist. A manager already busy is left running. Expandable playlists are loaded through
     * the manager. Others are built directly from the resource arrays.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Obtained here, before onStart, which registers the receivers with it.
        localBroadcastManager = LocalBroadcastManager.getInstance(this);

        setToolbarTitle(R.string.Podcast_1620301746_6dc4475f6c_activity_title);

        recyclerView = (RecyclerView)findViewById(R.id.recycler);
        // A fixed size lets the RecyclerView skip re-measuring itself when adapter contents
        // change.
        recyclerView.setHasFixedSize(true);

        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        // Only an unset value (-1) is filled.
        if (appTitleId == -1)
            appTitleId = ResourceHelper.getThemeColor(this);

        boolean haveTrackInfo = false;
        if (savedInstanceState != null) {
            showingTrackInfo = savedInstanceState.getBoolean(SAVED_STATE_SHOWING_TRACK_INFO);
            lastBadHtml = savedInstanceState.getString(SAVED_STATE_LAST_BAD_HTML);
            pendingTrack = savedInstanceState.getParcelable(SAVED_STATE_GETTING_TRACK_INFO);
            // A parceled pending track means a detail fetch was running when the state was saved.
            haveTrackInfo = pendingTrack != null;
            trackInfoTitle = savedInstanceState.getString(SAVED_STATE_TRACK_INFO_TITLE);
            trackInfoAlbum = savedInstanceState.getString(SAVED_STATE_TRACK_INFO_ALBUM);
            trackInfoArtist = savedInstanceState.getString(SAVED_STATE_TRACK_INFO_ARTIST);
            trackInfoYear = savedInstanceState.getString(SAVED_STATE_TRACK_INFO_YEAR);
            trackInfoShoutcast = savedInstanceState.getString(SAVED_STATE_TRACK_INFO_SHOUTCAST);
            trackInfoDescription = savedInstanceState.getString(SAVED_STATE_TRACK_INFO_DESCRIPTION);
            trackInfoScrollY = savedInstanceState.getInt(SAVED_STATE_TRACK_INFO_SCROLL_Y, 0);
            statusText = savedInstanceState.getString(SAVED_STATE_STATUS_TEXT);
            // The title text is reapplied only when one was saved.
            if (statusText != null)
                setTrackTitle(statusText);

            startProgressWhenReady = savedInstanceState.getBoolean(SAVED_STATE_START_PROGRESS_WHEN_READY);
            needRefreshAction = savedInstanceState.getBoolean(SAVED_STATE_NEED_REFRESH_ACTION);
            playlistExpandable = savedInstanceState.getBoolean(SAVED_STATE_PLAYLIST_IS_EXPANDABLE);
        }

        Intent intent = getIntent();
        if (intent != null) {
            // Any extra other than -1 schedules a one-time auto-play of that row.
            autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
            intent.getBooleanExtra("fromNotification", false);
        }
        playFromStart = false;

        // Example: on a fresh start of an expandable list, the manager is asked to load the saved
        // file with a maximum age of 86400000 ms, which is 24 hours. While track info is shown or
        // pending, the age passed is 0.
        if (!Podcast_1620301746_6dc4475f6c_PlaylistManager.isLoadingOrExpanding(this)) {
            playlistExpandable = Playlist.isExpandable(this, R.array.Podcast_1620301746_6dc4475f6c_track_types, R.array.Podcast_1620301746_6dc4475f6c_track_files);
            if (playlistExpandable) {
                needRefreshAction = true;

                // reload without age limit while track info is being shown or fetched
                loadPlaylistService((!showingTrackInfo && !haveTrackInfo) ? 86400000L : 0L);
            }
            else {
                // The direct build uses the same key as expandPlaylist, and the list is shown
                // before any service has connected.
                Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
                builder.key = "Podcast_1620301746_6dc4475f6c/podcast_playlist_19";
                builder = builder.withResources(this, R.array.Podcast_1620301746_6dc4475f6c_track_files, R.array.Podcast_1620301746_6dc4475f6c_track_titles, R.array.Podcast_1620301746_6dc4475f6c_track_descriptions, R.array.Podcast_1620301746_6dc4475f6c_track_types);
                builder.expandMode = Playlist.ExpandMode.MANUAL;
                builder.shuffleMode = getShuffleMode();
                builder.repeatMode = Playlist.RepeatMode.OFF;
                builder.itemClassName = "com.LanmeRo.Best.Podcast_1620301746_6dc4475f6c_Episode";
                playlist = builder.build();

                refreshList();
            }
        }
        else {
            // the playlist is still loading and there is no saved state
            if (savedInstanceState == null) {
                // Saved state already restored these flags, so they are recomputed only on a fresh
                // start.
                playlistExpandable = Playlist.isExpandable(this, R.array.Podcast_1620301746_6dc4475f6c_track_types, R.array.Podcast_1620301746_6dc4475f6c_track_files);
                needRefreshAction = playlistExpandable;
            }
            // An expansion still running from before recreation keeps its animation, which stops
            // on the EXPANDED or error broadcast.
            if (Podcast_1620301746_6dc4475f6c_PlaylistManager.isExpanding(this))
                startRefreshAnimation();
        }

        // The volume keys adjust the music stream while this screen is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        LinearLayout adLayout = (LinearLayout) findViewById(R.id.contentAdLayout);
        AdManager.loadBanner(this, adLayout);

        // The display rotation at creation is recorded in rotation.
        WindowManager wm = (WindowManager)getSystemService(Context.WINDOW_SERVICE);
        Display display = wm.getDefaultDisplay();
        if (display != null)
            rotation = display.getRotation();
    }

    /**
     * Ids of the two managed dialogs, used with showDialog, removeDialog, onCreateDialog and
     * onPrepareDialog.
     */
    private static final int DIALOG_TRACK_INFO = 2;
    private static final int DIALOG_WAITING_FOR_TRACK_INFO = 3;

    /**
     * Bundle keys shared by onSaveInstanceState and onCreate. Changing a key drops that value the
     * next time saved state is restored.
     */
    private static final String
            SAVED_STATE_SHOWING_TRACK_INFO = "ShowingTrackInfo",
            SAVED_STATE_LAST_BAD_HTML = "LastBad7Html",
            SAVED_STATE_GETTING_TRACK_INFO = "GettingTrackInfo",
            SAVED_STATE_TRACK_INFO_TITLE = "TrackInfoTitle",
            SAVED_STATE_TRACK_INFO_ALBUM = "TrackInfoAlbum",
            SAVED_STATE_TRACK_INFO_ARTIST = "TrackInfoArtist",
            SAVED_STATE_TRACK_INFO_YEAR = "TrackInfoYear",
            SAVED_STATE_TRACK_INFO_SHOUTCAST = "TrackInfoShoutcast",
            SAVED_STATE_TRACK_INFO_DESCRIPTION = "TrackInfoDescription",
            SAVED_STATE_TRACK_INFO_SCROLL_Y = "TrackInfoScrollY",
            SAVED_STATE_START_PROGRESS_WHEN_READY = "StartProgressWhenActionReady",
            SAVED_STATE_NEED_REFRESH_ACTION = "NeedRefreshAction",
            SAVED_STATE_PLAYLIST_IS_EXPANDABLE = "PlaylistIsExpandable",
            SAVED_STATE_STATUS_TEXT = "StatusText";

    /**
     * Managed dialogs are created once per id and kept until removeDialog. onPrepareDialog refills
     * them every time they are shown. The info dialog's view is kept in trackInfoView for that
     * purpose.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog;
        switch (id) {
            case DIALOG_TRACK_INFO:
                trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
                dialog = new android.support.v7.app.AlertDialog.Builder(this)
                        .setCancelable(true)
                        .setView(trackInfoView)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                            @Override
                            public final void onClick(DialogInterface dialog, int which) {
                                // Both OK and cancel clear the flag, so saved state stops
                                // restoring the dialog.
                                showingTrackInfo = false;
                            }
                        })
                        .setOnCancelListener(new DialogInterface.OnCancelListener() {
                            @Override
                            public final void onCancel(DialogInterface dialog) {
                                showingTrackInfo = false;
                            }
                        })
                        .create();
                break;
            case DIALOG_WAITING_FOR_TRACK_INFO:
                // The waiting dialog has no buttons and can only be dismissed by cancelling it or
                // by removeDialog from the fetch callbacks.
                ProgressDialog progress = new ProgressDialog(this);
                dialog = progress;
                progress.setMessage(getString(R.string.getting_track_info));
                progress.setIndeterminate(true);
                progress.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialog) {
                        // Cancelling stops the running fetch and removes the dialog, so it is
                        // created fresh next time. With no task running, cancel just dismisses it.
                        if (trackInfoTask != null) {
                            trackInfoTask.cancel(true);
                            trackInfoTask = null;
                            pendingTrack = null;
                            removeDialog(DIALOG_WAITING_FOR_TRACK_INFO);
                        }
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
        MenuInflater menuInflater = getMenuInflater();
        menuInflater.inflate(R.menu.podcast_list_options_menu, menu);
        // The share item is either forced to show as an action with its icon, or removed from the
        // menu entirely.
        if (showShareMenu) {
            MenuItem item = menu.findItem(R.id.share);
            if (item != null) {
                item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (item != null) {
                    item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    item.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        }
        else {
            menu.removeItem(R.id.share);
        }

        // Keeping a reference to the refresh item lets start and stop of the refresh animation
        // expand and collapse it. A deferred request starts the animation now.
        if (needRefreshAction) {
            refreshMenuItem = menu.findItem(R.id.refresh);
            if (startProgressWhenReady)
                startRefreshAnimation();
        }
        else {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }

        // The super overload receives the inflater and asks for a styled title.
        return super.onCreateOptionsMenu(menuInflater, menu, /*useStyledTitle:*/true);
    }

    /**
     * Loads the content banner again once a delayed ad becomes available.
     */
    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();

        LinearLayout adLayout = (LinearLayout) findViewById(R.id.contentAdLayout);
        AdManager.loadBanner(this, adLayout);
    }

    /**
     * Cancels a running detail fetch so its callback does not show dialogs after destruction, and
     * drops the service reference.
     */
    @Override
    public void onDestroy() {
        if (trackInfoTask != null) {
            trackInfoTask.cancel(true);
            trackInfoTask = null;
        }
        pendingTrack = null;
        audioService = null;
        super.onDestroy();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // handled records whether the item was handled here. Anything unhandled goes to super.
        boolean handled = false;

        switch (item.getItemId()) {
            // Opens the episode screen for the player's current row only when the service plays
            // this playlist and has a current index. Otherwise a "no current track" toast appears.
            // onPrepareOptionsMenu uses the same rule for visibility.
            case R.id.goto_current_track: {
                if (playlist != null && audioService != null) {
                    boolean samePlaylist = playlist.isSameAs(audioService.getPlaylist());
                    int index = playlist.getCurrentIndex();
                    if (samePlaylist && index != -1) {
                        Intent intent = new Intent(this, Podcast_1620301746_6dc4475f6c_Episode.class);
                        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                        intent.putExtra("TRACK_INDEX", index);
                        Podcast_1620301746_6dc4475f6c_PlaylistManager.setLastPlaylist(playlist);
                        handled = true;
                        startActivity(intent);
                        break;
                    }
                }
                Toast.makeText(Podcast_1620301746_6dc4475f6c.this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                handled = true;
                break;
            }
            case R.id.preferences: {
                Intent preferencesIntent = new Intent(this, PodcastPreferences.class);
                startActivity(preferencesIntent);
                handled = true;
                break;
            }
            // The scroll position and state are saved first because the expanded playlist reaches
            // refreshList, which scrolls back to the saved row.
            case R.id.refresh: {
                savePlaybackState();
                expandPlaylist();
                getEventName();
                getActivityTitleForAnalytics();
                handled = true;
                break;
            }
            // The three repeat items apply their mode without a toast, and only when a playlist
            // exists. Without one they fall through to super.
            case R.id.repeat_mode_all: {
                if (playlist != null) {
                    Playlist.RepeatMode mode = Playlist.RepeatMode.ALL_TRACKS;
                    setRepeatMode(mode, null);
                    handled = true;
                    break;
                }
                break;
            }
            case R.id.repeat_mode_off: {
                if (playlist != null) {
                    Playlist.RepeatMode mode = Playlist.RepeatMode.OFF;
                    setRepeatMode(mode, null);
                    handled = true;
                    break;
                }
                break;
            }
            case R.id.repeat_mode_single: {
                if (playlist != null) {
                    Playlist.RepeatMode mode = Playlist.RepeatMode.ONE_TRACK;
                    setRepeatMode(mode, null);
                    handled = true;
                    break;
                }
                break;
            }
            // Prefers the player's now-playing text and the current item's URI. A text equal to
            // no_track is skipped. Without a track in the service, it describes this playlist's
            // current row, and the app name is the last fallback.
            case R.id.share: {
                String shareText = "";
                // Example: the service is playing a track titled "Show". The text becomes
                // listening_to("Show") followed by a space and the URI.
                if (audioService != null && audioService.hasTrack()) {
                    String title = audioService.getNowPlayingText();
                    if (title != null && title.length() > 0 && !title.equals(getString(R.string.no_track)))
                        shareText = getString(R.string.listening_to, title);
                    AudioItem currentItem = audioService.getCurrentItem();
                    if (currentItem != null) {
                        if (shareText.length() > 0)
                            shareText += " ";
                        shareText += currentItem.uri;
                    }
                }
                else if (playlist != null && playlist.getCurrentIndex() != -1) {
                    // This is reached only when the service has no track and the playlist has a
                    // current index.
                    shareText = describeItem(playlist.getCurrentItem());
                }
                // Only a completely empty result falls back to the app name.
                if (shareText.length() == 0)
                    shareText = getString(R.string.listening_to, ResourceHelper.getAppName(this, appTitleId));

                Intent shareIntent = new Intent(android.content.Intent.ACTION_SEND);
                shareIntent.setType("text/plain");
                shareIntent.putExtra(android.content.Intent.EXTRA_TEXT, shareText);
                handled = true;
                startActivity(shareIntent);
                break;
            }
            // The shuffle items leave handled false, so super still receives them.
            case R.id.shuffle_mode_off: {
                Playlist.ShuffleMode mode = Playlist.ShuffleMode.SEQUENTIAL;
                break;
            }
            case R.id.shuffle_mode_on: {
                Playlist.ShuffleMode mode = Playlist.ShuffleMode.SHUFFLE;
                break;
            }
            // Stop is sent to the service as an intent when one is bound. The item counts as
            // handled either way.
            case R.id.stop: {
                if (audioService != null)
                    startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
                handled = true;
                break;
            }
            default:
                break;
        }

        // Items handled here return true without consulting super.
        return handled || super.onOptionsItemSelected(item);
    }

    /**
     * Saving on every pause keeps the list position and playback state current for the next
     * restoreListPosition.
     */
    @Override
    public void onPause() {
        super.onPause();
        savePlaybackState();
        retainingConfig = false;
    }

    /**
     * For the info dialog, it fills the title and shows or hides the artist, album, year, stream
     * statistics and description rows. For the waiting dialog, it starts the detail fetch that
     * suits the pending track.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);

        // Nothing is filled unless showingTrackInfo is set and the view exists, so a dialog
        // restored after it was dismissed shows stale text.
        if (id == DIALOG_TRACK_INFO) {
            if (showingTrackInfo && trackInfoView != null) {
                TextView textView;
                View heading;
                View line;

                // An empty or missing title is replaced by the track_has_no_title text.
                textView = (TextView)trackInfoView.findViewById(R.id.title_text);
                if (textView != null)
                    textView.setText((trackInfoTitle != null && trackInfoTitle.length() > 0) ? trackInfoTitle : getString(R.string.track_has_no_title));

                // Each row is a heading, a divider line and a text view, and all three change
                // visibility together.
                heading = trackInfoView.findViewById(R.id.artist_heading);
                line = trackInfoView.findViewById(R.id.artist_line);
                textView = (TextView)trackInfoView.findViewById(R.id.artist_text);
                if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
                    if (heading != null)
                        heading.setVisibility(View.VISIBLE);
                    if (line != null)
                        line.setVisibility(View.VISIBLE);
                    if (textView != null) {
                        textView.setText(trackInfoArtist);
                        textView.setVisibility(View.VISIBLE);
                    }
                }
                else {
                    if (heading != null)
                        heading.setVisibility(View.GONE);
                    if (line != null)
                        line.setVisibility(View.GONE);
                    if (textView != null)
                        textView.setVisibility(View.GONE);
                }

                heading = trackInfoView.findViewById(R.id.album_heading);
                line = trackInfoView.findViewById(R.id.album_line);
                textView = (TextView)trackInfoView.findViewById(R.id.album_text);
                if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
                    if (heading != null)
                        heading.setVisibility(View.VISIBLE);
                    if (line != null)
                        line.setVisibility(View.VISIBLE);
                    if (textView != null) {
                        textView.setText(trackInfoAlbum);
                        textView.setVisibility(View.VISIBLE);
                    }
                }
                else {
                    if (heading != null)
                        heading.setVisibility(View.GONE);
                    if (line != null)
                        line.setVisibility(View.GONE);
                    if (textView != null)
                        textView.setVisibility(View.GONE);
                }

                heading = trackInfoView.findViewById(R.id.year_heading);
                line = trackInfoView.findViewById(R.id.year_line);
                textView = (TextView)trackInfoView.findViewById(R.id.year_text);
                if (trackInfoYear != null && trackInfoYear.length() > 0) {
                    if (heading != null)
                        heading.setVisibility(View.VISIBLE);
                    if (line != null)
                        line.setVisibility(View.VISIBLE);
                    if (textView != null) {
                        textView.setText(trackInfoYear);
                        textView.setVisibility(View.VISIBLE);
                    }
                }
                else {
                    if (heading != null)
                        heading.setVisibility(View.GONE);
                    if (line != null)
                        line.setVisibility(View.GONE);
                    if (textView != null)
                        textView.setVisibility(View.GONE);
                }

                heading = trackInfoView.findViewById(R.id.shoutcast_heading);
                line = trackInfoView.findViewById(R.id.shoutcast_line);
                textView = (TextView)trackInfoView.findViewById(R.id.shoutcast_text);
                if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
                    if (heading != null)
                        heading.setVisibility(View.VISIBLE);
                    if (line != null)
                        line.setVisibility(View.VISIBLE);
                    if (textView != null) {
                        textView.setText(trackInfoShoutcast);
                        textView.setVisibility(View.VISIBLE);
                    }
                }
                else {
                    if (heading != null)
                        heading.setVisibility(View.GONE);
                    if (line != null)
                        line.setVisibility(View.GONE);
                    if (textView != null)
                        textView.setVisibility(View.GONE);
                }
                heading = trackInfoView.findViewById(R.id.description_heading);
                line = trackInfoView.findViewById(R.id.description_line);
                textView = (TextView)trackInfoView.findViewById(R.id.description_text);
                if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
                    if (heading != null)
                        heading.setVisibility(View.VISIBLE);
                    if (line != null)
                        line.setVisibility(View.VISIBLE);
                    if (textView != null) {
                        textView.setText(trackInfoDescription);
                        textView.setVisibility(View.VISIBLE);

                        // The scroll position is restored only when a description is present,
                        // since that row is the long one.
                        final ScrollView scrollView = (ScrollView)trackInfoView.findViewById(R.id.scrollview);
                        if (scrollView != null) {
                            // Posting waits until the text has been laid out. Scrolling
                            // immediately would be clamped to the old content height.
                            scrollView.post(new Runnable() {
                                @Override
                                public final void run() {
                                    scrollView.scrollTo(0, trackInfoScrollY);
                                }
                            });
                        }
                    }
                }
                else {
                    if (heading != null)
                        heading.setVisibility(View.GONE);
                    if (line != null)
                        line.setVisibility(View.GONE);
                    if (textView != null)
                        textView.setVisibility(View.GONE);
                }
            }
        }
        else if (id == DIALOG_WAITING_FOR_TRACK_INFO) {
            // Each path stores the fetch in trackInfoTask, and every completion clears it and
            // pendingTrack. Completion goes either through prepareTrackInfo or through the tag
            // callback.
            final AudioItem track = pendingTrack;
            if (track != null) {
                // Live streams ask the server for station info. A URI that matches the last
                // failure skips the request and shows the title with no statistics.
                if (track.type.isLiveStream()) {
                    // The listener is created before the task, so both success and error callbacks
                    // report back to this activity.
                    if (isNewBadHtml(track.uri)) {
                        pendingTrack = track;

                        StreamInfoTask.DownloadListener listener = new StreamInfoTask.DownloadListener() {
                            @Override
                            public void onStationInfo(final StationInfo info) {
                                // The callback routes through prepareTrackInfo, which reaches the
                                // UI through the handler.
                                prepareTrackInfo(track, info);
                            }

                            @Override
                            public void onError(String html, int code) {
                                // The failure is remembered and saved in instance state, so it
                                // outlasts recreation. onStationInfo follows with the empty info.
                                lastBadHtml = html;
                            }
                        };
                        StreamInfoTask task = new StreamInfoTask(listener);
                        trackInfoTask = task;
                        task.execute(new String[] { track.uri });
                        return;
                    }
                    // A stream known to have failed gets empty station info right away.
                    prepareTrackInfo(track, StationInfo.empty());
                    return;
                }

                // Files get their tags read, either from the packaged assets or from the remote
                // URI, and the shared callback below shows the result.
                pendingTrack = track;

                // The tag callback fills the dialog and opens it directly. prepareTrackInfo is
                // used only for streams and asset errors.
                TrackInfoCallback listener = new TrackInfoCallback() {
                    @Override
                    public void onTrackInfo(final TrackInfo tags) {
                        // The file's tags fill artist, album and year; without them they stay empty.
                        removeDialog(DIALOG_WAITING_FOR_TRACK_INFO);
                        trackInfoTask = null;
                        pendingTrack = null;
                        trackInfoTitle = track.title;
                        // Null tags leave artist, album and year empty, so those rows are hidden.
                        trackInfoArtist = tags != null ? tags.artist : "";
                        trackInfoAlbum = tags != null ? tags.album : "";
                        trackInfoYear = tags != null ? tags.year : "";
                        trackInfoShoutcast = "";
                        trackInfoDescription = track.description;
                        trackInfoScrollY = 0;
                        showingTrackInfo = true;
                        showDialog(DIALOG_TRACK_INFO);
                    }
                };
                // Example: playlist folder "audio" and URI "ep1.mp3" open the asset
                // "audio/ep1.mp3". A null or empty folder opens the URI as given.
                if (track.isAsset()) {
                    AssetInfoTask task = new AssetInfoTask(listener);
                    trackInfoTask = task;
                    try {
                        String localPath = track.uri;
                        String folder = playlist != null ? playlist.folder : null;
                        if (folder != null && !"".equals(folder))
                            localPath = folder + '/' + localPath;

                        // openFd throws IOException for a missing asset and also for an asset that
                        // is stored compressed.
                        AssetFileDescriptor afd = getAssets().openFd(localPath);
                        task.execute(new AssetFileDescriptor[] { afd });
                    }
                    catch (IOException ex) {
                        // A failed open still shows the dialog with the title and description
                        // through prepareTrackInfo, posted to the handler.
                        ex.printStackTrace();
                        trackInfoTask = null;
                        pendingTrack = null;
                        if (handler != null) {
                            handler.post(new Runnable() {
                                @Override
                                public void run() {
                                    prepareTrackInfo(track, StationInfo.empty());
                                }
                            });
                        }
                    }
                    return;
                }
                // Anything that is neither a stream nor an asset is treated as remote, and its URI
                // is passed to RemoteInfoTask.
                RemoteInfoTask task = new RemoteInfoTask(listener);
                trackInfoTask = task;
                task.execute(new String[] { track.uri });
                return;
            }
            // With no pending track, the title view of the info dialog, if it exists, is set to
            // no_track.
            if (handler != null) {
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        if (trackInfoView != null) {
                            TextView textView = (TextView)trackInfoView.findViewById(R.id.title_text);
                            if (textView != null)
                                textView.setText(R.string.no_track);
                        }
                    }
                });
            }
        }
    }

    /**
     * The go-to-current-track item is visible only when the service plays this playlist and the
     * playlist has a current index.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        MenuItem item = menu.findItem(R.id.goto_current_track);
        if (item != null) {
            boolean visible = false;
            if (playlist != null && audioService != null) {
                boolean samePlaylist = playlist.isSameAs(audioService.getPlaylist());
                int index = playlist.getCurrentIndex();
                visible = samePlaylist && index != -1;
            }
            item.setVisible(visible);
        }
        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * Request codes 1 to 3 come from saveTrackWithPermission and map to types 1, 2 and 4. The
     * sound is set only if the first result is granted. The pending request is cleared for every
     * code, including codes passed to super.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        switch (requestCode) {
            case 1:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
                    setAsSound(pendingTrackIndex, 1);
                break;
            case 2:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
                    setAsSound(pendingTrackIndex, 2);
                break;
            case 3:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
                    setAsSound(pendingTrackIndex, 4);
                break;
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }
        pendingRequestCode = -1;
        pendingTrackIndex = -1;
    }

    /**
     * For expandable playlists, it re-expands if the manager's stored status is EXPANDED and
     * reloads with a 24-hour age limit if it is SAVED. Other statuses do nothing.
     */
    @Override
    protected void onRestart() {
        super.onRestart();
        if (playlistExpandable) {
            AdManager.refresh();
            PlaylistStatus status = Podcast_1620301746_6dc4475f6c_PlaylistManager.readStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
                return;
            }
            if (status == PlaylistStatus.SAVED)
                loadPlaylistService(86400000L);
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
        retainingConfig = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    /**
     * The scroll offset is read from the live view only while the dialog shows. Otherwise the key
     * is absent, and onCreate restores 0.
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        // A parceled pending track makes onCreate pass 0 as the load age and lets the waiting
        // dialog restart its fetch.
        if (pendingTrack != null)
            outState.putParcelable(SAVED_STATE_GETTING_TRACK_INFO, pendingTrack);
        outState.putString(SAVED_STATE_LAST_BAD_HTML, lastBadHtml);
        outState.putBoolean(SAVED_STATE_SHOWING_TRACK_INFO, showingTrackInfo);
        if (showingTrackInfo && trackInfoView != null) {
            View view = trackInfoView.findViewById(R.id.scrollview);
            if (view != null) {
                trackInfoScrollY = view.getScrollY();
                outState.putInt(SAVED_STATE_TRACK_INFO_SCROLL_Y, trackInfoScrollY);
            }
        }
        outState.putString(SAVED_STATE_TRACK_INFO_TITLE, trackInfoTitle);
        outState.putString(SAVED_STATE_TRACK_INFO_ALBUM, trackInfoAlbum);
        outState.putString(SAVED_STATE_TRACK_INFO_ARTIST, trackInfoArtist);
        outState.putString(SAVED_STATE_TRACK_INFO_YEAR, trackInfoYear);
        outState.putString(SAVED_STATE_TRACK_INFO_SHOUTCAST, trackInfoShoutcast);
        outState.putString(SAVED_STATE_TRACK_INFO_DESCRIPTION, trackInfoDescription);
        outState.putBoolean(SAVED_STATE_START_PROGRESS_WHEN_READY, startProgressWhenReady);
        outState.putBoolean(SAVED_STATE_NEED_REFRESH_ACTION, needRefreshAction);
        outState.putBoolean(SAVED_STATE_PLAYLIST_IS_EXPANDABLE, playlistExpandable);
        outState.putString(SAVED_STATE_STATUS_TEXT, statusText);
    }

    /**
     * Binds the audio service, starts and binds the cache service, reselects cache files on an
     * existing connection, and registers the four receivers. onStop undoes each step and resets
     * the matching fields, so the next onStart repeats them.
     */
    @Override
    public void onStart() {
        super.onStart();

        // the player type can be changed in PodcastPreferences
        streamMode = PodcastPreferences.getPlayerType(this);

        // The audio service is only bound here, with START, and it stops being bound when onStop
        // unbinds it.
        if (!audioServiceBound && !audioBindRequested) {
            audioBindRequested = true;
            Intent intent = new Intent("com.LanmeRo.Best.audio.action.START", null, this, AudioService.class);
            intent.putExtra("com.LanmeRo.Best.extra.PLAYER_TYPE", 2);
            bindService(intent, audioServiceConnection, BIND_AUTO_CREATE);
        }

        if (!cacheServiceBound && !cacheServiceBinding) {
            cacheServiceBinding = true;
            // The cache service is both started and bound. A started service keeps running after
            // onStop unbinds, so downloads can continue.
            Intent intent = new Intent("com.LanmeRo.Best.AudioCache.action.START", null, getApplicationContext(), AudioCacheService.class);
            startService(intent);
            bindService(intent, cacheServiceConnection, BIND_AUTO_CREATE | BIND_IMPORTANT);
        }
        else if (cacheServiceBound && audioCacheService != null) {
            // set the active cache table before streaming
            audioCacheService.setCurrentFile("audio_cache.dat");
            // Reached when the connection outlived a stop, so the cache files are selected again
            // without a new bind.
            audioCacheService.preload("Podcast_1620301746_6dc4475f6c_cache.dat");
        }

        // Cache events: download finished, status change, already cached, deleted, file loaded,
        // cancelled and error.
        if (cacheReceiver == null) {
            IntentFilter filter = new IntentFilter("com.LanmeRo.Best.AudioCache.broadcast.DOWNLOADED");
            filter.addAction("com.LanmeRo.Best.AudioCache.broadcast.STATUS_CHANGE");
            filter.addAction("com.LanmeRo.Best.AudioCache.broadcast.ALREADY_IN_CACHE");
            filter.addAction("com.LanmeRo.Best.AudioCache.broadcast.DELETED");
            filter.addAction("com.LanmeRo.Best.AudioCache.broadcast.LOADED");
            filter.addAction("com.LanmeRo.Best.AudioCache.broadcast.CANCELLED");
            filter.addAction("com.LanmeRo.Best.AudioCache.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            cacheReceiver = new AudioCacheServiceReceiver();
            if (cacheReceiver != null)
                localBroadcastManager.registerReceiver(cacheReceiver, filter);
        }

        // Player events are ignored by AudioServiceReceiver unless the service plays this
        // playlist.
        if (audioServiceReceiver == null) {
            IntentFilter filter = new IntentFilter("com.LanmeRo.Best.broadcast.STATE_CHANGED");
            filter.addAction("com.LanmeRo.Best.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.LanmeRo.Best.broadcast.POSITION_CHANGED");
            filter.addAction("com.LanmeRo.Best.broadcast.TRACK_CHANGED");
            filter.addAction("com.LanmeRo.Best.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            audioServiceReceiver = new AudioServiceReceiver();
            if (audioServiceReceiver != null)
                localBroadcastManager.registerReceiver(audioServiceReceiver, filter);
        }

        // Results of SetRingtoneService.
        if (ringtoneReceiver == null) {
            IntentFilter filter = new IntentFilter("com.LanmeRo.Best.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.LanmeRo.Best.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            ringtoneReceiver = new SetRingtoneReceiver();
            if (ringtoneReceiver != null)
                localBroadcastManager.registerReceiver(ringtoneReceiver, filter);
        }

        // Load, expand, save and error results of this activity's playlist manager.
        if (playlistReceiver == null) {
            IntentFilter filter = new IntentFilter("com.LanmeRo.Best.Podcast_1620301746_6dc4475f6c.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.LanmeRo.Best.Podcast_1620301746_6dc4475f6c.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.LanmeRo.Best.Podcast_1620301746_6dc4475f6c.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.LanmeRo.Best.Podcast_1620301746_6dc4475f6c.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.LanmeRo.Best.Podcast_1620301746_6dc4475f6c.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistReceiver = new PlaylistManagerReceiver();
            if (playlistReceiver != null)
                localBroadcastManager.registerReceiver(playlistReceiver, filter);
        }
    }

    /**
     * Saves the playlist, stops background work, unbinds both services, unregisters the receivers
     * and drops cached views. The cache save is requested while audioCacheService still refers to
     * the bound service.
     */
    @Override
    public void onStop() {
        super.onStop();

        // The playlist is saved only for expandable lists and only when the manager is not already
        // saving or expanding.
        if (playlistExpandable && !Podcast_1620301746_6dc4475f6c_PlaylistManager.isSavingOrExpanding(this))
            savePlaylist();

        if (cacheRefreshTask != null) {
            cacheRefreshTask.cancel(true);
            cacheRefreshTask = null;
        }

        if (audioServiceBound || audioBindRequested) {
            unbindService(audioServiceConnection);
            audioServiceBound = false;
            audioBindRequested = false;
        }

        // The adapter loses its cache so rows do not read from a service that is about to be
        // unbound.
        EpisodeListAdapter adapter = (EpisodeListAdapter) recyclerView.getAdapter();
        if (adapter != null)
            adapter.setCache((CacheSnapshot)null);

        // This must come before the unbind below, which sets audioCacheService to null.
        AudioCacheService.requestSave(this, audioCacheService);

        // Unbinding when only a bind was requested still releases the pending connection.
        if (cacheServiceBound || cacheServiceBinding) {
            unbindService(cacheServiceConnection);
            cacheServiceBound = false;
            cacheServiceBinding = false;
            audioCacheService = null;
        }

        if (cacheReceiver != null) {
            localBroadcastManager.unregisterReceiver(cacheReceiver);
            cacheReceiver = null;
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

        // Views are looked up again on the next use.
        trackTitleView = null;
        seekBar = null;

        // A refresh still running when the screen stops loses its animation, and the next menu
        // does not restart it.
        stopRefreshAnimation();
    }

    /**
     * -1 means no swatch color, in which case the existing toolbar color is kept.
     */
    @Override
    protected void onToolbarSwatchReady(int swatchColor, final int titleColor) {
        if (swatchColor != -1)
            toolbarColor = swatchColor;
    }

    @Override
    protected void onUserLeaveHint() {
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    public class SetRingtoneReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (!"com.LanmeRo.Best.SetRingtoneService.RINGTONE_SET".equals(action)) {
                "com.LanmeRo.Best.SetRingtoneService.ERROR".equals(action);
            }
        }
    }

    /**
     * Reacts to the playlist manager's broadcasts. Loaded and expanded playlists replace the
     * current one and are synced to the player. A failed load triggers expansion, and an expansion
     * error ends the refresh animation.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if ("com.LanmeRo.Best.Podcast_1620301746_6dc4475f6c.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // Computed before the playlist is replaced. It is true when the service has no
                // playlist or holds the one being replaced. A null service gives false.
                boolean wasPlayingThisPlaylist = audioService != null &&
                        (audioService.getPlaylist() == null || audioService.getPlaylist().isSameAs(playlist));

                // Every delivered playlist gets repeat OFF and the shuffle mode from
                // getShuffleMode. The REPEAT_MODE preference written by setRepeatMode is not read
                // here.
                Playlist.RepeatMode repeat_mode = Playlist.RepeatMode.OFF;
                Playlist.ShuffleMode shuffle_mode = getShuffleMode();

                // The manager hands the playlist over through its static slot. A null slot leaves
                // the current playlist and menu unchanged.
                Playlist lastPlaylist = Podcast_1620301746_6dc4475f6c_PlaylistManager.getLastPlaylist();
                if (lastPlaylist != null) {
                    playlist = lastPlaylist;
                    playlist.repeatMode = repeat_mode;
                    playlist.shuffleMode = shuffle_mode;
                    // Syncing before refreshList means the adapter already sees the index and
                    // state copied from the player.
                    syncPlaylistWithService(playlist);
                    refreshList();
                    // The loaded playlist is saved straight back, carrying the modes set above.
                    savePlaylist();

                    // When the replaced playlist was the one playing, the service is given the new
                    // instance even if syncPlaylistWithService returned early.
                    if (wasPlayingThisPlaylist) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 2;
                    }

                    supportInvalidateOptionsMenu();
                }
            }
            else if ("com.LanmeRo.Best.Podcast_1620301746_6dc4475f6c.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // A missing or unusable saved file leads to building the playlist from the
                // resource arrays.
                expandPlaylist();
            }
            else if ("com.LanmeRo.Best.Podcast_1620301746_6dc4475f6c.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                // Same handover as a load. The save is left to the manager, because expandPlaylist
                // requested SAVE_AFTER_EXPANDING.
                boolean wasPlayingThisPlaylist = audioService != null &&
                        (audioService.getPlaylist() == null || audioService.getPlaylist().isSameAs(playlist));

                Playlist.RepeatMode repeat_mode = Playlist.RepeatMode.OFF;
                Playlist.ShuffleMode shuffle_mode = getShuffleMode();

                Playlist lastPlaylist = Podcast_1620301746_6dc4475f6c_PlaylistManager.getLastPlaylist();
                if (lastPlaylist != null) {
                    playlist = lastPlaylist;
                    playlist.repeatMode = repeat_mode;
                    playlist.shuffleMode = shuffle_mode;
                    syncPlaylistWithService(playlist);
                    refreshList();

                    if (wasPlayingThisPlaylist) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 2;
                    }

                    supportInvalidateOptionsMenu();
                }

                // The animation stops even when no playlist was handed over.
                stopRefreshAnimation();
            }
            else if ("com.LanmeRo.Best.Podcast_1620301746_6dc4475f6c.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
            }
            else if ("com.LanmeRo.Best.Podcast_1620301746_6dc4475f6c.PlaylistManager.broadcast.ERROR".equals(action)) {
                // Status names go through Enum.valueOf, which throws IllegalArgumentException for
                // a name outside PlaylistStatus. Only ERROR_EXPANDING has an effect.
                String statusName = intent.getStringExtra("com.LanmeRo.Best.PlaylistManager.extra.STATUS");
                if (statusName != null) {
                    PlaylistStatus status = PlaylistStatus.valueOf(statusName);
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
     * Redraws rows on cache status changes, announces deletions of this playlist's items, starts a
     * cache-state refresh when a cache file loads, and shows cache errors as toasts.
     */
    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if ("com.LanmeRo.Best.AudioCache.broadcast.STATUS_CHANGE".equals(action)) {
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null)
                    adapter.notifyDataSetChanged();
            }
            else if ("com.LanmeRo.Best.AudioCache.broadcast.DOWNLOADED".equals(action)
                    || "com.LanmeRo.Best.AudioCache.broadcast.ALREADY_IN_CACHE".equals(action)) {
                String fromUri = intent.getStringExtra("com.LanmeRo.Best.extra.FROM_URI");
                if (fromUri != null && fromUri.length() > 0) {
                    if (playlist != null)
                        playlist.indexOfUri(fromUri);
                }
            }
            else if ("com.LanmeRo.Best.AudioCache.broadcast.DELETED".equals(action)) {
                // A deletion is announced only when its URI belongs to this playlist.
                String fromUri = intent.getStringExtra("com.LanmeRo.Best.extra.FROM_URI");
                if (fromUri != null && fromUri.length() > 0) {
                    if (playlist != null && playlist.indexOfUri(fromUri) != -1) {
                        Toast.makeText(Podcast_1620301746_6dc4475f6c.this,
                                R.string.downloaded_file_deleted, Toast.LENGTH_LONG).show();
                    }
                }
            }
            else if ("com.LanmeRo.Best.AudioCache.broadcast.LOADED".equals(action)) {
                String filename = intent.getStringExtra("com.LanmeRo.Best.extra.FILENAME");
                if (filename != null) {
                    // Only the two cache files selected in onStart and the cache connection
                    // trigger a refresh and redraw.
                    if (filename.equals("audio_cache.dat") ||
                            filename.equals("Podcast_1620301746_6dc4475f6c_cache.dat")) {
                        cacheRefreshTask = new CacheRefreshTask();
                        if (cacheRefreshTask != null)
                            cacheRefreshTask.execute();

                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null)
                            adapter.notifyDataSetChanged();
                    }
                }
            }
            else if ("com.LanmeRo.Best.AudioCache.broadcast.CANCELLED".equals(action)) {
            }
            else if ("com.LanmeRo.Best.AudioCache.broadcast.ERROR".equals(action)) {
                // Errors without a message are not shown.
                String errorMessage = intent.getStringExtra("com.LanmeRo.Best.extra.ERROR_MESSAGE");
                if (errorMessage != null && errorMessage.length() > 0) {
                    Toast.makeText(Podcast_1620301746_6dc4475f6c.this,
                            errorMessage, Toast.LENGTH_LONG).show();
                }
            }
        }
    }

    /**
     * Mirrors the player into this screen. It redraws on state changes, moves the seek bar on
     * position updates and shows errors in the title.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            // Broadcasts about another playlist, or arriving with no service or playlist, are
            // dropped before the action is examined.
            if (!isPlayingThisPlaylist()) {
                return;
            }

            if ("com.LanmeRo.Best.broadcast.STATE_CHANGED".equals(action)) {
                intent.getStringExtra("com.LanmeRo.Best.extra.STATE");
                intent.getIntExtra("com.LanmeRo.Best.extra.PLAYER_TYPE", 0);

                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null)
                    adapter.notifyDataSetChanged();
            }
            else if ("com.LanmeRo.Best.broadcast.POSITION_CHANGED".equals(action)) {
                // The position update is applied only while a seek bar is present. A missing extra
                // counts as 0.
                if (seekBar != null) {
                    int position = intent.getIntExtra("com.LanmeRo.Best.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(position);
                    setCurrentTimeText(TimeFormatter.formatTime(position));
                }
            }
            else if ("com.LanmeRo.Best.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
            }
            else if ("com.LanmeRo.Best.broadcast.TRACK_CHANGED".equals(action)) {
            }
            else if ("com.LanmeRo.Best.broadcast.ERROR".equals(action)) {
                // The error text replaces the track title and is therefore kept in saved state as
                // statusText.
                String errorMessage = intent.getStringExtra("com.LanmeRo.Best.extra.ERROR_MESSAGE");
                if (errorMessage != null)
                    setTrackTitle(errorMessage);
            }
        }
    }

    // brings the cache states of the playlist items in line with the files and the player
    final class CacheRefreshTask extends AsyncTask<Void, Void, Boolean> {
        // The cache service held when the task was created, read on the main thread.
        private final AudioCacheService audioCacheService = Podcast_1620301746_6dc4475f6c.this.audioCacheService;

        /**
         * Instances are created on the main thread, so the captured service is the one bound when
         * the refresh was requested.
         */
        public CacheRefreshTask() {
        }

        /**
         * Uses the captured service, so a disconnect during the run cannot switch which service
         * resolves the path.
         */
        private boolean cachedFileExists(String fileName) {
            return audioCacheService != null && fileName != null && fileName.length() > 0
                    && new File(audioCacheService.getFilePath(fileName)).exists();
        }

        @Override
        protected Boolean doInBackground(Void... voids) {
            // Runs off the main thread and reads the activity's playlist and audio service fields
            // directly; the cache service is the one held by the task. It returns true when any
            // cache entry changed.
            boolean dirty = false;

            // Both a playlist and a captured cache service are required. Otherwise the result is
            // false and nothing is redrawn.
            if (playlist != null && audioCacheService != null) {
                // Storage and download permissions are sampled once per run and applied to every
                // row.
                boolean haveStorageAccess = StorageUtils.isReadable();
                boolean haveDownloadAccess = StorageUtils.canDownload();

                // With a service, live states are fixed as well. Without one, only file checks are
                // made.
                if (audioService != null) {
                    boolean samePlaylist = playlist.isSameAs(audioService.getPlaylist());
                    // With another playlist in the service, every PLAYING or STREAMING entry
                    // becomes STOPPED and no row receives a live state, whatever empty() matches.
                    AudioItem currentItem = samePlaylist ? audioService.getCurrentItem() : AudioItem.empty();

                    // The loop checks isCancelled on each row, so onStop's cancel ends it early.
                    int positionList, size = playlist.size();
                    for (positionList = 0; positionList < size && !isCancelled(); positionList++) {
                        AudioItem audioItem = playlist.getItem(positionList);
                        if (audioItem != null) {
                            String fromUri = audioItem.uri;
                            boolean thisItem = audioItem.isSameAs(currentItem);

                            // Only items the cache already knows are checked against the disk.
                            if (audioCacheService.isCached(fromUri)) {
                                CacheItem cacheItem = audioCacheService.getCacheItem(fromUri);

                                // Example: a retained entry whose file is gone, or storage that is
                                // unreadable, loses its retained flag and marks the run as
                                // changed.
                                if (cacheItem.retained) {
                                    // the file may have been removed in the meantime
                                    if (!(haveStorageAccess && cachedFileExists(cacheItem.fileName))) {
                                        audioCacheService.setRetained(fromUri, false);
                                        dirty = true;
                                    }
                                }
                                else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                    // A DOWNLOADED entry becomes retained if its file exists and
                                    // is reset to NONE if not. Either way the run counts as
                                    // changed.
                                    if (haveStorageAccess && cachedFileExists(cacheItem.fileName)) {
                                        audioCacheService.setRetained(fromUri, true);
                                    }
                                    else {
                                        audioCacheService.setStatus(fromUri, CacheItem.CacheState.NONE);
                                    }
                                    dirty = true;
                                }

                                CacheItem.CacheState state = cacheItem.state;
                                // Queued downloads restart only when downloads are possible, and
                                // only for remote items that are not live streams.
                                if (haveDownloadAccess && state == CacheItem.CacheState.QUEUED) {
                                    if (audioItem.isRemote() && !audioItem.type.isLiveStream()) {
                                        audioCacheService.startDownload(audioItem.uri, false);
                                    }
                                }
                                else if ((state == CacheItem.CacheState.PLAYING ||
                                        state == CacheItem.CacheState.STREAMING) &&
                                        (!samePlaylist || !thisItem)) { // not actually playing
                                    // A PLAYING or STREAMING entry for a row the player is not on
                                    // is set to STOPPED.
                                    audioCacheService.setStatus(fromUri, CacheItem.CacheState.STOPPED);
                                    dirty = true;
                                }
                            }

                            // The player's current row gets STREAMING or PLAYING while playing, or
                            // PAUSED while paused. Any other player state leaves its entry
                            // unchanged.
                            if (samePlaylist && thisItem) {
                                CacheItem.CacheState replacementState = null;

                                if (audioService.isPlaying()) {
                                    replacementState = audioService.isStreaming() ?
                                            CacheItem.CacheState.STREAMING : CacheItem.CacheState.PLAYING;
                                }
                                else if (audioService.isPaused()) {
                                    replacementState = CacheItem.CacheState.PAUSED;
                                }

                                if (replacementState != null) {
                                    audioCacheService.setStatus(fromUri, replacementState);
                                    dirty = true;
                                }
                            }
                        }
                    }
                }
                else {
                    // Without a player, only the disk checks run. The continue statements skip
                    // entries that need no change, so changed is set only for real updates.
                    int positionList, size = playlist.size();
                    for (positionList = 0; positionList < size && !isCancelled(); positionList++) {
                        AudioItem audioItem = playlist.getItem(positionList);
                        if (audioItem != null) {
                            String fromUri = audioItem.uri;

                            if (audioCacheService.isCached(fromUri)) {
                                CacheItem cacheItem = audioCacheService.getCacheItem(fromUri);

                                // Example: a retained entry with its file present is skipped. A
                                // non-retained entry that is not DOWNLOADED, such as QUEUED, is
                                // skipped as well.
                                if (cacheItem.retained) {
                                    if (haveStorageAccess && cachedFileExists(cacheItem.fileName))
                                        continue;
                                    audioCacheService.setRetained(fromUri, false);
                                }
                                else {
                                    if (cacheItem.state != CacheItem.CacheState.DOWNLOADED)
                                        continue;
                                    if (haveStorageAccess && cachedFileExists(cacheItem.fileName)) {
                                        audioCacheService.setRetained(fromUri, true);
                                    }
                                    else {
                                        audioCacheService.setStatus(fromUri, CacheItem.CacheState.NONE);
                                    }
                                }
                                // Reached only after a retained flag or status was changed.
                                dirty = true;
                            }
                        }
                    }
                }
            }
            else if (playlist != null) {
                AudioCacheService service = audioCacheService;
            }

            return dirty;
        }

        @Override
        protected void onCancelled() {
        }

        /**
         * Runs on the main thread. The list is redrawn only for a run that finished uncancelled
         * and changed at least one entry.
         */
        @Override
        protected void onPostExecute(Boolean dirty) {
            if (isCancelled() || !dirty)
                return;

            if (recyclerView != null) {
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null)
                    adapter.notifyDataSetChanged();
            }
        }
    }
}

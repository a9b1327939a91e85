/*
 * Lists podcast episodes in a RecyclerView and drives playback, downloading and caching through
 * two bound services, AudioService and AudioCacheService. onStart binds both services and
 * registers local broadcast receivers for audio, cache, ringtone and playlist-manager events.
 * onStop saves an expandable playlist, cancels the cache status task, unbinds the services and
 * unregisters the receivers. The playlist is either built at once from resource arrays or, when
 * expandable, loaded, expanded and saved as JSON by a playlist manager service that answers by
 * broadcast; each answer replaces the playlist field and reattaches the adapter. Track info is
 * fetched by background tasks behind a progress dialog (id 3), then shown in a detail dialog (id
 * 2) whose fields are kept across recreation in the saved-instance bundle.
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

/**
 * Acts as its own click listener for the player buttons and as the adapter's track-click and
 * context-menu listener, which is why setupAdapter passes this activity to EpisodeListAdapter
 * three times.
 */
public class Podcast_1620301735_bc1c0bb102
    extends AndromoActivity
    implements
        View.OnClickListener,
        EpisodeListAdapter.TrackClickListener,
        EpisodeListAdapter.ContextMenuListener
{
    /**
     * Static and not reassigned in this class, so whether the download items appear depends only
     * on the cache state checks in populateContextMenu.
     */
    private static boolean showDownloadOptions = true;

    /**
     * One helper is shared by all instances; isParentReachable asks it about the "material" key.
     */
    private static AndromoActivity.ActivityHelper parentChecker = new AndromoActivity.ActivityHelper();

    /**
     * Last text put into the track title view. It is saved under "StatusText" and reapplied in
     * onCreate, so an error message shown before recreation stays visible afterwards.
     */
    private String statusText;

    /**
     * Wraps the play intent in a service PendingIntent. The caller supplies a distinct request
     * code because, with flags 0, getService returns an already existing pending intent with the
     * same code and an equal intent, extras ignored, instead of a new one; two downloads sharing a
     * code would then autoplay with the first one's track index.
     */
    static PendingIntent createPlayPendingIntent(Context context, Playlist playlist, int trackIndex, final String title, int requestCode)
    {
        PendingIntent result = null;
        Intent inner = createPlayIntent(context, playlist, trackIndex, title);
        result = PendingIntent.getService(context, requestCode, inner, 0);
        return result;
    }

    /**
     * Builds the PLAY action for AudioService: track index, player type 2, the playlist id when a
     * playlist is given, the playlist manager's action prefix, an optional title, and a pending
     * intent that asks the playlist manager to load the playlist JSON when it is sent.
     */
    private static Intent createPlayIntent(Context context, Playlist playlist, int trackIndex, final String title)
    {
        Intent result = new Intent(
                "com.LanmeRo.Best.audio.action.PLAY",
                null,
                context,
                AudioService.class
        );

        result.putExtra("com.LanmeRo.Best.extra.TRACK_INDEX", trackIndex);
        // The constant 2 is used for every PLAYER_TYPE extra and every audioService.playerType
        // assignment in this class, so these stay consistent.
        result.putExtra("com.LanmeRo.Best.extra.PLAYER_TYPE", 2);

        // Without a playlist the id extra is left out and only the index travels.
        if (playlist != null)
            result.putExtra("com.LanmeRo.Best.extra.PLAYLIST_ID", playlist.id);

        result.putExtra("com.LanmeRo.Best.extra.PLAYLIST_MANAGER_PREFIX", Podcast_1620301735_bc1c0bb102_PlaylistManager.getActionPrefix());

        // A null or empty title adds no TITLE extra at all rather than an empty one.
        if ((title != null) && !(title.isEmpty()))
            result.putExtra("com.LanmeRo.Best.extra.TITLE", title);

        // The load intent names the same JSON file that loadPlaylist, expandPlaylist and
        // savePlaylist use, so all four refer to one stored list.
        Intent playlistIntent = Podcast_1620301735_bc1c0bb102_PlaylistManager.createLoadIntent(context, "Podcast_1620301735_bc1c0bb102_playlist.json");

        // Each call takes a fresh code from RequestCodes.next(), so this load intent does not
        // reuse or replace one made by an earlier call with the same code.
        PendingIntent pendingPlaylistIntent = PendingIntent.getService(
                context,
                RequestCodes.next(),
                playlistIntent,
                0
        );

        result.putExtra("com.LanmeRo.Best.extra.PLAYLIST_LOAD_INTENT", pendingPlaylistIntent);
        return result;
    }

    /**
     * Builds the share text for one item: its title, then a parenthesised list of whichever of
     * artist, album and formatted year are present, a space, and the URI, all passed through the
     * listening_to format. For example title "Ep 1", artist "Ann", album "Live" and no year give
     * "Ep 1 (Ann, Live) " followed by the URI. An empty title falls back to the URI alone, and a
     * null item or empty title and URI give an empty description.
     */
    private String buildTrackDescription(AudioItem item)
    {
        String result = "";

        if (item != null)
        {
            String shareText = item.title;

            if ((shareText != null) && (shareText.length() > 0))
            {
                String artistText = item.artist;
                String albumText = item.album;
                String yearText = item.year;
                boolean hasArtist = ((artistText != null) && (artistText.length() > 0));
                boolean hasAlbum = ((albumText != null) && (albumText.length() > 0));
                boolean hasYear = ((yearText != null) && (yearText.length() > 0));
                // The year text is not shown raw; it is parsed by DateParser and rendered by
                // DateUtils as an abbreviated date.
                Date entryDate = null;

                // Parentheses are added only when at least one of the three fields is present. The
                // first present field is written without a leading comma and each later one gets
                // ", ", so album plus year alone reads "(Live, date)".
                if (hasArtist || hasAlbum || hasYear)
                {
                    shareText += " (";

                    if (hasArtist)
                    {
                        shareText += artistText;

                        if (hasAlbum)
                            shareText += ", " + albumText;

                        if (hasYear)
                        {
                            entryDate = DateParser.parse(yearText);
                            shareText += ", " + DateUtils.formatDateTime(this, entryDate.getTime(), DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL);
                        }
                    }

                    else if (hasAlbum)
                    {
                        shareText += albumText;

                        if (hasYear)
                        {
                            entryDate = DateParser.parse(yearText);
                            shareText += ", " + DateUtils.formatDateTime(this, entryDate.getTime(), DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL);
                        }
                    }

                    else if (hasYear)
                    {
                        entryDate = DateParser.parse(yearText);
                        shareText += DateUtils.formatDateTime(this, entryDate.getTime(), DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL);
                    }

                    shareText += ")";
                }

                // The title is known to be non-empty here, so this always puts a space between the
                // title part and the URI.
                if (shareText.length() > 0)
                    shareText += " ";

                shareText += item.uri;
                result = shareText;
            }

            else if ((item.uri != null) && (item.uri.length() > 0))
            {
                // With no title the non-empty URI is used by itself; if the URI is empty too,
                // result stays "".
                result = item.uri;
            }
        }

        // Every path, including a null item, goes through the listening_to format string, so
        // callers receive formatted text rather than the bare description.
        result = getString(R.string.listening_to, result);
        return result;
    }

    /**
     * Codes 1 to 3 serve twice: as context-menu group ids in onContextItemSelected and as
     * permission request codes returned to onRequestPermissionsResult, so each code maps to one
     * RingtoneManager sound type in both places.
     */
    private static final int RINGTONE_PERMISSIONS_REQUEST = 1;
    private static final int NOTIFICATION_PERMISSIONS_REQUEST = 2;
    private static final int ALARM_PERMISSIONS_REQUEST = 3;
    /**
     * Request code for the system write-settings screen; onActivityResult matches it to resume the
     * stored action.
     */
    private static final int WRITE_SETTINGS_PERMISSIONS_REQUEST = 50;
    /**
     * The action waiting on a permission answer. -1 in both means nothing is pending, and every
     * outcome (granted, denied, cancelled, done) resets both together.
     */
    private int pendingRequestCode = -1;
    private int pendingTrackIndex = -1;

    /**
     * Sets a track as ringtone, notification or alarm sound once storage write permission is held.
     * The request is stored first so later callbacks can finish it. Without permission it either
     * asks the system directly or first explains why in a dialog whose OK asks with the stored
     * code; the answer arrives in onRequestPermissionsResult. With permission already held it
     * applies the sound type matching requestCode and clears the pending pair.
     */
    private void setRingtoneWithPermission(int requestCode, int trackIndex)
    {
        pendingRequestCode = requestCode;
        pendingTrackIndex = trackIndex;

        if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED)
        {
            // shouldShowRequestPermissionRationale is false on the first request and after the
            // user chose not to be asked again, so both of those cases go straight to the system
            // prompt without the explanation dialog.
            if (!ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE))
            {
                ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, requestCode);
                // Returns with the pending pair still set, because onRequestPermissionsResult
                // reads pendingTrackIndex when the answer comes in.
                return;
            }

            showPermissionDialog(
                    getString(R.string.file_save_permission_request),
                    new DialogInterface.OnClickListener()
                    {
                        @Override
                        public void onClick(DialogInterface dialog, int which)
                        {
                            switch (which)
                            {
                                case DialogInterface.BUTTON_POSITIVE:
                                {
                                    // Uses the stored field rather than the method argument
                                    // because the click happens later, after this method has
                                    // returned.
                                    ActivityCompat.requestPermissions(Podcast_1620301735_bc1c0bb102.this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, pendingRequestCode);
                                    break;
                                }

                                // Cancel, or any button other than OK, abandons the pending
                                // action.
                                case DialogInterface.BUTTON_NEGATIVE:
                                default:
                                {
                                    pendingRequestCode = -1;
                                    pendingTrackIndex = -1;
                                    break;
                                }
                            }
                        }
                    },
                    new DialogInterface.OnCancelListener()
                    {
                        @Override
                        public void onCancel(DialogInterface dialog)
                        {
                            pendingRequestCode = -1;
                            pendingTrackIndex = -1;
                        }
                    }
            );

            return;
        }

        // A code other than 1, 2 or 3 applies no sound, but the pending pair below is still
        // cleared.
        switch (requestCode)
        {
            case RINGTONE_PERMISSIONS_REQUEST:
            {
                setAsRingtone(trackIndex, RingtoneManager.TYPE_RINGTONE);
                break;
            }

            case NOTIFICATION_PERMISSIONS_REQUEST:
            {
                setAsRingtone(trackIndex, RingtoneManager.TYPE_NOTIFICATION);
                break;
            }

            case ALARM_PERMISSIONS_REQUEST:
            {
                setAsRingtone(trackIndex, RingtoneManager.TYPE_ALARM);
                break;
            }
        }

        pendingRequestCode = -1;
        pendingTrackIndex = -1;
    }

    /**
     * Asks the playlist manager service to load the saved JSON playlist, passing a maximum age in
     * milliseconds. The answer arrives later as a PLAYLIST_LOADED or PLAYLIST_NOT_LOADED broadcast
     * handled by PlaylistManagerReceiver, which installs the list.
     */
    private void loadPlaylist(long maxAgeMillis)
    {
        Intent intent = new Intent("com.LanmeRo.Best.Podcast_1620301735_bc1c0bb102.PlaylistManager.action.LOAD", null, this, Podcast_1620301735_bc1c0bb102_PlaylistManager.class);
        intent.putExtra("com.LanmeRo.Best.PlaylistManager.extra.FILENAME", "Podcast_1620301735_bc1c0bb102_playlist.json");
        intent.putExtra("com.LanmeRo.Best.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);

        startService(intent);
    }

    /**
     * Set from the binder in audioConnection and nulled in onDestroy. Binding is asynchronous, so
     * it can still be null while the activity already handles clicks, and most uses test it first.
     */
    private AudioService audioService;
    /**
     * audioBinding is set when bindService is called and audioBound when the connection arrives.
     * Either flag means onStop must unbind; both false means onStart must bind.
     */
    private boolean audioBound;
    private boolean audioBinding;
    /**
     * Each receiver is created and registered with the local broadcast manager in onStart only
     * while its field is null, and unregistered and nulled in onStop, so repeated start and stop
     * cycles never register one twice.
     */
    private AudioServiceReceiver audioReceiver;
    private SetRingtoneReceiver ringtoneReceiver;
    private PlaylistManagerReceiver playlistReceiver;
    private TextView titleView;
    private SeekBar seekBar;
    private int toolbarSwatch;
    private LocalBroadcastManager broadcastManager;

    /**
     * Bound in onStart and nulled in onStop. While it is null, download and delete requests are
     * sent to AudioCacheService as intents instead of direct method calls.
     */
    private AudioCacheService cacheService;
    private AudioCacheServiceReceiver cacheReceiver;
    private CacheSnapshot cacheCatalog;

    /**
     * Same pair of flags as for the audio service, for the cache service connection.
     */
    private boolean cacheBinding;
    private boolean cacheBound;

    private boolean ringtoneAllowed = false;
    private boolean notificationAllowed = false;
    private boolean alarmAllowed = false;

    /**
     * Content view of the detail dialog (id 2), inflated in onCreateDialog and filled from the
     * trackInfo strings in onPrepareDialog.
     */
    View infoView;
    /**
     * True while the detail dialog is up; cleared by its OK and cancel handlers and saved across
     * recreation so the dialog can be refilled.
     */
    boolean showingTrackInfo;

    /**
     * Starts at -1 and is filled once in onCreate from ResourceHelper.getThemeColor; it is then
     * passed to ResourceHelper.getAppName for the fallback share title.
     */
    int defaultShareTitleId = -1;
    /**
     * These strings hold what the detail dialog shows. fillStationInfo or showTrackInfoDialog
     * fills them, and onSaveInstanceState stores them so a dialog shown again after recreation has
     * the same content.
     */
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * Vertical scroll of the dialog's scroll view, captured in onSaveInstanceState and reapplied
     * after layout in onPrepareDialog; 0 when a new dialog opens.
     */
    int trackInfoScrollY;
    /**
     * Item whose info is being fetched. It is set before showDialog(3) and cleared when results
     * arrive or the fetch is cancelled, and a value restored in onCreate counts as a track-info
     * request in progress.
     */
    AudioItem trackInfoItem;
    /**
     * The running info task, kept so the progress dialog's cancel and onDestroy can cancel it.
     */
    TrackInfoTask infoLoadTask;
    /**
     * URI of a live stream whose info lookup ended with error -1 or -3. differsFromLastHtml
     * compares against it, so the next info request for that stream skips the lookup and shows
     * empty station info. It is saved under "LastBad7Html".
     */
    volatile String lastHtml;

    /**
     * The refresh menu item, kept only when refreshNeeded. While it is null, a refresh indicator
     * request is remembered in progressPending until onCreateOptionsMenu finds the item.
     */
    private MenuItem refreshItem;
    /**
     * Set when the refresh indicator was asked for before the menu existed; onCreateOptionsMenu
     * replays it and the flag is saved across recreation.
     */
    private boolean progressPending;
    /**
     * Whether the options menu keeps its refresh item; true only for expandable playlists.
     */
    private boolean refreshNeeded;
    /**
     * Whether the playlist is built by the manager service from an expandable definition; decides
     * the loading path in onCreate, the resync in onRestart and the save in onStop.
     */
    private boolean playlistExpandable;
    private boolean autoPlayPending;

    /**
     * True from onRetainCustomNonConfigurationInstance until the next onPause.
     */
    private boolean configChanging;

    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;

    /**
     * Replaced from PodcastPreferences on each onStart.
     */
    private PlayerType playerType = PlayerType.STREAM;

    /**
     * Handles the return from the write-settings screen. If writing settings is now allowed, the
     * stored action goes on through setRingtoneWithPermission, which may in turn ask for storage
     * permission; if not, the stored action is dropped. Every result code also reaches the
     * superclass.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        if (requestCode == WRITE_SETTINGS_PERMISSIONS_REQUEST)
        {
            if (canWriteSettings())
            {
                // Both fields must be set; -1 in either means the request was already abandoned by
                // a cancel.
                if ((pendingRequestCode != -1) && (pendingTrackIndex != -1))
                    setRingtoneWithPermission(pendingRequestCode, pendingTrackIndex);
            }

            else
            {
                pendingRequestCode = -1;
                pendingTrackIndex = -1;
            }
        }

        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * The displayed playlist. It is replaced when the playlist manager broadcasts a loaded or
     * expanded list, or by the service's own instance when that list isSameAs this one, so the
     * object can change while isSameAs stays true.
     */
    private Playlist playlist;

    /**
     * Group ids select the action in onContextItemSelected, while each item's id carries the track
     * index.
     */
    static final int MENU_GROUP_ID_SHARE        = 4;
    static final int MENU_GROUP_ID_TRACK_INFO   = 6;

    /**
     * Ids 11 to 19 differ from each other and from 1 to 6, so the switch can dispatch on group id
     * alone.
     */
    static final int MENU_GROUP_ID_DOWNLOAD_AND_PLAY    = 11;
    static final int MENU_GROUP_ID_DOWNLOAD             = 12;
    static final int MENU_GROUP_ID_CANCEL_DOWNLOAD      = 13;
    static final int MENU_GROUP_ID_STREAM               = 14;
    static final int MENU_GROUP_ID_PLAY_ITEM            = 15;
    static final int MENU_GROUP_ID_PAUSE_ITEM           = 16;
    static final int MENU_GROUP_ID_STOP_ITEM            = 17;
    static final int MENU_GROUP_ID_REWIND_ITEM          = 18;
    static final int MENU_GROUP_ID_DELETE               = 19;

    /**
     * Opens the episode screen for the tapped row. The playlist is stored in the playlist
     * manager's static current-playlist slot before the launch, and only the index travels in the
     * intent. The launch goes through AdManager with an ActivityLauncher, so an interstitial may
     * be shown before the screen opens.
     */
    @Override
    public void onTrackClick(int trackIndex)
    {
        // Negative indexes, such as a row with no position, are ignored.
        if (trackIndex < 0)
            return;

        Intent intent = new Intent(this, Podcast_1620301735_bc1c0bb102_Episode.class);
        // FLAG_ACTIVITY_CLEAR_TOP brings back an episode screen already in the task, closing the
        // ones above it, instead of stacking another copy.
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        intent.putExtra("TRACK_INDEX", trackIndex);
        Podcast_1620301735_bc1c0bb102_PlaylistManager.setCurrentPlaylist(playlist);
        AdManager.showInterstitial(this, new ActivityLauncher(this, intent));
    }

    /**
     * Chooses the long-press items from two sources: the cache service's state for the track URI,
     * and whether the audio service is on this playlist and at this track. Remote items that are
     * not local and not yet available from the cache get download and stream choices; other tracks
     * get play controls plus delete when cached. While the cache service is unbound only info and
     * share are offered. Each item id is the track index, which onContextItemSelected reads back.
     */
    @Override
    public void populateContextMenu(ContextMenu menu, int trackIndex)
    {
        if (playlist == null)
            return;

        if (!playlist.isValidIndex(trackIndex))
            return;

        AudioItem currentItem = playlist.getItem(trackIndex);

        if (currentItem != null)
            menu.setHeaderTitle(currentItem.title);

        else
            menu.setHeaderTitle(R.string.audio_context_menu_title);

        // Only info and share are added while the cache service is unbound.
        if (cacheService != null)
        {
            // This branch handles remote tracks that are neither stored locally nor already
            // available from the cache.
            if ((currentItem != null) && currentItem.isRemote() && !currentItem.isLocal() && !cacheService.isAvailable(currentItem.uri))
            {
                if (Podcast_1620301735_bc1c0bb102.showDownloadOptions)
                {
                    boolean canDownload = false;

                    if (cacheService != null)
                    {
                        CacheItem.CacheState status = cacheService.getStatus(currentItem.uri);
                        // Downloading is offered unless the state is QUEUED, DOWNLOADING,
                        // DOWNLOADED or PLAYING. For example a STOPPED or PAUSED track can be
                        // downloaded, and so can a STREAMING one, which then gets only the plain
                        // download below.
                        canDownload = (status != CacheItem.CacheState.QUEUED) &&
                                (status != CacheItem.CacheState.DOWNLOADING) &&
                                (status != CacheItem.CacheState.DOWNLOADED) &&
                                (status != CacheItem.CacheState.PLAYING);
                    }

                    if (canDownload)
                    {
                        // While streaming, download-and-play is left out and only the plain
                        // download is added.
                        if (cacheService.getStatus(currentItem.uri) != CacheItem.CacheState.STREAMING)
                        {
                            menu.add(
                                    MENU_GROUP_ID_DOWNLOAD_AND_PLAY,
                                    trackIndex,
                                    Menu.NONE,
                                    R.string.audio_context_menu_download_and_play
                            );
                        }

                        menu.add(
                                MENU_GROUP_ID_DOWNLOAD,
                                trackIndex,
                                Menu.NONE,
                                R.string.audio_context_menu_download
                        );
                    }
                }

                // Cancel appears only while the state is DOWNLOADING; a QUEUED track gets no
                // cancel item.
                boolean canCancel = (cacheService != null) && (cacheService.getStatus(currentItem.uri) == CacheItem.CacheState.DOWNLOADING);

                if (canCancel)
                {
                    menu.add(
                            MENU_GROUP_ID_CANCEL_DOWNLOAD,
                            trackIndex,
                            Menu.NONE,
                            R.string.audio_context_menu_cancel_download
                    );
                }

                boolean canStream = false;

                if (cacheService != null)
                {
                    CacheItem.CacheState status = cacheService.getStatus(currentItem.uri);
                    // Streaming is offered unless the state is STREAMING, DOWNLOADING, DOWNLOADED
                    // or PLAYING, so for example a QUEUED track can still be streamed.
                    canStream = (status != CacheItem.CacheState.STREAMING) &&
                            (status != CacheItem.CacheState.DOWNLOADING) &&
                            (status != CacheItem.CacheState.DOWNLOADED) &&
                            (status != CacheItem.CacheState.PLAYING);
                }

                if (canStream)
                    menu.add(MENU_GROUP_ID_STREAM, trackIndex, Menu.NONE, R.string.audio_context_menu_stream);

                // Compared with isSameAs rather than identity because the service may hold a
                // different instance of the same list.
                boolean playlistInUse =
                        (audioService != null) &&
                                playlist.isSameAs(audioService.getPlaylist());

                boolean currentTrackInUse = playlistInUse &&
                        playlist.isCurrentIndex(trackIndex);

                // Pause is offered only for the service's current track while it plays; stop and
                // rewind below also cover a paused track.
                if (currentTrackInUse && audioService.isPlaying())
                    menu.add(MENU_GROUP_ID_PAUSE_ITEM, trackIndex, Menu.NONE, R.string.audio_context_menu_pause);

                if (currentTrackInUse && (audioService.isPlaying() || audioService.isPaused()))
                {
                    menu.add(MENU_GROUP_ID_STOP_ITEM, trackIndex, Menu.NONE, R.string.audio_context_menu_stop);

                    // Rewind needs a playback position past zero; at 0 there is nothing to rewind.
                    if ((audioService != null) && (audioService.getPosition() > 0))
                        menu.add(MENU_GROUP_ID_REWIND_ITEM, trackIndex, Menu.NONE, R.string.audio_context_menu_rewind);
                }

                else
                {
                    // For any other track, rewind appears when the cache holds a saved progress
                    // above zero for its URI, so an episode left midway can be restarted.
                    if (cacheService.getProgress(currentItem.uri) > 0)
                        menu.add(MENU_GROUP_ID_REWIND_ITEM, trackIndex, Menu.NONE, R.string.audio_context_menu_rewind);
                }
            }

            else
            {
                boolean playlistInUse =
                        (audioService != null) &&
                                playlist.isSameAs(audioService.getPlaylist());

                boolean currentTrackInUse = playlistInUse &&
                        playlist.isCurrentIndex(trackIndex);

                // The state comes from the playlist's own playbackState field, which
                // setExistingPlaylist copies from the service, not from the service directly.
                AudioService.PlaybackState playbackState = playlist.playbackState;

                // Play is offered unless this exact track is Playing; a paused current track, or
                // any other track, shows Play.
                if (!currentTrackInUse || (playbackState != AudioService.PlaybackState.Playing))
                    menu.add(MENU_GROUP_ID_PLAY_ITEM, trackIndex, Menu.NONE, R.string.audio_context_menu_play);

                if (currentTrackInUse)
                {
                    // Pause also covers Preparing, so a track that is still loading can be paused.
                    if ((playbackState == AudioService.PlaybackState.Playing) || (playbackState == AudioService.PlaybackState.Preparing))
                        menu.add(MENU_GROUP_ID_PAUSE_ITEM, trackIndex, Menu.NONE, R.string.audio_context_menu_pause);

                    // Stop appears for every state except Stopped.
                    if (playbackState != AudioService.PlaybackState.Stopped)
                        menu.add(MENU_GROUP_ID_STOP_ITEM, trackIndex, Menu.NONE, R.string.audio_context_menu_stop);

                    if ((audioService != null) && (audioService.getPosition() > 0))
                        menu.add(MENU_GROUP_ID_REWIND_ITEM, trackIndex, Menu.NONE, R.string.audio_context_menu_rewind);
                }

                else
                {
                    if (cacheService.getProgress(currentItem.uri) > 0)
                        menu.add(MENU_GROUP_ID_REWIND_ITEM, trackIndex, Menu.NONE, R.string.audio_context_menu_rewind);
                }

                // Delete appears only when the cache already has the file.
                if ((currentItem != null) && cacheService.isAvailable(currentItem.uri))
                    menu.add(MENU_GROUP_ID_DELETE, trackIndex, Menu.NONE, R.string.audio_context_menu_delete);
            }
        }

        // Group 6 is the track info that onContextItemSelected handles.
        menu.add(MENU_GROUP_ID_TRACK_INFO, trackIndex, Menu.NONE, R.string.audio_context_menu_track_info);
        // Share follows info in every menu, whatever the cache or playback state, as long as
        // shareEnabled is set.
        if (shareEnabled)
            menu.add(MENU_GROUP_ID_SHARE, trackIndex, Menu.NONE, R.string.audio_context_menu_share);
    }

    @Override
    protected String getActivityTitleForAnalytics()
    {
        return getString(R.string.Podcast_1620301735_bc1c0bb102_activity_title);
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
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected boolean isDetailActivity()
    {
        return false;
    }

    @Override
    protected boolean isParentReachable()
    {
        return parentChecker.isReachable(this, "material");
    }

    @Override
    protected boolean isToolbarEnabled()
    {
        return true;
    }

    @Override
    public void onBackPressed()
    {
        super.onBackPressed();
    }

    /**
     * Handles the player buttons. Play, pause and stop send the matching action to AudioService as
     * a started-service intent. Previous and next go through the service only when it holds this
     * playlist; otherwise they move the playlist's own current index and redraw the list without
     * starting playback. The repeat button cycles its mode.
     */
    @Override
    public void onClick(View view)
    {
        if (view != null)
        {
            int viewId = view.getId();

            if (viewId == R.id.play)
            {
                if (audioService != null)
                {
                    // Play first hands the service this playlist and player type, so the index
                    // sent below refers to this list.
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 2;

                    Intent intent =
                            new Intent(audioService.getPlayAction(), null, this, audioService.getClass());

                    // Plays the playlist's current index, or index 0 when there is no playlist.
                    int trackIndex = (playlist != null) ? playlist.getCurrentIndex() : 0;
                    intent.putExtra("com.LanmeRo.Best.extra.TRACK_INDEX", trackIndex);

                    intent.putExtra("com.LanmeRo.Best.extra.PLAYER_TYPE", 2);
                    startService(intent);

                    getAnalyticsEventName();
                    getActivityTitleForAnalytics();
                }
            }

            else if (viewId == R.id.pause)
            {
                if (audioService != null)
                {
                    Intent intent =
                            new Intent(audioService.getPauseAction(), null, this, audioService.getClass());

                    startService(intent);
                }
            }

            else if (viewId == R.id.stop)
            {
                if (audioService != null)
                {
                    Intent intent =
                            new Intent(audioService.getStopAction(), null, this, audioService.getClass());

                    startService(intent);
                }
            }

            else if (viewId == R.id.prev)
            {
                // With the service on another playlist or unbound, previous only moves the local
                // current index.
                if (isPlayingCurrentPlaylist())
                {
                    Intent intent =
                            new Intent(audioService.getPreviousAction(), null, this, audioService.getClass());

                    startService(intent);
                }

                else
                {
                    if (playlist != null)
                    {
                        playlist.previous();
                        // The whole list is redrawn so the rows reflect the new current index.
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();

                        if (adapter != null)
                            adapter.notifyDataSetChanged();
                    }

                    else
                    {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                }
            }

            else if (viewId == R.id.next)
            {
                if (isPlayingCurrentPlaylist())
                {
                    Intent intent =
                            new Intent(audioService.getNextAction(), null, this, audioService.getClass());

                    startService(intent);
                }

                else
                {
                    if (playlist != null)
                    {
                        playlist.advance(Playlist.AdvanceReason.MANUAL);
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();

                        if (adapter != null)
                            adapter.notifyDataSetChanged();
                    }

                    else
                    {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                }
            }

            else if (viewId == R.id.indicator_shuffle)
            {
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                int messageId;

                if (shuffleMode == Playlist.ShuffleMode.SEQUENTIAL)
                {
                    shuffleMode = Playlist.ShuffleMode.SHUFFLE;
                    messageId = R.string.audio_shuffle_is_on;
                }

                else
                {
                    shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
                    messageId = R.string.audio_shuffle_is_off;
                }

                getString(messageId);
            }

            else if (viewId == R.id.indicator_repeat)
            {
                String message = null;
                // A missing playlist or repeat mode counts as OFF, so the first press selects
                // ONE_TRACK.
                Playlist.RepeatMode repeatMode = ((playlist != null) && (playlist.repeatMode != null)) ? playlist.repeatMode : Playlist.RepeatMode.OFF;

                // Cycle: OFF to ONE_TRACK, ONE_TRACK to ALL_TRACKS, ALL_TRACKS to OFF. Each step
                // goes through setRepeatMode, which stores the mode and shows its message in a
                // toast.
                switch (repeatMode)
                {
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
     * Dispatches on group id. Track info stores the item and opens the progress dialog, whose
     * preparation starts the fetch; stream and play share one path; pause, stop and rewind act on
     * the player only when the service holds this playlist at this track; download, cancel and
     * delete go to the cache service directly when bound and as intents to AudioCacheService when
     * not. Unknown groups go to the superclass.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item)
    {
        // the item id carries the track index; -1 means no position
        int trackIndex = item.getItemId();

        if (trackIndex == -1)
            return super.onContextItemSelected(item);

        int groupId = item.getGroupId();

        // Track info is handled before the switch and returns true even when no item was found.
        if (groupId == MENU_GROUP_ID_TRACK_INFO)
        {
            if (playlist != null)
            {
                AudioItem audioItem = playlist.getItem(trackIndex);

                if (audioItem != null)
                {
                    trackInfoItem = audioItem;
                    // showDialog(3) creates the progress dialog on first use and then calls
                    // onPrepareDialog, which starts the matching info task from trackInfoItem.
                    showDialog(Podcast_1620301735_bc1c0bb102.TRACK_INFO_DIALOG_ID);
                }
            }

            return true;
        }

        switch (groupId)
        {
            // Groups 1 to 3 set a sound type. With write-settings access they go to
            // setRingtoneWithPermission; otherwise requestWriteSettingsPermission asks the user,
            // and onActivityResult resumes the action if access was granted.
            case RINGTONE_PERMISSIONS_REQUEST:
            {
                if (ringtoneAllowed)
                {
                    if (canWriteSettings())
                        setRingtoneWithPermission(RINGTONE_PERMISSIONS_REQUEST, trackIndex);
                    else
                        requestWriteSettingsPermission(RINGTONE_PERMISSIONS_REQUEST, trackIndex);
                }

                break;
            }

            case NOTIFICATION_PERMISSIONS_REQUEST:
            {
                if (notificationAllowed)
                {
                    if (canWriteSettings())
                        setRingtoneWithPermission(NOTIFICATION_PERMISSIONS_REQUEST, trackIndex);
                    else
                        requestWriteSettingsPermission(NOTIFICATION_PERMISSIONS_REQUEST, trackIndex);
                }

                break;
            }

            case ALARM_PERMISSIONS_REQUEST:
            {
                if (alarmAllowed)
                {
                    if (canWriteSettings())
                        setRingtoneWithPermission(ALARM_PERMISSIONS_REQUEST, trackIndex);
                    else
                        requestWriteSettingsPermission(ALARM_PERMISSIONS_REQUEST, trackIndex);
                }

                break;
            }

            case MENU_GROUP_ID_SHARE:
            {
                // Sharing builds the same description as the options-menu share, but for the
                // long-pressed track rather than the current one.
                if (shareEnabled)
                {
                    Intent intent = null;
                    int messageId;

                    if (playlist != null)
                    {
                        AudioItem audioItem = playlist.getItem(trackIndex);

                        if (audioItem != null)
                        {
                            String shareMessage = buildTrackDescription(audioItem);

                            // If the description came back empty, the app name is shared instead
                            // in the same listening_to format.
                            if (shareMessage.length() == 0)
                            {
                                String shareTitle = ResourceHelper.getAppName(
                                        this,
                                        defaultShareTitleId
                                );

                                shareMessage =
                                        getString(
                                                R.string.listening_to,
                                                shareTitle
                                        );
                            }

                            intent = new Intent(Intent.ACTION_SEND);
                            intent.setType("text/plain");
                            intent.putExtra(Intent.EXTRA_TEXT, shareMessage);
                        }

                        else
                        {
                            messageId = R.string.error_could_not_get_selected_item;
                            Toast.makeText(this, messageId, Toast.LENGTH_LONG).show();
                        }
                    }

                    else
                    {
                        messageId = R.string.error_no_playlist;
                        Toast.makeText(this, messageId, Toast.LENGTH_LONG).show();
                    }

                    // Each path ends in either a share intent or an error toast; after a toast
                    // intent is still null and nothing starts.
                    if (intent != null)
                        startActivity(intent);
                }

                break;
            }

            case MENU_GROUP_ID_DOWNLOAD_AND_PLAY:
            {
                if (playlist != null)
                {
                    AudioItem audioItem = playlist.getItem(trackIndex);

                    // Live streams and tracks that are not remote are skipped without a message.
                    if ((audioItem != null) && audioItem.isRemote() && !audioItem.type.isLiveStream())
                    {
                        // A fresh request code keeps this track's autoplay pending intent distinct
                        // from those made for other tracks, as createPlayPendingIntent requires.
                        int requestCode = RequestCodes.next();

                        PendingIntent autoPlayIntent =
                                Podcast_1620301735_bc1c0bb102.createPlayPendingIntent(
                                        this,
                                        playlist,
                                        trackIndex,
                                        audioItem.title,
                                        requestCode
                                );

                        if (autoPlayIntent != null)
                        {
                            // When bound, the pending intent goes to enqueueDownload; when
                            // unbound, the same pending intent travels in a DOWNLOAD intent with
                            // AUTOPLAY set to true.
                            if (cacheService != null)
                                cacheService.enqueueDownload(audioItem.uri, false, true, autoPlayIntent);
                            else
                            {
                                Intent intent = new Intent(
                                        "com.LanmeRo.Best.AudioCache.action.DOWNLOAD",
                                        null,
                                        getApplicationContext(),
                                        AudioCacheService.class
                                );

                                intent.putExtra("com.LanmeRo.Best.extra.FROM_URI", audioItem.uri);
                                intent.putExtra("com.LanmeRo.Best.extra.AUTOPLAY", true);
                                intent.putExtra("com.LanmeRo.Best.extra.AUTOPLAY_INTENT", autoPlayIntent);

                                startService(intent);
                            }

                            getAnalyticsEventName();
                            getActivityTitleForAnalytics();
                        }

                        else
                        {
                            Toast.makeText(
                                    this,
                                    R.string.error_unable_to_start_audio_service,
                                    Toast.LENGTH_LONG
                            ).show();
                        }
                    }
                }

                break;
            }

            case MENU_GROUP_ID_DOWNLOAD:
            {
                if (playlist != null)
                {
                    AudioItem audioItem = playlist.getItem(trackIndex);

                    if ((audioItem != null) && audioItem.isRemote() && !audioItem.type.isLiveStream())
                    {
                        // Plain download uses the same bound or unbound split, but with AUTOPLAY
                        // false and no pending intent.
                        if (cacheService == null)
                        {
                            Intent intent =
                                    new Intent(
                                            "com.LanmeRo.Best.AudioCache.action.DOWNLOAD",
                                            null,
                                            getApplicationContext(),
                                            AudioCacheService.class
                                    );

                            intent.putExtra("com.LanmeRo.Best.extra.FROM_URI", audioItem.uri);
                            intent.putExtra("com.LanmeRo.Best.extra.AUTOPLAY", false);
                            startService(intent);
                        }

                        else
                            cacheService.startDownload(audioItem.uri, false);
                    }
                }

                break;
            }

            case MENU_GROUP_ID_CANCEL_DOWNLOAD:
            {
                // Cancel needs a bound cache service; there is no intent path for it.
                if ((playlist != null) && (cacheService != null))
                {
                    AudioItem audioItem = playlist.getItem(trackIndex);

                    if (audioItem != null)
                        cacheService.cancelDownload(audioItem.uri);
                }

                break;
            }

            // Stream and play both go through playTrack, which resumes at the cache's saved
            // position when one exists.
            case MENU_GROUP_ID_STREAM:
            case MENU_GROUP_ID_PLAY_ITEM:
            {
                playTrack(trackIndex);
                getAnalyticsEventName();
                getActivityTitleForAnalytics();
                break;
            }

            case MENU_GROUP_ID_PAUSE_ITEM:
            {
                if ((audioService != null) && (playlist != null))
                {
                    boolean foundTrack =
                            playlist.isSameAs(audioService.getPlaylist()) &&
                                    playlist.isCurrentIndex(trackIndex);

                    // Acts only when the service holds this playlist at this track, so a menu
                    // opened on another row does nothing.
                    if (foundTrack)
                    {
                        audioService.playerType = 2;
                        // Marks the service active before sending the command, as the play path
                        // does.
                        audioService.setActive(true);

                        Intent serviceIntent =
                                new Intent(audioService.getPauseAction(), null, this, audioService.getClass());

                        startService(serviceIntent);
                    }
                }

                break;
            }

            case MENU_GROUP_ID_STOP_ITEM:
            {
                if ((audioService != null) && (playlist != null))
                {
                    boolean foundTrack =
                            playlist.isSameAs(audioService.getPlaylist()) &&
                                    playlist.isCurrentIndex(trackIndex);

                    if (foundTrack)
                    {
                        audioService.playerType = 2;
                        audioService.setActive(true);

                        Intent serviceIntent =
                                new Intent(audioService.getStopAction(), null, this, audioService.getClass());

                        startService(serviceIntent);
                    }
                }

                break;
            }

            case MENU_GROUP_ID_REWIND_ITEM:
            {
                if ((audioService != null) && (playlist != null))
                {
                    // Rewinding the current track seeks the player to 0 and clears the saved
                    // progress; for any other track only the saved progress is cleared. The list
                    // is redrawn only if one of these happened.
                    boolean rewound = false;

                    if (playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(trackIndex))
                    {
                        audioService.playerType = 2;
                        audioService.setActive(true);
                        audioService.seekTo(0);

                        if (cacheService != null)
                            cacheService.setProgress(playlist.getUri(trackIndex), 0);

                        rewound = true;
                    }

                    else if (cacheService != null)
                    {
                        cacheService.setProgress(playlist.getUri(trackIndex), 0);
                        rewound = true;
                    }

                    if (rewound)
                    {
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();

                        if (adapter != null)
                            adapter.notifyDataSetChanged();
                    }
                }

                break;
            }

            case MENU_GROUP_ID_DELETE:
            {
                if (playlist != null)
                {
                    AudioItem audioItem = playlist.getItem(trackIndex);

                    if (audioItem != null)
                    {
                        // Delete, like download, goes through the cache service when bound and
                        // through a DELETE intent otherwise.
                        if (cacheService == null)
                        {
                            Intent intent =
                                    new Intent(
                                            "com.LanmeRo.Best.AudioCache.action.DELETE",
                                            null,
                                            getApplicationContext(),
                                            AudioCacheService.class
                                    );

                            intent.putExtra("com.LanmeRo.Best.extra.FROM_URI", audioItem.uri);
                            startService(intent);
                        }

                        else
                            cacheService.deleteCache(audioItem.uri);
                    }
                }

                break;
            }

            default:
                return super.onContextItemSelected(item);
        }

        return true;
    }

    /**
     * Sets up the list and restores dialog and refresh state from the bundle, then reads the
     * autoplay track from the launching intent and obtains a playlist. If the manager is idle, an
     * expandable playlist is loaded asynchronously from its JSON and attached when PLAYLIST_LOADED
     * arrives, while a fixed one is built from resource arrays and attached at once. If the
     * manager is already busy, only the flags and refresh indicator are restored and the broadcast
     * is awaited.
     */
    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        broadcastManager =
                LocalBroadcastManager.getInstance(this);

        setToolbarTitle(R.string.Podcast_1620301735_bc1c0bb102_activity_title);

        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        // Row changes do not alter the list's size, so the RecyclerView can skip a full relayout
        // when adapter contents change.
        recyclerView.setHasFixedSize(true);

        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        // -1 means not yet set; the value is looked up only once per instance.
        if (defaultShareTitleId == -1)
            defaultShareTitleId = ResourceHelper.getThemeColor(this);

        boolean showingTrackInformation;

        if (savedInstanceState != null)
        {
            // A local copy is used so a restored info request can count as showing info below
            // without changing the showingTrackInfo field.
            showingTrackInformation = savedInstanceState.getBoolean("ShowingTrackInfo");
            this.showingTrackInfo = showingTrackInformation;

            lastHtml = savedInstanceState.getString("LastBad7Html");

            trackInfoItem = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");

            // A restored trackInfoItem means an info fetch was running when the activity was torn
            // down.
            if (trackInfoItem != null)
                showingTrackInformation = true;

            this.trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            this.trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            this.trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            this.trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            this.trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            this.trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            this.trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
            this.statusText = savedInstanceState.getString("StatusText");

            // A saved status message is put back into the title view at once.
            if (statusText != null)
                setStatusText(statusText);

            progressPending = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            refreshNeeded = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }

        else
        {
            showingTrackInformation = false;
        }

        Intent intent = getIntent();

        if (intent != null)
        {
            // -1 means no autoplay request. A track index here is played when the audio service
            // connects or when setupAdapter runs, whichever comes first with the service bound.
            autoPlayTrack = intent.getIntExtra(AUTO_PLAY_TRACK_ID, -1);
            intent.getBooleanExtra(FROM_NOTIFICATION_ID, false);
        }

        autoPlayPending = false;

        // A load or expansion already running is left alone rather than starting a second request
        // for the same list.
        if (!Podcast_1620301735_bc1c0bb102_PlaylistManager.isLoadingOrExpanding(this))
        {
            playlistExpandable =
                    Playlist.isExpandable(
                            this,
                            R.array.Podcast_1620301735_bc1c0bb102_track_types,
                            R.array.Podcast_1620301735_bc1c0bb102_track_files
                    );

            if (playlistExpandable)
            {
                refreshNeeded = true;
                // The maximum age is one day on a normal start and 0 when track info was being
                // shown before recreation. For example a fresh launch passes
                // DateUtils.DAY_IN_MILLIS, 86,400,000 ms.
                loadPlaylist((!showingTrackInfo && !showingTrackInformation) ? DateUtils.DAY_IN_MILLIS : 0L);
            }

            else
            {
                // A fixed list is built from four resource arrays (files, titles, descriptions,
                // types) under a fixed key, so the adapter can be attached right away.
                Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
                builder.key = "Podcast_1620301735_bc1c0bb102/podcast_playlist_29";

                Playlist.PlaylistBuilder resourceBuilder = builder.withResources(
                        this,
                        R.array.Podcast_1620301735_bc1c0bb102_track_files,
                        R.array.Podcast_1620301735_bc1c0bb102_track_titles,
                        R.array.Podcast_1620301735_bc1c0bb102_track_descriptions,
                        R.array.Podcast_1620301735_bc1c0bb102_track_types
                );

                // expandPlaylist gives the manager a list with the same key and mode settings.
                resourceBuilder.expandMode = Playlist.ExpandMode.MANUAL;
                resourceBuilder.shuffleMode = getShuffleMode();
                resourceBuilder.repeatMode = Playlist.RepeatMode.OFF;
                resourceBuilder.itemClassName = "com.LanmeRo.Best.Podcast_1620301735_bc1c0bb102_Episode";
                playlist = resourceBuilder.build();

                setupAdapter();
            }
        }

        else
        {
            // Only a fresh start computes the flags here; after recreation the values read from
            // the bundle are kept.
            if (savedInstanceState == null)
            {
                refreshNeeded = playlistExpandable =
                        Playlist.isExpandable(
                                this,
                                R.array.Podcast_1620301735_bc1c0bb102_track_types,
                                R.array.Podcast_1620301735_bc1c0bb102_track_files
                        );
            }

            // If an expansion is still running, the refresh indicator is asked for again; with no
            // menu yet this only sets progressPending.
            if (Podcast_1620301735_bc1c0bb102_PlaylistManager.isExpanding(this))
                showRefreshAction();
        }

        // Makes the hardware volume keys adjust the music stream while this screen is showing.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        AdManager.loadBanner(this, (LinearLayout) findViewById(R.id.contentAdLayout));

        WindowManager wm = (WindowManager) getSystemService(WINDOW_SERVICE);
        Display display = wm.getDefaultDisplay();

        // Rotation is recorded only when a default display is available; otherwise displayRotation
        // stays -1.
        if (display != null)
            displayRotation = display.getRotation();
    }

    /**
     * Id of the progress dialog shown while track info loads; the detail dialog uses the literal
     * id 2.
     */
    static final int TRACK_INFO_DIALOG_ID = 3;

    /**
     * Creates the two managed dialogs. Id 2 inflates the detail layout into infoView, and both its
     * OK button and a cancel clear showingTrackInfo. Id 3 is an indeterminate progress dialog
     * whose cancel stops the info task. Any other id goes to the superclass.
     */
    @Override
    protected Dialog onCreateDialog(int id)
    {
        Dialog result = null;

        switch (id)
        {
            case 2:
            {
                LayoutInflater inflater = LayoutInflater.from(this);

                infoView = inflater.inflate(
                        R.layout.audio_track_info,
                        null
                );

                result =
                        new AlertDialog.Builder(this)
                                .setCancelable(true)
                                .setView(infoView)
                                .setPositiveButton(android.R.string.ok,
                                        new DialogInterface.OnClickListener()
                                        {
                                            @Override
                                            public void onClick(DialogInterface dialog, int which)
                                            {
                                                showingTrackInfo = false;
                                            }
                                        }
                                )
                                .setOnCancelListener(
                                        new DialogInterface.OnCancelListener()
                                        {
                                            @Override
                                            public void onCancel(DialogInterface dialog)
                                            {
                                                showingTrackInfo = false;
                                            }
                                        }
                                )
                                .create();

                break;
            }

            case TRACK_INFO_DIALOG_ID:
            {
                ProgressDialog dialog = new ProgressDialog(this);
                result = dialog;
                dialog.setMessage(getString(R.string.getting_track_info));
                dialog.setIndeterminate(true);

                dialog.setOnCancelListener(
                        new DialogInterface.OnCancelListener()
                        {
                            @Override
                            public void onCancel(DialogInterface dialog)
                            {
                                // Only acts while a task runs. removeDialog drops the managed
                                // instance, so the next showDialog(3) creates a new one.
                                if (infoLoadTask != null)
                                {
                                    infoLoadTask.cancel(true);
                                    infoLoadTask = null;
                                    trackInfoItem = null;
                                    removeDialog(Podcast_1620301735_bc1c0bb102.TRACK_INFO_DIALOG_ID);
                                }
                            }
                        }
                );

                break;
            }

            default:
            {
                result = super.onCreateDialog(id);
                break;
            }
        }

        return result;
    }

    /**
     * Inflates the options menu, pins share as an always-visible action with its icon or removes
     * it, and keeps the refresh item only when refreshNeeded. A refresh started before the menu
     * existed is replayed through progressPending. The base class overload receives the inflater
     * and true.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu)
    {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.podcast_list_options_menu, menu);

        if (shareMenuEnabled)
        {
            MenuItem item = menu.findItem(R.id.share);

            if (item != null)
            {
                item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);

                if (item != null)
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

        if (refreshNeeded)
        {
            // Keeping the item lets showRefreshAction and hideRefreshAction expand and collapse
            // its action view later.
            refreshItem = menu.findItem(R.id.refresh);

            if (progressPending)
                showRefreshAction();
        }

        else
        {
            refreshItem = null;
            menu.removeItem(R.id.refresh);
        }

        return super.onCreateOptionsMenu(inflater, menu, true);
    }

    /**
     * The banner is loaded again after a delayed ad load, into the same layout onCreate uses.
     */
    @Override
    public void onDelayedAdLoad()
    {
        super.onDelayedAdLoad();
        AdManager.loadBanner(this, (LinearLayout) findViewById(R.id.contentAdLayout));
    }

    /**
     * Cancels any info task so its results do not open dialogs for a destroyed activity, and
     * clears the info item and service reference.
     */
    @Override
    public void onDestroy()
    {
        if (infoLoadTask != null)
        {
            infoLoadTask.cancel(true);
            infoLoadTask = null;
        }

        trackInfoItem = null;
        audioService = null;
        super.onDestroy();
    }

    /**
     * True only for a non-null URI different from lastHtml. A null URI counts as unchanged; a URI
     * equal to the last failed stream returns false, which skips the lookup.
     */
    private boolean differsFromLastHtml(String html)
    {
        boolean differs = (html != null) && !html.equals(lastHtml);
        return differs;
    }

    /**
     * OK and Cancel share one listener, which tells them apart by its which argument; a back press
     * or outside touch goes to cancelListener.
     */
    private void showPermissionDialog(String message, DialogInterface.OnClickListener clickListener, DialogInterface.OnCancelListener cancelListener)
    {
        new AlertDialog.Builder(this)
                .setMessage(message)
                .setPositiveButton(android.R.string.ok, clickListener)
                .setNegativeButton(android.R.string.cancel, clickListener)
                .setOnCancelListener(cancelListener)
                .create()
                .show();
    }

    /**
     * Checks the file on disk, not only the cache record: the service must exist, the name must be
     * non-empty, and the path from getFilePath must exist. The cache status task uses it to match
     * records to storage.
     */
    private boolean isCachedFileAvailable(AudioCacheService cacheService, String fileName)
    {
        return (cacheService != null) &&
                (fileName != null) &&
                (fileName.length() > 0) &&
                new File(cacheService.getFilePath(fileName)).exists();
    }

    /**
     * Stores the pending action and explains why write-settings access is needed. OK opens the
     * system write-settings screen for this package with request code 50, and the answer comes
     * back through onActivityResult. Cancel or dismissal clears the pending action.
     */
    private void requestWriteSettingsPermission(int requestCode, int trackIndex)
    {
        pendingRequestCode = requestCode;
        pendingTrackIndex = trackIndex;

        showPermissionDialog(
                getString(R.string.write_settings_permission_request),
                new DialogInterface.OnClickListener()
                {
                    @Override
                    public void onClick(DialogInterface dialog, int which)
                    {
                        switch (which)
                        {
                            case DialogInterface.BUTTON_POSITIVE:
                            {
                                Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                                // A "package:" URI opens the settings screen for this one package
                                // instead of the full app list.
                                Uri uri = Uri.parse("package:com.LanmeRo.Best");
                                intent.setData(uri);

                                startActivityForResult(intent, WRITE_SETTINGS_PERMISSIONS_REQUEST);
                                break;
                            }

                            case DialogInterface.BUTTON_NEGATIVE:
                            default:
                            {
                                pendingRequestCode = -1;
                                pendingTrackIndex = -1;
                                break;
                            }
                        }
                    }
                },
                new DialogInterface.OnCancelListener()
                {
                    @Override
                    public void onCancel(DialogInterface dialog)
                    {
                        pendingRequestCode = -1;
                        pendingTrackIndex = -1;
                    }
                }
        );
    }

    /**
     * Reconciles a newly loaded playlist with the one the audio service already holds. A service
     * playlist that is not isSameAs the new one leaves everything untouched. If it is the same
     * list as another instance, the new one takes over the service's position; the new list then
     * gets the service's playback state and is installed in the service. With no service playlist
     * the new list is installed directly.
     */
    private void setExistingPlaylist(Playlist currentPlaylist)
    {
        if ((audioService != null) && (currentPlaylist != null))
        {
            Playlist servicePlaylist = audioService.getPlaylist();

            if (servicePlaylist != null)
            {
                Playlist.prepare();

                if (servicePlaylist != currentPlaylist)
                {
                    if (!servicePlaylist.isSameAs(currentPlaylist))
                        return;

                    int index = servicePlaylist.getCurrentIndex();

                    // The service's index is trusted only if valid and still pointing at the
                    // service's current item. For example, if an episode was inserted at the top,
                    // index 3 now names a different item, and the lookup below finds the playing
                    // episode at index 4.
                    if (!servicePlaylist.isValidIndex(index) || !AudioItem.areSame(servicePlaylist.getItem(index), audioService.getCurrentItem()))
                    {
                        AudioItem item = audioService.getCurrentItem();

                        if (item != null)
                        {
                            index = currentPlaylist.indexOf(item);

                            // Lookup by item first, then by URI when no equal item is found.
                            if (index == -1)
                                index = currentPlaylist.indexOfUri(item.uri);
                        }

                        else
                        {
                            // With no current item in the service, the index becomes -1.
                            index = -1;
                        }
                    }

                    // A -1 or otherwise invalid index leaves the new list's current index
                    // unchanged.
                    if (currentPlaylist.isValidIndex(index))
                        currentPlaylist.setCurrentIndex(index);
                }

                currentPlaylist.playbackState = audioService.getState();
            }

            audioService.setPlaylist(currentPlaylist);
            audioService.playerType = 2;
        }
    }

    /**
     * Stores the text for saving and shows it in the track title view, looking the view up again
     * when needed because onStop and playTrack clear the field.
     */
    private void setStatusText(String statusText)
    {
        this.statusText = statusText;

        if (titleView == null)
            titleView = (TextView) findViewById(R.id.track_title);

        if (titleView != null)
            titleView.setText(statusText);
    }

    /**
     * Makes trackIndex current, then, if the adapter has that item and the service is bound,
     * installs the playlist, sends PLAY with the index and any saved position, and binds if not
     * yet bound. Without a bound service only the current index changes.
     */
    private void playTrack(int trackIndex)
    {
        if (playlist != null)
            playlist.setCurrentIndex(trackIndex);

        EpisodeListAdapter adapter = (EpisodeListAdapter) recyclerView.getAdapter();
        AudioItem item = null;

        if (adapter != null)
            item = adapter.getItem(trackIndex);

        if ((item != null) && (audioService != null))
        {
            audioService.setPlaylist(playlist);
            audioService.playerType = 2;
            audioService.setActive(true);

            Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
            intent.putExtra("com.LanmeRo.Best.extra.TRACK_INDEX", trackIndex);

            if (cacheService != null)
            {
                // A saved position of 0 or more is sent as SEEK_TO so playback resumes where it
                // stopped; a negative value adds no extra.
                int savedPosition = cacheService.getProgress(item.uri);

                if (savedPosition >= 0)
                    intent.putExtra("com.LanmeRo.Best.extra.SEEK_TO", savedPosition);
            }

            startService(intent);

            // Cleared so setStatusText looks the title view up again afterwards.
            titleView = null;

            // Binds with the play intent only when not yet bound; audioBinding marks the request
            // so onStop releases it.
            if (!audioBound)
            {
                audioBinding = true;
                bindService(intent, audioConnection, Context.BIND_AUTO_CREATE);
            }
        }
    }

    /**
     * Applies the repeat mode to the service and the playlist, stores its name under REPEAT_MODE
     * in the shared preferences file, and shows the message in one reused toast whose text is
     * replaced, so quick repeated taps update one toast. A null or empty message, as sent from the
     * options menu, shows nothing.
     */
    private void setRepeatMode(final Playlist.RepeatMode repeatMode, String message)
    {
        if (audioService != null)
            audioService.setRepeatMode(repeatMode);

        if (playlist != null)
            playlist.repeatMode = repeatMode;

        SharedPreferences preferences = getSharedPreferences(SHARED_PREFS_NAME, MODE_PRIVATE);

        if (preferences != null)
        {
            SharedPreferences.Editor editor = preferences.edit();

            if (editor != null)
            {
                // The mode is stored by enum name, and commit writes it synchronously before
                // returning.
                editor.putString(SHARED_PREF_REPEAT_MODE, repeatMode.name());
                editor.commit();
            }
        }

        if ((message != null) && (message.length() > 0))
        {
            if ((message != null) && (message.length() > 0))
            {
                if (toast == null)
                    toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);

                if (toast != null)
                {
                    toast.setText(message);
                    toast.show();
                }
            }
        }
    }

    /**
     * Checks conditions in order: external storage mounted, a playlist, a valid item, not a live
     * stream, and for TYPE_RINGTONE a phone radio. Then it hands the item, the playlist folder and
     * the type to SetRingtoneService. Each failed check shows a toast naming the cause, and
     * notification and alarm sounds skip the telephony check.
     */
    private void setAsRingtone(int trackIndex, int type)
    {
        if (isExternalStorageMounted())
        {
            if (playlist != null)
            {
                AudioItem item = null;

                if (playlist.isValidIndex(trackIndex))
                    item = playlist.getItem(trackIndex);

                if (item != null)
                {
                    if (item.type.isLiveStream())
                    {
                        Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getRingtoneTypeName(type)), Toast.LENGTH_LONG).show();
                    }

                    else if ((hasTelephony()) || (type != RingtoneManager.TYPE_RINGTONE))
                    {
                        Intent intent = new Intent(this, SetRingtoneService.class);
                        intent.putExtra("com.LanmeRo.Best.SetRingtoneService.AUDIO_ITEM", item);
                        intent.putExtra("com.LanmeRo.Best.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                        intent.putExtra("com.LanmeRo.Best.SetRingtoneService.RINGTONE_TYPE", type);
                        startService(intent);
                    }

                    else
                    {
                        Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                    }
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
        }

        else
        {
            Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getRingtoneTypeName(type)), Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Maps a RingtoneManager type to its display name for the toasts. Any type other than
     * ringtone, notification or alarm throws IllegalArgumentException, so callers must pass one of
     * those three.
     */
    private String getRingtoneTypeName(int type)
    {
        String result = "";
        int resId = -1;

        switch (type)
        {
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

        result = getString(resId);
        return result;
    }

    /**
     * Lowercases "Podcast" and appends "_event", giving "podcast_event".
     */
    private static String getAnalyticsEventName()
    {
        String result = "Podcast".toLowerCase() + "_event";
        return result;
    }

    /**
     * Asks the playlist manager to expand the list from the four resource arrays and save the
     * result to the JSON file. The reply is a PLAYLIST_EXPANDED or ERROR broadcast, and the
     * refresh indicator shows until then.
     */
    private void expandPlaylist()
    {
        Intent expandIntent = new Intent(
                "com.LanmeRo.Best.Podcast_1620301735_bc1c0bb102.PlaylistManager.action.EXPAND",
                null,
                getApplicationContext(),
                Podcast_1620301735_bc1c0bb102_PlaylistManager.class
        );

        Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
        builder.key = "Podcast_1620301735_bc1c0bb102/podcast_playlist_29";
        builder.expandMode = Playlist.ExpandMode.MANUAL;
        builder.shuffleMode = getShuffleMode();
        builder.repeatMode = Playlist.RepeatMode.OFF;
        builder.itemClassName = "com.LanmeRo.Best.Podcast_1620301735_bc1c0bb102_Episode";

        // A new list with this key and the same mode settings is placed in the manager's
        // current-playlist slot before the expand request is sent.
        Podcast_1620301735_bc1c0bb102_PlaylistManager.setCurrentPlaylist(builder.build());

        expandIntent.putExtra(
                "com.LanmeRo.Best.PlaylistManager.extra.FILES_RES_ID",
                R.array.Podcast_1620301735_bc1c0bb102_track_files
        );

        expandIntent.putExtra(
                "com.LanmeRo.Best.PlaylistManager.extra.TITLES_RES_ID",
                R.array.Podcast_1620301735_bc1c0bb102_track_titles
        );

        expandIntent.putExtra(
                "com.LanmeRo.Best.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
                R.array.Podcast_1620301735_bc1c0bb102_track_descriptions
        );

        expandIntent.putExtra(
                "com.LanmeRo.Best.PlaylistManager.extra.TRACK_TYPES_RES_ID",
                R.array.Podcast_1620301735_bc1c0bb102_track_types
        );

        expandIntent.putExtra(
                "com.LanmeRo.Best.PlaylistManager.extra.FILENAME",
                "Podcast_1620301735_bc1c0bb102_playlist.json"
        );

        expandIntent.putExtra(
                "com.LanmeRo.Best.PlaylistManager.extra.SAVE_AFTER_EXPANDING",
                true
        );

        startService(expandIntent);
        showRefreshAction();
    }

    /**
     * Attaches a new EpisodeListAdapter the first time, otherwise gives the existing one the
     * current playlist and cache. It then restores the saved scroll position and, once both the
     * playlist and service exist, performs a pending autoplay.
     */
    private void setupAdapter()
    {
        if (recyclerView == null)
            return;

        if (recyclerView.getAdapter() == null)
        {
            recyclerView.setAdapter(new EpisodeListAdapter(this, this, this, playlist, cacheService, R.layout.podcast_list_row_podcast_1620301735_bc1c0bb102));
        }

        else
        {
            EpisodeListAdapter episodeListAdapter = (EpisodeListAdapter) recyclerView.getAdapter();

            if (episodeListAdapter != null)
            {
                episodeListAdapter.setPlaylist(playlist);

                if (cacheService != null)
                    episodeListAdapter.setCache(cacheService);
            }
        }

        restoreScrollPosition();

        if ((playlist != null) && (audioService != null))
        {
            if (autoPlayTrack >= 0)
            {
                boolean playlistInUse = playlist.isSameAs(audioService.getPlaylist());

                // A requested track is played only when the service is preparing, or paused on
                // another playlist; a service already playing something is not interrupted.
                if (audioService.isPreparing() ||
                        (audioService.isPaused() && !playlistInUse)
                   )
                {
                    playTrack(autoPlayTrack);
                }

                // The request is consumed whether or not it was played, so it runs at most once.
                autoPlayTrack = -1;
            }

            else if (autoPlayPending)
            {
                boolean playlistInUse = playlist.isSameAs(audioService.getPlaylist());

                if (audioService.isPreparing() ||
                        (audioService.isPaused() && !playlistInUse)
                   )
                {
                    playTrack(0);
                }
            }

            else
                return;

            // Reached only after one of the two autoplay branches; with no request the method
            // returns above.
            autoPlayPending = false;
        }
    }

    private Playlist.ShuffleMode getShuffleMode()
    {
        Playlist.ShuffleMode result = Playlist.ShuffleMode.SEQUENTIAL;

        if (result == null)
        {
            if (playlist != null)
                result = playlist.shuffleMode;

            else if (audioService != null)
                result = audioService.getShuffleMode();

            else
                result = Playlist.ShuffleMode.SEQUENTIAL;
        }

        return result;
    }

    /**
     * Scrolls to the row saved by saveListPosition in this activity's private preferences, or row
     * 0 when nothing is stored.
     */
    private void restoreScrollPosition()
    {
        SharedPreferences preferences = getPreferences(Context.MODE_PRIVATE);

        if (preferences != null)
        {
            int index = preferences.getInt(PLAYER_LIST_INDEX_KEY, 0);

            if (layoutManager != null)
                layoutManager.scrollToPosition(index);
        }
    }

    /**
     * -1 until onCreate reads the display's rotation.
     */
    private int displayRotation = -1;

    /**
     * The view is looked up on first use and kept afterwards.
     */
    private void setCurrentTimeText(String text)
    {
        if (currentTimeView == null)
            currentTimeView = (TextView) findViewById(R.id.time_current);

        if (currentTimeView != null)
            currentTimeView.setText(text);
    }

    /**
     * Saves the first completely visible row, plus the playlist's playback state name and current
     * index, into this activity's own preferences. onPause calls it, and so does a refresh before
     * expanding, so the list reopens at the same place.
     */
    private void saveListPosition()
    {
        int firstVisibleIndex = 0;

        if (layoutManager != null)
        {
            firstVisibleIndex = layoutManager.findFirstCompletelyVisibleItemPosition();

            // No fully visible row gives -1, which is stored as 0.
            if (firstVisibleIndex == -1)
                firstVisibleIndex = 0;

            SharedPreferences preferences = getPreferences(Context.MODE_PRIVATE);

            if (preferences != null)
            {
                SharedPreferences.Editor editor = preferences.edit();

                if (editor != null)
                {
                    editor.putInt(PLAYER_LIST_INDEX_KEY, firstVisibleIndex);

                    if (playlist != null)
                    {
                        editor.putString(PLAYER_STATE_KEY, playlist.playbackState.name());
                        editor.putInt(PLAYER_TRACK_ID_KEY, playlist.getCurrentIndex());
                    }

                    editor.commit();
                }
            }
        }
    }

    /**
     * True when both exist and the service holds a list isSameAs this one; it says nothing about
     * whether anything is actually playing.
     */
    private boolean isPlayingCurrentPlaylist()
    {
        boolean result =
                (audioService != null) &&
                        (playlist != null) &&
                        playlist.isSameAs(audioService.getPlaylist());

        return result;
    }

    /**
     * Before Android 6.0 (M) write-settings access is granted at install, so only newer versions
     * check Settings.System.canWrite.
     */
    private boolean canWriteSettings()
    {
        boolean canChange = android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.M ?
                Settings.System.canWrite(this) : true;
        return canChange;
    }

    /**
     * Starts a new reconciliation pass; called on each service connection and after a cache file
     * loads. onStop cancels the task held in the field.
     */
    private void startCacheStatusTask()
    {
        cacheStatusTask = new CacheStatusTask();

        if (cacheStatusTask != null)
            cacheStatusTask.execute(new Void[0]);
    }

    /**
     * A telephony manager reporting PHONE_TYPE_NONE, as on a Wi-Fi-only tablet, means no
     * telephony; if no manager is returned the device is assumed to have it.
     */
    private boolean hasTelephony()
    {
        TelephonyManager manager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        boolean result = true;

        if (manager != null)
            result = (manager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE);

        return result;
    }

    /**
     * Only MEDIA_MOUNTED counts; a read-only mount returns false, since the ringtone path needs to
     * write.
     */
    private static boolean isExternalStorageMounted()
    {
        String state = Environment.getExternalStorageState();
        boolean result = Environment.MEDIA_MOUNTED.equals(state);
        return result;
    }

    /**
     * Expands the refresh item's action view if the menu exists; otherwise records progressPending
     * so onCreateOptionsMenu applies it when it finds the item.
     */
    private void showRefreshAction()
    {
        boolean pending = true;

        if (refreshItem != null)
        {
            MenuItemCompat.expandActionView(refreshItem);
            pending = false;
        }

        progressPending = pending;
    }

    /**
     * Collapses the indicator if present and always clears the pending request, so a later menu
     * build does not show it.
     */
    private void hideRefreshAction()
    {
        if (refreshItem != null)
            MenuItemCompat.collapseActionView(refreshItem);

        progressPending = false;
    }

    /**
     * Places the current playlist in the manager's current-playlist slot, then asks the manager to
     * write it to the JSON file.
     */
    private void savePlaylist()
    {
        Intent intent = new Intent("com.LanmeRo.Best.Podcast_1620301735_bc1c0bb102.PlaylistManager.action.SAVE", null, this, Podcast_1620301735_bc1c0bb102_PlaylistManager.class);
        intent.putExtra("com.LanmeRo.Best.PlaylistManager.extra.FILENAME", "Podcast_1620301735_bc1c0bb102_playlist.json");
        Podcast_1620301735_bc1c0bb102_PlaylistManager.setCurrentPlaylist(playlist);
        startService(intent);
    }

    /**
     * Refresh saves the list position and starts an expansion. Share builds text from the
     * service's now-playing text and URI when the service is active, else from the playlist's
     * current item, and falls back to the app name. Other items handle stop, jump to the current
     * track, repeat modes and preferences. Items not handled here, or handled with opened still
     * false, go to the superclass.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        boolean opened = false;

        switch (item.getItemId())
        {
            case R.id.refresh:
            {
                saveListPosition();
                expandPlaylist();

                getAnalyticsEventName();
                getActivityTitleForAnalytics();
                opened = true;

                break;
            }

            default:
            {
                if (item.getItemId() == R.id.share)
                {
                    String shareText = "";
                    String shareTitle = "";

                    if ((audioService != null) && audioService.isActive())
                    {
                        shareTitle = audioService.getNowPlayingText();

                        // The no_track placeholder text is not shared; only a real now-playing
                        // text is used.
                        if ((shareTitle != null) &&
                                (shareTitle.length() > 0) &&
                                !shareTitle.equals(getString(R.string.no_track))
                                )
                            shareText = getString(R.string.listening_to, shareTitle);

                        AudioItem currentItem = audioService.getCurrentItem();

                        if (currentItem != null)
                        {
                            // The space is added only when text exists, so a share with no title
                            // is just the URI.
                            if (shareText.length() > 0)
                                shareText += " ";

                            shareText += currentItem.uri;
                        }
                    }

                    else if ((playlist != null) && (playlist.getCurrentIndex() != -1))
                    {
                        AudioItem currentItem = playlist.getCurrentItem();
                        shareText = buildTrackDescription(currentItem);
                    }

                    if (shareText.length() == 0)
                    {
                        shareTitle = ResourceHelper.getAppName(
                                this,
                                defaultShareTitleId
                        );

                        shareText =
                                getString(
                                        R.string.listening_to,
                                        shareTitle
                                );
                    }

                    Intent intent = new Intent(Intent.ACTION_SEND);
                    intent.setType("text/plain");
                    intent.putExtra(Intent.EXTRA_TEXT, shareText);

                    startActivity(intent);
                    opened = true;
                }

                else if (item.getItemId() == R.id.stop)
                {
                    if (audioService != null)
                    {
                        Intent intent =
                                new Intent(audioService.getStopAction(), null, this, audioService.getClass());

                        startService(intent);
                    }

                    opened = true;
                }

                else if (item.getItemId() == R.id.goto_current_track)
                {
                    boolean found = false;

                    if ((playlist != null) && (audioService != null))
                    {
                        // Jumping to the current track needs the service on this playlist and a
                        // current index other than -1; otherwise the toast below is shown.
                        boolean playlistInUse = playlist.isSameAs(audioService.getPlaylist());
                        int index = playlist.getCurrentIndex();

                        if (playlistInUse && (index != -1))
                        {
                            found = true;
                            Intent intent = new Intent(this, Podcast_1620301735_bc1c0bb102_Episode.class);

                            intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                            intent.putExtra("TRACK_INDEX", index);
                            Podcast_1620301735_bc1c0bb102_PlaylistManager.setCurrentPlaylist(playlist);
                            opened = true;
                            startActivity(intent);
                        }
                    }

                    if (!found)
                    {
                        Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                        opened = true;
                    }
                }

                else if (item.getItemId() == R.id.repeat_mode_off)
                {
                    // Repeat items need a playlist and pass a null message, so choosing from the
                    // menu shows no toast.
                    if (playlist != null)
                    {
                        setRepeatMode(Playlist.RepeatMode.OFF, null);
                        opened = true;
                    }
                }

                else if (item.getItemId() == R.id.repeat_mode_single)
                {
                    if (playlist != null)
                    {
                        setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                        opened = true;
                    }
                }

                else if (item.getItemId() == R.id.repeat_mode_all)
                {
                    if (playlist != null)
                    {
                        setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                        opened = true;
                    }
                }

                else if (item.getItemId() == R.id.shuffle_mode_off)
                {
                    Playlist.ShuffleMode shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
                }

                else if (item.getItemId() == R.id.shuffle_mode_on)
                {
                    Playlist.ShuffleMode shuffleMode = Playlist.ShuffleMode.SHUFFLE;
                }

                else if (item.getItemId() == R.id.preferences)
                {
                    Intent intent = new Intent(this, PodcastPreferences.class);
                    opened = true;
                    startActivity(intent);
                }

                break;
            }
        }

        // opened short-circuits the call, so handled items never reach the superclass.
        return opened || super.onOptionsItemSelected(item);
    }

    /**
     * The list position is saved each time the activity leaves the foreground, before it may be
     * stopped or destroyed.
     */
    @Override
    public void onPause()
    {
        super.onPause();
        saveListPosition();
        configChanging = false;
    }

    /**
     * Runs on every showDialog. For the detail dialog it copies the track-info strings into the
     * views, hiding each heading, divider and value trio whose value is empty. For the progress
     * dialog it starts the info task for trackInfoItem: a stream lookup for live streams, an asset
     * reader for packaged files, or a remote reader otherwise, each ending in showTrackInfoDialog.
     * With no item the progress dialog is removed.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog)
    {
        super.onPrepareDialog(id, dialog);

        switch (id)
        {
            case 2:
            {
                // The views are filled only while showingTrackInfo is set and the layout has been
                // inflated.
                if (showingTrackInfo && (infoView != null))
                {
                    View headingView = null;

                    TextView titleTextView = (TextView) infoView.findViewById(R.id.title_text);

                    if (titleTextView != null)
                    {
                        // A missing title shows the track_has_no_title text instead of a blank
                        // line.
                        String titleText =
                                ((trackInfoTitle != null) && (trackInfoTitle.length() > 0)) ?
                                        trackInfoTitle :
                                        getString(R.string.track_has_no_title);

                        titleTextView.setText(titleText);
                    }

                    headingView = infoView.findViewById(R.id.artist_heading);
                    View lineView = infoView.findViewById(R.id.artist_line);
                    TextView textView = (TextView) infoView.findViewById(R.id.artist_text);

                    // Each optional field shows or hides its heading, divider and value together.
                    // GONE rather than INVISIBLE lets hidden rows take no space, so the visible
                    // fields close up.
                    if ((trackInfoArtist != null) && (trackInfoArtist.length() > 0))
                    {
                        if (headingView != null)
                            headingView.setVisibility(View.VISIBLE);

                        if (lineView != null)
                            lineView.setVisibility(View.VISIBLE);

                        if (textView != null)
                        {
                            textView.setText(trackInfoArtist);
                            textView.setVisibility(View.VISIBLE);
                        }
                    }

                    else
                    {
                        if (headingView != null)
                            headingView.setVisibility(View.GONE);

                        if (lineView != null)
                            lineView.setVisibility(View.GONE);

                        if (textView != null)
                            textView.setVisibility(View.GONE);
                    }

                    headingView = infoView.findViewById(R.id.album_heading);
                    lineView = infoView.findViewById(R.id.album_line);
                    textView = (TextView) infoView.findViewById(R.id.album_text);

                    if ((trackInfoAlbum != null) && (trackInfoAlbum.length() > 0))
                    {
                        if (headingView != null)
                            headingView.setVisibility(View.VISIBLE);

                        if (lineView != null)
                            lineView.setVisibility(View.VISIBLE);

                        if (textView != null)
                        {
                            textView.setText(trackInfoAlbum);
                            textView.setVisibility(View.VISIBLE);
                        }
                    }

                    else
                    {
                        if (headingView != null)
                            headingView.setVisibility(View.GONE);

                        if (lineView != null)
                            lineView.setVisibility(View.GONE);

                        if (textView != null)
                            textView.setVisibility(View.GONE);
                    }

                    headingView = infoView.findViewById(R.id.year_heading);
                    lineView = infoView.findViewById(R.id.year_line);
                    textView = (TextView) infoView.findViewById(R.id.year_text);

                    if ((trackInfoYear != null) && (trackInfoYear.length() > 0))
                    {
                        if (headingView != null)
                            headingView.setVisibility(View.VISIBLE);

                        if (lineView != null)
                            lineView.setVisibility(View.VISIBLE);

                        if (textView != null)
                        {
                            textView.setText(trackInfoYear);
                            textView.setVisibility(View.VISIBLE);
                        }
                    }

                    else
                    {
                        if (headingView != null)
                            headingView.setVisibility(View.GONE);

                        if (lineView != null)
                            lineView.setVisibility(View.GONE);

                        if (textView != null)
                            textView.setVisibility(View.GONE);
                    }

                    headingView = infoView.findViewById(R.id.shoutcast_heading);
                    lineView = infoView.findViewById(R.id.shoutcast_line);
                    textView = (TextView) infoView.findViewById(R.id.shoutcast_text);

                    if ((trackInfoShoutcast != null) && (trackInfoShoutcast.length() > 0))
                    {
                        if (headingView != null)
                            headingView.setVisibility(View.VISIBLE);

                        if (lineView != null)
                            lineView.setVisibility(View.VISIBLE);

                        if (textView != null)
                        {
                            textView.setText(trackInfoShoutcast);
                            textView.setVisibility(View.VISIBLE);
                        }
                    }

                    else
                    {
                        if (headingView != null)
                            headingView.setVisibility(View.GONE);

                        if (lineView != null)
                            lineView.setVisibility(View.GONE);

                        if (textView != null)
                            textView.setVisibility(View.GONE);
                    }

                    headingView = infoView.findViewById(R.id.description_heading);
                    lineView = infoView.findViewById(R.id.description_line);
                    textView = (TextView) infoView.findViewById(R.id.description_text);

                    if ((trackInfoDescription != null) && (trackInfoDescription.length() > 0))
                    {
                        if (headingView != null)
                            headingView.setVisibility(View.VISIBLE);

                        if (lineView != null)
                            lineView.setVisibility(View.VISIBLE);

                        if (textView != null)
                        {
                            textView.setText(trackInfoDescription);
                            textView.setVisibility(View.VISIBLE);

                            ScrollView scrollView =
                                    (ScrollView) infoView.findViewById(R.id.scrollview);

                            if (scrollView != null)
                            {
                                final ScrollView finalScrollView = scrollView;

                                // The scroll is posted so it runs after layout has measured the
                                // new description; scrolling before layout would have no content
                                // height to move within.
                                scrollView.post(
                                        new Runnable()
                                        {
                                            @Override
                                            public void run()
                                            {
                                                finalScrollView.scrollTo(0, trackInfoScrollY);
                                            }
                                        }
                                );
                            }
                        }
                    }

                    else
                    {
                        if (headingView != null)
                            headingView.setVisibility(View.GONE);

                        if (lineView != null)
                            lineView.setVisibility(View.GONE);

                        if (textView != null)
                            textView.setVisibility(View.GONE);
                    }
                }

                break;
            }

            case TRACK_INFO_DIALOG_ID:
            {
                // A final copy lets the callbacks below use the item after trackInfoItem is
                // cleared.
                final AudioItem item = trackInfoItem;

                if (item != null)
                {
                    if (item.type.isLiveStream())
                    {
                        // A live stream whose URI equals lastHtml skips the lookup and shows empty
                        // station info at once.
                        if (differsFromLastHtml(item.uri))
                        {
                            this.trackInfoItem = item;

                            StreamInfoTask streamTask = new StreamInfoTask(
                                    new StreamInfoTask.DownloadListener()
                                    {
                                        @Override
                                        public void onStationInfo(StationInfo info)
                                        {
                                            showTrackInfoDialog(item, info);
                                        }

                                        @Override
                                        public void onError(String url, int code)
                                        {
                                            // Codes -3 and -1: the stream has no usable status page.
                                            if (code == -3 || code == -1)
                                                lastHtml = url;
                                        }
                                    }
                            );

                            // Held so the progress dialog's cancel and onDestroy can stop it.
                            infoLoadTask = streamTask;
                            streamTask.execute(new String[]{item.uri});
                        }

                        else
                            showTrackInfoDialog(item, StationInfo.empty());
                    }

                    else
                    {
                        trackInfoItem = item;

                        final TrackInfoCallback callback =
                                new TrackInfoCallback()
                                {
                                    @Override
                                    public void onTrackInfo(TrackInfo info)
                                    {
                                        showTrackInfoDialog(item, info);
                                    }
                                };

                        // Assets are opened relative to the playlist folder when that is
                        // non-empty; for example folder "eps" and URI "a.mp3" open "eps/a.mp3".
                        if (item.isAsset())
                        {
                            AssetInfoTask assetTask = new AssetInfoTask(callback);
                            infoLoadTask = assetTask;

                            try
                            {
                                String url = item.uri;
                                String folder = (playlist != null) ? playlist.folder : null;
                                String path = ((folder != null) && !"".equals(folder)) ? folder + "/" + url : url;

                                // openFd throws IOException if the asset is missing or cannot be
                                // opened as a file descriptor, which sends control to the catch
                                // below.
                                assetTask.execute(new AssetFileDescriptor[]{getAssets().openFd(path)});
                            }

                            catch (IOException ex)
                            {
                                ex.printStackTrace();

                                infoLoadTask = null;
                                trackInfoItem = null;

                                // On failure the dialog still completes: null info makes
                                // showTrackInfoDialog fall back to the item's own title and
                                // description.
                                if (uiHandler != null)
                                {
                                    uiHandler.post(
                                            new Runnable()
                                            {
                                                @Override
                                                public void run()
                                                {
                                                    showTrackInfoDialog(item, (TrackInfo) null);
                                                }
                                            }
                                    );
                                }
                            }
                        }

                        else
                        {
                            RemoteInfoTask remoteTask = new RemoteInfoTask(callback);
                            infoLoadTask = remoteTask;
                            remoteTask.execute(new String[]{item.uri});
                        }
                    }
                }

                else
                {
                    // Removal is posted rather than done here because this runs inside showDialog
                    // for the same dialog.
                    if (uiHandler != null)
                    {
                        uiHandler.post(
                                new Runnable()
                                {
                                    @Override
                                    public void run()
                                    {
                                        removeDialog(Podcast_1620301735_bc1c0bb102.TRACK_INFO_DIALOG_ID);
                                    }
                                }
                        );
                    }
                }

                break;
            }

            default:
                break;
        }
    }

    /**
     * Clears the task state at once, then on the UI thread closes the progress dialog, fills the
     * fields from the station info, resets the scroll and opens the detail dialog. Because
     * uiHandler.post can be called from any thread, task callbacks may call it directly.
     */
    private void showTrackInfoDialog(final AudioItem item, final StationInfo info)
    {
        infoLoadTask = null;
        trackInfoItem = null;

        if (uiHandler != null)
        {
            uiHandler.post(
                    new Runnable()
                    {
                        @Override
                        public void run()
                        {
                            removeDialog(Podcast_1620301735_bc1c0bb102.TRACK_INFO_DIALOG_ID);
                            fillStationInfo(item, info);
                            trackInfoScrollY = 0;
                            showingTrackInfo = true;
                            showDialog(2);
                            differsFromLastHtml(item.uri);
                        }
                    }
            );
        }
    }

    /**
     * For real station info the title gets the current song after a blank line, for example "Radio
     * X" then two line separators then "Song", and the status block lists online state, current
     * and unique listeners, peak, maximum and bitrate, one per line. For null or empty info only
     * the item title is used with an empty status. Artist, album and year are cleared, and the
     * description comes from the item.
     */
    private void fillStationInfo(AudioItem item, StationInfo info)
    {
        String status;

        // Compared by identity with StationInfo.empty(), the value passed when a stream lookup is
        // skipped.
        if ((info != null) && (info != StationInfo.empty()))
        {
            String lineSeparator = System.getProperty("line.separator");

            if (info.getSongTitle().length() > 0)
                trackInfoTitle = item.title + lineSeparator + lineSeparator + info.getSongTitle();

            else
                trackInfoTitle = item.title;

            // Any non-zero status reads as online, and 0 as offline.
            status = getString(info.status != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline) + lineSeparator;
            status += getString(R.string.metadata_current_listeners, Integer.valueOf(info.currentListeners), Integer.valueOf(info.uniqueListeners)) + lineSeparator;
            status += getString(R.string.metadata_peak_listeners, Integer.valueOf(info.peakListeners)) + lineSeparator;
            status += getString(R.string.metadata_max_listeners, Integer.valueOf(info.maxListeners)) + lineSeparator;
            status += getString(R.string.metadata_bitrate, Integer.valueOf(info.bitrate));
        }

        else
        {
            trackInfoTitle = item.title;
            status = "";
        }

        this.trackInfoShoutcast = status;
        this.trackInfoArtist = "";
        this.trackInfoAlbum = "";
        this.trackInfoYear = "";
        this.trackInfoDescription = item.description;
    }

    /**
     * Same flow as the station variant, but for file metadata. Null info, as after an asset open
     * failure, falls back to the item's title and description with blank artist, album and year.
     * The shoutcast field is cleared so an earlier stream's status does not carry over.
     */
    void showTrackInfoDialog(final AudioItem item, final TrackInfo info)
    {
        infoLoadTask = null;
        trackInfoItem = null;

        if (uiHandler != null)
        {
            uiHandler.post(
                    new Runnable()
                    {
                        @Override
                        public void run()
                        {
                            removeDialog(Podcast_1620301735_bc1c0bb102.TRACK_INFO_DIALOG_ID);

                            if (info != null)
                            {
                                trackInfoTitle = info.title;
                                trackInfoArtist = info.artist;
                                trackInfoAlbum = info.album;
                                trackInfoYear = info.year;
                                trackInfoDescription = info.description;
                            }

                            else
                            {
                                trackInfoTitle = item.title;
                                trackInfoArtist = "";
                                trackInfoAlbum = "";
                                trackInfoYear = "";
                                trackInfoDescription = item.description;
                            }

                            trackInfoShoutcast = "";
                            trackInfoScrollY = 0;
                            showingTrackInfo = true;

                            showDialog(2);
                        }
                    }
            );
        }
    }

    /**
     * Each run flips the current-time view between visible and invisible, so repeated runs make it
     * blink; nothing happens until that view has been looked up.
     */
    private BlinkTimer blinkRunnable = new BlinkTimer(
            new Runnable()
            {
                @Override
                public void run()
                {
                    if (currentTimeView != null)
                    {
                        int visibility = timeBlinkState ? View.VISIBLE : View.INVISIBLE;
                        currentTimeView.setVisibility(visibility);
                        timeBlinkState = !timeBlinkState;
                    }
                }
            }
    );

    /**
     * Shows the go-to-current-track item only when the service holds this playlist and it has a
     * current index. supportInvalidateOptionsMenu, called after a service connection and after
     * playlist broadcasts, makes this run again.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu)
    {
        MenuItem gotoCurrent = menu.findItem(R.id.goto_current_track);

        if (gotoCurrent != null)
        {
            boolean enabled = (playlist != null) && (audioService != null);

            if (enabled)
            {
                boolean playlistInUse = playlist.isSameAs(audioService.getPlaylist());
                int index = playlist.getCurrentIndex();
                enabled = playlistInUse && (index != -1);
            }

            gotoCurrent.setVisible(enabled);
        }

        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * Finishes the stored action for codes 1 to 3 when the first result is a grant, using
     * pendingTrackIndex because the callback carries no track. An empty results array, as when the
     * request is interrupted, counts as denied. The pending pair is cleared for every code,
     * including those passed to the superclass.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults)
    {
        switch (requestCode)
        {
            case RINGTONE_PERMISSIONS_REQUEST:
            {
                if ((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED))
                    setAsRingtone(pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);

                break;
            }

            case NOTIFICATION_PERMISSIONS_REQUEST:
            {
                if ((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED))
                    setAsRingtone(pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);

                break;
            }

            case ALARM_PERMISSIONS_REQUEST:
            {
                if ((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED))
                    setAsRingtone(pendingTrackIndex, RingtoneManager.TYPE_ALARM);

                break;
            }

            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        }

        pendingRequestCode = -1;
        pendingTrackIndex = -1;
    }

    /**
     * Coming back from stopped with an expandable playlist refreshes ads and resyncs with the
     * manager: EXPANDED triggers a new expansion, SAVED a reload with a one-day maximum age, and
     * any other status nothing.
     */
    @Override
    protected void onRestart()
    {
        super.onRestart();

        if (playlistExpandable)
        {
            AdManager.refresh();

            PlaylistStatus status = Podcast_1620301735_bc1c0bb102_PlaylistManager.getStatus(this);

            if (status == PlaylistStatus.EXPANDED)
                expandPlaylist();

            else if (status == PlaylistStatus.SAVED)
                loadPlaylist(DateUtils.DAY_IN_MILLIS);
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
     * Marks that a configuration change is recreating the activity; onPause sets it back to false.
     */
    @Override
    public Object onRetainCustomNonConfigurationInstance()
    {
        configChanging = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    /**
     * Saves the pending info item, lastHtml, dialog state, all track-info strings, the refresh
     * flags and the status text under the keys onCreate reads back. The live scroll offset is
     * written only while the detail dialog is showing; otherwise onCreate reads 0.
     */
    @Override
    public void onSaveInstanceState(Bundle outState)
    {
        super.onSaveInstanceState(outState);

        int scrollY = 0;
        View contentView = null;

        if (trackInfoItem != null)
            outState.putParcelable("GettingTrackInfo", trackInfoItem);

        outState.putString("LastBad7Html", lastHtml);
        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);

        if (showingTrackInfo && (infoView != null))
        {
            contentView = infoView.findViewById(R.id.scrollview);

            if (contentView != null)
            {
                scrollY = contentView.getScrollY();
                this.trackInfoScrollY = scrollY;
                outState.putInt("TrackInfoScrollY", scrollY);
            }
        }

        outState.putString("TrackInfoTitle", trackInfoTitle);
        outState.putString("TrackInfoAlbum", trackInfoAlbum);
        outState.putString("TrackInfoArtist", trackInfoArtist);
        outState.putString("TrackInfoYear", trackInfoYear);
        outState.putString("TrackInfoShoutcast", trackInfoShoutcast);
        outState.putString("TrackInfoDescription", trackInfoDescription);
        outState.putBoolean("StartProgressWhenActionReady", progressPending);
        outState.putBoolean("NeedRefreshAction", refreshNeeded);
        outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
        outState.putString("StatusText", statusText);
    }

    private TextView currentTimeView;
    private boolean timeBlinkState = false;
    /**
     * Created during construction, which happens on the main thread, so runnables posted from task
     * callbacks run on the UI thread.
     */
    private final Handler uiHandler = new Handler();
    /**
     * Track to play automatically; -1 means none.
     */
    private int autoPlayTrack = -1;

    /**
     * Binds the audio service, starts and then binds the cache service, each guarded by its bound
     * and binding flags, and registers the four receivers. When the cache service is already
     * bound, it is just pointed at the cache files again, as the connection callback would do.
     */
    @Override
    public void onStart()
    {
        super.onStart();
        playerType = PodcastPreferences.getPlayerType(this);

        if (!audioBound && !audioBinding)
        {
            audioBinding = true;

            Intent intent =
                    new Intent(
                            "com.LanmeRo.Best.audio.action.START",
                            null,
                            this,
                            AudioService.class
                    );

            intent.putExtra("com.LanmeRo.Best.extra.PLAYER_TYPE", 2);
            // BIND_AUTO_CREATE creates the service for this binding if it is not running; the
            // START action travels in the intent.
            bindService(intent, audioConnection, Context.BIND_AUTO_CREATE);
        }

        if (!cacheBound && !cacheBinding)
        {
            cacheBinding = true;

            Intent serviceIntent =
                    new Intent(
                            "com.LanmeRo.Best.AudioCache.action.START",
                            null,
                            this.getApplicationContext(),
                            AudioCacheService.class
                    );

            // Started before binding so the cache service keeps running after this activity
            // unbinds in onStop.
            startService(serviceIntent);
            // BIND_ADJUST_WITH_ACTIVITY ties the service's priority to this activity's visibility.
            int flags = Context.BIND_AUTO_CREATE | Context.BIND_ADJUST_WITH_ACTIVITY;
            bindService(serviceIntent, cacheConnection, flags);
        }

        else if (cacheBound && (cacheService != null))
        {
            // Same two calls as in cacheConnection, for a restart where the binding survived.
            cacheService.setCurrentFile("audio_cache.dat");
            cacheService.preload("Podcast_1620301735_bc1c0bb102_cache.dat");
        }

        if (cacheReceiver == null)
        {
            IntentFilter filter = new IntentFilter();

            filter.addAction("com.LanmeRo.Best.AudioCache.broadcast.DOWNLOADED");
            filter.addAction("com.LanmeRo.Best.AudioCache.broadcast.STATUS_CHANGE");
            filter.addAction("com.LanmeRo.Best.AudioCache.broadcast.ALREADY_IN_CACHE");
            filter.addAction("com.LanmeRo.Best.AudioCache.broadcast.DELETED");
            filter.addAction("com.LanmeRo.Best.AudioCache.broadcast.LOADED");
            filter.addAction("com.LanmeRo.Best.AudioCache.broadcast.CANCELLED");
            filter.addAction("com.LanmeRo.Best.AudioCache.broadcast.ERROR");

            filter.addCategory(Intent.CATEGORY_DEFAULT);

            cacheReceiver = new AudioCacheServiceReceiver();

            if (cacheReceiver != null)
                broadcastManager.registerReceiver(cacheReceiver, filter);
        }

        if (audioReceiver == null)
        {
            IntentFilter filter = new IntentFilter();

            filter.addAction("com.LanmeRo.Best.broadcast.STATE_CHANGED");
            filter.addAction("com.LanmeRo.Best.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.LanmeRo.Best.broadcast.POSITION_CHANGED");
            filter.addAction("com.LanmeRo.Best.broadcast.TRACK_CHANGED");
            filter.addAction("com.LanmeRo.Best.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            audioReceiver = new AudioServiceReceiver();

            if (audioReceiver != null)
                broadcastManager.registerReceiver(audioReceiver, filter);
        }

        if (ringtoneReceiver == null)
        {
            IntentFilter filter = new IntentFilter();

            filter.addAction("com.LanmeRo.Best.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.LanmeRo.Best.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            ringtoneReceiver = new SetRingtoneReceiver();

            if (ringtoneReceiver != null)
                broadcastManager.registerReceiver(ringtoneReceiver, filter);
        }

        if (playlistReceiver == null)
        {
            IntentFilter filter = new IntentFilter();

            filter.addAction("com.LanmeRo.Best.Podcast_1620301735_bc1c0bb102.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.LanmeRo.Best.Podcast_1620301735_bc1c0bb102.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.LanmeRo.Best.Podcast_1620301735_bc1c0bb102.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.LanmeRo.Best.Podcast_1620301735_bc1c0bb102.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.LanmeRo.Best.Podcast_1620301735_bc1c0bb102.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            playlistReceiver = new PlaylistManagerReceiver();

            if (playlistReceiver != null)
                broadcastManager.registerReceiver(playlistReceiver, filter);
        }
    }

    /**
     * Undoes onStart: saves an expandable playlist unless the manager is already saving or
     * expanding, cancels the status task, unbinds the audio service, detaches the cache from the
     * adapter, asks AudioCacheService to save, unbinds it, unregisters all four receivers and
     * drops view references. Unbinding also checks the binding flag because a bind that has not
     * connected yet must still be released.
     */
    @Override
    public void onStop()
    {
        super.onStop();

        if (playlistExpandable && !Podcast_1620301735_bc1c0bb102_PlaylistManager.isSavingOrExpanding(this))
            savePlaylist();

        if (cacheStatusTask != null)
        {
            cacheStatusTask.cancel(true);
            cacheStatusTask = null;
        }

        if (audioBound || audioBinding)
        {
            unbindService(audioConnection);
            audioBound = false;
            audioBinding = false;
        }

        EpisodeListAdapter adapter = (EpisodeListAdapter) recyclerView.getAdapter();

        // Detached first so the list no longer reads from the cache service that is about to be
        // unbound.
        if (adapter != null)
            adapter.setCache((CacheSnapshot) null);

        // The save request is made before the reference is nulled below.
        AudioCacheService.requestSave(this, cacheService);

        if (cacheBound || cacheBinding)
        {
            unbindService(cacheConnection);
            cacheBound = false;
            cacheBinding = false;
            cacheService = null;
        }

        if (cacheReceiver != null)
        {
            broadcastManager.unregisterReceiver(cacheReceiver);
            cacheReceiver = null;
        }

        if (audioReceiver != null)
        {
            broadcastManager.unregisterReceiver(audioReceiver);
            audioReceiver = null;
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

        // These views are looked up again on first use after the next start.
        titleView = null;
        seekBar = null;
        hideRefreshAction();
    }

    /**
     * A swatch of -1 is ignored, so an earlier color is kept.
     */
    @Override
    protected void onToolbarSwatchReady(int swatchColor, int textColor)
    {
        if (swatchColor != -1)
            this.toolbarSwatch = swatchColor;
    }

    @Override
    protected void onUserLeaveHint()
    {}

    @Override
    protected void setContentView()
    {
        setContentView(R.layout.audio_main);
    }

    private int seekPositionCache = -536870913;
    private int durationCache = -536870913;

    private Toast toast = null;

    /**
     * Control whether share appears in the options menu and in the long-press menu respectively.
     */
    private boolean shareMenuEnabled = true;
    private boolean shareEnabled = true;

    /**
     * The repeat mode goes into this named preferences file, while list position and player state
     * go into the activity's own preferences.
     */
    private static final String SHARED_PREFS_NAME = "com.LanmeRo.Best.SoundBoardActivity";
    private static final String SHARED_PREF_REPEAT_MODE = "REPEAT_MODE";
    private static final String PLAYER_STATE_KEY = "playerState";
    private static final String PLAYER_TRACK_ID_KEY = "currentTrack";
    private static final String PLAYER_LIST_INDEX_KEY = "listIndex";

    /**
     * Extra keys read from the launching intent in onCreate.
     */
    private static final String FROM_NOTIFICATION_ID = "fromNotification";
    private static final String AUTO_PLAY_TRACK_ID = "AutoPlayTrack";

    /**
     * Background pass that makes cache records agree with storage and with the audio service. For
     * each playlist item with a cache record, a retained entry whose file is gone stops being
     * retained, and a DOWNLOADED entry becomes retained if its file exists or resets to NONE if
     * not. With the service bound it also starts still-QUEUED downloads, marks PLAYING or
     * STREAMING entries other than the current track as STOPPED, and sets the current track's
     * state from the player. It returns true if anything changed.
     */
    final class CacheStatusTask extends AsyncTask
    {
        public CacheStatusTask()
        {}

        @Override
        protected void onCancelled()
        {}

        @Override
        protected Object doInBackground(Object[] parameters)
        {
            boolean result = false;
            Playlist currentPlaylist = playlist;
            // The cache service is copied into a local so the pass keeps one instance even if
            // onStop nulls the field meanwhile.
            AudioCacheService cacheService = Podcast_1620301735_bc1c0bb102.this.cacheService;

            if ((currentPlaylist != null) && (cacheService != null))
            {
                boolean hasStorage = StorageUtils.isExternalStorageAvailable();
                boolean hasWriteStorage = StorageUtils.isWritable();

                if (audioService != null)
                {
                    boolean currentPlaylistInUse = playlist.isSameAs(audioService.getPlaylist());

                    // When the playlist is not in use, the empty item never affects the outcome,
                    // since both checks below that read isCurrentItem also test
                    // currentPlaylistInUse.
                    AudioItem currentItem =
                            currentPlaylistInUse ?
                                    audioService.getCurrentItem() :
                                    AudioItem.empty();

                    int count = playlist.size();
                    int i = 0;

                    // isCancelled is checked per item, so onStop's cancel ends the loop early.
                    while ((i < count) && !isCancelled())
                    {
                        AudioItem item = playlist.getItem(i);

                        if (item != null)
                        {
                            String uri = item.uri;
                            boolean isCurrentItem = item.isSameAs(currentItem);

                            if (cacheService.isCached(uri))
                            {
                                CacheItem cacheItem = cacheService.getCacheItem(uri);

                                // Retained entries are only checked for a missing file; the
                                // DOWNLOADED branch runs only for entries not yet retained.
                                if (cacheItem.retained)
                                {
                                    if (!(hasStorage && isCachedFileAvailable(cacheService, cacheItem.fileName)))
                                    {
                                        cacheService.setRetained(uri, false);
                                        result = true;
                                    }
                                }

                                else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED)
                                {
                                    if (hasStorage && isCachedFileAvailable(cacheService, cacheItem.fileName))
                                        cacheService.setRetained(uri, true);

                                    else
                                        cacheService.setStatus(uri, CacheItem.CacheState.NONE);

                                    result = true;
                                }

                                CacheItem.CacheState checkStatus = cacheItem.state;

                                // QUEUED downloads restart only on writable storage and only for
                                // remote, non-live items.
                                if (hasWriteStorage && (checkStatus == CacheItem.CacheState.QUEUED))
                                {
                                    if (item.isRemote() && !item.type.isLiveStream())
                                        cacheService.startDownload(item.uri, false);
                                }

                                else if ((checkStatus == CacheItem.CacheState.PLAYING) || (checkStatus == CacheItem.CacheState.STREAMING))
                                {
                                    // For example, after switching episodes the previous one still
                                    // marked PLAYING becomes STOPPED.
                                    if (!currentPlaylistInUse || !isCurrentItem)
                                    {
                                        cacheService.setStatus(uri, CacheItem.CacheState.STOPPED);
                                        result = true;
                                    }
                                }
                            }

                            // The current track's state is set from the player whether or not it
                            // has a cache record, so a first play gets STREAMING or PLAYING.
                            if (currentPlaylistInUse && isCurrentItem)
                            {
                                if (audioService.isPlaying())
                                {
                                    if (audioService.isStreaming())
                                        cacheService.setStatus(uri, CacheItem.CacheState.STREAMING);

                                    else
                                        cacheService.setStatus(uri, CacheItem.CacheState.PLAYING);

                                    result = true;
                                }

                                else if (audioService.isPaused())
                                {
                                    cacheService.setStatus(uri, CacheItem.CacheState.PAUSED);
                                    result = true;
                                }
                            }
                        }

                        ++i;
                    }
                }

                else
                {
                    // Without the audio service only the storage checks run; playback states are
                    // left as they are.
                    int count = playlist.size();
                    int i = 0;

                    while ((i < count) && !isCancelled())
                    {
                        AudioItem item = playlist.getItem(i);

                        if (item != null)
                        {
                            String uri = item.uri;

                            if (cacheService.isCached(uri))
                            {
                                CacheItem cacheItem = cacheService.getCacheItem(uri);

                                if (cacheItem.retained)
                                {
                                    if (!(hasStorage && isCachedFileAvailable(cacheService, cacheItem.fileName)))
                                    {
                                        cacheService.setRetained(uri, false);
                                        result = true;
                                    }
                                }

                                else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED)
                                {
                                    if (hasStorage && isCachedFileAvailable(cacheService, cacheItem.fileName))
                                        cacheService.setRetained(uri, true);

                                    else
                                        cacheService.setStatus(uri, CacheItem.CacheState.NONE);

                                    result = true;
                                }
                            }
                        }

                        ++i;
                    }
                }
            }

            else if (playlist != null)
            {
                AudioCacheService service = cacheService;
            }

            return result;
        }

        /**
         * Redraws the list only if the pass changed something and was not cancelled.
         */
        @Override
        protected void onPostExecute(Object value)
        {
            boolean result = (Boolean) value;

            if (!isCancelled() && result && (recyclerView != null))
            {
                RecyclerView.Adapter adapter = recyclerView.getAdapter();

                if (adapter != null)
                    adapter.notifyDataSetChanged();
            }
        }
    }

    /**
     * On connect, takes the service from the binder's reference and syncs playlists. A service
     * with no playlist or an empty one gets this playlist; one holding the same playlist makes
     * this activity adopt the service's instance so both share current index and state; a
     * different non-empty playlist is left in place. It then reconciles the cache, runs any
     * pending autoplay and refreshes the menu.
     */
    private ServiceConnection audioConnection = new ServiceConnection()
    {
        @Override
        public void onServiceConnected(ComponentName className, IBinder binder)
        {
            ServiceBinder declaredBinder = (ServiceBinder) binder;

            audioService =
                    (AudioService) declaredBinder.serviceReference.get();

            audioBound = true;

            if ((playlist != null) && (audioService != null))
            {
                Playlist currentPlaylist = audioService.getPlaylist();

                if ((currentPlaylist == null) || (currentPlaylist.size() == 0))
                {
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 2;
                    audioService.setActive(true);
                }

                else if (playlist.isSameAs(currentPlaylist))
                {
                    // Adopting the service's instance means index changes made by the service show
                    // up in this list.
                    playlist = currentPlaylist;
                    audioService.playerType = 2;
                    audioService.setActive(true);
                    EpisodeListAdapter adapter = (EpisodeListAdapter) recyclerView.getAdapter();

                    if (adapter != null)
                        adapter.setPlaylist(currentPlaylist);
                }

                // Runs after the playlist choice so the pass compares against the list now in use.
                startCacheStatusTask();

                if (autoPlayTrack >= 0)
                {
                    playTrack(autoPlayTrack);
                    autoPlayTrack = -1;
                    autoPlayPending = false;
                }

                else if (autoPlayPending)
                {
                    playTrack(0);
                    autoPlayPending = false;
                }
            }

            supportInvalidateOptionsMenu();
        }

        @Override
        public void onServiceDisconnected(ComponentName className)
        {
            audioBound = false;
        }
    };

    /**
     * On connect, sets audio_cache.dat as the current cache file and preloads this podcast's own
     * cache file; a LOADED broadcast naming either file later starts another status pass. It also
     * marks the audio service active when it holds this playlist, gives the adapter the cache, and
     * starts a reconciliation pass. On disconnect the adapter loses its cache.
     */
    private ServiceConnection cacheConnection = new ServiceConnection()
    {
        @Override
        public void onServiceConnected(ComponentName className, IBinder binder)
        {
            ServiceBinder declaredBinder = (ServiceBinder) binder;

            cacheService =
                    (AudioCacheService) declaredBinder.serviceReference.get();

            cacheBound = true;
            cacheService.setCurrentFile("audio_cache.dat");
            cacheService.preload("Podcast_1620301735_bc1c0bb102_cache.dat");

            if ((audioService != null) &&
                    (playlist != null) &&
                    playlist.isSameAs(audioService.getPlaylist())
               )
            {
                audioService.setActive(true);
            }

            EpisodeListAdapter adapter = (EpisodeListAdapter) recyclerView.getAdapter();

            if (adapter != null)
                adapter.setCache(cacheService);

            startCacheStatusTask();
        }

        @Override
        public void onServiceDisconnected(ComponentName className)
        {
            cacheBound = false;
            cacheCatalog = null;
            EpisodeListAdapter adapter = (EpisodeListAdapter) recyclerView.getAdapter();

            if (adapter != null)
                adapter.setCache((CacheSnapshot) null);
        }
    };

    /**
     * Reacts to the playlist manager. LOADED and EXPANDED both adopt the manager's current
     * playlist with repeat OFF and the current shuffle mode, reconcile it with the service,
     * reattach the adapter, and hand it to the service if the service had no list or the same one;
     * LOADED also saves it back, and EXPANDED hides the refresh indicator. NOT_LOADED starts an
     * expansion, and an ERROR whose status is ERROR_EXPANDING hides the indicator.
     */
    public class PlaylistManagerReceiver
            extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();
            Playlist currentPlaylist = null;
            Playlist.ShuffleMode shuffleMode;

            if ("com.LanmeRo.Best.Podcast_1620301735_bc1c0bb102.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action))
            {
                // Computed before the playlist field is replaced, so it compares the service's
                // list with the old one.
                boolean playlistInUse = (audioService != null) && ((audioService.getPlaylist() == null) || audioService.getPlaylist().isSameAs(playlist));

                Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
                shuffleMode = getShuffleMode();
                currentPlaylist = Podcast_1620301735_bc1c0bb102_PlaylistManager.getCurrentPlaylist();

                if (currentPlaylist != null)
                {
                    playlist = currentPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;

                    setExistingPlaylist(playlist);
                    setupAdapter();
                    // The loaded list is written back at once.
                    savePlaylist();

                    if (playlistInUse)
                    {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 2;
                    }

                    supportInvalidateOptionsMenu();
                }
            }

            else if ("com.LanmeRo.Best.Podcast_1620301735_bc1c0bb102.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action))
                expandPlaylist();

            else if ("com.LanmeRo.Best.Podcast_1620301735_bc1c0bb102.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action))
            {
                boolean playlistInUse = (audioService != null) && ((audioService.getPlaylist() == null) || audioService.getPlaylist().isSameAs(playlist));

                Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
                shuffleMode = getShuffleMode();
                currentPlaylist = Podcast_1620301735_bc1c0bb102_PlaylistManager.getCurrentPlaylist();

                if (currentPlaylist != null)
                {
                    playlist = currentPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;

                    setExistingPlaylist(playlist);
                    setupAdapter();

                    if (playlistInUse)
                    {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 2;
                    }

                    supportInvalidateOptionsMenu();
                }

                hideRefreshAction();
            }

            else if (!"com.LanmeRo.Best.Podcast_1620301735_bc1c0bb102.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action) &&
                    "com.LanmeRo.Best.Podcast_1620301735_bc1c0bb102.PlaylistManager.broadcast.ERROR".equals(action))
            {
                String statusString = intent.getStringExtra("com.LanmeRo.Best.PlaylistManager.extra.STATUS");

                if (statusString != null)
                {
                    // valueOf throws IllegalArgumentException for a name that is not a
                    // PlaylistStatus constant.
                    PlaylistStatus status = PlaylistStatus.valueOf(statusString);

                    switch (status)
                    {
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

    public class SetRingtoneReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();

            if (!"com.LanmeRo.Best.SetRingtoneService.RINGTONE_SET".equals(action))
                "com.LanmeRo.Best.SetRingtoneService.ERROR".equals(action);
        }
    }

    /**
     * Ignores every broadcast unless the service holds this playlist. STATE_CHANGED redraws the
     * list, POSITION_CHANGED moves the seek bar and time text when a seek bar exists, and ERROR
     * shows a non-null message in the title view.
     */
    public class AudioServiceReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();

            if (!isPlayingCurrentPlaylist())
                return;

            if ("com.LanmeRo.Best.broadcast.STATE_CHANGED".equals(action))
            {
                intent.getStringExtra("com.LanmeRo.Best.extra.STATE");
                intent.getIntExtra("com.LanmeRo.Best.extra.PLAYER_TYPE", 0);

                RecyclerView.Adapter adapter = recyclerView.getAdapter();

                if (adapter != null)
                    adapter.notifyDataSetChanged();
            }

            else if ("com.LanmeRo.Best.broadcast.POSITION_CHANGED".equals(action))
            {
                if (seekBar != null)
                {
                    int progress = intent.getIntExtra("com.LanmeRo.Best.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(progress);
                    setCurrentTimeText(TimeFormatter.formatTime(progress));
                }
            }

            else if ("com.LanmeRo.Best.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action))
            {}

            else if (!"com.LanmeRo.Best.broadcast.TRACK_CHANGED".equals(action) &&
                    "com.LanmeRo.Best.broadcast.ERROR".equals(action))
            {
                String errorMessage = intent.getStringExtra("com.LanmeRo.Best.extra.ERROR_MESSAGE");

                if (errorMessage != null)
                    setStatusText(errorMessage);
            }
        }
    }

    /**
     * Polls the service position into the seek bar and time label; a position of -1 shows "0:00"
     * in the label.
     */
    private Runnable progressRunnable =
            new Runnable()
            {
                @Override
                public void run()
                {
                    if (audioService != null)
                    {
                        if (seekBar != null)
                        {
                            int seekPos = audioService.getPosition();

                            if (seekPos != -1)
                            {
                                seekBar.setProgress(seekPos);
                                setCurrentTimeText(TimeFormatter.formatTime(seekPos));
                            }

                            else
                            {
                                seekBar.setProgress(seekPos);
                                setCurrentTimeText("0:00");
                            }

                            // Re-posts itself every 1000 ms only while playing, so the loop ends
                            // on its own after a pause or stop.
                            if (audioService.isPlaying())
                                seekBar.postDelayed(this, 1000L);
                        }
                    }
                }
            };

    private CacheStatusTask cacheStatusTask;

    /**
     * Keeps the list in step with the cache: STATUS_CHANGE redraws, DELETED shows a toast when the
     * URI belongs to this playlist, LOADED for either cache file starts a status pass and redraws,
     * and ERROR shows a non-empty message in a toast.
     */
    public class AudioCacheServiceReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();
            RecyclerView.Adapter adapter;

            if ("com.LanmeRo.Best.AudioCache.broadcast.STATUS_CHANGE".equals(action))
            {
                adapter = recyclerView.getAdapter();

                if (adapter != null)
                    adapter.notifyDataSetChanged();
            }

            else if ("com.LanmeRo.Best.AudioCache.broadcast.DOWNLOADED".equals(action) ||
                    "com.LanmeRo.Best.AudioCache.broadcast.ALREADY_IN_CACHE".equals(action)
                    )
            {
                String uri = intent.getStringExtra("com.LanmeRo.Best.extra.FROM_URI");

                if ((uri != null) && (uri.length() > 0) && (playlist != null))
                    playlist.indexOfUri(uri);
            }

            else if ("com.LanmeRo.Best.AudioCache.broadcast.DELETED".equals(action))
            {
                String uri = intent.getStringExtra("com.LanmeRo.Best.extra.FROM_URI");

                if ((uri != null) && (uri.length() > 0))
                {
                    if (playlist != null)
                    {
                        int index = playlist.indexOfUri(uri);

                        if (index != -1)
                            Toast.makeText(Podcast_1620301735_bc1c0bb102.this, R.string.downloaded_file_deleted, Toast.LENGTH_LONG).show();
                    }
                }
            }

            else if ("com.LanmeRo.Best.AudioCache.broadcast.LOADED".equals(action))
            {
                String filename = intent.getStringExtra("com.LanmeRo.Best.extra.FILENAME");

                // Only the two files this activity uses trigger a pass; loads of other cache files
                // are ignored.
                if ((filename != null) &&
                        (filename.equals("audio_cache.dat") || filename.equals("Podcast_1620301735_bc1c0bb102_cache.dat"))
                   )
                {
                    startCacheStatusTask();

                    adapter = recyclerView.getAdapter();

                    if (adapter != null)
                        adapter.notifyDataSetChanged();
                }
            }

            else if ("com.LanmeRo.Best.AudioCache.broadcast.CANCELLED".equals(action))
            {}

            else if ("com.LanmeRo.Best.AudioCache.broadcast.ERROR".equals(action))
            {
                String message = intent.getStringExtra("com.LanmeRo.Best.extra.ERROR_MESSAGE");

                if ((message != null) && (message.length() > 0))
                    Toast.makeText(Podcast_1620301735_bc1c0bb102.this, message, Toast.LENGTH_LONG).show();
            }
        }
    }
}

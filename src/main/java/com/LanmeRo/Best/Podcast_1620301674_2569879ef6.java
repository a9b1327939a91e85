/*
 * Lists the episodes of one podcast and controls their playback through a bound AudioService and a
 * bound AudioCacheService. onCreate either builds the playlist straight from resource arrays or
 * asks the playlist manager service to load or expand a saved JSON copy, whose result comes back
 * as a local broadcast. onStart binds both services and registers four local broadcast receivers,
 * and onStop saves state, unbinds and unregisters them, so the two calls must stay paired. When
 * the services connect, the playlist is handed to or adopted from the audio service, and a
 * CacheSyncTask reconciles the cache entries with the files on disk and the player state. A
 * per-track context menu, built from the cache and playback state, drives play, download, rewind,
 * share, ringtone and track-info actions, and the track-info dialogs run a background lookup.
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

public class Podcast_1620301674_2569879ef6 extends AndromoActivity implements View.OnClickListener, EpisodeListAdapter.TrackClickListener,
                                                           EpisodeListAdapter.ContextMenuListener
{
    /**
     * Ids for the managed-dialog calls. DIALOG_SHOW_TRACK_INFO shows the track-info fields stored
     * below. DIALOG_GETTING_INFO is the progress dialog, and preparing it in onPrepareDialog
     * starts the lookup task.
     */
    private static final int DIALOG_SHOW_TRACK_INFO = 2;
    private static final int DIALOG_GETTING_INFO = 3;

    /**
     * Stays -1 until onCreate fills it from ResourceHelper.getThemeColor. The share actions later
     * pass it to ResourceHelper.getAppName to build their fallback text.
     */
    int stationId = -1;

    /**
     * Static, so it is shared by every instance. populateContextMenu adds the two download options
     * only while it is true.
     */
    private static boolean cacheMenuAllowed = true;
    /**
     * Shared helper whose single use here is isParentReachable.
     */
    private static AndromoActivity.ActivityHelper activityHelper = new AndromoActivity.ActivityHelper();

    /**
     * onStart creates each receiver only when its field is null, and onStop unregisters it and
     * nulls the field again. That keeps each receiver registered at most once per start/stop
     * cycle.
     */
    private PlaylistManagerReceiver playlistReceiver;
    private AudioServiceReceiver audioReceiver;
    private SetRingtoneReceiver ringtoneReceiver;
    private AudioCacheServiceReceiver cacheReceiver;
    private LocalBroadcastManager localBroadcastManager;

    /**
     * Holds the most recently started cache sync so that onStop can cancel it. The service
     * connections and the cache LOADED broadcast start new ones.
     */
    private CacheSyncTask cacheSyncTask;

    /**
     * Filled in onCreate. Its adapter is the EpisodeListAdapter that refreshTrackList creates, and
     * many handlers call notifyDataSetChanged on it to redraw the rows.
     */
    protected RecyclerView trackList;
    protected LinearLayoutManager layoutManager;

    /**
     * Inflated each time DIALOG_SHOW_TRACK_INFO is created. onPrepareDialog fills its child views
     * and onSaveInstanceState reads its scroll offset.
     */
    private View trackInfoView;

    /**
     * These fields hold the content of the track-info dialog apart from its views.
     * onSaveInstanceState writes them and onCreate reads them back, so an open dialog shows the
     * same text after the activity is recreated.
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
     * Holds the item whose info is being fetched. It is set before DIALOG_GETTING_INFO is shown
     * and cleared by showTrackInfo, by a cancel or by onDestroy. It is also saved under
     * "GettingTrackInfo", so onCreate knows a lookup was under way.
     */
    AudioItem pendingTrackItem;
    /**
     * Holds the running info task so that cancelling the progress dialog, or onDestroy, can stop
     * it.
     */
    TrackInfoTask currentInfoTask;
    /**
     * Holds the URI of the last live stream whose lookup reported failure. isNewBadHtml compares
     * against it, so that stream's info is not fetched again. It is written in the lookup callback
     * and read when the progress dialog is prepared.
     */
    volatile String lastBadHtml;

    /**
     * The playlist on screen. It is replaced by the service's copy when both are the same
     * playlist, and by the playlist manager's result on LOADED or EXPANDED broadcasts.
     */
    private Playlist playlist;
    private CacheSnapshot cacheSource;
    /**
     * True when the playlist comes from the playlist manager (load, expand, save) rather than
     * being built directly from resources.
     */
    private boolean playlistExpandable;
    /**
     * Decides whether onCreateOptionsMenu keeps the refresh item.
     */
    private boolean refreshNeeded;
    /**
     * Records a request to animate the refresh item made before the menu existed.
     * onCreateOptionsMenu honours it once the item is created.
     */
    private boolean refreshAnimating;
    /**
     * Asks for the first track to be played once the service and playlist are both ready. onCreate
     * resets it to false.
     */
    private boolean pendingAutoPlay;
    private MenuItem refreshMenuItem;

    private SeekBar seekBar;
    private AudioService audioService;
    private AudioCacheService cacheService;
    private TextView currentTimeView;
    private TextView trackTitleView;
    /**
     * Overwritten in onStart from PodcastPreferences.getPlayerType.
     */
    private PlayerType playbackSource = PlayerType.STREAM;
    /**
     * Holds the last text put in the track title view, kept so onSaveInstanceState can restore it.
     */
    private String statusText;

    /**
     * Created once and then reused by setRepeatMode, so repeated taps on the repeat control
     * replace the shown text instead of queueing new toasts.
     */
    private Toast toast = null;
    /**
     * Set to true when a configuration-change instance is retained, and reset to false on every
     * onPause.
     */
    private boolean configChanging;

    /**
     * A value of -1 means no request is pending. These two fields carry the menu option code and
     * the track index across the storage-permission prompt and the system write-settings screen.
     * onRequestPermissionsResult and onActivityResult read them to finish the action.
     */
    private int pendingPermissionType = -1;
    private int pendingPermissionItem = -1;

    private int sentinelPrimary = 0xdfffffff;
    private int sentinelSecondary = 0xdfffffff;

    /**
     * audioBound becomes true only in onServiceConnected. audioBindRequested is set as soon as
     * bindService is called, so onStart does not bind a second time before the callback arrives.
     * onStop unbinds when either flag is set.
     */
    private boolean audioBound = false;
    private boolean cacheBound;
    private boolean audioBindRequested = false;
    private boolean cacheBindRequested;
    /**
     * These three flags gate the ringtone, notification and alarm menu actions, and all three
     * start false.
     */
    private boolean ringtoneFromTrackAllowed = false;
    private boolean notificationFromTrackAllowed = false;
    private boolean alarmFromTrackAllowed = false;
    /**
     * shareAllowed gates the per-track share option. shareMenuShown decides whether the toolbar
     * share item is pinned or removed.
     */
    private boolean shareAllowed = true;
    private boolean shareMenuShown = true;
    /**
     * Flipped by blinkTimer on each tick.
     */
    private boolean titleBlinkVisible = false;
    private int toolbarColor;

    private final Handler handler = new Handler();

    /**
     * Holds the display rotation read at the end of onCreate; -1 until then.
     */
    private int displayRotation = -1;

    /**
     * Comes from the launching intent's "AutoPlayTrack" extra, with -1 meaning none. It is
     * consumed once, either when the audio service connects or in refreshTrackList, whichever
     * first finds both the service and the playlist.
     */
    private int pendingAutoPlayTrack = -1;

    /**
     * Binding callbacks for AudioService. They settle which playlist object the activity and the
     * service share, then start a cache sync and handle any pending auto-play.
     */
    private ServiceConnection audioConnection = new ServiceConnection()
    {
        @Override
        public void onServiceConnected(ComponentName name, IBinder binder)
        {
            // The binder is cast to ServiceBinder and the service is taken from its reference. A
            // null result is tolerated by the checks that follow.
            audioService = (AudioService)((ServiceBinder)binder).serviceReference.get();
            audioBound = true;

            if (playlist != null && audioService != null)
            {
                Playlist servicePlaylist = audioService.getPlaylist();

                if (servicePlaylist != null && servicePlaylist.size() != 0)
                {
                    // Adopt the service's copy when it holds the same playlist
                    if (playlist.isSameAs(servicePlaylist))
                    {
                        playlist = servicePlaylist;
                        // Type 2 matches the PLAYER_TYPE extra that every play intent in this
                        // class sends.
                        audioService.playerType = 2;
                        audioService.setActive(true);

                        EpisodeListAdapter adapter = (EpisodeListAdapter)trackList.getAdapter();

                        if (adapter != null)
                            adapter.setPlaylist(servicePlaylist);
                    }
                }

                else
                {
                    // The service has no playlist, or an empty one, so it takes the activity's. If
                    // it held a different non-empty playlist, neither branch runs and the service
                    // keeps its own.
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 2;
                    audioService.setActive(true);
                }

                // Runs after the playlist has been settled, so the sync compares the cache against
                // the service's current track.
                startCacheSync();

                if (pendingAutoPlayTrack >= 0)
                {
                    boolean isPlaylistPlaying = playlist.isSameAs(audioService.getPlaylist());

                    // The requested track plays only when the service is stopped, or paused on
                    // another playlist, so a paused episode of this podcast is not replaced. For
                    // example, with pendingAutoPlayTrack 4 and the service paused on this
                    // playlist, nothing plays, yet the request is still cleared.
                    if (audioService.isStopped() || (audioService.isPaused() && !isPlaylistPlaying))
                        playTrackAt(pendingAutoPlayTrack);

                    pendingAutoPlayTrack = -1;
                    pendingAutoPlay = false;
                }

                else if (pendingAutoPlay)
                {
                    playTrackAt(0);
                    pendingAutoPlay = false;
                }
            }

            // Rebuilds the options menu so that goto_current_track is shown or hidden to match the
            // new service state.
            supportInvalidateOptionsMenu();
        }

        @Override
        public void onServiceDisconnected(ComponentName name)
        {
            // Only the flag is cleared. The audioService reference stays set until onDestroy.
            audioBound = false;
        }
    };

    /**
     * Binding callbacks for AudioCacheService. They load the cache files and give the adapter
     * access to the cache so the rows can show download states.
     */
    private ServiceConnection cacheConnection = new ServiceConnection()
    {
        @Override
        public void onServiceConnected(ComponentName name, IBinder binder)
        {
            cacheService = (AudioCacheService)((ServiceBinder)binder).serviceReference.get();
            cacheBound = true;
            // The shared cache file is loaded first, then this podcast's own file. Both names are
            // checked again by the LOADED broadcast handler.
            cacheService.preload("audio_cache.dat");
            cacheService.loadCache("Podcast_1620301674_2569879ef6_cache.dat");

            // Marks the audio service active again if it is already playing this playlist.
            if (audioService != null && playlist != null && playlist.isSameAs(audioService.getPlaylist()))
                audioService.setActive(true);

            EpisodeListAdapter adapter = (EpisodeListAdapter)trackList.getAdapter();

            if (adapter != null)
                adapter.setCache(cacheService);

            // Starts another sync, since cache data has only become available now.
            startCacheSync();
        }

        @Override
        public void onServiceDisconnected(ComponentName name)
        {
            // Detaches the cache from the rows so that they stop asking a service that is gone.
            cacheBound = false;
            cacheSource = null;

            EpisodeListAdapter adapter = (EpisodeListAdapter)trackList.getAdapter();

            if (adapter != null)
                adapter.setCache((CacheSnapshot)null);
        }
    };

    // Toggles the current time view on and off
    private BlinkTimer blinkTimer = new BlinkTimer(new Runnable()
    {
        @Override
        public void run()
        {
            if (currentTimeView != null)
            {
                // The view takes the flag's value before the flag flips. Because the flag starts
                // false, the first tick hides the view and the second shows it.
                currentTimeView.setVisibility(titleBlinkVisible ? View.VISIBLE : View.INVISIBLE);
                titleBlinkVisible = !titleBlinkVisible;
            }
        }
    });

    /**
     * Updates the seek bar and time label from the service's position. It reposts itself every
     * 1000 ms only while the service reports that it is playing, so the loop stops on pause or
     * stop.
     */
    private Runnable progressUpdater = new Runnable()
    {
        @Override
        public void run()
        {
            if (audioService != null && seekBar != null)
            {
                int position = audioService.getPosition();

                if (position != -1)
                {
                    seekBar.setProgress(position);
                    setCurrentTimeText(TimeFormatter.formatTime(position));
                }

                else
                {
                    // A position of -1 means the service has none. The seek bar receives -1, which
                    // the progress bar clamps to its minimum, and the label shows 0:00.
                    seekBar.setProgress(position);
                    setCurrentTimeText("0:00");
                }

                if (audioService.isPlaying())
                    seekBar.postDelayed(this, 1000L);
            }
        }
    };

    /**
     * Wraps the play intent as a service PendingIntent. Pending intents that differ only in their
     * extras match each other, so callers pass a distinct reqCode to keep each download's
     * auto-play from reusing another one's extras.
     */
    static PendingIntent pendingPlayIntent(Context context, Playlist playlist, int position, String title, int reqCode)
    {
        Intent intent = buildPlayIntent(context, playlist, position, title);
        return PendingIntent.getService(context, reqCode, intent, 0);
    }

    /**
     * Builds an explicit PLAY intent for AudioService with the track index, player type 2, the
     * playlist id when there is one, the playlist manager's action prefix and an optional title.
     */
    private static Intent buildPlayIntent(Context context, Playlist playlist, int position, String title)
    {
        Intent intent = new Intent("com.LanmeRo.Best.audio.action.PLAY", null, context, AudioService.class);

        intent.putExtra("com.LanmeRo.Best.extra.TRACK_INDEX", position);
        intent.putExtra("com.LanmeRo.Best.extra.PLAYER_TYPE", 2);

        if (playlist != null)
            intent.putExtra("com.LanmeRo.Best.extra.PLAYLIST_ID", playlist.id);

        intent.putExtra("com.LanmeRo.Best.extra.PLAYLIST_MANAGER_PREFIX", Podcast_1620301674_2569879ef6_PlaylistManager.getActionPrefix());

        if (title != null && !title.isEmpty())
            intent.putExtra("com.LanmeRo.Best.extra.TITLE", title);

        // A nested pending intent that loads the saved playlist JSON is attached so the service
        // can rebuild the playlist when it fires. RequestCodes.next() gives it its own request
        // code.
        Intent loadIntent = Podcast_1620301674_2569879ef6_PlaylistManager.buildLoadIntent(context, "Podcast_1620301674_2569879ef6_playlist.json");
        intent.putExtra("com.LanmeRo.Best.extra.PLAYLIST_LOAD_INTENT", PendingIntent.getService(context, RequestCodes.next(), loadIntent, 0));

        return intent;
    }

    /**
     * Builds the share text "title (artist, album, date) uri" inside the listening_to string. For
     * example, title "Ep 1", artist "Ann" and a date with no album give "Ep 1 (Ann, <short date>)
     * <uri>". With no title only the uri is used. With neither title nor uri, or a null track, the
     * description is empty.
     */
    private String describeTrack(AudioItem track)
    {
        String fullTrackDescription = "";

        if (track != null)
        {
            String trackDescription = track.title;

            if (trackDescription != null && trackDescription.length() > 0)
            {
                String artist = track.artist;
                String album = track.album;
                String date = track.date;

                boolean haveArtist = artist != null && artist.length() > 0;
                boolean haveAlbum = album != null && album.length() > 0;
                boolean haveDate = date != null && date.length() > 0;

                // The parentheses appear only when at least one of artist, album or date is
                // present. The comma-joining below then covers every combination of the three.
                if (haveArtist || haveAlbum || haveDate)
                {
                    trackDescription += " (";

                    if (haveArtist)
                    {
                        trackDescription += artist;

                        if (haveAlbum)
                            trackDescription += ", " + album;

                        // The date string is parsed by DateParser and shown as an abbreviated date
                        // in the device locale.
                        if (haveDate)
                            trackDescription += ", " + DateUtils.formatDateTime(Podcast_1620301674_2569879ef6.this, DateParser.parse(date).getTime(), DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL);
                    }

                    else if (haveAlbum)
                    {
                        trackDescription += album;

                        if (haveDate)
                            trackDescription += ", " + DateUtils.formatDateTime(Podcast_1620301674_2569879ef6.this, DateParser.parse(date).getTime(), DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL);
                    }

                    else if (haveDate)
                        trackDescription += DateUtils.formatDateTime(Podcast_1620301674_2569879ef6.this, DateParser.parse(date).getTime(), DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL);

                    trackDescription += ")";
                }

                // The title is non-empty on this path, so a single space separates the description
                // from the uri.
                if (trackDescription.length() > 0)
                    fullTrackDescription = trackDescription + " ";

                fullTrackDescription += track.uri;
            }

            else
            {
                String uri = track.uri;

                if (uri != null && uri.length() > 0)
                    fullTrackDescription = track.uri;
            }
        }

        // The result always goes through the listening_to format, even when the description is
        // empty.
        return getString(R.string.listening_to, fullTrackDescription);
    }

    /**
     * Sets a ringtone-type sound from a track once external storage may be written. The option
     * code and track are stored first so that the permission callbacks can finish the job. If
     * permission is already held, it acts at once and clears the pending values.
     */
    private void setRingtoneWithPermission(int type, int item)
    {
        pendingPermissionType = type;
        pendingPermissionItem = item;

        if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED)
        {
            // The rationale prompt appears only when the platform says an explanation is due.
            // Otherwise the system request is made directly.
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE))
            {
                showConfirmDialog(getString(R.string.file_save_permission_request), new DialogInterface.OnClickListener()
                {
                    @Override
                    public void onClick(DialogInterface dialog, int which)
                    {
                        switch (which)
                        {
                            case DialogInterface.BUTTON_POSITIVE:
                            {
                                // The request code is the menu option code, which
                                // onRequestPermissionsResult switches on to pick the ringtone
                                // type.
                                ActivityCompat.requestPermissions(Podcast_1620301674_2569879ef6.this, new String[] {Manifest.permission.WRITE_EXTERNAL_STORAGE}, pendingPermissionType);
                                break;
                            }

                            case DialogInterface.BUTTON_NEGATIVE:
                            default:
                            {
                                // The negative button shares this listener, so any answer other
                                // than OK drops the pending request.
                                pendingPermissionType = -1;
                                pendingPermissionItem = -1;
                                break;
                            }
                        }
                    }
                }, new DialogInterface.OnCancelListener()
                {
                    @Override
                    public void onCancel(DialogInterface dialog)
                    {
                        pendingPermissionType = -1;
                        pendingPermissionItem = -1;
                    }
                });
            }

            else
                ActivityCompat.requestPermissions(this, new String[] {Manifest.permission.WRITE_EXTERNAL_STORAGE}, type);
        }

        else
        {
            // Menu options 1, 2 and 3 map to ringtone types 1, 2 and 4, the codes that
            // getRingtoneTypeName accepts. For example, CHOOSE_AS_ALARM (3) becomes type 4.
            switch (type)
            {
                case 1:
                {
                    setRingtoneFromItem(item, 1);
                    break;
                }

                case 2:
                {
                    setRingtoneFromItem(item, 2);
                    break;
                }

                case 3:
                {
                    setRingtoneFromItem(item, 4);
                    break;
                }
            }

            pendingPermissionType = -1;
            pendingPermissionItem = -1;
        }
    }

    /**
     * Asks the playlist manager service to load the saved playlist file. The age limit travels as
     * an extra. The outcome comes back as PLAYLIST_LOADED or PLAYLIST_NOT_LOADED to
     * PlaylistManagerReceiver, and NOT_LOADED triggers expandPlaylist.
     */
    private void loadPlaylist(long maxAgeInMilliseconds)
    {
        Intent intent = new Intent("com.LanmeRo.Best.Podcast_1620301674_2569879ef6.PlaylistManager.action.LOAD", null, this, Podcast_1620301674_2569879ef6_PlaylistManager.class);
        intent.putExtra("com.LanmeRo.Best.PlaylistManager.extra.FILENAME", "Podcast_1620301674_2569879ef6_playlist.json");
        intent.putExtra("com.LanmeRo.Best.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeInMilliseconds);
        startService(intent);
    }

    /**
     * Hears either track info task for the item being looked up (pendingTrackItem when it is
     * made) and hands each result on to onTrackInfoFetched; a failed stream lookup is not a success.
     */
    abstract class TrackInfoHandler implements StreamInfoTask.DownloadListener, TrackInfoCallback
    {
        /**
         * The field is set when the handler is constructed, so callbacks report the item that was
         * pending at that moment even after pendingTrackItem has been cleared. onPrepareDialog
         * sets pendingTrackItem just before creating each handler.
         */
        private final AudioItem audioItem = pendingTrackItem;
        /**
         * Set by onError. It only affects the outcome if the error arrives before onStationInfo.
         */
        private boolean failed;

        public abstract void onTrackInfoFetched(boolean success, AudioItem audioItem, StationInfo stationInfo, String error);

        public abstract void onTrackInfoTaskCancelled();

        @Override
        public void onError(String url, int code)
        {
            failed = true;
        }

        @Override
        public void onStationInfo(StationInfo info)
        {
            // Success means that no error was reported. The station info is passed on either way,
            // and the anonymous subclasses swap it for an empty one when unsuccessful.
            onTrackInfoFetched(!failed, audioItem, info, null);
        }

        @Override
        public void onTrackInfo(TrackInfo info)
        {
            // Only whether info is non-null counts here. The dialog always receives an empty
            // StationInfo from this path.
            onTrackInfoFetched(info != null, audioItem, StationInfo.empty(), null);
        }
    }

    /**
     * Shows the track-info dialog for an item. Clearing the task and pending item first means that
     * a state save during the hand-off does not restart the lookup. The dialog work is posted to
     * the handler, which is bound to the thread that created the activity, because the callbacks
     * may arrive from a task.
     */
    private void showTrackInfo(final AudioItem audioItem, final StationInfo stationInfo)
    {
        currentInfoTask = null;
        pendingTrackItem = null;

        if (handler != null)
        {
            handler.post(new Runnable()
            {
                @Override
                public void run()
                {
                    removeDialog(DIALOG_GETTING_INFO);

                    // Station info counts as absent when it is null or the very object
                    // StationInfo.empty() returns, compared by reference. In that case the title
                    // is the bare episode title and the statistics block stays empty, which hides
                    // it.
                    if (stationInfo == null || stationInfo == StationInfo.empty())
                    {
                        trackInfoTitle = audioItem.title;
                        trackInfoShoutcast = "";
                    }

                    else
                    {
                        String newline = System.getProperty("line.separator");
                        // When the station reports a song title, it follows the episode title
                        // after a blank line. For example, "Ep 1", an empty line, then "Live
                        // Song".
                        trackInfoTitle = stationInfo.getSongTitle().length() > 0 ? audioItem.title + newline + newline + stationInfo.getSongTitle() : audioItem.title;
                        // A status of 0 reads as offline and any other value as online. The counts
                        // are then formatted into one statistics line each.
                        String status = getString(stationInfo.status != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline);

                        trackInfoShoutcast =
                            status + newline +
                            getString(R.string.metadata_current_listeners, stationInfo.currentListeners, stationInfo.uniqueListeners) + newline +
                            getString(R.string.metadata_peak_listeners, stationInfo.peakListeners) + newline +
                            getString(R.string.metadata_max_listeners, stationInfo.maxListeners) + newline +
                            getString(R.string.metadata_bitrate, stationInfo.bitrate);
                    }

                    // Artist, album and year are reset to empty, which hides those sections, so
                    // values from an earlier dialog never carry over.
                    trackInfoArtist = "";
                    trackInfoAlbum = "";
                    trackInfoYear = "";
                    trackInfoDescription = audioItem.description;
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    // Showing the dialog leads to onPrepareDialog, which copies these fields into
                    // the views.
                    showDialog(DIALOG_SHOW_TRACK_INFO);

                    isNewBadHtml(audioItem.uri);
                }
            });
        }
    }

    /**
     * Applies a repeat mode to the service and to the local playlist, saves it, and shows the
     * message when one is given. The menu handlers pass null and change the mode silently.
     */
    private void setRepeatMode(Playlist.RepeatMode mode, String message)
    {
        if (audioService != null)
            audioService.setRepeatMode(mode);

        if (playlist != null)
            playlist.repeatMode = mode;

        // Saved under REPEAT_MODE in a preferences file named after the sound-board activity
        // rather than this one. commit() writes synchronously.
        SharedPreferences prefs = getSharedPreferences("com.LanmeRo.Best.SoundBoardActivity", 0);

        if (prefs != null)
        {
            SharedPreferences.Editor editor = prefs.edit();

            if (editor != null)
            {
                editor.putString("REPEAT_MODE", mode.name());
                editor.commit();
            }
        }

        if (message != null && message.length() > 0)
        {
            if (message != null && message.length() > 0)
            {
                // Created lazily and then reused, so only one toast is shown at a time.
                if (toast == null)
                    toast = Toast.makeText(Podcast_1620301674_2569879ef6.this, "", Toast.LENGTH_SHORT);

                if (toast != null)
                {
                    toast.setText(message);
                    toast.show();
                }
            }
        }
    }

    /**
     * Static and given the activity explicitly because CacheSyncTask calls it from its background
     * thread. The service is read once into a local variable, so a concurrent onStop that nulls
     * the field cannot break the check halfway. It returns false for a missing service or an empty
     * name.
     */
    private static boolean isCacheFileReady(Podcast_1620301674_2569879ef6 activity, String uri)
    {
        AudioCacheService cacheService = activity.cacheService;
        return cacheService != null && uri != null && uri.length() > 0 && new File(cacheService.getFilePath(uri)).exists();
    }

    private void showConfirmDialog(String message, DialogInterface.OnClickListener positiveListener, DialogInterface.OnCancelListener cancelListener)
    {
        // Both buttons share the positive listener and are told apart by the which argument. Back
        // or an outside touch reaches the cancel listener instead.
        new android.support.v7.app.AlertDialog.Builder(this).setMessage(message).setPositiveButton(android.R.string.ok, positiveListener).setNegativeButton(android.R.string.cancel, positiveListener).setOnCancelListener(cancelListener).create().show();
    }

    /**
     * Returns true for any non-null URI other than the last failed one. A null URI returns false.
     */
    private boolean isNewBadHtml(String html)
    {
        return html != null && !html.equals(lastBadHtml);
    }

    /**
     * Asks the user to allow system-settings writes, which a ringtone change needs. OK opens the
     * system screen for this package, and onActivityResult picks up the pending values when the
     * user returns.
     */
    private void requestWriteSettingsPermission(int type, int item)
    {
        pendingPermissionType = type;
        pendingPermissionItem = item;

        showConfirmDialog(getString(R.string.write_settings_permission_request), new DialogInterface.OnClickListener()
        {
            @Override
            public void onClick(DialogInterface dialog, int which)
            {
                switch (which)
                {
                    case DialogInterface.BUTTON_POSITIVE:
                    {
                        Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                        intent.setData(Uri.parse("package:com.LanmeRo.Best"));
                        // The result arrives in onActivityResult under
                        // PERMISSION_REQUEST_WRITE_SETTINGS (50).
                        startActivityForResult(intent, ActivityResultCodes.PERMISSION_REQUEST_WRITE_SETTINGS);
                        break;
                    }

                    case DialogInterface.BUTTON_NEGATIVE:
                    default:
                    {
                        pendingPermissionType = -1;
                        pendingPermissionItem = -1;
                        break;
                    }
                }
            }
        }, new DialogInterface.OnCancelListener()
        {
            @Override
            public void onCancel(DialogInterface dialog)
            {
                pendingPermissionType = -1;
                pendingPermissionItem = -1;
            }
        });
    }

    // Hands the new playlist to the service, carrying over the current track and state
    private void syncServicePlaylist(Playlist newPlaylist)
    {
        // With no service or no new playlist nothing happens. If the service holds no playlist,
        // the new one is handed over as is.
        if (audioService != null && newPlaylist != null)
        {
            Playlist servicePlaylist = audioService.getPlaylist();

            if (servicePlaylist != null)
            {
                Playlist.prepare();

                if (servicePlaylist != newPlaylist)
                {
                    // A different playlist in the service is left alone, and the method returns
                    // before calling setPlaylist.
                    if (!servicePlaylist.isSameAs(newPlaylist))
                        return;

                    int currentTrack = servicePlaylist.getCurrentIndex();

                    // The service's own index is kept when it is valid and points at the item
                    // being played. Otherwise the played item is looked up in the new list, first
                    // as the same item and then by URI. For example, if the service plays item X
                    // at index 3 and X sits at index 5 in the new list, the new list's current
                    // index becomes 5.
                    if (!servicePlaylist.isValidIndex(currentTrack) || !AudioItem.areSame(servicePlaylist.getItem(currentTrack), audioService.getCurrentItem()))
                    {
                        AudioItem audioItem = audioService.getCurrentItem();

                        if (audioItem != null)
                        {
                            currentTrack = newPlaylist.indexOf(audioItem);

                            if (currentTrack == -1)
                                currentTrack = newPlaylist.indexOfUri(audioItem.uri);
                        }

                        else
                            currentTrack = -1;
                    }

                    // If the item is not found, the index stays -1 and the new playlist keeps
                    // whatever index it had.
                    if (newPlaylist.isValidIndex(currentTrack))
                        newPlaylist.setCurrentIndex(currentTrack);
                }

                // The playback state is copied even when the two playlists are the same object.
                newPlaylist.playbackState = audioService.getState();
            }

            audioService.setPlaylist(newPlaylist);
            audioService.playerType = 2;
        }
    }

    /**
     * Stores the text for onSaveInstanceState and finds the view lazily, since onStop and
     * playTrackAt drop the cached reference.
     */
    private void setTitleText(String title)
    {
        statusText = title;

        if (trackTitleView == null)
            trackTitleView = (TextView)findViewById(R.id.track_title);

        if (trackTitleView != null)
            trackTitleView.setText(title);
    }

    private void setCurrentTimeText(String time)
    {
        if (currentTimeView == null)
            currentTimeView = (TextView)findViewById(R.id.time_current);

        if (currentTimeView != null)
            currentTimeView.setText(time);
    }

    /**
     * Starts playing the track at an adapter position. The playlist index is set first, then the
     * service receives the playlist and a play intent. Without an item or a bound service, only
     * the index changes.
     */
    private void playTrackAt(int position)
    {
        if (playlist != null)
            playlist.setCurrentIndex(position);

        EpisodeListAdapter adapter = (EpisodeListAdapter)trackList.getAdapter();
        // The item is taken from the adapter, so position is a row index in the list.
        AudioItem audioItem = adapter != null ? adapter.getItem(position) : null;

        if (audioItem != null && audioService != null)
        {
            audioService.setPlaylist(playlist);
            audioService.playerType = 2;
            audioService.setActive(true);

            Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
            intent.putExtra("com.LanmeRo.Best.extra.TRACK_INDEX", position);
            AudioCacheService cacheService = this.cacheService;

            if (cacheService != null)
            {
                // A saved listening position (0 or more) is sent as SEEK_TO so playback resumes
                // where it left off, and a negative value sends no seek.
                int seekTo = cacheService.getProgress(audioItem.uri);

                if (seekTo >= 0)
                    intent.putExtra("com.LanmeRo.Best.extra.SEEK_TO", seekTo);
            }

            startService(intent);
            // The view reference is dropped so the next setTitleText looks it up again.
            trackTitleView = null;

            // Binds again using the same intent if the connection has not been made, so this
            // method can run before onServiceConnected.
            if (!audioBound)
            {
                audioBindRequested = true;
                bindService(intent, audioConnection, BIND_AUTO_CREATE);
            }
        }
    }

    /**
     * Checks, in order, that external storage is mounted, a playlist exists, the index is valid,
     * the item is not a live stream, and a phone radio exists when type 1 (ringtone) is requested.
     * The first failed check shows its own toast. Otherwise SetRingtoneService gets the item, the
     * playlist folder and the type, and reports back by local broadcast.
     */
    private void setRingtoneFromItem(int itemIndex, int ringtoneType)
    {
        if (isExternalStorageMounted())
        {
            if (playlist != null)
            {
                AudioItem audioItem = playlist.isValidIndex(itemIndex) ? playlist.getItem(itemIndex) : null;

                if (audioItem != null)
                {
                    // Live streams are refused whatever the type. The message names the type
                    // through getRingtoneTypeName.
                    if (audioItem.type.isLiveStream())
                        Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getRingtoneTypeName(ringtoneType)), Toast.LENGTH_LONG).show();

                    else if (!hasGsmTelephony() && ringtoneType == 1)
                        Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();

                    else
                    {
                        Intent intent = new Intent(this, SetRingtoneService.class);
                        intent.putExtra("com.LanmeRo.Best.SetRingtoneService.AUDIO_ITEM", audioItem);
                        intent.putExtra("com.LanmeRo.Best.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                        intent.putExtra("com.LanmeRo.Best.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
                        startService(intent);
                    }
                }

                else
                    Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
            }

            else
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
        }

        else
            Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getRingtoneTypeName(ringtoneType)), Toast.LENGTH_LONG).show();
    }

    /**
     * Maps ringtone types 1, 2 and 4 to their display strings. Any other value throws
     * IllegalArgumentException, so callers must only pass those three.
     */
    private String getRingtoneTypeName(int ringtoneType)
    {
        int resId;

        switch (ringtoneType)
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
                throw new IllegalArgumentException("Invalid type: " + String.valueOf(ringtoneType));
            }
        }

        return getString(resId);
    }

    /**
     * Yields "podcast_event".
     */
    private static String getAnalyticsEvent()
    {
        return "Podcast".toLowerCase() + "_event";
    }

    /**
     * AsyncTask instances run only once, so each call creates a new one. It is stored so that
     * onStop can cancel it.
     */
    private void startCacheSync()
    {
        cacheSyncTask = new CacheSyncTask();

        if (cacheSyncTask != null)
            cacheSyncTask.execute();
    }

    /**
     * Opens the episode screen for the tapped row. Negative positions, such as a row no longer
     * bound, are ignored.
     */
    @Override
    public void onTrackClick(int position)
    {
        if (position < 0)
            return;

        Intent intent = new Intent(this, Podcast_1620301674_2569879ef6_Episode.class);
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        intent.putExtra("TRACK_INDEX", position);

        // The episode screen reads the playlist from this static slot, so it must be set before
        // the launch.
        Podcast_1620301674_2569879ef6_PlaylistManager.setCurrentPlaylist(playlist);
        // The launch is wrapped in an ActivityLauncher handed to AdManager.showInterstitial, which
        // runs it in connection with the interstitial.
        AdManager.showInterstitial(this, new ActivityLauncher(this, intent));
    }

    /**
     * Builds the per-track menu. Each entry uses the option code as group id and the track index
     * as item id, which is how onContextItemSelected gets both back. For example, a remote episode
     * with no cache state, not selected and with no saved position gets Download and play,
     * Download, Stream, Share and Track info.
     */
    @Override
    public void populateContextMenu(ContextMenu menu, int position)
    {
        // An invalid index leaves the menu empty.
        if (playlist == null || !playlist.isValidIndex(position))
            return;

        AudioItem audioItem = playlist.getItem(position);

        if (audioItem != null)
            menu.setHeaderTitle(audioItem.title);

        else
            menu.setHeaderTitle(R.string.audio_context_menu_title);

        AudioCacheService cacheService = this.cacheService;

        if (cacheService != null)
        {
            // This branch covers remote items that are not stored locally and are not yet
            // available in the cache. The else branch covers local or already cached items.
            if (audioItem != null && audioItem.isRemote() && !audioItem.isLocal() && !cacheService.isAvailable(audioItem.uri))
            {
                if (cacheMenuAllowed)
                {
                    CacheItem.CacheState state = cacheService.getStatus(audioItem.uri);

                    if (state != CacheItem.CacheState.QUEUED && state != CacheItem.CacheState.DOWNLOADING
                            && state != CacheItem.CacheState.DOWNLOADED && state != CacheItem.CacheState.PLAYING)
                    {
                        // Download-and-play is left out while the item is streaming. Plain
                        // download is still offered.
                        if (cacheService.getStatus(audioItem.uri) != CacheItem.CacheState.STREAMING)
                            menu.add(ActivityContextMenuOptions.CACHE_AND_PLAY, position, 0, R.string.audio_context_menu_download_and_play);

                        menu.add(ActivityContextMenuOptions.CACHE, position, 0, R.string.audio_context_menu_download);
                    }
                }

                if (cacheService.getStatus(audioItem.uri) == CacheItem.CacheState.DOWNLOADING)
                    menu.add(ActivityContextMenuOptions.CANCEL_CACHE, position, 0, R.string.audio_context_menu_cancel_download);

                // Stream is offered unless the item is already streaming, downloading, downloaded
                // or playing.
                CacheItem.CacheState streamState = cacheService.getStatus(audioItem.uri);

                if (streamState != CacheItem.CacheState.STREAMING && streamState != CacheItem.CacheState.DOWNLOADING
                        && streamState != CacheItem.CacheState.DOWNLOADED && streamState != CacheItem.CacheState.PLAYING)
                    menu.add(ActivityContextMenuOptions.STREAM, position, 0, R.string.audio_context_menu_stream);

                // Selected means the service plays this playlist and this row is its current
                // index.
                boolean isSelected = audioService != null && playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(position);

                if (isSelected && audioService.isPlaying())
                    menu.add(ActivityContextMenuOptions.PAUSE, position, 0, R.string.audio_context_menu_pause);

                if (isSelected && (audioService.isPlaying() || audioService.isPaused()))
                {
                    menu.add(ActivityContextMenuOptions.STOP, position, 0, R.string.audio_context_menu_stop);

                    // Stop and rewind appear only for the selected track while it is playing or
                    // paused. Rewind needs a position past 0. An unselected track offers rewind
                    // when the cache holds a saved position.
                    if (audioService != null && audioService.getPosition() > 0)
                        menu.add(ActivityContextMenuOptions.REWIND, position, 0, R.string.audio_context_menu_rewind);
                }

                else if (cacheService.getProgress(audioItem.uri) > 0)
                    menu.add(ActivityContextMenuOptions.REWIND, position, 0, R.string.audio_context_menu_rewind);
            }

            else
            {
                boolean isSelected = audioService != null && playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(position);
                // This branch reads the state stored on the playlist, not the service, to decide
                // on play, pause and stop.
                AudioService.PlaybackState state = playlist.playbackState;

                // Play is offered unless this is the selected track and it is playing.
                if (!isSelected || state != AudioService.PlaybackState.Playing)
                    menu.add(ActivityContextMenuOptions.PLAY, position, 0, R.string.audio_context_menu_play);

                if (isSelected)
                {
                    // Pause is also offered while the track is still preparing.
                    if (state == AudioService.PlaybackState.Playing || state == AudioService.PlaybackState.Preparing)
                        menu.add(ActivityContextMenuOptions.PAUSE, position, 0, R.string.audio_context_menu_pause);

                    if (state != AudioService.PlaybackState.Stopped)
                        menu.add(ActivityContextMenuOptions.STOP, position, 0, R.string.audio_context_menu_stop);

                    if (audioService != null && audioService.getPosition() > 0)
                        menu.add(ActivityContextMenuOptions.REWIND, position, 0, R.string.audio_context_menu_rewind);
                }

                else if (cacheService.getProgress(audioItem.uri) > 0)
                    menu.add(ActivityContextMenuOptions.REWIND, position, 0, R.string.audio_context_menu_rewind);

                // Delete is offered only when the cache holds the file.
                if (audioItem != null && cacheService.isAvailable(audioItem.uri))
                    menu.add(ActivityContextMenuOptions.DELETE, position, 0, R.string.audio_context_menu_delete);
            }
        }

        if (shareAllowed)
            menu.add(ActivityContextMenuOptions.SHARE, position, 0, R.string.audio_context_menu_share);
        // Track info is added for every valid row.
        menu.add(ActivityContextMenuOptions.SHOW_TRACK_INFO, position, 0, R.string.audio_context_menu_track_info);
    }

    @Override
    protected String getActivityTitleForAnalytics()
    {
        return getString(R.string.Podcast_1620301674_2569879ef6_activity_title);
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
        // Parent class names come from a string-array resource.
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
        // Delegates to the shared helper with the "material" argument.
        return activityHelper.isReachable(this, "material");
    }

    @Override
    protected boolean isToolbarEnabled()
    {
        return true;
    }

    /**
     * Handles the return from the write-settings screen. If permission is now granted and a
     * request is pending, it continues with the storage-permission step. Otherwise the pending
     * request is dropped. Every result is still passed on to the superclass.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        if (requestCode == ActivityResultCodes.PERMISSION_REQUEST_WRITE_SETTINGS)
        {
            if (canWriteSettings())
            {
                if (pendingPermissionType != -1 && pendingPermissionItem != -1)
                    setRingtoneWithPermission(pendingPermissionType, pendingPermissionItem);
            }

            else
            {
                pendingPermissionType = -1;
                pendingPermissionItem = -1;
            }
        }

        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onBackPressed()
    {
        super.onBackPressed();
    }

    @Override
    public void onClick(View v)
    {
        if (v != null)
        {
            int id = v.getId();

            // Transport buttons. Play, pause and stop always go through the service. Previous and
            // next go to the service only when it holds this playlist.
            if (id == R.id.play)
            {
                AudioService audioService = this.audioService;

                if (audioService != null)
                {
                    // The playlist is handed over before the play intent, so the index in the
                    // intent refers to this playlist. Without a playlist, index 0 is sent.
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 2;

                    Intent playIntent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                    playIntent.putExtra("com.LanmeRo.Best.extra.TRACK_INDEX", playlist != null ? playlist.getCurrentIndex() : 0);
                    playIntent.putExtra("com.LanmeRo.Best.extra.PLAYER_TYPE", 2);
                    startService(playIntent);

                    getAnalyticsEvent();
                    String analyticsCategory = getActivityTitleForAnalytics();
                }
            }

            else if (id == R.id.pause)
            {
                AudioService audioService = this.audioService;

                if (audioService != null)
                {
                    Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                    startService(intent);
                }
            }

            else if (id == R.id.stop)
            {
                AudioService audioService = this.audioService;

                if (audioService != null)
                {
                    Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(intent);
                }
            }

            else if (id == R.id.prev)
            {
                // While the service does not hold this playlist, previous and next only move the
                // local current index and redraw the rows, so the highlight moves without starting
                // playback.
                if (isCurrentPlaylistPlaying())
                {
                    Intent intent = new Intent(audioService.getPreviousAction(), null, this, audioService.getClass());
                    startService(intent);
                }

                else if (playlist != null)
                {
                    playlist.previous();
                    RecyclerView.Adapter adapter = trackList.getAdapter();

                    if (adapter != null)
                        adapter.notifyDataSetChanged();
                }

                else
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }

            else if (id == R.id.next)
            {
                if (isCurrentPlaylistPlaying())
                {
                    Intent intent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
                    startService(intent);
                }

                else if (playlist != null)
                {
                    playlist.advance(Playlist.AdvanceReason.MANUAL);
                    RecyclerView.Adapter adapter = trackList.getAdapter();

                    if (adapter != null)
                        adapter.notifyDataSetChanged();
                }

                else
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }

            else if (id == R.id.indicator_shuffle)
            {
                if (getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL)
                {
                    getString(R.string.audio_shuffle_is_on);
                }

                else
                {
                    getString(R.string.audio_shuffle_is_off);
                }
            }

            else if (id == R.id.indicator_repeat)
            {
                // A missing playlist or mode counts as OFF. Each tap then cycles OFF to ONE_TRACK
                // to ALL_TRACKS and back to OFF, showing a matching toast.
                Playlist.RepeatMode repeatMode = playlist != null && playlist.repeatMode != null ? playlist.repeatMode : Playlist.RepeatMode.OFF;

                switch (repeatMode)
                {
                    case OFF:
                    {
                        setRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
                        break;
                    }

                    case ONE_TRACK:
                    {
                        setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
                        break;
                    }

                    case ALL_TRACKS:
                    {
                        setRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
                        break;
                    }
                }
            }
        }
    }

    @Override
    public boolean onContextItemSelected(MenuItem item)
    {
        // The item id carries the track index set in populateContextMenu. -1 means the item
        // did not come from that menu and goes to the superclass.
        int track = item.getItemId();

        // The ringtone, notification and alarm cases each run only when their flag allows it. They
        // first make sure system settings may be written, then go on to the storage permission,
        // and each step stores the option and track as pending values.
        if (track != -1)
        {
            switch (item.getGroupId())
            {
                case ActivityContextMenuOptions.CHOOSE_AS_RINGTONE:
                {
                    if (ringtoneFromTrackAllowed)
                    {
                        if (canWriteSettings())
                            setRingtoneWithPermission(ActivityContextMenuOptions.CHOOSE_AS_RINGTONE, track);

                        else
                            requestWriteSettingsPermission(ActivityContextMenuOptions.CHOOSE_AS_RINGTONE, track);
                    }

                    break;
                }

                case ActivityContextMenuOptions.CHOOSE_AS_NOTIFICATION:
                {
                    if (notificationFromTrackAllowed)
                    {
                        if (canWriteSettings())
                            setRingtoneWithPermission(ActivityContextMenuOptions.CHOOSE_AS_NOTIFICATION, track);

                        else
                            requestWriteSettingsPermission(ActivityContextMenuOptions.CHOOSE_AS_NOTIFICATION, track);
                    }

                    break;
                }

                case ActivityContextMenuOptions.CHOOSE_AS_ALARM:
                {
                    if (alarmFromTrackAllowed)
                    {
                        if (canWriteSettings())
                            setRingtoneWithPermission(ActivityContextMenuOptions.CHOOSE_AS_ALARM, track);

                        else
                            requestWriteSettingsPermission(ActivityContextMenuOptions.CHOOSE_AS_ALARM, track);
                    }

                    break;
                }

                // Shares the track as plain text through the system chooser flow.
                case ActivityContextMenuOptions.SHARE:
                {
                    if (shareAllowed)
                    {
                        Intent intent = null;

                        if (playlist != null)
                        {
                            AudioItem audioItem = playlist.getItem(track);

                            if (audioItem != null)
                            {
                                String trackDescription = describeTrack(audioItem);

                                // The fallback uses the app name if the description comes back
                                // empty.
                                if (trackDescription.length() == 0)
                                    trackDescription = getString(R.string.listening_to, ResourceHelper.getAppName(this, stationId));

                                intent = new Intent(Intent.ACTION_SEND);
                                intent.setType("text/plain");
                                intent.putExtra(Intent.EXTRA_TEXT, trackDescription);
                            }

                            else
                                Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                        }

                        else
                            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();

                        if (intent != null)
                            startActivity(intent);
                    }

                    break;
                }

                // Only remote, non-live items are downloaded. A pending play intent with a fresh
                // request code is attached, so the item plays once the download completes.
                case ActivityContextMenuOptions.CACHE_AND_PLAY:
                {
                    if (playlist != null)
                    {
                        AudioItem audioItem = playlist.getItem(track);

                        if (audioItem != null && audioItem.isRemote() && !audioItem.type.isLiveStream())
                        {
                            int requestCode = RequestCodes.next();
                            PendingIntent pendingIntent = pendingPlayIntent(this, playlist, track, audioItem.title, requestCode);

                            if (pendingIntent != null)
                            {
                                // With a bound cache service the download is queued directly.
                                // Otherwise the service is started with a DOWNLOAD intent that
                                // carries the same auto-play pending intent.
                                if (cacheService != null)
                                    cacheService.enqueueDownload(audioItem.uri, false, true, pendingIntent);

                                else
                                {
                                    Intent intent = new Intent("com.LanmeRo.Best.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                                    intent.putExtra("com.LanmeRo.Best.extra.FROM_URI", audioItem.uri);
                                    intent.putExtra("com.LanmeRo.Best.extra.AUTOPLAY", true);
                                    intent.putExtra("com.LanmeRo.Best.extra.AUTOPLAY_INTENT", pendingIntent);
                                    startService(intent);
                                }

                                getAnalyticsEvent();
                                String analyticsCategory = getActivityTitleForAnalytics();
                            }

                            else
                                Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                        }
                    }

                    break;
                }

                // Plain download without auto-play, subject to the same remote, non-live rule as
                // above.
                case ActivityContextMenuOptions.CACHE:
                {
                    if (playlist != null)
                    {
                        AudioItem audioItem = playlist.getItem(track);

                        if (audioItem != null && audioItem.isRemote() && !audioItem.type.isLiveStream())
                        {
                            if (cacheService != null)
                                cacheService.startDownload(audioItem.uri, false);

                            else
                            {
                                Intent intent = new Intent("com.LanmeRo.Best.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                                intent.putExtra("com.LanmeRo.Best.extra.FROM_URI", audioItem.uri);
                                intent.putExtra("com.LanmeRo.Best.extra.AUTOPLAY", false);
                                startService(intent);
                            }
                        }
                    }

                    break;
                }

                // Needs both a playlist and a bound cache service, and otherwise does nothing.
                case ActivityContextMenuOptions.CANCEL_CACHE:
                {
                    if (playlist != null && cacheService != null)
                    {
                        AudioItem audioItem = playlist.getItem(track);

                        if (audioItem != null)
                            cacheService.cancelDownload(audioItem.uri);
                    }

                    break;
                }

                // Stream and play both go through playTrackAt, which adds the saved cache position
                // as the seek point.
                case ActivityContextMenuOptions.STREAM:
                case ActivityContextMenuOptions.PLAY:
                {
                    playTrackAt(track);

                    getAnalyticsEvent();
                    String analyticsCategory = getActivityTitleForAnalytics();
                    break;
                }

                case ActivityContextMenuOptions.PAUSE:
                {
                    if (audioService != null)
                    {
                        // Pause and stop act only when the row is the service's current track in
                        // this playlist. A menu opened for another row does nothing.
                        if (playlist != null && playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(track))
                        {
                            audioService.playerType = 2;
                            audioService.setActive(true);

                            Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                            startService(intent);
                        }
                    }

                    break;
                }

                case ActivityContextMenuOptions.STOP:
                {
                    if (audioService != null)
                    {
                        if (playlist != null && playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(track))
                        {
                            audioService.playerType = 2;
                            audioService.setActive(true);

                            Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                            startService(intent);
                        }
                    }

                    break;
                }

                case ActivityContextMenuOptions.REWIND:
                {
                    if (audioService != null && playlist != null)
                    {
                        boolean changed = false;

                        // For the current track the service seeks to 0 and the saved cache
                        // position is cleared. For any other track only the saved position is
                        // cleared, which needs a bound cache service.
                        if (playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(track))
                        {
                            audioService.playerType = 2;
                            audioService.setActive(true);
                            audioService.seekTo(0);

                            if (cacheService != null)
                                cacheService.setProgress(playlist.getUri(track), 0);

                            changed = true;
                        }

                        else if (cacheService != null)
                        {
                            cacheService.setProgress(playlist.getUri(track), 0);
                            changed = true;
                        }

                        // The rows are redrawn only when something changed, so progress marks
                        // update.
                        if (changed)
                        {
                            RecyclerView.Adapter adapter = trackList.getAdapter();

                            if (adapter != null)
                                adapter.notifyDataSetChanged();
                        }
                    }

                    break;
                }

                // Stores the item and shows the progress dialog. The lookup itself starts when
                // onPrepareDialog runs.
                case ActivityContextMenuOptions.SHOW_TRACK_INFO:
                {
                    if (playlist != null)
                    {
                        AudioItem audioItem = playlist.getItem(track);

                        if (audioItem != null)
                        {
                            pendingTrackItem = audioItem;
                            showDialog(DIALOG_GETTING_INFO);
                        }
                    }

                    break;
                }

                case ActivityContextMenuOptions.DELETE:
                {
                    if (playlist != null)
                    {
                        AudioItem audioItem = playlist.getItem(track);

                        if (audioItem != null)
                        {
                            // Without a bound cache service the deletion is sent as a DELETE
                            // intent. Either way, a DELETED broadcast later reports it.
                            if (cacheService == null)
                            {
                                Intent intent = new Intent("com.LanmeRo.Best.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
                                intent.putExtra("com.LanmeRo.Best.extra.FROM_URI", audioItem.uri);
                                startService(intent);
                            }

                            else
                                cacheService.deleteCache(audioItem.uri);
                        }
                    }

                    break;
                }

                // Unknown group ids go to the superclass.
                default:
                {
                    return super.onContextItemSelected(item);
                }
            }
        }

        else
            return super.onContextItemSelected(item);

        // Every option handled above reports the item as consumed.
        return true;
    }

    /**
     * Sets up the list, restores the track-info and menu state after recreation, then obtains the
     * playlist. It is built directly from resources, or requested from the playlist manager, or
     * left to an operation already running in that manager.
     */
    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        localBroadcastManager = LocalBroadcastManager.getInstance(this);
        setToolbarTitle(R.string.Podcast_1620301674_2569879ef6_activity_title);

        trackList = (RecyclerView)findViewById(R.id.recycler);
        trackList.setHasFixedSize(true);

        layoutManager = new LinearLayoutManager(this);
        trackList.setLayoutManager(layoutManager);

        if (stationId == -1)
            stationId = ResourceHelper.getThemeColor(this);

        boolean isGettingTrackInfo = false;

        if (savedInstanceState != null)
        {
            // These keys must match the ones written in onSaveInstanceState.
            showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            lastBadHtml = savedInstanceState.getString("LastBad7Html");

            // A non-null item here means a lookup was under way when the old instance was saved.
            pendingTrackItem = savedInstanceState.getParcelable("GettingTrackInfo");
            isGettingTrackInfo = pendingTrackItem != null;

            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);

            statusText = savedInstanceState.getString("StatusText");

            // Puts the saved title text back into the title view.
            if (statusText != null)
                setTitleText(statusText);

            refreshAnimating = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            refreshNeeded = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }

        Intent intent = getIntent();

        if (intent != null)
        {
            pendingAutoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
            intent.getBooleanExtra("fromNotification", false);
        }

        pendingAutoPlay = false;

        // When the manager is not already busy, expandable playlists are loaded from the saved
        // file. Non-expandable ones are built at once from the resource arrays.
        if (!Podcast_1620301674_2569879ef6_PlaylistManager.isLoadingOrExpanding(this))
        {
            playlistExpandable = Playlist.isExpandable(this, R.array.Podcast_1620301674_2569879ef6_track_types, R.array.Podcast_1620301674_2569879ef6_track_files);

            if (playlistExpandable)
            {
                refreshNeeded = true;
                // Passes a 0 age limit while the track-info dialog is being restored or fetched,
                // and one day otherwise.
                loadPlaylist(showingTrackInfo || isGettingTrackInfo ? 0 : DateUtils.DAY_IN_MILLIS);
            }

            else
            {
                Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
                // The same key that expandPlaylist uses for its builder.
                builder.key = "Podcast_1620301674_2569879ef6/podcast_playlist_12";

                Playlist.PlaylistBuilder resourceBuilder = builder.withResources(this, R.array.Podcast_1620301674_2569879ef6_track_files, R.array.Podcast_1620301674_2569879ef6_track_titles, R.array.Podcast_1620301674_2569879ef6_track_descriptions, R.array.Podcast_1620301674_2569879ef6_track_types);
                resourceBuilder.expandMode = Playlist.ExpandMode.MANUAL;
                resourceBuilder.shuffleMode = getShuffleMode();
                resourceBuilder.repeatMode = Playlist.RepeatMode.OFF;
                resourceBuilder.itemClassName = "com.LanmeRo.Best.Podcast_1620301674_2569879ef6_Episode";

                // The list is filled right away because no broadcast will arrive for a playlist
                // built here.
                playlist = resourceBuilder.build();
                refreshTrackList();
            }
        }

        else
        {
            // The manager is still loading or expanding, and its broadcast will deliver the
            // playlist. Only a fresh start recomputes the flags, because a recreated instance
            // already restored them.
            if (savedInstanceState == null)
            {
                playlistExpandable = Playlist.isExpandable(this, R.array.Podcast_1620301674_2569879ef6_track_types, R.array.Podcast_1620301674_2569879ef6_track_files);
                refreshNeeded = playlistExpandable;
            }

            // Restarts the refresh animation for an expansion that is still running. Before the
            // menu exists, this only records the request.
            if (Podcast_1620301674_2569879ef6_PlaylistManager.isExpanding(this))
                startRefreshAnimation();
        }

        // Makes the volume keys adjust the music stream while this screen is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);
        AdManager.loadBanner(this, (LinearLayout)findViewById(R.id.contentAdLayout));

        Display display = ((WindowManager)getSystemService(WINDOW_SERVICE)).getDefaultDisplay();

        if (display != null)
            displayRotation = display.getRotation();
    }

    /**
     * Builds the managed dialogs. The info dialog is reused after creation and filled in
     * onPrepareDialog each time it is shown.
     */
    @Override
    protected Dialog onCreateDialog(int id)
    {
        Dialog dialog;

        switch (id)
        {
            case DIALOG_SHOW_TRACK_INFO:
            {
                trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);

                dialog = new android.support.v7.app.AlertDialog.Builder(this).setCancelable(true).setView(trackInfoView).setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener()
                    {
                        @Override
                        public void onClick(DialogInterface dialog, int which)
                        {
                            // OK and cancel both clear the flag, so a later state save does not
                            // bring the dialog back.
                            showingTrackInfo = false;
                        }
                    }).setOnCancelListener(new DialogInterface.OnCancelListener()
                    {
                        @Override
                        public void onCancel(DialogInterface dialog)
                        {
                            showingTrackInfo = false;
                        }
                    }).create();

                break;
            }

            case DIALOG_GETTING_INFO:
            {
                ProgressDialog progressDialog = new ProgressDialog(this);
                dialog = progressDialog;
                progressDialog.setMessage(getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);

                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener()
                {
                    @Override
                    public void onCancel(DialogInterface dialog)
                    {
                        // Cancelling only has an effect while a task is running. removeDialog,
                        // unlike dismiss, also stops the activity from managing the dialog and
                        // restoring it after recreation.
                        if (currentInfoTask != null)
                        {
                            currentInfoTask.cancel(true);
                            currentInfoTask = null;

                            pendingTrackItem = null;

                            removeDialog(DIALOG_GETTING_INFO);
                        }
                    }
                });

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
     * Builds the options menu. Share is pinned with an icon or removed. Refresh is kept only when
     * refreshNeeded is set, and a refresh animation requested before the menu existed starts now.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu)
    {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.podcast_list_options_menu, menu);

        if (shareMenuShown)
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
        }

        else
            menu.removeItem(R.id.share);

        if (refreshNeeded)
        {
            refreshMenuItem = menu.findItem(R.id.refresh);

            if (refreshAnimating)
                startRefreshAnimation();
        }

        else
        {
            // The item reference is dropped, so startRefreshAnimation falls back to recording the
            // request.
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }

        return super.onCreateOptionsMenu(inflater, menu, true);
    }

    @Override
    public void onDelayedAdLoad()
    {
        super.onDelayedAdLoad();
        AdManager.loadBanner(this, (LinearLayout)findViewById(R.id.contentAdLayout));
    }

    /**
     * Stops any lookup so its callback does not show a dialog for a destroyed activity, then drops
     * the service reference.
     */
    @Override
    public void onDestroy()
    {
        if (currentInfoTask != null)
        {
            currentInfoTask.cancel(true);
            currentInfoTask = null;
        }

        pendingTrackItem = null;
        audioService = null;

        super.onDestroy();
    }

    /**
     * Handles toolbar items. Any case that leaves result false, including both shuffle items and
     * repeat items with no playlist, is handed to the superclass.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        boolean result = true;
        Intent intent = null;

        switch (item.getItemId())
        {
            case R.id.share:
            {
                AudioService audioService = this.audioService;
                String trackDescription = "";

                // While the service is active, the share text uses its now-playing text, unless
                // that equals the no_track string, followed by the current item's uri. Otherwise
                // it describes the playlist's current item.
                if (audioService != null && audioService.isActive())
                {
                    String trackName = audioService.getNowPlayingText();

                    if (trackName != null && trackName.length() > 0 && !trackName.equals(getString(R.string.no_track)))
                        trackDescription = getString(R.string.listening_to, trackName);

                    AudioItem currentItem = audioService.getCurrentItem();

                    if (currentItem != null)
                    {
                        if (trackDescription.length() > 0)
                            trackDescription += " ";

                        trackDescription += currentItem.uri;
                    }
                }

                else if (playlist != null && playlist.getCurrentIndex() != -1)
                {
                    AudioItem currentItem = playlist.getCurrentItem();
                    trackDescription = describeTrack(currentItem);
                }

                // An empty description falls back to naming the app.
                if (trackDescription.length() == 0)
                    trackDescription = getString(R.string.listening_to, ResourceHelper.getAppName(this, stationId));

                intent = new Intent(Intent.ACTION_SEND);
                intent.setType("text/plain");
                intent.putExtra(Intent.EXTRA_TEXT, trackDescription);
                startActivity(intent);
                break;
            }

            case R.id.preferences:
            {
                intent = new Intent(this, PodcastPreferences.class);
                startActivity(intent);
                break;
            }

            case R.id.stop:
            {
                AudioService audioService = this.audioService;

                if (audioService != null)
                {
                    Intent stopIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(stopIntent);
                }

                break;
            }

            case R.id.shuffle_mode_off:
            case R.id.shuffle_mode_on:
            {
                result = false;
                break;
            }

            // The repeat items set the mode without showing a toast.
            case R.id.repeat_mode_off:
            {
                if (playlist != null)
                    setRepeatMode(Playlist.RepeatMode.OFF, null);

                else
                    result = false;

                break;
            }

            case R.id.repeat_mode_single:
            {
                if (playlist != null)
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);

                else
                    result = false;

                break;
            }

            case R.id.repeat_mode_all:
            {
                if (playlist != null)
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);

                else
                    result = false;

                break;
            }

            case R.id.goto_current_track:
            {
                boolean isPlaying = playlist != null && audioService != null && playlist.isSameAs(audioService.getPlaylist());
                int currentTrack = isPlaying && playlist != null ? playlist.getCurrentIndex() : -1;

                // Opens the episode screen only when the service holds this playlist and a current
                // index exists. Otherwise a toast says there is no current track.
                if (isPlaying && currentTrack != -1)
                {
                    intent = new Intent(this, Podcast_1620301674_2569879ef6_Episode.class);
                    intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                    intent.putExtra("TRACK_INDEX", currentTrack);

                    Podcast_1620301674_2569879ef6_PlaylistManager.setCurrentPlaylist(playlist);
                    startActivity(intent);
                }

                else
                    Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();

                break;
            }

            case R.id.refresh:
            {
                // Saves the scroll position and playback state before the expansion replaces the
                // playlist.
                savePlaybackState();
                expandPlaylist();

                getAnalyticsEvent();
                String analyticsCategory = getActivityTitleForAnalytics();
                break;
            }

            default:
            {
                result = false;
                break;
            }
        }

        if (!result)
            result = super.onOptionsItemSelected(item);

        return result;
    }

    @Override
    public void onPause()
    {
        super.onPause();

        // Saves the scroll position, playback state and current index each time the screen loses
        // focus.
        savePlaybackState();
        configChanging = false;
    }

    /**
     * Fills the info dialog from the stored fields, or, for the progress dialog, starts the lookup
     * that fits the pending item.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog)
    {
        super.onPrepareDialog(id, dialog);

        if (id == DIALOG_SHOW_TRACK_INFO)
        {
            // Each section below (artist, album, year, statistics, description) shows its heading,
            // divider and text only when the stored text is non-empty. GONE also removes the space
            // they would take.
            if (showingTrackInfo && trackInfoView != null)
            {
                TextView textView = (TextView)trackInfoView.findViewById(R.id.title_text);

                if (textView != null)
                    textView.setText(trackInfoTitle != null && trackInfoTitle.length() > 0 ? trackInfoTitle : getString(R.string.track_has_no_title));

                View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
                View artistLine = trackInfoView.findViewById(R.id.artist_line);
                TextView artistText = (TextView)trackInfoView.findViewById(R.id.artist_text);

                if (trackInfoArtist != null && trackInfoArtist.length() > 0)
                {
                    if (artistHeading != null)
                        artistHeading.setVisibility(View.VISIBLE);

                    if (artistLine != null)
                        artistLine.setVisibility(View.VISIBLE);

                    if (artistText != null)
                    {
                        artistText.setText(trackInfoArtist);
                        artistText.setVisibility(View.VISIBLE);
                    }
                }

                else
                {
                    if (artistHeading != null)
                        artistHeading.setVisibility(View.GONE);

                    if (artistLine != null)
                        artistLine.setVisibility(View.GONE);

                    if (artistText != null)
                        artistText.setVisibility(View.GONE);
                }

                View albumHeading = trackInfoView.findViewById(R.id.album_heading);
                View albumLine = trackInfoView.findViewById(R.id.album_line);
                TextView albumText = (TextView)trackInfoView.findViewById(R.id.album_text);

                if (trackInfoAlbum != null && trackInfoAlbum.length() > 0)
                {
                    if (albumHeading != null)
                        albumHeading.setVisibility(View.VISIBLE);

                    if (albumLine != null)
                        albumLine.setVisibility(View.VISIBLE);

                    if (albumText != null)
                    {
                        albumText.setText(trackInfoAlbum);
                        albumText.setVisibility(View.VISIBLE);
                    }
                }

                else
                {
                    if (albumHeading != null)
                        albumHeading.setVisibility(View.GONE);

                    if (albumLine != null)
                        albumLine.setVisibility(View.GONE);

                    if (albumText != null)
                        albumText.setVisibility(View.GONE);
                }

                View yearHeading = trackInfoView.findViewById(R.id.year_heading);
                View yearLine = trackInfoView.findViewById(R.id.year_line);
                TextView yearText = (TextView)trackInfoView.findViewById(R.id.year_text);

                if (trackInfoYear != null && trackInfoYear.length() > 0)
                {
                    if (yearHeading != null)
                        yearHeading.setVisibility(View.VISIBLE);

                    if (yearLine != null)
                        yearLine.setVisibility(View.VISIBLE);

                    if (yearText != null)
                    {
                        yearText.setText(trackInfoYear);
                        yearText.setVisibility(View.VISIBLE);
                    }
                }

                else
                {
                    if (yearHeading != null)
                        yearHeading.setVisibility(View.GONE);

                    if (yearLine != null)
                        yearLine.setVisibility(View.GONE);

                    if (yearText != null)
                        yearText.setVisibility(View.GONE);
                }

                View shoutcastHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
                View shoutcastLine = trackInfoView.findViewById(R.id.shoutcast_line);
                TextView shoutcastText = (TextView)trackInfoView.findViewById(R.id.shoutcast_text);

                if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0)
                {
                    if (shoutcastHeading != null)
                        shoutcastHeading.setVisibility(View.VISIBLE);

                    if (shoutcastLine != null)
                        shoutcastLine.setVisibility(View.VISIBLE);

                    if (shoutcastText != null)
                    {
                        shoutcastText.setText(trackInfoShoutcast);
                        shoutcastText.setVisibility(View.VISIBLE);
                    }
                }

                else
                {
                    if (shoutcastHeading != null)
                        shoutcastHeading.setVisibility(View.GONE);

                    if (shoutcastLine != null)
                        shoutcastLine.setVisibility(View.GONE);

                    if (shoutcastText != null)
                        shoutcastText.setVisibility(View.GONE);
                }

                View descriptionHeading = trackInfoView.findViewById(R.id.description_heading);
                View descriptionLine = trackInfoView.findViewById(R.id.description_line);
                TextView descriptionText = (TextView)trackInfoView.findViewById(R.id.description_text);

                if (trackInfoDescription != null && trackInfoDescription.length() > 0)
                {
                    if (descriptionHeading != null)
                        descriptionHeading.setVisibility(View.VISIBLE);

                    if (descriptionLine != null)
                        descriptionLine.setVisibility(View.VISIBLE);

                    if (descriptionText != null)
                    {
                        descriptionText.setText(trackInfoDescription);
                        descriptionText.setVisibility(View.VISIBLE);

                        final ScrollView scrollView = (ScrollView)trackInfoView.findViewById(R.id.scrollview);

                        if (scrollView != null)
                        {
                            // The scroll is posted so it runs after the text has been laid out,
                            // when the saved offset can be reached.
                            scrollView.post(new Runnable()
                            {
                                @Override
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
                    if (descriptionHeading != null)
                        descriptionHeading.setVisibility(View.GONE);

                    if (descriptionLine != null)
                        descriptionLine.setVisibility(View.GONE);

                    if (descriptionText != null)
                        descriptionText.setVisibility(View.GONE);
                }
            }
        }

        else if (id == DIALOG_GETTING_INFO)
        {
            // A final local copy is taken so the posted runnable on the asset error path can still
            // use it after the field has been cleared.
            final AudioItem pendingTrackItem = this.pendingTrackItem;

            if (pendingTrackItem != null)
            {
                if (pendingTrackItem.type.isLiveStream())
                {
                    // A live stream whose URI failed last time skips the network lookup and shows
                    // the dialog with empty station info.
                    if (isNewBadHtml(pendingTrackItem.uri))
                    {
                        this.pendingTrackItem = pendingTrackItem;
                        TrackInfoHandler infoHandler = new TrackInfoHandler()
                        {
                            @Override
                            public void onTrackInfoFetched(boolean success, AudioItem audioItem, StationInfo stationInfo, String error)
                            {
                                // Records the failed URI, so the next request for this stream is
                                // skipped as above.
                                if (!success)
                                    lastBadHtml = audioItem.uri;

                                showTrackInfo(audioItem, success ? stationInfo : StationInfo.empty());
                            }

                            @Override
                            public void onTrackInfoTaskCancelled()
                            {
                                currentInfoTask = null;
                                Podcast_1620301674_2569879ef6.this.pendingTrackItem = null;
                                removeDialog(DIALOG_GETTING_INFO);
                            }
                        };

                        StreamInfoTask task = new StreamInfoTask(infoHandler);
                        currentInfoTask = task;
                        task.execute(pendingTrackItem.uri);
                    }

                    else
                        showTrackInfo(pendingTrackItem, StationInfo.empty());
                }

                else
                {
                    this.pendingTrackItem = pendingTrackItem;
                    TrackInfoHandler infoHandler = new TrackInfoHandler()
                    {
                        @Override
                        public void onTrackInfoFetched(boolean success, AudioItem audioItem, StationInfo stationInfo, String error)
                        {
                            showTrackInfo(audioItem, success ? stationInfo : StationInfo.empty());
                        }

                        @Override
                        public void onTrackInfoTaskCancelled()
                        {
                            currentInfoTask = null;
                            Podcast_1620301674_2569879ef6.this.pendingTrackItem = null;
                            removeDialog(DIALOG_GETTING_INFO);
                        }
                    };

                    // Assets are read through a file descriptor opened here. Any other item is
                    // looked up by its URI with RemoteInfoTask.
                    if (pendingTrackItem.isAsset())
                    {
                        AssetInfoTask task = new AssetInfoTask(infoHandler);
                        currentInfoTask = task;

                        try
                        {
                            String fileName = pendingTrackItem.uri;
                            String fileFolder = playlist != null ? playlist.folder : null;
                            // The asset path joins the playlist folder and the file name. For
                            // example, "audio" and "ep1.mp3" give "audio/ep1.mp3", while a null or
                            // empty folder leaves just "ep1.mp3".
                            String filePath = fileFolder == null || "".equals(fileFolder) ? fileName : fileFolder + "/" + fileName;
                            AssetFileDescriptor assetFileDescriptor = getAssets().openFd(filePath);
                            task.execute(assetFileDescriptor);
                        }

                        catch (IOException e)
                        {
                            e.printStackTrace();

                            // If the asset cannot be opened, the task never runs. The dialog is
                            // shown right away with empty station info.
                            currentInfoTask = null;
                            this.pendingTrackItem = null;

                            if (handler != null)
                                handler.post(new Runnable()
                                {
                                    @Override
                                    public void run()
                                    {
                                        showTrackInfo(pendingTrackItem, StationInfo.empty());
                                    }
                                });
                        }
                    }

                    else
                    {
                        RemoteInfoTask task = new RemoteInfoTask(infoHandler);
                        currentInfoTask = task;
                        task.execute(pendingTrackItem.uri);
                    }
                }
            }

            else if (handler != null)
                handler.post(new Runnable()
                {
                    @Override
                    public void run()
                    {
                        removeDialog(DIALOG_GETTING_INFO);
                        Toast.makeText(Podcast_1620301674_2569879ef6.this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                    }
                });
        }
    }

    /**
     * goto_current_track is visible only while the service holds this playlist and has a current
     * index. supportInvalidateOptionsMenu calls elsewhere re-run this check.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu)
    {
        MenuItem gotoCurrentTrackItem = menu.findItem(R.id.goto_current_track);

        if (gotoCurrentTrackItem != null)
        {
            boolean isPlaying = playlist != null && audioService != null && playlist.isSameAs(audioService.getPlaylist());
            int currentTrack = isPlaying ? playlist.getCurrentIndex() : -1;
            gotoCurrentTrackItem.setVisible(isPlaying && currentTrack != -1);
        }

        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults)
    {
        // The request code is the menu option code passed when asking. An empty result array, as
        // after an interrupted request, counts as a denial.
        switch (requestCode)
        {
            case ActivityContextMenuOptions.CHOOSE_AS_RINGTONE:
            {
                if ((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED))
                    setRingtoneFromItem(pendingPermissionItem, 1);

                break;
            }

            case ActivityContextMenuOptions.CHOOSE_AS_NOTIFICATION:
            {
                if ((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED))
                    setRingtoneFromItem(pendingPermissionItem, 2);

                break;
            }

            case ActivityContextMenuOptions.CHOOSE_AS_ALARM:
            {
                if ((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED))
                    setRingtoneFromItem(pendingPermissionItem, 4);

                break;
            }

            default:
            {
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
            }
        }

        // The pending values are cleared after every result, including codes that were handed to
        // the superclass.
        pendingPermissionType = -1;
        pendingPermissionItem = -1;
    }

    @Override
    protected void onRestart()
    {
        super.onRestart();

        // Only expandable playlists are refreshed. An EXPANDED status expands again, a SAVED
        // status reloads with a one-day age limit, and any other status leaves things alone.
        if (playlistExpandable)
        {
            AdManager.refresh();
            PlaylistStatus playlistStatus = Podcast_1620301674_2569879ef6_PlaylistManager.getStatus(this);

            if (playlistStatus == PlaylistStatus.EXPANDED)
                expandPlaylist();

            else if (playlistStatus == PlaylistStatus.SAVED)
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
     * Marks the teardown as a configuration change. onPause resets the flag.
     */
    @Override
    public Object onRetainCustomNonConfigurationInstance()
    {
        configChanging = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    @Override
    public void onSaveInstanceState(Bundle outState)
    {
        super.onSaveInstanceState(outState);

        // Only written when a lookup is pending, so onCreate's null check tells the two cases
        // apart.
        if (pendingTrackItem != null)
            outState.putParcelable("GettingTrackInfo", pendingTrackItem);

        outState.putString("LastBad7Html", lastBadHtml);

        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);

        // The scroll offset is read live from the open dialog. If the dialog is not showing, the
        // last stored offset is written.
        if (showingTrackInfo && trackInfoView != null)
        {
            View scrollView = trackInfoView.findViewById(R.id.scrollview);

            if (scrollView != null)
            {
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

        // Saved so a recreated instance shows the refresh item and its animation as before.
        outState.putBoolean("StartProgressWhenActionReady", refreshAnimating);
        outState.putBoolean("NeedRefreshAction", refreshNeeded);

        outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
        outState.putString("StatusText", statusText);
    }

    @Override
    public void onStart()
    {
        super.onStart();

        // The player type preference is read again on each start, so changes made in the
        // preferences screen apply.
        playbackSource = PodcastPreferences.getPlayerType(this);

        // Binding is skipped while a previous bind is still awaiting its callback.
        if (!audioBound && !audioBindRequested)
        {
            audioBindRequested = true;

            Intent intent = new Intent("com.LanmeRo.Best.audio.action.START", null, this, AudioService.class);
            intent.putExtra("com.LanmeRo.Best.extra.PLAYER_TYPE", 2);

            bindService(intent, audioConnection, BIND_AUTO_CREATE);
        }

        if (!cacheBound && !cacheBindRequested)
        {
            cacheBindRequested = true;

            Intent intent = new Intent("com.LanmeRo.Best.AudioCache.action.START", null, getApplicationContext(), AudioCacheService.class);
            // The cache service is started as well as bound, so it keeps running after onStop
            // unbinds it. BIND_IMPORTANT raises its priority while bound.
            startService(intent);
            bindService(intent, cacheConnection, BIND_AUTO_CREATE | BIND_IMPORTANT);
        }

        else if (cacheBound && cacheService != null)
        {
            // Already bound, so the two cache files are reloaded at once. A LOADED broadcast then
            // resyncs the list.
            cacheService.preload("audio_cache.dat");
            cacheService.loadCache("Podcast_1620301674_2569879ef6_cache.dat");
        }

        // All four receivers are registered on the in-process LocalBroadcastManager with the
        // default category. The services send their broadcasts through it.
        if (cacheReceiver == null)
        {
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

        if (audioReceiver == null)
        {
            IntentFilter filter = new IntentFilter("com.LanmeRo.Best.broadcast.STATE_CHANGED");
            filter.addAction("com.LanmeRo.Best.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.LanmeRo.Best.broadcast.POSITION_CHANGED");
            filter.addAction("com.LanmeRo.Best.broadcast.TRACK_CHANGED");
            filter.addAction("com.LanmeRo.Best.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            audioReceiver = new AudioServiceReceiver();

            if (audioReceiver != null)
                localBroadcastManager.registerReceiver(audioReceiver, filter);
        }

        if (ringtoneReceiver == null)
        {
            IntentFilter filter = new IntentFilter("com.LanmeRo.Best.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.LanmeRo.Best.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            ringtoneReceiver = new SetRingtoneReceiver();

            if (ringtoneReceiver != null)
                localBroadcastManager.registerReceiver(ringtoneReceiver, filter);
        }

        if (playlistReceiver == null)
        {
            IntentFilter filter = new IntentFilter("com.LanmeRo.Best.Podcast_1620301674_2569879ef6.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.LanmeRo.Best.Podcast_1620301674_2569879ef6.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.LanmeRo.Best.Podcast_1620301674_2569879ef6.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.LanmeRo.Best.Podcast_1620301674_2569879ef6.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.LanmeRo.Best.Podcast_1620301674_2569879ef6.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            playlistReceiver = new PlaylistManagerReceiver();

            if (playlistReceiver != null)
                localBroadcastManager.registerReceiver(playlistReceiver, filter);
        }
    }

    @Override
    public void onStop()
    {
        super.onStop();

        // The playlist is saved on stop only when it is expandable and the manager is not already
        // saving or expanding.
        if (playlistExpandable && !Podcast_1620301674_2569879ef6_PlaylistManager.isSavingOrExpanding(this))
            savePlaylist();

        if (cacheSyncTask != null)
        {
            cacheSyncTask.cancel(true);
            cacheSyncTask = null;
        }

        if (audioBound || audioBindRequested)
        {
            unbindService(audioConnection);
            audioBound = false;
            audioBindRequested = false;
        }

        // The cache is detached from the rows before the service goes away.
        EpisodeListAdapter adapter = (EpisodeListAdapter)trackList.getAdapter();

        if (adapter != null)
            adapter.setCache((CacheSnapshot)null);

        // Asks for the cache to be saved while the service reference is still set. The reference
        // is nulled just below, so this call must come first.
        AudioCacheService.requestSave(this, cacheService);

        if (cacheBound || cacheBindRequested)
        {
            unbindService(cacheConnection);
            cacheBound = false;
            cacheBindRequested = false;
            cacheService = null;
        }

        if (cacheReceiver != null)
        {
            localBroadcastManager.unregisterReceiver(cacheReceiver);
            cacheReceiver = null;
        }

        if (audioReceiver != null)
        {
            localBroadcastManager.unregisterReceiver(audioReceiver);
            audioReceiver = null;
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

        // View references are dropped. Later code finds the title view again lazily, and the
        // progress loop and the position broadcast skip work while seekBar is null.
        trackTitleView = null;
        seekBar = null;

        stopRefreshAnimation();
    }

    @Override
    protected void onToolbarSwatchReady(int swatchColor, int swatchIndex)
    {
        // -1 means no swatch color, which keeps the previous toolbar color.
        if (swatchColor != -1)
            toolbarColor = swatchColor;
    }

    @Override
    protected void onUserLeaveHint()
    {
    }

    @Override
    protected void setContentView()
    {
        setContentView(R.layout.audio_main);
    }

    /**
     * From API 23 a runtime check is needed before writing system settings. Below that, writing is
     * allowed.
     */
    private boolean canWriteSettings()
    {
        return Build.VERSION.SDK_INT >= 23 ? Settings.System.canWrite(this) : true;
    }

    /**
     * The value starts as SEQUENTIAL and is returned as it stands.
     */
    private Playlist.ShuffleMode getShuffleMode()
    {
        Playlist.ShuffleMode shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;

        if (shuffleMode == null)
        {
            if (playlist != null)
                shuffleMode = playlist.shuffleMode;

            else if (audioService != null)
                shuffleMode = audioService.getShuffleMode();

            else
                shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
        }

        return shuffleMode;
    }

    private boolean hasGsmTelephony()
    {
        TelephonyManager tm = (TelephonyManager)getSystemService(Context.TELEPHONY_SERVICE);
        // A missing TelephonyManager counts as GSM. Only a reported PHONE_TYPE_NONE, as on devices
        // without a phone radio, returns false.
        int phoneType = tm == null ? TelephonyManager.PHONE_TYPE_GSM : tm.getPhoneType();
        return phoneType != TelephonyManager.PHONE_TYPE_NONE;
    }

    /**
     * Returns true whenever the service holds the same playlist, whether it is playing, paused or
     * stopped.
     */
    private boolean isCurrentPlaylistPlaying()
    {
        return audioService != null && playlist != null && playlist.isSameAs(audioService.getPlaylist());
    }

    private static boolean isExternalStorageMounted()
    {
        return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
    }

    private void startRefreshAnimation()
    {
        // When the refresh item does not exist yet, the request is remembered for
        // onCreateOptionsMenu. Otherwise the item's action view is expanded.
        refreshAnimating = refreshMenuItem == null;

        if (refreshMenuItem != null)
            android.support.v4.view.MenuItemCompat.expandActionView(refreshMenuItem);
    }

    private void stopRefreshAnimation()
    {
        if (refreshMenuItem != null)
            android.support.v4.view.MenuItemCompat.collapseActionView(refreshMenuItem);

        refreshAnimating = false;
    }

    /**
     * Asks the playlist manager to rebuild the playlist from the resource arrays and save the
     * result to the playlist file. Completion comes back as PLAYLIST_EXPANDED. A failure comes
     * back as ERROR with ERROR_EXPANDING, and both stop the refresh animation.
     */
    private void expandPlaylist()
    {
        Intent intent = new Intent("com.LanmeRo.Best.Podcast_1620301674_2569879ef6.PlaylistManager.action.EXPAND", null, getApplicationContext(), Podcast_1620301674_2569879ef6_PlaylistManager.class);

        Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
        builder.key = "Podcast_1620301674_2569879ef6/podcast_playlist_12";
        builder.expandMode = Playlist.ExpandMode.MANUAL;
        builder.shuffleMode = getShuffleMode();
        builder.repeatMode = Playlist.RepeatMode.OFF;
        builder.itemClassName = "com.LanmeRo.Best.Podcast_1620301674_2569879ef6_Episode";
        // The manager's static slot receives a playlist with this key and these modes, but built
        // without the resource arrays. The arrays travel as resource ids in the intent instead.
        Podcast_1620301674_2569879ef6_PlaylistManager.setCurrentPlaylist(builder.build());

        intent.putExtra("com.LanmeRo.Best.PlaylistManager.extra.FILES_RES_ID", R.array.Podcast_1620301674_2569879ef6_track_files);
        intent.putExtra("com.LanmeRo.Best.PlaylistManager.extra.TITLES_RES_ID", R.array.Podcast_1620301674_2569879ef6_track_titles);
        intent.putExtra("com.LanmeRo.Best.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Podcast_1620301674_2569879ef6_track_descriptions);
        intent.putExtra("com.LanmeRo.Best.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Podcast_1620301674_2569879ef6_track_types);

        intent.putExtra("com.LanmeRo.Best.PlaylistManager.extra.FILENAME", "Podcast_1620301674_2569879ef6_playlist.json");
        intent.putExtra("com.LanmeRo.Best.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);

        startService(intent);
        startRefreshAnimation();
    }

    /**
     * Creates the adapter on first use, with this activity as its click and context-menu listener,
     * or gives the existing adapter the new playlist and cache. It then restores the scroll
     * position and applies any pending auto-play under the same rule as onServiceConnected.
     */
    private void refreshTrackList()
    {
        if (trackList == null)
            return;

        if (trackList.getAdapter() == null)
        {
            trackList.setAdapter(new EpisodeListAdapter(this, this, this, playlist, cacheService, R.layout.podcast_list_row_podcast_1620301674_2569879ef6));
        }

        else
        {
            EpisodeListAdapter adapter = (EpisodeListAdapter)trackList.getAdapter();

            if (adapter != null)
            {
                adapter.setPlaylist(playlist);

                if (cacheService != null)
                    adapter.setCache(cacheService);
            }
        }

        restoreScrollPosition();

        // Auto-play waits until both the playlist and the service exist. Whichever of this method
        // and the service connection runs last consumes the request.
        if (playlist != null && audioService != null)
        {
            if (pendingAutoPlayTrack >= 0)
            {
                boolean isPlaylistPlaying = playlist.isSameAs(audioService.getPlaylist());

                if (audioService.isStopped() || (audioService.isPaused() && !isPlaylistPlaying))
                    playTrackAt(pendingAutoPlayTrack);

                pendingAutoPlayTrack = -1;
            }

            else if (pendingAutoPlay)
            {
                // With pendingAutoPlay set, track 0 starts, but only when the service is stopped
                // or paused on another playlist.
                boolean isPlaylistPlaying = playlist.isSameAs(audioService.getPlaylist());

                if (audioService.isStopped() || (audioService.isPaused() && !isPlaylistPlaying))
                    playTrackAt(0);
            }

            else
                return;

            pendingAutoPlay = false;
        }
    }

    /**
     * Scrolls to the row index saved in this activity's private preferences, or to row 0 when none
     * was saved.
     */
    private void restoreScrollPosition()
    {
        SharedPreferences prefs = getPreferences(0);

        if (prefs != null)
        {
            int listIndex = prefs.getInt("listIndex", 0);

            if (layoutManager != null)
                layoutManager.scrollToPosition(listIndex);
        }
    }

    private void savePlaybackState()
    {
        if (layoutManager != null)
        {
            // No row being fully visible gives -1, which is stored as 0 so the restore scrolls to
            // the top.
            int listIndex = layoutManager.findFirstCompletelyVisibleItemPosition();

            if (listIndex == -1)
                listIndex = 0;

            SharedPreferences prefs = getPreferences(0);

            if (prefs != null)
            {
                SharedPreferences.Editor editor = prefs.edit();

                if (editor != null)
                {
                    editor.putInt("listIndex", listIndex);

                    if (playlist != null)
                    {
                        // Playback state and current index are saved only when a playlist exists.
                        editor.putString("playerState", playlist.playbackState.name());
                        editor.putInt("currentTrack", playlist.getCurrentIndex());
                    }

                    editor.commit();
                }
            }
        }
    }

    /**
     * The manager reads the playlist from its static slot, so the slot is set before the SAVE
     * intent is sent.
     */
    private void savePlaylist()
    {
        Intent intent = new Intent("com.LanmeRo.Best.Podcast_1620301674_2569879ef6.PlaylistManager.action.SAVE", null, this, Podcast_1620301674_2569879ef6_PlaylistManager.class);
        intent.putExtra("com.LanmeRo.Best.PlaylistManager.extra.FILENAME", "Podcast_1620301674_2569879ef6_playlist.json");
        Podcast_1620301674_2569879ef6_PlaylistManager.setCurrentPlaylist(playlist);
        startService(intent);
    }

    /**
     * An enum with no constants, used only to hold int codes. The codes serve as menu group ids.
     * Codes 1 to 3 are also permission request codes, and they differ from ringtone types 1, 2 and
     * 4.
     */
    private static enum ActivityContextMenuOptions
    {
        ;

        static final int CHOOSE_AS_RINGTONE = 1;
        static final int CHOOSE_AS_NOTIFICATION = 2;
        static final int CHOOSE_AS_ALARM = 3;
        static final int SHARE = 4;
        static final int CACHE_AND_PLAY = 11;
        static final int CACHE = 12;
        static final int CANCEL_CACHE = 13;
        static final int STREAM = 14;
        static final int PLAY = 15;
        static final int PAUSE = 16;
        static final int STOP = 17;
        static final int REWIND = 18;
        static final int DELETE = 19;
        static final int SHOW_TRACK_INFO = 6;
    }

    private static enum ActivityResultCodes
    {
        ;

        /**
         * The request code for the system write-settings screen, checked in onActivityResult.
         */
        static final int PERMISSION_REQUEST_WRITE_SETTINGS = 50;
    }

    /**
     * Applies the playlist manager's results. LOADED and EXPANDED install the manager's current
     * playlist, reset repeat to OFF, apply the shuffle mode, sync the service and redraw the list.
     * NOT_LOADED falls back to expanding, and an expansion error stops the refresh animation.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();

            if ("com.LanmeRo.Best.Podcast_1620301674_2569879ef6.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action))
            {
                // Computed before the playlist is replaced, so it compares the service with the
                // old playlist. A service with no playlist also counts.
                boolean isPlaylistPlaying = audioService != null && (audioService.getPlaylist() == null || audioService.getPlaylist().isSameAs(playlist));
                Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
                Playlist.ShuffleMode shuffleMode = getShuffleMode();

                Playlist loadedPlaylist = Podcast_1620301674_2569879ef6_PlaylistManager.getCurrentPlaylist();

                if (loadedPlaylist != null)
                {
                    playlist = loadedPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;

                    syncServicePlaylist(playlist);

                    refreshTrackList();
                    // A freshly loaded playlist is written back to the file. An expanded one was
                    // saved by the manager, which received SAVE_AFTER_EXPANDING.
                    savePlaylist();

                    if (isPlaylistPlaying)
                    {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 2;
                    }

                    supportInvalidateOptionsMenu();
                }
            }

            else if ("com.LanmeRo.Best.Podcast_1620301674_2569879ef6.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action))
            {
                // The saved file could not be used, so the playlist is rebuilt from resources.
                expandPlaylist();
            }

            else if ("com.LanmeRo.Best.Podcast_1620301674_2569879ef6.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action))
            {
                boolean isPlaylistPlaying = audioService != null && (audioService.getPlaylist() == null || audioService.getPlaylist().isSameAs(playlist));
                Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
                Playlist.ShuffleMode shuffleMode = getShuffleMode();

                Playlist loadedPlaylist = Podcast_1620301674_2569879ef6_PlaylistManager.getCurrentPlaylist();

                if (loadedPlaylist != null)
                {
                    playlist = loadedPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;

                    syncServicePlaylist(playlist);

                    refreshTrackList();

                    if (isPlaylistPlaying)
                    {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 2;
                    }

                    supportInvalidateOptionsMenu();
                }

                stopRefreshAnimation();
            }

            else if ("com.LanmeRo.Best.Podcast_1620301674_2569879ef6.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action))
            {
            }

            else if ("com.LanmeRo.Best.Podcast_1620301674_2569879ef6.PlaylistManager.broadcast.ERROR".equals(action))
            {
                String status = intent.getStringExtra("com.LanmeRo.Best.PlaylistManager.extra.STATUS");

                if (status != null)
                {
                    // valueOf throws IllegalArgumentException for a name that PlaylistStatus does
                    // not define.
                    PlaylistStatus playlistStatus = PlaylistStatus.valueOf(status);

                    switch (playlistStatus)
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

    public class SetRingtoneReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();

            if ("com.LanmeRo.Best.SetRingtoneService.RINGTONE_SET".equals(action))
            {

            }

            else if ("com.LanmeRo.Best.SetRingtoneService.ERROR".equals(action))
            {

            }
        }
    }

    /**
     * Applies audio service updates. Every broadcast is ignored unless the service holds this
     * playlist, so playback of another podcast does not touch this screen.
     */
    public class AudioServiceReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();

            if (!isCurrentPlaylistPlaying())
                return;

            // A state change redraws every row so their play, pause and stop marks update.
            if ("com.LanmeRo.Best.broadcast.STATE_CHANGED".equals(action))
            {
                String state = intent.getStringExtra("com.LanmeRo.Best.extra.STATE");
                int type = intent.getIntExtra("com.LanmeRo.Best.extra.PLAYER_TYPE", 0);

                RecyclerView.Adapter adapter = trackList.getAdapter();

                if (adapter != null)
                    adapter.notifyDataSetChanged();
            }

            else if ("com.LanmeRo.Best.broadcast.POSITION_CHANGED".equals(action))
            {
                // Position updates move the seek bar and time label only while seekBar is set.
                if (seekBar != null)
                {
                    int seekPosition = intent.getIntExtra("com.LanmeRo.Best.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(seekPosition);
                    String time = TimeFormatter.formatTime(seekPosition);

                    if (currentTimeView == null)
                        currentTimeView = (TextView)findViewById(R.id.time_current);

                    if (currentTimeView != null)
                        currentTimeView.setText(time);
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
                // Error messages replace the title text. They are also kept in statusText and
                // survive recreation.
                String message = intent.getStringExtra("com.LanmeRo.Best.extra.ERROR_MESSAGE");

                if (message != null)
                    setTitleText(message);
            }
        }
    }

    /**
     * Applies cache service updates to the list.
     */
    public class AudioCacheServiceReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();

            if ("com.LanmeRo.Best.AudioCache.broadcast.STATUS_CHANGE".equals(action))
            {
                RecyclerView.Adapter adapter = trackList.getAdapter();

                if (adapter != null)
                    adapter.notifyDataSetChanged();
            }

            else if ("com.LanmeRo.Best.AudioCache.broadcast.DOWNLOADED".equals(action) || "com.LanmeRo.Best.AudioCache.broadcast.ALREADY_IN_CACHE".equals(action))
            {
                String uri = intent.getStringExtra("com.LanmeRo.Best.extra.FROM_URI");

                if (uri != null && uri.length() > 0 && playlist != null)
                    playlist.indexOfUri(uri);
            }

            else if ("com.LanmeRo.Best.AudioCache.broadcast.DELETED".equals(action))
            {
                String uri = intent.getStringExtra("com.LanmeRo.Best.extra.FROM_URI");

                // The deletion toast appears only for URIs that belong to this playlist.
                if (uri != null && uri.length() > 0 && playlist != null && playlist.indexOfUri(uri) != -1)
                    Toast.makeText(Podcast_1620301674_2569879ef6.this, R.string.downloaded_file_deleted, Toast.LENGTH_LONG).show();
            }

            else if ("com.LanmeRo.Best.AudioCache.broadcast.LOADED".equals(action))
            {
                String filename = intent.getStringExtra("com.LanmeRo.Best.extra.FILENAME");

                // Only the two cache files this screen loads start a new sync and a redraw.
                if (filename != null && (filename.equals("audio_cache.dat") || filename.equals("Podcast_1620301674_2569879ef6_cache.dat")))
                {
                    cacheSyncTask = new CacheSyncTask();

                    if (cacheSyncTask != null)
                        cacheSyncTask.execute();

                    RecyclerView.Adapter adapter = trackList.getAdapter();

                    if (adapter != null)
                        adapter.notifyDataSetChanged();
                }
            }

            else if ("com.LanmeRo.Best.AudioCache.broadcast.CANCELLED".equals(action))
            {
            }

            else if ("com.LanmeRo.Best.AudioCache.broadcast.ERROR".equals(action))
            {
                // Error text from the cache service is shown as a long toast, and empty messages
                // are skipped.
                String message = intent.getStringExtra("com.LanmeRo.Best.extra.ERROR_MESSAGE");

                if (message != null && message.length() > 0)
                    Toast.makeText(Podcast_1620301674_2569879ef6.this, message, Toast.LENGTH_LONG).show();
            }
        }
    }

    // Brings the cache entries in line with the files on disk and the player state
    final class CacheSyncTask extends AsyncTask
    {
        /**
         * Uses the raw AsyncTask types. doInBackground returns a Boolean that onPostExecute
         * unboxes.
         */
        public CacheSyncTask()
        {
        }

        @Override
        protected final Object doInBackground(Object[] params)
        {
            boolean dataChanged = false;

            // The playlist and cache service are read into locals once. onStop may null the
            // cacheService field while this runs.
            Playlist currentPlaylist = playlist;
            AudioCacheService service = cacheService;

            if (currentPlaylist != null && service != null)
            {
                // Storage readability decides whether cached files can count as present.
                // Writability decides whether queued downloads may start.
                boolean externalStorageReady = StorageUtils.isReadable();
                boolean externalStorageWritable = StorageUtils.isWritable();

                if (audioService != null)
                {
                    boolean isPlaylistPlaying = playlist.isSameAs(audioService.getPlaylist());
                    // When the service plays another playlist, AudioItem.empty() serves as the
                    // current track, so no item matches it below.
                    AudioItem currentTrack = isPlaylistPlaying ? audioService.getCurrentItem() : AudioItem.empty();
                    int trackCount = playlist.size();

                    for (int i = 0; i < trackCount; i++)
                    {
                        // Checked before each item, so a cancel from onStop ends the loop at the
                        // next item.
                        if (isCancelled())
                            break;

                        AudioItem audioItem = playlist.getItem(i);

                        if (audioItem != null)
                        {
                            String uri = audioItem.uri;
                            boolean isCurrentTrack = audioItem.isSameAs(currentTrack);

                            if (service.isCached(uri))
                            {
                                CacheItem item = service.getCacheItem(uri);

                                if (item.retained)
                                {
                                    // A retained entry whose file is missing loses its retained
                                    // mark. Unreadable storage also counts as missing.
                                    boolean fileExists = externalStorageReady && isCacheFileReady(Podcast_1620301674_2569879ef6.this, item.fileName);

                                    if (!fileExists)
                                    {
                                        service.setRetained(uri, false);
                                        dataChanged = true;
                                    }
                                }

                                else if (item.state == CacheItem.CacheState.DOWNLOADED)
                                {
                                    // A downloaded entry that is not yet retained becomes retained
                                    // if its file exists. Otherwise it is reset to NONE, and
                                    // either way the list needs a redraw.
                                    boolean fileExists = externalStorageReady && isCacheFileReady(Podcast_1620301674_2569879ef6.this, item.fileName);

                                    if (fileExists)
                                        service.setRetained(uri, true);

                                    else
                                        service.setStatus(uri, CacheItem.CacheState.NONE);

                                    dataChanged = true;
                                }

                                CacheItem.CacheState state = item.state;

                                // Queued remote, non-live items start downloading when storage is
                                // writable.
                                if (externalStorageWritable && state == CacheItem.CacheState.QUEUED)
                                {
                                    if (audioItem.isRemote() && !audioItem.type.isLiveStream())
                                        service.startDownload(audioItem.uri, false);
                                }

                                else if ((state == CacheItem.CacheState.PLAYING || state == CacheItem.CacheState.STREAMING) && (!isPlaylistPlaying || !isCurrentTrack))
                                {
                                    // An entry marked as playing or streaming that is not the
                                    // service's current track is set to STOPPED.
                                    service.setStatus(uri, CacheItem.CacheState.STOPPED);
                                    dataChanged = true;
                                }
                            }

                            // The current track's entry takes the service's state: STREAMING or
                            // PLAYING while playing, PAUSED while paused. A stopped service leaves
                            // the entry unchanged.
                            if (isPlaylistPlaying && isCurrentTrack)
                            {
                                if (audioService.isPlaying())
                                {
                                    if (audioService.isStreaming())
                                        service.setStatus(uri, CacheItem.CacheState.STREAMING);

                                    else
                                        service.setStatus(uri, CacheItem.CacheState.PLAYING);

                                    dataChanged = true;
                                }

                                else if (audioService.isPaused())
                                {
                                    service.setStatus(uri, CacheItem.CacheState.PAUSED);
                                    dataChanged = true;
                                }
                            }
                        }
                    }
                }

                else
                {
                    // Without an audio service, only the file checks run. Playback marks are left
                    // untouched.
                    int trackCount = playlist.size();

                    for (int i = 0; i < trackCount; i++)
                    {
                        if (isCancelled())
                            break;

                        AudioItem audioItem = playlist.getItem(i);

                        if (audioItem != null)
                        {
                            String uri = audioItem.uri;

                            if (service.isCached(uri))
                            {
                                CacheItem item = service.getCacheItem(uri);

                                if (item.retained)
                                {
                                    boolean fileExists = externalStorageReady && isCacheFileReady(Podcast_1620301674_2569879ef6.this, item.fileName);

                                    if (!fileExists)
                                    {
                                        service.setRetained(uri, false);
                                        dataChanged = true;
                                    }
                                }

                                else if (item.state == CacheItem.CacheState.DOWNLOADED)
                                {
                                    boolean fileExists = externalStorageReady && isCacheFileReady(Podcast_1620301674_2569879ef6.this, item.fileName);

                                    if (fileExists)
                                        service.setRetained(uri, true);

                                    else
                                        service.setStatus(uri, CacheItem.CacheState.NONE);

                                    dataChanged = true;
                                }
                            }
                        }
                    }
                }
            }

            else if (playlist != null && service == null)
            {

            }

            // Returns false when there is no playlist or no cache service, so nothing is redrawn.
            return dataChanged;
        }

        @Override
        protected final void onCancelled()
        {
        }

        @Override
        protected final void onPostExecute(Object result)
        {
            boolean dataChanged = (Boolean)result;

            // The rows are redrawn only for a task that finished uncancelled and changed
            // something.
            if (!isCancelled() && dataChanged)
            {
                if (trackList != null)
                {
                    RecyclerView.Adapter adapter = trackList.getAdapter();

                    if (adapter != null)
                        adapter.notifyDataSetChanged();
                }
            }
        }
    }
}

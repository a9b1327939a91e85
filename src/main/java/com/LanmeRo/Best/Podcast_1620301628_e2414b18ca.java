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
import android.content.pm.PackageManager;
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
 * The activity is its own View.OnClickListener, TrackClickListener and ContextMenuListener, which
 * is why updateAdapter passes "this" three times to EpisodeListAdapter. Row taps, row context
 * menus and the player buttons all come back into this one instance.
 */
@SuppressWarnings({"FieldCanBeLocal", "unused", "WeakerAccess", "Convert2Diamond",
        "ConstantConditions", "ForLoopReplaceableByForEach", "ConstantIfStatement", "PointlessBooleanExpression",
        "SwitchStatementWithoutDefaultBranch", "Convert2Lambda"})
public class Podcast_1620301628_e2414b18ca extends AndromoActivity implements
        View.OnClickListener, EpisodeListAdapter.TrackClickListener,
        EpisodeListAdapter.ContextMenuListener {

    // Decides whether populateContextMenu offers the download and download-and-play entries for
    // remote items that are not cached. Because it is static, every instance of this screen shares
    // the same value.
    private static boolean downloadActionsEnabled = true;

    @SuppressWarnings("ChainedMethodCall")
    private static AndromoActivity.ActivityHelper parentHelper = new AndromoActivity.ActivityHelper();

    // Holds the last status or error message. onSaveInstanceState stores it and onCreate puts it
    // back through setStatusText, so the message survives recreation.
    private String statusText;

    // Set in onServiceConnected from the binder and cleared in onDestroy. The disconnect callback
    // clears only the connected flag, so this reference can outlive the connection until the
    // activity is destroyed.
    private AudioService audioService;
    // Together with audioServiceBinding, this flag stops onStart from binding a second time while
    // a bind is pending or active. It also lets onStop call unbindService only when a bind was
    // actually made.
    private boolean audioServiceConnected = false;
    private boolean audioServiceBinding = false;
    // Set when the cache connection succeeds. onStop sets it back to null, right after asking the
    // cache service to save.
    private AudioCacheService cacheService;
    // cacheServiceBound and cacheServiceBinding follow the same rules as the audio flags: one
    // blocks a second bind in onStart, and the other lets onStop unbind only when a bind was made.
    private boolean cacheServiceBound;
    private boolean cacheServiceBinding;
    private AudioServiceReceiver audioServiceReceiver;
    private AudioCacheServiceReceiver cacheServiceReceiver;
    private PlaylistManagerReceiver playlistManagerReceiver;
    private SetRingtoneReceiver ringtoneReceiver;
    // Holds at most one running CacheSyncTask. Every place that starts a new one cancels the
    // previous task first, and onStop cancels it and drops the reference.
    private CacheSyncTask cacheUpdateTask;

    // -1 means the theme colour has not been read yet. onCreate fills it once from ResourceHelper,
    // and the share fallback text later passes it to getAppName.
    int themeColor = -1;

    // Remembers which ringtone kind a permission request is for (1 ringtone, 2 notification, 3
    // alarm) while the system permission dialog or the write-settings screen is open. -1 means
    // nothing is pending.
    private int pendingRequestCode = -1;
    // The playlist index of the item waiting for a permission result. It is set and cleared
    // together with pendingRequestCode, and the permission callbacks read it to know which track
    // to use.
    private int pendingItemIndex = -1;
    private PlayerType playerType = PlayerType.STREAM;

    // The list being shown. It is replaced as a whole when the playlist manager reports LOADED or
    // EXPANDED, or when the service already holds an equal playlist and its instance is adopted.
    private Playlist playlist;
    private CacheSnapshot cacheSnapshot;
    // A single Toast reused by setRepeatMode, so repeated taps on the repeat button change the
    // text of one toast instead of queuing new ones.
    private Toast toast = null;
    private SeekBar seekBar;
    // Looked up lazily with findViewById the first time a position is shown, and reused after
    // that.
    private TextView currentTimeView;
    // Looked up lazily in setStatusText. onStop and playTrack set it back to null, so the next
    // status update looks it up again.
    private TextView titleView;
    // The last toolbar swatch colour reported. A callback value of -1 leaves it unchanged.
    private int toolbarColor;

    private int trackPositionSeen = -536870913;
    private int trackPositionNotified = -536870913;

    // canSetRingtone, canSetNotification and canSetAlarm gate the handling of context groups 1, 2
    // and 3 in onContextItemSelected. When a flag is false, that group is ignored.
    private boolean canSetRingtone = false;
    private boolean canSetNotification = false;
    private boolean canSetAlarm = false;
    // Gates both the share entry (group 4) added in populateContextMenu and its handling in
    // onContextItemSelected.
    private boolean shareEnabled = true;
    // When true, onCreateOptionsMenu keeps the toolbar share item as an always-shown action with
    // an icon. When false, it removes the item.
    private boolean shareMenuVisible = true;
    // Flipped on each blinkTimer tick to alternate the visibility of the current-time label.
    private boolean timeVisible = false;
    // The one local broadcast manager used both to register the four receivers in onStart and to
    // unregister them in onStop.
    private LocalBroadcastManager broadcastManager;
    // Created with the no-argument constructor while the activity is built, so it is tied to the
    // UI thread. Fetch callbacks post dialog work through it so that work runs on that thread.
    private final Handler handler = new Handler();

    // The display rotation read at the end of onCreate; -1 until then.
    private int displayRotation = -1;
    // Track index from the launching intent's "AutoPlayTrack" extra; -1 means no request. Once the
    // service connection or updateAdapter has looked at it, it is set back to -1, so the track is
    // not started again on a later reconnect.
    private int autoPlayTrack = -1;
    // A request to play from track 0 when no specific index was given. onCreate sets it to false,
    // and it is cleared in the same places that consume autoPlayTrack.
    private boolean autoPlayPending;
    // Set when the framework asks for a non-configuration instance, which happens during
    // recreation for a configuration change. onPause resets it.
    private boolean retainingConfig;
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    // True when the resource arrays describe a source the playlist manager must expand. Only then
    // do onRestart reload, onStop save, and the refresh menu item exist.
    private boolean playlistExpandable;
    // Saved and restored with the instance state. It decides whether onCreateOptionsMenu keeps the
    // refresh item.
    private boolean refreshNeeded;
    // Set when refresh progress was asked for before the options menu existed. onCreateOptionsMenu
    // shows the progress as soon as the item is found.
    private boolean progressWhenReady;
    // The refresh menu item, whose action view is expanded to show progress and collapsed to hide
    // it. It is null when the menu has not been built or the item was removed.
    private MenuItem refreshMenuItem;

    // The inflated content of info dialog 2. onPrepareDialog fills it, and onSaveInstanceState
    // reads its scroll offset from it.
    private View trackInfoView;
    int trackInfoScrollY;
    // The trackInfo strings are the text sections of dialog 2. Each is saved and restored under
    // its own key, and onPrepareDialog hides the section of any string that is null or empty.
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    // The item whose details are being fetched. It is non-null from the moment group 6 is chosen
    // until a fetch finishes or is cancelled. After recreation a non-null value makes onCreate
    // pass a maximum age of 0.
    AudioItem trackInfoItem;
    // The running details task. Cancelling dialog 3 and onDestroy both cancel it and clear the
    // reference.
    TrackInfoTask trackInfoTask;
    // The live-stream uri that hasNewHtml compares against. It is volatile so a write from any
    // thread is visible to the UI thread, and it is saved under the "LastBad7Html" key.
    volatile String lastBadHtml;
    // True while info dialog 2 is open. Its OK button and cancel both clear it, and onCreate uses
    // it to choose a maximum age of 0 for the playlist load.
    boolean showingTrackInfo;

    // Binding to the audio service through this connection is started in onStart and in playTrack,
    // and ended in onStop.
    private ServiceConnection audioConnection = new ServiceConnection() {

        @SuppressWarnings({"rawtypes"})
        @Override
        public void onServiceConnected(ComponentName connectedName, IBinder service) {
            // The binder is a ServiceBinder whose serviceReference is dereferenced to reach the
            // service object, so all later calls go straight to its methods.
            audioService = (AudioService) ((ServiceBinder) service).serviceReference.get();
            audioServiceConnected = true;
            // If the service holds no playlist or an empty one, this screen's playlist is handed
            // over and the service is marked active. If the service holds an equal playlist, its
            // instance is adopted, so this screen and the service share one object with the same
            // current index and state. A different, non-empty service playlist is left alone.
            if (playlist != null && audioService != null) {
                Playlist currentPlaylist = audioService.getPlaylist();
                if (currentPlaylist == null || currentPlaylist.size() == 0) {
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 2;
                    audioService.setActive(true);
                } else {
                    if (playlist.isSameAs(currentPlaylist)) {
                        playlist = currentPlaylist;
                        audioService.playerType = 2;
                        audioService.setActive(true);
                        // The adapter must be pointed at the adopted instance, or its rows would
                        // keep showing the state of the replaced object.
                        EpisodeListAdapter adapter = (EpisodeListAdapter) recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.setPlaylist(currentPlaylist);
                        }
                    }
                }

                // The sync task runs again now that audioService is set, because CacheSyncTask
                // takes its service branch only when audioService is non-null.
                if (cacheUpdateTask != null) {
                    cacheUpdateTask.cancel(true);
                }
                cacheUpdateTask = new Podcast_1620301628_e2414b18ca.CacheSyncTask();
                if (cacheUpdateTask != null) {
                    cacheUpdateTask.execute();
                }

                // A requested track plays only if the service is stopped, or is paused on a
                // different playlist. Example: if the service is paused on this same playlist,
                // autoPlayTrack is dropped without playing, so the paused position is kept.
                if (autoPlayTrack >= 0) {
                    boolean isPlaylistPlaying = playlist.isSameAs(audioService.getPlaylist());
                    if (audioService.isStopped() || (audioService.isPaused() && !isPlaylistPlaying))
                        playTrack(autoPlayTrack);
                    // The request is cleared whether or not it played, so a later reconnect does
                    // not replay it.
                    autoPlayTrack = -1;
                    autoPlayPending = false;
                } else if (autoPlayPending) {
                    playTrack(0);
                    autoPlayPending = false;
                }
            }

            // Rebuilds the options menu, because the go-to-current-track item's visibility depends
            // on audioService.
            supportInvalidateOptionsMenu();

        }

        @Override
        public void onServiceDisconnected(ComponentName className) {
            audioServiceConnected = false;
        }
    };

    // Binding to the cache service through this connection is started in onStart and ended in
    // onStop.
    private ServiceConnection cacheConnection = new ServiceConnection() {

        @SuppressWarnings({"rawtypes"})
        @Override
        public void onServiceConnected(ComponentName connectedName, IBinder service) {
            cacheService = (AudioCacheService) ((ServiceBinder) service).serviceReference.get();
            cacheServiceBound = true;
            // Selects the shared cache file as current and preloads this screen's own cache file.
            // AudioCacheServiceReceiver reacts to LOADED broadcasts for either of these two names.
            cacheService.setCurrentFile("audio_cache.dat");
            cacheService.preload("Podcast_1620301628_e2414b18ca_cache.dat");

            // If the service is already playing this playlist, it is marked active again now that
            // the cache is available.
            if (audioService != null && playlist != null) {
                if (playlist.isSameAs(audioService.getPlaylist())) {
                    audioService.setActive(true);
                }
            }

            // The adapter needs the cache to show each row's download and progress state.
            EpisodeListAdapter adapter = (EpisodeListAdapter) recyclerView.getAdapter();
            if (adapter != null) {
                adapter.setCache(cacheService);
            }

            // The sync task restarts because it returns early while cacheService is null.
            if (cacheUpdateTask != null) {
                cacheUpdateTask.cancel(true);
            }
            cacheUpdateTask = new Podcast_1620301628_e2414b18ca.CacheSyncTask();
            if (cacheUpdateTask != null) {
                cacheUpdateTask.execute();
            }

        }

        @Override
        public void onServiceDisconnected(ComponentName arg0) {
            // On disconnect the cached snapshot is dropped and the adapter is detached from the
            // cache, so rows no longer read from the lost service.
            cacheServiceBound = false;
            cacheSnapshot = null;
            EpisodeListAdapter adapter = (EpisodeListAdapter) recyclerView.getAdapter();
            if (adapter != null) {
                adapter.setCache(null);
            }
        }
    };

    // Each run toggles the current-time label between visible and invisible, which makes it blink.
    // It does nothing until the label has been looked up.
    private BlinkTimer blinkTimer = new BlinkTimer(new Runnable() {
        @Override
        public void run() {
            if (currentTimeView != null) {
                currentTimeView.setVisibility(timeVisible ? View.VISIBLE : View.INVISIBLE);
                timeVisible = !timeVisible;
            }
        }
    });

    // Reads the service position into the seek bar and the time label, showing "0:00" when the
    // service reports -1 for no position. It posts itself again after 1000 ms only while the
    // service is playing, so the updates stop on their own once playback stops.
    private Runnable progressRunnable = new Runnable() {
        @Override
        public void run() {
            if (audioService != null && seekBar != null) {
                int position = audioService.getPosition();
                if (position != -1) {
                    seekBar.setProgress(position);
                    if (currentTimeView == null) {
                        currentTimeView = (TextView) findViewById(R.id.time_current);
                    }
                    if (currentTimeView != null) {
                        currentTimeView.setText(TimeFormatter.formatTime(position));
                    }
                } else {
                    seekBar.setProgress(position);
                    if (currentTimeView == null) {
                        currentTimeView = (TextView) findViewById(R.id.time_current);
                    }
                    if (currentTimeView != null) {
                        currentTimeView.setText("0:00");
                    }
                }

                if (audioService.isPlaying()) {
                    seekBar.postDelayed(progressRunnable, 1000L);
                }
            }
        }
    };

    // onCreate sets up the list, restores dialog and menu state, reads any auto-play request, and
    // then either builds the playlist from resources or asks the playlist manager to load it.
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        broadcastManager = LocalBroadcastManager.getInstance(this);
        setToolbarTitle(R.string.Podcast_1620301628_e2414b18ca_activity_title);

        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        // The theme colour is read only on the first run, while the field still holds its -1
        // default.
        if (themeColor == -1) {
            themeColor = ResourceHelper.getThemeColor(this);
        }

        // Set when recreation interrupted a details fetch. It makes the playlist load below ask
        // for a maximum age of 0.
        boolean gettingDetails = false;
        if (savedInstanceState != null) {
            showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            // Each key read here must match the key written in onSaveInstanceState, including the
            // unusual "LastBad7Html" spelling.
            lastBadHtml = savedInstanceState.getString("LastBad7Html");

            trackInfoItem = savedInstanceState.getParcelable("GettingTrackInfo");
            if (trackInfoItem != null) {
                gettingDetails = true;
            }

            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);

            // A restored status message is written to the title view right away, not only stored.
            statusText = savedInstanceState.getString("StatusText");
            if (statusText != null) {
                setStatusText(statusText);
            }

            // These three flags are restored so the options menu is rebuilt with the same refresh
            // item and progress state as before recreation.
            progressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            refreshNeeded = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }

        Intent intent = getIntent();
        if (intent != null) {
            // -1 when the launching intent has no auto-play index. The value is used when the
            // audio service connects or the adapter updates.
            autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
            intent.getBooleanExtra("fromNotification", false);
        }
        autoPlayPending = false;

        // When the playlist manager is not already loading, this screen decides how to get the
        // playlist. When a load is in progress, its result arrives through
        // PlaylistManagerReceiver, so only the flags are recomputed, and only on a fresh start.
        if (!Podcast_1620301628_e2414b18ca_PlaylistManager.isLoading(this)) {
            // Whether the playlist is expandable depends only on the track types and files
            // resource arrays.
            playlistExpandable = Playlist.isExpandable(this, R.array.Podcast_1620301628_e2414b18ca_track_types,
                    R.array.Podcast_1620301628_e2414b18ca_track_files);
            if (playlistExpandable) {
                refreshNeeded = true;
                // 86,400,000 ms is 24 hours, sent as the load's MAX_AGE_MILLISECS. It drops to 0
                // when the info dialog was open or a fetch was interrupted.
                long maxAge = 86400000L;
                if (showingTrackInfo || gettingDetails) {
                    maxAge = 0;
                }
                loadPlaylist(maxAge);
            } else {
                // Non-expandable source: the playlist is built directly from the four resource
                // arrays under a fixed key and shown at once, with no service round trip.
                Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
                builder.key = "Podcast_1620301628_e2414b18ca/podcast_playlist_11";
                Playlist.PlaylistBuilder resourceBuilder = builder.withResources(this,
                        R.array.Podcast_1620301628_e2414b18ca_track_files,
                        R.array.Podcast_1620301628_e2414b18ca_track_titles,
                        R.array.Podcast_1620301628_e2414b18ca_track_descriptions,
                        R.array.Podcast_1620301628_e2414b18ca_track_types);
                // Manual expand mode, the order from getPlaybackOrder, repeat off, and the episode
                // activity class name. expandPlaylist sets the same values, so both sources
                // produce matching playlists.
                resourceBuilder.expandMode = Playlist.ExpandMode.MANUAL;
                resourceBuilder.shuffleMode = getPlaybackOrder();
                resourceBuilder.repeatMode = Playlist.RepeatMode.OFF;
                resourceBuilder.itemClassName = "com.LanmeRo.Best.Podcast_1620301628_e2414b18ca_Episode";
                playlist = resourceBuilder.build();
                updateAdapter();
            }
        } else {
            if (savedInstanceState == null) {
                playlistExpandable = Playlist.isExpandable(this, R.array.Podcast_1620301628_e2414b18ca_track_types,
                        R.array.Podcast_1620301628_e2414b18ca_track_files);
                refreshNeeded = playlistExpandable;
            }
            // If the manager is mid-expand, the refresh progress shows. Before the menu exists,
            // showRefreshProgress only records the request for later.
            if (Podcast_1620301628_e2414b18ca_PlaylistManager.isExpanding(this)) {
                showRefreshProgress();
            }
        }

        // The hardware volume keys control the music stream while this screen is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        LinearLayout adLayout = (LinearLayout) findViewById(R.id.contentAdLayout);
        AdManager.loadBanner(this, adLayout);

        // Records the current rotation. getDefaultDisplay may return null, in which case the field
        // stays -1.
        Display display = ((WindowManager) getSystemService(WINDOW_SERVICE)).getDefaultDisplay();
        if (display != null) {
            displayRotation = display.getRotation();
        }
    }

    // When the base class signals a delayed ad load, the banner is loaded again into the same
    // layout.
    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        LinearLayout adLayout = (LinearLayout) findViewById(R.id.contentAdLayout);
        AdManager.loadBanner(this, adLayout);
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    // Managed dialogs: id 2 is the track-info dialog, built around an inflated layout, and id 3 is
    // an indeterminate progress dialog shown while details load. Each is created once and refilled
    // in onPrepareDialog every time it is shown.
    @Override
    protected Dialog onCreateDialog(int id) {
        ProgressDialog dialog;
        switch (id) {
            case 2:
                LayoutInflater factory = LayoutInflater.from(this);
                // The view is kept in a field so onPrepareDialog and onSaveInstanceState can reach
                // its text fields and scroll view later.
                trackInfoView = factory.inflate(R.layout.audio_track_info, null);
                return new android.support.v7.app.AlertDialog.Builder(this)
                        .setCancelable(true)
                        .setView(trackInfoView)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int id) {
                                // Closing with OK clears the flag, so saved state no longer
                                // reports the dialog as open.
                                showingTrackInfo = false;
                            }
                        })
                        .setOnCancelListener(new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialog) {
                                // Back or outside-tap cancellation clears the same flag as the OK
                                // button.
                                showingTrackInfo = false;
                            }
                        })
                        .create();
            case 3:
                dialog = new ProgressDialog(this);
                dialog.setMessage(getString(R.string.getting_track_info));
                dialog.setIndeterminate(true);
                dialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        // Cancelling the progress dialog stops the running fetch and forgets its
                        // item. removeDialog(3) discards the dialog instance, so the next request
                        // gets a freshly created one.
                        if (trackInfoTask != null) {
                            trackInfoTask.cancel(true);
                            trackInfoTask = null;
                            trackInfoItem = null;
                            removeDialog(3);
                        }
                    }
                });
                return dialog;
            default:
                return super.onCreateDialog(id);
        }
    }

    // The dialog 2 path fills every section from the trackInfo fields. The dialog 3 path starts
    // the fetch, so every showing of the progress dialog begins a new request for trackInfoItem.
    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        if (id == 2) {
            if (showingTrackInfo && trackInfoView != null) {
                TextView textView = (TextView) trackInfoView.findViewById(R.id.title_text);
                if (textView != null) {
                    // A missing or empty title shows the track_has_no_title text instead of a
                    // blank line.
                    textView.setText(trackInfoTitle != null && trackInfoTitle.length() > 0 ? trackInfoTitle : getString(R.string.track_has_no_title));
                }

                // Artist, album, year, stream status and description each have a heading, a
                // divider line and a text view. All three are shown only when the string is
                // non-empty; otherwise all three are GONE, so no empty section appears.
                View heading = trackInfoView.findViewById(R.id.artist_heading);
                View line = trackInfoView.findViewById(R.id.artist_line);
                textView = (TextView) trackInfoView.findViewById(R.id.artist_text);
                if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
                    if (heading != null) {
                        heading.setVisibility(View.VISIBLE);
                    }
                    if (line != null) {
                        line.setVisibility(View.VISIBLE);
                    }
                    if (textView != null) {
                        textView.setText(trackInfoArtist);
                        textView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (heading != null) {
                        heading.setVisibility(View.GONE);
                    }
                    if (line != null) {
                        line.setVisibility(View.GONE);
                    }
                    if (textView != null) {
                        textView.setVisibility(View.GONE);
                    }
                }

                heading = trackInfoView.findViewById(R.id.album_heading);
                line = trackInfoView.findViewById(R.id.album_line);
                textView = (TextView) trackInfoView.findViewById(R.id.album_text);
                if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
                    if (heading != null) {
                        heading.setVisibility(View.VISIBLE);
                    }
                    if (line != null) {
                        line.setVisibility(View.VISIBLE);
                    }
                    if (textView != null) {
                        textView.setText(trackInfoAlbum);
                        textView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (heading != null) {
                        heading.setVisibility(View.GONE);
                    }
                    if (line != null) {
                        line.setVisibility(View.GONE);
                    }
                    if (textView != null) {
                        textView.setVisibility(View.GONE);
                    }
                }

                heading = trackInfoView.findViewById(R.id.year_heading);
                line = trackInfoView.findViewById(R.id.year_line);
                textView = (TextView) trackInfoView.findViewById(R.id.year_text);
                if (trackInfoYear != null && trackInfoYear.length() > 0) {
                    if (heading != null) {
                        heading.setVisibility(View.VISIBLE);
                    }
                    if (line != null) {
                        line.setVisibility(View.VISIBLE);
                    }
                    if (textView != null) {
                        textView.setText(trackInfoYear);
                        textView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (heading != null) {
                        heading.setVisibility(View.GONE);
                    }
                    if (line != null) {
                        line.setVisibility(View.GONE);
                    }
                    if (textView != null) {
                        textView.setVisibility(View.GONE);
                    }
                }

                heading = trackInfoView.findViewById(R.id.shoutcast_heading);
                line = trackInfoView.findViewById(R.id.shoutcast_line);
                textView = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
                if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
                    if (heading != null) {
                        heading.setVisibility(View.VISIBLE);
                    }
                    if (line != null) {
                        line.setVisibility(View.VISIBLE);
                    }
                    if (textView != null) {
                        textView.setText(trackInfoShoutcast);
                        textView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (heading != null) {
                        heading.setVisibility(View.GONE);
                    }
                    if (line != null) {
                        line.setVisibility(View.GONE);
                    }
                    if (textView != null) {
                        textView.setVisibility(View.GONE);
                    }
                }

                heading = trackInfoView.findViewById(R.id.description_heading);
                line = trackInfoView.findViewById(R.id.description_line);
                textView = (TextView) trackInfoView.findViewById(R.id.description_text);
                if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
                    if (heading != null) {
                        heading.setVisibility(View.VISIBLE);
                    }
                    if (line != null) {
                        line.setVisibility(View.VISIBLE);
                    }
                    if (textView != null) {
                        textView.setText(trackInfoDescription);
                        textView.setVisibility(View.VISIBLE);

                        // The scroll restore is posted so it runs after layout, when the
                        // ScrollView knows the height of the new description text.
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
                    if (heading != null) {
                        heading.setVisibility(View.GONE);
                    }
                    if (line != null) {
                        line.setVisibility(View.GONE);
                    }
                    if (textView != null) {
                        textView.setVisibility(View.GONE);
                    }
                }
            }
        } else if (id == 3) {
            // A live stream is queried only when its uri differs from lastBadHtml. Otherwise the
            // dialog opens at once with an empty StationInfo, so only the item title and
            // description show.
            final AudioItem item = trackInfoItem;
            if (item != null) {
                if (item.type.isLiveStream()) {
                    if (hasNewHtml(item.uri)) {
                        trackInfoItem = item;
                        // A listener object built from this activity and the item receives the
                        // StreamInfoTask result. The task is stored in trackInfoTask so cancelling
                        // dialog 3 can stop it.
                        Podcast_1620301628_e2414b18ca$15 listener = new Podcast_1620301628_e2414b18ca$15(this, item);
                        StreamInfoTask streamTask = new StreamInfoTask(listener);
                        trackInfoTask = streamTask;
                        streamTask.execute(item.uri);
                    } else {
                        showTrackInfo(item, StationInfo.empty());
                    }
                } else {
                    trackInfoItem = item;
                    // Non-stream items share one receiver object built from this activity and the
                    // item. It goes to an AssetInfoTask for bundled assets and to a RemoteInfoTask
                    // for anything else.
                    Podcast_1620301628_e2414b18ca$16 receiver = new Podcast_1620301628_e2414b18ca$16(this, item);

                    if (item.isAsset()) {
                        AssetInfoTask assetTask = new AssetInfoTask(receiver);
                        trackInfoTask = assetTask;
                        try {
                            String filePath = item.uri;
                            // Asset paths are relative to the playlist folder when it is set and
                            // non-empty. Example: folder "audio" and uri "a.mp3" open
                            // "audio/a.mp3", while an empty folder opens "a.mp3".
                            String assetFolder = playlist != null ? playlist.folder : null;
                            if (assetFolder != null && !"".equals(assetFolder)) {
                                filePath = assetFolder + "/" + filePath;
                            }
                            assetTask.execute(getAssets().openFd(filePath));
                        } catch (IOException e) {
                            // If the asset cannot be opened, the request is cleared and a runnable
                            // built from this activity and the item is posted to the handler
                            // rather than run inline.
                            e.printStackTrace();

                            trackInfoTask = null;
                            trackInfoItem = null;
                            if (handler != null) {
                                handler.post(new Podcast_1620301628_e2414b18ca$17(this, item));
                            }
                        }
                    } else {
                        // Remote items are fetched by uri in a RemoteInfoTask, tracked like the
                        // other tasks.
                        RemoteInfoTask remoteTask = new RemoteInfoTask(receiver);
                        trackInfoTask = remoteTask;
                        remoteTask.execute(item.uri);
                    }
                }
            } else {
                // With no item to look up, a runnable built from this activity is posted to the
                // handler.
                if (handler != null) {
                    handler.post(new Podcast_1620301628_e2414b18ca$18(this));
                }
            }
        }
    }

    /** The fetch is over: no task runs and no item waits for its info. */
    void clearTrackInfoRequest() {
        trackInfoTask = null;
        trackInfoItem = null;
    }

    /** A new info dialog opens scrolled to the top. */
    void resetTrackInfoScroll() {
        trackInfoScrollY = 0;
    }

    // Called when a fetch ends. The request fields are cleared on the calling thread at once, and
    // the dialog work is posted to the UI thread: the progress dialog is removed, the text
    // sections are filled, the scroll offset is reset and dialog 2 is shown.
    void showTrackInfo(final AudioItem item, final StationInfo info) {
        trackInfoTask = null;
        trackInfoItem = null;

        if (handler != null) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    removeDialog(3);

                    if (info != null && info != StationInfo.empty()) {
                        String lineSeparator = System.getProperty("line.separator");

                        if (info.getSongTitle().length() > 0) {
                            // With station data, the song title goes below the item title after a
                            // blank line. Example: "Episode" and song "Tune" give "Episode", an
                            // empty line, then "Tune".
                            trackInfoTitle = item.title + lineSeparator + lineSeparator + info.getSongTitle();
                        } else {
                            trackInfoTitle = item.title;
                        }
                        // The stream section has five lines: online or offline from status
                        // (non-zero means online), current and unique listeners, peak listeners,
                        // maximum listeners, and bitrate.
                        trackInfoShoutcast = getString(info.status != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline) + lineSeparator +
                                getString(R.string.metadata_current_listeners, info.currentListeners, info.uniqueListeners) + lineSeparator +
                                getString(R.string.metadata_peak_listeners, info.peakListeners) + lineSeparator +
                                getString(R.string.metadata_max_listeners, info.maxListeners) + lineSeparator +
                                getString(R.string.metadata_bitrate, info.bitrate);
                    } else {
                        trackInfoTitle = item.title;
                        trackInfoShoutcast = "";
                    }
                    // Artist, album and year are set empty, so onPrepareDialog hides those three
                    // sections for these results.
                    trackInfoArtist = "";
                    trackInfoAlbum = "";
                    trackInfoYear = "";

                    trackInfoDescription = item.description;
                    trackInfoScrollY = 0;

                    showingTrackInfo = true;
                    showDialog(2);

                    hasNewHtml(item.uri);
                }
            });
        }
    }

    // The same listener handles both the OK and Cancel buttons and tells them apart by the "which"
    // argument. Back or an outside tap goes to cancelListener instead.
    private void showConfirmDialog(String message, DialogInterface.OnClickListener listener, DialogInterface.OnCancelListener cancelListener) {
        new android.support.v7.app.AlertDialog.Builder(this)
                .setMessage(message)
                .setPositiveButton(android.R.string.ok, listener)
                .setNegativeButton(android.R.string.cancel, listener)
                .setOnCancelListener(cancelListener)
                .create()
                .show();
    }

    // True for a non-null uri that differs from the one stored in lastBadHtml. Example: if
    // lastBadHtml is "u1", then "u2" gives true, and "u1" or null gives false.
    private boolean hasNewHtml(String html) {
        return (html != null && !html.equals(lastBadHtml));
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // 50 is the request code requestWriteSettings uses for the system write-settings screen.
        // If the permission is now granted and a request is still pending, the ringtone flow
        // resumes with the stored code and index; if not, the pending request is dropped.
        if (requestCode == 50) {
            if (canWriteSettings()) {
                if (pendingRequestCode != -1 && pendingItemIndex != -1) {
                    setRingtoneWithPermission(pendingRequestCode, pendingItemIndex);
                }
            } else {
                pendingRequestCode = -1;
                pendingItemIndex = -1;
            }
        }
        // The base class receives every result, including code 50, after the check above.
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    // Codes 1, 2 and 3 map to the ringtone, notification and alarm types. An empty grantResults
    // array, as when the request is interrupted, counts as denied.
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        switch (requestCode) {
            case 1:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtone(pendingItemIndex, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            case 2:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtone(pendingItemIndex, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            case 3:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtone(pendingItemIndex, RingtoneManager.TYPE_ALARM);
                }
                break;
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }
        // The pending request is cleared after every result, including codes handed to the base
        // class, so a stale index is never reused.
        pendingRequestCode = -1;
        pendingItemIndex = -1;
    }

    // The pending fields are stored first because the permission callback, which may come much
    // later, reads pendingItemIndex to find the track. If storage permission is missing, a
    // rationale dialog or a direct request follows; if it is granted, the ringtone is set at once.
    private void setRingtoneWithPermission(int requestCode, int itemIndex) {
        pendingRequestCode = requestCode;
        pendingItemIndex = itemIndex;

        if (ContextCompat.checkSelfPermission(this, android.Manifest.permission.WRITE_EXTERNAL_STORAGE)
                != PackageManager.PERMISSION_GRANTED) {
            if (ActivityCompat.shouldShowRequestPermissionRationale(this,
                    android.Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                showConfirmDialog(getString(R.string.file_save_permission_request),
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                switch (which) {
                                    case DialogInterface.BUTTON_POSITIVE:
                                        // Uses the stored pendingRequestCode, which equals the
                                        // requestCode argument, because this click arrives after
                                        // the method has returned.
                                        ActivityCompat.requestPermissions(Podcast_1620301628_e2414b18ca.this,
                                                new String[]{android.Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                                pendingRequestCode);
                                        break;
                                    case DialogInterface.BUTTON_NEGATIVE:
                                    default:
                                        // Declining or dismissing the rationale drops the pending
                                        // request, so a later permission result cannot act on it.
                                        pendingRequestCode = -1;
                                        pendingItemIndex = -1;
                                        break;
                                }
                            }
                        }, new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialog) {
                                pendingRequestCode = -1;
                                pendingItemIndex = -1;
                            }
                        });
            } else {
                ActivityCompat.requestPermissions(this,
                        new String[]{android.Manifest.permission.WRITE_EXTERNAL_STORAGE},
                        requestCode);
            }
        } else {
            // The permission is already granted, so the code maps directly to a RingtoneManager
            // type and the pending fields are cleared right away.
            switch (requestCode) {
                case 1:
                    setRingtone(itemIndex, RingtoneManager.TYPE_RINGTONE);
                    break;
                case 2:
                    setRingtone(itemIndex, RingtoneManager.TYPE_NOTIFICATION);
                    break;
                case 3:
                    setRingtone(itemIndex, RingtoneManager.TYPE_ALARM);
                    break;
            }
            pendingRequestCode = -1;
            pendingItemIndex = -1;
        }
    }

    // Asks the user to allow changing system settings, then opens the system screen for this
    // package with request code 50. onActivityResult continues the flow from the stored code and
    // index.
    private void requestWriteSettings(int requestCode, int itemIndex) {
        pendingRequestCode = requestCode;
        pendingItemIndex = itemIndex;
        showConfirmDialog(getString(R.string.write_settings_permission_request),
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_POSITIVE:
                                Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                                intent.setData(Uri.parse("package:com.LanmeRo.Best"));
                                startActivityForResult(intent, 50);
                                break;
                            case DialogInterface.BUTTON_NEGATIVE:
                            default:
                                pendingRequestCode = -1;
                                pendingItemIndex = -1;
                                break;
                        }
                    }
                }, new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        pendingRequestCode = -1;
                        pendingItemIndex = -1;
                    }
                });
    }

    @Override
    public void onTrackClick(int itemIndex) {
        // Negative indexes are ignored. The playlist is stored in the manager's static slot before
        // launching, so the episode screen can read it. CLEAR_TOP reuses an episode screen already
        // in the back stack, and the launch is handed to AdManager.showInterstitial with an
        // ActivityLauncher for the intent.
        if (itemIndex >= 0) {
            Intent intent = new Intent(this, Podcast_1620301628_e2414b18ca_Episode.class);
            intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            intent.putExtra("TRACK_INDEX", itemIndex);
            Podcast_1620301628_e2414b18ca_PlaylistManager.setCurrentPlaylist(playlist);
            AdManager.showInterstitial(this, new ActivityLauncher(this, intent));
        }
    }

    // Each entry's group id names the action and its item id carries the row index;
    // onContextItemSelected decodes both. Groups used: 11 download and play, 12 download, 13
    // cancel download, 14 stream, 15 play, 16 pause, 17 stop, 18 rewind, 19 delete, 6 info, 4
    // share.
    @Override
    public void populateContextMenu(ContextMenu menu, final int itemIndex) {
        if (playlist != null && playlist.isValidIndex(itemIndex)) {
            final AudioItem item = playlist.getItem(itemIndex);

            if (item != null) {
                menu.setHeaderTitle(item.title);
            } else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }

            // Playback and download entries are added only while the cache service is bound,
            // because most of these decisions read its status.
            if (cacheService != null) {
                // The row is the selected one only when the service holds an equal playlist and
                // this index is that playlist's current index.
                boolean isSelectedItem = audioService != null && playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(itemIndex);

                // Remote items that are not local and have no cached copy get the
                // download-oriented branch. Every other item gets the play-oriented branch in the
                // else below.
                if (item != null && item.isRemote() && !item.isLocal()
                        && !cacheService.isAvailable(item.uri)) {
                    if (downloadActionsEnabled) {
                        String fromUri = item.uri;
                        CacheItem.CacheState downloadStatus;
                        // Downloadable means the cache status is none of QUEUED, DOWNLOADING,
                        // DOWNLOADED or PLAYING. Download-and-play is also hidden while STREAMING.
                        // Example: a STREAMING item offers only the plain download entry.
                        boolean isDownloadable = cacheService != null
                                && (downloadStatus = cacheService.getStatus(fromUri)) != CacheItem.CacheState.QUEUED
                                && downloadStatus != CacheItem.CacheState.DOWNLOADING
                                && downloadStatus != CacheItem.CacheState.DOWNLOADED
                                && downloadStatus != CacheItem.CacheState.PLAYING;
                        if (isDownloadable) {
                            CacheItem.CacheState cacheStatus = cacheService.getStatus(item.uri);
                            if (cacheStatus != CacheItem.CacheState.STREAMING) {
                                menu.add(11, itemIndex, 0,
                                        R.string.audio_context_menu_download_and_play);
                            }
                            menu.add(12, itemIndex, 0,
                                    R.string.audio_context_menu_download);
                        }
                    }

                    String fromUri = item.uri;
                    // Cancel is offered only while the status is DOWNLOADING.
                    boolean isCancellable = cacheService != null && (cacheService.getStatus(fromUri) == CacheItem.CacheState.DOWNLOADING);
                    if (isCancellable) {
                        menu.add(13, itemIndex, 0,
                                R.string.audio_context_menu_cancel_download);
                    }

                    String streamUri = item.uri;
                    CacheItem.CacheState streamStatus;
                    // Streaming is offered unless the item is already STREAMING, DOWNLOADING,
                    // DOWNLOADED or PLAYING.
                    boolean canStream = cacheService != null
                            && (streamStatus = cacheService.getStatus(streamUri)) != CacheItem.CacheState.STREAMING
                            && streamStatus != CacheItem.CacheState.DOWNLOADING
                            && streamStatus != CacheItem.CacheState.DOWNLOADED
                            && streamStatus != CacheItem.CacheState.PLAYING;
                    if (canStream) {
                        menu.add(14, itemIndex, 0,
                                R.string.audio_context_menu_stream);
                    }

                    if (isSelectedItem && audioService.isPlaying()) {
                        menu.add(16, itemIndex, 0,
                                R.string.audio_context_menu_pause);
                    }

                    // Stop appears for the selected item while it is playing or paused. Rewind
                    // appears for it when the service position is above 0; other rows get rewind
                    // when the cache holds saved progress above 0.
                    if (isSelectedItem && (audioService.isPlaying() || audioService.isPaused())) {
                        menu.add(17, itemIndex, 0,
                                R.string.audio_context_menu_stop);
                        if (audioService != null && audioService.getPosition() > 0) {
                            menu.add(18, itemIndex, 0,
                                    R.string.audio_context_menu_rewind);
                        }
                    } else {
                        int currentPosition = cacheService.getProgress(item.uri);
                        if (currentPosition > 0) {
                            menu.add(18, itemIndex, 0,
                                    R.string.audio_context_menu_rewind);
                        }
                    }
                } else {
                    // In this branch playback state comes from the playlist's own playbackState
                    // field, not from the service.
                    AudioService.PlaybackState playerState = playlist.playbackState;
                    // Play is hidden only when this row is the selected item and is already
                    // playing.
                    if (!isSelectedItem || playerState != AudioService.PlaybackState.Playing) {
                        menu.add(15, itemIndex, 0,
                                R.string.audio_context_menu_play);
                    }

                    if (isSelectedItem) {
                        if (playerState == AudioService.PlaybackState.Playing
                                || playerState == AudioService.PlaybackState.Preparing) {
                            menu.add(16, itemIndex, 0,
                                    R.string.audio_context_menu_pause);
                        }
                        // Stop is offered for the selected item in any state except Stopped,
                        // Preparing included.
                        if (playerState != AudioService.PlaybackState.Stopped) {
                            menu.add(17, itemIndex, 0,
                                    R.string.audio_context_menu_stop);
                        }
                        if (audioService != null && audioService.getPosition() > 0) {
                            menu.add(18, itemIndex, 0,
                                    R.string.audio_context_menu_rewind);
                        }
                    } else {
                        int currentPosition = cacheService.getProgress(item.uri);
                        if (currentPosition > 0) {
                            menu.add(18, itemIndex, 0,
                                    R.string.audio_context_menu_rewind);
                        }
                    }

                    // Delete appears only when a cached copy of the item is available.
                    if (item != null && cacheService.isAvailable(item.uri)) {
                        menu.add(19, itemIndex, 0,
                                R.string.audio_context_menu_delete);
                    }
                }
            }

            // Group 6 is the track info that onContextItemSelected handles.
            menu.add(6, itemIndex, 0, R.string.audio_context_menu_track_info);
            if (shareEnabled) {
                menu.add(4, itemIndex, 0, R.string.audio_context_menu_share);
            }
        }
    }

    // The item id is the row index and the group id is the action chosen in populateContextMenu.
    // An index of -1 or an unknown group goes to the base class, and every handled group returns
    // true even when its guard skipped the action.
    @Override
    public boolean onContextItemSelected(MenuItem menuItem) {
        final int itemIndex = menuItem.getItemId();
        if (itemIndex != -1) {
            int groupId = menuItem.getGroupId();
            switch (groupId) {
                // The item is stored before showDialog(3), because onPrepareDialog reads
                // trackInfoItem to start the fetch.
                case 6: {
                    if (playlist != null) {
                        AudioItem info = playlist.getItem(itemIndex);
                        if (info != null) {
                            trackInfoItem = info;
                            showDialog(3);
                        }
                    }
                    break;
                }

                // Groups 1 to 3 first need the system write-settings permission (API 23 and up),
                // then the storage permission in setRingtoneWithPermission.
                case 1:
                    if (canSetRingtone) {
                        if (canWriteSettings()) {
                            setRingtoneWithPermission(1, itemIndex);
                        } else {
                            requestWriteSettings(1, itemIndex);
                        }
                    }
                    break;

                case 2:
                    if (canSetNotification) {
                        if (canWriteSettings()) {
                            setRingtoneWithPermission(2, itemIndex);
                        } else {
                            requestWriteSettings(2, itemIndex);
                        }
                    }
                    break;

                case 3:
                    if (canSetAlarm) {
                        if (canWriteSettings()) {
                            setRingtoneWithPermission(3, itemIndex);
                        } else {
                            requestWriteSettings(3, itemIndex);
                        }
                    }
                    break;

                // Stop and pause act only when the row is the service's current item on an equal
                // playlist. They are sent as service intents with the service's own action strings
                // after marking the service active.
                case 17: {
                    if (audioService != null && playlist != null) {
                        boolean isSelectedItem = (playlist.isSameAs(audioService.getPlaylist())
                                && playlist.isCurrentIndex(itemIndex));
                        if (isSelectedItem) {
                            audioService.playerType = 2;
                            audioService.setActive(true);
                            Intent stopIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                            startService(stopIntent);
                        }
                    }
                    break;
                }

                case 16: {
                    if (audioService != null && playlist != null) {
                        boolean isSelectedItem = (playlist.isSameAs(audioService.getPlaylist())
                                && playlist.isCurrentIndex(itemIndex));
                        if (isSelectedItem) {
                            audioService.playerType = 2;
                            audioService.setActive(true);
                            Intent pauseIntent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                            startService(pauseIntent);
                        }
                    }
                    break;
                }

                // Play and stream share one path. playTrack resumes from the position the cache
                // has stored for the item.
                case 15:
                case 14: {
                    playTrack(itemIndex);
                    getEventName();
                    getActivityTitleForAnalytics();
                    break;
                }

                // For the selected item, rewind seeks the service to 0 and resets the saved
                // progress. For any other row, only the saved progress is reset, and only while
                // the cache is bound. The list then refreshes so the row shows the new progress.
                case 18: {
                    if (audioService != null && playlist != null) {
                        boolean rewound = false;
                        boolean isSelectedItem = (playlist.isSameAs(audioService.getPlaylist())
                                && playlist.isCurrentIndex(itemIndex));
                        if (isSelectedItem) {
                            audioService.playerType = 2;
                            audioService.setActive(true);
                            audioService.seekTo(0);
                            if (cacheService != null) {
                                String uri = playlist.getUri(itemIndex);
                                cacheService.setProgress(uri, 0);
                            }
                            rewound = true;
                        } else if (cacheService != null) {
                            String uri = playlist.getUri(itemIndex);
                            cacheService.setProgress(uri, 0);
                            rewound = true;
                        }

                        if (rewound) {
                            RecyclerView.Adapter recyclerAdapter = recyclerView.getAdapter();
                            if (recyclerAdapter != null) {
                                recyclerAdapter.notifyDataSetChanged();
                            }
                        }
                    }
                    break;
                }
                // Starts a plain download on the bound cache service. When the service is not
                // bound yet, the same request goes out as a DOWNLOAD intent, so it is not lost.
                case 12: {
                    if (playlist != null) {
                        AudioItem item = playlist.getItem(itemIndex);
                        if (item != null && item.isRemote() && !item.type.isLiveStream()) {
                            if (cacheService != null) {
                                cacheService.startDownload(item.uri, false);
                            } else {
                                Intent intent = new Intent("com.LanmeRo.Best.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                                intent.putExtra("com.LanmeRo.Best.extra.FROM_URI", item.uri);
                                intent.putExtra("com.LanmeRo.Best.extra.AUTOPLAY", false);
                                startService(intent);
                            }
                        }
                    }
                    break;
                }
                case 11: {
                    if (playlist != null) {
                        AudioItem item = playlist.getItem(itemIndex);
                        if (item != null && item.isRemote() && !item.type.isLiveStream()) {
                            // Each auto-play intent gets a fresh request code. With flags 0, a
                            // second PendingIntent with the same code and an equal intent would
                            // return the existing one with its old extras, so it would play the
                            // earlier track.
                            int requestCode = RequestCodes.next();
                            PendingIntent autoPlayIntent = playPendingIntent(this, playlist, itemIndex, item.title, requestCode);
                            if (autoPlayIntent != null) {
                                if (cacheService != null) {
                                    cacheService.enqueueDownload(item.uri, false, true, autoPlayIntent);
                                } else {
                                    Intent intent = new Intent("com.LanmeRo.Best.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                                    intent.putExtra("com.LanmeRo.Best.extra.FROM_URI", item.uri);
                                    intent.putExtra("com.LanmeRo.Best.extra.AUTOPLAY", true);
                                    intent.putExtra("com.LanmeRo.Best.extra.AUTOPLAY_INTENT", autoPlayIntent);
                                    startService(intent);
                                }
                                getEventName();
                                getActivityTitleForAnalytics();
                            } else {
                                // A null PendingIntent means nothing could be queued, so the user
                                // gets an error toast instead of a silent failure.
                                Toast.makeText(this, com.LanmeRo.Best.R.string.error_unable_to_start_audio_service,
                                        Toast.LENGTH_LONG).show();
                            }
                        }
                    }
                    break;
                }
                // Deletes the cached copy directly when bound, or through a DELETE intent to the
                // cache service otherwise.
                case 19: {
                    if (playlist != null) {
                        AudioItem item = playlist.getItem(itemIndex);
                        if (item != null) {
                            if (cacheService != null) {
                                cacheService.deleteCache(item.uri);
                            } else {
                                Intent intent = new Intent("com.LanmeRo.Best.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
                                intent.putExtra("com.LanmeRo.Best.extra.FROM_URI", item.uri);
                                startService(intent);
                            }
                        }
                    }
                    break;
                }
                // Cancelling goes only through the bound cache service; there is no intent form of
                // this action here.
                case 13: {
                    if (playlist != null && cacheService != null) {
                        AudioItem item = playlist.getItem(itemIndex);
                        if (item != null) {
                            cacheService.cancelDownload(item.uri);
                        }
                    }
                    break;
                }
                // Shares the row's text built by buildShareText. When that text is empty, it uses
                // the listening_to text with the app name, and a missing item or playlist shows an
                // error toast instead.
                case 4:
                    if (shareEnabled) {
                        Intent shareIntent = null;
                        if (playlist != null) {
                            AudioItem item = playlist.getItem(itemIndex);
                            if (item != null) {
                                String shareText = buildShareText(item);
                                if (shareText.length() == 0) {
                                    shareText = getString(R.string.listening_to, ResourceHelper.getAppName(this, themeColor));
                                }
                                shareIntent = new Intent(Intent.ACTION_SEND);
                                shareIntent.setType("text/plain");
                                shareIntent.putExtra(Intent.EXTRA_TEXT, shareText);
                            }
                            else {
                                Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                            }
                        }
                        else {
                            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                        }

                        if (shareIntent != null) {
                            startActivity(shareIntent);
                        }
                    }
                    break;
                default:
                    return super.onContextItemSelected(menuItem);
            }
        }
        else {
            return super.onContextItemSelected(menuItem);
        }

        return true;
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
    protected boolean isToolbarEnabled() {
        return true;
    }

    @SuppressWarnings("BooleanMethodIsAlwaysInverted")
    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    @Override
    protected boolean isParentReachable() {
        // Passes the "material" argument to the shared helper to decide whether the parent screen
        // can be reached.
        return parentHelper.isReachable(this, "material");
    }

    @Override
    public String[] getParentClassNamesArray() {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    // Lower-cases the activity type and appends "_event": "Podcast" gives "podcast_event".
    private static String getEventName() {
        String eventCategory = "Podcast".toLowerCase();
        eventCategory += "_event";
        return eventCategory;
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(com.LanmeRo.Best.R.string.Podcast_1620301628_e2414b18ca_activity_title);
    }

    // Wraps the play intent in a service PendingIntent. The caller picks the request code, which
    // decides whether an existing PendingIntent is reused.
    static PendingIntent playPendingIntent(Context context, Playlist playlist, int itemIndex, String trackTitle,
                                           int requestCode) {
        return PendingIntent.getService(context, requestCode, playIntent(context,
                playlist, itemIndex, trackTitle), 0);
    }

    // Builds a PLAY intent for the audio service with the track index, player type 2, the playlist
    // id when a playlist is given, and the manager's action prefix. It also attaches a
    // PendingIntent that starts a load of the saved playlist JSON file.
    private static Intent playIntent(Context context, Playlist playlist, int itemIndex, String trackTitle) {
        Intent intent = new Intent("com.LanmeRo.Best.audio.action.PLAY", null, context, AudioService.class);
        intent.putExtra("com.LanmeRo.Best.extra.TRACK_INDEX", itemIndex);
        intent.putExtra("com.LanmeRo.Best.extra.PLAYER_TYPE", 2);
        if (playlist != null) {
            intent.putExtra("com.LanmeRo.Best.extra.PLAYLIST_ID", playlist.id);
        }
        intent.putExtra("com.LanmeRo.Best.extra.PLAYLIST_MANAGER_PREFIX", Podcast_1620301628_e2414b18ca_PlaylistManager.getActionPrefix());
        // A title extra is added only when the title is non-null and non-empty.
        if (trackTitle != null && !trackTitle.isEmpty()) {
            intent.putExtra("com.LanmeRo.Best.extra.TITLE", trackTitle);
        }
        Intent loadIntent = Podcast_1620301628_e2414b18ca_PlaylistManager.createLoadIntent(context, "Podcast_1620301628_e2414b18ca_playlist.json");
        PendingIntent loadPendingIntent = PendingIntent.getService(context, RequestCodes.next(), loadIntent, 0);
        intent.putExtra("com.LanmeRo.Best.extra.PLAYLIST_LOAD_INTENT", loadPendingIntent);
        return intent;
    }

    @Override
    public void onClick(View view) {
        if (view != null) {
            int id = view.getId();
            // Play hands the playlist to the service and starts its current index, or 0 when there
            // is no playlist.
            if (id == R.id.play) {
                if (audioService != null) {
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 2;
                    Intent playIntent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                    playIntent.putExtra("com.LanmeRo.Best.extra.TRACK_INDEX", playlist != null ? playlist.getCurrentIndex() : 0);
                    playIntent.putExtra("com.LanmeRo.Best.extra.PLAYER_TYPE", 2);
                    startService(playIntent);
                    getEventName();
                    getActivityTitleForAnalytics();
                }
            } else if (id == R.id.pause) {
                if (audioService != null) {
                    Intent pauseIntent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                    startService(pauseIntent);
                }
            } else if (id == R.id.stop) {
                if (audioService != null) {
                    Intent stopIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(stopIntent);
                }
            } else if (id == R.id.prev) {
                // Previous and next go through the service only while it plays an equal playlist.
                // Otherwise they just move this playlist's current index and redraw the rows,
                // without starting playback.
                if (isPlayingPlaylist()) {
                    Intent prevIntent = new Intent(audioService.getPreviousAction(), null, this, audioService.getClass());
                    startService(prevIntent);
                } else {
                    if (playlist != null) {
                        playlist.previous();
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                }
            } else if (id == R.id.next) {
                if (isPlayingPlaylist()) {
                    Intent nextIntent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
                    startService(nextIntent);
                } else {
                    if (playlist != null) {
                        playlist.advance(Playlist.AdvanceReason.MANUAL);
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                }
            } else if (id == R.id.indicator_shuffle) {
                if (getPlaybackOrder() == Playlist.ShuffleMode.SEQUENTIAL) {
                    getString(R.string.audio_shuffle_is_on);
                } else {
                    getString(R.string.audio_shuffle_is_off);
                }
            } else if (id == R.id.indicator_repeat) {
                // Cycles the mode OFF to ONE_TRACK to ALL_TRACKS and back to OFF, with a toast
                // each time; a null mode counts as OFF. Example: with no playlist, the cycle
                // starts at OFF, so ONE_TRACK is applied to the service and saved to preferences.
                Playlist.RepeatMode mode = playlist != null && playlist.repeatMode != null ? playlist.repeatMode : Playlist.RepeatMode.OFF;
                switch (mode) {
                    case OFF:
                        setRepeatMode(Playlist.RepeatMode.ONE_TRACK,
                                getString(R.string.repeating_current_song));
                        break;
                    case ONE_TRACK:
                        setRepeatMode(Playlist.RepeatMode.ALL_TRACKS,
                                getString(R.string.repeating_all_songs));
                        break;
                    case ALL_TRACKS:
                        setRepeatMode(Playlist.RepeatMode.OFF,
                                getString(R.string.repeat_is_off));
                        break;
                }
            }
        }
    }

    // The share item is kept as an always-shown action only when shareMenuVisible is true. The
    // refresh item stays only when refreshNeeded, and a progress request recorded before the menu
    // existed is shown once the item is found.
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater menuInflater = getMenuInflater();
        menuInflater.inflate(R.menu.podcast_list_options_menu, menu);

        if (shareMenuVisible) {
            MenuItem shareMenuItem = menu.findItem(R.id.share);
            if (shareMenuItem != null) {
                shareMenuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (shareMenuItem != null) {
                    shareMenuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    shareMenuItem.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        } else {
            menu.removeItem(R.id.share);
        }

        if (refreshNeeded) {
            refreshMenuItem = menu.findItem(R.id.refresh);
            if (progressWhenReady) {
                showRefreshProgress();
            }
        } else {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }

        return super.onCreateOptionsMenu(menuInflater, menu, true);
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        // Go-to-current-track is visible only when the service holds an equal playlist whose
        // current index is not -1.
        MenuItem gotoItem = menu.findItem(R.id.goto_current_track);
        if (gotoItem != null) {
            boolean visible = false;
            if (playlist != null && audioService != null) {
                boolean isNowPlaying = playlist.isSameAs(audioService.getPlaylist());
                int nowPlayingIndex = playlist.getCurrentIndex();
                if (isNowPlaying && nowPlayingIndex != -1) {
                    visible = true;
                }
            }
            gotoItem.setVisible(visible);
        }
        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem menuItem) {
        boolean handled = false;
        switch (menuItem.getItemId()) {
            case R.id.preferences:
                startActivity(new Intent(this, PodcastPreferences.class));
                handled = true;
                break;
            case R.id.refresh:
                // The scroll position is saved before expanding, so the list returns to the same
                // row when updateAdapter calls restoreScrollPosition after the new playlist
                // arrives.
                saveScrollPosition();
                expandPlaylist();
                getEventName();
                getActivityTitleForAnalytics();
                handled = true;
                break;
            // Opens the episode screen at the playing index when the service is on this playlist.
            // Otherwise a no_current_track toast is shown.
            case R.id.goto_current_track: {
                boolean isNowPlaying = false;
                int nowPlayingIndex = -1;
                if (playlist != null && audioService != null) {
                    isNowPlaying = playlist.isSameAs(audioService.getPlaylist());
                    nowPlayingIndex = playlist.getCurrentIndex();
                }
                if (isNowPlaying && nowPlayingIndex != -1) {
                    Intent intent = new Intent(this, Podcast_1620301628_e2414b18ca_Episode.class);
                    intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                    intent.putExtra("TRACK_INDEX", nowPlayingIndex);
                    Podcast_1620301628_e2414b18ca_PlaylistManager.setCurrentPlaylist(playlist);
                    startActivity(intent);
                } else {
                    Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                }
                handled = true;
                break;
            }
            case R.id.stop:
                if (audioService != null) {
                    Intent stopIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(stopIntent);
                }
                handled = true;
                break;

            // The repeat menu items call setRepeatMode with a null message, so no toast appears.
            // They count as handled only when a playlist exists.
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
            case R.id.repeat_mode_off:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                    handled = true;
                }
                break;
            case R.id.share: {
                String shareText = "";
                // Prefers the service's now-playing text followed by its current item's uri. The
                // no_track placeholder is skipped, and without a service track the current
                // playlist item is shared instead.
                if (audioService != null && audioService.hasTrack()) {
                    String trackTitle = audioService.getNowPlayingText();
                    if (trackTitle != null && trackTitle.length() > 0 && !trackTitle.equals(getString(R.string.no_track))) {
                        shareText = getString(R.string.listening_to, trackTitle);
                    }
                    AudioItem currentItem = audioService.getCurrentItem();
                    if (currentItem != null) {
                        if (shareText.length() > 0) {
                            shareText += " ";
                        }
                        shareText += currentItem.uri;
                    }
                } else {
                    if (playlist != null && playlist.getCurrentIndex() != -1) {
                        AudioItem audioItem = playlist.getCurrentItem();
                        shareText = buildShareText(audioItem);
                    }
                }
                // With nothing else to share, the text names the app.
                if (shareText.length() == 0) {
                    shareText = getString(R.string.listening_to, ResourceHelper.getAppName(this, themeColor));
                }
                Intent shareIntent = new Intent(Intent.ACTION_SEND);
                shareIntent.setType("text/plain");
                shareIntent.putExtra(Intent.EXTRA_TEXT, shareText);
                startActivity(shareIntent);
                handled = true;
                break;
            }
        }
        // Items this switch did not handle go to the base class.
        return handled || super.onOptionsItemSelected(menuItem);
    }

    // Builds "title (album, artist, date) uri", listing only the non-empty parts, and wraps the
    // result in the listening_to string. Example: a title "T", no album, artist "A", no year and
    // uri "u" give "T (A) u". Without a title, only the uri is used.
    private String buildShareText(AudioItem audioItem) {
        String shareText = "";
        if (audioItem != null) {
            if (audioItem.title != null && audioItem.title.length() > 0) {
                String album = audioItem.album;
                String artist = audioItem.artist;
                String releaseDate = audioItem.year;
                boolean showAlbum = (album != null && album.length() > 0);
                boolean showArtist = artist != null && artist.length() > 0;
                boolean showDate = releaseDate != null && releaseDate.length() > 0;
                shareText = audioItem.title;
                if (showAlbum || showArtist || showDate) {
                    shareText += " (";
                    if (showAlbum) {
                        shareText += album;
                        if (showArtist) {
                            shareText += ", " + artist;
                        }
                        if (showDate) {
                            // The year field goes through DateParser and is formatted as an
                            // abbreviated date for the device locale.
                            Date date = DateParser.parse(releaseDate);
                            shareText += ", " + DateUtils.formatDateTime(this, date.getTime(),
                                    DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL);
                        }
                    } else if (showArtist) {
                        shareText += artist;
                        if (showDate) {
                            Date date = DateParser.parse(releaseDate);
                            shareText += ", " + DateUtils.formatDateTime(this, date.getTime(),
                                    DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL);
                        }
                    } else if (showDate) {
                        Date date = DateParser.parse(releaseDate);
                        shareText += DateUtils.formatDateTime(this, date.getTime(),
                                DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL);
                    }
                    shareText += ")";
                }
                if (shareText.length() > 0) {
                    shareText += " ";
                }
                shareText += audioItem.uri;
            } else {
                String uri = audioItem.uri;
                if (uri != null && uri.length() > 0) {
                    shareText = audioItem.uri;
                }
            }
        }

        return getString(R.string.listening_to, shareText);
    }

    // Supplies the shuffle mode given to each playlist built or loaded on this screen. The local
    // starts as SEQUENTIAL, and that is the value returned.
    private Playlist.ShuffleMode getPlaybackOrder() {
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

    // True only when the service is present and holds a playlist equal to this one.
    // AudioServiceReceiver ignores every broadcast otherwise.
    private boolean isPlayingPlaylist() {
        return (audioService != null && playlist != null && playlist.isSameAs(audioService.getPlaylist()));
    }

    @Override
    protected void onToolbarSwatchReady(int newColor, int oldColor) {
        if (newColor != -1) {
            toolbarColor = newColor;
        }
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    protected void onRestart() {
        super.onRestart();
        // For expandable playlists, restarting reads the manager's saved status. EXPANDED triggers
        // a new expand; SAVED reloads with the 24-hour maximum age; any other status does nothing.
        if (playlistExpandable) {
            AdManager.refresh();
            PlaylistStatus status = Podcast_1620301628_e2414b18ca_PlaylistManager.readStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            } else if (status == PlaylistStatus.SAVED) {
                long maxAge = 86400000L;
                loadPlaylist(maxAge);
            }
        }
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    // Every key written here is read back in onCreate. The info dialog's scroll offset is taken
    // from the live view only while the dialog is open; otherwise the key is absent and onCreate
    // uses 0.
    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        if (trackInfoItem != null) {
            outState.putParcelable("GettingTrackInfo", trackInfoItem);
        }
        outState.putString("LastBad7Html", lastBadHtml);
        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        if (showingTrackInfo && trackInfoView != null) {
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

        outState.putBoolean("StartProgressWhenActionReady", progressWhenReady);
        outState.putBoolean("NeedRefreshAction", refreshNeeded);
        outState.putBoolean("PlaylistIsExpandable", playlistExpandable);

        outState.putString("StatusText", statusText);
    }

    @Override
    protected void onUserLeaveHint() {
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        // Marks that the activity is being kept across a configuration change. onPause resets the
        // flag afterwards.
        retainingConfig = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    @Override
    public void onPause() {
        super.onPause();
        // Saving on every pause keeps the stored row, playback state and track index current for
        // the next restore.
        saveScrollPosition();
        retainingConfig = false;
    }

    // The teardown order matters. The playlist is saved unless a save is already running, the sync
    // task is stopped, the audio binding is released, and the adapter is detached from the cache.
    // The cache save is requested while cacheService is still set, before unbinding clears it.
    // Then the receivers are unregistered and cached views dropped.
    @Override
    public void onStop() {
        super.onStop();

        if (playlistExpandable && !Podcast_1620301628_e2414b18ca_PlaylistManager.isSaving(this)) {
            savePlaylist();
        }

        if (cacheUpdateTask != null) {
            cacheUpdateTask.cancel(true);
            cacheUpdateTask = null;
        }

        if (audioServiceConnected || audioServiceBinding) {
            unbindService(audioConnection);
            audioServiceConnected = false;
            audioServiceBinding = false;
        }

        EpisodeListAdapter adapter = (EpisodeListAdapter) recyclerView.getAdapter();
        if (adapter != null) {
            adapter.setCache(null);
        }

        AudioCacheService.requestSave(this, cacheService);
        if (cacheServiceBound || cacheServiceBinding) {
            unbindService(cacheConnection);
            cacheServiceBound = false;
            cacheServiceBinding = false;
            cacheService = null;
        }

        if (cacheServiceReceiver != null) {
            broadcastManager.unregisterReceiver(cacheServiceReceiver);
            cacheServiceReceiver = null;
        }

        if (audioServiceReceiver != null) {
            broadcastManager.unregisterReceiver(audioServiceReceiver);
            audioServiceReceiver = null;
        }

        if (ringtoneReceiver != null) {
            broadcastManager.unregisterReceiver(ringtoneReceiver);
            ringtoneReceiver = null;
        }

        if (playlistManagerReceiver != null) {
            broadcastManager.unregisterReceiver(playlistManagerReceiver);
            playlistManagerReceiver = null;
        }

        titleView = null;
        seekBar = null;

        // Collapses the refresh progress and clears progressWhenReady, so a menu rebuilt later
        // does not show progress for a request that no longer has a receiver.
        hideRefreshProgress();
    }

    @Override
    public void onDestroy() {
        // Any running fetch is cancelled, and the item and service references are dropped before
        // the base class finishes destruction.
        if (trackInfoTask != null) {
            trackInfoTask.cancel(true);
            trackInfoTask = null;
        }
        trackInfoItem = null;
        audioService = null;

        super.onDestroy();
    }

    @Override
    public void onStart() {
        super.onStart();

        // Reads the player type preference. The intents built on this screen pass player type 2 in
        // their extras.
        playerType = PodcastPreferences.getPlayerType(this);

        if (!audioServiceConnected && !audioServiceBinding) {
            // The binding flag is set before bindService, so a second onStart before the
            // connection arrives does not bind twice.
            audioServiceBinding = true;
            Intent audioServiceIntent = new Intent("com.LanmeRo.Best.audio.action.START", null, this, AudioService.class);
            audioServiceIntent.putExtra("com.LanmeRo.Best.extra.PLAYER_TYPE", 2);
            bindService(audioServiceIntent, audioConnection, Context.BIND_AUTO_CREATE);
        }

        if (!cacheServiceBound && !cacheServiceBinding) {
            cacheServiceBinding = true;
            // The cache service is started as well as bound, so it keeps running after onStop
            // unbinds. BIND_IMPORTANT raises its priority while bound.
            Intent cacheServiceIntent = new Intent("com.LanmeRo.Best.AudioCache.action.START", null, getApplicationContext(), AudioCacheService.class);
            startService(cacheServiceIntent);
            bindService(cacheServiceIntent, cacheConnection, Context.BIND_AUTO_CREATE | Context.BIND_IMPORTANT);
        } else if (cacheServiceBound) {
            if (cacheService != null) {
                cacheService.setCurrentFile("audio_cache.dat");
                cacheService.preload("Podcast_1620301628_e2414b18ca_cache.dat");
            }
        }

        // Each receiver is created and registered only while its field is null. This pairs every
        // registration with one unregister in onStop.
        if (cacheServiceReceiver == null) {
            IntentFilter filter = new IntentFilter("com.LanmeRo.Best.AudioCache.broadcast.DOWNLOADED");
            filter.addAction("com.LanmeRo.Best.AudioCache.broadcast.STATUS_CHANGE");
            filter.addAction("com.LanmeRo.Best.AudioCache.broadcast.ALREADY_IN_CACHE");
            filter.addAction("com.LanmeRo.Best.AudioCache.broadcast.DELETED");
            filter.addAction("com.LanmeRo.Best.AudioCache.broadcast.LOADED");
            filter.addAction("com.LanmeRo.Best.AudioCache.broadcast.CANCELLED");
            filter.addAction("com.LanmeRo.Best.AudioCache.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            cacheServiceReceiver = new AudioCacheServiceReceiver();
            if (cacheServiceReceiver != null) {
                broadcastManager.registerReceiver(cacheServiceReceiver, filter);
            }
        }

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

        if (ringtoneReceiver == null) {
            IntentFilter filter = new IntentFilter("com.LanmeRo.Best.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.LanmeRo.Best.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            ringtoneReceiver = new SetRingtoneReceiver();
            if (ringtoneReceiver != null) {
                broadcastManager.registerReceiver(ringtoneReceiver, filter);
            }
        }

        if (playlistManagerReceiver == null) {
            IntentFilter filter = new IntentFilter("com.LanmeRo.Best.Podcast_1620301628_e2414b18ca.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.LanmeRo.Best.Podcast_1620301628_e2414b18ca.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.LanmeRo.Best.Podcast_1620301628_e2414b18ca.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.LanmeRo.Best.Podcast_1620301628_e2414b18ca.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.LanmeRo.Best.Podcast_1620301628_e2414b18ca.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistManagerReceiver = new PlaylistManagerReceiver();
            if (playlistManagerReceiver != null) {
                broadcastManager.registerReceiver(playlistManagerReceiver, filter);
            }
        }
    }

    // Sets the playlist's current index first, then looks the item up through the adapter, so
    // nothing plays when there is no adapter. The stored cache progress is passed as SEEK_TO
    // whenever it is 0 or more. Example: a saved progress of 42000 starts the track at 42000.
    private void playTrack(int index) {
        if (playlist != null) {
            playlist.setCurrentIndex(index);
        }

        AudioItem item = null;
        EpisodeListAdapter adapter = (EpisodeListAdapter) recyclerView.getAdapter();
        if (adapter != null) {
            item = adapter.getItem(index);
        }

        if (item != null && audioService != null) {
            audioService.setPlaylist(playlist);
            audioService.playerType = 2;
            audioService.setActive(true);
            Intent playIntent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
            playIntent.putExtra("com.LanmeRo.Best.extra.TRACK_INDEX", index);
            if (cacheService != null) {
                String uri = item.uri;
                int startPosition = cacheService.getProgress(uri);
                if (startPosition >= 0) {
                    playIntent.putExtra("com.LanmeRo.Best.extra.SEEK_TO", startPosition);
                }
            }
            startService(playIntent);

            // The title view is dropped so the next status message looks it up again.
            titleView = null;
            // If the service is not connected, the same play intent is also used to bind, and
            // onServiceConnected then syncs the playlist.
            if (!audioServiceConnected) {
                audioServiceBinding = true;
                bindService(playIntent, audioConnection, Context.BIND_AUTO_CREATE);
            }
        }
    }

    private static boolean isExternalStorageMounted() {
        return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
    }

    // A missing TelephonyManager counts as having telephony. Only PHONE_TYPE_NONE, as on
    // Wi-Fi-only devices, returns false.
    private boolean hasTelephony() {
        TelephonyManager telephony = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        return (telephony == null || telephony.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE);
    }

    // Checks run in order: external storage mounted, a playlist, a valid index, not a live stream,
    // and telephony for the ringtone type. Each failure shows its own toast. On success
    // SetRingtoneService receives the item, the playlist folder and the type.
    private void setRingtone(int itemIndex, int ringtoneType) {
        if (isExternalStorageMounted()) {
            if (playlist != null) {
                AudioItem audioItem = null;
                if (playlist.isValidIndex(itemIndex)) {
                    audioItem = playlist.getItem(itemIndex);
                }
                if (audioItem != null) {
                    if (audioItem.type.isLiveStream()) {
                        String ringtoneTypeName = getRingtoneTypeName(ringtoneType);
                        Toast.makeText(this, getString(R.string.unable_to_set_live_stream, ringtoneTypeName), Toast.LENGTH_LONG).show();
                    } else {
                        if (!hasTelephony() && ringtoneType == RingtoneManager.TYPE_RINGTONE) {
                            Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                        } else {
                            Intent intent = new Intent(this, SetRingtoneService.class);
                            intent.putExtra("com.LanmeRo.Best.SetRingtoneService.AUDIO_ITEM", audioItem);
                            intent.putExtra("com.LanmeRo.Best.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                            intent.putExtra("com.LanmeRo.Best.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
                            startService(intent);
                        }
                    }
                } else {
                    Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                }
            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        } else {
            String ringtoneTypeName = getRingtoneTypeName(ringtoneType);
            Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, ringtoneTypeName), Toast.LENGTH_LONG).show();
        }
    }

    private boolean canWriteSettings() {
        // Before API 23 (Marshmallow) this permission is granted at install time, so the check
        // passes.
        return (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M
                ? Settings.System.canWrite(this) : true);
    }

    // Shows refresh progress by expanding the refresh item's action view. If the item does not
    // exist yet, it records the request so onCreateOptionsMenu can show it later.
    private void showRefreshProgress() {
        boolean startWhenReady;
        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.expandActionView(refreshMenuItem);
            startWhenReady = false;
        } else {
            // the menu is not ready yet; remember to show progress once it is
            startWhenReady = true;
        }
        progressWhenReady = startWhenReady;
    }

    private void hideRefreshProgress() {
        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.collapseActionView(refreshMenuItem);
        }
        progressWhenReady = false;
    }

    // Maps the RingtoneManager type to its display label for toasts. Any type other than ringtone,
    // notification or alarm throws IllegalArgumentException.
    private String getRingtoneTypeName(int ringtoneType) {
        int typeNameId;
        switch (ringtoneType) {
            case RingtoneManager.TYPE_RINGTONE:
                typeNameId = R.string.ringtone;
                break;
            case RingtoneManager.TYPE_NOTIFICATION:
                typeNameId = R.string.notification_sound;
                break;
            case RingtoneManager.TYPE_ALARM:
                typeNameId = R.string.alarm_sound;
                break;
            default:
                throw new IllegalArgumentException("Invalid type: " + ringtoneType);
        }
        String ringtoneTypeName = getString(typeNameId);
        return ringtoneTypeName ;
    }

    // Applies the mode to both the service and the playlist, then stores its enum name under
    // REPEAT_MODE in a private preferences file using commit, which writes synchronously. A toast
    // appears only for a non-empty message.
    private void setRepeatMode(Playlist.RepeatMode repeatMode, String toastMessage) {
        if (audioService != null) {
            audioService.setRepeatMode(repeatMode);
        }
        if (playlist != null) {
            playlist.repeatMode = repeatMode;
        }
        SharedPreferences prefs = getSharedPreferences("com.LanmeRo.Best.SoundBoardActivity", Context.MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("REPEAT_MODE", repeatMode.name());
                editor.commit();
            }
        }
        if (toastMessage != null && toastMessage.length() > 0) {
            if (toast == null) {
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }
            if (toast != null) {
                toast.setText(toastMessage);
                toast.show();
            }
        }
    }

    // Stores the text so it can be saved in the instance state, and shows it in the title view,
    // looking the view up when it is not cached.
    private void setStatusText(String text) {
        statusText = text;
        if (titleView == null) {
            titleView = (TextView) findViewById(R.id.track_title);
        }
        if (titleView != null) {
            titleView.setText(text);
        }
    }

    // Stores the first fully visible row, using 0 when none is, together with the playlist's
    // playback state name and current index, in this activity's private preferences.
    private void saveScrollPosition() {
        if (layoutManager != null) {
            int index = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (index == RecyclerView.NO_POSITION) {
                index = 0;
            }
            SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
            if (prefs != null) {
                SharedPreferences.Editor editor = prefs.edit();
                if (editor != null) {
                    editor.putInt("listIndex", index);
                    if (playlist != null) {
                        editor.putString("playerState", playlist.playbackState.name());
                        editor.putInt("currentTrack", playlist.getCurrentIndex());
                    }
                    editor.commit();
                }
            }
        }
    }

    // Scrolls to the stored row, or to 0 when nothing was stored yet.
    private void restoreScrollPosition() {
        SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
        if (prefs != null) {
            int index = prefs.getInt("listIndex", 0);
            if (layoutManager != null) {
                layoutManager.scrollToPosition(index);
            }
        }
    }

    // Fire-and-forget: the manager answers with a PLAYLIST_LOADED or PLAYLIST_NOT_LOADED
    // broadcast, and PlaylistManagerReceiver acts on either.
    private void loadPlaylist(long maxAge) {
        Intent loadIntent = new Intent("com.LanmeRo.Best.Podcast_1620301628_e2414b18ca.PlaylistManager.action.LOAD", null, this,
                Podcast_1620301628_e2414b18ca_PlaylistManager.class);
        loadIntent.putExtra("com.LanmeRo.Best.PlaylistManager.extra.FILENAME", "Podcast_1620301628_e2414b18ca_playlist.json");
        loadIntent.putExtra("com.LanmeRo.Best.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAge);
        startService(loadIntent);
    }

    // The intent carries only the file name, so the playlist is placed in the manager's static
    // slot before the service starts.
    private void savePlaylist() {
        Intent saveIntent = new Intent("com.LanmeRo.Best.Podcast_1620301628_e2414b18ca.PlaylistManager.action.SAVE", null, this,
                Podcast_1620301628_e2414b18ca_PlaylistManager.class);
        saveIntent.putExtra("com.LanmeRo.Best.PlaylistManager.extra.FILENAME", "Podcast_1620301628_e2414b18ca_playlist.json");
        Podcast_1620301628_e2414b18ca_PlaylistManager.setCurrentPlaylist(playlist);
        startService(saveIntent);
    }

    // Builds an empty playlist with the same key and settings used in onCreate and hands it to the
    // manager with the four resource array ids. The expanded result is also saved to the JSON
    // file, and progress shows until PLAYLIST_EXPANDED or an ERROR_EXPANDING status hides it.
    private void expandPlaylist() {
        Intent expandIntent = new Intent("com.LanmeRo.Best.Podcast_1620301628_e2414b18ca.PlaylistManager.action.EXPAND", null, getApplicationContext(),
                Podcast_1620301628_e2414b18ca_PlaylistManager.class);

        Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
        builder.key = "Podcast_1620301628_e2414b18ca/podcast_playlist_11";
        builder.expandMode = Playlist.ExpandMode.MANUAL;
        builder.shuffleMode = getPlaybackOrder();
        builder.repeatMode = Playlist.RepeatMode.OFF;
        builder.itemClassName = "com.LanmeRo.Best.Podcast_1620301628_e2414b18ca_Episode";

        Podcast_1620301628_e2414b18ca_PlaylistManager.setCurrentPlaylist(builder.build());
        expandIntent.putExtra("com.LanmeRo.Best.PlaylistManager.extra.FILES_RES_ID", R.array.Podcast_1620301628_e2414b18ca_track_files);
        expandIntent.putExtra("com.LanmeRo.Best.PlaylistManager.extra.TITLES_RES_ID", R.array.Podcast_1620301628_e2414b18ca_track_titles);
        expandIntent.putExtra("com.LanmeRo.Best.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Podcast_1620301628_e2414b18ca_track_descriptions);
        expandIntent.putExtra("com.LanmeRo.Best.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Podcast_1620301628_e2414b18ca_track_types);
        expandIntent.putExtra("com.LanmeRo.Best.PlaylistManager.extra.FILENAME", "Podcast_1620301628_e2414b18ca_playlist.json");
        expandIntent.putExtra("com.LanmeRo.Best.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(expandIntent);

        showRefreshProgress();
    }

    // The adapter is created on first use and updated afterwards, then the saved scroll position
    // is restored. Auto-play is handled here only when both playlist and service exist; otherwise
    // the request waits for onServiceConnected.
    private void updateAdapter() {
        if (recyclerView != null) {
            if (recyclerView.getAdapter() == null) {
                recyclerView.setAdapter(new EpisodeListAdapter(this, this, this,
                        playlist, cacheService, R.layout.podcast_list_row_podcast_1620301628_e2414b18ca));
            } else {
                EpisodeListAdapter adapter = (EpisodeListAdapter) recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.setPlaylist(playlist);
                    if (cacheService != null) {
                        adapter.setCache(cacheService);
                    }
                }
            }
            restoreScrollPosition();

            if (playlist != null && audioService != null) {
                if (autoPlayTrack >= 0) {
                    boolean samePlaylist = playlist.isSameAs(audioService.getPlaylist());
                    // Because && binds tighter than ||, the track plays if the service is active,
                    // or if it is paused on a different playlist. Example: a paused service on
                    // this same playlist that is not active leaves the request unplayed but still
                    // clears it.
                    if (audioService.isActive() || audioService.isPaused() && !samePlaylist) {
                        playTrack(autoPlayTrack);
                    }
                    autoPlayTrack = -1;
                } else if (autoPlayPending) {
                    boolean samePlaylist = playlist.isSameAs(audioService.getPlaylist());
                    if (audioService.isActive() || audioService.isPaused() && !samePlaylist) {
                        playTrack(0);
                    }
                } else {
                    // With no auto-play request pending there is nothing to clear, so the method
                    // ends here.
                    return;
                }
                autoPlayPending = false;
            }
        }
    }

    // Hands a newly loaded playlist to the audio service, keeping the service's current track and state.
    private void syncServicePlaylist(Playlist newPlaylist) {
        if (audioService != null && newPlaylist != null) {
            Playlist servicePlaylist = audioService.getPlaylist();
            if (servicePlaylist != null) {
                Playlist.prepare();
                // When the service already holds this exact object, only the playback state is
                // copied below.
                if (servicePlaylist != newPlaylist) {
                    // An equal-looking but different playlist is never pushed to the service. The
                    // method returns before setPlaylist.
                    if (!servicePlaylist.isSameAs(newPlaylist)) {
                        return;
                    }
                    int serviceIndex = servicePlaylist.getCurrentIndex();
                    // If the service's index is invalid or points at a different track than the one
                    // playing, the playing item is looked up in the new playlist. The lookup goes
                    // by item first, then by uri. If neither matches, the new playlist keeps its
                    // own index.
                    if (!servicePlaylist.isValidIndex(serviceIndex)
                            || !AudioItem.areSame(servicePlaylist.getItem(serviceIndex), audioService.getCurrentItem())) {
                        AudioItem currentItem = audioService.getCurrentItem();
                        if (currentItem != null) {
                            serviceIndex = newPlaylist.indexOf(currentItem);
                            if (serviceIndex == -1) {
                                serviceIndex = newPlaylist.indexOfUri(currentItem.uri);
                            }
                        } else {
                            serviceIndex = -1;
                        }
                    }
                    if (newPlaylist.isValidIndex(serviceIndex)) {
                        newPlaylist.setCurrentIndex(serviceIndex);
                    }
                }
                // The new playlist takes the service's current state, so its rows show the right
                // playing or paused marker.
                newPlaylist.playbackState = audioService.getState();
            }
            // A service that had no playlist also receives this one, marked with player type 2.
            audioService.setPlaylist(newPlaylist);
            audioService.playerType = 2;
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

    // Refreshes the rows on status changes. It toasts when a deleted uri belongs to this playlist,
    // and reruns the sync task when either of this screen's two cache files finishes loading.
    // Cache error messages are shown as toasts when non-empty.
    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.LanmeRo.Best.AudioCache.broadcast.STATUS_CHANGE".equals(action)) {
                RecyclerView.Adapter recyclerAdapter = recyclerView.getAdapter();
                if (recyclerAdapter != null) {
                    recyclerAdapter.notifyDataSetChanged();
                }
            } else if ("com.LanmeRo.Best.AudioCache.broadcast.DOWNLOADED".equals(action)
                    || "com.LanmeRo.Best.AudioCache.broadcast.ALREADY_IN_CACHE".equals(action)) {
                String fromUri = intent.getStringExtra("com.LanmeRo.Best.extra.FROM_URI");
                if (fromUri != null && fromUri.length() > 0) {
                    if (playlist != null && playlist.indexOfUri(fromUri) != -1) {
                    }
                }
            } else if ("com.LanmeRo.Best.AudioCache.broadcast.DELETED".equals(action)) {
                String fromUri = intent.getStringExtra("com.LanmeRo.Best.extra.FROM_URI");
                if (fromUri != null && fromUri.length() > 0) {
                    if (playlist != null && playlist.indexOfUri(fromUri) != -1) {
                        Toast.makeText(Podcast_1620301628_e2414b18ca.this, R.string.downloaded_file_deleted,
                                Toast.LENGTH_LONG).show();
                    }
                }
            } else if ("com.LanmeRo.Best.AudioCache.broadcast.LOADED".equals(action)) {
                String filename = intent.getStringExtra("com.LanmeRo.Best.extra.FILENAME");
                if (filename != null &&
                        (filename.equals("audio_cache.dat") || filename.equals("Podcast_1620301628_e2414b18ca_cache.dat"))) {
                    // A freshly loaded cache file can change every row's state, so the sync task
                    // restarts and the list redraws.
                    if (cacheUpdateTask != null) {
                        cacheUpdateTask.cancel(true);
                    }
                    cacheUpdateTask = new Podcast_1620301628_e2414b18ca.CacheSyncTask();
                    if (cacheUpdateTask != null) {
                        cacheUpdateTask.execute();
                    }
                    RecyclerView.Adapter recyclerAdapter = recyclerView.getAdapter();
                    if (recyclerAdapter != null) {
                        recyclerAdapter.notifyDataSetChanged();
                    }
                }
            } else if ("com.LanmeRo.Best.AudioCache.broadcast.CANCELLED".equals(action)) {
            } else if ("com.LanmeRo.Best.AudioCache.broadcast.ERROR".equals(action)) {
                String errorMessage = intent.getStringExtra("com.LanmeRo.Best.extra.ERROR_MESSAGE");
                if (errorMessage != null && errorMessage.length() > 0) {
                    Toast.makeText(Podcast_1620301628_e2414b18ca.this, errorMessage, Toast.LENGTH_LONG).show();
                }
            }
        }
    }

    // Handles playback broadcasts only while the service plays this playlist. Position updates
    // move the seek bar and the time label, state changes redraw the rows, and errors become the
    // status text.
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (!isPlayingPlaylist()) {
                return;
            }
            if ("com.LanmeRo.Best.broadcast.POSITION_CHANGED".equals(action)) {
                if (seekBar != null) {
                    // A missing position extra reads as 0.
                    int position = intent.getIntExtra("com.LanmeRo.Best.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(position);
                    if (currentTimeView == null) {
                        currentTimeView = (TextView) findViewById(R.id.time_current);
                    }
                    if (currentTimeView != null) {
                        currentTimeView.setText(TimeFormatter.formatTime(position));
                    }
                }
            } else if ("com.LanmeRo.Best.broadcast.STATE_CHANGED".equals(action)) {
                intent.getStringExtra("com.LanmeRo.Best.extra.STATE");
                intent.getIntExtra("com.LanmeRo.Best.extra.PLAYER_TYPE", 0);
                RecyclerView.Adapter recyclerAdapter = recyclerView.getAdapter();
                if (recyclerAdapter != null) {
                    recyclerAdapter.notifyDataSetChanged();
                }
            } else if ("com.LanmeRo.Best.broadcast.TRACK_CHANGED".equals(action)) {
            } else if ("com.LanmeRo.Best.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
            } else if ("com.LanmeRo.Best.broadcast.ERROR".equals(action)) {
                String message = intent.getStringExtra("com.LanmeRo.Best.extra.ERROR_MESSAGE");
                if (message != null) {
                    setStatusText(message);
                }
            }
        }
    }

    // Reacts to the playlist manager. LOADED and EXPANDED replace the playlist, NOT_LOADED starts
    // an expand, and an ERROR_EXPANDING status hides the refresh progress.
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @SuppressWarnings("deprecation")
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.LanmeRo.Best.Podcast_1620301628_e2414b18ca.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // Computed before the playlist field is replaced, so it compares the service
                // against the old playlist. It is also true when the service holds no playlist.
                boolean isPlayingPlaylist = (audioService != null && (audioService.getPlaylist() == null
                        || audioService.getPlaylist().isSameAs(playlist)));
                Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
                Playlist.ShuffleMode shuffleMode = getPlaybackOrder();
                Playlist loadedPlaylist = Podcast_1620301628_e2414b18ca_PlaylistManager.getCurrentPlaylist();
                if (loadedPlaylist != null) {
                    playlist = loadedPlaylist;
                    // Every loaded playlist is reset to repeat OFF and given the playback order,
                    // whatever the file held.
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    syncServicePlaylist(playlist);
                    updateAdapter();
                    // The loaded playlist is written back at once through the manager.
                    savePlaylist();
                    if (isPlayingPlaylist) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 2;
                    }
                    supportInvalidateOptionsMenu();
                }
            } else if ("com.LanmeRo.Best.Podcast_1620301628_e2414b18ca.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                expandPlaylist();
            } else if ("com.LanmeRo.Best.Podcast_1620301628_e2414b18ca.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                boolean isPlayingPlaylist = (audioService != null && (audioService.getPlaylist() == null
                        || audioService.getPlaylist().isSameAs(playlist)));
                Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
                Playlist.ShuffleMode shuffleMode = getPlaybackOrder();
                // The expand request already asked the manager to save, so this path does not call
                // savePlaylist.
                Playlist expandedPlaylist = Podcast_1620301628_e2414b18ca_PlaylistManager.getCurrentPlaylist();
                if (expandedPlaylist != null) {
                    playlist = expandedPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    syncServicePlaylist(playlist);
                    updateAdapter();
                    if (isPlayingPlaylist) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 2;
                    }
                    supportInvalidateOptionsMenu();
                }
                // Progress is hidden even when no expanded playlist was available.
                hideRefreshProgress();
            } else if ("com.LanmeRo.Best.Podcast_1620301628_e2414b18ca.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
            } else if ("com.LanmeRo.Best.Podcast_1620301628_e2414b18ca.PlaylistManager.broadcast.ERROR".equals(action)) {
                String stringStatus = intent.getStringExtra("com.LanmeRo.Best.PlaylistManager.extra.STATUS");
                if (stringStatus != null) {
                    // valueOf throws IllegalArgumentException for a name that is not a
                    // PlaylistStatus constant.
                    PlaylistStatus status = PlaylistStatus.valueOf(stringStatus);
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

    // Reconciles each playlist item's cache entry with the files on disk and, when the audio
    // service is present, with what it is playing. It returns whether anything changed, and
    // onPostExecute redraws the rows only in that case.
    final class CacheSyncTask extends AsyncTask {
        public CacheSyncTask() {
        }

        @Override
        protected final Object doInBackground(Object[] params) {
            // A local copy keeps the loop on one service even if onStop sets the field to null on
            // the UI thread during the run.
            final AudioCacheService cacheService = Podcast_1620301628_e2414b18ca.this.cacheService;
            boolean changed = false;
            if (playlist != null && cacheService != null) {
                // Storage and download availability are read once per run, not per item.
                boolean storageAvailable = StorageUtils.isExternalStorageAvailable();
                boolean downloadsAllowed = StorageUtils.canDownload();
                if (audioService == null) {
                    int length = playlist.size();

                    // The loop checks isCancelled on every step, so cancel(true) stops it between
                    // items.
                    for (int i = 0; i < length && !isCancelled(); ++i) {
                        AudioItem audioItem = playlist.getItem(i);
                        if (audioItem != null) {
                            String uri = audioItem.uri;
                            if (cacheService.isCached(uri)) {
                                CacheItem cacheItem = cacheService.getCacheItem(uri);
                                // A retained entry whose file is missing, or whose storage is
                                // unavailable, loses its retained flag. A DOWNLOADED entry that is
                                // not retained becomes retained when its file exists and goes back
                                // to NONE when it does not.
                                if (cacheItem.retained) {
                                    boolean downloaded;
                                    if (storageAvailable && cacheService != null) {
                                        String fileName = cacheItem.fileName;
                                        downloaded = fileName != null && fileName.length() > 0
                                                && new File(cacheService.getFilePath(fileName)).exists();
                                    } else {
                                        downloaded = false;
                                    }
                                    if (!downloaded) {
                                        cacheService.setRetained(uri, false);
                                        changed = true;
                                    }
                                } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                    boolean downloaded;
                                    if (storageAvailable && cacheService != null) {
                                        String fileName = cacheItem.fileName;
                                        downloaded = fileName != null && fileName.length() > 0
                                                && new File(cacheService.getFilePath(fileName)).exists();
                                    } else {
                                        downloaded = false;
                                    }
                                    if (downloaded) {
                                        cacheService.setRetained(uri, true);
                                    } else {
                                        cacheService.setStatus(uri, CacheItem.CacheState.NONE);
                                    }
                                    changed = true;
                                }
                            }
                        }
                    }
                } else {
                    boolean isSelectedPlaylist = playlist.isSameAs(audioService.getPlaylist());
                    // The service's current item is used only when the service plays this
                    // playlist; otherwise each row is compared against AudioItem.empty().
                    AudioItem selectedItem = isSelectedPlaylist ? audioService.getCurrentItem() : AudioItem.empty();

                    int length = playlist.size();

                    for (int i = 0; i < length && !isCancelled(); ++i) {
                        AudioItem audioItem = playlist.getItem(i);
                        if (audioItem != null) {
                            String uri = audioItem.uri;
                            boolean isSelectedItem = audioItem.isSameAs(selectedItem);

                            if (cacheService.isCached(uri)) {
                                CacheItem cacheItem = cacheService.getCacheItem(uri);
                                if (cacheItem.retained) {
                                    boolean downloaded;
                                    if (storageAvailable && cacheService != null) {
                                        String fileName = cacheItem.fileName;
                                        downloaded = fileName != null && fileName.length() > 0
                                                && new File(cacheService.getFilePath(fileName)).exists();
                                    } else {
                                        downloaded = false;
                                    }
                                    if (!downloaded) {
                                        cacheService.setRetained(uri, false);
                                        changed = true;
                                    }
                                } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                    boolean downloaded;
                                    if (storageAvailable && cacheService != null) {
                                        String fileName = cacheItem.fileName;
                                        downloaded = fileName != null && fileName.length() > 0
                                                && new File(cacheService.getFilePath(fileName)).exists();
                                    } else {
                                        downloaded = false;
                                    }
                                    if (downloaded) {
                                        cacheService.setRetained(uri, true);
                                    } else {
                                        cacheService.setStatus(uri, CacheItem.CacheState.NONE);
                                    }
                                    changed = true;
                                }

                                CacheItem.CacheState cacheState = cacheItem.state;

                                // Queued remote, non-live items start downloading once downloads
                                // are allowed. PLAYING or STREAMING marks on any row other than
                                // the service's current item are reset to STOPPED.
                                if (downloadsAllowed && cacheState == CacheItem.CacheState.QUEUED) {
                                    if (audioItem.isRemote()
                                            && !audioItem.type.isLiveStream()) {
                                        cacheService.startDownload(audioItem.uri, false);
                                    }
                                } else if ((cacheState == CacheItem.CacheState.PLAYING
                                        || cacheState == CacheItem.CacheState.STREAMING)
                                        && !(isSelectedPlaylist && isSelectedItem)) {
                                    cacheService.setStatus(uri, CacheItem.CacheState.STOPPED);
                                    changed = true;
                                }
                            }

                            // The current item mirrors the service: STREAMING or PLAYING while
                            // playing, PAUSED while paused. A stopped service leaves its status
                            // unchanged.
                            if (isSelectedPlaylist && isSelectedItem) {
                                if (audioService.isPlaying()) {
                                    if (audioService.isStreaming()) {
                                        cacheService.setStatus(uri, CacheItem.CacheState.STREAMING);
                                    } else {
                                        cacheService.setStatus(uri, CacheItem.CacheState.PLAYING);
                                    }
                                    changed = true;
                                } else if (audioService.isPaused()) {
                                    cacheService.setStatus(uri, CacheItem.CacheState.PAUSED);
                                    changed = true;
                                }
                            }
                        }
                    }
                }
            } else if (playlist != null) {
                if (cacheService != null) {
                }
            }
            return changed;
        }

        @Override
        protected final void onCancelled() {
        }

        @Override
        protected final void onPostExecute(Object result) {
            // The raw AsyncTask hands back the boxed Boolean from doInBackground. The list redraws
            // only when it is true and the task was not cancelled.
            Boolean changedResult = (Boolean) result;
            if (!isCancelled() && changedResult && recyclerView != null) {
                RecyclerView.Adapter listAdapter = recyclerView.getAdapter();
                if (listAdapter != null) {
                    listAdapter.notifyDataSetChanged();
                }
            }
        }
    }
}

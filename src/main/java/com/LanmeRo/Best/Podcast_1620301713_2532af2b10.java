/*
 * Shows a podcast episode list in a RecyclerView and drives playback through a bound AudioService,
 * while a bound AudioCacheService supplies download and cache state for each row. The playlist is
 * either built at once from resource arrays or, when those arrays allow expanding, loaded or
 * expanded by the playlist manager service, whose results come back as local broadcasts that swap
 * in the new playlist, sync it into the audio service and refresh the adapter. onStart binds both
 * services and registers four local receivers, and onStop saves, unbinds and unregisters them, so
 * service fields and broadcast handling are live only between those two calls. Track info goes
 * through two managed dialogs and background info tasks, and setting a sound goes through
 * permission requests that share the pendingRequestCode and pendingItemIndex pair.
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
 * Class that implements the activity interface for Podcast.
 * This class can be used to display the music and podcast list.
 */

public class Podcast_1620301713_2532af2b10 extends AndromoActivity implements View.OnClickListener,
        EpisodeListAdapter.TrackClickListener, EpisodeListAdapter.ContextMenuListener {

    // Context menu groups
    private static final int CONTEXT_RINGTONE_ID = 1;
    private static final int CONTEXT_NOTIFICATION_ID = 2;
    private static final int CONTEXT_ALARM_ID = 3;
    private static final int CONTEXT_SHARE_ID = 4;
    private static final int CONTEXT_SHOW_TRACK_INFO_ID = 6;
    /**
     * Each context menu item carries the track index as its item id and one of these values as its
     * group id, so onContextItemSelected switches on the group to pick the action and reads the
     * item id to pick the track.
     */
    private static final int CONTEXT_DOWNLOAD_AND_PLAY_ID = 11;
    private static final int CONTEXT_DOWNLOAD_ID = 12;
    private static final int CONTEXT_CANCEL_DOWNLOAD_ID = 13;
    private static final int CONTEXT_STREAM_ID = 14;
    private static final int CONTEXT_PLAY_ID = 15;
    private static final int CONTEXT_PAUSE_ID = 16;
    private static final int CONTEXT_STOP_ID = 17;
    private static final int CONTEXT_REWIND_ID = 18;
    private static final int CONTEXT_DELETE_ID = 19;

    // Dialogs
    private static final int DIALOG_LISTENING_TO_TRACK_INFO = 2;
    /**
     * The progress dialog shown while info is fetched; its onPrepareDialog starts the lookup task,
     * and the task's callback removes it and shows DIALOG_LISTENING_TO_TRACK_INFO with the
     * gathered fields.
     */
    private static final int DIALOG_GETTING_TRACK_INFO = 3;

    // Sound types, also used as permission request codes
    private static final int SOUND_TYPE_RINGTONE = 1;
    /**
     * The SET_*_PERMISSION constants near the end equal these values, so a permission result with
     * request code 1, 2 or 3 tells onRequestPermissionsResult which kind of sound to set.
     */
    private static final int SOUND_TYPE_NOTIFICATION = 2;
    private static final int SOUND_TYPE_ALARM = 3;

    // Ringtone types passed to the set ringtone service
    private static final int RINGTONE_TYPE_RINGTONE = 1;
    /**
     * These are the values SetRingtoneService and getSoundName accept; they differ from the sound
     * types for alarms (3 versus 4), so every path converts a sound type with a switch before
     * calling setSound.
     */
    private static final int RINGTONE_TYPE_NOTIFICATION = 2;
    private static final int RINGTONE_TYPE_ALARM = 4;

    /**
     * Static, so it is shared by every instance of this activity; when false, populateContextMenu
     * leaves out the download and download-and-play items but still offers cancel, stream and
     * playback items.
     */
    private static boolean downloadMenuEnabled = true;

    /**
     * Static helper that isParentReachable asks whether the parent screen can be reached with the
     * "material" argument.
     */
    private static AndromoActivity.ActivityHelper navigationHelper = new AndromoActivity.ActivityHelper();

    // The playlist that we're managing -- a list of audio sources, with the current source index
    private Playlist playlist;

    // The recycler view
    protected RecyclerView recyclerView;

    // Layout manager for the recycler view
    protected LinearLayoutManager layoutManager;

    // Our bound service connection
    private AudioService audioService;
    /**
     * serviceBinding is set between bindService and onServiceConnected so onStart does not bind
     * twice; onStop unbinds when either flag is set, which also covers a bind that has not
     * connected yet.
     */
    private boolean serviceBinding;
    private boolean serviceBound;

    // Our bound audio cache service connection
    private AudioCacheService audioCacheService;
    private boolean cacheServiceBinding;
    private boolean cacheServiceBound;
    /**
     * Only cleared when the cache service disconnects.
     */
    private CacheSnapshot nowPlayingState;

    // Our broadcast receivers
    private AudioCacheServiceReceiver cacheReceiver;
    private AudioServiceReceiver audioServiceReceiver;
    private SetRingtoneReceiver ringtoneReceiver;
    private PlaylistManagerReceiver playlistReceiver;

    // The broadcast manager
    private LocalBroadcastManager localBroadcastManager;

    // Progress views
    private SeekBar seekBar;
    private TextView titleView;
    private TextView currentTimeView;

    // Track info views
    private View trackInfoView;
    /**
     * The trackInfo fields hold the text shown in the track info dialog; they are filled by
     * showTrackInfo or the asset and remote info callback, written to the saved bundle and read
     * back in onCreate so onPrepareDialog can refill a recreated dialog.
     */
    int trackInfoScrollY;
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * True while the info dialog is up; its OK and cancel listeners clear it, and onPrepareDialog
     * only fills the view while it is set.
     */
    boolean showingTrackInfo;
    /**
     * The item whose info is being fetched; while it is non-null the progress dialog is in flight,
     * and it is saved as a parcelable so a recreated activity restarts the lookup.
     */
    AudioItem pendingAudioItem;
    /**
     * The running info task, kept so cancelling the progress dialog or destroying the activity can
     * cancel it.
     */
    TrackInfoTask pendingTask;
    /**
     * Volatile because the StreamInfoTask error callback writes it; isNewBad7Html compares a
     * stream url against it so a url recorded here is shown with existing info instead of being
     * fetched again.
     */
    volatile String lastBad7Html;

    // Options menu
    private MenuItem refreshMenuItem;
    private int toolbarColor;
    /**
     * -1 means the theme color has not been read yet; onCreate reads it once from ResourceHelper.
     */
    int themeColor = -1;

    // State information
    private RefreshCacheTask cacheSyncTask;
    /**
     * True when the track resource arrays describe a playlist the manager can expand; it decides
     * whether onStop saves the playlist and onRestart reloads it.
     */
    private boolean playlistExpandable;
    /**
     * Requests playback from track 0 once both the playlist and the audio service are ready; the
     * service connection and setupAdapter consume it.
     */
    private boolean autoPlayPending;
    private boolean retainingInstance;
    private String statusText;
    /**
     * Set when refresh progress is wanted before the refresh menu item exists; onCreateOptionsMenu
     * starts the progress and startRefreshProgress clears the flag once the action view is
     * expanded.
     */
    private boolean progressWhenReady;
    /**
     * Whether the options menu keeps the refresh item; removed from the menu when false.
     */
    private boolean needRefreshAction;

    // Permissions
    private int pendingRequestCode = -1;
    /**
     * Both fields stay -1 unless a sound request is waiting on a permission or the write-settings
     * screen; every outcome of that request sets them back to -1.
     */
    private int pendingItemIndex = -1;

    // Anything in here happens on first instance only.
    @Override
    public void onCreate(Bundle savedInstanceState) {
        // Builds the screen, restores saved state, and either starts the playlist manager or
        // builds a fixed playlist from resources; the audio and cache services are bound later in
        // onStart.
        super.onCreate(savedInstanceState);

        // These are used frequently -- get instances so we don't have to fetch them later
        this.localBroadcastManager = LocalBroadcastManager.getInstance(this);

        this.setToolbarTitle(R.string.Podcast_1620301713_2532af2b10_activity_title);

        // Where our track data comes from
        this.recyclerView = (RecyclerView) this.findViewById(R.id.recycler);
        // Rows never change the RecyclerView's own size, so the view can skip relayout when
        // adapter contents change.
        this.recyclerView.setHasFixedSize(true);

        // Specify a linear layout manager
        this.layoutManager = new LinearLayoutManager(this);
        this.recyclerView.setLayoutManager(layoutManager);

        // Get our theme color
        if (this.themeColor == -1) {
            this.themeColor = ResourceHelper.getThemeColor(this);
        }

        // Were we displaying or fetching track info when we were destroyed?
        boolean trackInfoPending;
        // Keys read here match those written by onSaveInstanceState; a missing key gives null,
        // false or 0, the same as a fresh start.
        if (savedInstanceState != null) {
            trackInfoPending = savedInstanceState.getBoolean("ShowingTrackInfo");
            this.showingTrackInfo = trackInfoPending;
            this.lastBad7Html = savedInstanceState.getString("LastBad7Html");
            this.pendingAudioItem = savedInstanceState.getParcelable("GettingTrackInfo");
            // A saved pending item means the progress dialog was up, so it counts as pending track
            // info and the playlist load below passes a max age of 0.
            if (this.pendingAudioItem != null) {
                trackInfoPending = true;
            }
            this.trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            this.trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            this.trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            this.trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            this.trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            this.trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            this.trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
            this.statusText = savedInstanceState.getString("StatusText");
            if (this.statusText != null) {
                // Writes the saved text back into the track title view so a status such as an
                // error survives rotation.
                this.setStatusText(this.statusText);
            }

            this.progressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            this.needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
            this.playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        } else {
            trackInfoPending = false;
        }

        // Were we sent an intent?
        Intent intent = this.getIntent();
        if (intent != null ) {
            // -1 means no track was asked for; a value of 0 or more is played once the audio
            // service connects or setupAdapter runs, and is then reset to -1.
            this.autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
            intent.getBooleanExtra("fromNotification", false);
        }
        this.autoPlayPending = false;

        // Set up our adapter...
        if (!Podcast_1620301713_2532af2b10_PlaylistManager.isLoadingOrExpanding(this)) {
            // Only decided here when the manager is idle; if it is already loading or expanding,
            // the branch below reuses the flags restored from the bundle.
            this.playlistExpandable = Playlist.isExpandable(this,
                    R.array.Podcast_1620301713_2532af2b10_track_types, R.array.Podcast_1620301713_2532af2b10_track_files);
            if (this.playlistExpandable) {

                // The playlist can be refreshed
                this.needRefreshAction = true;

                // Ask the playlist to load
                long maxAge = (!this.showingTrackInfo && !trackInfoPending) ? 86400000L : 0L;
                // 86400000 ms is 24 hours, so a playlist file saved within the last day may be
                // reused; when info is showing or pending, 0 is passed instead.
                this.startPlaylistLoad(maxAge);
            } else {
                // Create default playlist
                Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
                // The same key is used by expandPlaylist, so the fixed and the expanded playlist
                // are built with one identity.
                builder.key = "Podcast_1620301713_2532af2b10/podcast_playlist_26";
                Playlist.PlaylistBuilder tracksBuilder = builder.withResources(this,
                        R.array.Podcast_1620301713_2532af2b10_track_files,
                        R.array.Podcast_1620301713_2532af2b10_track_titles,
                        R.array.Podcast_1620301713_2532af2b10_track_descriptions,
                        R.array.Podcast_1620301713_2532af2b10_track_types);
                // A manual expand mode with repeat off and the shared shuffle mode; itemClassName
                // names the episode screen class as a string.
                tracksBuilder.expandMode = Playlist.ExpandMode.MANUAL;
                tracksBuilder.shuffleMode = this.getShuffleMode();
                tracksBuilder.repeatMode = Playlist.RepeatMode.OFF;
                tracksBuilder.itemClassName = "com.LanmeRo.Best.Podcast_1620301713_2532af2b10_Episode";
                this.playlist = tracksBuilder.build();

                // And set up the playlist for display
                this.setupAdapter();
            }
        } else {
            // On a fresh start while the manager is already busy, the expandable flags are
            // computed here because no bundle could supply them.
            if (savedInstanceState == null) {
                this.playlistExpandable = Playlist.isExpandable(this,
                        R.array.Podcast_1620301713_2532af2b10_track_types, R.array.Podcast_1620301713_2532af2b10_track_files);
                this.needRefreshAction = this.playlistExpandable;
            }
            if (Podcast_1620301713_2532af2b10_PlaylistManager.isExpanding(this)) {
                // Shows the refresh progress for an expand already running; if the menu is not
                // built yet this only sets progressWhenReady.
                this.startRefreshProgress();
            }
        }

        // Set our volume controls to stream music
        this.setVolumeControlStream(AudioManager.STREAM_MUSIC);

        // Load and show ads
        AdManager.loadBanner(this, (LinearLayout) findViewById(R.id.contentAdLayout));

        // Get the display rotation
        Display display = ((WindowManager)this.getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        if (display != null) {
            // getRotation gives one of the Surface ROTATION_* constants.
            this.displayRotation = display.getRotation();
        }
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    @Override
    public String[] getParentClassNamesArray() {
        return this.getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    @Override
    protected boolean isParentReachable() {
        // Delegates to the static helper, passing this activity and "material".
        return Podcast_1620301713_2532af2b10.navigationHelper.isReachable(this, "material");
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    @Override
    protected void setContentView() {
        this.setContentView(R.layout.audio_main);
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return this.getString(R.string.Podcast_1620301713_2532af2b10_activity_title);
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Podcast";
    }

    @Override
    protected void onToolbarSwatchReady(int backgroundColor, int bodyTextColor) {
        // -1 means no swatch color was found, so the previous toolbar color is kept.
        if (backgroundColor != -1) {
            this.toolbarColor = backgroundColor;
        }
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        // Loads the banner into the same contentAdLayout container as onCreate.
        AdManager.loadBanner(this, (LinearLayout) this.findViewById(R.id.contentAdLayout));
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    @Override
    protected Dialog onCreateDialog(int dialogId) {
        Dialog dialog;

        switch (dialogId) {

            case DIALOG_LISTENING_TO_TRACK_INFO:
                // Kept in a field so onPrepareDialog and onSaveInstanceState can reach its child
                // views after the dialog is built.
                this.trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
                dialog = (new AlertDialog.Builder(this))
                        .setCancelable(true).
                        setView(this.trackInfoView).
                        setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface di, int which) {
                                // Both OK and cancel clear the flag, so a closed dialog is not
                                // reopened by a restored bundle.
                                Podcast_1620301713_2532af2b10.this.showingTrackInfo = false;
                            }
                        }).
                        setOnCancelListener(new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface di) {
                                Podcast_1620301713_2532af2b10.this.showingTrackInfo = false;
                            }
                        }).
                        create();
                break;

            case DIALOG_GETTING_TRACK_INFO:
                final ProgressDialog progressDialog = new ProgressDialog(this);
                dialog = progressDialog;
                progressDialog.setMessage(this.getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                progressDialog.setOnCancelListener(
                        new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface di) {
                                // Cancelling the spinner cancels the running lookup and forgets
                                // the pending item; removeDialog drops the cached dialog so the
                                // next request builds a new one.
                                if (Podcast_1620301713_2532af2b10.this.pendingTask != null) {
                                    Podcast_1620301713_2532af2b10.this.pendingTask.cancel(true);
                                    Podcast_1620301713_2532af2b10.this.pendingTask = null;
                                    Podcast_1620301713_2532af2b10.this.pendingAudioItem = null;
                                    Podcast_1620301713_2532af2b10.this.removeDialog(DIALOG_GETTING_TRACK_INFO);
                                }
                            }
                        }
                );
                break;

            default:
                dialog = super.onCreateDialog(dialogId);
                break;
        }

        return dialog;
    }

    @Override
    protected void onPrepareDialog(int dialogId, Dialog dialog) {
        super.onPrepareDialog(dialogId, dialog);

        if (dialogId == DIALOG_LISTENING_TO_TRACK_INFO) {
            // Only fills the view while info is showing and the view was inflated by
            // onCreateDialog.
            if (this.showingTrackInfo && this.trackInfoView != null) {

                TextView titleTextView = (TextView) this.trackInfoView.findViewById(R.id.title_text);
                if (titleTextView != null) {
                    // An empty or null title falls back to the track_has_no_title string rather
                    // than a blank line.
                    titleTextView.setText((this.trackInfoTitle != null && this.trackInfoTitle.length() > 0)
                            ? this.trackInfoTitle : this.getString(R.string.track_has_no_title));
                }

                // Each section has a heading, a divider line and a text view; all three are shown
                // only when the value is non-empty and are set to GONE otherwise, and each lookup
                // is null-checked in case the layout lacks that view.
                View artistHeaderView = this.trackInfoView.findViewById(R.id.artist_heading);
                View artistLineView = this.trackInfoView.findViewById(R.id.artist_line);
                TextView artistTextView = (TextView) this.trackInfoView.findViewById(R.id.artist_text);
                if (this.trackInfoArtist != null && this.trackInfoArtist.length() > 0) {
                    if (artistHeaderView != null) {
                        artistHeaderView.setVisibility(View.VISIBLE);
                    }
                    if (artistLineView != null) {
                        artistLineView.setVisibility(View.VISIBLE);
                    }
                    if (artistTextView != null) {
                        artistTextView.setText(this.trackInfoArtist);
                        artistTextView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (artistHeaderView != null) {
                        artistHeaderView.setVisibility(View.GONE);
                    }
                    if (artistLineView != null) {
                        artistLineView.setVisibility(View.GONE);
                    }
                    if (artistTextView != null) {
                        artistTextView.setVisibility(View.GONE);
                    }
                }

                // Album section, same show-or-hide rule as the artist section.
                View albumHeaderView = this.trackInfoView.findViewById(R.id.album_heading);
                View albumLineView = this.trackInfoView.findViewById(R.id.album_line);
                TextView albumTextView = (TextView) this.trackInfoView.findViewById(R.id.album_text);
                if (this.trackInfoAlbum != null && this.trackInfoAlbum.length() > 0) {
                    if (albumHeaderView != null) {
                        albumHeaderView.setVisibility(View.VISIBLE);
                    }
                    if (albumLineView != null) {
                        albumLineView.setVisibility(View.VISIBLE);
                    }
                    if (albumTextView != null) {
                        albumTextView.setText(this.trackInfoAlbum);
                        albumTextView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (albumHeaderView != null) {
                        albumHeaderView.setVisibility(View.GONE);
                    }
                    if (albumLineView != null) {
                        albumLineView.setVisibility(View.GONE);
                    }
                    if (albumTextView != null) {
                        albumTextView.setVisibility(View.GONE);
                    }
                }

                // Year section, same show-or-hide rule.
                View yearHeaderView = this.trackInfoView.findViewById(R.id.year_heading);
                View yearLineView = this.trackInfoView.findViewById(R.id.year_line);
                TextView yearTextView = (TextView) this.trackInfoView.findViewById(R.id.year_text);
                if (this.trackInfoYear != null && this.trackInfoYear.length() > 0) {
                    if (yearHeaderView != null) {
                        yearHeaderView.setVisibility(View.VISIBLE);
                    }
                    if (yearLineView != null) {
                        yearLineView.setVisibility(View.VISIBLE);
                    }
                    if (yearTextView != null) {
                        yearTextView.setText(this.trackInfoYear);
                        yearTextView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (yearHeaderView != null) {
                        yearHeaderView.setVisibility(View.GONE);
                    }
                    if (yearLineView != null) {
                        yearLineView.setVisibility(View.GONE);
                    }
                    if (yearTextView != null) {
                        yearTextView.setVisibility(View.GONE);
                    }
                }

                // Stream status section, filled only by showTrackInfo for live streams and set to
                // an empty string for files.
                View shoutcastHeaderView = this.trackInfoView.findViewById(R.id.shoutcast_heading);
                View shoutcastLineView = this.trackInfoView.findViewById(R.id.shoutcast_line);
                TextView shoutcastTextView = (TextView) this.trackInfoView.findViewById(R.id.shoutcast_text);
                if (this.trackInfoShoutcast != null && this.trackInfoShoutcast.length() > 0) {
                    if (shoutcastHeaderView != null) {
                        shoutcastHeaderView.setVisibility(View.VISIBLE);
                    }
                    if (shoutcastLineView != null) {
                        shoutcastLineView.setVisibility(View.VISIBLE);
                    }
                    if (shoutcastTextView != null) {
                        shoutcastTextView.setText(this.trackInfoShoutcast);
                        shoutcastTextView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (shoutcastHeaderView != null) {
                        shoutcastHeaderView.setVisibility(View.GONE);
                    }
                    if (shoutcastLineView != null) {
                        shoutcastLineView.setVisibility(View.GONE);
                    }
                    if (shoutcastTextView != null) {
                        shoutcastTextView.setVisibility(View.GONE);
                    }
                }

                // Description section; it also restores the scroll offset because it is the
                // section that makes the content long.
                View descriptionHeaderView = this.trackInfoView.findViewById(R.id.description_heading);
                View descriptionLineView = this.trackInfoView.findViewById(R.id.description_line);
                TextView descriptionTextView = (TextView) this.trackInfoView.findViewById(R.id.description_text);
                if (this.trackInfoDescription != null && this.trackInfoDescription.length() > 0) {
                    if (descriptionHeaderView != null) {
                        descriptionHeaderView.setVisibility(View.VISIBLE);
                    }
                    if (descriptionLineView != null) {
                        descriptionLineView.setVisibility(View.VISIBLE);
                    }
                    if (descriptionTextView != null) {
                        descriptionTextView.setText(this.trackInfoDescription);
                        descriptionTextView.setVisibility(View.VISIBLE);
                        final ScrollView scrollView = (ScrollView) this.trackInfoView.findViewById(R.id.scrollview);
                        if (scrollView != null) {
                            // Posting runs the scroll after the dialog lays out its content;
                            // scrolling before layout would have no height to scroll through. The
                            // offset is 0 for newly fetched info and the saved value after
                            // rotation.
                            scrollView.post(new Runnable() {
                                 @Override
                                 public void run() {
                                     scrollView.scrollTo(0, Podcast_1620301713_2532af2b10.this.trackInfoScrollY);
                                 }
                            });
                        }
                    }
                } else {
                    if (descriptionHeaderView != null) {
                        descriptionHeaderView.setVisibility(View.GONE);
                    }
                    if (descriptionLineView != null) {
                        descriptionLineView.setVisibility(View.GONE);
                    }
                    if (descriptionTextView != null) {
                        descriptionTextView.setVisibility(View.GONE);
                    }
                }
            }

        } else if (dialogId == DIALOG_GETTING_TRACK_INFO) {

            // Copied into a final local so the anonymous callbacks below can use it after the
            // field is cleared.
            final AudioItem pendingItem = this.pendingAudioItem;

            if (pendingItem == null) {
                // With no pending item there is nothing to fetch; the cleanup is posted so it runs
                // after the current show call returns rather than inside it.
                if (this.handler != null) {
                    this.handler.post(new Runnable() {
                        @Override
                        public void run() {
                            if (Podcast_1620301713_2532af2b10.this.pendingTask != null) {
                                Podcast_1620301713_2532af2b10.this.pendingTask.cancel(true);
                                Podcast_1620301713_2532af2b10.this.pendingTask = null;
                                Podcast_1620301713_2532af2b10.this.pendingAudioItem = null;
                            }
                            Podcast_1620301713_2532af2b10.this.removeDialog(DIALOG_GETTING_TRACK_INFO);
                        }
                    });
                }
                return;
            }

            // Live streams are queried for station info with StreamInfoTask; files go to an asset
            // or remote tag reader below.
            if (pendingItem.type.isLiveStream()) {

                // A url equal to lastBad7Html is not fetched again; the item's own title and
                // description are shown with no stream status.
                if (this.isNewBad7Html(pendingItem.uri)) {
                    // This is a new bad URL, so get the html

                    this.pendingAudioItem = pendingItem;
                    StreamInfoTask.DownloadListener callbacks = new StreamInfoTask.DownloadListener() {
                        // showTrackInfo clears the pending fields and posts the dialog change to
                        // the handler.
                        public void onStationInfo(StationInfo result) {
                            Podcast_1620301713_2532af2b10.this.showTrackInfo(pendingItem, result);
                        }

                        public void onError(String url, int code) {
                            // Only codes -3 and -1 (no usable status page) mark the stream.
                            if (code == -3 || code == -1) {
                                Podcast_1620301713_2532af2b10.this.lastBad7Html = url;
                            }
                        }
                    };
                    StreamInfoTask task = new StreamInfoTask(callbacks);
                    this.pendingTask = task;
                    task.execute(pendingItem.uri);

                } else {
                    // Don't get any new info, just show existing info
                    this.showTrackInfo(pendingItem, StationInfo.empty());
                }

            } else {

                this.pendingAudioItem = pendingItem;

                // One callback serves both the asset and the remote task.
                TrackInfoCallback callbacks = new TrackInfoCallback() {
                    public void onTrackInfo(TrackInfo info) {
                        // The file's tags fill artist, album and year; null (unreadable tags)
                        // leaves them empty, as for a stream.
                        Podcast_1620301713_2532af2b10 activity = Podcast_1620301713_2532af2b10.this;
                        // The pending fields are cleared and the spinner removed before the info
                        // dialog is shown, so a later rotation does not restart the lookup.
                        activity.pendingTask = null;
                        activity.pendingAudioItem = null;
                        activity.removeDialog(DIALOG_GETTING_TRACK_INFO);
                        activity.trackInfoTitle = pendingItem.title;
                        activity.trackInfoArtist = info != null ? info.artist : "";
                        activity.trackInfoAlbum = info != null ? info.album : "";
                        activity.trackInfoYear = info != null ? info.year : "";
                        activity.trackInfoShoutcast = "";
                        activity.trackInfoDescription = pendingItem.description;
                        activity.trackInfoScrollY = 0;
                        activity.showingTrackInfo = true;
                        activity.showDialog(DIALOG_LISTENING_TO_TRACK_INFO);
                    }
                };

                // Assets are read through a file descriptor from the APK; anything else is passed
                // to the remote reader by uri.
                if (pendingItem.isAsset()) {

                    // this is an asset

                    AssetInfoTask task = new AssetInfoTask(callbacks);
                    this.pendingTask = task;
                    try {
                        String file = pendingItem.uri;
                        // Builds the asset path from the playlist folder: folder "audio" and file
                        // "ep1.mp3" give "audio/ep1.mp3", while a null or empty folder leaves
                        // "ep1.mp3" as it is.
                        String folder = this.playlist != null ? this.playlist.folder : null;
                        String path = (folder != null && !"".equals(folder)) ? (folder + "/" + file) : file;
                        // openFd throws IOException when the asset is missing or cannot be opened
                        // as a descriptor, such as a compressed asset.
                        AssetFileDescriptor afd = this.getAssets().openFd(path);
                        task.execute(afd);
                    } catch (IOException e) {
                        e.printStackTrace();
                        // On failure the info still appears: showTrackInfo with a null result
                        // shows only the title and description, posted so it runs after the
                        // current prepare call.
                        this.pendingTask = null;
                        this.pendingAudioItem = null;
                        if (this.handler != null) {
                            this.handler.post(new Runnable() {
                                @Override
                                public void run() {
                                    Podcast_1620301713_2532af2b10.this.showTrackInfo(pendingItem, null);
                                }
                            });
                        }
                    }

                } else {

                    // this is a file, probably remote file

                    RemoteInfoTask task = new RemoteInfoTask(callbacks);
                    // Remote items hand the uri string to RemoteInfoTask.
                    this.pendingTask = task;
                    task.execute(pendingItem.uri);
                }
            }
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = this.getMenuInflater();
        inflater.inflate(R.menu.podcast_list_options_menu, menu);

        // The share item is pinned to the toolbar with its icon when sharing is allowed and
        // removed from the menu otherwise.
        if (this.allowShareMenu) {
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

        // The refresh item is captured so startRefreshProgress and stopRefreshProgress can expand
        // and collapse its action view; a progress request made before the menu existed is started
        // now.
        if (this.needRefreshAction) {
            this.refreshMenuItem = menu.findItem(R.id.refresh);
            if (this.progressWhenReady) {
                this.startRefreshProgress();
            }
        } else {
            this.refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }

        return super.onCreateOptionsMenu(inflater, menu, true);
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        // The go-to-current item shows only when the audio service holds this playlist and the
        // playlist has a current index; supportInvalidateOptionsMenu calls elsewhere make this run
        // again.
        MenuItem gotoMenuItem = menu.findItem(R.id.goto_current_track);
        if (gotoMenuItem != null) {
            boolean show = false;
            if (this.playlist != null && this.audioService != null) {
                boolean isSameList = this.playlist.isSameAs(this.audioService.getPlaylist());
                int current = this.playlist.getCurrentIndex();
                if (isSameList && current != -1) {
                    show = true;
                }
            }
            gotoMenuItem.setVisible(show);
        }

        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled = true;

        switch (item.getItemId()) {

            case R.id.preferences:
                this.startActivity(new Intent(this, PodcastPreferences.class));
                break;

            // Opens the episode screen for the current track, handing the playlist to the
            // manager's static slot first; when no track is current a toast is shown instead.
            case R.id.goto_current_track: {
                Intent intent = null;
                if (this.playlist != null && this.audioService != null) {
                    boolean isSameList = this.playlist.isSameAs(this.audioService.getPlaylist());
                    int current = this.playlist.getCurrentIndex();
                    if (isSameList && current != -1) {
                        intent = new Intent(this, Podcast_1620301713_2532af2b10_Episode.class);
                        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                        intent.putExtra("TRACK_INDEX", current);
                        Podcast_1620301713_2532af2b10_PlaylistManager.setCurrentPlaylist(this.playlist);
                    }
                }

                if (intent != null) {
                    this.startActivity(intent);
                } else {
                    Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                }
                break;
            }

            case R.id.stop:
                if (this.audioService != null) {
                    // The stop is sent as the service's own stop action through startService
                    // rather than a direct call.
                    this.startService(
                            new Intent(this.audioService.getStopAction(), null, this, this.audioService.getClass()));
                }
                break;

            // Share text comes from the playing service first, then from the playlist's current
            // item, then from the app name. If the service reports "Episode 3" for uri "ep3.mp3",
            // the text is listening_to formatted with "Episode 3", then " ep3.mp3" appended.
            case R.id.share: {
                String listeningTextAndLink = "";
                if (this.audioService != null && this.audioService.hasTrack()) {
                    String trackTitle = this.audioService.getNowPlayingText();
                    // The no_track placeholder is skipped so it is never shared as a title.
                    if (trackTitle != null && trackTitle.length() > 0 && !trackTitle.equals(this.getString(R.string.no_track))) {
                        listeningTextAndLink = this.getString(R.string.listening_to, trackTitle);
                    }
                    AudioItem audioItem = this.audioService.getCurrentItem();
                    if (audioItem != null) {
                        if (listeningTextAndLink.length() > 0) {
                            listeningTextAndLink += " ";
                        }
                        listeningTextAndLink += audioItem.uri;
                    }
                } else if (this.playlist != null && this.playlist.getCurrentIndex() != -1) {
                    listeningTextAndLink = this.getListeningToText(this.playlist.getCurrentItem());
                }
                if (listeningTextAndLink.length() == 0) {
                    listeningTextAndLink = this.getString(R.string.listening_to,
                            ResourceHelper.getAppName(this, this.themeColor));
                }
                Intent sendIntent = new Intent(Intent.ACTION_SEND);
                sendIntent.setType("text/plain");
                sendIntent.putExtra(Intent.EXTRA_TEXT, listeningTextAndLink);
                this.startActivity(sendIntent);
                break;

            }

            case R.id.refresh: {
                // Saves the list position first so the expanded list can return to it when
                // setupAdapter restores it.
                this.saveScrollPosition();
                this.expandPlaylist();
                getEventName();
                getActivityTitleForAnalytics();
                break;

            }

            // Repeat items apply only with a playlist; without one they report not handled and
            // fall through to the base activity.
            case R.id.repeat_mode_off:
                if (this.playlist != null) {
                    this.setRepeatMode(Playlist.RepeatMode.OFF, null);
                } else {
                    handled = false;
                }
                break;

            case R.id.repeat_mode_single:
                if (this.playlist != null) {
                    this.setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                } else {
                    handled = false;
                }
                break;

            case R.id.repeat_mode_all:
                if (this.playlist != null) {
                    this.setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                } else {
                    handled = false;
                }
                break;

            // Shuffle items report not handled, so the base activity's handler receives them.
            case R.id.shuffle_mode_on: {
                Playlist.ShuffleMode shuffleMode = Playlist.ShuffleMode.SHUFFLE;
                handled = false;
                break;
            }

            case R.id.shuffle_mode_off: {
                Playlist.ShuffleMode shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
                handled = false;
                break;
            }

            default:
                handled = false;
                break;
        }

        return (handled || super.onOptionsItemSelected(item));
    }


    /**
     * Stores the first fully visible row, with -1 (no such row) replaced by 0, plus the playback
     * state name and current index, in the activity's private preferences; commit writes
     * synchronously before returning. Called from onPause and before a refresh.
     */
    private void saveScrollPosition() {
        if (this.layoutManager != null) {
            int position = this.layoutManager.findFirstCompletelyVisibleItemPosition();
            if (position == -1) {
                position = 0;
            }
            SharedPreferences preferences = this.getPreferences(MODE_PRIVATE);
            if (preferences != null) {
                SharedPreferences.Editor editor = preferences.edit();
                if (editor != null) {
                    editor.putInt("listIndex", position);
                    if (this.playlist != null) {
                        editor.putString("playerState", this.playlist.playbackState.name());
                        editor.putInt("currentTrack", this.playlist.getCurrentIndex());
                    }
                    editor.commit();
                }
            }
        }
    }

    /**
     * Reads back the row saved by saveScrollPosition, defaulting to 0, and scrolls to it;
     * setupAdapter calls this after attaching or updating the adapter.
     */
    private void restoreScrollPosition() {
        SharedPreferences preferences = this.getPreferences(MODE_PRIVATE);
        if (preferences != null) {
            int position = preferences.getInt("listIndex", 0);
            if (this.layoutManager != null) {
                this.layoutManager.scrollToPosition(position);
            }
        }
    }


    /**
     * Supplies the shuffle mode that onCreate, expandPlaylist and both playlist receivers set on
     * each playlist, and that the shuffle indicator compares against SEQUENTIAL.
     */
    private Playlist.ShuffleMode getShuffleMode() {
        Playlist.ShuffleMode shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
        if (shuffleMode == null) {
            if (this.playlist != null) {
                shuffleMode = this.playlist.shuffleMode;
            } else if (this.audioService != null) {
                shuffleMode = this.audioService.getShuffleMode();
            } else {
                shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
            }
        }
        return shuffleMode;
    }

    /**
     * Returns true when no TelephonyManager is available or the phone type is anything other than
     * PHONE_TYPE_NONE; setSound refuses a ringtone only when this is false.
     */
    private boolean isNonPhoneDevice() {
        TelephonyManager tm = (TelephonyManager) this.getSystemService(Context.TELEPHONY_SERVICE);
        return (tm == null || tm.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE);
    }

    private boolean canWriteSettings() {
        // Android 6.0 (API 23) and later require the write-settings grant checked by
        // Settings.System.canWrite; older versions always allow it.
        return (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
                ? Settings.System.canWrite(this) : true;
    }

    private static boolean isExternalStorageMounted() {
        return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
    }

    @Override
    public void onPause() {
        super.onPause();
        // Saving here means the row position survives both leaving the screen and the process
        // being killed.
        this.saveScrollPosition();
        this.retainingInstance = false;
    }

    @Override
    public void onStart() {
        // Binds the audio service and the cache service and registers the local receivers; each
        // step is skipped when already done, so repeated starts do not bind or register twice.
        super.onStart();

        // Get the playback mode
        this.playbackMode = PodcastPreferences.getPlayerType(this);

        // Bind to the audio service
        if (!this.serviceBound && !this.serviceBinding) {
            // Marked as binding before bindService so a second onStart before the connection
            // arrives does not bind again.
            this.serviceBinding = true;
            Intent intent = new Intent("com.LanmeRo.Best.audio.action.START", null, this,
                    AudioService.class);
            // The same player type value, 2, is set wherever this activity hands its playlist to
            // the audio service.
            intent.putExtra("com.LanmeRo.Best.extra.PLAYER_TYPE", 2);
            this.bindService(intent, this.audioConnection, Context.BIND_AUTO_CREATE);
        }

        // Bind to the audio cache service
        if (!this.cacheServiceBound && !this.cacheServiceBinding) {
            this.cacheServiceBinding = true;
            Intent intent = new Intent("com.LanmeRo.Best.AudioCache.action.START", null,
                    this.getApplicationContext(), AudioCacheService.class);
            // Started as well as bound, so the cache service keeps running after onStop unbinds
            // it; BIND_IMPORTANT raises its priority while bound.
            this.startService(intent);
            this.bindService(intent, this.cacheConnection, Context.BIND_AUTO_CREATE | Context.BIND_IMPORTANT);
        } else if (cacheServiceBound && this.audioCacheService != null) {
            // Already bound: only reselect and preload the cache files, which the connection
            // callback would otherwise do.
            this.audioCacheService.setCurrentFile("audio_cache.dat");
            this.audioCacheService.preload("Podcast_1620301713_2532af2b10_cache.dat");
        }

        // Register our audio cache service receiver
        if (this.cacheReceiver == null) {
            // The cache receiver handles download, status, delete, load, cancel and error
            // broadcasts sent through the local broadcast manager; each receiver is registered
            // only when its field is null and unregistered in onStop.
            IntentFilter filter = new IntentFilter("com.LanmeRo.Best.AudioCache.broadcast.DOWNLOADED");
            filter.addAction("com.LanmeRo.Best.AudioCache.broadcast.STATUS_CHANGE");
            filter.addAction("com.LanmeRo.Best.AudioCache.broadcast.ALREADY_IN_CACHE");
            filter.addAction("com.LanmeRo.Best.AudioCache.broadcast.DELETED");
            filter.addAction("com.LanmeRo.Best.AudioCache.broadcast.LOADED");
            filter.addAction("com.LanmeRo.Best.AudioCache.broadcast.CANCELLED");
            filter.addAction("com.LanmeRo.Best.AudioCache.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            this.cacheReceiver = new AudioCacheServiceReceiver();
            if (this.cacheReceiver != null) {
                this.localBroadcastManager.registerReceiver(this.cacheReceiver, filter);
            }
        }

        // Register our audio service receiver
        if (this.audioServiceReceiver == null) {
            // The audio service receiver ignores every broadcast unless the service is using this
            // playlist.
            IntentFilter filter = new IntentFilter("com.LanmeRo.Best.broadcast.STATE_CHANGED");
            filter.addAction("com.LanmeRo.Best.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.LanmeRo.Best.broadcast.POSITION_CHANGED");
            filter.addAction("com.LanmeRo.Best.broadcast.TRACK_CHANGED");
            filter.addAction("com.LanmeRo.Best.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            this.audioServiceReceiver = new AudioServiceReceiver();
            if (this.audioServiceReceiver != null) {
                this.localBroadcastManager.registerReceiver(this.audioServiceReceiver, filter);
            }
        }

        // Register our set ringtone receiver
        if (this.ringtoneReceiver == null) {
            // Results from SetRingtoneService after setSound starts it.
            IntentFilter filter = new IntentFilter("com.LanmeRo.Best.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.LanmeRo.Best.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            this.ringtoneReceiver = new SetRingtoneReceiver();
            if (this.ringtoneReceiver != null) {
                this.localBroadcastManager.registerReceiver(this.ringtoneReceiver, filter);
            }
        }

        // Register our playlist manager receiver
        if (this.playlistReceiver == null) {
            // Results of the LOAD, EXPAND and SAVE requests sent to the playlist manager service.
            IntentFilter filter = new IntentFilter("com.LanmeRo.Best.Podcast_1620301713_2532af2b10.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.LanmeRo.Best.Podcast_1620301713_2532af2b10.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.LanmeRo.Best.Podcast_1620301713_2532af2b10.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.LanmeRo.Best.Podcast_1620301713_2532af2b10.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.LanmeRo.Best.Podcast_1620301713_2532af2b10.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            this.playlistReceiver = new PlaylistManagerReceiver();
            if (this.playlistReceiver != null) {
                this.localBroadcastManager.registerReceiver(this.playlistReceiver, filter);
            }
        }
    }

    @Override
    protected void onRestart() {
        super.onRestart();
        // Coming back to the screen re-reads the manager's stored status: EXPANDED asks for a
        // fresh expand, SAVED reloads the saved file with a 24 hour max age, and other statuses do
        // nothing.
        if (this.playlistExpandable) {
            AdManager.refresh();
            PlaylistStatus status = Podcast_1620301713_2532af2b10_PlaylistManager.readStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                this.expandPlaylist();
            } else if (status == PlaylistStatus.SAVED) {
                this.startPlaylistLoad(86400000L);
            }
        }
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    public void onStop() {
        // Undoes onStart in reverse: saves the playlist unless the manager is busy, stops the
        // cache sync, unbinds both services, unregisters every receiver and stops the refresh
        // animation.
        super.onStop();

        // Save the playlist
        if (this.playlistExpandable) {
            // A save is skipped while the manager is already saving or expanding, since an expand
            // was started with SAVE_AFTER_EXPANDING.
            if (!Podcast_1620301713_2532af2b10_PlaylistManager.isSavingOrExpanding(this)) {
                this.savePlaylist();
            }
        }

        // Cancel refresh task
        if (this.cacheSyncTask != null) {
            // The sync task reads the cache service in the background, so it is cancelled before
            // that service is unbound below.
            this.cacheSyncTask.cancel(true);
            this.cacheSyncTask = null;
        }

        // Unbind from our audio service
        if (this.serviceBound || this.serviceBinding) {
            this.unbindService(this.audioConnection);
            this.serviceBound = false;
            this.serviceBinding = false;
        }

        // Clear the adapter's cache
        EpisodeListAdapter adapter = (EpisodeListAdapter) this.recyclerView.getAdapter();
        if (adapter != null) {
            // The adapter drops its cache reference before the cache service is unbound, so rows
            // do not query it after onStop.
            adapter.setCache((CacheSnapshot) null);
        }

        // Request that the audio cache service save cache properties
        AudioCacheService.requestSave(this, this.audioCacheService);

        // Unbind from our audio cache service
        if (this.cacheServiceBound || this.cacheServiceBinding) {
            this.unbindService(this.cacheConnection);
            this.cacheServiceBound = false;
            this.cacheServiceBinding = false;
            this.audioCacheService = null;
        }

        // Unregister our audio cache receiver
        if (this.cacheReceiver != null) {
            this.localBroadcastManager.unregisterReceiver(this.cacheReceiver);
            this.cacheReceiver = null;
        }

        // Unregister our audio service receiver
        if (this.audioServiceReceiver != null) {
            this.localBroadcastManager.unregisterReceiver(this.audioServiceReceiver);
            this.audioServiceReceiver = null;
        }

        // Unregister our set ringtone service receiver
        if (this.ringtoneReceiver != null) {
            this.localBroadcastManager.unregisterReceiver(this.ringtoneReceiver);
            this.ringtoneReceiver = null;
        }

        // Unregister our playlist manager receiver
        if (this.playlistReceiver != null) {
            this.localBroadcastManager.unregisterReceiver(this.playlistReceiver);
            this.playlistReceiver = null;
        }

        // Cleared so setStatusText and later code look the views up again after the activity
        // restarts.
        this.titleView = null;
        this.seekBar = null;

        // No more progress bar
        this.stopRefreshProgress();
    }

    @Override
    public void onDestroy() {

        // An info task still running would call back into a destroyed activity, so it is cancelled
        // and the pending item dropped.
        if (this.pendingTask != null) {
            this.pendingTask.cancel(true);
            this.pendingTask = null;
        }
        this.pendingAudioItem = null;

        this.audioService = null;

        // Now do the standard teardown
        super.onDestroy();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        // Writes the keys onCreate reads back: the pending info item, the last stream url from
        // lastBad7Html, the dialog text and scroll offset, and the refresh and status flags.
        super.onSaveInstanceState(outState);

        // If we're getting info for another item, need to save that
        if (this.pendingAudioItem != null) {
            outState.putParcelable("GettingTrackInfo", this.pendingAudioItem);
        }

        outState.putString("LastBad7Html", this.lastBad7Html);

        // Save track info if we're showing that
        outState.putBoolean("ShowingTrackInfo", this.showingTrackInfo);
        // The scroll offset is taken from the live dialog view so a reopened dialog returns to the
        // same spot; when the dialog is not showing, the key is left out and onCreate reads 0.
        if (this.showingTrackInfo && this.trackInfoView != null) {
            View scrollView = this.trackInfoView.findViewById(R.id.scrollview);
            if (scrollView != null) {
                this.trackInfoScrollY = scrollView.getScrollY();
                outState.putInt("TrackInfoScrollY", this.trackInfoScrollY);
            }
        }

        // Save everything else
        outState.putString("TrackInfoTitle", this.trackInfoTitle);
        outState.putString("TrackInfoAlbum", this.trackInfoAlbum);
        outState.putString("TrackInfoArtist", this.trackInfoArtist);
        outState.putString("TrackInfoYear", this.trackInfoYear);
        outState.putString("TrackInfoShoutcast", this.trackInfoShoutcast);
        outState.putString("TrackInfoDescription", this.trackInfoDescription);

        outState.putBoolean("StartProgressWhenActionReady", this.progressWhenReady);
        outState.putBoolean("NeedRefreshAction", this.needRefreshAction);
        outState.putBoolean("PlaylistIsExpandable", this.playlistExpandable);
        outState.putString("StatusText", this.statusText);
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    @Override
    protected void onUserLeaveHint() {
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        // Set when the activity is being recreated for a configuration change; onPause sets it
        // back to false.
        this.retainingInstance = true;
        return (super.onRetainCustomNonConfigurationInstance());
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Request code 50 comes back from the write-settings screen; if the grant now holds and a
        // sound request is waiting, it resumes with the saved type and index, otherwise the
        // waiting request is dropped.
        if (requestCode == CHANGE_WRITE_SETTINGS_PERMISSION) {

            if (this.canWriteSettings()) {
                if (this.pendingRequestCode != -1 && this.pendingItemIndex != -1) {
                    this.setSoundWithPermission(this.pendingRequestCode, this.pendingItemIndex);
                }
            } else {
                this.pendingRequestCode = -1;
                this.pendingItemIndex = -1;
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {

        // The request code is the sound type passed to requestPermissions, so 1, 2 and 3 map to
        // the ringtone, notification and alarm types; a denied or cancelled request sets nothing.
        switch (requestCode) {
            case SET_RINGTONE_PERMISSION:
                // If request is cancelled, the result arrays are empty.
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {

                    // permission was granted, yay! Set the sound
                    Podcast_1620301713_2532af2b10.this.setSound(Podcast_1620301713_2532af2b10.this.pendingItemIndex, RINGTONE_TYPE_RINGTONE);
                }
                break;

            case SET_NOTIFICATION_PERMISSION:
                // If request is cancelled, the result arrays are empty.
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {

                    // permission was granted, yay! Set the sound
                    Podcast_1620301713_2532af2b10.this.setSound(Podcast_1620301713_2532af2b10.this.pendingItemIndex, RINGTONE_TYPE_NOTIFICATION);
                }
                break;

            case SET_ALARM_PERMISSION:
                // If request is cancelled, the result arrays are empty.
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {

                    // permission was granted, yay! Set the sound
                    Podcast_1620301713_2532af2b10.this.setSound(Podcast_1620301713_2532af2b10.this.pendingItemIndex, RINGTONE_TYPE_ALARM);
                }
                break;

            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }

        // The pending pair is cleared after every result, including codes passed on to the base
        // activity.
        this.pendingRequestCode = -1;
        this.pendingItemIndex = -1;
    }

    @Override
    public void onClick(View view) {
        // Handles the player buttons; with no bound audio service, play, pause and stop do
        // nothing, while prev and next still move the local playlist cursor.
        if (view != null) {
            int id = view.getId();

            // Play or resume?
            if (id == R.id.play) {
                if (this.audioService != null) {
                    // The service is given this playlist first, so the play action starts from
                    // this list; a null playlist sends track index 0.
                    this.audioService.setPlaylist(this.playlist);
                    this.audioService.playerType = 2;
                    Intent intent = new Intent(this.audioService.getPlayAction(), null, this,
                            this.audioService.getClass());
                    int trackIndex = (this.playlist != null) ? this.playlist.getCurrentIndex() : 0;
                    intent.putExtra("com.LanmeRo.Best.extra.TRACK_INDEX", trackIndex);
                    intent.putExtra("com.LanmeRo.Best.extra.PLAYER_TYPE", 2);
                    this.startService(intent);
                    getEventName();
                    getActivityTitleForAnalytics();
                }

                // Pause
            } else if (id == R.id.pause) {
                if (this.audioService != null) {
                    this.startService(
                            new Intent(this.audioService.getPauseAction(), null, this,
                                    this.audioService.getClass()));
                }

                // Stop
            } else if (id == R.id.stop) {
                if (this.audioService != null) {
                    this.startService(
                            new Intent(this.audioService.getStopAction(), null, this,
                                    this.audioService.getClass()));
                }

                // Prev
            } else if (id == R.id.prev) {
                boolean ok = false;
                // When the service holds this playlist, the service moves tracks; otherwise only
                // the local cursor moves and the list is redrawn to show the new current row.
                if (this.isPlayingThisPlaylist()) {
                    this.startService(
                            new Intent(this.audioService.getPreviousAction(), null, this,
                                    this.audioService.getClass()));
                    ok = true;
                } else if (this.playlist != null) {
                    this.playlist.previous();
                    RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                    ok = true;
                }
                if (!ok) {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }

                // Next
            } else if (id == R.id.next) {
                boolean ok = false;
                if (this.isPlayingThisPlaylist()) {
                    this.startService(
                            new Intent(this.audioService.getNextAction(), null, this,
                                    this.audioService.getClass()));
                    ok = true;
                } else if (this.playlist != null) {
                    this.playlist.advance(Playlist.AdvanceReason.MANUAL);
                    RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                    ok = true;
                }
                if (!ok) {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }

                // Shuffle ON or OFF?
            } else if (id == R.id.indicator_shuffle) {
                String message;
                if (this.getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) {
                    Playlist.ShuffleMode shuffleMode = Playlist.ShuffleMode.SHUFFLE;
                    message = this.getString(R.string.audio_shuffle_is_on);
                } else {
                    Playlist.ShuffleMode shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
                    message = this.getString(R.string.audio_shuffle_is_off);
                }

            } else if (id == R.id.indicator_repeat) {

                // Repeat OFF?, Repeat One?, Repeat All?
                switch ((this.playlist != null && this.playlist.repeatMode != null) ? this.playlist.repeatMode : Playlist.RepeatMode.OFF) {
                    // Cycles OFF, then ONE_TRACK, then ALL_TRACKS, then back to OFF, with a toast
                    // for each; a null playlist or null mode counts as OFF.
                    case OFF:
                        this.setRepeatMode(Playlist.RepeatMode.ONE_TRACK,
                                this.getString(R.string.repeating_current_song));
                        break;
                    case ONE_TRACK:
                        this.setRepeatMode(Playlist.RepeatMode.ALL_TRACKS,
                                this.getString(R.string.repeating_all_songs));
                        break;
                    case ALL_TRACKS:
                        this.setRepeatMode(Playlist.RepeatMode.OFF, this.getString(R.string.repeat_is_off));
                        break;
                    default:
                        break;
                }
            }
        }
    }

    /**
     * Applies the mode to the service and the playlist and stores its name under REPEAT_MODE in a
     * shared preferences file opened with mode 0 (private); the menu path passes null text, so
     * only the indicator button shows a toast.
     */
    private void setRepeatMode(Playlist.RepeatMode repeatMode, String toastText) {
        if (this.audioService != null) {
            this.audioService.setRepeatMode(repeatMode);
        }
        if (this.playlist != null) {
            this.playlist.repeatMode = repeatMode;
        }

        SharedPreferences sharedPreferences = getSharedPreferences("com.LanmeRo.Best.SoundBoardActivity", 0);
        if (sharedPreferences != null) {
            SharedPreferences.Editor editor = sharedPreferences.edit();
            if (editor != null) {
                editor.putString("REPEAT_MODE", repeatMode.name());
                editor.commit();
            }
        }

        if (toastText != null && toastText.length() > 0) {
            this.showToast(toastText);
        }
    }

    /**
     * One Toast is created lazily and reused, with its text replaced on each call.
     */
    private void showToast(String text) {
        if (text != null && text.length() > 0 && text != null && text.length() > 0) {
            if (this.toast == null) {
                this.toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }
            if (this.toast != null) {
                this.toast.setText(text);
                this.toast.show();
            }
        }
    }

    private int defaultSentinel = -536870913;

    private int defaultSentinelAlt = -536870913;

    @Override
    public void onTrackClick(int index) {
        // Negative indices are ignored, so no episode screen opens for them.
        if (index < 0) {
            return;
        }

        Intent intent = new Intent(this, Podcast_1620301713_2532af2b10_Episode.class);
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        intent.putExtra("TRACK_INDEX", index);
        // The playlist is handed to the manager's static slot before the episode screen is opened
        // with TRACK_INDEX.
        Podcast_1620301713_2532af2b10_PlaylistManager.setCurrentPlaylist(this.playlist);

        // The launch is passed to AdManager.showInterstitial wrapped in an ActivityLauncher rather
        // than started here.
        AdManager.showInterstitial(this, new ActivityLauncher(this, intent));
    }

    @Override
    public void populateContextMenu(ContextMenu menu, int index) {
        // Builds the menu only for a valid index; the title falls back to a fixed string when the
        // item is null.
        if (this.playlist != null && this.playlist.isValidIndex(index)) {
            AudioItem audioItem = this.playlist.getItem(index);
            if (audioItem != null) {
                String title = audioItem.title;
                menu.setHeaderTitle(title);
            } else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }

            // Cache and playback items need the bound cache service; without it only track info
            // and share are offered.
            if (this.audioCacheService != null) {
                // Create cache menu items only for remote items that aren't device files and aren't downloaded yet
                boolean showDownloaded = audioItem != null && audioItem.isRemote() && !audioItem.isLocal()
                        && !this.audioCacheService.isAvailable(audioItem.uri);
                // Remote items that are not device files and not yet available get the download,
                // cancel and stream items; other items get play, pause, stop, rewind and delete.
                if (showDownloaded) {
                    if (Podcast_1620301713_2532af2b10.downloadMenuEnabled) {
                        // If the item is not queued, downloading, downloaded or playing,
                        // then allow it to be downloaded...
                        String uri = audioItem.uri;
                        CacheItem.CacheState status;
                        // Download choices appear only when the uri is not QUEUED, DOWNLOADING,
                        // DOWNLOADED or PLAYING; download-and-play is also left out while it is
                        // STREAMING.
                        boolean allowStream = this.audioCacheService != null
                                && (status = this.audioCacheService.getStatus(uri)) != CacheItem.CacheState.QUEUED
                                && status != CacheItem.CacheState.DOWNLOADING
                                && status != CacheItem.CacheState.DOWNLOADED
                                && status != CacheItem.CacheState.PLAYING;
                        if (allowStream) {

                            // If this file is not already streaming, then offer to download and play it
                            if (this.audioCacheService.getStatus(audioItem.uri) != CacheItem.CacheState.STREAMING) {
                                menu.add(CONTEXT_DOWNLOAD_AND_PLAY_ID, index, 0, R.string.audio_context_menu_download_and_play);
                            }

                            // Create the download menu item...
                            menu.add(CONTEXT_DOWNLOAD_ID, index, 0, R.string.audio_context_menu_download);
                        }
                    }

                    // If we are currently downloading...
                    String uri = audioItem.uri;
                    // Cancel appears only while the cache reports DOWNLOADING for this uri.
                    boolean currentlyDownloading = this.audioCacheService != null
                            && this.audioCacheService.getStatus(uri) == CacheItem.CacheState.DOWNLOADING;
                    if (currentlyDownloading) {
                        // ...then create a "cancel download" menu item...
                        menu.add(CONTEXT_CANCEL_DOWNLOAD_ID, index, 0, R.string.audio_context_menu_cancel_download);
                    }

                    // If stream is currently not cached, then allow it to be "streamed"...
                    String streamUri = audioItem.uri;
                    CacheItem.CacheState streamStatus;
                    // Stream is offered unless the uri is already streaming, downloading,
                    // downloaded or playing.
                    boolean allowStream = this.audioCacheService != null
                            && (streamStatus = this.audioCacheService.getStatus(streamUri)) != CacheItem.CacheState.STREAMING
                            && streamStatus != CacheItem.CacheState.DOWNLOADING
                            && streamStatus != CacheItem.CacheState.DOWNLOADED
                            && streamStatus != CacheItem.CacheState.PLAYING;
                    if (allowStream) {

                        // Create the stream menu item...
                        menu.add(CONTEXT_STREAM_ID, index, 0, R.string.audio_context_menu_stream);
                    }

                    // If this track is the current one of the playing playlist, then we have the current playing menu choices...
                    boolean isNow = this.audioService != null && this.playlist.isSameAs(this.audioService.getPlaylist())
                            && this.playlist.isCurrentIndex(index);
                    // For the service's current track, pause appears while playing, stop while
                    // playing or paused, and rewind when the position is past 0; other tracks get
                    // rewind only when a saved progress above 0 exists.
                    if (isNow && this.audioService.isPlaying()) {
                        // ...then create a "pause" menu item...
                        menu.add(CONTEXT_PAUSE_ID, index, 0, R.string.audio_context_menu_pause);
                    }
                    if (isNow && (this.audioService.isPlaying() || this.audioService.isPaused())) {
                        // ...then create a "stop" menu item...
                        menu.add(CONTEXT_STOP_ID, index, 0, R.string.audio_context_menu_stop);

                        // ...then create a "rewind" menu item, if we're currently playing...
                        if (this.audioService != null && this.audioService.getPosition() > 0) {
                            menu.add(CONTEXT_REWIND_ID, index, 0, R.string.audio_context_menu_rewind);
                        }
                    } else {
                        // ...otherwise, see if we have saved position, and create a "rewind"
                        // menu item if we do...
                        int seekTo = this.audioCacheService.getProgress(audioItem.uri);
                        if (seekTo > 0) {
                            menu.add(CONTEXT_REWIND_ID, index, 0, R.string.audio_context_menu_rewind);
                        }
                    }
                } else {
                    // If the index'th item is the current one of the active playlist,
                    // then display the "now playing" menu choices...
                    boolean isNow = this.audioService != null && this.playlist.isSameAs(this.audioService.getPlaylist())
                            && this.playlist.isCurrentIndex(index);
                    // These items follow the playlist's own playbackState; play is offered unless
                    // this row is current and Playing.
                    AudioService.PlaybackState state = this.playlist.playbackState;
                    if (!isNow || state != AudioService.PlaybackState.Playing) {
                        // ...then the "play" menu item...
                        menu.add(CONTEXT_PLAY_ID, index, 0, R.string.audio_context_menu_play);
                    }

                    if (isNow) {
                        // Pause needs Playing or Preparing, and stop needs any state other than
                        // Stopped.
                        if (state == AudioService.PlaybackState.Playing || state == AudioService.PlaybackState.Preparing) {
                            // ...then the "pause" menu item...
                            menu.add(CONTEXT_PAUSE_ID, index, 0, R.string.audio_context_menu_pause);
                        }
                        if (state != AudioService.PlaybackState.Stopped) {
                            // ...then the "stop" menu item...
                            menu.add(CONTEXT_STOP_ID, index, 0, R.string.audio_context_menu_stop);
                        }

                        // ...then create a "rewind" menu item, if we're currently playing...
                        if (this.audioService != null && this.audioService.getPosition() > 0) {
                            menu.add(CONTEXT_REWIND_ID, index, 0, R.string.audio_context_menu_rewind);
                        }
                    } else {
                        // ...otherwise, see if we have saved position, and create a "rewind"
                        // menu item if we do...
                        int seekTo = this.audioCacheService.getProgress(audioItem.uri);
                        if (seekTo > 0) {
                            menu.add(CONTEXT_REWIND_ID, index, 0, R.string.audio_context_menu_rewind);
                        }
                    }

                    // If the current track was downloaded, then create a delete menu item
                    if (audioItem != null && this.audioCacheService.isAvailable(audioItem.uri)) {
                        menu.add(CONTEXT_DELETE_ID, index, 0, R.string.audio_context_menu_delete);
                    }
                }
            }

            // Track info is the group onContextItemSelected handles.
            menu.add(CONTEXT_SHOW_TRACK_INFO_ID, index, 0, R.string.audio_context_menu_track_info);

            // shareEnabled gates this item and the matching branch in onContextItemSelected.
            if (this.shareEnabled) {
                menu.add(CONTEXT_SHARE_ID, index, 0, R.string.audio_context_menu_share);
            }
        }
    }

    @Override
    public boolean onContextItemSelected(MenuItem item) {
        // The item id is the track index set in populateContextMenu; -1 goes to the base activity.
        int index = item.getItemId();
        if (index != -1) {
            boolean changed = false;
            switch (item.getGroupId()) {

                case CONTEXT_DOWNLOAD_AND_PLAY_ID: {
                    if (this.playlist != null) {
                        AudioItem audioItem = this.playlist.getItem(index);
                        // Only remote, non-live items can be downloaded; live streams cannot be
                        // cached.
                        if (audioItem != null && audioItem.isRemote() && !audioItem.type.isLiveStream()) {

                            // Download this audio file to our cache
                            int requestCode = RequestCodes.next();

                            PendingIntent intent = Podcast_1620301713_2532af2b10.getPlayPendingIntent(this, this.playlist, index, audioItem.title, requestCode);
                            if (intent != null) {
                                // With the cache service bound the download is queued directly;
                                // otherwise the same uri, autoplay flag and play intent go to the
                                // service as extras on a DOWNLOAD intent.
                                if (this.audioCacheService != null) {
                                    this.audioCacheService.enqueueDownload(audioItem.uri, false, true, intent);
                                } else {
                                    Intent downloadIntent = new Intent("com.LanmeRo.Best.AudioCache.action.DOWNLOAD",
                                            null, this.getApplicationContext(), AudioCacheService.class);
                                    downloadIntent.putExtra("com.LanmeRo.Best.extra.FROM_URI", audioItem.uri);
                                    downloadIntent.putExtra("com.LanmeRo.Best.extra.AUTOPLAY", true);
                                    downloadIntent.putExtra("com.LanmeRo.Best.extra.AUTOPLAY_INTENT", intent);
                                    this.startService(downloadIntent);
                                }
                                getEventName();
                                Podcast_1620301713_2532af2b10.this.getActivityTitleForAnalytics();
                            } else {
                                Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                            }
                        }
                    }
                    break;
                }

                case CONTEXT_DOWNLOAD_ID: {
                    if (this.playlist != null) {
                        AudioItem audioItem = this.playlist.getItem(index);
                        if (audioItem != null && audioItem.isRemote() && !audioItem.type.isLiveStream()) {
                            // A plain download with autoplay off, sent directly or as a DOWNLOAD
                            // intent when the service is not bound.
                            if (this.audioCacheService != null) {
                                this.audioCacheService.startDownload(audioItem.uri, false);
                            } else {
                                Intent intent = new Intent("com.LanmeRo.Best.AudioCache.action.DOWNLOAD",
                                        null, this.getApplicationContext(), AudioCacheService.class);
                                intent.putExtra("com.LanmeRo.Best.extra.FROM_URI", audioItem.uri);
                                intent.putExtra("com.LanmeRo.Best.extra.AUTOPLAY", false);
                                this.startService(intent);
                            }
                        }
                    }
                    break;
                }
                case CONTEXT_CANCEL_DOWNLOAD_ID: {
                    if (this.playlist != null) {
                        if (this.audioCacheService != null) {
                            AudioItem audioItem = this.playlist.getItem(index);
                            if (audioItem != null) {
                                this.audioCacheService.cancelDownload(audioItem.uri);
                            }
                        }
                    }
                    break;
                }

                // Stream shares the play handling: playTrack chooses how the item is played.
                case CONTEXT_STREAM_ID: {
                }
                case CONTEXT_PLAY_ID: {
                    this.playTrack(index);
                    getEventName();
                    this.getActivityTitleForAnalytics();
                    break;

                }
                case CONTEXT_PAUSE_ID: {
                    // Pause and stop act only when the chosen row is the service's current track
                    // of this playlist; any other row is ignored.
                    if (this.audioService != null) {
                        boolean isNow = this.playlist != null && this.playlist.isSameAs(this.audioService.getPlaylist())
                                && this.playlist.isCurrentIndex(index);
                        if (isNow) {
                            this.audioService.playerType = 2;
                            this.audioService.setActive(true);
                            Intent intent = new Intent(this.audioService.getPauseAction(), null, this, this.audioService.getClass());
                            this.startService(intent);
                        }
                    }
                    break;
                }
                case CONTEXT_STOP_ID: {
                    if (this.audioService != null) {
                        boolean isNow = this.playlist != null && this.playlist.isSameAs(this.audioService.getPlaylist())
                                && this.playlist.isCurrentIndex(index);
                        if (isNow) {
                            this.audioService.playerType = 2;
                            this.audioService.setActive(true);
                            Intent intent = new Intent(this.audioService.getStopAction(), null, this, this.audioService.getClass());
                            this.startService(intent);
                        }
                    }
                    break;
                }
                case CONTEXT_REWIND_ID: {
                    // The current track is sought to 0 in the service and its saved progress
                    // reset; any other track only has its saved progress set to 0. Either way the
                    // list is redrawn so rows show the reset position.
                    if (this.audioService != null && this.playlist != null) {
                        boolean isNow = this.playlist.isSameAs(this.audioService.getPlaylist())
                                && this.playlist.isCurrentIndex(index);
                        if (isNow) {
                            this.audioService.playerType = 2;
                            this.audioService.setActive(true);
                            this.audioService.seekTo(0);
                            if (this.audioCacheService != null) {
                                this.audioCacheService.setProgress(this.playlist.getUri(index), 0);
                            }
                            changed = true;
                        } else if (this.audioCacheService != null) {
                            this.audioCacheService.setProgress(this.playlist.getUri(index), 0);
                            changed = true;
                        }
                        if (changed) {
                            RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
                            if (adapter != null) {
                                adapter.notifyDataSetChanged();
                            }
                        }
                    }
                    break;
                }

                case CONTEXT_SHOW_TRACK_INFO_ID: {
                    if (this.playlist != null) {
                        AudioItem audioItem = this.playlist.getItem(index);
                        if (audioItem != null) {
                            // Only records the item and shows the spinner; onPrepareDialog starts
                            // the lookup for pendingAudioItem.
                            this.pendingAudioItem = audioItem;
                            this.showDialog(DIALOG_GETTING_TRACK_INFO);
                        }
                    }
                    break;
                }

                case CONTEXT_DELETE_ID: {
                    if (this.playlist != null) {
                        AudioItem audioItem = this.playlist.getItem(index);
                        if (audioItem != null) {
                            if (this.audioCacheService != null) {
                                // Deleted through the bound service, or through a DELETE intent
                                // when it is not bound; the DELETED broadcast then shows a toast
                                // if the uri is in this playlist.
                                this.audioCacheService.deleteCache(audioItem.uri);
                            } else {
                                Intent intent = new Intent("com.LanmeRo.Best.AudioCache.action.DELETE",
                                        null, this.getApplicationContext(), AudioCacheService.class);
                                intent.putExtra("com.LanmeRo.Best.extra.FROM_URI", audioItem.uri);
                                this.startService(intent);
                            }
                        }
                    }
                    break;
                }

                case CONTEXT_RINGTONE_ID: {
                    // When settings can be written the sound is set through the storage permission
                    // check; otherwise the write-settings screen is requested first, and
                    // onActivityResult resumes the request.
                    if (this.allowRingtoneSet) {
                        if (this.canWriteSettings()) {
                            this.setSoundWithPermission(SOUND_TYPE_RINGTONE, index);
                        } else {
                            this.requestWriteSettingsPermission(SOUND_TYPE_RINGTONE, index);
                        }
                    }
                    break;
                }

                case CONTEXT_NOTIFICATION_ID: {
                    if (this.allowNotificationSet) {
                        if (this.canWriteSettings()) {
                            this.setSoundWithPermission(SOUND_TYPE_NOTIFICATION, index);
                        } else {
                            this.requestWriteSettingsPermission(SOUND_TYPE_NOTIFICATION, index);
                        }
                    }
                    break;
                }

                case CONTEXT_ALARM_ID: {
                    if (this.alarmEnabled) {
                        if (this.canWriteSettings()) {
                            this.setSoundWithPermission(SOUND_TYPE_ALARM, index);
                        } else {
                            this.requestWriteSettingsPermission(SOUND_TYPE_ALARM, index);
                        }
                    }
                    break;
                }

                case CONTEXT_SHARE_ID: {
                    if (this.shareEnabled) {
                        Intent sendIntent = null;
                        if (this.playlist != null) {
                            AudioItem audioItem = this.playlist.getItem(index);
                            if (audioItem != null) {
                                String listeningTextAndLink = this.getListeningToText(audioItem);
                                // A result with no text is replaced with the app name inside the
                                // listening_to string.
                                if (listeningTextAndLink.length() == 0) {
                                    listeningTextAndLink = this.getString(R.string.listening_to,
                                            ResourceHelper.getAppName(this, this.themeColor));
                                }
                                sendIntent = new Intent(Intent.ACTION_SEND);
                                sendIntent.setType("text/plain");
                                sendIntent.putExtra(Intent.EXTRA_TEXT, listeningTextAndLink);
                            } else {
                                Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                            }
                        } else {
                            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                        }
                        if (sendIntent != null) {
                            this.startActivity(sendIntent);
                        }
                    }
                    break;
                }

                default:
                    return super.onContextItemSelected(item);
            }
        } else {
            return super.onContextItemSelected(item);
        }

        // Reached only by the handled groups, which all report the item consumed.
        return true;
    }

    /**
     * Builds "title (artist, album, date) uri" with the missing parts left out, wrapped in the
     * listening_to string. For title "Ep 1", artist "Band", no album and a date, the inner text is
     * "Ep 1 (Band, <formatted date>) ep1.mp3". With no title only the uri is used, and with
     * neither the inner text is empty.
     */
    private String getListeningToText(AudioItem audioItem) {
        String listeningText = "";
        if (audioItem != null) {
            String trackTitle = audioItem.title;
            if (trackTitle != null && trackTitle.length() > 0) {
                boolean hasArtist = audioItem.artist != null && audioItem.artist.length() > 0;
                boolean hasAlbum = audioItem.album != null && audioItem.album.length() > 0;
                boolean hasYear = audioItem.date != null && audioItem.date.length() > 0;
                if (hasArtist || hasAlbum || hasYear) {
                    trackTitle += " (";
                    if (hasArtist) {
                        trackTitle += audioItem.artist;
                        if (hasAlbum) {
                            trackTitle += ", " + audioItem.album;
                        }
                        if (hasYear) {
                            // The date string is parsed and shown with FORMAT_SHOW_DATE and
                            // FORMAT_ABBREV_ALL, giving an abbreviated month and day.
                            Date date = DateParser.parse(audioItem.date);
                            trackTitle += ", " + DateUtils.formatDateTime(this, date.getTime(),
                                    DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL);
                        }
                    } else if (hasAlbum) {
                        trackTitle += audioItem.album;
                        if (hasYear) {
                            Date date = DateParser.parse(audioItem.date);
                            trackTitle += ", " + DateUtils.formatDateTime(this, date.getTime(),
                                    DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL);
                        }
                    } else {
                        if (hasYear) {
                            Date date = DateParser.parse(audioItem.date);
                            trackTitle += DateUtils.formatDateTime(this, date.getTime(),
                                    DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL);
                        }
                    }

                    trackTitle += ")";
                }
                // The title is non-empty on this path, so a space always separates it from the
                // uri.
                listeningText = (trackTitle.length() > 0 ? trackTitle + " " : trackTitle) + audioItem.uri;
            } else {
                if (audioItem.uri != null && audioItem.uri.length() > 0) {
                    listeningText = audioItem.uri;
                }
            }
        }
        return this.getString(R.string.listening_to, listeningText);
    }

    private void setSoundWithPermission(int type, int index) {
        // The pending pair is stored first so the permission result or the rationale dialog can
        // resume the same request.
        this.pendingRequestCode = type;
        this.pendingItemIndex = index;
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)
                != PackageManager.PERMISSION_GRANTED) {

            // Should we show an explanation?
            if (ActivityCompat.shouldShowRequestPermissionRationale(this,
                    Manifest.permission.WRITE_EXTERNAL_STORAGE)) {

                // Show an explanation to the user *asynchronously* -- don't block
                // this thread waiting for the user's response! After the user
                // sees the explanation, try again to request the permission.
                this.showPermissionDialog(this.getString(R.string.file_save_permission_request),
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                switch (which) {
                                    case DialogInterface.BUTTON_POSITIVE:
                                        // 'Yes' button clicked
                                        ActivityCompat.requestPermissions(Podcast_1620301713_2532af2b10.this,
                                                new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                                Podcast_1620301713_2532af2b10.this.pendingRequestCode);
                                        break;

                                    case DialogInterface.BUTTON_NEGATIVE:
                                    default:
                                        // 'No' button clicked
                                        Podcast_1620301713_2532af2b10.this.pendingRequestCode = -1;
                                        Podcast_1620301713_2532af2b10.this.pendingItemIndex = -1;
                                        break;
                                }
                            }
                        }, new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialog) {
                                Podcast_1620301713_2532af2b10.this.pendingRequestCode = -1;
                                Podcast_1620301713_2532af2b10.this.pendingItemIndex = -1;
                            }
                        });
                return;

            } else {

                // No explanation needed, we can request the permission.
                ActivityCompat.requestPermissions(this,
                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                        type);
                return;
            }
        }

        // We have the permission! Set the sound.
        switch (type) {
            // The storage permission is already granted, so the sound type is converted to its
            // ringtone type and set immediately.
            case SOUND_TYPE_RINGTONE:
                Podcast_1620301713_2532af2b10.this.setSound(index, RINGTONE_TYPE_RINGTONE);
                break;

            case SOUND_TYPE_NOTIFICATION:
                Podcast_1620301713_2532af2b10.this.setSound(index, RINGTONE_TYPE_NOTIFICATION);
                break;

            case SOUND_TYPE_ALARM:
                Podcast_1620301713_2532af2b10.this.setSound(index, RINGTONE_TYPE_ALARM);
                break;

            default:
                // Nothing
                break;
        }

        // Cleared because the request finished synchronously here.
        this.pendingRequestCode = -1;
        this.pendingItemIndex = -1;
    }

    private void requestWriteSettingsPermission(int type, int index) {
        this.pendingRequestCode = type;
        this.pendingItemIndex = index;

        // Show an explanation to the user, then try again to request the permission.
        this.showPermissionDialog(this.getString(R.string.write_settings_permission_request),
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_POSITIVE: {
                                // 'Yes' button clicked
                                Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                                intent.setData(Uri.parse("package:com.LanmeRo.Best"));
                                Podcast_1620301713_2532af2b10.this.startActivityForResult(intent, CHANGE_WRITE_SETTINGS_PERMISSION);
                                break;
                            }
                            case DialogInterface.BUTTON_NEGATIVE:
                            default:
                                // 'No' button clicked
                                Podcast_1620301713_2532af2b10.this.pendingRequestCode = -1;
                                Podcast_1620301713_2532af2b10.this.pendingItemIndex = -1;
                                break;
                        }
                    }
                }, new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        Podcast_1620301713_2532af2b10.this.pendingRequestCode = -1;
                        Podcast_1620301713_2532af2b10.this.pendingItemIndex = -1;
                    }
                });
    }

    private void showPermissionDialog(String text, DialogInterface.OnClickListener listener,
                               DialogInterface.OnCancelListener cancelListener) {
        // One listener handles both buttons and tells them apart by the button constant;
        // cancelListener covers back or an outside touch, which press neither button.
        AlertDialog.Builder builder = new AlertDialog.Builder(Podcast_1620301713_2532af2b10.this);
        AlertDialog alertDialog = builder.
                setMessage(text).
                setPositiveButton(android.R.string.ok, listener).
                setNegativeButton(android.R.string.cancel, listener).
                setOnCancelListener(cancelListener).
                create();
        alertDialog.show();
    }

    private PlayerType playbackMode = PlayerType.STREAM;

    /**
     * Asks the manager to load the saved playlist file if it is newer than maxAgeMillis; the
     * answer arrives as PLAYLIST_LOADED, or as PLAYLIST_NOT_LOADED, which triggers expandPlaylist.
     */
    private void startPlaylistLoad(long maxAgeMillis) {
        Intent intent = new Intent("com.LanmeRo.Best.Podcast_1620301713_2532af2b10.PlaylistManager.action.LOAD",
                null, this, Podcast_1620301713_2532af2b10_PlaylistManager.class);
        intent.putExtra("com.LanmeRo.Best.PlaylistManager.extra.FILENAME", "Podcast_1620301713_2532af2b10_playlist.json");
        intent.putExtra("com.LanmeRo.Best.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);
        this.startService(intent);
    }

    /**
     * Seeds the manager's static slot with an empty playlist built with the same key and modes as
     * onCreate, then sends the resource array ids so the manager can expand it and save it to the
     * playlist file afterwards; the result arrives as PLAYLIST_EXPANDED.
     */
    private void expandPlaylist() {
        Intent intent = new Intent("com.LanmeRo.Best.Podcast_1620301713_2532af2b10.PlaylistManager.action.EXPAND",
                null, this.getApplicationContext(), Podcast_1620301713_2532af2b10_PlaylistManager.class);
        Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
        builder.key = "Podcast_1620301713_2532af2b10/podcast_playlist_26";
        builder.expandMode = Playlist.ExpandMode.MANUAL;
        builder.shuffleMode = this.getShuffleMode();
        builder.repeatMode = Playlist.RepeatMode.OFF;
        builder.itemClassName = "com.LanmeRo.Best.Podcast_1620301713_2532af2b10_Episode";
        Podcast_1620301713_2532af2b10_PlaylistManager.setCurrentPlaylist(builder.build());
        intent.putExtra("com.LanmeRo.Best.PlaylistManager.extra.FILES_RES_ID",
                R.array.Podcast_1620301713_2532af2b10_track_files);
        intent.putExtra("com.LanmeRo.Best.PlaylistManager.extra.TITLES_RES_ID",
                R.array.Podcast_1620301713_2532af2b10_track_titles);
        intent.putExtra("com.LanmeRo.Best.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
                R.array.Podcast_1620301713_2532af2b10_track_descriptions);
        intent.putExtra("com.LanmeRo.Best.PlaylistManager.extra.TRACK_TYPES_RES_ID",
                R.array.Podcast_1620301713_2532af2b10_track_types);
        intent.putExtra("com.LanmeRo.Best.PlaylistManager.extra.FILENAME", "Podcast_1620301713_2532af2b10_playlist.json");
        intent.putExtra("com.LanmeRo.Best.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        this.startService(intent);

        // Start progress animation
        this.startRefreshProgress();
    }

    /**
     * Expands the refresh item's action view as a progress indicator; before the menu exists it
     * only records the request, and onCreateOptionsMenu starts it.
     */
    private void startRefreshProgress() {
        if (this.refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.expandActionView(this.refreshMenuItem);
            this.progressWhenReady = false;
        } else {
            this.progressWhenReady = true;
        }
    }

    /**
     * Collapses the action view if the item exists and drops any request still waiting for the
     * menu.
     */
    private void stopRefreshProgress() {
        if (this.refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.collapseActionView(this.refreshMenuItem);
        }
        this.progressWhenReady = false;
    }

    /**
     * The playlist travels through the manager's static slot, so it must be set before the SAVE
     * intent is started.
     */
    private void savePlaylist() {
        Intent intent = new Intent("com.LanmeRo.Best.Podcast_1620301713_2532af2b10.PlaylistManager.action.SAVE",
                null, this, Podcast_1620301713_2532af2b10_PlaylistManager.class);
        intent.putExtra("com.LanmeRo.Best.PlaylistManager.extra.FILENAME", "Podcast_1620301713_2532af2b10_playlist.json");
        Podcast_1620301713_2532af2b10_PlaylistManager.setCurrentPlaylist(this.playlist);
        this.startService(intent);
    }

    /**
     * The first call creates the adapter with the cache service, which may still be null; later
     * calls give the existing adapter the new playlist and, once bound, the cache service. Then it
     * restores the row position and starts any auto play that is waiting.
     */
    private void setupAdapter() {
        if (this.recyclerView == null) {
            return;
        }

        // Set up adapter from our tracks
        if (this.recyclerView.getAdapter() == null) {
            EpisodeListAdapter adapter = new EpisodeListAdapter(this, this, this,
                    this.playlist, this.audioCacheService, R.layout.podcast_list_row_podcast_1620301713_2532af2b10);
            this.recyclerView.setAdapter(adapter);
        } else {
            EpisodeListAdapter adapter = (EpisodeListAdapter) this.recyclerView.getAdapter();
            if (adapter != null) {
                adapter.setPlaylist(this.playlist);
                if (this.audioCacheService != null) {
                    adapter.setCache(this.audioCacheService);
                }
            }
        }

        // Restore the scroll position
        this.restoreScrollPosition();

        // Do we need to start playing something?
        if (this.playlist != null && this.audioService != null) {
            // A requested track plays only when the service is stopped, or paused on another
            // playlist, so a track already paused in this list is not restarted; either way the
            // request is used up.
            if (this.autoPlayTrack >= 0) {
                boolean isSameList = this.playlist.isSameAs(this.audioService.getPlaylist());
                if (this.audioService.isStopped() || (this.audioService.isPaused() && !isSameList)) {
                    this.playTrack(this.autoPlayTrack);
                }
                this.autoPlayTrack = -1;
            } else if (this.autoPlayPending) {
                boolean isSameList = this.playlist.isSameAs(this.audioService.getPlaylist());
                if (this.audioService.isStopped() || (this.audioService.isPaused() && !isSameList)) {
                    this.playTrack(0);
                }
            } else {
                // With nothing waiting, the autoPlayPending reset below is skipped.
                return;
            }
            this.autoPlayPending = false;
        }
    }

    private void playTrack(int trackIndex) {

        // Position playlist at track index
        if (this.playlist != null) {
            // The current index moves even when nothing is played below, so the list reflects the
            // choice.
            this.playlist.setCurrentIndex(trackIndex);
        }

        // Get track info
        AudioItem audioItem = null;
        // The item is fetched through the adapter, so without an adapter nothing is played.
        EpisodeListAdapter adapter = (EpisodeListAdapter) this.recyclerView.getAdapter();
        if (adapter != null) {
            audioItem = adapter.getItem(trackIndex);
        }

        // Play it!
        if (audioItem != null && this.audioService != null) {
            this.audioService.setPlaylist(this.playlist);
            this.audioService.playerType = 2;
            this.audioService.setActive(true);
            Intent intent = new Intent(this.audioService.getPlayAction(), null, this, this.audioService.getClass());
            intent.putExtra("com.LanmeRo.Best.extra.TRACK_INDEX", trackIndex);
            if (this.audioCacheService != null) {
                // A saved progress of 0 or more is passed as SEEK_TO so playback resumes where the
                // track was left.
                int seekTo = this.audioCacheService.getProgress(audioItem.uri);
                if (seekTo >= 0) {
                    intent.putExtra("com.LanmeRo.Best.extra.SEEK_TO", seekTo);
                }
            }
            this.startService(intent);
            this.titleView = null;
            // Binding here covers a play request made before onStart's bind completed or after the
            // service was unbound.
            if (!this.serviceBound) {
                this.serviceBinding = true;
                this.bindService(intent, this.audioConnection, Context.BIND_AUTO_CREATE);
            }
        }

    }

    /**
     * Rejects the request with a toast when external storage is not mounted, the index is invalid,
     * the item is a live stream, or a ringtone is asked for while isNonPhoneDevice is false;
     * otherwise SetRingtoneService receives the item, the playlist folder and the ringtone type.
     */
    private void setSound(int trackIndex, int soundType) {
        if (!Podcast_1620301713_2532af2b10.isExternalStorageMounted()) {
            Toast.makeText(this, this.getString(R.string.unable_to_set_no_external_storage,
                    this.getSoundName(soundType)), Toast.LENGTH_LONG).show();

        } else if (this.playlist != null) {
            AudioItem audioItem = null;
            if (this.playlist.isValidIndex(trackIndex)) {
                audioItem = this.playlist.getItem(trackIndex);
            }
            if (audioItem != null) {
                if (audioItem.type.isLiveStream()) {

                    // Invalid stream type!
                    Toast.makeText(this,
                            this.getString(R.string.unable_to_set_live_stream, this.getSoundName(soundType)),
                            Toast.LENGTH_LONG).show();

                } else if (!this.isNonPhoneDevice() && soundType == RINGTONE_TYPE_RINGTONE) {

                    // Wifi only -- currently can't support ringtone!
                    Toast.makeText(this,
                            R.string.unable_to_set_ringtone_on_wifi,
                            Toast.LENGTH_LONG).show();

                } else {

                    // Valid device file -- start intent to set device file as the sound
                    Intent intent = new Intent(this, SetRingtoneService.class);
                    intent.putExtra("com.LanmeRo.Best.SetRingtoneService.AUDIO_ITEM", audioItem);
                    intent.putExtra("com.LanmeRo.Best.SetRingtoneService.AUDIO_FOLDER", this.playlist.folder);
                    intent.putExtra("com.LanmeRo.Best.SetRingtoneService.RINGTONE_TYPE", soundType);
                    this.startService(intent);
                }
            } else {
                Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
            }
        } else {
            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
        }
    }

    private String getSoundName(int soundType) {
        int resId;
        // Accepts only ringtone types 1, 2 and 4; any other value, such as sound type 3, throws
        // IllegalArgumentException, so callers must convert sound types before calling.
        switch (soundType) {
            case RINGTONE_TYPE_RINGTONE:
                resId = R.string.ringtone;
                break;

            case RINGTONE_TYPE_NOTIFICATION:
                resId = R.string.notification_sound;
                break;

            case RINGTONE_TYPE_ALARM:
                resId = R.string.alarm_sound;
                break;

            default:
                throw new IllegalArgumentException("Invalid type: " + soundType);
        }
        return this.getString(resId);
    }

    // Hands the new playlist to the audio service, keeping the service's current track if possible
    private void syncServicePlaylist(Playlist newPlaylist) {
        if (this.audioService != null && newPlaylist != null) {
            Playlist audioServicePlaylist = this.audioService.getPlaylist();
            if (audioServicePlaylist != null) {
                // Called before the index and state below are copied between the two playlists.
                Playlist.prepare();

                // When the service already holds newPlaylist itself, the re-indexing below is
                // skipped. Only the playback state and the reference are updated.
                if (audioServicePlaylist != newPlaylist) {

                    // If the service's playlist isn't this playlist, leave the service alone
                    if (!audioServicePlaylist.isSameAs(newPlaylist)) {
                        return;
                    }

                    // Continue playing at the same track in the new playlist
                    int currentIndex = audioServicePlaylist.getCurrentIndex();
                    if (!audioServicePlaylist.isValidIndex(currentIndex) || !AudioItem.areSame(audioServicePlaylist.getItem(currentIndex), this.audioService.getCurrentItem())) {
                        AudioItem audioServiceAudioItem = this.audioService.getCurrentItem();
                        if (audioServiceAudioItem != null) {
                            currentIndex = newPlaylist.indexOf(audioServiceAudioItem);
                            if (currentIndex == -1) {
                                currentIndex = newPlaylist.indexOfUri(audioServiceAudioItem.uri);
                            }
                        } else {
                            currentIndex = -1;
                        }
                    }
                    if (newPlaylist.isValidIndex(currentIndex)) {
                        newPlaylist.setCurrentIndex(currentIndex);
                    }
                }

                // Take over the service's playback state
                newPlaylist.playbackState = this.audioService.getState();
            }

            // Update the audio service's playlist to the new playlist
            this.audioService.setPlaylist(newPlaylist);
            // Handed over even when the service had no playlist yet.
            this.audioService.playerType = 2;
        }
    }

    /**
     * Reconciles each playlist item's cache entry with the files on disk and with the service's
     * current track, on a background thread; it returns whether any entry changed, and
     * onPostExecute redraws the list only then. It reads the activity's fields directly, so onStop
     * cancels it and the loops check isCancelled on each item.
     */
    final class RefreshCacheTask extends AsyncTask<Void, Object, Boolean> {

        public RefreshCacheTask() {
        }

        @Override
        protected final Boolean doInBackground(Void... params) {
            boolean changed = false;

            boolean hasFileAccess;
            boolean downloadsAllowed;
            final AudioCacheService cacheService = Podcast_1620301713_2532af2b10.this.audioCacheService;

            if (Podcast_1620301713_2532af2b10.this.playlist != null && cacheService != null) {
                hasFileAccess = StorageUtils.isExternalStorageAvailable();
                downloadsAllowed = StorageUtils.canDownload();

                if (Podcast_1620301713_2532af2b10.this.audioService != null) {

                    // When another playlist is playing, AudioItem.empty() stands in for the
                    // current item, so no row of this list counts as current.
                    boolean isTheCurrentPlaylist = Podcast_1620301713_2532af2b10.this.playlist.isSameAs(Podcast_1620301713_2532af2b10.this.audioService.getPlaylist());
                    AudioItem current = (isTheCurrentPlaylist)
                            ? Podcast_1620301713_2532af2b10.this.audioService.getCurrentItem() : AudioItem.empty();

                    int trackCount = Podcast_1620301713_2532af2b10.this.playlist.size();
                    for (int i = 0; i < trackCount; i++) {
                        if (this.isCancelled()) {
                            break;
                        }

                        AudioItem audioItem = Podcast_1620301713_2532af2b10.this.playlist.getItem(i);
                        if (audioItem != null) {
                            String uri = audioItem.uri;
                            boolean isCurrent = audioItem.isSameAs(current);

                            // Is the item in the cache?
                            if (cacheService.isCached(uri)) {
                                CacheItem cacheItem = cacheService.getCacheItem(uri);
                                // A retained entry whose file has disappeared, or cannot be
                                // checked because storage is unavailable, loses its retained flag.
                                boolean isDevice = cacheItem.retained;
                                if (isDevice) {
                                    boolean foundFile = hasFileAccess && cacheService != null
                                            && cacheItem.fileName != null && cacheItem.fileName.length() > 0
                                            && (new File(cacheService.getFilePath(cacheItem.fileName)).exists());
                                    if (!foundFile) {
                                        cacheService.setRetained(uri, false);
                                        changed = true;
                                    }
                                } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                    boolean foundFile = hasFileAccess && cacheService != null
                                            && cacheItem.fileName != null && cacheItem.fileName.length() > 0
                                            && (new File(cacheService.getFilePath(cacheItem.fileName)).exists());
                                    if (!foundFile) {
                                        cacheService.setStatus(uri, CacheItem.CacheState.NONE);
                                    } else {
                                        cacheService.setRetained(uri, true);
                                    }
                                    changed = true;
                                }

                                CacheItem.CacheState status = cacheItem.state;
                                // Queued remote files start downloading only when StorageUtils
                                // allows downloads; live streams are never started.
                                if (downloadsAllowed && status == CacheItem.CacheState.QUEUED) {
                                    if (audioItem.isRemote() && !audioItem.type.isLiveStream()) {
                                        cacheService.startDownload(audioItem.uri, false);
                                    }
                                } else if (status == CacheItem.CacheState.PLAYING
                                        || status == CacheItem.CacheState.STREAMING) {

                                    // A PLAYING or STREAMING entry that is not the service's
                                    // current track of this playlist is set to STOPPED.
                                    if (!isTheCurrentPlaylist || !isCurrent) {
                                        // This file isn't playing anymore -- so stop it
                                        cacheService.setStatus(uri, CacheItem.CacheState.STOPPED);
                                        changed = true;
                                    }
                                }
                            }

                            // The current track's entry follows the service: STREAMING or PLAYING
                            // while playing, PAUSED while paused; in any other state the entry is
                            // left as it is.
                            if (isTheCurrentPlaylist && isCurrent) {
                                // Update the status of the item currently playing...
                                AudioCacheService service = null;
                                CacheItem.CacheState status = CacheItem.CacheState.NONE;
                                if (Podcast_1620301713_2532af2b10.this.audioService.isPlaying()) {
                                    if (Podcast_1620301713_2532af2b10.this.audioService.isStreaming()) {
                                        service = cacheService;
                                        status = CacheItem.CacheState.STREAMING;
                                    } else {
                                        service = cacheService;
                                        status = CacheItem.CacheState.PLAYING;
                                    }
                                } else if (Podcast_1620301713_2532af2b10.this.audioService.isPaused()) {
                                    service = cacheService;
                                    status = CacheItem.CacheState.PAUSED;
                                }
                                if (service != null) {
                                    service.setStatus(uri, status);
                                    changed = true;
                                }
                            }
                        }
                    }
                } else {
                    // Without the audio service only the file checks run; playback states are not
                    // touched.
                    int trackCount = Podcast_1620301713_2532af2b10.this.playlist.size();
                    for (int i = 0; i < trackCount; i++) {
                        if (this.isCancelled()) {
                            break;
                        }
                        AudioItem audioItem = Podcast_1620301713_2532af2b10.this.playlist.getItem(i);
                        if (audioItem != null) {
                            String uri = audioItem.uri;
                            // Is the item in the cache?
                            if (cacheService.isCached(uri)) {
                                CacheItem cacheItem = cacheService.getCacheItem(uri);
                                boolean isDevice = cacheItem.retained;
                                if (isDevice) {
                                    boolean foundFile = hasFileAccess && cacheService != null
                                            && cacheItem.fileName != null && cacheItem.fileName.length() > 0
                                            && (new File(cacheService.getFilePath(cacheItem.fileName)).exists());
                                    if (!foundFile) {
                                        cacheService.setRetained(uri, false);
                                        changed = true;
                                    }
                                } else {
                                    CacheItem.CacheState status = cacheItem.state;
                                    if (status == CacheItem.CacheState.DOWNLOADED) {
                                        boolean foundFile = hasFileAccess && cacheService != null
                                                && cacheItem.fileName != null && cacheItem.fileName.length() > 0
                                                && (new File(cacheService.getFilePath(cacheItem.fileName)).exists());
                                        if (!foundFile) {
                                            cacheService.setStatus(uri, CacheItem.CacheState.NONE);
                                        } else {
                                            cacheService.setRetained(uri, true);
                                        }
                                        changed = true;
                                    }
                                }
                            }
                        }
                    }
                }
            } else {
                if (Podcast_1620301713_2532af2b10.this.playlist != null) {
                    AudioCacheService service = Podcast_1620301713_2532af2b10.this.audioCacheService;
                }
            }

            return changed;
        }

        @Override
        protected final void onCancelled() {
        }

        @Override
        protected final void onPostExecute(Boolean changed) {
            // A cancelled task does not touch the views, which may belong to a stopped activity.
            if (!this.isCancelled()) {
                if (changed && Podcast_1620301713_2532af2b10.this.recyclerView != null) {
                    RecyclerView.Adapter adapter = Podcast_1620301713_2532af2b10.this.recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                }
            }
        }
    }

    public class SetRingtoneReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            // If the ringtone set...
            if ("com.LanmeRo.Best.SetRingtoneService.RINGTONE_SET".equals(action)) {

            } else if ("com.LanmeRo.Best.SetRingtoneService.ERROR".equals(action)) {

            }
        }
    }

    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            // Whether playback should follow is decided before this.playlist is replaced, by
            // comparing the service's playlist with the old one; a service with no playlist also
            // follows.
            if ("com.LanmeRo.Best.Podcast_1620301713_2532af2b10.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // Keep playing if the audio service plays this playlist
                boolean keepPlaying = false;
                Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
                Playlist.ShuffleMode shuffleMode = Podcast_1620301713_2532af2b10.this.getShuffleMode();
                if (Podcast_1620301713_2532af2b10.this.audioService != null) {
                    keepPlaying = Podcast_1620301713_2532af2b10.this.audioService.getPlaylist() == null
                            || Podcast_1620301713_2532af2b10.this.audioService.getPlaylist().isSameAs(Podcast_1620301713_2532af2b10.this.playlist);
                }

                // Get the loaded playlist
                Playlist newPlaylist = Podcast_1620301713_2532af2b10_PlaylistManager.getCurrentPlaylist();
                if (newPlaylist != null) {
                    Podcast_1620301713_2532af2b10.this.playlist = newPlaylist;
                    Podcast_1620301713_2532af2b10.this.playlist.repeatMode = repeatMode;
                    Podcast_1620301713_2532af2b10.this.playlist.shuffleMode = shuffleMode;

                    Podcast_1620301713_2532af2b10.this.syncServicePlaylist(Podcast_1620301713_2532af2b10.this.playlist);

                    // Now set up the RecyclerView for the playlist
                    Podcast_1620301713_2532af2b10.this.setupAdapter();

                    // Writes the loaded playlist back through the manager, after the adapter has
                    // it.
                    Podcast_1620301713_2532af2b10.this.savePlaylist();

                    if (keepPlaying) {
                        Podcast_1620301713_2532af2b10.this.audioService.setPlaylist(Podcast_1620301713_2532af2b10.this.playlist);
                        Podcast_1620301713_2532af2b10.this.audioService.playerType = 2;
                    }

                    // Rebuilds the menu so the go-to-current item reflects the new playlist.
                    Podcast_1620301713_2532af2b10.this.supportInvalidateOptionsMenu();

                }
            } else if ("com.LanmeRo.Best.Podcast_1620301713_2532af2b10.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // No usable saved file, so the playlist is rebuilt from the resource arrays.
                Podcast_1620301713_2532af2b10.this.expandPlaylist();

            } else if ("com.LanmeRo.Best.Podcast_1620301713_2532af2b10.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                // Same steps as PLAYLIST_LOADED except the save, which the expand request already
                // asked for through SAVE_AFTER_EXPANDING.
                boolean keepPlaying = false;
                Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
                Playlist.ShuffleMode shuffleMode = Podcast_1620301713_2532af2b10.this.getShuffleMode();
                if (Podcast_1620301713_2532af2b10.this.audioService != null) {
                    keepPlaying = Podcast_1620301713_2532af2b10.this.audioService.getPlaylist() == null
                            || Podcast_1620301713_2532af2b10.this.audioService.getPlaylist().isSameAs(Podcast_1620301713_2532af2b10.this.playlist);
                }
                Playlist newPlaylist = Podcast_1620301713_2532af2b10_PlaylistManager.getCurrentPlaylist();
                if (newPlaylist != null) {
                    Podcast_1620301713_2532af2b10.this.playlist = newPlaylist;
                    Podcast_1620301713_2532af2b10.this.playlist.repeatMode = repeatMode;
                    Podcast_1620301713_2532af2b10.this.playlist.shuffleMode = shuffleMode;

                    Podcast_1620301713_2532af2b10.this.syncServicePlaylist(Podcast_1620301713_2532af2b10.this.playlist);

                    Podcast_1620301713_2532af2b10.this.setupAdapter();

                    if (keepPlaying) {
                        Podcast_1620301713_2532af2b10.this.audioService.setPlaylist(Podcast_1620301713_2532af2b10.this.playlist);
                        Podcast_1620301713_2532af2b10.this.audioService.playerType = 2;
                    }

                    Podcast_1620301713_2532af2b10.this.supportInvalidateOptionsMenu();

                }
                // The refresh animation stops even when the expanded playlist is null.
                Podcast_1620301713_2532af2b10.this.stopRefreshProgress();

            } else if ("com.LanmeRo.Best.Podcast_1620301713_2532af2b10.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
                // Nothing to do for now

            } else if ("com.LanmeRo.Best.Podcast_1620301713_2532af2b10.PlaylistManager.broadcast.ERROR".equals(action)) {
                String statusString = intent.getStringExtra("com.LanmeRo.Best.PlaylistManager.extra.STATUS");
                if (statusString != null) {
                    // valueOf throws IllegalArgumentException for a name that is not a
                    // PlaylistStatus constant; only ERROR_EXPANDING has an effect, stopping the
                    // refresh animation.
                    PlaylistStatus status = PlaylistStatus.valueOf(statusString);
                    switch (status) {
                        case ERROR_EXPANDING:
                            // Stop the progress indicator
                            Podcast_1620301713_2532af2b10.this.stopRefreshProgress();
                            break;
                        default:
                            // nothing
                            break;
                    }
                }
            }
        }
    }

    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            // Any change of cache status redraws every row, since the receiver is not told which
            // rows changed.
            if ("com.LanmeRo.Best.AudioCache.broadcast.STATUS_CHANGE".equals(action)) {
                RecyclerView.Adapter adapter = Podcast_1620301713_2532af2b10.this.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }

            } else if ("com.LanmeRo.Best.AudioCache.broadcast.DOWNLOADED".equals(action)
                    || "com.LanmeRo.Best.AudioCache.broadcast.ALREADY_IN_CACHE".equals(action)) {
                String uri = intent.getStringExtra("com.LanmeRo.Best.extra.FROM_URI");
                boolean goodUri = uri != null && uri.length() > 0;
                if (goodUri && Podcast_1620301713_2532af2b10.this.playlist != null) {
                    Podcast_1620301713_2532af2b10.this.playlist.indexOfUri(uri);
                }
            } else if ("com.LanmeRo.Best.AudioCache.broadcast.DELETED".equals(action)) {
                String uri = intent.getStringExtra("com.LanmeRo.Best.extra.FROM_URI");
                boolean goodUri = uri != null && uri.length() > 0;
                if (goodUri && Podcast_1620301713_2532af2b10.this.playlist != null) {
                    // The toast is shown only when the deleted uri belongs to this playlist, since
                    // the cache service is shared.
                    if (Podcast_1620301713_2532af2b10.this.playlist.indexOfUri(uri) != -1) {
                        // The deleted file belongs to this playlist
                        Toast.makeText(Podcast_1620301713_2532af2b10.this, R.string.downloaded_file_deleted, Toast.LENGTH_LONG).show();
                    }
                }
            } else if ("com.LanmeRo.Best.AudioCache.broadcast.LOADED".equals(action)) {
                String filename = intent.getStringExtra("com.LanmeRo.Best.extra.FILENAME");
                // Only the two cache files this screen selects trigger a new sync pass and a
                // redraw; other files are ignored.
                if (filename != null && (filename.equals("audio_cache.dat") || filename.equals("Podcast_1620301713_2532af2b10_cache.dat"))) {
                    Podcast_1620301713_2532af2b10.this.cacheSyncTask = new RefreshCacheTask();
                    if (Podcast_1620301713_2532af2b10.this.cacheSyncTask != null) {
                        Podcast_1620301713_2532af2b10.this.cacheSyncTask.execute();
                    }
                    RecyclerView.Adapter adapter = Podcast_1620301713_2532af2b10.this.recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                }
            } else if ("com.LanmeRo.Best.AudioCache.broadcast.CANCELLED".equals(action)) {

            } else if ("com.LanmeRo.Best.AudioCache.broadcast.ERROR".equals(action)) {
                String message = intent.getStringExtra("com.LanmeRo.Best.extra.ERROR_MESSAGE");
                if (message != null && message.length() > 0) {
                    // Cache errors are shown only when the broadcast carries a non-empty message.
                    Toast.makeText(Podcast_1620301713_2532af2b10.this, message, Toast.LENGTH_LONG).show();
                }
            }
        }
    }

    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            // Broadcasts about another playlist would move this screen's seek bar and status, so
            // all are dropped here.
            if (!Podcast_1620301713_2532af2b10.this.isPlayingThisPlaylist()) {
                return;
            }

            if ("com.LanmeRo.Best.broadcast.STATE_CHANGED".equals(action)) {
                String stateString = intent.getStringExtra("com.LanmeRo.Best.extra.STATE");
                int playerType = intent.getIntExtra("com.LanmeRo.Best.extra.PLAYER_TYPE", 0);
                RecyclerView.Adapter adapter = Podcast_1620301713_2532af2b10.this.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else if ("com.LanmeRo.Best.broadcast.POSITION_CHANGED".equals(action)) {
                if (Podcast_1620301713_2532af2b10.this.seekBar != null) {
                    // The broadcast position, defaulting to 0, moves the seek bar and the elapsed
                    // time label.
                    int seekPosition = intent.getIntExtra("com.LanmeRo.Best.extra.SEEK_POSITION", 0);
                    Podcast_1620301713_2532af2b10.this.seekBar.setProgress(seekPosition);
                    String timeText = TimeFormatter.formatTime(seekPosition);
                    Podcast_1620301713_2532af2b10.this.setCurrentTimeText(timeText);
                }

            } else if ("com.LanmeRo.Best.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {

            } else if ("com.LanmeRo.Best.broadcast.TRACK_CHANGED".equals(action)) {

            } else if ("com.LanmeRo.Best.broadcast.ERROR".equals(action)) {
                String error = intent.getStringExtra("com.LanmeRo.Best.extra.ERROR_MESSAGE");
                if (error != null) {
                    // The error replaces the track title text and is kept in statusText so it
                    // survives rotation.
                    Podcast_1620301713_2532af2b10.this.setStatusText(error);
                }
            }
        }
    }

    static PendingIntent getPlayPendingIntent(Context context, Playlist playlist,
                                              int trackIndex, String trackTitle, int requestCode) {
        // Flags 0 and a caller-supplied request code; callers pass a fresh code so each track's
        // play intent stays separate.
        return PendingIntent.getService(context, requestCode,
                buildPlayIntent(context, playlist, trackIndex, trackTitle),
                0);
    }

    private static Intent buildPlayIntent(Context context, Playlist playlist, int trackIndex, String trackTitle) {
        // The play intent names the track index, the player type and, when present, the playlist
        // id, so the service can start the right track without this activity.
        Intent intent = new Intent("com.LanmeRo.Best.audio.action.PLAY", null, context, AudioService.class);
        intent.putExtra("com.LanmeRo.Best.extra.TRACK_INDEX", trackIndex);
        intent.putExtra("com.LanmeRo.Best.extra.PLAYER_TYPE", 2);

        // Add playlist ID, if any
        if (playlist != null) {
            intent.putExtra("com.LanmeRo.Best.extra.PLAYLIST_ID", playlist.id);
        }

        // Tell the service how to load playlists...
        intent.putExtra("com.LanmeRo.Best.extra.PLAYLIST_MANAGER_PREFIX",
                Podcast_1620301713_2532af2b10_PlaylistManager.getActionPrefix());

        // The title extra is added only for a non-empty track title.
        if (trackTitle != null && trackTitle.isEmpty() == false) {
            intent.putExtra("com.LanmeRo.Best.extra.TITLE", trackTitle);
        }
        Intent loadIntent = Podcast_1620301713_2532af2b10_PlaylistManager.createLoadIntent(context,
                "Podcast_1620301713_2532af2b10_playlist.json");
        intent.putExtra("com.LanmeRo.Best.extra.PLAYLIST_LOAD_INTENT",
                PendingIntent.getService(context, RequestCodes.next(), loadIntent, 0));

        return intent;
    }

    private static String getEventName() {
        // Yields "podcast_event".
        return "Podcast".toLowerCase() + "_event";
    }

    private boolean isPlayingThisPlaylist() {
        // Compares with isSameAs, so it is true whenever the service holds a matching playlist,
        // whether or not audio is playing.
        return this.audioService != null && this.playlist != null
                && this.playlist.isSameAs(this.audioService.getPlaylist());
    }

    private void setStatusText(String statusText) {
        this.statusText = statusText;
        // The view is looked up lazily and cached; onStop and playTrack null the cache so the next
        // call finds the view again.
        if (this.titleView == null) {
            this.titleView = (TextView) this.findViewById(R.id.track_title);
        }
        if (this.titleView != null) {
            this.titleView.setText(statusText);
        }
    }

    private void setCurrentTimeText(String timeText) {
        if (this.currentTimeView == null) {
            this.currentTimeView = (TextView) this.findViewById(R.id.time_current);
        }
        if (this.currentTimeView != null) {
            this.currentTimeView.setText(timeText);
        }
    }

    /**
     * Each run shows the current time label according to timeVisible, then flips the flag, so
     * successive runs alternate hidden and visible starting with hidden.
     */
    private BlinkTimer statusBlinker = new BlinkTimer(new Runnable() {
        @Override
        public void run() {
            if (Podcast_1620301713_2532af2b10.this.currentTimeView != null) {
                Podcast_1620301713_2532af2b10.this.currentTimeView.setVisibility(
                        Podcast_1620301713_2532af2b10.this.timeVisible ? View.VISIBLE : View.INVISIBLE);
                Podcast_1620301713_2532af2b10.this.timeVisible =
                        !Podcast_1620301713_2532af2b10.this.timeVisible;
            }
        }
    });

    private boolean timeVisible = false;

    /**
     * A Handler created with no arguments uses the looper of the thread building the activity,
     * which is the main thread, so runnables posted to it may touch views.
     */
    private final Handler handler = new Handler();

    /**
     * Refreshes the seek bar and the time label from the service, reposting itself on the seek bar
     * every 1000 ms while the service is playing; a position of -1 shows "0:00".
     */
    private Runnable progressUpdater = new Runnable() {
        @Override
        public void run() {

            // Update the progress bar positioning?
            if (Podcast_1620301713_2532af2b10.this.audioService != null) {
                if (Podcast_1620301713_2532af2b10.this.seekBar != null) {
                    int position = Podcast_1620301713_2532af2b10.this.audioService.getPosition();
                    if (position != -1) {
                        Podcast_1620301713_2532af2b10.this.seekBar.setProgress(position);
                        String timeText = TimeFormatter.formatTime(position);
                        Podcast_1620301713_2532af2b10.this.setCurrentTimeText(timeText);
                    } else {
                        Podcast_1620301713_2532af2b10.this.seekBar.setProgress(position);
                        Podcast_1620301713_2532af2b10.this.setCurrentTimeText("0:00");
                    }
                    if (Podcast_1620301713_2532af2b10.this.audioService.isPlaying()) {
                        Podcast_1620301713_2532af2b10.this.seekBar.postDelayed(this, 1 * 1000);
                    }
                }
            }
        }
    };

    // Audio cache service connection
    private ServiceConnection cacheConnection = new ServiceConnection() {

        @Override
        public final void onServiceConnected(ComponentName name, IBinder service) {

            // Get the service binder
            ServiceBinder binder = (ServiceBinder) service;

            // Get the service
            Podcast_1620301713_2532af2b10.this.audioCacheService = (AudioCacheService) binder.serviceReference.get();
            // The file selection and preload here match the else branch in onStart, so both first
            // binding and a later start pick the same cache files.
            Podcast_1620301713_2532af2b10.this.cacheServiceBound = true;
            Podcast_1620301713_2532af2b10.this.audioCacheService.setCurrentFile("audio_cache.dat");
            Podcast_1620301713_2532af2b10.this.audioCacheService.preload("Podcast_1620301713_2532af2b10_cache.dat");

            // If the audio service plays this playlist, tell it to refresh
            if (Podcast_1620301713_2532af2b10.this.audioService != null
                    && Podcast_1620301713_2532af2b10.this.playlist != null) {
                // The service is marked active only when it holds this playlist.
                if (Podcast_1620301713_2532af2b10.this.playlist.isSameAs(Podcast_1620301713_2532af2b10.this.audioService.getPlaylist())) {
                    Podcast_1620301713_2532af2b10.this.audioService.setActive(true);
                }
            }

            // Pass the cache service to the adapter
            EpisodeListAdapter adapter = (EpisodeListAdapter) Podcast_1620301713_2532af2b10.this.recyclerView.getAdapter();
            if (adapter != null) {
                // Until this point the adapter may have been built without a cache, so rows gain
                // their download state now.
                adapter.setCache(Podcast_1620301713_2532af2b10.this.audioCacheService);
            }

            // Start the AsyncTask that verifies the cache states of the playlist items
            Podcast_1620301713_2532af2b10.this.cacheSyncTask = new RefreshCacheTask();
            if (Podcast_1620301713_2532af2b10.this.cacheSyncTask != null) {
                Podcast_1620301713_2532af2b10.this.cacheSyncTask.execute();
            }
        }

        @Override
        public final void onServiceDisconnected(ComponentName name) {
            // Clears the bound flag and stops the adapter from reading the lost service.
            Podcast_1620301713_2532af2b10.this.cacheServiceBound = false;
            Podcast_1620301713_2532af2b10.this.nowPlayingState = null;

            EpisodeListAdapter adapter = (EpisodeListAdapter) Podcast_1620301713_2532af2b10.this.recyclerView.getAdapter();
            if (adapter != null) {
                adapter.setCache((CacheSnapshot) null);
            }
        }
    };

    // Audio service connection
    private ServiceConnection audioConnection = new ServiceConnection() {

        @Override
        public void onServiceConnected(ComponentName name, IBinder binder) {
            ServiceBinder serviceBinder = (ServiceBinder) binder;
            Podcast_1620301713_2532af2b10.this.audioService = (AudioService) serviceBinder.serviceReference.get();
            Podcast_1620301713_2532af2b10.this.serviceBound = true;

            if (Podcast_1620301713_2532af2b10.this.playlist != null && Podcast_1620301713_2532af2b10.this.audioService != null) {
                Playlist servicePlaylist = Podcast_1620301713_2532af2b10.this.audioService.getPlaylist();
                // An empty or missing service playlist gets this one; a matching one replaces this
                // activity's copy, so the list and the service share one Playlist object and the
                // service's index changes show in the list. A different playlist is left playing
                // untouched.
                if (servicePlaylist == null || servicePlaylist.size() == 0) {
                    // No playlist: set ours
                    Podcast_1620301713_2532af2b10.this.audioService.setPlaylist(Podcast_1620301713_2532af2b10.this.playlist);
                    Podcast_1620301713_2532af2b10.this.audioService.playerType = 2;
                    Podcast_1620301713_2532af2b10.this.audioService.setActive(true);

                } else if (Podcast_1620301713_2532af2b10.this.playlist.isSameAs(servicePlaylist)) {
                    // Same playlist: get changes
                    Podcast_1620301713_2532af2b10.this.playlist = servicePlaylist;
                    Podcast_1620301713_2532af2b10.this.audioService.playerType = 2;
                    Podcast_1620301713_2532af2b10.this.audioService.setActive(true);
                    EpisodeListAdapter adapter = (EpisodeListAdapter) Podcast_1620301713_2532af2b10.this.recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.setPlaylist(servicePlaylist);
                    }
                }

                // Refresh the cache states of the playlist items
                Podcast_1620301713_2532af2b10.this.cacheSyncTask = new RefreshCacheTask();
                if (Podcast_1620301713_2532af2b10.this.cacheSyncTask != null) {
                    Podcast_1620301713_2532af2b10.this.cacheSyncTask.execute();
                }

                // Start playing?
                if (Podcast_1620301713_2532af2b10.this.autoPlayTrack >= 0) {
                    boolean isSameList = Podcast_1620301713_2532af2b10.this.playlist.isSameAs(Podcast_1620301713_2532af2b10.this.audioService.getPlaylist());
                    if (Podcast_1620301713_2532af2b10.this.audioService.isStopped() || (Podcast_1620301713_2532af2b10.this.audioService.isPaused() && !isSameList)) {
                        Podcast_1620301713_2532af2b10.this.playTrack(Podcast_1620301713_2532af2b10.this.autoPlayTrack);
                    }
                    Podcast_1620301713_2532af2b10.this.autoPlayTrack = -1;
                    Podcast_1620301713_2532af2b10.this.autoPlayPending = false;
                } else if (Podcast_1620301713_2532af2b10.this.autoPlayPending) {
                    // Play from the beginning of the list
                    Podcast_1620301713_2532af2b10.this.playTrack(0);
                    Podcast_1620301713_2532af2b10.this.autoPlayPending = false;
                }
            }
            // Rebuilds the menu so the go-to-current item reflects the newly bound service.
            Podcast_1620301713_2532af2b10.this.supportInvalidateOptionsMenu();
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            // Only the bound flag changes; audioService keeps its old reference until onDestroy
            // clears it.
            Podcast_1620301713_2532af2b10.this.serviceBound = false;
        }
    };

    /**
     * May be called from a task callback, so the dialog work is posted to the main-thread handler;
     * the pending fields are cleared first so a rotation in between does not restart the lookup.
     */
    private void showTrackInfo(final AudioItem item, final StationInfo result) {
        this.pendingTask = null;
        this.pendingAudioItem = null;

        if (this.handler != null) {
            this.handler.post(new Runnable() {
                @Override
                public void run() {

                    Podcast_1620301713_2532af2b10.this.removeDialog(DIALOG_GETTING_TRACK_INFO);
                    String eol = System.getProperty("line.separator");
                    // A null result or the StationInfo.empty() instance, compared by identity,
                    // shows only the item title with no stream status.
                    if (result == null || result == StationInfo.empty()) {

                        Podcast_1620301713_2532af2b10.this.trackInfoTitle = item.title;
                        Podcast_1620301713_2532af2b10.this.trackInfoShoutcast = "";

                    } else {

                        // Display shoutcast stream information
                        if (result.getSongTitle().length() > 0) {
                            // A song title is placed two line breaks under the item title: "Live"
                            // with song "Song A" gives "Live", a blank line, then "Song A".
                            Podcast_1620301713_2532af2b10.this.trackInfoTitle = item.title + eol + eol + result.getSongTitle();
                        } else {
                            Podcast_1620301713_2532af2b10.this.trackInfoTitle = item.title;
                        }

                        // A status of 0 reads as offline and any other value as online, followed
                        // by one line each for current and unique listeners, peak listeners, max
                        // listeners and bitrate.
                        Podcast_1620301713_2532af2b10.this.trackInfoShoutcast = Podcast_1620301713_2532af2b10.this.getString(result.status != 0
                                ? R.string.metadata_status_online
                                : R.string.metadata_status_offline) + eol +
                                Podcast_1620301713_2532af2b10.this.getString(R.string.metadata_current_listeners, result.currentListeners, result.uniqueListeners) + eol +
                                Podcast_1620301713_2532af2b10.this.getString(R.string.metadata_peak_listeners, result.peakListeners) + eol +
                                Podcast_1620301713_2532af2b10.this.getString(R.string.metadata_max_listeners, result.maxListeners) + eol +
                                Podcast_1620301713_2532af2b10.this.getString(R.string.metadata_bitrate, result.bitrate);

                    }

                    // Streams have no tag data, so artist, album and year are cleared and their
                    // sections hide.
                    Podcast_1620301713_2532af2b10.this.trackInfoArtist = "";
                    Podcast_1620301713_2532af2b10.this.trackInfoAlbum = "";
                    Podcast_1620301713_2532af2b10.this.trackInfoYear = "";
                    Podcast_1620301713_2532af2b10.this.trackInfoDescription = item.description;
                    Podcast_1620301713_2532af2b10.this.trackInfoScrollY = 0;

                    Podcast_1620301713_2532af2b10.this.showingTrackInfo = true;
                    Podcast_1620301713_2532af2b10.this.showDialog(DIALOG_LISTENING_TO_TRACK_INFO);
                }
            });
        }
    }

    private boolean isNewBad7Html(String badUrl) {
        // True only for a non-null url different from the last recorded one; a null url skips the
        // fetch and shows the item's own info.
        return badUrl != null && !badUrl.equals(this.lastBad7Html);
    }

    private int displayRotation = -1;

    /**
     * -1 means no track was requested; see onCreate for how the intent sets it.
     */
    private int autoPlayTrack = -1;

    /**
     * These flags gate which context and options menu entries appear and whether their handlers
     * act.
     */
    private boolean alarmEnabled = false;

    private boolean shareEnabled = true;

    private boolean allowRingtoneSet = false;

    private boolean allowNotificationSet = false;

    private boolean allowShareMenu = true;

    /**
     * Request code for the write-settings screen, kept apart from the permission request codes 1
     * to 3.
     */
    private static final int CHANGE_WRITE_SETTINGS_PERMISSION = 50;

    /**
     * Permission request codes are the sound types themselves, so the result code alone identifies
     * which sound to set.
     */
    private static final int SET_RINGTONE_PERMISSION = SOUND_TYPE_RINGTONE;

    private static final int SET_NOTIFICATION_PERMISSION = SOUND_TYPE_NOTIFICATION;

    private static final int SET_ALARM_PERMISSION = SOUND_TYPE_ALARM;

    /**
     * Created lazily by showToast and reused for each later message.
     */
    private Toast toast = null;

}

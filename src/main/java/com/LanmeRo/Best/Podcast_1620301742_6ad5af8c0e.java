/*
 * Runs the podcast screen: a RecyclerView of playlist episodes with transport controls,
 * per-episode context menus and a toolbar menu. onStart binds AudioService and AudioCacheService
 * and registers local broadcast receivers; onStop saves the playlist, unbinds both services and
 * unregisters the receivers, so the service fields are usable only between those calls. The
 * playlist comes either straight from resource arrays or from the playlist manager service, whose
 * load, expand and save results return as broadcasts that replace the playlist field and rebuild
 * the adapter. Track details are fetched by background tasks behind managed dialogs whose ids are
 * DialogID ordinals.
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
 * The activity is its own click listener for the control buttons, the adapter's track-click target
 * and the adapter's context-menu builder, so onClick, onTrackClick and populateContextMenu all
 * work on the same playlist and service fields. It uses the deprecated managed-dialog calls
 * (showDialog, removeDialog, onCreateDialog, onPrepareDialog) and ProgressDialog, which the
 * annotation keeps from raising warnings.
 */
@SuppressWarnings("deprecation")
public class Podcast_1620301742_6ad5af8c0e extends AndromoActivity implements View.OnClickListener,
        EpisodeListAdapter.TrackClickListener, EpisodeListAdapter.ContextMenuListener {

    // Constants
    private static final String PLAYLIST_FILENAME = "Podcast_1620301742_6ad5af8c0e_playlist.json";
    /**
     * Both this name and "audio_cache.dat" are preloaded into the cache service, and a LOADED
     * broadcast naming either one starts a cache sync; a LOADED broadcast for any other file name
     * is ignored.
     */
    private static final String CACHE_FILENAME = "Podcast_1620301742_6ad5af8c0e_cache.dat";
    /**
     * Used as the builder key for every playlist this screen builds, both the resource-backed one
     * and the seed playlist handed to the manager before an expansion.
     */
    private static final String PLAYLIST_FOLDER = "Podcast_1620301742_6ad5af8c0e/podcast_playlist_30";
    /**
     * Multiplied by DateUtils.DAY_IN_MILLIS to give the maximum playlist age sent to the manager:
     * 1 × 86,400,000 = 86,400,000 ms.
     */
    private static final int PLAYLIST_EXPIRATION_DAYS = 1;
    /**
     * Fully qualified name of the episode class, set as itemClassName on every playlist builder in
     * this activity.
     */
    private static final String PLAYLIST_EPISODE_CLASS = "com.LanmeRo.Best.Podcast_1620301742_6ad5af8c0e_Episode";
    /**
     * Request code for the system write-settings screen. It differs from the codes 1 to 3 that
     * startSetRingtone uses for the storage permission, so the two round trips cannot be confused
     * by onActivityResult and onRequestPermissionsResult.
     */
    private static final int WRITE_SETTINGS_REQUEST_CODE = 50;

    /**
     * The ordinals double as managed dialog ids: DIALOG_ERROR 0, DIALOG_RINGTONE 1,
     * DIALOG_TRACK_INFO 2, DIALOG_GETTING_TRACK_INFO 3. onCreateDialog switches on the literal
     * values 2 and 3, so reordering or inserting constants would route dialogs to the wrong case.
     */
    enum DialogID {
        DIALOG_ERROR,
        DIALOG_RINGTONE,
        DIALOG_TRACK_INFO,
        DIALOG_GETTING_TRACK_INFO,
    }

    /**
     * Wraps buildPlayIntent in a service PendingIntent so another component can start playback
     * later; download-and-play hands it to the cache service as the autoplay trigger. The caller
     * supplies a distinct launchRequest from RequestCodes.next() because PendingIntents with an
     * equal intent and the same request code would be shared.
     */
    static PendingIntent buildPlayPendingIntent(Context context, Playlist playlist, int track, String title, int launchRequest) {
        return PendingIntent.getService(context, launchRequest, buildPlayIntent(context, playlist, track, title), 0);
    }

    /**
     * Builds a PLAY command for AudioService carrying player type 2 and the track index, plus a
     * PendingIntent that makes the playlist manager load PLAYLIST_FILENAME, so the command carries
     * what the service needs to rebuild the playlist itself.
     */
    private static Intent buildPlayIntent(Context context, Playlist playlist, int track, String title) {
        Intent intent = new Intent("com.LanmeRo.Best.audio.action.PLAY", null, context, AudioService.class);
        intent.putExtra("com.LanmeRo.Best.extra.TRACK_INDEX", track);
        intent.putExtra("com.LanmeRo.Best.extra.PLAYER_TYPE", 2);

        // A null playlist just omits the id extra; the track index is still sent.
        if (playlist != null)
            intent.putExtra("com.LanmeRo.Best.extra.PLAYLIST_ID", playlist.id);
        intent.putExtra("com.LanmeRo.Best.extra.PLAYLIST_MANAGER_PREFIX",
                Podcast_1620301742_6ad5af8c0e_PlaylistManager.getActionPrefix());
        // Empty titles are left out rather than sent as an empty extra.
        if (title != null && !title.isEmpty())
            intent.putExtra("com.LanmeRo.Best.extra.TITLE", title);

        // Create a PendingIntent that loads the playlist
        Intent loadPlaylistIntent = Podcast_1620301742_6ad5af8c0e_PlaylistManager.createLoadIntent(context, PLAYLIST_FILENAME);
        // A fresh request code keeps this load PendingIntent separate from earlier ones built from
        // an equal intent, so each play command carries its own.
        PendingIntent loadPlaylist = PendingIntent.getService(context, RequestCodes.next(),
                loadPlaylistIntent, 0);

        intent.putExtra("com.LanmeRo.Best.extra.PLAYLIST_LOAD_INTENT", loadPlaylist);
        return intent;
    }

    // Essential members for AndromoActivity
    private static AndromoActivity.ActivityHelper parentChecker = new AndromoActivity.ActivityHelper();
    /**
     * -1 means not resolved yet; onCreate fills it from ResourceHelper.getThemeColor, and the
     * share fallback passes it to ResourceHelper.getAppName.
     */
    int themeColor = -1;

    /**
     * Ringtone kind (1 ringtone, 2 notification, 3 alarm) awaiting a permission answer, carried
     * across the confirm dialog, the permission request and the write-settings screen; -1 means
     * nothing is pending. Every path that finishes or abandons the request resets it together with
     * pendingItemIndex.
     */
    private int pendingRequestCode = -1;
    /**
     * Playlist position of the item to set as a sound; -1 means none. onActivityResult resumes the
     * request only when both this and pendingRequestCode are not -1.
     */
    private int pendingItemIndex = -1;
    /**
     * Last text given to setStatusText; saved as "StatusText" in the instance state and reapplied
     * in onCreate after recreation.
     */
    private String statusText;

    /** The player type to use (built-in or streaming) */
    private PlayerType playerType = PlayerType.STREAM;

    /**
     * Created once by setRepeatMode and reused, so repeated repeat-mode changes replace the text
     * of one toast instead of stacking new toasts.
     */
    private Toast toast = null;
    private int audioFlagsA = -536870913;
    private int audioFlagsB = -536870913;
    /**
     * True from onRetainCustomNonConfigurationInstance until the next onPause resets it.
     */
    private boolean configurationRetained;

    /**
     * The ringtone, notification and alarm context actions (groups 1, 2 and 3) only act when the
     * matching flag is true.
     */
    private boolean ringtoneAllowed = false;
    private boolean notificationAllowed = false;
    private boolean alarmAllowed = false;

    /**
     * Gates the per-episode share entry, group 4, both when the context menu is built and when the
     * choice is handled.
     */
    private boolean shareEnabled = true;
    /**
     * When true the toolbar share item is always shown with an icon; when false it is removed from
     * the menu.
     */
    private boolean shareButtonEnabled = true;
    /**
     * Gates the download and download-and-play context entries for remote episodes the cache
     * cannot supply yet.
     */
    private static boolean downloadMenuEnabled = true;

    // Audio services related members
    private AudioService audioService;
    /**
     * Set when the audio connection reports the service; onServiceDisconnected clears it while the
     * audioService reference stays in place.
     */
    private boolean serviceBound = false;
    /**
     * Set before bindService is called so onStart does not bind a second time while the first bind
     * is still pending; onStop unbinds when either this or serviceBound is set and then clears
     * both.
     */
    private boolean serviceBindRequested = false;

    // Audio cache related members
    private boolean cacheBound;
    /**
     * Same roles as serviceBound and serviceBindRequested, for the cache service connection.
     */
    private boolean cacheBindRequested;
    /**
     * Bound cache service; null before the connection reports and after onStop, so each user
     * checks it first.
     */
    private AudioCacheService cacheService;
    /**
     * Each receiver field is non-null only while registered, from onStart to onStop; the null
     * checks in onStart prevent a second registration of the same kind.
     */
    private AudioCacheServiceReceiver cacheReceiver;
    private AudioServiceReceiver audioReceiver;
    private SetRingtoneReceiver ringtoneReceiver;
    private PlaylistManagerReceiver playlistReceiver;

    /**
     * Obtained in onCreate; all four receivers register and unregister through it, so they receive
     * only broadcasts sent through LocalBroadcastManager within this app's process.
     */
    private LocalBroadcastManager localBroadcastManager;

    /** Caching task */
    private CacheSyncTask cacheSyncTask;

    // ListView items
    protected RecyclerView recyclerView;
    /**
     * Kept so the first fully visible row can be saved and later scrolled back to.
     */
    protected LinearLayoutManager layoutManager;
    /**
     * Toolbar refresh item while the refresh action is in the menu; null otherwise, in which case
     * spinner requests are remembered in refreshInProgress.
     */
    private MenuItem refreshMenuItem;
    /**
     * True when an expansion spinner was requested before the refresh item existed;
     * onCreateOptionsMenu then expands the action. It is saved across recreation.
     */
    private boolean refreshInProgress;

    // Menu support
    private boolean needRefreshAction;
    /**
     * When true, setupAdapter or the audio connection starts track 0 once the playlist and service
     * are both present, then clears it. onCreate resets it to false.
     */
    private boolean autoPlayFirst;

    // Metadata
    private View trackInfoView;
    /**
     * Vertical scroll of the track info dialog; captured from its scroll view in
     * onSaveInstanceState and reapplied after the description is laid out in onPrepareDialog.
     */
    int trackInfoScrollY;
    /**
     * Texts for the track info dialog, filled by showTrackInfo or the tag callback before
     * showDialog; onPrepareDialog hides any section whose text is null or empty. All of them are
     * saved and restored across recreation.
     */
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * True while the track info dialog is meant to be visible; its OK button and cancel clear it.
     * When restored as true, onCreate loads the playlist with a maximum age of 0.
     */
    boolean showingTrackInfo;
    /**
     * Episode whose details are being fetched; saved as a Parcelable so a recreated activity knows
     * a fetch was under way.
     */
    AudioItem pendingTrackItem;
    /**
     * Running info task; cancelling the progress dialog and onDestroy cancel it, and each success
     * or failure path sets it back to null.
     */
    TrackInfoTask pendingLoadTask;
    /**
     * URI of the last live stream whose status lookup failed with code -3 or -1; isNewBadHtml
     * reports false for it so that stream is not queried again. Being volatile, a write made on
     * one thread is seen by reads on another.
     */
    volatile String lastBadHtml;
    /**
     * Phase of the blinking time display, flipped on each blink tick.
     */
    private boolean timeBlinkVisible = false;
    /**
     * Created with the activity, so posted runnables run on the thread that created it and can
     * touch dialogs and views.
     */
    private final Handler handler = new Handler();

    // State management
    private Playlist playlist;
    /**
     * Cleared when the cache service disconnects.
     */
    private CacheSnapshot cacheData;
    /**
     * Progress updates are skipped while this is null; onStop sets it to null.
     */
    private SeekBar progressBar;
    private TextView currentTimeView;
    /**
     * Looked up lazily by setStatusText; playTrack and onStop set it to null so the next status
     * write looks it up again.
     */
    private TextView trackTitleView;
    /**
     * Last toolbar swatch colour reported, with -1 ignored.
     */
    private int toolbarSwatch;
    /**
     * True when the playlist comes from the playlist manager rather than straight from resource
     * arrays; it decides whether onCreate loads through the manager, whether onStop saves and
     * whether onRestart reloads or re-expands.
     */
    private boolean playlistExpandable;
    /**
     * Display rotation read at creation; -1 until then.
     */
    private int displayRotation = -1;
    /**
     * Track requested by the launching intent's "AutoPlayTrack" extra; -1 means none. It is
     * consumed once, by whichever of setupAdapter or the audio connection first sees both a
     * playlist and a service.
     */
    private int pendingTrackIndex = -1;

    /** Toggles the visibility of the current time display */
    private BlinkTimer blinkTimer = new BlinkTimer(new Runnable() {
        @Override
        public final void run() {
            // Applies the current phase and then flips it, so successive ticks alternate visible
            // and invisible; nothing happens until the time view has been looked up.
            if (currentTimeView != null) {
                if (timeBlinkVisible)
                    currentTimeView.setVisibility(View.VISIBLE);
                else
                    currentTimeView.setVisibility(View.INVISIBLE);
                timeBlinkVisible = !timeBlinkVisible;
            }
        }
    });

    /** Updates the progress bar and the current time while playing */
    private Runnable progressUpdater = new Runnable() {
        @Override
        public final void run() {
            // A position of -1 means the service has none, so the text falls back to 0:00 while
            // the bar receives -1 as given.
            if (audioService != null) {
                if (progressBar != null) {
                    int position = audioService.getPosition();
                    if (position != -1) {
                        progressBar.setProgress(position);
                        setCurrentTimeText(TimeFormatter.formatTime(position));
                    } else {
                        progressBar.setProgress(position);
                        setCurrentTimeText("0:00");
                    }
                    // Reschedules itself every 1000 ms only while playing, so the loop ends by
                    // itself once playback pauses or stops and must be posted again to restart.
                    if (audioService.isPlaying())
                        progressBar.postDelayed(Podcast_1620301742_6ad5af8c0e.this.progressUpdater, 1000L);
                }
            }
        }
    };

    /**
     * Builds the share line "<title> (<details>) <uri>" inside the listening_to string. Details
     * are artist, album and a short date, joined by ", " in that order with empty parts skipped.
     * Example: title "Ep 1", artist "Host", no album and a date give "Ep 1 (Host, <date>) <uri>".
     * With no title only the uri is used; with a null item the format receives an empty string.
     */
    private String describeTrack(AudioItem item) {
        String text = "";
        if (item != null) {
            String title = item.title;
            if (title != null && title.length() > 0) {
                String artist = item.artist;
                String album = item.album;
                String published = item.date;
                boolean hasArtist = artist != null && artist.length() > 0;
                boolean hasAlbum = album != null && album.length() > 0;
                boolean hasDate = published != null && published.length() > 0;
                // Parentheses are added only when at least one detail exists; a title alone is
                // used bare.
                if (hasArtist || hasAlbum || hasDate) {
                    String details = title + " (";
                    if (hasArtist) {
                        details = details + artist;
                        if (hasAlbum)
                            details = details + ", " + album;
                        if (hasDate) {
                            // The raw date string is parsed and shown as a date with abbreviated
                            // parts and no time.
                            Date date = DateParser.parse(published);
                            details = details + ", " + DateUtils.formatDateTime(this, date.getTime(),
                                    DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL);
                        }
                    } else if (!hasAlbum) {
                        // Reached with no artist and no album, so the date opens the parentheses
                        // without a leading comma.
                        if (hasDate) {
                            Date date = DateParser.parse(published);
                            details = details + DateUtils.formatDateTime(this, date.getTime(),
                                    DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL);
                        }
                    } else {
                        // No artist but an album: the album comes first, then the date after a
                        // comma.
                        details = details + album;
                        if (hasDate) {
                            Date date = DateParser.parse(published);
                            details = details + ", " + DateUtils.formatDateTime(this, date.getTime(),
                                    DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL);
                        }
                    }
                    title = details + ")";
                }
                // The title is non-empty here, so a space always separates it from the uri.
                text = (title.length() > 0 ? title + " " : title) + item.uri;
            } else {
                String url = item.uri;
                if (url != null && url.length() > 0)
                    text = item.uri;
            }
        }
        // Wraps the text in the localized listening_to format.
        return getString(R.string.listening_to, text);
    }

    /**
     * Sets an episode as ringtone, notification or alarm sound once write-settings access exists.
     * It records the request, then checks WRITE_EXTERNAL_STORAGE: if missing it either shows a
     * rationale dialog or asks directly, using setType as the request code so
     * onRequestPermissionsResult can finish the job; if granted it starts the ringtone service at
     * once. setType 1, 2 and 3 map to TYPE_RINGTONE, TYPE_NOTIFICATION and TYPE_ALARM; other
     * values start nothing.
     */
    private void startSetRingtone(int setType, int itemIndex) {
        pendingRequestCode = setType;
        pendingItemIndex = itemIndex;

        if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) !=
                PackageManager.PERMISSION_GRANTED) {
            // In the rationale branch the permission is only requested after the user confirms;
            // the negative button or a cancel clears the pending request.
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                String message = getString(R.string.file_save_permission_request);

                DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_POSITIVE:
                                // pendingRequestCode still holds setType here, so the permission
                                // result arrives with the same 1, 2 or 3 code.
                                ActivityCompat.requestPermissions(Podcast_1620301742_6ad5af8c0e.this,
                                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, pendingRequestCode);
                                break;

                            default:
                                pendingRequestCode = -1;
                                pendingItemIndex = -1;
                                break;
                        }
                    }
                };

                DialogInterface.OnCancelListener onCancelListener = new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        pendingRequestCode = -1;
                        pendingItemIndex = -1;
                    }
                };

                showConfirmDialog(message, listener, onCancelListener);
                // Returning keeps the pending fields set until the dialog or the permission result
                // resolves them.
                return;
            }

            // Asked without a rationale; the pending fields stay set for
            // onRequestPermissionsResult, which clears them after acting.
            ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, setType);
            return;
        }

        switch (setType) {
            case 1:
                startSetRingtoneService(itemIndex, RingtoneManager.TYPE_RINGTONE);
                break;
            case 2:
                startSetRingtoneService(itemIndex, RingtoneManager.TYPE_NOTIFICATION);
                break;
            case 3:
                startSetRingtoneService(itemIndex, RingtoneManager.TYPE_ALARM);
                break;
            default:
                break;
        }

        // Cleared after a direct start so a later write-settings result cannot replay this
        // request.
        pendingRequestCode = -1;
        pendingItemIndex = -1;
    }

    /**
     * Asks the playlist manager to load the saved PLAYLIST_FILENAME, passing maxAge in
     * milliseconds. The answer comes back as a PLAYLIST_LOADED or PLAYLIST_NOT_LOADED broadcast;
     * the latter makes PlaylistManagerReceiver start an expansion.
     */
    private void loadPlaylist(long maxAge) {
        Intent intent = new Intent("com.LanmeRo.Best.Podcast_1620301742_6ad5af8c0e.PlaylistManager.action.LOAD",
                null, this, Podcast_1620301742_6ad5af8c0e_PlaylistManager.class);
        intent.putExtra("com.LanmeRo.Best.PlaylistManager.extra.FILENAME", PLAYLIST_FILENAME);
        intent.putExtra("com.LanmeRo.Best.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAge);
        startService(intent);
    }

    /**
     * Fills the track info fields for a live stream and shows the info dialog. Posting through the
     * handler makes the dialog work run on the handler's thread whichever thread delivers the
     * result.
     */
    private void showTrackInfo(final AudioItem track, final StationInfo result) {
        // Cleared first, so a cancel of the progress dialog from here on finds no task to cancel.
        pendingLoadTask = null;
        pendingTrackItem = null;

        if (handler != null) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    // Don't leave the progress dialog showing underneath
                    removeDialog(DialogID.DIALOG_GETTING_TRACK_INFO.ordinal());

                    // A null result or the shared empty StationInfo yields just the episode title
                    // and an empty status text, which hides the status section.
                    if (result == null || result == StationInfo.empty()) {
                        trackInfoTitle = track.title;
                        trackInfoShoutcast = "";
                    } else {
                        String separator = System.getProperty("line.separator");
                        // With a current song title the dialog shows the episode title, two line
                        // separators and the song; without one, the episode title alone.
                        trackInfoTitle = result.getSongTitle().length() > 0 ? track.title + separator + separator + result.getSongTitle() : track.title;

                        // The status text is five lines: online when status is non-zero and
                        // offline when it is zero, then current and unique listeners, peak
                        // listeners, maximum listeners and bitrate.
                        trackInfoShoutcast = getString(result.status != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline) + separator +
                                getString(R.string.metadata_current_listeners, result.currentListeners, result.uniqueListeners) + separator +
                                getString(R.string.metadata_peak_listeners, result.peakListeners) + separator +
                                getString(R.string.metadata_max_listeners, result.maxListeners) + separator +
                                getString(R.string.metadata_bitrate, result.bitrate);
                    }
                    // Live streams carry no tag data here, so artist, album and year are emptied
                    // and their sections hidden.
                    trackInfoArtist = "";
                    trackInfoAlbum = "";
                    trackInfoYear = "";
                    trackInfoDescription = track.description;

                    trackInfoScrollY = 0;
                    showingTrackInfo = true;

                    // Showing id 2 creates the dialog in onCreateDialog on first use and fills it
                    // in onPrepareDialog on each show.
                    showDialog(DialogID.DIALOG_TRACK_INFO.ordinal());
                    isNewBadHtml(track.uri);
                }
            });
        }
    }

    /**
     * Applies a repeat mode to the service and the local playlist when each exists, then stores
     * its name under REPEAT_MODE in the preferences file named after the sound board activity;
     * commit writes synchronously. A toast appears only for a non-empty message, so the toolbar
     * repeat items, which pass null, change the mode silently while the repeat button announces
     * each step.
     */
    private void setRepeatMode(Playlist.RepeatMode mode, String message) {
        if (audioService != null)
            audioService.setRepeatMode(mode);

        if (playlist != null)
            playlist.repeatMode = mode;

        SharedPreferences pref = getSharedPreferences("com.LanmeRo.Best.SoundBoardActivity",
                Context.MODE_PRIVATE);

        if (pref != null) {
            SharedPreferences.Editor editor = pref.edit();
            if (editor != null) {
                editor.putString("REPEAT_MODE", mode.name());
                editor.commit();
            }
        }

        if (message != null && !message.isEmpty()) {
            if (toast == null)
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            if (toast != null) {
                toast.setText(message);
                toast.show();
            }
        }
    }

    /**
     * Both buttons report to the same listener, which tells them apart by which; the cancel
     * listener covers back presses and outside touches, which the click listener does not receive.
     */
    private void showConfirmDialog(String message, DialogInterface.OnClickListener listener,
                                   DialogInterface.OnCancelListener cancelListener) {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setMessage(message);
        builder.setPositiveButton(android.R.string.ok, listener);
        builder.setNegativeButton(android.R.string.cancel, listener);
        builder.setOnCancelListener(cancelListener);
        AlertDialog dialog = builder.create();
        dialog.show();
    }

    /**
     * True only for a service, a non-empty key and an existing file at the path the service
     * derives from that key; any missing piece gives false without touching the file system.
     */
    private boolean isCachedFilePresent(AudioCacheService cacheService, String key) {
        return cacheService != null && key != null && key.length() > 0
                && new File(cacheService.getFilePath(key)).exists();
    }

    /**
     * True for any non-null location other than the last failed one; while lastBadHtml is null
     * every non-null location counts as new, and a null location is never new.
     */
    private boolean isNewBadHtml(String location) {
        return location != null && !location.equals(lastBadHtml);
    }

    /**
     * Records the pending request and asks the user to grant write-settings access. Confirming
     * opens the system screen for this package with WRITE_SETTINGS_REQUEST_CODE; onActivityResult
     * then re-checks access and, if granted, re-enters startSetRingtone, which still has to pass
     * the storage permission check. Declining or cancelling clears the pending request.
     */
    private void requestWriteSettingsPermission(int type, int itemIndex) {
        pendingRequestCode = type;
        pendingItemIndex = itemIndex;

        String message = getString(R.string.write_settings_permission_request);

        DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                switch (which) {
                    case DialogInterface.BUTTON_POSITIVE:
                        Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                        intent.setData(Uri.parse("package:com.LanmeRo.Best"));
                        Podcast_1620301742_6ad5af8c0e.this.startActivityForResult(intent, WRITE_SETTINGS_REQUEST_CODE);
                        break;

                    default:
                        pendingRequestCode = -1;
                        pendingItemIndex = -1;
                        break;
                }
            }
        };

        DialogInterface.OnCancelListener onCancelListener = new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
                pendingRequestCode = -1;
                pendingItemIndex = -1;
            }
        };

        showConfirmDialog(message, listener, onCancelListener);
    }

    /** Hands the given playlist to the audio service, keeping the service's current track and state */
    private void syncServicePlaylist(Playlist newPlaylist) {
        // Gives a loaded playlist to the service while keeping the service's current track. If the
        // service holds a playlist that is not isSameAs the new one, nothing changes and the
        // service keeps its own. Otherwise the current index carries over: the old index is kept
        // when valid and still pointing at the service's current item, else that item is looked up
        // in the new list by item, then by uri. Example: old index 3 holds Y but the service plays
        // X, and X sits at 5 in the new list, so the new index becomes 5.
        if (audioService != null && newPlaylist != null) {
            Playlist servicePlaylist = audioService.getPlaylist();
            if (servicePlaylist != null) {
                Playlist.prepare();
                // For the same instance no index work is needed, only the playback state copy
                // below.
                if (servicePlaylist != newPlaylist) {
                    if (!servicePlaylist.isSameAs(newPlaylist))
                        return;

                    int index = servicePlaylist.getCurrentIndex();
                    if (!servicePlaylist.isValidIndex(index) || !AudioItem.areSame(servicePlaylist.getItem(index), audioService.getCurrentItem())) {
                        AudioItem currentItem = audioService.getCurrentItem();
                        if (currentItem != null) {
                            index = newPlaylist.indexOf(currentItem);
                            // Falls back to matching by uri when the item itself is not found; -1
                            // from both leaves the new playlist's index untouched.
                            if (index == -1)
                                index = newPlaylist.indexOfUri(currentItem.uri);
                        } else {
                            index = -1;
                        }
                    }
                    if (newPlaylist.isValidIndex(index))
                        newPlaylist.setCurrentIndex(index);
                }
                // Copies the live state so menus built from playlist.playbackState match the
                // service.
                newPlaylist.playbackState = audioService.getState();
            }
            // Also reached when the service had no playlist, in which case the new one is handed
            // over as is.
            audioService.setPlaylist(newPlaylist);
            audioService.playerType = 2;
        }
    }

    /**
     * Keeps the text for the instance state and shows it in the track title view, looked up only
     * when the held reference is null.
     */
    private void setStatusText(String text) {
        statusText = text;

        if (trackTitleView == null)
            trackTitleView = (TextView) findViewById(R.id.track_title);
        if (trackTitleView != null)
            trackTitleView.setText(text);
    }

    /**
     * Starts an episode by position: marks it current, gives the playlist to the service and sends
     * the service's play action with the index. Nothing is sent when the adapter has no item at
     * that position or no service reference exists. A saved cache position of 0 or more is passed
     * on unchanged as the SEEK_TO extra so playback resumes there.
     */
    private void playTrack(int index) {
        if (playlist != null)
            playlist.setCurrentIndex(index);

        AudioItem track = null;
        EpisodeListAdapter adapter = (EpisodeListAdapter) recyclerView.getAdapter();
        if (adapter != null)
            track = adapter.getItem(index);
        if (track != null && audioService != null) {
            audioService.setPlaylist(playlist);
            audioService.playerType = 2;
            audioService.setActive(true);

            Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
            intent.putExtra("com.LanmeRo.Best.extra.TRACK_INDEX", index);

            // Does the cache suggest that we seek to a particular position?
            if (cacheService != null) {
                int seekPosition = cacheService.getProgress(track.uri);
                // Negative progress means nothing was saved, so no seek extra is added and
                // playback starts from the beginning.
                if (seekPosition >= 0)
                    intent.putExtra("com.LanmeRo.Best.extra.SEEK_TO", seekPosition);
            }

            startService(intent);

            // Dropped so the next status write looks the view up again.
            trackTitleView = null;

            // If the service is not bound, then bind the service now.
            if (!serviceBound) {
                // Because this block needs a service reference, binding here only happens after
                // onServiceDisconnected has cleared serviceBound while the reference remains; the
                // play intent doubles as the bind intent.
                serviceBindRequested = true;
                bindService(intent, audioConnection, Context.BIND_AUTO_CREATE);
            }
        }
    }

    /**
     * Validates in order: external storage mounted, a playlist, a valid index, not a live stream
     * and, for the ringtone type only, a phone radio. Each failure shows a toast naming the
     * problem. On success SetRingtoneService receives the item, the playlist folder and the
     * RingtoneManager type; its outcome returns as a RINGTONE_SET or ERROR broadcast.
     */
    private void startSetRingtoneService(int trackIndex, int type) {
        if (isExternalStorageMounted()) {
            if (playlist != null) {
                AudioItem track = null;
                if (playlist.isValidIndex(trackIndex))
                    track = playlist.getItem(trackIndex);

                if (track != null) {
                    if (track.type.isLiveStream()) {
                        Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getRingtoneTypeName(type)), Toast.LENGTH_LONG).show();
                    } else {
                        // Devices without telephony can still set notification and alarm sounds;
                        // only the ringtone type is refused.
                        if (!hasTelephony() && type == RingtoneManager.TYPE_RINGTONE) {
                            Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                            return;
                        }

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
            Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getRingtoneTypeName(type)), Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Maps a RingtoneManager type to its display name for toasts; any other value throws
     * IllegalArgumentException, and the callers here pass only the three constants.
     */
    private String getRingtoneTypeName(int type) {
        switch (type) {
            case RingtoneManager.TYPE_RINGTONE:
                return getString(R.string.ringtone);
            case RingtoneManager.TYPE_NOTIFICATION:
                return getString(R.string.notification_sound);
            case RingtoneManager.TYPE_ALARM:
                return getString(R.string.alarm_sound);
            default:
                throw new IllegalArgumentException("Invalid type: " + type);
        }
    }

    private static String getEventName() {
        // Evaluates to "podcast_event".
        return "Podcast".toLowerCase() + "_event";
    }

    /**
     * Starts a manual expansion. A playlist carrying only the key, play order, repeat mode and
     * item class goes into the manager's static loaded-playlist slot, then the EXPAND command
     * names the resource arrays for files, titles, descriptions and track types, the file to save
     * to, and SAVE_AFTER_EXPANDING true. The refresh spinner stays expanded until
     * PLAYLIST_EXPANDED or an ERROR_EXPANDING status collapses it.
     */
    private void expandPlaylist() {
        Intent intent = new Intent("com.LanmeRo.Best.Podcast_1620301742_6ad5af8c0e.PlaylistManager.action.EXPAND",
                null, getApplicationContext(), Podcast_1620301742_6ad5af8c0e_PlaylistManager.class);
        Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
        builder.key = PLAYLIST_FOLDER;
        builder.expandMode = Playlist.ExpandMode.MANUAL;
        builder.shuffleMode = getPlayOrder();
        builder.repeatMode = Playlist.RepeatMode.OFF;
        builder.itemClassName = PLAYLIST_EPISODE_CLASS;
        // Stored before the command is sent, so the slot already holds this seed by the time the
        // command is handled.
        Podcast_1620301742_6ad5af8c0e_PlaylistManager.setLoadedPlaylist(builder.build());
        intent.putExtra("com.LanmeRo.Best.PlaylistManager.extra.FILES_RES_ID", R.array.Podcast_1620301742_6ad5af8c0e_track_files);
        intent.putExtra("com.LanmeRo.Best.PlaylistManager.extra.TITLES_RES_ID", R.array.Podcast_1620301742_6ad5af8c0e_track_titles);
        intent.putExtra("com.LanmeRo.Best.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Podcast_1620301742_6ad5af8c0e_track_descriptions);
        intent.putExtra("com.LanmeRo.Best.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Podcast_1620301742_6ad5af8c0e_track_types);
        intent.putExtra("com.LanmeRo.Best.PlaylistManager.extra.FILENAME", PLAYLIST_FILENAME);
        intent.putExtra("com.LanmeRo.Best.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(intent);
        expandRefreshAction();
    }

    /**
     * Creates the episode adapter on first use with the current playlist and cache service, either
     * of which may still be null, or updates the existing adapter. It then scrolls back to the
     * saved row and, when both playlist and service exist, handles any requested auto-play.
     * Example: pendingTrackIndex 4 plays track 4 if the service is stopped or paused on a
     * different playlist; paused on this same playlist it is left alone. Either way the index is
     * consumed.
     */
    private void setupAdapter() {
        if (recyclerView == null)
            return;

        if (recyclerView.getAdapter() == null) {
            EpisodeListAdapter adapter = new EpisodeListAdapter(this, this, this,
                    playlist, cacheService, R.layout.podcast_list_row_podcast_1620301742_6ad5af8c0e);
            recyclerView.setAdapter(adapter);
        } else {
            EpisodeListAdapter adapter = (EpisodeListAdapter) recyclerView.getAdapter();
            if (adapter != null) {
                adapter.setPlaylist(playlist);
                // A null cache service keeps whatever cache the adapter already has.
                if (cacheService != null)
                    adapter.setCache(cacheService);
            }
        }

        // Restore the list position the user was browsing before
        restoreScrollPosition();

        // Do we need to start playing the first track?
        if (playlist != null && audioService != null) {
            if (pendingTrackIndex >= 0) {
                boolean isPlaylistTrack = playlist.isSameAs(audioService.getPlaylist());
                if (audioService.isStopped() || (audioService.isPaused() && !isPlaylistTrack))
                    playTrack(pendingTrackIndex);
                pendingTrackIndex = -1;
            } else if (!autoPlayFirst) {
                // No auto-play request, so nothing further to do.
                return;
            } else {
                // Play track zero
                boolean isPlaylistTrack = playlist.isSameAs(audioService.getPlaylist());
                if (audioService.isStopped() || (audioService.isPaused() && !isPlaylistTrack))
                    playTrack(0);
            }

            // Cleared after any auto-play decision so it runs at most once.
            autoPlayFirst = false;
        }
    }

    private Playlist.ShuffleMode getPlayOrder() {
        // Every playlist built or loaded in this activity takes this sequential order.
        Playlist.ShuffleMode result = Playlist.ShuffleMode.SEQUENTIAL;

        // Without a value, the playlist or the audio service is used as the source of truth
        if (result == null) {
            if (playlist != null)
                result = playlist.shuffleMode;
            else if (audioService != null)
                result = audioService.getShuffleMode();
            else // If all else fails, return default
                result = Playlist.ShuffleMode.SEQUENTIAL;
        }
        return result;
    }

    /**
     * Reads the row saved under "listIndex" in this activity's private preferences, 0 when absent,
     * and scrolls there.
     */
    private void restoreScrollPosition() {
        SharedPreferences pref = getPreferences(MODE_PRIVATE);
        if (pref != null) {
            int index = pref.getInt("listIndex", 0);
            if (layoutManager != null)
                layoutManager.scrollToPosition(index);
        }
    }

    /**
     * Stores the first fully visible row, using 0 when none is, plus the playlist's playback state
     * name and current index. Runs in onPause and before a manual refresh; commit writes
     * synchronously.
     */
    private void saveScrollPosition() {
        if (layoutManager == null)
            return;

        int topItemIndex = layoutManager.findFirstCompletelyVisibleItemPosition();
        if (topItemIndex == RecyclerView.NO_POSITION)
            topItemIndex = 0;

        SharedPreferences pref = getPreferences(MODE_PRIVATE);

        if (pref != null) {
            SharedPreferences.Editor editor = pref.edit();

            if (editor != null) {
                editor.putInt("listIndex", topItemIndex);
                if (playlist != null) {
                    editor.putString("playerState", playlist.playbackState.name());
                    editor.putInt("currentTrack", playlist.getCurrentIndex());
                }

                editor.commit();
            }
        }
    }

    /**
     * Same lazy lookup as setStatusText, for the current-time view.
     */
    private void setCurrentTimeText(String text) {
        if (currentTimeView == null)
            currentTimeView = (TextView) findViewById(R.id.time_current);
        if (currentTimeView != null)
            currentTimeView.setText(text);
    }

    /**
     * True only when the service holds a playlist isSameAs ours; gates the audio receiver and
     * decides whether prev and next go to the service or only move the local cursor.
     */
    private boolean isPlayingPlaylist() {
        return audioService != null && playlist != null && playlist.isSameAs(audioService.getPlaylist());
    }

    /**
     * Before API 23 write access is granted at install time, so only newer versions ask
     * Settings.System.canWrite.
     */
    private boolean canWriteSettings() {
        return Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.M ? Settings.System.canWrite(this) : true;
    }

    /**
     * Treats a missing TelephonyManager as having telephony; only PHONE_TYPE_NONE counts as no
     * phone.
     */
    private boolean hasTelephony() {
        TelephonyManager manager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        return manager == null || manager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
    }

    /**
     * Only MEDIA_MOUNTED counts; a read-only mount returns false.
     */
    private static boolean isExternalStorageMounted() {
        return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
    }

    /**
     * Expands the refresh action to show progress when the item exists; otherwise records the
     * request so onCreateOptionsMenu expands it once the menu is built. The flag ends up false
     * when the item exists and true when it does not.
     */
    private void expandRefreshAction() {
        if (refreshMenuItem != null)
            MenuItemCompat.expandActionView(refreshMenuItem);
        refreshInProgress = refreshMenuItem == null;
    }

    /**
     * Collapses the spinner if shown and drops any remembered request.
     */
    private void collapseRefreshAction() {
        if (refreshMenuItem != null)
            MenuItemCompat.collapseActionView(refreshMenuItem);
        refreshInProgress = false;
    }

    /**
     * Puts the current playlist in the manager's static slot, then sends SAVE for
     * PLAYLIST_FILENAME; the PLAYLIST_SAVED broadcast needs no reaction here.
     */
    private void savePlaylist() {
        Intent intent = new Intent("com.LanmeRo.Best.Podcast_1620301742_6ad5af8c0e.PlaylistManager.action.SAVE",
                null, this, Podcast_1620301742_6ad5af8c0e_PlaylistManager.class);
        intent.putExtra("com.LanmeRo.Best.PlaylistManager.extra.FILENAME", PLAYLIST_FILENAME);
        Podcast_1620301742_6ad5af8c0e_PlaylistManager.setLoadedPlaylist(playlist);
        startService(intent);
    }

    /** When the user clicks anywhere on a playlist item except its context menu button */
    @Override
    public final void onTrackClick(int position) {
        // Opens the episode detail screen for this position with FLAG_ACTIVITY_CLEAR_TOP. The
        // playlist travels through the manager's static slot rather than an extra, so it is set
        // before the launch. The start goes through AdManager.showInterstitial with an
        // ActivityLauncher wrapping the intent. Negative positions are ignored.
        if (position >= 0) {
            Intent intent = new Intent(this, Podcast_1620301742_6ad5af8c0e_Episode.class);
            intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            intent.putExtra("TRACK_INDEX", position);
            Podcast_1620301742_6ad5af8c0e_PlaylistManager.setLoadedPlaylist(playlist);
            AdManager.showInterstitial(this, new ActivityLauncher(this, intent));
        }
    }

    /** When the user selects an item's context menu button */
    @Override
    public final void populateContextMenu(ContextMenu menu, int position) {
        // Builds the per-episode menu. The group id encodes the action and the item id is the
        // playlist position, which onContextItemSelected reads back: 11 download and play, 12
        // download, 13 cancel, 14 stream, 15 play, 16 pause, 17 stop, 18 rewind, 19 delete, 6
        // track info, 4 share. Cache-dependent entries appear only with a bound cache service;
        // track info appears for any valid position.
        if (playlist != null && playlist.isValidIndex(position)) {
            boolean isCurrentTrack;
            boolean entryAllowed;
            AudioItem selectedTrack = playlist.getItem(position);

            if (selectedTrack != null)
                menu.setHeaderTitle(selectedTrack.title);
            else
                menu.setHeaderTitle(R.string.audio_context_menu_title);

            if (cacheService != null) {
                // This branch covers remote episodes with no local copy that the cache cannot
                // supply yet; the else branch covers the rest.
                if (selectedTrack != null && selectedTrack.isRemote() && !selectedTrack.isLocal() && !cacheService.isAvailable(selectedTrack.uri)) {
                    if (downloadMenuEnabled) {
                        // Add the download option to the context menu
                        String url = selectedTrack.uri;
                        CacheItem.CacheState status;
                        // Download entries are offered unless the episode is queued, downloading,
                        // downloaded or playing; download-and-play is also withheld while it is
                        // streaming.
                        entryAllowed = cacheService != null && (status = cacheService.getStatus(url)) != CacheItem.CacheState.QUEUED && status != CacheItem.CacheState.DOWNLOADING && status != CacheItem.CacheState.DOWNLOADED && status != CacheItem.CacheState.PLAYING;

                        if (entryAllowed) {
                            if (cacheService.getStatus(selectedTrack.uri) != CacheItem.CacheState.STREAMING)
                                menu.add(11, position, 0, R.string.audio_context_menu_download_and_play);
                            menu.add(12, position, 0, R.string.audio_context_menu_download);
                        }

                    }

                    // Add the cancel option to the context menu
                    String url = selectedTrack.uri;
                    // Cancel is offered only during an active download.
                    entryAllowed = cacheService != null && cacheService.getStatus(url) == CacheItem.CacheState.DOWNLOADING;
                    if (entryAllowed) {
                        menu.add(13, position, 0, R.string.audio_context_menu_cancel_download);
                    }

                    // Add the stream now option to the context menu
                    String streamUrl = selectedTrack.uri;
                    CacheItem.CacheState streamStatus;
                    // Stream is offered unless the episode is already streaming, downloading,
                    // downloaded or playing.
                    entryAllowed = cacheService != null && (streamStatus = cacheService.getStatus(streamUrl)) != CacheItem.CacheState.STREAMING && streamStatus != CacheItem.CacheState.DOWNLOADING && streamStatus != CacheItem.CacheState.DOWNLOADED && streamStatus != CacheItem.CacheState.PLAYING;
                    if (entryAllowed) {
                        menu.add(14, position, 0, R.string.audio_context_menu_stream);
                    }

                    // Add the pause option to the context menu
                    isCurrentTrack = audioService != null && playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(position);
                    // An entry counts as current only if the service holds this same playlist and
                    // the position is its current index; pause then also needs live playback.
                    if (isCurrentTrack && audioService.isPlaying()) {
                        menu.add(16, position, 0, R.string.audio_context_menu_pause);
                    }

                    // Add the stop option to the context menu
                    if (isCurrentTrack && (audioService.isPlaying() || audioService.isPaused())) {
                        // Rewind appears for the current track when the service position is past
                        // 0, or for any other track when the cache remembers progress past 0.
                        menu.add(17, position, 0, R.string.audio_context_menu_stop);
                        if (audioService != null && audioService.getPosition() > 0)
                            menu.add(18, position, 0, R.string.audio_context_menu_rewind);
                    } else if (cacheService.getProgress(selectedTrack.uri) > 0) {
                        // Add the rewind option to the context menu
                        menu.add(18, position, 0, R.string.audio_context_menu_rewind);
                    }
                } else {
                    // Add the play option to the context menu
                    isCurrentTrack = audioService != null && playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(position);
                    // This branch reads the playlist's stored playback state, which
                    // syncServicePlaylist copies from the service.
                    AudioService.PlaybackState playbackState = playlist.playbackState;
                    // Play is offered for any track except the current one while it is already
                    // playing.
                    if (!isCurrentTrack || playbackState != AudioService.PlaybackState.Playing) {
                        menu.add(15, position, 0, R.string.audio_context_menu_play);
                    }

                    if (isCurrentTrack) {
                        // Add the pause option to the context menu
                        if (playbackState == AudioService.PlaybackState.Playing || playbackState == AudioService.PlaybackState.Preparing) {
                            // Pause also applies while the player is still preparing.
                            menu.add(16, position, 0, R.string.audio_context_menu_pause);
                        }

                        // Add the stop option to the context menu
                        if (playbackState != AudioService.PlaybackState.Stopped) {
                            // Stop is offered in every state except Stopped.
                            menu.add(17, position, 0, R.string.audio_context_menu_stop);
                        }

                        // Add the rewind option to the context menu
                        if (audioService != null && audioService.getPosition() > 0)
                            menu.add(18, position, 0, R.string.audio_context_menu_rewind);
                    } else if (cacheService.getProgress(selectedTrack.uri) > 0) {
                        // Add the rewind option to the context menu
                        menu.add(18, position, 0, R.string.audio_context_menu_rewind);
                    }

                    // Add the delete option to the context menu
                    if (selectedTrack != null && cacheService.isAvailable(selectedTrack.uri)) {
                        // Delete is offered only when the cache reports a copy for this uri.
                        menu.add(19, position, 0, R.string.audio_context_menu_delete);
                    }
                }
            }

            // Group 6 is the track info that onContextItemSelected handles.
            menu.add(6, position, 0, R.string.audio_context_menu_track_info);
            // The share entry is added only while sharing is enabled.
            if (shareEnabled)
                menu.add(4, position, 0, R.string.audio_context_menu_share);
        }
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        // Title reported to the base class's analytics hook.
        return getString(R.string.Podcast_1620301742_6ad5af8c0e_activity_title);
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
    public String[] getParentClassNamesArray() {
        // Class names of possible parent screens, read from a resource array.
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    @Override
    protected boolean isParentReachable() {
        // Delegates to a helper shared by all instances through a static field.
        return parentChecker.isReachable(this, "material");
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    /**
     * Only the write-settings round trip is handled here: with access now granted and a full
     * pending request, startSetRingtone is re-entered; otherwise the pending request is cleared.
     * Every result, this one included, is also passed to the base class.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == WRITE_SETTINGS_REQUEST_CODE) {
            if (canWriteSettings()) {
                if (pendingRequestCode != -1 && pendingItemIndex != -1)
                    startSetRingtone(pendingRequestCode, pendingItemIndex);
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

    /** Responds to a click of one of the major controls */
    @Override
    public void onClick(View v) {
        // Handles the transport controls. Play, pause and stop go to the service as start commands
        // and are ignored with no service. Prev and next go to the service when it is playing this
        // playlist; otherwise they only move the local playlist's current index and redraw the
        // list, or show a toast when there is no playlist.
        if (v != null) {
            int id = v.getId();
            if (id == R.id.play) {
                if (audioService != null) {
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 2;

                    Intent playIntent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                    // With no playlist the service is told to play index 0.
                    playIntent.putExtra("com.LanmeRo.Best.extra.TRACK_INDEX", playlist != null ? playlist.getCurrentIndex() : 0);
                    playIntent.putExtra("com.LanmeRo.Best.extra.PLAYER_TYPE", 2);

                    startService(playIntent);

                    // Analytics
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
                if (isPlayingPlaylist()) { // Action on AudioService
                    Intent prevIntent = new Intent(audioService.getPreviousAction(), null, this, audioService.getClass());
                    startService(prevIntent);
                } else { // Action on playlist
                    if (playlist != null) {
                        playlist.previous();
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null)
                            adapter.notifyDataSetChanged();
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                }
            } else if (id == R.id.next) {
                if (isPlayingPlaylist()) { // Action on AudioService
                    Intent nextIntent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
                    startService(nextIntent);
                } else { // Action on playlist
                    if (playlist != null) {
                        playlist.advance(Playlist.AdvanceReason.MANUAL);
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null)
                            adapter.notifyDataSetChanged();
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                }
            } else if (id == R.id.indicator_shuffle) {
                Playlist.ShuffleMode playOrder = getPlayOrder();
                // Toggle between on and off
                if (playOrder == Playlist.ShuffleMode.SEQUENTIAL) {
                    Playlist.ShuffleMode newPlayOrder = Playlist.ShuffleMode.SHUFFLE;
                    getString(R.string.audio_shuffle_is_on);
                } else {
                    Playlist.ShuffleMode newPlayOrder = Playlist.ShuffleMode.SEQUENTIAL;
                    getString(R.string.audio_shuffle_is_off);
                }
            } else if (id == R.id.indicator_repeat) {
                // A missing playlist or repeat mode counts as OFF, so the button cycles OFF to
                // ONE_TRACK to ALL_TRACKS and back to OFF, announcing each step in a toast.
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

    /** Responds to the user selecting a context menu item */
    @Override
    public boolean onContextItemSelected(MenuItem item) {
        // Dispatches on the group codes set by populateContextMenu, using the item id as the
        // playlist position; an id of -1 or an unknown group goes to the base class, and each
        // handled group returns true.
        int id = item.getItemId();
        if (id != -1) {
            int groupId = item.getGroupId();
            // Track info only records the item and shows the progress dialog; onPrepareDialog for
            // that dialog starts the actual fetch.
            if (groupId == 6) {
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(id);
                    if (audioItem != null) {
                        pendingTrackItem = audioItem;
                        showDialog(DialogID.DIALOG_GETTING_TRACK_INFO.ordinal());
                    }
                }
            } else if (groupId == 15 || groupId == 14) {
                // Play and stream both go through playTrack.
                playTrack(id);

                // Analytics
                getEventName();
                getActivityTitleForAnalytics();
            } else if (groupId == 16) {
                if (audioService != null && playlist != null) {
                    // Pause and stop only act on the service's current track of this playlist, so
                    // a menu opened for another entry changes nothing.
                    boolean isCurrentTrack = playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(id);
                    if (isCurrentTrack) {
                        audioService.playerType = 2;
                        audioService.setActive(true);
                        Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                        startService(intent);
                    }
                }
            } else if (groupId == 17) {
                if (audioService != null && playlist != null) {
                    boolean isCurrentTrack = playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(id);
                    if (isCurrentTrack) {
                        audioService.playerType = 2;
                        audioService.setActive(true);
                        Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                        startService(intent);
                    }
                }
            } else if (groupId == 18) {
                if (audioService != null && playlist != null) {
                    boolean isCurrentIndex, refresh = false;
                    boolean isPlaylistTrack = playlist.isSameAs(audioService.getPlaylist());
                    isCurrentIndex = playlist.isCurrentIndex(id);
                    // For the playing track rewind seeks the service to 0 and clears the saved
                    // cache progress; for any other track only the saved progress is cleared, so
                    // its next play sends no SEEK_TO beyond 0.
                    if (isPlaylistTrack && isCurrentIndex) {
                        audioService.playerType = 2;
                        audioService.setActive(true);
                        audioService.seekTo(0);
                        refresh = true;
                        if (cacheService != null)
                            cacheService.setProgress(playlist.getUri(id), 0);
                    } else if (cacheService != null) {
                        refresh = true;
                        cacheService.setProgress(playlist.getUri(id), 0);
                    }
                    if (refresh) {
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null)
                            adapter.notifyDataSetChanged();
                    }
                }
            } else if (groupId == 4) {
                if (shareEnabled) {
                    String text = null;
                    Intent shareIntent = null;
                    int messageId = 0;

                    if (playlist != null) {
                        AudioItem selectedTrack = playlist.getItem(id);

                        if (selectedTrack != null) {
                            text = describeTrack(selectedTrack);
                            // Falls back to a listening message with the app name when the
                            // description is empty.
                            if (text.length() == 0) {
                                text = getString(R.string.listening_to, ResourceHelper.getAppName(this, themeColor));
                            }

                            shareIntent = new Intent(android.content.Intent.ACTION_SEND);
                            shareIntent.setType("text/plain");
                            shareIntent.putExtra(android.content.Intent.EXTRA_TEXT, text);
                        } else {
                            messageId = R.string.error_could_not_get_selected_item;
                            Toast.makeText(this, messageId, Toast.LENGTH_LONG).show();
                        }
                    } else {
                        messageId = R.string.error_no_playlist;
                        Toast.makeText(this, messageId, Toast.LENGTH_LONG).show();
                    }

                    if (shareIntent != null)
                        startActivity(shareIntent);
                }
            } else if (groupId == 1) {
                // Write-settings access is checked first; startSetRingtone then checks the storage
                // permission, so both are needed before the service starts.
                if (ringtoneAllowed) {
                    // Saving ringtones requires WRITE_SETTINGS permission
                    if (canWriteSettings())
                        startSetRingtone(1, id);
                    else
                        requestWriteSettingsPermission(1, id);
                }
            } else if (groupId == 2) {
                if (notificationAllowed) {
                    // Saving ringtones requires WRITE_SETTINGS permission
                    if (canWriteSettings())
                        startSetRingtone(2, id);
                    else
                        requestWriteSettingsPermission(2, id);
                }
            } else if (groupId == 3) {
                if (alarmAllowed) {
                    // Saving ringtones requires WRITE_SETTINGS permission
                    if (canWriteSettings())
                        startSetRingtone(3, id);
                    else
                        requestWriteSettingsPermission(3, id);
                }
            } else if (groupId == 11) {
                if (playlist != null) {
                    AudioItem selectedTrack = playlist.getItem(id);
                    if (selectedTrack != null) {
                        // Live streams and non-remote items are skipped, since only remote files
                        // can be downloaded.
                        if (selectedTrack.isRemote() && !selectedTrack.type.isLiveStream()) {
                            int launchRequest = RequestCodes.next();
                            // A new request code per launch keeps each autoplay PendingIntent
                            // distinct, so two queued downloads do not share one play command.
                            PendingIntent playPendingIntent = buildPlayPendingIntent(this, playlist, id, selectedTrack.title, launchRequest);
                            if (playPendingIntent != null) {
                                // With a bound service the download is queued directly; otherwise
                                // a DOWNLOAD intent with AUTOPLAY true and the same PendingIntent
                                // starts the cache service.
                                if (cacheService != null) {
                                    cacheService.enqueueDownload(selectedTrack.uri, false, true, playPendingIntent);
                                } else {
                                    Intent intent = new Intent("com.LanmeRo.Best.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                                    intent.putExtra("com.LanmeRo.Best.extra.FROM_URI", selectedTrack.uri);
                                    intent.putExtra("com.LanmeRo.Best.extra.AUTOPLAY", true);
                                    intent.putExtra("com.LanmeRo.Best.extra.AUTOPLAY_INTENT", playPendingIntent);
                                    startService(intent);
                                }

                                // Analytics
                                getEventName();
                                getActivityTitleForAnalytics();
                            } else {
                                Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                            }
                        }
                    }
                }
            } else if (groupId == 12) {
                if (playlist != null) {
                    AudioItem selectedTrack = playlist.getItem(id);
                    // Plain download: same eligibility as download-and-play, with AUTOPLAY false
                    // and no play intent.
                    if (selectedTrack != null && selectedTrack.isRemote() && !selectedTrack.type.isLiveStream()) {
                        if (cacheService != null) {
                            cacheService.startDownload(selectedTrack.uri, false);
                        } else {
                            Intent intent = new Intent("com.LanmeRo.Best.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                            intent.putExtra("com.LanmeRo.Best.extra.FROM_URI", selectedTrack.uri);
                            intent.putExtra("com.LanmeRo.Best.extra.AUTOPLAY", false);
                            startService(intent);
                        }
                    }
                }
            } else if (groupId == 13) {
                // Cancel needs the bound service; without one the request is dropped.
                if (playlist != null && cacheService != null) {
                    AudioItem selectedTrack = playlist.getItem(id);
                    if (selectedTrack != null)
                        cacheService.cancelDownload(selectedTrack.uri);
                }
            } else if (groupId == 19) {
                if (playlist != null) {
                    AudioItem selectedTrack = playlist.getItem(id);
                    if (selectedTrack != null) {
                        // Delete uses the bound service when present, else a DELETE intent to the
                        // cache service.
                        if (cacheService != null) {
                            cacheService.deleteCache(selectedTrack.uri);
                        } else {
                            Intent intent = new Intent("com.LanmeRo.Best.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
                            intent.putExtra("com.LanmeRo.Best.extra.FROM_URI", selectedTrack.uri);
                            startService(intent);
                        }
                    }
                }
            } else {
                return super.onContextItemSelected(item);
            }
            return true;
        } else {
            return super.onContextItemSelected(item);
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // The base class runs first; the recycler lookup below needs the layout to be in place
        // once it returns.
        super.onCreate(savedInstanceState);
        localBroadcastManager = LocalBroadcastManager.getInstance(this);
        this.setToolbarTitle(R.string.Podcast_1620301742_6ad5af8c0e_activity_title);
        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        if (themeColor == -1)
            themeColor = ResourceHelper.getThemeColor(this);

        boolean autoShowingDetail = false;
        // Restores dialog and refresh state; the keys must match those written in
        // onSaveInstanceState.
        if (savedInstanceState != null) {
            // Retrieve stuff related to metadata retrieval
            showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            lastBadHtml = savedInstanceState.getString("LastBad7Html");
            pendingTrackItem = savedInstanceState.getParcelable("GettingTrackInfo");
            // A saved pending item means a fetch was interrupted; this forces a zero-age playlist
            // load below.
            autoShowingDetail = pendingTrackItem != null;
            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);

            // Retrieve stuff related to refreshing the playlist
            statusText = savedInstanceState.getString("StatusText");
            if (statusText != null)
                setStatusText(statusText);
            // Restored before any menu exists, so onCreateOptionsMenu can expand the spinner
            // later.
            refreshInProgress = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }

        // Did we receive a request to auto-play a particular track?
        Intent intent = this.getIntent();
        if (intent != null) {
            // -1 when the launcher did not ask for a particular track.
            pendingTrackIndex = intent.getIntExtra("AutoPlayTrack", -1);
            intent.getBooleanExtra("fromNotification", false);
        }

        autoPlayFirst = false;
        // When the manager is idle, an expandable playlist is loaded through the manager and
        // arrives later by broadcast, while a fixed one is built straight from the four resource
        // arrays and shown at once. Example: with no restored dialog the maximum age is 1 ×
        // 86,400,000 = 86,400,000 ms; a restored dialog or pending fetch gives 0.
        if (!Podcast_1620301742_6ad5af8c0e_PlaylistManager.isLoadingOrExpanding(this)) {
            playlistExpandable = Playlist.isExpandable(this,
                    R.array.Podcast_1620301742_6ad5af8c0e_track_types,
                    R.array.Podcast_1620301742_6ad5af8c0e_track_files);

            if (playlistExpandable) {
                // Kick off a task to load or re-expand the playlist
                needRefreshAction = true;
                loadPlaylist(showingTrackInfo || autoShowingDetail ? 0 : PLAYLIST_EXPIRATION_DAYS * DateUtils.DAY_IN_MILLIS);
            } else { // If playlists for this station are not expandable
                Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
                builder.key = PLAYLIST_FOLDER;
                builder = builder.withResources(this,
                        R.array.Podcast_1620301742_6ad5af8c0e_track_files,
                        R.array.Podcast_1620301742_6ad5af8c0e_track_titles,
                        R.array.Podcast_1620301742_6ad5af8c0e_track_descriptions,
                        R.array.Podcast_1620301742_6ad5af8c0e_track_types);
                builder.expandMode = Playlist.ExpandMode.MANUAL;
                builder.shuffleMode = getPlayOrder();
                builder.repeatMode = Playlist.RepeatMode.OFF;
                builder.itemClassName = PLAYLIST_EPISODE_CLASS;
                playlist = builder.build();
                setupAdapter();
            }
        } else {
            // The manager is already loading or expanding, so no new request is sent and the
            // result arrives through the receiver registered in onStart. On a fresh start
            // expandability is computed here; after recreation it comes from the saved state.
            if (savedInstanceState == null) {
                // Determine whether the playlist is expandable
                playlistExpandable = Playlist.isExpandable(this,
                        R.array.Podcast_1620301742_6ad5af8c0e_track_types,
                        R.array.Podcast_1620301742_6ad5af8c0e_track_files);
                needRefreshAction = playlistExpandable;
            }
            // Start up the expansion progress action, if needed
            if (Podcast_1620301742_6ad5af8c0e_PlaylistManager.isExpanding(this))
                expandRefreshAction();
        }

        // Set the required audio stream
        this.setVolumeControlStream(AudioManager.STREAM_MUSIC);

        // The banner loads into the content ad layout; onDelayedAdLoad repeats this.
        LinearLayout layout = (LinearLayout) findViewById(R.id.contentAdLayout);
        AdManager.loadBanner(this, layout);

        // Rotation is read once here into displayRotation.
        Display display = ((WindowManager) getSystemService(WINDOW_SERVICE)).getDefaultDisplay();
        if (display != null)
            displayRotation = display.getRotation();
    }

    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog = null;
        Context context = this;

        // Case 2 is DIALOG_TRACK_INFO and case 3 is DIALOG_GETTING_TRACK_INFO by ordinal. The info
        // layout is inflated once and kept in trackInfoView, which onPrepareDialog fills on each
        // show; OK and cancel both clear showingTrackInfo so a recreated activity does not treat
        // the dialog as open.
        switch (id) {
            case 2:
                LayoutInflater factory = LayoutInflater.from(this);
                trackInfoView = factory.inflate(R.layout.audio_track_info, null);
                AlertDialog.Builder builder = new AlertDialog.Builder(context);
                builder.setCancelable(true);
                builder.setView(trackInfoView);
                DialogInterface.OnClickListener clickListener = new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface arg0, int arg1) {
                        showingTrackInfo = false;
                    }
                };
                builder.setPositiveButton(android.R.string.ok, clickListener);
                DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        showingTrackInfo = false;
                    }
                };
                builder.setOnCancelListener(cancelListener);
                dialog = builder.create();
                break;
            case 3:
                // Indeterminate progress shown while a task fetches details. Cancelling it cancels
                // the task with interruption and removes the dialog, so the next request builds a
                // new one.
                ProgressDialog progressDialog = new ProgressDialog(context);
                progressDialog.setMessage(this.getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                DialogInterface.OnCancelListener onCancelListener = new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        if (pendingLoadTask != null) {
                            pendingLoadTask.cancel(true);
                            pendingLoadTask = null;
                            pendingTrackItem = null;
                            removeDialog(DialogID.DIALOG_GETTING_TRACK_INFO.ordinal());
                        }
                    }
                };
                progressDialog.setOnCancelListener(onCancelListener);
                dialog = progressDialog;
                break;
            default:
                // Any other id goes to the base class.
                dialog = super.onCreateDialog(id);
                break;
        }

        return dialog;
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.podcast_list_options_menu, menu);

        // Share is either shown as an always-visible toolbar action with an icon or removed.
        if (shareButtonEnabled) {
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

        // The refresh action exists only when needRefreshAction is set; a spinner requested
        // earlier is applied now that the item exists.
        if (needRefreshAction) {
            refreshMenuItem = menu.findItem(R.id.refresh);
            if (refreshInProgress)
                expandRefreshAction();
        } else {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }

        // Finishes through the base class's three-argument overload with the inflater.
        return super.onCreateOptionsMenu(inflater, menu, true);
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        LinearLayout layout = (LinearLayout) findViewById(R.id.contentAdLayout);
        AdManager.loadBanner(this, layout);
    }

    @Override
    public void onDestroy() {
        // Cancels any running info fetch and releases the item and service references held by this
        // instance.
        if (pendingLoadTask != null) {
            pendingLoadTask.cancel(true);
            pendingLoadTask = null;
        }
        pendingTrackItem = null;
        audioService = null;
        super.onDestroy();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean success = false;
        // Items not handled here leave success false and fall through to the base class.
        switch (item.getItemId()) {
            case R.id.preferences:
                Intent preferences = new Intent(this, PodcastPreferences.class);
                startActivity(preferences);
                success = true;
                break;
            case R.id.refresh:
                // The scroll position is saved before the expansion replaces the list.
                saveScrollPosition();
                expandPlaylist();
                success = true;

                // Analytics
                getEventName();
                getActivityTitleForAnalytics();
                break;
            case R.id.stop:
                if (audioService != null) {
                    Intent stopIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(stopIntent);
                }
                success = true;
                break;
            case R.id.share:
                String text = "";
                // While the service is active the share text is the now-playing text, skipped when
                // empty or equal to the no_track string, followed by the current item's uri.
                // Example: now playing "Ep 5" gives the listening message for "Ep 5", a space and
                // the uri. Otherwise the playlist's current item is described, and an empty result
                // falls back to the app name.
                if (audioService != null && audioService.isActive()) {
                    String nowPlaying = audioService.getNowPlayingText();
                    if (nowPlaying != null && !nowPlaying.isEmpty() && !nowPlaying.equals(getString(R.string.no_track)))
                        text = getString(R.string.listening_to, nowPlaying);
                    AudioItem audioItem = audioService.getCurrentItem();
                    if (audioItem != null) {
                        if (text.length() > 0)
                            text += " ";
                        text += audioItem.uri;
                    }
                } else if (playlist != null && playlist.getCurrentIndex() != -1) {
                    AudioItem audioItem = playlist.getCurrentItem();
                    text = describeTrack(audioItem);
                }

                if (text.length() == 0)
                    text = getString(R.string.listening_to, ResourceHelper.getAppName(this, themeColor));

                Intent shareIntent = new Intent(android.content.Intent.ACTION_SEND);
                shareIntent.setType("text/plain");
                shareIntent.putExtra(android.content.Intent.EXTRA_TEXT, text);
                startActivity(shareIntent);
                success = true;
                break;
            case R.id.shuffle_mode_off:
                Playlist.ShuffleMode shuffleOff = Playlist.ShuffleMode.SEQUENTIAL;
                break;
            case R.id.shuffle_mode_on:
                Playlist.ShuffleMode shuffleOn = Playlist.ShuffleMode.SHUFFLE;
                break;
            case R.id.repeat_mode_off:
                // Toolbar repeat items need a playlist and change the mode without a toast.
                if (playlist != null) {
                    Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
                    setRepeatMode(repeatMode, null);
                    success = true;
                }
                break;
            case R.id.repeat_mode_single:
                if (playlist != null) {
                    Playlist.RepeatMode repeatMode = Playlist.RepeatMode.ONE_TRACK;
                    setRepeatMode(repeatMode, null);
                    success = true;
                }
                break;
            case R.id.repeat_mode_all:
                if (playlist != null) {
                    Playlist.RepeatMode repeatMode = Playlist.RepeatMode.ALL_TRACKS;
                    setRepeatMode(repeatMode, null);
                    success = true;
                }
                break;
            case R.id.goto_current_track:
                boolean gotIt = false;

                // Opens the current track's detail screen only when the service plays this
                // playlist and it has a current index; otherwise shows a toast. Either way the
                // item counts as handled.
                if (playlist != null && audioService != null) {
                    boolean isPlaylistTrack = playlist.isSameAs(audioService.getPlaylist());
                    int trackNumber = playlist.getCurrentIndex();
                    if (isPlaylistTrack && trackNumber != -1) {
                        Intent intent = new Intent(this, Podcast_1620301742_6ad5af8c0e_Episode.class);
                        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                        intent.putExtra("TRACK_INDEX", trackNumber);
                        Podcast_1620301742_6ad5af8c0e_PlaylistManager.setLoadedPlaylist(playlist);
                        startActivity(intent);
                        gotIt = true;
                    }
                }

                if (!gotIt)
                    Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                success = true;
                break;
        }
        return success || super.onOptionsItemSelected(item);
    }

    @Override
    public void onPause() {
        super.onPause();
        // Saves the visible row and playback state on every pause.
        saveScrollPosition();
        configurationRetained = false;
    }

    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        // Fills the info dialog from the trackInfo fields each time it is shown. Each section
        // (artist, album, year, stream status, description) shows its heading, divider and text
        // together when the text is non-empty and hides all three otherwise.
        if (id == DialogID.DIALOG_TRACK_INFO.ordinal()) {
            if (showingTrackInfo && trackInfoView != null) {
                TextView text = (TextView) trackInfoView.findViewById(R.id.title_text);

                // An empty or null title shows the track_has_no_title text instead.
                if (text != null)
                    text.setText(trackInfoTitle != null && trackInfoTitle.length() > 0 ?
                            trackInfoTitle : getString(R.string.track_has_no_title));

                View heading = trackInfoView.findViewById(R.id.artist_heading);
                View line = trackInfoView.findViewById(R.id.artist_line);
                text = (TextView) trackInfoView.findViewById(R.id.artist_text);

                if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
                    if (heading != null)
                        heading.setVisibility(View.VISIBLE);
                    if (line != null)
                        line.setVisibility(View.VISIBLE);
                    if (text != null) {
                        text.setText(trackInfoArtist);
                        text.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (heading != null)
                        heading.setVisibility(View.GONE);
                    if (line != null)
                        line.setVisibility(View.GONE);
                    if (text != null)
                        text.setVisibility(View.GONE);
                }

                heading = trackInfoView.findViewById(R.id.album_heading);
                line = trackInfoView.findViewById(R.id.album_line);
                text = (TextView) trackInfoView.findViewById(R.id.album_text);

                if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
                    if (heading != null)
                        heading.setVisibility(View.VISIBLE);
                    if (line != null)
                        line.setVisibility(View.VISIBLE);
                    if (text != null) {
                        text.setText(trackInfoAlbum);
                        text.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (heading != null)
                        heading.setVisibility(View.GONE);
                    if (line != null)
                        line.setVisibility(View.GONE);
                    if (text != null)
                        text.setVisibility(View.GONE);
                }

                heading = trackInfoView.findViewById(R.id.year_heading);
                line = trackInfoView.findViewById(R.id.year_line);
                text = (TextView) trackInfoView.findViewById(R.id.year_text);

                if (trackInfoYear != null && trackInfoYear.length() > 0) {
                    if (heading != null)
                        heading.setVisibility(View.VISIBLE);
                    if (line != null)
                        line.setVisibility(View.VISIBLE);
                    if (text != null) {
                        text.setText(trackInfoYear);
                        text.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (heading != null)
                        heading.setVisibility(View.GONE);
                    if (line != null)
                        line.setVisibility(View.GONE);
                    if (text != null)
                        text.setVisibility(View.GONE);
                }

                heading = trackInfoView.findViewById(R.id.shoutcast_heading);
                line = trackInfoView.findViewById(R.id.shoutcast_line);
                text = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);

                if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
                    if (heading != null)
                        heading.setVisibility(View.VISIBLE);
                    if (line != null)
                        line.setVisibility(View.VISIBLE);
                    if (text != null) {
                        text.setText(trackInfoShoutcast);
                        text.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (heading != null)
                        heading.setVisibility(View.GONE);
                    if (line != null)
                        line.setVisibility(View.GONE);
                    if (text != null)
                        text.setVisibility(View.GONE);
                }

                heading = trackInfoView.findViewById(R.id.description_heading);
                line = trackInfoView.findViewById(R.id.description_line);
                text = (TextView) trackInfoView.findViewById(R.id.description_text);

                if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
                    if (heading != null)
                        heading.setVisibility(View.VISIBLE);
                    if (line != null)
                        line.setVisibility(View.VISIBLE);
                    if (text != null) {
                        text.setText(trackInfoDescription);
                        text.setVisibility(View.VISIBLE);

                        final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
                        if (scrollView != null) {
                            // Scrolling is posted so it runs after the new description text has
                            // been laid out.
                            scrollView.post(new Runnable() {
                                @Override
                                public void run() {
                                    scrollView.scrollTo(0, trackInfoScrollY);
                                }
                            });
                        }
                    }
                } else {
                    if (heading != null)
                        heading.setVisibility(View.GONE);
                    if (line != null)
                        line.setVisibility(View.GONE);
                    if (text != null)
                        text.setVisibility(View.GONE);
                }
            }
        } else if (id == DialogID.DIALOG_GETTING_TRACK_INFO.ordinal()) {
            // Starts the detail fetch for the pending item whenever the progress dialog is shown.
            // Live streams query station status unless the stream failed before, in which case the
            // info dialog opens with no status; other items read their tags from the packaged
            // asset or from the remote uri.
            final AudioItem track = pendingTrackItem;
            if (track != null) {
                // Get the track info
                if (track.type.isLiveStream()) {
                    if (isNewBadHtml(track.uri)) {
                        StreamInfoTask.DownloadListener listener = new StreamInfoTask.DownloadListener() {
                            @Override
                            public void onStationInfo(StationInfo result) {
                                // A null result becomes the shared empty StationInfo, which
                                // showTrackInfo treats as no status.
                                Podcast_1620301742_6ad5af8c0e.this.showTrackInfo(track,
                                        result != null ? result : StationInfo.empty());
                            }

                            @Override
                            public void onError(String url, int code) {
                                // Codes -3 and -1: the stream has no usable status page.
                                if (code == -3 || code == -1)
                                    lastBadHtml = url;
                            }
                        };

                        // The task is stored so cancelling the progress dialog or destroying the
                        // activity can cancel it.
                        pendingTrackItem = track;
                        StreamInfoTask task = new StreamInfoTask(listener);
                        pendingLoadTask = task;
                        task.execute(track.uri);
                    } else {
                        showTrackInfo(track, StationInfo.empty());
                    }
                } else {
                    pendingTrackItem = track;
                    TrackInfoCallback listener = new TrackInfoCallback() {
                        @Override
                        public void onTrackInfo(TrackInfo result) {
                            // The file's tags fill artist, album and year; without tags they stay empty.
                            removeDialog(DialogID.DIALOG_GETTING_TRACK_INFO.ordinal());
                            // Clearing the task and item here means a later cancel finds nothing
                            // to cancel.
                            pendingLoadTask = null;
                            pendingTrackItem = null;
                            trackInfoTitle = track.title;
                            trackInfoArtist = result != null ? result.artist : "";
                            trackInfoAlbum = result != null ? result.album : "";
                            trackInfoYear = result != null ? result.year : "";
                            trackInfoShoutcast = "";
                            trackInfoDescription = track.description;
                            trackInfoScrollY = 0;
                            showingTrackInfo = true;
                            showDialog(DialogID.DIALOG_TRACK_INFO.ordinal());
                        }
                    };

                    // Asset files are opened from the app's packaged assets; folder "audio" and
                    // uri "ep1.mp3" open "audio/ep1.mp3", while a null or empty folder opens
                    // "ep1.mp3".
                    if (track.isAsset()) {
                        AssetInfoTask task = new AssetInfoTask(listener);
                        pendingLoadTask = task;
                        try {
                            String file = track.uri;
                            String folder = playlist != null ? playlist.folder : null;
                            if (folder != null && !"".equals(folder))
                                file = folder + "/" + file;
                            task.execute(getAssets().openFd(file));
                        } catch (IOException e) {
                            // An unopenable asset clears the fetch state; the dialog is removed by
                            // a posted runnable rather than inside its own prepare call.
                            e.printStackTrace();
                            pendingLoadTask = null;
                            pendingTrackItem = null;
                            if (handler != null) {
                                handler.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        Podcast_1620301742_6ad5af8c0e.this.removeDialog(DialogID.DIALOG_GETTING_TRACK_INFO.ordinal());
                                    }
                                });
                            }
                        }
                    } else {
                        // Remote files are read from their uri by a background task.
                        RemoteInfoTask task = new RemoteInfoTask(listener);
                        pendingLoadTask = task;
                        task.execute(track.uri);
                    }
                }
            } else {
                // With no pending item there is nothing to fetch, so the progress dialog is
                // removed by a posted runnable.
                if (handler != null) {
                    handler.post(new Runnable() {
                        @Override
                        public void run() {
                            removeDialog(DialogID.DIALOG_GETTING_TRACK_INFO.ordinal());
                        }
                    });
                }
            }
        }
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        // goto_current_track is visible only while the service plays this playlist and it has a
        // current index; supportInvalidateOptionsMenu after each service connection or playlist
        // load re-evaluates it.
        MenuItem item = menu.findItem(R.id.goto_current_track);
        if (item != null) {
            boolean isPlaylistTrack = false;
            boolean trackFound = false;
            if (playlist != null && audioService != null) {
                isPlaylistTrack = playlist.isSameAs(audioService.getPlaylist());
                int trackNumber = playlist.getCurrentIndex();
                if (isPlaylistTrack && trackNumber != -1)
                    trackFound = true;
            }
            item.setVisible(trackFound);
        }
        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissionsRequested,
                                                             int[] grantResults) {
        // Request codes 1, 2 and 3 are the ringtone kinds passed by startSetRingtone. A grant
        // starts the service for the pending item; a denial or an empty result array does nothing.
        // Other codes go to the base class. The pending request is cleared in every case.
        switch (requestCode) {
            case 1:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
                    startSetRingtoneService(pendingItemIndex, RingtoneManager.TYPE_RINGTONE);
                break;
            case 2:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
                    startSetRingtoneService(pendingItemIndex, RingtoneManager.TYPE_NOTIFICATION);
                break;
            case 3:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
                    startSetRingtoneService(pendingItemIndex, RingtoneManager.TYPE_ALARM);
                break;
            default:
                super.onRequestPermissionsResult(requestCode, permissionsRequested, grantResults);
                break;
        }

        pendingRequestCode = -1;
        pendingItemIndex = -1;
    }

    @Override
    protected void onRestart() {
        super.onRestart();
        // Only manager-backed playlists are refreshed on return: EXPANDED triggers another
        // expansion, SAVED a load with the one-day maximum age, and other statuses leave the
        // playlist as is.
        if (playlistExpandable) {
            AdManager.refresh();
            PlaylistStatus status = Podcast_1620301742_6ad5af8c0e_PlaylistManager.readStatus(this);

            // Re-expand or reload the playlist depending on its last status
            if (status == PlaylistStatus.EXPANDED)
                expandPlaylist();
            else if (status == PlaylistStatus.SAVED)
                loadPlaylist(PLAYLIST_EXPIRATION_DAYS * DateUtils.DAY_IN_MILLIS);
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
        // Indicate that the configuration was retained
        this.configurationRetained = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        // Save stuff related to metadata retrieval
        if (pendingTrackItem != null)
            outState.putParcelable("GettingTrackInfo", pendingTrackItem);
        // The key is read back under exactly this name in onCreate.
        outState.putString("LastBad7Html", lastBadHtml);
        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        // The scroll offset is read live from the dialog's scroll view while it shows; otherwise
        // no offset is written and onCreate falls back to 0.
        if (showingTrackInfo && trackInfoView != null) {
            View view = trackInfoView.findViewById(R.id.scrollview);
            if (view != null) {
                trackInfoScrollY = view.getScrollY();
                outState.putInt("TrackInfoScrollY", trackInfoScrollY);
            }
        }
        outState.putString("TrackInfoTitle", trackInfoTitle);
        outState.putString("TrackInfoAlbum", trackInfoAlbum);
        outState.putString("TrackInfoArtist", trackInfoArtist);
        outState.putString("TrackInfoYear", trackInfoYear);
        outState.putString("TrackInfoShoutcast", trackInfoShoutcast);
        outState.putString("TrackInfoDescription", trackInfoDescription);

        // Save stuff related to playlist refresh
        outState.putBoolean("StartProgressWhenActionReady", refreshInProgress);
        outState.putBoolean("NeedRefreshAction", needRefreshAction);
        outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
        outState.putString("StatusText", statusText);
    }

    @Override
    public void onStart() {
        // Opens the bind-and-register half of the lifecycle pair that onStop closes.
        super.onStart();

        // Remember the player type the user chose in the preferences UI
        playerType = PodcastPreferences.getPlayerType(this);

        // Bind or rebind the audio service
        if (!serviceBound && !serviceBindRequested) {
            // The audio service is bound with a START action and player type 2; the flag is set
            // before binding so a repeated onStart does not bind twice before the connection
            // reports.
            serviceBindRequested = true;
            Intent intent = new Intent("com.LanmeRo.Best.audio.action.START", null, this, AudioService.class);
            intent.putExtra("com.LanmeRo.Best.extra.PLAYER_TYPE", 2);
            bindService(intent, audioConnection, Context.BIND_AUTO_CREATE);
        }

        // Bind or rebind the audio cache service
        if (!cacheBound && !cacheBindRequested) {
            // The cache service is started as well as bound, so it keeps running after onStop
            // unbinds; BIND_ADJUST_WITH_ACTIVITY lets its priority follow this activity's
            // visibility.
            cacheBindRequested = true;
            Intent intent = new Intent("com.LanmeRo.Best.AudioCache.action.START", null, getApplicationContext(), AudioCacheService.class);
            startService(intent);
            bindService(intent, cacheConnection, Context.BIND_AUTO_CREATE | Context.BIND_ADJUST_WITH_ACTIVITY);
        } else if (cacheBound && cacheService != null) {
            // Rebind post-orientation change
            cacheService.setCurrentFile("audio_cache.dat");
            // Already bound: the cache files are set and preloaded again, as on a fresh
            // connection.
            cacheService.preload(CACHE_FILENAME);
        }

        // Cache broadcasts cover download results, status changes, deletions, loads, cancellations
        // and errors.
        if (cacheReceiver == null) {
            // Registers the receiver to service the broadcasts from the audio cache service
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

        // Audio service broadcasts are filtered again in the receiver, which ignores them unless
        // this playlist is playing.
        if (audioReceiver == null) {
            // Registers the receiver to service the broadcasts from the audio service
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

        if (ringtoneReceiver == null) {
            // Registers the receiver to service the broadcasts from the set ringtone service
            IntentFilter filter = new IntentFilter("com.LanmeRo.Best.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.LanmeRo.Best.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            ringtoneReceiver = new SetRingtoneReceiver();
            if (ringtoneReceiver != null)
                localBroadcastManager.registerReceiver(ringtoneReceiver, filter);
        }

        if (playlistReceiver == null) {
            // Registers the receiver to service the broadcasts from the playlist manager
            IntentFilter filter = new IntentFilter("com.LanmeRo.Best.Podcast_1620301742_6ad5af8c0e.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.LanmeRo.Best.Podcast_1620301742_6ad5af8c0e.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.LanmeRo.Best.Podcast_1620301742_6ad5af8c0e.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.LanmeRo.Best.Podcast_1620301742_6ad5af8c0e.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.LanmeRo.Best.Podcast_1620301742_6ad5af8c0e.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistReceiver = new PlaylistManagerReceiver();
            if (playlistReceiver != null)
                localBroadcastManager.registerReceiver(playlistReceiver, filter);
        }
    }

    @Override
    public void onStop() {
        super.onStop();

        // Saves a manager-backed playlist unless the manager is already saving or expanding.
        if (playlistExpandable && !Podcast_1620301742_6ad5af8c0e_PlaylistManager.isSavingOrExpanding(this))
            savePlaylist();

        if (cacheSyncTask != null) {
            cacheSyncTask.cancel(true);
            cacheSyncTask = null;
        }

        // Unbinds on a pending request as well as a completed bind, then clears both flags so
        // onStart binds again.
        if (serviceBound || serviceBindRequested) {
            this.unbindService(audioConnection);
            serviceBound = false;
            serviceBindRequested = false;
        }

        // The adapter drops its cache reference before the service is unbound.
        EpisodeListAdapter adapter = (EpisodeListAdapter) recyclerView.getAdapter();
        if (adapter != null)
            adapter.setCache((CacheSnapshot) null);

        // Requested before cacheService is set to null below, so the live reference is passed.
        AudioCacheService.requestSave(this, cacheService);
        if (cacheBound || cacheBindRequested) {
            this.unbindService(cacheConnection);
            cacheBound = false;
            cacheBindRequested = false;
            cacheService = null;
        }

        // Receivers are unregistered and nulled so onStart registers fresh ones.
        if (cacheReceiver != null) {
            localBroadcastManager.unregisterReceiver(cacheReceiver);
            cacheReceiver = null;
        }

        if (audioReceiver != null) {
            localBroadcastManager.unregisterReceiver(audioReceiver);
            audioReceiver = null;
        }

        if (ringtoneReceiver != null) {
            localBroadcastManager.unregisterReceiver(ringtoneReceiver);
            ringtoneReceiver = null;
        }

        if (playlistReceiver != null) {
            localBroadcastManager.unregisterReceiver(playlistReceiver);
            playlistReceiver = null;
        }

        // View references and the spinner are reset; the spinner comes back only if another
        // expansion is requested.
        trackTitleView = null;
        progressBar = null;
        collapseRefreshAction();
    }

    @Override
    protected void onToolbarSwatchReady(int swatchColor, int titleTextColor) {
        // -1 is ignored, keeping the previous swatch.
        if (swatchColor != -1)
            toolbarSwatch = swatchColor;
    }

    @Override
    protected void onUserLeaveHint() {}

    @Override
    protected void setContentView() {
        this.setContentView(R.layout.audio_main);
    }

    /**
     * Represents the connection to the AudioService
     */
    private ServiceConnection audioConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder binder) {
            // The binder exposes the service through its serviceReference; the result is checked
            // for null before use below.
            audioService = (AudioService) ((ServiceBinder) binder).serviceReference.get();
            serviceBound = true;

            // If the playlist is null or the service hasn't been initialized,
            // then nothing to do
            if (playlist != null && audioService != null) {
                Playlist oldServicePlaylist = audioService.getPlaylist();
                // An empty service gets this playlist. A service already on the same playlist is
                // adopted instead: the activity switches to the service's instance so index and
                // playback state are shared, and the adapter is pointed at it. A service on a
                // different playlist is left alone.
                if (oldServicePlaylist == null || oldServicePlaylist.size() == 0) {
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 2;
                    audioService.setActive(true);
                } else if (playlist.isSameAs(oldServicePlaylist)) {
                    // Apply settings from the playlist provided by the audio service
                    // to our copy of the playlist
                    playlist = oldServicePlaylist;
                    audioService.playerType = 2;
                    audioService.setActive(true);

                    // Reset the list adapter to reflect the new playlist
                    EpisodeListAdapter adapter = (EpisodeListAdapter) recyclerView.getAdapter();
                    if (adapter != null)
                        adapter.setPlaylist(oldServicePlaylist);
                }

                // Kick off a task to reconcile the cache with the playlist
                cacheSyncTask = new CacheSyncTask();
                // A sync runs on each connection so cache states reflect what the service is
                // playing.
                if (cacheSyncTask != null)
                    cacheSyncTask.execute();

                // Does caller want us to auto-playback a particular track?
                if (pendingTrackIndex >= 0) {
                    // Same auto-play rules as setupAdapter; whichever first sees both playlist and
                    // service consumes the request.
                    boolean isPlaylistTrack = playlist.isSameAs(audioService.getPlaylist());
                    if (audioService.isStopped() || (audioService.isPaused() && !isPlaylistTrack))
                        playTrack(pendingTrackIndex);
                    pendingTrackIndex = -1;
                    autoPlayFirst = false;
                } else if (autoPlayFirst) {
                    // If appropriate, start playing the first track
                    playTrack(0);
                    autoPlayFirst = false;
                }
            }

            // Rebuilds the menu so goto_current_track reflects the newly bound service.
            supportInvalidateOptionsMenu();
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            // Only the bound flag is cleared; the audioService reference and serviceBindRequested
            // are left as they were.
            serviceBound = false;
        }
    };

    /**
     * Represents the connection to the AudioCacheService
     */
    private ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder binder) {
            // Sets "audio_cache.dat" as the service's current file and preloads CACHE_FILENAME;
            // the LOADED broadcast for either name triggers another sync.
            cacheService = (AudioCacheService) ((ServiceBinder) binder).serviceReference.get();
            cacheBound = true;
            cacheService.setCurrentFile("audio_cache.dat");
            cacheService.preload(CACHE_FILENAME);

            // Marks the service active when it already plays this playlist.
            if (audioService != null && playlist != null) {
                if (playlist.isSameAs(audioService.getPlaylist()))
                    audioService.setActive(true);
            }

            // The adapter receives the cache, then a sync reconciles cache state with the
            // playlist.
            EpisodeListAdapter adapter = (EpisodeListAdapter) recyclerView.getAdapter();
            if (adapter != null)
                adapter.setCache(cacheService);

            // Kick off a task to reconcile the cache with the playlist
            cacheSyncTask = new CacheSyncTask();
            if (cacheSyncTask != null)
                cacheSyncTask.execute();
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            // Only cache-derived state is cleared; cacheService keeps its reference until onStop.
            cacheBound = false;
            cacheData = null;
            EpisodeListAdapter adapter = (EpisodeListAdapter) recyclerView.getAdapter();
            if (adapter != null)
                adapter.setCache((CacheSnapshot) null);
        }
    };

    /** Receives broadcast messages from the SetRingtoneService */
    public class SetRingtoneReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.LanmeRo.Best.SetRingtoneService.RINGTONE_SET".equals(action)) {
            } else if ("com.LanmeRo.Best.SetRingtoneService.ERROR".equals(action)) {
            }
        }
    }

    /** Receives broadcast messages from the playlist manager */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if ("com.LanmeRo.Best.Podcast_1620301742_6ad5af8c0e.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // Computed before the playlist field is replaced, so it compares against the
                // previous playlist: false with no service, true when the service has no playlist,
                // true when its playlist isSameAs the previous one, false otherwise.
                boolean updateService = !(audioService == null || audioService.getPlaylist() != null
                        && !audioService.getPlaylist().isSameAs(playlist));
                Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
                Playlist.ShuffleMode shuffleMode = getPlayOrder();
                Playlist loadedPlaylist = Podcast_1620301742_6ad5af8c0e_PlaylistManager.getLoadedPlaylist();
                if (loadedPlaylist != null) {
                    // The loaded playlist replaces ours with repeat reset to OFF and sequential
                    // order, is reconciled with the service, shown, and written back to the file.
                    playlist = loadedPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    syncServicePlaylist(playlist);
                    setupAdapter();
                    savePlaylist();
                    if (updateService) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 2;
                    }
                    supportInvalidateOptionsMenu();
                }
            } else if ("com.LanmeRo.Best.Podcast_1620301742_6ad5af8c0e.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // No usable saved playlist, so one is built by expansion instead.
                expandPlaylist();
            } else if ("com.LanmeRo.Best.Podcast_1620301742_6ad5af8c0e.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                boolean updateService = !(audioService == null || audioService.getPlaylist() != null
                        && !audioService.getPlaylist().isSameAs(playlist));
                Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
                Playlist.ShuffleMode shuffleMode = getPlayOrder();
                Playlist loadedPlaylist = Podcast_1620301742_6ad5af8c0e_PlaylistManager.getLoadedPlaylist();
                // Same adoption as for a load, without saving here because the expansion was
                // requested with SAVE_AFTER_EXPANDING.
                if (loadedPlaylist != null) {
                    playlist = loadedPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    syncServicePlaylist(playlist);
                    setupAdapter();
                    if (updateService) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 2;
                    }
                    supportInvalidateOptionsMenu();
                }
                // The spinner collapses even when no playlist was produced.
                collapseRefreshAction();
            } else if ("com.LanmeRo.Best.Podcast_1620301742_6ad5af8c0e.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
            } else if ("com.LanmeRo.Best.Podcast_1620301742_6ad5af8c0e.PlaylistManager.broadcast.ERROR".equals(action)) {
                String statusName = intent.getStringExtra("com.LanmeRo.Best.PlaylistManager.extra.STATUS");
                if (statusName != null) {
                    // valueOf throws IllegalArgumentException for a name that is not a
                    // PlaylistStatus constant; only ERROR_EXPANDING collapses the spinner.
                    PlaylistStatus status = PlaylistStatus.valueOf(statusName);
                    if (status == PlaylistStatus.ERROR_EXPANDING)
                        collapseRefreshAction();
                }
            }
        }
    }

    /** Receives broadcast messages from the AudioCacheService. */
    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            // Any status change redraws the whole list.
            if ("com.LanmeRo.Best.AudioCache.broadcast.STATUS_CHANGE".equals(action)) {
                // The cache status has changed for one or more objects
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null)
                    adapter.notifyDataSetChanged();
            } else if ("com.LanmeRo.Best.AudioCache.broadcast.DOWNLOADED".equals(action) ||
                    "com.LanmeRo.Best.AudioCache.broadcast.ALREADY_IN_CACHE".equals(action)) {
                // The media file has been downloaded or is already in cache.
                String fromUri = intent.getStringExtra("com.LanmeRo.Best.extra.FROM_URI");
                if (fromUri != null && !fromUri.isEmpty()) {
                    if (playlist != null)
                        playlist.indexOfUri(fromUri);
                }
            } else if ("com.LanmeRo.Best.AudioCache.broadcast.DELETED".equals(action)) {
                String fromUri = intent.getStringExtra("com.LanmeRo.Best.extra.FROM_URI");
                if (fromUri != null && !fromUri.isEmpty()) {
                    // A deletion is announced only when the deleted uri belongs to this playlist.
                    if (playlist != null && playlist.indexOfUri(fromUri) != -1)
                        Toast.makeText(Podcast_1620301742_6ad5af8c0e.this, R.string.downloaded_file_deleted, Toast.LENGTH_LONG).show();
                }
            } else if ("com.LanmeRo.Best.AudioCache.broadcast.LOADED".equals(action)) {
                // Check to see if this is an event we should react to -- might be someone else's cache
                String fileName = intent.getStringExtra("com.LanmeRo.Best.extra.FILENAME");
                // Only loads of the two cache files this screen uses start a sync and a redraw.
                if (fileName != null && (fileName.equals("audio_cache.dat") ||
                        fileName.equals(CACHE_FILENAME))) {
                    // Kick off a task to reconcile the cache with the playlist
                    cacheSyncTask = new CacheSyncTask();
                    if (cacheSyncTask != null)
                        cacheSyncTask.execute();

                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null)
                        adapter.notifyDataSetChanged();
                }
            } else if ("com.LanmeRo.Best.AudioCache.broadcast.CANCELLED".equals(action)) {
                // Not doing anything with this for the moment
            } else if ("com.LanmeRo.Best.AudioCache.broadcast.ERROR".equals(action)) {
                String message = intent.getStringExtra("com.LanmeRo.Best.extra.ERROR_MESSAGE");
                // Non-empty error messages are shown as long toasts.
                if (message != null && !message.isEmpty())
                    Toast.makeText(Podcast_1620301742_6ad5af8c0e.this, message, Toast.LENGTH_LONG).show();
            }
        }
    }

    /** Receives broadcast messages from the AudioService. */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            // Every audio broadcast is ignored unless the service is playing this playlist.
            if (!isPlayingPlaylist())
                return;

            // State changes only redraw the list; the state and player type extras are read but
            // not kept.
            if ("com.LanmeRo.Best.broadcast.STATE_CHANGED".equals(action)) {
                intent.getStringExtra("com.LanmeRo.Best.extra.STATE");
                intent.getIntExtra("com.LanmeRo.Best.extra.PLAYER_TYPE", 0);
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null)
                    adapter.notifyDataSetChanged();
            } else if ("com.LanmeRo.Best.broadcast.POSITION_CHANGED".equals(action)) {
                if (progressBar != null) {
                    // A missing position extra reads as 0, resetting the bar and the time text.
                    int position = intent.getIntExtra("com.LanmeRo.Best.extra.SEEK_POSITION", 0);
                    progressBar.setProgress(position);

                    if (currentTimeView == null)
                        currentTimeView = (TextView) findViewById(R.id.time_current);
                    if (currentTimeView != null)
                        currentTimeView.setText(TimeFormatter.formatTime(position));
                }
            } else if ("com.LanmeRo.Best.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                // Ignored for now
            } else if ("com.LanmeRo.Best.broadcast.TRACK_CHANGED".equals(action)) {
            } else if ("com.LanmeRo.Best.broadcast.ERROR".equals(action)) {
                String message = intent.getStringExtra("com.LanmeRo.Best.extra.ERROR_MESSAGE");
                // Errors are shown in the status line, which also keeps them for recreation.
                if (message != null)
                    setStatusText(message);
            }
        }
    }

    // Reconciles the audio cache state with the playlist in the background
    final class CacheSyncTask extends AsyncTask<Object, Void, Boolean> {
        public CacheSyncTask() {}

        @Override
        protected Boolean doInBackground(Object... args) {
            boolean changed = false;
            // The cache service is read once into a local, so onStop nulling the field mid-run
            // does not affect this loop; playlist and audioService are still read from the fields.
            final AudioCacheService cacheService = Podcast_1620301742_6ad5af8c0e.this.cacheService;

            if (playlist != null && cacheService != null) {
                // There's both a playlist and cache service
                boolean isCachingAvailable = StorageUtils.isExternalStorageAvailable();
                boolean canDownload = StorageUtils.canDownload();
                if (audioService != null) {
                    boolean isCurrentPlaylist = playlist.isSameAs(audioService.getPlaylist());
                    // When the service holds another playlist, isCurrentPlaylist is false and
                    // items are compared against AudioItem.empty(), so the play-state block below
                    // marks nothing.
                    AudioItem currentAudioItem = isCurrentPlaylist ? audioService.getCurrentItem() : AudioItem.empty();
                    int count = playlist.size();
                    // isCancelled is checked on each step so onStop can end the loop early.
                    for (int index = 0; index < count && !isCancelled(); index++) {
                        AudioItem audioItem = playlist.getItem(index);
                        if (audioItem != null) {
                            String url = audioItem.uri;
                            boolean isCurrentTrack = audioItem.isSameAs(currentAudioItem);
                            if (cacheService.isCached(url)) {
                                CacheItem cacheItem = cacheService.getCacheItem(url);
                                // Retained entries whose file is gone, or whose storage is
                                // unavailable, lose retention; downloaded entries that are not
                                // retained become retained when the file exists and are reset to
                                // NONE otherwise.
                                if (cacheItem.retained) {
                                    // Retained items whose file is gone are no longer retained
                                    if (!(isCachingAvailable && isCachedFilePresent(cacheService, cacheItem.fileName))) {
                                        cacheService.setRetained(url, false);
                                        changed = true;
                                    }
                                } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) { // Downloaded but not retained
                                    // Keep it in the cache if we have external storage
                                    if (isCachingAvailable && isCachedFilePresent(cacheService, cacheItem.fileName)) {
                                        cacheService.setRetained(url, true);
                                    } else {
                                        cacheService.setStatus(url, CacheItem.CacheState.NONE);
                                    }

                                    changed = true;
                                }

                                CacheItem.CacheState state = cacheItem.state;
                                // Queued downloads start when downloading is allowed, for remote
                                // non-live items only; entries still marked playing or streaming
                                // that are not the service's current track become STOPPED.
                                if (canDownload && state == CacheItem.CacheState.QUEUED) {
                                    // Download the file queued for download
                                    if (audioItem.isRemote() && !audioItem.type.isLiveStream())
                                        cacheService.startDownload(audioItem.uri, false);
                                } else if ((state == CacheItem.CacheState.PLAYING || state == CacheItem.CacheState.STREAMING) &&
                                        (!isCurrentPlaylist || !isCurrentTrack)) {
                                    cacheService.setStatus(url, CacheItem.CacheState.STOPPED);
                                    changed = true;
                                }
                            }

                            // The current track's state is rewritten from the service on every
                            // run: STREAMING or PLAYING while playing, PAUSED while paused,
                            // untouched otherwise.
                            if (isCurrentPlaylist && isCurrentTrack) {
                                if (audioService.isPlaying()) {
                                    if (audioService.isStreaming()) {
                                        cacheService.setStatus(url, CacheItem.CacheState.STREAMING);
                                    } else {
                                        cacheService.setStatus(url, CacheItem.CacheState.PLAYING);
                                    }

                                    changed = true;
                                } else if (audioService.isPaused()) {
                                    cacheService.setStatus(url, CacheItem.CacheState.PAUSED);
                                    changed = true;
                                }
                            }
                        }
                    }
                } else { // No audio service
                    // Without a service only retention is reconciled; play states are left alone.
                    int count = playlist.size();
                    for (int index = 0; index < count && !isCancelled(); index++) {
                        AudioItem audioItem = playlist.getItem(index);
                        if (audioItem != null) {
                            String url = audioItem.uri;

                            if (cacheService.isCached(url)) {
                                CacheItem cacheItem = cacheService.getCacheItem(url);
                                if (cacheItem.retained) {
                                    // Retained items whose file is gone are no longer retained
                                    if (isCachingAvailable && isCachedFilePresent(cacheService, cacheItem.fileName))
                                        continue;
                                    // Example: a retained entry whose file still exists is skipped
                                    // unchanged, while one whose file is missing loses retention
                                    // and marks the run as changed.
                                    cacheService.setRetained(url, false);
                                } else {
                                    // Entries neither retained nor downloaded are left untouched.
                                    if (cacheItem.state != CacheItem.CacheState.DOWNLOADED)
                                        continue;
                                    // Keep it in the cache if we have external storage
                                    if (isCachingAvailable && isCachedFilePresent(cacheService, cacheItem.fileName)) {
                                        cacheService.setRetained(url, true);
                                    } else {
                                        cacheService.setStatus(url, CacheItem.CacheState.NONE);
                                    }
                                }

                                changed = true;
                            }
                        }
                    }
                }
            } else if (playlist != null) {
                AudioCacheService service = cacheService;
            }

            // The result tells onPostExecute whether a redraw is needed.
            return changed;
        }

        @Override
        protected void onCancelled() {}

        /**
         * Redraws the list only when the run finished uncancelled and changed something.
         */
        @Override
        protected void onPostExecute(Boolean changed) {
            // Update the UI asynchronously
            if (isCancelled() || !changed)
                return;

            if (recyclerView != null) {
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null)
                    adapter.notifyDataSetChanged();
            }
        }
    }
}

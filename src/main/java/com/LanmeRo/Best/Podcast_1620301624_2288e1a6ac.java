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
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.IBinder;
import android.provider.Settings;
import android.support.v4.app.ActivityCompat;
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

/**
 * Acts as the click listener for the playback buttons and as both the track-click and context-menu
 * callback target of EpisodeListAdapter, which refreshAdapter hands this activity three times.
 */
public class Podcast_1620301624_2288e1a6ac extends AndromoActivity
        implements View.OnClickListener,
                   EpisodeListAdapter.TrackClickListener, EpisodeListAdapter.ContextMenuListener {

    /**
     * A value of -1 means not yet resolved; onCreate replaces it with
     * ResourceHelper.getThemeColor, and the share fallbacks pass it to ResourceHelper.getAppName.
     */
    int themeColor = -1;
    private CacheSnapshot cacheData;
    private SeekBar seekBar;
    private TextView trackTitleView;

    /**
     * Remembers which ringtone action (1 ringtone, 2 notification, 3 alarm) is waiting on a
     * permission dialog or the system settings screen; -1 means nothing is pending. The dialog,
     * permission-result and settings-result paths reset it and pendingTrackIndex to -1 once the
     * wait ends.
     */
    private int pendingRequestCode = -1;
    /**
     * List position the pending ringtone action applies to, read again by
     * onRequestPermissionsResult and onActivityResult when the permission answer arrives.
     */
    private int pendingTrackIndex = -1;

    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    private PlayerType playerType;
    private Toast toast;

    private int lastSeekFlag = -536870913;
    private int lastSeekFlagAlt = -536870913;
    private TextView timeCurrentView;
    /**
     * True while the track info dialog (id 2) is meant to be visible; cleared by its OK button or
     * by cancelling, saved across recreation, and checked in onPrepareDialog before the fields are
     * filled.
     */
    boolean showingTrackInfo;
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * Vertical scroll of the info dialog's ScrollView; captured in onSaveInstanceState, reset to 0
     * for each new track, and reapplied after the description is laid out.
     */
    int infoScrollY;
    /**
     * The item whose details are being fetched behind progress dialog 3. It is saved as
     * GettingTrackInfo, and a non-null value on recreation makes onCreate treat a fetch as still
     * expected.
     */
    AudioItem trackInfoItem;
    /**
     * The running background fetch, kept so that cancelling dialog 3 or destroying the activity
     * can cancel it.
     */
    TrackInfoTask trackInfoTask;
    /**
     * Uri of the last live stream whose station info fetch reported an error; onPrepareDialog
     * skips a new fetch for that same uri. Declared volatile, so a write made on any thread is
     * visible to later reads.
     */
    volatile String lastBadHtml;
    private View infoView;
    /**
     * Text last put in the track title view, saved as StatusText so onCreate can show it again
     * after recreation.
     */
    private String statusText;
    private MenuItem refreshItem;
    /**
     * True when the refresh spinner should be showing but the refresh menu item did not exist yet;
     * onCreateOptionsMenu expands the action view once it finds the item.
     */
    private boolean refreshInProgress;
    /**
     * Whether the refresh menu item is kept at all; set for expandable playlists, otherwise
     * onCreateOptionsMenu removes the item.
     */
    private boolean refreshNeeded;
    private boolean retainingInstance;
    /**
     * Guard pair for the AudioService binding: binding is set when bindService is called and
     * connected when onServiceConnected runs, and onStart binds only when both are false so a
     * second bind is not issued.
     */
    private boolean audioServiceConnected = false;
    private boolean audioServiceBinding = false;
    private AudioService audioService;
    private ServiceConnection audioConnection;
    /**
     * Gate the ringtone, notification and alarm context actions (groups 1 to 3); while false,
     * selecting those groups does nothing.
     */
    private boolean ringtoneAllowed = false;
    private boolean notificationAllowed = false;
    private boolean alarmAllowed = false;
    /**
     * When false the share context entry is not added and group 4 does nothing.
     */
    private boolean shareEnabled = true;
    /**
     * Static switch for the download entries offered for remote items that the cache cannot yet
     * supply.
     */
    private static boolean downloadMenuEnabled = true;
    /**
     * The list's data; replaced whenever the playlist manager broadcasts a loaded or expanded
     * playlist, and swapped for the service's own object on connection when both describe the same
     * list. Many methods test it for null because it can be missing until that broadcast arrives.
     */
    private Playlist playlist;
    /**
     * True when the resource arrays describe a playlist that the playlist manager must expand; it
     * decides whether loading, saving and refreshing go through that service.
     */
    private boolean playlistExpandable;
    /**
     * Request to play track 0 once both the playlist and AudioService are available; onCreate sets
     * it false.
     */
    private boolean autoPlayFirst;
    private boolean showShareAction = true;
    private boolean timeVisible = false;
    private AudioCacheService cacheService;
    private ServiceConnection cacheConnection;
    private CacheSyncTask cacheSyncTask;
    /**
     * Created in the constructor, so it posts to the thread that built the activity; showTrackInfo
     * and the asset-failure path post their dialog changes through it.
     */
    private final Handler handler;
    private int displayRotation = -1;
    private int toolbarColor;
    /**
     * Track index from the launching intent's AutoPlayTrack extra, or -1. It is consumed, and
     * reset to -1, by whichever of refreshAdapter or onServiceConnected first finds both the
     * playlist and the service present.
     */
    private int autoPlayTrack = -1;

    private LocalBroadcastManager broadcastManager;
    private AudioServiceReceiver audioServiceReceiver;
    private SetRingtoneReceiver ringtoneReceiver;
    private AudioCacheServiceReceiver cacheServiceReceiver;
    private PlaylistManagerReceiver playlistReceiver;
    /**
     * Shared by every instance; isParentReachable asks it whether the parent screen can be
     * reached, passing the argument material.
     */
    private static AndromoActivity.ActivityHelper parentChecker;
    /**
     * Same guard pattern as the AudioService flags, for AudioCacheService; onStop clears both
     * flags and drops cacheService.
     */
    private boolean cacheServiceBound;
    private boolean cacheServiceBinding;

    /**
     * Wraps a runnable that flips timeCurrentView between visible and invisible on each tick,
     * toggling timeVisible after every flip.
     */
    private BlinkTimer blinker;
    /**
     * Polls AudioService for the play position and reposts itself on the seek bar every second
     * while the service is playing.
     */
    private Runnable progressUpdater;

    static {
        parentChecker = new AndromoActivity.ActivityHelper();
    }

    /**
     * Wraps buildPlayIntent in a service PendingIntent. The caller supplies a fresh request code
     * because PendingIntents whose intents differ only in extras are otherwise matched as the same
     * one, so a second track's play request would reuse the first one's extras.
     */
    static PendingIntent buildPlayPendingIntent(final Context context, final Playlist playlist, final int pos, final String title, final int requestCode) {
        return PendingIntent.getService(context, requestCode, buildPlayIntent(context, playlist, pos, title), 0);
    }

    /**
     * Builds the intent that tells AudioService to play position pos of this list with player type
     * 2. Besides the index, playlist id, manager prefix and optional title, it carries a
     * PendingIntent that starts a load of the playlist JSON file through the playlist manager, so
     * whoever receives the play intent can also request the list.
     */
    private static Intent buildPlayIntent(final Context context, final Playlist playlist, final int pos, final String title) {
        final Intent serviceIntent = new Intent("com.LanmeRo.Best.audio.action.PLAY", null, context, AudioService.class);
        serviceIntent.putExtra("com.LanmeRo.Best.extra.TRACK_INDEX", pos);
        serviceIntent.putExtra("com.LanmeRo.Best.extra.PLAYER_TYPE", 2);
        // Without a playlist the id extra is left out; the index is still sent.
        if (playlist != null) {
            serviceIntent.putExtra("com.LanmeRo.Best.extra.PLAYLIST_ID", playlist.id);
        }
        serviceIntent.putExtra("com.LanmeRo.Best.extra.PLAYLIST_MANAGER_PREFIX", Podcast_1620301624_2288e1a6ac_PlaylistManager.getActionPrefix());
        // A null or empty title is omitted rather than sent as an empty extra.
        if (title != null && !title.isEmpty()) {
            serviceIntent.putExtra("com.LanmeRo.Best.extra.TITLE", title);
        }
        final Intent loadIntent = Podcast_1620301624_2288e1a6ac_PlaylistManager.createLoadIntent(context, "Podcast_1620301624_2288e1a6ac_playlist.json");
        // The load PendingIntent gets its own request code from RequestCodes.next(), separate from
        // the play request code.
        final PendingIntent loadPendingIntent = PendingIntent.getService(context, RequestCodes.next(), loadIntent, 0);
        serviceIntent.putExtra("com.LanmeRo.Best.extra.PLAYLIST_LOAD_INTENT", loadPendingIntent);
        return serviceIntent;
    }

    /**
     * Builds share text of the form title (artist, album, date) uri, wrapped in the listening_to
     * string. Each part inside the parentheses appears only when non-empty, joined by commas, and
     * the parentheses are left out when all three are empty. For example title T, artist A, no
     * album and a date give T (A, formatted date), then a space and the uri. With no title the uri
     * alone is used, and with no item or no uri the wrapped description is empty.
     */
    private String describeItem(final AudioItem item) {
        String description = "";
        if (item != null) {
            String title = item.title;
            if (title != null && title.length() > 0) {
                final String artist = item.artist;
                final String album = item.album;
                final String date = item.date;
                final boolean hasArtist = artist != null && artist.length() > 0;
                final boolean hasAlbum = album != null && album.length() > 0;
                final boolean hasDate = date != null && date.length() > 0;
                if (hasArtist || hasAlbum || hasDate) {
                    title += " (";
                    if (hasArtist) {
                        title += artist;
                        if (hasAlbum) {
                            title = title + ", " + album;
                            if (hasDate) {
                                // The date string is parsed by DateParser and rendered again with
                                // DateUtils using the same fixed flag set as the other three date
                                // branches.
                                title = title + ", " + DateUtils.formatDateTime(this, DateParser.parse(date).getTime(), 524304);
                            }
                        }
                        else if (hasDate) {
                            title = title + ", " + DateUtils.formatDateTime(this, DateParser.parse(date).getTime(), 524304);
                        }
                    }
                    else if (hasAlbum) {
                        title += album;
                        if (hasDate) {
                            title = title + ", " + DateUtils.formatDateTime(this, DateParser.parse(date).getTime(), 524304);
                        }
                    }
                    else if (hasDate) {
                        title += DateUtils.formatDateTime(this, DateParser.parse(date).getTime(), 524304);
                    }
                    title += ")";
                }
                // title is non-empty at this point, so a single space always separates it from the
                // uri.
                if (title.length() > 0) {
                    title += " ";
                }
                description = title + item.uri;
            }
            else {
                final String url = item.uri;
                if (url != null && url.length() > 0) {
                    description = item.uri;
                }
            }
        }
        return this.getString(R.string.listening_to, description);
    }

    /**
     * Starts setting the track at pos as a sound once external storage can be written. The action
     * code (1 ringtone, 2 notification, 3 alarm) doubles as the permission request code, so
     * onRequestPermissionsResult can tell which action to resume. If the permission is already
     * held, the action is mapped to its sound type, 1 to 1, 2 to 2 and 3 to 4, and started at
     * once; for example action 3 at position 5 calls startSetRingtone(5, 4).
     */
    private void requestWriteAndSet(final int actionRequestCode, final int pos) {
        this.pendingRequestCode = actionRequestCode;
        this.pendingTrackIndex = pos;
        // A non-zero result means the permission is not held; the pending state stays set until
        // the request result or the dialog clears it.
        if (android.support.v4.content.ContextCompat.checkSelfPermission(this, "android.permission.WRITE_EXTERNAL_STORAGE") != 0) {
            // When Android reports that a rationale should be shown, the request waits for the
            // user's answer in a dialog instead of being issued directly.
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, "android.permission.WRITE_EXTERNAL_STORAGE")) {
                this.showPermissionDialog(this.getString(R.string.file_save_permission_request), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(final DialogInterface dialog, final int which) {
                        // The same listener serves both dialog buttons, so which tells them apart:
                        // -1 issues the request with the stored code, and every other value
                        // abandons the action.
                        switch (which) {
                            case -1:
                                // Reads pendingRequestCode at click time, which equals
                                // actionRequestCode unless another request replaced it while the
                                // dialog was open.
                                ActivityCompat.requestPermissions(Podcast_1620301624_2288e1a6ac.this, new String[] { "android.permission.WRITE_EXTERNAL_STORAGE" }, Podcast_1620301624_2288e1a6ac.this.pendingRequestCode);
                                break;
                            case -2:
                                Podcast_1620301624_2288e1a6ac.this.pendingRequestCode = -1;
                                Podcast_1620301624_2288e1a6ac.this.pendingTrackIndex = -1;
                                break;
                            default:
                                Podcast_1620301624_2288e1a6ac.this.pendingRequestCode = -1;
                                Podcast_1620301624_2288e1a6ac.this.pendingTrackIndex = -1;
                                break;
                        }
                    }
                }, new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(final DialogInterface dialog) {
                        Podcast_1620301624_2288e1a6ac.this.pendingRequestCode = -1;
                        Podcast_1620301624_2288e1a6ac.this.pendingTrackIndex = -1;
                    }
                });
                // Returns so the direct permission request below is not issued while the dialog is
                // showing.
                return;
            }
            ActivityCompat.requestPermissions(this, new String[] { "android.permission.WRITE_EXTERNAL_STORAGE" }, actionRequestCode);
        }
        else {
            // An action code outside 1 to 3 starts nothing, but the pending state is still cleared
            // below.
            switch (actionRequestCode) {
                case 1:
                    this.startSetRingtone(pos, 1);
                    break;
                case 2:
                    this.startSetRingtone(pos, 2);
                    break;
                case 3:
                    this.startSetRingtone(pos, 4);
                    break;
            }
            this.pendingRequestCode = -1;
            this.pendingTrackIndex = -1;
        }
    }

    /**
     * Asks the playlist manager service to load the saved playlist JSON, passing how old, in
     * milliseconds, the saved copy may be. Callers pass 86400000, which is one day, or 0. The
     * outcome comes back to PlaylistManagerReceiver as PLAYLIST_LOADED, or as PLAYLIST_NOT_LOADED,
     * which starts an expansion.
     */
    private void loadPlaylist(final long maxAgeMillisecs) {
        final Intent intent = new Intent("com.LanmeRo.Best.Podcast_1620301624_2288e1a6ac.PlaylistManager.action.LOAD", null, this, Podcast_1620301624_2288e1a6ac_PlaylistManager.class);
        intent.putExtra("com.LanmeRo.Best.PlaylistManager.extra.FILENAME", "Podcast_1620301624_2288e1a6ac_playlist.json");
        intent.putExtra("com.LanmeRo.Best.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillisecs);
        this.startService(intent);
    }

    /**
     * Moves from the progress dialog to the info dialog once a fetch ends. Clearing trackInfoTask
     * and trackInfoItem first means a later state save no longer records a fetch in progress. The
     * dialog work is posted through the handler so it runs on the thread that created the
     * activity, whichever thread the fetch callback uses.
     */
    private void showTrackInfo(final AudioItem item, final StationInfo stationInfo) {
        this.trackInfoTask = null;
        this.trackInfoItem = null;
        if (this.handler != null) {
            this.handler.post(new Runnable() {
                @Override
                public void run() {
                    // Dismisses and discards progress dialog 3 so the next showDialog(3) builds a
                    // fresh one.
                    Podcast_1620301624_2288e1a6ac.this.removeDialog(3);
                    // Artist, album and year stay empty on every path through this runnable, so
                    // onPrepareDialog hides those rows; only title, station details and
                    // description can appear.
                    String artist = "";
                    String album = "";
                    String year = "";
                    String shoutcast = "";
                    final String description = item.description;
                    // StationInfo.empty() is what callers pass when there is no station data, so
                    // comparing against it selects the title-only branch below.
                    if (stationInfo != null && stationInfo != StationInfo.empty()) {
                        String title = item.title;
                        final String lineSeparator = System.getProperty("line.separator");
                        final String statisticsDescription = stationInfo.getSongTitle();
                        // The station's current song, when present, is placed below the item title
                        // after a blank line: title, two line separators, then the song.
                        if (statisticsDescription.length() > 0) {
                            title = title + lineSeparator + lineSeparator + statisticsDescription;
                        }
                        Podcast_1620301624_2288e1a6ac.this.trackInfoTitle = title;
                        final StringBuilder sb = new StringBuilder();
                        String onlineStatus;
                        if (stationInfo.status != 0) {
                            onlineStatus = Podcast_1620301624_2288e1a6ac.this.getString(R.string.metadata_status_online);
                        }
                        else {
                            onlineStatus = Podcast_1620301624_2288e1a6ac.this.getString(R.string.metadata_status_offline);
                        }
                        // Builds five lines: online or offline status, current and unique
                        // listeners, peak listeners, maximum listeners and bitrate, each from a
                        // formatted string resource.
                        shoutcast = sb.append(onlineStatus).append(lineSeparator).append(Podcast_1620301624_2288e1a6ac.this.getString(R.string.metadata_current_listeners, stationInfo.currentListeners, stationInfo.uniqueListeners)).append(lineSeparator).append(Podcast_1620301624_2288e1a6ac.this.getString(R.string.metadata_peak_listeners, stationInfo.peakListeners)).append(lineSeparator).append(Podcast_1620301624_2288e1a6ac.this.getString(R.string.metadata_max_listeners, stationInfo.maxListeners)).append(lineSeparator).append(Podcast_1620301624_2288e1a6ac.this.getString(R.string.metadata_bitrate, stationInfo.bitrate)).toString();
                    }
                    else {
                        Podcast_1620301624_2288e1a6ac.this.trackInfoTitle = item.title;
                    }
                    Podcast_1620301624_2288e1a6ac.this.trackInfoShoutcast = shoutcast;
                    Podcast_1620301624_2288e1a6ac.this.trackInfoArtist = artist;
                    Podcast_1620301624_2288e1a6ac.this.trackInfoAlbum = album;
                    Podcast_1620301624_2288e1a6ac.this.trackInfoYear = year;
                    Podcast_1620301624_2288e1a6ac.this.trackInfoDescription = description;
                    // A new track's description starts scrolled to the top.
                    Podcast_1620301624_2288e1a6ac.this.infoScrollY = 0;
                    Podcast_1620301624_2288e1a6ac.this.showingTrackInfo = true;
                    // showingTrackInfo is set before showDialog(2) because onPrepareDialog fills
                    // the fields only while it is true.
                    Podcast_1620301624_2288e1a6ac.this.showDialog(2);
                    Podcast_1620301624_2288e1a6ac.this.isDifferentFromLastBad(item.uri);
                }
            });
        }
    }

    /**
     * Applies a repeat mode in three places, the bound service, the local playlist and the
     * SoundBoardActivity preferences file under REPEAT_MODE, then optionally shows a toast. Either
     * object may be missing; the preference is written regardless, and commit writes synchronously
     * on the calling thread.
     */
    private void setRepeatMode(final Playlist.RepeatMode repeatMode, final String toastText) {
        if (this.audioService != null) {
            this.audioService.setRepeatMode(repeatMode);
        }
        if (this.playlist != null) {
            this.playlist.repeatMode = repeatMode;
        }
        final SharedPreferences preferences = this.getSharedPreferences("com.LanmeRo.Best.SoundBoardActivity", 0);
        if (preferences != null) {
            final SharedPreferences.Editor editor = preferences.edit();
            if (editor != null) {
                editor.putString("REPEAT_MODE", repeatMode.name());
                editor.commit();
            }
        }
        if (toastText != null && toastText.length() > 0 && toastText != null && toastText.length() > 0) {
            // One Toast is created lazily and reused, so rapid taps replace the message instead of
            // queueing several toasts.
            if (this.toast == null) {
                this.toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }
            if (this.toast != null) {
                this.toast.setText(toastText);
                this.toast.show();
            }
        }
    }

    /**
     * Shows a message with OK and Cancel wired to the same click listener, plus a cancel listener
     * for dismissal by back or an outside touch; both permission flows rely on these three
     * outcomes to clear their pending state.
     */
    private void showPermissionDialog(final String message, final DialogInterface.OnClickListener onClickListener, final DialogInterface.OnCancelListener onCancelListener) {
        new android.support.v7.app.AlertDialog.Builder(this)
                .setMessage(message)
                .setPositiveButton(android.R.string.ok, onClickListener)
                .setNegativeButton(android.R.string.cancel, onClickListener)
                .setOnCancelListener(onCancelListener)
                .create().show();
    }

    /**
     * Returns false for a null uri or for one equal to lastBadHtml, so a failing stream is fetched
     * only until its first error, and a null uri does not start a fetch.
     */
    private boolean isDifferentFromLastBad(final String html) {
        return html != null && !html.equals(this.lastBadHtml);
    }

    /**
     * Reached from API 23 on when the app may not write system settings. After the user agrees,
     * the system write-settings screen opens with request code 50, and onActivityResult checks the
     * permission again and, if it is granted, resumes through requestWriteAndSet with the stored
     * action and position.
     */
    private void requestSettingsPermission(final int actionRequestCode, final int pos) {
        this.pendingRequestCode = actionRequestCode;
        this.pendingTrackIndex = pos;
        this.showPermissionDialog(this.getString(R.string.write_settings_permission_request), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(final DialogInterface dialog, final int which) {
                switch (which) {
                    case -1: {
                        final Intent writeSettings = new Intent("android.settings.action.MANAGE_WRITE_SETTINGS");
                        // Points the settings screen at this app's own entry through a package:
                        // uri.
                        writeSettings.setData(Uri.parse("package:com.LanmeRo.Best"));
                        Podcast_1620301624_2288e1a6ac.this.startActivityForResult(writeSettings, 50);
                        break;
                    }
                    case -2:
                        Podcast_1620301624_2288e1a6ac.this.pendingRequestCode = -1;
                        Podcast_1620301624_2288e1a6ac.this.pendingTrackIndex = -1;
                        break;
                    default:
                        Podcast_1620301624_2288e1a6ac.this.pendingRequestCode = -1;
                        Podcast_1620301624_2288e1a6ac.this.pendingTrackIndex = -1;
                        break;
                }
            }
        }, new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(final DialogInterface dialog) {
                Podcast_1620301624_2288e1a6ac.this.pendingRequestCode = -1;
                Podcast_1620301624_2288e1a6ac.this.pendingTrackIndex = -1;
            }
        });
    }

    /**
     * Caches the title view after the first successful lookup; other methods set trackTitleView to
     * null to force a fresh lookup later.
     */
    private void setTrackTitle(final String text) {
        this.statusText = text;
        if (this.trackTitleView == null) {
            this.trackTitleView = (TextView)this.findViewById(R.id.track_title);
        }
        if (this.trackTitleView != null) {
            this.trackTitleView.setText(text);
        }
    }

    /**
     * Starts playback of the item at pos. The local index is updated even when nothing plays, but
     * the play intent is sent only when the adapter returns an item and AudioService is bound. A
     * saved cache position of 0 or more for the item's uri is passed as SEEK_TO, so a track
     * stopped at, say, 90000 resumes from that value. The service is bound again when no
     * connection exists.
     */
    private void playTrack(final int pos) {
        if (this.playlist != null) {
            this.playlist.setCurrentIndex(pos);
        }
        AudioItem item = null;
        final EpisodeListAdapter adapter = (EpisodeListAdapter)this.recyclerView.getAdapter();
        if (adapter != null) {
            item = adapter.getItem(pos);
        }
        if (item != null && this.audioService != null) {
            // The service receives this playlist and is set active before the intent is sent, so
            // TRACK_INDEX refers to this list.
            this.audioService.setPlaylist(this.playlist);
            this.audioService.playerType = 2;
            this.audioService.setActive(true);
            final Intent playIntent = new Intent(this.audioService.getPlayAction(), null, this, this.audioService.getClass());
            playIntent.putExtra("com.LanmeRo.Best.extra.TRACK_INDEX", pos);
            if (this.cacheService != null) {
                final int position = this.cacheService.getProgress(item.uri);
                if (position >= 0) {
                    playIntent.putExtra("com.LanmeRo.Best.extra.SEEK_TO", position);
                }
            }
            this.startService(playIntent);
            // Dropping the cached title view forces setTrackTitle to look it up again.
            this.trackTitleView = null;
            if (!this.audioServiceConnected) {
                // The binding flag is set before bindService so onStart does not bind a second
                // time before onServiceConnected runs.
                this.audioServiceBinding = true;
                this.bindService(playIntent, this.audioConnection, 1);
            }
        }
    }

    /**
     * soundType is 1, 2 or 4. The checks run in order: mounted storage, playlist present, valid
     * item, not a live stream, and for type 1 the phone check. Each failure shows its own toast,
     * and only after all checks pass is SetRingtoneService started.
     */
    private void startSetRingtone(final int position, final int soundType) {
        if (isExternalStorageMounted()) {
            if (this.playlist != null) {
                AudioItem item = null;
                if (this.playlist.isValidIndex(position)) {
                    item = this.playlist.getItem(position);
                }
                if (item != null) {
                    if (item.type.isLiveStream()) {
                        Toast.makeText(this, this.getString(R.string.unable_to_set_live_stream, this.getSoundTypeName(soundType)), Toast.LENGTH_LONG).show();
                    }
                    else if (!this.isNonGsmPhone() && soundType == 1) {
                        Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                    }
                    else {
                        final Intent intent = new Intent(this, SetRingtoneService.class);
                        // The service receives the item, the playlist's asset folder and the sound
                        // type; its outcome arrives as a RINGTONE_SET or ERROR broadcast.
                        intent.putExtra("com.LanmeRo.Best.SetRingtoneService.AUDIO_ITEM", item);
                        intent.putExtra("com.LanmeRo.Best.SetRingtoneService.AUDIO_FOLDER", this.playlist.folder);
                        intent.putExtra("com.LanmeRo.Best.SetRingtoneService.RINGTONE_TYPE", soundType);
                        this.startService(intent);
                    }
                }
                else {
                    Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                }
            }
            else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        }
        else {
            Toast.makeText(this, this.getString(R.string.unable_to_set_no_external_storage, this.getSoundTypeName(soundType)), Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Maps the sound types 1, 2 and 4 to display names; any other value throws, so action codes
     * must be converted first, as requestWriteAndSet and onRequestPermissionsResult do when they
     * turn 3 into 4.
     */
    private String getSoundTypeName(final int type) {
        String name = null;
        switch (type) {
            case 1: {
                name = this.getString(R.string.ringtone);
                break;
            }
            case 2: {
                name = this.getString(R.string.notification_sound);
                break;
            }
            case 4: {
                name = this.getString(R.string.alarm_sound);
                break;
            }
            default: {
                throw new IllegalArgumentException("Invalid type: " + type);
            }
        }
        return name;
    }

    /**
     * Yields podcast_event.
     */
    private static String analyticsEventName() {
        return "Podcast".toLowerCase() + "_event";
    }

    /**
     * Starts a fresh expansion of the playlist from the resource arrays. A Playlist built without
     * resources but with the same key and settings as onCreate's is handed to the manager through
     * the static setCurrentPlaylist slot, and the intent carries the array resource ids, the JSON
     * file name and a request to save after expanding. The result arrives as PLAYLIST_EXPANDED,
     * which replaces the activity's playlist and stops the spinner started here.
     */
    private void expandPlaylist() {
        final Intent intent = new Intent("com.LanmeRo.Best.Podcast_1620301624_2288e1a6ac.PlaylistManager.action.EXPAND", null, this.getApplicationContext(), Podcast_1620301624_2288e1a6ac_PlaylistManager.class);
        final Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
        builder.key = "Podcast_1620301624_2288e1a6ac/podcast_playlist_14";
        builder.expandMode = Playlist.ExpandMode.MANUAL;
        builder.shuffleMode = this.getPlaybackMode();
        builder.repeatMode = Playlist.RepeatMode.OFF;
        builder.itemClassName = "com.LanmeRo.Best.Podcast_1620301624_2288e1a6ac_Episode";
        final Playlist newPlaylist = builder.build();
        Podcast_1620301624_2288e1a6ac_PlaylistManager.setCurrentPlaylist(newPlaylist);
        intent.putExtra("com.LanmeRo.Best.PlaylistManager.extra.FILES_RES_ID", R.array.Podcast_1620301624_2288e1a6ac_track_files);
        intent.putExtra("com.LanmeRo.Best.PlaylistManager.extra.TITLES_RES_ID", R.array.Podcast_1620301624_2288e1a6ac_track_titles);
        intent.putExtra("com.LanmeRo.Best.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Podcast_1620301624_2288e1a6ac_track_descriptions);
        intent.putExtra("com.LanmeRo.Best.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Podcast_1620301624_2288e1a6ac_track_types);
        intent.putExtra("com.LanmeRo.Best.PlaylistManager.extra.FILENAME", "Podcast_1620301624_2288e1a6ac_playlist.json");
        intent.putExtra("com.LanmeRo.Best.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        this.startService(intent);
        this.updateRefreshProgress();
    }

    /**
     * Creates the adapter on first use, or points the existing one at the current playlist and
     * cache, then restores the saved scroll position. When both playlist and AudioService exist it
     * also handles auto-play: a pending autoPlayTrack wins over autoPlayFirst and is consumed
     * whether or not it played. Playback starts only if the service is preparing, or is paused on
     * a different playlist. For example, with autoPlayTrack 2 and the service paused on another
     * list, track 2 plays and autoPlayTrack becomes -1.
     */
    private void refreshAdapter() {
        if (this.recyclerView == null) {
            return;
        }
        if (this.recyclerView.getAdapter() == null) {
            // The adapter gets this activity as context and as both listener targets, plus the row
            // layout for this list.
            this.recyclerView.setAdapter(new EpisodeListAdapter(this, this, this, this.playlist, this.cacheService, R.layout.podcast_list_row_podcast_1620301624_2288e1a6ac));
        }
        else {
            final EpisodeListAdapter adapter = (EpisodeListAdapter)this.recyclerView.getAdapter();
            if (adapter != null) {
                adapter.setPlaylist(this.playlist);
                // A null cache is not pushed here; the cache connection callbacks set and clear it
                // instead.
                if (this.cacheService != null) {
                    adapter.setCache(this.cacheService);
                }
            }
        }
        this.restoreListPosition();
        if (this.playlist != null && this.audioService != null) {
            if (this.autoPlayTrack >= 0) {
                final boolean isActive = this.playlist.isSameAs(this.audioService.getPlaylist());
                if (this.audioService.isPreparing() || (this.audioService.isPaused() && !isActive)) {
                    this.playTrack(this.autoPlayTrack);
                }
                this.autoPlayTrack = -1;
            }
            else {
                // Without an auto-play request there is nothing further to do, and autoPlayFirst
                // is left as it is.
                if (!this.autoPlayFirst) {
                    return;
                }
                final boolean isActive = this.playlist.isSameAs(this.audioService.getPlaylist());
                if (this.audioService.isPreparing() || (this.audioService.isPaused() && !isActive)) {
                    this.playTrack(0);
                }
            }
            this.autoPlayFirst = false;
        }
    }

    /**
     * Gives the shuffle mode used when building or adopting playlists; the local starts as
     * SEQUENTIAL, and that is the value returned.
     */
    private Playlist.ShuffleMode getPlaybackMode() {
        Playlist.ShuffleMode shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
        if (shuffleMode == null) {
            if (this.playlist != null) {
                shuffleMode = this.playlist.shuffleMode;
            }
            else if (this.audioService != null) {
                shuffleMode = this.audioService.getShuffleMode();
            }
            else {
                shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
            }
        }
        return shuffleMode;
    }

    /**
     * Scrolls to the index saved by saveListPosition in this activity's private preferences, or to
     * 0 if none was saved.
     */
    private void restoreListPosition() {
        final SharedPreferences prefs = this.getPreferences(0);
        if (prefs != null) {
            final int listIndex = prefs.getInt("listIndex", 0);
            if (this.layoutManager != null) {
                this.layoutManager.scrollToPosition(listIndex);
            }
        }
    }

    /**
     * Stores the first fully visible row, turning -1 (no fully visible row) into 0, plus the
     * playlist's playback state and current index when a playlist exists.
     */
    private void saveListPosition() {
        if (this.layoutManager != null) {
            int index = this.layoutManager.findFirstCompletelyVisibleItemPosition();
            if (index == -1) {
                index = 0;
            }
            final SharedPreferences prefs = this.getPreferences(0);
            if (prefs != null) {
                final SharedPreferences.Editor editor = prefs.edit();
                if (editor != null) {
                    editor.putInt("listIndex", index);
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
     * True when AudioService is bound and holds a playlist that isSameAs this one; it gates the
     * previous and next buttons and every AudioServiceReceiver broadcast.
     */
    private boolean isPlayingThisPlaylist() {
        return this.audioService != null && this.playlist != null && this.playlist.isSameAs(this.audioService.getPlaylist());
    }

    /**
     * Before API 23 there is no runtime check; from 23 on, Settings.System.canWrite decides.
     */
    private boolean canWriteSettings() {
        return Build.VERSION.SDK_INT < 23 || Settings.System.canWrite(this);
    }

    /**
     * True when no TelephonyManager is available or its phone type is non-zero; startSetRingtone
     * refuses the ringtone type when this is false.
     */
    private boolean isNonGsmPhone() {
        final TelephonyManager telephonyManager = (TelephonyManager)this.getSystemService("phone");
        return telephonyManager == null || telephonyManager.getPhoneType() != 0;
    }

    /**
     * Compares the storage state with the mounted state string; read-only storage reports a
     * different state and fails the check.
     */
    private static boolean isExternalStorageMounted() {
        return "mounted".equals(Environment.getExternalStorageState());
    }

    /**
     * Shows the refresh spinner by expanding the refresh item's action view. When the menu has not
     * been built yet, refreshInProgress is left true so onCreateOptionsMenu can expand it later;
     * after an immediate expand it is false.
     */
    private void updateRefreshProgress() {
        boolean inProgress = true;
        if (this.refreshItem != null) {
            android.support.v4.view.MenuItemCompat.expandActionView(this.refreshItem);
            inProgress = false;
        }
        this.refreshInProgress = inProgress;
    }

    /**
     * Collapses the spinner if the item exists and clears the deferred flag in either case.
     */
    private void stopRefreshProgress() {
        if (this.refreshItem != null) {
            android.support.v4.view.MenuItemCompat.collapseActionView(this.refreshItem);
        }
        this.refreshInProgress = false;
    }

    /**
     * Saves the current playlist to the JSON file through the manager. The static slot is filled
     * before startService, so this playlist is in place when the manager handles the intent.
     */
    private void savePlaylist() {
        final Intent intent = new Intent("com.LanmeRo.Best.Podcast_1620301624_2288e1a6ac.PlaylistManager.action.SAVE", null, this, Podcast_1620301624_2288e1a6ac_PlaylistManager.class);
        intent.putExtra("com.LanmeRo.Best.PlaylistManager.extra.FILENAME", "Podcast_1620301624_2288e1a6ac_playlist.json");
        Podcast_1620301624_2288e1a6ac_PlaylistManager.setCurrentPlaylist(this.playlist);
        this.startService(intent);
    }

    // Carries the service's current track and playback state over to a newly loaded playlist
    private void syncServicePlaylist(final Playlist newPlaylist) {
        // Nothing happens without a bound service or a new playlist.
        if (this.audioService != null && newPlaylist != null) {
            final Playlist servicePlaylist = this.audioService.getPlaylist();
            if (servicePlaylist != null) {
                Playlist.prepare();
                // When the service already holds this exact object, only the playback state is
                // copied below.
                if (servicePlaylist != newPlaylist) {
                    // A different playlist in the service is left alone, and the service keeps it.
                    if (!servicePlaylist.isSameAs(newPlaylist)) {
                        return;
                    }
                    int index = servicePlaylist.getCurrentIndex();
                    // The service list's current index is reused unless it is invalid or no longer
                    // names the item the service is playing; then the index is found again in the
                    // new list, first by item and then by uri. For example, if the playing item's
                    // uri sits at position 4 of the new list, the new list's current index becomes
                    // 4.
                    if (!servicePlaylist.isValidIndex(index) || !AudioItem.areSame(servicePlaylist.getItem(index), this.audioService.getCurrentItem())) {
                        final AudioItem audioServiceItem = this.audioService.getCurrentItem();
                        if (audioServiceItem != null) {
                            index = newPlaylist.indexOf(audioServiceItem);
                            if (index == -1) {
                                index = newPlaylist.indexOfUri(audioServiceItem.uri);
                            }
                        }
                        else {
                            index = -1;
                        }
                    }
                    // An index of -1 or one outside the new list leaves its current index
                    // unchanged.
                    if (newPlaylist.isValidIndex(index)) {
                        newPlaylist.setCurrentIndex(index);
                    }
                }
                // The playback state is copied whenever the service's playlist was this object or
                // the same list.
                newPlaylist.playbackState = this.audioService.getState();
            }
            // Also reached when the service had no playlist, in which case it simply receives the
            // new one.
            this.audioService.setPlaylist(newPlaylist);
            this.audioService.playerType = 2;
        }
    }

    /**
     * Each call creates and runs a new CacheSyncTask and replaces the stored reference; the two
     * service connections and the cache LOADED broadcast call it, and onStop cancels the latest
     * one.
     */
    private void startCacheSync() {
        this.cacheSyncTask = new CacheSyncTask();
        if (this.cacheSyncTask != null) {
            this.cacheSyncTask.execute(new Void[0]);
        }
    }

    /**
     * Creates the two service connections and the two runnables once per instance; the player type
     * starts as STREAM until onStart reads the preference.
     */
    public Podcast_1620301624_2288e1a6ac() {
        this.playerType = PlayerType.STREAM;
        this.toast = null;
        this.handler = new Handler();
        this.audioConnection = new ServiceConnection() {
            @Override
            public void onServiceConnected(final ComponentName name, final IBinder binder) {
                // The service is taken from the ServiceBinder's reference, and connected is set
                // before the playlist checks below.
                Podcast_1620301624_2288e1a6ac.this.audioService = (AudioService)((ServiceBinder)binder).serviceReference.get();
                Podcast_1620301624_2288e1a6ac.this.audioServiceConnected = true;
                if (Podcast_1620301624_2288e1a6ac.this.playlist != null && Podcast_1620301624_2288e1a6ac.this.audioService != null) {
                    final Playlist list = Podcast_1620301624_2288e1a6ac.this.audioService.getPlaylist();
                    // If the service has no tracks it takes this playlist; if it already holds the
                    // same list, the activity adopts the service's object so both share current
                    // index and state, and the adapter is pointed at it. A different, non-empty
                    // playlist in the service is left alone.
                    if (list == null || list.size() == 0) {
                        Podcast_1620301624_2288e1a6ac.this.audioService.setPlaylist(Podcast_1620301624_2288e1a6ac.this.playlist);
                        Podcast_1620301624_2288e1a6ac.this.audioService.playerType = 2;
                        Podcast_1620301624_2288e1a6ac.this.audioService.setActive(true);
                    }
                    else if (Podcast_1620301624_2288e1a6ac.this.playlist.isSameAs(list)) {
                        Podcast_1620301624_2288e1a6ac.this.playlist = list;
                        Podcast_1620301624_2288e1a6ac.this.audioService.playerType = 2;
                        Podcast_1620301624_2288e1a6ac.this.audioService.setActive(true);
                        final EpisodeListAdapter adapter = (EpisodeListAdapter)Podcast_1620301624_2288e1a6ac.this.recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.setPlaylist(list);
                        }
                    }
                    // With the service present, the cache state can be reconciled with what is
                    // playing.
                    Podcast_1620301624_2288e1a6ac.this.startCacheSync();
                    // A pending track request plays now, and both auto-play flags are cleared so
                    // refreshAdapter does not repeat it.
                    if (Podcast_1620301624_2288e1a6ac.this.autoPlayTrack >= 0) {
                        Podcast_1620301624_2288e1a6ac.this.playTrack(Podcast_1620301624_2288e1a6ac.this.autoPlayTrack);
                        Podcast_1620301624_2288e1a6ac.this.autoPlayTrack = -1;
                        Podcast_1620301624_2288e1a6ac.this.autoPlayFirst = false;
                    }
                    else if (Podcast_1620301624_2288e1a6ac.this.autoPlayFirst) {
                        Podcast_1620301624_2288e1a6ac.this.playTrack(0);
                        Podcast_1620301624_2288e1a6ac.this.autoPlayFirst = false;
                    }
                }
                // Rebuilds the options menu so goto_current_track visibility reflects the new
                // connection.
                Podcast_1620301624_2288e1a6ac.this.supportInvalidateOptionsMenu();
            }

            @Override
            public void onServiceDisconnected(final ComponentName name) {
                // Only the connected flag changes here; audioService keeps its last reference
                // until onDestroy clears it.
                Podcast_1620301624_2288e1a6ac.this.audioServiceConnected = false;
            }
        };
        this.cacheConnection = new ServiceConnection() {
            @Override
            public void onServiceConnected(final ComponentName name, final IBinder binder) {
                // Once bound, the cache service is pointed at the shared cache file and asked to
                // preload this list's own cache file; onStart repeats the same two calls when the
                // service is already bound.
                Podcast_1620301624_2288e1a6ac.this.cacheService = (AudioCacheService)((ServiceBinder)binder).serviceReference.get();
                Podcast_1620301624_2288e1a6ac.this.cacheServiceBound = true;
                Podcast_1620301624_2288e1a6ac.this.cacheService.setCurrentFile("audio_cache.dat");
                Podcast_1620301624_2288e1a6ac.this.cacheService.preload("Podcast_1620301624_2288e1a6ac_cache.dat");
                // Reactivates the audio service when it is playing this playlist.
                if (Podcast_1620301624_2288e1a6ac.this.audioService != null && Podcast_1620301624_2288e1a6ac.this.playlist != null && Podcast_1620301624_2288e1a6ac.this.playlist.isSameAs(Podcast_1620301624_2288e1a6ac.this.audioService.getPlaylist())) {
                    Podcast_1620301624_2288e1a6ac.this.audioService.setActive(true);
                }
                // Hands the cache to the adapter and starts a resync so the rows' download and
                // play states match the service.
                final EpisodeListAdapter adapter = (EpisodeListAdapter)Podcast_1620301624_2288e1a6ac.this.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.setCache(Podcast_1620301624_2288e1a6ac.this.cacheService);
                }
                Podcast_1620301624_2288e1a6ac.this.startCacheSync();
            }

            @Override
            public void onServiceDisconnected(final ComponentName name) {
                Podcast_1620301624_2288e1a6ac.this.cacheServiceBound = false;
                // The adapter loses its cache so rows no longer read from a disconnected service.
                Podcast_1620301624_2288e1a6ac.this.cacheData = null;
                final EpisodeListAdapter adapter = (EpisodeListAdapter)Podcast_1620301624_2288e1a6ac.this.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.setCache((CacheSnapshot)null);
                }
            }
        };
        this.blinker = new BlinkTimer(new Runnable() {
            @Override
            public void run() {
                // Each tick alternates: when timeVisible is true the view is shown and the flag
                // flips to false, so the next tick hides it, which makes the time blink.
                if (Podcast_1620301624_2288e1a6ac.this.timeCurrentView != null) {
                    TextView timeCurrentView;
                    int visibility;
                    if (Podcast_1620301624_2288e1a6ac.this.timeVisible) {
                        timeCurrentView = Podcast_1620301624_2288e1a6ac.this.timeCurrentView;
                        visibility = View.VISIBLE;
                    }
                    else {
                        timeCurrentView = Podcast_1620301624_2288e1a6ac.this.timeCurrentView;
                        visibility = View.INVISIBLE;
                    }
                    timeCurrentView.setVisibility(visibility);
                    Podcast_1620301624_2288e1a6ac.this.timeVisible = !Podcast_1620301624_2288e1a6ac.this.timeVisible;
                }
            }
        });
        this.progressUpdater = new Runnable() {
            @Override
            public void run() {
                if (Podcast_1620301624_2288e1a6ac.this.audioService != null && Podcast_1620301624_2288e1a6ac.this.seekBar != null) {
                    final int pos = Podcast_1620301624_2288e1a6ac.this.audioService.getPosition();
                    // A position of -1 still goes to the seek bar, but the text shows 0:00 instead
                    // of a formatted time.
                    if (pos != -1) {
                        Podcast_1620301624_2288e1a6ac.this.seekBar.setProgress(pos);
                        if (Podcast_1620301624_2288e1a6ac.this.timeCurrentView == null) {
                            Podcast_1620301624_2288e1a6ac.this.timeCurrentView = (TextView)Podcast_1620301624_2288e1a6ac.this.findViewById(R.id.time_current);
                        }
                        if (Podcast_1620301624_2288e1a6ac.this.timeCurrentView != null) {
                            Podcast_1620301624_2288e1a6ac.this.timeCurrentView.setText(TimeFormatter.formatTime(pos));
                        }
                    }
                    else {
                        Podcast_1620301624_2288e1a6ac.this.seekBar.setProgress(pos);
                        if (Podcast_1620301624_2288e1a6ac.this.timeCurrentView == null) {
                            Podcast_1620301624_2288e1a6ac.this.timeCurrentView = (TextView)Podcast_1620301624_2288e1a6ac.this.findViewById(R.id.time_current);
                        }
                        if (Podcast_1620301624_2288e1a6ac.this.timeCurrentView != null) {
                            Podcast_1620301624_2288e1a6ac.this.timeCurrentView.setText("0:00");
                        }
                    }
                    // Rescheduling stops once the service is not playing, so the loop ends by
                    // itself on pause or stop.
                    if (Podcast_1620301624_2288e1a6ac.this.audioService.isPlaying()) {
                        Podcast_1620301624_2288e1a6ac.this.seekBar.postDelayed(Podcast_1620301624_2288e1a6ac.this.progressUpdater, 1000L);
                    }
                }
            }
        };
    }

    @Override
    protected void setContentView() {
        this.setContentView(R.layout.audio_main);
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return this.getString(R.string.Podcast_1620301624_2288e1a6ac_activity_title);
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Podcast";
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    /**
     * Opens the episode screen for pos with the TRACK_INDEX extra after an interstitial ad step;
     * negative positions are ignored. The static current-playlist slot is set first so it holds
     * this playlist when the episode screen starts.
     */
    @Override
    public void onTrackClick(final int pos) {
        if (pos < 0) {
            return;
        }
        final Intent intent = new Intent(this, Podcast_1620301624_2288e1a6ac_Episode.class);
        intent.addFlags(67108864);
        intent.putExtra("TRACK_INDEX", pos);
        Podcast_1620301624_2288e1a6ac_PlaylistManager.setCurrentPlaylist(this.playlist);
        AdManager.showInterstitial(this, new ActivityLauncher(this, intent));
    }

    @Override
    public void populateContextMenu(final ContextMenu menu, final int pos) {
        if (this.playlist != null && this.playlist.isValidIndex(pos)) {
            final AudioItem item = this.playlist.getItem(pos);
            if (item != null) {
                menu.setHeaderTitle(item.title);
            }
            else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }
            if (this.cacheService != null) {
                // This branch covers remote, non-local items that the cache cannot yet supply.
                if (item != null && item.isRemote() && !item.isLocal() && !this.cacheService.isAvailable(item.uri)) {
                    if (Podcast_1620301624_2288e1a6ac.downloadMenuEnabled) {
                        final String url = item.uri;
                        boolean canDownload = false;
                        if (this.cacheService != null) {
                            final CacheItem.CacheState cacheState = this.cacheService.getStatus(url);
                            // Download is offered only when the item is not queued, downloading,
                            // downloaded or playing; a STOPPED or NONE state, for example, allows
                            // it.
                            canDownload = (cacheState != CacheItem.CacheState.QUEUED && cacheState != CacheItem.CacheState.DOWNLOADING && cacheState != CacheItem.CacheState.DOWNLOADED && cacheState != CacheItem.CacheState.PLAYING);
                        }
                        if (canDownload) {
                            // Download-and-play is withheld while the item streams, leaving the
                            // plain download entry.
                            if (this.cacheService.getStatus(item.uri) != CacheItem.CacheState.STREAMING) {
                                menu.add(11, pos, 0, R.string.audio_context_menu_download_and_play);
                            }
                            menu.add(12, pos, 0, R.string.audio_context_menu_download);
                        }
                    }
                    final String url = item.uri;
                    // Cancel appears only during an active download.
                    final boolean isDownloading = this.cacheService != null && this.cacheService.getStatus(url) == CacheItem.CacheState.DOWNLOADING;
                    if (isDownloading) {
                        menu.add(13, pos, 0, R.string.audio_context_menu_cancel_download);
                    }
                    final String streamUrl = item.uri;
                    boolean canStream = false;
                    if (this.cacheService != null) {
                        final CacheItem.CacheState streamState = this.cacheService.getStatus(streamUrl);
                        // Streaming is offered unless the item is already streaming, downloading,
                        // downloaded or playing.
                        canStream = (streamState != CacheItem.CacheState.STREAMING && streamState != CacheItem.CacheState.DOWNLOADING && streamState != CacheItem.CacheState.DOWNLOADED && streamState != CacheItem.CacheState.PLAYING);
                    }
                    if (canStream) {
                        menu.add(14, pos, 0, R.string.audio_context_menu_stream);
                    }
                    // Pause, stop and rewind refer to the service's current track, so they need
                    // this playlist in the service and pos as its current index.
                    final boolean isCurrentTrack = this.audioService != null && this.playlist.isSameAs(this.audioService.getPlaylist()) && this.playlist.isCurrentIndex(pos);
                    if (isCurrentTrack && this.audioService.isPlaying()) {
                        menu.add(16, pos, 0, R.string.audio_context_menu_pause);
                    }
                    if (isCurrentTrack && (this.audioService.isPlaying() || this.audioService.isPaused())) {
                        menu.add(17, pos, 0, R.string.audio_context_menu_stop);
                        if (this.audioService != null && this.audioService.getPosition() > 0) {
                            menu.add(18, pos, 0, R.string.audio_context_menu_rewind);
                        }
                    }
                    else if (this.cacheService.getProgress(item.uri) > 0) {
                        menu.add(18, pos, 0, R.string.audio_context_menu_rewind);
                    }
                }
                else {
                    final boolean isCurrentTrack = this.audioService != null && this.playlist.isSameAs(this.audioService.getPlaylist()) && this.playlist.isCurrentIndex(pos);
                    // The state is read from the playlist object, which onServiceConnected may
                    // have replaced with the service's own.
                    final AudioService.PlaybackState playbackState = this.playlist.playbackState;
                    // Play is hidden only when this row is the current track and already playing.
                    if (!isCurrentTrack || playbackState != AudioService.PlaybackState.Playing) {
                        menu.add(15, pos, 0, R.string.audio_context_menu_play);
                    }
                    if (isCurrentTrack) {
                        if (playbackState == AudioService.PlaybackState.Playing || playbackState == AudioService.PlaybackState.Preparing) {
                            menu.add(16, pos, 0, R.string.audio_context_menu_pause);
                        }
                        // Stop is offered for any non-stopped state of the current track,
                        // including paused.
                        if (playbackState != AudioService.PlaybackState.Stopped) {
                            menu.add(17, pos, 0, R.string.audio_context_menu_stop);
                        }
                        if (this.audioService != null && this.audioService.getPosition() > 0) {
                            menu.add(18, pos, 0, R.string.audio_context_menu_rewind);
                        }
                    }
                    else if (this.cacheService.getProgress(item.uri) > 0) {
                        menu.add(18, pos, 0, R.string.audio_context_menu_rewind);
                    }
                    // Delete is offered when the cache can supply the item locally.
                    if (item != null && this.cacheService.isAvailable(item.uri)) {
                        menu.add(19, pos, 0, R.string.audio_context_menu_delete);
                    }
                }
            }
            // Group 6 is the track info that onContextItemSelected handles.
            menu.add(6, pos, 0, R.string.audio_context_menu_track_info);
            // Share (group 4) is added for every valid row while shareEnabled is true.
            if (this.shareEnabled) {
                menu.add(4, pos, 0, R.string.audio_context_menu_share);
            }
        }
    }

    @Override
    public void onActivityResult(final int requestCode, final int resultCode, final Intent data) {
        switch (requestCode) {
            case 50: {
                if (this.canWriteSettings()) {
                    if (this.pendingRequestCode != -1 && this.pendingTrackIndex != -1) {
                        this.requestWriteAndSet(this.pendingRequestCode, this.pendingTrackIndex);
                    }
                    break;
                }
                this.pendingRequestCode = -1;
                this.pendingTrackIndex = -1;
                break;
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    @Override
    public void onClick(final View view) {
        if (view != null) {
            final int id = view.getId();
            if (id == R.id.play) {
                if (this.audioService != null) {
                    // The service receives this playlist before play so TRACK_INDEX refers to it;
                    // with no playlist, index 0 is sent.
                    this.audioService.setPlaylist(this.playlist);
                    this.audioService.playerType = 2;
                    final Intent play = new Intent(this.audioService.getPlayAction(), null, this, this.audioService.getClass());
                    play.putExtra("com.LanmeRo.Best.extra.TRACK_INDEX", (this.playlist != null) ? this.playlist.getCurrentIndex() : 0);
                    play.putExtra("com.LanmeRo.Best.extra.PLAYER_TYPE", 2);
                    this.startService(play);
                    Podcast_1620301624_2288e1a6ac.analyticsEventName();
                    this.getActivityTitleForAnalytics();
                }
            }
            else if (id == R.id.pause) {
                if (this.audioService != null) {
                    this.startService(new Intent(this.audioService.getPauseAction(), null, this, this.audioService.getClass()));
                }
            }
            else if (id == R.id.stop) {
                if (this.audioService != null) {
                    this.startService(new Intent(this.audioService.getStopAction(), null, this, this.audioService.getClass()));
                }
            }
            else if (id == R.id.prev) {
                if (this.isPlayingThisPlaylist()) {
                    this.startService(new Intent(this.audioService.getPreviousAction(), null, this, this.audioService.getClass()));
                }
                else if (this.playlist != null) {
                    // Moving the index locally changes which row is current without starting
                    // playback.
                    this.playlist.previous();
                    final RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                }
                else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            }
            else if (id == R.id.next) {
                if (this.isPlayingThisPlaylist()) {
                    this.startService(new Intent(this.audioService.getNextAction(), null, this, this.audioService.getClass()));
                }
                else if (this.playlist != null) {
                    this.playlist.advance(Playlist.AdvanceReason.MANUAL);
                    final RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                }
                else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            }
            else if (id == R.id.indicator_shuffle) {
                final Playlist.ShuffleMode shuffleMode = this.getPlaybackMode();
                if (shuffleMode == Playlist.ShuffleMode.SEQUENTIAL) {
                    this.getString(R.string.audio_shuffle_is_on);
                }
                else {
                    this.getString(R.string.audio_shuffle_is_off);
                }
            }
            else if (id == R.id.indicator_repeat) {
                // A missing playlist or mode counts as OFF. Each tap cycles OFF to ONE_TRACK to
                // ALL_TRACKS and back to OFF, with a toast naming the new mode.
                final Playlist.RepeatMode repeatMode = (this.playlist != null && this.playlist.repeatMode != null) ? this.playlist.repeatMode : Playlist.RepeatMode.OFF;
                switch (repeatMode) {
                    case OFF: {
                        this.setRepeatMode(Playlist.RepeatMode.ONE_TRACK, this.getString(R.string.repeating_current_song));
                        break;
                    }
                    case ALL_TRACKS: {
                        this.setRepeatMode(Playlist.RepeatMode.OFF, this.getString(R.string.repeat_is_off));
                        break;
                    }
                    case ONE_TRACK: {
                        this.setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, this.getString(R.string.repeating_all_songs));
                        break;
                    }
                    default:
                        break;
                }
            }
        }
    }

    @Override
    public boolean onContextItemSelected(final MenuItem item) {
        final int pos = item.getItemId();
        if (pos != -1) {
            final int action = item.getGroupId();
            switch (action) {
                case 1: {
                    // Settings-write permission is obtained first when needed; the storage
                    // permission and the service start follow in requestWriteAndSet. The action
                    // code is passed, not the sound type, for example 3 for alarm.
                    if (this.ringtoneAllowed) {
                        if (this.canWriteSettings()) {
                            this.requestWriteAndSet(1, pos);
                        }
                        else {
                            this.requestSettingsPermission(1, pos);
                        }
                    }
                    break;
                }
                case 2: {
                    if (this.notificationAllowed) {
                        if (this.canWriteSettings()) {
                            this.requestWriteAndSet(2, pos);
                        }
                        else {
                            this.requestSettingsPermission(2, pos);
                        }
                    }
                    break;
                }
                case 3: {
                    if (this.alarmAllowed) {
                        if (this.canWriteSettings()) {
                            this.requestWriteAndSet(3, pos);
                        }
                        else {
                            this.requestSettingsPermission(3, pos);
                        }
                    }
                    break;
                }
                case 4: {
                    if (!this.shareEnabled) {
                        break;
                    }
                    Intent intent = null;
                    if (this.playlist != null) {
                        final AudioItem audioItem = this.playlist.getItem(pos);
                        if (audioItem != null) {
                            String text = this.describeItem(audioItem);
                            // An empty description is replaced by a listening_to text naming the
                            // app.
                            if (text.length() == 0) {
                                text = this.getString(R.string.listening_to, ResourceHelper.getAppName(this, this.themeColor));
                            }
                            intent = new Intent("android.intent.action.SEND");
                            intent.setType("text/plain");
                            intent.putExtra("android.intent.extra.TEXT", text);
                        }
                        else {
                            Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                        }
                    }
                    else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                    if (intent != null) {
                        this.startActivity(intent);
                        break;
                    }
                    break;
                }
                case 6: {
                    if (this.playlist != null) {
                        final AudioItem audioItem = this.playlist.getItem(pos);
                        if (audioItem != null) {
                            this.trackInfoItem = audioItem;
                            // Showing progress dialog 3 triggers onPrepareDialog, which reads
                            // trackInfoItem and starts the matching fetch task.
                            this.showDialog(3);
                            break;
                        }
                        break;
                    }
                    break;
                }
                case 15: {
                    // Play (15) and stream (14) take the same path through playTrack.
                    this.playTrack(pos);
                    Podcast_1620301624_2288e1a6ac.analyticsEventName();
                    this.getActivityTitleForAnalytics();
                    break;
                }
                case 14: {
                    this.playTrack(pos);
                    Podcast_1620301624_2288e1a6ac.analyticsEventName();
                    this.getActivityTitleForAnalytics();
                    break;
                }
                case 12: {
                    if (this.playlist == null) {
                        break;
                    }
                    final AudioItem audioItem = this.playlist.getItem(pos);
                    // Downloads are refused for missing items, non-remote items and live streams.
                    if (audioItem == null || !audioItem.isRemote() || audioItem.type.isLiveStream()) {
                        break;
                    }
                    // With the cache service bound the download starts directly; otherwise the
                    // same request goes as an intent to AudioCacheService with AUTOPLAY false.
                    if (this.cacheService != null) {
                        this.cacheService.startDownload(audioItem.uri, false);
                        break;
                    }
                    final Intent intent = new Intent("com.LanmeRo.Best.AudioCache.action.DOWNLOAD", null, this.getApplicationContext(), AudioCacheService.class);
                    intent.putExtra("com.LanmeRo.Best.extra.FROM_URI", audioItem.uri);
                    intent.putExtra("com.LanmeRo.Best.extra.AUTOPLAY", false);
                    this.startService(intent);
                    break;
                }
                case 11: {
                    if (this.playlist == null) {
                        break;
                    }
                    final AudioItem audioItem = this.playlist.getItem(pos);
                    if (audioItem == null || !audioItem.isRemote() || audioItem.type.isLiveStream()) {
                        break;
                    }
                    // Download-and-play builds a play PendingIntent for this track with a fresh
                    // request code and hands it to the cache side, either through enqueueDownload
                    // when bound or as the AUTOPLAY_INTENT extra of a download intent, so the
                    // cache side holds the intent that plays this track.
                    final int requestCode = RequestCodes.next();
                    final PendingIntent playIntent = Podcast_1620301624_2288e1a6ac.buildPlayPendingIntent(this, this.playlist, pos, audioItem.title, requestCode);
                    if (playIntent != null) {
                        if (this.cacheService != null) {
                            this.cacheService.enqueueDownload(audioItem.uri, false, true, playIntent);
                        }
                        else {
                            final Intent intent2 = new Intent("com.LanmeRo.Best.AudioCache.action.DOWNLOAD", null, this.getApplicationContext(), AudioCacheService.class);
                            intent2.putExtra("com.LanmeRo.Best.extra.FROM_URI", audioItem.uri);
                            intent2.putExtra("com.LanmeRo.Best.extra.AUTOPLAY", true);
                            intent2.putExtra("com.LanmeRo.Best.extra.AUTOPLAY_INTENT", playIntent);
                            this.startService(intent2);
                        }
                        Podcast_1620301624_2288e1a6ac.analyticsEventName();
                        this.getActivityTitleForAnalytics();
                        break;
                    }
                    else {
                        Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                        break;
                    }
                }
                case 13: {
                    // Cancelling needs a bound cache service; there is no intent route here.
                    if (this.playlist == null || this.cacheService == null) {
                        break;
                    }
                    final AudioItem audioItem = this.playlist.getItem(pos);
                    if (audioItem != null) {
                        this.cacheService.cancelDownload(audioItem.uri);
                        break;
                    }
                    break;
                }
                case 16: {
                    // Pause and stop (16 and 17) act only when pos is the service's current track
                    // in this playlist; otherwise the choice is ignored.
                    final boolean isSamePlaylist = this.audioService != null && this.playlist != null && this.playlist.isSameAs(this.audioService.getPlaylist());
                    final boolean isCurrentTrack = isSamePlaylist && this.playlist.isCurrentIndex(pos);
                    if (isCurrentTrack) {
                        this.audioService.playerType = 2;
                        this.audioService.setActive(true);
                        this.startService(new Intent(this.audioService.getPauseAction(), null, this, this.audioService.getClass()));
                        break;
                    }
                    break;
                }
                case 17: {
                    final boolean isSamePlaylist = this.audioService != null && this.playlist != null && this.playlist.isSameAs(this.audioService.getPlaylist());
                    final boolean isCurrentTrack = isSamePlaylist && this.playlist.isCurrentIndex(pos);
                    if (isCurrentTrack) {
                        this.audioService.playerType = 2;
                        this.audioService.setActive(true);
                        this.startService(new Intent(this.audioService.getStopAction(), null, this, this.audioService.getClass()));
                        break;
                    }
                    break;
                }
                case 18: {
                    if (this.audioService == null || this.playlist == null) {
                        break;
                    }
                    final boolean isSamePlaylist = this.playlist.isSameAs(this.audioService.getPlaylist());
                    final boolean isCurrentTrack = isSamePlaylist && this.playlist.isCurrentIndex(pos);
                    // For the current track the player seeks to 0 and the saved position is reset;
                    // for another track only the saved cache position is reset, so its next
                    // playTrack sends SEEK_TO 0. The list is redrawn in both cases.
                    if (isCurrentTrack) {
                        this.audioService.playerType = 2;
                        this.audioService.setActive(true);
                        this.audioService.seekTo(0);
                        if (this.cacheService != null) {
                            this.cacheService.setProgress(this.playlist.getUri(pos), 0);
                        }
                        RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                            break;
                        }
                        break;
                    }
                    else if (this.cacheService != null) {
                        this.cacheService.setProgress(this.playlist.getUri(pos), 0);
                        final RecyclerView.Adapter adapter2 = this.recyclerView.getAdapter();
                        if (adapter2 != null) {
                            adapter2.notifyDataSetChanged();
                            break;
                        }
                        break;
                    }
                    else {
                        break;
                    }
                }
                case 19: {
                    if (this.playlist == null) {
                        break;
                    }
                    final AudioItem audioItem = this.playlist.getItem(pos);
                    if (audioItem == null) {
                        break;
                    }
                    // Deletion goes directly to the bound cache service or, if unbound, as a
                    // DELETE intent; the resulting DELETED broadcast shows a toast for items in
                    // this list.
                    if (this.cacheService != null) {
                        this.cacheService.deleteCache(audioItem.uri);
                        break;
                    }
                    final Intent intent = new Intent("com.LanmeRo.Best.AudioCache.action.DELETE", null, this.getApplicationContext(), AudioCacheService.class);
                    intent.putExtra("com.LanmeRo.Best.extra.FROM_URI", audioItem.uri);
                    this.startService(intent);
                    break;
                }
                default: {
                    return super.onContextItemSelected(item);
                }
            }
        }
        else {
            return super.onContextItemSelected(item);
        }
        return true;
    }

    @Override
    public void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        this.broadcastManager = LocalBroadcastManager.getInstance(this);
        this.setToolbarTitle(R.string.Podcast_1620301624_2288e1a6ac_activity_title);
        this.recyclerView = (RecyclerView)this.findViewById(R.id.recycler);
        this.recyclerView.setHasFixedSize(true);
        this.layoutManager = new LinearLayoutManager(this);
        this.recyclerView.setLayoutManager(this.layoutManager);
        // Resolved once; a theme color that is already set is kept.
        if (this.themeColor == -1) {
            this.themeColor = ResourceHelper.getThemeColor(this);
        }
        boolean stationInfoExpected = false;
        if (savedInstanceState != null) {
            this.showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            this.lastBadHtml = savedInstanceState.getString("LastBad7Html");
            this.trackInfoItem = (AudioItem)savedInstanceState.getParcelable("GettingTrackInfo");
            // A saved GettingTrackInfo item means a fetch was running when the previous instance
            // went away.
            stationInfoExpected = (this.trackInfoItem != null);
            this.trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            this.trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            this.trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            this.trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            this.trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            this.trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            this.infoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
            // The saved status text is shown again only when one was saved.
            if ((this.statusText = savedInstanceState.getString("StatusText")) != null) {
                this.setTrackTitle(this.statusText);
            }
            this.refreshInProgress = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            this.refreshNeeded = savedInstanceState.getBoolean("NeedRefreshAction");
            this.playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }
        final Intent intent = this.getIntent();
        if (intent != null) {
            this.autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
            intent.getBooleanExtra("fromNotification", false);
        }
        this.autoPlayFirst = false;
        if (!Podcast_1620301624_2288e1a6ac_PlaylistManager.isLoading(this)) {
            this.playlistExpandable = Playlist.isExpandable(this, R.array.Podcast_1620301624_2288e1a6ac_track_types, R.array.Podcast_1620301624_2288e1a6ac_track_files);
            if (this.playlistExpandable) {
                this.refreshNeeded = true;
                // With no info dialog or fetch to restore, a saved copy up to one day old is
                // accepted; otherwise 0 is passed as the maximum age.
                if (!this.showingTrackInfo && !stationInfoExpected) {
                    this.loadPlaylist(86400000L);
                }
                else {
                    this.loadPlaylist(0L);
                }
            }
            else {
                // A non-expandable list is built directly from the four resource arrays and
                // refreshAdapter runs right away; AudioService is not bound yet at this point, so
                // auto-play waits for onServiceConnected.
                final Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
                builder.key = "Podcast_1620301624_2288e1a6ac/podcast_playlist_14";
                final Playlist.PlaylistBuilder playlistBuilder = builder.withResources(this, R.array.Podcast_1620301624_2288e1a6ac_track_files, R.array.Podcast_1620301624_2288e1a6ac_track_titles, R.array.Podcast_1620301624_2288e1a6ac_track_descriptions, R.array.Podcast_1620301624_2288e1a6ac_track_types);
                playlistBuilder.expandMode = Playlist.ExpandMode.MANUAL;
                playlistBuilder.shuffleMode = this.getPlaybackMode();
                playlistBuilder.repeatMode = Playlist.RepeatMode.OFF;
                playlistBuilder.itemClassName = "com.LanmeRo.Best.Podcast_1620301624_2288e1a6ac_Episode";
                this.playlist = playlistBuilder.build();
                this.refreshAdapter();
            }
        }
        else {
            // On recreation the saved flags are kept, and only a fresh start recomputes them; a
            // running expansion shows the spinner.
            if (savedInstanceState == null) {
                this.refreshNeeded = (this.playlistExpandable = Playlist.isExpandable(this, R.array.Podcast_1620301624_2288e1a6ac_track_types, R.array.Podcast_1620301624_2288e1a6ac_track_files));
            }
            if (Podcast_1620301624_2288e1a6ac_PlaylistManager.isExpanding(this)) {
                this.updateRefreshProgress();
            }
        }
        this.setVolumeControlStream(3);
        AdManager.loadBanner(this, (LinearLayout)this.findViewById(R.id.contentAdLayout));
        // Records the display rotation at creation.
        final Display display = ((WindowManager)this.getSystemService("window")).getDefaultDisplay();
        if (display != null) {
            this.displayRotation = display.getRotation();
        }
    }

    @Override
    protected Dialog onCreateDialog(final int id) {
        Dialog dialog;
        switch (id) {
            case 2: {
                final LayoutInflater factory = LayoutInflater.from(this);
                this.infoView = factory.inflate(R.layout.audio_track_info, null);
                dialog = new android.support.v7.app.AlertDialog.Builder(this)
                        .setCancelable(true)
                        .setView(this.infoView)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(final DialogInterface di, final int which) {
                                Podcast_1620301624_2288e1a6ac.this.showingTrackInfo = false;
                            }
                        })
                        .setOnCancelListener(new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(final DialogInterface di) {
                                Podcast_1620301624_2288e1a6ac.this.showingTrackInfo = false;
                            }
                        })
                        .create();
                break;
            }
            case 3: {
                final ProgressDialog progressDialog = new ProgressDialog(this);
                dialog = progressDialog;
                progressDialog.setMessage(this.getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(final DialogInterface di) {
                        // Cancelling the progress dialog stops the fetch and removes the dialog so
                        // it is rebuilt next time; with no task running, nothing is cleared.
                        if (Podcast_1620301624_2288e1a6ac.this.trackInfoTask != null) {
                            Podcast_1620301624_2288e1a6ac.this.trackInfoTask.cancel(true);
                            Podcast_1620301624_2288e1a6ac.this.trackInfoTask = null;
                            Podcast_1620301624_2288e1a6ac.this.trackInfoItem = null;
                            Podcast_1620301624_2288e1a6ac.this.removeDialog(3);
                        }
                    }
                });
                break;
            }
            default: {
                dialog = super.onCreateDialog(id);
                break;
            }
        }
        return dialog;
    }

    @Override
    public boolean onCreateOptionsMenu(final Menu menu) {
        final MenuInflater inflater = this.getMenuInflater();
        inflater.inflate(R.menu.podcast_list_options_menu, menu);
        if (this.showShareAction) {
            final MenuItem item = menu.findItem(R.id.share);
            if (item != null) {
                item.setShowAsAction(2);
                if (item != null) {
                    item.setShowAsAction(2);
                    item.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        }
        else {
            menu.removeItem(R.id.share);
        }
        if (this.refreshNeeded) {
            this.refreshItem = menu.findItem(R.id.refresh);
            if (this.refreshInProgress) {
                this.updateRefreshProgress();
            }
        }
        else {
            this.refreshItem = null;
            menu.removeItem(R.id.refresh);
        }
        return super.onCreateOptionsMenu(inflater, menu, true);
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        AdManager.loadBanner(this, (LinearLayout)this.findViewById(R.id.contentAdLayout));
    }

    @Override
    public void onDestroy() {
        if (this.trackInfoTask != null) {
            this.trackInfoTask.cancel(true);
            this.trackInfoTask = null;
        }
        this.trackInfoItem = null;
        this.audioService = null;
        super.onDestroy();
    }

    @Override
    public boolean onOptionsItemSelected(final MenuItem item) {
        boolean handled = false;
        final int itemId = item.getItemId();
        switch (itemId) {
            case R.id.goto_current_track: {
                // Opens the episode screen for the service's current track, or shows a toast when
                // this playlist is not in the service or has no current index.
                if (this.playlist != null && this.audioService != null) {
                    final boolean isActive = this.playlist.isSameAs(this.audioService.getPlaylist());
                    final int currentIndex = this.playlist.getCurrentIndex();
                    if (isActive && currentIndex != -1) {
                        final Intent intent = new Intent(this, Podcast_1620301624_2288e1a6ac_Episode.class);
                        intent.addFlags(67108864);
                        intent.putExtra("TRACK_INDEX", currentIndex);
                        Podcast_1620301624_2288e1a6ac_PlaylistManager.setCurrentPlaylist(this.playlist);
                        this.startActivity(intent);
                        handled = true;
                    }
                }
                if (!handled) {
                    Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                    handled = true;
                    break;
                }
                break;
            }
            case R.id.preferences: {
                final Intent intent = new Intent(this, PodcastPreferences.class);
                this.startActivity(intent);
                handled = true;
                break;
            }
            case R.id.stop: {
                if (this.audioService != null) {
                    this.startService(new Intent(this.audioService.getStopAction(), null, this, this.audioService.getClass()));
                }
                handled = true;
                break;
            }
            case R.id.shuffle_mode_on: {
                break;
            }
            case R.id.shuffle_mode_off: {
                break;
            }
            case R.id.repeat_mode_off: {
                if (this.playlist != null) {
                    this.setRepeatMode(Playlist.RepeatMode.OFF, null);
                    handled = true;
                    break;
                }
                break;
            }
            case R.id.repeat_mode_all: {
                if (this.playlist != null) {
                    this.setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    handled = true;
                    break;
                }
                break;
            }
            case R.id.repeat_mode_single: {
                if (this.playlist != null) {
                    this.setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    handled = true;
                    break;
                }
                break;
            }
            case R.id.share: {
                String description = "";
                if (this.audioService != null && this.audioService.hasTrack()) {
                    final String trackName = this.audioService.getNowPlayingText();
                    // The placeholder no_track text is not shared as a track name.
                    if (trackName != null && trackName.length() > 0 && !trackName.equals(this.getString(R.string.no_track))) {
                        description = this.getString(R.string.listening_to, trackName);
                    }
                    final AudioItem audioItem = this.audioService.getCurrentItem();
                    if (audioItem != null) {
                        if (description.length() > 0) {
                            description += " ";
                        }
                        description += audioItem.uri;
                    }
                }
                else if (this.playlist != null && this.playlist.getCurrentIndex() != -1) {
                    description = this.describeItem(this.playlist.getCurrentItem());
                }
                if (description.length() == 0) {
                    description = this.getString(R.string.listening_to, ResourceHelper.getAppName(this, this.themeColor));
                }
                final Intent shareIntent = new Intent("android.intent.action.SEND");
                shareIntent.setType("text/plain");
                shareIntent.putExtra("android.intent.extra.TEXT", description);
                this.startActivity(shareIntent);
                handled = true;
                break;
            }
            case R.id.refresh: {
                // The scroll position is saved before expanding so refreshAdapter can scroll back
                // after PLAYLIST_EXPANDED arrives.
                this.saveListPosition();
                this.expandPlaylist();
                Podcast_1620301624_2288e1a6ac.analyticsEventName();
                this.getActivityTitleForAnalytics();
                handled = true;
                break;
            }
        }
        return handled || super.onOptionsItemSelected(item);
    }

    @Override
    protected boolean isParentReachable() {
        return Podcast_1620301624_2288e1a6ac.parentChecker.isReachable(this, "material");
    }

    @Override
    public String[] getParentClassNamesArray() {
        // Parent activity class names come from the activity_000_classes string array.
        return this.getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    public void onPause() {
        super.onPause();
        this.saveListPosition();
        this.retainingInstance = false;
    }

    @Override
    protected void onPrepareDialog(final int id, final Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        if (id != 2) {
            if (id == 3) {
                if (this.trackInfoItem != null) {
                    final AudioItem item = this.trackInfoItem;
                    if (item.type.isLiveStream()) {
                        if (this.isDifferentFromLastBad(item.uri)) {
                            this.trackInfoItem = item;
                            final StreamInfoTask.DownloadListener infoListener = new StreamInfoTask.DownloadListener() {
                                @Override
                                public void onError(final String url, final int code) {
                                        // A failure records the uri so later requests for this
                                        // stream skip the network fetch.
                                        Podcast_1620301624_2288e1a6ac.this.lastBadHtml = item.uri;
                                }

                                @Override
                                public void onStationInfo(final StationInfo stationInfo) {
                                    // A null result is replaced by the empty marker so
                                    // showTrackInfo takes its title-only branch.
                                    Podcast_1620301624_2288e1a6ac.this.showTrackInfo(item, (stationInfo != null) ? stationInfo : StationInfo.empty());
                                }
                            };
                            final StreamInfoTask streamInfoTask = new StreamInfoTask(infoListener);
                            this.trackInfoTask = streamInfoTask;
                            streamInfoTask.execute(new String[] { item.uri });
                        }
                        else {
                            // A stream that failed before is shown with its title only.
                            this.showTrackInfo(item, StationInfo.empty());
                        }
                    }
                    else {
                        this.trackInfoItem = item;
                        final TrackInfoCallback infoListener2 = new TrackInfoCallback() {
                            @Override
                            public void onTrackInfo(final TrackInfo info) {
                                // The fetched TrackInfo is not read; the dialog uses the item's
                                // own title and description.
                                Podcast_1620301624_2288e1a6ac.this.showTrackInfo(item, StationInfo.empty());
                            }
                        };
                        if (item.isAsset()) {
                            final AssetInfoTask assetInfoTask = new AssetInfoTask(infoListener2);
                            this.trackInfoTask = assetInfoTask;
                            try {
                                String path = item.uri;
                                final String folder = (this.playlist != null) ? this.playlist.folder : null;
                                // The asset path gets the playlist folder as prefix when one is
                                // set, so folder audio and uri ep1.mp3 open audio/ep1.mp3.
                                if (folder != null && !"".equals(folder)) {
                                    path = folder + "/" + path;
                                }
                                final AssetFileDescriptor afd = this.getAssets().openFd(path);
                                assetInfoTask.execute(new AssetFileDescriptor[] { afd });
                            }
                            catch (IOException ioe) {
                                ioe.printStackTrace();
                                this.trackInfoTask = null;
                                this.trackInfoItem = null;
                                if (this.handler != null) {
                                    this.handler.post(new Runnable() {
                                        @Override
                                        public void run() {
                                            Podcast_1620301624_2288e1a6ac.this.removeDialog(3);
                                            Podcast_1620301624_2288e1a6ac.this.showTrackInfo(item, StationInfo.empty());
                                        }
                                    });
                                }
                            }
                        }
                        else {
                            final RemoteInfoTask remoteInfoTask = new RemoteInfoTask(infoListener2);
                            this.trackInfoTask = remoteInfoTask;
                            remoteInfoTask.execute(new String[] { item.uri });
                        }
                    }
                }
                else if (this.handler != null) {
                    this.handler.post(new Runnable() {
                        @Override
                        public void run() {
                            Podcast_1620301624_2288e1a6ac.this.removeDialog(3);
                        }
                    });
                }
            }
        }
        else if (this.showingTrackInfo && this.infoView != null) {
            final TextView title = (TextView)this.infoView.findViewById(R.id.title_text);
            if (title != null) {
                // An empty or missing title shows the track_has_no_title text.
                title.setText((this.trackInfoTitle != null && this.trackInfoTitle.length() > 0) ? this.trackInfoTitle : this.getString(R.string.track_has_no_title));
            }
            final View artistHeading = this.infoView.findViewById(R.id.artist_heading);
            final View artistLine = this.infoView.findViewById(R.id.artist_line);
            final TextView artist = (TextView)this.infoView.findViewById(R.id.artist_text);
            if (this.trackInfoArtist != null && this.trackInfoArtist.length() > 0) {
                if (artistHeading != null) {
                    artistHeading.setVisibility(View.VISIBLE);
                }
                if (artistLine != null) {
                    artistLine.setVisibility(View.VISIBLE);
                }
                if (artist != null) {
                    artist.setText(this.trackInfoArtist);
                    artist.setVisibility(View.VISIBLE);
                }
            }
            else {
                if (artistHeading != null) {
                    artistHeading.setVisibility(View.GONE);
                }
                if (artistLine != null) {
                    artistLine.setVisibility(View.GONE);
                }
                if (artist != null) {
                    artist.setVisibility(View.GONE);
                }
            }
            final View albumHeading = this.infoView.findViewById(R.id.album_heading);
            final View albumLine = this.infoView.findViewById(R.id.album_line);
            final TextView album = (TextView)this.infoView.findViewById(R.id.album_text);
            if (this.trackInfoAlbum != null && this.trackInfoAlbum.length() > 0) {
                if (albumHeading != null) {
                    albumHeading.setVisibility(View.VISIBLE);
                }
                if (albumLine != null) {
                    albumLine.setVisibility(View.VISIBLE);
                }
                if (album != null) {
                    album.setText(this.trackInfoAlbum);
                    album.setVisibility(View.VISIBLE);
                }
            }
            else {
                if (albumHeading != null) {
                    albumHeading.setVisibility(View.GONE);
                }
                if (albumLine != null) {
                    albumLine.setVisibility(View.GONE);
                }
                if (album != null) {
                    album.setVisibility(View.GONE);
                }
            }
            final View yearHeading = this.infoView.findViewById(R.id.year_heading);
            final View yearLine = this.infoView.findViewById(R.id.year_line);
            final TextView year = (TextView)this.infoView.findViewById(R.id.year_text);
            if (this.trackInfoYear != null && this.trackInfoYear.length() > 0) {
                if (yearHeading != null) {
                    yearHeading.setVisibility(View.VISIBLE);
                }
                if (yearLine != null) {
                    yearLine.setVisibility(View.VISIBLE);
                }
                if (year != null) {
                    year.setText(this.trackInfoYear);
                    year.setVisibility(View.VISIBLE);
                }
            }
            else {
                if (yearHeading != null) {
                    yearHeading.setVisibility(View.GONE);
                }
                if (yearLine != null) {
                    yearLine.setVisibility(View.GONE);
                }
                if (year != null) {
                    year.setVisibility(View.GONE);
                }
            }
            final View shoutcastHeading = this.infoView.findViewById(R.id.shoutcast_heading);
            final View shoutcastLine = this.infoView.findViewById(R.id.shoutcast_line);
            final TextView shoutcast = (TextView)this.infoView.findViewById(R.id.shoutcast_text);
            if (this.trackInfoShoutcast != null && this.trackInfoShoutcast.length() > 0) {
                if (shoutcastHeading != null) {
                    shoutcastHeading.setVisibility(View.VISIBLE);
                }
                if (shoutcastLine != null) {
                    shoutcastLine.setVisibility(View.VISIBLE);
                }
                if (shoutcast != null) {
                    shoutcast.setText(this.trackInfoShoutcast);
                    shoutcast.setVisibility(View.VISIBLE);
                }
            }
            else {
                if (shoutcastHeading != null) {
                    shoutcastHeading.setVisibility(View.GONE);
                }
                if (shoutcastLine != null) {
                    shoutcastLine.setVisibility(View.GONE);
                }
                if (shoutcast != null) {
                    shoutcast.setVisibility(View.GONE);
                }
            }
            final View descriptionHeading = this.infoView.findViewById(R.id.description_heading);
            final View descriptionLine = this.infoView.findViewById(R.id.description_line);
            final TextView description = (TextView)this.infoView.findViewById(R.id.description_text);
            if (this.trackInfoDescription != null && this.trackInfoDescription.length() > 0) {
                if (descriptionHeading != null) {
                    descriptionHeading.setVisibility(View.VISIBLE);
                }
                if (descriptionLine != null) {
                    descriptionLine.setVisibility(View.VISIBLE);
                }
                if (description != null) {
                    description.setText(this.trackInfoDescription);
                    description.setVisibility(View.VISIBLE);
                    final ScrollView scrollView = (ScrollView)this.infoView.findViewById(R.id.scrollview);
                    if (scrollView != null) {
                        // The scroll is posted so it runs after the new text has been laid out and
                        // the ScrollView knows its content height.
                        scrollView.post(new Runnable() {
                            @Override
                            public void run() {
                                scrollView.scrollTo(0, Podcast_1620301624_2288e1a6ac.this.infoScrollY);
                            }
                        });
                    }
                }
            }
            else {
                if (descriptionHeading != null) {
                    descriptionHeading.setVisibility(View.GONE);
                }
                if (descriptionLine != null) {
                    descriptionLine.setVisibility(View.GONE);
                }
                if (description != null) {
                    description.setVisibility(View.GONE);
                }
            }
        }
    }

    @Override
    public boolean onPrepareOptionsMenu(final Menu menu) {
        final MenuItem item = menu.findItem(R.id.goto_current_track);
        if (item != null) {
            boolean enabled = false;
            if (this.playlist != null && this.audioService != null) {
                final boolean isActive = this.playlist.isSameAs(this.audioService.getPlaylist());
                final int currentIndex = this.playlist.getCurrentIndex();
                if (isActive && currentIndex != -1) {
                    enabled = true;
                }
            }
            item.setVisible(enabled);
        }
        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public void onRequestPermissionsResult(final int requestCode, final String[] permissions, final int[] grantResults) {
        switch (requestCode) {
            case 1: {
                // An empty result array counts as a denial.
                if (grantResults.length > 0 && grantResults[0] == 0) {
                    this.startSetRingtone(this.pendingTrackIndex, 1);
                    break;
                }
                break;
            }
            case 2: {
                if (grantResults.length > 0 && grantResults[0] == 0) {
                    this.startSetRingtone(this.pendingTrackIndex, 2);
                    break;
                }
                break;
            }
            case 3: {
                if (grantResults.length > 0 && grantResults[0] == 0) {
                    this.startSetRingtone(this.pendingTrackIndex, 4);
                    break;
                }
                break;
            }
            default: {
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
            }
        }
        this.pendingRequestCode = -1;
        this.pendingTrackIndex = -1;
    }

    @Override
    protected void onRestart() {
        super.onRestart();
        if (this.playlistExpandable) {
            AdManager.refresh();
            final PlaylistStatus playlistStatus = Podcast_1620301624_2288e1a6ac_PlaylistManager.getStoredStatus(this);
            if (playlistStatus == PlaylistStatus.EXPANDED) {
                this.expandPlaylist();
            }
            else if (playlistStatus == PlaylistStatus.SAVED) {
                this.loadPlaylist(86400000L);
            }
        }
    }

    @Override
    protected void onRestoreInstanceState(final Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        this.retainingInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    @Override
    public void onSaveInstanceState(final Bundle outState) {
        super.onSaveInstanceState(outState);
        if (this.trackInfoItem != null) {
            outState.putParcelable("GettingTrackInfo", this.trackInfoItem);
        }
        outState.putString("LastBad7Html", this.lastBadHtml);
        outState.putBoolean("ShowingTrackInfo", this.showingTrackInfo);
        if (this.showingTrackInfo && this.infoView != null) {
            final View scrollview = this.infoView.findViewById(R.id.scrollview);
            if (scrollview != null) {
                this.infoScrollY = scrollview.getScrollY();
                outState.putInt("TrackInfoScrollY", this.infoScrollY);
            }
        }
        outState.putString("TrackInfoTitle", this.trackInfoTitle);
        outState.putString("TrackInfoAlbum", this.trackInfoAlbum);
        outState.putString("TrackInfoArtist", this.trackInfoArtist);
        outState.putString("TrackInfoYear", this.trackInfoYear);
        outState.putString("TrackInfoShoutcast", this.trackInfoShoutcast);
        outState.putString("TrackInfoDescription", this.trackInfoDescription);
        outState.putBoolean("StartProgressWhenActionReady", this.refreshInProgress);
        outState.putBoolean("NeedRefreshAction", this.refreshNeeded);
        outState.putBoolean("PlaylistIsExpandable", this.playlistExpandable);
        outState.putString("StatusText", this.statusText);
    }

    @Override
    public void onStart() {
        super.onStart();
        this.playerType = PodcastPreferences.getPlayerType(this);
        if (!this.audioServiceConnected && !this.audioServiceBinding) {
            this.audioServiceBinding = true;
            final Intent serviceIntent = new Intent("com.LanmeRo.Best.audio.action.START", null, this, AudioService.class);
            serviceIntent.putExtra("com.LanmeRo.Best.extra.PLAYER_TYPE", 2);
            this.bindService(serviceIntent, this.audioConnection, 1);
        }
        if (!this.cacheServiceBound && !this.cacheServiceBinding) {
            this.cacheServiceBinding = true;
            final Intent serviceIntent = new Intent("com.LanmeRo.Best.AudioCache.action.START", null, this.getApplicationContext(), AudioCacheService.class);
            // The cache service is started as well as bound, so unbinding it in onStop does not by
            // itself end it.
            this.startService(serviceIntent);
            this.bindService(serviceIntent, this.cacheConnection, 65);
        }
        else if (this.cacheServiceBound && this.cacheService != null) {
            this.cacheService.setCurrentFile("audio_cache.dat");
            this.cacheService.preload("Podcast_1620301624_2288e1a6ac_cache.dat");
        }
        if (this.cacheServiceReceiver == null) {
            final IntentFilter csFilter = new IntentFilter("com.LanmeRo.Best.AudioCache.broadcast.DOWNLOADED");
            csFilter.addAction("com.LanmeRo.Best.AudioCache.broadcast.STATUS_CHANGE");
            csFilter.addAction("com.LanmeRo.Best.AudioCache.broadcast.ALREADY_IN_CACHE");
            csFilter.addAction("com.LanmeRo.Best.AudioCache.broadcast.DELETED");
            csFilter.addAction("com.LanmeRo.Best.AudioCache.broadcast.LOADED");
            csFilter.addAction("com.LanmeRo.Best.AudioCache.broadcast.CANCELLED");
            csFilter.addAction("com.LanmeRo.Best.AudioCache.broadcast.ERROR");
            csFilter.addCategory("android.intent.category.DEFAULT");
            this.cacheServiceReceiver = this.new AudioCacheServiceReceiver();
            if (this.cacheServiceReceiver != null) {
                this.broadcastManager.registerReceiver(this.cacheServiceReceiver, csFilter);
            }
        }
        if (this.audioServiceReceiver == null) {
            final IntentFilter asFilter = new IntentFilter("com.LanmeRo.Best.broadcast.STATE_CHANGED");
            asFilter.addAction("com.LanmeRo.Best.broadcast.NOW_PLAYING_TEXT_CHANGED");
            asFilter.addAction("com.LanmeRo.Best.broadcast.POSITION_CHANGED");
            asFilter.addAction("com.LanmeRo.Best.broadcast.TRACK_CHANGED");
            asFilter.addAction("com.LanmeRo.Best.broadcast.ERROR");
            asFilter.addCategory("android.intent.category.DEFAULT");
            this.audioServiceReceiver = this.new AudioServiceReceiver();
            if (this.audioServiceReceiver != null) {
                this.broadcastManager.registerReceiver(this.audioServiceReceiver, asFilter);
            }
        }
        if (this.ringtoneReceiver == null) {
            final IntentFilter rtFilter = new IntentFilter("com.LanmeRo.Best.SetRingtoneService.RINGTONE_SET");
            rtFilter.addAction("com.LanmeRo.Best.SetRingtoneService.ERROR");
            rtFilter.addCategory("android.intent.category.DEFAULT");
            this.ringtoneReceiver = this.new SetRingtoneReceiver();
            if (this.ringtoneReceiver != null) {
                this.broadcastManager.registerReceiver(this.ringtoneReceiver, rtFilter);
            }
        }
        if (this.playlistReceiver == null) {
            final IntentFilter plFilter = new IntentFilter("com.LanmeRo.Best.Podcast_1620301624_2288e1a6ac.PlaylistManager.broadcast.PLAYLIST_LOADED");
            plFilter.addAction("com.LanmeRo.Best.Podcast_1620301624_2288e1a6ac.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            plFilter.addAction("com.LanmeRo.Best.Podcast_1620301624_2288e1a6ac.PlaylistManager.broadcast.PLAYLIST_SAVED");
            plFilter.addAction("com.LanmeRo.Best.Podcast_1620301624_2288e1a6ac.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            plFilter.addAction("com.LanmeRo.Best.Podcast_1620301624_2288e1a6ac.PlaylistManager.broadcast.ERROR");
            plFilter.addCategory("android.intent.category.DEFAULT");
            this.playlistReceiver = this.new PlaylistManagerReceiver();
            if (this.playlistReceiver != null) {
                this.broadcastManager.registerReceiver(this.playlistReceiver, plFilter);
            }
        }
    }

    @Override
    public void onStop() {
        super.onStop();
        if (this.playlistExpandable && !Podcast_1620301624_2288e1a6ac_PlaylistManager.isSavingOrExpanding(this)) {
            this.savePlaylist();
        }
        // The sync task is cancelled before the cache service field is set to null below; the
        // task keeps its own reference to the service it started with.
        if (this.cacheSyncTask != null) {
            this.cacheSyncTask.cancel(true);
            this.cacheSyncTask = null;
        }
        if (this.audioServiceConnected || this.audioServiceBinding) {
            this.unbindService(this.audioConnection);
            this.audioServiceConnected = false;
            this.audioServiceBinding = false;
        }
        final EpisodeListAdapter adapter = (EpisodeListAdapter)this.recyclerView.getAdapter();
        if (adapter != null) {
            adapter.setCache((CacheSnapshot)null);
        }
        // requestSave receives the service while the field still holds it; the field is cleared
        // just below.
        AudioCacheService.requestSave(this, this.cacheService);
        if (this.cacheServiceBound || this.cacheServiceBinding) {
            this.unbindService(this.cacheConnection);
            this.cacheServiceBound = false;
            this.cacheServiceBinding = false;
            this.cacheService = null;
        }
        if (this.cacheServiceReceiver != null) {
            this.broadcastManager.unregisterReceiver(this.cacheServiceReceiver);
            this.cacheServiceReceiver = null;
        }
        if (this.audioServiceReceiver != null) {
            this.broadcastManager.unregisterReceiver(this.audioServiceReceiver);
            this.audioServiceReceiver = null;
        }
        if (this.ringtoneReceiver != null) {
            this.broadcastManager.unregisterReceiver(this.ringtoneReceiver);
            this.ringtoneReceiver = null;
        }
        if (this.playlistReceiver != null) {
            this.broadcastManager.unregisterReceiver(this.playlistReceiver);
            this.playlistReceiver = null;
        }
        this.trackTitleView = null;
        this.seekBar = null;
        this.stopRefreshProgress();
    }

    @Override
    protected void onToolbarSwatchReady(final int lightColor, final int darkColor) {
        if (lightColor != -1) {
            this.toolbarColor = lightColor;
        }
    }

    @Override
    protected void onUserLeaveHint() {
    }

    public class SetRingtoneReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(final Context context, final Intent intent) {
            final String action = intent.getAction();
            if (!"com.LanmeRo.Best.SetRingtoneService.RINGTONE_SET".equals(action)) {
                "com.LanmeRo.Best.SetRingtoneService.ERROR".equals(action);
            }
        }
    }

    /**
     * Reacts to the playlist manager. LOADED and EXPANDED both adopt the manager's current
     * playlist with repeat OFF and the computed shuffle mode, sync it into AudioService, rebuild
     * the list and refresh the menu; LOADED also saves it, and EXPANDED stops the spinner even
     * when no playlist came back. NOT_LOADED starts an expansion, and an ERROR with status
     * ERROR_EXPANDING stops the spinner.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(final Context context, final Intent intent) {
            final String action = intent.getAction();
            if ("com.LanmeRo.Best.Podcast_1620301624_2288e1a6ac.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // Evaluated before the playlist field is replaced, so it compares against the
                // previous playlist; a bound service without a playlist also counts.
                final boolean isPlayingThisPlaylist = Podcast_1620301624_2288e1a6ac.this.audioService != null && (Podcast_1620301624_2288e1a6ac.this.audioService.getPlaylist() == null || Podcast_1620301624_2288e1a6ac.this.audioService.getPlaylist().isSameAs(Podcast_1620301624_2288e1a6ac.this.playlist));
                final Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
                final Playlist.ShuffleMode shuffleMode = Podcast_1620301624_2288e1a6ac.this.getPlaybackMode();
                final Playlist list = Podcast_1620301624_2288e1a6ac_PlaylistManager.getCurrentPlaylist();
                if (list != null) {
                    Podcast_1620301624_2288e1a6ac.this.playlist = list;
                    Podcast_1620301624_2288e1a6ac.this.playlist.repeatMode = repeatMode;
                    Podcast_1620301624_2288e1a6ac.this.playlist.shuffleMode = shuffleMode;
                    Podcast_1620301624_2288e1a6ac.this.syncServicePlaylist(Podcast_1620301624_2288e1a6ac.this.playlist);
                    Podcast_1620301624_2288e1a6ac.this.refreshAdapter();
                    Podcast_1620301624_2288e1a6ac.this.savePlaylist();
                    if (isPlayingThisPlaylist) {
                        // The service receives the new playlist when it held the previous list or
                        // none.
                        Podcast_1620301624_2288e1a6ac.this.audioService.setPlaylist(Podcast_1620301624_2288e1a6ac.this.playlist);
                        Podcast_1620301624_2288e1a6ac.this.audioService.playerType = 2;
                    }
                    Podcast_1620301624_2288e1a6ac.this.supportInvalidateOptionsMenu();
                }
            }
            else if ("com.LanmeRo.Best.Podcast_1620301624_2288e1a6ac.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                Podcast_1620301624_2288e1a6ac.this.expandPlaylist();
            }
            else if ("com.LanmeRo.Best.Podcast_1620301624_2288e1a6ac.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                final boolean isPlayingThisPlaylist = Podcast_1620301624_2288e1a6ac.this.audioService != null && (Podcast_1620301624_2288e1a6ac.this.audioService.getPlaylist() == null || Podcast_1620301624_2288e1a6ac.this.audioService.getPlaylist().isSameAs(Podcast_1620301624_2288e1a6ac.this.playlist));
                final Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
                final Playlist.ShuffleMode shuffleMode = Podcast_1620301624_2288e1a6ac.this.getPlaybackMode();
                final Playlist list = Podcast_1620301624_2288e1a6ac_PlaylistManager.getCurrentPlaylist();
                if (list != null) {
                    Podcast_1620301624_2288e1a6ac.this.playlist = list;
                    Podcast_1620301624_2288e1a6ac.this.playlist.repeatMode = repeatMode;
                    Podcast_1620301624_2288e1a6ac.this.playlist.shuffleMode = shuffleMode;
                    Podcast_1620301624_2288e1a6ac.this.syncServicePlaylist(Podcast_1620301624_2288e1a6ac.this.playlist);
                    Podcast_1620301624_2288e1a6ac.this.refreshAdapter();
                    if (isPlayingThisPlaylist) {
                        Podcast_1620301624_2288e1a6ac.this.audioService.setPlaylist(Podcast_1620301624_2288e1a6ac.this.playlist);
                        Podcast_1620301624_2288e1a6ac.this.audioService.playerType = 2;
                    }
                    Podcast_1620301624_2288e1a6ac.this.supportInvalidateOptionsMenu();
                }
                Podcast_1620301624_2288e1a6ac.this.stopRefreshProgress();
            }
            else if ("com.LanmeRo.Best.Podcast_1620301624_2288e1a6ac.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
            }
            else if ("com.LanmeRo.Best.Podcast_1620301624_2288e1a6ac.PlaylistManager.broadcast.ERROR".equals(action)) {
                final String playlistStatus = intent.getStringExtra("com.LanmeRo.Best.PlaylistManager.extra.STATUS");
                if (playlistStatus != null) {
                    // valueOf throws IllegalArgumentException for a status name not defined in
                    // PlaylistStatus.
                    final PlaylistStatus status = PlaylistStatus.valueOf(playlistStatus);
                    switch (status) {
                        case ERROR_EXPANDING: {
                            Podcast_1620301624_2288e1a6ac.this.stopRefreshProgress();
                            break;
                        }
                        default:
                            break;
                    }
                }
            }
        }
    }

    /**
     * Handles AudioService broadcasts only while the service is playing this playlist. State
     * changes redraw the rows, position changes move the seek bar and time text, and error
     * messages replace the track title.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(final Context context, final Intent intent) {
            final String action = intent.getAction();
            if (!Podcast_1620301624_2288e1a6ac.this.isPlayingThisPlaylist()) {
                return;
            }
            if ("com.LanmeRo.Best.broadcast.STATE_CHANGED".equals(action)) {
                intent.getStringExtra("com.LanmeRo.Best.extra.STATE");
                intent.getIntExtra("com.LanmeRo.Best.extra.PLAYER_TYPE", 0);
                final RecyclerView.Adapter adapter = Podcast_1620301624_2288e1a6ac.this.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
            else if ("com.LanmeRo.Best.broadcast.POSITION_CHANGED".equals(action)) {
                if (Podcast_1620301624_2288e1a6ac.this.seekBar != null) {
                    // A missing position extra defaults to 0.
                    final int position = intent.getIntExtra("com.LanmeRo.Best.extra.SEEK_POSITION", 0);
                    Podcast_1620301624_2288e1a6ac.this.seekBar.setProgress(position);
                    if (Podcast_1620301624_2288e1a6ac.this.timeCurrentView == null) {
                        Podcast_1620301624_2288e1a6ac.this.timeCurrentView = (TextView)Podcast_1620301624_2288e1a6ac.this.findViewById(R.id.time_current);
                    }
                    if (Podcast_1620301624_2288e1a6ac.this.timeCurrentView != null) {
                        Podcast_1620301624_2288e1a6ac.this.timeCurrentView.setText(TimeFormatter.formatTime(position));
                    }
                }
            }
            else if ("com.LanmeRo.Best.broadcast.ERROR".equals(action)) {
                final String error = intent.getStringExtra("com.LanmeRo.Best.extra.ERROR_MESSAGE");
                if (error != null) {
                    Podcast_1620301624_2288e1a6ac.this.setTrackTitle(error);
                }
            }
        }
    }

    /**
     * Handles cache broadcasts. Status changes redraw the rows, deleting an item in this list
     * shows a toast, a LOADED broadcast for either of the two cache files used here starts a new
     * sync and redraw, and a non-empty ERROR message is shown as a toast.
     */
    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(final Context context, final Intent intent) {
            final String action = intent.getAction();
            if ("com.LanmeRo.Best.AudioCache.broadcast.STATUS_CHANGE".equals(action)) {
                final RecyclerView.Adapter adapter = Podcast_1620301624_2288e1a6ac.this.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
            else if ("com.LanmeRo.Best.AudioCache.broadcast.DOWNLOADED".equals(action) || "com.LanmeRo.Best.AudioCache.broadcast.ALREADY_IN_CACHE".equals(action)) {
                final String fromUri = intent.getStringExtra("com.LanmeRo.Best.extra.FROM_URI");
                if (fromUri != null && fromUri.length() > 0 && Podcast_1620301624_2288e1a6ac.this.playlist != null) {
                    Podcast_1620301624_2288e1a6ac.this.playlist.indexOfUri(fromUri);
                }
            }
            else if ("com.LanmeRo.Best.AudioCache.broadcast.DELETED".equals(action)) {
                final String fromUri = intent.getStringExtra("com.LanmeRo.Best.extra.FROM_URI");
                if (fromUri != null && fromUri.length() > 0 && Podcast_1620301624_2288e1a6ac.this.playlist != null && Podcast_1620301624_2288e1a6ac.this.playlist.indexOfUri(fromUri) != -1) {
                    Toast.makeText(Podcast_1620301624_2288e1a6ac.this, R.string.downloaded_file_deleted, Toast.LENGTH_LONG).show();
                }
            }
            else if ("com.LanmeRo.Best.AudioCache.broadcast.LOADED".equals(action)) {
                final String fileName = intent.getStringExtra("com.LanmeRo.Best.extra.FILENAME");
                // Only the shared file and this list's file, the two named in onStart and on
                // connection, are relevant here.
                if (fileName != null && (fileName.equals("audio_cache.dat") || fileName.equals("Podcast_1620301624_2288e1a6ac_cache.dat"))) {
                    Podcast_1620301624_2288e1a6ac.this.startCacheSync();
                    final RecyclerView.Adapter adapter = Podcast_1620301624_2288e1a6ac.this.recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                }
            }
            else if (!"com.LanmeRo.Best.AudioCache.broadcast.CANCELLED".equals(action)) {
                if ("com.LanmeRo.Best.AudioCache.broadcast.ERROR".equals(action)) {
                    final String error = intent.getStringExtra("com.LanmeRo.Best.extra.ERROR_MESSAGE");
                    if (error != null && error.length() > 0) {
                        Toast.makeText(Podcast_1620301624_2288e1a6ac.this, error, Toast.LENGTH_LONG).show();
                    }
                }
            }
        }
    }

    /**
     * Reconciles the cache service's record for each playlist item with the files on disk and with
     * what AudioService is playing, off the main thread. When anything changed, onPostExecute
     * redraws the list. The loop checks isCancelled before each item, so cancelling in onStop
     * stops it between items.
     */
    final class CacheSyncTask extends AsyncTask<Void, Void, Boolean> {
        @Override
        protected Boolean doInBackground(final Void... params) {
            boolean changed = false;
            // The service is read once into a local so the whole loop uses one object.
            final AudioCacheService cacheService = Podcast_1620301624_2288e1a6ac.this.cacheService;
            if (Podcast_1620301624_2288e1a6ac.this.playlist != null && cacheService != null) {
                // Storage checks are taken once for the whole pass.
                final boolean isReadable = StorageUtils.isReadable();
                final boolean isWritable = StorageUtils.isWritable();
                if (Podcast_1620301624_2288e1a6ac.this.audioService != null) {
                    final boolean isSamePlaylist = Podcast_1620301624_2288e1a6ac.this.playlist.isSameAs(Podcast_1620301624_2288e1a6ac.this.audioService.getPlaylist());
                    // When the service plays another list, AudioItem.empty() is used as the
                    // comparison item; every later use of isCurrentItem is also guarded by
                    // isSamePlaylist.
                    final AudioItem curItem = isSamePlaylist ? Podcast_1620301624_2288e1a6ac.this.audioService.getCurrentItem() : AudioItem.empty();
                    for (int count = Podcast_1620301624_2288e1a6ac.this.playlist.size(), i = 0; i < count && !this.isCancelled(); ++i) {
                        final AudioItem item = Podcast_1620301624_2288e1a6ac.this.playlist.getItem(i);
                        if (item != null) {
                            final String url = item.uri;
                            final boolean isCurrentItem = item.isSameAs(curItem);
                            if (cacheService.isCached(url)) {
                                final CacheItem ci = cacheService.getCacheItem(url);
                                // A retained entry whose file is unreadable, unnamed or gone is
                                // unretained.
                                if (ci.retained) {
                                    if (!isReadable || cacheService == null ||
                                            ci.fileName == null || ci.fileName.length() <= 0 ||
                                            !new File(cacheService.getFilePath(ci.fileName)).exists()) {
                                        cacheService.setRetained(url, false);
                                        changed = true;
                                    }
                                }
                                else if (ci.state == CacheItem.CacheState.DOWNLOADED) {
                                    if (isReadable && cacheService != null &&
                                            ci.fileName != null && ci.fileName.length() > 0 &&
                                            new File(cacheService.getFilePath(ci.fileName)).exists()) {
                                        cacheService.setRetained(url, true);
                                    }
                                    else {
                                        cacheService.setStatus(url, CacheItem.CacheState.NONE);
                                    }
                                    changed = true;
                                }
                                final CacheItem.CacheState state = ci.state;
                                // Queued downloads resume on writable storage for remote, non-live
                                // items.
                                if (isWritable && state == CacheItem.CacheState.QUEUED) {
                                    if (item.isRemote() && !item.type.isLiveStream()) {
                                        cacheService.startDownload(item.uri, false);
                                    }
                                }
                                else if ((state == CacheItem.CacheState.PLAYING || state == CacheItem.CacheState.STREAMING) &&
                                        (!isSamePlaylist || !isCurrentItem)) {
                                    cacheService.setStatus(url, CacheItem.CacheState.STOPPED);
                                    changed = true;
                                }
                            }
                            // The current item's status mirrors the player: STREAMING or PLAYING
                            // while playing, PAUSED while paused, unchanged in other player
                            // states. This check also runs for items that have no cache entry.
                            if (isSamePlaylist && isCurrentItem) {
                                CacheItem.CacheState state;
                                if (Podcast_1620301624_2288e1a6ac.this.audioService.isPlaying()) {
                                    if (Podcast_1620301624_2288e1a6ac.this.audioService.isStreaming()) {
                                        state = CacheItem.CacheState.STREAMING;
                                    }
                                    else {
                                        state = CacheItem.CacheState.PLAYING;
                                    }
                                    cacheService.setStatus(url, state);
                                    changed = true;
                                }
                                else if (Podcast_1620301624_2288e1a6ac.this.audioService.isPaused()) {
                                    cacheService.setStatus(url, CacheItem.CacheState.PAUSED);
                                    changed = true;
                                }
                            }
                        }
                    }
                }
                else {
                    // Without AudioService only the file checks run, and play states are left as
                    // they are.
                    for (int count = Podcast_1620301624_2288e1a6ac.this.playlist.size(), i = 0; i < count && !this.isCancelled(); ++i) {
                        final AudioItem item = Podcast_1620301624_2288e1a6ac.this.playlist.getItem(i);
                        if (item != null) {
                            final String url = item.uri;
                            if (cacheService.isCached(url)) {
                                final CacheItem ci = cacheService.getCacheItem(url);
                                if (ci.retained) {
                                    if (isReadable && cacheService != null &&
                                            ci.fileName != null && ci.fileName.length() > 0 &&
                                            new File(cacheService.getFilePath(ci.fileName)).exists()) {
                                        // A retained entry whose file is present needs no change
                                        // and skips the changed flag.
                                        continue;
                                    }
                                    cacheService.setRetained(url, false);
                                }
                                else {
                                    if (ci.state != CacheItem.CacheState.DOWNLOADED) {
                                        // Entries that are neither retained nor DOWNLOADED are
                                        // skipped.
                                        continue;
                                    }
                                    if (isReadable && cacheService != null &&
                                            ci.fileName != null && ci.fileName.length() > 0 &&
                                            new File(cacheService.getFilePath(ci.fileName)).exists()) {
                                        cacheService.setRetained(url, true);
                                    }
                                    else {
                                        cacheService.setStatus(url, CacheItem.CacheState.NONE);
                                    }
                                }
                                // Reached only after an entry was altered above.
                                changed = true;
                            }
                        }
                    }
                }
            }
            else if (Podcast_1620301624_2288e1a6ac.this.playlist != null) {
                final AudioCacheService service = Podcast_1620301624_2288e1a6ac.this.cacheService;
            }
            return changed;
        }

        @Override
        protected void onCancelled() {
        }

        @Override
        protected void onPostExecute(final Boolean result) {
            // The list is redrawn only for an uncancelled pass that changed something, and only
            // while the RecyclerView exists.
            if (!this.isCancelled() && result && Podcast_1620301624_2288e1a6ac.this.recyclerView != null) {
                final RecyclerView.Adapter adapter = Podcast_1620301624_2288e1a6ac.this.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }
}

/*
 * An Android screen that lists a podcast's episodes in a RecyclerView. It plays them through a
 * bound AudioService and downloads them through a bound AudioCacheService. onCreate either builds
 * the playlist at once from resource arrays or asks a playlist manager service for it, and the
 * manager answers with local broadcasts that PlaylistManagerReceiver handles. onStart binds both
 * services and registers four receivers, and onStop saves state, unbinds and unregisters them.
 * When a service connects, the playlist field is matched against the service's own playlist and a
 * CacheSyncTask runs to line up each episode's cache state with the files and the player. Track
 * details are fetched by one of three async tasks and shown through managed dialogs 3 and 2.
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
 * The class is its own click listener for the player buttons and also the adapter's track-click
 * and context-menu listener. That is why setupAdapter passes this three times to the
 * EpisodeListAdapter constructor.
 */
public class Podcast_1620301634_5e839d8947 extends AndromoActivity implements View.OnClickListener, EpisodeListAdapter.TrackClickListener, EpisodeListAdapter.ContextMenuListener {
    /**
     * Set to true in the static initializer. Only populateContextMenu reads it, to decide whether
     * the download entries are offered for remote items that are not yet cached.
     */
    private static boolean downloadMenuEnabled;
    /**
     * Static and shared by every instance. isParentReachable asks it whether this screen can reach
     * its parent under the "material" key.
     */
    private static AndromoActivity.ActivityHelper navigationHelper;
    /**
     * The last text shown in the track title view. It is saved in the instance state and reapplied
     * in onCreate, so an error message from the audio service survives recreation.
     */
    private String statusText;
    /**
     * Taken from the binder in audioConnection and cleared in onDestroy. Nearly every caller
     * checks it for null, because menus, clicks and broadcasts can arrive before the binding
     * completes.
     */
    private AudioService audioService;
    private AudioServiceReceiver audioServiceReceiver;
    /**
     * cacheServiceBound is set only when the connection fires, while cacheServiceBinding is set as
     * soon as onStart calls bindService. Together they stop onStart from binding twice and tell
     * onStop that unbindService must be called.
     */
    private boolean cacheServiceBound;
    private boolean cacheServiceBinding;
    private AudioCacheService audioCacheService;
    private AudioCacheServiceReceiver cacheReceiver;
    private SetRingtoneReceiver ringtoneReceiver;
    private PlaylistManagerReceiver playlistReceiver;
    private LocalBroadcastManager localBroadcastManager;
    /**
     * Holds only the most recently started sync task. startCacheSync replaces it each time, and
     * onStop cancels whichever task it refers to then.
     */
    private CacheSyncTask cacheSyncTask;
    /**
     * Inflated when dialog 2 is first created. onPrepareDialog fills its fields, and
     * onSaveInstanceState reads the scroll position of its scroll view.
     */
    private View trackInfoView;
    /**
     * The vertical scroll of the details in dialog 2. It is reset to 0 whenever new details are
     * shown, saved while the dialog is showing, and reapplied by a posted scrollTo.
     */
    int trackInfoScrollY;
    /**
     * Text for the sections of dialog 2. fillTrackInfo or the file-tag callback writes these
     * fields, and they are saved and restored across recreation. A null or empty value hides that
     * section's heading, divider and text.
     */
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * The item whose details are being fetched. A non-null value means a fetch behind dialog 3 is
     * under way. It is saved as a parcelable, so a recreated activity treats track info as being
     * restored.
     */
    AudioItem pendingAudioItem;
    /**
     * The running info task, whichever of the three kinds it is. It is cancelled when dialog 3 is
     * cancelled or the activity is destroyed, and cleared when details arrive.
     */
    TrackInfoTask pendingTask;
    /**
     * Declared volatile, so a write from another thread is seen by the next read on the UI thread.
     * It holds the last stream url whose info query failed with code -3 or -1, and it is saved in
     * the instance state.
     */
    volatile String lastBad7Html;
    /**
     * True when the track resources describe a playlist that the manager service loads and
     * expands. It sends onCreate, onRestart and onStop through the manager instead of building the
     * list locally.
     */
    private boolean playlistExpandable;
    /**
     * When true, track 0 is played as soon as both the playlist and the audio service are ready.
     * setupAdapter or onServiceConnected clears it once it has been acted on.
     */
    private boolean autoPlayPending;
    private boolean retainingInstance;
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    /**
     * The refresh action, whose expanded action view shows that an expansion is running. It is
     * null before the menu is created or when the menu drops the refresh item.
     */
    private MenuItem refreshMenuItem;
    /**
     * Remembers a progress request made before the menu existed, so that onCreateOptionsMenu can
     * start it. It is saved across recreation so an expansion that is still running shows progress
     * again.
     */
    private boolean progressWhenReady;
    /**
     * Whether the options menu keeps the refresh item. onCreate sets it only for expandable
     * playlists, and it is saved across recreation.
     */
    private boolean needRefreshAction;
    /**
     * True while dialog 2 is meant to be showing. The OK and cancel listeners clear it. onCreate
     * uses it to pass a maximum age of 0 to the playlist load.
     */
    boolean showingTrackInfo;
    /**
     * The list this screen shows. It is replaced by the manager's playlist after a load or an
     * expansion, and by the service's own instance when onServiceConnected finds that both are the
     * same playlist.
     */
    private Playlist playlist;
    private CacheSnapshot nowPlayingState;
    private SeekBar seekBar;
    /**
     * Looked up lazily by setCurrentTimeText and toggled by the blink runnable. A null view is
     * skipped rather than looked up again there.
     */
    private TextView currentTimeView;
    /**
     * Looked up lazily by setStatusText. playTrack and onStop clear it, so the next lookup finds
     * the view in the current layout.
     */
    private TextView titleView;
    private int toolbarColor;
    /**
     * -1 means the value has not been read yet; onCreate then fills it from ResourceHelper. It is
     * passed along when the app name is resolved for the fallback share text.
     */
    int themeColor;
    /**
     * A sound-setting request that is waiting while a permission prompt or the settings screen is
     * shown. -1 in both fields means nothing is waiting. Request codes 1, 2 and 3 are later turned
     * into sound types 1, 2 and 4.
     */
    private int pendingRequestCode;
    private int pendingItemIndex;
    private PlayerType playbackMode;
    /**
     * Created on first use by setRepeatMode and reused after that. Only its text changes before
     * each show.
     */
    private Toast toast;
    private int defaultSentinel;
    private int defaultSentinelAlt;
    /**
     * Guard for the audio service binding. onStart binds only when both flags are false, playTrack
     * binds when it is not yet bound, and onStop unbinds when either flag is set and then clears
     * both.
     */
    private boolean serviceBound;
    private boolean serviceBinding;
    /**
     * Switches for the context-menu groups 1, 2, 3 and 4 and the share item in the options menu.
     * The constructor sets them and nothing changes them afterwards.
     */
    private boolean allowRingtoneSet;
    private boolean allowNotificationSet;
    private boolean alarmEnabled;
    private boolean shareEnabled;
    private boolean allowShareMenu;
    /**
     * The blink runnable shows or hides the time label based on this flag and then flips it, so
     * the label alternates on each run.
     */
    private boolean timeVisible;
    /**
     * Tied to the thread that constructs the activity. Task callbacks post their dialog switches
     * and toasts through it.
     */
    private final Handler handler;
    private int displayRotation;
    /**
     * The track index from the AutoPlayTrack extra, or -1. It is used once, by whichever of
     * onServiceConnected or setupAdapter first sees both a playlist and a bound service, and then
     * reset to -1.
     */
    private int autoPlayTrack;
    private ServiceConnection audioConnection;
    private ServiceConnection cacheConnection;
    private BlinkTimer blinkTimer;
    /**
     * Reads the service's position, updates the seek bar and time label, and posts itself again
     * one second later while the service is playing. It does nothing without a service or a seek
     * bar.
     */
    private Runnable progressUpdater;

    /**
     * Sets the field defaults and builds the two service connections and the two runnables. -1 in
     * the index and request fields means unset.
     */
    public Podcast_1620301634_5e839d8947() {
        super();
        this.themeColor = -1;
        this.pendingRequestCode = -1;
        this.pendingItemIndex = -1;
        this.playbackMode = PlayerType.STREAM;
        this.toast = null;
        this.defaultSentinel = -536870913;
        this.defaultSentinelAlt = -536870913;
        this.serviceBound = false;
        this.serviceBinding = false;
        this.allowRingtoneSet = false;
        this.allowNotificationSet = false;
        this.alarmEnabled = false;
        this.shareEnabled = true;
        this.allowShareMenu = true;
        this.timeVisible = false;
        this.handler = new Handler();
        this.displayRotation = -1;
        this.autoPlayTrack = -1;
        // On connect, the playlists are reconciled. If the service holds a non-empty playlist that
        // is the same as this one, this screen adopts the service's instance so both share the
        // index and state. If the service holds none or an empty one, it is given this screen's
        // playlist. A different, non-empty playlist in the service is left as it is.
        this.audioConnection = new ServiceConnection() {
            @Override
            public final void onServiceConnected(ComponentName name, IBinder binder) {
                // The service object comes out of the binder's serviceReference. The null check
                // below covers the case where no service is found there.
                audioService = (AudioService) ((ServiceBinder) binder).serviceReference.get();
                serviceBound = true;
                if (playlist != null && audioService != null) {
                    Playlist servicePlaylist = audioService.getPlaylist();
                    if (servicePlaylist != null && servicePlaylist.size() != 0) {
                        if (playlist.isSameAs(servicePlaylist)) {
                            playlist = servicePlaylist;
                            // 2 is the player type this screen sets wherever it hands a playlist
                            // to the service. The PLAYER_TYPE extras in its intents carry the same
                            // value.
                            audioService.playerType = 2;
                            audioService.setActive(true);
                            EpisodeListAdapter adapter = (EpisodeListAdapter) recyclerView.getAdapter();
                            if (adapter != null) {
                                adapter.setPlaylist(servicePlaylist);
                            }
                        }
                    } else {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 2;
                        audioService.setActive(true);
                    }
                    // The sync runs here because the cache states depend on which item the service
                    // is now playing.
                    startCacheSync();
                    // Auto-play starts when the service is stopped, or when it is paused on a
                    // different playlist. For example, a service paused on this same playlist
                    // makes samePlaylist true, so nothing starts, but the request is still used
                    // up.
                    if (autoPlayTrack >= 0) {
                        boolean samePlaylist = playlist.isSameAs(audioService.getPlaylist());
                        if (audioService.isStopped() || audioService.isPaused() && !samePlaylist) {
                            playTrack(autoPlayTrack);
                        }
                        autoPlayTrack = -1;
                        autoPlayPending = false;
                    } else if (autoPlayPending) {
                        playTrack(0);
                        autoPlayPending = false;
                    }
                }
                // The menu is rebuilt so the go-to-current-track item follows the new service
                // state.
                supportInvalidateOptionsMenu();
            }

            @Override
            public final void onServiceDisconnected(ComponentName name) {
                // Only the flag is cleared. audioService keeps its last reference until onDestroy.
                serviceBound = false;
            }
        };
        // On connect, the cache service selects its files and reactivates the player when that
        // player is already on this playlist. The adapter then gets the cache so rows can show
        // download state, and a sync runs.
        this.cacheConnection = new ServiceConnection() {
            @Override
            public final void onServiceConnected(ComponentName name, IBinder binder) {
                audioCacheService = (AudioCacheService) ((ServiceBinder) binder).serviceReference.get();
                cacheServiceBound = true;
                // The shared cache file is made current and this podcast's own file is preloaded.
                // onStart repeats both calls when the service is still bound. A LOADED broadcast
                // for either file name starts another sync.
                audioCacheService.setCurrentFile("audio_cache.dat");
                audioCacheService.preload("Podcast_1620301634_5e839d8947_cache.dat");
                // The player is reactivated only when it already holds a playlist that is the same
                // as this screen's.
                if (audioService != null && playlist != null && playlist.isSameAs(audioService.getPlaylist())) {
                    audioService.setActive(true);
                }
                EpisodeListAdapter adapter = (EpisodeListAdapter) recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.setCache(audioCacheService);
                }
                startCacheSync();
            }

            @Override
            public final void onServiceDisconnected(ComponentName name) {
                // The adapter's cache is set to null, so the rows stop reading a service that has
                // gone away.
                cacheServiceBound = false;
                nowPlayingState = null;
                EpisodeListAdapter adapter = (EpisodeListAdapter) recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.setCache((CacheSnapshot) null);
                }
            }
        };
        this.blinkTimer = new BlinkTimer(new Runnable() {
            @Override
            public final void run() {
                if (currentTimeView != null) {
                    // Toggles the current time between visible and invisible
                    currentTimeView.setVisibility(timeVisible ? 0 : 4);
                    timeVisible = !timeVisible;
                }
            }
        });
        // Each run reads the position once. A position of -1 still sets the bar to -1, but the
        // label reads 0:00 instead of a formatted time.
        this.progressUpdater = new Runnable() {
            @Override
            public final void run() {
                if (audioService != null) {
                    if (seekBar != null) {
                        int position = audioService.getPosition();
                        // For any other position, the label shows the time that TimeFormatter
                        // builds from the same value given to the seek bar.
                        if (position != -1) {
                            seekBar.setProgress(position);
                            setCurrentTimeText(formatTime(position));
                        } else {
                            seekBar.setProgress(position);
                            setCurrentTimeText("0:00");
                        }
                        // The runnable reposts itself only while the service is playing, so the
                        // loop ends by itself once playback pauses or stops. The 1000 ms delay
                        // gives one update per second.
                        if (audioService.isPlaying()) {
                            seekBar.postDelayed(progressUpdater, 1000L);
                        }
                    }
                }
            }
        };
    }

    /**
     * Wraps the play intent as a PendingIntent for the service. Extras do not count when
     * PendingIntents are matched, so a separate requestCode keeps one track's intent from being
     * replaced by another's with the old extras.
     */
    static PendingIntent createPlayPendingIntent(Context context, Playlist playlist, int trackIndex, String title, int requestCode) {
        return PendingIntent.getService(context, requestCode, createPlayIntent(context, playlist, trackIndex, title), 0);
    }

    /**
     * Builds the PLAY action for AudioService. It carries the track index, player type 2, the
     * playlist id when there is a playlist, the manager's action prefix, the title when it is
     * non-empty, and a pending intent that loads the playlist file.
     */
    private static Intent createPlayIntent(Context context, Playlist playlist, int trackIndex, String title) {
        Intent intent = new Intent("com.LanmeRo.Best.audio.action.PLAY", null, context, AudioService.class);
        intent.putExtra("com.LanmeRo.Best.extra.TRACK_INDEX", trackIndex);
        intent.putExtra("com.LanmeRo.Best.extra.PLAYER_TYPE", 2);
        if (playlist != null) {
            intent.putExtra("com.LanmeRo.Best.extra.PLAYLIST_ID", playlist.id);
        }

        intent.putExtra("com.LanmeRo.Best.extra.PLAYLIST_MANAGER_PREFIX", Podcast_1620301634_5e839d8947_PlaylistManager.getActionPrefix());
        if (title != null && !title.isEmpty()) {
            intent.putExtra("com.LanmeRo.Best.extra.TITLE", title);
        }

        Intent loadIntent = Podcast_1620301634_5e839d8947_PlaylistManager.createLoadIntent(context, "Podcast_1620301634_5e839d8947_playlist.json");
        // Each call takes a fresh request code from RequestCodes.next() for the nested load
        // intent.
        intent.putExtra("com.LanmeRo.Best.extra.PLAYLIST_LOAD_INTENT", PendingIntent.getService(context, RequestCodes.next(), loadIntent, 0));
        return intent;
    }

    /**
     * Builds share text in the form title (artist, album, date) followed by the uri, leaving out
     * any part that is missing. For example, title T, artist X, no album and a date give "T (X,
     * <formatted date>) <uri>". With no title only the uri is used; with neither the text is
     * empty. Every result is wrapped in the listening_to string.
     */
    private String buildListeningText(AudioItem item) {
        String text = "";
        if (item != null) {
            String title = item.title;
            if (title != null && title.length() > 0) {
                String artist = item.artist;
                String album = item.album;
                String date = item.date;
                boolean hasArtist = artist != null && artist.length() > 0;
                boolean hasAlbum = album != null && album.length() > 0;
                boolean hasDate = date != null && date.length() > 0;
                // Parentheses are added only when at least one detail exists, so a title on its
                // own never gets an empty pair.
                if (hasArtist || hasAlbum || hasDate) {
                    String details = title + " (";
                    if (hasArtist) {
                        details = details + artist;
                        if (hasAlbum) {
                            details = details + ", " + album;
                        }

                        if (hasDate) {
                            Date parsedDate = DateParser.parse(date);
                            details = details + ", " + DateUtils.formatDateTime(this, parsedDate.getTime(), 524304);
                        }
                    } else if (hasAlbum) {
                        details = details + album;
                        if (hasDate) {
                            Date parsedDate = DateParser.parse(date);
                            details = details + ", " + DateUtils.formatDateTime(this, parsedDate.getTime(), 524304);
                        }
                    } else if (hasDate) {
                        Date parsedDate = DateParser.parse(date);
                        details = details + DateUtils.formatDateTime(this, parsedDate.getTime(), 524304);
                    }

                    title = details + ")";
                }

                // A non-empty title and the uri are joined by one space.
                text = (title.length() > 0 ? title + " " : title) + item.uri;
            } else {
                String uri = item.uri;
                if (uri != null && uri.length() > 0) {
                    text = item.uri;
                }
            }
        }

        return getString(R.string.listening_to, text);
    }

    /**
     * Sets a sound only once storage write permission is held. Without it, the request waits in
     * the pending fields while either a rationale dialog or the system prompt is shown, and
     * onRequestPermissionsResult finishes it under the same request code. With the permission,
     * request codes 1, 2 and 3 become sound types 1, 2 and 4, and the pending fields are cleared.
     */
    private void checkPermissionAndSetSound(int requestCode, int itemIndex) {
        this.pendingRequestCode = requestCode;
        this.pendingItemIndex = itemIndex;
        // Any result other than 0 from checkSelfPermission takes the path that asks for
        // permission.
        if (ContextCompat.checkSelfPermission(this, "android.permission.WRITE_EXTERNAL_STORAGE") != 0) {
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, "android.permission.WRITE_EXTERNAL_STORAGE")) {
                showConfirmDialog(getString(R.string.file_save_permission_request), new DialogInterface.OnClickListener() {
                    @Override
                    public final void onClick(DialogInterface dialog, int which) {
                        // Only which == -1 asks for the permission and keeps the request waiting.
                        // -2 and any other value drop it, and so does cancelling the dialog.
                        switch (which) {
                            case -1: {
                                // The waiting code is passed, so the result handler receives the
                                // request that is still pending.
                                ActivityCompat.requestPermissions(Podcast_1620301634_5e839d8947.this, new String[]{"android.permission.WRITE_EXTERNAL_STORAGE"}, pendingRequestCode);
                                return;
                            }
                            case -2: {
                                pendingRequestCode = -1;
                                pendingItemIndex = -1;
                                return;
                            }
                            default: {
                                pendingRequestCode = -1;
                                pendingItemIndex = -1;
                                return;
                            }
                        }
                    }
                }, new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialog) {
                        pendingRequestCode = -1;
                        pendingItemIndex = -1;
                    }
                });
                // Returns with the request still waiting; the dialog's listeners decide what
                // happens next.
                return;
            }
            // The pending fields stay set until onRequestPermissionsResult reads and clears them.
            ActivityCompat.requestPermissions(this, new String[]{"android.permission.WRITE_EXTERNAL_STORAGE"}, requestCode);
            return;
        }

        // Request codes map to sound types as 1 to 1, 2 to 2 and 3 to 4. soundTypeLabel accepts
        // only 1, 2 and 4, so the codes themselves must not be passed on as types.
        switch (requestCode) {
            case 1: {
                setAsSound(itemIndex, 1);
                break;
            }
            case 2: {
                setAsSound(itemIndex, 2);
                break;
            }
            case 3: {
                setAsSound(itemIndex, 4);
                break;
            }
            default: {
                break;
            }
        }

        this.pendingRequestCode = -1;
        this.pendingItemIndex = -1;
    }

    /**
     * Asks the playlist manager service to load the saved JSON file, with maxAgeMillis passed on
     * as an extra. The result comes back as a broadcast: PLAYLIST_LOADED makes the receiver adopt
     * the manager's playlist, and PLAYLIST_NOT_LOADED makes it start an expansion from resources.
     */
    private void loadPlaylist(long maxAgeMillis) {
        Intent intent = new Intent("com.LanmeRo.Best.Podcast_1620301634_5e839d8947.PlaylistManager.action.LOAD", null, this, Podcast_1620301634_5e839d8947_PlaylistManager.class);
        intent.putExtra("com.LanmeRo.Best.PlaylistManager.extra.FILENAME", "Podcast_1620301634_5e839d8947_playlist.json");
        intent.putExtra("com.LanmeRo.Best.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);
        startService(intent);
    }

    /**
     * Clears the pending fetch at once, then posts the dialog swap to the handler, so a callback
     * from the stream task switches dialogs on the handler's thread.
     */
    private void showTrackInfo(final AudioItem item, final StationInfo info) {
        this.pendingTask = null;
        this.pendingAudioItem = null;
        if (this.handler != null) {
            this.handler.post(new Runnable() {
                @Override
                public final void run() {
                    // removeDialog is used rather than dismiss, so dialog 3 is built again from
                    // onCreateDialog the next time it is shown.
                    removeDialog(3);
                    fillTrackInfo(item, info);
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(2);
                    isNewHtml(item.uri);
                }
            });
        }
    }

    /**
     * Applies the mode to the service and to this playlist, then stores its name under REPEAT_MODE
     * in the SoundBoardActivity preferences. A null or empty message skips the toast, which is how
     * the options-menu items change the mode without a message.
     */
    private void setRepeatMode(Playlist.RepeatMode repeatMode, String message) {
        if (this.audioService != null) {
            this.audioService.setRepeatMode(repeatMode);
        }

        if (this.playlist != null) {
            this.playlist.repeatMode = repeatMode;
        }

        SharedPreferences preferences = getSharedPreferences("com.LanmeRo.Best.SoundBoardActivity", 0);
        if (preferences != null) {
            SharedPreferences.Editor editor = preferences.edit();
            if (editor != null) {
                editor.putString("REPEAT_MODE", repeatMode.name());
                // commit writes synchronously, so the mode is stored before the toast appears.
                editor.commit();
            }
        }

        // The toast is created once with empty text and reused, and only the text changes for each
        // mode.
        if (message != null && message.length() > 0) {
            if (this.toast == null) {
                this.toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }

            if (this.toast != null) {
                this.toast.setText(message);
                this.toast.show();
            }
        }
    }

    /**
     * Prepares details for a live stream. With real station info, the title gains the current song
     * two line separators below, and the shoutcast text lists status, listeners, peak, maximum and
     * bitrate on separate lines. With null or StationInfo.empty(), only the item title is kept.
     * Artist, album and year are always blanked, so those sections of dialog 2 stay hidden.
     */
    private void fillTrackInfo(AudioItem item, StationInfo info) {
        String shoutcast;
        // The value is compared by reference with StationInfo.empty(), so only that exact instance
        // counts as having no station data.
        if (info != null && info != StationInfo.empty()) {
            String lineSeparator = System.getProperty("line.separator");
            // For example, item title "Radio" with song "Tune" gives "Radio", two line separators,
            // then "Tune". An empty song title leaves just "Radio".
            this.trackInfoTitle = info.getSongTitle().length() > 0 ? item.title + lineSeparator + lineSeparator + info.getSongTitle() : item.title;
            // The first line reads online for any non-zero status and offline for 0. The listener
            // line shows the current and the unique listener counts together.
            shoutcast = new StringBuilder()
                    .append(getString(info.status != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline)).append(lineSeparator)
                    .append(getString(R.string.metadata_current_listeners, Integer.valueOf(info.currentListeners), Integer.valueOf(info.uniqueListeners))).append(lineSeparator)
                    .append(getString(R.string.metadata_peak_listeners, Integer.valueOf(info.peakListeners))).append(lineSeparator)
                    .append(getString(R.string.metadata_max_listeners, Integer.valueOf(info.maxListeners))).append(lineSeparator)
                    .append(getString(R.string.metadata_bitrate, Integer.valueOf(info.bitrate))).toString();
        } else {
            this.trackInfoTitle = item.title;
            shoutcast = "";
        }

        this.trackInfoShoutcast = shoutcast;
        this.trackInfoArtist = "";
        this.trackInfoAlbum = "";
        this.trackInfoYear = "";
        this.trackInfoDescription = item.description;
    }

    /**
     * Both buttons share one listener, which tells them apart by the which argument. The separate
     * cancel listener covers a dialog that is cancelled instead of answered.
     */
    private void showConfirmDialog(String message, DialogInterface.OnClickListener listener, DialogInterface.OnCancelListener cancelListener) {
        new AlertDialog.Builder(this).setMessage(message).setPositiveButton(android.R.string.ok, listener).setNegativeButton(android.R.string.cancel, listener).setOnCancelListener(cancelListener).create().show();
    }

    /**
     * True only with a bound cache service and a non-empty name whose path, as the service
     * resolves it, exists as a file. CacheSyncTask calls this from its background thread.
     */
    private boolean isCachedFilePresent(String fileName) {
        AudioCacheService cacheService = this.audioCacheService;
        return cacheService != null && fileName != null && fileName.length() > 0
                && new File(cacheService.getFilePath(fileName)).exists();
    }

    /**
     * True for a non-null url that differs from the last url recorded as failing. A null url
     * counts as not new, so a live stream with no uri opens its details without a query.
     */
    private boolean isNewHtml(String url) {
        return url != null && !url.equals(this.lastBad7Html);
    }

    private static String formatTime(int position) {
        return TimeFormatter.formatTime(position);
    }

    /**
     * Stores the request and explains why system settings must be written. The positive button
     * opens the system screen for this package with request code 50, and onActivityResult picks
     * the request up again if writing is then allowed. Negative or cancel drops it.
     */
    private void requestWriteSettingsPermission(int requestCode, int itemIndex) {
        this.pendingRequestCode = requestCode;
        this.pendingItemIndex = itemIndex;
        showConfirmDialog(getString(R.string.write_settings_permission_request), new DialogInterface.OnClickListener() {
            @Override
            public final void onClick(DialogInterface dialog, int which) {
                switch (which) {
                    case -1: {
                        Intent intent = new Intent("android.settings.action.MANAGE_WRITE_SETTINGS");
                        intent.setData(Uri.parse("package:com.LanmeRo.Best"));
                        startActivityForResult(intent, 50);
                        return;
                    }
                    case -2: {
                        pendingRequestCode = -1;
                        pendingItemIndex = -1;
                        return;
                    }
                    default: {
                        pendingRequestCode = -1;
                        pendingItemIndex = -1;
                        return;
                    }
                }
            }
        }, new DialogInterface.OnCancelListener() {
            @Override
            public final void onCancel(DialogInterface dialog) {
                pendingRequestCode = -1;
                pendingItemIndex = -1;
            }
        });
    }

    /**
     * Before this screen hands newPlaylist to the service, the service's current position and
     * playback state are copied onto it, so the list shows what is playing. If the service holds a
     * playlist that is not the same one, the method returns and leaves the service alone. If the
     * service holds no playlist, the new one is simply handed over.
     */
    private void syncServicePlaylist(Playlist newPlaylist) {
        if (this.audioService != null && newPlaylist != null) {
            Playlist servicePlaylist = this.audioService.getPlaylist();
            if (servicePlaylist != null) {
                Playlist.prepare();
                // The comparison is by identity with newPlaylist. When the service already holds
                // that exact instance, the index is left alone and only the playback state is
                // copied below.
                if (servicePlaylist != newPlaylist) {
                    if (!servicePlaylist.isSameAs(newPlaylist)) {
                        return;
                    }
                    // For example, service index 3 whose item matches the service's current item
                    // keeps 3. If it does not match and the current item sits at 5 in newPlaylist,
                    // found by identity or else by uri, 5 is used. With no current item the index
                    // becomes -1.
                    int index = servicePlaylist.getCurrentIndex();
                    if (!servicePlaylist.isValidIndex(index) || !AudioItem.areSame(servicePlaylist.getItem(index), this.audioService.getCurrentItem())) {
                        AudioItem currentItem = this.audioService.getCurrentItem();
                        if (currentItem != null) {
                            index = newPlaylist.indexOf(currentItem);
                            if (index == -1) {
                                index = newPlaylist.indexOfUri(currentItem.uri);
                            }
                        } else {
                            index = -1;
                        }
                    }
                    // newPlaylist keeps its own index unless the index found above is valid for
                    // it.
                    if (newPlaylist.isValidIndex(index)) {
                        newPlaylist.setCurrentIndex(index);
                    }
                }
                // The state is copied whenever the service holds a playlist, including when it
                // already holds this exact instance.
                newPlaylist.playbackState = this.audioService.getState();
            }
            this.audioService.setPlaylist(newPlaylist);
            this.audioService.playerType = 2;
        }
    }

    /**
     * The text is stored even when no view is found, so it is still saved and reapplied after
     * recreation.
     */
    private void setStatusText(String text) {
        this.statusText = text;
        if (this.titleView == null) {
            this.titleView = (TextView) findViewById(R.id.track_title);
        }

        if (this.titleView != null) {
            this.titleView.setText(text);
        }
    }

    /**
     * Moves the playlist to index, hands it to the service and sends a PLAY intent with that
     * index. Nothing is sent when the adapter has no item at that index or no service is bound
     * yet. When the service has disconnected, the same intent is used to bind again.
     */
    private void playTrack(int index) {
        if (this.playlist != null) {
            this.playlist.setCurrentIndex(index);
        }

        EpisodeListAdapter adapter = (EpisodeListAdapter) this.recyclerView.getAdapter();
        AudioItem item;
        if (adapter != null) {
            item = adapter.getItem(index);
        } else {
            item = null;
        }

        if (item != null && this.audioService != null) {
            this.audioService.setPlaylist(this.playlist);
            this.audioService.playerType = 2;
            this.audioService.setActive(true);
            Intent intent = new Intent(this.audioService.getPlayAction(), null, this, this.audioService.getClass());
            intent.putExtra("com.LanmeRo.Best.extra.TRACK_INDEX", index);
            if (this.audioCacheService != null) {
                int progress = this.audioCacheService.getProgress(item.uri);
                // A saved position of 0 or more is sent as SEEK_TO, so playback resumes where the
                // cache last recorded it. Negative values mean none and are left out.
                if (progress >= 0) {
                    intent.putExtra("com.LanmeRo.Best.extra.SEEK_TO", progress);
                }
            }

            startService(intent);
            // Cleared so the next setStatusText looks the view up again after playback starts.
            this.titleView = null;
            // serviceBinding is set before binding, so onStart does not start a second bind while
            // this one is pending.
            if (!this.serviceBound) {
                this.serviceBinding = true;
                bindService(intent, this.audioConnection, 1);
            }
        }
    }

    /**
     * Hands an item to SetRingtoneService after checking, in order, that external storage is
     * mounted, that there is a playlist and a valid item, that it is not a live stream and, for
     * type 1, that the device is a phone. Each failed check shows a toast, naming the sound type
     * where the message needs it. soundType must be 1, 2 or 4.
     */
    private void setAsSound(int itemIndex, int soundType) {
        if (isExternalStorageMounted()) {
            if (this.playlist != null) {
                AudioItem item = this.playlist.isValidIndex(itemIndex) ? this.playlist.getItem(itemIndex) : null;
                if (item != null) {
                    if (item.type.isLiveStream()) {
                        Toast.makeText(this, getString(R.string.unable_to_set_live_stream, soundTypeLabel(soundType)), Toast.LENGTH_LONG).show();
                        return;
                    }
                    // isPhone is true unless the TelephonyManager reports phone type 0, so such a
                    // device cannot set a ringtone, though notification and alarm sounds still go
                    // through.
                    if (!isPhone() && soundType == 1) {
                        Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                        return;
                    }
                    Intent intent = new Intent(this, SetRingtoneService.class);
                    intent.putExtra("com.LanmeRo.Best.SetRingtoneService.AUDIO_ITEM", item);
                    intent.putExtra("com.LanmeRo.Best.SetRingtoneService.AUDIO_FOLDER", this.playlist.folder);
                    intent.putExtra("com.LanmeRo.Best.SetRingtoneService.RINGTONE_TYPE", soundType);
                    startService(intent);
                    return;
                }
                Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                return;
            }
            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            return;
        }
        Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, soundTypeLabel(soundType)), Toast.LENGTH_LONG).show();
    }

    /**
     * Returns OFF. The playlist receiver applies it to every playlist it loads or expands.
     */
    private static Playlist.RepeatMode getRepeatMode() {
        return Playlist.RepeatMode.OFF;
    }

    /**
     * Maps sound types 1, 2 and 4 to their label strings. Any other value throws
     * IllegalArgumentException, so callers must pass a type and not a request code.
     */
    private String soundTypeLabel(int soundType) {
        int labelId;
        switch (soundType) {
            case 1: {
                labelId = R.string.ringtone;
                break;
            }
            case 2: {
                labelId = R.string.notification_sound;
                break;
            }
            case 4: {
                labelId = R.string.alarm_sound;
                break;
            }
            default: {
                throw new IllegalArgumentException("Invalid type: ".concat(String.valueOf(soundType)));
            }
        }

        return getString(labelId);
    }

    /**
     * Gives "podcast_event": the lower-cased "Podcast" plus the suffix.
     */
    private static String getEventName() {
        return "Podcast".toLowerCase() + "_event";
    }

    /**
     * Puts a new playlist shell into the manager's static current slot and asks the manager to
     * expand it from the four track resource arrays, then save the result to the JSON file. The
     * refresh item shows progress until PLAYLIST_EXPANDED or an ERROR_EXPANDING status arrives.
     */
    private void expandPlaylist() {
        Intent intent = new Intent("com.LanmeRo.Best.Podcast_1620301634_5e839d8947.PlaylistManager.action.EXPAND", null, getApplicationContext(), Podcast_1620301634_5e839d8947_PlaylistManager.class);
        Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
        builder.key = "Podcast_1620301634_5e839d8947/podcast_playlist_1";
        builder.expandMode = Playlist.ExpandMode.MANUAL;
        builder.shuffleMode = getShuffleMode();
        builder.repeatMode = Playlist.RepeatMode.OFF;
        builder.itemClassName = "com.LanmeRo.Best.Podcast_1620301634_5e839d8947_Episode";
        // The static current playlist is replaced before the expand intent is sent.
        Podcast_1620301634_5e839d8947_PlaylistManager.setCurrentPlaylist(builder.build());
        intent.putExtra("com.LanmeRo.Best.PlaylistManager.extra.FILES_RES_ID", R.array.Podcast_1620301634_5e839d8947_track_files);
        intent.putExtra("com.LanmeRo.Best.PlaylistManager.extra.TITLES_RES_ID", R.array.Podcast_1620301634_5e839d8947_track_titles);
        intent.putExtra("com.LanmeRo.Best.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Podcast_1620301634_5e839d8947_track_descriptions);
        intent.putExtra("com.LanmeRo.Best.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Podcast_1620301634_5e839d8947_track_types);
        intent.putExtra("com.LanmeRo.Best.PlaylistManager.extra.FILENAME", "Podcast_1620301634_5e839d8947_playlist.json");
        intent.putExtra("com.LanmeRo.Best.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(intent);
        startRefreshProgress();
    }

    /**
     * On first use it creates the adapter; after that it pushes the current playlist and cache
     * into the existing adapter. It then scrolls to the saved row and, if a service is bound, acts
     * on any auto-play request. It does nothing before the recycler view exists.
     */
    private void setupAdapter() {
        if (this.recyclerView == null) {
            return;
        }

        if (this.recyclerView.getAdapter() == null) {
            this.recyclerView.setAdapter(new EpisodeListAdapter(this, this, this, this.playlist, this.audioCacheService, R.layout.podcast_list_row_podcast_1620301634_5e839d8947));
        } else {
            EpisodeListAdapter adapter = (EpisodeListAdapter) this.recyclerView.getAdapter();
            if (adapter != null) {
                adapter.setPlaylist(this.playlist);
                if (this.audioCacheService != null) {
                    adapter.setCache(this.audioCacheService);
                }
            }
        }

        // Scrolls back to the row that saveListState stored.
        restoreListPosition();
        if (this.playlist != null && this.audioService != null) {
            // The same start rule as in onServiceConnected applies: the service must be stopped,
            // or paused on another playlist. If the playlist or service is still missing, both
            // requests stay in place for onServiceConnected.
            if (this.autoPlayTrack >= 0) {
                boolean samePlaylist = this.playlist.isSameAs(this.audioService.getPlaylist());
                if (this.audioService.isStopped() || this.audioService.isPaused() && !samePlaylist) {
                    playTrack(this.autoPlayTrack);
                }

                this.autoPlayTrack = -1;
            } else {
                // With no auto-play request of either kind, it returns here and leaves the flags
                // untouched.
                if (!this.autoPlayPending) {
                    return;
                }

                boolean samePlaylist = this.playlist.isSameAs(this.audioService.getPlaylist());
                if (this.audioService.isStopped() || this.audioService.isPaused() && !samePlaylist) {
                    playTrack(0);
                }
            }

            this.autoPlayPending = false;
        }
    }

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
     * Scrolls to the index stored under listIndex, or to 0 when nothing is stored.
     */
    private void restoreListPosition() {
        SharedPreferences preferences = getPreferences(0);
        if (preferences != null) {
            int listIndex = preferences.getInt("listIndex", 0);
            if (this.layoutManager != null) {
                this.layoutManager.scrollToPosition(listIndex);
            }
        }
    }

    private void setCurrentTimeText(String text) {
        if (this.currentTimeView == null) {
            this.currentTimeView = (TextView) findViewById(R.id.time_current);
        }

        if (this.currentTimeView != null) {
            this.currentTimeView.setText(text);
        }
    }

    /**
     * Stores the first fully visible row under listIndex and, when there is a playlist, its
     * playback state name under playerState and its current index under currentTrack. onPause
     * calls it, and so does a manual refresh before expanding.
     */
    private void saveListState() {
        if (this.layoutManager != null) {
            int firstVisible = this.layoutManager.findFirstCompletelyVisibleItemPosition();
            // The layout manager gives -1 when no row is fully visible, and that is stored as 0.
            if (firstVisible == -1) {
                firstVisible = 0;
            }

            SharedPreferences preferences = getPreferences(0);
            if (preferences != null) {
                SharedPreferences.Editor editor = preferences.edit();
                if (editor != null) {
                    editor.putInt("listIndex", firstVisible);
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
     * True only when the service is bound and holds a playlist that is the same as this one. The
     * receivers and the prev and next buttons use it to choose between driving the service and
     * moving the local playlist.
     */
    private boolean isPlayingThisPlaylist() {
        return this.audioService != null && this.playlist != null && this.playlist.isSameAs(this.audioService.getPlaylist());
    }

    /**
     * Below API level 23 no runtime grant is needed to write system settings, so this returns
     * true. From 23 on it asks Settings.System.canWrite.
     */
    private boolean canWriteSettings() {
        return Build.VERSION.SDK_INT >= 23 ? Settings.System.canWrite(this) : true;
    }

    /**
     * Starts a new CacheSyncTask on every call. The two service connections call it, and so does a
     * LOADED broadcast for one of this screen's cache files.
     */
    private void startCacheSync() {
        this.cacheSyncTask = new CacheSyncTask();
        if (this.cacheSyncTask != null) {
            this.cacheSyncTask.execute(new Void[0]);
        }
    }

    /**
     * A missing TelephonyManager counts as a phone; only a reported phone type of 0 counts as not
     * being one.
     */
    private boolean isPhone() {
        TelephonyManager telephonyManager = (TelephonyManager) getSystemService("phone");
        return telephonyManager == null || telephonyManager.getPhoneType() != 0;
    }

    /**
     * Only the exact state "mounted" passes, so read-only media count as not mounted.
     */
    private static boolean isExternalStorageMounted() {
        return "mounted".equals(Environment.getExternalStorageState());
    }

    /**
     * Expands the refresh item's action view to show progress. If the menu has not been created
     * yet, it sets progressWhenReady so that onCreateOptionsMenu starts the progress later.
     */
    private void startRefreshProgress() {
        boolean deferred;
        if (this.refreshMenuItem != null) {
            MenuItemCompat.expandActionView(this.refreshMenuItem);
            deferred = false;
        } else {
            deferred = true;
        }

        this.progressWhenReady = deferred;
    }

    /**
     * Collapses the action view if it exists and always clears the deferred request, so a later
     * menu creation does not start the progress again.
     */
    private void stopRefreshProgress() {
        if (this.refreshMenuItem != null) {
            MenuItemCompat.collapseActionView(this.refreshMenuItem);
        }

        this.progressWhenReady = false;
    }

    /**
     * Puts this screen's playlist into the manager's static slot and asks the manager to save it
     * to the JSON file.
     */
    private void requestPlaylistSave() {
        Intent intent = new Intent("com.LanmeRo.Best.Podcast_1620301634_5e839d8947.PlaylistManager.action.SAVE", null, this, Podcast_1620301634_5e839d8947_PlaylistManager.class);
        intent.putExtra("com.LanmeRo.Best.PlaylistManager.extra.FILENAME", "Podcast_1620301634_5e839d8947_playlist.json");
        Podcast_1620301634_5e839d8947_PlaylistManager.setCurrentPlaylist(this.playlist);
        startService(intent);
    }

    /**
     * Opens the episode screen for a non-negative index, after passing the playlist through the
     * manager's static slot. Negative indexes are ignored.
     */
    @Override
    public final void onTrackClick(int index) {
        if (index < 0) {
            return;
        }

        Intent intent = new Intent(this, Podcast_1620301634_5e839d8947_Episode.class);
        intent.addFlags(67108864);
        intent.putExtra("TRACK_INDEX", index);
        Podcast_1620301634_5e839d8947_PlaylistManager.setCurrentPlaylist(this.playlist);
        // The launch goes through AdManager.showInterstitial, with an ActivityLauncher wrapping
        // the intent.
        AdManager.showInterstitial(this, new ActivityLauncher(this, intent));
    }

    /**
     * Builds the long-press menu for one row. Each entry uses its group id as the action code and
     * the row index as its item id, and onContextItemSelected reads both back. Remote items that
     * are not cached get download, stream and transport entries gated by cache state. Other items
     * get play, pause, stop, rewind and delete gated by the playlist's playback state. Track info,
     * and share when enabled, appear for any valid row.
     */
    @Override
    public final void populateContextMenu(ContextMenu menu, int index) {
        if (this.playlist != null && this.playlist.isValidIndex(index)) {
            AudioItem item = this.playlist.getItem(index);
            if (item != null) {
                menu.setHeaderTitle(item.title);
            } else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }

            if (this.audioCacheService != null) {
                // This branch covers remote, non-local items that the cache does not yet have
                // available.
                if (item != null && item.isRemote() && !item.isLocal() && !this.audioCacheService.isAvailable(item.uri)) {
                    if (downloadMenuEnabled) {
                        CacheItem.CacheState state;
                        // Download is offered only when the item is not queued, downloading,
                        // downloaded or playing. For example, a STREAMING item passes this test
                        // but gets only the plain download entry, not download-and-play.
                        boolean canDownload = this.audioCacheService != null
                                && (state = this.audioCacheService.getStatus(item.uri)) != CacheItem.CacheState.QUEUED
                                && state != CacheItem.CacheState.DOWNLOADING
                                && state != CacheItem.CacheState.DOWNLOADED
                                && state != CacheItem.CacheState.PLAYING;
                        if (canDownload) {
                            // Download-and-play is left out while the item streams, since it is
                            // already sounding.
                            if (this.audioCacheService.getStatus(item.uri) != CacheItem.CacheState.STREAMING) {
                                menu.add(11, index, 0, R.string.audio_context_menu_download_and_play);
                            }

                            menu.add(12, index, 0, R.string.audio_context_menu_download);
                        }
                    }

                    // Cancel appears only while a download is running.
                    if (this.audioCacheService != null && this.audioCacheService.getStatus(item.uri) == CacheItem.CacheState.DOWNLOADING) {
                        menu.add(13, index, 0, R.string.audio_context_menu_cancel_download);
                    }

                    CacheItem.CacheState streamState;
                    // Stream is offered unless the item is already streaming, downloading,
                    // downloaded or playing, so a QUEUED item still gets it.
                    boolean canStream = this.audioCacheService != null
                            && (streamState = this.audioCacheService.getStatus(item.uri)) != CacheItem.CacheState.STREAMING
                            && streamState != CacheItem.CacheState.DOWNLOADING
                            && streamState != CacheItem.CacheState.DOWNLOADED
                            && streamState != CacheItem.CacheState.PLAYING;
                    if (canStream) {
                        menu.add(14, index, 0, R.string.audio_context_menu_stream);
                    }

                    // isCurrent needs the service to hold this same playlist with this row as the
                    // current index. Pause also needs the service to be actually playing.
                    boolean isCurrent = this.audioService != null && this.playlist.isSameAs(this.audioService.getPlaylist()) && this.playlist.isCurrentIndex(index);
                    if (isCurrent && this.audioService.isPlaying()) {
                        menu.add(16, index, 0, R.string.audio_context_menu_pause);
                    }

                    if (isCurrent && (this.audioService.isPlaying() || this.audioService.isPaused())) {
                        menu.add(17, index, 0, R.string.audio_context_menu_stop);
                        if (this.audioService != null && this.audioService.getPosition() > 0) {
                            menu.add(18, index, 0, R.string.audio_context_menu_rewind);
                        }
                    } else if (this.audioCacheService.getProgress(item.uri) > 0) {
                        menu.add(18, index, 0, R.string.audio_context_menu_rewind);
                    }
                } else {
                    // For available items the state comes from the playlist's playbackState, which
                    // syncServicePlaylist copies from the service.
                    boolean isCurrent = this.audioService != null && this.playlist.isSameAs(this.audioService.getPlaylist()) && this.playlist.isCurrentIndex(index);
                    AudioService.PlaybackState playbackState = this.playlist.playbackState;
                    // Play is offered unless this row is the current one and already playing.
                    if (!isCurrent || playbackState != AudioService.PlaybackState.Playing) {
                        menu.add(15, index, 0, R.string.audio_context_menu_play);
                    }

                    if (isCurrent) {
                        if (playbackState == AudioService.PlaybackState.Playing || playbackState == AudioService.PlaybackState.Preparing) {
                            menu.add(16, index, 0, R.string.audio_context_menu_pause);
                        }

                        // Stop appears for the current row in any state except Stopped, including
                        // Preparing and Paused.
                        if (playbackState != AudioService.PlaybackState.Stopped) {
                            menu.add(17, index, 0, R.string.audio_context_menu_stop);
                        }

                        if (this.audioService != null && this.audioService.getPosition() > 0) {
                            menu.add(18, index, 0, R.string.audio_context_menu_rewind);
                        }
                    } else if (this.audioCacheService.getProgress(item.uri) > 0) {
                        menu.add(18, index, 0, R.string.audio_context_menu_rewind);
                    }

                    // Delete appears only when the cache service reports the uri as available.
                    if (item != null && this.audioCacheService.isAvailable(item.uri)) {
                        menu.add(19, index, 0, R.string.audio_context_menu_delete);
                    }
                }
            }

            // Group 6 is the track info that onContextItemSelected handles.
            menu.add(6, index, 0, R.string.audio_context_menu_track_info);

            // Share uses group 4, which onContextItemSelected checks against the same switch.
            if (this.shareEnabled) {
                menu.add(4, index, 0, R.string.audio_context_menu_share);
            }
        }
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Podcast_1620301634_5e839d8947_activity_title);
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
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    /**
     * Asks the shared navigation helper whether this screen can reach its parent under the
     * "material" key.
     */
    @Override
    protected boolean isParentReachable() {
        return navigationHelper.isReachable(this, "material");
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    /**
     * Request code 50 is the write-settings screen opened by requestWriteSettingsPermission. If
     * writing is now allowed and a request is waiting, it goes back into
     * checkPermissionAndSetSound, which may still ask for storage permission. If writing is still
     * not allowed, the request is dropped. Every result also reaches the base class.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == 50) {
            if (canWriteSettings()) {
                if (this.pendingRequestCode != -1 && this.pendingItemIndex != -1) {
                    checkPermissionAndSetSound(this.pendingRequestCode, this.pendingItemIndex);
                }
            } else {
                this.pendingRequestCode = -1;
                this.pendingItemIndex = -1;
            }
        }

        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    /**
     * Handles the player buttons. Play hands this playlist to the service and starts its current
     * index, or 0 without a playlist. Pause and stop send the service's own actions. Prev and next
     * drive the service only when it is playing this playlist; otherwise they move the local index
     * and redraw the rows. Repeat cycles through the modes, and a null mode counts as OFF.
     */
    @Override
    public void onClick(View view) {
        if (view != null) {
            switch (view.getId()) {
                case R.id.play: {
                    if (this.audioService != null) {
                        this.audioService.setPlaylist(this.playlist);
                        this.audioService.playerType = 2;
                        Intent intent = new Intent(this.audioService.getPlayAction(), null, this, this.audioService.getClass());
                        intent.putExtra("com.LanmeRo.Best.extra.TRACK_INDEX", this.playlist != null ? this.playlist.getCurrentIndex() : 0);
                        intent.putExtra("com.LanmeRo.Best.extra.PLAYER_TYPE", 2);
                        startService(intent);
                        getEventName();
                        getActivityTitleForAnalytics();
                    }

                    break;
                }
                case R.id.pause: {
                    if (this.audioService != null) {
                        startService(new Intent(this.audioService.getPauseAction(), null, this, this.audioService.getClass()));
                    }

                    break;
                }
                case R.id.stop: {
                    if (this.audioService != null) {
                        startService(new Intent(this.audioService.getStopAction(), null, this, this.audioService.getClass()));
                    }

                    break;
                }
                case R.id.prev: {
                    // When another playlist is playing, the press only moves this list's current
                    // index, and the service is left alone.
                    if (isPlayingThisPlaylist()) {
                        startService(new Intent(this.audioService.getPreviousAction(), null, this, this.audioService.getClass()));
                    } else if (this.playlist != null) {
                        this.playlist.previous();
                        RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }

                    break;
                }
                case R.id.next: {
                    if (isPlayingThisPlaylist()) {
                        startService(new Intent(this.audioService.getNextAction(), null, this, this.audioService.getClass()));
                    } else if (this.playlist != null) {
                        this.playlist.advance(Playlist.AdvanceReason.MANUAL);
                        RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }

                    break;
                }
                case R.id.indicator_shuffle: {
                    if (getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) {
                        Playlist.ShuffleMode newMode = Playlist.ShuffleMode.SHUFFLE;
                        getString(R.string.audio_shuffle_is_on);
                    } else {
                        Playlist.ShuffleMode newMode = Playlist.ShuffleMode.SEQUENTIAL;
                        getString(R.string.audio_shuffle_is_off);
                    }

                    break;
                }
                case R.id.indicator_repeat: {
                    // Repeat cycles OFF to ONE_TRACK to ALL_TRACKS and back to OFF. For example,
                    // ONE_TRACK becomes ALL_TRACKS and shows the repeating_all_songs message.
                    Playlist.RepeatMode repeatMode = this.playlist != null && this.playlist.repeatMode != null ? this.playlist.repeatMode : Playlist.RepeatMode.OFF;
                    switch (repeatMode) {
                        case OFF: {
                            setRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
                            break;
                        }
                        case ONE_TRACK: {
                            setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
                            break;
                        }
                        case ALL_TRACKS: {
                            setRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
                            break;
                        }
                        default: {
                            break;
                        }
                    }

                    break;
                }
                default: {
                    break;
                }
            }
        }
    }

    /**
     * Dispatches on the group id set by populateContextMenu, with the item id as the row index. An
     * item id of -1 and any unknown group go to the base class. Every known group returns true,
     * even when its guard stops it from acting.
     */
    @Override
    public boolean onContextItemSelected(MenuItem menuItem) {
        int itemId = menuItem.getItemId();
        if (itemId == -1) {
            return super.onContextItemSelected(menuItem);
        }

        switch (menuItem.getGroupId()) {
            // Groups 1 to 3 first make sure system settings may be written, then check storage
            // permission. Request codes 1, 2 and 3 travel unchanged through both steps.
            case 1: {
                if (this.allowRingtoneSet) {
                    if (canWriteSettings()) {
                        checkPermissionAndSetSound(1, itemId);
                    } else {
                        requestWriteSettingsPermission(1, itemId);
                    }
                }

                break;
            }
            case 2: {
                if (this.allowNotificationSet) {
                    if (canWriteSettings()) {
                        checkPermissionAndSetSound(2, itemId);
                    } else {
                        requestWriteSettingsPermission(2, itemId);
                    }
                }

                break;
            }
            case 3: {
                if (this.alarmEnabled) {
                    if (canWriteSettings()) {
                        checkPermissionAndSetSound(3, itemId);
                    } else {
                        requestWriteSettingsPermission(3, itemId);
                    }
                }

                break;
            }
            case 4: {
                if (this.shareEnabled) {
                    // Stays null when there is no playlist or no item at the row, so the toast
                    // replaces the share sheet.
                    Intent shareIntent = null;
                    if (this.playlist != null) {
                        AudioItem selectedItem = this.playlist.getItem(itemId);
                        if (selectedItem != null) {
                            String text = buildListeningText(selectedItem);
                            String shareText = text.length() == 0 ? getString(R.string.listening_to, ResourceHelper.getAppName(this, this.themeColor)) : text;
                            shareIntent = new Intent("android.intent.action.SEND");
                            shareIntent.setType("text/plain");
                            shareIntent.putExtra("android.intent.extra.TEXT", shareText);
                        } else {
                            Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                        }
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }

                    if (shareIntent != null) {
                        startActivity(shareIntent);
                    }
                }

                break;
            }
            case 6: {
                if (this.playlist != null) {
                    AudioItem selectedItem = this.playlist.getItem(itemId);
                    if (selectedItem != null) {
                        this.pendingAudioItem = selectedItem;
                        // Showing dialog 3 makes onPrepareDialog start the fetch for
                        // pendingAudioItem, so the field must be set first.
                        showDialog(3);
                    }
                }

                break;
            }
            // Download and play: a pending play intent with a fresh request code is attached.
            // Without a bound cache service, the same request goes to the service as a DOWNLOAD
            // intent with AUTOPLAY true and the pending intent as an extra.
            case 11: {
                if (this.playlist != null) {
                    AudioItem selectedItem = this.playlist.getItem(itemId);
                    // Only remote items that are not live streams are downloaded; any other row
                    // does nothing here.
                    if (selectedItem != null && selectedItem.isRemote() && !selectedItem.type.isLiveStream()) {
                        int requestCode = RequestCodes.next();
                        PendingIntent playIntent = createPlayPendingIntent(this, this.playlist, itemId, selectedItem.title, requestCode);
                        if (playIntent == null) {
                            Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                        } else {
                            if (this.audioCacheService != null) {
                                this.audioCacheService.enqueueDownload(selectedItem.uri, false, true, playIntent);
                            } else {
                                Intent intent = new Intent("com.LanmeRo.Best.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                                intent.putExtra("com.LanmeRo.Best.extra.FROM_URI", selectedItem.uri);
                                intent.putExtra("com.LanmeRo.Best.extra.AUTOPLAY", true);
                                intent.putExtra("com.LanmeRo.Best.extra.AUTOPLAY_INTENT", playIntent);
                                startService(intent);
                            }

                            getEventName();
                            getActivityTitleForAnalytics();
                        }
                    }
                }

                break;
            }
            // Download only: the same guards apply, and the intent path sends AUTOPLAY false with
            // no pending intent.
            case 12: {
                if (this.playlist != null) {
                    AudioItem selectedItem = this.playlist.getItem(itemId);
                    if (selectedItem != null && selectedItem.isRemote() && !selectedItem.type.isLiveStream()) {
                        if (this.audioCacheService != null) {
                            this.audioCacheService.startDownload(selectedItem.uri, false);
                        } else {
                            Intent intent = new Intent("com.LanmeRo.Best.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                            intent.putExtra("com.LanmeRo.Best.extra.FROM_URI", selectedItem.uri);
                            intent.putExtra("com.LanmeRo.Best.extra.AUTOPLAY", false);
                            startService(intent);
                        }
                    }
                }

                break;
            }
            case 13: {
                if (this.playlist != null && this.audioCacheService != null) {
                    AudioItem selectedItem = this.playlist.getItem(itemId);
                    if (selectedItem != null) {
                        this.audioCacheService.cancelDownload(selectedItem.uri);
                    }
                }

                break;
            }
            // Stream and play both go through playTrack, which resumes from any position saved in
            // the cache.
            case 14:
            case 15: {
                playTrack(itemId);
                getEventName();
                getActivityTitleForAnalytics();
                break;
            }
            // Pause and stop act only when this row is the service's current track in this same
            // playlist. Otherwise the selection is taken but does nothing.
            case 16: {
                if (this.audioService != null && this.playlist != null && this.playlist.isSameAs(this.audioService.getPlaylist()) && this.playlist.isCurrentIndex(itemId)) {
                    this.audioService.playerType = 2;
                    this.audioService.setActive(true);
                    startService(new Intent(this.audioService.getPauseAction(), null, this, this.audioService.getClass()));
                }

                break;
            }
            case 17: {
                if (this.audioService != null && this.playlist != null && this.playlist.isSameAs(this.audioService.getPlaylist()) && this.playlist.isCurrentIndex(itemId)) {
                    this.audioService.playerType = 2;
                    this.audioService.setActive(true);
                    startService(new Intent(this.audioService.getStopAction(), null, this, this.audioService.getClass()));
                }

                break;
            }
            // Rewind seeks the current track to 0 and also zeroes its saved position; for any
            // other row it only zeroes the saved position. The rows are redrawn only when
            // something changed. For example, with no cache service, a row that is not current
            // changes nothing.
            case 18: {
                if (this.audioService != null && this.playlist != null) {
                    boolean changed = false;
                    if (this.playlist.isSameAs(this.audioService.getPlaylist()) && this.playlist.isCurrentIndex(itemId)) {
                        this.audioService.playerType = 2;
                        this.audioService.setActive(true);
                        this.audioService.seekTo(0);
                        if (this.audioCacheService != null) {
                            this.audioCacheService.setProgress(this.playlist.getUri(itemId), 0);
                        }
                        changed = true;
                    } else if (this.audioCacheService != null) {
                        this.audioCacheService.setProgress(this.playlist.getUri(itemId), 0);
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
            // Delete goes through the bound service or, without one, a DELETE intent. The DELETED
            // broadcast then shows a toast when the uri belongs to this playlist.
            case 19: {
                if (this.playlist != null) {
                    AudioItem selectedItem = this.playlist.getItem(itemId);
                    if (selectedItem != null) {
                        if (this.audioCacheService != null) {
                            this.audioCacheService.deleteCache(selectedItem.uri);
                        } else {
                            Intent intent = new Intent("com.LanmeRo.Best.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
                            intent.putExtra("com.LanmeRo.Best.extra.FROM_URI", selectedItem.uri);
                            startService(intent);
                        }
                    }
                }

                break;
            }
            default: {
                return super.onContextItemSelected(menuItem);
            }
        }

        return true;
    }

    /**
     * Sets up the list, restores dialog and refresh state, reads the auto-play request and then
     * obtains the playlist. When the manager is idle, an expandable playlist is loaded from file
     * and arrives later by broadcast, while a fixed one is built here from resource arrays and
     * shown at once. When the manager is busy, the screen waits for its broadcast and shows
     * progress if an expansion is running.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        this.localBroadcastManager = LocalBroadcastManager.getInstance(this);
        setToolbarTitle(R.string.Podcast_1620301634_5e839d8947_activity_title);
        this.recyclerView = (RecyclerView) findViewById(R.id.recycler);
        this.recyclerView.setHasFixedSize(true);
        this.layoutManager = new LinearLayoutManager(this);
        this.recyclerView.setLayoutManager(this.layoutManager);
        if (this.themeColor == -1) {
            this.themeColor = ResourceHelper.getThemeColor(this);
        }

        boolean restoringTrackInfo;
        if (savedInstanceState != null) {
            // A pending fetch in the bundle also counts as restoring track info, so the reload
            // below uses a maximum age of 0.
            restoringTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            this.showingTrackInfo = restoringTrackInfo;
            this.lastBad7Html = savedInstanceState.getString("LastBad7Html");
            this.pendingAudioItem = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
            if (this.pendingAudioItem != null) {
                restoringTrackInfo = true;
            }

            this.trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            this.trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            this.trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            this.trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            this.trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            this.trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            this.trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
            this.statusText = savedInstanceState.getString("StatusText");
            // Reapplied so an error text shown before recreation appears again.
            if (this.statusText != null) {
                setStatusText(this.statusText);
            }

            // Restoring these keeps the refresh item and its progress as they were before
            // recreation.
            this.progressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            this.needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
            this.playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        } else {
            restoringTrackInfo = false;
        }

        Intent intent = getIntent();
        if (intent != null) {
            this.autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
            intent.getBooleanExtra("fromNotification", false);
        }

        this.autoPlayPending = false;
        // The load is skipped while the manager is busy, since its broadcast will deliver the
        // playlist anyway.
        if (!Podcast_1620301634_5e839d8947_PlaylistManager.isLoadingOrExpanding(this)) {
            this.playlistExpandable = Playlist.isExpandable(this, R.array.Podcast_1620301634_5e839d8947_track_types, R.array.Podcast_1620301634_5e839d8947_track_files);
            if (this.playlistExpandable) {
                this.needRefreshAction = true;
                loadPlaylist(!this.showingTrackInfo && !restoringTrackInfo ? 86400000L : 0L);
            } else {
                Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
                builder.key = "Podcast_1620301634_5e839d8947/podcast_playlist_1";
                Playlist.PlaylistBuilder resourceBuilder = builder.withResources(this, R.array.Podcast_1620301634_5e839d8947_track_files, R.array.Podcast_1620301634_5e839d8947_track_titles, R.array.Podcast_1620301634_5e839d8947_track_descriptions, R.array.Podcast_1620301634_5e839d8947_track_types);
                resourceBuilder.expandMode = Playlist.ExpandMode.MANUAL;
                resourceBuilder.shuffleMode = getShuffleMode();
                resourceBuilder.repeatMode = Playlist.RepeatMode.OFF;
                resourceBuilder.itemClassName = "com.LanmeRo.Best.Podcast_1620301634_5e839d8947_Episode";
                this.playlist = resourceBuilder.build();
                setupAdapter();
            }
        } else {
            // Only a fresh start works these values out; after recreation the restored values are
            // kept.
            if (savedInstanceState == null) {
                this.needRefreshAction = this.playlistExpandable = Playlist.isExpandable(this, R.array.Podcast_1620301634_5e839d8947_track_types, R.array.Podcast_1620301634_5e839d8947_track_files);
            }

            // Progress starts only for an expansion, not for a load.
            if (Podcast_1620301634_5e839d8947_PlaylistManager.isExpanding(this)) {
                startRefreshProgress();
            }
        }

        setVolumeControlStream(3);
        AdManager.loadBanner(this, (LinearLayout) findViewById(R.id.contentAdLayout));
        Display defaultDisplay = ((WindowManager) getSystemService("window")).getDefaultDisplay();
        if (defaultDisplay != null) {
            this.displayRotation = defaultDisplay.getRotation();
        }
    }

    // Dialog 2 shows the track details, dialog 3 the progress while they load
    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog;
        switch (id) {
            case 2: {
                // Kept in a field because onPrepareDialog and onSaveInstanceState read it. The
                // dialog is created once and reused until it is removed.
                this.trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
                dialog = new AlertDialog.Builder(this).setCancelable(true).setView(this.trackInfoView).setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public final void onClick(DialogInterface dialogInterface, int which) {
                        // OK and cancel both clear showingTrackInfo, so the saved state and
                        // onPrepareDialog stop treating the details as shown.
                        showingTrackInfo = false;
                    }
                }).setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialogInterface) {
                        showingTrackInfo = false;
                    }
                }).create();
                break;
            }
            case 3: {
                ProgressDialog progressDialog = new ProgressDialog(this);
                dialog = progressDialog;
                progressDialog.setMessage(getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                // Cancelling stops the running fetch and removes dialog 3, so the next request
                // builds it again. With no task running, only the dialog's own cancel happens.
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialogInterface) {
                        if (pendingTask != null) {
                            pendingTask.cancel(true);
                            pendingTask = null;
                            pendingAudioItem = null;
                            removeDialog(3);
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

    /**
     * Keeps share as an action item when allowShareMenu is set and removes it otherwise. The
     * refresh item is kept only when needRefreshAction is set, and a progress request made earlier
     * is replayed now that the item exists.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater menuInflater = getMenuInflater();
        menuInflater.inflate(R.menu.podcast_list_options_menu, menu);
        // Share is given the show-as-action value 2 and the share icon.
        if (this.allowShareMenu) {
            MenuItem shareItem = menu.findItem(R.id.share);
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

        // Without the refresh action the field is cleared, so startRefreshProgress defers instead
        // of expanding an item that no longer exists.
        if (this.needRefreshAction) {
            this.refreshMenuItem = menu.findItem(R.id.refresh);
            if (this.progressWhenReady) {
                startRefreshProgress();
            }
        } else {
            this.refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }

        return super.onCreateOptionsMenu(menuInflater, menu, true);
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        AdManager.loadBanner(this, (LinearLayout) findViewById(R.id.contentAdLayout));
    }

    /**
     * Cancels any running info fetch and drops the service reference. The binding itself was
     * already released in onStop.
     */
    @Override
    public void onDestroy() {
        if (this.pendingTask != null) {
            this.pendingTask.cancel(true);
            this.pendingTask = null;
        }

        this.pendingAudioItem = null;
        this.audioService = null;
        super.onDestroy();
    }

    /**
     * Items this screen handles return true; the rest fall through to the base class, including
     * the repeat items when there is no playlist.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem menuItem) {
        boolean handled;
        switch (menuItem.getItemId()) {
            // Opens the episode screen only when the service holds this same playlist and it has a
            // current index. In every other case a toast says there is no current track.
            case R.id.goto_current_track: {
                if (this.playlist != null && this.audioService != null) {
                    boolean samePlaylist = this.playlist.isSameAs(this.audioService.getPlaylist());
                    int currentIndex = this.playlist.getCurrentIndex();
                    if (samePlaylist && currentIndex != -1) {
                        Intent intent = new Intent(this, Podcast_1620301634_5e839d8947_Episode.class);
                        intent.addFlags(67108864);
                        intent.putExtra("TRACK_INDEX", currentIndex);
                        Podcast_1620301634_5e839d8947_PlaylistManager.setCurrentPlaylist(this.playlist);
                        startActivity(intent);
                        handled = true;
                        break;
                    }
                }
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                handled = true;
                break;
            }
            case R.id.preferences: {
                startActivity(new Intent(this, PodcastPreferences.class));
                handled = true;
                break;
            }
            // The list position is saved first, so the expanded list, set up when
            // PLAYLIST_EXPANDED arrives, scrolls back to it.
            case R.id.refresh: {
                saveListState();
                expandPlaylist();
                getEventName();
                getActivityTitleForAnalytics();
                handled = true;
                break;
            }
            case R.id.repeat_mode_all: {
                if (this.playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    handled = true;
                } else {
                    handled = false;
                }

                break;
            }
            case R.id.repeat_mode_off: {
                if (this.playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                    handled = true;
                } else {
                    handled = false;
                }

                break;
            }
            case R.id.repeat_mode_single: {
                if (this.playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    handled = true;
                } else {
                    handled = false;
                }

                break;
            }
            // Share prefers the service's now-playing text followed by its current item's uri.
            // Without a track in the service, it uses this playlist's current item, and with
            // nothing at all it shares the listening_to text with the app name.
            case R.id.share: {
                String text = "";
                if (this.audioService != null && this.audioService.hasTrack()) {
                    String nowPlaying = this.audioService.getNowPlayingText();
                    // A now-playing text equal to the no_track string is skipped, leaving only the
                    // uri.
                    if (nowPlaying != null && nowPlaying.length() > 0 && !nowPlaying.equals(getString(R.string.no_track))) {
                        text = getString(R.string.listening_to, nowPlaying);
                    }

                    AudioItem currentItem = this.audioService.getCurrentItem();
                    if (currentItem != null) {
                        if (text.length() > 0) {
                            text = text + " ";
                        }

                        text = text + currentItem.uri;
                    }
                } else if (this.playlist != null && this.playlist.getCurrentIndex() != -1) {
                    text = buildListeningText(this.playlist.getCurrentItem());
                }

                String shareText = text.length() == 0 ? getString(R.string.listening_to, ResourceHelper.getAppName(this, this.themeColor)) : text;
                Intent shareIntent = new Intent("android.intent.action.SEND");
                shareIntent.setType("text/plain");
                shareIntent.putExtra("android.intent.extra.TEXT", shareText);
                startActivity(shareIntent);
                handled = true;
                break;
            }
            case R.id.shuffle_mode_off: {
                Playlist.ShuffleMode shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
                handled = false;
                break;
            }
            case R.id.shuffle_mode_on: {
                Playlist.ShuffleMode shuffleMode = Playlist.ShuffleMode.SHUFFLE;
                handled = false;
                break;
            }
            case R.id.stop: {
                if (this.audioService != null) {
                    startService(new Intent(this.audioService.getStopAction(), null, this, this.audioService.getClass()));
                }

                handled = true;
                break;
            }
            default: {
                handled = false;
                break;
            }
        }

        return handled || super.onOptionsItemSelected(menuItem);
    }

    /**
     * Saves the list position and playback state every time the screen leaves the foreground.
     */
    @Override
    public void onPause() {
        super.onPause();
        saveListState();
        this.retainingInstance = false;
    }

    /**
     * Runs on every showDialog. For dialog 2 it copies the stored details into the view. For
     * dialog 3 it starts the fetch for pendingAudioItem: a stream info task for live streams, an
     * asset task for bundled files, and a remote task otherwise. Each task's callback or error
     * handling ends the fetch.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        if (id == 2) {
            if (this.showingTrackInfo && this.trackInfoView != null) {
                TextView titleText = (TextView) this.trackInfoView.findViewById(R.id.title_text);
                if (titleText != null) {
                    // A missing title shows the track_has_no_title string instead of an empty
                    // line.
                    titleText.setText(this.trackInfoTitle != null && this.trackInfoTitle.length() > 0 ? this.trackInfoTitle : getString(R.string.track_has_no_title));
                }

                View artistHeading = this.trackInfoView.findViewById(R.id.artist_heading);
                View artistLine = this.trackInfoView.findViewById(R.id.artist_line);
                TextView artistText = (TextView) this.trackInfoView.findViewById(R.id.artist_text);
                // Artist, album, year, shoutcast and description follow one pattern: heading,
                // divider and text are shown together for a non-empty value and all hidden
                // otherwise.
                if (this.trackInfoArtist != null && this.trackInfoArtist.length() > 0) {
                    if (artistHeading != null) {
                        artistHeading.setVisibility(View.VISIBLE);
                    }

                    if (artistLine != null) {
                        artistLine.setVisibility(View.VISIBLE);
                    }

                    if (artistText != null) {
                        artistText.setText(this.trackInfoArtist);
                        artistText.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (artistHeading != null) {
                        artistHeading.setVisibility(View.GONE);
                    }

                    if (artistLine != null) {
                        artistLine.setVisibility(View.GONE);
                    }

                    if (artistText != null) {
                        artistText.setVisibility(View.GONE);
                    }
                }

                View albumHeading = this.trackInfoView.findViewById(R.id.album_heading);
                View albumLine = this.trackInfoView.findViewById(R.id.album_line);
                TextView albumText = (TextView) this.trackInfoView.findViewById(R.id.album_text);
                if (this.trackInfoAlbum != null && this.trackInfoAlbum.length() > 0) {
                    if (albumHeading != null) {
                        albumHeading.setVisibility(View.VISIBLE);
                    }

                    if (albumLine != null) {
                        albumLine.setVisibility(View.VISIBLE);
                    }

                    if (albumText != null) {
                        albumText.setText(this.trackInfoAlbum);
                        albumText.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (albumHeading != null) {
                        albumHeading.setVisibility(View.GONE);
                    }

                    if (albumLine != null) {
                        albumLine.setVisibility(View.GONE);
                    }

                    if (albumText != null) {
                        albumText.setVisibility(View.GONE);
                    }
                }

                View yearHeading = this.trackInfoView.findViewById(R.id.year_heading);
                View yearLine = this.trackInfoView.findViewById(R.id.year_line);
                TextView yearText = (TextView) this.trackInfoView.findViewById(R.id.year_text);
                if (this.trackInfoYear != null && this.trackInfoYear.length() > 0) {
                    if (yearHeading != null) {
                        yearHeading.setVisibility(View.VISIBLE);
                    }

                    if (yearLine != null) {
                        yearLine.setVisibility(View.VISIBLE);
                    }

                    if (yearText != null) {
                        yearText.setText(this.trackInfoYear);
                        yearText.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (yearHeading != null) {
                        yearHeading.setVisibility(View.GONE);
                    }

                    if (yearLine != null) {
                        yearLine.setVisibility(View.GONE);
                    }

                    if (yearText != null) {
                        yearText.setVisibility(View.GONE);
                    }
                }

                View shoutcastHeading = this.trackInfoView.findViewById(R.id.shoutcast_heading);
                View shoutcastLine = this.trackInfoView.findViewById(R.id.shoutcast_line);
                TextView shoutcastText = (TextView) this.trackInfoView.findViewById(R.id.shoutcast_text);
                if (this.trackInfoShoutcast != null && this.trackInfoShoutcast.length() > 0) {
                    if (shoutcastHeading != null) {
                        shoutcastHeading.setVisibility(View.VISIBLE);
                    }

                    if (shoutcastLine != null) {
                        shoutcastLine.setVisibility(View.VISIBLE);
                    }

                    if (shoutcastText != null) {
                        shoutcastText.setText(this.trackInfoShoutcast);
                        shoutcastText.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (shoutcastHeading != null) {
                        shoutcastHeading.setVisibility(View.GONE);
                    }

                    if (shoutcastLine != null) {
                        shoutcastLine.setVisibility(View.GONE);
                    }

                    if (shoutcastText != null) {
                        shoutcastText.setVisibility(View.GONE);
                    }
                }

                View descriptionHeading = this.trackInfoView.findViewById(R.id.description_heading);
                View descriptionLine = this.trackInfoView.findViewById(R.id.description_line);
                TextView descriptionText = (TextView) this.trackInfoView.findViewById(R.id.description_text);
                if (this.trackInfoDescription != null && this.trackInfoDescription.length() > 0) {
                    if (descriptionHeading != null) {
                        descriptionHeading.setVisibility(View.VISIBLE);
                    }

                    if (descriptionLine != null) {
                        descriptionLine.setVisibility(View.VISIBLE);
                    }

                    if (descriptionText != null) {
                        descriptionText.setText(this.trackInfoDescription);
                        descriptionText.setVisibility(View.VISIBLE);
                        // The scroll is posted to the scroll view's queue, so it runs after the
                        // current pass once the new text is set.
                        final ScrollView scrollView = (ScrollView) this.trackInfoView.findViewById(R.id.scrollview);
                        if (scrollView != null) {
                            scrollView.post(new Runnable() {
                                @Override
                                public final void run() {
                                    scrollView.scrollTo(0, trackInfoScrollY);
                                }
                            });
                        }
                    }
                } else {
                    if (descriptionHeading != null) {
                        descriptionHeading.setVisibility(View.GONE);
                    }

                    if (descriptionLine != null) {
                        descriptionLine.setVisibility(View.GONE);
                    }

                    if (descriptionText != null) {
                        descriptionText.setVisibility(View.GONE);
                    }
                }
            }
        } else if (id == 3) {
            // The pending item is read once into a final local, so the callbacks below use the
            // same item even if the field changes later.
            final AudioItem item = this.pendingAudioItem;
            if (item != null) {
                if (item.type.isLiveStream()) {
                    // A live stream whose uri equals lastBad7Html is not queried again. The dialog
                    // opens with StationInfo.empty(), which fillTrackInfo treats as having no
                    // station data.
                    if (isNewHtml(item.uri)) {
                        this.pendingAudioItem = item;
                        StreamInfoTask.DownloadListener streamCallbacks = new StreamInfoTask.DownloadListener() {
                            @Override
                            public void onStationInfo(StationInfo info) {
                                showTrackInfo(item, info);
                            }

                            @Override
                            public void onError(String url, int code) {
                                // Codes -3 and -1: the stream has no usable status page.
                                if (code == -3 || code == -1) {
                                    lastBad7Html = url;
                                }
                            }
                        };
                        StreamInfoTask streamTask = new StreamInfoTask(streamCallbacks);
                        this.pendingTask = streamTask;
                        streamTask.execute(new String[]{item.uri});
                        return;
                    }
                    showTrackInfo(item, StationInfo.empty());
                    return;
                }
                this.pendingAudioItem = item;
                TrackInfoCallback fileCallbacks = new TrackInfoCallback() {
                    @Override
                    public void onTrackInfo(TrackInfo info) {
                        // A file's tags: its artist, album and year (blank when unread), no
                        // station lines.
                        pendingTask = null;
                        pendingAudioItem = null;
                        removeDialog(3);
                        trackInfoTitle = item.title;
                        trackInfoArtist = info != null ? info.artist : "";
                        trackInfoAlbum = info != null ? info.album : "";
                        trackInfoYear = info != null ? info.year : "";
                        trackInfoShoutcast = "";
                        trackInfoDescription = item.description;
                        trackInfoScrollY = 0;
                        showingTrackInfo = true;
                        showDialog(2);
                    }
                };
                // Asset items are read through a descriptor from the app assets. The path is the
                // playlist folder plus the uri when a folder is set; for example, folder "a" and
                // uri "b.mp3" give "a/b.mp3".
                if (item.isAsset()) {
                    AssetInfoTask assetTask = new AssetInfoTask(fileCallbacks);
                    this.pendingTask = assetTask;
                    try {
                        String uri = item.uri;
                        String audioFolder = this.playlist != null ? this.playlist.folder : null;
                        String assetPath = audioFolder != null && !"".equals(audioFolder) ? audioFolder + "/" + uri : uri;
                        assetTask.execute(new AssetFileDescriptor[]{getAssets().openFd(assetPath)});
                        return;
                    } catch (IOException e) {
                        // An asset that cannot be opened ends the fetch and posts a toast naming
                        // the uri.
                        e.printStackTrace();
                        this.pendingTask = null;
                        this.pendingAudioItem = null;
                        if (this.handler != null) {
                            this.handler.post(new Runnable() {
                                @Override
                                public void run() {
                                    Toast.makeText(Podcast_1620301634_5e839d8947.this, getString(R.string.could_not_get_track_metadata, item.uri), Toast.LENGTH_LONG).show();
                                }
                            });
                        }
                        return;
                    }
                }
                // Any other item is queried by its uri with the remote task.
                RemoteInfoTask remoteTask = new RemoteInfoTask(fileCallbacks);
                this.pendingTask = remoteTask;
                remoteTask.execute(new String[]{item.uri});
                return;
            }
            // Without a pending item there is nothing to fetch, so only a toast is shown.
            if (this.handler != null) {
                this.handler.post(new Runnable() {
                    @Override
                    public void run() {
                        Toast.makeText(Podcast_1620301634_5e839d8947.this, R.string.error_no_track_selected, Toast.LENGTH_LONG).show();
                    }
                });
            }
        }
    }

    /**
     * Shows the go-to-current item only under the same test that onOptionsItemSelected applies, so
     * the item is visible exactly when it can open a track.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        MenuItem gotoItem = menu.findItem(R.id.goto_current_track);
        if (gotoItem != null) {
            boolean visible = false;
            if (this.playlist != null && this.audioService != null) {
                boolean samePlaylist = this.playlist.isSameAs(this.audioService.getPlaylist());
                int currentIndex = this.playlist.getCurrentIndex();
                if (samePlaylist && currentIndex != -1) {
                    visible = true;
                }
            }
            gotoItem.setVisible(visible);
        }

        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * Finishes a waiting sound request when the first grant result is 0, mapping codes 1, 2 and 3
     * to types 1, 2 and 4. An empty result array, for example after the prompt is interrupted,
     * sets nothing. Other codes go to the base class.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        switch (requestCode) {
            case 1: {
                if (grantResults.length > 0 && grantResults[0] == 0) {
                    setAsSound(this.pendingItemIndex, 1);
                }
                break;
            }
            case 2: {
                if (grantResults.length > 0 && grantResults[0] == 0) {
                    setAsSound(this.pendingItemIndex, 2);
                }
                break;
            }
            case 3: {
                if (grantResults.length > 0 && grantResults[0] == 0) {
                    setAsSound(this.pendingItemIndex, 4);
                }
                break;
            }
            default: {
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
            }
        }

        // The pending fields are cleared in every case, including codes this screen did not issue.
        this.pendingRequestCode = -1;
        this.pendingItemIndex = -1;
    }

    /**
     * For an expandable playlist, returning to the screen continues from the manager's last
     * status. EXPANDED starts a new expansion, and SAVED reloads the file with a maximum age of
     * 86400000. Any other status does nothing.
     */
    @Override
    protected void onRestart() {
        super.onRestart();
        if (this.playlistExpandable) {
            AdManager.refresh();
            PlaylistStatus status = Podcast_1620301634_5e839d8947_PlaylistManager.readStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
                return;
            }
            if (status == PlaylistStatus.SAVED) {
                loadPlaylist(86400000L);
            }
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
        this.retainingInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    /**
     * Saves the dialog and refresh state that onCreate reads back. The scroll position is taken
     * from the live view only while dialog 2 is showing; otherwise nothing is saved for it and
     * onCreate falls back to 0.
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        if (this.pendingAudioItem != null) {
            outState.putParcelable("GettingTrackInfo", this.pendingAudioItem);
        }

        outState.putString("LastBad7Html", this.lastBad7Html);
        outState.putBoolean("ShowingTrackInfo", this.showingTrackInfo);
        // Reading from the view here keeps the saved value in step with what the user scrolled to.
        if (this.showingTrackInfo && this.trackInfoView != null) {
            View scrollView = this.trackInfoView.findViewById(R.id.scrollview);
            if (scrollView != null) {
                this.trackInfoScrollY = scrollView.getScrollY();
                outState.putInt("TrackInfoScrollY", this.trackInfoScrollY);
            }
        }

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

    /**
     * Binds the audio service with a START intent, then starts and binds the cache service; each
     * step is skipped while a bind is already bound or pending. Then it registers the four local
     * receivers, each only if not already registered. onStop undoes all of this.
     */
    @Override
    public void onStart() {
        super.onStart();
        this.playbackMode = PodcastPreferences.getPlayerType(this);
        // serviceBinding is set before bindService, so a second onStart before the connection
        // fires does not bind again.
        if (!this.serviceBound && !this.serviceBinding) {
            this.serviceBinding = true;
            Intent intent = new Intent("com.LanmeRo.Best.audio.action.START", null, this, AudioService.class);
            intent.putExtra("com.LanmeRo.Best.extra.PLAYER_TYPE", 2);
            bindService(intent, this.audioConnection, 1);
        }

        if (!this.cacheServiceBound && !this.cacheServiceBinding) {
            this.cacheServiceBinding = true;
            Intent intent = new Intent("com.LanmeRo.Best.AudioCache.action.START", null, getApplicationContext(), AudioCacheService.class);
            // The cache service is started as well as bound, so it keeps running after this screen
            // unbinds.
            startService(intent);
            bindService(intent, this.cacheConnection, 65);
        } else if (this.cacheServiceBound && this.audioCacheService != null) {
            this.audioCacheService.setCurrentFile("audio_cache.dat");
            this.audioCacheService.preload("Podcast_1620301634_5e839d8947_cache.dat");
        }

        // Each receiver is created and registered only when its field is null; onStop sets the
        // fields back to null.
        if (this.cacheReceiver == null) {
            IntentFilter filter = new IntentFilter("com.LanmeRo.Best.AudioCache.broadcast.DOWNLOADED");
            filter.addAction("com.LanmeRo.Best.AudioCache.broadcast.STATUS_CHANGE");
            filter.addAction("com.LanmeRo.Best.AudioCache.broadcast.ALREADY_IN_CACHE");
            filter.addAction("com.LanmeRo.Best.AudioCache.broadcast.DELETED");
            filter.addAction("com.LanmeRo.Best.AudioCache.broadcast.LOADED");
            filter.addAction("com.LanmeRo.Best.AudioCache.broadcast.CANCELLED");
            filter.addAction("com.LanmeRo.Best.AudioCache.broadcast.ERROR");
            filter.addCategory("android.intent.category.DEFAULT");
            this.cacheReceiver = new AudioCacheServiceReceiver();
            if (this.cacheReceiver != null) {
                this.localBroadcastManager.registerReceiver(this.cacheReceiver, filter);
            }
        }

        if (this.audioServiceReceiver == null) {
            IntentFilter filter = new IntentFilter("com.LanmeRo.Best.broadcast.STATE_CHANGED");
            filter.addAction("com.LanmeRo.Best.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.LanmeRo.Best.broadcast.POSITION_CHANGED");
            filter.addAction("com.LanmeRo.Best.broadcast.TRACK_CHANGED");
            filter.addAction("com.LanmeRo.Best.broadcast.ERROR");
            filter.addCategory("android.intent.category.DEFAULT");
            this.audioServiceReceiver = new AudioServiceReceiver();
            if (this.audioServiceReceiver != null) {
                this.localBroadcastManager.registerReceiver(this.audioServiceReceiver, filter);
            }
        }

        if (this.ringtoneReceiver == null) {
            IntentFilter filter = new IntentFilter("com.LanmeRo.Best.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.LanmeRo.Best.SetRingtoneService.ERROR");
            filter.addCategory("android.intent.category.DEFAULT");
            this.ringtoneReceiver = new SetRingtoneReceiver();
            if (this.ringtoneReceiver != null) {
                this.localBroadcastManager.registerReceiver(this.ringtoneReceiver, filter);
            }
        }

        if (this.playlistReceiver == null) {
            IntentFilter filter = new IntentFilter("com.LanmeRo.Best.Podcast_1620301634_5e839d8947.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.LanmeRo.Best.Podcast_1620301634_5e839d8947.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.LanmeRo.Best.Podcast_1620301634_5e839d8947.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.LanmeRo.Best.Podcast_1620301634_5e839d8947.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.LanmeRo.Best.Podcast_1620301634_5e839d8947.PlaylistManager.broadcast.ERROR");
            filter.addCategory("android.intent.category.DEFAULT");
            this.playlistReceiver = new PlaylistManagerReceiver();
            if (this.playlistReceiver != null) {
                this.localBroadcastManager.registerReceiver(this.playlistReceiver, filter);
            }
        }
    }

    /**
     * Saves an expandable playlist unless the manager is already saving or expanding. It cancels
     * the sync, unbinds both services, detaches the cache from the adapter, asks the cache service
     * to save, unregisters every receiver and stops the refresh progress.
     */
    @Override
    public void onStop() {
        super.onStop();
        // A save is skipped while the manager is saving or expanding, so it does not compete with
        // the manager's own write.
        if (this.playlistExpandable && !Podcast_1620301634_5e839d8947_PlaylistManager.isSavingOrExpanding(this)) {
            requestPlaylistSave();
        }

        if (this.cacheSyncTask != null) {
            this.cacheSyncTask.cancel(true);
            this.cacheSyncTask = null;
        }

        if (this.serviceBound || this.serviceBinding) {
            unbindService(this.audioConnection);
            this.serviceBound = false;
            this.serviceBinding = false;
        }

        // The adapter drops the cache before the service is unbound, so the rows stop reading it.
        EpisodeListAdapter adapter = (EpisodeListAdapter) this.recyclerView.getAdapter();
        if (adapter != null) {
            adapter.setCache((CacheSnapshot) null);
        }

        // Called before the field is cleared, so it receives the bound service, or null when none
        // was bound.
        AudioCacheService.requestSave(this, this.audioCacheService);
        if (this.cacheServiceBound || this.cacheServiceBinding) {
            unbindService(this.cacheConnection);
            this.cacheServiceBound = false;
            this.cacheServiceBinding = false;
            this.audioCacheService = null;
        }

        if (this.cacheReceiver != null) {
            this.localBroadcastManager.unregisterReceiver(this.cacheReceiver);
            this.cacheReceiver = null;
        }

        if (this.audioServiceReceiver != null) {
            this.localBroadcastManager.unregisterReceiver(this.audioServiceReceiver);
            this.audioServiceReceiver = null;
        }

        if (this.ringtoneReceiver != null) {
            this.localBroadcastManager.unregisterReceiver(this.ringtoneReceiver);
            this.ringtoneReceiver = null;
        }

        if (this.playlistReceiver != null) {
            this.localBroadcastManager.unregisterReceiver(this.playlistReceiver);
            this.playlistReceiver = null;
        }

        // Views are forgotten so they are looked up again after a restart.
        this.titleView = null;
        this.seekBar = null;
        stopRefreshProgress();
    }

    @Override
    protected void onToolbarSwatchReady(int color, int titleColor) {
        // -1 is treated as no colour, and the previous toolbarColor is kept.
        if (color != -1) {
            this.toolbarColor = color;
        }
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
     * Reacts to the manager service. On LOADED or EXPANDED it takes the manager's current playlist
     * with repeat mode OFF and the current shuffle mode, syncs it with the service and refreshes
     * the list. NOT_LOADED starts an expansion, and an ERROR with status ERROR_EXPANDING ends the
     * refresh progress.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            boolean updateService = true;
            if ("com.LanmeRo.Best.Podcast_1620301634_5e839d8947.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // The service is updated only when it has no playlist or holds the same one as the
                // old field. The test runs before the field is replaced, so a service playing
                // another podcast keeps its playlist.
                if (audioService == null || audioService.getPlaylist() != null && !audioService.getPlaylist().isSameAs(playlist)) {
                    updateService = false;
                }
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                Playlist loadedPlaylist = Podcast_1620301634_5e839d8947_PlaylistManager.getCurrentPlaylist();
                if (loadedPlaylist != null) {
                    playlist = loadedPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    syncServicePlaylist(playlist);
                    setupAdapter();
                    // The loaded playlist is written back through the manager, right after the
                    // list is set up.
                    requestPlaylistSave();
                    if (updateService) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 2;
                    }
                    supportInvalidateOptionsMenu();
                }
                return;
            }
            if ("com.LanmeRo.Best.Podcast_1620301634_5e839d8947.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                expandPlaylist();
                return;
            }
            if ("com.LanmeRo.Best.Podcast_1620301634_5e839d8947.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                // The same rule as for a load applies: a service on another playlist is not
                // updated.
                if (audioService == null || audioService.getPlaylist() != null && !audioService.getPlaylist().isSameAs(playlist)) {
                    updateService = false;
                }
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                Playlist expandedPlaylist = Podcast_1620301634_5e839d8947_PlaylistManager.getCurrentPlaylist();
                if (expandedPlaylist != null) {
                    playlist = expandedPlaylist;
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
                // Progress stops even when the manager returned no playlist.
                stopRefreshProgress();
                return;
            }
            if (!"com.LanmeRo.Best.Podcast_1620301634_5e839d8947.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)
                    && "com.LanmeRo.Best.Podcast_1620301634_5e839d8947.PlaylistManager.broadcast.ERROR".equals(action)) {
                // The status name must match a PlaylistStatus constant, because valueOf throws for
                // any other name.
                String statusName = intent.getStringExtra("com.LanmeRo.Best.PlaylistManager.extra.STATUS");
                if (statusName != null) {
                    PlaylistStatus status = PlaylistStatus.valueOf(statusName);
                    switch (status) {
                        case ERROR_EXPANDING:
                            stopRefreshProgress();
                            break;
                        default:
                            break;
                    }
                }
            }
        }
    }

    /**
     * STATUS_CHANGE redraws the rows. DELETED shows a toast when the uri belongs to this playlist.
     * LOADED for one of this screen's two cache files restarts the sync and redraws. ERROR shows
     * its message as a toast when the message is non-empty.
     */
    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.LanmeRo.Best.AudioCache.broadcast.STATUS_CHANGE".equals(action)) {
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
                return;
            }
            // DOWNLOADED and ALREADY_IN_CACHE skip this block and go to the uri lookup at the end.
            if (!"com.LanmeRo.Best.AudioCache.broadcast.DOWNLOADED".equals(action)
                    && !"com.LanmeRo.Best.AudioCache.broadcast.ALREADY_IN_CACHE".equals(action)) {
                if ("com.LanmeRo.Best.AudioCache.broadcast.DELETED".equals(action)) {
                    String uri = intent.getStringExtra("com.LanmeRo.Best.extra.FROM_URI");
                    if (uri != null && uri.length() > 0 && playlist != null && playlist.indexOfUri(uri) != -1) {
                        Toast.makeText(Podcast_1620301634_5e839d8947.this, R.string.downloaded_file_deleted, Toast.LENGTH_LONG).show();
                    }
                    return;
                }
                if ("com.LanmeRo.Best.AudioCache.broadcast.LOADED".equals(action)) {
                    String fileName = intent.getStringExtra("com.LanmeRo.Best.extra.FILENAME");
                    // Only this screen's two cache files count; a LOADED broadcast for any other
                    // file is ignored.
                    if (fileName != null && (fileName.equals("audio_cache.dat") || fileName.equals("Podcast_1620301634_5e839d8947_cache.dat"))) {
                        startCacheSync();
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    }
                    return;
                }
                if (!"com.LanmeRo.Best.AudioCache.broadcast.CANCELLED".equals(action)
                        && "com.LanmeRo.Best.AudioCache.broadcast.ERROR".equals(action)) {
                    String errorMessage = intent.getStringExtra("com.LanmeRo.Best.extra.ERROR_MESSAGE");
                    if (errorMessage != null && errorMessage.length() > 0) {
                        Toast.makeText(Podcast_1620301634_5e839d8947.this, errorMessage, Toast.LENGTH_LONG).show();
                    }
                }
                return;
            }
            // Finished downloads look the uri up in the playlist, and nothing else is updated
            // here.
            String uri = intent.getStringExtra("com.LanmeRo.Best.extra.FROM_URI");
            if (uri != null && uri.length() > 0 && playlist != null) {
                playlist.indexOfUri(uri);
            }
        }
    }

    /**
     * Ignores every broadcast unless the service is playing this playlist. STATE_CHANGED redraws
     * the rows, POSITION_CHANGED moves the seek bar and time label when a seek bar exists, and
     * ERROR shows its message as status text.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            // A broadcast about another playlist's playback never touches this list.
            if (!isPlayingThisPlaylist()) {
                return;
            }
            if ("com.LanmeRo.Best.broadcast.STATE_CHANGED".equals(action)) {
                intent.getStringExtra("com.LanmeRo.Best.extra.STATE");
                intent.getIntExtra("com.LanmeRo.Best.extra.PLAYER_TYPE", 0);
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
                return;
            }
            if ("com.LanmeRo.Best.broadcast.POSITION_CHANGED".equals(action)) {
                if (seekBar != null) {
                    // A missing position extra is read as 0.
                    int position = intent.getIntExtra("com.LanmeRo.Best.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(position);
                    setCurrentTimeText(formatTime(position));
                }
                return;
            }
            if ("com.LanmeRo.Best.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                return;
            }
            if (!"com.LanmeRo.Best.broadcast.TRACK_CHANGED".equals(action)
                    && "com.LanmeRo.Best.broadcast.ERROR".equals(action)) {
                // A null message leaves the status text as it was.
                String errorMessage = intent.getStringExtra("com.LanmeRo.Best.extra.ERROR_MESSAGE");
                if (errorMessage != null) {
                    setStatusText(errorMessage);
                }
            }
        }
    }

    // Brings the cache states of the playlist's items in line with the files and the player
    final class CacheSyncTask extends AsyncTask {
        public CacheSyncTask() {
        }

        /**
         * Runs off the UI thread and returns whether any cache state changed. For each cached
         * item, a retained item loses retention when storage or its file is missing, and an
         * unretained downloaded item becomes retained if its file exists or NONE otherwise. With a
         * bound player it also starts queued downloads when allowed, stops items no longer
         * current, and sets the current item to match the player.
         */
        @Override
        protected final Object doInBackground(Object[] params) {
            boolean changed = false;
            // A local copy of the service, since onStop may clear the field while this runs.
            AudioCacheService audioCacheService = Podcast_1620301634_5e839d8947.this.audioCacheService;
            if (playlist != null && audioCacheService != null) {
                boolean storageAvailable = StorageUtils.isExternalStorageAvailable();
                boolean downloadAllowed = StorageUtils.canDownload();
                if (audioService != null) {
                    boolean playingThisPlaylist = playlist.isSameAs(audioService.getPlaylist());
                    // When another playlist is playing, each row is compared with
                    // AudioItem.empty() instead of the service's item.
                    AudioItem currentItem = playingThisPlaylist ? audioService.getCurrentItem() : AudioItem.empty();
                    int count = playlist.size();
                    changed = false;
                    // isCancelled is checked before each item, so the cancel in onStop ends the
                    // loop between items.
                    for (int index = 0; index < count && !isCancelled(); index++) {
                        AudioItem item = playlist.getItem(index);
                        if (item != null) {
                            String uri = item.uri;
                            boolean isCurrentItem = item.isSameAs(currentItem);
                            if (audioCacheService.isCached(uri)) {
                                CacheItem cacheItem = audioCacheService.getCacheItem(uri);
                                if (cacheItem.retained) {
                                    // For example, a retained item whose file is present on
                                    // available storage stays unchanged; if its file is missing,
                                    // retention is dropped and changed becomes true.
                                    if (!(storageAvailable && isCachedFilePresent(cacheItem.fileName))) {
                                        audioCacheService.setRetained(uri, false);
                                        changed = true;
                                    }
                                } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                    // changed is set either way, since the item always moves to
                                    // retained or to NONE.
                                    if (storageAvailable && isCachedFilePresent(cacheItem.fileName)) {
                                        audioCacheService.setRetained(uri, true);
                                    } else {
                                        audioCacheService.setStatus(uri, CacheItem.CacheState.NONE);
                                    }
                                    changed = true;
                                }
                                CacheItem.CacheState state = cacheItem.state;
                                // Queued remote items that are not live streams start downloading
                                // when StorageUtils.canDownload allows it.
                                if (downloadAllowed && state == CacheItem.CacheState.QUEUED) {
                                    if (item.isRemote() && !item.type.isLiveStream()) {
                                        audioCacheService.startDownload(item.uri, false);
                                    }
                                } else if ((state == CacheItem.CacheState.PLAYING || state == CacheItem.CacheState.STREAMING) && (!playingThisPlaylist || !isCurrentItem)) {
                                    // A row that shows playing or streaming but is no longer the
                                    // service's current item is marked STOPPED.
                                    audioCacheService.setStatus(uri, CacheItem.CacheState.STOPPED);
                                    changed = true;
                                }
                            }
                            // The current row is set on every pass while playing or paused, which
                            // also marks the list for a redraw. A stopped player leaves it as it
                            // is.
                            if (playingThisPlaylist && isCurrentItem) {
                                CacheItem.CacheState newState;
                                if (audioService.isPlaying()) {
                                    if (audioService.isStreaming()) {
                                        newState = CacheItem.CacheState.STREAMING;
                                    } else {
                                        newState = CacheItem.CacheState.PLAYING;
                                    }
                                } else {
                                    if (!audioService.isPaused()) {
                                        continue;
                                    }
                                    newState = CacheItem.CacheState.PAUSED;
                                }
                                audioCacheService.setStatus(uri, newState);
                                changed = true;
                            }
                        }
                    }
                } else {
                    // Without a bound player only the file checks run, and playback states stay as
                    // they are.
                    int count = playlist.size();
                    changed = false;
                    for (int index = 0; index < count && !isCancelled(); index++) {
                        AudioItem item = playlist.getItem(index);
                        if (item != null) {
                            String uri = item.uri;
                            if (audioCacheService.isCached(uri)) {
                                CacheItem cacheItem = audioCacheService.getCacheItem(uri);
                                if (cacheItem.retained) {
                                    if (storageAvailable && isCachedFilePresent(cacheItem.fileName)) {
                                        continue;
                                    }
                                    audioCacheService.setRetained(uri, false);
                                } else {
                                    if (cacheItem.state != CacheItem.CacheState.DOWNLOADED) {
                                        continue;
                                    }
                                    if (storageAvailable && isCachedFilePresent(cacheItem.fileName)) {
                                        audioCacheService.setRetained(uri, true);
                                    } else {
                                        audioCacheService.setStatus(uri, CacheItem.CacheState.NONE);
                                    }
                                }
                                changed = true;
                            }
                        }
                    }
                }
            } else if (playlist != null) {
                AudioCacheService service = audioCacheService;
            }
            return changed;
        }

        @Override
        protected final void onCancelled() {
        }

        /**
         * Redraws the list only when the task was not cancelled and something changed. It runs on
         * the UI thread, so touching the adapter here is allowed.
         */
        @Override
        protected final void onPostExecute(Object result) {
            Boolean changed = (Boolean) result;
            if (!isCancelled() && changed && recyclerView != null) {
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }

    static {
        // Download entries in the context menu are enabled for every instance.
        downloadMenuEnabled = true;
        navigationHelper = new AndromoActivity.ActivityHelper();
    }
}

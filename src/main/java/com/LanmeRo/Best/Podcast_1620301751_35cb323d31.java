/*
 * Shows a podcast's episode list and controls playback of it through a bound AudioService, with
 * downloads handled by a bound AudioCacheService. The playlist field is the state shared by all
 * parts: onCreate builds it from resources or asks the playlist manager service to load it, and
 * broadcasts from that manager replace it later. onStart binds both services and registers four
 * local broadcast receivers; onStop saves, cancels and unbinds in reverse. Clicks, option items
 * and context-menu items become intents sent to the services. A background CacheSyncTask
 * reconciles each track's cache record with the files on storage and with what the player is
 * doing.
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
import java.lang.ref.WeakReference;
import java.util.Date;

public class Podcast_1620301751_35cb323d31 extends AndromoActivity implements View.OnClickListener, EpisodeListAdapter.TrackClickListener, EpisodeListAdapter.ContextMenuListener {
    /**
     * Theme colour used for the app-name fallback in share text; -1 means not yet looked up, and
     * onCreate resolves it once.
     */
    int themeColor = -1;
    /**
     * Static switch that lets populateContextMenu offer the "download" and "download and play"
     * entries for remote tracks that are not cached.
     */
    private static boolean cacheMenuEnabled = true;
    /**
     * Sound-setting request waiting on a permission answer (1 ringtone, 2 notification, 3 alarm),
     * or -1 when none; every outcome of the permission flow resets it together with
     * pendingTrackIndex.
     */
    private int pendingRequestCode = -1;
    /**
     * Track index paired with pendingRequestCode, read back once permission arrives in
     * onRequestPermissionsResult or onActivityResult; -1 when nothing is pending.
     */
    private int pendingTrackIndex = -1;
    /**
     * Overwritten from PodcastPreferences at each onStart, so the initial STREAM value only lasts
     * until the first start.
     */
    private PlayerType playerMode = PlayerType.STREAM;
    private Toast toast = null;
    private int unsetMarkerA = -536870913;
    private int unsetMarkerB = -536870913;
    /**
     * True once audioServiceConnection has connected; onStop and onServiceDisconnected set it back
     * to false.
     */
    private boolean audioServiceBound = false;
    /**
     * Set when bindService is called and cleared in onStop; with audioServiceBound it stops
     * onStart from binding twice and tells onStop that unbindService is needed.
     */
    private boolean audioServiceBindRequested = false;
    private AudioService audioService;
    /**
     * Same pair as the audio service flags, for the cache service binding.
     */
    private boolean audioCacheBound;
    private boolean audioCacheBindRequested;
    private AudioCacheService audioCacheService;
    /**
     * Gates context-menu group 1 in onContextItemSelected; while false, choosing that group does
     * nothing.
     */
    private boolean ringtoneEnabled = false;
    /**
     * Gates context-menu group 2 (notification sound) the same way.
     */
    private boolean notificationEnabled = false;
    /**
     * Gates context-menu group 3 (alarm sound) the same way.
     */
    private boolean alarmEnabled = false;
    /**
     * Adds the Share entry to each track's context menu and enables group 4 in
     * onContextItemSelected.
     */
    private boolean shareEnabled = true;
    /**
     * When false, onCreateOptionsMenu removes the toolbar share item instead of showing it as an
     * action.
     */
    private boolean shareMenuVisible = true;
    /**
     * Visibility the blink runnable applies next; it flips after each run so the current-time text
     * alternates between shown and hidden.
     */
    private boolean blinkVisible = false;
    /**
     * Created during construction, so it posts to the thread that built the activity; the
     * track-info runnables use it to touch dialogs outside onPrepareDialog.
     */
    private final Handler handler = new Handler();
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    private SeekBar seekBar;
    private TextView trackTitleView;
    private TextView currentTimeView;
    private SetRingtoneReceiver ringtoneReceiver;
    private PlaylistManagerReceiver playlistReceiver;
    private AudioCacheServiceReceiver cacheReceiver;
    private AudioServiceReceiver audioServiceReceiver;
    /**
     * Most recently started cache reconciliation; onStop cancels it, and each service connection
     * or cache LOADED broadcast replaces it with a new one.
     */
    private CacheSyncTask cacheSyncTask;
    /**
     * List the screen shows; load and expand broadcasts replace it, and on connect it may become
     * the very object the audio service holds.
     */
    private Playlist playlist;
    /**
     * Whether the options menu keeps its refresh item; saved and restored across recreation so the
     * menu matches an expandable playlist.
     */
    private boolean refreshNeeded;
    private boolean retainingConfig;
    /**
     * When set, the first track is played once both the service and the playlist are ready;
     * onCreate clears it and both consumers reset it after use.
     */
    private boolean startPlaybackWhenReady;
    /**
     * True when the playlist comes from the manager service, either loaded from its JSON file or
     * expanded from resources, rather than built locally; onStop and onRestart only save or reload
     * in that case.
     */
    private boolean playlistExpandable;
    /**
     * Last status or error text shown in the track title view; kept in the saved state so it
     * reappears after recreation.
     */
    private String statusText;
    /**
     * Refresh menu item captured by onCreateOptionsMenu; null before the menu exists or when the
     * menu has no refresh item.
     */
    private MenuItem refreshMenuItem;
    /**
     * Records that the refresh animation was requested before the menu item existed, so
     * onCreateOptionsMenu can start it later.
     */
    private boolean progressStartPending;
    private LocalBroadcastManager localBroadcastManager;
    /**
     * Shared by all instances; answers whether the parent screen can be reached for the "material"
     * style.
     */
    private static AndromoActivity.ActivityHelper parentReachabilityChecker = new AndromoActivity.ActivityHelper();
    /**
     * Cleared when the cache service disconnects.
     */
    private CacheSnapshot cacheStatusListener;
    private View trackInfoView;
    /**
     * True while the track-info dialog (id 2) should be visible; saved so the dialog is rebuilt
     * after recreation, and cleared when it is dismissed.
     */
    boolean trackInfoShowing;
    /**
     * Vertical scroll of the track-info description, captured in onSaveInstanceState and reapplied
     * when the dialog is prepared.
     */
    int trackInfoScrollY;
    /**
     * Texts shown in the track-info dialog; an empty or null value hides that section, and all are
     * saved in the instance state.
     */
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * Item whose details are being fetched for the progress dialog (id 3); non-null means a fetch
     * is pending, and onPrepareDialog reads it to choose the task.
     */
    AudioItem pendingTrackInfoItem;
    /**
     * Running info task; cancelled when the progress dialog is cancelled or the activity is
     * destroyed.
     */
    TrackInfoTask trackInfoTask;
    /**
     * Uri compared by isNewBadHtml; a live stream whose uri equals it gets empty station info
     * instead of a network fetch. Volatile, and saved under the key "LastBad7Html".
     */
    volatile String lastBadHtml;
    /**
     * Last toolbar swatch colour reported; -1 reports are ignored.
     */
    private int toolbarSwatch;
    /**
     * Screen rotation read in onCreate; -1 until then or when no default display exists.
     */
    private int displayRotation = -1;
    /**
     * Track to start automatically, taken from the launching intent's "AutoPlayTrack" extra; -1
     * means none. It is consumed once, either on service connect or in refreshList.
     */
    private int autoPlayTrack = -1;
    /**
     * Reconciles this screen's playlist with the one the audio service holds when the binding
     * comes up, then starts a cache sync and any pending automatic playback.
     */
    private ServiceConnection audioServiceConnection = new ServiceConnection() {
        public final void onServiceConnected(ComponentName componentName, IBinder iBinder) {
            // The binder carries the service through its serviceReference; the result may be null,
            // which the next check guards against.
            audioService = (AudioService) ((ServiceBinder) iBinder).serviceReference.get();
            audioServiceBound = true;
            if (Podcast_1620301751_35cb323d31.this.playlist != null && audioService != null) {
                Playlist serverList = audioService.getPlaylist();
                // A service with no playlist, or an empty one, simply takes this screen's
                // playlist.
                if (serverList == null || serverList.size() == 0) {
                    audioService.setPlaylist(Podcast_1620301751_35cb323d31.this.playlist);
                    audioService.playerType = 2;
                    audioService.setActive(true);
                } else if (Podcast_1620301751_35cb323d31.this.playlist.isSameAs(serverList)) {
                    Podcast_1620301751_35cb323d31.this.playlist = serverList;
                    audioService.playerType = 2;
                    audioService.setActive(true);

                    EpisodeListAdapter adapter = (EpisodeListAdapter) recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.setPlaylist(serverList);
                    }
                }
                // Each connection starts a fresh reconciliation of cache records against this
                // playlist.
                cacheSyncTask = new CacheSyncTask();
                if (cacheSyncTask != null) {
                    cacheSyncTask.execute(new Void[0]);
                }
                // Uses the same stopped-or-paused test as refreshList. Example: autoPlayTrack 3
                // with the service stopped calls playTrackAt(3). The request is cleared whether or
                // not it played, so it fires at most once.
                if (autoPlayTrack >= 0) {
                    boolean isSamePlaylist = Podcast_1620301751_35cb323d31.this.playlist.isSameAs(audioService.getPlaylist());
                    if (audioService.isStopped() || audioService.isPaused() && !isSamePlaylist) {
                        playTrackAt(autoPlayTrack);
                    }
                    autoPlayTrack = -1;
                    startPlaybackWhenReady = false;
                } else if (startPlaybackWhenReady) {
                    playTrackAt(0);
                    startPlaybackWhenReady = false;
                }
            }
            // Rebuilds the menu so onPrepareOptionsMenu can show "go to current track" now that
            // the service is known.
            Podcast_1620301751_35cb323d31.this.supportInvalidateOptionsMenu();
        }

        public final void onServiceDisconnected(ComponentName componentName) {
            audioServiceBound = false;
        }
    };
    /**
     * Hands the cache service to the adapter and starts a sync once bound; on disconnect the
     * adapter loses its cache so rows stop reading cache status.
     */
    private ServiceConnection cacheServiceConnection = new ServiceConnection() {
        public final void onServiceConnected(ComponentName componentName, IBinder iBinder) {
            audioCacheService = (AudioCacheService) ((ServiceBinder) iBinder).serviceReference.get();
            Podcast_1620301751_35cb323d31.this.audioCacheBound = true;
            // Selects the shared cache file and preloads this screen's own cache file; onStart
            // repeats both calls when the binding already exists.
            audioCacheService.setCurrentFile("audio_cache.dat");
            audioCacheService.preload("Podcast_1620301751_35cb323d31_cache.dat");
            // Reactivates the player only when it is already playing this screen's playlist.
            if (audioService != null && Podcast_1620301751_35cb323d31.this.playlist != null && Podcast_1620301751_35cb323d31.this.playlist.isSameAs(audioService.getPlaylist())) {
                audioService.setActive(true);
            }

            EpisodeListAdapter adapter = (EpisodeListAdapter) recyclerView.getAdapter();
            if (adapter != null) {
                adapter.setCache(audioCacheService);
            }
            Podcast_1620301751_35cb323d31.this.cacheSyncTask = new CacheSyncTask();
            if (cacheSyncTask != null) {
                cacheSyncTask.execute(new Void[0]);
            }
        }

        public final void onServiceDisconnected(ComponentName componentName) {
            Podcast_1620301751_35cb323d31.this.audioCacheBound = false;
            cacheStatusListener = null;

            EpisodeListAdapter adapter = (EpisodeListAdapter) recyclerView.getAdapter();
            if (adapter != null) {
                adapter.setCache((CacheSnapshot) null);
            }
        }
    };
    /**
     * Each run flips the current-time text between visible and invisible, giving a blinking
     * effect.
     */
    private BlinkTimer blinkRunner = new BlinkTimer(new Runnable() {
        public final void run() {
            if (currentTimeView != null) {
                TextView view;
                int visibility;
                if (blinkVisible) {
                    view = currentTimeView;
                    visibility = View.VISIBLE;
                } else {
                    view = currentTimeView;
                    visibility = View.INVISIBLE;
                }
                view.setVisibility(visibility);
                blinkVisible = !blinkVisible;
            }
        }
    });
    /**
     * Copies the player position into the seek bar and time label, then reposts itself every 1000
     * ms while the service reports playing, so updates stop by themselves once playback ends.
     */
    private Runnable progressUpdater = new Runnable() {
        public final void run() {
            if (audioService != null && seekBar != null) {
                int position = audioService.getPosition();
                // A position of -1 means no position is available; the bar receives -1 and the
                // label resets to "0:00".
                if (position != -1) {
                    seekBar.setProgress(position);
                    String timeText = TimeFormatter.formatTime(position);
                    // The time view is found lazily and cached; onStop does not clear it, unlike
                    // the seek bar and title view.
                    if (currentTimeView == null) {
                        currentTimeView = (TextView) Podcast_1620301751_35cb323d31.this.findViewById(R.id.time_current);
                    }
                    if (currentTimeView != null) {
                        currentTimeView.setText(timeText);
                    }
                } else {
                    seekBar.setProgress(position);
                    if (currentTimeView == null) {
                        currentTimeView = (TextView) Podcast_1620301751_35cb323d31.this.findViewById(R.id.time_current);
                    }
                    if (currentTimeView != null) {
                        currentTimeView.setText("0:00");
                    }
                }
                if (audioService.isPlaying()) {
                    seekBar.postDelayed(progressUpdater, 1000);
                }
            }
        }
    };

    /**
     * Maps the transport buttons to service intents. When the service is not bound, play, pause
     * and stop do nothing.
     */
    @Override
    public void onClick(View view) {
        if (view != null) {
            int id = view.getId();
            if (id == R.id.play) {
                if (audioService != null) {
                    // Play hands the service this playlist and asks for its current index, or 0
                    // with no playlist; player type 2 is set both on the service field and in the
                    // intent extra.
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 2;
                    Intent playIntent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                    playIntent.putExtra("com.LanmeRo.Best.extra.TRACK_INDEX", playlist != null ? playlist.getCurrentIndex() : 0);
                    playIntent.putExtra("com.LanmeRo.Best.extra.PLAYER_TYPE", 2);
                    startService(playIntent);
                    getAnalyticsEventName();
                    getActivityTitleForAnalytics();
                    return;
                }
                return;
            } else if (id == R.id.pause) {
                if (audioService != null) {
                    startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
                    return;
                }
                return;
            } else if (id == R.id.stop) {
                if (audioService != null) {
                    startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
                    return;
                }
                return;
            } else if (id == R.id.prev) {
                // When the service holds this playlist, the service moves to the previous track.
                // Otherwise only the local cursor moves and the list redraws; with no playlist a
                // toast is shown.
                if (isCurrentPlaylistPlaying()) {
                    startService(new Intent(audioService.getPreviousAction(), null, this, audioService.getClass()));
                    return;
                } else if (playlist != null) {
                    playlist.previous();
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                        return;
                    }
                    return;
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    return;
                }
            } else if (id == R.id.next) {
                // Same split as previous: the service advances if it owns this playlist, otherwise
                // the local playlist advances with reason MANUAL.
                if (isCurrentPlaylistPlaying()) {
                    startService(new Intent(audioService.getNextAction(), null, this, audioService.getClass()));
                    return;
                } else if (playlist != null) {
                    playlist.advance(Playlist.AdvanceReason.MANUAL);
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                        return;
                    }
                    return;
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    return;
                }
            } else if (id == R.id.indicator_shuffle) {
                if (getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) {
                    getString(R.string.audio_shuffle_is_on);
                    return;
                } else {
                    getString(R.string.audio_shuffle_is_off);
                    return;
                }
            } else if (id == R.id.indicator_repeat) {
                // Cycles the repeat mode OFF → ONE_TRACK → ALL_TRACKS → OFF, with a missing
                // playlist or mode counted as OFF. Example: a playlist on ONE_TRACK switches to
                // ALL_TRACKS and toasts "repeating all songs".
                switch (playlist != null && playlist.repeatMode != null ? playlist.repeatMode : Playlist.RepeatMode.OFF) {
                    case OFF:
                        setRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
                        return;
                    case ONE_TRACK:
                        setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
                        return;
                    case ALL_TRACKS:
                        setRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
                        return;
                    default:
                        return;
                }
            } else {
                return;
            }
        }
    }

    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    /**
     * Class names of possible parent screens, read from a string array resource.
     */
    public String[] getParentClassNamesArray() {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    protected boolean isDetailActivity() {
        return false;
    }

    protected boolean isParentReachable() {
        return parentReachabilityChecker.isReachable(this, "material");
    }

    protected String getActivityTypeForAnalytics() {
        return "Podcast";
    }

    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Podcast_1620301751_35cb323d31_activity_title);
    }

    /**
     * The requestCode keeps PendingIntents apart: intents that differ only in extras would
     * otherwise share one PendingIntent. Flags 0 keep an existing match unchanged.
     */
    static PendingIntent buildPlayPendingIntent(Context context, Playlist playlist, int trackIndex, String title, int requestCode) {
        return PendingIntent.getService(context, requestCode, buildPlayIntent(context, playlist, trackIndex, title), 0);
    }

    /**
     * Builds the play intent for AudioService: track index, player type 2, playlist id when a
     * playlist exists, the manager's prefix, and the title only when it is non-empty. It also
     * nests a PendingIntent that reloads this screen's playlist JSON through the manager, under a
     * fresh request code from RequestCodes.next so it does not collide with other pending intents.
     */
    private static Intent buildPlayIntent(Context context, Playlist playlist, int trackIndex, String title) {
        Intent intent = new Intent("com.LanmeRo.Best.audio.action.PLAY", null, context, AudioService.class);
        intent.putExtra("com.LanmeRo.Best.extra.TRACK_INDEX", trackIndex);
        intent.putExtra("com.LanmeRo.Best.extra.PLAYER_TYPE", 2);
        if (playlist != null) {
            intent.putExtra("com.LanmeRo.Best.extra.PLAYLIST_ID", playlist.id);
        }
        intent.putExtra("com.LanmeRo.Best.extra.PLAYLIST_MANAGER_PREFIX", Podcast_1620301751_35cb323d31_PlaylistManager.getPrefix());
        if (title != null && !title.isEmpty()) {
            intent.putExtra("com.LanmeRo.Best.extra.TITLE", title);
        }
        intent.putExtra("com.LanmeRo.Best.extra.PLAYLIST_LOAD_INTENT", PendingIntent.getService(context, RequestCodes.next(), Podcast_1620301751_35cb323d31_PlaylistManager.createLoadIntent(context, "Podcast_1620301751_35cb323d31_playlist.json"), 0));
        return intent;
    }

    /**
     * Produces "title (album, artist, date) uri", wrapped in the listening_to string. With no
     * title it uses the uri alone, and with neither it uses ""; a null item also gives "".
     * Example: title "Ep 1", no album, artist "Host", year "2020" gives "Ep 1 (Host, <formatted
     * date>) <uri>".
     */
    private String buildShareText(AudioItem audioItem) {
        String shareText;
        if (audioItem == null) {
            shareText = "";
        } else if (audioItem.title == null || audioItem.title.length() <= 0) {
            String uri = audioItem.uri;
            shareText = (uri == null || uri.length() <= 0) ? "" : audioItem.uri;
        } else {
            String text = audioItem.title;
            String album = audioItem.album;
            String artist = audioItem.artist;
            String year = audioItem.year;
            // hasAlbum is an int used as a flag: 0 means no album text.
            int hasAlbum = (album == null || album.length() <= 0) ? 0 : 1;
            boolean hasArtist = false;
            if (artist != null && artist.length() > 0) {
                hasArtist = true;
            }
            boolean hasYear = year != null && year.length() > 0;
            if (hasAlbum != 0 || hasArtist || hasYear) {
                text = text + " (";
                Date date;
                // Without an album, the artist leads the bracket. With only a year, the date
                // follows " (" directly with no comma.
                if (hasAlbum == 0) {
                    if (hasArtist) {
                        text = text + artist;
                        if (hasYear) {
                            date = DateParser.parse(year);
                            StringBuilder builder = new StringBuilder();
                            builder.append(text);
                            // The builder already holds the text, so reusing text for the ", "
                            // separator loses nothing before builder.toString() replaces it.
                            text = ", ";
                            builder.append(text);
                            builder.append(DateUtils.formatDateTime(this, date.getTime(), 524304));
                            text = builder.toString();
                        }
                    } else if (hasYear) {
                        date = DateParser.parse(year);
                        StringBuilder builder = new StringBuilder();
                        builder.append(text);
                        builder.append(DateUtils.formatDateTime(this, date.getTime(), 524304));
                        text = builder.toString();
                    }
                } else {
                    text = text + album;
                    if (hasArtist) {
                        text = text + ", " + artist;
                    }
                    if (hasYear) {
                        date = DateParser.parse(year);
                        StringBuilder builder = new StringBuilder();
                        builder.append(text);
                        text = ", ";
                        builder.append(text);
                        builder.append(DateUtils.formatDateTime(this, date.getTime(), 524304));
                        text = builder.toString();
                    }
                }
                text = text + ")";
            }
            // A space separates the description from the uri that is appended next.
            if (text.length() > 0) {
                text = text + " ";
            }
            shareText = text + audioItem.uri;
        }
        return getString(R.string.listening_to, shareText);
    }

    /**
     * Records the request, then makes sure the storage permission is held. With the permission, it
     * applies the sound at once; without it, it asks (behind an explanation dialog when the
     * platform suggests one), and the answer arrives in onRequestPermissionsResult with the same
     * request code.
     */
    private void setSoundWithPermission(int requestCode, int trackIndex) {
        pendingRequestCode = requestCode;
        pendingTrackIndex = trackIndex;
        if (android.support.v4.content.ContextCompat.checkSelfPermission(this, "android.permission.WRITE_EXTERNAL_STORAGE") != 0) {
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, "android.permission.WRITE_EXTERNAL_STORAGE")) {
                showPermissionDialog(getString(R.string.file_save_permission_request), new DialogInterface.OnClickListener() {
                    public final void onClick(DialogInterface dialogInterface, int which) {
                        switch (which) {
                            case -1:
                                // Uses the stored pendingRequestCode, which equals requestCode, so
                                // the permission result maps back to the same sound type.
                                ActivityCompat.requestPermissions(Podcast_1620301751_35cb323d31.this, new String[]{"android.permission.WRITE_EXTERNAL_STORAGE"}, pendingRequestCode);
                                return;
                            // Any answer other than the one that requests permission, and a
                            // cancel, drop the pending request.
                            case -2:
                                pendingRequestCode = -1;
                                pendingTrackIndex = -1;
                                return;
                            default:
                                pendingRequestCode = -1;
                                pendingTrackIndex = -1;
                                return;
                        }
                    }
                }, new DialogInterface.OnCancelListener() {
                    public final void onCancel(DialogInterface dialogInterface) {
                        pendingRequestCode = -1;
                        pendingTrackIndex = -1;
                    }
                });
                return;
            }
            ActivityCompat.requestPermissions(this, new String[]{"android.permission.WRITE_EXTERNAL_STORAGE"}, requestCode);
            return;
        }
        // Request codes 1, 2, 3 map to sound types 1, 2, 4. Example: an alarm request (3) calls
        // setItemAsSound(track, 4), which getSoundTypeName names as the alarm sound.
        switch (requestCode) {
            case 1:
                setItemAsSound(trackIndex, 1);
                break;
            case 2:
                setItemAsSound(trackIndex, 2);
                break;
            case 3:
                setItemAsSound(trackIndex, 4);
                break;
            default:
                break;
        }
        pendingRequestCode = -1;
        pendingTrackIndex = -1;
    }

    /**
     * Asks the playlist manager to load this screen's JSON file if it is no older than
     * maxAgeMillisecs. The outcome comes back as a PLAYLIST_LOADED or PLAYLIST_NOT_LOADED
     * broadcast to PlaylistManagerReceiver.
     */
    private void loadPlaylist(long maxAgeMillisecs) {
        Intent intent = new Intent("com.LanmeRo.Best.Podcast_1620301751_35cb323d31.PlaylistManager.action.LOAD", null, this, Podcast_1620301751_35cb323d31_PlaylistManager.class);
        intent.putExtra("com.LanmeRo.Best.PlaylistManager.extra.FILENAME", "Podcast_1620301751_35cb323d31_playlist.json");
        intent.putExtra("com.LanmeRo.Best.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillisecs);
        startService(intent);
    }

    /**
     * Restores saved state, reads an autoplay request from the intent, then takes one of three
     * paths for the playlist: wait for a load already in progress, ask the manager to load an
     * expandable playlist, or build a fixed playlist from resources and show it at once.
     */
    public void onCreate(Bundle bundle) {
        super.onCreate(bundle);
        localBroadcastManager = LocalBroadcastManager.getInstance(this);
        setToolbarTitle(R.string.Podcast_1620301751_35cb323d31_activity_title);
        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);
        if (themeColor == -1) {
            themeColor = ResourceHelper.getThemeColor(this);
        }
        boolean fetchingTrackInfo = false;
        // Only a recreated activity has a bundle; a pending info item there means the progress
        // dialog was open and its fetch must be resumed.
        if (bundle != null) {
            trackInfoShowing = bundle.getBoolean("ShowingTrackInfo");
            this.lastBadHtml = bundle.getString("LastBad7Html");
            this.pendingTrackInfoItem = (AudioItem) bundle.getParcelable("GettingTrackInfo");
            if (this.pendingTrackInfoItem != null) {
                fetchingTrackInfo = true;
            }
            this.trackInfoTitle = bundle.getString("TrackInfoTitle");
            this.trackInfoAlbum = bundle.getString("TrackInfoAlbum");
            this.trackInfoArtist = bundle.getString("TrackInfoArtist");
            this.trackInfoYear = bundle.getString("TrackInfoYear");
            this.trackInfoShoutcast = bundle.getString("TrackInfoShoutcast");
            this.trackInfoDescription = bundle.getString("TrackInfoDescription");
            this.trackInfoScrollY = bundle.getInt("TrackInfoScrollY", 0);
            this.statusText = bundle.getString("StatusText");
            // A saved status message is shown again immediately.
            if (this.statusText != null) {
                showStatusText(this.statusText);
            }
            this.progressStartPending = bundle.getBoolean("StartProgressWhenActionReady");
            this.refreshNeeded = bundle.getBoolean("NeedRefreshAction");
            this.playlistExpandable = bundle.getBoolean("PlaylistIsExpandable");
        }
        Intent intent = getIntent();
        if (intent != null) {
            this.autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
            intent.getBooleanExtra("fromNotification", false);
        }
        this.startPlaybackWhenReady = false;
        // When a load is already under way, a fresh start works out whether the refresh action is
        // needed; a recreated one keeps its saved flags. The animation resumes only if the manager
        // is expanding.
        if (Podcast_1620301751_35cb323d31_PlaylistManager.isLoading(this)) {
            if (bundle == null) {
                this.refreshNeeded = Playlist.isExpandable(this, R.array.Podcast_1620301751_35cb323d31_track_types, R.array.Podcast_1620301751_35cb323d31_track_files);
                this.playlistExpandable = this.refreshNeeded;
            }
            if (Podcast_1620301751_35cb323d31_PlaylistManager.isExpanding(this)) {
                startRefreshAnimation();
            }
        } else {
            this.playlistExpandable = Playlist.isExpandable(this, R.array.Podcast_1620301751_35cb323d31_track_types, R.array.Podcast_1620301751_35cb323d31_track_files);
            if (this.playlistExpandable) {
                this.refreshNeeded = true;
                // 86,400,000 ms is 24 hours. While track info is open or being fetched, 0 is
                // passed instead of a day.
                long maxAgeMillisecs = 86400000;
                if (trackInfoShowing || fetchingTrackInfo) {
                    maxAgeMillisecs = 0;
                }
                loadPlaylist(maxAgeMillisecs);
            } else {
                // Fixed playlists are built from four parallel resource arrays, with the same key
                // and modes that expandPlaylist uses.
                Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
                builder.key = "Podcast_1620301751_35cb323d31/podcast_playlist_31";
                Playlist.PlaylistBuilder resourceBuilder = builder.withResources(this, R.array.Podcast_1620301751_35cb323d31_track_files, R.array.Podcast_1620301751_35cb323d31_track_titles, R.array.Podcast_1620301751_35cb323d31_track_descriptions, R.array.Podcast_1620301751_35cb323d31_track_types);
                resourceBuilder.expandMode = Playlist.ExpandMode.MANUAL;
                resourceBuilder.shuffleMode = getShuffleMode();
                resourceBuilder.repeatMode = Playlist.RepeatMode.OFF;
                resourceBuilder.itemClassName = "com.LanmeRo.Best.Podcast_1620301751_35cb323d31_Episode";
                playlist = resourceBuilder.build();
                // Attaches the adapter right away, because no manager broadcast will arrive for a
                // fixed playlist.
                refreshList();
            }
        }
        setVolumeControlStream(3);
        AdManager.loadBanner(this, (LinearLayout) findViewById(R.id.contentAdLayout));
        // The rotation is read once here; displayRotation stays -1 if the window manager has no
        // default display.
        Display defaultDisplay = ((WindowManager) getSystemService("window")).getDefaultDisplay();
        if (defaultDisplay != null) {
            this.displayRotation = defaultDisplay.getRotation();
        }
    }

    protected boolean isToolbarEnabled() {
        return true;
    }

    protected void onUserLeaveHint() {
    }

    public void onBackPressed() {
        super.onBackPressed();
    }

    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    /**
     * The share item is either kept as a toolbar action with its icon or removed, following
     * shareMenuVisible. The refresh item is kept only when refreshNeeded is set, and a refresh
     * animation requested earlier starts now that its item exists.
     */
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater menuInflater = getMenuInflater();
        menuInflater.inflate(R.menu.podcast_list_options_menu, menu);
        if (this.shareMenuVisible) {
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
        // Holding the item lets startRefreshAnimation and stopRefreshAnimation expand and collapse
        // its action view later.
        if (this.refreshNeeded) {
            this.refreshMenuItem = menu.findItem(R.id.refresh);
            if (this.progressStartPending) {
                startRefreshAnimation();
            }
        } else {
            this.refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }
        return super.onCreateOptionsMenu(menuInflater, menu, true);
    }

    /**
     * A -1 swatch leaves the previous toolbarSwatch in place.
     */
    protected void onToolbarSwatchReady(int swatchColor, int titleTextColor) {
        if (swatchColor != -1) {
            this.toolbarSwatch = swatchColor;
        }
    }

    /**
     * The group id picks the action, and the item id is the track index that populateContextMenu
     * stored. Groups 1-3 set sounds, 4 shares, 6 fetches info, and 11-19 drive downloads and
     * playback. Groups 12, 16, 17 and 19 may leave an intent that is started after the inner
     * switch; unknown groups go to the superclass.
     */
    public boolean onContextItemSelected(MenuItem menuItem) {
        int itemId = menuItem.getItemId();
        if (itemId == -1) {
            return super.onContextItemSelected(menuItem);
        }
        Intent intent = null;
        switch (menuItem.getGroupId()) {
            // Writing system settings is checked first; without it the user is sent to the
            // settings screen and onActivityResult continues with the storage step.
            case 1:
                if (this.ringtoneEnabled) {
                    if (!canWriteSettings()) {
                        requestWriteSettingsPermission(1, itemId);
                        break;
                    }
                    setSoundWithPermission(1, itemId);
                    break;
                }
                break;
            case 2:
                if (this.notificationEnabled) {
                    if (!canWriteSettings()) {
                        requestWriteSettingsPermission(2, itemId);
                        break;
                    }
                    setSoundWithPermission(2, itemId);
                    break;
                }
                break;
            case 3:
                if (this.alarmEnabled) {
                    if (!canWriteSettings()) {
                        requestWriteSettingsPermission(3, itemId);
                        break;
                    }
                    setSoundWithPermission(3, itemId);
                    break;
                }
                break;
            case 4:
                if (this.shareEnabled) {
                    intent = null;
                    if (this.playlist != null) {
                        int errorMessageId;
                        AudioItem item = this.playlist.getItem(itemId);
                        if (item != null) {
                            // A blank share text falls back to "listening to <app name>".
                            String shareText = buildShareText(item);
                            if (shareText.length() == 0) {
                                shareText = getString(R.string.listening_to, ResourceHelper.getAppName(this, this.themeColor));
                            }
                            Intent shareIntent = new Intent("android.intent.action.SEND");
                            shareIntent.setType("text/plain");
                            shareIntent.putExtra("android.intent.extra.TEXT", shareText);
                            intent = shareIntent;
                        } else {
                            errorMessageId = R.string.error_could_not_get_selected_item;
                            Toast.makeText(this, errorMessageId, Toast.LENGTH_LONG).show();
                        }
                    } else {
                        int errorMessageId = R.string.error_no_playlist;
                        Toast.makeText(this, errorMessageId, Toast.LENGTH_LONG).show();
                    }
                    if (intent != null) {
                        startActivity(intent);
                        break;
                    }
                }
                break;
            case 6:
                if (this.playlist != null) {
                    AudioItem item = this.playlist.getItem(itemId);
                    if (item != null) {
                        // The item must be stored before showDialog(3), because onPrepareDialog
                        // reads pendingTrackInfoItem to start the fetch.
                        this.pendingTrackInfoItem = item;
                        showDialog(3);
                        break;
                    }
                }
                break;
            default:
                switch (menuItem.getGroupId()) {
                    case 11:
                        if (this.playlist != null) {
                            AudioItem item = this.playlist.getItem(itemId);
                            // Only remote, non-live tracks can be downloaded; live streams and
                            // local items do nothing here.
                            if (item != null && item.isRemote() && !item.type.isLiveStream()) {
                                PendingIntent playPendingIntent;
                                // Each download gets its own request code, so play intents for
                                // different tracks stay distinct pending intents.
                                int requestCode = RequestCodes.next();
                                playPendingIntent = buildPlayPendingIntent(this, this.playlist, itemId, item.title, requestCode);
                                if (playPendingIntent != null) {
                                    // A bound cache service queues the download directly;
                                    // otherwise the same request goes as a DOWNLOAD intent with
                                    // autoplay set and the play intent attached.
                                    if (this.audioCacheService != null) {
                                        this.audioCacheService.enqueueDownload(item.uri, false, true, playPendingIntent);
                                    } else {
                                        Intent downloadIntent = new Intent("com.LanmeRo.Best.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                                        downloadIntent.putExtra("com.LanmeRo.Best.extra.FROM_URI", item.uri);
                                        downloadIntent.putExtra("com.LanmeRo.Best.extra.AUTOPLAY", true);
                                        downloadIntent.putExtra("com.LanmeRo.Best.extra.AUTOPLAY_INTENT", playPendingIntent);
                                        startService(downloadIntent);
                                    }
                                    getAnalyticsEventName();
                                    getActivityTitleForAnalytics();
                                } else {
                                    Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                                }
                                break;
                            }
                            break;
                        }
                        break;
                    case 12:
                        if (this.playlist != null) {
                            AudioItem item = this.playlist.getItem(itemId);
                            // Download without playing; when the cache service is unbound, the
                            // intent built here is started after the inner switch.
                            if (item != null && item.isRemote() && !item.type.isLiveStream()) {
                                if (this.audioCacheService != null) {
                                    this.audioCacheService.startDownload(item.uri, false);
                                } else {
                                    intent = new Intent("com.LanmeRo.Best.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                                    intent.putExtra("com.LanmeRo.Best.extra.FROM_URI", item.uri);
                                    intent.putExtra("com.LanmeRo.Best.extra.AUTOPLAY", false);
                                }
                            }
                        }
                        break;
                    case 13:
                        if (!(this.playlist == null || this.audioCacheService == null)) {
                            AudioItem item = this.playlist.getItem(itemId);
                            if (item != null) {
                                this.audioCacheService.cancelDownload(item.uri);
                                break;
                            }
                        }
                        break;
                    case 14:
                    case 15:
                        playTrackAt(itemId);
                        getAnalyticsEventName();
                        getActivityTitleForAnalytics();
                        break;
                    case 16:
                        // Pause is sent only when the service plays this playlist and the chosen
                        // row is its current track; otherwise nothing is sent.
                        if (!(this.audioService == null || this.playlist == null || !(this.playlist.isSameAs(this.audioService.getPlaylist()) && this.playlist.isCurrentIndex(itemId)))) {
                            this.audioService.playerType = 2;
                            this.audioService.setActive(true);
                            intent = new Intent(this.audioService.getPauseAction(), null, this, this.audioService.getClass());
                        }
                        break;
                    case 17:
                        if (!(this.audioService == null || this.playlist == null || !(this.playlist.isSameAs(this.audioService.getPlaylist()) && this.playlist.isCurrentIndex(itemId)))) {
                            this.audioService.playerType = 2;
                            this.audioService.setActive(true);
                            intent = new Intent(this.audioService.getStopAction(), null, this, this.audioService.getClass());
                        }
                        break;
                    // For the playing track, the service seeks to 0 and the saved progress is
                    // reset. For another track only the saved progress is reset, so playTrackAt
                    // later sends SEEK_TO 0. The list redraws only if something changed.
                    case 18:
                        if (!(this.audioService == null || this.playlist == null)) {
                            boolean rewound = false;
                            if (this.playlist.isSameAs(this.audioService.getPlaylist()) && this.playlist.isCurrentIndex(itemId)) {
                                this.audioService.playerType = 2;
                                this.audioService.setActive(true);
                                this.audioService.seekTo(0);
                                if (this.audioCacheService != null) {
                                    this.audioCacheService.setProgress(this.playlist.getUri(itemId), 0);
                                }
                                rewound = true;
                            } else if (this.audioCacheService != null) {
                                this.audioCacheService.setProgress(this.playlist.getUri(itemId), 0);
                                rewound = true;
                            }
                            if (rewound) {
                                RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
                                if (adapter != null) {
                                    adapter.notifyDataSetChanged();
                                    break;
                                }
                            }
                        }
                        break;
                    case 19:
                        if (this.playlist != null) {
                            AudioItem item = this.playlist.getItem(itemId);
                            if (item != null) {
                                // A bound cache service deletes at once; otherwise a DELETE intent
                                // is started after the inner switch.
                                if (this.audioCacheService != null) {
                                    this.audioCacheService.deleteCache(item.uri);
                                    break;
                                }
                                intent = new Intent("com.LanmeRo.Best.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
                                intent.putExtra("com.LanmeRo.Best.extra.FROM_URI", item.uri);
                            }
                        }
                        break;
                    default:
                        return super.onContextItemSelected(menuItem);
                }
                if (intent != null) {
                    startService(intent);
                    break;
                }
                break;
        }
        // Handled groups report true even when their conditions blocked any action.
        return true;
    }

    /**
     * Handles toolbar items; items not marked handled fall through to the superclass.
     */
    public boolean onOptionsItemSelected(MenuItem menuItem) {
        Intent intent = null;
        boolean handled = false;
        switch (menuItem.getItemId()) {
            case R.id.goto_current_track:
                // Opens the episode screen only when the service plays this playlist and it has a
                // current index. The playlist travels through setLoadedPlaylist because the intent
                // carries only the index.
                if (!(this.playlist == null || this.audioService == null)) {
                    boolean isSamePlaylist = this.playlist.isSameAs(this.audioService.getPlaylist());
                    int currentIndex = this.playlist.getCurrentIndex();
                    if (isSamePlaylist && currentIndex != -1) {
                        intent = new Intent(this, Podcast_1620301751_35cb323d31_Episode.class);
                        intent.addFlags(67108864);
                        intent.putExtra("TRACK_INDEX", currentIndex);
                        Podcast_1620301751_35cb323d31_PlaylistManager.setLoadedPlaylist(this.playlist);
                    }
                }
                if (intent == null) {
                    Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                    handled = true;
                    break;
                }
                startActivity(intent);
                handled = true;
                break;
            case R.id.preferences:
                startActivity(new Intent(this, PodcastPreferences.class));
                handled = true;
                break;
            case R.id.refresh:
                // Saves the scroll position before expansion replaces the list.
                saveListState();
                expandPlaylist();
                getAnalyticsEventName();
                getActivityTitleForAnalytics();
                handled = true;
                break;
            case R.id.repeat_mode_all:
                if (this.playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    handled = true;
                    break;
                }
                break;
            case R.id.repeat_mode_off:
                if (this.playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                    handled = true;
                    break;
                }
                break;
            case R.id.repeat_mode_single:
                if (this.playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    handled = true;
                    break;
                }
                break;
            case R.id.share:
                String shareText;
                shareText = "";
                // When the service has a track, the share text is its now-playing text (unless it
                // is the no-track placeholder) followed by the item's uri. Otherwise the local
                // current item is described through buildShareText.
                if (this.audioService == null || !this.audioService.hasTrack()) {
                    if (this.playlist != null && this.playlist.getCurrentIndex() != -1) {
                        shareText = buildShareText(this.playlist.getCurrentItem());
                    }
                } else {
                    String trackName = this.audioService.getNowPlayingText();
                    if (!(trackName == null || trackName.length() <= 0 || trackName.equals(getString(R.string.no_track)))) {
                        shareText = getString(R.string.listening_to, trackName);
                    }
                    AudioItem currentItem = this.audioService.getCurrentItem();
                    if (currentItem != null) {
                        if (shareText.length() > 0) {
                            shareText = shareText + " ";
                        }
                        shareText = shareText + currentItem.uri;
                    }
                }
                // A blank result falls back to "listening to <app name>".
                if (shareText.length() == 0) {
                    shareText = getString(R.string.listening_to, ResourceHelper.getAppName(this, this.themeColor));
                }
                Intent shareIntent = new Intent("android.intent.action.SEND");
                shareIntent.setType("text/plain");
                shareIntent.putExtra("android.intent.extra.TEXT", shareText);
                startActivity(shareIntent);
                handled = true;
                break;
            // The shuffle items leave handled false, so the superclass receives them.
            case R.id.shuffle_mode_off:
                break;
            case R.id.shuffle_mode_on:
                break;
            case R.id.stop:
                if (this.audioService != null) {
                    startService(new Intent(this.audioService.getStopAction(), null, this, this.audioService.getClass()));
                }
                // Stop counts as handled even when the service is not bound.
                handled = true;
                break;
            default:
                break;
        }
        return handled || super.onOptionsItemSelected(menuItem);
    }

    /**
     * Shows "go to current track" under the same condition its handler needs, so the item is
     * visible only when it can open a track.
     */
    public boolean onPrepareOptionsMenu(Menu menu) {
        MenuItem gotoCurrentTrackItem = menu.findItem(R.id.goto_current_track);
        if (gotoCurrentTrackItem != null) {
            boolean visible = false;
            if (this.playlist != null && this.audioService != null) {
                boolean isSamePlaylist = this.playlist.isSameAs(this.audioService.getPlaylist());
                int currentIndex = this.playlist.getCurrentIndex();
                if (isSamePlaylist && currentIndex != -1) {
                    visible = true;
                }
            }
            gotoCurrentTrackItem.setVisible(visible);
        }
        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * Dialog 2 shows track details and dialog 3 is the indeterminate progress shown while they are
     * fetched. Both are created once and then reused, with onPrepareDialog filling them on each
     * show.
     */
    protected Dialog onCreateDialog(int id) {
        Dialog dialog;
        switch (id) {
            case 2:
                this.trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
                dialog = new android.support.v7.app.AlertDialog.Builder(this).setCancelable(true).setView(this.trackInfoView).setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                    public final void onClick(DialogInterface dialogInterface, int which) {
                        // Clearing the flag on OK or cancel keeps the dialog from reopening after
                        // recreation.
                        trackInfoShowing = false;
                    }
                }).setOnCancelListener(new DialogInterface.OnCancelListener() {
                    public final void onCancel(DialogInterface dialogInterface) {
                        trackInfoShowing = false;
                    }
                }).create();
                break;
            case 3:
                ProgressDialog progressDialog = new ProgressDialog(this);
                dialog = progressDialog;
                progressDialog.setMessage(getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    public final void onCancel(DialogInterface dialogInterface) {
                        // Cancelling stops the fetch, forgets the item, and removes dialog 3 so
                        // the next request builds a fresh progress dialog.
                        if (trackInfoTask != null) {
                            trackInfoTask.cancel(true);
                            trackInfoTask = null;
                            pendingTrackInfoItem = null;
                            removeDialog(3);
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

    /**
     * Fills dialog 2 from the trackInfo fields, hiding the heading, divider and text of each empty
     * section. Dialog 3 starts the fetch that matches the pending item's type.
     */
    protected void onPrepareDialog(int id, Dialog dialog) {
        TextView titleText;
        super.onPrepareDialog(id, dialog);
        if (id == 2) {
            if (this.trackInfoShowing && this.trackInfoView != null) {
                titleText = (TextView) this.trackInfoView.findViewById(R.id.title_text);
                if (titleText != null) {
                    // An empty title shows the "no title" text instead of leaving the view blank.
                    if (this.trackInfoTitle == null || this.trackInfoTitle.length() <= 0) {
                        titleText.setText(getString(R.string.track_has_no_title));
                    } else {
                        titleText.setText(this.trackInfoTitle);
                    }
                }
                View artistHeading = this.trackInfoView.findViewById(R.id.artist_heading);
                final View artistLine = this.trackInfoView.findViewById(R.id.artist_line);
                TextView artistText = (TextView) this.trackInfoView.findViewById(R.id.artist_text);
                if (this.trackInfoArtist == null || this.trackInfoArtist.length() <= 0) {
                    if (artistHeading != null) {
                        artistHeading.setVisibility(View.GONE);
                    }
                    if (artistLine != null) {
                        artistLine.setVisibility(View.GONE);
                    }
                    if (artistText != null) {
                        artistText.setVisibility(View.GONE);
                    }
                } else {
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
                }
                View albumHeading = this.trackInfoView.findViewById(R.id.album_heading);
                final View albumLine = this.trackInfoView.findViewById(R.id.album_line);
                TextView albumText = (TextView) this.trackInfoView.findViewById(R.id.album_text);
                if (this.trackInfoAlbum == null || this.trackInfoAlbum.length() <= 0) {
                    if (albumHeading != null) {
                        albumHeading.setVisibility(View.GONE);
                    }
                    if (albumLine != null) {
                        albumLine.setVisibility(View.GONE);
                    }
                    if (albumText != null) {
                        albumText.setVisibility(View.GONE);
                    }
                } else {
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
                }
                final View yearHeading = this.trackInfoView.findViewById(R.id.year_heading);
                View yearLine = this.trackInfoView.findViewById(R.id.year_line);
                TextView yearText = (TextView) this.trackInfoView.findViewById(R.id.year_text);
                if (this.trackInfoYear == null || this.trackInfoYear.length() <= 0) {
                    if (yearHeading != null) {
                        yearHeading.setVisibility(View.GONE);
                    }
                    if (yearLine != null) {
                        yearLine.setVisibility(View.GONE);
                    }
                    if (yearText != null) {
                        yearText.setVisibility(View.GONE);
                    }
                } else {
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
                }
                final View shoutcastHeading = this.trackInfoView.findViewById(R.id.shoutcast_heading);
                final View shoutcastLine = this.trackInfoView.findViewById(R.id.shoutcast_line);
                TextView shoutcastText = (TextView) this.trackInfoView.findViewById(R.id.shoutcast_text);
                if (this.trackInfoShoutcast == null || this.trackInfoShoutcast.length() <= 0) {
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
                        shoutcastText.setText(this.trackInfoShoutcast);
                        shoutcastText.setVisibility(View.VISIBLE);
                    }
                }
                final View descriptionHeading = this.trackInfoView.findViewById(R.id.description_heading);
                final View descriptionLine = this.trackInfoView.findViewById(R.id.description_line);
                TextView descriptionText = (TextView) this.trackInfoView.findViewById(R.id.description_text);
                if (this.trackInfoDescription == null || this.trackInfoDescription.length() <= 0) {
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
                        descriptionText.setText(this.trackInfoDescription);
                        descriptionText.setVisibility(View.VISIBLE);
                        final ScrollView scrollView = (ScrollView) this.trackInfoView.findViewById(R.id.scrollview);
                        if (scrollView != null) {
                            // The scroll is posted so it runs after the description text has been
                            // laid out; scrolling earlier could be clamped to the old height.
                            scrollView.post(new Runnable() {
                                public final void run() {
                                    scrollView.scrollTo(0, trackInfoScrollY);
                                }
                            });
                        }
                    }
                }
            }
        } else if (id == 3) {
            final AudioItem audioItem = this.pendingTrackInfoItem;
            if (audioItem != null) {
                // Live streams get station info from StreamInfoTask, unless the uri equals
                // lastBadHtml, in which case empty station info is shown without a fetch.
                if (audioItem.type.isLiveStream()) {
                    if (isNewBadHtml(audioItem.uri)) {
                        this.pendingTrackInfoItem = audioItem;
                        AudioLoadListener audioLoadListener = new AudioLoadListener(this, audioItem);
                        StreamInfoTask streamInfoTask = new StreamInfoTask(audioLoadListener);
                        this.trackInfoTask = streamInfoTask;
                        streamInfoTask.execute(new String[]{audioItem.uri});
                        return;
                    }
                    showTrackInfo(audioItem, StationInfo.empty());
                    return;
                }
                this.pendingTrackInfoItem = audioItem;
                TrackInfoCallbackHandler trackInfoCallbackHandler = new TrackInfoCallbackHandler(this, audioItem);
                // Assets are opened from the APK, with the playlist folder prefixed when set.
                // Example: folder "audio" and uri "ep1.mp3" open "audio/ep1.mp3".
                if (audioItem.isAsset()) {
                    AssetInfoTask assetInfoTask = new AssetInfoTask(trackInfoCallbackHandler);
                    this.trackInfoTask = assetInfoTask;
                    try {
                        String assetPath = audioItem.uri;
                        if (this.playlist != null && this.playlist.folder != null && !"".equals(this.playlist.folder)) {
                            assetPath = this.playlist.folder + "/" + assetPath;
                        }
                        assetInfoTask.execute(new AssetFileDescriptor[]{getAssets().openFd(assetPath)});
                        return;
                    } catch (IOException e) {
                        e.printStackTrace();
                        this.trackInfoTask = null;
                        this.pendingTrackInfoItem = null;
                        if (this.handler != null) {
                            this.handler.post(new TrackInfoUpdater(this, audioItem));
                            return;
                        }
                        return;
                    }
                }
                // Any other item is fetched from its uri by RemoteInfoTask.
                RemoteInfoTask remoteInfoTask = new RemoteInfoTask(trackInfoCallbackHandler);
                this.trackInfoTask = remoteInfoTask;
                remoteInfoTask.execute(new String[]{audioItem.uri});
                return;
            }
            // With no pending item, the progress dialog is removed and an error toast is shown.
            if (this.handler != null) {
                this.handler.post(new TrackInfoErrorToast(this));
            }
        }
    }

    protected void onRestoreInstanceState(Bundle bundle) {
        super.onRestoreInstanceState(bundle);
    }

    public void onPause() {
        super.onPause();
        // The scroll position is saved on every pause so restoreListPosition can return to it.
        saveListState();
        this.retainingConfig = false;
    }

    public void onResume() {
        super.onResume();
    }

    /**
     * Returning to a stopped screen refreshes an expandable playlist by what the manager last
     * recorded: EXPANDED triggers a new expansion, SAVED reloads the file if it is no older than a
     * day, and any other status does nothing.
     */
    protected void onRestart() {
        super.onRestart();
        if (this.playlistExpandable) {
            AdManager.refresh();
            PlaylistStatus status = Podcast_1620301751_35cb323d31_PlaylistManager.readStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            } else if (status == PlaylistStatus.SAVED) {
                loadPlaylist(86400000);
            }
        }
    }

    public void onSaveInstanceState(Bundle bundle) {
        View scrollView;
        super.onSaveInstanceState(bundle);
        if (this.pendingTrackInfoItem != null) {
            bundle.putParcelable("GettingTrackInfo", this.pendingTrackInfoItem);
        }
        bundle.putString("LastBad7Html", this.lastBadHtml);
        bundle.putBoolean("ShowingTrackInfo", this.trackInfoShowing);
        // Reads the live scroll offset first so the saved value matches what is on screen.
        if (this.trackInfoShowing && this.trackInfoView != null) {
            scrollView = this.trackInfoView.findViewById(R.id.scrollview);
            if (scrollView != null) {
                this.trackInfoScrollY = scrollView.getScrollY();
                bundle.putInt("TrackInfoScrollY", this.trackInfoScrollY);
            }
        }
        bundle.putString("TrackInfoTitle", this.trackInfoTitle);
        bundle.putString("TrackInfoAlbum", this.trackInfoAlbum);
        bundle.putString("TrackInfoArtist", this.trackInfoArtist);
        bundle.putString("TrackInfoYear", this.trackInfoYear);
        bundle.putString("TrackInfoShoutcast", this.trackInfoShoutcast);
        bundle.putString("TrackInfoDescription", this.trackInfoDescription);
        bundle.putBoolean("StartProgressWhenActionReady", this.progressStartPending);
        bundle.putBoolean("NeedRefreshAction", this.refreshNeeded);
        bundle.putBoolean("PlaylistIsExpandable", this.playlistExpandable);
        bundle.putString("StatusText", this.statusText);
    }

    public Object onRetainCustomNonConfigurationInstance() {
        this.retainingConfig = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    /**
     * Binds the audio service and starts and binds the cache service. Starting as well as binding
     * means the unbind in onStop alone does not end the cache service. Each receiver is registered
     * only when its field is null, which onStop restores, so repeated starts do not register
     * twice.
     */
    public void onStart() {
        super.onStart();
        this.playerMode = PodcastPreferences.getPlayerType(this);
        if (!this.audioServiceBound && !this.audioServiceBindRequested) {
            this.audioServiceBindRequested = true;
            Intent intent = new Intent("com.LanmeRo.Best.audio.action.START", null, this, AudioService.class);
            intent.putExtra("com.LanmeRo.Best.extra.PLAYER_TYPE", 2);
            bindService(intent, this.audioServiceConnection, 1);
        }
        if (!this.audioCacheBound && !this.audioCacheBindRequested) {
            this.audioCacheBindRequested = true;
            Intent cacheIntent = new Intent("com.LanmeRo.Best.AudioCache.action.START", null, getApplicationContext(), AudioCacheService.class);
            startService(cacheIntent);
            bindService(cacheIntent, this.cacheServiceConnection, 65);
        } else if (this.audioCacheBound && this.audioCacheService != null) {
            this.audioCacheService.setCurrentFile("audio_cache.dat");
            this.audioCacheService.preload("Podcast_1620301751_35cb323d31_cache.dat");
        }
        // Cache broadcasts drive list redraws, deletion toasts, sync restarts after loading, and
        // error toasts.
        if (this.cacheReceiver == null) {
            IntentFilter cacheFilter = new IntentFilter("com.LanmeRo.Best.AudioCache.broadcast.DOWNLOADED");
            cacheFilter.addAction("com.LanmeRo.Best.AudioCache.broadcast.STATUS_CHANGE");
            cacheFilter.addAction("com.LanmeRo.Best.AudioCache.broadcast.ALREADY_IN_CACHE");
            cacheFilter.addAction("com.LanmeRo.Best.AudioCache.broadcast.DELETED");
            cacheFilter.addAction("com.LanmeRo.Best.AudioCache.broadcast.LOADED");
            cacheFilter.addAction("com.LanmeRo.Best.AudioCache.broadcast.CANCELLED");
            cacheFilter.addAction("com.LanmeRo.Best.AudioCache.broadcast.ERROR");
            cacheFilter.addCategory("android.intent.category.DEFAULT");
            this.cacheReceiver = new AudioCacheServiceReceiver();
            if (this.cacheReceiver != null) {
                this.localBroadcastManager.registerReceiver(this.cacheReceiver, cacheFilter);
            }
        }
        // Player broadcasts update the list, the seek bar and the status text.
        if (this.audioServiceReceiver == null) {
            IntentFilter audioFilter = new IntentFilter("com.LanmeRo.Best.broadcast.STATE_CHANGED");
            audioFilter.addAction("com.LanmeRo.Best.broadcast.NOW_PLAYING_TEXT_CHANGED");
            audioFilter.addAction("com.LanmeRo.Best.broadcast.POSITION_CHANGED");
            audioFilter.addAction("com.LanmeRo.Best.broadcast.TRACK_CHANGED");
            audioFilter.addAction("com.LanmeRo.Best.broadcast.ERROR");
            audioFilter.addCategory("android.intent.category.DEFAULT");
            this.audioServiceReceiver = new AudioServiceReceiver();
            if (this.audioServiceReceiver != null) {
                this.localBroadcastManager.registerReceiver(this.audioServiceReceiver, audioFilter);
            }
        }
        if (this.ringtoneReceiver == null) {
            IntentFilter ringtoneFilter = new IntentFilter("com.LanmeRo.Best.SetRingtoneService.RINGTONE_SET");
            ringtoneFilter.addAction("com.LanmeRo.Best.SetRingtoneService.ERROR");
            ringtoneFilter.addCategory("android.intent.category.DEFAULT");
            this.ringtoneReceiver = new SetRingtoneReceiver();
            if (this.ringtoneReceiver != null) {
                this.localBroadcastManager.registerReceiver(this.ringtoneReceiver, ringtoneFilter);
            }
        }
        // Manager broadcasts deliver loaded or expanded playlists and expansion errors.
        if (this.playlistReceiver == null) {
            IntentFilter playlistFilter = new IntentFilter("com.LanmeRo.Best.Podcast_1620301751_35cb323d31.PlaylistManager.broadcast.PLAYLIST_LOADED");
            playlistFilter.addAction("com.LanmeRo.Best.Podcast_1620301751_35cb323d31.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            playlistFilter.addAction("com.LanmeRo.Best.Podcast_1620301751_35cb323d31.PlaylistManager.broadcast.PLAYLIST_SAVED");
            playlistFilter.addAction("com.LanmeRo.Best.Podcast_1620301751_35cb323d31.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            playlistFilter.addAction("com.LanmeRo.Best.Podcast_1620301751_35cb323d31.PlaylistManager.broadcast.ERROR");
            playlistFilter.addCategory("android.intent.category.DEFAULT");
            this.playlistReceiver = new PlaylistManagerReceiver();
            if (this.playlistReceiver != null) {
                this.localBroadcastManager.registerReceiver(this.playlistReceiver, playlistFilter);
            }
        }
    }

    /**
     * Tears down in a set order: save the playlist if the manager is not already saving, cancel
     * the sync, unbind the player, detach the adapter's cache, request a cache save, then unbind
     * the cache. Receivers are then unregistered and cached views dropped.
     */
    public void onStop() {
        super.onStop();
        if (this.playlistExpandable && !Podcast_1620301751_35cb323d31_PlaylistManager.isSaving(this)) {
            savePlaylist();
        }
        if (this.cacheSyncTask != null) {
            this.cacheSyncTask.cancel(true);
            this.cacheSyncTask = null;
        }
        if (this.audioServiceBound || this.audioServiceBindRequested) {
            unbindService(this.audioServiceConnection);
            this.audioServiceBound = false;
            this.audioServiceBindRequested = false;
        }

        EpisodeListAdapter adapter = (EpisodeListAdapter) recyclerView.getAdapter();
        if (adapter != null) {
            adapter.setCache((CacheSnapshot) null);
        }
        // Must run while audioCacheService is still set, because the field is nulled a few steps
        // later.
        AudioCacheService.requestSave(this, this.audioCacheService);
        if (this.audioCacheBound || this.audioCacheBindRequested) {
            unbindService(this.cacheServiceConnection);
            this.audioCacheBound = false;
            this.audioCacheBindRequested = false;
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
        // Dropped views are looked up again when next needed.
        this.trackTitleView = null;
        this.seekBar = null;
        stopRefreshAnimation();
    }

    public void onDestroy() {
        // Cancels any running fetch so its result is not applied to a destroyed screen.
        if (this.trackInfoTask != null) {
            this.trackInfoTask.cancel(true);
            this.trackInfoTask = null;
        }
        this.pendingTrackInfoItem = null;
        this.audioService = null;
        super.onDestroy();
    }

    /**
     * Request codes 1, 2, 3 apply sound types 1, 2, 4 to the pending track when the first grant
     * result is 0. Any other code goes to the superclass, and the pending request is cleared in
     * every case.
     */
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        switch (requestCode) {
            case 1:
                if (grantResults.length > 0 && grantResults[0] == 0) {
                    setItemAsSound(pendingTrackIndex, 1);
                }
                break;
            case 2:
                if (grantResults.length > 0 && grantResults[0] == 0) {
                    setItemAsSound(pendingTrackIndex, 2);
                }
                break;
            case 3:
                if (grantResults.length > 0 && grantResults[0] == 0) {
                    setItemAsSound(pendingTrackIndex, 4);
                }
                break;
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }
        pendingRequestCode = -1;
        pendingTrackIndex = -1;
    }

    /**
     * Code 50 is the return from the write-settings screen. If writing is now allowed, the flow
     * continues with the storage permission step; otherwise the pending request is dropped.
     */
    public void onActivityResult(int requestCode, int resultCode, Intent intent) {
        if (requestCode == 50) {
            if (canWriteSettings()) {
                if (!(pendingRequestCode == -1 || pendingTrackIndex == -1)) {
                    setSoundWithPermission(pendingRequestCode, pendingTrackIndex);
                }
            } else {
                pendingRequestCode = -1;
                pendingTrackIndex = -1;
            }
        }
        super.onActivityResult(requestCode, resultCode, intent);
    }

    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        AdManager.loadBanner(this, (LinearLayout) findViewById(R.id.contentAdLayout));
    }

    /**
     * Opens the episode screen for a tapped row; negative indexes are ignored. The playlist is
     * shared through the manager's static slot, and the screen opens after any interstitial.
     */
    @Override
    public final void onTrackClick(int trackIndex) {
        if (trackIndex >= 0) {
            Intent intent = new Intent(this, Podcast_1620301751_35cb323d31_Episode.class);
            intent.addFlags(67108864);
            intent.putExtra("TRACK_INDEX", trackIndex);
            Podcast_1620301751_35cb323d31_PlaylistManager.setLoadedPlaylist(this.playlist);
            AdManager.showInterstitial(this, new ActivityLauncher(this, intent));
        }
    }

    /**
     * Each entry uses its action code as the group and the track index as the item id, which
     * onContextItemSelected decodes. Playable items get play, pause, stop, rewind and delete
     * entries; remote items that are not cached get download, cancel, stream and transport
     * entries. Share and track info are added for every valid index, even when the cache service
     * is unbound.
     */
    @Override
    public final void populateContextMenu(ContextMenu contextMenu, int trackIndex) {
        if (this.playlist != null && this.playlist.isValidIndex(trackIndex)) {
            AudioItem item = this.playlist.getItem(trackIndex);
            if (item != null) {
                contextMenu.setHeaderTitle(item.title);
            } else {
                contextMenu.setHeaderTitle(R.string.audio_context_menu_title);
            }
            if (this.audioCacheService != null) {
                // This branch covers items that can play as they are: a missing item, a non-remote
                // or local one, or one already in the cache.
                if (item == null || !item.isRemote() || item.isLocal() || this.audioCacheService.isAvailable(item.uri)) {
                    boolean isCurrentTrack = this.audioService != null && this.playlist.isSameAs(this.audioService.getPlaylist()) && this.playlist.isCurrentIndex(trackIndex);
                    AudioService.PlaybackState playbackState = this.playlist.playbackState;
                    // Playback state is read from the playlist, which shares the service's state
                    // once the two are synchronised.
                    boolean isTrackPlaying = isCurrentTrack && playbackState == AudioService.PlaybackState.Playing;
                    if (!isTrackPlaying) {
                        contextMenu.add(15, trackIndex, 0, R.string.audio_context_menu_play);
                    }
                    if (isCurrentTrack) {
                        // Pause while playing or preparing, stop unless stopped, rewind only when
                        // the player position is past 0.
                        if (playbackState == AudioService.PlaybackState.Playing || playbackState == AudioService.PlaybackState.Preparing) {
                            contextMenu.add(16, trackIndex, 0, R.string.audio_context_menu_pause);
                        }
                        if (playbackState != AudioService.PlaybackState.Stopped) {
                            contextMenu.add(17, trackIndex, 0, R.string.audio_context_menu_stop);
                        }
                        if (this.audioService != null && this.audioService.getPosition() > 0) {
                            contextMenu.add(18, trackIndex, 0, R.string.audio_context_menu_rewind);
                        }
                    } else if (this.audioCacheService.getProgress(item.uri) > 0) {
                        contextMenu.add(18, trackIndex, 0, R.string.audio_context_menu_rewind);
                    }
                    if (item != null && this.audioCacheService.isAvailable(item.uri)) {
                        contextMenu.add(19, trackIndex, 0, R.string.audio_context_menu_delete);
                    }
                } else {
                    if (cacheMenuEnabled) {
                        String uri = item.uri;
                        CacheItem.CacheState status;
                        // Both download entries are hidden while the item is queued, downloading,
                        // downloaded or playing; "download and play" is also hidden while
                        // streaming.
                        boolean hideDownloadEntries = this.audioCacheService != null && ((status = this.audioCacheService.getStatus(uri)) == CacheItem.CacheState.QUEUED || status == CacheItem.CacheState.DOWNLOADING || status == CacheItem.CacheState.DOWNLOADED || status == CacheItem.CacheState.PLAYING);
                        if (!hideDownloadEntries) {
                            if (this.audioCacheService.getStatus(item.uri) != CacheItem.CacheState.STREAMING) {
                                contextMenu.add(11, trackIndex, 0, R.string.audio_context_menu_download_and_play);
                            }
                            contextMenu.add(12, trackIndex, 0, R.string.audio_context_menu_download);
                        }
                    }
                    String uri = item.uri;
                    // Cancel is offered only during an active download.
                    boolean isDownloading = this.audioCacheService != null && this.audioCacheService.getStatus(uri) == CacheItem.CacheState.DOWNLOADING;
                    if (isDownloading) {
                        contextMenu.add(13, trackIndex, 0, R.string.audio_context_menu_cancel_download);
                    }
                    CacheItem.CacheState status;
                    // Streaming is offered unless the item is already streaming, downloading,
                    // downloaded or playing.
                    boolean canStream = this.audioCacheService != null && (status = this.audioCacheService.getStatus(item.uri)) != CacheItem.CacheState.STREAMING && status != CacheItem.CacheState.DOWNLOADING && status != CacheItem.CacheState.DOWNLOADED && status != CacheItem.CacheState.PLAYING;
                    if (canStream) {
                        contextMenu.add(14, trackIndex, 0, R.string.audio_context_menu_stream);
                    }
                    boolean isCurrentTrack = this.audioService != null && this.playlist.isSameAs(this.audioService.getPlaylist()) && this.playlist.isCurrentIndex(trackIndex);
                    if (isCurrentTrack && this.audioService.isPlaying()) {
                        contextMenu.add(16, trackIndex, 0, R.string.audio_context_menu_pause);
                    }
                    if (isCurrentTrack && (this.audioService.isPlaying() || this.audioService.isPaused())) {
                        contextMenu.add(17, trackIndex, 0, R.string.audio_context_menu_stop);
                        if (this.audioService != null && this.audioService.getPosition() > 0) {
                            contextMenu.add(18, trackIndex, 0, R.string.audio_context_menu_rewind);
                        }
                    } else if (this.audioCacheService.getProgress(item.uri) > 0) {
                        contextMenu.add(18, trackIndex, 0, R.string.audio_context_menu_rewind);
                    }
                }
            }
            if (this.shareEnabled) {
                contextMenu.add(4, trackIndex, 0, R.string.audio_context_menu_share);
            }
            contextMenu.add(6, trackIndex, 0, R.string.audio_context_menu_track_info);
        }
    }

    /**
     * Maps sound type 1, 2 or 4 to its display name for messages; any other type throws
     * IllegalArgumentException.
     */
    private String getSoundTypeName(int soundType) {
        int nameId;
        switch (soundType) {
            case 1:
                nameId = R.string.ringtone;
                break;
            case 2:
                nameId = R.string.notification_sound;
                break;
            case 4:
                nameId = R.string.alarm_sound;
                break;
            default:
                throw new IllegalArgumentException("Invalid type: ".concat(String.valueOf(soundType)));
        }
        return getString(nameId);
    }

    /**
     * Below API 23 no runtime grant exists for writing settings, so it counts as granted.
     */
    private boolean canWriteSettings() {
        return Build.VERSION.SDK_INT >= 23 ? Settings.System.canWrite(this) : true;
    }

    /**
     * A missing telephony service counts as available; otherwise any phone type other than 0 does.
     */
    private boolean isPhoneAvailable() {
        TelephonyManager telephonyManager = (TelephonyManager) getSystemService("phone");
        return telephonyManager == null || telephonyManager.getPhoneType() != 0;
    }

    /**
     * Compares playlists only; the service may be paused or stopped and this still returns true.
     */
    private boolean isCurrentPlaylistPlaying() {
        return (this.audioService == null || this.playlist == null || !this.playlist.isSameAs(this.audioService.getPlaylist())) ? false : true;
    }

    /**
     * Checks storage, playlist, item, live stream and, for ringtones only, phone support, in that
     * order; the first failure shows a toast and stops. It then sends the item, its folder and the
     * type to SetRingtoneService.
     */
    private void setItemAsSound(int trackIndex, int soundType) {
        if (!isExternalStorageMounted()) {
            Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getSoundTypeName(soundType)), Toast.LENGTH_LONG).show();
            return;
        }
        if (this.playlist == null) {
            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            return;
        }
        AudioItem item = this.playlist.isValidIndex(trackIndex) ? this.playlist.getItem(trackIndex) : null;
        if (item == null) {
            Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
            return;
        }
        if (item.type.isLiveStream()) {
            Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getSoundTypeName(soundType)), Toast.LENGTH_LONG).show();
            return;
        }
        if (!isPhoneAvailable() && soundType == 1) {
            Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
            return;
        }
        Intent intent = new Intent(this, SetRingtoneService.class);
        intent.putExtra("com.LanmeRo.Best.SetRingtoneService.AUDIO_ITEM", item);
        intent.putExtra("com.LanmeRo.Best.SetRingtoneService.AUDIO_FOLDER", this.playlist.folder);
        intent.putExtra("com.LanmeRo.Best.SetRingtoneService.RINGTONE_TYPE", soundType);
        startService(intent);
    }

    /**
     * Stores the request and explains the need in a dialog. Confirming opens the system
     * write-settings screen for this package with code 50, and onActivityResult picks up the
     * answer.
     */
    private void requestWriteSettingsPermission(int requestCode, int trackIndex) {
        this.pendingRequestCode = requestCode;
        this.pendingTrackIndex = trackIndex;
        showPermissionDialog(getString(R.string.write_settings_permission_request), new DialogInterface.OnClickListener() {
            public final void onClick(DialogInterface dialogInterface, int which) {
                switch (which) {
                    case -1:
                        // The package uri makes the settings screen open on this app's entry.
                        Intent intent = new Intent("android.settings.action.MANAGE_WRITE_SETTINGS");
                        intent.setData(Uri.parse("package:com.LanmeRo.Best"));
                        startActivityForResult(intent, 50);
                        return;
                    case -2:
                        pendingRequestCode = -1;
                        pendingTrackIndex = -1;
                        return;
                    default:
                        pendingRequestCode = -1;
                        pendingTrackIndex = -1;
                        return;
                }
            }
        }, new DialogInterface.OnCancelListener() {
            public final void onCancel(DialogInterface dialogInterface) {
                pendingRequestCode = -1;
                pendingTrackIndex = -1;
            }
        });
    }

    private static boolean isExternalStorageMounted() {
        return "mounted".equals(Environment.getExternalStorageState());
    }

    /**
     * If the menu item does not exist yet, only progressStartPending is set, and
     * onCreateOptionsMenu starts the animation later. Otherwise the action view expands now and
     * the pending flag clears.
     */
    private void startRefreshAnimation() {
        boolean startPending = true;
        if (this.refreshMenuItem != null) {
            startPending = false;
        }
        this.progressStartPending = startPending;
        if (this.refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.expandActionView(this.refreshMenuItem);
        }
    }

    private void stopRefreshAnimation() {
        if (this.refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.collapseActionView(this.refreshMenuItem);
        }
        this.progressStartPending = false;
    }

    /**
     * Returns "podcast_event".
     */
    private static String getAnalyticsEventName() {
        return "Podcast".toLowerCase() + "_event";
    }

    /**
     * Puts an empty playlist with this screen's key and modes in the manager's slot, then asks the
     * manager to expand the resource arrays and save the result to the JSON file. The outcome
     * arrives as PLAYLIST_EXPANDED or ERROR, and the refresh animation runs until then.
     */
    private void expandPlaylist() {
        Intent intent = new Intent("com.LanmeRo.Best.Podcast_1620301751_35cb323d31.PlaylistManager.action.EXPAND", null, getApplicationContext(), Podcast_1620301751_35cb323d31_PlaylistManager.class);
        Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
        builder.key = "Podcast_1620301751_35cb323d31/podcast_playlist_31";
        builder.expandMode = Playlist.ExpandMode.MANUAL;
        builder.shuffleMode = getShuffleMode();
        builder.repeatMode = Playlist.RepeatMode.OFF;
        builder.itemClassName = "com.LanmeRo.Best.Podcast_1620301751_35cb323d31_Episode";
        Podcast_1620301751_35cb323d31_PlaylistManager.setLoadedPlaylist(builder.build());
        intent.putExtra("com.LanmeRo.Best.PlaylistManager.extra.FILES_RES_ID", R.array.Podcast_1620301751_35cb323d31_track_files);
        intent.putExtra("com.LanmeRo.Best.PlaylistManager.extra.TITLES_RES_ID", R.array.Podcast_1620301751_35cb323d31_track_titles);
        intent.putExtra("com.LanmeRo.Best.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Podcast_1620301751_35cb323d31_track_descriptions);
        intent.putExtra("com.LanmeRo.Best.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Podcast_1620301751_35cb323d31_track_types);
        intent.putExtra("com.LanmeRo.Best.PlaylistManager.extra.FILENAME", "Podcast_1620301751_35cb323d31_playlist.json");
        intent.putExtra("com.LanmeRo.Best.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(intent);
        startRefreshAnimation();
    }

    /**
     * Creates the adapter on first use, and later swaps in the current playlist and cache. It then
     * restores the scroll position and consumes any pending automatic playback once the service is
     * known.
     */
    private void refreshList() {
        if (recyclerView == null) {
            return;
        }
        if (recyclerView.getAdapter() == null) {
            recyclerView.setAdapter(new EpisodeListAdapter(this, this, this, playlist, audioCacheService, R.layout.podcast_list_row_podcast_1620301751_35cb323d31));
        } else {
            EpisodeListAdapter adapter = (EpisodeListAdapter) recyclerView.getAdapter();
            if (adapter != null) {
                adapter.setPlaylist(playlist);
                if (audioCacheService != null) {
                    adapter.setCache(audioCacheService);
                }
            }
        }
        restoreListPosition();
        if (playlist != null && audioService != null) {
            if (autoPlayTrack >= 0) {
                boolean isSamePlaylist = playlist.isSameAs(audioService.getPlaylist());
                // Parsed as isStopped() || (isPaused() && !isSamePlaylist). A track paused from this
                // same playlist is left paused. A service that is neither stopped nor paused is
                // not sent a new track.
                if (audioService.isStopped() || audioService.isPaused() && !isSamePlaylist) {
                    playTrackAt(autoPlayTrack);
                }
                autoPlayTrack = -1;
            } else {
                // Without a pending start it returns early; startPlaybackWhenReady stays false in
                // that case anyway.
                if (!startPlaybackWhenReady) {
                    return;
                }
                boolean isSamePlaylist = playlist.isSameAs(audioService.getPlaylist());
                if (audioService.isStopped() || audioService.isPaused() && !isSamePlaylist) {
                    playTrackAt(0);
                }
            }
            startPlaybackWhenReady = false;
        }
    }

    // The shuffle mode is fixed to sequential; the fallbacks below are never reached.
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
     * Scrolls to the row stored by saveListState, or to row 0 when nothing was stored.
     */
    private void restoreListPosition() {
        SharedPreferences preferences = getPreferences(0);
        if (preferences != null) {
            int listIndex = preferences.getInt("listIndex", 0);
            if (layoutManager != null) {
                layoutManager.scrollToPosition(listIndex);
            }
        }
    }

    /**
     * Stores the first fully visible row, with -1 (none fully visible) stored as 0, plus the
     * playlist's playback state name and current index. commit writes synchronously before
     * returning.
     */
    private void saveListState() {
        if (layoutManager != null) {
            int firstVisible = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (firstVisible == -1) {
                firstVisible = 0;
            }
            SharedPreferences preferences = getPreferences(0);
            if (preferences != null) {
                SharedPreferences.Editor editor = preferences.edit();
                if (editor != null) {
                    editor.putInt("listIndex", firstVisible);
                    if (playlist != null) {
                        editor.putString("playerState", playlist.playbackState.name());
                        editor.putInt("currentTrack", playlist.getCurrentIndex());
                    }
                    editor.commit();
                }
            }
        }
    }

    /**
     * Selects the track locally, then, if both the adapter item and the service exist, sends a
     * play intent that resumes from saved cache progress. Example: a saved progress of 30000 adds
     * SEEK_TO 30000; a negative progress adds no seek.
     */
    private void playTrackAt(int trackIndex) {
        if (playlist != null) {
            playlist.setCurrentIndex(trackIndex);
        }
        EpisodeListAdapter adapter = (EpisodeListAdapter) recyclerView.getAdapter();
        AudioItem item;
        if (adapter != null) {
            item = adapter.getItem(trackIndex);
        } else {
            item = null;
        }
        if (item != null && audioService != null) {
            audioService.setPlaylist(playlist);
            audioService.playerType = 2;
            audioService.setActive(true);
            Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
            intent.putExtra("com.LanmeRo.Best.extra.TRACK_INDEX", trackIndex);
            if (audioCacheService != null) {
                int progress = audioCacheService.getProgress(item.uri);
                if (progress >= 0) {
                    intent.putExtra("com.LanmeRo.Best.extra.SEEK_TO", progress);
                }
            }
            startService(intent);
            // Forces the title view to be looked up again on the next status update.
            trackTitleView = null;
            // If the service is not bound yet, the same intent binds it, so onServiceConnected
            // reconciles playlists afterwards.
            if (!audioServiceBound) {
                audioServiceBindRequested = true;
                bindService(intent, audioServiceConnection, 1);
            }
        }
    }

    /**
     * Keeps the text so it survives recreation, even when the title view cannot be found.
     */
    private void showStatusText(String text) {
        statusText = text;
        if (trackTitleView == null) {
            trackTitleView = (TextView) findViewById(R.id.track_title);
        }
        if (trackTitleView != null) {
            trackTitleView.setText(text);
        }
    }

    // Hands the new playlist to the audio service, keeping the track that is currently playing selected.
    private void syncPlaylistWithService(Playlist newPlaylist) {
        if (audioService != null && newPlaylist != null) {
            Playlist servicePlaylist = audioService.getPlaylist();
            if (servicePlaylist != null) {
                Playlist.prepare();
                // When the service already holds this very list object, only the playback state
                // is copied below. When it holds a list that is neither this one nor the same
                // playlist, the new playlist is not handed over.
                if (servicePlaylist != newPlaylist) {
                    if (!servicePlaylist.isSameAs(newPlaylist)) {
                        return;
                    }
                    int index = servicePlaylist.getCurrentIndex();
                    // The index is searched only when the service's current index is invalid or
                    // points at a different item than the one playing. The search is by item first
                    // and then by uri. Example: the playing item moved from 2 to 5 in the new
                    // list, so indexOf finds 5. A miss leaves the new list's index unchanged.
                    if (!servicePlaylist.isValidIndex(index) || !AudioItem.areSame(servicePlaylist.getItem(index), audioService.getCurrentItem())) {
                        AudioItem currentItem = audioService.getCurrentItem();
                        if (currentItem != null) {
                            index = newPlaylist.indexOf(currentItem);
                            if (index == -1) {
                                index = newPlaylist.indexOfUri(currentItem.uri);
                            }
                        } else {
                            index = -1;
                        }
                    }
                    if (newPlaylist.isValidIndex(index)) {
                        newPlaylist.setCurrentIndex(index);
                    }
                }
                // Playback state is copied in both the same-object and the matching-list cases.
                newPlaylist.playbackState = audioService.getState();
            }
            audioService.setPlaylist(newPlaylist);
            audioService.playerType = 2;
        }
    }

    /**
     * The mode goes to the service and the playlist, and is stored under REPEAT_MODE. A single
     * Toast is reused, so quick repeats replace its text instead of queuing.
     */
    private void setRepeatMode(Playlist.RepeatMode repeatMode, String message) {
        SharedPreferences.Editor editor;
        if (this.audioService != null) {
            this.audioService.setRepeatMode(repeatMode);
        }
        if (this.playlist != null) {
            this.playlist.repeatMode = repeatMode;
        }
        SharedPreferences sharedPreferences = getSharedPreferences("com.LanmeRo.Best.SoundBoardActivity", 0);
        if (sharedPreferences != null) {
            editor = sharedPreferences.edit();
            if (editor != null) {
                editor.putString("REPEAT_MODE", repeatMode.name());
                editor.commit();
            }
        }
        // A null or empty message shows no toast; the options-menu path passes null.
        if (!(message == null || message.length() <= 0 || message == null || message.length() <= 0)) {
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
     * OK and Cancel share one listener, which tells them apart by its button argument; dismissing
     * calls the cancel listener.
     */
    private void showPermissionDialog(String message, DialogInterface.OnClickListener onClickListener, DialogInterface.OnCancelListener onCancelListener) {
        new android.support.v7.app.AlertDialog.Builder(this).setMessage(message).setPositiveButton(android.R.string.ok, onClickListener).setNegativeButton(android.R.string.cancel, onClickListener).setOnCancelListener(onCancelListener).create().show();
    }

    /**
     * Clears the fetch state at once, then on the handler removes the progress dialog and fills
     * the fields. Empty station info shows the plain title; otherwise the song title is added
     * after a blank line and a five-line station summary fills the shoutcast section. Artist,
     * album and year are blanked so their sections hide.
     */
    private void showTrackInfo(final AudioItem audioItem, final StationInfo stationInfo) {
        this.trackInfoTask = null;
        this.pendingTrackInfoItem = null;
        if (this.handler != null) {
            this.handler.post(new Runnable() {
                public final void run() {
                    String shoutcastText;
                    removeDialog(3);
                    if (stationInfo == null || stationInfo == StationInfo.empty()) {
                        trackInfoTitle = audioItem.title;
                        shoutcastText = "";
                    } else {
                        String lineSeparator = System.getProperty("line.separator");
                        trackInfoTitle = stationInfo.getSongTitle().length() > 0 ? audioItem.title + lineSeparator + lineSeparator + stationInfo.getSongTitle() : audioItem.title;
                        // The status line reads "online" for any non-zero status and "offline" for
                        // 0.
                        shoutcastText = getString(stationInfo.status != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline) + lineSeparator
                                + getString(R.string.metadata_current_listeners, stationInfo.currentListeners, stationInfo.uniqueListeners) + lineSeparator
                                + getString(R.string.metadata_peak_listeners, stationInfo.peakListeners) + lineSeparator
                                + getString(R.string.metadata_max_listeners, stationInfo.maxListeners) + lineSeparator
                                + getString(R.string.metadata_bitrate, stationInfo.bitrate);
                    }
                    trackInfoShoutcast = shoutcastText;
                    trackInfoArtist = "";
                    trackInfoAlbum = "";
                    trackInfoYear = "";
                    trackInfoDescription = audioItem.description;
                    trackInfoScrollY = 0;
                    Podcast_1620301751_35cb323d31.this.trackInfoShowing = true;
                    showDialog(2);
                    isNewBadHtml(audioItem.uri);
                }
            });
        }
    }

    /**
     * True for a non-null uri that differs from lastBadHtml; a null uri gives false.
     */
    private boolean isNewBadHtml(String uri) {
        return uri != null && !uri.equals(this.lastBadHtml);
    }

    /**
     * A file counts as present only when the cache service maps the name to a path that exists on
     * disk; empty names and an unbound service give false.
     */
    private boolean isFileAvailableForItem(String fileName) {
        return audioCacheService != null && fileName != null && fileName.length() > 0 && new File(audioCacheService.getFilePath(fileName)).exists();
    }

    /**
     * Holds the activity weakly so a slow stream task does not keep a destroyed screen alive.
     * The task's station info is shown with the item; after an error it is the empty info.
     */
    private static final class AudioLoadListener implements StreamInfoTask.DownloadListener {
        WeakReference<Podcast_1620301751_35cb323d31> activityRef;
        AudioItem item;

        AudioLoadListener(Podcast_1620301751_35cb323d31 activity, AudioItem audioItem) {
            activityRef = new WeakReference(activity);
            item = audioItem;
        }

        public final void onStationInfo(StationInfo info) {
            Podcast_1620301751_35cb323d31 activity = activityRef.get();
            if (activity != null) {
                activity.showTrackInfo(item, info);
            }
        }

        public final void onError(String url, int code) {
        }
    }

    /**
     * Holds the activity weakly, like AudioLoadListener. On a result it ends the fetch and closes
     * the progress dialog, and shows the details dialog only for non-empty info; null or empty
     * info just closes the progress.
     */
    private static final class TrackInfoCallbackHandler implements TrackInfoCallback {
        WeakReference<Podcast_1620301751_35cb323d31> activityRef;
        AudioItem item;

        TrackInfoCallbackHandler(Podcast_1620301751_35cb323d31 activity, AudioItem audioItem) {
            activityRef = new WeakReference(activity);
            item = audioItem;
        }

        public final void onTaskStarted() {
        }

        public final void onTrackInfo(TrackInfo fileInfo) {
            Podcast_1620301751_35cb323d31 activity = activityRef.get();
            if (activity != null) {
                activity.trackInfoTask = null;
                activity.pendingTrackInfoItem = null;
                activity.removeDialog(3);
                if (!(fileInfo == null || TrackInfo.empty() == fileInfo)) {
                    activity.trackInfoTitle = fileInfo.title;
                    activity.trackInfoAlbum = fileInfo.album;
                    activity.trackInfoArtist = fileInfo.artist;
                    activity.trackInfoYear = fileInfo.year;
                    activity.trackInfoDescription = item.description;
                    activity.trackInfoShowing = true;
                    activity.showDialog(2);
                }
            }
        }
    }

    /**
     * Holds the activity strongly because it is posted on the handler and runs almost at once; it
     * shows the item with empty station info.
     */
    private static final class TrackInfoUpdater implements Runnable {
        private final Podcast_1620301751_35cb323d31 activity;
        private final AudioItem item;

        TrackInfoUpdater(Podcast_1620301751_35cb323d31 activity, AudioItem audioItem) {
            this.activity = activity;
            this.item = audioItem;
        }

        public final void run() {
            activity.showTrackInfo(item, StationInfo.empty());
        }
    }

    /**
     * Posted when no item was pending; closes the progress dialog and reports that the item could
     * not be read.
     */
    private static final class TrackInfoErrorToast implements Runnable {
        private final Podcast_1620301751_35cb323d31 activity;

        TrackInfoErrorToast(Podcast_1620301751_35cb323d31 activity) {
            this.activity = activity;
        }

        public final void run() {
            activity.removeDialog(3);
            Toast.makeText(activity, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Reconciles each playlist item's cache record with the files on storage and with the player's
     * state, then redraws the list on the main thread if anything changed.
     */
    final class CacheSyncTask extends AsyncTask<Void, Void, Boolean> {
        // The cache service held when the task was created, read on the main thread.
        private final AudioCacheService audioCacheService = Podcast_1620301751_35cb323d31.this.audioCacheService;

        public CacheSyncTask() {
        }

        /**
         * Same test as the activity's helper, but against the cache service captured by the task.
         */
        private boolean isFileAvailableForItem(String fileName) {
            return audioCacheService != null && fileName != null && fileName.length() > 0 && new File(audioCacheService.getFilePath(fileName)).exists();
        }

        /**
         * Runs off the main thread and reads the activity's playlist and audio service fields
         * directly; the cache service is the one held by the task. With no playlist or no cache
         * service, it reports no change.
         */
        protected final Boolean doInBackground(Void... params) {
            boolean changed = false;
            if (playlist != null && audioCacheService != null) {
                boolean isMounted = StorageUtils.isExternalStorageAvailable();
                boolean canDownload = StorageUtils.canDownload();
                if (audioService != null) {
                    boolean isSamePlaylist = playlist.isSameAs(audioService.getPlaylist());
                    // With a different playlist in the player, the current item becomes
                    // AudioItem.empty(), so the comparisons below use that instead of the playing
                    // item.
                    AudioItem current = isSamePlaylist ? audioService.getCurrentItem() : AudioItem.empty();
                    int size = playlist.size();
                    for (int i = 0; i < size && !isCancelled(); i++) {
                        AudioItem item = playlist.getItem(i);
                        if (item != null) {
                            String uri = item.uri;
                            boolean isCurrent = item.isSameAs(current);
                            if (audioCacheService.isCached(uri)) {
                                CacheItem cacheItem = audioCacheService.getCacheItem(uri);
                                // A retained item whose file is missing, or whose storage is
                                // unmounted, loses its retained mark.
                                if (cacheItem.retained) {
                                    if (!(isMounted && isFileAvailableForItem(cacheItem.fileName))) {
                                        audioCacheService.setRetained(uri, false);
                                        changed = true;
                                    }
                                } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                    if (isMounted && isFileAvailableForItem(cacheItem.fileName)) {
                                        audioCacheService.setRetained(uri, true);
                                    } else {
                                        audioCacheService.setStatus(uri, CacheItem.CacheState.NONE);
                                    }
                                    changed = true;
                                }
                                CacheItem.CacheState state = cacheItem.state;
                                // Queued remote, non-live items start downloading when
                                // StorageUtils allows downloads. A stale PLAYING or STREAMING mark
                                // on an item that is not the current one becomes STOPPED.
                                if (canDownload && state == CacheItem.CacheState.QUEUED) {
                                    if (item.isRemote() && !item.type.isLiveStream()) {
                                        audioCacheService.startDownload(item.uri, false);
                                    }
                                } else if ((state == CacheItem.CacheState.PLAYING || state == CacheItem.CacheState.STREAMING) && (!isSamePlaylist || !isCurrent)) {
                                    audioCacheService.setStatus(uri, CacheItem.CacheState.STOPPED);
                                    changed = true;
                                }
                            }
                            // The current item mirrors the player: STREAMING or PLAYING while
                            // playing, PAUSED while paused.
                            if (isSamePlaylist && isCurrent) {
                                if (audioService.isPlaying()) {
                                    CacheItem.CacheState cacheState;
                                    if (audioService.isStreaming()) {
                                        cacheState = CacheItem.CacheState.STREAMING;
                                    } else {
                                        cacheState = CacheItem.CacheState.PLAYING;
                                    }
                                    audioCacheService.setStatus(uri, cacheState);
                                    changed = true;
                                } else if (audioService.isPaused()) {
                                    audioCacheService.setStatus(uri, CacheItem.CacheState.PAUSED);
                                    changed = true;
                                }
                            }
                        }
                    }
                } else {
                    int size = playlist.size();
                    for (int i2 = 0; i2 < size && !isCancelled(); i2++) {
                        AudioItem item = playlist.getItem(i2);
                        if (item != null) {
                            String uri = item.uri;
                            if (audioCacheService.isCached(uri)) {
                                CacheItem cacheItem = audioCacheService.getCacheItem(uri);
                                if (cacheItem.retained) {
                                    if (isMounted && isFileAvailableForItem(cacheItem.fileName)) {
                                        continue;
                                    }
                                    audioCacheService.setRetained(uri, false);
                                } else {
                                    if (cacheItem.state != CacheItem.CacheState.DOWNLOADED) {
                                        continue;
                                    }
                                    if (isMounted && isFileAvailableForItem(cacheItem.fileName)) {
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
            }
            return Boolean.valueOf(changed);
        }

        /**
         * The list redraws only for a sync that finished uncancelled with changes.
         */
        protected final void onPostExecute(Boolean changed) {
            if (!isCancelled() && changed.booleanValue() && recyclerView != null) {
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }

        protected final void onCancelled() {
        }
    }

    /**
     * STATUS_CHANGE redraws the list. DELETED toasts only for uris in this playlist. LOADED for
     * either cache file starts a new sync and redraws. ERROR shows its message when it is
     * non-empty.
     */
    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        public void onReceive(Context context, Intent intent) {
            RecyclerView.Adapter adapter;
            String extraValue;
            String action = intent.getAction();
            if ("com.LanmeRo.Best.AudioCache.broadcast.STATUS_CHANGE".equals(action)) {
                adapter = Podcast_1620301751_35cb323d31.this.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                    return;
                }
            } else if ("com.LanmeRo.Best.AudioCache.broadcast.DOWNLOADED".equals(action) || "com.LanmeRo.Best.AudioCache.broadcast.ALREADY_IN_CACHE".equals(action)) {
                extraValue = intent.getStringExtra("com.LanmeRo.Best.extra.FROM_URI");
                if (!(extraValue == null || extraValue.length() <= 0 || Podcast_1620301751_35cb323d31.this.playlist == null)) {
                    Podcast_1620301751_35cb323d31.this.playlist.indexOfUri(extraValue);
                }
            } else if ("com.LanmeRo.Best.AudioCache.broadcast.DELETED".equals(action)) {
                extraValue = intent.getStringExtra("com.LanmeRo.Best.extra.FROM_URI");
                if (!(extraValue == null || extraValue.length() <= 0 || Podcast_1620301751_35cb323d31.this.playlist == null || Podcast_1620301751_35cb323d31.this.playlist.indexOfUri(extraValue) == -1)) {
                    Toast.makeText(Podcast_1620301751_35cb323d31.this, R.string.downloaded_file_deleted, Toast.LENGTH_LONG).show();
                }
            } else if ("com.LanmeRo.Best.AudioCache.broadcast.LOADED".equals(action)) {
                extraValue = intent.getStringExtra("com.LanmeRo.Best.extra.FILENAME");
                // Only the two cache files this screen selects and preloads trigger a sync.
                if (extraValue != null && (extraValue.equals("audio_cache.dat") || extraValue.equals("Podcast_1620301751_35cb323d31_cache.dat"))) {
                    cacheSyncTask = new CacheSyncTask();
                    if (Podcast_1620301751_35cb323d31.this.cacheSyncTask != null) {
                        cacheSyncTask.execute(new Void[0]);
                    }
                    adapter = Podcast_1620301751_35cb323d31.this.recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                }
            } else if ("com.LanmeRo.Best.AudioCache.broadcast.CANCELLED".equals(action)) {
            } else if ("com.LanmeRo.Best.AudioCache.broadcast.ERROR".equals(action)) {
                String errorMessage = intent.getStringExtra("com.LanmeRo.Best.extra.ERROR_MESSAGE");
                if (errorMessage != null && errorMessage.length() > 0) {
                    Toast.makeText(Podcast_1620301751_35cb323d31.this, errorMessage, Toast.LENGTH_LONG).show();
                }
            }
        }
    }

    /**
     * Every broadcast is ignored unless the player holds this playlist. State changes redraw the
     * list, position changes update the seek bar and time label, and errors become the status
     * text.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (Podcast_1620301751_35cb323d31.this.isCurrentPlaylistPlaying()) {
                if ("com.LanmeRo.Best.broadcast.STATE_CHANGED".equals(action)) {
                    intent.getStringExtra("com.LanmeRo.Best.extra.STATE");
                    intent.getIntExtra("com.LanmeRo.Best.extra.PLAYER_TYPE", 0);
                    RecyclerView.Adapter adapter = Podcast_1620301751_35cb323d31.this.recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else if ("com.LanmeRo.Best.broadcast.POSITION_CHANGED".equals(action)) {
                    if (Podcast_1620301751_35cb323d31.this.seekBar != null) {
                        int seekPosition = intent.getIntExtra("com.LanmeRo.Best.extra.SEEK_POSITION", 0);
                        Podcast_1620301751_35cb323d31.this.seekBar.setProgress(seekPosition);
                        String timeText = TimeFormatter.formatTime(seekPosition);
                        if (Podcast_1620301751_35cb323d31.this.currentTimeView == null) {
                            Podcast_1620301751_35cb323d31.this.currentTimeView = (TextView) Podcast_1620301751_35cb323d31.this.findViewById(R.id.time_current);
                        }
                        if (Podcast_1620301751_35cb323d31.this.currentTimeView != null) {
                            Podcast_1620301751_35cb323d31.this.currentTimeView.setText(timeText);
                        }
                    }
                } else if (!"com.LanmeRo.Best.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                    // This condition is true only for the ERROR action.
                    if (!"com.LanmeRo.Best.broadcast.TRACK_CHANGED".equals(action) && "com.LanmeRo.Best.broadcast.ERROR".equals(action)) {
                        String errorMessage = intent.getStringExtra("com.LanmeRo.Best.extra.ERROR_MESSAGE");
                        if (errorMessage != null) {
                            showStatusText(errorMessage);
                        }
                    }
                }
            }
        }
    }

    /**
     * Computes updateService before replacing the playlist, so it compares against the old list:
     * the service is updated if it had no playlist or held the same one. Loaded and expanded
     * playlists get repeat OFF and the screen's shuffle mode, are synchronised with the service
     * and shown. Only the loaded case also saves here.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            Playlist loadedPlaylist;
            if ("com.LanmeRo.Best.Podcast_1620301751_35cb323d31.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                boolean updateService = audioService != null && (audioService.getPlaylist() == null || audioService.getPlaylist().isSameAs(playlist));
                Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                loadedPlaylist = Podcast_1620301751_35cb323d31_PlaylistManager.getLoadedPlaylist();
                if (loadedPlaylist != null) {
                    playlist = loadedPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    syncPlaylistWithService(playlist);
                    refreshList();
                    savePlaylist();
                    if (updateService) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 2;
                    }
                    supportInvalidateOptionsMenu();
                }
            } else if ("com.LanmeRo.Best.Podcast_1620301751_35cb323d31.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // No saved playlist to load, so it falls back to expanding the resources.
                expandPlaylist();
            } else if ("com.LanmeRo.Best.Podcast_1620301751_35cb323d31.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                boolean updateService = audioService != null && (audioService.getPlaylist() == null || audioService.getPlaylist().isSameAs(playlist));
                Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                loadedPlaylist = Podcast_1620301751_35cb323d31_PlaylistManager.getLoadedPlaylist();
                if (loadedPlaylist != null) {
                    playlist = loadedPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    syncPlaylistWithService(playlist);
                    refreshList();
                    if (updateService) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 2;
                    }
                    supportInvalidateOptionsMenu();
                }
                // The animation stops whether or not a playlist was delivered.
                stopRefreshAnimation();
            } else if (!"com.LanmeRo.Best.Podcast_1620301751_35cb323d31.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)
                    && "com.LanmeRo.Best.Podcast_1620301751_35cb323d31.PlaylistManager.broadcast.ERROR".equals(action)) {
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

    public class SetRingtoneReceiver extends BroadcastReceiver {
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (!"com.LanmeRo.Best.SetRingtoneService.RINGTONE_SET".equals(action)) {
                "com.LanmeRo.Best.SetRingtoneService.ERROR".equals(action);
            }
        }
    }

    /**
     * The playlist goes through the manager's static slot, so it must be set before the SAVE
     * intent starts the manager.
     */
    private void savePlaylist() {
        Intent intent = new Intent("com.LanmeRo.Best.Podcast_1620301751_35cb323d31.PlaylistManager.action.SAVE", null, this, Podcast_1620301751_35cb323d31_PlaylistManager.class);
        intent.putExtra("com.LanmeRo.Best.PlaylistManager.extra.FILENAME", "Podcast_1620301751_35cb323d31_playlist.json");
        Podcast_1620301751_35cb323d31_PlaylistManager.setLoadedPlaylist(playlist);
        startService(intent);
    }
}
